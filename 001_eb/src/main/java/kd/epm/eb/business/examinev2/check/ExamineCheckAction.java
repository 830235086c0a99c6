/*
 * Runs a set of cross-check formulas against the budget cube data under one or more report check
 * ranges, and collects failing coordinates into one ExamineCheckReport. For each formula and each
 * range, the public doExamineCheck first marks which formula items touch the range. It then
 * derives an iteration scope per dimension, adds the formula's referenced members to build a Cube,
 * queries OLAP data into a DataReader, and evaluates the formula at every iterated coordinate.
 * Results from several ranges for the same formula are merged by combine, sorted and trimmed. The
 * model, dataset, ranges and formulas must all be set through the setters before the run; the
 * fields mainRow and currentStats are per-run scratch state shared by the helper methods.
 */
package kd.epm.eb.business.examinev2.check;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.bizrule.RuleFindService;
import kd.epm.eb.business.examinev2.domain.ExamineBo;
import kd.epm.eb.business.examinev2.domain.ExamineDataQuery;
import kd.epm.eb.business.expr.Coordy;
import kd.epm.eb.business.expr.Cube;
import kd.epm.eb.business.expr.CubeIterator;
import kd.epm.eb.business.expr.DataReader;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalcFactory;
import kd.epm.eb.business.expr.expr.AbsoluteCompareExpr;
import kd.epm.eb.business.expr.expr.BinaryExpr;
import kd.epm.eb.business.expr.expr.ConditionExpr;
import kd.epm.eb.business.expr.expr.FunctionExpr;
import kd.epm.eb.business.expr.expr.MemberExpr;
import kd.epm.eb.business.expr.expr.MemberGroupExpr;
import kd.epm.eb.business.expr.expr.NumberExpr;
import kd.epm.eb.business.expr.expr.RelativeCompareExpr;
import kd.epm.eb.business.expr.expr.StringExpr;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ExamineCheckTypeEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.TriggerEventEnum;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReport;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultForExamine;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultItem;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultRow;
import kd.epm.eb.common.examine.domain.report.ExamineCheckResultRowNew;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.enums.ExamineInfoTypeEnum;
import kd.epm.eb.common.examine.enums.ExamineRowCheckResultEnum;
import kd.epm.eb.common.examine.request.CheckRange;
import kd.epm.eb.common.examine.request.ReportRelation;
import kd.epm.eb.common.log.Stats;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.DateExpr;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.collections4.CollectionUtils;

public class ExamineCheckAction {

    private static final Log log = LogFactory.getLog(ExamineCheckAction.class);

    /**
     * Read from JVM system properties, falling back to the given defaults when the property is
     * unset or not a number. The row cap and the sampling size are passed to
     * ExamineReportRowCutHandler, which trims each formula's result list.
     */
    private static final Long MAX_VALUE_RANGE = Long.getLong("epm_examine_max_range", 1000000L);
    private static final Integer REPORT_MAX_ROW = Integer.getInteger("epm_examine_report_max_row", 10000);
    private static final Integer SAMPLING_ROW_SIZE = Integer.getInteger("epm_examine_report_sampling_row", 50);

    /**
     * Setting this also loads modelCache and, once datasetId is known too, refreshes
     * mainDatasetDims.
     */
    private Long modelId;

    private IModelCacheHelper modelCache;

    private Long datasetId;

    /**
     * Dimension numbers of the main dataset. genOlapQueryInfo uses them to decide which scopes and
     * item members go into the main dataset query.
     */
    private Set<String> mainDatasetDims;

    private Long templateId;

    private Long reportProcessId;

    /**
     * Copied unchanged into the report together with processTypeEnum, executorId, templateId and
     * reportProcessId.
     */
    private TriggerEventEnum targetEvent;
    private ProcessTypeEnum processTypeEnum;

    private Long executorId;

    /**
     * 每个 item 为报表区域单元格的一个单元范围，每个范围分别校验后合并结果
     */
    private List<CheckRange> checkRangeList;

    private List<ExamineBo> examineBoList;

    /**
     * Handed to every Evaluator so that the expressions can resolve template ids while they are
     * evaluated.
     */
    private Map<Long, String> templateIdToNumMap;

    /**
     * Statistics for the whole run, logged once at the end of the public doExamineCheck.
     */
    private Stats mainStats;

    /**
     * Replaced for each formula/range pair before bindRelateItem runs; calcItrScope appends to it,
     * so it must be set before that call.
     */
    private Stats currentStats;

    /**
     * 是否按笛卡尔积相交模式校验
     */
    private Boolean isCartesian = false;

    /**
     * Only the run-wide statistics are created here; every other field has to come from the
     * setters.
     */
    public ExamineCheckAction() {
        this.mainStats = new Stats("doExamineCheck");
    }

    /**
     * Builds the report in this order: it copies the context fields, loops over each formula and
     * then each check range, and merges the per-range results. It then sorts each formula's items
     * and trims them to the row cap. A formula whose ranges all returned null from calcItrScope
     * adds no entry to the report. Precondition: checkRangeList and examineBoList are non-null,
     * because checkRangeList.size() is read right away.
     */
    public ExamineCheckReport doExamineCheck() {
        ExamineCheckReport examineCheckReport = new ExamineCheckReport();

        examineCheckReport.setModelId(this.modelId);
        examineCheckReport.setDatasetId(this.datasetId);
        examineCheckReport.setTargetEvent(this.targetEvent);
        examineCheckReport.setProcessTypeEnum(this.processTypeEnum);
        examineCheckReport.setExecutorId(this.executorId);
        examineCheckReport.setTemplateId(templateId);
        examineCheckReport.setReportProcessId(reportProcessId);

        examineCheckReport.setCheckRangeList(this.checkRangeList);

        mainStats.appendMessage("templateId:" + templateId + "reportProcessId:" + reportProcessId + "checkRangeSize:" + this.checkRangeList.size());
        for (CheckRange checkRange : checkRangeList){
            mainStats.appendMessage(checkRange.toLogString());
        }

        // Starting status of the report; the per-formula statuses are attached below through
        // addExamineCheckResultForExamine.
        examineCheckReport.setExamineCheckResultEnum(ExamineCheckResultEnum.NoExamine);

        // One handler is shared by every formula in this run, and each merged result passes
        // through it once.
        ExamineReportRowCutHandler rowCutHandler = new ExamineReportRowCutHandler(REPORT_MAX_ROW, SAMPLING_ROW_SIZE);
        for (ExamineBo examineBo : examineBoList) {

            mainStats.createLinearStatItem("do examine:" + examineBo.getExamineDto().getNumber());
            // Holds the merged result across this formula's check ranges; it stays null until the
            // first range yields a result.
            ExamineCheckResultForExamine examineCheckResultForExamine = null;
            for (CheckRange checkRange : checkRangeList) {
                currentStats = new Stats("examine:" + examineBo.getExamineDto().getNumber() +",checkRange:"+checkRange.getSeq());
                currentStats.createLinearStatItem("bindRelateItem");
                // 给examineItem绑定相交属性
                bindRelateItem(checkRange, examineBo);
                // A null scope means either that no formula item touches the range, or that some
                // dimension's report range and formula scope do not intersect. Either way this
                // range is skipped and contributes nothing.
                Map<String, Set<String>> iterateScope = calcItrScope(checkRange, examineBo);
                if (iterateScope == null) {
                    currentStats.appendMessage("no bind cell");
                    log.info(currentStats.toString("budget-examine-check:"));
                    continue;
                }

                Stats.StatItem createCube = currentStats.createLinearStatItem("createCube");
                // The order matters: cubeMembers and the query list are built from the full
                // iteration scope. Only after that does createCube strip the fixed dimensions out
                // of both maps.
                Map<String, Set<String>> cubeMembers = calcCubeMembers(iterateScope, examineBo);
                List<ExamineDataQuery> examineDataQueryList = genOlapQueryInfo(iterateScope, examineBo);

                List<FixMember> fixMemberList = createFixMembers(cubeMembers, examineBo);
                Cube cube = createCube(cubeMembers, iterateScope, fixMemberList);
                // Keys come from the cubeMembers map, so they are unique and toMap cannot hit a
                // duplicate key here.
                Map<String, String> fixMemberMap = fixMemberList.stream()
                        .collect(Collectors.toMap(FixMember::getDimNumber, FixMember::getMemberNumber));
                cube.setFixMemberMap(fixMemberMap);

                // 给报表区域加上关联维度关系
                if (checkRange.getRelationList() == null) {
                    cube.setRelationMap(null);
                } else {
                    // Groups the member tuples of each relation under its dimension-number array.
                    // The key is the String[] object itself, so relations group by array identity,
                    // not by array contents. Each tuple is joined with ":", for example
                    // {"E1","A1"} becomes "E1:A1".
                    Map<Object, Set<String>> map = new HashMap<>(16);
                    for (ReportRelation reportRelation : checkRange.getRelationList()) {
                        Set<String> memNums = map.computeIfAbsent(reportRelation.getDimNumbers(),x->new HashSet<>(16));
                        memNums.addAll(reportRelation.getMemberRelationList().stream().map(x-> StringUtils.join(x,":")).collect(Collectors.toSet()));
                    }
                    cube.setRelationMap(map);
                }

                createCube.append(cube.toString());

                // The Cartesian flag is set before calcSize, so the size that goes into the log
                // reflects the chosen mode.
                cube.setCartesian(isCartesian);
                cube.calcSize();
                currentStats.appendMessage("cubeSize:"+cube.calcSize()+",itrSize:"+cube.itrSize());

                Stats.StatItem queryData = currentStats.createLinearStatItem("queryData");
                DataReader dataReader = createDataReader(cube, examineDataQueryList);
                queryData.append("cellSize:"+dataReader.size());
                currentStats.createLinearStatItem("doCheck");

                // The first range's result is taken as is; each later range is folded into it
                // through combine, which may hand back either object.
                ExamineCheckResultForExamine examineResult = doExamineCheck(examineBo, dataReader, cube);
                if (examineCheckResultForExamine == null) {
                    examineCheckResultForExamine = examineResult;
                } else {
                    currentStats.createLinearStatItem("combineBefore");
                    examineCheckResultForExamine = this.combine(examineBo, examineCheckResultForExamine, examineResult);
                }
                log.info(currentStats.toString("budget-examine-check:"));
            }
            if (examineCheckResultForExamine != null) {
                // Sorts in descending order of the main row's check-result index; the negated
                // compare reverses the natural order. Stream sorting is stable, so items with
                // equal indexes keep their evaluation order.
                List<ExamineCheckResultItem> sortedItem = examineCheckResultForExamine.getExamineCheckResultItemList()
                        .stream()
                        .sorted((a, b) -> {
                            int aIndex = a.getMainRow().getCheckResult().getIndex();
                            int bIndex = b.getMainRow().getCheckResult().getIndex();
                            return -Integer.compare(aIndex, bIndex);
                        })
                        .collect(Collectors.toList());
                examineCheckResultForExamine.setExamineCheckResultItemList(sortedItem);
                rowCutHandler.handler(examineCheckResultForExamine);
                examineCheckReport.addExamineCheckResultForExamine(examineCheckResultForExamine);
            }
        }
        log.info(mainStats.toString("budget-examine-check:"));
        return examineCheckReport;
    }

    /**
     * 合并同一个公式在两个校验范围下的结果。
     * 相同成员和差异维度一致时直接合并明细；
     * 否则按公式所用维度重新计算差异维度，并重组两边明细的遍历成员
     */
    private ExamineCheckResultForExamine combine(ExamineBo examineBo, ExamineCheckResultForExamine examineCheckResult1,
            ExamineCheckResultForExamine examineCheckResult2) {
        // Both results are changed in place. Result 1's item list and its sameMembers are updated,
        // and result 2's items are rewritten and then appended to result 1.
        Map<String, String> sameMembers1 = examineCheckResult1.getSameMembers();
        Map<String, String> sameMembers2 = examineCheckResult2.getSameMembers();
        // Sets.difference is one-directional: it holds only the dimensions that are in result 1's
        // diff list but absent from result 2's.
        Set<String> difference = Sets.difference(Sets.newHashSet(examineCheckResult1.getDiffDimensions()),
                Sets.newHashSet(examineCheckResult2.getDiffDimensions()));
        List<ExamineCheckResultItem> examineCheckResultItemList1 = examineCheckResult1.getExamineCheckResultItemList();
        List<ExamineCheckResultItem> examineCheckResultItemList2 = examineCheckResult2.getExamineCheckResultItemList();
        // If either side found no failures, the other side is returned unchanged, together with
        // its own status and its own dimension layout.
        if (examineCheckResultItemList1.isEmpty()) {
            return examineCheckResult2;
        } else if (examineCheckResultItemList2.isEmpty()) {
            return examineCheckResult1;
        }
        if (sameMembers1.equals(sameMembers2) && difference.isEmpty()) { // 相同成员与差异维度一致
            examineCheckResultItemList1.addAll(examineCheckResultItemList2);
        } else { // diffDimensions可能不一致
            // A used dimension stays fixed only when both sides pin it to the same member; every
            // other used dimension becomes iterated. Example: sameMembers1 {Year=FY1, Entity=E1},
            // sameMembers2 {Year=FY1, Entity=E2}, used dimensions {Year, Entity, Account}. Year is
            // skipped; Entity differs and becomes diff; Account is pinned on neither side and
            // becomes diff. The order follows the iteration order of getUsedDimNumbers, and both
            // rebuilds below use that same list.
            List<String> diffDimNumbers = new ArrayList<>(16);
            for (String dimNumber : examineBo.getUsedDimNumbers()) {
                String member1 = sameMembers1.get(dimNumber);
                String member2 = sameMembers2.get(dimNumber);
                if (member1 != null && member1.equals(member2)) {
                    continue;
                }
                diffDimNumbers.add(dimNumber);
            }
            // Each side is rebuilt against its own sameMembers and its old diffDimensions, so that
            // both item lists share the new column layout before they are appended.
            rebuildExamineCheckResultItemList(sameMembers1, examineCheckResult1.getDiffDimensions(),
                    examineCheckResultItemList1, diffDimNumbers);
            rebuildExamineCheckResultItemList(sameMembers2, examineCheckResult2.getDiffDimensions(),
                    examineCheckResultItemList2, diffDimNumbers);
            examineCheckResult1.setDiffDimensions(diffDimNumbers);
            examineCheckResultItemList1.addAll(examineCheckResultItemList2);
            // 差异维度的成员已放入itemList，从相同成员中移除
            for (String diffDimNumber : diffDimNumbers) {
                sameMembers1.remove(diffDimNumber);
            }
        }
        // When ExamineCheckResultEnum.worse reports on this pair, result 1 takes over result 2's
        // status; otherwise result 1 keeps its own status.
        if (ExamineCheckResultEnum.worse(examineCheckResult1.getExamineCheckResultEnum(),
                examineCheckResult2.getExamineCheckResultEnum())) {
            examineCheckResult1.setExamineCheckResultEnum(examineCheckResult2.getExamineCheckResultEnum());
        }
        return examineCheckResult1;
    }

    /**
     * 把list和抽取出来的sameMember还有diffDim重新组合成新的list
     */
    private void rebuildExamineCheckResultItemList(Map<String, String> sameMembers1, List<String> diffDimensions,
            List<ExamineCheckResultItem> examineCheckResultItemList1, List<String> diffDimNumbers) {
        // Maps each old diff dimension to its column in the old itrMemberList. That column layout
        // is the one that doExamineCheck recorded from cubeIterator.getDimNumbers().
        Map<String, Integer> indexMap = diffDimensions.stream().collect(Collectors.toMap(k -> k, diffDimensions::indexOf));
        for (ExamineCheckResultItem examineCheckResultItem : examineCheckResultItemList1) {
            List<String> itrMemberList = examineCheckResultItem.getItrMemberList();
            List<String> newItrMemberList = Lists.newArrayListWithExpectedSize(diffDimNumbers.size());
            // Each new column is filled from the side's fixed member if it has one, and otherwise
            // from the item's old column for that dimension. Every dimension in diffDimNumbers is
            // expected to be in one of those two places. Example: old diff [Account], sameMembers
            // {Entity=E1}, new diff [Entity, Account], item [A100] gives [E1, A100].
            for (String diffDimNumber : diffDimNumbers) {
                if (sameMembers1.containsKey(diffDimNumber)) {
                    newItrMemberList.add(sameMembers1.get(diffDimNumber));
                } else {
                    newItrMemberList.add(itrMemberList.get(indexMap.get(diffDimNumber)));
                }
            }
            examineCheckResultItem.setItrMemberList(newItrMemberList);
        }

    }

    /**
     * Picks out the fixed dimensions of the cube. A dimension is fixed when it has exactly one
     * cube member and is not the formula's main dimension. A scope of one member still iterates if
     * the formula references further members on that dimension, because cubeMembers already
     * includes those references.
     */
    private List<FixMember> createFixMembers(Map<String, Set<String>> cubeMembers, ExamineBo examineBo) {
        List<FixMember> fixMemberList = Lists.newArrayListWithExpectedSize(10);
        cubeMembers.forEach((k, v) -> {
            if (v.size() == 1 && !k.equals(examineBo.getExamineDto().getMainDimension())) {
                // 主维度即使只有一个成员也参与遍历，不作为固定维度
                fixMemberList.add(new FixMember(k, v.iterator().next()));
            }
        });
        return fixMemberList;
    }

    /**
     * Sets the relate flag on every formula item for the current range. calcItrScope then uses
     * that flag to choose its items, and fillExpr later reports it as the intersection flag.
     */
    private void bindRelateItem(CheckRange checkRange, ExamineBo examineBo) {
        Map<String, Set<String>> scopes = examineBo.getScopes();
        List<ExamineItem> examineItemList = examineBo.getExamineItemList();
        List<Dimension> dimensionList = modelCache.getDimensionList(datasetId);
        for (ExamineItem examineItem : examineItemList) {
            boolean itemRelate = hasItemRelate(checkRange, dimensionList, scopes, examineItem);
            examineItem.setRelate(itemRelate);
        }
    }

    /**
     * An item touches the range only when it is on the main dataset and, for each main dataset
     * dimension, passes a per-dimension test. If the item pins a member, the range must contain
     * that member. If the item pins nothing but the formula has a scope there, the scope must
     * overlap the range. Dimensions with neither always pass.
     */
    private boolean hasItemRelate(CheckRange checkRange, List<Dimension> dimensionList, Map<String, Set<String>> scopes, ExamineItem examineItem) {
        if (!datasetId.equals(examineItem.getDatasetId())) {
            return false;
        }
        Map<String, Set<String>> checkRangeMap = checkRange.getCheckRange();
        Map<String, String> itemMembers = examineItem.getMembers();
        for (Dimension dimension : dimensionList) {
            // 处于不相交,直接返回false,否则要考虑相交的情况
            Set<String> checkMemNums = checkRangeMap.get(dimension.getNumber());
            String memNum = itemMembers.get(dimension.getNumber());
            if (StringUtils.isNotEmpty(memNum)) {
                if (!checkMemNums.contains(memNum)) {
                    return false;
                }
                continue;
            }
            Set<String> scopeMemNums = scopes.get(dimension.getNumber());
            if (scopeMemNums == null) {
                continue;
            }
            Sets.SetView<String> intersection = Sets.intersection(checkMemNums, scopeMemNums);
            if (intersection.isEmpty()) {
                return false;
            }
        }
        // In Cartesian mode each report relation must also keep at least one member tuple that
        // agrees with the item. For each position in the tuple, the item's pinned member must be
        // equal, or, if nothing is pinned, the formula scope must contain the tuple member. If any
        // relation has no surviving tuple, the item does not touch the range.
        if (isCartesian && checkRange.getRelationList() != null) {
            List<ReportRelation> relationList = checkRange.getRelationList();
            for (ReportRelation reportRelation : relationList) {
                List<String[]> currMemberRelationList = new LinkedList<>();
                String[] dimNumbers = reportRelation.getDimNumbers();
                List<String[]> memberRelationList = reportRelation.getMemberRelationList();
                for (String[] memberRelation : memberRelationList) {
                    boolean hasRelate = true;
                    for (int i = 0; i < dimNumbers.length; i++) {
                        String memNum = itemMembers.get(dimNumbers[i]);
                        Set<String> scopeMemNums = scopes.get(dimNumbers[i]);
                        String memNumber = memberRelation[i];
                        if (StringUtils.isNotEmpty(memNum)) {
                            // 基准包含成员, 只要存在不相等,这次relation就没关系
                            if (!memNum.equals(memNumber)) {
                                hasRelate = false;
                                break;
                            }
                        } else if (scopeMemNums != null) {
                            // 没有成员,但存在范围,只要relation的成员不在范围中,这次relation就没关系
                            if (!scopeMemNums.contains(memNumber)) {
                                hasRelate = false;
                                break;
                            }
                        }
                    }
                    if (hasRelate) {
                        currMemberRelationList.add(memberRelation);
                    }
                }
                if (currMemberRelationList.isEmpty()) {
                    return false;
                }
                ReportRelation reportRelation1 = new ReportRelation();
                reportRelation1.setDimNumbers(dimNumbers);
                reportRelation1.setMemberRelationList(memberRelationList);
            }
        }
        return true;
    }

    /**
     * Derives the set of members to iterate for each used dimension of the main dataset's business
     * model. Precedence runs as follows: dimensions that every item selects are fixed from the
     * first related item; dimensions pinned by only some related items iterate over the formula
     * scope; the remaining dimensions combine the report range and the formula scope. A null
     * result means that no item touches the range, or that some dimension's report range and
     * formula scope are disjoint.
     */
    private Map<String, Set<String>> calcItrScope(CheckRange checkRange, ExamineBo examineBo) {
        List<ExamineItem> examineItemList = examineBo.getExamineItemList();
        List<ExamineItem> relateExamineItem = examineItemList.stream()
                .filter(ExamineItem::isRelate)
                .collect(Collectors.toList());
        if (relateExamineItem.isEmpty()) {
            return null;
        }
        currentStats.appendMessage("relateItem:"+relateExamineItem.stream().map(x->x.getMemberKey()).collect(Collectors.toList()));
        Long busModelId = modelCache.getBusModelByDataSet(this.datasetId);
        List<Dimension> dimensionList = modelCache.getDimensionListByBusModel(busModelId);
        Set<String> usedDimNumbers = examineBo.getUsedDimNumbers();
        dimensionList = dimensionList.stream()
                .filter(dimension -> usedDimNumbers.contains(dimension.getNumber()))
                .collect(Collectors.toList());
        Map<String,Dimension> currentDimensionMap = dimensionList.stream().collect(Collectors.toMap(BaseCache::getNumber,v->v));
        Map<String, Set<String>> iterateScope = Maps.newHashMapWithExpectedSize(dimensionList.size());
        Map<String, Set<String>> checkRangeMap = checkRange.getCheckRange();
        Map<String, Set<String>> examineScope = examineBo.getScopes();

        // 求各item所选维度的交集
        Set<String> allSelectDims = null;
        Set<String> itemSelectDim = null;
        // This runs over all items, related or not. For an item whose dataset has every used
        // dimension, its selected dimensions are just its pinned dimensions. Otherwise they are
        // the used dimensions its dataset lacks, plus its pinned ones. Example: used {Account,
        // Entity, Year}, item dataset lacks Year, item pins Account, so it selects {Year,
        // Account}.
        for (ExamineItem examineItem : examineItemList) {
            Long itemDatasetId = examineItem.getDatasetId();
            Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(itemDatasetId);
            HashSet<String> _usedDimNumbers = new HashSet<>(usedDimNumbers);
            _usedDimNumbers.removeAll(dimensionMap.keySet());
            if (_usedDimNumbers.isEmpty()) {
                itemSelectDim = examineItem.getMembers().keySet();
            } else {
                // 取本数据集没有的维度和本item上已有的成员的维度
                _usedDimNumbers.addAll(examineItem.getMembers().keySet());
                itemSelectDim = _usedDimNumbers;
            }
            if (allSelectDims == null) {
                allSelectDims = new HashSet<>(itemSelectDim);
            } else {
                allSelectDims.retainAll(itemSelectDim);
            }
        }
        // Stays null only when the item list is empty.
        if (allSelectDims == null) {
            allSelectDims = new HashSet<>(0);
        }

        // 将所有item都选了的维度解析为固定成员
        for (String selectDim : allSelectDims) {
            // The member is taken from the first related item only. If that item does not pin this
            // dimension, the dimension's none member is used instead.
            String memberNumber = relateExamineItem.get(0).getMembers().get(selectDim);
            if (memberNumber != null) {
                iterateScope.put(selectDim, Sets.newHashSet(memberNumber));
            } else {
                iterateScope.put(selectDim, Sets.newHashSet(currentDimensionMap.get(selectDim).getNoneNumber()));
            }
        }

        // 遍历所有的relation item 如果维度成员没有在上面遍历中取到, 需加入到iterateScope
        Set<String> useScopeDims = Sets.newHashSetWithExpectedSize(16);
        // Dimensions that some related item pins but not every item selects; these iterate over
        // the formula's scope.
        for (ExamineItem examineItem : relateExamineItem) {
            Map<String, String> members = examineItem.getMembers();
            for (String dimNum : members.keySet()) {
                if (!allSelectDims.contains(dimNum)) {
                    useScopeDims.add(dimNum);
                }
            }
        }

        if (!useScopeDims.isEmpty()) {
            currentStats.appendMessage("useScopeDim:"+useScopeDims);
        }
        for (String useScopeDim : useScopeDims) {
            Set<String> scopeMembers = examineScope.get(useScopeDim);
            // If the formula gives no scope for such a dimension, an error is logged and iteration
            // falls back to every member of that dimension from the model cache. This can make the
            // cube much larger.
            if (CollectionUtils.isEmpty(scopeMembers)) {
                log.error("budget-examine-check:", "勾稽关系（" + examineBo.getExamineDto().getNumber() + "）设置错误，等式右侧维度（" + useScopeDim + "）选了成员，左侧必须选择范围");
                scopeMembers = modelCache.getMembers(useScopeDim).stream().map(Member::getNumber).collect(Collectors.toSet());
            }
            iterateScope.put(useScopeDim, scopeMembers);
        }

        // 检查其余维度的范围,如果范围为空,则用无效点
        for (Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            // 已经处理，忽略
            if (iterateScope.containsKey(dimNumber)) {
                continue;
            }
            Set<String> reportRange = checkRangeMap.get(dimNumber);
            Set<String> examineScopeRange = examineScope.get(dimNumber);
            if (useScopeDims.contains(dimNumber)) {
                if (CollectionUtils.isEmpty(examineScopeRange)) {
                    log.error("budget-examine-check:", "勾稽关系（" + examineBo.getExamineDto().getNumber() + "）设置错误，等式右侧维度（" + dimNumber + "）选了成员，左侧必须选择范围");
                    examineScopeRange = modelCache.getMembers(dimNumber).stream().map(Member::getNumber).collect(Collectors.toSet());
                }
                iterateScope.put(dimNumber, examineScopeRange);
                continue;
            }

            // With no formula scope, the report range is used, or the none member if the range
            // lacks this dimension. With no report range, the formula scope is used. With both,
            // their intersection is used. Example: range {E1,E2} and scope {E2,E3} give {E2};
            // range {E1} and scope {E3} return null and skip the whole range.
            if (CollectionUtils.isEmpty(examineScopeRange)) {
                if (reportRange == null) {
                    iterateScope.put(dimNumber, Sets.newHashSet(dimension.getNoneNumber()));
                } else {
                    iterateScope.put(dimNumber, reportRange);
                }
                continue;
            }
            if (CollectionUtils.isEmpty(reportRange)) {
                iterateScope.put(dimNumber, examineScopeRange);
                continue;
            }
            // Sets.intersection yields a live view backed by both sets, not a copy;
            // calcCubeMembers copies it into a HashSet before the cube is built.
            Sets.SetView<String> intersection = Sets.intersection(reportRange, examineScopeRange);
            if (intersection.isEmpty()) {
                return null;
            }
            iterateScope.put(dimNumber, intersection);
        }
        return iterateScope;
    }

    /**
     * Cube members are each dimension's iteration members, plus every member that the formula
     * references on that dimension, across all entries of getExprRefMembers. The scope sets are
     * copied, so adding references does not change iterateScope.
     */
    private Map<String, Set<String>> calcCubeMembers(Map<String, Set<String>> iterateScope, ExamineBo examineBo) {

        Map<String, Set<String>> cubeMembers = Maps.newHashMapWithExpectedSize(16);
        iterateScope.forEach((dimNum, v) -> {
            cubeMembers.put(dimNum, new HashSet<>(v));
        });
        // 把公式引用的成员加上
        Map<Long, Map<String, Set<String>>> exprRefMembers = examineBo.getExprRefMembers();
        for (Map.Entry<Long, Map<String, Set<String>>> entry : exprRefMembers.entrySet()) {
            for (Map.Entry<String, Set<String>> valueEntry : entry.getValue().entrySet()) {
                cubeMembers.computeIfAbsent(valueEntry.getKey(), v -> new HashSet<>(16))
                        .addAll(valueEntry.getValue());
            }
        }

        return cubeMembers;
    }

    /**
     * 生成主数据集和其他数据集item的查询范围
     */
    private List<ExamineDataQuery> genOlapQueryInfo(Map<String, Set<String>> iterateScope, ExamineBo examineBo) {
        // The main dataset query is always first in the list. Every item on another dataset adds
        // one query of its own, in item order.
        List<ExamineDataQuery> examineDataQueryList = Lists.newLinkedList();
        ExamineDataQuery mainDataSetQuery = new ExamineDataQuery(this.datasetId);

        iterateScope.forEach((k, v) -> {
            if (mainDatasetDims.contains(k)) {
                // Only dimensions of the main dataset are scoped here, and each scope is copied
                // into a new set.
                mainDataSetQuery.addScope(k, new HashSet<>(v));
            }
        });
        examineDataQueryList.add(mainDataSetQuery);

        for (ExamineItem examineItem : examineBo.getExamineItemList()) {
            Long itemDatasetId = examineItem.getDatasetId();
            Map<String, String> members = examineItem.getMembers();
            if (this.datasetId.equals(itemDatasetId)) {
                // Items on the main dataset add their pinned members to the single main query
                // instead of getting queries of their own.
                for (Map.Entry<String, String> entry : members.entrySet()) {
                    if (mainDatasetDims.contains(entry.getKey())) {
                        mainDataSetQuery.addMember(entry.getKey(), entry.getValue());
                    }
                }
                continue;
            }
            // 其他数据集的item单独查询
            ExamineDataQuery itemExamineDataQuery = new ExamineDataQuery(itemDatasetId);
            List<Dimension> dimensionList = modelCache.getDimensionList(itemDatasetId);
            // Each dimension of the item's dataset takes the item's pinned member if there is one,
            // and otherwise the iteration scope for that dimension.
            for (Dimension dimension : dimensionList) {
                String memNumber = members.get(dimension.getNumber());
                if (memNumber != null) {
                    itemExamineDataQuery.addMember(dimension.getNumber(), memNumber);
                } else {
                    Set<String> itrMemNumber = iterateScope.get(dimension.getNumber());
                    itemExamineDataQuery.addScope(dimension.getNumber(), itrMemNumber);
                }
            }
            examineDataQueryList.add(itemExamineDataQuery);
        }

        return examineDataQueryList;
    }

    private Cube createCube(Map<String, Set<String>> cubeMembers, Map<String, Set<String>> iterateScope,
            List<FixMember> fixMemberList) {
        // This removes the fixed dimensions from both maps passed in, which are the caller's maps,
        // so the cube iterates only over the remaining dimensions.
        for (FixMember fixMember : fixMemberList) {
            cubeMembers.remove(fixMember.getDimNumber());
            iterateScope.remove(fixMember.getDimNumber());
        }
        Cube cube = new Cube();
        List<kd.epm.eb.business.expr.Dimension> cubeDimensionList = Lists.newArrayListWithExpectedSize(16);
        CubeIterator cubeIterator = new CubeIterator();
        cube.setDimensionList(cubeDimensionList);
        cube.setFixMemberList(fixMemberList);
        cube.setIterator(cubeIterator);

        List<kd.epm.eb.common.cache.impl.Dimension> dimensionList =
                modelCache.getDimensionListByBusModel(modelCache.getBusModelByDataSet(this.datasetId));
        // Cube dimensions follow the business model's dimension order, numbered from 1, and
        // dimensions absent from cubeMembers are skipped. Members are added in sorted order. Only
        // those that are also in the iteration scope are handed to the iterator, so members that
        // are only referenced can be read but are never visited.
        int seq = 1;
        for (kd.epm.eb.common.cache.impl.Dimension dimension : dimensionList) {
            String dimNumber = dimension.getNumber();
            Set<String> memNumbers = cubeMembers.get(dimNumber);
            Set<String> itrMemNumbers = iterateScope.get(dimNumber);
            // 不用的维度
            if (memNumbers == null) {
                continue;
            }
            List<kd.epm.eb.business.expr.Member> itrMemberList = Lists.newArrayListWithExpectedSize(itrMemNumbers.size());
            kd.epm.eb.business.expr.Dimension cubeDimension =
                    new kd.epm.eb.business.expr.Dimension(dimNumber, seq++, memNumbers.size());
            memNumbers.stream().sorted().forEach(memNumber -> {
                kd.epm.eb.business.expr.Member member = cubeDimension.addMember(memNumber);
                if (member != null && itrMemNumbers.contains(memNumber)) {
                    itrMemberList.add(member);
                }
            });
            cubeDimension.setNoneNumber(dimension.getNoneNumber());
            cubeDimensionList.add(cubeDimension);
            cubeIterator.addDimension(dimNumber, itrMemberList);
        }
        return cube;
    }

    /**
     * Shared by every instance, so the formatting below is wrapped in a synchronized block;
     * SimpleDateFormat keeps mutable state and cannot be used concurrently.
     */
    private static final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");

    /**
     * Matches cell values written literally as /OADate(digits)/, which createDataReader turns into
     * yyyy/MM/dd text.
     */
    private static final String OA_MATCHES = "/OADate\\(\\d+\\)/";
    /**
     * The main row of the result item being built. genExamineResultItem creates it, and the
     * BinaryExpr fillExpr fills in its values, symbol and difference when its collect flag is
     * true.
     */
    ExamineCheckResultRow mainRow;

    private DataReader createDataReader(Cube cube, List<ExamineDataQuery> examineDataQueryList) {
        // 查询数据集
        List<kd.epm.eb.business.expr.Dimension> dimensionList = cube.getDimensionList();
        cube.getFixMemberList();

        // Every query's cells are stored against the cube's dimension list, so the coordinate
        // layout matches what the Evaluator reads.
        Coordy coordy = new Coordy(dimensionList);
        DataReader dataReader = new DataReader(coordy);

        for (ExamineDataQuery examineDataQuery : examineDataQueryList) {
            Map<String, Set<String>> queryScopes = examineDataQuery.getQueryScopes();
            // If calculation rules on non-leaf members apply to this scope, the data is fetched
            // through the rule-calculation query with rule filtering turned on, so that computed
            // parent values are included. Otherwise a plain list query is used.
            List<RuleDto> notLeafRule = RuleFindService.getInstance()
                    .findNotLeafRuleByScope(this.modelId, examineDataQuery.getDatasetId(), queryScopes);
            QueryRequest request = new QueryRequest(this.modelId, examineDataQuery.getDatasetId(), queryScopes);
            List<BGCell> bgCells;
            if (notLeafRule.isEmpty()) {
                bgCells = OlapCommService.getInstance().queryList(request);
            } else {
                AlgoCalcRequest algoCalcRequest = AlgoCalcRequest.of(request);
                algoCalcRequest.setRules(notLeafRule);
                algoCalcRequest.getOptions().setNeedFilterRule(true);
                bgCells = OlapCommService.getInstance().queryByRule(algoCalcRequest);
            }
            // 放数据
            if (bgCells.isEmpty()) {
                continue;
            }

            for (BGCell bgCell : bgCells) {
                // Each cell is mapped to one member per cube dimension. A dimension that the cell
                // does not carry, or carries as empty text, falls back to that dimension's none
                // member, so cells from datasets with fewer dimensions still fit the coordinate.
                kd.epm.eb.business.expr.Member[] members = new kd.epm.eb.business.expr.Member[dimensionList.size()];
                for (int i = 0; i < dimensionList.size(); i++) {
                    kd.epm.eb.business.expr.Dimension dimension = dimensionList.get(i);
                    String memNumber = bgCell.getMemberMap().get(dimension.getNumber());
                    if (StringUtils.isEmpty(memNumber)) {
                        memNumber = dimension.getNoneNumber();
                    }
                    members[i] = dimension.getMember(memNumber);
                }
                Object value = bgCell.getValue();
                if (value instanceof String && ((String) value).matches(OA_MATCHES)) {
                    synchronized (simpleDateFormat) {
                        value = simpleDateFormat.format(ConvertUtils.from((String) value));
                    }
                }
                dataReader.addData(members, value);
            }
        }

        return dataReader;
    }

    /**
     * Evaluates the formula at every coordinate that the cube iterator yields and keeps only the
     * failing ones as result items. The evaluator carries the data, the cube, the main dimension
     * and the model cache for the expression tree. init must run before analyzeExpr and
     * replaceExpr, because replaceExpr reads return types that are settled at init.
     */
    private ExamineCheckResultForExamine doExamineCheck(ExamineBo examineBo, DataReader dataReader, Cube cube) {
        IExpress beginExpr = examineBo.getExpr();
        IExpress execExpr = beginExpr;
        Evaluator evaluator = new Evaluator();
        evaluator.setNumber(examineBo.getExamineDto().getNumber());
        evaluator.setDataReader(dataReader);
        evaluator.setFunCalcFactory(FunCalcFactory.getInstance());
        evaluator.setCube(cube);
        evaluator.setMainDim(examineBo.getExamineDto().getMainDimension());
        evaluator.setTemplateIdToNumMap(templateIdToNumMap);
        evaluator.setModelCache(modelCache);

        execExpr.init(evaluator);
        // Analysed on the tree before any tolerance wrapping, so the compare wrappers never reach
        // analyzeExpr.
        boolean hasNumber = analyzeExpr(beginExpr);

        ExamineCheckTypeEnum examineCheckTypeEnum = examineBo.getExamineDto().getExamineCheckTypeEnum();
        BigDecimal tolerance = examineBo.getExamineDto().getTolerance();
        // For absolute and relative checks, numeric comparisons are wrapped with the tolerance.
        // Nested conditions and AND/OR parameters are replaced inside the existing tree; a
        // top-level comparison is replaced by the returned wrapper.
        if (examineCheckTypeEnum == ExamineCheckTypeEnum.ABSOLUTE_VALUE
                || examineCheckTypeEnum == ExamineCheckTypeEnum.RELATIVE_VALUE) {
            execExpr = replaceExpr(tolerance, beginExpr, examineCheckTypeEnum, evaluator);
        }

        CubeIterator cubeIterator = cube.getIterator();
        ExamineCheckResultForExamine examineCheckResultForExamine = new ExamineCheckResultForExamine();
        examineCheckResultForExamine.setExamineNumber(examineBo.getExamineDto().getNumber());
        examineCheckResultForExamine.setExamineId(examineBo.getExamineDto().getId());
        examineCheckResultForExamine.setExamineDto(examineBo.getExamineDto());
        List<FixMember> fixMemberList = cube.getFixMemberList();
        // Fixed dimensions form the result's sameMembers, and the iterator's dimensions form its
        // diffDimensions. combine and rebuildExamineCheckResultItemList rely on column i of each
        // itrMemberList matching diffDimensions entry i.
        Map<String, String> sameMembers = fixMemberList.stream()
                .collect(Collectors.toMap(FixMember::getDimNumber, FixMember::getMemberNumber));
        examineCheckResultForExamine.setSameMembers(sameMembers);
        examineCheckResultForExamine.setDiffDimensions(cubeIterator.getDimNumbers());
        examineCheckResultForExamine.setMemberKeyUsedDimMap(examineBo.getMemberKeyUsedDimMap());

        Map<String, Integer> dimIndexMap = cubeIterator.getDimNumbers().stream().collect(Collectors.toMap(str -> str,
                str -> cubeIterator.getDimNumbers().indexOf(str)));
        evaluator.setDimIndexMap(dimIndexMap);
        // 无数据且表达式不含常量时无需遍历校验
        if (!dataReader.isEmpty() || hasNumber) {
            while (cubeIterator.hasNext()) {
                // 把当前成员放到表达式里面去求值
                kd.epm.eb.business.expr.Member[] currentMembers = cubeIterator.next();
                // The per-coordinate evaluator state is reset before each calc. Clearing the
                // median cache, and setting allNull to true and relate to false, lets the calc
                // report on this coordinate alone.
                evaluator.setCurrentMembers(currentMembers);
                evaluator.getMedianCache().clear();
                evaluator.setAllNull(true);
                evaluator.setRelate(false);
                boolean result = (boolean) execExpr.calc(evaluator);
                // 未通过，且非笛卡尔模式或该行相交，且取数不全为空时记录结果
                if (!result) {
                    if ((!isCartesian || evaluator.isRelate())) {
                        if (!evaluator.isAllNull()) {
                            ExamineCheckResultItem examineCheckResultItem = genExamineResultItem(examineBo, execExpr, evaluator,
                                    result);
                            examineCheckResultForExamine.addExamineCheckResultItem(examineCheckResultItem);
                        }
                    }
                }
            }
        }
        // The status comes from the behavior setting. No failures gives Pass; failures with HINT
        // give NoPassIgnore; failures with POSTIL give NoPassCanAnnotation; failures with any
        // other behavior give NoPass.
        boolean pass = examineCheckResultForExamine.getExamineCheckResultItemList().isEmpty();
        if (pass) {
            examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.Pass);
        } else if (examineBo.getExamineDto().getExamineBehaviorEnum() == ExamineBehaviorEnum.HINT) {
            examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.NoPassIgnore);
        } else if (examineBo.getExamineDto().getExamineBehaviorEnum() == ExamineBehaviorEnum.POSTIL) {
            examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.NoPassCanAnnotation);
        } else {
            examineCheckResultForExamine.setExamineCheckResultEnum(ExamineCheckResultEnum.NoPass);
        }
        return examineCheckResultForExamine;
    }

    /**
     * 表达式是否含有常量或NOTNULL，含有时即使没有数据也需要校验
     */
    private boolean analyzeExpr(IExpress beginExpr) {
        // NOTNULL is matched case-sensitively, AND/OR case-insensitively. Any other function
        // returns false without inspecting its parameters.
        if (beginExpr instanceof FunctionExpr) {
            String functionName = ((FunctionExpr) beginExpr).getFunctionName();
            if (functionName.equals("NOTNULL")) {
                return true;
            }
            if (functionName.equalsIgnoreCase("AND") || functionName.equalsIgnoreCase("OR")) {
                List<IExpress> params = ((FunctionExpr) beginExpr).getParams();
                for (IExpress param : params) {
                    if (analyzeExpr(param)) {
                        return true;
                    }
                }
                return false;
            }
        } else if (beginExpr instanceof MemberExpr || beginExpr instanceof MemberGroupExpr) {
            return false;
        } else if (beginExpr instanceof ConditionExpr) {
            // Only the first left and the first right branch are inspected; the condition itself
            // is not.
            return analyzeExpr(((ConditionExpr) beginExpr).getLefts().get(0)) || analyzeExpr(((ConditionExpr) beginExpr).getRights().get(0));
        } else if (beginExpr instanceof BinaryExpr) {
            // Example: A = B + 100 returns true because of the NumberExpr on the right, whereas A
            // = B returns false.
            return analyzeExpr(((BinaryExpr) beginExpr).getLeft()) || analyzeExpr(((BinaryExpr) beginExpr).getRight());
        } else if (beginExpr instanceof DateExpr
                || beginExpr instanceof StringExpr
                || beginExpr instanceof NumberExpr) {
            return true;
        }
        return false;
    }

    /**
     * 按容差类型替换比较表达式
     */
    private IExpress replaceExpr(BigDecimal tolerance, IExpress beginExpr,
            ExamineCheckTypeEnum examineCheckTypeEnum, Evaluator evaluator) {
        /*
         * 递归处理条件表达式和AND/OR函数的参数；
         * 两侧都是数值的布尔BinaryExpr替换为带容差的比较表达式
         */
        if (beginExpr instanceof ConditionExpr) {
            if (CollectionUtils.isNotEmpty(((ConditionExpr) beginExpr).getLefts())) {
                ((ConditionExpr) beginExpr).getLefts().set(0, replaceExpr(tolerance, ((ConditionExpr) beginExpr).getLefts().get(0),
                        examineCheckTypeEnum, evaluator));
            }
            if (CollectionUtils.isNotEmpty(((ConditionExpr) beginExpr).getRights())) {
                ((ConditionExpr) beginExpr).getRights().set(0, replaceExpr(tolerance, ((ConditionExpr) beginExpr).getRights().get(0),
                        examineCheckTypeEnum, evaluator));
            }
            ((ConditionExpr) beginExpr).init(evaluator);
        } else if (beginExpr instanceof FunctionExpr) {
            String funName;
            // Only the exact names AND and OR have their parameters replaced; the parameters of
            // other functions are left as they are.
            if ((funName = ((FunctionExpr) beginExpr).getFunctionName()).equals("AND")
                    || funName.equals("OR")) {
                for (int i = 0; i < ((FunctionExpr) beginExpr).getParams().size(); i++) {
                    ((FunctionExpr) beginExpr).getParams().set(i,
                            replaceExpr(tolerance, ((FunctionExpr) beginExpr).getParams().get(i), examineCheckTypeEnum, evaluator));
                }
                ((FunctionExpr) beginExpr).init(evaluator);
            }
        } else if (beginExpr instanceof BinaryExpr) {
            // Only Boolean comparisons whose two sides are numeric, or of type All, get wrapped.
            // The original comparison becomes argument 0 and the tolerance becomes argument 1,
            // which the fillExpr dispatcher relies on when it unwraps the wrapper.
            if (beginExpr.getReturnType() == Type.Boolean
                    && checkReturnTypeIsNumber(((BinaryExpr) beginExpr).getLeft().getReturnType())
                    && checkReturnTypeIsNumber(((BinaryExpr) beginExpr).getRight().getReturnType())) {
                IExpress[] params = {beginExpr, new NumberExpr(tolerance)};
                if (examineCheckTypeEnum == ExamineCheckTypeEnum.ABSOLUTE_VALUE) {
                    AbsoluteCompareExpr absoluteCompareExpr = new AbsoluteCompareExpr(params);
                    absoluteCompareExpr.init(evaluator);
                    return absoluteCompareExpr;
                } else if (examineCheckTypeEnum == ExamineCheckTypeEnum.RELATIVE_VALUE) {
                    RelativeCompareExpr relativeCompareExpr = new RelativeCompareExpr(params);
                    relativeCompareExpr.init(evaluator);
                    return relativeCompareExpr;
                }
            }
        }

        return beginExpr;
    }

    private boolean checkReturnTypeIsNumber(Type type) {
        // Type.All is accepted too, so sides whose type is not settled as Number still get the
        // tolerance.
        return type == Type.Number || type == Type.All;
    }

    /**
     * Builds one failing coordinate. The main row is named "name(number)", and the iterated member
     * numbers are stored in cube-iterator order. The child rows come from fillExpr, which starts
     * with collect set to true so that the governing comparison fills in the main row's values.
     */
    private ExamineCheckResultItem genExamineResultItem(ExamineBo examineBo, IExpress beginExpr, Evaluator evaluator,
            boolean result) {
        ExamineCheckResultItem examineCheckResultItem = new ExamineCheckResultItem();
        // It has to be assigned to the field before fillExpr runs, because the BinaryExpr fillExpr
        // writes into it.
        mainRow = new ExamineCheckResultRow();
        mainRow.setName(examineBo.getExamineDto().getName() + "(" + examineBo.getExamineDto().getNumber() + ")");
        mainRow.setCheckResult(result ? ExamineRowCheckResultEnum.Pass : ExamineRowCheckResultEnum.NoPass);
        examineCheckResultItem.setMainRow(mainRow);
        kd.epm.eb.business.expr.Member[] currentMembers = evaluator.getCurrentMembers();
        List<String> itrMemberList = Arrays.stream(currentMembers)
                .map(kd.epm.eb.business.expr.Member::getNumber)
                .collect(Collectors.toList());
        examineCheckResultItem.setItrMemberList(itrMemberList);
        List<ExamineCheckResultRowNew> examineCheckResultRowNews = new ArrayList<>(16);
        List<ExamineCheckResultRow> examineCheckResultRows = fillExpr(examineBo, beginExpr, evaluator, true, examineCheckResultRowNews,0);
        if (beginExpr.getReturnType() == Type.Boolean) {
        }
        examineCheckResultItem.setChildRow(examineCheckResultRows);
        examineCheckResultItem.setNewChildRows(examineCheckResultRowNews);
        return examineCheckResultItem;
    }

    /**
     * Dispatches on the node type. Tolerance wrappers are unwrapped to their argument 0, the
     * original comparison, so the detail shows the comparison and not the wrapper. MemberExpr,
     * literals and any other node produce no rows.
     */
    private List<ExamineCheckResultRow> fillExpr(ExamineBo examineBo, IExpress iExpress, Evaluator evaluator,
            boolean collectToMainRow,List<ExamineCheckResultRowNew> examineCheckResultRowNews,int examineType) {
        if (iExpress instanceof ConditionExpr) {
            return Lists.newArrayList(fillExpr(examineBo, (ConditionExpr) iExpress, evaluator, collectToMainRow,examineCheckResultRowNews,examineType));
        } else if (iExpress instanceof BinaryExpr) {
            return fillExpr(examineBo, (BinaryExpr) iExpress, evaluator, collectToMainRow,examineCheckResultRowNews,examineType);
        } else if (iExpress instanceof FunctionExpr) {
            return Lists.newArrayList(fillExpr(examineBo, (FunctionExpr) iExpress, evaluator, collectToMainRow,examineCheckResultRowNews,examineType));
        } else if (iExpress instanceof MemberGroupExpr) {
            return Lists.newArrayList(fillExpr(examineBo, (MemberGroupExpr) iExpress, evaluator,examineCheckResultRowNews,examineType));
        } else if (iExpress instanceof AbsoluteCompareExpr || iExpress instanceof RelativeCompareExpr) {
            IExpress[] args;
            if (iExpress instanceof AbsoluteCompareExpr) {
                args = ((AbsoluteCompareExpr) iExpress).getArgs();
            } else {
                args = ((RelativeCompareExpr) iExpress).getArgs();
            }
            return fillExpr(examineBo, args[0], evaluator,collectToMainRow,examineCheckResultRowNews,examineType);
        }
        return Collections.emptyList();
    }

    /**
     * 条件表达式：展示条件及左右分支的明细
     */
    private ExamineCheckResultRow fillExpr(ExamineBo examineBo, ConditionExpr conditionExpr, Evaluator evaluator,
            boolean collectToMainRow,List<ExamineCheckResultRowNew> examineCheckResultRowNews,int examineType) {
        // The old-style row lists the condition's rows first, then the left branch, then the
        // right. The new-style row is appended to the caller's list, and its children gather in
        // newChildRows.
        ExamineCheckResultRow currRow = new ExamineCheckResultRow();
        currRow.setName(conditionExpr.getShowString(evaluator));
        currRow.setLeftValue(handValue(conditionExpr.calc(evaluator)));
        List<ExamineCheckResultRow> childRows = new ArrayList<>(16);
        List<ExamineCheckResultRowNew>newChildRows = new ArrayList<>(16);
        childRows.addAll(fillExpr(examineBo, conditionExpr.getCondition(), evaluator, false,newChildRows,examineType));
        currRow.setChildRows(childRows);

        ExamineCheckResultRowNew newCurrRow = new ExamineCheckResultRowNew();
        newCurrRow.setName(conditionExpr.getShowString(evaluator));
        newCurrRow.setValue(handValue(conditionExpr.calc(evaluator)));
        newCurrRow.setExaminetype(examineType);
        examineCheckResultRowNews.add(newCurrRow);

        Object calc = conditionExpr.getCondition().calc(evaluator);
        // At the top level, the branch the condition selects gets collect set to true, so its
        // comparison fills in the main row. Example: with IF(c, A=B, C=D) and c true, A=B supplies
        // the main row. If the condition is not Boolean, the left branch keeps collect set to true
        // and the right gets false.
        if (!collectToMainRow) {
            IExpress express = conditionExpr.getLefts().get(0);
            childRows.addAll(fillExpr(examineBo, express, evaluator, false,newChildRows,examineType));

            IExpress express2 = conditionExpr.getRights().get(0);
            childRows.addAll(fillExpr(examineBo, express2, evaluator, false,newChildRows,examineType));
        } else {
            boolean leftCollect = collectToMainRow;
            if (calc instanceof Boolean) {
                leftCollect = (boolean) calc;
            }
            IExpress express = conditionExpr.getLefts().get(0);
            childRows.addAll(fillExpr(examineBo, express, evaluator, leftCollect,newChildRows,examineType));

            IExpress express2 = conditionExpr.getRights().get(0);
            childRows.addAll(fillExpr(examineBo, express2, evaluator, !leftCollect,newChildRows,examineType));
        }

        newCurrRow.setChildRows(newChildRows);

        return currRow;
    }

    /**
     * The collect flag passes unchanged to every parameter. Under a top-level AND with several
     * comparisons, each one writes the main row in turn, and the last comparison's values remain.
     */
    private ExamineCheckResultRow fillExpr(ExamineBo examineBo, FunctionExpr functionExpr, Evaluator evaluator,
            boolean collectToMainRow,List<ExamineCheckResultRowNew>examineCheckResultRowNews,int examineType) {
        ExamineCheckResultRow currRow = new ExamineCheckResultRow();
        currRow.setName(functionExpr.getShowString(evaluator));
        currRow.setLeftValue(handValue(functionExpr.calc(evaluator)));
        List<ExamineCheckResultRow> childRows = new ArrayList<>(16);
        currRow.setChildRows(childRows);

        ExamineCheckResultRowNew newCurrRow = new ExamineCheckResultRowNew();
        newCurrRow.setName(functionExpr.getShowString(evaluator));
        newCurrRow.setValue(handValue(functionExpr.calc(evaluator)));
        List<ExamineCheckResultRowNew> newchildRows = new ArrayList<>(16);

        List<IExpress> params = functionExpr.getParams();
        if (params != null) {
            for (IExpress param : params) {
                // 展示各参数的结果
                childRows.addAll(fillExpr(examineBo, param, evaluator, collectToMainRow,newchildRows,examineType));
            }
        }
        newCurrRow.setChildRows(newchildRows);
        examineCheckResultRowNews.add(newCurrRow);
        return currRow;
    }

    /**
     * Both sides are expanded with collect set to false, tagged as left and right divisor rows.
     * The new-style output always gains a left value row and a right value row. A Boolean
     * comparison is wrapped in one row of its own, while an arithmetic node returns its children
     * flat into the parent.
     */
    private List<ExamineCheckResultRow> fillExpr(ExamineBo examineBo, BinaryExpr binaryExpr, Evaluator evaluator,
            boolean collect, List<ExamineCheckResultRowNew>examineCheckResultRowNews,int examineType) {
        List<ExamineCheckResultRow> childRows = new ArrayList<>(16);

        List<ExamineCheckResultRowNew> leftChild = new ArrayList<>(16);
        List<ExamineCheckResultRowNew> rightChild = new ArrayList<>(16);

        childRows.addAll(fillExpr(examineBo, binaryExpr.getLeft(), evaluator, false,leftChild,ExamineInfoTypeEnum.LEFT_DIVISOR.getIndex()));
        childRows.addAll(fillExpr(examineBo, binaryExpr.getRight(), evaluator, false,rightChild,ExamineInfoTypeEnum.RIGHT_DIVISOR.getIndex()));
        if (collect) {
            Object leftCalc = binaryExpr.getLeft().calc(evaluator);
            Object rightCalc = binaryExpr.getRight().calc(evaluator);
            String difference = null;
            try {
                // The difference is left minus right, and a missing side counts as zero. Example:
                // 120 and 100 give "20". A null left and a right of 5 give 5 × -1.0 = -5.0, shown
                // as "-5". If both are null, or conversion fails and is only logged, the
                // difference stays null and is shown as "null".
                if (leftCalc != null || rightCalc != null) {
                    if (leftCalc == null) {//左为空
                        difference = handValue(Convert.toBigDecimal(rightCalc).multiply(BigDecimal.valueOf(-1.0)));
                    } else if (rightCalc == null) {//右为空
                        difference = handValue(Convert.toBigDecimal(leftCalc));
                    } else {//都不为空
                        difference =
                            handValue(Convert.toBigDecimal(leftCalc).subtract(Convert.toBigDecimal(rightCalc)));
                    }
                }
            } catch (ConversionException e) {
                log.error("cast is error!", e);
            }
            mainRow.setLeftValue(handValue(binaryExpr.getLeft().calc(evaluator)));
            mainRow.setRightValue(handValue(binaryExpr.getRight().calc(evaluator)));
            mainRow.setSymbol(binaryExpr.getOperType().getOper());
            mainRow.setDifference(handValue(difference));
        }
        ExamineCheckResultRowNew leftRow = new ExamineCheckResultRowNew();
        leftRow.setName(binaryExpr.getLeft().getShowString(evaluator));
        leftRow.setValue(handValue(binaryExpr.getLeft().calc(evaluator)));
        leftRow.setExaminetype(ExamineInfoTypeEnum.LEFT_VALUE.getIndex());
        leftRow.setChildRows(leftChild);
        examineCheckResultRowNews.add(leftRow);

        ExamineCheckResultRowNew rightRow = new ExamineCheckResultRowNew();
        rightRow.setName(binaryExpr.getRight().getShowString(evaluator));
        rightRow.setValue(handValue(binaryExpr.getRight().calc(evaluator)));
        rightRow.setExaminetype(ExamineInfoTypeEnum.RIGHT_VALUE.getIndex());
        rightRow.setChildRows(rightChild);
        examineCheckResultRowNews.add(rightRow);

        if(binaryExpr.getReturnType() == Type.Boolean){
            ExamineCheckResultRow currRow = new ExamineCheckResultRow();
            currRow.setName(binaryExpr.getShowString(evaluator));
            currRow.setLeftValue(handValue(binaryExpr.calc(evaluator)));
            currRow.setChildRows(childRows);
            return Lists.newArrayList(currRow);
        } else {
            return childRows;
        }
    }

    private ExamineCheckResultRow fillExpr(ExamineBo examineBo, MemberGroupExpr memberGroupExpr, Evaluator evaluator,
            List<ExamineCheckResultRowNew>examineCheckResultRowNews,int examineType) {
        ExamineCheckResultRow childRow = new ExamineCheckResultRow();
        childRow.setName(memberGroupExpr.getShowString(evaluator));
        childRow.setLeftValue(handValue(memberGroupExpr.calc(evaluator)));
        childRow.setMemberKey(memberGroupExpr.getMemberKey());
        // The intersection flag is the item's relate flag from bindRelateItem for the current
        // check range. The item is looked up by the group's member key.
        childRow.setIntersection(examineBo.getExamineItemMap().get(memberGroupExpr.getMemberKey()).isRelate());
        // Collectors.toMap throws IllegalStateException if two real members share a dimension
        // number.
        Map<String, String> diffMembers = memberGroupExpr.getRealMembers()
                .stream()
                .collect(Collectors.toMap(MemberExpr::getDimNumber, MemberExpr::getNumber));
        childRow.setDiffMembers(diffMembers);

        ExamineCheckResultRowNew newChildRow = new ExamineCheckResultRowNew();
        newChildRow.setName(memberGroupExpr.getShowString(evaluator));
        newChildRow.setValue(handValue(memberGroupExpr.calc(evaluator)));
        newChildRow.setMemberKey(memberGroupExpr.getMemberKey());
        newChildRow.setIntersection(examineBo.getExamineItemMap().get(memberGroupExpr.getMemberKey()).isRelate());
        newChildRow.setDiffMembers(diffMembers);
        newChildRow.setExaminetype(examineType);

        examineCheckResultRowNews.add(newChildRow);
        return childRow;
    }

    /**
     * Turns a value into display text: null becomes "null", and a BigDecimal loses trailing zeros
     * and is printed without an exponent. Examples: 1500.00 becomes "1500", and 1.2E+3 becomes
     * "1200".
     */
    private String handValue(Object calc) {
        if (calc == null) {
            return "null";
        }
        if (calc instanceof BigDecimal) {
            return ((BigDecimal) calc).stripTrailingZeros().toPlainString();
        }
        return calc.toString();
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
        // The model cache has to be available before setMainDatasetDims and every query helper can
        // run.
        this.modelCache = ModelCacheContext.getOrCreate(modelId);
        setMainDatasetDims();
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
        setMainDatasetDims();
    }

    /**
     * Runs only after both the model and the dataset are set, so either setter may be called
     * first. The stored set is the key view of the cached dimension map.
     */
    private void setMainDatasetDims() {
        if (modelCache != null && datasetId != null) {
            this.mainDatasetDims = modelCache.getDimensionMap(this.datasetId).keySet();
        }
    }

    public void setTargetEvent(TriggerEventEnum targetEvent) {
        this.targetEvent = targetEvent;
    }

    public TriggerEventEnum getTargetEvent() {
        return targetEvent;
    }

    public ProcessTypeEnum getProcessTypeEnum() {
        return processTypeEnum;
    }

    public void setProcessTypeEnum(ProcessTypeEnum processTypeEnum) {
        this.processTypeEnum = processTypeEnum;
    }

    public void setCheckRangeList(List<CheckRange> checkRangeList) {
        this.checkRangeList = checkRangeList;
    }

    public void setExamineBoList(List<ExamineBo> examineBoList) {
        this.examineBoList = examineBoList;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public void setReportProcessId(Long reportProcessId) {
        this.reportProcessId = reportProcessId;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public Long getExecutorId() {
        return executorId;
    }

    public void setTemplateIdToNumMap(Map<Long, String> templateIdToNumMap) {
        this.templateIdToNumMap = templateIdToNumMap;
    }

    public Boolean getCartesian() {
        return isCartesian;
    }

    /**
     * true makes hasItemRelate check report relations and makes doExamineCheck record a failure
     * only when its evaluation touched a related item.
     */
    public void setCartesian(Boolean cartesian) {
        isCartesian = cartesian;
    }
}
