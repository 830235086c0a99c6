/*
 * Serializable bean that carries one mapping row; every field is a plain string that starts null
 * and is set through setters without any check.
 */
package kd.epm.eb.formplugin.dataintegration.entity;

import java.io.Serializable;

/**
 * One imported row of a dimension member mapping: the source and target members and the state
 * of the mapping.
 */
public class ModelDimMemberMapObj implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Source and target are each held as a number and a name. Nothing here keeps a number
     * consistent with its name, and the state is free text.
     */
    private String srcmembernumber;

    private String srcmembername;

    private String tarmembernumber;

    private String tarmembername;

    private String state;

    public String getSrcmembernumber() {
        return srcmembernumber;
    }

    public void setSrcmembernumber(String srcmembernumber) {
        this.srcmembernumber = srcmembernumber;
    }

    public String getSrcmembername() {
        return srcmembername;
    }

    public void setSrcmembername(String srcmembername) {
        this.srcmembername = srcmembername;
    }

    public String getTarmembernumber() {
        return tarmembernumber;
    }

    public void setTarmembernumber(String tarmembernumber) {
        this.tarmembernumber = tarmembernumber;
    }

    public String getTarmembername() {
        return tarmembername;
    }

    public void setTarmembername(String tarmembername) {
        this.tarmembername = tarmembername;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
