/*
 * Holds one dimension member as a tree node for the model cache. Typed fields sit beside a string
 * property map, and many getters and setters read and write that map through getPropertyValue and
 * setPropertyValue. The children list links members into a tree, which the traversal, leaf, level
 * and clone methods walk recursively. The static of methods build members from DynamicObject rows
 * and link parents to children by id. The BudgetPeriod date and the MDX number are computed on
 * first request and then cached on the instance.
 */
package kd.epm.eb.common.cache.impl;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.enums.AggOprtEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;

public class Member extends BaseCache {


    private static final long serialVersionUID = 7958018515876602322L;

    /**
     * 构造方法
     */
    public Member() {

    }


    /**
     * 构造方法
     */
    public Member(Dimension dimension) {
        // Only the dimension is set here. equals and hashCode read the dimension's id, so a member
        // made with the no-arg constructor needs setDimension before it is compared or hashed.
        this.setDimension(dimension);
    }

    /**
     * 是否是分析维度
     */
    private boolean analyzeMember = false;

    public boolean isAnalyzeMember() {
        return analyzeMember;
    }

    public void setAnalyzeMember(boolean analyzeMember) {
        this.analyzeMember = analyzeMember;
    }

    /**
     * 名称（简称）
     */
    private String simpleName = null;
    public final String getSimpleName() {
        return simpleName;
    }
    public final void setSimpleName(String simpleName) {
        this.simpleName = simpleName;
    }


    /**
     * 层级
     */
    private int level = 0;
    public final int getLevel() {
        return level;
    }
    public final void setLevel(int level) {
        this.level = level;
    }

    /**
     * 长编码
     */
    private String longNumber = null;
    public final void setLongNumber(String longNumber) {
        this.longNumber = longNumber;
    }
    public final String getLongNumber() {
        return longNumber;
    }

    /**
     * Defaults to -1 rather than 0; nothing in this class reads it.
     */
    private int partIndex = -1;

    public final void setPartIndex(int partIndex) {
        this.partIndex = partIndex;
    }

    public final int getPartIndex() {
        return partIndex;
    }


    /**
     * 创建人
     */
    private Long creator = null;
    public final Long getCreator() {
        return creator;
    }
    public final void setCreator(Long creator) {
        this.creator = creator;
    }

    /**
     * 父的id
     */
    private Long parentId = null;
    public final void setParentId(Long parentId) {
        this.parentId = parentId;
    }
    public final Long getParentId() {
        return parentId;
    }

    /**
     * 父的number
     */
    private String parentNumber = null;

    public void setParentNumber(String parentNumber) {
        this.parentNumber = parentNumber;
    }

    public String getParentNumber() {
        return parentNumber;
    }

    /**
     * 成员来源
     */
    private String source = null;

    public void setSource(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }

    /**
     * Not used for ordering here: getChildrenBySort sorts by getSeq, not by this field.
     */
    private int globalSeq;

    public int getGlobalSeq() {
        return globalSeq;
    }

    public void setGlobalSeq(int globalSeq) {
        this.globalSeq = globalSeq;
    }

    /**
     * 是否启用
     */
    private boolean enable = true;

    /**
     * 子节点个数
     */
    private static final String PROP_KEY_CHILDCOUNT = "childcount";

    /**
     * 聚合方式
     */
    private static final String PROP_KEY_AGG = "aggType";

    /**
     * Returns the stored childcount property when one exists. Otherwise it walks the subtree on
     * every call.
     */
    public int getAllChildCount() {

        String propertyValue = getPropertyValue(PROP_KEY_CHILDCOUNT);
        if (propertyValue == null) {
            //如果没有统计过，则在缓存值里计算
            Count count = new Count(0);

            // iterate passes this member to the callback before its descendants, so the fallback
            // count includes the member itself. A leaf yields 1, and a node with two leaf children
            // yields 3.
            this.iterate(child -> {
                count.addOne();
            });
            return count.getCount();

        } else {
            // A stored value that is not numeric throws NumberFormatException here.
            return Integer.parseInt(propertyValue);
        }

    }

    /**
     * String.valueOf never gives an empty string, so the value is always stored. From then on
     * getAllChildCount returns it without walking the tree, even if children change later.
     */
    public void setChildCount(int childCount) {

        this.setPropertyValue(PROP_KEY_CHILDCOUNT, String.valueOf(childCount));
    }

    /**
     * Stored in the property map, so a null or empty aggType removes the key instead of storing
     * it.
     */
    public final void setAggType(final String aggType) {
        setPropertyValue(PROP_KEY_AGG, aggType);
    }

    public final String getAggType() {
        return getPropertyValue(PROP_KEY_AGG);
    }

    private static final String PROP_KEY_HASAGG = "hasAgg";

    /**
     * A null argument leaves any existing value untouched; false is stored as the string "false".
     */
    public final void setHasAgg(Boolean hasAgg) {
        if (hasAgg != null) {
            setPropertyValue(PROP_KEY_HASAGG, String.valueOf(hasAgg));
        }
    }

    public final boolean hasAgg() {

        // If the key is absent, Boolean.parseBoolean(null) returns false.
        return Boolean.parseBoolean(getPropertyValue(PROP_KEY_HASAGG));
    }

    private static final String PROP_KEY_HASPERIODDISTRIBUTION = "hasPeriodDistribution";

    public final void setHasPeriodDistribution(Boolean hasDistribution) {
        if (hasDistribution != null) {
            setPropertyValue(PROP_KEY_HASPERIODDISTRIBUTION, String.valueOf(hasDistribution));
        }
    }

    /**
     * As with hasAgg, an absent key reads as false.
     */
    public final boolean hasPeriodDistribution() {
        return Boolean.parseBoolean(this.getPropertyValue(PROP_KEY_HASPERIODDISTRIBUTION));
    }

    /**
     * 维度
     */
    private Dimension dimension = null;
    public final void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }
    public final Dimension getDimension() {

        return dimension;
    }


    /**
     * 子节点
     */
    private List<Member> children = new LinkedList<>();

    /**
     * 是否已经排序
     */
    private boolean isSorted = false;



    /**
     * 内部组织
     */
    private static final String PROP_KEY_ISINNERORG = "isinnerorg";
    /**
     * Replaces the list reference as given and leaves isSorted unchanged. A null list makes isLeaf
     * return true.
     */
    public final void setChildren(List<Member> children) {
        this.children = children;
    }
    public final void setIsinnerorg(String isInnerOrg) {
        this.setPropertyValue(PROP_KEY_ISINNERORG, isInnerOrg);
    }
    public final String getIsinnerorg() {
        return this.getPropertyValue(PROP_KEY_ISINNERORG);
    }

    /**
     * 基础数据集
     */
    private static final String PROP_KEY_DATASETID = "datasetid";

    /**
     * Null and 0 are ignored rather than clearing the property, so an earlier dataset id stays in
     * place.
     */
    public void setDatasetId(Long datasetId) {
        if (datasetId != null && datasetId != 0) {
            setPropertyValue(PROP_KEY_DATASETID, datasetId.toString());
        }
    }

    public Long getDatasetId() {
        String propValue = getPropertyValue(PROP_KEY_DATASETID);
        // An absent or empty value yields null. A non-numeric stored value throws
        // NumberFormatException.
        if (StringUtils.isNotEmpty(propValue)) {
            return Long.valueOf(propValue);
        }
        return null;
    }

    /**
     * 账户属性
     */
    private static final String PROP_KEY_DATATYPE = "datatype";
    public final String getDatatype() {
        return getPropertyValue(PROP_KEY_DATATYPE);
    }
    public final void setDatatype(String datatype) {
        this.setPropertyValue(PROP_KEY_DATATYPE, datatype);
    }

    /**
     * 存储方式
     */
    private static final String PROP_KEY_STORAGE = "storagetype";
    public final String getStorageType() {
        return getPropertyValue(PROP_KEY_STORAGE);
    }
    public final void setStorageType(String storageType) {
        this.setPropertyValue(PROP_KEY_STORAGE, storageType);
    }


    /**
     * 是否预设方案
     */
    private static final String PROP_KEY_PRESET = "preset";
    /**
     * Absent key means false; any stored text other than "true" (case-insensitive) also reads as
     * false.
     */
    public final boolean isPreset() {
        String propValue = getPropertyValue(PROP_KEY_PRESET);
        if (propValue != null) {
            return Boolean.parseBoolean(propValue);
        }
        return false;
    }
    public final void setPreset(final boolean preset) {
        setPropertyValue(PROP_KEY_PRESET, String.valueOf(preset));
    }

    /**
     * 是否是汇率
     */
    private static final String PROP_KEY_EXCHANGERATE = "exchangeRate";
    public final boolean isExchangeRate() {
        String propValue = getPropertyValue(PROP_KEY_EXCHANGERATE);
        if (propValue != null) {
            return Boolean.parseBoolean(propValue);
        }
        return false;
    }

    public final void setExchangeRate(final boolean exchangeRate) {
        setPropertyValue(PROP_KEY_EXCHANGERATE, String.valueOf(exchangeRate));
    }



    // region: 指标属性
    /**
     * 用途（超市、概览、监控）
     */
    private static final String PROP_KEY_METRIC_USE = "metric_use";

    /**
     * 小数位数
     */
    private static final String PROP_KEY_METRIC_DECIMALNUM = "metric_decimalnum";

    /**
     * 动态上升或下降
     */
    private static final String PROP_KEY_METRIC_COMPARE = "metric_compare";

    public String getUse() {
        return this.getPropertyValue(PROP_KEY_METRIC_USE);
    }
    public void setUse(String use) {
        setPropertyValue(PROP_KEY_METRIC_USE, use);
    }

    public String getDecimalnum() {
        return this.getPropertyValue(PROP_KEY_METRIC_DECIMALNUM);
    }
    public void setDecimalnum(String num) {
        setPropertyValue(PROP_KEY_METRIC_DECIMALNUM, num);
    }

    public String getCompareMetric() {
        return this.getPropertyValue(PROP_KEY_METRIC_COMPARE);
    }
    public void setCompareMetric(String compare) {
        setPropertyValue(PROP_KEY_METRIC_COMPARE, compare);
    }
    // endregion

    /**
     * 启用日期
     */
    private Date datestart = null;
    public Date getDatestart() {
        return datestart;
    }

    public void setDatestart(Date datestart) {
        this.datestart = datestart;
    }

    /**
     * number ==> Date
     */
    @JSONField(serialize = false,deserialize = false)
    private Date periodDate = null;

    /**
     * Maps a BudgetPeriod member to the first day of its period, using its level and the digit
     * runs in its number. Members of other dimensions get null. The result is excluded from
     * fastjson serialization.
     */
    @JSONField(serialize = false,deserialize = false)
    public Date getPeriodDate() {
        // The date is computed only while it is still null, so a successful result is cached and
        // reused on later calls.
        if (periodDate == null && SysDimensionEnum.BudgetPeriod.getNumber().equals(getDimension().getNumber())) {

            try {

                //尝试数字解析
                String number = getNumber();
                int level = getLevel();
                if (level == 1) {
                    // The deprecated Date constructor adds 1900 to the year and counts months from
                    // zero, so (0, 0, 1) is 1 January 1900.
                    periodDate = new Date(0, 0, 1);
                } else {
                    // Collects the runs of digits in the number in order: the first run is read as
                    // the year and the second as the index within that year.
                    Pattern pattern = Pattern.compile("\\d+");
                    Matcher matcher = pattern.matcher(number);
                    // There are only two slots, so a number with a third digit run throws
                    // ArrayIndexOutOfBoundsException, which the catch below handles.
                    int[] numbers = new int[2];
                    int index = 0;
                    while (matcher.find()) {
                        numbers[index++] = Integer.parseInt(matcher.group());
                    }
                    if (level == 2) {
                        // For example, digit runs 2023 at level 2 give 1 January 2023. Level 4
                        // with runs 2023 and 2 gives month (2-1)*3 = 3, which is 1 April 2023.
                        periodDate = new Date(numbers[0] - 1900, 0, 1);
                    } else if (level == 3) {
                        //半年的话，算每半年的头
                        periodDate = new Date(numbers[0] - 1900, (numbers[1] - 1) * 6, 1);
                    } else if (level == 4) {
                        //季度的话，算每季度的头
                        periodDate = new Date(numbers[0] - 1900, (numbers[1] - 1) * 3, 1);
                    } else if (level == 5) {
                        // Level 5 treats the second run as the month, so 2023 and 11 give 1
                        // November 2023. Levels above 5 leave the date null.
                        periodDate = new Date(numbers[0] - 1900, numbers[1] - 1, 1);
                    }
                }
            } catch (Exception e) {
                // After a parse failure the date stays null, so the next call tries the parse
                // again and logs again.
                ModelCacheContext.log.error("getPeriodDate", e);
            }
        }
        return periodDate;
    }

    private String auditTrailUse;

    public String getAuditTrailUse() {
        return auditTrailUse;
    }

    public void setAuditTrailUse(String auditTrailUse) {
        this.auditTrailUse = auditTrailUse;
    }

    /********************** 科目属性 开始 ***********************/

    /**
     * 余额方向， 借、贷、”“
     */
    private String accountDirection;

    public String getAccountDirection() {
        return accountDirection;
    }

    public void setAccountDirection(String accountDirection) {
        this.accountDirection = accountDirection;
    }

    // 指标非末级存储
   private boolean  noLeafStorage;

    public boolean isNoLeafStorage() {
        return noLeafStorage;
    }

    public void setNoLeafStorage(boolean noLeafStorage) {
        this.noLeafStorage = noLeafStorage;
    }

    /**
     *
     * 其它属性
     */
    private Map<String, String> properties = null;

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    /**
     * 获取属性
     */
    public String getPropertyValue(String propKey) {
        // With no map yet, every key reads as null.
        if (properties == null) {
            return null;
        }
        return properties.get(propKey);
    }

    /**
     * 设置属性
     */
    public void setPropertyValue(String propKey, String propValue) {

        // A null key is silently ignored.
        if (propKey == null) {
            return;
        }
        // An empty or null value deletes the key. The setters rely on this to clear a property
        // instead of storing an empty string.
        if (StringUtils.isEmpty(propValue)) {
            if (properties != null) {
                properties.remove(propKey);
            }
        } else {
            // The map is created lazily on the first non-empty value.
            if (properties == null) {
                properties = new HashMap<>();
            }
            properties.put(propKey, propValue);
        }
    }

    /**
     * Kept separately from enable. setDisable and setEnable do not update each other.
     */
    private boolean disable;

    /**
     * Gives 1 for disabled and 0 otherwise.
     */
    public int disableToInt() {
        if (disable) {
            return 1;
        } else {
            return 0;
        }
    }
    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }

    /*******************************方法 开始********************************/

    /**
     * 获取所有子
     */
    public final List<Member> getChildrenBySort() {
        if (!isSorted) {
            // Sorts the shared list in place: seq ascending, and for equal seq by number, ignoring
            // case.
            children.sort((o1, o2) -> {
                int seq = o1.getSeq() - o2.getSeq();
                if (seq == 0) {
                    return o1.getNumber().compareToIgnoreCase(o2.getNumber());
                }
                return seq;
            });
            // The flag is set once and nothing here clears it. Children added later through
            // addChild, or a list given to setChildren, are not sorted by later calls.
            isSorted = true;

        }

        return children;
    }


    /**
     * With needSort false this returns the live list without sorting it.
     */
    public final List<Member> getChildren(boolean needSort) {
        if (needSort) {
            return getChildrenBySort();
        }
        return this.children;
    }

    /**
     * 获取所有子
     */
    public final List<Member> getChildren() {
        return this.children;
    }


    /**
     * 获取所有子-子节点不包含宇宙成员
     */
    public final List<Member> getChildrenNotWithCosmic() {
        // 这里统一过滤掉inv尾缀的内容
        if (children != null) {
            // Drops children whose number ends in "._inv" and returns a new list, so the member's
            // own children list is left unchanged.
            return children.stream().filter((e) -> !e.getNumber().endsWith("._inv")).collect(Collectors.toList());
        }
        // A null children list is returned as null rather than as an empty list.
        return children;
    }

    /**
     * 获取所有子-子节点不包含宇宙成员
     */
    public final List<Member> getChildrenNotWithCosmic(boolean needSort) {
        // 这里统一过滤掉inv尾缀的内容
        List<Member> children = getChildren(needSort);
        // Same filter, applied after the optional in-place sort, so the result keeps the sorted
        // order.
        if (children != null) {
            return children.stream().filter((e) -> !e.getNumber().endsWith("._inv")).collect(Collectors.toList());
        }
        return children;
    }

    /**
     * 获取所有叶子节点
     */
    public final List<Member> getLeaf() {
        // Collects leaves depth-first in child-list order. A leaf member returns only itself.
        List<Member> members = new LinkedList<>();

        if (isLeaf()) {
            members.add(this);
        } else {
            for (Member child : getChildren()) {
                getLeaf(child, members);
            }
        }

        // The result cannot be modified, although the members inside it are the live tree nodes.
        return Collections.unmodifiableList(members);
    }

    /**
     * 递归收集叶子节点
     */
    private final void getLeaf(Member member, List<Member> members) {

        // A null member or a null target list is skipped without error.
        if (member == null || members == null) {
            return;
        }

        if (member.isLeaf()) {
            members.add(member);
        } else {
            for (Member child : member.getChildren()) {
                getLeaf(child, members);
            }
        }

        return;
    }

    /**
     * 添加子
     *
     * @param member
     */
    public void addChild(Member member) {
        // The child is appended only when its parentId equals this member's id. Any other member,
        // or one with no parentId, is dropped silently.
        if (member != null && member.getParentId() != null && this.getId().compareTo(member.getParentId()) == 0) {
            // Recreates the list if setChildren left it null. isSorted is not reset, so the
            // appended child stays at the end.
            if (children == null) {
                children = new LinkedList<>();
            }
            children.add(member);
        }
        return;
    }

    /**
     * 判断是否是叶子节点
     */
    public boolean isLeaf() {
        // Both a null list and an empty list count as a leaf.
        return children == null || children.isEmpty();
    }

    /**
     * 获取所有子集（含所有子孙节点）
     */
    public List<Member> getAllMembers() {
        List<Member> members = new LinkedList<>();

        // Pre-order: this member comes first, then each child's whole subtree in child-list order.
        members.add(this);

        if (children != null && !children.isEmpty()) {
            for (Member member : children) {
                members.addAll(member.getAllMembers());
            }
        }

        // Each recursive level builds and copies its own list, and the final list cannot be
        // modified.
        return Collections.unmodifiableList(members);
    }

    /**
     * 获取所有子集(safe,不包括超出level的数据)
     */
    public List<Member> getAllMembers(int level) {
        List<Member> members = new LinkedList<>();
        // Includes members whose level is at most the limit and stops descending at the limit.
        // With a root at level 1 and a limit of 2, it returns the root and its level-2 children
        // but no grandchildren. A member above the limit returns an empty list.
        if (this.getLevel() < level) {
            members.add(this);
            if (children != null && !children.isEmpty()) {
                for (Member member : children) {
                    members.addAll(member.getAllMembers(level));
                }
            }
        } else if (this.getLevel() == level) {
            members.add(this);
        }

        // Unlike getAllMembers(), this list can be modified.
        return members;
    }

    /**
     * 获取某层的所有集
     */
    public List<Member> getLevelMembers(int level) {
        List<Member> members = new LinkedList<>();

        // Passes through shallower members without adding them and collects only members exactly
        // at the given level. It assumes stored levels increase going down the tree.
        if (this.getLevel() < level) {
            if (children != null && !children.isEmpty()) {
                for (Member member : children) {
                    members.addAll(member.getLevelMembers(level));
                }
            }
        } else if (this.getLevel() == level) {
            members.add(this);
        }

        return members;
    }

    /**
     * 深拷贝
     */
    @Override
    public Object clone() {
        //深度clone
        Member clone = (Member) super.clone();
        // Copies the fields listed below onto the result of the superclass clone.
        clone.setLongNumber(this.getLongNumber());
        clone.setParentId(this.getParentId());
        clone.setAggType(this.getAggType());
        if (this.getProperties() != null) {
            // A copy of the property map, so property changes on the clone do not reach this
            // member.
            clone.setProperties(new HashMap<>(this.getProperties()));
        }
        // The dimension is shared by reference, not copied.
        clone.setDimension(this.getDimension());
        if (this.getChildren() != null && !this.getChildren().isEmpty()) {
            List<Member> children = new LinkedList<>();
            for (Member child : this.getChildren()) {
                // Each child is cloned recursively, so the whole subtree is copied.
                children.add((Member) child.clone());
            }
            clone.setChildren(children);
        } else if (this.getChildren() != null) {
            // An empty list gets its own new list, so adding children to the clone does not change
            // this member.
            clone.setChildren(new LinkedList<>());
        }

        return clone;
    }

    public Member cloneNoChild() {
        //深度clone
        Member clone = (Member) super.clone();
        clone.setLongNumber(this.getLongNumber());
        clone.setParentId(this.getParentId());
        clone.setAggType(this.getAggType());
        if (this.getProperties() != null) {
            clone.setProperties(new HashMap<>(this.getProperties()));
        }
        // Same copying as clone, but the result always starts with an empty children list of its
        // own.
        clone.setChildren(new LinkedList<>());
        clone.setDimension(this.getDimension());

        return clone;

    }

    @Override
    public int hashCode() {
        // Uses the same three values as equals (id, number and dimension id), so equal members
        // always hash the same.
        return Objects.hash(getId(), getNumber(), getDimension().getId());
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (obj instanceof Member) {
            Member member = (Member) obj;
            // Id, number and dimension id must all match. Each needs to be non-null for the
            // comparison to run.
            if (this.getId().compareTo(member.getId()) == 0 && this.getNumber().equals(member.getNumber())
                    && this.getDimension().getId().equals(member.getDimension().getId())) {
                return true;
            }
        }

        return false;
    }

    public static List<Member> of(List<DynamicObject> memberObjs, boolean isAccount) {

        // Returns an empty list for null or empty input. Dimension and level are left unset on
        // each built member.
        List<Member> members = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(memberObjs)) {
            return members;
        }

        for (DynamicObject memberObj : memberObjs) {
            Member member = new Member();
            member.setId(memberObj.getLong("id"));
            member.setNumber(memberObj.getString("number"));
            member.setSeq(memberObj.getInt("dseq"));
            member.setAggType(memberObj.getString("aggoprt"));
            // The parent column may hold a loaded DynamicObject or just its id, and both give the
            // same parentId.
            Object parent = memberObj.get("parent");
            if (parent instanceof DynamicObject) {
                member.setParentId(((DynamicObject) parent).getLong("id"));
            } else if (parent instanceof Long) {
                member.setParentId((Long) parent);
            }

            // The storage type is read only when the rows are account members.
            if (isAccount) {
                member.setStorageType(memberObj.getString("storagetype"));
            }

            members.add(member);
        }

        // Links each member to every member whose parentId matches its id. This costs O(n²), and
        // each member gets a new list from collect.
        for (Member member : members) {
            member.setChildren(members.stream().filter(p -> member.getId().equals(p.getParentId())).collect(Collectors.toList()));
        }

        // The list is flat: it holds every member, children included, not only the roots.
        return members;
    }

    public static Member of(DynamicObject memberObj, Collection<DynamicObject> children) {

        if (memberObj == null) {
            return null;
        }

        Member member = new Member();
        member.setId(memberObj.getLong("id"));
        member.setNumber(memberObj.getString("number"));
        member.setSeq(memberObj.getInt("dseq"));

        // A row type without an aggoprt property defaults to the add operator's sign.
        if (memberObj.getDynamicObjectType().getProperties().containsKey("aggoprt")) {
            member.setAggType(memberObj.getString("aggoprt"));
        } else {
            member.setAggType(AggOprtEnum.ADD.getSign());
        }

        // The storage type is read only when the property exists and holds a non-blank value.
        if (memberObj.getDynamicObjectType().getProperties().containsKey("storagetype")
                && org.apache.commons.lang.StringUtils.isNotBlank(memberObj.getString("storagetype"))) {
            member.setStorageType(memberObj.getString("storagetype"));
        }

        //叶子节点 无需子
        if (!memberObj.getBoolean("isleaf")) {
            List<Member> mems = new ArrayList<>(children.size());
            boolean hasAggoprt = false;
            if (!children.isEmpty()) {
                // Only the first child's type is checked for aggoprt, and all children are assumed
                // to share that type.
                hasAggoprt = children.iterator().next().getDynamicObjectType().getProperties().containsKey("aggoprt");
            }
            for (DynamicObject dynamicObject : children) {
                Member mem = new Member();
                mem.setId(dynamicObject.getLong("id"));
                mem.setNumber(dynamicObject.getString("number"));
                mem.setSeq(dynamicObject.getInt("dseq"));

                if (hasAggoprt) {
                    mem.setAggType(dynamicObject.getString("aggoprt"));
                } else {
                    mem.setAggType(AggOprtEnum.ADD.getSign());
                }

                mems.add(mem);
            }
            // Only direct children are built, with no parentId, dimension or grandchildren set.
            member.setChildren(mems);
        }
        return member;
    }

     /**
     * mdx转译使用
     *
     */
    private transient String mdxNumber = null;

    /**
     * Computed once from the long number and cached. It is transient, so Java serialization skips
     * it, and it is not recomputed if the long number changes later.
     */
    public String mdxNumber() {
        if (mdxNumber == null)
            mdxNumber = MemberServiceHelper.getMdx(this.getLongNumber());
        return mdxNumber;
    }

    public boolean iterateAll(Function<Member, Boolean> callback) {
        // Pre-order visit that stops at the first false from the callback. A false from any child
        // returns false up through every ancestor, and true means every node was visited.
        if (callback.apply(this)) {//增加中断
            if (!this.getChildren().isEmpty()) {
                for (Member child : this.getChildren()) {
                    if (!child.iterateAll(callback)) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    public void iterate(Consumer<Member> callback) {

        // Visits this member and then every descendant in pre-order, with no way to stop early.
        callback.accept(this);

        if (!this.getChildren().isEmpty()) {
            for (Member child : this.getChildren()) {
                child.iterate(callback);
            }
        }

    }


    /**
     * 获取TheLongNameArranged
     */
    @JSONField(serialize = false,deserialize = false)
    public String getLongName(List<Member> parents) {

        // Joins the parents' names with '_' in list order, then appends this member's name.
        // Parents named A and B with this member named C give "A_B_C".
        StringBuilder lna = new StringBuilder();

        if (parents != null && !parents.isEmpty()) {
            for (Member parent : parents) {
                lna.append(parent.getName()).append('_');
            }
        }

        lna.append(this.getName());
        return lna.toString();
    }

    /**
     * 只遍历子代，不包括当前member.
     * @param callback
     */
    public void iterateNoRoot(Consumer<Member> callback) {

        // Visits descendants in pre-order but not this member itself.
        if (!this.getChildren().isEmpty()) {
            for (Member child : this.getChildren()) {
                callback.accept(child);
                child.iterateNoRoot(callback);//递归
            }
        }

    }

    /*******************************方法 结束********************************/

    public boolean isEnable() {
        // Reads only the enable field. The separate disable flag does not affect the result.
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
