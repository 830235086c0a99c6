/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.olap.dataSources;

public class ValuePair {

    public ValuePair() {
    }

    public ValuePair(Object value, Object value2) {
    }

    public void setCurrentValue(Object currentValue) {
    }

    public void setInitValue(Object initValue) {
    }
}
