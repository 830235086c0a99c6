/*
 * Drives Dupont node components through the canvas data cycle. buildQueryDim collects, for each
 * Dupont config entry, the members to fetch, and merges them into a QueryDto keyed by model,
 * dataset and view map. processQueryResult looks up the QueryDto with the same key and fills each
 * entry's value, name, cell type and data type from its result. processChangeMember turns edited
 * entry values into sandbox cells, records their coordinates in a map shared across items, saves
 * them and runs the analysis rule chain. getCoverData returns the stored changes grouped by
 * dataset. buildQueryDim must run before processQueryResult on the same dtoList, because results
 * are read from the QueryDto that the first call registered.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.BaseModel;
import kd.epm.eb.business.analysiscanvas.model.BizValue;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.DupontModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDto;
import kd.epm.eb.business.analysiscanvas.query.dto.QueryDtoHelper;
import kd.epm.eb.business.bizrule.RuleExecutionService;
import kd.epm.eb.business.bizrule.RuleFindService;
import kd.epm.eb.common.bgmddatalock.BgmdDataLockService;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.olapdao.AnalysisContext;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.olapdao.CellConvertUtils;
import kd.epm.eb.common.olapdao.FixMember;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.rule.execute.RuleExecuteTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.impl.bizrule.entity.RuleDto;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.Options;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class DupontDataService extends AbstractDataService implements IVarService {

    /**
     * The canvas box passed here is read later for the canvas id and box id when edited values are
     * written to the sandbox.
     */
    public DupontDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    /**
     * 构建取数维度{@link QueryDto#getQueryDim()}
     * @param itemList  组件配置模型{@link kd.epm.eb.business.analysiscanvas.model}集合
     * @param filterItemList 过滤组件配置模型集合
     * @param dtoList  取数维度封装累加集合{@link QueryDtoHelper#getQueryDto}
     * @param optType 添加类型{@link AnalysisCanvasConstants.OptType}
     * @param calcParam 计算参数{@link JSONObject}
     */
    @Override
    public void buildQueryDim(List<CustomItem> itemList, List<CustomItem> filterItemList, List<QueryDto> dtoList,
                              AnalysisCanvasConstants.OptType optType, JSONObject calcParam) {
        // Each item is handled on its own. An AnalysisCanvasException from any step records a code
        // and message on that item only, and the loop goes on with the next item. Entries of that
        // item that were merged before the failure stay in dtoList.
        itemList.forEach(item -> {
            try {
                DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);

                //模型
                long modelId = IDUtils.toLong(dupontModel.getModel());
                //数据集
                long datasetId = IDUtils.toLong(dupontModel.getDataset());
                // The cache is looked up per model id and supplies the dimensions, members and
                // views that the checks below need.
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

                //过滤组件取数维度
                Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);

                //杜邦配置中，只存在当前分析视角
                dupontModel.getDupontConfig().forEach(config -> {
                    // 获取杜邦分析体中维度视角
                    JSONObject dimensionViews = config.getDimensionViews();
                    // Maps each dimension number to the view id chosen for it in this entry. The
                    // same map is part of the QueryDto key, so processQueryResult must rebuild it
                    // the same way.
                    Map<String, Long> viewMap = getViewMap(dimensionViews);
                    //检查关联计算
                    checkRelQueryDim(optType, viewMap, modelCache, datasetId, calcParam);

                    // Member sets per dimension number for this entry only. They are merged into
                    // the shared QueryDto after they have been validated.
                    Map<String, Set<String>> queryDim = new HashMap<>(20);
                    //业务内容取值
                    Set<String> indexMemberSet = new HashSet<>(2);
                    //指标可能不存在。没有浏览框
                    if (config.getDim() != null && StringUtils.isNotBlank(config.getNum())) {
                        // Only this entry's single indicator member is queried on the indicator
                        // dimension.
                        indexMemberSet.add(config.getNum());
                    }
                    // The dimension key is stored even when no indicator is chosen, with an empty
                    // member set.
                    queryDim.put(config.getDim(), indexMemberSet);
                    //杜邦其他分析维度
                    setOtherDim(config.getDims(), filterDim, queryDim);

                    //检查取数维度值有效性
                    checkQueryDim(queryDim, viewMap, modelCache, datasetId);

                    //获取或创建对应的取数模型
                    QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
                    //合并取数维度
                    QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
                });
            } catch (AnalysisCanvasException e) {
                // An exception without its own code is recorded with code 1.
                item.setCode(e.getCode() != null ? e.getCode() : 1);
                item.setMsg(e.getMessage());
            }
        });
    }

    /**
     * 处理取数结果
     * @param itemList  组件配置模型{@link BaseModel}集合
     * @param filterItemList 过滤组件模型集合
     * @param dtoList  取数维度封装累加集合{@link QueryDtoHelper#getQueryDto}
     * @param optType 添加类型{@link AnalysisCanvasConstants.OptType}
     * @param calcParam 计算参数{@link JSONObject}
     */
    @Override
    public void processQueryResult(List<CustomItem> itemList, List<CustomItem> filterItemList,
                                   List<QueryDto> dtoList, AnalysisCanvasConstants.OptType optType,
                                   JSONObject calcParam) {
        itemList.forEach(item -> {
            // Items that failed while their query dimensions were built are skipped, and their
            // configs are left unfilled.
            if(!item.isSuccess()){
                return;
            }
            DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);

            Long modelId = IDUtils.toLong(dupontModel.getModel());

            Long datasetId = IDUtils.toLong(dupontModel.getDataset());

            //过滤组件取数维度
            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);

            //杜邦配置中，只存在当前分析视角
            dupontModel.getDupontConfig().forEach(config -> {
                // 获取杜邦分析体中维度视角
                JSONObject dimensionViews = config.getDimensionViews();
                Map<String, Long> viewMap = getViewMap(dimensionViews);

                // The same model, dataset and view map as in buildQueryDim lead back to the
                // QueryDto whose result holds this entry's cell.
                QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);

                Map<MembersKey, BGCell> queryResult = queryDto.getQueryResult();

                // Fixed members come from the entry's analysis dimensions and the selector
                // filters. The indicator and any missing dimensions are added later in
                // processModelResult.
                Map<String, String> fixMemberMap = genFixMemberMap(config.getDims(), filterDim);

                // optType and calcParam are applied to the fixed members here, before the cell
                // coordinate is built from them.
                setRelQueryFixMember(optType, fixMemberMap, calcParam);

                processModelResult(dupontModel, config, fixMemberMap, queryResult);
            });

            // Stores the model back on the item once every config entry has its value, name, ct
            // and dt set.
            ModelHelper.updateModel(item, dupontModel);
        });
    }

    /**
     * Fills one Dupont entry. It builds the entry's full cell coordinate, reads the value from
     * queryResult, and sets the indicator name, the cell type flags and the metric data type. The
     * view map is rebuilt from the entry, as in the callers.
     */
    private void processModelResult(BaseModel baseModel, BizValue config, Map<String, String> fixMemberMap,
                                    Map<MembersKey, BGCell> queryResult) {

        DupontModel dupontModel = (DupontModel)baseModel;

        // 获取杜邦分析体中维度视角
        JSONObject dimensionViews = config.getDimensionViews();
        Map<String, Long> viewMap = getViewMap(dimensionViews);

        Long modelId = IDUtils.toLong(dupontModel.getModel());
        Long datasetId = IDUtils.toLong(dupontModel.getDataset());

        // The model cache is fetched again here because only the model and the config are passed
        // in.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        //业务模型
        Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
        // 批量查询维度基础视角
        Map<String, Long> baseViewMap = modelCache.getViewsByDataSetIncludeBase(datasetId);

        //维度顺序,数据集相关顺序
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        // Dimension numbers are taken in dataset order. getCellValue uses this order to build a
        // key that matches the keys in queryResult.
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

        String bizDim = config.getDim();
        String memNum = config.getNum();

        /*----获取单元值------*/
        Map<String, String> queryCellMap = new HashMap<>(fixMemberMap);
        // The indicator is put after the fixed members are copied, so it replaces any fixed member
        // on the same dimension.
        queryCellMap.put(bizDim, memNum);

        //缺失维度补充成员
        fillMissMember(queryCellMap, sortedDimList, modelCache);
        //获取单元格
        Object value = getCellValue(modelCache, queryCellMap, sortedDimList, queryResult);
        config.setValue(value);

        //获取指标名称
        Member member = modelCache.getMember(bizDim, viewMap.get(bizDim), memNum);
        // The name comes from the indicator member as seen in this entry's view of the indicator
        // dimension.
        config.setName(member.getName());

        /*
         ct 单元类型：0 非实体单元，1 实体单元（所有维度成员均为实体成员），
         数据锁定时加 2，存在规则时加 4
         */
        int cellType = 1;

        // Every dimension of the coordinate is checked. The first member that is not a real leaf
        // under the base views sets the type to 0 and stops the loop. When every member is a leaf,
        // the type stays 1.
        for(Map.Entry<String, String> entry:queryCellMap.entrySet()){
            String dimNumber = entry.getKey();
            String memNumber = entry.getValue();

            Long viewId = viewMap.get(dimNumber);
            //再判断下，是不是实体维度成员
            Member member1 = modelCache.getMember(dimNumber, viewId, memNumber);
            boolean realLeaf = ModelHelper.isRealLeaf(modelCache, baseViewMap, dimNumber, member1);
            if(realLeaf == false){
                cellType = 0;
                break;
            }

        }

        // Lock status is checked only for entity cells, so a non-entity cell never gets the +2.
        // Example: a locked entity cell that has a rule ends as 1 + 2 + 4 = 7.
        if(cellType == 1){
            //实体单元，则判断是否数据锁定
            IBgmdDataLockCache dataLockCache;
            dataLockCache = BgmdDataLockService.getInstance().getDataLockCache(modelId, bizModelId);
            boolean isLock = dataLockCache.isDataLock(queryCellMap);
            if(isLock)
                cellType += 2;
        }

        // The rule lookup runs for every cell, entity or not. A non-entity cell with a rule ends
        // as 0 + 4 = 4.
        RuleDto ruleDto = RuleFindService.getInstance().findRuleByCell(modelId, datasetId, viewMap, queryCellMap);
        if(ruleDto != null)
            cellType += 4;

        config.setCt(cellType);

        //度量成员数据类型
        String dimNumber = SysDimensionEnum.Metric.getNumber();
        // The metric member comes from the completed coordinate, so a metric added only by
        // fillMissMember is used as well.
        String memNumber = queryCellMap.get(SysDimensionEnum.Metric.getNumber());
        Long viewId = viewMap.get(dimNumber);

        Member metricMember = modelCache.getMember(dimNumber, viewId, memNumber);
        config.setDt(metricMember.getDatatype());
    }

    /**
     * calcChangeMembers is shared by all items, and by the other variable services when the caller
     * passes the same map. A coordinate written by one item is therefore skipped by every item
     * handled after it.
     */
    @Override
    public void processChangeMember(List<CustomItem> itemList, List<CustomItem> filterItemList,
                                    Map<String, Object> calcChangeMembers) {
        itemList.forEach(item -> {

            DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);

            // Any change on the model, such as cleared change flags or merged change members, is
            // stored back on the item on the next line.
            processItemChangeMember(item.getId(), dupontModel, filterItemList, calcChangeMembers);

            ModelHelper.updateModel(item, dupontModel);
        });
    }

    /**
     * 处理单个组件的变更成员
     */
    private void processItemChangeMember(String itemId, DupontModel dupontModel, List<CustomItem> filterItemList,
                                         Map<String, Object> totalChangeMembers) {
        // Edited entries are collected into coordinate-to-value changes and filtered by write
        // permission. Changes stored earlier are added, and each value is turned into a delta
        // against the base data before it is saved to this canvas box's sandbox.
        Long modelId = IDUtils.toLong(dupontModel.getModel());
        Long datasetId = IDUtils.toLong(dupontModel.getDataset());

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

        Map<String,String> filterDim = ModelHelper.getFilterFromSelector(itemId, filterItemList);

        // Collects every member of every coordinate that will be written, so one base-data query
        // covers all of them.
        Map<String, Set<String>> queryDim = new HashMap<>(20);

        //当前变更单元（去除其他已变更的）
        Map<MembersKey, Object> currChangeMap = new HashMap<>(1);

        //杜邦配置中，只存在当前分析视角
        dupontModel.getDupontConfig().forEach(config -> {
            //可变指标维度
            String varDim = config.getDim();
            //杜邦其他分析维度
            Map<String, DimensionModel> modelDimMap = config.getDims().stream().collect(
                    Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));

            //非实体单元不存在变更
            if(config.getCt() == null || config.getCt() != 1 || config.getValue() == null ||
                    StringUtils.isBlank(config.getValue().toString()) ||  BooleanUtils.isNotTrue(config.getC())) {
                // The entry is skipped when its ct is anything but exactly 1, its value is missing
                // or blank, or its changed flag is not true. A locked entity cell (ct 3) or one
                // with a rule (ct 5) therefore cannot be edited.
                return;
            }
            //当前单元值，恢复为false
            config.setC(Boolean.FALSE);

            //取数单元
            Map<String, String> memberMap = new LinkedHashMap<>(allDims.size());

            // Walks the dataset dimensions in order. The indicator dimension takes the entry's
            // indicator. A configured dimension takes its first listed member when getS() is true,
            // and otherwise the selector filter value. A dimension the entry does not configure
            // takes its none member.
            for(Dimension dim:allDims){
                String dimNumber = dim.getNumber();
                String memNumber;
                //可变指标取值
                if(dimNumber.equals(varDim)) {
                    memNumber = config.getNum();
                    //其他维度分析取值
                }else {
                    DimensionModel dimModel = modelDimMap.get(dimNumber);
                    //配置时可能没有选择维度
                    if(dimModel != null){
                        if(dimModel.getS()){
                            //默认取第一个
                            MemberModel member = dimModel.getMems().get(0);
                            memNumber = member.getNum();
                        }else {
                            memNumber = filterDim.get(dimNumber);
                        }
                    }else {
                        //杜邦中没有配置数据集维度
                        Dimension dimension = modelCache.getDimension(dimNumber);
                        memNumber = dimension.getNoneNumber();
                    }
                }
                memberMap.put(dimNumber, memNumber);
            }

            // Each member of the coordinate is also added to the base-data query.
            memberMap.forEach((key, value) -> {
                Set<String> queryMemSet = queryDim.computeIfAbsent(key, v->new HashSet<>(8));
                queryMemSet.add(value);
            });

            //构造变更单元交叉点
            MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);
            // A coordinate already claimed earlier in this round, by this item or another one, is
            // left to that claim.
            if(totalChangeMembers.containsKey(getMemberKeyStr(membersKey.getKeys()))){
                return;
            }
            currChangeMap.put(membersKey, config.getValue());
        });

        //写权限过滤
        Map<MembersKey, Object> changeMap = filterPermWrite(datasetId, currChangeMap, modelCache, sortedDimList);
        // Only changes that pass the write check are registered globally and stored on the model.
        if(MapUtils.isNotEmpty(changeMap)){
            // Claims the coordinates in the shared map, so later items skip them.
            changeMap.forEach((key, value)-> totalChangeMembers.put(getMemberKeyStr(key.getKeys()), value));

            //将新增的变更数据，合并到变更成员中
            List<Map<String, Object>> changeMembers = mergeChangeMembers(changeMap, sortedDimList,
                    dupontModel.getChangeMembers(), modelCache);
            // The merged list replaces the model's stored changes, and getCoverData later reads
            // from it.
            dupontModel.setChangeMembers(changeMembers);
        }


        /*-----开始写变更单元------*/
        //当前项覆盖值
        if(CollectionUtils.isNotEmpty(dupontModel.getChangeMembers())){
            // Replays this item's earlier stored changes. Each one is rewritten with its stored
            // "_v" value unless the current round already covers its coordinate or another item
            // claimed it.
            dupontModel.getChangeMembers().forEach(memberMap->{
                //变更数据
                MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);
                // A key that is present in changeMap means this round already holds a newer value
                // for the coordinate.
                if(!changeMap.containsKey(membersKey)){
                    if(totalChangeMembers.containsKey(getMemberKeyStr(membersKey.getKeys()))){
                        return ;
                    }

                    changeMap.put(membersKey, memberMap.get("_v"));

                    for(Dimension dim:allDims){
                        String dimNumber = dim.getNumber();
                        Object memNumber = memberMap.get(dimNumber);
                        //缺失则补充None成员
                        if(memNumber == null){
                            // A stored change that lacks a dimension is queried with that
                            // dimension's none member.
                            Dimension dimension = modelCache.getDimension(dimNumber);
                            memNumber = dimension.getNoneNumber();
                        }
                        Set<String> queryMemSet = queryDim.computeIfAbsent(dimNumber, s->new HashSet<>(8));
                        queryMemSet.add(memNumber.toString());
                    }
                }
            });
        }

        // Nothing to write, so the method returns before the sandbox dataset is looked up.
        if(MapUtils.isEmpty(changeMap)){
            return;
        }

        // Supplies the analysis cube id and the sandbox sequence number used for the Sandbox
        // member and the analysis context.
        AnalysisCanvasDataset cubeService = getAnalysisCubeId(canvasBox.getCanvasId(), canvasBox.getId(), datasetId);

        //获取实体取数范围
        List<BGCell> baseDataCells = queryLeafBaseData(modelId, datasetId, queryDim);
        //基础取数值
        Map<MembersKey, BGCell> baseDataMap = CellConvertUtils.convertToMap(baseDataCells, sortedDimList);

        //格式化
        List<BGCell> changeCells = baseDataMap.entrySet().stream().map(entry->{
            // Base cells are iterated, and each one is matched with a pending change by its
            // coordinate key.
            MembersKey key = entry.getKey();

            BGCell baseData = entry.getValue();
            //数据集中不存在
            if(baseData == null){
                return null;
            }

            // The change is removed on a match, so whatever is left in changeMap after this stream
            // has no base cell.
            Object changeVal = changeMap.remove(key);
            //新的并集，可能不存在变更数值
            if(changeVal == null){
                return null;
            }

            //记录变更数据
            BigDecimal newData = new BigDecimal(changeVal.toString());
            // The value saved is the difference from the base value. Example: editing a base of
            // 100 to 150 writes 50. With no base value, the full 150 is written.
            if(baseData.getValue() != null){
                BigDecimal baseVal = new BigDecimal(baseData.getValue().toString());
                newData = newData.subtract(baseVal);
            }

            //重新设置一下单元成员
            baseData.getMemberMap().put(SysDimensionEnum.Sandbox.getNumber(),
                    SysDimensionEnum.Sandbox.getShortNumber()+cubeService.getSeq());
            // The cell's Sandbox member is first set to the sandbox short number followed by the
            // sequence number, so the delta lands in this box's sandbox.
            BGCell newCell = new BGCell(baseData.getMemberMap());
            newCell.setValue(newData);

            return newCell;
        }).filter(Objects::nonNull).collect(Collectors.toList());


        //基础数据中不存在的变更单元
        if(MapUtils.isNotEmpty(changeMap)){
            // Changes without a base cell are written with their full value, because there is
            // nothing to subtract.
            List<BGCell> remainChangeCells = changeMap.entrySet().stream().map(entry->{
                MembersKey key = entry.getKey();
                Object changeVal = entry.getValue();

                if(changeVal == null){
                    return null;
                }

                // Rebuilds dimension-to-member pairs from the key, in dataset dimension order.
                Map<String , String> memberMaps = transToMemberMap(key.getKeys(), sortedDimList);
                // 沙盘分析维度修改
                memberMaps.put(SysDimensionEnum.Sandbox.getNumber(),
                        SysDimensionEnum.Sandbox.getShortNumber() + cubeService.getSeq());
                BGCell newCell = new BGCell(memberMaps);
                newCell.setValue(new BigDecimal(changeVal.toString()));
                return newCell;
            }).filter(Objects::nonNull).collect(Collectors.toList());

            if(CollectionUtils.isNotEmpty(remainChangeCells)){
                changeCells.addAll(remainChangeCells);
            }
        }

        // Nothing qualified after the base-data comparison, so nothing is saved.
        if(CollectionUtils.isEmpty(changeCells)){
            return;
        }

        /*写入数据库*/
        try {
            // The analysis context must be set before the save and the rule run. The finally block
            // clears it even if either of them throws.
            OlapContext.setAnalysisContext(new AnalysisContext(
                    cubeService.getAnalysisCubeId(), canvasBox.getCanvasId(), canvasBox.getId(),
                    cubeService.getSeq()));

            String sandboxMemNumber = SysDimensionEnum.Sandbox.getShortNumber() + cubeService.getSeq();
            // The fixed member sets the Sandbox dimension of the request to the same sandbox
            // member that was written into the cells.
            FixMember fixMember = new FixMember(SysDimensionEnum.Sandbox.getNumber(), sandboxMemNumber);
            //写到数据库当前沙盘中
            SaveRequest request = new SaveRequest(modelId, datasetId,
                    changeCells);
            request.setFixMemberList(Collections.singletonList(fixMember));
            SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
            // The saved cells returned here are the input to the rule chain below.
            List<BGCell> saveCells = saveBizTemplate.doService(request);

            //规则执行器
            Options options = new Options();
            options.setUseAnalysis(true);
            // Rules run on the saved cells in analysis mode, so values derived from the changed
            // cells are recalculated.
            RuleExecutionService.getInstance().executeRuleChain(null, datasetId, modelId,
                    saveCells, RuleExecuteTypeEnum.ANALYSIS.getType(), options);

        }finally {
            OlapContext.clearAnalysisContext();
        }
    }

    /**
     * Rebuilds a cell for each stored change of every item, using the change's dimension members
     * without "_v" and the "_v" value. Changes whose value is null are dropped. Cells are grouped
     * by dataset id, each paired with a model id.
     */
    @Override
    public Map<Long, Pair<Long, List<BGCell>>> getCoverData(List<CustomItem> itemList, List<CustomItem> filterItemList) {
        Map<Long, Pair<Long, List<BGCell>>> bizModelDataMap = new HashMap<>(4);

        itemList.forEach(item ->{
            DupontModel dupontModel = ModelHelper.getModel(item, DupontModel.class);
            // Items without stored changes add nothing, not even an empty group.
            if(CollectionUtils.isEmpty(dupontModel.getChangeMembers()))
                return;

            Long modelId = IDUtils.toLong(dupontModel.getModel());
            Long datasetId = IDUtils.toLong(dupontModel.getDataset());

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            List<Dimension> allDims = modelCache.getDimensionList(datasetId);
            List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());

            // The model id in a pair comes from the first item seen for that dataset. Later items
            // with the same dataset only add their cells to it.
            Pair<Long, List<BGCell>> pair = bizModelDataMap.computeIfAbsent(datasetId, k -> Pair.of(modelId, new ArrayList<>(16)));
            List<BGCell> bgCells = pair.getRight();

            List<BGCell> coverData = dupontModel.getChangeMembers().stream().map(changeMap->{
                //变更数据
                Object val = changeMap.get("_v");
                if(val == null){
                    return null;
                }

                Map<String, String> memberMap = new LinkedHashMap<>(sortedDimList.size());
                changeMap.forEach((k, v)->{
                    if("_v".equals(k)){
                        return ;
                    }

                    // Every key except "_v" is a dimension number, and its value is stored as the
                    // member number text.
                    memberMap.put(k, v.toString());
                });

                //缺失的维度补充成员
                fillMissMember(memberMap, sortedDimList, modelCache);

                BGCell data = new BGCell(memberMap);
                BigDecimal newData = new BigDecimal(val.toString());

                data.setValue(newData);
                return data;
            }).filter(Objects::nonNull).collect(Collectors.toList());

            if(CollectionUtils.isNotEmpty(coverData)){
                bgCells.addAll(coverData);
            }
        });

        return bizModelDataMap;
    }

}
