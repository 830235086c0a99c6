/*
 * Builds one page of cells for a dataset analysis view from cube data. The constructor resolves
 * the text-field members. Variables are replaced, descendants are expanded, account members
 * outside the dataset are dropped, and duplicates and base-view analysis members are skipped, then
 * read permission filters what is left. query() has the processor lay out the text cells for the
 * page window, then runs one cube query per value field and places each returned value on the row
 * whose key matches. The finished cell list goes to the processor. Lookup, permission and query
 * failures surface as KDBizException.
 */
package kd.epm.eb.business.qinganalysis;

import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.qinganalysis.model.DataCell;
import kd.epm.eb.business.qinganalysis.model.DimMemberDto;
import kd.epm.eb.business.qinganalysis.model.DimensionDto;
import kd.epm.eb.business.qinganalysis.model.DsDataModel;
import kd.epm.eb.business.qinganalysis.model.ValueFieldConfigDto;
import kd.epm.eb.business.qinganalysis.processor.IQingAnalysisDSProcessor;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.var.TemplateVarCommonUtil;
import kd.epm.eb.olap.service.biztemplate.QueryBizTemplate;
import kd.epm.eb.olap.service.request.AlgoCalcRequest;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

public class QingAnalysisDSQuery {

    private final static Log log = LogFactory.getLog(QingAnalysisDSQuery.class);

    private final DsDataModel dataModel;
    private final IModelCacheHelper modelCache;
    private final long datasetId;
    private final IQingAnalysisDSProcessor processor;
    /**
     * Variable configuration of the model, used by ReportVarUtil to turn variable member numbers
     * into real ones. It is loaded in the constructor before partitionTextFieldMember, which reads
     * it.
     */
    private final Map<String, Map<String, String>> varConfMap;
    /**
     * Text-field dimension number mapped to its resolved, permission-filtered members, in
     * configured field order. query() passes the whole map to the processor, which does the
     * paging.
     */
    private final LinkedHashMap<String, List<Member>> textFieldMemberMap;
    /**
     * Product of the member-list sizes in textFieldMemberMap, computed once when the object is
     * built.
     */
    private final long totalCount;

    // 取数据起始行，从0开始，processor中转后从1开始
    private final int startRow;
    // 一次取数据条数
    private final int limit;

    private static final String LOG_TAG = "QingDSQuery";

    public QingAnalysisDSQuery(DsDataModel dataModel, IModelCacheHelper modelCache, long datasetId,
                               IQingAnalysisDSProcessor processor, int startRow, int limit) {
        this.dataModel = dataModel;
        this.modelCache = modelCache;
        this.datasetId = datasetId;
        this.processor = processor;
        // Must run before partitionTextFieldMember on the next line, since variable resolution
        // there reads varConfMap.
        this.varConfMap = QingAnalysisDSVarModelService.getInstance().getModelVarConf(modelCache.getModelobj().getId());
        this.textFieldMemberMap = partitionTextFieldMember(dataModel, modelCache);
        // Depends on textFieldMemberMap, so it must follow the line above.
        this.totalCount = calcTotalCount();
        // Caller passes a 1-based row, so 101 is stored as 100.
        this.startRow = startRow - 1;
        this.limit = limit;
    }

    /**
     * Checks all configured members without querying: each value field and the hidden fields go
     * through the same resolve-and-check path as query(). The first missing member throws
     * KDBizException, and the returned maps are discarded.
     */
    public void checkMemberIsExits() {
        for (int valIndex = 0; valIndex < dataModel.getValueFieldConf().size(); valIndex++) {
            ValueFieldConfigDto configDto = dataModel.getValueFieldConf().get(valIndex);
            getValueDimMember(configDto);
        }
        getHideDimMember();
    }

    /**
     * 查询指定区间数据
     */
    public void query() {
        try {
            Stopwatch totalWatch = Stopwatch.createStarted();
            log.info("{} start startRow:{} limit:{}", LOG_TAG, startRow, limit);

            // Resolved once and shared by every value field's query and row key.
            Map<String, String> hideDimMemberMap = getHideDimMember();

            // 截取成员子集
            Map<String, List<Member>> textSubList = textFieldMemberMap;

            // Created empty and handed to buildTextFieldCell. queryData then uses its contents as
            // the text-dimension filter, so only members on this page are queried.
            Map<String, Set<String>> pageMemNumberMap = new LinkedHashMap<>(textSubList.size());
            // 分页区间内的行key(成员ID拼接)
            List<String> pageMemRowKeyList = new ArrayList<>(limit);
            // 为文本字段填充单元格，行序号从1开始
            Pair<Integer, List<DataCell>> pair = processor.buildTextFieldCell(textSubList, pageMemRowKeyList, pageMemNumberMap, startRow, limit);
            // 文本字段共占几列
            int textColCount = pair.getLeft();
            // 当前区间数据单元格集合
            List<DataCell> cellList = pair.getRight();
            log.info("{} buildTextFieldCell cellSize:{} cost:{}ms", LOG_TAG, cellList.size(), totalWatch.elapsed(TimeUnit.MILLISECONDS));

            Stopwatch subWatch = Stopwatch.createStarted();
            for (int valIndex = 0; valIndex < dataModel.getValueFieldConf().size(); valIndex++) {
                // 单字段耗时
                subWatch.reset().start();
                // 字段序号从1开始，行序号也是从1开始，所以下面map key中行序号与文本字段列序号共用pageMemRowKeyList的内容，但值加1
                int colIndex = textColCount + valIndex;
                ValueFieldConfigDto configDto = dataModel.getValueFieldConf().get(valIndex);

                Map<String, String> valueDimMemberMap = getValueDimMember(configDto);

                // The order here (text dims, then hidden, then value) is what cell.getKey uses. It
                // must line up with the order cellKey is built in below, or no cell finds its row.
                List<String> dimNumberList = new ArrayList<>(textSubList.keySet());
                dimNumberList.addAll(hideDimMemberMap.keySet());
                dimNumberList.addAll(valueDimMemberMap.keySet());

                // 查询数据
                List<BGCell> cells = queryData(modelCache.getModelobj().getId(), datasetId, pageMemNumberMap, hideDimMemberMap, valueDimMemberMap);
                log.info("{} colName:{} colIndex:{} dimSize:{} resultSize:{} cubeQueryCost:{}ms",
                        LOG_TAG, configDto.getName(), colIndex, dimNumberList.size(), cells.size(), subWatch.elapsed(TimeUnit.MILLISECONDS));
                subWatch.reset().start();

                // 行标识，从1开始，会把第一列的文本字段占几列相加，但row key中的序号还是从1开始
                Map<String, Integer> memKeyRowMap = new HashMap<>(pageMemRowKeyList.size());
                // Joins member numbers in map insertion order, e.g. hidden {Version: V1, Entity:
                // E1} gives "V1!E1".
                String hideMemberKey = hideDimMemberMap.values().stream().collect(Collectors.joining(String.valueOf('!')));
                String valueMemberKey = valueDimMemberMap.values().stream().collect(Collectors.joining(String.valueOf('!')));
                // 行标识，从1开始
                AtomicInteger dataRow = new AtomicInteger(1);
                pageMemRowKeyList.forEach(rowKey -> {
                    // Without hidden members no extra separator is added, e.g. rowKey "R" and
                    // value "A1!P1" give "RA1!P1". With hidden "V1" the key is "RV1!A1!P1".
                    String cellKey = hideDimMemberMap.isEmpty()
                            ? rowKey + valueMemberKey
                            : rowKey + hideMemberKey + '!' + valueMemberKey;
                    // 行从1开始
                    memKeyRowMap.put(cellKey, dataRow.getAndIncrement());
                });

                // The return inside forEach acts as continue: result cells whose key matches no
                // page row are dropped.
                cells.forEach(cell -> {
                    // 按维度顺序生成单元格key
                    String key = cell.getKey(dimNumberList);
                    // 获取行提示数据所在行
                    Integer row = memKeyRowMap.get(key);
                    // 没有对应行时跳过
                    if (row == null) {
                        return;
                    }
                    // 单元格中的文本字段是属于行提示列且位于第一列，从1开始计算，因此提前在文本字段中添加
                    cellList.add(new DataCell(row, colIndex, cell.getValue()));
                });
                log.info("{} colName:{} colIndex:{} dimSize:{} resultSize:{} buildCellCost:{}ms",
                        LOG_TAG, configDto.getName(), colIndex, dimNumberList.size(), cells.size(), subWatch.elapsed(TimeUnit.MILLISECONDS));
            }

            // The row count handed over is the number of page row keys, not totalCount.
            processor.process(cellList, pageMemRowKeyList.size());
            log.info("{} finish startRow:{} limit:{} cost:{}ms", LOG_TAG, startRow, limit, totalWatch.elapsed(TimeUnit.MILLISECONDS));
        } catch (Exception e) {
            // 记录错误日志
            log.error(CommonServiceHelper.getStackTraceStr(e));
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 获取隐藏字段成员
     */
    private Map<String, String> getHideDimMember() {
        // Only the first member of each hidden dimension is used. Dimensions with no members are
        // left out of the map, so the query does not constrain them.
        long modelId = modelCache.getModelobj().getId();
        List<DimensionDto> hideFields = dataModel.getHideFields();
        Map<String, String> hideDimMemberNumberMap = new LinkedHashMap<>(hideFields.size());
        for (DimensionDto dimDto : hideFields) {
            if (CollectionUtils.isEmpty(dimDto.getMembers())) {
                continue;
            }
            String dimNumber = dimDto.getDimNumber();
            // 获取第一个
            DimMemberDto memberDto = dimDto.getMembers().get(0);
            String memNumber = memberDto.getNumber();
            if (TemplateVarCommonUtil.checkIsVar(memNumber, dimNumber)) {
                memNumber = ReportVarUtil.getRealDimByVar(modelId, memNumber, dimNumber, varConfMap);
            }
            hideDimMemberNumberMap.put(dimNumber, memNumber);
        }
        // Validating here means query() never issues a cube query with a member that is not in the
        // cache.
        checkMemberIsExits(hideDimMemberNumberMap);
        return hideDimMemberNumberMap;
    }

    /**
     * 获取值字段成员
     */
    private Map<String, String> getValueDimMember(ValueFieldConfigDto configDto) {
        long modelId = modelCache.getModelobj().getId();
        List<DimensionDto> dims = configDto.getDims();
        Map<String, String> valueDimMemberNumberMap = new LinkedHashMap<>(dims.size());
        for (DimensionDto dimDto : dims) {
            if (CollectionUtils.isEmpty(dimDto.getMembers())) {
                continue;
            }
            String dimNumber = dimDto.getDimNumber();
            // 单个成员，取第一个
            DimMemberDto memberDto = dimDto.getMembers().get(0);
            // 存在单维度设置成员为成员选择的情况
            String memNumber = memberDto.getNumber();
            if (TemplateVarCommonUtil.checkIsVar(memNumber, dimNumber)) {
                memNumber = ReportVarUtil.getRealDimByVar(modelId, memNumber, dimNumber, varConfMap);
            }

            valueDimMemberNumberMap.put(dimNumber, memNumber);
        }
        checkMemberIsExits(valueDimMemberNumberMap);
        return valueDimMemberNumberMap;
    }

    /**
     * 分割文本维度成员
     */
    private LinkedHashMap<String, List<Member>> partitionTextFieldMember(DsDataModel dataModel, IModelCacheHelper modelCache) {
        // A dimension with no entry in dimensionViews falls back to view id 0, here and in
        // checkMemberIsExits.
        JSONObject dimensionViews = dataModel.getDimensionViews();
        // 文本成员
        long modelId = modelCache.getModelobj().getId();
        LinkedHashMap<String, List<Member>> dimMemberMap = new LinkedHashMap<>(16);

        for (DimensionDto dimDto : dataModel.getTextFields()) {
            if (CollectionUtils.isEmpty(dimDto.getMembers())) {
                continue;
            }
            String dimNumber = dimDto.getDimNumber();
            // 取成员可能重复，例如区域即选择中国，又选择了中国子节点的场景，这种场景应该以中国为准。
            Set<String> memberNumberSet = new HashSet<>(16);
            List<Member> memberList = new ArrayList<>(16);
            long viewId = dimensionViews.getLong(dimNumber) == null ? 0L : dimensionViews.getLong(dimNumber);

            for (DimMemberDto memDto : dimDto.getMembers()) {
                String memNumber = memDto.getNumber();
                if (TemplateVarCommonUtil.checkIsVar(memNumber, dimNumber)) {
                    memNumber = ReportVarUtil.getRealDimByVar(modelId, memNumber, dimNumber, varConfMap);
                }
                // 取下级或后代
                List<Member> members = modelCache.getMember(dimNumber, viewId, memNumber, Integer.parseInt(memDto.getScope()));
                // 预算期间特殊处理，如果配置的成员为日期则需要取到最下级
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                        && "2".equals(processor.getQingAnalysisDS().getBpFieldType())) {
                    // When the processor's bp field type is "2", budget period keeps only leaf
                    // members. If none remain, the specific error below is raised.
                    members = members.stream().map(m -> m.isLeaf() ? m : null).filter(Objects::nonNull).collect(Collectors.toList());
                }
                // 过滤分析成员
                Long baseViewIdOnDim = modelCache.getBaseViewIdOnDim(dimNumber);
                boolean isBaseView = IDUtils.equals(baseViewIdOnDim, viewId);

                for (Member m : members) {
                    String mNumber = m.getNumber();
                    //会计科目过滤掉不在数据集的科目
                    if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                        // 如果科目不是配置的数据集的成员，则过滤
                        if (!m.getDatasetId().equals(datasetId)) {
                            continue;
                        }
                    }
                    // 如果成员已经存在则跳过
                    if (!memberNumberSet.add(mNumber)) {
                        continue;
                    }
                    // 根据维度、视图、成员编码从缓存中获取成员信息
                    Member member = modelCache.getMember(dimNumber, viewId, mNumber);
                    // 如果当前视图是维度共享基础视图并且成员是分析成员，则该成员不应该显示，跳过分析成员
                    if (member == null || (isBaseView && member.isAnalyzeMember())) {
                        continue;
                    }
                    memberList.add(m);
                }
            }
            // An empty list is an error, so every text dimension contributes at least one member
            // and totalCount is non-zero whenever text fields exist.
            if (memberList.isEmpty()) {
                if (SysDimensionEnum.BudgetPeriod.getNumber().equals(dimNumber)
                        && "2".equals(processor.getQingAnalysisDS().getBpFieldType())) {
                    throw new KDBizException(ResManager.loadKDString("预算期间为日期类型时，其成员范围需配置为明细成员",
                            "QingAnalysisDSService_14", "epm-eb-business"));
                }
                throw new KDBizException(
                        ResManager.loadResFormat("查询错误，已配置的文本字段成员由于删除或赋值成员所在视图、数据集与数据源不一致导致成员不存在，或数据中缺少%1维度",
                                "QingAnalysisDSService_13", "epm-eb-business", dimNumber));
            }
            dimMemberMap.put(dimNumber, memberList);
        }
        // Permission filtering runs last, on the already deduplicated lists.
        return filterPermRead(dimMemberMap, modelCache.getModelobj().getId(), datasetId, modelCache);
    }

    private long calcTotalCount() {
        // E.g. sizes 3 and 4 give 12 rows. With no text fields the stream is empty and orElse
        // yields 0.
        return textFieldMemberMap.values().stream().mapToLong(List::size).reduce((i1, i2) -> i1 * i2).orElse(0);
    }

    public long getTotalCount() {
        return totalCount;
    }

    /**
     * 拼接指定页数的成员编码查询条件，执行cube查询并返回结果
     */
    private List<BGCell> queryData(long modelId, long datasetId, Map<String, Set<String>> pageMemNumberMap, Map<String, String> hideDimMemberMap, Map<String, String> valueDimMemberMap) {
        // 汇总本次要查询的维度成员信息
        Map<String, Set<String>> memberInfo = new HashMap<>(20);
        // 文本字段维度成员
        memberInfo.putAll(pageMemNumberMap);
        // 隐藏字段维度成员
        hideDimMemberMap.forEach((dim, mem) -> {
            memberInfo.put(dim, Sets.newHashSet(mem));
        });
        // 值字段维度成员
        valueDimMemberMap.forEach((dim, mem) -> {
            memberInfo.put(dim, Sets.newHashSet(mem));
        });

        // 使用已封装的默认服务实现类
        QueryBizTemplate queryBizTemplate = QueryBizTemplate.newInstance();
        return queryBizTemplate.doService(new AlgoCalcRequest(modelId, datasetId, memberInfo, Lists.newArrayList()));
    }

    /**
     * 检测成员是否存在，不存在则报错
     */
    private void checkMemberIsExits(Map<String, String> memberInfo) {

        JSONObject dimensionViews = dataModel.getDimensionViews();
        memberInfo.forEach((dim, mem) -> {
            // 根据维度和成员编码从缓存中取成员，为空则报错
            long viewId = dimensionViews.getLong(dim) == null ? 0L : dimensionViews.getLong(dim);
            Member member = modelCache.getMember(dim, viewId, mem);
            if (member == null) {
                throw new KDBizException(
                        ResManager.loadResFormat("维度[%1]的成员[%2]不存在，请重新配置。",
                                "QingAnalysisDSService_12", "epm-eb-business", dim, mem));
            }
            if (SysDimensionEnum.Account.getNumber().equals(dim)) {
                //科目取非当前数据集的错误提示
                if (!member.getDatasetId().equals(datasetId)) {
                    throw new KDBizException(
                            ResManager.loadResFormat("维度[%1]的成员[%2]不存在，请重新配置。",
                                    "QingAnalysisDSService_12", "epm-eb-business", dim, mem));
                }
            }
        });
    }

    /**
     * Keeps only members the current user may read, preserving list order. A null permission set
     * leaves a dimension unfiltered, while an empty intersection throws.
     */
    private LinkedHashMap<String, List<Member>> filterPermRead(
            LinkedHashMap<String, List<Member>> dimMemberMap, long modelId, long datasetId, IModelCacheHelper modelCache) {

        Map<String, Set<String>> permissionMap = new HashMap<>(dimMemberMap.size());
        for (String dimNumber : dimMemberMap.keySet()) {
            // 获取权限管控范围
            Long bizCtrlRangeId = modelCache.getBusModelByDataSet(datasetId);
            // 获取查询成员权限
            Set<String> permMemberNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber, modelId,
                    bizCtrlRangeId,
                    DimMembPermType.READ, true);
            permissionMap.put(dimNumber, permMemberNumbers);
        }

        LinkedHashMap<String, List<Member>> newDimMemberMap = new LinkedHashMap<>(dimMemberMap.size());
        for (Map.Entry<String, List<Member>> entry : dimMemberMap.entrySet()) {
            String dimNumber = entry.getKey();
            List<Member> memberList = entry.getValue();
            Set<String> permMembNumbers = permissionMap.get(dimNumber);
            if (permMembNumbers == null) {
                newDimMemberMap.put(dimNumber, memberList);
                continue;
            }
            // Members are matched to permissions by number only.
            Set<String> memNumberSet = memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
            Set<String> hasPermSet = Sets.intersection(memNumberSet, permMembNumbers);
            if (CollectionUtils.isEmpty(hasPermSet)) {
                throw new KDBizException(ResManager.loadResFormat("当前用户没有(%1)维度的成员读取权限", "QingAnalysisDSService_10", "epm-eb-business", dimNumber));
            }
            // 保留原成员的顺序
            List<Member> hasPermList = memberList.stream().filter(m -> hasPermSet.contains(m.getNumber())).collect(Collectors.toList());
            newDimMemberMap.put(dimNumber, hasPermList);
        }
        return newDimMemberMap;
    }
}
