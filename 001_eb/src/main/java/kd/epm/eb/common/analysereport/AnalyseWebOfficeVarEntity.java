package kd.epm.eb.common.analysereport;

import java.io.Serializable;

/**
 * A variable referenced by a bookmark of an analysis report template: the variable id, its type,
 * the bookmark key, and the variable's number and name once read.
 */
public class AnalyseWebOfficeVarEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String varType;
    private String varKey;
    private String number;
    private String name;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getVarType() {
        return varType;
    }

    public void setVarType(String varType) {
        this.varType = varType;
    }

    public String getVarKey() {
        return varKey;
    }

    public void setVarKey(String varKey) {
        this.varKey = varKey;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
