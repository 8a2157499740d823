package jalralio.xsaver;

import javax.swing.AbstractListModel;
import javax.swing.JList;

/**
 * List model over an ObservableArrayList with an optional cap on size; UNLIMITED (-1) means no
 * cap.
 */
public class ObservableListModel<T> extends AbstractListModel<T>  implements Listenable<T>{
    
    private static final long serialVersionUID = 2268109920838213689L;
    public static final int UNLIMITED=-1;
    private ObservableArrayList<T> items=new ObservableArrayList<>();
    private ObservableListener<T> listener;
    private int maxOccurs=UNLIMITED;
    private JList<T> list;

    public ObservableListModel() {
        
    }
    
    public ObservableListModel(ObservableArrayList<T> items) {
        this.items=items;
        // Changes made directly to the list refresh the attached JList and notify the listener.
        this.items.setListener(()->{updateList();});
    }
    
    public ObservableListModel(ObservableListener<T>listener, JList<T> list) {
        this.listener = listener;
        this.list=list;
        this.items.setListener(()->{updateList();});
    }
    
    public final void updateList(){
        if(list!=null){
            list.updateUI();
        }
        
        if (listener!=null) {
            listener.action();
        }
    }
    
    /**
     * Removes through the list, so the refresh comes from the list's hook when one is set.
     */
    public boolean removeSelectedItem(){
        if(list!=null){
            if (list.getSelectedIndex()!=-1 && 
                    list.getSelectedIndex()>=0 &&
                    list.getSelectedIndex()<items.size()) {
                this.items.remove(list.getSelectedIndex());
                return true;
            }
        }
        return false;
    }
    
    /**
     * Establece el numero maximo de items que puede contener el modelo
     * @param maxOccurs 
     */
    public void setMaxOccurs(int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }
    
    public ObservableArrayList<T> getItems(){
        return items;
    } 
    
    /**
     * The new list is not given the refresh hook, so later direct changes to it do not update the
     * view.
     */
    public void setItems(ObservableArrayList<T> items){
        this.items=items;
        updateList();
    }
    
    public void remove(int index){
        if(!items.isEmpty()){
            items.remove(index);
        }
        updateList(); 
    }
        
     public void add(T item){
        // Adds only while below the cap; a rejected item still triggers a refresh.
        if(items.size()<maxOccurs || maxOccurs==UNLIMITED){
            this.items.add(item);
        }
        updateList();
    }

     
    @Override
    public int getSize() {
        return items.size();
    }

    @Override
    public T getElementAt(int index) {
        return items.get(index);
    }

    @Override
    public void setListener(ObservableListener<T> listener) {
        this.listener=listener;
    }
    
    
}
