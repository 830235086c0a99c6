/*
 * Answers, against the business rules cached for a dataset's business model, which rules apply to
 * a given cell or scope. The three public query methods share one pattern: each resolves the
 * business model through the model cache, loads its rule list from RuleCacheService, drops rules
 * whose leaf feature does not fit, and matches each rule's left-side members against the cell or
 * scope. checkCellDetailHasRule uses this class's own checkRelate on the leaf members of the cell.
 * It also uses RuleRelationService.checkRelate on non-leaf members expanded to their details. The
 * other two queries use only RuleRelationService.checkRelate.
 */
package kd.epm.eb.business.bizrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;

public class RuleFindService {

    private static final Log log = LogFactory.getLog(RuleRelationService.class);

    /**
     * The JVM initializes this holder class only on the first getInstance call, so the single
     * instance is created lazily and exactly once.
     */
    private static class InnerClass {
        private static RuleFindService instance = new RuleFindService();
    }

    public static RuleFindService getInstance() {
        return InnerClass.instance;
    }

    private RuleFindService() {
    }

    /**
     * 单元格判断是否有规则（单个单元格）
     * @param modelId
     * @param datasetId
     * @param cell
     * @return
     */
    public boolean checkCellDetailHasRule(long modelId, Long datasetId, Map<String, String> cell) {
        // Every dimension of the dataset must have a member in the cell, otherwise a
        // KDBizException is thrown before any rule is read.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long busModelId = modelCache.getBusModelByDataSet(datasetId);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(datasetId);

        Map<String, Member> detailMembers = Maps.newHashMap();
        Map<String, Member> noDetailMembers = Maps.newHashMap();
        for (Dimension dimension : dimensionList) {
            String dimNum = dimension.getNumber();
            String membNum = cell.get(dimNum);
            if (StringUtils.isEmpty(membNum)) {
                throw new KDBizException("RuleFilterService.checkCellHasRule Error," + dimNum + " not found.cell:"
                        + cell);
            }
            Member member = dimension.getMember(viewMap.get(dimNum), membNum);

            if (member == null) {
                // 可能是参数，也可能是传错了，以全明细级处理，不影响规则判断
            } else if (member.isLeaf()) {
                detailMembers.put(dimNum, member);
            } else {
                noDetailMembers.put(dimNum, member);
            }
        }

        List<RuleDto> allRules = RuleCacheService.getInstance().listRuleFromLocalCache(busModelId).getRuleDtoList();

        if (allRules == null || allRules.isEmpty()) {
            return false;
        }
        // 业务模型和规则模型是统一的，所有条件为
        // 1、规则左侧维度在明细信息的维度中
        // 2、规则左侧存在，且左侧的值的范围包含了明细值
        List<RuleDto> firstFilterRules = allRules.stream().filter(rule -> {
            if (rule == null) {
                return false;
            }
            if (!busModelId.equals(rule.getBizCtrlRangeId())) {
                return false;
            }
            if (rule.getLeafFeature() == LeafFeature.NOTLEAF) {
                return false;
            }
            return true;
        }).collect(Collectors.toList());

        // This pass checks only the leaf dimensions. For a cell with Account=A1 as a leaf and
        // Entity=E as a non-leaf, a rule whose left side is {Account:[A1,A2]} passes here, because
        // Entity is not looked at until the expansion below.
        List<RuleDto> secondFilterRules = Lists.newLinkedList();
        for (RuleDto rule : firstFilterRules) {
            // 全明细规则一定是明细规则，因此这里只用考虑规则明细dimension的值是否存在
            boolean relate = checkRelate(detailMembers, rule.getLeftMembers());
            if (relate) {
                secondFilterRules.add(rule);
            }
        }
        // 左侧明细规则，直接判断有无即可
        if (noDetailMembers.isEmpty()) {
            return !secondFilterRules.isEmpty();
        }
        if (secondFilterRules.isEmpty()) {
            return false;
        }
        // 对非明细单元格转为下级明细单元格，在判断是否被规则控制：1、规则左侧存在此维度，则此维度下，单元格相关的明细值是否在规则左侧；2、左侧不存在此维度，则此维度下单元格包含所有明细值
        // 左侧所有成员，无论有无交集，如果被判断是命中了明细规则，则返回是否被控制
        Map<String, Set<String>> noDetailToDetailMap = Maps.newHashMapWithExpectedSize(noDetailMembers.size());
        for (Map.Entry<String, Member> entry : noDetailMembers.entrySet()) {
            String dimNum = entry.getKey();
            Member noDetailMember = entry.getValue();

            // Each non-leaf member is replaced by the numbers of all its detail descendants in the
            // dataset's view. For example, E becomes the set of its leaf entities.
            List<Member> detailMemberList = modelCache
                .getMember(dimNum, viewMap.get(dimNum), noDetailMember.getNumber(), RangeEnum.ALL_DETAIL.getIndex());
            Set<String> members = detailMemberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            noDetailToDetailMap.put(dimNum, members);
        }
        // Returns true on the first surviving rule that relates to the expanded scope, so rule
        // order only affects how soon the loop stops.
        for (RuleDto rule : secondFilterRules) {
            boolean relate = RuleRelationService.getInstance().checkRelate(noDetailToDetailMap, rule.getLeftMembers());
            if (relate) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks each dimension of the data scope one at a time. A dimension the rule does not list
     * places no limit. A listed dimension must contain the data member's number. An empty data
     * scope therefore always relates.
     */
    public boolean checkRelate(Map<String, Member> dataScope, Map<String, Set<String>> ruleScope) {
        for (Map.Entry<String, Member> entry : dataScope.entrySet()) {
            String dimNumber = entry.getKey();
            Member dataMember = entry.getValue();
            Set<String> ruleMembers = ruleScope.get(dimNumber);
            // For example, data {Account:A3} against a rule {Account:[A1,A2]} returns false.
            // Against a rule with no Account entry it returns true.
            if (ruleMembers != null && !ruleMembers.contains(dataMember.getNumber())) {
                return false;
            }
        }
        return true;
    }

    /**
     * 根据scope条件，查询非最末级规则。
     * scope为未明细成员全明细的情况，未非明细成员全层级的情况
     * @param modelId
     * @param datasetId
     * @param queryScope
     * @return
     */
    public List<RuleDto> findNotLeafRuleByScope(long modelId, long datasetId, Map<String,Set<String>> queryScope){
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long busModelId = modelCache.getBusModelByDataSet(datasetId);

        List<RuleDto> ruleDtos = RuleCacheService.getInstance()
                .listRuleFromLocalCache(busModelId).getRuleDtoList();

        // Keeps every rule whose new leaf feature is anything other than LEAF, including NOTLEAF
        // and any other value.
        ruleDtos = ruleDtos.stream()
                .filter(ruleDto -> ruleDto.getNewLeafFeature() != kd.epm.eb.olap.service.LeafFeature.LEAF)
                .collect(Collectors.toList());

        // The result keeps the cache order and is an empty list when nothing relates.
        List<RuleDto> relateRuleDtos = Lists.newLinkedList();
        for (RuleDto ruleDto : ruleDtos) {
            boolean relate = RuleRelationService.getInstance()
                    .checkRelate(queryScope, ruleDto.getLeftMembers());
            if (relate) {
                relateRuleDtos.add(ruleDto);
            }
        }
        return relateRuleDtos;
    }

    /**
     * 根据单元格匹配一个符合的规则
     * @param modelId
     * @param datasetId
     * @param viewMap
     * @param cell
     * @return
     */
    public RuleDto findRuleByCell(long modelId, long datasetId, Map<String, Long> viewMap, Map<String, String> cell) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long busModelId = modelCache.getBusModelByDataSet(datasetId);
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        // A null viewMap falls back to the views configured for the dataset.
        if (viewMap == null) {
            viewMap = modelCache.getViewsByDataSet(datasetId);
        }

        // One resolved non-leaf member makes the whole cell non-leaf. Members that cannot be
        // resolved leave the flag unchanged.
        boolean isLeaf = true;
        for (Dimension dimension : dimensionList) {
            String dimNum = dimension.getNumber();
            String membNum = cell.get(dimNum);
            if (StringUtils.isEmpty(membNum)) {
                throw new KDBizException("RuleFilterService.checkCellHasRule Error," + dimNum + " not found.cell:"
                        + cell);
            }
            Member member = dimension.getMember(viewMap.get(dimNum), membNum);

            if (member != null && !member.isLeaf()) {
                isLeaf = false;
                break;
            }
        }

        // Each cell entry becomes a one-member set, including keys that are not dataset
        // dimensions, so it fits the set-based checkRelate.
        HashMap<String, Set<String>> cellScope = Maps.newHashMapWithExpectedSize(cell.size());
        cell.forEach((k,v) -> cellScope.put(k, Sets.newHashSet(v)));

        List<RuleDto> allRules = RuleCacheService.getInstance().listRuleFromLocalCache(busModelId).getRuleDtoList();
        if (allRules == null || allRules.isEmpty()) {
            return null;
        }

        // 跳过明细属性与单元格不匹配的规则
        for (RuleDto ruleDto : allRules) {
            // A leaf cell skips NOTLEAF rules, and a non-leaf cell skips LEAF rules. Rules with
            // any other feature value are tried for both kinds of cell.
            if ((isLeaf && ruleDto.getNewLeafFeature() == kd.epm.eb.olap.service.LeafFeature.NOTLEAF)
                    || (!isLeaf && ruleDto.getNewLeafFeature() == kd.epm.eb.olap.service.LeafFeature.LEAF)) {
                continue;
            }
            boolean relate = RuleRelationService.getInstance()
                    .checkRelate(cellScope, ruleDto.getLeftMembers());
            if (relate) {
                // The first matching rule in cache order wins. Later rules that also match are
                // never looked at.
                return ruleDto;
            }
        }

        // Null means no rule fits, as it does when the model has no cached rules.
        return null;
    }

}
