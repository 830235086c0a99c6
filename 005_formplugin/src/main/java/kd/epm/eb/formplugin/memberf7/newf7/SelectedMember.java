package kd.epm.eb.formplugin.memberf7.newf7;

import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;

/**
 * One member chosen on a member F7, as shown and cached by the selected list: a dimension member
 * (type "A") or a property value (type "C"), with its range, dynamic level and exclude flag.
 */
public class SelectedMember {

    /** Type of a dimension member. */
    public static final String TYPE_MEMBER = "A";

    /** Type of a property value. */
    public static final String TYPE_PROPERTY = "C";

    private Long id;

    private String number;

    private String name;

    private String longNumber;

    private String type;

    private int scope;

    private Integer level;

    private boolean exclude;

    /**
     * The member with the id in the view or dimension given, else the property value with that
     * id; null when neither exists.
     */
    public static SelectedMember of(Long id, Integer scope, AbstractTree source, MemberPropCache propCache) {
        if (id == null) {
            return null;
        }
        SelectedMember selected = new SelectedMember();
        selected.id = id;
        selected.scope = scope == null ? 0 : scope;
        Member member = source == null ? null : source.getMember(id);
        if (member != null) {
            selected.number = member.getNumber();
            selected.name = member.getName();
            selected.longNumber = member.getLongNumber();
            selected.type = TYPE_MEMBER;
            return selected;
        }
        CustomPropertyValue propertyValue = propCache == null ? null : propCache.getPropertyValue(id);
        if (propertyValue != null) {
            selected.number = propertyValue.getNumber();
            selected.name = propertyValue.getName();
            selected.longNumber = propertyValue.getLongNumber();
            selected.type = TYPE_PROPERTY;
            return selected;
        }
        return null;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public String getType() {
        return type;
    }

    public int getScope() {
        return scope;
    }

    /** The range as text, as kept in the selection cache. */
    public String scope() {
        return String.valueOf(scope);
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public boolean isExclude() {
        return exclude;
    }

    public void setExclude(boolean exclude) {
        this.exclude = exclude;
    }
}
