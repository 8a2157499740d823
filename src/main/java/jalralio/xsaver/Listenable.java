/*
 * Lets a type accept an ObservableListener for values of type T.
 */
package jalralio.xsaver;

public interface Listenable <T>
{
    public void setListener(ObservableListener<T> listener);
}
