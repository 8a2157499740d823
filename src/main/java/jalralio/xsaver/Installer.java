/*
 * Both static install methods return Enumerator.Result.OK at once, without reading their File
 * argument or the class's string fields.
 */
package jalralio.xsaver;

import java.io.File;

public class Installer 
{
    private final String JALRALIO_BUNDLE = "";
    private final String JAVA_BUNDLE = "";

    public Installer()
    {

    }

    public static Enumerator.Result installJALRALIOServidor(File sr)
    {
        return Enumerator.Result.OK;
    }

    public static Enumerator.Result installJALRALIOTerminal()
    {
        return Enumerator.Result.OK;
    }
}
