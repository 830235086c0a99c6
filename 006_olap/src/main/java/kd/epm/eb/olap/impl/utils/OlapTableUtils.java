/*
 * Finds which of the given members of one dimension hold data in a dataset's cube, optionally only
 * within given versions. Member ids are turned into member numbers through the model cache. Those
 * numbers, plus any version numbers, filter a distinct, non-null read of that one dimension. The
 * numbers that come back are mapped to ids again.
 */
package kd.epm.eb.olap.impl.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BgmdOlapReader;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapReadOption;
import kd.epm.eb.olap.service.AlgoCalcUtils;

/**
 * Helpers over the data stored in a dataset's cube.
 */
public class OlapTableUtils {

    /**
     * The given members of the dimension that hold data in the dataset for the given versions.
     */
    public static Set<Long> filterMemberId(long modelId, long datasetId, Dimension dim, Set<Long> memberIds,
                                           Set<Long> versionMemberIds) {
        // Empty or null input returns an immutable empty set without touching the cache or the
        // cube.
        if (memberIds == null || memberIds.isEmpty()) {
            return Collections.emptySet();
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Ids the cache cannot resolve are dropped here, so they can never be in the result; if
        // two ids share a number, the later one wins.
        Map<String, Long> numberToId = new HashMap<>(memberIds.size());
        for (Long memberId : memberIds) {
            Member member = modelCache.getMember(dim.getNumber(), memberId);
            if (member != null) {
                numberToId.put(member.getNumber(), memberId);
            }
        }
        Map<String, Set<String>> memberInfo = new HashMap<>(2);
        memberInfo.put(dim.getNumber(), new LinkedHashSet<>(numberToId.keySet()));
        // A null or empty version set adds no Version entry to the read filter.
        if (versionMemberIds != null && !versionMemberIds.isEmpty()) {
            Set<String> versions = new LinkedHashSet<>(versionMemberIds.size());
            for (Long versionId : versionMemberIds) {
                Member version = modelCache.getMember(SysDimensionEnum.Version.getNumber(), versionId);
                if (version != null) {
                    versions.add(version.getNumber());
                }
            }
            memberInfo.put(SysDimensionEnum.Version.getNumber(), versions);
        }
        OlapReadOption readOption = new OlapReadOption();
        // Distinct rows with nulls excluded give one row per member of the dimension that has a
        // value.
        readOption.setUseDistinct(true);
        readOption.setExcludeNull(true);
        Set<Long> result = new HashSet<>(16);
        // Only the dimension itself is requested as a column, so each row's first value is that
        // member's number; try-with-resources closes the reader even when reading fails.
        try (BgmdOlapReader reader = BgmdShrekDao.getInstance().read(modelCache.getModelobj(),
                AlgoCalcUtils.getCubeNumber(datasetId), memberInfo, Collections.singletonList(dim.getNumber()), readOption)) {
            while (reader.hasNext()) {
                Object[] row = reader.next();
                if (row == null || row.length == 0 || row[0] == null) {
                    continue;
                }
                // Numbers the cube returns that were not asked for are ignored.
                Long memberId = numberToId.get(row[0].toString());
                if (memberId != null) {
                    result.add(memberId);
                }
            }
        }
        return result;
    }
}
