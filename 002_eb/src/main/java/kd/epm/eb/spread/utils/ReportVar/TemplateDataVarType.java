/*
 * Carries a template's id, name and data, together with a flag saying whether the template is
 * variable based. The flag is stored as a nullable Boolean but is always read back as a primitive
 * boolean.
 */
package kd.epm.eb.spread.utils.ReportVar;

/**
 * 模板数据及其是否基于变量（varbaseforeb）
 */
public class TemplateDataVarType {

    private Long tempId;

    private Boolean isVar;

    private String data;

    private String name;

    public Long getTempId() {
        return tempId;
    }

    public void setTempId(Long tempId) {
        this.tempId = tempId;
    }

    /**
     * A flag that was never set (null) reads as false, so callers never see null here.
     */
    public boolean getIsVar() {
        return Boolean.TRUE.equals(isVar);
    }

    public void setIsVar(Boolean isVar) {
        this.isVar = isVar;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
