/*
 * Holds a table name with two counts, size and spected, and exposes them as Object arrays:
 * toObject gives all three, toSimpleObject only name and size. The two-argument constructor leaves
 * spected at 0.
 */
package jalralio.xsaver;

public class Tabla {
    String tabla;
    int size = 0;
    int spected = 0;
    
    public Tabla(String tabla, int size) {
        this.tabla = tabla;
        this.size = size;
    }    
    public Tabla(String tabla, int sr, int db) {
        this.tabla = tabla;
        this.size = sr;
        this.spected = db;
    }    
    
    public int getSpected() {
        return spected;
    }
    
    public int getSize() {
        return size;
    }
    
    public String getTabla() {
        return tabla;
    }
    
    public Object[] toObject() {
        return new Object[]{tabla,size,spected};
    }
    
    public Object[] toSimpleObject() {
        return new Object[]{tabla,size};
    }
}
