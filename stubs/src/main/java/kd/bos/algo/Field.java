/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo;

public class Field {

    public Field() {
    }

    public Field(String value, Object value2) {
    }

    public Field(String value, DataType dataType) {
    }

    public Field(String aliasDimNumber, String number, Object stringType, boolean value) {
    }

    public String getName() {
        return null;
    }
}
