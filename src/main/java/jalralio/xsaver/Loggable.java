/*
 * Declares a single method that takes a text message to log.
 */
package jalralio.xsaver;

public interface Loggable 
{
	public void log(String message);
}
