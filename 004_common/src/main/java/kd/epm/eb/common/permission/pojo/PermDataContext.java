/*
 * Holds the inputs for one pass of resolving dimension member data permissions. These are the
 * permission records grouped under a Long key, the member trees, a member property cache, the
 * ordered permission types and a flag for parsing all groups. The constructor sets every field
 * once, and no setters exist, so several resolution steps can read the same context without it
 * changing underneath them.
 */
package kd.epm.eb.common.permission.pojo;

import java.util.List;
import java.util.Map;

import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.DimMembPermType;

/**
 * 维度成员数据权限解析上下文
 */
public class PermDataContext {

    /**
     * 本次解析所涉及的所有权限记录
     */
    private Map<Long, List<RowRecord>> rowRecords;
    /**
     * 本次解析所涉及的所有维度树
     */
    private List<MemberTree> dimTrees;

    private MemberPropCache memberPropCache;

    /**
     * 本次解析涉及到的权限类型顺序（取前面的权限）
     */
    private List<DimMembPermType> permTypes;

    private boolean parseAllGroup;
    /**
     * 本次解析的权限类型顺序（取前面的权限）是否包含了无数据权限类型
     */
    private boolean hasNotDataPermType;

    /**
     * 所对应的维度，包含多个维度的维度组合，需要构造此字段
     */
    private String dimShortNumStr;

    /**
     * The given map, lists and cache are stored as the same references, with no copies.
     * hasNotDataPermType is computed once here from permTypes through DimMembPermUtil, so it
     * reflects the list as it is at construction. Later changes to that list do not update the
     * flag.
     */
    public PermDataContext(String dimShortNumStr, Map<Long, List<RowRecord>> rowRecords,
                           List<MemberTree> dimTrees, MemberPropCache memberPropCache, List<DimMembPermType> permTypes, boolean parseAllGroup) {
        this.dimShortNumStr=dimShortNumStr;
        this.rowRecords = rowRecords;
        this.dimTrees = dimTrees;
        this.memberPropCache = memberPropCache;
        this.permTypes = permTypes;
        this.parseAllGroup = parseAllGroup;
        this.hasNotDataPermType=DimMembPermUtil.hasNotDataPermType(permTypes);
    }

    public boolean isHasNotDataPermType() {
        return hasNotDataPermType;
    }


    public Map<Long, List<RowRecord>> getRowRecords() {
        return rowRecords;
    }

    public List<MemberTree> getDimTrees() {
        return dimTrees;
    }

    public MemberPropCache getMemberPropCache() {
        return memberPropCache;
    }

    public List<DimMembPermType> getPermTypes() {
        return permTypes;
    }

    public boolean isParseAllGroup() {
        return parseAllGroup;
    }

    public String getDimShortNumStr() {
        return dimShortNumStr;
    }
}
