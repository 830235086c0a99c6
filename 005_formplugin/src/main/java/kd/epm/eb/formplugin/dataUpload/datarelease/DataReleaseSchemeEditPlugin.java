/*
 * Edits a data-release scheme: the header holds a source model and source business model, one grid
 * holds target cards, and a second grid shows the dimension mappings of the selected card. Card
 * settings and mappings live in a DataReleaseSchemeVo serialized into the page cache. Its
 * parameter list is kept in the same order as the card rows, and each handler deserializes it,
 * changes it and caches it again. Dimension lists, view maps, the selected card index and dirty
 * flags are further page-cache strings. Loading fills them (afterLoadData, then afterBindData),
 * and F7 filters, validation and saving read them.
 */
package kd.epm.eb.formplugin.dataUpload.datarelease;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataupload.DataReleaseUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 数据下达方案
 */
public class DataReleaseSchemeEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, RowClickEventListener {
    private static final String SRC_MODEL = "srcmodel";
    private static final String TAR_MODEL = "tarmodel";
    private static final String TARGET_MODEL_ENTITY = "targetmodelentity";
    private static final String DIM_MAPENTRY = "dimmapentity";
    private static final String SRC_BIZMODEL = "srcbizmodel";
    private static final String TAR_BIZMODEL = "tarbizmodel";
    private static final String SRC_DIM = "srcdim";
    private static final String TAR_DIM = "tardim";
    private static final String TAR_MEMBER = "tarmember";
    private static final String MAP_ONLY = "maponly";
    private static final String MEMBER_MAP = "membermap";
    private static final String MEMBER_EXCLUDE = "memberexclude";
    private static final String MEMBER_EXCLUDE_SHOW = "memberexcludeshow";

    /**
     * The five dimension numbers treated as common. loadDimensionMapping puts them ahead of
     * dataset dimensions, and setPresetDimNotEnable locks that many leading mapping rows.
     */
    private static final List<String> commonDimNums = Arrays.asList("Entity", "Account", "Metric", "Currency",
            "ChangeType");
    /**
     * Mapping-grid field keys whose edits set the "dataChange" page-cache flag in propertyChanged.
     * That flag later makes a click on another card ask whether to save first.
     */
    private static final List<String> dataChangeKey = Arrays.asList(SRC_DIM, TAR_DIM, TAR_MEMBER, MAP_ONLY,
            MEMBER_MAP, MEMBER_EXCLUDE, MEMBER_EXCLUDE_SHOW);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_add", "btn_delete", MEMBER_EXCLUDE_SHOW, "btn_edit");
        // 注册F7事件
        this.addF7SelectListener(this, SRC_BIZMODEL, SRC_DIM, TAR_DIM, MEMBER_MAP, TAR_MEMBER, SRC_MODEL, "srcorgview");
        this.addItemClickListeners("toolbarap");

        // Row clicks on the target-card grid go to entryRowClick, which swaps the mapping grid to
        // the clicked card's mappings.
        EntryGrid entry = this.getControl(TARGET_MODEL_ENTITY);
        entry.addRowClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = ((Control) evt.getSource()).getKey();
        List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();

        if (SRC_DIM.equals(key) || TAR_DIM.equals(key)) {

            // key.substring(0, 3) is "src" or "tar", so this reads srcDefineDimsCache or
            // tarDefineDimsCache. queryAllDims or loadDimCacheWhenEdit write these caches, and the
            // read returns null until a model and business model have been loaded for that side.
            String cache = this.getPageCache().get(key.substring(0, 3) + "DefineDimsCache");
            if (cache == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择对应的体系和业务模型。", "EbDataUploadSchemeCMPlugin_0", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            Map<String, Long> map = SerializationUtils.deSerializeFromBase64(cache);
            // Removing by value drops every user-defined dimension already chosen on any mapping
            // row for this side, so each one can be mapped only once. Example: a cache of
            // {Product=101, Region=102} with Product already on a row leaves only id 102. Common
            // dimensions never appear, because they are not in this cache.
            map.values().removeAll(this.getExistDimIds(key));
            qFilters.add(new QFilter("id", "in", map.values().toArray()));


        } else if (MEMBER_MAP.equals(key)) {
            // Member-map records are filtered by status, models, dimensions and views of the
            // focused row; see setDimMapingFilter.
            qFilters.addAll(setDimMapingFilter());
        } else if (TAR_MEMBER.equals(key)) {
            openMember(evt);
        } else if (SRC_MODEL.equals(key) || TAR_MODEL.equals(key)) {
            // Each model field excludes the model currently chosen on the other side, so source
            // and target can't be the same model.
            String otherModelKey = key.startsWith("src") ? TAR_MODEL : SRC_MODEL;
            Object model = this.getModel().getValue(otherModelKey);
            if (model != null) {
                qFilters.add(new QFilter("id", "!=", ((DynamicObject) model).get("id")));
            }
        } else if (SRC_BIZMODEL.equals(key) || TAR_BIZMODEL.equals(key)) {
            // Source business models are limited to the header source model. Target ones are
            // limited to the model of the first selected card, which is 0 when no card is
            // selected, and then the F7 is cancelled.
            long modelId = 0;
            if (key.startsWith("src")) {
                modelId = this.getModelId();
            } else {
                modelId = getCurrentTargetIdByKey(TAR_MODEL);
            }
            if (IDUtils.isNull(modelId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择对应的体系", "EbDataUploadSchemeCMPlugin_1", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            qFilters.add(new QFilter("model", "=", modelId));
        } else if ("srcorgview".equals(key)) {
            // The source org view list depends on the source business model, so it can't open
            // before that is chosen.
            long bizModel = this.getSrcIdByKey(SRC_BIZMODEL);
            if (IDUtils.toLong(bizModel) == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择源业务模型再操作。", "DataReleaseSchemeEditPlugin_1", "epm-eb-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }
            // Offers the view the source business model uses for the Entity dimension, plus every
            // analysis view built on that base view (the base id is added to the list the helper
            // returned).
            Long viewId = DatasetServiceHelper.getViewIdByBusModelIdOfDim(bizModel,
                    SysDimensionEnum.Entity.getNumber());
            List<Long> analyzeViewIdByBaseViewId = DatasetServiceHelper.getAnalyzeViewIdByBaseViewId(viewId);
            analyzeViewIdByBaseViewId.add(viewId);
            qFilters.add(new QFilter("id", "in", analyzeViewIdByBaseViewId));
        }
    }

    /**
     * Opens a single-select member F7 for the target dimension of the focused mapping row. It is
     * cancelled silently when no row has focus. The list is bound to the selected card's target
     * model and business model, views are enabled, and the root member can't be picked.
     */
    private void openMember(BeforeF7SelectEvent evt) {
        EntryGrid control = this.getControl(DIM_MAPENTRY);
        int focusRow = control.getEntryState().getFocusRow();
        if (focusRow < 0) {
            evt.setCancel(Boolean.TRUE);
            return;
        }
        DynamicObject dim = (DynamicObject) this.getModel().getValue(TAR_DIM, focusRow);
        if (dim == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择维度。", "DataReleaseSchemeEditPlugin_2", "epm-eb-formplugin", new Object[0]));
            evt.setCancel(Boolean.TRUE);
            return;
        }

        long modelId = this.getCurrentTargetIdByKey(TAR_MODEL);
        long busModelId = this.getCurrentTargetIdByKey(TAR_BIZMODEL);
        if (IDUtils.isNull(modelId)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选择体系。", "DataReleaseSchemeEditPlugin_3", "epm-eb-formplugin", new Object[0]));
            evt.setCancel(Boolean.TRUE);
            return;
        }

        // The dimension comes from the row's own tardim, while the model comes from the selected
        // card. The row therefore has to belong to the card currently shown, which doEntryRowClick
        // ensures.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                NewF7Utils.getDimension(dim.getLong("id")), ListSelectedRow.class.getName());
        f7Param.setBusModelId(busModelId);
        f7Param.setEnableView(true);
        f7Param.setCanSelectRoot(false);
        NewF7Utils.openF7(evt, f7Param);
    }

    /**
     * Reads key + ".id" from the first selected target-card row and returns 0 when no row is
     * selected. Callers treat 0 as not chosen through IDUtils.isNull.
     */
    private long getCurrentTargetIdByKey(String key) {
        int[] selectRows = this.getTargetModelEntrySelect();
        if (selectRows.length == 0) {
            return 0L;
        }
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TARGET_MODEL_ENTITY, selectRows[0]);
        return entryRowEntity.getLong(key + ".id");
    }

    /**
     * Builds the member-map F7 filters. Only records with status "1" are offered, and they must
     * match the source model, the selected card's target model, and the focused row's dimensions
     * and views.
     */
    private List<QFilter> setDimMapingFilter() {
        // Whenever a prerequisite is missing (no focused row, no source model or business model,
        // no selected card), this id = 0 filter is added instead of the model filters, so the list
        // shows no ordinary record rather than every one.
        QFilter qfNull = new QFilter("id", "=", 0);
        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(new QFilter("status", "=", "1"));
        EntryGrid control = this.getControl(DIM_MAPENTRY);
        int focusRow = control.getEntryState().getFocusRow();
        if (focusRow < 0) {
            qFilters.add(qfNull);
            return qFilters;
        }

        Object srcModel = this.getModel().getValue(SRC_MODEL);
        Object srcBiz = this.getModel().getValue(SRC_BIZMODEL);
        long tarBizModelId = this.getCurrentTargetIdByKey(TAR_BIZMODEL);
        long tarModelId = this.getCurrentTargetIdByKey(TAR_MODEL);
        // The target ids come from the first selected card, so a card must be selected as well as
        // the header fields being filled.
        if (srcModel == null || srcBiz == null || IDUtils.isNull(tarModelId) || IDUtils.isNull(tarBizModelId)) {
            qFilters.add(qfNull);
            return qFilters;

        }

        qFilters.add(new QFilter("srcmodel", "=", ((DynamicObject) srcModel).getLong("id")));
        qFilters.add(new QFilter("tarmodel", "=", tarModelId));
        DynamicObject rowObject = this.getModel().getEntryRowEntity(DIM_MAPENTRY, focusRow);
        if (rowObject == null) {
            qFilters.add(qfNull);
            return qFilters;
        }

        // Dimension and view filters depend on the row's chosen dimensions and are added only when
        // both are set.
        setDimMapViewFilter(rowObject, qFilters);
        return qFilters;
    }

    /**
     * Adds dimension and view filters for one mapping row. If either dimension is empty it adds
     * nothing, and the model filters alone apply.
     */
    private void setDimMapViewFilter(DynamicObject rowObject, List<QFilter> qFilters) {
        DynamicObject srcDim = rowObject.getDynamicObject(SRC_DIM);
        DynamicObject tarDim = rowObject.getDynamicObject(TAR_DIM);
        String srcBizView = this.getPageCache().get("srcBizView");
        String tarBizView = this.getPageCache().get("tarBizView");
        if (srcDim == null || tarDim == null) {
            return;
        }
        long srcDimId = srcDim.getLong("id");
        long tarDimId = tarDim.getLong("id");
        qFilters.add(new QFilter("srcdim", "=", srcDimId));
        qFilters.add(new QFilter("tardim", "=", tarDimId));
        // For an Entity-to-Entity row, the views come from the header source org view and the
        // selected card's target org view. The biz-model view maps are not used in this case.
        if (SysDimensionEnum.Entity.getNumber().equals(srcDim.getString("number"))
                && SysDimensionEnum.Entity.getNumber().equals(tarDim.getString("number"))) {
            //源维度和目标维度都是组织时，需要对组织视图进行过滤
            Object value = this.getModel().getValue("srcorgview");
            if (value != null) {
                qFilters.add(new QFilter("srcdimview", "=", ((DynamicObject) value).getLong("id")));
            }
            EntryGrid control = this.getControl(TARGET_MODEL_ENTITY);
            int[] selectRows = control.getSelectRows();
            // Without a selected card only the source view filter is added.
            if (selectRows.length == 0) {
                return;
            }
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TARGET_MODEL_ENTITY, selectRows[0]);
            qFilters.add(new QFilter("tardimview", "=", entryRowEntity.getLong("tarorgview.id")));
        } else if (srcBizView != null && tarBizView != null) {
            Map<Long, Long> srcMap = SerializationUtils.deSerializeFromBase64(srcBizView);
            Map<Long, Long> tarMap = SerializationUtils.deSerializeFromBase64(tarBizView);
            Long srcViewId = srcMap.get(srcDimId);
            Long tarViewId = tarMap.get(tarDimId);

            if (srcViewId != null) {
                qFilters.add(new QFilter("srcdimview", "=", srcViewId));
            }
            if (tarViewId != null) {
                qFilters.add(new QFilter("tardimview", "=", tarViewId));
            }
        }
    }

    /**
     * Collects the ids of the dimensions chosen in column key over all mapping rows, skipping
     * empty cells. beforeF7Select uses it to hide dimensions already used.
     */
    private List<Long> getExistDimIds(String key) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DIM_MAPENTRY);
        List<Long> ids = new ArrayList<>(entryEntity.size());
        for (DynamicObject object : entryEntity) {
            DynamicObject dynamicObject = object.getDynamicObject(key);
            if (dynamicObject != null) {
                ids.add(dynamicObject.getLong("id"));
            }
        }
        return ids;
    }


    @Override
    public void afterLoadData(EventObject e) {
        this.buildTargetModelEntity();
        this.setNumberEnable();
    }

    /**
     * Once any eb_datarelease_log record refers to this scheme's id, the number field is disabled.
     * A new scheme has no logged id, so it stays editable.
     */
    private void setNumberEnable() {
        boolean exists = QueryServiceHelper.exists("eb_datarelease_log",
                new QFilter("releasescheme", "=", this.getModel().getDataEntity().getLong("id")).toArray());
        if (exists) {
            this.getView().setEnable(false, "number");
        }
    }

    /**
     * For each stored target card, loads the linked eb_datarelease_dimmap records into a
     * DimMappingEntry list and adds a DataReleaseParam to a new VO in row order. It also fills
     * settingid and the display-only "...show" fields. The mapping grid is then filled from the
     * first card. The VO is cached even when there are no cards, so later reads have a scheme to
     * deserialize.
     */
    private void buildTargetModelEntity() {

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TARGET_MODEL_ENTITY);
        DataReleaseSchemeVo dataReleaseSchemeVo = new DataReleaseSchemeVo(this.getModelId());

        if (CollectionUtils.isNotEmpty(entryEntity)) {
            // The row-by-row setValue calls below are bracketed by beginInit and endInit, and the
            // grid is redrawn once with updateView afterwards.
            this.getModel().beginInit();

            for (int i = 0; i < entryEntity.size(); i++) {

                DynamicObject dynamicObject = entryEntity.get(i);

                DynamicObject tarModel = dynamicObject.getDynamicObject(TAR_MODEL);
                DynamicObject tarBizModel = dynamicObject.getDynamicObject(TAR_BIZMODEL);
                DynamicObject tarOrgView = dynamicObject.getDynamicObject("tarorgview");
                DynamicObject receiveVersion = dynamicObject.getDynamicObject("receiveversion");
                DynamicObject receiveDatatype = dynamicObject.getDynamicObject("receivedatatype");
                DynamicObjectCollection datareleasemap = dynamicObject.getDynamicObjectCollection("datareleasemap");
                // fbasedataid_id is the id of each linked dimmap record. Collecting them into a
                // set drops duplicates before the query.
                Set<Long> mappingIds = datareleasemap.stream().map(map -> map.getLong("fbasedataid_id")).collect(Collectors.toSet());

                DynamicObjectCollection query = QueryServiceHelper.query("eb_datarelease_dimmap",
                        "id,srcdim,tardim,tarmember,memberexclude,membermap,tarmembertype,maponly",
                        new QFilter("id", "in", mappingIds).toArray());

                List<DataReleaseSchemeVo.DataReleaseParam.DimMappingEntry> entryList = new ArrayList<>(10);
                for (DynamicObject object : query) {
                    DataReleaseSchemeVo.DataReleaseParam.DimMappingEntry dimMappingEntry = new DataReleaseSchemeVo.DataReleaseParam.DimMappingEntry();
                    dimMappingEntry.setId(object.getLong("id"));
                    dimMappingEntry.setSrcDimension(object.getLong("srcdim"));
                    dimMappingEntry.setTarDimension(object.getLong("tardim"));
                    dimMappingEntry.setTarMember(object.getLong("tarmember"));
                    dimMappingEntry.setMemberExclude(object.getString("memberexclude"));
                    dimMappingEntry.setMemberMap(object.getLong("membermap"));
                    dimMappingEntry.setTarMemberType(object.getString("tarmembertype"));
                    dimMappingEntry.setMapOnly(object.getBoolean("maponly"));
                    entryList.add(dimMappingEntry);
                }

                // Each card row is expected to have target model, business model, org view,
                // version and data type set, since their ids and names are read without null
                // checks.
                DataReleaseSchemeVo.DataReleaseParam dataReleaseParam = new DataReleaseSchemeVo.DataReleaseParam(dynamicObject.getLong("id"),
                        tarModel.getLong("id"), tarBizModel.getLong("id"), tarOrgView.getLong("id"), receiveVersion.getLong("id"),
                        receiveDatatype.getLong("id"),
                        dynamicObject.getString("msgreceivers"));
                dataReleaseSchemeVo.addDataReleaseParam(dataReleaseParam);
                dataReleaseParam.setDimMappingEntryList(entryList);

                // settingid repeats the card row id. showTargetModelForm passes it to the card
                // dialog as settingId when editing.
                this.getModel().setValue("settingid", dynamicObject.getLong("id"), i);
                this.getModel().setValue("tarmodelshow", ResManager.loadResFormat("体系：%1", "DataReleaseSchemeEditPlugin_4", "epm-eb-formplugin",
                        tarModel.getString("name")), i);
                this.getModel().setValue("tarbizmodelshow",
                        ResManager.loadResFormat("业务模型：%1", "DataReleaseSchemeEditPlugin_5", "epm-eb-formplugin", tarBizModel.getString("name")), i);
                this.getModel().setValue("tarorgviewshow",
                        ResManager.loadResFormat("组织视图：%1", "DataReleaseSchemeEditPlugin_6", "epm-eb-formplugin", tarOrgView.getString("name")),
                        i);
                this.getModel().setValue("receiveversionshow",
                        ResManager.loadResFormat("接收版本：%1", "DataReleaseSchemeEditPlugin_7", "epm-eb-formplugin",
                                receiveVersion.getString("name")), i);
                this.getModel().setValue("receivedatatypeshow",
                        ResManager.loadResFormat("接收数据类型：%1", "DataReleaseSchemeEditPlugin_8", "epm-eb-formplugin",
                                receiveDatatype.getString("name")), i);


            }

            this.getModel().endInit();
            this.getView().updateView(TARGET_MODEL_ENTITY);
            // Only the first card's mappings are shown on load. afterBindData selects row 0 so
            // that the selection matches this grid.
            initMappingEntry(dataReleaseSchemeVo.getDataReleaseParamByIndex(0).getDimMappingEntryList());

        }

        this.cacheSchemeVo(dataReleaseSchemeVo);

        // Locks the leading common-dimension rows once the grid is filled.
        this.setPresetDimNotEnable(this.getView());
    }

    /**
     * Rebuilds the four dimension caches from the dimensions already in the mapping grid instead
     * of querying the models. Each side gets a number-to-id map, and the numbers listed in
     * commonDimNums are then moved to the common map. Example: rows Entity→Entity and
     * Product→Region give srcCommon {Entity}, srcDefine {Product}, tarCommon {Entity} and
     * tarDefine {Region}. wholeDimsValidator and the dimension F7s read these caches.
     */
    private void loadDimCacheWhenEdit() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DIM_MAPENTRY);

        Map<String, Long> srcUserDim = new HashMap<>(16);
        Map<String, Long> tarUserDim = new HashMap<>(16);

        for (DynamicObject object : entryEntity) {
            DynamicObject srcDim = object.getDynamicObject(SRC_DIM);
            DynamicObject tarDim = object.getDynamicObject(TAR_DIM);
            if (srcDim != null) {
                srcUserDim.put(srcDim.getString("number"), srcDim.getLong("id"));
            }
            if (tarDim != null) {
                tarUserDim.put(tarDim.getString("number"), tarDim.getLong("id"));
            }
        }

        Map<String, Long> srcCommonDim = new HashMap<>(12);
        Map<String, Long> tarCommonDim = new HashMap<>(12);

        // Moving rather than copying keeps each number in exactly one of a side's two caches.
        for (String commonDimNum : commonDimNums) {
            Long srcid = srcUserDim.remove(commonDimNum);
            if (srcid != null) {
                srcCommonDim.put(commonDimNum, srcid);
            }
            Long tarid = tarUserDim.remove(commonDimNum);
            if (tarid != null) {
                tarCommonDim.put(commonDimNum, tarid);
            }
        }

        this.getPageCache().put("srcCommonDimsCache", SerializationUtils.serializeToBase64(srcCommonDim));
        this.getPageCache().put("tarCommonDimsCache", SerializationUtils.serializeToBase64(tarCommonDim));
        this.getPageCache().put("srcDefineDimsCache", SerializationUtils.serializeToBase64(srcUserDim));
        this.getPageCache().put("tarDefineDimsCache", SerializationUtils.serializeToBase64(tarUserDim));

        // queryBizView(TAR_BIZMODEL) reads the first selected card from the VO, which is why
        // afterBindData selects row 0 before calling this.
        this.queryBizView(SRC_BIZMODEL);
        this.queryBizView(TAR_BIZMODEL);
    }

    @Override
    public void afterBindData(EventObject e) {
        DataReleaseSchemeVo schemeVoFromCache = getSchemeVoFromCache();
        List<DataReleaseSchemeVo.DataReleaseParam> dataReleaseParams = schemeVoFromCache.getDataReleaseParams();
        if (CollectionUtils.isEmpty(dataReleaseParams)) {
            return;
        }

        EntryGrid control = this.getControl(TARGET_MODEL_ENTITY);
        control.selectRows(0);

        this.loadDimCacheWhenEdit();
        this.getModel().setDataChanged(false);

    }

    /**
     * Clears the mapping grid and creates one row per DimMappingEntry, in list order. Excluded
     * members are stored as comma-separated numbers, and their names for display are resolved
     * through the source model's cache.
     */
    private void initMappingEntry(List<DataReleaseSchemeVo.DataReleaseParam.DimMappingEntry> dimMappingEntryList) {

        this.getModel().deleteEntryData(DIM_MAPENTRY);
        if (CollectionUtils.isNotEmpty(dimMappingEntryList)) {
            int[] ints = this.getModel().batchCreateNewEntryRow(DIM_MAPENTRY, dimMappingEntryList.size());
            IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            for (int i = 0; i < ints.length; i++) {
                DataReleaseSchemeVo.DataReleaseParam.DimMappingEntry dimMappingEntry = dimMappingEntryList.get(i);

                this.getModel().setValue(SRC_DIM, dimMappingEntry.getSrcDimension(), i);
                this.getModel().setValue(TAR_DIM, dimMappingEntry.getTarDimension(), i);
                this.getModel().setValue(TAR_MEMBER, dimMappingEntry.getTarMember(), i);
                this.getModel().setValue(MAP_ONLY, dimMappingEntry.isMapOnly(), i);
                this.getModel().setValue(MEMBER_MAP, dimMappingEntry.getMemberMap(), i);
                this.getModel().setValue("tarmembertype", dimMappingEntry.getTarMemberType(), i);

                String memberExclude = dimMappingEntry.getMemberExclude();
                String memberExcludeShowName = getMemberExcludeShowName(cacheHelper, dimMappingEntry.getSrcDimension(),
                        memberExclude);
                this.getModel().setValue(MEMBER_EXCLUDE, memberExclude, i);
                this.getModel().setValue(MEMBER_EXCLUDE_SHOW, memberExcludeShowName, i);

            }
        }
    }

    /**
     * Persists the mapping grid as the mappings of the card at the cached index
     * "targetModelSelect", then saves the whole scheme. It also updates the cached VO at that
     * index so switching cards shows what was saved.
     */
    private void saveData() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DIM_MAPENTRY);
        // With no mapping rows, only the scheme entity is saved. The selected card's dimmap
        // records and its cached mappings are left as they were.
        if (CollectionUtils.isEmpty(entryEntity)) {
            SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity()});
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("保存成功。", "DataReleaseSchemeEditPlugin_9", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // targetModelSelect is the card index stored by doEntryRowClick. When it is absent or
        // negative, the method returns without saving anything and without a message.
        String targetModelSelect = this.getPageCache().get("targetModelSelect");
        if (StringUtils.isEmpty(targetModelSelect) || Integer.parseInt(targetModelSelect) < 0) {
            return;
        }
        int index = Integer.parseInt(targetModelSelect);

        DynamicObjectCollection tarModelEntry = this.getModel().getEntryEntity(TARGET_MODEL_ENTITY);
        DynamicObject entryRowEntity = tarModelEntry.get(index);

        // The card row id is used to find the dimmap ids currently linked from this card in the
        // database, so they can be deleted after the new records are built.
        long settingId = entryRowEntity.getLong("id");

        DynamicObjectCollection query = QueryServiceHelper.query("eb_datareleasescheme",
                "targetmodelentity.datareleasemap.fbasedataid",
                new QFilter("targetmodelentity.id", "=", settingId).toArray());

        DynamicObjectCollection datareleasemap = entryRowEntity.getDynamicObjectCollection("datareleasemap");
        // The card's links are rebuilt from scratch. Each mapping row gets a new
        // eb_datarelease_dimmap object with a fresh global id, and the same id is added to
        // datareleasemap and to a DimMappingEntry appended to the param.
        datareleasemap.clear();
        // The param takes the card's current ids and receivers from the row. Its mapping list gets
        // one entry per grid row in the loop below.
        DataReleaseSchemeVo.DataReleaseParam dataReleaseParam = this.buildDataReleaseParams(entryRowEntity);
        List<DynamicObject> mappingObjects = new ArrayList<>(entryEntity.size());
        for (DynamicObject object : entryEntity) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_datarelease_dimmap");
            DynamicObject entry = datareleasemap.addNew();
            DataReleaseSchemeVo.DataReleaseParam.DimMappingEntry dimMappingEntry = new DataReleaseSchemeVo.DataReleaseParam.DimMappingEntry();
            long id = GlobalIdUtil.genGlobalLongId();
            dynamicObject.set("id", id);
            long srcDimension = object.getLong("srcdim.id");
            long tarDimension = object.getLong("tardim.id");
            long tarMember = object.getLong("tarmember.id");
            boolean mapOnly = object.getBoolean("maponly");
            String tarMemberType = object.getString("tarmembertype");
            String memberExclude = object.getString("memberexclude");
            long memberMap = object.getLong("membermap.id");

            dynamicObject.set("srcdim", srcDimension);
            dynamicObject.set("tardim", tarDimension);
            dynamicObject.set("tarmember", tarMember);
            dynamicObject.set("maponly", mapOnly);
            dynamicObject.set("tarmembertype", tarMemberType);
            dynamicObject.set("memberexclude", memberExclude);
            dynamicObject.set("membermap", memberMap);
            mappingObjects.add(dynamicObject);

            dimMappingEntry.setId(id);
            dimMappingEntry.setSrcDimension(srcDimension);
            dimMappingEntry.setTarDimension(tarDimension);
            dimMappingEntry.setTarMember(tarMember);
            dimMappingEntry.setTarMemberType(tarMemberType);
            dimMappingEntry.setMapOnly(mapOnly);
            dimMappingEntry.setMemberExclude(memberExclude);
            dimMappingEntry.setMemberMap(memberMap);
            dataReleaseParam.getDimMappingEntryList().add(dimMappingEntry);
            entry.set("fbasedataid_id", id);
        }
        // The old records are deleted first, then the new records are saved, and only after that
        // is the scheme saved. By then every id in the card's datareleasemap refers to a saved
        // record.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_datarelease_dimmap"),
                query.stream().map(dynamicObject1 -> dynamicObject1.getLong("targetmodelentity.datareleasemap.fbasedataid")).toArray());
        SaveServiceHelper.save(mappingObjects.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity()});
        this.getView()
                .showSuccessNotification(ResManager.loadKDString("保存成功。", "DataReleaseSchemeEditPlugin_9", "epm-eb-formplugin", new Object[0]));
        // Clearing both the dataChange flag and the model's changed flag means the next card click
        // does not prompt.
        this.getPageCache().remove("dataChange");
        this.getModel().setDataChanged(false);

        DataReleaseSchemeVo schemeVoFromCache = this.getSchemeVoFromCache();
        // Replacing the cached param at the same index keeps the VO's order aligned with the card
        // rows.
        schemeVoFromCache.getDataReleaseParams().set(index, dataReleaseParam);
        this.cacheSchemeVo(schemeVoFromCache);

        this.writeLog(ResManager.loadKDString("保存", "DataReleaseSchemeEditPlugin_10", "epm-eb-formplugin", new Object[0]),
                ResManager.loadKDString("数据下达方案保存", "DataReleaseSchemeEditPlugin_11", "epm-eb-formplugin", new Object[0]));

    }

    /**
     * Builds a param from a card row's stored ids and message receivers. Its mapping list is not
     * filled here.
     */
    private DataReleaseSchemeVo.DataReleaseParam buildDataReleaseParams(DynamicObject entryEntity) {

        long id = entryEntity.getLong("id");
        long tarModel = entryEntity.getLong("tarmodel.id");
        long tarBizModel = entryEntity.getLong("tarbizmodel.id");
        long tarOrgView = entryEntity.getLong("tarorgview.id");
        long receiveVersion = entryEntity.getLong("receiveversion.id");
        long receiveDatatype = entryEntity.getLong("receivedatatype.id");
        String msgreceivers = entryEntity.getString("msgreceivers");

        return new DataReleaseSchemeVo.DataReleaseParam(id, tarModel, tarBizModel, tarOrgView, receiveVersion,
                receiveDatatype, msgreceivers);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("srcmodel");
        this.getModel().setValue(SRC_MODEL, modelId);

        DataReleaseSchemeVo dataReleaseSchemeVo = new DataReleaseSchemeVo(modelId);
        this.cacheSchemeVo(dataReleaseSchemeVo);

    }

    @Override
    public void afterCopyData(EventObject e) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject value = dataEntity.getDynamicObject(SRC_MODEL);
        if (value == null) {
            throw new KDBizException(
                    ResManager.loadKDString("源体系为空，请联系管理员。", "DataReleaseSchemeEditPlugin_12", "epm-eb-formplugin", new Object[0]));
        }
        long srcModelId = value.getLong("id");
        DataReleaseSchemeVo dataReleaseSchemeVo = new DataReleaseSchemeVo(srcModelId);
        this.getModel().setValue("number", dataEntity.getString("number") + "_copy");
        this.getModel().setValue("status", false);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TARGET_MODEL_ENTITY);

        // These params only seed the VO. buildTargetModelEntity below rebuilds and caches a VO
        // with the cards' mappings loaded.
        for (DynamicObject dynamicObject : entryEntity) {
            DataReleaseSchemeVo.DataReleaseParam dataReleaseParam = this.buildDataReleaseParams(dynamicObject);
            dataReleaseSchemeVo.addDataReleaseParam(dataReleaseParam);
        }
        this.cacheSchemeVo(dataReleaseSchemeVo);
        this.buildTargetModelEntity();
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();

        if ("btn_save".equals(itemKey)) {
            boolean baseCheck = true;
            String numberCheck = NumberCheckUtils.checkNumberRule(String.valueOf(this.getModel().getValue("number")));
            String nameCheck = NumberCheckUtils.checkNameRule(String.valueOf(this.getModel().getValue("name")));
            if (StringUtils.isNotEmpty(numberCheck)) {
                this.getView().showErrorNotification(numberCheck);
                baseCheck = false;
            }
            if (StringUtils.isNotEmpty(nameCheck)) {
                this.getView().showErrorNotification(nameCheck);
                baseCheck = false;
            }
            if (baseCheck && !saveValidator()) {
                this.saveData();
            }

        }

    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if ("btn_add".equals(key)) {
            if (!saveValidator()) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TARGET_MODEL_ENTITY);
                if (CollectionUtils.isNotEmpty(entryEntity)) {
                    this.saveData();
                }
                this.showTargetModelForm(key);
            }
        } else if ("btn_delete".equals(key)) {
            this.deleteModelCard();
        } else if (MEMBER_EXCLUDE_SHOW.equals(key)) {
            this.openExcludeMember();
        } else if ("btn_edit".equals(key)) {
            this.showTargetModelForm(key);
        }
    }

    /**
     * The actual deletion happens in confirmCallBack under "deleteConfirm", and only on Yes.
     */
    private void deleteModelCard() {
        this.getView().showConfirm(ResManager.loadKDString("是否确认删除？", "DataReleaseSchemeEditPlugin_13", "epm-eb-formplugin", new Object[0]),
                MessageBoxOptions.YesNo, new ConfirmCallBackListener("deleteConfirm", this));

    }

    /**
     * Returns true when the mappings must not be saved. Rows with no dimension are removed first,
     * and an empty grid returns false. mustInputValidator runs only when wholeDimsValidator
     * passes.
     */
    private boolean saveValidator() {
        this.deleteNullRows();
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(DIM_MAPENTRY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            return false;
        }
        boolean dataValid = wholeDimsValidator(entryEntity) || mustInputValidator(entryEntity);
        if (!dataValid) {
            DynamicObject dataEntity = model.getDataEntity();
            boolean status = dataEntity.getBoolean("status");
            // For an enabled scheme that passed both checks, DataReleaseUtils.checkExistScheme is
            // called with this scheme's id, source model, source business model and all cards. A
            // true result shows the duplicate tip and blocks the save.
            if (status) {
                long srcModel = dataEntity.getLong(SRC_MODEL + ".id");
                long srcBizModel = dataEntity.getLong(SRC_BIZMODEL + ".id");

                DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(TARGET_MODEL_ENTITY);

                boolean existScheme = DataReleaseUtils.checkExistScheme(dataEntity.getLong("id"), srcModel,
                        srcBizModel, dynamicObjectCollection);

                if (existScheme) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "相同体系相同业务模型已启用的方案中有相同目标体系目标业务模型的数据，请检查。", "DataReleaseSchemeEditPlugin_14",
                            "epm-eb-formplugin", new Object[0]));
                    return Boolean.TRUE;
                }

            }

        }
        return dataValid;

    }

    /**
     * Returns true at the first row that has "maponly" set without a member map. Otherwise it
     * marks the target-member cell of every row that has a target dimension but neither a source
     * dimension nor a target member, and fails if any was marked.
     */
    private boolean mustInputValidator(DynamicObjectCollection entryEntity) {
        EntryGrid entryGrid = this.getControl(DIM_MAPENTRY);
        // Clearing the column background first removes highlights left by an earlier failed check.
        entryGrid.setColumnProperty(TAR_MEMBER, "bc", "");

        List<CellStyle> styles = new ArrayList<>(10);

        for (DynamicObject object : entryEntity) {
            boolean maponly = object.getBoolean(MAP_ONLY);
            if (maponly && object.getDynamicObject(MEMBER_MAP) == null) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString(
                                "分录中选中‘仅使用维度成员映射’字段的分录行，必须录入‘维度成员映射’字段",
                                "EbDataUploadSchemeCMPlugin_5", "epm-eb-formplugin", new Object[0]));
                return Boolean.TRUE;
            }

            DynamicObject srcDim = object.getDynamicObject(SRC_DIM);
            DynamicObject tarDim = object.getDynamicObject(TAR_DIM);
            // Rows mapping two dimensions need no fixed target member, so they are skipped.
            if (srcDim != null && tarDim != null) {
                continue;
            }
            // seq is 1-based, so seq - 1 is the grid row index that CellStyle expects.
            int row = object.getInt("seq") - 1;
            DynamicObject tarmember = object.getDynamicObject(TAR_MEMBER);
            if (tarDim != null && tarmember == null) {
                styles.add(getCellStyle(row));
            }
        }

        if (styles.size() > 0) {
            entryGrid.setCellStyle(styles);
            IFormView formView = this.getView();
            // The preset rows are locked again before updateView redraws the grid with the
            // highlights.
            this.setPresetDimNotEnable(formView);
            formView.updateView(DIM_MAPENTRY);
            formView.showTipNotification(ResManager.loadKDString("变色单元格为必填项", "EbDataUploadSchemeCMPlugin_6",
                    "epm-eb-formplugin", new Object[0]));
            return Boolean.TRUE;
        }

        return Boolean.FALSE;
    }

    /**
     * Builds a red background for the target-member cell of one grid row.
     */
    private CellStyle getCellStyle(int row) {
        CellStyle cellStyle = new CellStyle();
        cellStyle.setRow(row);
        cellStyle.setFieldKey(TAR_MEMBER);
        cellStyle.setBackColor("#ffaaaa");
        return cellStyle;
    }

    /**
     * Returns true when some dimension in either side's cached common or define lists is not
     * chosen on any row. Example: source dimensions Entity, Account, Metric, Currency, ChangeType
     * and Product with rows covering all but Product leave {Product}, so the tip shows and saving
     * is blocked.
     */
    private boolean wholeDimsValidator(DynamicObjectCollection entryEntity) {
        Map<String, Long> srcAllDims = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("srcCommonDimsCache"));
        srcAllDims.putAll(SerializationUtils.deSerializeFromBase64(this.getPageCache().get("srcDefineDimsCache")));
        Map<String, Long> tarAllDims = SerializationUtils.deSerializeFromBase64(this.getPageCache().get("tarCommonDimsCache"));
        tarAllDims.putAll(SerializationUtils.deSerializeFromBase64(this.getPageCache().get("tarDefineDimsCache")));

        for (DynamicObject object : entryEntity) {
            DynamicObject srcDim = object.getDynamicObject(SRC_DIM);
            DynamicObject tarDim = object.getDynamicObject(TAR_DIM);
            if (srcDim != null) {
                srcAllDims.remove(srcDim.getString("number"));
            }
            if (tarDim != null) {
                tarAllDims.remove(tarDim.getString("number"));
            }
        }
        if (srcAllDims.size() <= 0 && tarAllDims.size() <= 0) {
            return Boolean.FALSE;
        }
        this.getView()
                .showTipNotification(ResManager.loadKDString("请保持源维度或目标维度的完整性", "EbDataUploadSchemeCMPlugin_4",
                        "epm-eb-formplugin", new Object[0]));

        return Boolean.TRUE;
    }

    /**
     * Deletes rows that have neither dimension. Rows with only one side keep it but lose "maponly"
     * and the member map, since a map needs both sides. Row indexes come from seq - 1 and are
     * deleted in one call after the loop, so no index shifts during the scan.
     */
    public void deleteNullRows() {

        IDataModel dataModel = this.getModel();
        DynamicObjectCollection entryEntity = dataModel.getEntryEntity(DIM_MAPENTRY);

        List<Integer> delRows = new ArrayList<>(10);

        for (DynamicObject object : entryEntity) {

            Object srcdim = object.get(SRC_DIM);
            Object tardim = object.get(TAR_DIM);
            int row = object.getInt("seq") - 1;
            if (srcdim == null && tardim == null) {
                delRows.add(row);
                continue;
            }

            if (srcdim != null && tardim != null) {
                continue;
            }
            dataModel.setValue(MAP_ONLY, "0", row);

            dataModel.setValue(MEMBER_MAP, null, row);

        }

        dataModel.deleteEntryRows(DIM_MAPENTRY, delRows.stream().mapToInt(r -> r).toArray());
        dataModel.updateCache();

    }


    /**
     * Opens a multi-select member F7 over the focused row's source dimension, preselecting the
     * members already excluded and asking for full member data back. Nothing opens without a
     * focused row.
     */
    private void openExcludeMember() {

        EntryGrid control = this.getControl(DIM_MAPENTRY);
        int focusRow = control.getEntryState().getFocusRow();
        if (focusRow < 0) {
            return;
        }
        // closedCallBack receives only the chosen members, so the row index is kept in
        // "dimRowIndex" for it.
        this.getPageCache().put("dimRowIndex", String.valueOf(focusRow));

        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(DIM_MAPENTRY, focusRow);

        long srcdim = entryRowEntity.getLong("srcdim.id");
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(this.getModelId(),
                NewF7Utils.getDimension(srcdim));
        CloseCallBack callBack = new CloseCallBack(this, "memberExcludeBack");
        f7Param.setBusModelId(this.getSrcIdByKey(SRC_BIZMODEL));
        f7Param.setEnableView(true);
        f7Param.setReturnAllData(true);

        List<Member> excludeMember = getExcludeMember(this.getIModelCacheHelper(), entryRowEntity.getLong("srcdim.id"),
                entryRowEntity.getString(MEMBER_EXCLUDE));
        f7Param.setSelectIds(excludeMember.stream().map(BaseCache::getId).collect(Collectors.toSet()));

        NewF7Utils.openF7(this.getView(), f7Param, callBack);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();

        if (SRC_BIZMODEL.equals(key)) {
            // Changing the source business model rebuilds the source side of the mapping grid.
            // Clearing it also clears the source org view, whose list depends on it.
            this.buildMapEntry(SRC_BIZMODEL);
            Object newValue = e.getChangeSet()[0].getNewValue();
            if (newValue == null) {
                this.getModel().setValue("srcorgview", null);
            }
            // An index of -1 reapplies the enable rules to every row.
            this.setMemberAndMapEnable(key, -1);

        } else if (dataChangeKey.contains(key)) {
            this.getPageCache().put("dataChange", "true");
            if (SRC_DIM.equals(key) || TAR_DIM.equals(key)) {
                // Changing either dimension of a row resets that row's target member and
                // member-map state.
                this.setMemberAndMapEnable(key, rowIndex);
            } else if (MEMBER_EXCLUDE_SHOW.equals(key)) {
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (newValue == null) {
                    // Clearing the displayed excluded names also clears the stored numbers.
                    this.getModel().setValue("memberexclude", null, rowIndex);
                }
            }
        }
    }

    /**
     * True only while the "dataChange" flag set by propertyChanged is present. Saving and the
     * confirm handlers remove it.
     */
    private boolean needConfirm() {
        String dataChange = this.getPageCache().get("dataChange");
        return "true".equals(dataChange);
    }

    private int[] getTargetModelEntrySelect() {
        EntryGrid control = this.getControl(TARGET_MODEL_ENTITY);
        return control.getSelectRows();
    }

    /**
     * Reloads one side of the mapping grid. clearEntryData empties that side (or the whole grid),
     * queryBizView refreshes the side's view map, and loadDimensionMapping refills its dimensions.
     * key must start with "src" or "tar".
     */
    private void buildMapEntry(String key) {
        String prefix = key.substring(0, 3);
        this.clearEntryData(prefix);
        this.queryBizView(key);
        this.loadDimensionMapping(prefix);

    }


    @Override
    public void entryRowClick(RowClickEvent evt) {

        int row = evt.getRow();

        DataReleaseSchemeVo schemeVoFromCache = this.getSchemeVoFromCache();
        List<DataReleaseSchemeVo.DataReleaseParam> dataReleaseParams = schemeVoFromCache.getDataReleaseParams();
        if (CollectionUtils.isEmpty(dataReleaseParams)) {
            return;
        }

        long srcBizModelId = this.getSrcIdByKey(SRC_BIZMODEL);
        long srcOrgView = this.getSrcIdByKey("srcorgview");
        if (IDUtils.isNull(srcBizModelId) || IDUtils.isNull(srcOrgView)) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请先选择源业务模型/源组织视图再操作。", "DataReleaseSchemeEditPlugin_15",
                                    "epm-eb-formplugin", new Object[0]));
            return;
        }

        // "cardModify" is set after the card dialog returns. It lets this one click skip the
        // prompt and is removed once the click is handled.
        String cardModify = this.getPageCache().get("cardModify");
        if (this.needConfirm() && !"true".equals(cardModify)) {

            this.getView()
                    .showConfirm(
                            ResManager.loadKDString("继续操作将会清空未保存的数据，请确认是否保存。", "DataReleaseSchemeEditPlugin_16",
                                    "epm-eb-formplugin", new Object[0]),
                            MessageBoxOptions.YesNo, new ConfirmCallBackListener("entryConfirm", this));
            return;
        }

        this.doEntryRowClick(row, schemeVoFromCache);
        this.getPageCache().remove("cardModify");

    }

    /**
     * Stores the card index in "targetModelSelect", the index saveData writes to, then fills the
     * grid from that card's cached mappings. A card without cached mappings gets its grid built
     * from the target business model's dimensions, then from the source side paired by number when
     * a source business model is set.
     */
    private void doEntryRowClick(int row, DataReleaseSchemeVo schemeVoFromCache) {
        if (row < 0) {
            return;
        }
        this.getPageCache().put("targetModelSelect", String.valueOf(row));

        DataReleaseSchemeVo.DataReleaseParam dataReleaseParam = schemeVoFromCache.getDataReleaseParamByIndex(row);
        List<DataReleaseSchemeVo.DataReleaseParam.DimMappingEntry> dimMappingEntryList = dataReleaseParam.getDimMappingEntryList();
        this.getModel().deleteEntryData(DIM_MAPENTRY);
        if (CollectionUtils.isNotEmpty(dimMappingEntryList)) {
            this.getModel().beginInit();
            IModelCacheHelper cacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
            int[] ints = this.getModel().batchCreateNewEntryRow(DIM_MAPENTRY, dimMappingEntryList.size());
            for (int i = 0; i < ints.length; i++) {
                Long srcDimension = dimMappingEntryList.get(i).getSrcDimension();
                this.getModel().setValue(SRC_DIM, srcDimension, i);
                this.getModel().setValue(TAR_DIM, dimMappingEntryList.get(i).getTarDimension(), i);
                this.getModel().setValue(TAR_MEMBER, dimMappingEntryList.get(i).getTarMember(), i);
                this.getModel().setValue(MAP_ONLY, dimMappingEntryList.get(i).isMapOnly(), i);
                this.getModel().setValue(MEMBER_MAP, dimMappingEntryList.get(i).getMemberMap(), i);
                this.getModel().setValue("tarmembertype", dimMappingEntryList.get(i).getTarMemberType(), i);
                String memberExclude = dimMappingEntryList.get(i).getMemberExclude();
                String showName = getMemberExcludeShowName(cacheHelper, srcDimension, memberExclude);
                this.getModel().setValue(MEMBER_EXCLUDE, memberExclude, i);
                this.getModel().setValue(MEMBER_EXCLUDE_SHOW, showName, i);
            }
            this.getModel().endInit();
            this.getView().updateView(DIM_MAPENTRY);

            // Filling the grid from the cache counts as loading, not editing.
            this.getModel().setDataChanged(false);

        } else {
            this.buildMapEntry(TAR_BIZMODEL);
            Object value = this.getModel().getValue(SRC_BIZMODEL);
            if (value != null) {
                this.buildMapEntry(SRC_BIZMODEL);
            }
        }
        // With SRC_BIZMODEL as key, every row that has a source dimension gets its target member
        // cleared and locked, including rows just loaded from the cache.
        this.setMemberAndMapEnable(SRC_BIZMODEL, -1);

        this.setPresetDimNotEnable(this.getView());
    }

    /**
     * Applies per-row rules to all rows when index is -1, or to that one row otherwise. A row with
     * a source dimension gets its target member cleared, and also locked unless key is TAR_DIM. A
     * row without one has its target member enabled. The member map is enabled only when both
     * dimensions are set; otherwise it is cleared and locked.
     */
    private void setMemberAndMapEnable(String key, int index) {
        if (index == -1) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DIM_MAPENTRY);
            for (DynamicObject dynamicObject : entryEntity) {
                int row = dynamicObject.getInt("seq") - 1;

                Object srcdim = dynamicObject.get(SRC_DIM);
                if (srcdim != null) {
                    this.getModel().setValue(TAR_MEMBER, null, row);
                    if (!TAR_DIM.equals(key)) {
                        this.getView().setEnable(Boolean.valueOf(false), row, TAR_MEMBER);
                    }
                } else {
                    this.getView().setEnable(Boolean.valueOf(true), row, TAR_MEMBER);
                }
                Object tardim = dynamicObject.get(TAR_DIM);
                if ((srcdim != null && tardim != null)) {
                    this.getView().setEnable(Boolean.valueOf(true), row, MEMBER_MAP);
                } else {
                    this.getModel().setValue(MEMBER_MAP, null, row);
                    this.getView().setEnable(Boolean.valueOf(false), row, MEMBER_MAP);

                }

            }
        } else {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(DIM_MAPENTRY, index);
            Object srcdim = entryRowEntity.get(SRC_DIM);
            if (srcdim != null) {
                this.getModel().setValue(TAR_MEMBER, null, index);
                if (!TAR_DIM.equals(key)) {
                    this.getView().setEnable(Boolean.valueOf(false), index, TAR_MEMBER);
                }
            } else {
                this.getView().setEnable(Boolean.valueOf(true), index, TAR_MEMBER);
            }
            Object tardim = entryRowEntity.get(TAR_DIM);
            if ((srcdim != null && tardim != null)) {
                this.getView().setEnable(Boolean.valueOf(true), index, MEMBER_MAP);
            } else {
                this.getModel().setValue(MEMBER_MAP, null, index);
                this.getView().setEnable(Boolean.valueOf(false), index, MEMBER_MAP);

            }
        }
    }

    /**
     * Example: an excluded string "A,B" becomes the two members' names joined by a comma, in the
     * same order.
     */
    private String getMemberExcludeShowName(IModelCacheHelper cacheHelper, Long srcDimension, String memberExclude) {
        List<Member> excludeMember = getExcludeMember(cacheHelper, srcDimension, memberExclude);
        return excludeMember.stream().map(BaseCache::getName).collect(Collectors.joining(","));
    }

    /**
     * Looks up each comma-separated member number in the source dimension through the model cache.
     * An empty or null string gives an empty list.
     */
    private List<Member> getExcludeMember(IModelCacheHelper cacheHelper, Long srcDimension, String memberExclude) {
        List<Member> members = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(memberExclude)) {
            Dimension dimension = cacheHelper.getDimension(srcDimension);
            String[] split = memberExclude.split(",");
            for (String number : split) {
                members.add(dimension.getMember(number));
            }
        }
        return members;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();

        Object returnData = event.getReturnData();

        if ("tarModelCardBack".equals(actionId)) {
            if (returnData == null) {
                return;
            }
            Map<String, Object> dataMap = (Map<String, Object>) returnData;
            this.tarModelCardSelectBack(dataMap);

        } else if ("memberExcludeBack".equals(actionId) && returnData != null) {
            // Example: members numbered A and B build "A,B,", and the substring below cuts the
            // trailing comma to give "A,B".
            StringBuilder stringBuilder = new StringBuilder();
            for (kd.epm.eb.common.model.Member returnDatum : (List<kd.epm.eb.common.model.Member>) returnData) {
                stringBuilder.append(returnDatum.getNumber()).append(",");
            }
            String dimRowIndex = this.getPageCache().get("dimRowIndex");

            int index = Integer.parseInt(dimRowIndex);

            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(DIM_MAPENTRY, index);
            Long srcDimension = entryRowEntity.getLong("srcdim.id");

            String substring = stringBuilder.substring(0, stringBuilder.length() - 1);

            this.getModel().setValue(MEMBER_EXCLUDE_SHOW, getMemberExcludeShowName(getIModelCacheHelper(),
                    srcDimension, substring), index);
            // The display names are set before the numbers. Setting the display field fires
            // propertyChanged, which sets the dataChange flag.
            this.getModel().setValue(MEMBER_EXCLUDE, substring, index);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        if ("entryConfirm".equals(callBackId)) {
            MessageBoxResult result = event.getResult();
            this.getPageCache().remove("dataChange");
            if (MessageBoxResult.Yes.equals(result)) {
                // Saving before doEntryRowClick writes the card shown until now, because
                // targetModelSelect still holds its index. Choosing No drops the unsaved mapping
                // edits when the grid is refilled.
                this.saveData();
            }
            EntryGrid control = this.getControl(TARGET_MODEL_ENTITY);
            // The first selected row of the card grid is the row whose click raised the prompt.
            this.doEntryRowClick(control.getSelectRows()[0], this.getSchemeVoFromCache());

        } else if ("deleteConfirm".equals(callBackId) && MessageBoxResult.Yes.equals(event.getResult())) {

            this.doDeleteModelCard();

            this.getPageCache().remove("dataChange");
        }

    }

    /**
     * Applies the card dialog's result. A "selectRow" entry means an existing card is being
     * edited, and its absence means a new card. The cached param for the row gets a freshly
     * generated id, the card fields are set, the VO is re-cached, and the row is selected with
     * "cardModify" set.
     */
    private void tarModelCardSelectBack(Map<String, Object> dataMap) {

        DataReleaseSchemeVo schemeVoFromCache = this.getSchemeVoFromCache();

        DynamicObjectCollection targetModelEntity = this.getModel().getEntryEntity(TARGET_MODEL_ENTITY);

        Object selectRow = dataMap.get("selectRow");

        DynamicObject tarmodel = (DynamicObject) dataMap.get(TAR_MODEL);
        long tarModelId = tarmodel.getLong("id");

        DynamicObject tarbizmodel = (DynamicObject) dataMap.get(TAR_BIZMODEL);
        long tarBizModelId = tarbizmodel.getLong("id");

        DynamicObject tarorgview = (DynamicObject) dataMap.get("tarorgview");

        DynamicObject receiveversion = (DynamicObject) dataMap.get("receiveversion");

        DynamicObject receivedatatype = (DynamicObject) dataMap.get("receivedatatype");

        String msgReceivers = (String) dataMap.get("msgreceivers");

        int rowNumber = 0;
        boolean needInsert = true;

        DynamicObject editedRow = null;
        if (selectRow != null) {
            rowNumber = Integer.parseInt(String.valueOf(selectRow));
            // The edited row is taken out while the target model to business model map is built,
            // so the card doesn't count as a duplicate of itself. It is put back at the same index
            // right after.
            editedRow = targetModelEntity.remove(rowNumber);
            needInsert = false;
        }

        Map<Long, Set<Long>> modeBizModelMap = new HashMap<>(16);
        DataReleaseUtils.getModeBizModelMap(targetModelEntity, modeBizModelMap);
        if (editedRow != null) {
            targetModelEntity.add(rowNumber, editedRow);
        }
        Set<Long> longs = modeBizModelMap.get(tarModelId);
        // A target model plus target business model pair may appear only once per scheme. On a
        // duplicate the method returns early, so the cache is not updated.
        if (CollectionUtils.isNotEmpty(longs) && longs.contains(tarBizModelId)) {
            this.getView().showTipNotification(ResManager.loadKDString("同一方案中目标体系和目标业务模型不可重复选择，请检查。",
                    "DataReleaseSchemeEditPlugin_17", "epm-eb-formplugin", new Object[0]));
            return;
        }

        if (needInsert) {
            // insertEntryRow places the new card after all existing rows and returns its index,
            // which is also the index the new param gets when it is appended to the VO.
            rowNumber = this.getModel().insertEntryRow(TARGET_MODEL_ENTITY, targetModelEntity.size());
        }

        DataReleaseSchemeVo.DataReleaseParam dataReleaseParam = new DataReleaseSchemeVo.DataReleaseParam(GlobalIdUtil.genGlobalLongId(),
                tarModelId, tarBizModelId, tarorgview.getLong("id"), receiveversion.getLong("id"),
                receivedatatype.getLong("id"),
                msgReceivers);

        if (selectRow == null) {
            schemeVoFromCache.addDataReleaseParam(dataReleaseParam);
        } else {
            // For an edit, the row removed above was reinserted at the same position and is
            // updated by the setValue calls below, so the cached params list and the target-model
            // entry keep the same index order.
            schemeVoFromCache.getDataReleaseParams().set(rowNumber, dataReleaseParam);
        }

        this.getModel().setValue("tarmodelshow", tarmodel.getString("name"), rowNumber);
        this.getModel().setValue(TAR_MODEL, tarModelId, rowNumber);

        this.getModel().setValue("tarbizmodelshow",
                ResManager.loadResFormat("业务模型：%1", "DataReleaseSchemeEditPlugin_5", "epm-eb-formplugin", tarbizmodel.getString("name")),
                rowNumber);
        this.getModel().setValue(TAR_BIZMODEL, tarBizModelId, rowNumber);
        this.getModel().setValue("tarorgviewshow",
                ResManager.loadResFormat("组织视图：%1", "DataReleaseSchemeEditPlugin_6", "epm-eb-formplugin", tarorgview.getString("name")),
                rowNumber);
        this.getModel().setValue("tarorgview", tarorgview.getLong("id"), rowNumber);
        this.getModel().setValue("receiveversionshow",
                ResManager.loadResFormat("接收版本：%1", "DataReleaseSchemeEditPlugin_7", "epm-eb-formplugin",
                        receiveversion.getString("name")), rowNumber);
        this.getModel().setValue("receiveversion", receiveversion.getLong("id"), rowNumber);
        this.getModel().setValue("receivedatatypeshow",
                ResManager.loadResFormat("接收数据类型：%1", "DataReleaseSchemeEditPlugin_8", "epm-eb-formplugin",
                        receivedatatype.getString("name")), rowNumber);
        this.getModel().setValue("receivedatatype", receivedatatype.getLong("id"), rowNumber);

        this.getModel().setValue("msgreceivers", msgReceivers, rowNumber);
        this.cacheSchemeVo(schemeVoFromCache);


        EntryGrid modelEntry = this.getControl(TARGET_MODEL_ENTITY);
        // Lets the next entryRowClick switch cards without the unsaved-data prompt.
        this.getPageCache().put("cardModify", "true");

        modelEntry.selectRows(rowNumber);


    }

    /**
     * getSchemeVoFromCache deserializes a new object on every call, so any change to the VO has
     * effect only after it is written back here.
     */
    private void cacheSchemeVo(DataReleaseSchemeVo schemeVoFromCache) {
        this.getPageCache().put("schemeVoCache", SerializationUtils.serializeToBase64(schemeVoFromCache));
    }

    /**
     * Deserializes the scheme VO cached under "schemeVoCache". Load, creation and copy each cache
     * one before other handlers call this.
     */
    private DataReleaseSchemeVo getSchemeVoFromCache() {
        String schemeVoCache = this.getPageCache().get("schemeVoCache");
        return SerializationUtils.deSerializeFromBase64(schemeVoCache);
    }

    /**
     * Removes the first selected card: its dimmap records by id, its grid row and its VO param. It
     * then shows row 0's mappings through entryRowClick, or clears the grid when no card is left,
     * and finally calls saveData. An empty grid makes that call save only the scheme.
     */
    private void doDeleteModelCard() {
        int[] selectRows = getTargetModelEntrySelect();
        if (selectRows.length == 0) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请先选择数据再操作。", "DataReleaseSchemeEditPlugin_18", "epm-eb-formplugin",
                                    new Object[0]));
            return;
        }

        int index = selectRows[0];

        DataReleaseSchemeVo schemeVoFromCache = this.getSchemeVoFromCache();
        DataReleaseSchemeVo.DataReleaseParam dataReleaseParam = schemeVoFromCache.getDataReleaseParamByIndex(index);

        // distinct() keeps a repeated id from being passed twice in the delete call.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_datarelease_dimmap"),
                dataReleaseParam.getDimMappingEntryList().stream().map(DataReleaseSchemeVo.DataReleaseParam.DimMappingEntry::getId).distinct().toArray());

        this.getModel().deleteEntryRow(TARGET_MODEL_ENTITY, index);

        schemeVoFromCache.removeDataReleaseParam(index);
        this.cacheSchemeVo(schemeVoFromCache);

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TARGET_MODEL_ENTITY);
        if (entryEntity.size() > 0) {
            ((EntryGrid) this.getControl(TARGET_MODEL_ENTITY)).selectRows(0);
            // entryRowClick is called directly with a synthetic event for row 0, so it follows the
            // same checks and unsaved-data prompt as a user click.
            this.entryRowClick(new RowClickEvent(new Object(), 0));
        } else {
            this.getModel().deleteEntryData(DIM_MAPENTRY);
        }

        saveData();
    }

    /**
     * Opens the eb_datarelease_param dialog modally, for a new card (btn_add) or for the selected
     * card (btn_edit). It requires the source business model and org view, and editing also
     * requires a selected card. The result arrives in closedCallBack as "tarModelCardBack".
     */
    private void showTargetModelForm(String key) {
        int[] selectRows = this.getTargetModelEntrySelect();
        long srcBizModelId = this.getSrcIdByKey(SRC_BIZMODEL);
        long srcOrgView = this.getSrcIdByKey("srcorgview");
        if (IDUtils.isNull(srcBizModelId) || IDUtils.isNull(srcOrgView)) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择源业务模型/源组织视图再操作。",
                            "DataReleaseSchemeEditPlugin_19", "epm-eb-formplugin", new Object[0]));
            return;
        }
        if ("btn_edit".equals(key) && selectRows.length == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("请先选择数据再操作。", "DataReleaseSchemeEditPlugin_18",
                            "epm-eb-formplugin", new Object[0]));
            return;
        }
        Long modelId = this.getModelId();
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_datarelease_param");

        Set<Long> selectSubModelIds = this.getCurrentSelectAllTarModel();

        if ("btn_edit".equals(key)) {

            // For an edit, the card's current ids, receivers, settingid and row index are passed
            // as custom parameters. openType "edit" marks the mode for the dialog.
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(TARGET_MODEL_ENTITY, selectRows[0]);
            Map<String, Object> paramsMap = new HashMap<>(16);
            paramsMap.put(TAR_MODEL, entryRowEntity.getLong("tarmodel.id"));
            paramsMap.put(TAR_BIZMODEL, entryRowEntity.getLong("tarbizmodel.id"));
            paramsMap.put("tarorgview", entryRowEntity.getLong("tarorgview.id"));
            paramsMap.put("receiveversion", entryRowEntity.getLong("receiveversion.id"));
            paramsMap.put("receivedatatype", entryRowEntity.getLong("receivedatatype.id"));
            paramsMap.put("msgreceivers", entryRowEntity.getString("msgreceivers"));
            paramsMap.put("settingId", entryRowEntity.getLong("settingid"));
            paramsMap.put("selectRow", selectRows[0]);
            selectSubModelIds.remove(entryRowEntity.getLong("tarmodel.id"));
            formShowParameter.setCustomParams(paramsMap);
            formShowParameter.setCustomParam("openType", "edit");
        }

        formShowParameter.setCustomParam("srcModel", modelId);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "tarModelCardBack"));

        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCaption(ResManager.loadKDString("目标体系", "DataReleaseSchemeEditPlugin_21", "epm-eb-formplugin", new Object[0]));
        formShowParameter.setShowTitle(true);
        this.getView().showForm(formShowParameter);
    }

    /**
     * Collects the target model id of every cached card param into a set.
     */
    private Set<Long> getCurrentSelectAllTarModel() {
        DataReleaseSchemeVo schemeVoFromCache = this.getSchemeVoFromCache();
        return schemeVoFromCache.getDataReleaseParams().stream().map(DataReleaseSchemeVo.DataReleaseParam::getTarModel).collect(Collectors.toSet());

    }

    /**
     * Fills one side ("src" or "tar") of the mapping grid with its business model's dimensions.
     * When the grid is empty, one row per dimension is created. Otherwise each row whose
     * other-side dimension has the same number gets this side's dimension, and leftovers are
     * appended as new rows. Example: rows Entity, Account, Product on the target side and source
     * dimensions Entity, Account, Region pair the first two, leave Product's source empty and add
     * a Region row.
     */
    private void loadDimensionMapping(String sign) {
        if (!"src".equals(sign) && !"tar".equals(sign)) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TARGET_MODEL_ENTITY);
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        long modelId = 0;
        long busModelId = 0;

        IDataModel dataModel = this.getModel();
        if ("src".equals(sign)) {
            Object modelValue = dataModel.getValue(sign + "model");
            Object bizModelValue = dataModel.getValue(sign + "bizmodel");
            if (modelValue == null || bizModelValue == null) {
                // When the source model or business model is missing, the source dimension caches
                // are reset to null and the grid is left unchanged. The source-dimension F7 then
                // asks for them to be chosen first.
                this.getPageCache().put(sign + "CommonDimsCache", null);
                this.getPageCache().put(sign + "DefineDimsCache", null);
                return;
            }
            modelId = ((DynamicObject) modelValue).getLong("id");
            busModelId = ((DynamicObject) bizModelValue).getLong("id");
        } else {
            // The target side reads the first selected card from the VO, so a card must be
            // selected before this runs.
            int[] selectRows = this.getTargetModelEntrySelect();
            DataReleaseSchemeVo.DataReleaseParam dataReleaseParam = this.getSchemeVoFromCache()
                    .getDataReleaseParamByIndex(selectRows[0]);
            modelId = dataReleaseParam.getTarModel();
            busModelId = dataReleaseParam.getTarBizModel();
        }

        Map<String, Long> allDims = this.queryAllDims(modelId, busModelId, sign);

        String currentDimKey = sign + "dim";
        String currentDimType = sign + "membertype";

        String other = "src".equals(sign) ? "tar" : "src";
        String otherDimKey = other + "dim";

        int rowCount = dataModel.getEntryRowCount(DIM_MAPENTRY);
        dataModel.beginInit();

        if (rowCount == 0) {

            if (!allDims.isEmpty()) {
                dataModel.batchCreateNewEntryRow(DIM_MAPENTRY, allDims.size());
            }

            for (Map.Entry<String, Long> entry : allDims.entrySet()) {
                dataModel.setValue(currentDimKey, entry.getValue(), rowCount);
                setIcEntityTypeWhenLoad(dataModel, currentDimType, entry.getKey(), rowCount);
                rowCount++;
            }

        } else {
            for (int i = 0; i < rowCount; i++) {
                Object otherDim = dataModel.getValue(otherDimKey, i);
                if (otherDim != null) {
                    String otherDimNum = ((DynamicObject) otherDim).getString("number");
                    // Removing a matched number ensures each dimension is placed on at most one
                    // row.
                    Long dimId = allDims.remove(otherDimNum);
                    if (dimId != null) {
                        dataModel.setValue(currentDimKey, dimId, i);
                        setIcEntityTypeWhenLoad(dataModel, currentDimType, otherDimNum, i);
                    }
                }
            }

            if (allDims.size() > 0) {
                dataModel.batchCreateNewEntryRow(DIM_MAPENTRY, allDims.size());
                int i = rowCount;
                for (Map.Entry<String, Long> entry : allDims.entrySet()) {
                    dataModel.setValue(currentDimKey, entry.getValue(), i);
                    setIcEntityTypeWhenLoad(dataModel, currentDimType, entry.getKey(), i);
                    i++;
                }
            }

        }
        dataModel.endInit();
        dataModel.updateCache();
        IFormView formView = this.getView();
        this.setPresetDimNotEnable(formView);
        formView.updateView(DIM_MAPENTRY);
    }

    /**
     * Caches the common and user-defined dimensions separately, then returns them merged with the
     * common ones first in insertion order.
     */
    private Map<String, Long> queryAllDims(long modelId, long busModelId, String sign) {
        Map<String, Long> commonDims = this.queryCommonDims(modelId, busModelId);
        Map<String, Long> defineDims = this.queryDataSetDims(modelId, busModelId);
        this.getPageCache().put(sign + "CommonDimsCache", SerializationUtils.serializeToBase64(commonDims));
        this.getPageCache().put(sign + "DefineDimsCache", SerializationUtils.serializeToBase64(defineDims));
        commonDims.putAll(defineDims);
        return commonDims;
    }

    /**
     * Returns the business model's dimensions whose numbers are in commonDimNums, in the model's
     * order. The loop stops once all five are found.
     */
    private Map<String, Long> queryCommonDims(long modelId, long busModelId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        List<Dimension> busModelDims = modelCache.getDimensionListByBusModel(busModelId);
        Map<String, Long> commonDims = new LinkedHashMap<>(12);

        for (Dimension busModelDim : busModelDims) {
            String dimNumber = busModelDim.getNumber();
            if (commonDimNums.contains(dimNumber)) {
                commonDims.put(dimNumber, busModelDim.getId());
            }
            if (commonDims.size() == commonDimNums.size()) {
                break;
            }
        }

        return commonDims;
    }

    /**
     * Loads the model's datasets for the business model and keeps dimensions that are not system
     * dimensions, plus InternalCompany. The first id seen for a number is kept when several
     * datasets share it.
     */
    private Map<String, Long> queryDataSetDims(long modelId, long busModelId) {
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("model", "=", modelId));
        qFilters.add(new QFilter("businessmodel", "=", busModelId));

        DynamicObject[] load = BusinessDataServiceHelper.load("eb_dataset", "entryentity.datasetdim",
                qFilters.toArray(new QFilter[0]));

        Map<String, Long> deefineDims = new LinkedHashMap<>(16);

        if (load != null && load.length > 0) {
            for (DynamicObject ob : load) {
                List<DynamicObject> objects = ob.getDynamicObjectCollection("entryentity").stream()
                        .filter(o -> !o.getBoolean("datasetdim.issysdimension") || "InternalCompany".equals(o.getString("datasetdim.number"))).collect(Collectors.toList());
                for (DynamicObject object : objects) {
                    String number = object.getString("datasetdim.number");
                    if (!deefineDims.containsKey(number)) {
                        deefineDims.put(number, object.getLong("datasetdim.id"));
                    }
                }
            }
        }

        return deefineDims;
    }

    /**
     * On the target side, an InternalCompany row gets its member type set to "epm_icmembertree".
     * Source rows and other dimensions are left unchanged.
     */
    private void setIcEntityTypeWhenLoad(IDataModel dataModel, String key, String dimNumber, int rowCount) {
        if ("InternalCompany".equals(dimNumber) && key.startsWith("tar")) {
            dataModel.setValue(key, "epm_icmembertree", rowCount);
        }
    }

    /**
     * Locks source dimension, target dimension and target member on grid rows 0 to 4, one per
     * common dimension, whatever those rows hold.
     */
    private void setPresetDimNotEnable(IFormView view) {

        for (int i = 0; i < commonDimNums.size(); i++) {
            view.setEnable(Boolean.FALSE, i, SRC_DIM, TAR_DIM, TAR_MEMBER);
        }

    }

    /**
     * Caches a dimension-id-to-view-id map for one side's business model under "srcBizView" or
     * "tarBizView", or null when the model is missing or has no views. The source side reads the
     * header field, and the target side reads the first selected card's cached param. Entries
     * without a view are skipped.
     */
    private void queryBizView(String key) {

        Object biz = null;
        String sign = key.substring(0, 3);

        Long bizId = null;
        if (SRC_BIZMODEL.equals(key)) {
            biz = this.getModel().getValue(key);
            if (biz == null) {
                this.getPageCache().put(sign + "BizView", null);
                return;
            }

            bizId = ((DynamicObject) biz).getLong("id");

        } else if (TAR_BIZMODEL.equals(key)) {
            int[] selectRows = this.getTargetModelEntrySelect();
            DataReleaseSchemeVo schemeVoFromCache = this.getSchemeVoFromCache();
            DataReleaseSchemeVo.DataReleaseParam dataReleaseParam = schemeVoFromCache
                    .getDataReleaseParamByIndex(selectRows[0]);
            bizId = dataReleaseParam.getTarBizModel();
        }

        DynamicObject object = BusinessDataServiceHelper.loadSingle(bizId, "eb_businessmodel");

        if (object == null) {
            this.getPageCache().put(sign + "BizView", null);
            return;

        }

        DynamicObjectCollection viewentry = object.getDynamicObjectCollection("viewentry");
        if (viewentry.size() == 0) {
            this.getPageCache().put(sign + "BizView", null);
            return;
        }

        Map<Long, Long> dimView = new HashMap<>(16);
        for (DynamicObject dyObject : viewentry) {
            DynamicObject view = dyObject.getDynamicObject("view");
            if (view == null) {
                continue;
            }
            dimView.put(dyObject.getDynamicObject("dimension").getLong("id"), view.getLong("id"));
        }

        if (dimView.size() > 0) {
            this.getPageCache().put(sign + "BizView", SerializationUtils.serializeToBase64(dimView));
        } else {
            this.getPageCache().put(sign + "BizView", null);
        }

    }

    /**
     * Clears one side of the mapping grid. When the other side's business model value is empty,
     * all rows are deleted. Otherwise this side's dimension (and the target member for "tar") is
     * emptied on every row, together with map-only, the member map and the excluded members, which
     * depend on both sides.
     */
    private void clearEntryData(String sign) {
        String another = "src".equals(sign) ? "tar" : "src";
        IDataModel dataModel = this.getModel();
        Object otherValue = dataModel.getValue(another + "bizmodel");
        if (otherValue == null) {
            dataModel.deleteEntryData(DIM_MAPENTRY);
        } else {

            String currentDimKey = sign + "dim";
            String memberKey = sign + "member";

            boolean isTarget = "tar".equals(sign);
            int rowCount = dataModel.getEntryRowCount(DIM_MAPENTRY);
            dataModel.beginInit();
            for (int i = 0; i < rowCount; i++) {
                dataModel.setValue(currentDimKey, null, i);
                if (isTarget) {
                    dataModel.setValue(memberKey, null, i);
                }
                dataModel.setValue(MAP_ONLY, "0", i);
                dataModel.setValue(MEMBER_MAP, null, i);
                dataModel.setValue(MEMBER_EXCLUDE, null, i);
                dataModel.setValue(MEMBER_EXCLUDE_SHOW, null, i);
            }
            dataModel.endInit();
        }

        dataModel.updateCache();
        this.getView().updateView(DIM_MAPENTRY);
    }

    @Override
    public Long getModelId() {
        Object srcModel = this.getModel().getValue(SRC_MODEL);
        if (srcModel instanceof Long) {
            return IDUtils.toLong(srcModel);
        } else if (srcModel instanceof DynamicObject) {
            return ((DynamicObject) srcModel).getLong("id");
        }
        return 0L;
    }

    /**
     * Same Long-or-DynamicObject read as getModelId, for any header field. It returns 0 when the
     * field is empty.
     */
    private long getSrcIdByKey(String key) {
        Object object = this.getModel().getValue(key);
        if (object instanceof Long) {
            return IDUtils.toLong(object);
        }
        if (object instanceof DynamicObject) {
            return ((DynamicObject) object).getLong("id");
        }
        return 0L;
    }
}
