/*
 * Handles a row-expand request on an analysis canvas table by building the incremental row
 * metadata and the member sets to query for one dimension group. The request's calcParam holds the
 * clicked cell and the member lists already shown for the other dimensions. For the expanded
 * dimension, members are read from the model cache. For every other dimension in the group, the
 * shown members are copied across. The per-call view map, query map and meta row are appended to
 * the lists the caller passes in, and setCommand tags the table model with the ROW_EXPAND command.
 */
package kd.epm.eb.business.analysiscanvas.query.table;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IFormView;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.model.CustomItem;
import kd.epm.eb.business.analysiscanvas.model.DimensionModel;
import kd.epm.eb.business.analysiscanvas.model.ModelHelper;
import kd.epm.eb.business.analysiscanvas.model.TableMetaDim;
import kd.epm.eb.business.analysiscanvas.model.TableMetaMem;
import kd.epm.eb.business.analysiscanvas.model.TableModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.utils.IDUtils;

/**
 * 表格行展开的数据服务
 */
class RowExpandDataService extends CalcTableDataService {

    public RowExpandDataService(AnalysisCanvasBox canvasBox, IFormView formView) {
        super(canvasBox, formView);
    }

    /**
     * Registers the ROW_EXPAND command with the whole calcParam on the table model, so the result
     * is returned as an incremental row expansion rather than a rebuild.
     */
    @Override
    protected void setCommand(TableModel tableModel, JSONObject calcParam) {
        tableModel.addCommand(TableCommandEnum.ROW_EXPAND, calcParam);
    }

    /**
     * Adds exactly one entry to each of viewList, queryDimList and metaArr, all for the dimension
     * group taken from the cell key. dimList must hold that group, and calcParam must carry a
     * "cell" object and a "dimInfo" object with one array per non-expanded dimension of the group.
     */
    @Override
    protected void buildRowMetaAndQuery(CustomItem item,
                                        TableModel tableModel,
                                        List<List<DimensionModel>> dimList,
                                        List<Map<String, Long>> viewList,
                                        List<Map<String, Set<String>>> queryDimList,
                                        JSONArray metaArr,
                                        JSONObject calcParam,
                                        Map<String, String> filterDim) {
        long modelId = IDUtils.toLong(tableModel.getModel());
        long datasetId = IDUtils.toLong(tableModel.getDataset());

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // 获取包含基础模式在内的方案列表
        Map<String, Long> baseViewMap = modelCache.getViewsByDataSetIncludeBase(datasetId);
        // 表格配置中的维度、方案信息
        JSONObject dimensionViews = tableModel.getDimensionViews();
        List<DimensionModel> tableOtherDims = tableModel.getDims();
        // 维度和方案的对应关系
        Map<String, Long> viewMap = ModelHelper.getViewMap(dimensionViews, tableOtherDims);
        // The map is added to viewList before the loop fills in the per-group view ids; the list
        // holds this same instance, so those later puts show up there.
        viewList.add(viewMap);

        // Maps each dimension number to the member numbers the query must fetch for this
        // expansion.
        Map<String, Set<String>> queryDim = new HashMap<>(20);
        queryDimList.add(queryDim);

        JSONObject cell = calcParam.getJSONObject("cell");
        JSONObject dimInfo = calcParam.getJSONObject("dimInfo");
        String cellKey = cell.getString("cellKey");      // 分组的展开关键key: 0_2#0_0
        String expandDim = cell.getString("colKey");     // 展开的维度 (该维度默认为行上的第一个)
        String expandMem = cell.getString("num");        // 展开的成员
        int rootScope = cell.getInteger("rs");           // 前端再次重新计算后的 根节点属性
        // The one-based group number is the text before the first "_" of the part before "#"; for
        // example "2_1#0_0" gives "2_1", then "2", then index 1, the second group.
        int groupIndex = Integer.parseInt(cellKey.split("#")[0].split("_")[0]) - 1; // 维度分组的索引


        // 获取固定到相应分组的维度列表
        List<DimensionModel> dimModelList = dimList.get(groupIndex);
        // 行中的维度序列
        JSONArray metaDimArr = new JSONArray();

        for (DimensionModel dimModel : dimModelList) {
            String dimNumber = dimModel.getDim();
            Dimension dimension = ModelHelper.getDimension(item.getName(), modelCache, datasetId, dimNumber);
            // The view chosen for this group replaces the view that getViewMap derived from the
            // table configuration for this dimension.
            long viewId = ModelHelper.getViewId(dimNumber, dimensionViews, groupIndex);
            // 更新方案值
            viewMap.put(dimNumber, viewId);

            // 要查询的成员集合
            Set<String> memberSet = new HashSet<>(16);
            // 构建表格元数据
            TableMetaDim tableMetaDim = new TableMetaDim().number(dimNumber).name(dimension.getName());

            // 如果是当前展开的维度，改问后台
            if (dimNumber.equals(expandDim)) {
                // Children of the clicked member are fetched in sort order with a scope derived
                // from the root scope the front end sent.
                int queryScope = getMemberQueryScope(rootScope);
                List<Member> memberList = modelCache.getMemberSort(dimNumber, viewId, expandMem, queryScope);
                memberSet.addAll(memberList.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                memberList.forEach(member -> {
                    // hasNext comes from the cached leaf flag and the root scope, while isLeaf is
                    // checked against the base views, so the two flags can differ for the same
                    // member.
                    boolean hasNext = memberHasNext(member, rootScope);
                    boolean realLeaf = ModelHelper.isRealLeaf(modelCache, baseViewMap, dimNumber, member);
                    JSONObject metaMem = new TableMetaMem().number(member.getNumber())
                            .name(member.getName())
                            .isLeaf(realLeaf)
                            .hasNext(hasNext)
                            .rootScope(rootScope)
                            .getJsonObj();
                    tableMetaDim.addMem(metaMem);
                });

            } else {
                // 否则，直接把维度上计算的维度信息迁移过来
                dimInfo.getJSONArray(dimNumber).forEach(obj -> {
                    JSONObject cellObj = (JSONObject) obj;
                    String memNumber = cellObj.getString("num");

                    // 已有数据重复了，跳过
                    if (memberSet.contains(memNumber)) {
                        return;
                    }
                    memberSet.add(memNumber);

                    JSONObject metaMem = new TableMetaMem().number(memNumber)
                            .name(cellObj.getString("val"))
                            .isLeaf(cellObj.getBoolean("leaf"))
                            .hasNext(cellObj.getBoolean("next"))
                            .rootScope(cellObj.getInteger("rs"))
                            .getJsonObj();
                    tableMetaDim.addMem(metaMem);
                });
            }

            // The dimension's metadata is appended in the group's dimension order, and its member
            // set becomes the query filter for that dimension.
            metaDimArr.add(tableMetaDim.getJsonObj());
            queryDim.put(dimNumber, memberSet);

        }

        // One meta row, an array of dimension entries, is added for the whole group.
        metaArr.add(metaDimArr);
    }

    /**
     * 展开维度时、查询的成员范围
     *
     * @param rootScope 根节点范围
     * @return 查询范围
     */
    private int getMemberQueryScope(int rootScope) {
        // Maps the root scope to the scope used to load the expanded member's children.
        // ALL_DETAIL_INCLUDE loads all detail members under the expanded member. Any other root
        // scope loads only the direct children, without the member itself.
        int queryScope;
        if (RangeEnum.ALL_DETAIL_INCLUDE.getIndex() == rootScope) {
            // 根节点范围为包含所有明细时，查询所有明细
            queryScope = RangeEnum.ALL_DETAIL.getIndex();
        } else {
            // 否则，查询直接下级即可
            queryScope = RangeEnum.DIRECTSUB_EXCLUDE.getIndex();
        }
        return queryScope;
    }

    /**
     * 判断成员是否还有下级按钮展示
     *
     * @param member 成员
     * @param rootScope 根节点范围
     * @return 是否展示下级按钮
     */
    private boolean memberHasNext(Member member, int rootScope) {
        // A leaf never shows an expand button. A non-leaf shows one only when the root scope is
        // ALL or ALL_EXCLUDE. With any other scope, such as ALL_DETAIL_INCLUDE, the member gets
        // hasNext false.
        if (member.isLeaf()) {
            // 如果无下级了，不展示
            return false;
        }
        // 范围为所有下级（含或不含根节点）时，当前成员还有下级展示按钮
        return RangeEnum.ALL_EXCLUDE.getIndex() == rootScope
                || RangeEnum.ALL.getIndex() == rootScope;
    }
}
