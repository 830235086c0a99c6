/*
 * Supports cell-rule calculation on budget cubes. It picks the single-member dimensions a formula
 * can fix, builds MDX-style select statements, widens budget-period ranges and filters rules by
 * leaf state and scope. It also narrows query requests, cells and save requests to the members the
 * user may read or write, and diffs cell lists taken before and after a calculation. All methods
 * are static, and the only field is the logger; dimensions and members are always looked up
 * through the model cache passed in, and the cube-name methods read the analysis context from
 * OlapContext. genFixMembers yields the fixed members that the second genMdxQuerySql leaves out of
 * the statement, toKDCell and toBGCell convert between the two cell shapes, and the diff methods
 * share equalsMetricValue as their value test.
 */
package kd.epm.eb.olap.service;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.permission.membPerm.DimMemberPermChecker;
import kd.epm.eb.common.permission.membPerm.MemberItem;
import kd.epm.eb.common.permission.pojo.PermDimGroup;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.metadata.IKDCell;
import kd.epm.eb.olap.impl.base.KDValue;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.impl.metadata.KDCell;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 单元计算规则工具类
 *
 */
public class AlgoCalcUtils {

    /**
     * Written to only when a query request is dropped because a dimension has no readable member.
     */
    private static final Log log = LogFactory.getLog(AlgoCalcUtils.class);

    /**
     * 维度信息不足，凑默认维度
     * @param calcDimNumber 计算维度,不含该维度
     * @param memberMap 所有已知维度的成员, 包含主维度, 包含引用属性
     * @param refPropMap 分析维度, 引用属性
     * @param ignoreDim 分析钻取维度
     * @return List<FixMember>
     */
    public static List<FixMember> genFixMembers(String calcDimNumber, Map<String, Set<String>> memberMap, Map<String, Set<String>> refPropMap, List<String> ignoreDim) {
        // Passes an empty other-cube map, so only the exactly-one-member test on memberMap decides
        // which dimensions become fixed.
        return genFixMembers(calcDimNumber, memberMap, new HashMap<>(1), refPropMap, ignoreDim);
    }

    /**
     * 维度信息不足，凑默认维度
     *
     * @param calcDimNumber       计算维度,不含该维度
     * @param memberMap           所有已知维度的成员, 包含主维度, 包含引用属性, 如果维度成员有多个则跳过
     * @param otherCubeAllMembers 其它cube的成员, 如果维度成员有多个则跳过
     * @param refPropMap 分析维度, 引用属性
     * @param ignoreDim 分析钻取维度
     * @return List<FixMember>
     */
    public static List<FixMember> genFixMembers(String calcDimNumber, Map<String, Set<String>> memberMap,
                                                Map<String, Set<String>> otherCubeAllMembers, Map<String, Set<String>> refPropMap, List<String> ignoreDim) {
        List<FixMember> fixMembers = Lists.newArrayList();
        for (Map.Entry<String, Set<String>> entry : memberMap.entrySet()) {
            String dimNumber = entry.getKey();
            // These dimensions are never fixed: the calculation dimension, budget period, metric,
            // any dimension present in refPropMap and any drill dimension in ignoreDim.
            if (calcDimNumber.equals(dimNumber)
                    || SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                    || SysDimensionEnum.Metric.getNumber().equals(dimNumber)
                    || refPropMap.containsKey(dimNumber)
                    || ignoreDim.contains(dimNumber)) {
                continue;
            }
            Set<String> queryMembers = entry.getValue();
            Set<String> otherCubeMember = otherCubeAllMembers.get(dimNumber);
            if (queryMembers.size() != 1 || (otherCubeMember != null && otherCubeMember.size() > 1)) {
                continue;
            }
            fixMembers.add(new FixMember(dimNumber, queryMembers.iterator().next()));
        }
        return fixMembers;
    }


    /**
     * 生成查询sql,为避免AS无法支持cellProperties不满足的情况,所以不使用cellProperties
     *
     * @param modelCache    模型缓存
     * @param mdxCubeName   cube名
     * @param memberInfo    查询范围
     * @param fixMemberList 公式中固定范围
     * @return sql
     */
    public static String genMdxQuerySql(IModelCacheHelper modelCache, String mdxCubeName, Map<String, Set<String>> memberInfo, List<FixMember> fixMemberList, List<String> bizModelSelectDim) {
        //行列放入的维度
        List<String> rowColDims = Lists.newArrayListWithExpectedSize(16);
        //切片放入的维度
        List<String> whereDims = Lists.newArrayListWithExpectedSize(16);
        //同一个公式内的查询范围，如果查询范围没有信息，且为必要维度，则放入无维度默认成员
        Map<String, Set<String>> queryInfo = new HashMap<>();
        // Only dimensions listed in bizModelSelectDim enter the statement; other keys of
        // memberInfo are ignored.
        for (String dimNumber : bizModelSelectDim) {
            Set<String> members = memberInfo.get(dimNumber);
            //有查询信息且维度成员不为一个，放入行列
            if (members != null && !memberInfo.isEmpty() && members.size() != 1) {
                rowColDims.add(dimNumber);
            } else {
                //否则放切片
                whereDims.add(dimNumber);
            }
            // A dimension with no query entry gets its none member, so it is sliced on that one
            // default member.
            if (members == null || memberInfo.isEmpty()) {
                //补齐默认维度
                queryInfo.put(dimNumber, Sets.newHashSet(modelCache.getDimension(dimNumber).getNoneNumber()));
            } else {
                queryInfo.put(dimNumber, members);
            }
        }
        //sql结果为行列时,必须包含2个维度
        while (rowColDims.size() < 2) {
            String luckyDim = whereDims.remove(0);
            rowColDims.add(luckyDim);
        }
        StringBuilder rowTubles = new StringBuilder();
        StringBuilder colTubles = new StringBuilder();
        StringBuilder whereTubles = new StringBuilder();


        // Axis dimensions alternate: even positions go to rows and odd ones to columns, and
        // several on one side are cross-joined with " * "; e.g. axis dimensions [A, B, C] give
        // rows A * C and columns B.
        for (int i = 0; i < rowColDims.size(); i++) {
            //行列选择参数构造
            String dimNumber = rowColDims.get(i);
            Dimension dimension = modelCache.getDimension(dimNumber);
            Collection<String> members = queryInfo.get(dimNumber);

            // Dimensions are addressed by their short number in backticks, and each member is
            // written as `dim` -> `member`.
            String dimHeadStr = "`" + dimension.getShortNumber() + "`";

            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                // Budget-period members are reordered by sortMembersByBp, so the axis follows the
                // extracted period key rather than the set's iteration order.
                members = sortMembersByBp(members);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            for (String member : members) {
                sb.append(dimHeadStr)
                        .append(" -> ")
                        .append("`")
                        .append(member)
                        .append("`")
                        .append(",");
            }
            // Turns the trailing comma into the closing brace of the member set.
            sb.setCharAt(sb.length() - 1, '}');
            if (i % 2 == 0) {
                rowTubles.append(sb)
                        .append(" * ");
            } else {
                colTubles.append(sb)
                        .append(" * ");
            }
        }
        // Drops the last " * " separator; both builders hold text here because the two axis
        // dimensions put at least one entry on each side.
        rowTubles.setLength(rowTubles.length() - 3);
        colTubles.setLength(colTubles.length() - 3);
        if (CollectionUtils.isNotEmpty(whereDims)) {
            whereTubles.append("(");
            for (String dimNumber : whereDims) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                Set<String> members = queryInfo.get(dimNumber);
                // Slicer sets hold one member at this point, so the first element is the only one.
                String memberNumber = members.iterator().next();
                String memberMdxString = "`" + dimension.getShortNumber() + "` -> `" + memberNumber + "`";
                whereTubles.append(memberMdxString)
                        .append(",");
            }
            // The trailing comma becomes the closing parenthesis, giving a tuple such as (`ent` ->
            // `E1`,`ver` -> `V1`).
            whereTubles.setCharAt(whereTubles.length() - 1, ')');
        }

        // Rows are also cross-joined with the va measure; e.g. select {`acc` -> `A1`,`acc` ->
        // `A2`} * {measures.va} on rows,{`bp` -> `FY2024`} on columns from CUBEX, then the where
        // clause when a slicer exists.
        String sql = "select " +
                rowTubles + " * {measures.va} on rows," +
                colTubles + " on columns " +
                "from " + mdxCubeName;


        if (whereTubles.length() > 0) {
            sql += " where " + whereTubles;
        }
        return sql;
    }

    /**
     * 生成查询sql,为避免AS无法支持cellProperties不满足的情况,所以不使用cellProperties,需满足如下条件:
     * 1.全部维度都有信息,且多余默认维度(现金流量表&风险维度等)都在固定维度中.
     *
     * @param modelCache  模型缓存
     * @param mdxCubeName cube名
     * @param queryInfo   查询范围
     * @param fixMembers  公式中固定范围
     * @return sql
     */
    public static String genMdxQuerySql(IModelCacheHelper modelCache, String mdxCubeName, Map<String, Set<String>> queryInfo, List<FixMember> fixMembers) {
        Set<String> fixDims = fixMembers.stream().map(FixMember::getDimNumber).collect(Collectors.toSet());

        //行列放入的维度
        List<String> rowColDims = Lists.newArrayListWithExpectedSize(16);
        //切片放入的维度
        List<String> whereDims = Lists.newArrayListWithExpectedSize(16);
        // Unlike the other overload, every key of queryInfo is used and no none-member default is
        // added for dimensions that are absent.
        for (Map.Entry<String, Set<String>> entry : queryInfo.entrySet()) {
            String dimNumber = entry.getKey();
            if (fixDims.contains(dimNumber)) {
                continue;
            }
            Set<String> members = entry.getValue();
            // Exactly one member puts the dimension in the slicer; any other count, including an
            // empty set, puts it on an axis.
            if (members.size() == 1) {
                whereDims.add(dimNumber);
                continue;
            }
            rowColDims.add(dimNumber);
        }
        //sql结果为行列时,必须包含2个维度
        while (rowColDims.size() < 2) {
            String luckyDim = whereDims.remove(0);
            rowColDims.add(luckyDim);
        }

        StringBuilder rowTubles = new StringBuilder();
        StringBuilder colTubles = new StringBuilder();
        StringBuilder whereTubles = new StringBuilder();


        // Same axis layout as the other overload: even positions go to rows, odd positions to
        // columns, with budget periods sorted.
        for (int i = 0; i < rowColDims.size(); i++) {
            //行列选择参数构造
            String dimNumber = rowColDims.get(i);
            Dimension dimension = modelCache.getDimension(dimNumber);
            Collection<String> members = queryInfo.get(dimNumber);

            String dimHeadStr = "`" + dimension.getShortNumber() + "`";

            if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)) {
                members = sortMembersByBp(members);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("{");
            for (String member : members) {
                sb.append(dimHeadStr)
                        .append(" -> ")
                        .append("`")
                        .append(member)
                        .append("`")
                        .append(",");
            }
            sb.setCharAt(sb.length() - 1, '}');
            if (i % 2 == 0) {
                rowTubles.append(sb)
                        .append(" * ");
            } else {
                colTubles.append(sb)
                        .append(" * ");
            }
        }
        // Removes the final " * " from each axis builder.
        rowTubles.setLength(rowTubles.length() - 3);
        colTubles.setLength(colTubles.length() - 3);
        if (CollectionUtils.isNotEmpty(whereDims)) {
            whereTubles.append("(");
            for (String dimNumber : whereDims) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                Set<String> members = queryInfo.get(dimNumber);
                String memberNumber = members.iterator().next();
                String memberMdxString = "`" + dimension.getShortNumber() + "` -> `" + memberNumber + "`";
                whereTubles.append(memberMdxString)
                        .append(",");
            }
            whereTubles.setCharAt(whereTubles.length() - 1, ')');
        }

        // Rows carry the va measure, and the where clause is added only when slicer dimensions
        // remain.
        String sql = "select " +
                rowTubles + " * {measures.va} on rows," +
                colTubles + " on columns " +
                "from " + mdxCubeName;


        if (whereTubles.length() > 0) {
            sql += " where " + whereTubles;
        }
        return sql;
    }

    /**
     * Orders period numbers by extractKey; e.g. [FY2024.Q1, FY2024.M02, FY2024] get keys 202404,
     * 202401 and 202499 and come out as FY2024.M02, FY2024.Q1, FY2024. Members with an equal key
     * keep their input iteration order within the group.
     */
    public static List<String> sortMembersByBp(Collection<String> members) {
        // Members are grouped by their sort key in a map, so members sharing a key are all kept
        // next to each other; the result has the same size as the input.
        Map<Integer, List<String>> bgMap = Maps.newHashMapWithExpectedSize(members.size());
        for (String member : members) {
            bgMap.computeIfAbsent(extractKey(member), k -> new ArrayList<>()).add(member);
        }
        // Groups are emitted in ascending key order and flattened back into one list.
        List<String> sortBp = bgMap.entrySet().stream()
                .sorted(Map.Entry.comparingByKey())
                .flatMap(e -> e.getValue().stream())
                .collect(Collectors.toList());
        return sortBp;
    }


    // Helper method for extracting the custom sort key
    private static int extractKey(String element) {
        if (element.startsWith("BudgetPeriod")) {
            // Keys collide here and at the fallback below: several unknown or "BudgetPeriod"
            // members share one key and are grouped together at the end.
            return Integer.MAX_VALUE; // BudgetPeriod always goes to the end
        }

        // An "FY" number needs four digits at positions 2 to 5, or substring or parseInt throws;
        // the character at position 6 is skipped as a separator before the period type.
        if (element.startsWith("FY")) {
            int year = Integer.parseInt(element.substring(2, 6));
            if (element.length() < 7) {
                // utter fy
                return year * 100 + 99; // Large number to ensure they come last
            }
            String type = element.substring(7);
            if (type.startsWith("M")) {
                int month = Integer.parseInt(type.substring(1));
                // Months 1 to 12 map to a tens digit 0 to 3 (the quarter) and a units digit 0 to
                // 2; e.g. M05 gives 202400 + 1*10 + 1 = 202411.
                return year * 100 + ((month - 1) / 3) * 10 + ((month - 1) % 3); // Returns a sequential key for months
            } else if (type.startsWith("Q")) {
                int qu = Integer.parseInt(type.substring(1).replace("._inv", ""));
                // A quarter sorts right after its three months: Q2 gives 202400 + 10 + 4 = 202414,
                // after M04 to M06 at 202410 to 202412. A "._inv" suffix is removed before
                // parsing.
                return year * 100 + (qu - 1) * 10 + 4; // Returns a sequential key for quarters
            } else if (type.startsWith("HF")) {
                int hf = Integer.parseInt(type.substring(2).replace("._inv", ""));
                // HF1 gives 202415, just after Q2 (202414), and HF2 gives 202435, just after Q4
                // (202434). Any other type after "FY" falls through to the MAX_VALUE key.
                return year * 100 + hf * 20 - 10 + 5; // Returns a sequential key for half-year periods
            }
        }

        return Integer.MAX_VALUE; // Handle unexpected format
    }


    /**
     * 计算BP范围,为区间扩大, 按层级将BP[min,max]均分界定,计算各个区间内最大最小值,前后offset.计算得出所有的BP范围
     *
     * @param modelCache  模型缓存
     * @param originBpSet 参与公式计算的所有BP
     * @param min         计算BP的offset最小值
     * @param max         计算BP的offset最大值
     * @return Set<String>
     */
    public static Set<String> calcBp(IModelCacheHelper modelCache, Set<String> originBpSet, Integer min, Integer max) {
        // The result always contains every original period, plus the filled and offset periods
        // added below.
        Set<String> calcBp = new HashSet<>(originBpSet);
        Map<Integer, List<String>> bpMemberForLevel = new HashMap<>(16);
        // Periods are grouped by tree level, so each level is widened on its own range; each
        // number must resolve to a member, or getLevel throws.
        for (String bpNumber : originBpSet) {
            Member bpMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), bpNumber);
            int level = bpMember.getLevel();
            List<String> bpMembers = bpMemberForLevel.computeIfAbsent(level, v -> new ArrayList<>(16));
            bpMembers.add(bpNumber);
        }
        Set<String> fillSet = Sets.newHashSet();
        for (Map.Entry<Integer, List<String>> entry : bpMemberForLevel.entrySet()) {
            List<String> leafBpMembers = entry.getValue();
            // Lowest and highest numbers by plain string comparison; get() cannot fail because
            // each level list was created holding one element.
            String minLeafBpNumber = leafBpMembers.stream().min(String::compareTo).get();
            String maxLeafBpNumber = leafBpMembers.stream().max(String::compareTo).get();
            // Adds every member between the two ends of the level's range, as returned by the
            // cache.
            fillSet.addAll(modelCache.getMemberBetween(SysDimensionEnum.BudgetPeriod.getNumber(), minLeafBpNumber, maxLeafBpNumber, true).stream().map(BaseCache::getNumber).collect(Collectors.toList()));
            // For a negative min, adds offsets min to -1 from the lowest period; e.g. min=-2 adds
            // the periods two and one steps before. When an offset returns null, the lowest period
            // itself is added instead.
            if (min < 0) {
                for (int i = min; i < 0; i++) {
                    Member memberOffset = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), minLeafBpNumber, i);
                    if (memberOffset != null) {
                        fillSet.add(memberOffset.getNumber());
                    } else {
                        fillSet.add(minLeafBpNumber);
                    }
                }
            }
            // The same in the other direction: max=3 adds offsets 1 to 3 after the highest period.
            // min and max are unboxed, so null arguments throw NullPointerException.
            if (max > 0) {
                for (int i = 1; i <= max; i++) {
                    Member memberOffset = modelCache.getMemberOffset(SysDimensionEnum.BudgetPeriod.getNumber(), maxLeafBpNumber, i);
                    if (memberOffset != null) {
                        fillSet.add(memberOffset.getNumber());
                    } else {
                        fillSet.add(maxLeafBpNumber);
                    }
                }
            }
        }
        calcBp.addAll(fillSet);
        return calcBp;
    }

    public static String genCalcDimNumber(IModelCacheHelper modelCache, List<RuleDto> rules) {
        // Returns that dimension's number when all rules share one main dimension id; mixed ids,
        // or an empty rule list (zero ids), fall back to Account.
        Set<Long> dimSet = rules.stream().map(RuleDto::getMainDimensionId).collect(Collectors.toSet());
        if (dimSet.size() == 1) {
            return modelCache.getDimension(dimSet.iterator().next()).getNumber();
        }
        return SysDimensionEnum.Account.getNumber();
    }



    /**
     * 查询范围中的维度是否含有非叶子成员,含有在baseview上判断,公式只能记录member id,所以只能在baseView上判断叶子
     *
     * @param fixMembers        固定成员范围
     * @param datasetContainsDim 数据集含有的维度
     * @param viewMap           非baseview
     * @param modelCache        获取baseview
     * @return boolean
     */
    public static boolean fixMemberHasNotLeaf(List<FixMember> fixMembers, Set<String> datasetContainsDim, Map<String, Long> viewMap, IModelCacheHelper modelCache) {
        // A null view map makes every lookup pass a null view id.
        if (viewMap == null) {
            viewMap = new HashMap<>(1);
        }
        for (FixMember fixMember : fixMembers) {
            String dimNumber = fixMember.getDimNumber();
            // Fixed members of dimensions that the dataset lacks are ignored.
            if (!datasetContainsDim.contains(dimNumber)) {
                continue;
            }

            // Returns true on the first non-leaf member; an empty list, or one with only leaves,
            // gives false.
            Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), fixMember.getMemberNumber());
            if (!member.isLeaf()) {
                return true;
            }
        }
        return false;
    }

    /**
     * 查询范围中的维度是否含有非叶子成员,含有在baseview上判断,公式只能记录member id,所以只能在baseView上判断叶子
     *
     * @param fixMembers        固定成员范围
     * @param viewMap           非baseview
     * @param modelCache        获取baseview
     * @return boolean
     */
    public static boolean fixMemberHasNotLeaf(List<FixMember> fixMembers, Map<String, Long> viewMap, IModelCacheHelper modelCache) {
        if (viewMap == null) {
            viewMap = new HashMap<>(1);
        }
        for (FixMember fixMember : fixMembers) {
            String dimNumber = fixMember.getDimNumber();

            Member member = modelCache.getMember(dimNumber, viewMap.get(dimNumber), fixMember.getMemberNumber());
            // Members the cache cannot find are skipped rather than counted as non-leaf.
            if (member !=null && !member.isLeaf()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts cells one to one and keeps the input order.
     */
    public static List<IKDCell> toKDCell(List<BGCell> bgCells) {
        List<IKDCell> cells = new ArrayList<>(bgCells.size());
        for (BGCell bgCell : bgCells) {
            IKDCell cell = toKDCell(bgCell);
            cells.add(cell);
        }
        return cells;
    }

    public static IKDCell toKDCell(BGCell bgCell) {
        // Metadata order follows the iteration order of the cell's member map.
        String[] meta = bgCell.getMemberMap().values().toArray(new String[0]);
        IKDValue value = KDValue.valueOf(bgCell.getValue());
        IKDCell cell = KDCell.of(meta);
        cell.setValue(value);
        return cell;
    }

    public static List<BGCell> toBGCell(List<IKDCell> kdCells, IModelCacheHelper modelCache, Long bizModelId) {
        List<BGCell> cells = new ArrayList<>(kdCells.size());
        List<Dimension> dimensions = modelCache.getDimensionList(bizModelId);
        for (IKDCell kdCell : kdCells) {
            BGCell cell = toBGCell(kdCell, modelCache, dimensions);
            cells.add(cell);
        }
        return cells;
    }

    public static BGCell toBGCell(IKDCell kdCell, IModelCacheHelper modelCache, List<Dimension> dimensions) {
        // Pairs meta numbers with dimensions by position, the i-th number with the i-th dimension
        // of the business model, so the meta array must be at least as long as the dimension list.
        String[] number = kdCell.getMeta().getNumber();
        Map<String,String> memberMap = Maps.newHashMapWithExpectedSize(dimensions.size());

        for (int i = 0; i < dimensions.size(); i++) {
            String dimNumber = dimensions.get(i).getNumber();
            // The stored member number comes from the cached member, not straight from the meta
            // array.
            Member member = modelCache.getMember(dimNumber, number[i]);
            memberMap.put(dimNumber, member.getNumber());
        }

        return new BGCell(memberMap, kdCell.getValue().getValue());
    }

    /**
     * 根据查询维度叶子成员情况过滤规则
     *
     * @param rules       规则
     * @param leafFeature 查询维度叶子成员情况
     * @return list
     */
    public static List<RuleDto> filterRuleByLeafFeature(List<RuleDto> rules, LeafFeature leafFeature) {
        List<RuleDto> newRules = Lists.newArrayListWithExpectedSize(rules.size());
        for (RuleDto rule : rules) {
            // A rule is kept when its own feature is ALL, the query feature is null, or the two
            // match by isEquals.
            LeafFeature newLeafFeature = rule.getNewLeafFeature();
            //查询member全level则符合,不抛算法超脏成员异常了,但是要提示用户手动打开超脏单元开关
            if (newLeafFeature != LeafFeature.ALL && leafFeature != null &&
                    !leafFeature.isEquals(newLeafFeature)) {
                continue;
            }
            newRules.add(rule);
        }
        return newRules;
    }

    /**
     * 根据查询维度范围过滤规则
     *
     * @param queryInfoScope 查询范围
     * @param rules          规则
     * @param leafFeature    查询维度叶子成员情况
     * @return 过滤后规则
     */
    public static List<RuleDto> filterRuleByScope(Map<String, Set<String>> queryInfoScope, List<RuleDto> rules, LeafFeature leafFeature) {
        List<RuleDto> newRules = Lists.newArrayListWithExpectedSize(rules.size());
        for (RuleDto rule : rules) {
            LeafFeature newLeafFeature = rule.getNewLeafFeature();
            //查询member全level则符合,不抛算法超脏成员异常了,但是要提示用户手动打开超脏单元开关
            if (newLeafFeature != LeafFeature.ALL && leafFeature != null &&
                    !leafFeature.isEquals(newLeafFeature)){
                continue;
            }
            boolean checked = true;
            // Each dimension in the rule's left members must share at least one member with the
            // query scope. A dimension absent from the scope rejects the rule, and a rule with no
            // left members passes; e.g. left Account {A1,A2} with query Account {A2} is kept.
            Map<String, Set<String>> leftRefMembers = rule.getLeftMembers();
            for (Map.Entry<String, Set<String>> entry : leftRefMembers.entrySet()) {
                String dimNumber = entry.getKey();
                Set<String> leftMembers = entry.getValue();
                Set<String> queryMembers = queryInfoScope.get(dimNumber);
                Set<String> intersection = Sets.newHashSet();
                if (queryMembers != null) {
                    intersection = Sets.intersection(leftMembers, queryMembers);
                }
                if (intersection.isEmpty()) {
                    checked = false;
                    break ;
                }
            }
            if (checked) {
                newRules.add(rule);
            }
        }
        return newRules;
    }

    /**
     * 返回需要通过计算展示的报表数据
     *
     * @param oldCells      计算前
     * @param newCells      计算后
     * @param dimensionList dim
     * @return bgcell
     */
    public static LinkedList<BGCell> getOnlyNewChangeCell(List<BGCell> oldCells, List<BGCell> newCells, List<Dimension> dimensionList) {
        // For duplicate keys, old cells keep the first and new cells keep the one with the later
        // update time, the second on a tie.
        Map<String, BGCell> oldCellMap = oldCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        Map<String, BGCell> newCellMap = newCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1.getUpdateTime() > v2.getUpdateTime() ? v1 : v2));
        LinkedList<BGCell> changeCells = Lists.newLinkedList();
        for (Map.Entry<String, BGCell> entry : newCellMap.entrySet()) {
            // Matched old cells are removed; old cells left without a new counterpart are ignored
            // here, unlike in getChangeCell.
            BGCell oldCell = oldCellMap.remove(entry.getKey());
            BGCell newCell = entry.getValue();
            Object oldValue = oldCell == null ? null : oldCell.getValue();
            Object newValue = newCell.getValue();
            // Compared with zeroIsNull false: a missing old value and a new 0 count as unchanged,
            // while an old 0 and a new null count as a change.
            if (!equalsMetricValue(oldValue, newValue, false)) {
                changeCells.add(newCell);
                // True only when the new value is null, so the prior value is recorded on cells
                // that were cleared.
                if (equalsMetricValue(newValue, null, false)) {
                    newCell.setOldValue(oldValue);
                }
            }
        }
        return changeCells;
    }

    /**
     * 将计算改变的cell下发回去
     *
     * @param oldCells      旧的bgcell
     * @param newCells      新的bgcell
     * @param dimensionList 维度
     * @return 需要在预算保存场景下发的bgcell
     */
    public static LinkedList<BGCell> getChangeCell(List<BGCell> oldCells, List<BGCell> newCells, List<Dimension> dimensionList) {
        // Duplicate keys keep the first cell on both sides.
        Map<String, BGCell> oldCellMap = oldCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        Map<String, BGCell> newCellMap = newCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        LinkedList<BGCell> changeCells = Lists.newLinkedList();
        for (Map.Entry<String, BGCell> entry : newCellMap.entrySet()) {
            BGCell oldCell = oldCellMap.remove(entry.getKey());
            BGCell newCell = entry.getValue();
            Object oldValue = oldCell == null ? null : oldCell.getValue();
            Object newValue = newCell.getValue();
            // Compared with zeroIsNull true: old 5 and new 0 is a change, and since 0 then matches
            // null, the new cell's oldValue is set to 5.
            if (!equalsMetricValue(oldValue, newValue, true)) {
                changeCells.add(newCell);
                if (equalsMetricValue(newValue, null, true)) {
                    newCell.setOldValue(oldValue);
                }
            }
        }
        // Old cells with no new counterpart are emitted as cleared: value null and oldValue set to
        // the previous value. These are the input cell objects, changed in place.
        if (MapUtils.isNotEmpty(oldCellMap)) {
            oldCellMap.values().forEach(cell -> {
                cell.setOldValue(cell.getValue());
                cell.setValue(null);
                changeCells.add(cell);
            });
        }
        return changeCells;
    }




    /**
     * @param baseCells     旧的bgcell
     * @param newCells      新的bgcell
     *                      根据当前传入的BGCell值进行对比查询得到的另一模板,数据有缺失,则置为0
     * @param dimensionList 维度
     * @return 对比后的cell
     */
    public static LinkedList<BGCell> getCompareCell(List<BGCell> baseCells, List<BGCell> newCells, List<Dimension> dimensionList) {
        Map<String, BGCell> baseCellMap = baseCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        Map<String, BGCell> newCellMap = newCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        LinkedList<BGCell> compareCells = Lists.newLinkedList();
        // For each base key with a matching new cell, emits new minus base; e.g. base 100 and new
        // 120 give 20, new null and base 100 give -100, and a null base leaves the new value as
        // is.
        for (Map.Entry<String, BGCell> entry : baseCellMap.entrySet()) {
            BGCell newCell = newCellMap.remove(entry.getKey());
            // Base cells with no new counterpart produce no output.
            if (newCell == null) {
                continue;
            }
            BGCell baseCell = entry.getValue();
            // A null new value is taken as zero.
            BigDecimal newData = newCell.getValue() == null ? BigDecimal.ZERO : transToBigDecimal(newCell.getValue());
            if (baseCell.getValue() != null) {
                BigDecimal baseVal = transToBigDecimal(baseCell.getValue());
                newData = newData.subtract(baseVal);
            }
            BGCell changeCell = new BGCell(newCell.getMemberMap());
            changeCell.setValue(newData);
            compareCells.add(changeCell);
        }
        // New cells with no base counterpart are copied with their value unchanged, which may be
        // null.
        if (MapUtils.isNotEmpty(newCellMap)) {
            newCellMap.values().forEach(cell -> {
                BGCell changeCell = new BGCell(cell.getMemberMap());
                changeCell.setValue(cell.getValue());
                compareCells.add(changeCell);
            });
        }
        return compareCells;
    }

    /**
     * 将对比后的数据再填回到cell中展示
     * @param oldCells 现在cell
     * @param dbCells 数据库中更新后的cell
     * @param dimensionList 维度
     * @return 整合了对比值和真实值的cell
     */
    public static LinkedList<BGCell> getTrustCell(List<BGCell> oldCells, List<BGCell> dbCells, List<Dimension> dimensionList) {
        Map<String, BGCell> dbCellMap = dbCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        Map<String, BGCell> oldCellMap = oldCells.stream().collect(Collectors.toMap(cell -> cell.getKey2(dimensionList), v -> v, (v1, v2) -> v1));
        LinkedList<BGCell> updateCells = Lists.newLinkedList();
        // Gives one output per distinct key of oldCells: the database cell when that key exists
        // there, else the current cell. Database cells whose keys are not in oldCells are dropped.
        for (Map.Entry<String, BGCell> entry : oldCellMap.entrySet()) {
            String key = entry.getKey();
            BGCell oldCell = entry.getValue();
            BGCell dbCell = dbCellMap.get(key);

            if (dbCellMap.containsKey(key)) {
                updateCells.add(dbCell);
            } else {
                updateCells.add(oldCell);
            }
        }
        return updateCells;
    }


    /**
     * A null old value equals a numeric zero new value for either flag, but a null new value
     * equals a zero old value only when zeroIsNull is set. Two numbers compare as BigDecimal at
     * scale 15, so 1 and 1.00 are equal; any other pair uses Objects.equals.
     */
    public static boolean equalsMetricValue(Object oldValue, Object newValue, boolean zeroIsNull) {
        if (oldValue == null && newValue == null) {
            return true;
        }
        if (oldValue == null) {
            if (newValue instanceof Number) {
                BigDecimal newDecimal = transToBigDecimal(newValue);
                return newDecimal.compareTo(BigDecimal.ZERO) == 0;
            }
            // A null old value against a non-numeric new value always counts as different.
            return false;
        } else if (newValue == null) {
            if (zeroIsNull && oldValue instanceof Number) {
                BigDecimal oldDecimal = transToBigDecimal(oldValue);
                return oldDecimal.compareTo(BigDecimal.ZERO) == 0;
            }
            return false;
        } else if (oldValue instanceof Number && newValue instanceof Number) {
            BigDecimal oldDecimal = transToBigDecimal(oldValue);
            BigDecimal newDecimal = transToBigDecimal(newValue);
            return oldDecimal.compareTo(newDecimal) == 0;
        } else {
            return Objects.equals(oldValue, newValue);
        }
    }

    private static BigDecimal transToBigDecimal(Object value) {
        BigDecimal result;
        if (value instanceof BigDecimal) {
            result = (BigDecimal) value;
        } else {
            result = new BigDecimal(value.toString());
        }
        // Rounds half-up to 15 decimals, so differences past the fifteenth decimal vanish. Values
        // other than BigDecimal are parsed from toString, so text that is not a decimal, such as a
        // Double NaN, throws NumberFormatException.
        result = result.setScale(15, BigDecimal.ROUND_HALF_UP);
        return result;
    }

    public static List<QueryRequest> filterPermRead(List<QueryRequest> requests, IModelCacheHelper modelCache) {
        // Requests that filter to null are dropped, and the survivors are the same objects with
        // their member info narrowed.
        List<QueryRequest> reqs = new ArrayList<>(requests.size());
        for (QueryRequest request : requests) {
            QueryRequest req = filterPermRead(request, modelCache);
            if (req != null) {
                reqs.add(req);
            }
        }
        return reqs;
    }

    public static AlgoCalcRequest filterPermRead(AlgoCalcRequest request, IModelCacheHelper modelCache) {
        // Wraps the request's model, dataset and members in a QueryRequest and writes the narrowed
        // member info back into the same request. Returns null when any dimension has no readable
        // member.
        QueryRequest req = new QueryRequest(request.getModelId(), request.getDatasetId(), request.getMemberInfo());
        QueryRequest filterRequest = filterPermRead(req, modelCache);
        if (filterRequest == null) {
            return null;
        }
        request.setMemberInfo(filterRequest.getMemberInfo());
        return request;
    }

    /**
     * 过滤权限
     *
     * @param cells 数据单元
     * @param datasetId 数据集ID
     * @param modelCache 缓存
     * @return 过滤后的数据单元
     */
    public static List<BGCell> filterPermRead(List<BGCell> cells, long datasetId,  IModelCacheHelper modelCache ){
        Long modelId = modelCache.getModelobj().getId();

        // Without permission groups, or when the checker grants full permission, the list is
        // returned unfiltered.
        List<PermDimGroup> permDimGroups = DimMembPermHelper.getPermDimGroupWithData(modelId, datasetId);

        if (CollectionUtils.isEmpty(permDimGroups)) {
            return cells;
        }
        DimMemberPermChecker readPermChecker = DimMembPermHelper.getReadPermChecker(modelId, datasetId);
        if (readPermChecker.hasAllPerm()) {
            return cells;
        }
        List<BGCell> permDatas = Lists.newArrayListWithExpectedSize(cells.size());
        for (BGCell cell : cells) {
            Map<String, MemberItem> memberGroup = Maps.newHashMap();
            // The sandbox dimension is left out of the check, and every other dimension's member
            // must resolve in the cache.
            cell.getMemberMap().forEach((dim,mem)->{
                // 沙箱为数据集所属，无需判断权限
                if(SysDimensionEnum.Sandbox.getNumber().equals(dim)){
                    return;
                }
                MemberItem mi = new MemberItem(true, modelCache.getMember(dim, mem).getId());
                memberGroup.put(dim, mi);
            });
            // A cell is kept only when the read checker accepts its whole member group.
            if (readPermChecker.check(memberGroup)) {
                permDatas.add(cell);
            }
        }
        return permDatas;
    }

    public static QueryRequest filterPermRead(QueryRequest request, IModelCacheHelper modelCache) {
        Map<String, Set<String>> permissionMap = Maps.newHashMapWithExpectedSize(16);
        // Collects the readable member numbers of each queried dimension for the dataset's
        // business model.
        for (String dimNumber : request.getMemberInfo().keySet()) {

            Long bizCtrlRangeId = modelCache.getBusModelByDataSet(request.getDatasetId());
            Set<String> permMemberNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber, request.getModelId(), bizCtrlRangeId, DimMembPermType.READ, true);
            permissionMap.put(dimNumber,permMemberNumbers);
        }
        Map<String, Set<String>> newQueryInfo = new HashMap<>(16);
        for (Map.Entry<String, Set<String>> entry : request.getMemberInfo().entrySet()) {
            String dimNumber = entry.getKey();
            Set<String> value = entry.getValue();
            Set<String> permMembNumbers = permissionMap.get(dimNumber);
            // A dimension with no permission set is kept unfiltered.
            if(permMembNumbers==null){
                newQueryInfo.put(dimNumber, value);
                continue;
            }
            // Guava's intersection is an unmodifiable view backed by both sets, so later changes
            // to either one show through; e.g. query {A1,A2} with readable {A2,A3} gives {A2}.
            Set<String> hasPermSet = Sets.intersection(value, permMembNumbers);

            // A single dimension with no readable member discards the whole request.
            if(CollectionUtils.isEmpty(hasPermSet)){
                log.info("当前用户没有("+dimNumber+")维度的成员读取权限");
                return null;
            }
            newQueryInfo.put(dimNumber,hasPermSet);
        }
        // The request is changed in place and returned.
        request.setMemberInfo(newQueryInfo);
        return request;
    }


    public static SaveRequest filterPermWrite(SaveRequest request, IModelCacheHelper modelCache) {
        Long modelId = modelCache.getModelobj().getId();
        // Unlike the cell read filter, no permission-group check comes first; with full write
        // permission the request is returned untouched.
        DimMemberPermChecker writePermChecker = DimMembPermHelper.getWritePermChecker(modelId, request.getDatasetId());
        if (writePermChecker.hasAllPerm()) {
            return request;
        }
        List<BGCell> permDatas = Lists.newArrayListWithExpectedSize(request.getDatas().size());
        for (BGCell data : request.getDatas()) {
            Map<String, MemberItem> memberGroup = Maps.newHashMap();
            data.getMemberMap().forEach((dim,mem)->{
                // 沙箱为数据集所属，无需判断权限
                if(SysDimensionEnum.Sandbox.getNumber().equals(dim)){
                    return;
                }
                MemberItem mi = new MemberItem(true, modelCache.getMember(dim, mem).getId());
                memberGroup.put(dim, mi);
            });
            if (writePermChecker.check(memberGroup)) {
                permDatas.add(data);
            }
        }
        // Replaces the request's data with the writable cells, which may leave an empty list; the
        // same request object is returned.
        request.setDatas(permDatas);
        return request;
    }


    /**
     * 获取公式中用的cube名称
     *
     * @param bizModelId 业务模型Id
     * @return String
     */
    public static String getCubeNumber(Long bizModelId) {
        // Resolves the dataset by this id and uses the analysis cube name whenever an analysis
        // context is set.
        Dataset dataSet = DatasetServiceHelper.getInstance().getDataSet(bizModelId);
        return getCubeNumber(dataSet, false);
    }

    /**
     * 获取公式中用的cube名称
     * @param dataSet   数据集
     * @param onlyBase 只需要base cube名,不需要分析模型名(该功能在报表联查场景使用的方法)
     * @return String
     */
    public static String getCubeNumber(Dataset dataSet, boolean onlyBase) {
        // The base name is "CUBE" + dataset number + dataset id; e.g. number DS1 and id 42 give
        // CUBEDS142. The analysis cube is used only when onlyBase is false and a context exists.
        if (onlyBase || OlapContext.getAnalysisContext() == null) {
            return "CUBE" + dataSet.getNumber() + dataSet.getId();
        } else {
            return getAnalysisCubeNumber(dataSet);
        }

    }

    /**
     * 获取分析模型Cube名称
     *
     * @param dataSet 数据集
     * @return cube名
     */
    public static String getAnalysisCubeNumber(Dataset dataSet) {
        // Reads the current analysis context without a null check; getCubeNumber calls this only
        // when the context is set.
        AnalysisContext analysisContext = OlapContext.getAnalysisContext();
        AnalysisCanvasDataset analysisDataset = AnalysisCubeService.getInstance()
                .getAnalysisDataset(analysisContext.getAnalysisCanvasId(), analysisContext.getAnalysisBoxId(), dataSet.getId());
        // The name is "CUBE" + dataset number + "_ANA" + the analysis cube id of the canvas box's
        // dataset.
        return "CUBE" + dataSet.getNumber() + "_ANA" + analysisDataset.getAnalysisCubeId();
    }

}
