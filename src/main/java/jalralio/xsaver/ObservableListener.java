/*
 * Callback taking a changed value; the no-argument form passes null.
 */
package jalralio.xsaver;

public interface ObservableListener<T>
{
    public void action(T value);

    default void action() {
        action(null);
    }
}
