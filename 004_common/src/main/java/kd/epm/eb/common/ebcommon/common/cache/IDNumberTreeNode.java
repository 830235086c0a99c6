/*
 * Represents one dimension member as a node in an in-memory tree. Each node holds the member's id,
 * number, names, rollup method, storage type and links to its parent and children. A tree is built
 * by calling addChild or setChildren on a parent and setParent on each child, because neither call
 * sets the other link. Descendant queries walk the children recursively, ancestor queries walk the
 * parent chain, and sibling lookup reads the parent's child list. Custom property values and
 * entity fields are fetched through the member property manager and a cached single-object load,
 * both keyed by the model and dimension numbers.
 */
package kd.epm.eb.common.ebcommon.common.cache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.cache.prop.MemberPropMamanger;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;

public class IDNumberTreeNode implements Cloneable{
    // id number DimMember
    private Long id;
    private String number;
    // Dimension Member Replication Source ID
    private Long copyFromId;
    private IDNumberTreeNode parent;
    /**
     * Stays null until addChild or setChildren is called; readers go through getChildren, which
     * turns null into an empty list.
     */
    private List<IDNumberTreeNode> children;
    // Rollup method
    private String aggOprt;
    // dimension order
    private int dSeq = 0;
    // dimension member hierarchy
    private int level = 0;
    // dimension
    private Pair<Long, String> dim = null;
    // Dimension member storage type
    private StorageTypeEnum storageType;
    // is it leaf?
    private boolean isLeaf = true;
    // is it a shareable
    private boolean isShare = false;
    // model
    private Pair<Long, String> model = null;
    /**
     * The constructor does not set this, so it stays the empty string until setLongNumber is
     * called.
     */
    private String longNumber = "";
    // member name
    private String name;
    private String simplaname;

    private String currency;

    /**
     * Shared sentinel node with id -1 and null dimension, storage type and model, so its dimension
     * and model getters cannot be used.
     */
    public static final IDNumberTreeNode NotFoundTreeNode = new IDNumberTreeNode(-1L, "not found", "",-1,-1,null ,null,false,null, -1L, "", "");

    public IDNumberTreeNode (Long id,
                             String number,
                             String aggOprt,
                             int dSeq,
                             int level,
                             Pair<Long, String> dim,
                             StorageTypeEnum storageType,
                             boolean isLeaf,
                             Pair<Long, String> model,
                             Long copyFromId,
                             String name,
                             String simplename) {
        this.id = id;
        this.number = number;
        this.copyFromId = copyFromId;
        this.aggOprt = aggOprt;
        this.dSeq = dSeq;
        this.level = level;
        this.dim = dim;
        this.storageType = storageType;
        this.isLeaf = isLeaf;
        // Computed once from the storage type; it stays consistent because storageType has no
        // setter.
        this.isShare = StorageTypeEnum.isShare(storageType);
        this.model = model;
        this.name =name;
        this.simplaname=simplename;
    }

    public String getAggOprt() {
        return aggOprt;
    }

    public int getdSeq() {
        return dSeq;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Get number of dimension
     */
    public String getDimNumber() {
        return dim.p2;
    }

    public Long getDimId() {
        return dim.p1;
    }

    public StorageTypeEnum getStorageType() {
        return storageType;
    }

    public boolean isShare() {
        return isShare;
    }

    public Long getModelId() {
        return model.p1;
    }

    public String getModelNumber() {
        return model.p2;
    }


    public void addChild(IDNumberTreeNode id) {
        if (children==null) {
            children = new ArrayList<>();
        }
        children.add(id);
    }

    public void setChildren(List<IDNumberTreeNode> nodeList) {
        children = nodeList;
    }

    public IDNumberTreeNode getParent() {
        return parent;
    }

    public void setParent(IDNumberTreeNode parent) {
        this.parent = parent;
    }

    public Long getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public Long getCopyfromId() {
        return copyFromId;
    }

    public boolean isLeaf() {
        return isLeaf;
    }

    public String getName() {
        return name;
    }
    public String getSimplaname() {
        // A null or empty simple name falls back to the full name.
        if (StringUtils.isNotEmpty(simplaname)) {
            return simplaname;
        }
        return name;
    }

    /**
     * Get offspring node
     * @param childType 0all,1parent node,2leaf
     */
    public List<IDNumberTreeNode> getAllChildren(int childType) {
        List<IDNumberTreeNode> nodes = new ArrayList<>();
        if (children==null) {
            return nodes;
        }
        for (IDNumberTreeNode node : children) {
            switch (childType) {
                case 0 :
                    nodes.add(node);
                    break;
                case 1:
                    if (!node.isLeaf()) {
                        nodes.add(node);
                    }
                    break;
                case 2:
                    if (node.isLeaf()) {
                        nodes.add(node);
                    }
                    break;
                // Any other childType adds nothing at this level but still recurses, so the
                // overall result is an empty list.
                default:
            }
            // Descent depends on the isLeaf flag, not on children being null. Output is in
            // pre-order: for A with children B (non-leaf, holding leaf C) and leaf D, type 1 gives
            // [B] and type 2 gives [C, D].
            if (!node.isLeaf()) {
                nodes.addAll(node.getAllChildren(childType));
            }

        }
        return nodes;
    }

    /**
     * Get offspring node, including parent and leaf
     */
    public List<IDNumberTreeNode> getAllChildren() {
        return getAllChildren(0);
    }
    /**
     * Get sibling
     */
    public List<IDNumberTreeNode> getBrother() {
        List<IDNumberTreeNode> ids = new ArrayList<>();
        if (getParent() == null) {
            return ids;
        }
        // Siblings are matched by id, so any node sharing this node's id is also left out.
        for (IDNumberTreeNode node : getParent().getChildren()) {
            if (!node.getId().equals(this.id)) {
                ids.add(node);
            }
        }
        return ids;
    }

    /**
     * Get the ancestor with the given id
     */
    public IDNumberTreeNode parent(Object id) {
        if (parent == null) {
            return null;
        }
        // Long.equals matches only another Long, so an Integer 5 never matches id 5L.
        if (parent.getId().equals(id)) {
            return parent;
        }
        return parent.parent(id);
    }

    /**
     * Get this node or the nearest ancestor with the given id
     */
    public IDNumberTreeNode closest(Object id) {
        // Unlike parent(id), the node itself is checked before its ancestors.
        if (getId().equals(id)) {
            return this;
        }
        if (parent == null) {
            return null;
        }
        return parent.closest(id);
    }

    /**
     * Get child node
     */
    public List<IDNumberTreeNode> getChildren() {
        // When children are set, the live internal list is returned, so caller edits change the
        // tree. The empty fallback is new on every call, and adding to it attaches nothing.
        return children==null ?  new ArrayList<>(0) : children;
    }

    public Set<Long> getChildrenIds() {
        Set<Long> ids = new HashSet<>();
        if (children != null) {
            for (IDNumberTreeNode node : children) {
                ids.add(node.getId());
            }
        }
        return ids;
    }

    public Set<Long> getStorageAllChildrenIds(int childType,boolean isStorage) {
        Set<Long> ids = new HashSet<>();
        List<IDNumberTreeNode> allChildren = this.getAllChildren(childType);
        if (allChildren != null) {
            for (IDNumberTreeNode node : allChildren) {
                // In storage mode, a copied member contributes its source id instead of its own,
                // with 0 meaning no source. Because the result is a set, two copies of source 7
                // yield a single 7.
                if (isStorage&&node.getCopyfromId()!=0L){
                    ids.add(node.getCopyfromId());
                }else {
                    ids.add(node.getId());
                }
            }
        }
        return ids;
    }

    public String getLongNumber() {
        return longNumber;
    }

    public void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getCustomPropVal(String dimPropName) {
        // The manager is looked up per dimension and model, then asked for this member's value of
        // the named property.
        return MemberPropMamanger.getMemberPropMamanger(getDimId(), getDimNumber(), getModelNumber())
            .getPropVal(id, dimPropName);
    }

    public <T> T loadAndConsumerProp(String selectField, Function<DynamicObject, T> consumer){
        // The entity number is resolved from the model and dimension numbers, and only selectField
        // is loaded for this id before it is passed to the consumer.
        String entity = MemberReader.getEntityNumberByDim(getModelNumber(), getDimNumber());
        DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache(getId(), entity, selectField);
        return consumer.apply(dyna);
    }

    @Override
    public IDNumberTreeNode clone(){
        IDNumberTreeNode o = null;
        try {
            // The copy is shallow: the clone shares the parent, the children list and the dim and
            // model pairs, so addChild on a clone with existing children also changes the
            // original.
            o = (IDNumberTreeNode) super.clone();
        } catch (CloneNotSupportedException e) {
            // This exception cannot occur, because the class implements Cloneable.
            throw new KDBizException("IDNumberTreeNode clone not support");
        }
        return o;
    }


}
