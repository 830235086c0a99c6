/*
 * Serializable holder for one column's title, key, column type and required flag, with no logic.
 */
package kd.epm.eb.common.applytemplatecolumn;

import java.io.Serializable;

public class TemplateColumn implements Serializable {

    //列标签
    private String title;

    //标识
    private String key;

    //列类型
    private ColumnEnum columnEnum;


    //是否必填项
    private boolean ismustinput;


    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public ColumnEnum getColumnEnum() {
        return columnEnum;
    }

    public void setColumnEnum(ColumnEnum columnEnum) {
        this.columnEnum = columnEnum;
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Bean tools read this as property ismustinput, from the is-prefixed getter over a primitive
     * boolean, which defaults to false.
     */
    public boolean isIsmustinput() {
        return ismustinput;
    }

    public void setIsmustinput(boolean ismustinput) {
        this.ismustinput = ismustinput;
    }
}
