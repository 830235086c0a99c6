/*
 * Records one ordinary dimension member as used in a template. Besides its id, name, number and
 * long number, it stores the selection scope, the leaf flag, a type, a short name, the metric use
 * and the member's user-defined property values. It has no logic beyond getters and setters.
 * Fields not passed to a constructor keep their defaults: null for references, 0 for scope and
 * false for the leaf flag.
 */
package kd.epm.eb.spread.template.dimension;

import java.util.List;

import kd.epm.eb.spread.template.dimension.userdefinedproperty.PropertyValueEntry;

/*****
 * 普通维度成员信息记录类
 */
public class DefaultDimMember implements IDimensionMember {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String number;
    /**
     * Range of the member selection (RangeEnum index), for example only the member itself.
     */
    private int scope;
    /**
     * Defaults to false, which is also what the four-argument constructor leaves in place.
     */
    private boolean isLeaf;
    private String type;
    private String longNumber;
    /**
     * 指标使用方式 (metric members only)
     */
    private String use;
    /**
     * Stored and returned as the same list reference, not copied, and null until set.
     */
    private List<PropertyValueEntry> propertyValueEntries;

    public DefaultDimMember() {

    }

    /**
     * Leaves isLeaf false, and type, longNumber, use, simpleName and the property values null.
     */
    public DefaultDimMember(Long id, String name, String number, int scope) {
        this.id = id;
        this.name = name;
        this.number = number;
        this.scope = scope;
    }

    /**
     * Delegates to the four-argument constructor first, so the only extra step is the leaf flag.
     */
    public DefaultDimMember(Long id, String name, String number, int scope, boolean isLeaf) {
        this(id, name, number, scope);
        this.isLeaf = isLeaf;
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
    public String getNumber() {
        return this.number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public void setScope(int scope) {
        this.scope = scope;
    }

    @Override
    public int getScope() {
        return this.scope;
    }

    @Override
    public void setLeaf(boolean isLeaf) {
        this.isLeaf = isLeaf;
    }

    /**
     * Returns the flag written by either setLeaf or the five-argument constructor.
     */
    @Override
    public boolean getIsLeaf() {
        return this.isLeaf;
    }

    @Override
    public List<PropertyValueEntry> getPropertyValueEntries() {
        return this.propertyValueEntries;
    }

    @Override
    public void setPropertyValueEntries(List<PropertyValueEntry> propertyValueEntries) {
        // Keeps the caller's list itself, so the caller's later changes to it show through
        // getPropertyValueEntries.
        this.propertyValueEntries = propertyValueEntries;
    }

    @Override
    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Declared among the methods, but it is an ordinary instance field that stays null until
     * setSimpleName is called.
     */
    private String simpleName;

    public String getSimpleName() {
        return simpleName;
    }

    public void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }

    @Override
    public String getLongNumber() {
        return this.longNumber;
    }

    @Override
    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getUse() {
        return this.use;
    }

    public void setUse(String use) {
        this.use = use;
    }
}
