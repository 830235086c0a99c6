/*
 * Holds the settings for one write-off run: a mutable collection of control parameters, an
 * occupation flag and several named string settings read back through getters. The caller fills
 * the collection in place through the returned reference, since no setter or add method exists.
 */
package kd.epm.eb.control.impl.model;

import java.util.ArrayList;
import java.util.Collection;

import kd.epm.eb.control.face.IControlParam;

public class WriteOffLog {

    /**
     * Returned directly by the getter, so callers add to this same instance.
     */
    private Collection<IControlParam> controlParams = new ArrayList<>(16);

    public Collection<IControlParam> getControlParams() {
        return controlParams;
    }

    /**
     * True until setOccupation changes it.
     */
    private boolean isOccupation = true;

    public boolean isOccupation() {
        return isOccupation;
    }

    public void setOccupation(boolean occupation) {
        isOccupation = occupation;
    }

    /**
     * This and the other string settings below stay null until their setter is called.
     */
    private String sourceIdProp = null;

    public void setSourceIdProp(String sourceIdProp) {
        this.sourceIdProp = sourceIdProp;
    }

    public String getSourceIdProp() {
        return sourceIdProp;
    }

    private String entryIdProp = null;

    public void setEntryIdProp(String entryIdProp) {
        this.entryIdProp = entryIdProp;
    }

    public String getEntryIdProp() {
        return entryIdProp;
    }

    private String sourceEntityNumber = null;

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    private String valueProp = null;

    public void setValueProp(String valueProp) {
        this.valueProp = valueProp;
    }

    public String getValueProp() {
        return valueProp;
    }

    private String targetApplyProp = null;

    public void setTargetApplyProp(String targetApplyProp) {
        this.targetApplyProp = targetApplyProp;
    }

    public String getTargetApplyProp() {
        return targetApplyProp;
    }
}
