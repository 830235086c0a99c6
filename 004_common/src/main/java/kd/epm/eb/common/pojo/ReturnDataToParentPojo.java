/*
 * Holds the data a child page returns to its parent as a type string and a parameter string. Both
 * start null until set.
 */
package kd.epm.eb.common.pojo;

/**
 * 返回给父页面的数据 pojo
 */

public class ReturnDataToParentPojo {
    private String typeString;
    private String paramString;

    public String getTypeString() {
        return typeString;
    }

    public void setTypeString(String typeString) {
        this.typeString = typeString;
    }

    public String getParamString() {
        return paramString;
    }

    public void setParamString(String paramString) {
        this.paramString = paramString;
    }
}
