/*
 * Runs slider-style variable items on an analysis canvas through querying, result handling,
 * write-back of edits and export of cover data. buildQueryDim merges each item's dimension members
 * into QueryDto entries in the shared dtoList. processQueryResult finds the same entries again and
 * fills each VarRange with its value, cell type and data type. processChangeMember turns edited
 * writable values into delta cells, saves them under a sandbox member and runs the analysis rule
 * chain; getCoverData regroups the recorded change members by dataset. Each method reads the item
 * model with ModelHelper.getModel, and all but getCoverData write it back with
 * ModelHelper.updateModel.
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
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.VarModel;
import kd.epm.eb.business.analysiscanvas.model.VarRange;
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
import org.apache.commons.lang3.tuple.Pair;

public class SliderDataService extends AbstractDataService implements IVarService {

    public SliderDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    @Override
    public void buildQueryDim(List<CustomItem> itemList,
                              List<CustomItem> filterItemList,
                              List<QueryDto> dtoList,
                              AnalysisCanvasConstants.OptType optType,
                              JSONObject calcParam) {
        // Each item is handled on its own: an AnalysisCanvasException from any step is stored on
        // that item, and the loop goes on with the next item instead of aborting the whole batch.
        itemList.forEach(item -> {
            try {
                VarModel varModel = ModelHelper.getModel(item, VarModel.class);
                Long modelId = IDUtils.toLong(varModel.getModel());
                Long datasetId = IDUtils.toLong(varModel.getDataset());
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
                JSONObject dimensionViews = varModel.getDimensionViews();
                Map<String, Long> viewMap = getViewMap(dimensionViews);
                Map<String, Set<String>> queryDim = new HashMap<>(20);

                // Every VarRange number is a member of the single variable dimension. Repeated
                // numbers collapse into one set entry, so the query asks for each member once.
                Set<String> varDimMemSet = new HashSet<>(varModel.getVars().size());
                for (VarRange var : varModel.getVars()) {
                    varDimMemSet.add(var.getNum());
                }
                queryDim.put(varModel.getVarDim(), varDimMemSet);

                // setOtherDim adds the remaining dimensions from the model dims and the selector
                // filters. checkQueryDim then validates the whole map against the views and
                // dataset, and its exception is caught below.
                setOtherDim(varModel.getDims(), filterDim, queryDim);
                checkQueryDim(queryDim, viewMap, modelCache, datasetId);

                // processQueryResult later looks this dto up with the same modelId, datasetId and
                // viewMap to read its results. Both methods must therefore build viewMap from
                // dimensionViews in the same way.
                QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
                QueryDtoHelper.mergeQueryDim(queryDto, queryDim);
            } catch (AnalysisCanvasException e) {
                // An exception without its own code is recorded as code 1, so the item is still
                // marked as failed.
                item.setCode(e.getCode() != null ? e.getCode() : 1);
                item.setMsg(e.getMessage());
            }
        });
    }

    @Override
    public void processQueryResult(List<CustomItem> itemList,
                                   List<CustomItem> filterItemList,
                                   List<QueryDto> dtoList,
                                   AnalysisCanvasConstants.OptType optType,
                                   JSONObject calcParam) {
        itemList.forEach(item -> {
            // Items whose isSuccess is false, such as those that hit an error in buildQueryDim,
            // have no query to read and are left unchanged.
            if (!item.isSuccess()) {
                return;
            }

            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            Long modelId = IDUtils.toLong(varModel.getModel());
            Long datasetId = IDUtils.toLong(varModel.getDataset());

            Map<String, String> filterDim = ModelHelper.getFilterFromSelector(item.getId(), filterItemList);
            JSONObject dimensionViews = varModel.getDimensionViews();
            Map<String, Long> viewMap = getViewMap(dimensionViews);

            QueryDto queryDto = QueryDtoHelper.getQueryDto(modelId, datasetId, viewMap, dtoList);
            Map<MembersKey, BGCell> queryResult = queryDto.getQueryResult();

            Map<String, String> fixMemberMap = genFixMemberMap(varModel.getDims(), filterDim);
            // The fixed members from the model dims and filters may be adjusted here for the
            // operation type and calcParam before any cell is read.
            setRelQueryFixMember(optType, fixMemberMap, calcParam);
            processModelResult(varModel, fixMemberMap, queryResult);
            // Stores the varModel, now carrying values, cell types and data types, back on the
            // item.
            ModelHelper.updateModel(item, varModel);
        });
    }

    /**
     * For each variable member, builds a full cell address and reads its value from queryResult.
     * cellType is then built as bit flags: 1 when every member is a real leaf, plus 2 when that
     * leaf cell is data-locked, plus 4 when a business rule targets the cell. For example, a
     * locked leaf cell with a rule gets 1+2+4=7, and a non-leaf cell with a rule gets 0+4=4. Only
     * type 1 is later accepted as editable by processItemChangeMember.
     */
    private void processModelResult(BaseModel baseModel,
                                    Map<String, String> fixMemberMap,
                                    Map<MembersKey, BGCell> queryResult) {
        VarModel varModel = (VarModel) baseModel;
        JSONObject dimensionViews = varModel.getDimensionViews();
        Map<String, Long> viewMap = getViewMap(dimensionViews);
        long modelId = IDUtils.toLong(varModel.getModel());
        long datasetId = IDUtils.toLong(varModel.getDataset());

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        Long bizModelId = modelCache.getBusModelByDataSet(datasetId);
        Map<String, Long> baseViewMap = modelCache.getViewsByDataSetIncludeBase(datasetId);

        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream()
                .map(BaseCache::getNumber)
                .collect(Collectors.toList());

        Map<String, String> queryCellMap = new HashMap<>(fixMemberMap);
        for (VarRange var : varModel.getVars()) {
            queryCellMap.put(varModel.getVarDim(), var.getNum());
            fillMissMember(queryCellMap, sortedDimList, modelCache);
            Object value = getCellValue(modelCache, queryCellMap, sortedDimList, queryResult);
            var.setV(value);

            //单元格类型
            int cellType = 1;
            // One non-leaf member is enough to make the cell non-editable, so the scan stops at
            // the first one.
            for (Map.Entry<String, String> entry : queryCellMap.entrySet()) {
                String dimNumber = entry.getKey();
                String memNumber = entry.getValue();
                Long viewId = viewMap.get(dimNumber);
                Member member = modelCache.getMember(dimNumber, viewId, memNumber);
                boolean realLeaf = ModelHelper.isRealLeaf(modelCache, baseViewMap, dimNumber, member);
                if (!realLeaf) {
                    cellType = 0;
                    break;
                }
            }

            //数据锁
            if (cellType == 1) {
                // The lock cache is only consulted for leaf cells, so a non-leaf cell can never
                // carry the lock flag 2.
                IBgmdDataLockCache dataLockCache = BgmdDataLockService.getInstance()
                        .getDataLockCache(modelId, bizModelId);
                boolean isLock = dataLockCache.isDataLock(queryCellMap);
                if (isLock) {
                    cellType += 2;
                }
            }

            //业务规则
            RuleDto ruleDto = RuleFindService.getInstance().findRuleByCell(modelId, datasetId, viewMap, queryCellMap);
            // The rule flag is checked for every cell, leaf or not, and adds 4 on top of the other
            // flags.
            if (ruleDto != null) {
                cellType += 4;
            }

            var.setCt(cellType);

            //度量类型
            String dimNumber = SysDimensionEnum.Metric.getNumber();
            // The metric member is taken from the cell address after fillMissMember has run, and
            // its datatype is stored as the VarRange data type.
            String memNumber = queryCellMap.get(SysDimensionEnum.Metric.getNumber());
            Long viewId = viewMap.get(dimNumber);
            Member metricMember = modelCache.getMember(dimNumber, viewId, memNumber);
            var.setDt(metricMember.getDatatype());
        }
    }

    @Override
    public void processChangeMember(List<CustomItem> itemList, List<CustomItem> filterItemList, Map<String, Object> calcChangeMembers) {
        // calcChangeMembers is shared across all items, so values written by earlier items are
        // visible to later ones when old change members are replayed.
        itemList.forEach(item -> {
            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            processItemChangeMember(item.getId(), varModel, filterItemList, calcChangeMembers);
            ModelHelper.updateModel(item, varModel);
        });
    }

    /**
     * Builds the edits of one variable item and saves them as delta cells in the canvas sandbox.
     * Current edits are filtered for write permission and merged into varModel.changeMembers.
     * Older change members that are neither part of this edit nor already in totalChangeMembers
     * are added again. Base data is then read for every collected address, and each target value
     * is saved as its difference from the base value.
     */
    private void processItemChangeMember(String itemId, VarModel varModel, List<CustomItem> filterItemList, Map<String, Object> totalChangeMembers) {
        Long modelId = IDUtils.toLong(varModel.getModel());
        Long datasetId = IDUtils.toLong(varModel.getDataset());

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> allDims = modelCache.getDimensionList(datasetId);
        List<String> sortedDimList = allDims.stream()
                .map(BaseCache::getNumber)
                .collect(Collectors.toList());

        Map<String, String> filterDim = ModelHelper.getFilterFromSelector(itemId, filterItemList);

        String varDim = varModel.getVarDim();
        // If a dimension appears twice in the model dims, the later DimensionModel wins.
        Map<String, DimensionModel> modelDimMap = varModel.getDims().stream()
                .collect(Collectors.toMap(DimensionModel::getDim, v -> v, (o1, o2) -> o2));
        Map<String, Set<String>> queryDim = new HashMap<>(20);

        Map<MembersKey, Object> currChangeMap = new HashMap<>(varModel.getVars().size());

        // Only cells of type 1 (leaf, unlocked, no rule), with a non-null value and the change
        // flag set, count as new edits.
        varModel.getVars().forEach(var -> {
            //单元格类型
            if (var.getCt() == null || var.getCt() != 1) {
                return;
            }

            if (var.getV() == null) {
                return;
            }

            if (BooleanUtils.isNotTrue(var.getC())) {
                return;
            }

            // Clearing the flag means the same edit is not picked up again on the next call.
            var.setC(Boolean.FALSE);

            // Keeps the dataset dimension order so the map can be turned into a MembersKey through
            // sortedDimList.
            Map<String, String> memberMap = new LinkedHashMap<>(allDims.size());

            for (Dimension dim : allDims) {
                String dimNumber = dim.getNumber();
                String memNumber;
                if (dimNumber.equals(varDim)) {
                    memNumber = var.getNum();
                } else {
                    DimensionModel dimModel = modelDimMap.get(dimNumber);

                    if (dimModel != null) {
                        // A dimension marked S uses its first configured member. Otherwise the
                        // selector filter supplies the member, which is null when the filter has
                        // no entry for that dimension.
                        if (dimModel.getS()) {
                            MemberModel member = dimModel.getMems().get(0);
                            memNumber = member.getNum();
                        } else {
                            memNumber = filterDim.get(dimNumber);
                        }
                    } else {
                        //使用维度的无
                        Dimension dimension = modelCache.getDimension(dimNumber);
                        // Dimensions the item does not configure are fixed to their None member.
                        memNumber = dimension.getNoneNumber();
                    }
                }

                memberMap.put(dimNumber, memNumber);
            }

            // Each address also adds its members to queryDim, so a single base-data query later
            // covers all edited cells.
            memberMap.forEach((key, value) -> {
                Set<String> queryMemSet = queryDim.computeIfAbsent(key, v -> new HashSet<>(8));
                queryMemSet.add(value);
            });

            MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);
            currChangeMap.put(membersKey, var.getV());
        });

        Map<MembersKey, Object> changeMap = filterPermWrite(datasetId, currChangeMap, modelCache, sortedDimList);
        if (MapUtils.isNotEmpty(changeMap)) {
            // Keys are written as strings from getMemberKeyStr, and the replay check below uses
            // the same form to skip addresses already present.
            changeMap.forEach((key, value) -> totalChangeMembers.put(getMemberKeyStr(key.getKeys()), value));
            List<Map<String, Object>> changeMembers = mergeChangeMembers(changeMap, sortedDimList, varModel.getChangeMembers(), modelCache);
            varModel.setChangeMembers(changeMembers);
        }

        if (CollectionUtils.isNotEmpty(varModel.getChangeMembers())) {
            // Replays stored change members that this edit did not touch, using their "_v" value.
            // Any dimension missing from a stored map is queried with its None member.
            varModel.getChangeMembers().forEach(memberMap -> {
                MembersKey membersKey = transToMembersKey(memberMap, sortedDimList, modelCache);
                if (changeMap.containsKey(membersKey)) {
                    //本次修改已包含该成员，不需要处理
                    return;
                } else {
                    if (totalChangeMembers.containsKey(getMemberKeyStr(membersKey.getKeys()))) {
                        //更改数据已在计算后数据中，不需要再次添加
                        return;
                    }
                    changeMap.put(membersKey, memberMap.get("_v"));
                    for (Dimension dim : allDims) {
                        String dimNumber = dim.getNumber();
                        Object memNumber = memberMap.get(dimNumber);
                        if (memNumber == null) {
                            Dimension dimension = modelCache.getDimension(dimNumber);
                            memNumber = dimension.getNoneNumber();
                        }
                        Set<String> queryMemSet = queryDim.computeIfAbsent(dimNumber, s -> new HashSet<>(8));
                        queryMemSet.add(memNumber.toString());
                    }
                }
            });
        }

        // No current or replayed change remains, so nothing is saved and no rule runs.
        if (MapUtils.isEmpty(changeMap)) {
            return;
        }

        // The returned dataset gives the sequence used in the sandbox member number and the
        // analysis cube id for the context below.
        AnalysisCanvasDataset canvasDataset = getAnalysisCubeId(
                canvasBox.getCanvasId(),
                canvasBox.getId(),
                datasetId);

        List<BGCell> baseDataCells = queryLeafBaseData(modelId, datasetId, queryDim);
        Map<MembersKey, BGCell> baseDataMap = CellConvertUtils.convertToMap(baseDataCells, sortedDimList);
        // Each matched entry is removed from changeMap, so only addresses without base data remain
        // afterwards. The saved value is target minus base: a target of 150 over a base of 100
        // saves 50, and a null base value saves the full 150.
        List<BGCell> changeCells = baseDataMap.entrySet().stream().map(entry -> {
            MembersKey key = entry.getKey();
            BGCell baseData = entry.getValue();
            if (baseData == null) {
                return null;
            }
            Object changeVal = changeMap.remove(key);
            if (changeVal == null) {
                return null;
            }
            BigDecimal newData = new BigDecimal(changeVal.toString());
            if (baseData.getValue() != null) {
                BigDecimal baseVal = new BigDecimal(baseData.getValue().toString());
                newData = newData.subtract(baseVal);
            }

            // The base cell's member map is switched to the sandbox member for this dataset
            // sequence before the new cell copies it.
            baseData.getMemberMap()
                    .put(SysDimensionEnum.Sandbox.getNumber(),
                            SysDimensionEnum.Sandbox.getShortNumber() + canvasDataset.getSeq());

            BGCell newCell = new BGCell(baseData.getMemberMap());
            newCell.setValue(newData);
            return newCell;
        }).filter(Objects::nonNull).collect(Collectors.toList());

        if (MapUtils.isNotEmpty(changeMap)) {
            // Addresses with no base cell get a cell built from their key, holding the full target
            // value under the sandbox member.
            List<BGCell> remainChangeCells = changeMap.entrySet().stream().map(entry -> {
                MembersKey key = entry.getKey();
                Object changeVal = entry.getValue();
                if (changeVal == null) {
                    return null;
                }
                Map<String, String> memberMap = transToMemberMap(key.getKeys(), sortedDimList);
                memberMap.put(SysDimensionEnum.Sandbox.getNumber(),
                        SysDimensionEnum.Sandbox.getShortNumber()
                                + canvasDataset.getSeq());
                BGCell newCell = new BGCell(memberMap);
                newCell.setValue(new BigDecimal(changeVal.toString()));
                return newCell;
            }).filter(Objects::nonNull).collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(remainChangeCells)) {
                changeCells.addAll(remainChangeCells);
            }
        }

        if (CollectionUtils.isEmpty(changeCells)) {
            return;
        }

        try {
            // The analysis context must be set before the save and the rule run, and the finally
            // block clears it even if either one throws.
            OlapContext.setAnalysisContext(new AnalysisContext(
                    canvasDataset.getAnalysisCubeId(),
                    canvasBox.getCanvasId(),
                    canvasBox.getId(),
                    canvasDataset.getSeq()));
            String sandboxMemNumber = SysDimensionEnum.Sandbox.getShortNumber() + canvasDataset.getSeq();
            FixMember fixMember = new FixMember(SysDimensionEnum.Sandbox.getNumber(), sandboxMemNumber);
            SaveRequest request = new SaveRequest(modelId, datasetId, changeCells);
            // The sandbox member is also passed as a fixed member for the whole save request.
            request.setFixMemberList(Collections.singletonList(fixMember));
            SaveBizTemplate saveBizTemplate = SaveBizTemplate.newInstance();
            List<BGCell> saveCells = saveBizTemplate.doService(request);

            // 执行业务规则
            Options options = new Options();
            // Rules run on the cells the save returned, not on changeCells, with analysis mode
            // enabled.
            options.setUseAnalysis(true);
            RuleExecutionService.getInstance()
                    .executeRuleChain(null, datasetId, modelId, saveCells, RuleExecuteTypeEnum.ANALYSIS.getType(), options);
        } finally {
            OlapContext.clearAnalysisContext();
        }
    }

    @Override
    public Map<Long, Pair<Long, List<BGCell>>> getCoverData(List<CustomItem> itemList, List<CustomItem> filterItemList) {
        Map<Long, Pair<Long, List<BGCell>>> bizModelDataMap = new HashMap<>(4);
        itemList.forEach(item -> {
            VarModel varModel = ModelHelper.getModel(item, VarModel.class);
            if (CollectionUtils.isEmpty(varModel.getChangeMembers())) {
                return;
            }

            Long modelId = IDUtils.toLong(varModel.getModel());
            Long datasetId = IDUtils.toLong(varModel.getDataset());

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            List<Dimension> allDims = modelCache.getDimensionList(datasetId);
            List<String> sortedDimList = allDims.stream()
                    .map(BaseCache::getNumber)
                    .collect(Collectors.toList());

            // The pair for a dataset keeps the model id of the first item seen with that dataset,
            // and later items only add cells to its list.
            Pair<Long, List<BGCell>> pair = bizModelDataMap.computeIfAbsent(datasetId,
                    k -> Pair.of(modelId, new ArrayList<>(16)));
            List<BGCell> bgCells = pair.getRight();

            List<BGCell> coverData = varModel.getChangeMembers().stream().map(changeMap -> {
                Object val = changeMap.get("_v");
                // A change member with no "_v" value produces no cell.
                if (val == null) {
                    return null;
                }
                Map<String, String> memberMap = new LinkedHashMap<>(sortedDimList.size());
                changeMap.forEach((k, v) -> {
                    // Every other key is a dimension number, and any dimension it lacks is filled
                    // in by fillMissMember so the cell has a full address.
                    if ("_v".equals(k)) {
                        return;
                    }
                    memberMap.put(k, v.toString());
                });
                fillMissMember(memberMap, sortedDimList, modelCache);
                BGCell data = new BGCell(memberMap);
                BigDecimal newData = new BigDecimal(val.toString());
                data.setValue(newData);
                return data;
            }).filter(Objects::nonNull).collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(coverData)) {
                bgCells.addAll(coverData);
            }
        });
        return bizModelDataMap;
    }
}
