/*
 * Copies a List's elements into a new ObservableArrayList with no listener.
 */
package jalralio.xsaver;

import java.util.List;

public class ObservableArrayListCollections
{
    public static <E>ObservableArrayList<E> toObservableArrayList(List<E> list)
    {
       return new ObservableArrayList<>(list);
    }
}
