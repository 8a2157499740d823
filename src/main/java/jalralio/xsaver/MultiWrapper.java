/*
 * Holds three values of independent types that getters read and setters replace. of is a shorthand
 * for the three-argument constructor, and the no-argument constructor leaves all three null. For
 * of(1, "a", null), toString gives MultiWrapper{firstValue=1, secondValue=a, thirtValue=null}.
 */
package jalralio.xsaver;

public class MultiWrapper<K,T,R>
{
    private K firstValue;
    private T secondValue;
    private R thirtValue;

    public static <K,T,R> MultiWrapper<K,T,R> of(K firstValue, T second, R thirtValue)
    {
        return new MultiWrapper<>(firstValue, second, thirtValue);
    }

    public MultiWrapper(K firstValue, T secondValue, R thirtValue)
    {
        this.firstValue = firstValue;
        this.secondValue = secondValue;
        this.thirtValue = thirtValue;
    }
    
    public MultiWrapper() {}

    public K getFirstValue() {
        return firstValue;
    }

    public void setFirstValue(K firstValue) {
        this.firstValue = firstValue;
    }

    public T getSecondValue() {
        return secondValue;
    }

    public void setSecondValue(T secondValue) {
        this.secondValue = secondValue;
    }

    public R getThirtValue() {
        return thirtValue;
    }

    public void setThirtValue(R thirtValue) {
        this.thirtValue = thirtValue;
    }

    @Override
    public String toString() 
    {
        return "MultiWrapper{" + "firstValue=" + firstValue + ", secondValue=" 
                + secondValue + ", thirtValue=" + thirtValue + '}';
    }
}
