/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

/** A measure value to save: the value read before (init) and the value to write (current). */
public class ValuePair {

    private Object initValue;
    private Object currentValue;

    public ValuePair() {
    }

    public ValuePair(Object initValue, Object currentValue) {
        this.initValue = initValue;
        this.currentValue = currentValue;
    }

    public Object getInitValue() {
        return initValue;
    }

    public void setInitValue(Object initValue) {
        this.initValue = initValue;
    }

    public Object getCurrentValue() {
        return currentValue;
    }

    public void setCurrentValue(Object currentValue) {
        this.currentValue = currentValue;
    }
}
