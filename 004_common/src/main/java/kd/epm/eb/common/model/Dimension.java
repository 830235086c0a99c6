/*
 * Holds one dimension of a model: its id, names, numbers, member model entity, order, view and
 * member list. It can be loaded from a DynamicObject, a plain map, or a cached dimension, and each
 * path fills the same id, name, number, short number, seq, field mapping and member model. add
 * attaches each member to this dimension, and copy rebuilds the dimension with copied members
 * attached to the copy.
 */
package kd.epm.eb.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class Dimension implements Serializable {

    private static final long serialVersionUID = 6368921812076226022L;

    private Long modelId = null;
    private Long id = null;
    private String name = null;
    private String number = null;
    private String shortNumber = null;
    private String fieldMapped = null;
    private String memberModel = null;
    /**
     * Starts at 0L, and none of the three load methods set it, so only setViewId or copy changes
     * it.
     */
    private Long viewId = 0L;
    private int seq = 0;

    /**
     * 是否树形模型，默认true
     */
    private boolean treeModel = true;

    public final Long getModelId() {
        return modelId;
    }

    public final void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public final Long getId() {
        return id;
    }

    public final void setId(Long id) {
        this.id = id;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getNumber() {
        return number;
    }

    public final void setNumber(String number) {
        this.number = number;
    }

    public final String getShortNumber() {
        return shortNumber;
    }

    public final void setShortNumber(String shortNumber) {
        this.shortNumber = shortNumber;
    }

    public final void setFieldMapped(String fieldMapped) {
        this.fieldMapped = fieldMapped;
    }

    public final String getFieldMapped() {
        return fieldMapped;
    }

    public final void setMemberModel(String memberModel) {
        this.memberModel = memberModel;
    }

    public final String getMemberModel() {
        return memberModel;
    }

    public final int getSeq() {
        return seq;
    }

    public final void setSeq(final int seq) {
        this.seq = seq;
    }

    public final void setTreeModel(boolean treeModel) {
        this.treeModel = treeModel;
    }

    public final boolean isTreeModel() {
        return treeModel;
    }

    public Long getViewId() {
        return viewId;
    }

    public void setViewId(Long viewId) {
        this.viewId = viewId;
    }

    public Dimension(final Long id, final String name, final String number) {
        this.id = id;
        this.name = name;
        this.number = number;
    }

    public Dimension(final Long id) {
        this.id = id;
    }

    public Dimension() {

    }

    public static Dimension loadFromDynamicobject(DynamicObject object) {
        if (object == null) {
            return null;
        }
        // Collects the entity type's property names so only fields the record actually defines are
        // read. Fields the record lacks keep their defaults. With no entity type, only the id is
        // filled in.
        Map<String, IDataEntityProperty> propMap = new HashMap<String, IDataEntityProperty>();
        if (object.getDataEntityType() != null) {
            DataEntityPropertyCollection props = object.getDataEntityType().getProperties();
            for (IDataEntityProperty prop : props) {
                propMap.put(prop.getName(), prop);
            }
        }

        Dimension dimension = new Dimension(object.getLong("id"));
        if (propMap.containsKey("name")) {
            dimension.name = object.getString("name");
        }
        if (propMap.containsKey("number")) {
            dimension.number = object.getString("number");
        }
        if (propMap.containsKey("shortnumber")) {
            dimension.shortNumber = object.getString("shortnumber");
        }
        if (propMap.containsKey("dseq")) {
            // Reads the "dseq" field into seq, which controls ordering.
            dimension.seq = object.getInt("dseq");
        }
        if (propMap.containsKey("fieldmapped")) {
            dimension.fieldMapped = object.getString("fieldmapped");
        }
        if (propMap.containsKey("membermodel")) {
            dimension.memberModel = object.getString("membermodel");
        }
        return dimension;
    }

    public static Dimension loadFromMap(Map<String, Object> object) {
        // Returns null for a null or empty map. Otherwise it expects id as a Long and dseq as a
        // non-null Integer, because dseq is unboxed into the int seq.
        if (object == null || object.isEmpty()) {
            return null;
        }

        Dimension dimension = new Dimension((Long) object.get("id"));
        dimension.name = (String) object.get("name");
        dimension.number = (String) object.get("number");
        dimension.shortNumber = (String) object.get("shortnumber");
        dimension.seq = (Integer) object.get("dseq");
        dimension.fieldMapped = (String) object.get("fieldmapped");
        dimension.memberModel = (String) object.get("membermodel");
        return dimension;
    }

    public static Dimension loadFormCache(kd.epm.eb.common.cache.impl.Dimension dimension) {

        if (dimension == null) {
            return null;
        }
        // Copies the same fields as the other loaders. Model id, view id, tree flag and members
        // are left at their defaults.
        Dimension _dimension = new Dimension(dimension.getId());
        _dimension.name = dimension.getName();
        _dimension.number = dimension.getNumber();
        _dimension.shortNumber = dimension.getShortNumber();
        _dimension.seq = dimension.getSeq();
        _dimension.fieldMapped = dimension.getFieldMapped();
        _dimension.memberModel = dimension.getMemberModel();
        return _dimension;
    }

    private List<Member> members = new ArrayList<Member>();

    public List<Member> getMembers() {
        return members;
    }

    public void setMembers(List<Member> members) {
        this.members = members;
    }

    /**
     * Null members are ignored. Each added member gets this dimension set as its owner before it
     * joins the list.
     */
    public void add(Member member) {
        if (member != null) {
            member.setDimension(this);
            members.add(member);
        }
    }

    public void remove(List<Member> removes) {
        if (removes != null) {
            // Removal uses the list's removeAll, so members are matched by their equals method.
            members.removeAll(removes);
        }
    }

    public void clearMember() {
        members.clear();
    }

    /**
     * Copies every field and then adds a copy of each member through add, so the copied members
     * point to the clone instead of to this dimension.
     */
    public Dimension copy() {
        Dimension clone = new Dimension(getId(), getName(), getNumber());
        clone.setModelId(getModelId());
        clone.setSeq(getSeq());
        clone.setShortNumber(getShortNumber());
        clone.setFieldMapped(getFieldMapped());
        clone.setMemberModel(getMemberModel());
        clone.setTreeModel(isTreeModel());
        clone.setViewId(getViewId());
        for (Member member : members) {
            clone.add(member.copy());
        }
        return clone;
    }

    public String getNoneNumber() {
        // Appends "None" to the short number. For example, a short number "ET" gives "ETNone".
        return getShortNumber() + "None";
    }
}
