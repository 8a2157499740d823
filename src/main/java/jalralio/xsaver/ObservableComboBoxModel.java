package jalralio.xsaver;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * A combo box model that tells a listener about each selection change. Most methods need combo to
 * be set.
 */
public class ObservableComboBoxModel<T> extends DefaultComboBoxModel<T>
				implements Listenable<T>
{
	private JComboBox<T> combo;
	private ObservableListener<T> listener;
	
	public ObservableComboBoxModel() {}
	
	public ObservableComboBoxModel(JComboBox<T> combo, ArrayList<T> values)
	{
		// The cast works only because T is erased; the array is really Object[].
		super((T[])values.toArray());
		this.combo  = combo;
	}
	
	public ObservableComboBoxModel(JComboBox<T> combo, ObservableArrayList<T> values)
	{
		super((T[])values.toArray());
		this.combo  = combo;
	}
	
	public ObservableComboBoxModel(JComboBox<T> combo, T... values)
	{
		super(values);
		this.combo = combo;
	}
	
	public T getCastedSelectedItem()
	{
		return (T)getSelectedItem();
	}
	
	public void selectFirst()
	{
		// Throws when the combo is empty.
		combo.setSelectedIndex(0);
	}
	
	/**
	 * Obtener las opciones del combobox
	 * @return 
	 */
	public ArrayList<T> getItems()
	{
		ArrayList<T> t = new ArrayList<>();
		for(int i=0; i<combo.getItemCount(); i++)
			t.add(combo.getItemAt(i));
		return t;
	}

	/**
	 * Seleccionar el item en el combobox que coincida con el objeto
	 * @param value el valor a seleccionar
	 */
	public void selectItem(T value)
	{
		combo.setSelectedItem(value);
	}

	/**
	 * Seleccionar el item del combobox en el indice ingresado
	 * @param index el index del objeto a seleccionar
	 */
	public void selectIndex(int index)
	{
		combo.setSelectedIndex(index);
	}
	 
	public void setItems(Collection<T> items)
	{
		setItems((T[])items.toArray());
	}
	
	/**
	 * Counts the combo's items, not this model's own elements.
	 */
	public boolean isEmpty()
	{
		return combo.getItemCount() == 0;
	}

	public void drop()
	{
		super.removeAllElements();
	}
	
	public void setItems(T... values)
	{
		super.removeAllElements();
		for(T value : values) super.addElement(value);
		// An empty call only clears the combo.
		if(values.length > 0) combo.setSelectedIndex(0);
	}
	
	@Override
	public void setSelectedItem(Object anObject) 
	{
		super.setSelectedItem(anObject);
		// Fires even when the same item is chosen again.
		if(listener != null) listener.action(getCastedSelectedItem());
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
        
        public void setCombo(JComboBox<T> combo) {
            this.combo = combo;
        }
}
