/*
 * Holds one row of a table check result as four strings that are fixed at construction, and hands
 * them to Vectorizable consumers as an array.
 */
package jalralio.xsaver;

public class CheckTableObject implements Vectorizable {

    private String table;
    private String OP;
    private String type;
    private String status;

    public CheckTableObject(String table, String OP, String type, String status) {
        this.table = table;
        this.OP = OP;
        this.type = type;
        this.status = status;
    }

    public String getOP() {
        return OP;
    }

    public String getStatus() {
        return status;
    }

    public String getTable() {
        return table;
    }

    public String getType() {
        return type;
    }

    /**
     * The element order is table, OP, type, status, the same order as the constructor's
     * parameters.
     */
    @Override
    public Object[] toVector() {
        return new Object[]{table, OP, type, status};
    }

    @Override
    public void setValues(Object[] vector) {
    }

    @Override
    public String toString() {
        return "CheckTableObject{" + "table=" + table + ", OP=" + OP + ", type=" + type + ", status=" + status + '}';
    }

}
