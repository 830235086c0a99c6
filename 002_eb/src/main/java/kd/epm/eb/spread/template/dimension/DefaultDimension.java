/*
 * Plain holder for one dimension's id, name, number, short number, DSeq, member model, mapped
 * field and property entries. Constructors with more arguments set more of these fields and leave
 * the rest null. The only logic is in getMemberModel, which fills in a missing member model from
 * the dimension number.
 */
package kd.epm.eb.spread.template.dimension;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyEntry;

/*****
 * 普通维度信息记录类
 */
public class DefaultDimension implements IDimension {

    private Long id;
    private String name;
    private String number;
    private String shortNumber;
    private Integer DSeq;
    private String memberModel;
    private String fieldMapped; //维度对应的数据库存储字段
    /**
     * Starts empty, so getPropertyEntries returns non-null unless setPropertyEntries is given
     * null.
     */
    private List<PropertyEntry> propertyEntries = new ArrayList<>();

    public DefaultDimension() {

    }

    /**
     * Leaves shortNumber, memberModel and fieldMapped null; memberModel is then derived on the
     * first getMemberModel call.
     */
    public DefaultDimension(Long id, String name, String number, Integer DSeq) {
        super();
        this.id = id;
        this.name = name;
        this.number = number;
        this.DSeq = DSeq;
    }

    /**
     * Same as the four-argument form plus memberModel; passing a non-null value here stops
     * getMemberModel from deriving one.
     */
    public DefaultDimension(Long id, String name, String number, Integer DSeq, String memberModel) {
        super();
        this.id = id;
        this.name = name;
        this.number = number;
        this.DSeq = DSeq;
        this.memberModel = memberModel;
    }

    public DefaultDimension(Long id, String name, String number, String shortNumber, Integer DSeq, String memberModel) {
        super();
        this.id = id;
        this.name = name;
        this.number = number;
        this.shortNumber = shortNumber;
        this.DSeq = DSeq;
        this.memberModel = memberModel;
    }

    /**
     * The only constructor that sets fieldMapped; with the other constructors it stays null until
     * setFieldMapped is called.
     */
    public DefaultDimension(Long id, String name, String number, String shortNumber, Integer DSeq, String memberModel,
                            String fieldMapped) {
        super();
        this.id = id;
        this.name = name;
        this.number = number;
        this.shortNumber = shortNumber;
        this.DSeq = DSeq;
        this.memberModel = memberModel;
        this.fieldMapped = fieldMapped;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public Long getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public Integer getDSeq() {
        return this.DSeq;
    }

    @Override
    public void setDSeq(Integer DSeq) {
        this.DSeq = DSeq;
    }

    @Override
    public String getNumber() {
        return this.number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getShortNumber() {
        return shortNumber;
    }

    @Override
    public void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    @Override
    public String getMemberModel() {
        // The derived value is stored in the field, so once read it no longer follows setNumber;
        // only setMemberModel changes it after that.
        if (memberModel == null) {
            // 有些使用中不会设置，设置默认值
            memberModel = SysDimensionEnum.getMemberTreemodelByNumber(number);
        }
        return memberModel;
    }

    @Override
    public void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    @Override
    public String getFieldMapped() {
        return fieldMapped;
    }

    @Override
    public void setFieldMapped(String fieldMapped) {
        this.fieldMapped = fieldMapped;
    }

    @Override
    public List<PropertyEntry> getPropertyEntries() {
        return propertyEntries;
    }

    @Override
    public void setPropertyEntries(List<PropertyEntry> propertyEntries) {
        this.propertyEntries = propertyEntries;
    }
}
