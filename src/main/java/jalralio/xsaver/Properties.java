package jalralio.xsaver;

/**
 * Base class of Enumerator; it holds nothing.
 */
public class Properties {
}
