/*
 * Finds which business rule writes a report cell and builds a display object for it with the
 * values its members hold. getDatasetId takes the dataset from the cell's Account member.
 * getCellPojoList and createMember then widen a cell to the dataset's full dimension list, using
 * each dimension's none member where the cell has no member. They read values through query, which
 * swaps the thread's OlapContext analysis context for the call and puts the old one back
 * afterwards. leafBoolean, containVirtualMemberBoolean and hasRelationBoolean test whether a rule
 * applies to a cell. createReportShowBizRuleBo builds the left member from the cell itself and one
 * right member per rule item, each through createMember.
 */
package kd.epm.eb.olap.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.pojo.CellPojo;
import kd.epm.eb.common.pojo.OlapPojo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleBo;
import kd.epm.eb.common.rule.showbizrule.ReportShowBizRuleMemberBo;
import kd.epm.eb.common.utils.period.PeriodLeadUtils;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.bizrule.entity.RuleRightItemDto;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.BinaryExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.Parse2RPN;
import kd.epm.eb.olap.service.request.QueryRequest;

/**
 * Finds the business rule behind a report cell and lays the rule out for display: its left
 * member and each right-side member with the values they hold for the cell.
 */
public class ShowBizRuleUtils {

    /**
     * The cells under the given cell that hold data: with leaf members asked for, every member is
     * replaced by its detail members. The query runs in the given analysis context, if any.
     */
    public static List<CellPojo> getCellPojoList(OlapPojo olapPojo, AnalysisContext analysisContext) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(olapPojo.getModelIdLong());
        Map<String, String> cellMembers = olapPojo.getDimensionAndMemberNumberMap();
        // A null dataset comes from a cell without an Account member or with an account the cache
        // does not know; either way no query is made.
        Long datasetId = getDatasetId(modelCache, cellMembers);
        if (datasetId == null) {
            return Collections.emptyList();
        }
        // Gives one view per dimension of the dataset, used below to find the detail members under
        // each view.
        Map<String, Long> viewMap = modelCache.getViewsByDataSet(datasetId);
        // The linked map keeps the dataset's dimension order, so the query request lists
        // dimensions in getDimensionNums order.
        Map<String, Set<String>> memberInfo = new LinkedHashMap<>(cellMembers.size());
        // The loop runs over the dataset's dimensions, not the cell's. Cell members on dimensions
        // outside the dataset are dropped, and dimensions the cell lacks get that dimension's none
        // member.
        for (String dimNumber : modelCache.getDimensionNums(datasetId)) {
            String memberNumber = cellMembers.get(dimNumber);
            if (memberNumber == null) {
                memberNumber = modelCache.getDimension(dimNumber).getNoneNumber();
            }
            Set<String> members = new LinkedHashSet<>();
            // A null leaf flag counts as false, so the cell's own members are used.
            if (Boolean.TRUE.equals(olapPojo.getLeafMemberBoolean())) {
                // For example, a cell at the parent member Entity with leaf members asked for
                // queries the detail members under Entity, such as E1 and E2, instead of Entity.
                for (Member member : modelCache.getMember(dimNumber, viewMap.get(dimNumber), memberNumber,
                        RangeEnum.ALL_DETAIL.getIndex())) {
                    members.add(member.getNumber());
                }
            }
            // This also covers leaf mode when the detail lookup returns nothing, so each dimension
            // always holds at least one member.
            if (members.isEmpty()) {
                members.add(memberNumber);
            }
            memberInfo.put(dimNumber, members);
        }
        List<CellPojo> cellPojos = new ArrayList<>(16);
        // A single query covers every combination of the member sets, so widening two dimensions
        // to 3 and 4 members asks for 12 cells.
        for (BGCell cell : query(new QueryRequest(olapPojo.getModelIdLong(), datasetId, memberInfo), analysisContext)) {
            // Cells without a value are skipped, so the result holds only cells that have data.
            if (cell.getValue() == null) {
                continue;
            }
            CellPojo cellPojo = new CellPojo();
            // The member map is copied into a new linked map, so the CellPojo does not share the
            // BGCell's map.
            cellPojo.setDimensionAndMemberStringMap(new LinkedHashMap<>(cell.getMemberMap()));
            cellPojo.setValueString(cell.getValue().toString());
            cellPojos.add(cellPojo);
        }
        return cellPojos;
    }

    /**
     * Whether every member of the cell is a leaf in the business model's views.
     */
    public static boolean leafBoolean(Map<String, String> cellDimNumberToMemberNumberPair, IModelCacheHelper modelCacheHelper,
                                      Long busModelByDataSet) {
        // Unlike getCellPojoList, views here are looked up by business model, not by dataset.
        Map<String, Long> viewMap = modelCacheHelper.getViewsByBusModel(busModelByDataSet);
        for (Map.Entry<String, String> entry : cellDimNumberToMemberNumberPair.entrySet()) {
            Member member = modelCacheHelper.getMember(entry.getKey(), viewMap.get(entry.getKey()), entry.getValue());
            // Members the cache cannot find are not counted against the cell, so an empty map or a
            // cell of unknown members gives true.
            if (member != null && !member.isLeaf()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether any member of the cell is a virtual member (one that holds a parent's non-detail
     * data).
     */
    public static boolean containVirtualMemberBoolean(Map<String, String> cellDimNumberToMemberNumberPair,
                                                      IModelCacheHelper modelCacheHelper) {
        for (Map.Entry<String, String> entry : cellDimNumberToMemberNumberPair.entrySet()) {
            // This looks members up without a view. Members that are not found do not count, and
            // an empty map gives false.
            Member member = modelCacheHelper.getMember(entry.getKey(), entry.getValue());
            if (member != null && MemberSourceEnum.COSMIC_INVISIBLE.getIndex().equals(member.getSource())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the rule writes the cell: the cell's member lies in the rule's left members on every
     * left dimension, and the cell is a leaf or not as the rule's leaf feature asks.
     */
    public static boolean hasRelationBoolean(Map<String, String> cellDimNumberToMemberNumberPair, Map<String, Set<String>> leftMembers,
                                             boolean cellIsLeaf, kd.bos.algo.olap.LeafFeature leafFeature) {
        // LEAF needs a leaf cell and NOTLEAF a non-leaf cell. Any other feature value, null
        // included, sets no leaf condition.
        if (leafFeature == kd.bos.algo.olap.LeafFeature.LEAF && !cellIsLeaf) {
            return false;
        }
        if (leafFeature == kd.bos.algo.olap.LeafFeature.NOTLEAF && cellIsLeaf) {
            return false;
        }
        // A rule with no left members never matches.
        if (leftMembers == null || leftMembers.isEmpty()) {
            return false;
        }
        // Only the left dimensions are checked. For example, left members {Account:{A1,A2},
        // Entity:{E1}} match the cell {Account:A2, Entity:E1, BudgetPeriod:P1}, but a cell without
        // an Entity member fails.
        for (Map.Entry<String, Set<String>> entry : leftMembers.entrySet()) {
            String memberNumber = cellDimNumberToMemberNumberPair.get(entry.getKey());
            if (memberNumber == null || entry.getValue() == null || !entry.getValue().contains(memberNumber)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The rule as it applies to the cell: the left member is the cell itself, each right member the
     * cell with the item's members (and period offset) in place, each with the value it holds.
     */
    public static ReportShowBizRuleBo createReportShowBizRuleBo(long modelIdLong, Long templateId,
                                                                Map<String, String> cellDimNumberToMemberNumberPair,
                                                                RuleDto ruleDto, AnalysisContext analyContext) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelIdLong);
        ReportShowBizRuleBo ruleBo = new ReportShowBizRuleBo();
        ruleBo.setId(ruleDto.getId());
        ruleBo.setNumber(ruleDto.getNumber());
        ruleBo.setName(ruleDto.getName());
        ruleBo.setFormulaString(ruleDto.getFormulaString());
        ruleBo.setFunction(ruleDto.getFunctions());
        // The main dimension number is set only when the rule names a main dimension that the
        // cache resolves.
        Dimension mainDimension = ruleDto.getMainDimensionId() == null ? null : modelCache.getDimension(ruleDto.getMainDimensionId());
        if (mainDimension != null) {
            ruleBo.setMainDimensionNum(mainDimension.getNumber());
        }

        // The rule's own dataset wins over the cell's account dataset. If both are null,
        // createMember returns a member with no dimensions, an empty name and no values.
        Long leftDatasetId = ruleDto.getDataSetId() != null ? ruleDto.getDataSetId()
                : getDatasetId(modelCache, cellDimNumberToMemberNumberPair);
        // The left member is the cell exactly as given, keyed by the name on the formula's left
        // side.
        ReportShowBizRuleMemberBo left = createMember(modelIdLong, modelCache, getLeftKey(ruleDto), leftDatasetId,
                new HashMap<>(cellDimNumberToMemberNumberPair), analyContext);
        left.setLeft(true);
        ruleBo.setLeftMember(left);

        List<ReportShowBizRuleMemberBo> rightMembers = new ArrayList<>(4);
        if (ruleDto.getRuleRightItemDto() != null) {
            for (RuleRightItemDto item : ruleDto.getRuleRightItemDto()) {
                // Each item starts from a fresh copy of the cell, so one item's substitutions do
                // not leak into the next.
                Map<String, String> memberMap = new HashMap<>(cellDimNumberToMemberNumberPair);
                if (item.getRefMemberMap() != null) {
                    // Only the first member of each referenced set replaces the cell's member, and
                    // null or empty sets leave the cell's member as it is. For example, cell
                    // {Account:A1, Entity:E1} with reference {Account:{A2}} gives {Account:A2,
                    // Entity:E1}.
                    item.getRefMemberMap().forEach((dim, members) -> {
                        if (members != null && !members.isEmpty()) {
                            memberMap.put(dim, members.iterator().next());
                        }
                    });
                }
                // The offset is applied after the references are substituted, so it shifts a
                // period the item fixes. It is skipped when the offset is null or 0 or when there
                // is no BudgetPeriod member.
                Integer offset = item.getPeriodOffset();
                String period = memberMap.get(SysDimensionEnum.BudgetPeriod.getNumber());
                if (offset != null && offset != 0 && period != null) {
                    // For an offset of -1, the BudgetPeriod member is replaced by what
                    // PeriodLeadUtils.get returns for a lead of -1.
                    PeriodLeadUtils.PeriodLead lead = new PeriodLeadUtils.PeriodLead();
                    lead.setLead(offset);
                    memberMap.put(SysDimensionEnum.BudgetPeriod.getNumber(), PeriodLeadUtils.get(period, lead));
                }
                // An item without its own dataset is read from the left member's dataset.
                Long datasetId = item.getDataSetId() != null ? item.getDataSetId() : leftDatasetId;
                ReportShowBizRuleMemberBo right = createMember(modelIdLong, modelCache, item.getMemberKey(), datasetId,
                        memberMap, analyContext);
                right.setDataType(item.getDataType());
                rightMembers.add(right);
            }
        }
        ruleBo.setRightMembers(rightMembers);
        return ruleBo;
    }

    /**
     * Key of the rule's left member: the member on the left of the formula's assignment.
     */
    private static String getLeftKey(RuleDto ruleDto) {
        // A formula of the form "MBR:[formult1] = ..." parses to a binary expression with a member
        // expression on its left, whose name is the key. Any other shape, for example one without
        // an assignment, falls back to the rule number.
        Parse2RPN parse2RPN = new Parse2RPN(ruleDto.getFormulaString());
        parse2RPN.parse();
        IExpress expr = parse2RPN.getExpr();
        if (expr instanceof BinaryExpr && ((BinaryExpr) expr).getLeft() instanceof MdxMemberExpr) {
            return ((MdxMemberExpr) ((BinaryExpr) expr).getLeft()).getName();
        }
        return ruleDto.getNumber();
    }

    private static ReportShowBizRuleMemberBo createMember(long modelId, IModelCacheHelper modelCache, String memberKey,
                                                          Long datasetId, Map<String, String> memberMap,
                                                          AnalysisContext analysisContext) {
        // Builds one rule member fixed at a single member per dataset dimension, with a display
        // name and the values found at that point.
        ReportShowBizRuleMemberBo memberBo = new ReportShowBizRuleMemberBo();
        memberBo.setMemberKey(memberKey);
        memberBo.setDataSetId(datasetId);
        // Every member built here, left or right, is marked traceable.
        memberBo.setCanTraceBack(true);
        // Three maps are built in parallel: a single member per dimension, member sets for the
        // query, and member sets for the display object. Each gets its own sets, so the request
        // and the object share no set.
        Map<String, String> datasetMembers = new LinkedHashMap<>(memberMap.size());
        Map<String, Set<String>> memberInfo = new LinkedHashMap<>(memberMap.size());
        Map<String, Set<String>> dimToMemMap = new LinkedHashMap<>(memberMap.size());
        StringBuilder name = new StringBuilder();
        // With no dataset there are no dimensions, so the name stays empty and no query runs.
        String[] dimensionNums = datasetId == null ? new String[0] : modelCache.getDimensionNums(datasetId);
        for (String dimNumber : dimensionNums) {
            // Dimensions in memberMap that are outside the dataset are ignored, and missing ones
            // get the none member, as in getCellPojoList.
            String memberNumber = memberMap.get(dimNumber);
            if (memberNumber == null) {
                memberNumber = modelCache.getDimension(dimNumber).getNoneNumber();
            }
            datasetMembers.put(dimNumber, memberNumber);
            memberInfo.put(dimNumber, new LinkedHashSet<>(Collections.singleton(memberNumber)));
            dimToMemMap.put(dimNumber, new LinkedHashSet<>(Collections.singleton(memberNumber)));
            // The name joins member names with '.', using the number for members the cache cannot
            // find. For example, E1 named East and an unknown A1 give "East.A1".
            BaseCache member = modelCache.getMember(dimNumber, memberNumber);
            if (name.length() > 0) {
                name.append('.');
            }
            name.append(member == null ? memberNumber : member.getName());
        }
        memberBo.setDimensionNums(dimensionNums);
        memberBo.setDimNumberToMemberNumber(datasetMembers);
        memberBo.setDimToMemMap(dimToMemMap);
        memberBo.setName(name.toString());
        if (datasetId != null) {
            // Every non-null value the query returns is added as a string.
            for (BGCell cell : query(new QueryRequest(modelId, datasetId, memberInfo), analysisContext)) {
                if (cell.getValue() != null) {
                    memberBo.addValue(cell.getValue().toString());
                }
            }
        }
        return memberBo;
    }

    /**
     * The dataset of the cell's account; null when the cell has no known account.
     */
    private static Long getDatasetId(IModelCacheHelper modelCache, Map<String, String> cellMembers) {
        // No Account member means no dataset.
        String accountNumber = cellMembers.get(SysDimensionEnum.Account.getNumber());
        if (accountNumber == null) {
            return null;
        }
        // The account member carries the dataset it belongs to, and an unknown account gives null.
        Member account = modelCache.getMember(SysDimensionEnum.Account.getNumber(), accountNumber);
        return account == null ? null : account.getDatasetId();
    }

    private static List<BGCell> query(QueryRequest request, AnalysisContext analysisContext) {
        // The thread's current context is saved before the swap and put back in finally, even if
        // the query throws. When no context is passed, the current one is used and left alone.
        AnalysisContext origin = OlapContext.getAnalysisContext();
        try {
            if (analysisContext != null) {
                OlapContext.setAnalysisContext(analysisContext);
            }
            return OlapManager.getInstance().queryList(request);
        } finally {
            if (analysisContext != null) {
                if (origin != null) {
                    OlapContext.setAnalysisContext(origin);
                } else {
                    // If none was set before, the context is cleared rather than set back.
                    OlapContext.clearAnalysisContext();
                }
            }
        }
    }
}
