/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.dataentity;

public class ThreeTuple<T, U, V> {

    public ThreeTuple() {
    }

    public ThreeTuple(T first, U titles, V rowsVal) {
    }

    public T item1;
    public U item2;
    public V item3;
}
