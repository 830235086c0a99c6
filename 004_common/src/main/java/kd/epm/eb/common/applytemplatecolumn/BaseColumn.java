/*
 * The base of the template column kinds, holding settings common to each column: title, key,
 * style, must-input and pull flags, two visibility flags, enablement, freeze, storage field name,
 * grouping, category, scale, choice items, id and sort order. Column lists are stored as JSON, and
 * the class annotations let Jackson restore each entry as its concrete subclass. CalculateColumn
 * and DimensionColumn override getType and getFieldtype, so setType and setFieldtype do not change
 * what those getters return on them.
 */
package kd.epm.eb.common.applytemplatecolumn;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.ComboItem;

/**
 * Jackson writes the subtype name as a type property and reads it back to choose the subclass, so
 * renaming a name below stops stored columns saved under the old name from being read.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({
        @JsonSubTypes.Type(value = TextColumn.class, name = "TextColumn"),
        @JsonSubTypes.Type(value = DimensionColumn.class, name = "DimensionColumn"),
        @JsonSubTypes.Type(value = RelationDimensionColumn.class, name = "RelationDimensionColumn"),
        @JsonSubTypes.Type(value = MeasureColumn.class, name = "MeasureColumn"),
        @JsonSubTypes.Type(value = RelationValueColumn.class, name = "RelationValueColumn"),
        @JsonSubTypes.Type(value = CalculateColumn.class, name = "CalculateColumn"),
        @JsonSubTypes.Type(value = NumberColumn.class, name = "NumberColumn"),
        @JsonSubTypes.Type(value = FixedValueColumn.class, name = "FixedValueColumn"),        
})
public class BaseColumn implements Serializable {

    private static final long serialVersionUID = 7349864212263211939L;

    private String title;
    private String key;

    private ColumnStyle style;

    // Primitive flags default to false when absent from the JSON.
    private boolean ismustinput;
    private boolean ispullfrommodel;

    public boolean isBaseVisible() {
        return baseVisible;
    }

    public void setBaseVisible(boolean baseVisible) {
        this.baseVisible = baseVisible;
    }

    public boolean isCustomVisible() {
        return customVisible;
    }

    public void setCustomVisible(boolean customVisible) {
        this.customVisible = customVisible;
    }

    //最终显示
    //基础表头： 是否显示
    private boolean baseVisible = true;
    //定制表头：是否显示
    private boolean customVisible = true;

    //是否忽略掉数据库，只是一个列在页面展示
    private boolean ignoreDB = false;

    public ColumnStyle getStyle() {
        return style;
    }

    // A column shows only when both header flags are true; for example, base true and custom false
    // gives false. Both flags start true.
    public boolean isFinalVisible() {
        return this.baseVisible && this.customVisible;
    }

    public void setStyle(ColumnStyle style) {
        this.style = style;
    }

    // CalculateColumn and DimensionColumn return fixed kinds from getType, so on those columns
    // this field is set but never read.
    private ColumnEnum type;

    private FieldTypeEnum fieldtype;

    private boolean FireUpdEvt;
    private boolean freeze = false;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    // Columns start enabled unless set otherwise.
    private boolean enable = true;

    private String BaseEntityId;

    private String dbFieldname;

    private boolean isdoubletitle;

    private String grouptitle;

    private String category;
    public boolean isFireUpdEvt() {
        return FireUpdEvt;
    }

    // Defaults to 2 unless the JSON or a caller sets another value.
    private int scale = 2;

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }


    public List<ComboItem> getEnumdata() {
        return enumdata;
    }

    public void setEnumdata(List<ComboItem> enumdata) {
        this.enumdata = enumdata;
    }

    // Starts as an empty list, but setEnumdata stores whatever reference it gets, null included.
    private List<ComboItem> enumdata = new ArrayList<>();

    private long pkid;

    private int sort;

    // Sets only title, key, field type and storage field name; the rest keep their defaults
    // (visible, enabled, not frozen, scale 2, empty choice list).
    public BaseColumn(String title, String key, FieldTypeEnum fieldtype, String dbFieldname) {
        this.title = title;
        this.key = key;
        this.fieldtype = fieldtype;
        this.dbFieldname = dbFieldname;
    }

    // Lets Jackson create an instance before it fills the fields through setters.
    public BaseColumn() {
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isIsdoubletitle() {
        return isdoubletitle;
    }

    public void setIsdoubletitle(boolean isdoubletitle) {
        this.isdoubletitle = isdoubletitle;
    }

    public String getGrouptitle() {
        return grouptitle;
    }

    public void setGrouptitle(String grouptitle) {
        this.grouptitle = grouptitle;
    }

    public void setPkid(long pkid) {
        this.pkid = pkid;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setIsmustinput(boolean ismustinput) {
        this.ismustinput = ismustinput;
    }

    public boolean getIspullfrommodel() {
        return this.ispullfrommodel;
    }

    public void setIspullfrommodel(boolean ispullfrommodel) {
        this.ispullfrommodel = ispullfrommodel;
    }

    public void setType(ColumnEnum type) {
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    // Boxes the primitive flag, so the result is never null and is false unless set.
    public Boolean getIsmustinput() {
        return ismustinput;
    }

    public String getTitle() {
        return title;
    }

    public ColumnEnum getType() {
        return type;
    }

    public long getPkId() {
        return this.pkid;
    }

    public int getSort() {
        return this.sort;
    }

    public FieldTypeEnum getFieldtype() {
        return fieldtype;
    }

    public void setFieldtype(FieldTypeEnum fieldtype) {
        this.fieldtype = fieldtype;
    }

    public void setFireUpdEvt(boolean fireUpdEvt) {
        FireUpdEvt = fireUpdEvt;
    }

    public String getBaseEntityId() {
        return BaseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        BaseEntityId = baseEntityId;
    }

    public boolean isFreeze() {
        return this.freeze;
    }

    public void setFreeze(boolean freeze) {
        this.freeze = freeze;
    }

    public boolean isIgnoreDB() {
        return ignoreDB;
    }

    public void setIgnoreDB(boolean ignoreDB) {
        this.ignoreDB = ignoreDB;
    }
}
