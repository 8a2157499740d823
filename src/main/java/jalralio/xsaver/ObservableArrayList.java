/*
 * An ArrayList whose overridden add, set, remove, addAll and clear methods report one value to a
 * single listener after changing the list. invoke passes the value only when a listener is set and
 * notify is on. Depending on the method, that value is the added or set element, the list's last
 * element, the removed object, or null.
 */
package jalralio.xsaver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class ObservableArrayList<T> extends ArrayList<T>
        implements Listenable<T>
{
    private ObservableListener<T> listener;
    /**
     * Turned off only inside add(T...), so the addAll it calls stays silent and that method
     * reports once.
     */
    private boolean notify = true;

    public ObservableArrayList() {}

    public ObservableArrayList(Collection items)
    {
        if(items != null) super.addAll(items);
    }

    public ObservableArrayList(T... items)
    {
        if(items != null) super.addAll(Arrays.asList(items));
    }

    private void invoke(T value)
    {
        if(listener != null && notify)
            listener.action(value);
    }

    public T getLastItem()
    {
        if(this.isEmpty()) return null;
        return this.get(this.size()-1);
    }

    /**
     * Returns null only for an empty list; on a non-empty list an index out of range still throws.
     */
    public T getItemAt(int index)
    {
        if(this.isEmpty()) return null;
        return this.get(index);
    }

    public T getFirstItem()
    {
        if(this.isEmpty()) return null;
        return this.get(0);
    }
    
    /**
     * add(a, b) adds both and reports b once; with no arguments it reports the current last
     * element, or null when the list is empty.
     */
    public void add(T... items)
    {
        notify = false;
        addAll(Arrays.asList(items));
        notify = true;
        invoke(getLastItem());
    }
    
    public boolean removeFirst()
    {
        if(!this.isEmpty()) { this.remove(0); return true;}
        return false;
    }
    
    public boolean removeLast()
    {
        if(!this.isEmpty()){this.remove(this.size()-1); return true;}
        return false;
    }

    /**
     * Reports the list's last element, which is an inserted one only when i equals the old size,
     * and it reports even when clctn is empty.
     */
    @Override
    public boolean addAll(int i, Collection<? extends T> clctn)
    {
       boolean x =  super.addAll(i, clctn);
       invoke(getLastItem());
       return x;
    }

    @Override
    public boolean addAll(Collection<? extends T> clctn) {
        boolean x = super.addAll(clctn);
        invoke(getLastItem());
        return x;
    }

    @Override
    public void clear() 
    {
        super.clear();
        invoke(null);
    }

    /**
     * Remueve el objeto ingresado 
     * @param o el objeto a remover
     * @return verdadero si fue removido
     */
    @Override
    public boolean remove(Object o)
    {
        // Reports o even when it was absent and nothing was removed.
        boolean x = super.remove(o);
        invoke((T)o);
        return x;
    }

    /**
     * Remover el item por el index
     * @param i
     * @return 
     */
    @Override
    public T remove(int i)
    {
        T t = super.remove(i);
        invoke(null);
        return t;
    }

    @Override
    public void add(int i, T e) 
    {
        // A null element is dropped without error or notification.
        if(e != null)
        {
            super.add(i, e);
            invoke(e);
        }
    }

    /**
     * Agrega el objeto
     * @param e el objeto a agregar
     * @return verdadero si fue añadido
     */
    @Override
    public boolean add(T e) 
    {
        if(e != null)
        {
            Util.verbose("Add: " + e);
            boolean x = super.add(e);
            invoke(e);
            return x;
        }
        return false;
    }

    @Override
    public T set(int i, T e) 
    {
        T t = super.set(i, e);
        invoke(e);
        return t;
    }

    /**
     * Reemplaza el elemento en el indice ingresado
     * @param i
     * @param e 
     */
    public void replace(int i, T e)
    {
        // Calls the ArrayList remove and add directly so the listener hears e only once; unlike
        // add, this stores a null e.
        super.remove(i);
        super.add(i, e);
        invoke(e);
    }

    @Override
    public void setListener(ObservableListener<T> listener) 
    {
        this.listener = listener;
    }

    public ObservableListener<T> getListener()
    {
        return this.listener;
    }
}
