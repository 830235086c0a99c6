/*
 * Renames dimension members through the open API, optionally also their short name. The requested
 * numbers are loaded in one query. Each is checked for existence, write permission, a non-empty
 * name and the metadata length, and accepted objects collect in saveMap. The batch is written in
 * one new transaction. Afterwards the dimension and member-property versions are bumped and the
 * model cache is removed, whether or not the write succeeded. Per-member failures are returned in
 * errors alongside the success numbers.
 */
package kd.epm.eb.service.openapi.impl;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.service.openapi.ApiObject;

import org.jetbrains.annotations.NotNull;

/**
 * 成员名称更新：只改名称（及简称），不改其他属性
 */
public class MemberUpdateNameImpl extends AbstractImpl {

    /**
     * Each call builds a new instance around the caller's LogStats.
     */
    public static MemberUpdateNameImpl get(@NotNull LogStats stats) {
        return new MemberUpdateNameImpl(stats);
    }

    private MemberUpdateNameImpl(@NotNull LogStats stats) {
        super(stats);
    }

    /**
     * destory runs in finally, whether $updateName returns or throws.
     */
    public Map<String, Object> updateName(@NotNull Map<String, Object> params) {
        try {
            return $updateName(params);
        } finally {
            destory();
        }
    }

    /**
     * Required parameter keys handed to verify.
     */
    private static final String[] compelKeys = {"modelNumber", "dimNumber", "members"};

    private Map<String, Object> $updateName(@NotNull Map<String, Object> params) {
        // Type.UPDATE selects the update variant of verification.
        ApiObject apiObject = verify(params, compelKeys, Type.UPDATE, true);

        Map<String, Object> result = new HashMap<>();
        Set<String> success = new HashSet<>();
        Map<String, String> errors = new HashMap<>();
        result.put("success", success);
        result.put("errors", errors);
        // An empty member list returns empty success and errors without loading anything.
        if (apiObject.members == null || apiObject.members.isEmpty()) {
            return result;
        }
        Long modelId = apiObject.model.getLong("id");
        Long dimensionId = apiObject.dimension.getLong("id");
        // When false, simplename is neither loaded nor written, even if a request entry carries
        // one.
        boolean hasSimpleName = hasSimpleName(apiObject);

        Set<String> numbers = Sets.newHashSetWithExpectedSize(apiObject.members.size());
        // Duplicate numbers collapse to one lookup.
        apiObject.members.forEach(m -> numbers.add(StringUtils.toTrimString(m.get("number"))));
        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        builder.add("number", "in", numbers);
        // Only the fields written below are loaded, e.g.
        // id,number,name,modifier,modifytime,simplename when short names apply.
        String fields = "id,number,name,modifier,modifytime" + (hasSimpleName ? ",simplename" : "");
        Map<String, DynamicObject> memberMap = Maps.newHashMapWithExpectedSize(numbers.size());
        for (DynamicObject obj : BusinessDataServiceHelper.load(apiObject.getMemberModel(), fields, builder.toArray())) {
            memberMap.put(obj.getString("number"), obj);
        }

        Long userId = UserUtils.getUserId();
        Map<String, DynamicObject> saveMap = new HashMap<>();
        // Each entry is handled in its own try. A KDBizException is stored under the number and
        // the loop continues.
        for (Map<String, Object> _member : apiObject.members) {
            String number = StringUtils.toTrimString(_member.get("number"));
            try {
                DynamicObject member = memberMap.get(number);
                if (member == null) {
                    throw new KDBizException(ResManager.loadResFormat("维度成员编码%1不存在", "CommonApi_19", "epm-eb-mservice", number));
                }
                // Permission is checked before any field is set.
                if (!verifyPermission(userId, modelId, apiObject.busModelId, apiObject.dimNumber, number, DimMembPermType.WRITE)) {
                    throw new KDBizException(ResManager.loadResFormat("用户(%1)没有更新维度成员(%2)的写入权限", "CommonApi_39", "epm-eb-mservice", UserUtils.getUserName(), number));
                }
                String name = StringUtils.toTrimString(_member.get("name"));
                // The trimmed name must be non-empty, so a name made only of blanks fails here.
                if (StringUtils.isEmpty(name)) {
                    throw new KDBizException(ResManager.loadResFormat("维度成员(%1)的名称不能为空", "MemberUpdateNameImpl_0", "epm-eb-mservice", number));
                }
                // Length is checked against the member entity's metadata, which getDt loads once
                // per call.
                if (!verifyMetaLength(apiObject.getDt(), "name", name)) {
                    throw new KDBizException(ResManager.loadResFormat("维度成员(%1)的名称长度大于元数据定义长度", "CommonApi_41", "epm-eb-mservice", number));
                }
                // name is set before the short name is checked. If the short name is too long the
                // object is not added to saveMap, so the new name is not saved either.
                member.set("name", name);
                String simpleName = StringUtils.toTrimString(_member.get("simplename"));
                // An empty short name keeps the stored value instead of clearing it.
                if (hasSimpleName && StringUtils.isNotEmpty(simpleName)) {
                    if (!verifyMetaLength(apiObject.getDt(), "simplename", simpleName)) {
                        throw new KDBizException(ResManager.loadResFormat("维度成员(%1)的简称长度大于元数据定义长度", "CommonApi_42", "epm-eb-mservice", number));
                    }
                    member.set("simplename", simpleName);
                }
                member.set("modifier", userId);
                member.set("modifytime", apiObject.getTime());
                // Keyed by number, so a repeated number edits the same object and the last name
                // given is the one saved.
                saveMap.put(number, member);
                success.add(number);
            } catch (KDBizException ex) {
                errors.put(number, ex.getMessage());
            }
        }
        // With no accepted member, the call returns without a transaction or a version bump.
        if (saveMap.isEmpty()) {
            return result;
        }
        // Own transaction: a failure is logged, marked for rollback and rethrown.
        try (TXHandle tx = TX.requiresNew("MemberUpdateNameApi")) {
            try {
                SaveServiceHelper.update(saveMap.values().toArray(new DynamicObject[0]));
            } catch (Exception ex) {
                log.error("MemberUpdateNameApi-error:", ex);
                tx.markRollback();
                throw ex;
            }
        } finally {
            // Runs in finally, so versions change and the cache is dropped even after a failed
            // update. Unlike MemberMoveImpl, no cube member push is made here.
            CubeUtils.updateDimensionVersion(modelId, dimensionId);
            ModelCacheContext.removeModel(modelId);
            MemberPropCacheService.updateVersion(modelId);
        }
        return result;
    }
}
