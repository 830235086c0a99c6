/*
 * Holds a mutable int counter, starting at zero unless given, that callers change in place; addOne
 * and subOne delegate to add and sub with 1.
 */
package kd.epm.eb.common.applybill;

/**
 * 数量计算对象
 **/
public class Count {

    private int count = 0;

    public Count(int count){
        this.count=count;
    }

    public Count(){

    }

    public void add(int addData) {
        this.count += addData;
    }
    public void addOne() {
        add(1);
    }

    public void subOne() {
        sub(1);
    }
    public void sub(int subData) {
        this.count -= subData;
    }

    public void mult(int multData) {
        this.count *= multData;
    }

    /**
     * Integer division truncates toward zero, e.g. 7 / 2 leaves 3; a divisor of 0 throws
     * ArithmeticException.
     */
    public void div(int divData) {
        this.count /= divData;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }


}
