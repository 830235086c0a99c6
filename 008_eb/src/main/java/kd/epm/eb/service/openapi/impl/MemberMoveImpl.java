/*
 * Re-parents dimension members through the open API. The move verifies the request and loads every
 * named member and target parent in one query. It then checks each entry on its own and rewrites
 * its parent, level and long number, together with those of all its descendants, and saves every
 * changed row in one new transaction. Refused entries are reported in the errors map and do not
 * stop the others. After the save, even a failed one, it refreshes old parents' leaf flags,
 * dimension and permission versions, cube members and the model cache.
 */
package kd.epm.eb.service.openapi.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.shrek.controller.EbShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.service.openapi.ApiObject;

import org.jetbrains.annotations.NotNull;

/**
 * 成员移动：把成员（连同其下级）挂到新的父成员下
 */
public class MemberMoveImpl extends AbstractImpl {

    public static MemberMoveImpl get(@NotNull LogStats stats) {
        return new MemberMoveImpl(stats);
    }

    private MemberMoveImpl(@NotNull LogStats stats) {
        super(stats);
    }

    public Map<String, Object> move(@NotNull Map<String, Object> params) {
        try {
            // The finally block makes destory() run whether the move returns or throws.
            return $move(params);
        } finally {
            destory();
        }
    }

    private static final String[] compelKeys = {"modelNumber", "dimNumber", "members"};

    /**
     * Both loads use this field list, and every field the move writes is in it.
     */
    private static final String FIELDS = "id,number,parent,level,longnumber,isleaf,modifier,modifytime";

    private Map<String, Object> $move(@NotNull Map<String, Object> params) {
        ApiObject apiObject = verify(params, compelKeys, Type.MOVE, true);

        Map<String, Object> result = new HashMap<>();
        Set<String> success = new HashSet<>();
        Map<String, String> errors = new HashMap<>();
        // The success set and errors map go into the result before they are filled, so later
        // additions show in it. An empty member list returns both empty.
        result.put("success", success);
        result.put("errors", errors);
        if (apiObject.members == null || apiObject.members.isEmpty()) {
            return result;
        }
        Long modelId = apiObject.model.getLong("id");
        Long dimensionId = apiObject.dimension.getLong("id");
        String entityNumber = apiObject.getMemberModel();

        // 待移动成员及目标父成员
        Set<String> numbers = Sets.newHashSetWithExpectedSize(apiObject.members.size() * 2);
        // Member and parent numbers share one set, so a number that is both, or a parent named
        // twice, is loaded once. If two loaded rows share a number, the later one wins in
        // memberMap.
        for (Map<String, Object> member : apiObject.members) {
            numbers.add(StringUtils.toTrimString(member.get("number")));
            numbers.add(StringUtils.toTrimString(member.get("parent")));
        }
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        builder.add("number", "in", numbers);
        Map<String, DynamicObject> memberMap = Maps.newHashMapWithExpectedSize(numbers.size());
        for (DynamicObject obj : BusinessDataServiceHelper.load(entityNumber, FIELDS, builder.toArray())) {
            memberMap.put(obj.getString("number"), obj);
        }

        Long userId = UserUtils.getUserId();
        Map<Long, DynamicObject> saveMap = new HashMap<>();
        Set<Long> oldParents = new HashSet<>();
        for (Map<String, Object> _member : apiObject.members) {
            String number = StringUtils.toTrimString(_member.get("number"));
            String parentNumber = StringUtils.toTrimString(_member.get("parent"));
            // Only KDBizException is caught per entry; any other exception ends the whole call
            // before anything is saved.
            try {
                DynamicObject member = memberMap.get(number);
                if (member == null) {
                    throw new KDBizException(ResManager.loadResFormat("维度成员编码%1不存在", "CommonApi_19", "epm-eb-mservice", number));
                }
                DynamicObject parent = memberMap.get(parentNumber);
                if (parent == null) {
                    throw new KDBizException(ResManager.loadResFormat("维度成员编码(%1)的父成员编码(%2)不存在", "CommonApi_24", "epm-eb-mservice", number, parentNumber));
                }
                String oldLongNumber = member.getString("longnumber");
                String parentLongNumber = parent.getString("longnumber");
                // The '!' appended to the old long number keeps A!B from matching A!BX. With
                // member A!B and target parent A!B!C, the entry is refused as a move under its own
                // descendant.
                if (number.equals(parentNumber) || (parentLongNumber != null && parentLongNumber.startsWith(oldLongNumber + '!'))) {
                    throw new KDBizException(ResManager.loadResFormat("维度成员(%1)不能移动到自身或其下级成员(%2)下", "MemberMoveImpl_0", "epm-eb-mservice", number, parentNumber));
                }
                if (!verifyPermission(userId, modelId, apiObject.busModelId, apiObject.dimNumber, number, DimMembPermType.WRITE)) {
                    throw new KDBizException(ResManager.loadResFormat("用户(%1)没有更新维度成员(%2)的写入权限", "CommonApi_39", "epm-eb-mservice", UserUtils.getUserName(), number));
                }
                // Every check comes before the first set, so a refused entry changes nothing and
                // adds nothing to saveMap.
                DynamicObject oldParent = member.getDynamicObject("parent");
                if (oldParent != null) {
                    oldParents.add(oldParent.getLong("id"));
                }
                // With a parent at level 2 the member goes to level 3; if it was at level 5,
                // levelDiff is -2 and each descendant rises two levels. Under parent long number
                // A!X, member B becomes A!X!B.
                int level = parent.getInt("level") + 1;
                int levelDiff = level - member.getInt("level");
                String longNumber = parentLongNumber + '!' + number;
                member.set("parent", parent);
                member.set("level", level);
                member.set("longnumber", longNumber);
                member.set("modifier", userId);
                member.set("modifytime", apiObject.getTime());
                parent.set("isleaf", "0");
                // saveMap is keyed by id and holds the same objects as memberMap, so a member that
                // is also another entry's parent carries both changes into one saved row.
                saveMap.put(member.getLong("id"), member);
                saveMap.put(parent.getLong("id"), parent);
                // 下级成员的长编码与级次随之变化
                moveChildren(entityNumber, modelId, dimensionId, oldLongNumber, longNumber, levelDiff, saveMap);
                success.add(number);
            } catch (KDBizException ex) {
                errors.put(number, ex.getMessage());
            }
        }
        // When every entry was refused, nothing is saved and none of the after-move refreshes run.
        if (saveMap.isEmpty()) {
            return result;
        }
        try (TXHandle tx = TX.requiresNew("MemberMoveApi")) {
            try {
                SaveServiceHelper.update(saveMap.values().toArray(new DynamicObject[0]));
            } catch (Exception ex) {
                log.error("MemberMoveApi-error:", ex);
                // The update is rolled back and rethrown, and afterMove still runs in the finally
                // below with the success set as it stands.
                tx.markRollback();
                throw ex;
            }
        } finally {
            afterMove(apiObject, modelId, dimensionId, oldParents, success);
        }
        return result;
    }

    private void moveChildren(String entityNumber, Long modelId, Long dimensionId, String oldLongNumber, String newLongNumber,
                              int levelDiff, Map<Long, DynamicObject> saveMap) {
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        // The pattern old!% matches children and deeper descendants alike, never the member
        // itself.
        builder.add(new QFilter("longnumber", "like", oldLongNumber + "!%"));
        for (DynamicObject child : BusinessDataServiceHelper.load(entityNumber, FIELDS, builder.toArray())) {
            // A descendant already in saveMap is updated in place, so earlier changes to it are
            // kept rather than overwritten by the fresh copy.
            DynamicObject _child = saveMap.getOrDefault(child.getLong("id"), child);
            // The old long number is cut from the front and the new one put in its place. With A!B
            // moved to A!X!B, child A!B!C becomes A!X!B!C, and its level shifts by levelDiff.
            _child.set("longnumber", newLongNumber + _child.getString("longnumber").substring(oldLongNumber.length()));
            _child.set("level", _child.getInt("level") + levelDiff);
            saveMap.put(_child.getLong("id"), _child);
        }
    }

    private void afterMove(ApiObject apiObject, Long modelId, Long dimensionId, Set<Long> oldParents, Set<String> success) {
        String treeModel = getTreeModelType(apiObject.dimNumber);
        // Old parents that lost children get their leaf flag recomputed by parent id, using the
        // dimension's tree model.
        DimensionServiceHelper.updateIsLeafByParentId(oldParents, modelId, dimensionId, treeModel);
        CubeUtils.updateDimensionVersion(modelId, dimensionId);
        MemberPropCacheService.updateVersion(modelId);
        DimMembPermVerHelper.updateVer4MembChanged(0L, modelId, dimensionId, "afterBatViewMembChanged");
        if (!success.isEmpty()) {
            // Cube members are updated from the model cache for the moved numbers only, before the
            // cached model is removed at the end.
            IModelCacheHelper modelCacheHelper = getModelCache(modelId, true);
            List<Member> members = new ArrayList<>(modelCacheHelper.getMembers(apiObject.dimNumber, success));
            if (modelCacheHelper.getModelobj().isModelByEB()) {
                EbShrekOlapServiceHelper.updateCubeMembers(modelCacheHelper.getModelobj(), apiObject.dimNumber, members);
            } else {
                ShrekOlapServiceHelper.updateCubeMembers(modelCacheHelper.getModelobj(), DatasetServiceHelper.getAllDatasets(modelId),
                        apiObject.dimNumber, members, ShrekConfigServiceHelper.getBgMDConfig());
            }
        }
        ModelCacheContext.removeModel(modelId);
    }

    private String getTreeModelType(String dimNumber) {
        SysDimensionEnum dimEnum = SysDimensionEnum.getEnumByNumberIgnoreCase(dimNumber);
        // Any dimension number that is not a system dimension uses the user-defined member tree.
        if (dimEnum == null) {
            return "epm_userdefinedmembertree";
        }
        return dimEnum.getMemberTreemodel();
    }
}
