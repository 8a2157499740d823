package jalralio.xsaver;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.AbstractListModel;
import javax.swing.JComboBox;
import javax.swing.MutableComboBoxModel;

/**
 * Combo box model over an ObservableArrayList; every change repaints the attached combo and then
 * calls the external listener.
 */
public class ObservableComboBoxModel<T> extends AbstractListModel<T> implements MutableComboBoxModel<T>,Serializable, Listenable<T>{

    private static final long serialVersionUID = -2997261184715177655L;
    private ObservableArrayList<T> items=new ObservableArrayList<>();
    private T selectedObject;
    private JComboBox<T> combo;
    private ObservableListener<T>listener;
    
    public ObservableComboBoxModel(){
        super();
        // Only the no-argument and item constructors install this hook; a model built with just a
        // combo gets no refresh from direct changes to the list.
        items.setListener(()->{
            updateCombo();
        });
    }
    
    public ObservableComboBoxModel(JComboBox<T>combo){
        super();
        this.combo=combo;
    }
    
    public ObservableComboBoxModel(JComboBox<T>combo,T ...items){
        this.items.add(items);
        this.combo=combo;
        this.items.setListener(()->{
            updateCombo();
        });
        // Selection is set before the first refresh so the combo paints with the first item
        // chosen.
        selectFirst();
        updateCombo();
    }
    
    public ObservableComboBoxModel(JComboBox<T>combo,ArrayList<T> items){
        this.items.addAll(items);
        this.combo=combo;
        this.items.setListener(()->{
            updateCombo();
        });
        selectFirst();
        updateCombo();
    }
    
    public void drop(){
        items.clear();
        updateCombo();
    }
    
    /**
     * The new list gets the refresh hook only when it is non-empty; an empty list is cleared
     * through drop, and a null list makes drop throw when it calls clear.
     */
    public void setItems(ObservableArrayList<T> lista){
        this.items=lista;
        if(lista!=null){
            if (!lista.isEmpty()) {
                this.items.setListener(()->{
                    updateCombo();
                });
                selectFirst();
                updateCombo();
            }else{
                drop();
            }
            
        }else{
            drop();
        }
    }

    /**
     * Actualiza el JComboBox
     */
    public final void updateCombo() {
        // Without a combo nothing happens, and the external listener is not called either.
        if(combo!=null){
            combo.updateUI();
            if(listener!=null){
                listener.action();
            }
        }
    }
    
    public boolean isEmpty(){
        return items.isEmpty();
    }
    
    /**
     * Permite ordenar los elementos del combo box
     * @param comparator El comparador de los elementos
     */
    public void sortItems(Comparator<T>comparator){
        items.sort(comparator);
        selectFirst();
        updateCombo();
    }
    
    /**
     * Establece el combobox para el cual se habilitara el modelo
     * @param combo 
     */
    public void setCombo(JComboBox<T>combo){
        this.combo=combo;
    }
    
    /**
     * Provee el combobox asociado al modelo
     * @return 
     */
    public JComboBox<T> getCombo(){
        return this.combo;
    }
    
    public ObservableArrayList<T> getItems(){
        return this.items;
    }

    /**
     * Establece el primer elemento del combo como elemento seleccionado
     */
    public final void selectFirst(){
        if(!items.isEmpty()){
            selectItem(items.get(0));
        }
    }
    
    /**
     * Establece el ultimo elemento del combo como elemento seleccionado
     */
    public void selectLast(){
        if(!items.isEmpty()){
            selectItem(items.get(items.size()-1));
        }
    }
    
    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public T getElementAt(int i) {
        return items.get(i);
    }

    @Override
    public void addElement(T e) {
        // The list already triggers updateCombo through its hook, so the combo is refreshed twice
        // per element call.
        items.add(e);
        updateCombo();
    }

    @Override
    public void removeElement(Object o) {
 
        // Unchecked cast; the list's remove takes an Object, so the cast is never checked at
        // runtime.
        T t=(T) o;
        items.remove(t);
        updateCombo();
    }

    @Override
    public void insertElementAt(T e, int i) {
        items.add(i, e);
        updateCombo();
    }

    @Override
    public void removeElementAt(int i) {
        items.remove(i);
        updateCombo();
    }
    /**
     * Selecciona el objeto proveido en el combo box
     * @param o objeto a seleccionar
     */

    @Deprecated
    @Override
    public void setSelectedItem(Object o) {
        this.selectedObject=(T) o;
        updateCombo();
    }
    
    /**
     * Selecciona el objeto proveido en el combo box
     * @param o objeto a seleccionar
     */
    
    public void selectItem(T o) {
        this.selectedObject=o;
        updateCombo();
    } 
    
    /**
     * Selecciona el objeto dentro del combobox por el indice
     * @param index Indice dentro del combostrable
     */
    public void selectIndex(int index){
        // Out-of-range indexes are ignored rather than throwing.
        if (index>=0 && index<getSize()) {
            selectItem(items.get(index));
        }
    }

    @Override
    public T getSelectedItem() {
       return this.selectedObject;
    }
    
    @Override
    public void setListener(ObservableListener<T> listener) {
        this.listener=listener;
    }
}
