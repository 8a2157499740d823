/*
 * Contract for objects copied to and from an Object array row.
 */
package jalralio.xsaver;

public interface Vectorizable {
        
    public Object[] toVector();
    public void setValues(Object[] row);    
}
