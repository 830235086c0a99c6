/*
 * Checks read permission on the members of an analysis canvas cell, finds the business rule for
 * that cell, and packs or unpacks canvas property strings for storage. compressData gzips the
 * text, Base64-encodes it and tags it with a prefix, but only when the configuration flag is on.
 * unCompressData reverses only strings that carry that prefix and returns any other string
 * unchanged, so text saved while compression was off still reads back. All methods are static and
 * share only the flag and the prefix.
 */
package kd.epm.eb.business.analysiscanvas;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.util.ConfigurationUtil;
import kd.epm.eb.business.bizrule.RuleFindService;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.ebSpread.util.GZIPUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

import org.apache.commons.collections4.CollectionUtils;

public class AnalysisCanvasUtils {

    /**
     * The flag is read once, when the class loads, and defaults to true when the property is
     * unset.
     */
    private static final boolean ANALYSIS_CANVAS_COMPRESS =
            ConfigurationUtil.getBoolean("epm.eb.formplugin.analysiscanvas.compress", true);

    /**
     * Marks compressed output so that unCompressData can tell it apart from raw text.
     */
    private static final String PREFIX = "base64";

    public static boolean checkPermRead(long modelId, long datasetId, Map<String, String> memberInfo) {

        // 获取有权限的成员编码
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // The business model of the dataset sets the scope of each dimension's permission lookup.
        long bizCtrlRangeId = modelCache.getBusModelByDataSet(datasetId);
        Map<String, Set<String>> permissionMap = Maps.newHashMapWithExpectedSize(16);
        for (String dimNumber : memberInfo.keySet()) {
            Set<String> permMemberNumbers =
                    DimMembPermHelper.getPermMembNumbers(dimNumber, modelId, bizCtrlRangeId, DimMembPermType.READ, true);
            permissionMap.put(dimNumber, permMemberNumbers);
        }

        for (Map.Entry<String, String> entry : memberInfo.entrySet()) {
            String dimNumber = entry.getKey();
            String memNumber = entry.getValue();

            Set<String> permMembNumbers = permissionMap.get(dimNumber);
            // A dimension whose lookup gave no set is not checked.
            if (permMembNumbers == null) {
                continue;
            }

            // The intersection of the single member with the permitted set is empty only when the
            // member lacks permission. For example, member "A" against permitted {"B","C"} gives
            // an empty set and throws, naming the dimension.
            Set<String> hasPermSet =
                    Sets.intersection(Sets.newHashSet(memNumber), permMembNumbers);
            //交集部分数量
            if (CollectionUtils.isEmpty(hasPermSet)) {
                throw new KDBizException(ResManager.loadResFormat("当前用户没有 %1 维度的成员读取权限。", "AnalysisService_21", "epm-eb-business", dimNumber));
            }
        }
        // Reached only when every member passes; a failure throws rather than returning false.
        return true;
    }

    public static RuleDto getCellRule(long modelId, long datasetId, Map<String, Long> viewMap,
                                      Map<String, String> memberInfo) {
        return RuleFindService.getInstance()
                .findRuleByCell(modelId, datasetId, viewMap, memberInfo);
    }

    public static String compressData(String propsData) {
        if (!ANALYSIS_CANVAS_COMPRESS) {
            return propsData;
        }
        byte[] bb;
        try {
            bb = Base64.getEncoder().encode(GZIPUtils.compress(propsData));
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        // Base64 output is ASCII, so decoding it with the default charset keeps it unchanged.
        return PREFIX + new String(bb);
    }

    public static String unCompressData(String item) {
        if (item.startsWith(PREFIX)) {
            // Strips the prefix, then Base64-decodes, gunzips and reads the result as UTF-8.
            byte[] bs = item.substring(PREFIX.length()).getBytes(StandardCharsets.UTF_8);
            return new String(GZIPUtils.uncompress(Base64.getDecoder().decode(bs)), StandardCharsets.UTF_8);
        }
        return item;
    }

}
