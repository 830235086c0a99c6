/*
 * Base for the script-visible dimension and member wrappers. It holds the number, gives
 * case-insensitive equality and ordering against other nodes or plain strings, and supplies the
 * fallback property lookup that subclasses reach last.
 */
package kd.epm.eb.common.ebComputing;

import kd.bos.script.ScriptComparable;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSObject;
import kd.epm.eb.common.ebComputing.datasource.IOutline;

@KSObject
//用于script和java进行js交互
abstract class ScriptNode implements ScriptComparable, ScriptObject {
    // dimension,member的number
    protected String number;

    protected ScriptNode(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    protected abstract IOutline getOutline();

    /**
     * Last stop for property lookup: only "number" is answered, and every other name, null or
     * empty included, throws UnsupportedOperationException naming the node.
     */
    public Object __getUndefinedProperty(String propertyName) {
        if (propertyName != null && !propertyName.isEmpty() && propertyName.equals("number")) {
            return this.number;
        }
        throw new UnsupportedOperationException(String.format("%s not supported property [%s] operate", this.number, propertyName));
    }

    /**
     * Accepting a String lets scripts compare a node with text, so "Account" equals "account"; the
     * reverse String.equals call still returns false.
     */
    @Override
    public boolean equals(Object obj) {
        String other;
        if (obj instanceof ScriptNode) {
            other = ((ScriptNode) obj).number;
        } else if (obj instanceof String) {
            other = (String) obj;
        } else {
            return false;
        }
        return this.number.equalsIgnoreCase(other);
    }

    /**
     * Objects that are neither nodes nor strings always sort as -1.
     */
    public int scriptCompareTo(Object o) {
        String other;
        if (o instanceof ScriptNode) {
            other = ((ScriptNode) o).number;
        } else if (o instanceof String) {
            other = (String) o;
        } else {
            return -1;
        }
        return this.number.compareToIgnoreCase(other);
    }


    @Override
    public String toString() {
        return this.number;
    }
}
