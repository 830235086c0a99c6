/*
 * Base class for analysis-canvas data services, holding the owning canvas box and form view. Its
 * helpers turn DimensionModel lists into per-dimension member sets or fixed-member maps and apply
 * a linked (REL_QUERY) dimension member. They check dimensions and members against the model cache
 * and the model's maintenance mode, fetch leaf cells from the OLAP service, and look up a cell
 * value by a MembersKey built in sorted dimension order. For edits, mergeChangeMembers folds new
 * cell values into the stored edit list and filterPermWrite keeps only the cells the
 * save-permission check leaves in the request.
 */
package kd.epm.eb.business.analysiscanvas.query;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.MemberModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.adminmode.CurrentModeEnum;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.olap.analysiscanvas.model.AnalysisCanvasDataset;
import kd.epm.eb.olap.analysiscanvas.service.AnalysisCubeService;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.eb.olap.service.OlapCommService;
import kd.epm.eb.olap.service.request.QueryRequest;
import kd.epm.eb.olap.service.request.SaveRequest;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractDataService implements IDataService {

    /**
     * Set only by the two-argument constructor; the no-argument constructor leaves both fields
     * null.
     */
    protected IFormView formView;

    protected AnalysisCanvasBox canvasBox;

    public AbstractDataService() {

    }

    public AbstractDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        this.formView = formView;
        this.canvasBox = canvasBox;
    }

    /**
     * 获取固定缺失的成员 补齐
     * @param queryCellMap
     * @param sortedDimList
     * @param modelCache
     */
    protected void fillMissMember(Map<String, String> queryCellMap, List<String> sortedDimList, IModelCacheHelper modelCache) {
        ModelHelper.fillMissMember(queryCellMap, sortedDimList, modelCache);
    }

    /**
     * Defaults to Double 0, so a cell with no stored data reads as 0.0 rather than null.
     */
    protected Object getCellValue(IModelCacheHelper modelCache, Map<String, String> queryCellMap, List<String> sortedDimList, Map<MembersKey, BGCell> keyBGCellMap) {
        return getCellValue(modelCache, queryCellMap, sortedDimList, keyBGCellMap, Double.valueOf(0));
    }


    protected Object getCellValue(IModelCacheHelper modelCache, Map<String, String> queryCellMap, List<String> sortedDimList, Map<MembersKey, BGCell> keyBGCellMap, Object defaultValue) {
        // Slot 0 is left null and dimensions fill slots 1..n in sortedDimList order. This must
        // match the layout of the keys in keyBGCellMap, or every lookup misses; e.g. sortedDimList
        // [Entity, Account] with queryCellMap {Account: A1} gives [null, Entity's none number,
        // A1].
        String[] keys = new String[sortedDimList.size() + 1];
        for (int i = 0; i < sortedDimList.size(); i++) {
            String dimNumber = sortedDimList.get(i);
            // containsKey is used rather than a null check, so a dimension mapped to null keeps
            // null instead of the none number.
            if (queryCellMap.containsKey(dimNumber)) {
                keys[i + 1] = queryCellMap.get(dimNumber);
                continue;
            }

            // A dimension absent from queryCellMap falls back to its none member, so it must exist
            // in modelCache.
            Dimension dimension = modelCache.getDimension(dimNumber);
            keys[i + 1] = dimension.getNoneNumber();
        }
        MembersKey membersKey = new MembersKey(keys);
        BGCell bgCell = keyBGCellMap.get(membersKey);

        Object value;
        // The default is used only when no cell exists; a found cell's value is returned even if
        // it is null.
        if (bgCell == null) {
            value = defaultValue;
        } else {
            value = bgCell.getValue();
        }
        return value;
    }

    /**
     * getS() true takes the first configured member, which needs a non-empty mems list; otherwise
     * the member comes from filterDim and is null when the dimension is not there. The
     * per-dimension set is reused when a dimension repeats, so members accumulate, and a null
     * member is added as is.
     */
    protected void setOtherDim(List<DimensionModel> dims, Map<String, String> filterDim, Map<String, Set<String>> queryDim) {
        dims.forEach(dimModel -> {

            String dimNumber = dimModel.getDim();

            String memNumber;
            if (dimModel.getS()) {
                MemberModel member = dimModel.getMems().get(0);
                memNumber = member.getNum();
            } else {
                memNumber = filterDim.get(dimNumber);
            }

            Set<String> querySet = queryDim.computeIfAbsent(dimNumber, k -> new HashSet<>(1));
            querySet.add(memNumber);

        });
    }

    /**
     * Chooses each member the same way as setOtherDim but keeps one member per dimension in dims
     * order. A repeated dimension keeps its first position and its last value.
     */
    protected Map<String, String> genFixMemberMap(List<DimensionModel> dims, Map<String, String> filterDim) {
        Map<String, String> fixMemberMap = new LinkedHashMap<>(dims.size());
        dims.forEach(dimModel -> {

            String dimNumber = dimModel.getDim();

            String memNumber;
            if (dimModel.getS()) {
                MemberModel member = dimModel.getMems().get(0);
                memNumber = member.getNum();
            } else {
                memNumber = filterDim.get(dimNumber);
            }

            fixMemberMap.put(dimNumber, memNumber);
        });
        return fixMemberMap;
    }

    /**
     * 检测联动查询的的交叉成员
     *
     * @param modelCache
     * @param datasetId
     * @param calcParam
     */
    protected void checkRelQueryDim(AnalysisCanvasConstants.OptType optType, Map<String, Long> viewMap, IModelCacheHelper modelCache, long datasetId, JSONObject calcParam) {
        // Only linked queries are checked, and a blank dim or mem skips the check without error.
        if (optType != AnalysisCanvasConstants.OptType.REL_QUERY) {
            return;
        }

        String dimNumber = calcParam.getString("dim");
        String memNumber = calcParam.getString("mem");

        if (StringUtils.isBlank(dimNumber) || StringUtils.isBlank(memNumber)) {
            return;
        }

        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(datasetId);
        Dimension dimension = dimensionMap.get(dimNumber);
        if (dimension == null) {
            throw new AnalysisCanvasException(ResManager.loadResFormat("联动查询缺少关联维度: %1。",
                    "AnalysisService_7", "epm-eb-business", dimNumber));
        }

        // The view id comes from viewMap and is passed as is, null included, when the dimension
        // has no view entry.
        Member member = dimension.getMember(viewMap.get(dimNumber), memNumber);
        if (member == null) {
            throw new AnalysisCanvasException(ResManager.loadResFormat("联动查询缺少关联维度成员: %1[%2]。",
                    "AnalysisService_8", "epm-eb-business", dimNumber, memNumber));
        }

        // An Account member bound to another dataset counts as missing; a member with no dataset
        // id passes.
        if (SysDimensionEnum.Account.getNumber().equals(dimNumber) && member.getDatasetId() != null
                && datasetId != member.getDatasetId()) {
            throw new AnalysisCanvasException(ResManager.loadResFormat("联动查询缺少关联维度成员: %1[%2]。",
                    "AnalysisService_8", "epm-eb-business", dimNumber, memNumber));
        }
    }

    /**
     * 联动查询时将关联的维度成员设为固定成员
     *
     * @param optType
     * @param fixMemberMap
     * @param calcParam
     */
    protected void setRelQueryFixMember(AnalysisCanvasConstants.OptType optType, Map<String, String> fixMemberMap, JSONObject calcParam) {
        if (optType != AnalysisCanvasConstants.OptType.REL_QUERY) {
            return;
        }

        String dimNumber = calcParam.getString("dim");
        String memNumber = calcParam.getString("mem");

        if (StringUtils.isBlank(dimNumber) || StringUtils.isBlank(memNumber)) {
            return;
        }

        // put replaces any member already fixed for this dimension, so when this runs after
        // genFixMemberMap the linked member wins.
        fixMemberMap.put(dimNumber, memNumber);
    }

    /**
     * 检测查询的维度以及成员是否存在
     *
     * @param queryDim
     */
    protected void checkQueryDim(Map<String, Set<String>> queryDim, Map<String, Long> viewMap, IModelCacheHelper modelCache, long datasetId) {
        // With a null map or cache every check is skipped, the maintenance-mode check included.
        if (queryDim == null || modelCache == null) {
            return;
        }

        // Loads the model's currentmode from cache; in ADMIN mode no data may be viewed or edited,
        // so this fails before any member is checked.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(modelCache.getModelobj().getId(),
                "epm_model", "currentmode");
        if (dynamicObject != null && CurrentModeEnum.ADMIN.getIndex().equals(dynamicObject.getString("currentmode"))) {
            throw new AnalysisCanvasException(ResManager.loadResFormat("当前控件所属体系处于运维中，不允许查看或修改数据。",
                    "AnalysisService_27", "epm-eb-business"));
        }

        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(datasetId);
        // The first empty set, unknown dimension or unknown member throws, and later entries are
        // not checked.
        queryDim.forEach((dimNumber, memSet) -> {

            if (CollectionUtils.isEmpty(memSet)) {
                throw new AnalysisCanvasException(ResManager.loadResFormat("维度[%1]缺少成员，请重新配置。",
                        "AnalysisService_11", "epm-eb-business", dimNumber));
            }

            Dimension dimension = dimensionMap.get(dimNumber);
            if (dimension == null) {
                throw new AnalysisCanvasException(ResManager.loadResFormat("维度[%1]不存在，请重新配置。",
                        "AnalysisService_12", "epm-eb-business", dimNumber));
            }

            memSet.forEach(memNumber -> {
                Member member = dimension.getMember(viewMap.get(dimNumber), memNumber);
                if (member == null) {
                    throw new AnalysisCanvasException(ResManager.loadResFormat("[%1]维度成员[%2]不存在，请重新配置。",
                            "AnalysisService_13", "epm-eb-business", dimNumber, memNumber));
                }

                // Same Account rule as checkRelQueryDim: a member of another dataset is treated as
                // not existing.
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber) && member.getDatasetId() != null
                        && datasetId != member.getDatasetId()) {
                    throw new AnalysisCanvasException(ResManager.loadResFormat("[%1]维度成员[%2]不存在，请重新配置。",
                            "AnalysisService_13", "epm-eb-business", dimNumber, memNumber));
                }
            });
        });
    }

    protected long getViewId(String dimNumber, JSONObject dimensionViews) {
        return ModelHelper.getViewId(dimNumber, dimensionViews);
    }

    protected Map<String, Long> getViewMap(JSONObject dimensionViews) {
        return ModelHelper.getViewMap(dimensionViews);
    }

    protected AnalysisCanvasDataset getAnalysisCubeId(long canvasId, long boxId, long datasetId) {
        return AnalysisCubeService.getInstance().getAnalysisDataset(canvasId, boxId, datasetId);
    }

    protected List<BGCell> queryLeafBaseData(long modelId, long datasetId, Map<String, Set<String>> queryDim) {
        // Wraps the model id, dataset id and dimension-to-member sets in a QueryRequest and
        // returns leaf cells only.
        return OlapCommService.getInstance().queryLeafList(new QueryRequest(modelId, datasetId, queryDim));
    }

    protected MembersKey transToMembersKey(Map<String, ?> cellMemberMap, List<String> sortedDimList, IModelCacheHelper modelCache) {
        return ModelHelper.transToMembersKey(cellMemberMap, sortedDimList, modelCache);
    }

    protected Map<String, String> transToMemberMap(Object[] membersKeys, List<String> sortedDimList) {
        return ModelHelper.transToMemberMap(membersKeys, sortedDimList);
    }

    protected String getMemberKeyStr(Object[] keys) {
        return ModelHelper.getMemberKeyStr(keys);
    }

    /**
     * 将批量修改的数据合并到原来的数据中
     * @param changeMap
     * @param sortedDimList
     * @param changeMembers
     * @param modelCache
     * @return
     */
    protected List<Map<String, Object>> mergeChangeMembers(Map<MembersKey, Object> changeMap, List<String> sortedDimList, List<Map<String, Object>> changeMembers, IModelCacheHelper modelCache) {

        // A null list is replaced with an empty one; a non-null list is changed in place by the
        // removeAll/addAll below.
        if (changeMembers == null) {
            changeMembers = new ArrayList<>(changeMap.size());
        }

        List<Map<String, Object>> newDatas = new ArrayList<>(changeMembers.size());
        List<Map<String, Object>> removeDatas = new ArrayList<>(changeMembers.size());
        changeMembers.forEach(map -> {

            // 维度数不一致的，补齐缺失维度后替换（每条数据另含一个 _v）
            if (map.size() - 1 != sortedDimList.size()) {
                removeDatas.add(map);

                // Rebuilds the entry in sortedDimList order, filling missing dimensions with their
                // none member and dropping dimensions not in the list. E.g. with [Entity, Account,
                // Period] and {Account: A1, _v: 5}, size 2 differs from 3, giving {Entity: none,
                // Account: A1, Period: none, _v: 5}. An entry of the right size but with other
                // keys is left alone.
                Map<String, Object> newMemberMap = new LinkedHashMap<>(sortedDimList.size() + 1);
                for (String dimNumber : sortedDimList) {
                    Object memNumber = map.get(dimNumber);
                    if (memNumber == null) {
                        Dimension dimension = modelCache.getDimension(dimNumber);
                        memNumber = dimension.getNoneNumber();
                    }

                    newMemberMap.put(dimNumber, memNumber);
                }
                newMemberMap.put("_v", map.get("_v"));

                newDatas.add(newMemberMap);
            }

        });

        if (CollectionUtils.isNotEmpty(removeDatas)) {
            // removeAll matches by equals, so every stored entry equal to a rebuilt one is
            // removed.
            changeMembers.removeAll(removeDatas);
        }

        if (CollectionUtils.isNotEmpty(newDatas)) {
            changeMembers.addAll(newDatas);
        }


        // Indexes entries by MembersKey; on a duplicate key the later map wins but takes the first
        // one's position in the LinkedHashMap.
        Map<MembersKey, Map<String, Object>> changeMemberMap = changeMembers.stream()
                .collect(Collectors.toMap(m -> transToMembersKey(m, sortedDimList, modelCache), v -> v, (o1, o2) -> o2, LinkedHashMap::new));

        changeMap.forEach((k, v) -> {
            // Removing before put moves an edited cell to the end, and the new value replaces any
            // earlier one. When memberMap is null the old entry is already gone, so that cell
            // drops out of the result.
            changeMemberMap.remove(k);

            Map<String, String> memberMap = transToMemberMap(k.getKeys(), sortedDimList);
            if (memberMap == null) {
                return;
            }

            Map<String, Object> newMemberMap = new LinkedHashMap<>(sortedDimList.size() + 1);
            newMemberMap.putAll(memberMap);
            newMemberMap.put("_v", v);
            changeMemberMap.put(k, newMemberMap);

        });

        // Returns a new list built from the merged map, not the input list.
        return new ArrayList<>(changeMemberMap.values());
    }

    /**
     * 过滤修改数据的权限
     * @param datasetId
     * @param changeMap
     * @param modelCache
     * @param sortedDimList
     * @return
     */
    protected Map<MembersKey, Object> filterPermWrite(long datasetId, Map<MembersKey, Object> changeMap, IModelCacheHelper modelCache, List<String> sortedDimList) {
        // Null values are skipped. The rest go through toString into BigDecimal, e.g. Double 12.5
        // becomes "12.5" and then 12.5; a non-numeric value throws NumberFormatException.
        List<BGCell> changeCells = changeMap.entrySet().stream().map(entry -> {
            MembersKey key = entry.getKey();
            Object changeVal = entry.getValue();

            if (changeVal == null) {
                return null;
            }

            Map<String, String> memberMap = transToMemberMap(key.getKeys(), sortedDimList);
            BGCell newCell = new BGCell(memberMap);
            newCell.setValue(new BigDecimal(changeVal.toString()));
            return newCell;
        }).filter(Objects::nonNull).collect(Collectors.toList());

        // With nothing to save, the permission service is not called and an empty map is returned.
        if (CollectionUtils.isEmpty(changeCells)) {
            return new HashMap<>(16);
        }

        SaveRequest request = new SaveRequest(modelCache.getModelobj().getId(), datasetId, changeCells);
        AlgoCalcUtils.filterPermWrite(request, modelCache);

        // The cells are read back from the request after filterPermWrite, so the result holds only
        // what the request carries after the permission filter.
        List<BGCell> datas = request.getDatas();
        if (CollectionUtils.isEmpty(datas)) {
            return new HashMap<>(16);
        }

        // Re-keys the remaining cells by MembersKey in sortedDimList order into an unordered map;
        // on a duplicate key the later value wins.
        return datas.stream().collect(Collectors.toMap(bgCell -> transToMembersKey(bgCell.getMemberMap(), sortedDimList, modelCache),
                BGCell::getValue, (o1, o2) -> o2));
    }

}
