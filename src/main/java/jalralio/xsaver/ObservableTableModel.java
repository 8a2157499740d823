/*
 * Keeps a Swing table's rows in step with an observable list of items, turning each item into a
 * row with Vectorizable.toVector. update rebuilds the whole data vector from items and columns.
 * Both lists get a listener that calls update, and setItems and setColumns attach that listener to
 * the replacement list. Cell edits flow back: setValueAt writes into the item's vector, hands it
 * to setValues, then rebuilds. Selection helpers use the JTable's view row indexes directly as
 * positions in items.
 */
package jalralio.xsaver;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class ObservableTableModel<T> extends DefaultTableModel implements Listenable<T>{
    
    private static final long serialVersionUID = -8923012299681814858L;
    private ObservableArrayList<T> items=new ObservableArrayList<>();
    private ObservableArrayList<String> columns;
    private JTable table;
    /**
     * Per-column editable flags indexed by column position; null after the table-only constructor
     * until setColumns runs.
     */
    boolean[]canEdit;
    /**
     * Called at the end of every update, after the data vector has been replaced.
     */
    private ObservableListener<T> listener;
    /**
     * Called when the item's setValues throws during a cell edit.
     */
    private ObservableListener<T> onError;
    
    /**
     * Starts with no columns and canEdit null, so isCellEditable answers false for every cell
     * until setColumns is called.
     */
    public ObservableTableModel(JTable table){
        this.columns=new ObservableArrayList<>();
        this.table=table;
        this.items.setListener((valor)->{
            update();
        });
        this.columns.setListener((valor)->{
            update();
        });
    }
    
    public ObservableTableModel(String []columns,JTable table){
        this.columns=new ObservableArrayList<>(columns);
        this.table=table;
        this.items.setListener((valor)->{
            update();
        });
        this.columns.setListener((valor)->{
            update();
        });
        // update does not read canEdit, so building the view before the flags exist is harmless.
        update();
        // Every column starts read-only. The table-only constructor leaves canEdit null until
        // setColumns gives the columns.
        canEdit=new boolean[columns.length];
        for(int i=0; i<columns.length; i++){
            canEdit[i]=false;
        }
        
    }
    
    /**
     * Returns whether items remain, not whether one was removed: one item gives a removal and
     * false, an empty list gives no removal and also false.
     */
    public boolean removeLast(){
        if(!items.isEmpty()){
            items.remove(items.size()-1);
        }
        return !items.isEmpty();
    }
    
    public boolean removeFirst(){
        if(!items.isEmpty()){
            items.remove(0);
        }
        return !items.isEmpty();
    }
    
    /**
     * getSelectedRow is -1 when nothing is selected; a row beyond items, for example after
     * hiddeContent, also yields null.
     */
    public T getSelectedItem(){
        if (table.getSelectedRow()<items.size() && table.getSelectedRow()!=-1) {
            return items.get(table.getSelectedRow());
        }
        return null;
    }
    
    public ArrayList<T>getSelectedItems(){
        ArrayList<T>selection=new ArrayList<>();
        for(int i:table.getSelectedRows()){
            if (i>=0 && i<items.size()) {
                selection.add(items.get(i));
            }
        }
        return selection;
    }
    
    /**
     * Changes flags without rebuilding the view; canEdit must already exist.
     */
    public void setEditable(boolean value){
        for(int i=0;i<canEdit.length;i++){
            canEdit[i]=value;
        }
    }
    
    /**
     * An out-of-range index is ignored, but the view is still rebuilt.
     */
    public void setColumnEditable(int columnIndex,boolean editable){
        if(columnIndex>=0 && columnIndex<canEdit.length){
            canEdit[columnIndex]=editable;
        }
        update();
    }
    
    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return canEdit != null && columnIndex < canEdit.length && canEdit[columnIndex];
    }

    public JTable getTable() {
        return table;
    }
        
    public ObservableArrayList<T> getItems(){
        return this.items;
    }
    
    public void setItems(ObservableArrayList<T> items){
        this.items=items;
        this.items.setListener((valor)->{
            update();
        });
        update();
    }
    
    
    /**
     * Each preallocated row is replaced by whatever toVector returns, so row length follows the
     * item rather than the column count. Every item must implement Vectorizable or the cast throws
     * ClassCastException.
     */
    public final void update(){
        Object vector[][]=new Object[items.size()][columns.size()];
        for(int i=0;i<items.size();i++){
            vector[i]=((Vectorizable)items.get(i)).toVector();     
        }
        this.setDataVector(vector, columns.toArray());
        if (listener !=null) {
            listener.action();
        }
    }
    
    /**
     * Redrawing depends on the items listener firing for clear.
     */
    public final void drop(){
        this.getItems().clear();
    }
    
    /**
     * The new column list gets the listener, editable flags for its columns (new ones read-only)
     * and the view is rebuilt.
     */
    public void setColumns(ObservableArrayList<String> columns) {
        this.columns = columns;
        this.columns.setListener((valor)->{
            update();
        });
        // Keeps existing flags for the leading columns and pads new ones with false: flags
        // [true,false] with three columns become [true,false,false], while fewer columns truncate.
        canEdit = Arrays.copyOf(canEdit == null ? new boolean[0] : canEdit, columns.size());
        update();
    }
    
    public ObservableArrayList<String> getColumns(){
        return this.columns;
    }
    
    /**
     * Empties the displayed rows while items stay untouched; the next update shows them again.
     */
    public final void hiddeContent(){
        this.setDataVector(new Object[][]{}, columns.toArray());
    }
    
    @Override
    public void setListener(ObservableListener<T> listener) {
        this.listener=listener;
    }
    
    public boolean isEmpy(){
        return this.items.isEmpty();
    }

    public boolean removeSelectedItem(){
        int selection=this.table.getSelectedRow();
        if (selection !=-1) {
            if(selection>=0 && selection<items.size()){
                    items.remove(selection);
                    return true;
            }
        }
        return false;
    }
    
    public boolean removeItem(int index){
        if(index>=0 && index<items.size()){
                    items.remove(index);
                    return true;
        }
        return false;
    }
    
    @Override
    public void setValueAt(Object o, int row, int column) {
        // Null values and rows past the end of items are ignored.
        if(o!=null && row<items.size()){
            // The table cell is written first; update then rebuilds it from the item.
            super.setValueAt(o, row, column);
            Object[]vec=((Vectorizable)items.get(row)).toVector();
            if(column < vec.length){
                try {
                    vec[column]=o;
                    ((Vectorizable)items.get(row)).setValues(vec);
                } catch (Exception ex) {
                    if (onError!=null) {
                        // update still runs afterwards, so the view shows the item's values as
                        // they are.
                        onError.action();
                    }
                }
                update(); 
                  
            }else{
                // Column beyond the item's vector: two diagnostic lines go to standard output and
                // nothing changes.
                System.out.println("Modelo equivocado?");
                System.out.println("Tama\u00f1o del vector: "+vec.length+" Columna a editar: "+column);
            }
        }
    }

    public void setOnError(ObservableListener<T> listener){
        this.onError=listener;
    }

    public ObservableListener<T> getListener() {
        return listener;
    }
    
    
    
}
