/*
 * Groups two enums: the operating-system kinds and the outcome codes an operation can report.
 */
package jalralio.xsaver;

public class Enumerator extends Properties {

    public enum SistemaOperativo {
        WINDOWS,
        LINUX,
        MAC,
        UNKNOW
    }

    public enum Result {
        NULL,
        INVALID_BACKUP,
        ERROR,
        DB_ERROR,
        DB404,
        INCOMPLETE,
        OK,
        FAIL,
        IOFAIL,
        SHOWREPORTE;
    }
}
