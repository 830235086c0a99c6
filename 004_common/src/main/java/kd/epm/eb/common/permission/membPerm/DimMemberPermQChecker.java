/*
 * Batch checker that reports, for each user in the loaded records, the permission value found on a
 * member group, passing results to a consumer instead of returning a yes or no. It never reads the
 * permission cache: multi-dimension records come from the map handed in through setAllRowRecords,
 * which must be set before init, and single-dimension records are never loaded. During matching
 * the first single dimension becomes a one-dimension group keyed the same way as the records map,
 * so its records flow through the group path. checkGroupAll then stamps each result with the
 * member group and dimension key.
 */
package kd.epm.eb.common.permission.membPerm;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.perm.PermCheckResult;
import kd.epm.eb.common.cache.impl.perm.PermMemberItem;
import kd.epm.eb.common.cache.impl.perm.PermValObj;
import kd.epm.eb.common.cache.impl.perm.RowRecord;
import kd.epm.eb.common.cache.impl.perm.SinglePermInfo;
import kd.epm.eb.common.permission.DimMembPermUtil;
import kd.epm.eb.common.permission.enums.PermGroupEnum;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.pojo.BasedataPojo;

/**
 * @Description 维度成员权限校验
 */
public class DimMemberPermQChecker extends DimMemberPermChecker {
    /**
     * Row records keyed by the dimension short-number string, then by user id; supplied by the
     * caller.
     */
    private Map<String/*vSN*/, Map<Long/*userId*/, List<RowRecord>>> allRowRecords;

    /**
     * Does nothing when the user has full permission or nothing matched. The single-dimension path
     * checks only the first dimension in the set, reusing one PermValObj that is reset after each
     * user, and reports only values above zero. If that dimension has no loaded records, the
     * method returns before the group path too. Each group result gets the member group and the
     * group's short-number key before it is passed on.
     */
    public void checkGroupAll(Map<String, MemberItem> memberGroup, /*checkResult*/Consumer<PermCheckResult> checkResultConsumer) {
        List<PermDimGroup> matchDimGroup = getMatchDimGroup();
        Set<String> matchSingleDim = getMatchSingleDim();
        if (hasAllPerm() || matchSingleDim == null && matchDimGroup == null) {
            return;
        }
        Map<String, PermMemberItem> memberGroupItem = toMemberItem(memberGroup);

        if (matchSingleDim != null && matchSingleDim.size() > 0) {
            String dimNum = matchSingleDim.iterator().next();
            Map<Long/*userId*/, List<SinglePermInfo>/*v-permType-v*/> singleDimUPermInfos = getSingleDimMemberUPermInfo().get(dimNum);
            if (singleDimUPermInfos == null) {
                return;
            }
            PermValObj permValObj = new PermValObj(getPermTypes());
            String dimShortNumStr = DimMembPermUtil.getDimShortNumsStr(getModelCacheHelper(), Collections.singletonList(dimNum), false);
            for (Map.Entry<Long/*userId*/, List<SinglePermInfo>/*v-permType-v*/> entry : singleDimUPermInfos.entrySet()) {
                List<SinglePermInfo> permInfo = entry.getValue();
                checkSingleDimPerm(permInfo, memberGroupItem.get(dimNum), permValObj);
                if (permValObj.getPermVal() > 0) {
                    PermCheckResult checkResult = new PermCheckResult(permValObj.getPermVal(), entry.getKey(), memberGroup);
                    checkResult.setDimShortNumStr(dimShortNumStr);
                    checkResultConsumer.accept(checkResult);
                }
                permValObj.init();
            }
        }
        if (matchDimGroup != null) {
            matchDimGroup.forEach(permDimGroup -> {
                String dimShortNumStr = permDimGroup.getDimShortNumStr();
                checkDimGroupPerm(permDimGroup, memberGroupItem, memberGroup, checkResult -> {
                    checkResult.setMemberGroup(memberGroup);
                    checkResult.setDimShortNumStr(dimShortNumStr);
                    checkResultConsumer.accept(checkResult);
                    return false;
                });
            });
        }
    }

    /**
     * Takes the first matched single dimension, empties the set so checkGroupAll skips its single
     * path, and adds a group for that dimension with id, name and short-number key from the
     * dimension cache. The key is built with the same getDimShortNumsStr call as in
     * loadMultiDimRecord, so the lookup finds that dimension's records.
     */
    @Override
    protected void initMatchDimInfo(PermGroupEnum permGroup, Long modelId, Set<String> permCtrlDimNums) {
        super.initMatchDimInfo(permGroup, modelId, permCtrlDimNums);
        Set<String> matchSingleDim = getMatchSingleDim();
        if (matchSingleDim != null && matchSingleDim.size() > 0) {
            String dimNum = matchSingleDim.iterator().next();
            matchSingleDim.clear();
            IModelCacheHelper modelCacheHelper = getModelCacheHelper();
            Dimension dimension = modelCacheHelper.getDimension(dimNum);
            PermDimGroup dimGroup = new PermDimGroup();
            dimGroup.setId(dimension.getId());
            dimGroup.setName(dimension.getName());
            dimGroup.setDimGroup(Collections.singletonList(new BasedataPojo(dimension.getId(), dimension.getName(), dimension.getNumber())));
            dimGroup.setDimShortNumStr(DimMembPermUtil.getDimShortNumsStr(getModelCacheHelper(), Collections.singletonList(dimNum), false));
            List<PermDimGroup> matchDimGroup = getMatchDimGroup();
            if (matchDimGroup == null) {
                matchDimGroup = new LinkedList<>();
            }
            matchDimGroup.add(dimGroup);
            setMatchDimGroup(matchDimGroup);
        }
    }

    /**
     * Looks the group's records up in allRowRecords by its short-number key; returns null, leaving
     * the group out, when no map was set or the key is absent.
     */
    @Override
    protected Map<Long, List<RowRecord>> loadMultiDimRecord(PermDimGroup dimGroup, Long modelId, List<String> dimGroupNums) {
        Map<String, Map<Long, List<RowRecord>>> allPermRowRecord = getAllRowRecords();
        if (allPermRowRecord != null) {
            return allPermRowRecord.get(DimMembPermUtil.getDimShortNumsStr(getModelCacheHelper(), dimGroupNums, false));
        }
        return null;
    }

    /**
     * Returning null keeps every dimension out of the single-dimension map, which stays empty
     * after init.
     */
    @Override
    protected Map<Long, List<SinglePermInfo>> loadSingleDimRecord(Long modelId, String dimNum) {
        return null;
    }

    /**
     * Turns off the cache path in the base handler; both loaders are overridden here and never
     * consult it.
     */
    @Override
    public boolean canLoadFromCache() {
        return false;
    }

    public Map<String, Map<Long, List<RowRecord>>> getAllRowRecords() {
        return allRowRecords;
    }

    public void setAllRowRecords(Map<String, Map<Long, List<RowRecord>>> allRowRecords) {
        this.allRowRecords = allRowRecords;
    }
}
