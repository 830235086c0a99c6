/*
 * Holds one row of a display layout: where the field's value comes from, its type, the text placed
 * before and after it, its position, the field shown and its title. ShowLayout keeps an ordered
 * list of these rows. Its quote collection reads fieldType and showField, and its check requires
 * showField unless the type is text.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import java.io.Serializable;

public class FieldLayout implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 数据来源
     */
    private String fieldSource;

    /**
     * 字段类型
     */
    private String fieldType;

    /**
     * 前置文本
     */
    private String preText;

    /**
     * 后置文本
     */
    private String backText;

    /**
     * 位置
     */
    private int location;

    /**
     * 显示字段；字段类型为条件/维度组时为对应的Id
     */
    private String showField;

    /**
     * 名称/简称
     */
    private String title;

    /**
     * No-argument constructor so that deserializers can create the row before filling its fields
     * through the setters.
     */
    public FieldLayout() {

    }

    public String getFieldSource() {
        return fieldSource;
    }

    public void setFieldSource(String fieldSource) {
        this.fieldSource = fieldSource;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getPreText() {
        return preText;
    }

    public void setPreText(String preText) {
        this.preText = preText;
    }

    public String getBackText() {
        return backText;
    }

    public void setBackText(String backText) {
        this.backText = backText;
    }

    public int getLocation() {
        return location;
    }

    public void setLocation(int location) {
        this.location = location;
    }

    /**
     * For dimension-group and condition rows, ShowLayout.selectQuote passes this string to
     * IDUtils.toLong and records the result as an id, so such rows carry a numeric id here.
     */
    public String getShowField() {
        return showField;
    }

    public void setShowField(String showField) {
        this.showField = showField;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
