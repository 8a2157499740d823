/*
 * A Swing list model backed by an ObservableArrayList. The constructors that take a list or a
 * listener, and setItems, hook the backing list so each change there runs updateList. updateList
 * fires a contents-changed event over the whole range, redraws the attached JList and calls the
 * outer listener with null. add and remove also call updateList themselves.
 */
package jalralio.xsaver;

import javax.swing.AbstractListModel;
import javax.swing.JList;

public class ObservableListModel<T> extends AbstractListModel<T>
				implements Listenable<T>
{	
	private static final long serialVersionUID = 2268109920838213689L;
	/**
	 * Passing this to setMaxOccurs lifts the cap on add.
	 */
	public static final int UNLIMITED = -1;
	private ObservableArrayList<T> items = new ObservableArrayList<>();
	private ObservableListener<T> listener;
        private int maxOccurs = UNLIMITED;
        private JList<T> list;
		
	/**
	 * The default list gets no listener here, so changes made through getItems do not refresh the
	 * view.
	 */
	public ObservableListModel() {}

	public ObservableListModel(ObservableArrayList<T> items)
	{
		this.items = items;
		// The list and the outer listener stay null here; a JList using this model still gets
		// its ListDataEvents.
		items.setListener((value) -> updateList());
	}
	
	public ObservableListModel(ObservableListener<T> listener, JList<T> list)
        {
		this.listener = listener;
                this.list = list;
                items.setListener((value) -> updateList());
	}
                
        public final void updateList()
        {
            // With three items the event covers 0 to 2; Math.max keeps an empty list at 0 to 0
            // instead of 0 to -1.
            fireContentsChanged(this, 0, Math.max(items.size() - 1, 0));
            if(list != null) list.updateUI();
            if(listener != null) listener.action(null);
        }
        
        /**
         * Removing through items.remove(int) makes the hooked list call updateList.
         */
        public boolean removeSelectedItem()
        {
            if(list == null || list.getSelectedIndex() == -1) return false;
            if(list.getSelectedIndex() >= 0 && list.getSelectedIndex() <  items.size())
            {
                items.remove(list.getSelectedIndex());
                return true;
            }
            return false;
        }
        
        public void setMaxOccurs(int maxOccurs)
        {
            this.maxOccurs = maxOccurs;
        }
	
	public ObservableArrayList<T> getItems()
	{
		return items;
	}
	
	/**
	 * The new list gets the listener, so its later changes refresh the view.
	 */
	public void setItems(ObservableArrayList<T> items)
	{
		this.items = items;
		items.setListener((value) -> updateList());
		updateList();
	}
        
	
	public void remove(int index)
	{
		if(!items.isEmpty())this.items.remove(index);
		updateList();
	}
	
	public void add(T item)
	{
                // With maxOccurs 2 and two items the new item is dropped, yet updateList still
                // runs; a maxOccurs of 0 blocks every add.
                if(items.size() < maxOccurs || maxOccurs == UNLIMITED)
                    items.add(item);
		updateList();
	}
	
	@Override
	public int getSize()
	{
		return items.size();
	}

	@Override
	public T getElementAt(int index)
	{
		return items.get(index);
	}
	
	/**
	 * Inherits from Listenable
	 * @param listener 
	 */
	@Override
	public void setListener(ObservableListener<T> listener) 
	{
		this.listener = listener;
	}
}
