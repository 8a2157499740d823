package jalralio.xsaver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * ArrayList that calls its single listener after every mutating call it overrides; removeRange,
 * removeIf, replaceAll and iterator removals are not overridden and stay silent.
 */
public class ObservableArrayList<T> extends ArrayList<T> implements Listenable<T>{

    private static final long serialVersionUID = -5640885043092712091L;
    
    private ObservableListener<T> listener;
    private boolean notify=true;

    public ObservableArrayList(T ...items) {
        super.addAll(Arrays.asList(items));
    }
    
    

    /**
     * Fires only when a listener is set and notification is not suspended by a batch add.
     */
    private void invoke() {
        if (listener !=null && notify) {
            listener.action();
        }
    }
    
    public T getLastItem(){
        if(isEmpty()){
            return null;
        }
        return this.get(size()-1);
    }
    
    /**
     * The empty check only covers an empty list; an index out of range on a non-empty list still
     * throws.
     */
    public T getItemAt(int index){
        if(isEmpty()){
            return null;
        }
        return this.get(index);
    }
    
    public T getFirstItem(){
        if(isEmpty()){
            return null;
        }
        return this.get(0);
    }
    
    /**
     * Batch add: notify is turned off so the inner addAll does not fire, then a single
     * notification is sent for the whole batch. Passing no items still notifies once.
     */
    public void add(T ... items){
        this.notify=false;
        this.addAll(Arrays.asList(items));
        this.notify=true;
        invoke();
    }
    
    public boolean removeFirst(){
        if(!this.isEmpty()){
            this.remove(0);
            return true;
        }
        return false;
    }
    
    public boolean removeLast(){
        if(!this.isEmpty()){
            this.remove(this.size()-1);
            return true;
        }
        return false;
    }

    @Override
    public boolean addAll(int i, Collection<? extends T> clctn) {
        boolean x = super.addAll(i, clctn);
        invoke();
        return x;
    }

    @Override
    public boolean addAll(Collection<? extends T> clctn) {
        boolean x = super.addAll(clctn);
        invoke();
        return x;
    }

    @Override
    public void clear() {
        super.clear();
        invoke();
    }

    @Override
    public boolean remove(Object o) {
        boolean x = super.remove(o);
        invoke();
        return x;
    }

    @Override
    public T remove(int i) {
        T t =super.remove(i);
        invoke();
        return t;
    }

    @Override
    public void add(int i, T e) {
        super.add(i, e);
        invoke();
    }

    @Override
    public boolean add(T e) {
        boolean x = super.add(e);
        invoke();
        return x;
    }

    @Override
    public T set(int i, T e) {
        T t = super.set(i, e);
        invoke();
        return t;
    }
    
    /**
     * Removes then inserts through super, so the listener fires once instead of twice.
     */
    public void replace(int i,T e){
        super.remove(i);
        super.add(i, e);
        invoke();
    }
    
    @Override
    public void setListener(ObservableListener<T>listener){
        this.listener=listener;
    }
    
    public ObservableListener<T>getListener(){
        return this.listener;
    }
}
