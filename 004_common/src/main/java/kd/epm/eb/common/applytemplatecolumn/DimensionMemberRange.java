package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

/**
 * One member range of a dimension column: the member (id, number, name, parent id), the range scope
 * code and whether the member is a variable.
 */
public class DimensionMemberRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private String number;
    private String name;
    private String pid;
    /**
     * 范围，成员范围枚举的数字编码
     */
    private String scope;
    private boolean var = false;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public boolean isVar() {
        return var;
    }

    public void setVar(boolean var) {
        this.var = var;
    }
}
