package jalralio.xsaver;

/**
 * Callback run after a change to an observed collection or model.
 */
public interface ObservableListener<T> {
    void action();
}
