/*
 * A serializable record of an apply template: ids, number, name, amount unit, and its column
 * setting kept as a JSON string. Callers store the raw JSON through setColumnList and read it back
 * only as a parsed ColumnList, because no getter returns the string itself.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;

public class ApplyTemplateModel implements Serializable {

    private static final long serialVersionUID = -3714589166664543988L;

    private Long id;
    private String number;
    private String name;
    private Long bizModelid;
    private Long modelid;
    private String amountunit;
    private String columnList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Long getBizModelid() {
        return bizModelid;
    }

    public void setBizModelid(Long bizModelid) {
        this.bizModelid = bizModelid;
    }

    public String getAmountunit() {
        return amountunit;
    }

    public void setAmountunit(String amountunit) {
        this.amountunit = amountunit;
    }

    /**
     * Parses the stored JSON on every call, so each call builds a new ColumnList and edits made to
     * it are not written back. To change the setting, pass new JSON to setColumnList.
     */
    public ColumnList getColumnList() {
        if (this.columnList != null) {
            return SerializationUtils.fromJsonString(columnList, ColumnList.class);
        }
        // A template with no column setting counts as an error, and the exception message ends
        // with the template id.
        throw new KDBizException("not find colunm setting." + id);
    }

    public void setColumnList(String columnList) {
        this.columnList = columnList;
    }

    public Long getModelid() {
        return modelid;
    }

    public void setModelid(Long modelid) {
        this.modelid = modelid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
