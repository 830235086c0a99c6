/*
 * Static helpers that move analysis canvas components between their stored JSON configuration and
 * typed models, and resolve dimension members through the model cache. A component's type string
 * selects a model class, and each model class has its own key in the component's config object.
 * getModel reads a model from that key and updateModel writes it back, so the two mappings must
 * stay in step. Other helpers fill display data for tables, selectors and business values, check
 * that configured dimension views still exist, and turn a cell's members into ordered keys for
 * matching in-line edits.
 */
package kd.epm.eb.business.analysiscanvas.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvasBox;
import kd.epm.eb.business.analysiscanvas.exception.AnalysisCanvasException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ModelHelper {

    /**
     * Page cache key whose value is a JSON object that buildOption reads as a map from a select
     * item's id to the member number chosen for it.
     */
    private static final String SELECT_CACHE_VALUES = "selectCacheValues";

    public static List<CustomItem> getItems(String type, List<CustomItem> itemList) {
        // Only items whose type equals the given string are kept, in list order; items with a null
        // type never match.
        return itemList.stream().filter(item -> type.equals(item.getType())).collect(Collectors.toList());
    }

    public static void resetItems(List<CustomItem> itemList) {
        // A null or empty list is left alone, so callers need not check it first.
        if (CollectionUtils.isNotEmpty(itemList)) {
            itemList.forEach(CustomItem::reset);
        }
    }

    public static BaseModel getModel(CustomItem item) {
        String type = item.getType();
        // Each component type maps to one model class; a type not listed here has no model and
        // returns null, which refreshChangeMembers uses to skip such items.
        switch (type) {
            case "chart":
                return getModel(item, ChartModel.class);
            case "bizindicator":
                return getModel(item, BizModel.class);
            case "table":
                return getModel(item, TabModel.class);
            case "table2":
                return getModel(item, TableModel.class);
            case "select":
                return getModel(item, SelectModel.class);
            case "slider":
                return getModel(item, VarModel.class);
            case "report":
                return getModel(item, ReportModel.class);
            case "dupontnode":
                return getModel(item, DupontModel.class);
            default:
                // 其它组件，没有模型
                return null;
        }
    }

    public static <T extends BaseModel> T getModel(CustomItem item, Class<T> clazz) {
        String type;
        // Picks the key in the component's config object that holds this model class; any class
        // not listed here falls through to the "varModel" key. Keep these keys the same as in
        // updateModel.
        if (clazz == ChartModel.class) {
            type = "chartModel";
        } else if (clazz == BizModel.class) {
            type = "bizModel";
        } else if (clazz == TabModel.class) {
            type = "tabModel";
        } else if (clazz == TableModel.class) {
            type = "tableModel";
        } else if (clazz == SelectModel.class) {
            type = "selectModel";
        } else if (clazz == ReportModel.class) {//报表 组件
            type = "reportModel";
        } else if (clazz == DupontModel.class) {//杜邦 组件
            type = "dupontModel";
        } else {
            type = "varModel";
        }
        return item.getC().getJSONObject(type).toJavaObject(clazz);
    }

    public static <T extends BaseModel> void updateModel(CustomItem item, T model) {
        String type;
        // Same class-to-key mapping as getModel, chosen with instanceof; the model object is put
        // into the config under that key, replacing what was there.
        if (model instanceof ChartModel) {
            type = "chartModel";
        } else if (model instanceof BizModel) {
            type = "bizModel";
        } else if (model instanceof TabModel) {
            type = "tabModel";
        } else if (model instanceof TableModel) {
            type = "tableModel";
        } else if (model instanceof SelectModel) {
            type = "selectModel";
        } else if (model instanceof ReportModel) {
            type = "reportModel";
        } else if (model instanceof DupontModel) {
            type = "dupontModel";
        } else {
            type = "varModel";
        }
        item.getC().put(type, model);
    }

    public static List<SplitConfig> getSplitConfigs(CustomItem item) {

        JSONObject gaugeConfig = item.getC().getJSONObject("gaugeConfig");
        // With no gauge config yet, a default with one split is made and stored as JSON text;
        // fastjson's getJSONObject parses such a string value on later reads.
        if (gaugeConfig == null) {
            gaugeConfig = new JSONObject();
            gaugeConfig.fluentPut("splits", new JSONArray().fluentAdd(new SplitConfig()));
            item.getC().fluentPut("gaugeConfig", gaugeConfig.toJSONString());
        }
        JSONArray array = gaugeConfig.getJSONArray("splits");
        return array.toJavaList(SplitConfig.class);
    }

    public static boolean isBaseBox(AnalysisCanvasBox canvasBox) {
        // Compares the box type with the BASE value of BoxType.
        return AnalysisCanvasConstants.BoxType.BASE.getValue().equals(canvasBox.getType());
    }

    public static boolean isQueryBase(AnalysisCanvasConstants.CalcType calcType) {
        return AnalysisCanvasConstants.CalcType.BASE == calcType;
    }

    public static boolean isCalcQuery(AnalysisCanvasConstants.CalcType calcType) {
        // True only for the SAND calculation type.
        return AnalysisCanvasConstants.CalcType.SAND == calcType;
    }

    public static boolean needSaveIntoBox(AnalysisCanvasConstants.OptType optType) {
        // Results are saved into the box only for CALC and SELECTOR_CHANGE operations.
        return AnalysisCanvasConstants.OptType.CALC == optType || AnalysisCanvasConstants.OptType.SELECTOR_CHANGE == optType;
    }

    public static long getViewId(String dimNumber, JSONObject dimensionViews, int index) {
        // Dimensions in View.NoViewDimNums never use a view, so they always get 0.
        if (View.NoViewDimNums.contains(dimNumber)) {
            return 0L;
        }
        // An index-specific key is tried first, then the plain dimension key. For example,
        // dimension "Entity" with index 2 looks up "Entity_2", and only if that gives 0 does it
        // look up "Entity".
        long viewId = getViewId(dimNumber + '_' + index, dimensionViews);
        if (viewId == 0L) {
            viewId = getViewId(dimNumber, dimensionViews);
        }
        return viewId;
    }

    public static long getViewId(String dimNumber, JSONObject dimensionViews) {
        String viewId = null;
        // With no view map the id is read from a null string, so the result is whatever
        // IDUtils.toLong gives for null.
        if (dimensionViews != null) {
            viewId = dimensionViews.getString(dimNumber);
        }
        return IDUtils.toLong(viewId);
    }

    public static Map<String, Long> getViewMap(JSONObject dimensionViews) {
        if (dimensionViews == null) {
            return Collections.emptyMap();
        }

        Set<Map.Entry<String, Object>> entrySet = dimensionViews.entrySet();
        // Every entry is converted, whatever dimension it belongs to.
        Map<String, Long> viewMap = new HashMap<>(entrySet.size());
        entrySet.forEach(entry -> viewMap.put(entry.getKey(), IDUtils.toLong(entry.getValue())));
        return viewMap;
    }

    public static Map<String, Long> getViewMap(JSONObject dimensionViews, List<DimensionModel> dimModelList) {
        // Only dimensions in the given list that also have a view entry are copied; others are
        // left out rather than mapped to 0.
        Map<String, Long> viewMap = new HashMap<>(dimModelList.size());

        if (dimensionViews == null) {
            return viewMap;
        }

        dimModelList.forEach(dimModel -> {
            String dimNumber = dimModel.getDim();
            if (dimensionViews.containsKey(dimNumber)) {
                viewMap.put(dimNumber, IDUtils.toLong(dimensionViews.getString(dimNumber)));
            }
        });

        return viewMap;
    }

    public static void fillTableDatas(TabModel tabModel) {

        // 获取成员名称配置
        Long modelId = IDUtils.toLong(tabModel.getModel());
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        JSONObject dimensionViews = tabModel.getDimensionViews();

        // The header maps each tab dimension's number to its display name, plus a "value" column
        // for the data.
        List<DimensionModel> tabs = tabModel.getTabs();
        JSONObject header = new JSONObject();
        tabs.forEach(dim -> {
            Dimension dimension = modelCache.getDimension(dim.getDim());
            header.put(dim.getDim(), dimension.getName());
        });
        header.put("value", ResManager.loadResFormat("数据", "AnalysisService_4", "epm-eb-business", new Object[0]));
        tabModel.setHeader(header);

        // Each raw row holds one member number per tab dimension, in tab order, followed by the
        // value. For example, with tabs [Entity, Account] the row ["E1", "A1", 100] becomes
        // {Entity: name of E1, Account: name of A1, value: 100}.
        List<List> dataList = tabModel.getRawDatas().toJavaList(List.class);
        JSONArray newDatas = new JSONArray(16);
        dataList.forEach(data -> {
            JSONObject json = new JSONObject();
            for (int i = 0; i < tabs.size(); i++) {
                String dimNumber = tabs.get(i).getDim();
                // A null view map means no view, so the lookup uses view id 0.
                Long viewId = getViewId(dimNumber, dimensionViews);
                Member member = modelCache.getMember(dimNumber, viewId, String.valueOf(data.get(i)));
                if (member == null) {
                    // Inside the lambda this return skips the whole row, so a row with any member
                    // missing from the cache is dropped from the table data.
                    return;
                }
                json.put(dimNumber, member.getName());
            }
            json.put("value", data.get(tabs.size()));
            newDatas.add(json);
        });
        tabModel.setDatas(newDatas);
    }

    public static void setMemberName(long modelId, List<BizValue> bizValueList) {

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);

        bizValueList.forEach(config -> {
            // A business value without view settings uses an empty map, so its view id comes from
            // a null string.
            JSONObject dimensionViews = config.getDimensionViews() == null ? new JSONObject() : config.getDimensionViews();
            String bizDim = config.getDim();
            String memNum = config.getNum();
            Long viewId = IDUtils.toLong(dimensionViews.getString(bizDim));
            Member member = modelCache.getMember(bizDim, viewId, memNum);
            // If the member is not found, the configured name is kept.
            if (member != null) {
                config.setName(member.getName());
            }
        });

    }

    public static Map<String, String> getFilterFromSelector(String itemId, List<CustomItem> selectItems) {

        // Only selectors whose relation id contains this item's id act as filters for it.
        List<SelectModel> selectModels = selectItems.stream()
                .map(item -> ModelHelper.getModel(item, SelectModel.class))
                .filter(selectModel -> selectModel.getRelationId().contains(itemId))
                .collect(Collectors.toList());

        // Every related selector must have a value; the first blank one stops the query with a
        // localized error naming that selector.
        selectModels.forEach(selectModel -> {
            if (StringUtils.isBlank(selectModel.getValue())) {
                throw new AnalysisCanvasException(
                        ResManager.loadResFormat("请选择过滤器组件的%1维度成员。", "AnalysisService_1", "epm-eb-business",
                                new Object[]{selectModel.getName()})
                );
            }
        });

        // The result maps each selector's dimension number to its member number; when two
        // selectors share a dimension, the later one wins.
        return selectModels.stream()
                .collect(Collectors.toMap(k -> k.getDim().getDim(), SelectModel::getValue, (v1, v2) -> v2));
    }

    public static void buildOption(List<CustomItem> selectItems, IFormView formView) {

        selectItems.forEach(item -> {
            SelectModel selectModel = ModelHelper.getModel(item, SelectModel.class);

            String dimNumber = selectModel.getDim().getDim();
            List<MemberModel> memberModels = selectModel.getDim().getMems();
            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(IDUtils.toLong(selectModel.getModel()));
            JSONObject dimensionViews = selectModel.getDimensionViews();
            // Only the plain dimension key is used for the view here, without an index suffix.
            long viewId = ModelHelper.getViewId(dimNumber, dimensionViews);
            // A non-zero view id with no eb_dimensionview row makes this item be skipped, so its
            // options and value are not rebuilt or written back.
            if (viewId != 0L && !ModelHelper.viewExisted(viewId)) {
                return;
            }

            Dimension dimension = modelCache.getDimension(dimNumber);

            // Members gathered from several configured member/scope pairs are deduplicated here
            // while keeping first-seen order, which is the order of the options.
            Set<String> memberNumbers = new LinkedHashSet<>(16);

            for (MemberModel memberModel : memberModels) {
                List<Member> members = modelCache.getMember(dimNumber, viewId, memberModel.getNum(), memberModel.getScope());
                if (CollectionUtils.isNotEmpty(members)) {
                    memberNumbers.addAll(members.stream()
                            .map(BaseCache::getNumber)
                            .collect(Collectors.toCollection(LinkedHashSet::new)));
                }
            }
            // Each number is resolved again in the same view to get its name; numbers the cache
            // cannot resolve are dropped instead of shown without a name.
            List<SelectOption> selectOptions = memberNumbers.stream()
                    .map(memberNumber -> {
                        SelectOption selectOption = new SelectOption();
                        Member member = modelCache.getMember(dimNumber, viewId, memberNumber);
                        if (member == null) {
                            return null;
                        }
                        selectOption.setName(member.getName());
                        selectOption.setNumber(memberNumber);
                        return selectOption;
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            selectModel.setMembers(selectOptions);
            // 维度成员有缓存值时，就使用缓存
            String selectCacheValues = formView.getPageCache().get(SELECT_CACHE_VALUES);
            JSONObject cacheValues = StringUtils.isEmpty(selectCacheValues) ?
                    new JSONObject() : JSON.parseObject(selectCacheValues);

            String cacheValue = cacheValues.getString(item.getId());
            // The value is chosen in order: the page-cached choice for this item id, then the
            // value already in the model, then the first option. If all are empty and there are no
            // options, the model's value is left unchanged.
            String value = StringUtils.isNotEmpty(cacheValue) ? cacheValue : selectModel.getValue();
            if (StringUtils.isEmpty(value)) {
                if (!selectOptions.isEmpty()) {
                    selectModel.setValue(selectOptions.get(0).getNumber());
                }
            } else {
                selectModel.setValue(value);
            }
            // The selector's label is the dimension name, overwriting any earlier name.
            selectModel.setName(dimension.getName());
            // 这里需要重新写入components
            ModelHelper.updateModel(item, selectModel);
        });
    }

    /**
     * 更新行内修改值
     *
     * @param customItemList
     * @param calcChangeMembers
     */
    public static void refreshChangeMembers(List<CustomItem> customItemList, Map<String, Object> calcChangeMembers) {
        // Writes values computed for in-line edits back into the change members of slider, report,
        // dupontnode and table2 components; other types keep an empty list and stop at the
        // emptiness check.
        customItemList.forEach(item -> {
            //如果for循环中多次执行break或者return，则在forEach循环中用return代表结束本次循环，也就是continue
            List<Map<String, Object>> changeMembers = Collections.emptyList();
            BaseModel baseModel = getModel(item);
            if (baseModel == null) {
                return;
            }
            switch (item.getType()) {
                case "slider":
                    changeMembers = ((VarModel) baseModel).getChangeMembers();
                    break;
                case "report":
                    changeMembers = ((ReportModel) baseModel).getChangeMembers();
                    break;
                case "dupontnode":
                    changeMembers = ((DupontModel) baseModel).getChangeMembers();
                    break;
                case "table2":
                    changeMembers = ((TableModel) baseModel).getChangeMembers();
                    break;
                default:
            }

            // Nothing happens for an item when it has no change members or when there are no
            // computed values.
            if (CollectionUtils.isEmpty(changeMembers) || MapUtils.isEmpty(calcChangeMembers)) {
                return;
            }
            Long modelId = IDUtils.toLong(baseModel.getModel());
            Long datasetId = IDUtils.toLong(baseModel.getDataset());

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            // The dataset's dimension order fixes the position of each member in the key, so keys
            // built here match those built elsewhere with the same order.
            List<Dimension> allDims = modelCache.getDimensionList(datasetId);
            List<String> sortedDimList = allDims.stream().map(BaseCache::getNumber).collect(Collectors.toList());
            for (Map.Entry<String, Object> entry : calcChangeMembers.entrySet()) {
                // 行内修改的key
                Map<String, Map<String, Object>> changeMemberMap = changeMembers.stream()
                        .collect(Collectors.toMap(
                                m -> ModelHelper.getMemberKeyStr(ModelHelper.transToMembersKey(m, sortedDimList, modelCache).getKeys()),
                                v -> v, (o1, o2) -> o2, LinkedHashMap::new)
                        );
                // A computed value whose key matches no change member is ignored.
                Map<String, Object> changeMember = changeMemberMap.get(entry.getKey());
                if (changeMember != null) {
                    changeMember.put("_v", entry.getValue());
                }
            }
            // The changed model is written back into the component config; without this the new
            // values would not reach the config.
            ModelHelper.updateModel(item, baseModel);
        });

    }


    public static Dimension getDimension(String itemName, IModelCacheHelper modelCache, long datasetId, String dimNumber) {
        // The dimension must belong to this dataset, not just to the model; otherwise a localized
        // error names the component and the dimension.
        Map<String, Dimension> dimensionMap = modelCache.getDimensionMap(datasetId);
        Dimension dimension = dimensionMap.get(dimNumber);
        if (dimension == null) {
            throw new AnalysisCanvasException(
                    ResManager.loadResFormat("组件：%1，维度[%2]已不存在，请删除或重新配置组件。",
                            "AnalysisService_9",
                            "epm-eb-business",
                            new Object[]{itemName, dimNumber})
            );
        }
        return dimension;
    }

    public static Member getMember(String itemName, IModelCacheHelper modelCache, String dimNumber, Long viewId, String memNumber) {
        // A member missing in the given view gives a localized error naming the component,
        // dimension and member, instead of a null.
        Member member = modelCache.getMember(dimNumber, viewId, memNumber);
        if (member == null) {
            throw new AnalysisCanvasException(
                    ResManager.loadResFormat("组件：%1，维度[%2]的成员[%3]已不存在，请重新配置组件。",
                            "AnalysisService_10",
                            "epm-eb-business",
                            new Object[]{itemName, dimNumber, memNumber})
            );
        }
        return member;
    }

    public static boolean isRealLeaf(IModelCacheHelper modelCache, Map<String, Long> baseViewMap, String dimNumber, Member member) {
        // A member counts as a real leaf only if it is a leaf where it was found and is also a
        // leaf under the base view for its dimension; if it is missing from the base view the
        // answer is false.
        if (!member.isLeaf()) {
            return false;
        }
        Long viewId = baseViewMap.get(dimNumber);
        Member realMember = modelCache.getMember(dimNumber, viewId, member.getNumber());
        if (realMember == null) {
            return false;
        }
        return realMember.isLeaf();
    }

    public static String getMetricType(Map<String, String> memberMap, IModelCacheHelper modelCache) {
        String memNumber = memberMap.get(SysDimensionEnum.Metric.getNumber());
        // With no metric member in the map, the type is the empty string.
        if (kd.epm.eb.common.utils.StringUtils.isEmpty(memNumber)) {
            return "";
        }
        return modelCache.getMember(SysDimensionEnum.Metric.getNumber(), memNumber)
                .getDatatype();
    }

    public static boolean viewExisted(Long viewId) {
        // Checks the eb_dimensionview table directly with one query per call.
        return QueryServiceHelper.exists("eb_dimensionview", new QFilter[]{new QFilter("id", "=", viewId)});
    }

    public static void checkViewIdExisted(String itemName, JSONObject dimensionViews) {
        if (dimensionViews == null) {
            return;
        }

        // Each non-zero view id is checked against the database in turn; the first missing one
        // throws with the component name, dimension and id, and zero ids are skipped as meaning no
        // view.
        for (Map.Entry<String, Object> entry : dimensionViews.entrySet()) {
            Long viewIdLong = IDUtils.toLong(entry.getValue());
            if (viewIdLong == 0) {
                continue;
            }
            if (!viewExisted(viewIdLong)) {
                throw new AnalysisCanvasException(
                        ResManager.loadResFormat("组件：%1，维度[%2]的视图已不存在，视图id为【%3】，请删除或重新配置组件。",
                                "AnalysisService_14",
                                "epm-eb-business",
                                new Object[]{itemName, entry.getKey(), viewIdLong})
                );
            }
        }
    }

    public static void checkViewIdExisted(JSONObject dimensionViews) {
        if (dimensionViews == null) {
            return;
        }

        // Same check as above, but the error asks the user to pick the dimension member again and
        // names no component.
        for (Map.Entry<String, Object> entry : dimensionViews.entrySet()) {
            Long viewIdLong = IDUtils.toLong(entry.getValue());
            if (viewIdLong == 0) {
                continue;
            }
            if (!viewExisted(viewIdLong)) {
                throw new AnalysisCanvasException(
                        ResManager.loadResFormat("维度[%1]的视图已不存在，视图id为【%2】，请重新选择该维度成员。",
                                "AnalysisService_20",
                                "epm-eb-business",
                                new Object[]{entry.getKey(), viewIdLong})
                );
            }
        }
    }

    // 将数据集中的单元格维度成员转换为成员key
    public static MembersKey transToMembersKey(Map<String, ?> cellMemberMap, List<String> sortedDimList, IModelCacheHelper modelCache) {
        // The array has one more slot than there are dimensions; slot 0 is left null and slot i+1
        // holds dimension i, so getMemberKeyStr drops it when joining.
        String[] keys = new String[sortedDimList.size() + 1];
        for (int i = 0; i < sortedDimList.size(); i++) {
            String dimNumber = sortedDimList.get(i);
            Object memNumber = cellMemberMap.get(dimNumber);
            // A dimension the cell does not name takes that dimension's none-member number, so
            // every key has a full set of members.
            if (memNumber == null) {
                Dimension dimension = modelCache.getDimension(dimNumber);
                memNumber = dimension.getNoneNumber();
            }
            keys[i + 1] = memNumber.toString();
        }
        return new MembersKey(keys);
    }

    // 将数据集中的单元格维度成员转换为按顺序的key-value结构map
    public static Map<String, String> transToMemberMap(Object[] membersKeys, List<String> sortedDimList) {
        // The array must have the same layout as transToMembersKey gives, one leading slot plus
        // one per dimension; any other length returns null.
        if (membersKeys.length != sortedDimList.size() + 1) {
            return null;
        }
        Map<String, String> memberMap = new LinkedHashMap<>(sortedDimList.size());
        for (int i = 0; i < sortedDimList.size(); i++) {
            String dimNumber = sortedDimList.get(i);
            memberMap.put(dimNumber, membersKeys[i + 1].toString());
        }
        return memberMap;
    }


    public static String getMemberKeyStr(Object[] keys) {
        // Null entries, such as the empty leading slot of a members key, are dropped before
        // joining. For example, keys [null, "E1", "A1"] give "E1!A1".
        List<String> memList = Arrays.stream(keys)
                .filter(Objects::nonNull)
                .map(String::valueOf)
                .collect(Collectors.toList());
        return String.join(String.valueOf('!'), memList);
    }

    // 补充缺失的维度成员
    public static void fillMissMember(Map<String, String> queryCellMap, List<String> sortedDimList, IModelCacheHelper modelCache) {
        // Changes the given map in place: each dimension it lacks gets its none-member number, and
        // members already present are kept.
        sortedDimList
                .forEach(dimNumber -> {
                    if (!queryCellMap.containsKey(dimNumber)) {
                        Dimension dimension = modelCache.getDimension(dimNumber);
                        queryCellMap.put(dimNumber, dimension.getNoneNumber());
                    }
                });
    }
}
