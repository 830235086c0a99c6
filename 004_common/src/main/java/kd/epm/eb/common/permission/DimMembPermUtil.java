/*
 * Computes users' permissions on dimension members in a budgeting model and answers which
 * dimensions and dimension groups are under data-permission control. Permissions travel as bytes
 * that DimMembPermType masks combine and test. Dimension sets are keyed by strings such as
 * "!a!!b!" built from the dimensions' short numbers. The central path is parsePermRecord:
 * buildRefPermRecordOnRow records which row overlaps which, selAllDimMember expands each row into
 * member lists per dimension, and parseMemberDKRJ walks their Cartesian product. For each
 * combination, checkPreRowContains skips those an earlier permitted row already covered, and
 * parseDimMembGroup merges overlapping later rows before calling the consumer. Tree helpers such
 * as getPermTree and getMembTreeNodeWithDataPerm place those merged bytes onto member trees for
 * display.
 */
package kd.epm.eb.common.permission;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.AbstractDimension;
import kd.epm.eb.common.cache.impl.AbstractTree;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.cache.impl.perm.ContainResult;
import kd.epm.eb.common.cache.impl.perm.MemberRecord;
import kd.epm.eb.common.cache.impl.perm.PermCheckCallBackInfo;
import kd.epm.eb.common.cache.impl.perm.PermCheckResult;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.impl.perm.RefRowRecord;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.impl.perm.SinglePermInfo;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.AccountMemberTree;
import kd.epm.eb.common.permission.pojo.DimMembPermTreeNode;
import kd.epm.eb.common.permission.pojo.MemberDKRJContext;
import kd.epm.eb.common.permission.pojo.MemberTree;
import kd.epm.eb.common.permission.pojo.PermDataContext;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.permission.pojo.PermRowParseInfo;
import kd.epm.eb.common.pojo.BasedataPojo;
import kd.epm.eb.common.pojo.BooleanObj;
import kd.epm.eb.common.tree.model.DataPermTreeNode;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.UserUtils;

/**
 * Has only static helpers and one constant, so callers need no instance. Its methods share no
 * mutable state; member trees are reused only through the ThreadCache lookups in getDimViews.
 */
public class DimMembPermUtil {

    /**
     * 数据权限对应的值
     */
    public static final byte dataPermVal = 12;

    /**
     * 获取维度的成员权限树
     * 管理权限和数据权限共用的接口
     *
     * @param userId
     * @param modelId
     * @param bizCtrlRangeId
     * @param dimNum
     *
     * @return
     */
    public static DimMembPermTreeNode getPermTree(Long userId, Long modelId, Long bizCtrlRangeId, String dimNum,
                                                  PermGroupEnum permGroup) {
        //构建树
        DimMembPermTreeNode permTree = DimMembPermTreeUtil.buildPermTree(1, modelId, bizCtrlRangeId, dimNum, permGroup);
        // A null tree from the builder is returned as is, so callers must check for null before
        // reading permissions.
        if (permTree != null) {
            //填充成员权限
            List<DimMembPermType> permTypes = DimMembPermType.getPermTypeListByGroup(permGroup);
            // Maps member id to the merged permission byte across every row callback. A member hit
            // by two rows, one holding type X and one holding type Y, ends with both bits set.
            Map<Long, Byte> permVal = new HashMap<>(16);
            //用户所有行权限
            DimMembPermHelper.readMemberPerm(modelId, bizCtrlRangeId, Sets.newHashSet(dimNum), userId,
                    permTypes, false, null,
                    permInfo -> {
                        //获取该行管理的成员
                        MemberItem memberItem = permInfo.getMemberGroup().get(dimNum);
                        // Rows whose member group has no entry for dimNum add nothing to this
                        // dimension's tree.
                        if (memberItem != null) {
                            //判断成员是否已授过权限
                            Byte aByte = permVal.get(memberItem.getMemberId());
                            byte newPermVal = 0;
                            // The first hit stores the row's byte exactly as given. Later hits
                            // only OR in the bits of the types listed in permTypes.
                            if (aByte == null) {
                                //没有设置过权限，则直接设置
                                permVal.put(memberItem.getMemberId(), permInfo.getPermVal());
                            } else {
                                //已设置过，则合并本次拥有的权限
                                newPermVal = aByte;
                                for (DimMembPermType permType : permTypes) {
                                    if (permType.hasPerm(permInfo.getPermVal())) {
                                        //如果有本次权限，则进行或运算，传true
                                        newPermVal = permType.setPermValue(newPermVal, true);
                                    }
                                }
                                permVal.put(memberItem.getMemberId(), newPermVal);
                            }
                        }
                    }
            );
            // Copies the merged byte into slot 0 of every node whose member had at least one row.
            // Other nodes keep the value the builder gave them.
            permTree.iterate(20, memberNode -> {
                Byte pVal = permVal.get(memberNode.getMembId());
                if (pVal != null) {
                    //这里直接设置值
                    memberNode.setPerm(0, pVal);
                }
            });
        }

        // Null when buildPermTree found no tree for the dimension.
        return permTree;

    }


    /**
     * 维度有虚拟视图的情况，添加虚拟视图
     *
     * @param modelCacheHelper
     * @param bizCtrlRangeId
     * @param viewId
     * @param dimNum
     * @param rootMember
     * @return
     */
    public static Member addVrMember(IModelCacheHelper modelCacheHelper, Long bizCtrlRangeId, Long viewId, String dimNum, Member rootMember) {
        // A null or zero control range returns the root unchanged, so virtual members are added
        // only when a range is given.
        if (bizCtrlRangeId == null || bizCtrlRangeId == 0) {
            return rootMember;
        }
        List<Member> virtualViewMembers = null;
        Dimension dimension = modelCacheHelper.getDimension(dimNum);
        // An unknown dimension number also leaves the root untouched.
        if (dimension == null) {
            return rootMember;
        }
        //未指定视图时默认使用基本视图
        if (viewId != null && viewId != 0) {
            // With an explicit view id the virtual members come from that view. An id the
            // dimension does not know leaves the list null, and the root is returned unchanged.
            View view = dimension.getView(viewId);
            if (view != null) {
                virtualViewMembers = view.getVirtualMember(viewId);
            }
        } else {
            // Without a view id, the dimension's base view id is looked up for this model, and the
            // dimension's virtual members for that view are used.
            viewId = DimensionViewServiceHelper.getInstance().queryBaseViewIdByNumber(modelCacheHelper.getModelobj().getId(), dimNum);
            virtualViewMembers = dimension.getVirtualMember(viewId);
        }
        // A missing or empty virtual list returns the original root, not a clone. Callers
        // therefore cannot assume that the returned object differs from rootMember.
        if (virtualViewMembers == null || virtualViewMembers.size() <= 0) {
            return rootMember;
        }
        // Virtual children are added to the object returned by cloneNoChild, which is first filled
        // with getChildrenNotWithCosmic, rather than to rootMember directly.
        Member newRootMemb = rootMember.cloneNoChild();
        newRootMemb.getChildren().addAll(rootMember.getChildrenNotWithCosmic());

        //添加虚拟成员为根节点的子成员
        int allChildCount = newRootMemb.getAllChildCount();
        // Virtual members sit one level below the root, and their global sequences continue after
        // getAllChildCount. With a count of 5, three virtual members get sequences 5, 6 and 7.
        int level = rootMember.getLevel() + 1;
        for (Member vrMember : virtualViewMembers) {
            Member newChild = vrMember.cloneNoChild();
            newChild.setParentId(rootMember.getId());
            newChild.setLevel(level);
            // Long number is the root's long number, then '!', then the virtual member's number.
            // This keeps the '!'-separated prefix form that checkMembersContains uses to detect
            // ancestors.
            newChild.setLongNumber(newRootMemb.getLongNumber() + "!" + vrMember.getNumber());
            newChild.setGlobalSeq(allChildCount);
            newRootMemb.addChild(newChild);
            allChildCount++;
        }

        return newRootMemb;
    }

    /**
     * ANDs the combined byte with the type's divisor value. Any positive result counts as holding
     * that type.
     */
    public static boolean hasPerm(byte allPermNum, DimMembPermType permType) {
        return (allPermNum & permType.getDivNum()) > 0;
    }

    /**
     * Sets or clears the type's bits and returns the new byte; because the byte is passed by
     * value, callers must use the return value. With 0b0001 and a divisor of 0b0100, true yields
     * 0b0101; false on 0b0101 yields 0b0001.
     */
    public static byte setPermValue(byte allPermNum, DimMembPermType permType, boolean hasPerm) {
        if (hasPerm) {
            allPermNum |= permType.getDivNum();
        } else {
            allPermNum &= (~permType.getDivNum());
        }
        return allPermNum;
    }

    /**
     * 物理删除维度组
     *
     * @param modelId
     * @param dimShortNumStrs
     */
    public static void delPermCtrlDimGroup(Long modelId, Set<String> dimShortNumStrs) {
        // Loads only the group entries of the model's eb_permdimgroup record. Rows whose
        // short-number string appears in dimShortNumStrs are dropped from the entry collection.
        DynamicObject permdimgroup = BusinessDataServiceHelper.loadSingle(
                "eb_permdimgroup", "entryentity.dimgroup",
                new QFilter("model", "=", modelId).toArray());
        if (permdimgroup != null) {
            BooleanObj changed = new BooleanObj();
            // Short numbers are gathered in the model cache's dimension order, not the stored row
            // order, so callers must pass strings built in that same order.
            List<Dimension> dimensionList = ModelCacheContext.getOrCreate(modelId).getDimensionList();
            permdimgroup.getDynamicObjectCollection("entryentity").removeIf(row -> {
                List<String> dimShortNums = new ArrayList<>(16);
                Set<Long> dimIds = new HashSet<>(16);
                row.getDynamicObjectCollection("dimgroup").forEach(dim -> {
                    Long dimId = dim.getLong("fbasedataid_id");
                    dimIds.add(dimId);
                });
                dimensionList.forEach(dim -> {
                    if (dimIds.contains(dim.getId())) {
                        dimShortNums.add(dim.getShortNumber());
                    }
                });
                // Exact string match: a row holding dimensions with short numbers A and B, in
                // cache order, yields "!A!!B!", and that text must appear as is in
                // dimShortNumStrs.
                boolean contains = dimShortNumStrs.contains(getDimShortNumsStr(dimShortNums, false));
                if (contains) {
                    changed.mark(true);
                }
                return contains;
            });
            // Saves only when at least one row was removed, so nothing is written when nothing
            // matched.
            if (changed.marked()) {
                SaveServiceHelper.save(new DynamicObject[]{permdimgroup});
            }
        }
    }


    /**
     * Reads the model's dimension groups from the cached eb_permdimgroup record; a missing record
     * gives an empty list. Each group gets its name, row id, a pojo per matching dimension in
     * cache order, and the joined short-number string.
     */
    public static List<PermDimGroup> getPermControlDimGroup(Long modelId) {
        List<PermDimGroup> result = new ArrayList<>(10);
        DynamicObject permdimgroup = BusinessDataServiceHelper.loadSingleFromCache(
                "eb_permdimgroup",
                new QFilter("model", "=", modelId).toArray());
        if (permdimgroup != null) {
            permdimgroup.getDynamicObjectCollection("entryentity").forEach(row -> {
                PermDimGroup permDimGroup = new PermDimGroup();
                permDimGroup.setName(row.getString("dimgroupname"));
                List<String> dimShortNums = new ArrayList<>(16);
                Set<Long> dimIds = new HashSet<>(16);
                row.getDynamicObjectCollection("dimgroup").forEach(dim -> {
                    dimIds.add(dim.getLong("fbasedataid_id"));
                });
                // Stored dimension ids that are not in the model cache are dropped, so a group's
                // string can list fewer dimensions than the stored row holds.
                ModelCacheContext.getOrCreate(modelId).getDimensionList().forEach(dimension -> {
                    if (dimIds.contains(dimension.getId())) {
                        dimShortNums.add(dimension.getShortNumber());
                        permDimGroup.getDimGroup().add(new BasedataPojo(dimension.getId(), dimension.getName(), dimension.getNumber()));
                    }
                });
                permDimGroup.setId(row.getLong("id"));
                permDimGroup.setDimShortNumStr(getDimShortNumsStr(dimShortNums, false));
                result.add(permDimGroup);
            });
        }
        return result;
    }

    /**
     * Gathers the short-number strings touched by the given dimension ids. With needSingleDim,
     * each dimension adds its own "!x!" form, and every control group that holds at least one of
     * the ids adds its group string.
     */
    public static Set<String> getRefDimShortNums(Collection<Long> dimensionIds, Long modelId, boolean needSingleDim) {
        Map<Object, DynamicObject> dimObjs = BusinessDataServiceHelper.loadFromCache(
                "epm_dimension", "shortnumber", new QFilter("id", "in", dimensionIds).toArray());
        Set<String> result = new HashSet<>(16);
        // When loadFromCache returns null, the result stays empty and group matching is skipped
        // too.
        if (dimObjs != null) {
            if (needSingleDim) {
                dimObjs.values().forEach(obj -> result.add(getDimShortNumsStr(obj.getString("shortnumber"))));
            }
            List<PermDimGroup> permControlDimGroup = getPermControlDimGroup(modelId);
            if (permControlDimGroup.size() > 0) {
                // The argument is reused when it is already a Set, so lookups stay hash based;
                // otherwise it is copied once.
                Set<Long> dimIds = dimensionIds instanceof Set ? (Set<Long>) dimensionIds : new HashSet<>(dimensionIds);
                for (PermDimGroup permDimGroup : permControlDimGroup) {
                    for (BasedataPojo dimPojo : permDimGroup.getDimGroup()) {
                        if (dimIds.contains(dimPojo.getId())) {
                            result.add(permDimGroup.getDimShortNumStr());
                            // One matching dimension is enough to include the group, so the break
                            // stops scanning that group.
                            break;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Default form that also includes the strings of single dimensions.
     */
    public static Set<String> getRefDimShortNums(Collection<Long> dimensionIds, Long modelId) {
        return getRefDimShortNums(dimensionIds, modelId, true);
    }


    /**
     * Keeps only groups whose dimensions all belong to the business model. When
     * IDUtils.isNotEmptyLong rejects bizModelId, the unfiltered list is returned.
     */
    public static List<PermDimGroup> getPermControlDimGroup(Long modelId, Long bizModelId) {
        List<PermDimGroup> result = getPermControlDimGroup(modelId);
        if (result.size() > 0) {
            if (IDUtils.isNotEmptyLong(bizModelId)) {
                //去掉包含业务模型之外维度的维度组
                Set<String> dimNums = ModelCacheContext.getOrCreate(modelId).getDimensionListByBusModel(bizModelId).stream().map(AbstractTree::getDimNum)
                        .collect(Collectors.toSet());
                result.removeIf(group -> {
                    List<BasedataPojo> dimGroup = group.getDimGroup();
                    for (BasedataPojo dim : dimGroup) {
                        // A single dimension outside the business model removes the whole group.
                        if (!dimNums.contains(dim.getNumber())) {
                            return true;
                        }
                    }
                    return false;
                });
            }
        }
        return result;
    }

    /**
     * Controlled dimensions come from the '!'-separated permcontroldim text of the model's
     * eb_permcontroldim record. When the record is missing, the Entity dimension is used instead.
     * An empty model id or blank text gives an empty list.
     */
    public static List<Dimension> getPermControlDim(Long modelId) {
        ArrayList<Dimension> dimensions = new ArrayList<>(10);
        if (IDUtils.isEmptyLong(modelId)) {
            return dimensions;
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("eb_permcontroldim", "model,permcontroldim", qFilter.toArray());
        if (dynamicObject != null) {
            String permControlDim = dynamicObject.getString("permcontroldim");
            if (StringUtils.isBlank(permControlDim)) {
                return dimensions;
            }
            // "Entity!Account" splits into Entity and Account. Numbers that the model cache does
            // not resolve are skipped, not reported.
            String[] split = permControlDim.split("!");
            for (int i = 0; i < split.length; i++) {
                Dimension dimension = modelCache.getDimension(split[i]);
                if (dimension == null) {
                    continue;
                }
                dimensions.add(dimension);
            }
        } else {
            // Default when no configuration record exists for the model.
            Dimension dimension = modelCache.getDimension("Entity");
            dimensions.add(dimension);
        }
        return dimensions;
    }


    /**
     * True only when dimNum exactly equals the number of one of the controlled dimensions.
     */
    public static boolean needCheckDataPerm(String dimNum, Long modelId) {
        List<Dimension> permControlDim = getPermControlDim(modelId);
        for (Dimension dimension : permControlDim) {
            if (dimension.getNumber().equals(dimNum)) {
                return true;
            }
        }
        return false;
    }

    public static boolean needCheckDataPerm(List<String> dimNums, Long modelId) {
        // A null list means no check is needed. One element is tested against the controlled
        // single dimensions, and longer lists against the dimension groups.
        if (dimNums == null) {
            return false;
        }
        if (dimNums.size() == 1) {
            //单个维度的情况
            List<Dimension> permControlDim = getPermControlDim(modelId);
            String dimNum = dimNums.get(0);
            for (Dimension dimension : permControlDim) {
                if (dimension.getNumber().equals(dimNum)) {
                    return true;
                }
            }
        } else {
            //维度组的情况
            List<PermDimGroup> controlDimGroup = getPermControlDimGroup(modelId);
            // Duplicates collapse in the set, so [A, A, B] is treated as {A, B}.
            Set<String> dimNumsSet = new HashSet<>(dimNums);
            for (PermDimGroup dimGroup : controlDimGroup) {
                int containsCount = 0;
                for (BasedataPojo dimObj : dimGroup.getDimGroup()) {
                    if (dimNumsSet.contains(dimObj.getNumber())) {
                        containsCount += 1;
                    }
                }
                // A group matches when it holds every requested dimension, and it may hold more:
                // {A, B} against group {A, B, C} counts 2, which equals the set size 2, so true.
                // An empty list lands in this branch and matches once any group exists, because
                // both counts are 0.
                if (containsCount == dimNumsSet.size()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断维度是否不检查管理权限
     *
     * @param dimNum
     * @return
     */
    public static boolean isNoManagerPermDim(String dimNum) {
        // Plain membership test against DimMembPermHelper.noCheckDimsOnManPerm, using dimNum as
        // given.
        return DimMembPermHelper.noCheckDimsOnManPerm.contains(dimNum);
    }

    /**
     * 获取业务模型ID，主要用于判断系统兼容
     *
     * @param bizModelId
     * @param dimensionNum
     * @param modelId
     */
    public static Long switchBizModelId(Long bizModelId, String dimensionNum, Long modelId) {
        // Only a zero id is replaced; any other value is returned unchanged. bizModelId must be
        // non-null, because equals is called on it.
        if (bizModelId.equals(0L)) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Model modelObj = modelCacheHelper.getModelobj();
            //新版预算，取默认业务模型
            if (modelObj.isModelByNewEB()) {
                // When no default business model exists, the id stays 0.
                DynamicObject val = NewEbAppUtil.getDefaultObj("eb_businessmodel", modelId);
                if (val != null) {
                    bizModelId = val.getLong("id");
                }
                //不是新版预算，判断维度视图关联
            } else if (!modelObj.isModelByEB()) {
                Long baseViewId;
                // AuditTrail and ChangeType are looked up with view id 0 instead of their base
                // view.
                if (dimensionNum.equals(SysDimensionEnum.AuditTrail.getNumber()) || dimensionNum.equals(SysDimensionEnum.ChangeType.getNumber())) {
                    baseViewId = 0L;
                } else {
                    baseViewId = modelCacheHelper.getBaseViewIdOnDim(dimensionNum);
                }
                List<Long> bizModelIds = BusinessModelServiceHelper.getInstance().getRefBizModelIdsByViewId(baseViewId, modelId);
                if (!bizModelIds.isEmpty()) {
                    // The first referenced business model is taken, in whatever order the service
                    // returns them.
                    bizModelId = bizModelIds.get(0);
                }
            }
        }
        return bizModelId;
    }

    /**
     * 获取某维度管理权限下的成员集合
     *
     * @param modelId
     * @param dimensionNum
     * @param isVirtual    是否是虚拟视图
     * @return
     */
    public static Set<Long> getDimManagerHasPermMembIds(Long modelId, Long userId, String dimensionNum, boolean isVirtual) {

        // An empty set means the user manages no member of the dimension. This differs from the
        // null returned for root permission, which means every member.
        Set<Long> hasPermMembIds = new HashSet<>();
        //判断是否拥有根权限
        if (ModelServiceHelper.isUserHasRootPermByModel(userId, modelId)) {
            //如果有根权限，则返回可以任何权限，给定一个null，使用时判断null即可
            return null;
        }
        //树
        DimMembPermTreeNode permTree = getPermTree(userId, modelId, 0L, dimensionNum, PermGroupEnum.MANAGER);
        // The tree is built with control range 0 and the MANAGER group.
        if (permTree != null) {
            // For virtual views the root id is always added, and descent stops at the first
            // permitted member on each branch. Otherwise every node, the root included, is tested
            // on its own.
            if (isVirtual) {
                hasPermMembIds.add(permTree.getMembId());
                getVirtualTreeMembIds(permTree, hasPermMembIds, DimMembPermType.MANAGER, isVirtual);
            } else {
                // The no-permission set collected here is thrown away; only the permitted ids are
                // returned.
                getMembPermInfo(permTree, DimMembPermType.MANAGER, hasPermMembIds, new HashSet<>());
            }
        }

        return hasPermMembIds;
    }

    /**
     * 删除业务模型不包含的科目、维度
     *
     * @param members
     * @param dimNum
     * @param busModelId
     * @return
     */
    public static List<Member> delAccountMembByBusModel(List<Member> members, String dimNum, Long busModelId) {
        // Only Account with a non-null, non-zero business model is filtered. In every other case
        // the same list object is returned.
        if (dimNum.equals(SysDimensionEnum.Account.getNumber())
                && busModelId != null && !busModelId.equals(0L)) {
            List<Member> newMembs = new ArrayList<>(16);
            //获取业务模型关联的数据集
            List<Long> dataSetIds = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(busModelId);
            //过滤维度成员
            members.forEach(member -> {
                // Members with parent id 0 are kept whatever their dataset, so the account roots
                // stay in place while their lower members are filtered by dataset.
                if (dataSetIds.contains(member.getDatasetId()) || member.getParentId().equals(0L)) {
                    newMembs.add(member);
                }
            });
            return newMembs;
        } else {
            return members;
        }
    }

    /**
     * Builds the DATA tree for one user. Members without READ are detached, and their children are
     * re-hung directly under the root, so the caller sees only readable members, with unreadable
     * ancestors flattened away.
     */
    public static DimMembPermTreeNode getMembTreeNodeWithDataPerm(Long modelId, Long busModelId, Long userId, String dimensionNum) {

        boolean hasAllPerm = false;
        if (ModelServiceHelper.isUserHasRootPermByModel(userId, modelId) || !needCheckDataPerm(dimensionNum, modelId)) {
            //有根权限或维度不受数据权限控制时，拥有全部权限
            hasAllPerm = true;
        }

        //获取拥有权限的树
        DimMembPermTreeNode rootNode = getPermTree(userId, modelId, busModelId, dimensionNum, PermGroupEnum.DATA);
        if (rootNode == null) {
            return rootNode;
        }
        //如果所有都拥有，则直接所有
        if (hasAllPerm) {
            // With full permission, each node's slot 0 is overwritten with dataPermVal whatever
            // its stored rows held.
            rootNode.iterate(20, node -> {
                node.setPerm(0, dataPermVal);
            });
        } else {
            // Breadth-first walk that starts below the root, so the root itself is never removed.
            Queue<DimMembPermTreeNode> nodes = new LinkedList<>();
            nodes.addAll(rootNode.getChildren());
            //从子节点开始向下循环
            while (!nodes.isEmpty()) {
                DimMembPermTreeNode treeNode = nodes.poll();
                //若没有查看权限，则取消显示该成员，并将该成员的孩子挂到根节点上
                if (!treeNode.hasPerm(DimMembPermType.READ)) {
                    // Removing the node and re-adding its children to rootNode flattens depth:
                    // root>A(no READ)>B becomes root>B. B is queued again, so its own READ is
                    // still checked.
                    treeNode.getParent().removeChild(treeNode);
                    treeNode.getChildren().forEach(childNode -> {
                        rootNode.addChild(childNode);
                        nodes.add(childNode);
                    });
                } else {
                    // Readable nodes stay where they are, and their children are queued for the
                    // same test.
                    treeNode.getChildren().forEach(childNode -> nodes.add(childNode));
                }
            }
        }

        return rootNode;
    }

    /**
     * Depth-first over children; the node passed in is not tested. A permitted child is added and,
     * when isVitual is true, its subtree is skipped. That way only the topmost permitted member of
     * each branch is collected.
     */
    private static void getVirtualTreeMembIds(DimMembPermTreeNode permTreeNode, Set<Long> membIds, DimMembPermType permType, boolean isVitual) {
        if (permTreeNode.getChildren() != null) {
            for (DimMembPermTreeNode child : permTreeNode.getChilds()) {
                boolean hasPerm = false;
                if (child.hasPerm(permType)) {
                    membIds.add(child.getMembId());
                    hasPerm = true;
                }
                if (isVitual && hasPerm) {
                    continue;
                } else {
                    getVirtualTreeMembIds(child, membIds, permType, isVitual);
                }
            }
        }
    }

    /**
     * * 获取成员的所有权限情况
     *
     * @param hasPermMembIds
     * @param noPermMembIds
     */
    private static void getMembPermInfo(DimMembPermTreeNode permTreeNode, DimMembPermType permType, Set<Long> hasPermMembIds, Set<Long> noPermMembIds) {
        // Each visited node's id goes into hasPermMembIds or noPermMembIds, depending on permType,
        // and then all children are visited recursively.
        boolean hasPerm = false;
        if (permTreeNode.hasPerm(permType)) {
            hasPerm = true;
            hasPermMembIds.add(permTreeNode.getMembId());
        }
        if (!hasPerm) {
            noPermMembIds.add(permTreeNode.getMembId());
        }

        if (permTreeNode.getChildren() != null) {
            for (DimMembPermTreeNode childNode : permTreeNode.getChildren()) {
                getMembPermInfo(childNode, permType, hasPermMembIds, noPermMembIds);
            }
        }
    }

    /**
     * @param membPermMap
     * @param sharedMembPermMap
     * @param root
     */
    public static void fillMembPermInfo(Map<Long, List<Integer>> membPermMap, Map<String, List<Integer>> sharedMembPermMap,
                                        DataPermTreeNode root, Long userId) {
        // Pushes permission numbers down the tree. A child inherits each parent number unless it
        // already holds that number or its negation: parent [1, -2] with child [2] adds 1, and -2
        // is blocked because 2 is present, giving [2, 1].
        List<Integer> parentPerms = root.getPermNums();
        List<Integer> childPerms = null;
        for (DataPermTreeNode childNode : root.getChilds()) {
            //从共享节点获取到的，不需要处理
            if (!sharedMembPermMap.isEmpty()) {
                if (childNode.isShareNode()) {
                    continue;
                }
            }
            //合并权限
            childPerms = membPermMap.get(childNode.getId());
            if (childPerms == null) {
                childPerms = new ArrayList<>();
            }
            for (int permNum : parentPerms) {
                if (!childPerms.contains(-permNum) && !childPerms.contains(permNum)) {
                    //父节点非共享且创建者为当前用户，则设置为授权权限
                    if (userId != null && !root.isShareNode() && childNode.getDetailData().get("creator").equals(userId)) {
                        childPerms.add(permNum > 0 ? permNum : -permNum);
                    } else {
                        childPerms.add(permNum);
                    }
                }
            }

            //共享节点需要单独处理
            if (!sharedMembPermMap.isEmpty() && sharedMembPermMap.containsKey(childNode.getNumber())) {
                // The shared map's entry is replaced with the child's list object, so later
                // readers of the map see the merged numbers.
                sharedMembPermMap.put(childNode.getNumber(), childPerms);
            }

            childNode.setPermNums(childPerms);

            //移除已处理完成的权限数据
            membPermMap.remove(childNode.getId());

            if (childNode.getChildren() != null) {
                // Recursing with the child as the new parent lets inheritance chain down every
                // level.
                fillMembPermInfo(membPermMap, sharedMembPermMap, childNode, userId);
            }

        }
    }

    /**
     * Adds each requested type that is absent in both signs: positive when the root's creator is
     * userId, negated otherwise. Types with numbers 1 and 2 against [-1] and another creator give
     * [-1, -2]. A null list is replaced, so the result must be read from root.
     */
    public static void setRootNodePermInfo(List<Integer> rootNodePerm, DataPermTreeNode root, List<DataPermTypeEnum> permTypes, Long userId) {
        if (rootNodePerm == null) {
            rootNodePerm = new ArrayList<>();
        }
        // Duplicates are removed in place first, keeping the first occurrences in their original
        // order.
        removeRepetitivePerm(rootNodePerm);
        for (DataPermTypeEnum type : permTypes) {
            if (!rootNodePerm.contains(type.getPermNum()) && !rootNodePerm.contains(-type.getPermNum())) {
                //如果创建者为当前用户，则设置为授权权限
                if (userId != null && root.getDetailData().get("creator").equals(userId)) {
                    rootNodePerm.add(type.getPermNum());
                } else {
                    rootNodePerm.add(-type.getPermNum());
                }
            }
        }
        root.setPermNums(rootNodePerm);
    }

    /**
     * Rebuilt in place because callers keep the same list reference; distinct keeps the order of
     * first occurrences.
     */
    private static void removeRepetitivePerm(List<Integer> permNums) {
        if (permNums != null && !permNums.isEmpty()) {
            List<Integer> collect = permNums.stream().distinct().collect(Collectors.toList());
            permNums.clear();
            permNums.addAll(collect);
        }
    }

    /**
     * Wrapper over UserUtils.getUserId, used by isPassCheckPerm.
     */
    public static long getUserId() {
        return UserUtils.getUserId();
    }

    /**
     * True when the current user has root permission on the model or dimNum is not under
     * data-permission control. Both lookups run before the test.
     */
    public static Boolean isPassCheckPerm(String dimNum, Long modelId) {
        long userId = getUserId();
        Boolean isPass = false;
        Boolean isHasRootPerm = ModelServiceHelper.isUserHasRootPermByModel(userId, modelId);
        Boolean isNeedCheckDataPerm = needCheckDataPerm(dimNum, modelId);
        if (isHasRootPerm || !isNeedCheckDataPerm) {
            isPass = true;
        }
        return isPass;
    }

    /**
     * 解析行权限记录，按成员组合回调权限结果
     *
     * @param dimShortNumStr
     * @param rowRecords
     * @param permTypes      管理权限、授权权限、数据权限
     */
    public static void parsePermRecord(String dimShortNumStr, Map<Long, List<RowRecord>> rowRecords, List<MemberTree> dimTrees,
                                       MemberPropCache memberPropCache, List<DimMembPermType> permTypes, boolean parseAllGroup,
                                       Map<String, Set<Long>> filterMemberIds, Consumer<PermCheckResult> memberGroupConsumer) {


        // A null row map produces no callbacks.
        if (rowRecords == null) {
            return;
        }
        // The context bundles the inputs and is shared by the overlap, skip and merge steps below.
        PermDataContext permDataContext = new PermDataContext(dimShortNumStr, rowRecords, dimTrees, memberPropCache, permTypes, parseAllGroup);
        //生成行的引用关系
        Map<Long, Map<Long, List<RefRowRecord>>> allRefRowRecords = buildRefPermRecordOnRow(permDataContext);
        //笛卡尔积数量
        Count descartesCount = new Count(1);
        //每个维度的成员集合
        List<List<PermMemberItem>> allMember = new ArrayList<>(dimTrees.size());

        // Users and groups are visited in the map's iteration order. checkPreRowContains and
        // parseDimMembGroup iterate the same map to tell earlier users from later ones, so that
        // order defines precedence.
        for (Map.Entry<Long, List<RowRecord>> entry : rowRecords.entrySet()) {
            // Position of the row in its user's list; it matches the source and target indexes
            // stored in RefRowRecord.
            int rowRecordIndex = -1;
            for (RowRecord currentRowRecord : entry.getValue()) {
                rowRecordIndex++;
                List<MemberRecord> memberRecords = currentRowRecord.getMemberRecords();
                // DATAPERMEXTENDS on the row makes its members extend to their descendants.
                boolean containsChild = DimMembPermType.DATAPERMEXTENDS.hasPerm(currentRowRecord.getPermVal());
                // Descendants are also expanded when non-data types were requested and the row
                // carries any of them.
                boolean containNotDataPerm = permDataContext.isHasNotDataPermType() && DimMembPermType.hasNotDataPerm(currentRowRecord.getPermVal());

                //计算笛卡尔积数量
                descartesCount.setCount(1);
                //判断行权限是否都是没有权限,这种情况不处理
                int ignorePermTypeCount = 0;
                for (DimMembPermType permType : permTypes) {
                    if (!permType.hasPerm(currentRowRecord.getPermVal())) {
                        ignorePermTypeCount += 1;
                    }
                }
                // A row holding none of the requested types is skipped; with three types
                // requested, all three must be absent.
                if (ignorePermTypeCount == permTypes.size()) {
                    continue;
                }
                // allMember is reused across rows, and selAllDimMember clears and refills each
                // dimension's list. A false result, when a dimension resolves to no member, skips
                // the row.
                if (selAllDimMember(memberRecords, dimTrees, containsChild, containNotDataPerm,
                        memberPropCache, descartesCount, allMember, null, filterMemberIds)) {
                    // Null when the row overlaps no other row; the skip and merge checks then work
                    // from this row alone.
                    Map<Long, List<RefRowRecord>> refRowRecords = allRefRowRecords.get(currentRowRecord.getRowId());
                    //对当前行构建成员组合
                    PermRowParseInfo rowParseInfo = new PermRowParseInfo(refRowRecords, entry.getKey(), rowRecordIndex,
                            currentRowRecord.getPermVal());
                    //构建成员组合
                    parseMemberDKRJ(descartesCount.getCount(), dimTrees, allMember, memberContext -> {
                        //判断是否已被处理过
                        if (!checkPreRowContains(permDataContext, rowParseInfo,
                                memberContext.getGroupMembers())) {
                            parseDimMembGroup(permDataContext, rowParseInfo, memberContext, memberGroupConsumer);
                        }
                        return true;
                    });
                }
            }
        }
    }

    /**
     * 批量解析用户权限信息
     *
     * @param modelId       模型id
     * @param bizModelId    业务模型id
     * @param dimNum        维度编码
     * @param refUserId     用户id
     * @param permTypes     管理、查看、授予、数据
     * @param refGroup      是否组
     * @return
     */
    public static Map<Long, List<SinglePermInfo>> parseSingleDimPermBat(Long modelId, Long bizModelId, String dimNum,
                                                            List<Long> refUserId, List<DimMembPermType> permTypes,
                                                            boolean refGroup) {
        // Result maps each user or group id to one SinglePermInfo per permission type, in
        // permTypes order.
        List<String> dimNums = Collections.singletonList(dimNum);
        //解析用户行权限信息
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        // The permission group of the first type selects the rows loaded, so permTypes must not be
        // empty.
        Map<String, Map<Long, List<RowRecord>>> allPermRecord = MembPermRecordUtil.getUsersPermRowRecords(
                modelCacheHelper, bizModelId, dimNums, refUserId,
                permTypes.get(0).getPermGroup(), refGroup, true,
                false);
        //记录权限结果数据
        Map<Long, List<SinglePermInfo>> result = new HashMap<>(16);
        // The pre-read rows are passed in, and the consumer fills result as each callback arrives.
        DimMembPermHelper.readMemberPerm(modelId, bizModelId,
                Collections.singleton(dimNum), 0L, permTypes, true,
                false, allPermRecord,
                getSingleDimPermConsumer(dimNum, result, permTypes));

        return result;
    }

    /**
     * Builds a callback that records, per refUserGroup, which members hold each type. A concrete
     * member sets its global-sequence bit in the type's BitSet, and a property value adds its id
     * to the property-id set.
     */
    public static Consumer<PermCheckResult> getSingleDimPermConsumer(
            String dimNum, Map<Long, List<SinglePermInfo>> result, List<DimMembPermType> permTypes) {
        return permInfo -> {
            MemberItem memberItem = permInfo.getMemberGroup().get(dimNum);
            if (memberItem != null) {
                Long refUserGroup = permInfo.getRefUserGroup();
                List<SinglePermInfo> singlePermInfo = result.get(refUserGroup);
                if (singlePermInfo != null) {
                    // index pairs each stored SinglePermInfo with the permType at the same
                    // position.
                    int index = 0;
                    for (SinglePermInfo permInfo1 : singlePermInfo) {
                        if (permTypes.get(index).hasPerm(permInfo.getPermVal())) {
                            if (memberItem.isMember()) {
                                permInfo1.getMemberPermVal().set(memberItem.getSeq(), true);
                            } else {
                                permInfo1.addPermPropId(memberItem.getMemberId());
                            }
                        }
                        index++;
                    }
                } else {
                    // The first callback for a user creates all per-type entries and records the
                    // current member at once.
                    singlePermInfo = new ArrayList<>(permTypes.size());
                    for (DimMembPermType permType : permTypes) {
                        SinglePermInfo permInfo1 = new SinglePermInfo();
                        BitSet membPermInfo = new BitSet();
                        permInfo1.setMemberPermVal(membPermInfo);
                        // Only GIVE entries start with a property-id set.
                        if (permType == DimMembPermType.GIVE) {
                            permInfo1.setPermPropIds(new HashSet<>(16));
                        }
                        if (permType.hasPerm(permInfo.getPermVal())) {
                            if (memberItem.isMember()) {
                                permInfo1.getMemberPermVal().set(memberItem.getSeq(), true);
                            } else {
                                permInfo1.addPermPropId(memberItem.getMemberId());
                            }
                        }
                        singlePermInfo.add(permInfo1);
                    }
                    result.put(refUserGroup, singlePermInfo);
                }
            }
        };
    }

    /**
     * 解析用户权限信息
     *
     * @param modelId    模型id
     * @param bizModelId 业务模型id
     * @param dimNum     维度编码
     * @param refUserId  用户id
     * @param permTypes
     * @return
     */
    public static List<SinglePermInfo> parseSingleDimPerm(Long modelId, Long bizModelId, String dimNum,
                                                          List<Long> refUserId, List<DimMembPermType> permTypes) {
        // Unlike the batch variant, the permissions of all referenced users merge into one list,
        // and null is returned when the dimension has no rows.
        List<String> dimNums = Collections.singletonList(dimNum);
        //解析用户行权限信息
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        Map<String, Map<Long, List<RowRecord>>> allPermRecord = MembPermRecordUtil.getUsersPermRowRecords(
                modelCacheHelper, bizModelId, dimNums, refUserId, permTypes.get(0).getPermGroup(), false,
                false, false);
        // Rows are keyed by the dimension's short-number string, "!x!" for a single dimension x.
        String dimShortNumStr = getDimShortNumsStr(modelCacheHelper, dimNums, false);
        Map<Long, List<RowRecord>> rowRecords = allPermRecord.get(dimShortNumStr);
        if (rowRecords != null && rowRecords.size() > 0) {
            //记录权限最终数据
            List<SinglePermInfo> result = new ArrayList<>(permTypes.size());
            for (DimMembPermType permType : permTypes) {
                //设置权限集合
                SinglePermInfo singlePermInfo = new SinglePermInfo();
                BitSet membPermInfo = new BitSet();
                singlePermInfo.setMemberPermVal(membPermInfo);
                if (permType == DimMembPermType.GIVE) {
                    singlePermInfo.setPermPropIds(new HashSet<>(16));
                }
                result.add(singlePermInfo);
            }
            DimMembPermHelper.readMemberPerm(modelId, bizModelId, Sets.newHashSet(dimNum), 0L, permTypes,
                    false, allPermRecord,
                    permCheckResult -> {
                        MemberItem memberItem = permCheckResult.getMemberGroup().get(dimNum);
                        if (memberItem != null) {
                            // Each type's entry receives the member only when the checked
                            // permission value holds that type.
                            int index = 0;
                            for (SinglePermInfo permInfo : result) {
                                if (permTypes.get(index++).hasPerm(permCheckResult.getPermVal())) {
                                    if (memberItem.isMember()) {
                                        permInfo.getMemberPermVal().set(memberItem.getSeq(), true);
                                    } else {
                                        permInfo.addPermPropId(memberItem.getMemberId());
                                    }
                                }
                            }
                        }
                    });
            return result;
        }

        return null;
    }

    /**
     * Turns a '!'-joined short-number string back into dimension numbers. "!a!!b!" splits into
     * ["", "a", "", "b"], the empty tokens are skipped, and the result is [numberOf a, numberOf
     * b]. Any unknown short number returns an empty list instead of a partial one.
     */
    public static List<String> getDimNumsByShortStr(String dimShortNums, IModelCacheHelper modelCacheHelper) {
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(dimShortNums)) {
            return new ArrayList<>(0);
        }
        String[] shortNums = dimShortNums.split("!");
        List<String> dimNums = new ArrayList<>(shortNums.length);
        // Collectors.toMap throws when two dimensions share a short number.
        Map<String, String> numberMap = modelCacheHelper.getDimensionList().stream()
                .collect(Collectors.toMap(AbstractDimension::getShortNumber, BaseCache::getNumber));
        for (String shortNum : shortNums) {
            if (!kd.epm.eb.common.utils.StringUtils.isEmpty(shortNum)) {
                String dimNum = numberMap.get(shortNum);
                if (dimNum == null) {
                    return new ArrayList<>(0);
                }
                dimNums.add(dimNum);
            }
        }
        return dimNums;
    }

    /**
     * Maps numbers to short numbers, then joins them as "!x!" pieces.
     */
    public static String getDimShortNumsStr(IModelCacheHelper modelCacheHelper, List<String> dimNums, boolean like) {
        return getDimShortNumsStr(toShortNums(modelCacheHelper, dimNums), like);
    }

    /**
     * Output follows the model cache's dimension order, not the order of dimNums: [B, A] with
     * cache order A, B gives [shortA, shortB]. The joined string is therefore the same whatever
     * order the caller uses.
     */
    public static List<String> toShortNums(IModelCacheHelper modelCacheHelper, List<String> dimNums) {
        List<String> dimSortNums = new ArrayList<>(dimNums.size());
        Set<String> dimNumSet = new HashSet<>(dimNums);
        modelCacheHelper.getDimensionList().forEach(dim -> {
            if (dimNumSet.contains(dim.getNumber())) {
                dimSortNums.add(dim.getShortNumber());
            }
        });
        // A size mismatch, caused by an unknown number or a duplicate such as [A, A] (set {A}, one
        // short number against two inputs), throws a business exception that lists both lists.
        if (dimSortNums.size() != dimNums.size()) {
            throw new KDBizException(ResManager.loadResFormat("维度简码字符串转换失败%1-%2",
                    "MembPermRecordUtil_1", "epm-eb-common",
                    SerializationUtils.toJsonString(dimNums), SerializationUtils.toJsonString(dimSortNums)));
        }
        return dimSortNums;
    }

    /**
     * Wraps each short number in '!' and concatenates them: [a, b] gives "!a!!b!". With like set,
     * a '%' follows each piece and the final one is cut, giving "!a!%!b!". A null list gives "".
     */
    public static String getDimShortNumsStr(List<String> dimShortNums, boolean like) {
        StringBuilder sb = new StringBuilder();
        if (dimShortNums != null) {
            for (String dimShortNum : dimShortNums) {
                sb.append('!').append(dimShortNum).append('!');
                //模糊匹配处理
                if (like) {
                    sb.append('%');
                }
            }
            if (like) {
                sb.setLength(sb.length() - 1);
            }
        }
        return sb.toString();
    }

    /**
     * Single-dimension form: "a" becomes "!a!".
     */
    public static String getDimShortNumsStr(String dimShortNum) {
        return "!" + dimShortNum + "!";
    }

    /**
     * "!!" appears only where two joined pieces meet, so "!a!" is false and "!a!!b!" is true.
     */
    public static boolean isMultiDim(String dimShortDimStr) {
        return dimShortDimStr != null && dimShortDimStr.contains("!!");
    }

    /**
     * True as soon as one requested type is not a data permission; an empty list gives false.
     */
    public static boolean hasNotDataPermType(List<DimMembPermType> permTypes) {
        boolean hasNotDataPermType = false;
        for (DimMembPermType permType : permTypes) {
            if (!permType.isDataPerm()) {
                hasNotDataPermType = true;
                break;
            }
        }
        return hasNotDataPermType;
    }

    /**
     * Fills allMember with one candidate list per dimension for a row and multiplies
     * descartesCount by each list size, so callers reset the count first. A false return can leave
     * allMember partly refilled. repMemberItems pins a dimension to a single item, and
     * memberFilter narrows each list to the given ids.
     */
    public static boolean selAllDimMember(
            List<MemberRecord> memberRecords, List<MemberTree> dimTrees, boolean containsChild,
            boolean containNotDataPerm, MemberPropCache memberPropCache, Count descartesCount,
            List<List<PermMemberItem>> allMember, Map<String, PermMemberItem> repMemberItems,
            Map<String, Set<Long>> memberFilter) {
        // Shared across dimensions but cleared after each property expansion, so it only removes
        // duplicates within one property.
        Set<Long> existIds = new HashSet<>(16);

        // On first use one empty list per dimension is created; later calls reuse and clear those
        // lists.
        if (allMember.isEmpty()) {
            for (int i = 0; i < dimTrees.size(); i++) {
                allMember.add(new ArrayList<>(16));
            }
        }

        // memberRecords must be aligned by index with dimTrees and hold at least as many entries.
        for (int i = 0; i < dimTrees.size() && i < allMember.size(); i++) {
            MemberRecord memberRecord = memberRecords.get(i);
            MemberTree dimTree = dimTrees.get(i);
            List<PermMemberItem> members = allMember.get(i);
            members.clear();
            PermMemberItem repMemberItem = repMemberItems == null ? null : repMemberItems.get(dimTree.getDimNum());
            // A pinned item replaces the row's record for that dimension and bypasses
            // memberFilter.
            if (repMemberItem != null) {
                members.add(repMemberItem);
            } else {
                Set<Long> fMemberIds = memberFilter == null ? null : memberFilter.get(dimTree.getDimNum());
                if (memberRecord.isMember()) {
                    Member member = dimTree.getMember(memberRecord.getId());
                    // A member the tree cannot find aborts the whole row.
                    if (member == null) {
                        return false;
                    }
                    //添加该成员
                    members.add(new PermMemberItem(true, member));

                    //添加子成员
                    if (containsChild || containNotDataPerm) {
                        // The third argument is !containsChild, so descendants added only because
                        // of non-data types are marked differently from those inherited through
                        // DATAPERMEXTENDS.
                        member.iterateNoRoot(memb -> {
                            members.add(new PermMemberItem(true, memb, !containsChild));
                        });
                    }
                } else {
                    //属性
                    CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(memberRecord.getId());
                    if (propertyValue != null) {
                        //引用的其他成员
                        Set<String> refMemberNums = memberPropCache.getRefMembers(dimTree.getDimNum(), propertyValue.getProp().getNumber(),
                                propertyValue.getNumber());
                        if (refMemberNums != null && !refMemberNums.isEmpty()) {
                            //添加引用的成员
                            for (String membNum : refMemberNums) {
                                Member member = dimTree.getMember(membNum);
                                if (member != null) {
                                    members.add(new PermMemberItem(true, member));
                                    // Remembers the directly referenced members, so the descendant
                                    // pass below does not add them a second time.
                                    if (containNotDataPerm) {
                                        existIds.add(member.getId());
                                    }
                                }
                            }

                            if (containNotDataPerm) {
                                //添加子节点
                                for (String membNum : refMemberNums) {
                                    Member member = dimTree.getMember(membNum);
                                    if (member != null) {
                                        // Descendants of referenced members are added with the
                                        // third argument true, unless they were already added
                                        // directly.
                                        member.iterate(memb -> {
                                            if (!existIds.contains(memb.getId())) {
                                                members.add(new PermMemberItem(true, memb, true));
                                            }
                                        });
                                    }
                                }
                                // Cleared so that the next expansion starts empty.
                                existIds.clear();
                            }
                        }
                        // The property value itself is kept as a non-member item, so combinations
                        // can also match rows that name the property.
                        if (containNotDataPerm) {
                            //添加属性本身
                            members.add(new PermMemberItem(false, propertyValue, true));
                        }
                    }
                    //如果为空，则流程不继续，因为没有对应成员的数据
                    if (members.isEmpty()) {
                        return false;
                    }
                }

                // 过滤成员，只保留指定的
                if (fMemberIds != null) {
                    // Filtering can empty a list; descartesCount then becomes 0 and no combination
                    // is produced, while the method still returns true.
                    Iterator<PermMemberItem> iterator = members.iterator();
                    while (iterator.hasNext()) {
                        if (!fMemberIds.contains(iterator.next().getId())) {
                            iterator.remove();
                        }
                    }
                }
            }

            //累计笛卡尔积数量
            descartesCount.setCount(descartesCount.getCount() * members.size());
        }
        return true;
    }

    /**
     * 按笛卡尔积递增遍历每种成员组合
     *
     * @param allCount
     * @param dimTrees
     * @param allMember
     * @param memberGroupConsumer 返回值表示是否继续执行
     */
    public static void parseMemberDKRJ(int allCount, List<MemberTree> dimTrees, List<List<PermMemberItem>> allMember,
                                       Function<MemberDKRJContext, Boolean> memberGroupConsumer) {
        // Combinations are numbered from 0 to allCount-1, with the last dimension varying fastest,
        // like a mixed-radix number. With sizes [2, 3], number 4 gives last index 4 % 3 = 1 and
        // first index (4 / 3) % 2 = 1.
        Map<String, PermMemberItem> memberMap = new HashMap<>(dimTrees.size());
        int groupCount = 0;
        // The flag is reset for each combination and set when any of its members ignores data
        // permission.
        boolean ignoreDataPerm = false;
        // Each pass builds the combination for groupCount and hands it to the consumer; a false
        // answer ends the walk.
        while (allCount > groupCount) {
            //每组循环
            memberMap.clear();
            ignoreDataPerm = false;
            // count is the product of the sizes of the dimensions already placed, which is the
            // weight of the current digit.
            int count = 1;
            //按照维度循环
            for (int i = dimTrees.size() - 1; i >= 0; i--) {
                int index = groupCount / count;
                List<PermMemberItem> members = allMember.get(i);
                index = index % members.size();
                String dimNum = dimTrees.get(i).getDimNum();
                PermMemberItem memberItem = members.get(index);
                if (memberItem.isIgnoreDataPerm()) {
                    ignoreDataPerm = true;
                }
                memberMap.put(dimNum, memberItem);
                count *= members.size();
            }
            // memberMap is reused and cleared for the next combination, so consumers must copy
            // what they keep, as switchMemberItem does.
            MemberDKRJContext memberPermInfo = new MemberDKRJContext(memberMap, 0L, 0L, ignoreDataPerm);
            memberPermInfo.setIgnoreDataPerm(ignoreDataPerm);
            if (memberGroupConsumer.apply(memberPermInfo)) {
                // A consumer can drop the current member of one dimension from all later
                // combinations by setting removeDim. This only applies with two or more
                // dimensions.
                String removeDimNum = memberPermInfo.getRemoveDim();
                if (removeDimNum != null && dimTrees.size() > 1) {
                    int delAllCount = 1;
                    int dimIndex = 0;
                    count = 1;
                    int index;
                    List<Integer> passedIndex = new ArrayList<>(dimTrees.size());
                    List<PermMemberItem> members;
                    boolean addOne = false;
                    //开始判断维度集合，是否存在删除的维度，存在则主动删除
                    for (int i = dimTrees.size() - 1; i >= 0; i--) {
                        String dimNum = dimTrees.get(i).getDimNum();
                        members = allMember.get(i);
                        // Recomputes each dimension's digit for groupCount with the sizes from
                        // before removal, because count is multiplied before the member is
                        // removed.
                        index = groupCount / count;
                        index = index % members.size();
                        count *= members.size();
                        if (removeDimNum.equals(dimNum)) {
                            // The list shrinks in place. An emptied list ends the walk, since no
                            // combination can remain.
                            members.remove(index);
                            dimIndex = i;
                            if (members.isEmpty()) {
                                return;
                            }
                        } else {
                            // delAllCount multiplies the sizes of the other dimensions, which is
                            // the number of combinations that held the removed member. With sizes
                            // [2, 3], removing a member of the second dimension drops 2 of the 6
                            // combinations, leaving 4.
                            delAllCount *= members.size();
                        }
                        //进位处理
                        if (addOne) {
                            // After removal the same index already points at the next member, so
                            // no increment is needed there. If the index runs past the end, it
                            // wraps to 0 and carries into the next slower dimension; a carry out
                            // of dimension 0 means every combination is done.
                            index++;
                        }
                        addOne = index >= members.size();
                        if (addOne) {
                            if (i == 0) {
                                return;
                            }
                            index = 0;
                        }
                        passedIndex.add(index);
                    }
                    allCount -= delAllCount;
                    int newGroupCount = 0;
                    //计算删除后新的组合位置
                    dimIndex = dimTrees.size() - dimIndex - 1;
                    int pIndex, j;
                    // Rebuilds groupCount from the new digits and sizes, from dimension 0 down to
                    // the removed one, leaving faster digits at 0. With sizes [2, 3] at number 4
                    // (digits [1, 1]), removing the second dimension's index 1 gives 1*2 + 1 = 3.
                    // That resumes at the member formerly at index 2.
                    for (int i = passedIndex.size() - 1; i >= 0; i--) {
                        pIndex = passedIndex.get(i);
                        if (pIndex > 0) {
                            for (j = dimTrees.size() - i; j < dimTrees.size(); j++) {
                                pIndex *= allMember.get(j).size();
                            }
                            newGroupCount += pIndex;
                        }
                        //到达删除维度的位置则停止
                        if (i == dimIndex) {
                            break;
                        }
                    }
                    groupCount = newGroupCount;
                    // Skips the increment, because groupCount already points at the next
                    // combination to visit.
                    continue;
                }
            } else {
                break;
            }
            groupCount++;
        }
    }

    /**
     * 判断请求的行是否被之前进行过处理
     *
     * @param rowParseInfo
     * @param memberMap
     * @return
     */
    private static boolean checkPreRowContains(PermDataContext permDataContext, PermRowParseInfo rowParseInfo,
                                               Map<String, PermMemberItem> memberMap) {
        // True when a row that comes earlier and already holds permission contains this
        // combination, so the combination was handled before. Without overlap records there is
        // nothing earlier to check.
        Map<Long, List<RefRowRecord>> allRefRowRecords = rowParseInfo.getAllRefRowRecords();
        if (allRefRowRecords == null || allRefRowRecords.isEmpty()) {
            return false;
        }
        //根据每个人的权限去判断
        Map<Long, List<RowRecord>> allPermRowRecords = permDataContext.getRowRecords();
        RowRecord sourceRow, targetRow;
        ContainResult containResult;
        // Users are scanned in map order up to and including the current one; rows of later users
        // are never consulted here.
        for (Map.Entry<Long, List<RowRecord>> entry : allPermRowRecords.entrySet()) {
            Long uid = entry.getKey();
            List<RefRowRecord> refRowRecords = allRefRowRecords.get(uid);
            if (refRowRecords != null) {
                List<RowRecord> rowRecords = entry.getValue();
                for (RefRowRecord refRowRecord : refRowRecords) {
                    //当前用户的权限组，处理到当前行为止
                    if (uid.equals(rowParseInfo.getCurrentUid())) {
                        // References with earlier source rows were recorded before those where the
                        // current row is the source, so the scan ends there.
                        if (refRowRecord.getSourceIndex() == rowParseInfo.getCurrRowIndex()) {
                            break;
                        }
                    }
                    // The combination is compared against the containing row, taken from this
                    // user's list.
                    sourceRow = rowRecords.get(refRowRecord.getSourceIndex());
                    containResult = checkRowAndGroupContains(
                            sourceRow, permDataContext.getDimTrees(), memberMap,
                            permDataContext.getMemberPropCache(),
                            permDataContext.isHasNotDataPermType());
                    if (containResult.isMatchMembPerm() || containResult.isMatchGivePerm()) {

                        //判断引用行是否拥有权限
                        if (refRowRecord.isSourceHasPerm()) {
                            return true;
                        }
                    }
                }
            }
            // Stopping after the current user limits the check to rows ordered at or before the
            // current row.
            if (uid.equals(rowParseInfo.getCurrentUid())) {
                break;
            }
        }
        return false;
    }

    /**
     * 解析维度成员组合
     *
     * @param permDataContext
     * @param rowParseInfo
     * @param dkrjContext
     * @param memberGroupConsumer
     */
    private static void parseDimMembGroup(PermDataContext permDataContext, PermRowParseInfo rowParseInfo,
                                          MemberDKRJContext dkrjContext,
                                          Consumer<PermCheckResult> memberGroupConsumer) {
        // Merges the current row's permission with the rows that overlap it, user by user, and
        // emits PermCheckResult objects to the consumer.
        Map<String, PermMemberItem> memberMap = dkrjContext.getGroupMembers();
        boolean ignoreDataPerm = dkrjContext.isIgnoreDataPerm();
        byte permVal = 0;
        // The starting byte keeps only the requested types the current row holds. Data types are
        // left out when any member of the combination is marked to ignore data permission.
        for (DimMembPermType permType : permDataContext.getPermTypes()) {
            if (ignoreDataPerm && permType.isDataPerm()) {
                continue;
            }
            //设置权限
            permVal = permType.setPermValue(permVal, permType.hasPerm(rowParseInfo.getCurrentRowPermVal()));
        }

        // Holds types already granted in the merged byte when not parsing every group. Later
        // overlapping rows neither add nor clear those types.
        byte ignorePermType = 0;
        Map<Long, List<RefRowRecord>> allRefRowRecords;
        Map<Long, List<RowRecord>> allRowRecords = permDataContext.getRowRecords();
        allRefRowRecords = rowParseInfo.getAllRefRowRecords();

        Long currentUid = rowParseInfo.getCurrentUid();
        ContainResult containResult;
        List<RefRowRecord> refRowRecords;
        //是否开始引用计算
        boolean begin = false;
        Long uId;
        PermCheckCallBackInfo permCheckCallBackInfo = null;

        // Counts the users visited, so index == allRowRecords.size() marks the last user in the
        // map.
        int index = 0;
        //按Map顺序，从当前用户组开始计算引用权限
        for (Map.Entry<Long, List<RowRecord>> entry : allRowRecords.entrySet()) {
            uId = entry.getKey();
            index++;
            //如果是相同权限，则开始计算
            if (uId.equals(currentUid)) {
                begin = true;
            }
            if (!begin) {
                continue;
            }
            if (allRefRowRecords != null) {
                refRowRecords = allRefRowRecords.get(uId);
                if (refRowRecords != null) {
                    RowRecord targetRow;
                    List<RowRecord> rowRecords = entry.getValue();
                    // Within the current user only references that have this row as their source
                    // are merged; for later users every reference is used.
                    boolean isSourceGroup = uId.equals(currentUid);
                    for (RefRowRecord refRowRecord : refRowRecords) {
                        //当前用户组内只处理以当前行为源的引用
                        boolean isSourceRecord = (rowParseInfo.getCurrRowIndex() == refRowRecord.getSourceIndex());
                        if (!isSourceRecord && isSourceGroup) {
                            continue;
                        }
                        // The target row is read from the visited user's list at the index stored
                        // in the reference.
                        targetRow = rowRecords.get(refRowRecord.getTargetIndex());
                        containResult = checkRowAndGroupContains(
                                targetRow, permDataContext.getDimTrees(), memberMap,
                                permDataContext.getMemberPropCache(),
                                permDataContext.isHasNotDataPermType());
                        // A member-scope match merges every type; a match on the give scope alone
                        // skips data types.
                        if (containResult.isMatchMembPerm() || containResult.isMatchGivePerm()) {
                            for (DimMembPermType permType : permDataContext.getPermTypes()) {
                                //如果已忽略此权限，则不计算
                                if (permType.hasPerm(ignorePermType)) {
                                    continue;
                                }
                                //仅匹配授权范围时，不处理数据权限
                                if (!containResult.isMatchMembPerm() && containResult.isMatchGivePerm() && permType.isDataPerm()) {
                                    continue;
                                }
                                //判断目标行是否具备权限
                                if (permType.hasPerm(targetRow.getPermVal())) {
                                    //设置权限
                                    permVal = permType.setPermValue(permVal, true);
                                } else if (permType.isDataPerm()) {
                                    // A target row lacking a data type clears it, so for data
                                    // permission a later containing row can take back what an
                                    // earlier one granted. Non-data types are only ever added.
                                    permVal = permType.setPermValue(permVal, false);
                                }
                            }
                        }
                    }
                }
            }

            // Nothing is emitted for a user while the merged byte is 0.
            if (permVal > 0) {
                //检测该结果是否有全部权限
                boolean hasAllPerm = true;
                // hasAllPerm stays true only when every requested type is set.
                for (DimMembPermType permType : permDataContext.getPermTypes()) {
                    if (permType.hasPerm(permVal)) {
                        if (!permDataContext.isParseAllGroup()) {
                            ignorePermType = permType.setPermValue(ignorePermType, true);
                        }
                    } else {
                        hasAllPerm = false;
                    }
                }
                PermCheckResult checkResult = new PermCheckResult(permVal, uId,
                        switchMemberItem(memberMap));
                checkResult.setDimShortNumStr(permDataContext.getDimShortNumStr());
                // In parse-all mode one result is emitted for each user with a non-zero merge, and
                // permVal is reset to 0. The next user's merge then starts from its own references
                // only.
                if (permDataContext.isParseAllGroup()) {
                    memberGroupConsumer.accept(checkResult);
                    permVal = 0;
                    if (permCheckCallBackInfo == null) {
                        permCheckCallBackInfo = checkResult.getCallBackInfo();
                    }
                } else if (hasAllPerm || index == allRowRecords.size()) {
                    memberGroupConsumer.accept(checkResult);
                    if (permCheckCallBackInfo == null) {
                        permCheckCallBackInfo = checkResult.getCallBackInfo();
                    }
                    break;
                }
            }
        }

        // Only the first emitted result's callback info is kept. Its removeDim is handed back to
        // parseMemberDKRJ through the context.
        if (permCheckCallBackInfo != null) {
            dkrjContext.setRemoveDim(permCheckCallBackInfo.getRemoveDim());
        }
    }

    /**
     * Copies into a new map, so the result survives parseMemberDKRJ clearing its reused map.
     * Property items get sequence 0.
     */
    private static Map<String, MemberItem> switchMemberItem(Map<String, PermMemberItem> memberMap) {
        Map<String, MemberItem> result = new HashMap<>();
        memberMap.forEach((dimNum, member) -> {
            result.put(dimNum,
                    new MemberItem(member.isMember(), member.getId(),
                            member.isMember() ? member.getMember().getGlobalSeq() : 0));
        });
        return result;
    }

    /**
     * 判断一行的权限记录，数据中的成员是否符合要求成员集合
     *
     * @param targetRow
     * @param dimTrees
     * @param memberMap
     * @param memberPropCache
     * @param hasNotDataPermType
     * @return
     */
    public static ContainResult checkRowAndGroupContains(RowRecord targetRow, List<MemberTree> dimTrees,
                                                         Map<String, PermMemberItem> memberMap,
                                                         MemberPropCache memberPropCache, boolean hasNotDataPermType) {
        // Decides whether targetRow covers the combination in memberMap. A row carrying any
        // requested non-data type also compares descendants, and so does a row with
        // DATAPERMEXTENDS.
        boolean noNotDataPerm = !hasNotDataPermType || !DimMembPermType.hasNotDataPerm(targetRow.getPermVal());
        boolean containsChild = !noNotDataPerm
                || DimMembPermType.DATAPERMEXTENDS.hasPerm(targetRow.getPermVal());
        ContainResult result = new ContainResult(!noNotDataPerm, true);
        // Each dimension can only clear the two match flags. A dimension missing from memberMap
        // matches anything.
        for (int i = 0; i < dimTrees.size(); i++) {
            MemberTree dimTree = dimTrees.get(i);
            MemberRecord memberRecord = targetRow.getMemberRecords().get(i);
            String dimNum = dimTree.getDimNum();
            PermMemberItem member = memberMap.get(dimNum);
            if (member != null) {
                if (memberRecord.isMember()) {
                    // A member in the row needs a member in the combination that equals it or,
                    // when the row extends, lies below it. containsChild goes in the second flag,
                    // so the row's member is the ancestor side.
                    if (!member.isMember() || !checkMembersContains(member.getMember(),
                            dimTree.getMember(memberRecord.getId()), false,
                            containsChild)) {
                        result.setMatchMembPerm(false);
                        result.setMatchGivePerm(false);
                        return result;
                    }
                } else {
                    if (member.isMember()) {
                        //判断配置的属性引用成员是否包含配置的成员
                        Set<String> memberNums = memberPropCache.getRefMemberNums(dimNum, memberRecord.getId());
                        if (memberNums == null) {
                            result.setMatchMembPerm(false);
                            result.setMatchGivePerm(false);
                            return result;
                        }
                        if (!memberNums.contains(member.getMember().getNumber())) {
                            result.setMatchMembPerm(false);
                            // When the row carries non-data types, the member may also lie inside
                            // a referenced member's subtree. Then only the member scope is lost,
                            // and the give scope still matches.
                            if (!noNotDataPerm
                                    && !checkMembAndRefMembsContains(memberNums, dimTree,
                                    member.getMember().getId())) {
                                result.setMatchGivePerm(false);
                                return result;
                            }
                        }
                    } else {
                        //直接判断属性是否相同
                        result.setMatchMembPerm(false);
                        if (!member.getPropVal().getId().equals(memberRecord.getId())) {
                            result.setMatchGivePerm(false);
                            return result;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * 判断引用的成员及其子成员中是否包含目标成员
     *
     * @param refMemberNums
     * @param dimTree
     * @param targetMemberId
     * @return
     */
    private static boolean checkMembAndRefMembsContains(Set<String> refMemberNums, MemberTree dimTree, Long targetMemberId) {
        // True when targetMemberId is a referenced member or one of their descendants; the walk
        // stops at the first hit. An empty id returns false.
        if (IDUtils.isEmptyLong(targetMemberId)) {
            return false;
        }
        Count count = new Count();
        for (String memberNum : refMemberNums) {
            Member member = dimTree.getMember(memberNum);
            if (member != null) {
                //找到目标成员即停止遍历
                member.iterateAll(memb -> {
                    if (targetMemberId.equals(memb.getId())) {
                        count.addOne();
                        return false;
                    }
                    return true;
                });
                if (count.getCount() > 0) {
                    return true;
                } else {
                    count.setCount(0);
                }
            }
        }
        return false;
    }

    /**
     * 判断行之间的引用关系
     *
     * @param permDataContext
     * @return key为行id，值为按用户分组的引用记录
     */
    public static Map<Long, Map<Long, List<RefRowRecord>>> buildRefPermRecordOnRow(PermDataContext permDataContext) {
        // Finds overlapping row pairs. Each row is compared with the later rows of its own user
        // and with every row of the users after it in map order.
        Map<Long, List<RowRecord>> rowRecords = permDataContext.getRowRecords();
        if (rowRecords == null) {
            return new HashMap<>(1);
        }
        int size = rowRecords.size();
        Map<Long, Map<Long, List<RefRowRecord>>> allRefRowRecords = new HashMap<>(size);
        //记录所有的用户id，按顺序比较
        List<Long> allUserIds = new ArrayList<>(rowRecords.keySet());
        for (int i = 0; i < size; i++) {
            Long uId = allUserIds.get(i);
            //原始行
            List<RowRecord> sourceGroup = rowRecords.get(uId);
            //每个原始行与其他用户的每行权限记录比较
            for (int j = 0; j < sourceGroup.size(); j++) {
                RowRecord sourceRow = sourceGroup.get(j);
                //当前起始目标索引
                int beginTargetIndex = j;
                //比较目标行
                for (int z = i; z < size; z++) {
                    Long tUid = allUserIds.get(z);
                    //目标行
                    List<RowRecord> targetGroup = rowRecords.get(tUid);
                    buildRefPermRecordOnRow(permDataContext, sourceRow, allRefRowRecords,
                            beginTargetIndex, j, uId, tUid, targetGroup);
                    // For the source's own user, targets start right after the source row; for
                    // later users, -1 makes the scan start at row 0.
                    beginTargetIndex = -1;
                }
            }
        }
        return allRefRowRecords;
    }

    private static void buildRefPermRecordOnRow(PermDataContext permDataContext, RowRecord sourceRow,
                                                Map<Long, Map<Long, List<RefRowRecord>>> allRefRowRecords,
                                                int beginTargetIndex, int sourceRowIndex, Long sourceUserId,
                                                Long targetUserId, List<RowRecord> rowRecords) {
        int size = rowRecords.size();
        for (int i = beginTargetIndex + 1; i < size; i++) {
            RowRecord targetRow = rowRecords.get(i);
            if (checkRowsContains(sourceRow, targetRow, permDataContext.getDimTrees(),
                    permDataContext.getMemberPropCache(),
                    permDataContext.isHasNotDataPermType())) {
                //包含，则需要添加到引用列表
                RefRowRecord refRowRecord = new RefRowRecord(sourceRowIndex, i,
                        checkRowHasPerm(sourceRow, permDataContext.getPermTypes()),
                        checkRowHasPerm(targetRow, permDataContext.getPermTypes()));
                // Each pair is indexed twice, under the source row id keyed by the target's user
                // and under the target row id keyed by the source's user. One RefRowRecord
                // instance is shared by both entries.
                allRefRowRecords.computeIfAbsent(sourceRow.getRowId(), key -> new HashMap<>(16))
                        .computeIfAbsent(targetUserId, key -> {
                            List<RefRowRecord> list = new LinkedList<>();
                            return list;
                        }).add(refRowRecord);
                allRefRowRecords.computeIfAbsent(targetRow.getRowId(), key -> new HashMap<>(16))
                        .computeIfAbsent(sourceUserId, key -> {
                            List<RefRowRecord> list = new LinkedList<>();
                            return list;
                        }).add(refRowRecord);
            }
        }
    }

    /**
     * True when the row holds at least one requested type.
     */
    private static boolean checkRowHasPerm(RowRecord sourceRow, List<DimMembPermType> permTypes) {
        for (DimMembPermType permType : permTypes) {
            if (permType.hasPerm(sourceRow.getPermVal())) {
                return true;
            }
        }
        return false;
    }


    /**
     * 判断同一组内行之间的引用关系
     *
     * @param rowRecords
     */
    public static void buildRefPermRecordInside(List<RowRecord> rowRecords, List<MemberTree> dimTrees, MemberPropCache memberPropCache,
                                                boolean hasNotDataPermType) {
        //判断行之间的引用关系
        RowRecord sourceRow;
        RowRecord targetRow;

        // Quadratic in the number of rows: n rows take n(n-1)/2 comparisons, so 4 rows take 6.
        int size = rowRecords.size();
        //引用关系，左边包含右边时，左边是源，右边是目标，
        //例子：第一行，源是自己，目标是第二到最后的行（如果包含），第二行源是自己，目标是第三到最后的行（如果包含）
        //因此从0到size-1，目标的开始都是源的+1
        for (int i = 0; i < size - 1; i++) {
            sourceRow = rowRecords.get(i);
            for (int j = i + 1; j < size; j++) {
                targetRow = rowRecords.get(j);
                if (checkRowsContains(sourceRow, targetRow, dimTrees, memberPropCache, hasNotDataPermType)) {
                    //包含，则需要添加到引用列表
                    sourceRow.addRefRowIndex(j);
                }
            }
        }
    }

    /**
     * Trees come back in the order of dimNums, which keeps them aligned by index with MemberRecord
     * lists.
     */
    public static List<MemberTree> getDimViews(Collection<String> dimNums, IModelCacheHelper modelCacheHelper,
                                               Long bizModelId) {
        List<MemberTree> dimTrees = new ArrayList<>(dimNums.size());
        getDimViews(dimNums, modelCacheHelper, bizModelId, (tree, dimNum) -> dimTrees.add(tree));
        return dimTrees;
    }

    /**
     * Same trees, keyed by dimension number instead of position.
     */
    public static Map<String, MemberTree> getDimViewMap(Collection<String> dimNums, IModelCacheHelper modelCacheHelper,
                                                        Long bizModelId) {
        Map<String, MemberTree> result = new HashMap<>(dimNums.size());
        getDimViews(dimNums, modelCacheHelper, bizModelId, (tree, dimNum) -> result.put(dimNum, tree));
        return result;
    }

    /**
     * Each tree is requested from ThreadCache under model number, business model id and dimension
     * number. The supplier builds a tree only when the cache calls it.
     */
    private static void getDimViews(Collection<String> dimNums, IModelCacheHelper modelCacheHelper, Long bizModelId,
                                    BiConsumer<MemberTree, String> treeConsumer) {
        for (String dimNum : dimNums) {
            String cacheKey = modelCacheHelper.getModelobj().getNumber() + "_" + bizModelId + "_" + dimNum;
            MemberTree memberTree = ThreadCache.get(cacheKey, () -> {
                Dimension dimension = modelCacheHelper.getDimension(dimNum);
                if (dimension == null) {
                    // An unknown dimension number throws a business exception.
                    throw new KDBizException(ResManager.loadResFormat("获取维度%1失败", "DimMembPermUtil_1", "epm-eb-common", dimNum));
                }
                if (SysDimensionEnum.Account.getNumber().equals(dimNum)) {
                    // Account uses its own tree type, built with the business model id.
                    return new AccountMemberTree(dimension, bizModelId);
                } else {
                    // Other dimensions use the business model's view for the dimension, base views
                    // included. When getView returns null, the dimension itself backs the tree.
                    Long viewId = modelCacheHelper.getViewsByBusModelIncludeBase(bizModelId).get(dimNum);
                    View view = dimension.getView(viewId);
                    return new MemberTree(view == null ? dimension : view, viewId);
                }
            });
            treeConsumer.accept(memberTree, dimNum);
        }
    }

    /**
     * 判断两行A、B组合是否包含
     *
     * @param row1
     * @param row2
     * @param dimTrees
     * @param memberPropCache
     * @param checkMemberChildByProp
     * @return
     */
    private static boolean checkRowsContains(RowRecord row1, RowRecord row2, List<MemberTree> dimTrees,
                                             MemberPropCache memberPropCache, boolean checkMemberChildByProp) {
        // Compares two rows dimension by dimension, and every dimension must pass. Rows of unequal
        // length, rows shorter than the tree list, and a row compared with itself never match.
        List<MemberRecord> memberRecords1 = row1.getMemberRecords();
        List<MemberRecord> memberRecords2 = row2.getMemberRecords();
        if (memberRecords1.size() != memberRecords2.size()
                || memberRecords1.size() < dimTrees.size() || row1 == row2) {
            return false;
        }
        // Rows holding non-data types extend to descendants for both members and property
        // references; DATAPERMEXTENDS extends members only.
        boolean checkMemberChildByProp1 = checkMemberChildByProp
                && DimMembPermType.hasNotDataPerm(row1.getPermVal());
        boolean checkMemberChildByProp2 = checkMemberChildByProp
                && DimMembPermType.hasNotDataPerm(row2.getPermVal());
        boolean containsChild1 = checkMemberChildByProp1
                || DimMembPermType.DATAPERMEXTENDS.hasPerm(row1.getPermVal());
        boolean containsChild2 = checkMemberChildByProp2
                || DimMembPermType.DATAPERMEXTENDS.hasPerm(row2.getPermVal());

        for (int i = 0; i < dimTrees.size(); i++) {
            MemberTree dimTree = dimTrees.get(i);
            MemberRecord memberRecord1 = memberRecords1.get(i);
            MemberRecord memberRecord2 = memberRecords2.get(i);
            if (memberRecord1.isMember() && memberRecord2.isMember()) {
                Member member1 = dimTree.getMember(memberRecord1.getId());
                Member member2 = dimTree.getMember(memberRecord2.getId());
                // Members match when they are equal, or when one lies below the other and the
                // ancestor's row extends. Row 1 on "A" with extension and row 2 on "A!B" match.
                if (!checkMembersContains(member1, member2, containsChild1, containsChild2)) {
                    return false;
                }
            } else if (memberRecord1.isMember() && !memberRecord2.isMember()) {
                Member member1 = dimTree.getMember(memberRecord1.getId());
                //判断配置的属性引用成员是否包含配置的成员
                Set<String> refMemberNums = memberPropCache.getRefMemberNums(dimTree.getDimNum(), memberRecord2.getId());
                // Member against property: the member, or one of its descendants when row 1
                // extends, must be among the referenced members. Those references include their
                // descendants when row 2 carries non-data types.
                if (!checkMembAndRefMembsContains(member1, refMemberNums, containsChild1, checkMemberChildByProp2, dimTree)) {
                    return false;
                }
            } else if (!memberRecord1.isMember() && memberRecord2.isMember()) {
                Member member2 = dimTree.getMember(memberRecord2.getId());
                //判断配置的属性引用成员是否包含配置的成员
                Set<String> refMemberNums = memberPropCache.getRefMemberNums(dimTree.getDimNum(), memberRecord1.getId());
                if (!checkMembAndRefMembsContains(member2, refMemberNums, containsChild2, checkMemberChildByProp1, dimTree)) {
                    return false;
                }
            } else {
                Set<String> refMemberNums1 = memberPropCache.getRefMemberNums(dimTree.getDimNum(), memberRecord1.getId());
                Set<String> refMemberNums2 = memberPropCache.getRefMemberNums(dimTree.getDimNum(), memberRecord2.getId());
                if (!checkMemberSetContains(refMemberNums1, refMemberNums2,
                        checkMemberChildByProp1, checkMemberChildByProp2, dimTree)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 判断当前成员是否在引用的成员中，containsChild为true时也判断其子成员
     *
     * @param member1
     * @param refMemberNums
     * @param containsChild
     * @return
     */
    public static boolean checkMembAndRefMembsContains(Member member1, Set<String> refMemberNums, boolean containsChild) {
        // With containsChild, walks member1's subtree and stops at the first member whose number
        // is referenced. Otherwise only member1's own number counts.
        Count count = new Count();
        if (containsChild) {
            member1.iterateAll(member -> {
                //找到一个即停止遍历
                if (refMemberNums.contains(member.getNumber())) {
                    count.addOne();
                    return false;
                }
                return true;
            });
            return count.getCount() == 1;
        } else {
            return refMemberNums.contains(member1.getNumber());
        }
    }

    /**
     * 检查两个Set中是否没有交集
     *
     * @param refMemberNums1
     * @param refMemberNums2
     * @return
     */
    public static boolean checkMemberSetContains(Set<String> refMemberNums1, Set<String> refMemberNums2,
                                                 boolean checkAllChild1, boolean checkAllChild2, MemberTree memberTree) {
        // Either set being null or empty gives false before any widening.
        if (refMemberNums1 == null || refMemberNums2 == null
                || refMemberNums2.isEmpty() || refMemberNums1.isEmpty()) {
            return false;
        }

        // Widening produces new sets, so the caller's sets are left as they were.
        refMemberNums1 = addAllRefChildMember(checkAllChild1, refMemberNums1, memberTree);
        refMemberNums2 = addAllRefChildMember(checkAllChild2, refMemberNums2, memberTree);

        //没有交集时返回true
        return Collections.disjoint(refMemberNums1, refMemberNums2);
    }

    /**
     * With addAllChild, returns a new set holding the numbers that iterate yields for each
     * referenced member, plus the original numbers. Unknown numbers add nothing, and if none
     * resolves, the original set is returned as is.
     */
    public static Set<String> addAllRefChildMember(boolean addAllChild, Set<String> refMemberNums,
                                                   MemberTree memberTree) {
        //添加所有子节点
        if (addAllChild) {
            Set<String> refMemberNums1 = new HashSet<>(16);
            for (String memberNum : refMemberNums) {
                Member member = memberTree.getMember(memberNum);
                if (member != null) {
                    member.iterate(memb -> {
                        refMemberNums1.add(memb.getNumber());
                    });
                }
            }
            if (refMemberNums1.size() > 0) {
                refMemberNums1.addAll(refMemberNums);
                refMemberNums = refMemberNums1;
            }
        }
        return refMemberNums;
    }

    /**
     * 判断当前成员是否包含引用的成员
     *
     * @param member1
     * @param refMemberNums
     * @param containsChild
     * @param memberTree
     * @return
     */
    public static boolean checkMembAndRefMembsContains(Member member1, Set<String> refMemberNums, boolean containsChild,
                                                       boolean containNotDataPerm, MemberTree memberTree) {
        // A null member or empty references return false. Otherwise references are widened with
        // descendants when containNotDataPerm is set, before the membership test.
        if (member1 == null || refMemberNums == null || refMemberNums.isEmpty()) {
            return false;
        }

        refMemberNums = addAllRefChildMember(containNotDataPerm, refMemberNums, memberTree);

        return checkMembAndRefMembsContains(member1, refMemberNums, containsChild);
    }

    /**
     * 判断两个成员是否存在包含关系（相同成员，或在允许包含子成员时为上下级）
     *
     * @param member1
     * @param member2
     * @param containsChild1 member1是否包含子成员
     * @param containsChild2 member2是否包含子成员
     * @return
     */
    public static boolean checkMembersContains(Member member1, Member member2, boolean containsChild1, boolean containsChild2) {
        // Uses the '!'-separated long numbers: a member lies below another when its long number
        // continues the other's with '!'. "A" against "AB" fails at the 'B', so members that share
        // a prefix are not taken for descendants.
        if (member1 == null || member2 == null) {
            return false;
        }
        //不要求包含子成员时，直接比较成员ID
        if (!containsChild1 && !containsChild2) {
            // Without extension on either side, only identical ids match.
            return member1.getId().equals(member2.getId());
        }
        int index = 0;
        String longNum1 = member1.getLongNumber();
        String longNum2 = member2.getLongNumber();
        //逐字符比较长编码的公共部分
        for (; index < longNum1.length() && index < longNum2.length(); index++) {
            if (longNum1.charAt(index) != longNum2.charAt(index)) {
                return false;
            }
        }
        //member1是member2的下级时，要求member2包含子成员
        if (longNum1.length() > longNum2.length() && (longNum1.charAt(index) != '!' || !containsChild2)) {
            return false;
        }
        //member2是member1的下级时，要求member1包含子成员
        if (longNum1.length() < longNum2.length() && (longNum2.charAt(index) != '!' || !containsChild1)) {
            return false;
        }
        // Reached by equal long numbers and by ancestor pairs whose ancestor side extends.
        return true;
    }


}
