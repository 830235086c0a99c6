/*
 * Runs the budget template list page. The current model id lives in the page cache under
 * KEY_MODEL_ID, and it filters the bill list and feeds nearly every toolbar action. Actions that
 * open a child form finish in closedCallBack or confirmCallBack, matched by the callback id given
 * when the form was opened, so those id strings must agree in both places. Copies go through
 * TemplateModel and get fresh global ids, unused names and numbers, and renamed spreadsheet
 * sheets. Model-level integration records are copied along with them. A custom list data provider
 * rewrites the begin and end time columns into period names for display.
 */
package kd.epm.eb.budget.formplugin.template;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.common.IRefreshList;
import kd.epm.eb.budget.formplugin.template.model.TemplateCopyUpdateDomain;
import kd.epm.eb.budget.formplugin.template.util.EBOldTemplateDataResolveUtil;
import kd.epm.eb.budget.formplugin.template.util.TemplateCopyUpdateUtils;
import kd.epm.eb.budget.formplugin.template.util.TemplateExportPlugin;
import kd.epm.eb.budget.formplugin.util.ApplicationUtils;
import kd.epm.eb.budget.formplugin.util.TemplateUtil;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.MessageConstant;
import kd.epm.eb.common.ebcommon.common.util.GlobalIdUtil;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.ebcommon.common.util.PeriodUtils;
import kd.epm.eb.common.ebcommon.enums.TemplateTypeEnum;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.memberQuote.MemberQuoteResourceEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.QueryMemberDetailsHelper;
import kd.epm.eb.ebBusiness.serviceHelper.TemplateServiceHelper;
import kd.epm.eb.ebBusiness.template.model.TemplateCatalog;
import kd.epm.eb.ebBusiness.template.model.TemplateModel;
import kd.epm.eb.ebBusiness.util.dynamicobject.DynamicObjectCollectionUtil;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.ebSpread.util.GZIPUtils;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * List plugin for eb_templateentity_bg. After a model switch and after data changes it calls
 * refrushTree and refrushBillList, so the tree and the list stay in step with the cached model id.
 */
public class TemplateListPlugin extends AbstractTemplateListPlugin implements IRefreshList {
    /**
     * Callback id of the import form; closedCallBack answers it only by refreshing the list.
     */
    private static final String IMPORTDATABACK = "importdataback";
    /**
     * Serves as both the toolbar key of the versioning button and the close-callback id of the
     * version list form. closedCallBack has no case for it, so closing that form triggers nothing
     * here.
     */
    private static final String action_version = "btn_version";
    /**
     * Set from the return data of the copy-and-modify form in copyUpdateTemplates. When it is
     * non-null, copyTemplate applies its begin time, end time and catalog to every copy it builds.
     */
    TemplateCopyUpdateDomain copyUpdateDomain;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    /**
     * 初始化体系：优先使用传入的体系，否则取用户上次选择的体系
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // An id passed by the opener as custom param KEY_MODEL_ID wins and is stored as the user's
        // latest choice. Otherwise the last remembered choice for the modelbd field is used.
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
        if ((modelId != null && modelId != 0)) {
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        } else {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "modelbd", false);
        }

        // With no model, the filter 1 != 1 matches no row, so the list stays empty. The rest of
        // the setup, which needs a model id, is skipped.
        if (modelId == null || modelId == 0) {
            BillList billList = this.getView().getControl("billlistap");
            billList.setFilter(new QFilter("1","!=",1));
            this.getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return;
        }

        // modelbd is set before modelChange runs, so the field, the page cache and the list filter
        // all hold the same model when the page first shows.
        this.getModel().setValue("modelbd", modelId);
        modelChange(modelId);
        getView().setVisible(false,action_version);//隐藏版本化按钮
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // validator() is inherited. When it returns false, no field change is handled at all.
        if (!validator()) return;

        String key = e.getProperty().getName();
        switch (key) {
            case "modelbd":
                Long modelId = UserSelectUtil.getF7SelectId(this.getView(), "modelbd");
                // A cleared F7 is not accepted: the model id held in the page cache is written
                // back into the field.
                if (modelId == null || modelId == 0) {
                    this.getModel().setValue("modelbd", this.getPageCache().get("KEY_MODEL_ID"));
                    break;
                }
                // Picking the model that is already cached returns early, so the selection is not
                // saved again and the list is not rebuilt.
                if (modelId.equals(IDUtils.toLong(this.getPageCache().get("KEY_MODEL_ID")))) {
                    return;
                }

                UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
                modelChange(modelId);
                break;
        }
    }

    /**
     * 切换模型后，修改缓存中的模型id，重设模板分类过滤条件，并刷新
     */
    private void modelChange(Long modelId) {
        // Every later handler reads the current model from KEY_MODEL_ID: move, delete, reset,
        // distribution, form opening and the process page. It is therefore written before the list
        // is filtered and refreshed.
        this.getPageCache().put("KEY_MODEL_ID", modelId.toString());

        FilterParameter fp = new FilterParameter();
        // The model filter is set as the list's filter parameter, so only templates of this model
        // are listed until the next switch.
        QFilter filter = new QFilter("model", "=", modelId);
        fp.setFilter(filter);
        BillList billList = this.getControl("billlistap");
        billList.setFilterParameter(fp);

        refrushTree();
        refrushBillList();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String key = evt.getItemKey();
        switch (key) {
            case "btn_addcustomtemplate": //新增
                openFormPage("eb_templateentity_bg", false);
                break;
            case "btn_deltemplate"://删除
                deleteTemplate();
                break;
            case "btn_refrush": //刷新
                refrushBillList();
                refrushTree();
                break;
            case "btn_export":  //导出
                barexport();
                break;
            case "btn_import": //导入
                importTemplate();
                break;
            case "btn_distribution"://分配
                showDistributionView();
                break;
            case "baritemup"://上移
            case "baritemdown"://下移
                downAndUpRptTemplate(key);
                break;
            case "barcopy"://复制
                copyTemplate(false);
                break;
            case "barcopyupdate"://复制并修改
                copyUpdateTemplate();
                break;
            case "btn_reset":// 重置
                deleteRoport();
                break;
            case "btn_version"://版本化
                versionReportTpl();
                break;
            case "btn_enable"://启用
            case "btn_disable"://禁用
                // Enable and disable share one selection check; an empty selection aborts with a
                // business exception rather than a tip.
                BillList billList = this.getControl("billlistap");
                ListSelectedRowCollection dys = billList.getSelectedRows();
                if (dys == null || dys.size() == 0) {
                    throw new KDBizException(ResManager.loadKDString("请选择具体行。","TemplateListPlugin_0","epm-eb-budget"));
                }
                if (StringUtil.equals("btn_enable",key)) {//若启用
                    // A non-empty returned set is shown as the message detail through its toString
                    // form, such as [a, b]. An empty set means every selected template was
                    // enabled.
                    Set<String> unEffectiveDate = TemplateUtil.updateReportStatus("1",dys.getPrimaryKeyValues(),true);//模板启用（状态修改）
                    if (unEffectiveDate.size() > 0) {//若存在生效日期为空，则启用失败。
                        this.getView().showMessage(ResManager.loadKDString("部分模板因生效日期为空启用失败，请在版本化中维护生效日期。","TemplateListPlugin_1","epm-eb-budget")
                                ,unEffectiveDate.toString(), MessageTypes.Default);
                    } else {//启用成功弹窗
                        this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。","TemplateListPlugin_32","epm-eb-budget"));
                    }
                } else if (StringUtil.equals("btn_disable",key)) { //若禁用
                    TemplateUtil.updateReportStatus("0",dys.getPrimaryKeyValues(),false);
                    this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。","TemplateListPlugin_33","epm-eb-budget"));

                }
                // Both branches end here, so the status column shows the new value after either
                // enable or disable.
                refrushBillList();
                break;
        }
    }

    /**
     * Moves one selected template one place up or down by swapping its sequence with its neighbour
     * in the same model, then shows the list ordered by sequence.
     */
    protected void downAndUpRptTemplate(String key) {
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择一个模板。","TemplateListPlugin_3","epm-eb-budget"));
            return;
        }
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一个模板进行移动。","TemplateListPlugin_4","epm-eb-budget"));
            return;
        }

        String modelID = this.getPageCache().get("KEY_MODEL_ID");

        // Sequences are normalised before the selected row is loaded, so the row read next already
        // carries its renumbered value. Without this, rows with sequence 0 would share a value and
        // have no single neighbour to swap with.
        initHistoryData(modelID);

        DynamicObjectType type = EntityMetadataCache.getDataEntityType("eb_templateentity_bg");
        DynamicObject dyTemplate = BusinessDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(), type);

        if ("baritemup".equals(key)) {
            moveRptTemplateUp(dyTemplate, modelID);
        } else if ("baritemdown".equals(key)) {
            moveRptTemplateDown(dyTemplate, modelID);
        }

        writeLog(ResManager.loadKDString("移动","TemplateListPlugin_37","epm-eb-formplugin"),
                ResManager.loadKDString("模板目录移动成功","TemplateListPlugin_38","epm-eb-formplugin"));

        // The default order is by number, so switching to sequence is what makes the swap visible
        // right away.
        billList.setOrderBy("sequence");
        billList.refresh();
    }


    /**
     * 初始化已存在的历史数据
     */
    public void initHistoryData(String modelId) {
        // Templates of the model are read sorted by number. Their ids are kept in that order, and
        // each sequence is kept by id to test for zeros.
        QFilter modelFilter = new QFilter("model", "=", IDUtils.toLong(modelId));
        QFilter[] filters = new QFilter[] {modelFilter};
        DynamicObjectCollection dcs = QueryServiceHelper.query(this.getClass().getName(),"eb_templateentity_bg",
                "id,sequence",filters,"number");


        // A model with no templates has nothing to renumber.
        if (dcs == null || dcs.size() <= 0) return;

        Map<String, Integer> map = new HashMap<>();
        ArrayList<String> arrayList = new ArrayList<>();
        for (DynamicObject dy : dcs) {
            String id = dy.getString("id");
            arrayList.add(id);
            map.put(id, Integer.valueOf(dy.getString("sequence")));
        }

        //序号中存在0时，按编码顺序重新初始化序号
        if (!map.values().contains(0)) return;

        // The blank object is built only to obtain the entity type name used for loading and
        // saving.
        DynamicObject dyTemplateEntity = BusinessDataServiceHelper.newDynamicObject("eb_templateentity_bg");
        DynamicObject[] dyObjSeqs = BusinessDataReader.load(arrayList.toArray(),
                EntityMetadataCache.getDataEntityType(dyTemplateEntity.getDynamicObjectType().getName()));
        // Every template of the model is renumbered 1, 2, 3 and so on by its position in the
        // loaded array, not just the zeros. For example, sequences 0, 5, 0 become 1, 2, 3.
        for (int i = 0; i < dyObjSeqs.length; i++) {
            dyObjSeqs[i].set("sequence", i + 1);
        }
        SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(dyTemplateEntity.getDynamicObjectType().getName())
                , dyObjSeqs);
    }

    /**
     * Swaps sequence with the template one step lower in the same model. For example, templates at
     * 3 and 2 trade values and end at 2 and 3.
     */
    private void moveRptTemplateUp(DynamicObject dyTemplate, String modelID) {
        int seq = dyTemplate.getInt("sequence");
        // Sequence 1 is treated as the top without any query.
        if (seq == 1) {
            this.getView().showTipNotification(ResManager.loadKDString("该模板已是当前节点的最顶层，不能上移。","TemplateListPlugin_5","epm-eb-budget"));
            return;
        }
        QFilter qf1 = new QFilter("sequence", "=", seq - 1);
        QFilter qf2 = new QFilter("model", "=", IDUtils.toLong(modelID));
        QFilter[] filters = new QFilter[] { qf1, qf2 };
        // A gap in numbering, such as 1 then 3, leaves no row at seq - 1, and this is reported the
        // same way as being at the top.
        DynamicObject dyTemplate2 = BusinessDataServiceHelper.loadSingle("eb_templateentity_bg", "id", filters);
        if (dyTemplate2 == null) {
            this.getView().showTipNotification(ResManager.loadKDString("该模板已是当前节点的最顶层，不能上移。","TemplateListPlugin_5","epm-eb-budget"));
            return;
        }
        // The neighbour was queried with only its id, so it is reloaded with the selected
        // template's full type before both are saved.
        dyTemplate2 = BusinessDataServiceHelper.loadSingle(dyTemplate2.getPkValue(), dyTemplate.getDynamicObjectType());
        int seq2 = dyTemplate2.getInt("sequence");
        dyTemplate2.set("sequence", seq);
        dyTemplate.set("sequence", seq2);
        // Both rows go to one save call, so each ends with the other's former sequence.
        SaveServiceHelper.save(new DynamicObject[] { dyTemplate, dyTemplate2 });
    }

    /**
     * Mirrors moveRptTemplateUp with seq + 1. There is no upper bound check; the lack of a row at
     * seq + 1 is what marks the bottom.
     */
    private void moveRptTemplateDown(DynamicObject dyTemplate, String modelID) {
        int seq = dyTemplate.getInt("sequence");
        QFilter qf1 = new QFilter("sequence", "=", seq + 1);
        QFilter qf2 = new QFilter("model", "=", IDUtils.toLong(modelID));
        QFilter[] filters = new QFilter[] { qf1, qf2 };
        DynamicObject dyTemplate2 = BusinessDataServiceHelper.loadSingle("eb_templateentity_bg", "id,sequence", filters);
        if (dyTemplate2 == null) {
            this.getView().showTipNotification(ResManager.loadKDString("该模板已是当前节点的最底层，不能下移。","TemplateListPlugin_6","epm-eb-budget"));
            return;
        }

        dyTemplate2 = BusinessDataServiceHelper.loadSingle(dyTemplate2.getPkValue(), dyTemplate.getDynamicObjectType());
        int seq2 = dyTemplate2.getInt("sequence");
        dyTemplate2.set("sequence", seq);
        dyTemplate.set("sequence", seq2);
        SaveServiceHelper.save(new DynamicObject[] { dyTemplate, dyTemplate2 });
    }

    /**
     * 处理复制并修改
     */
    private void copyUpdateTemplate() {
        BillList list = this.getControl("billlistap");
        if (list.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择模板。","BgTemplateListPlugin_4","epm-eb-formplugin"));
            return;
        }
        // One row is copied through the ordinary edit form, opened with the serialized model and
        // iscopy. That form's close callback id is eb_templateentity_bgedit.
        if (list.getSelectedRows().size() == 1) {
            DynamicObject dyna = BusinessDataReader.loadSingle(list.getFocusRowPkId(),list.getEntityType());
            TemplateModel template = constructTemplateModel(dyna);
            // The data unit is reset to "0" before the model is serialized into the page cache,
            // where openFormPage picks it up under template_model.
            String dataUnit = "0";
            template.setDataUnit(dataUnit);
            getPageCache().put("template_model", ObjectSerialUtil.toByteSerialized(template));
            openFormPage("eb_templateentity_bg", true);
        } else if (list.getSelectedRows().size() > 1) {
            openFormPage("eb_copyupdatetemplate", false);
        }

    }

    /**
     * 处理复制
     */
    private void copyTemplate(boolean needOpen) {
        BillList list = this.getControl("billlistap");
        if (list.getSelectedRows().size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择模板。", "BgTemplateListPlugin_4", "epm-eb-formplugin"));
            return;
        }

        // Every name and number already used in the model is collected here, so getCopyName can
        // choose a suffix that none of them have.
        Set<String> numberSet = new HashSet<>(16);
        Set<String> nameSet = new HashSet<>(16);
        QFilter modelqfilter = new QFilter("model", "=", this.getModelId());
        // 第一步，获取该模型下所有的数据(模板编码和模板名称)
        try (DataSet alldata = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "eb_templateentity_bg", "name, number", new QFilter[]{modelqfilter}, null)) {
            while (alldata.hasNext()) {
                final Row row = alldata.next();
                numberSet.add(row.getString("number"));
                nameSet.add(row.getString("name"));
            }
        }

        //复制选中模板,构建新模板obj
        Map<Object, DynamicObject> dynas = list.getModel().loadReferenceDataBatch(list.getEntityType(), list.getSelectedRows().getPrimaryKeyValues());
        // The selected rows are loaded in one batch. Wrapping them in a HashSet gives one
        // iteration order, which both copyTemplate and copyIntergrationByTemp rely on to pair
        // sources with copies.
        Set<DynamicObject> tempObjs = new HashSet<>(dynas.values());

        // Returns the first saved copy, or null when nothing was copied; the list is refreshed
        // either way.
        DynamicObject pkId = copyTemplate(tempObjs, nameSet, numberSet);
        refrushBillList();
        if (Objects.nonNull(pkId)) {
            DynamicObject dyna = BusinessDataReader.loadSingle(pkId.getLong("id"), list.getEntityType());
            // Only the copy-and-modify path passes true, which opens the editing page of the first
            // copy.
            if (needOpen) {
                handleOpenProcess(dyna);
            }
        }
        //收集名称，记录日志
        writeLog(ResManager.loadKDString("复制","BgTemplateListPlugin_5","epm-eb-formplugin")
                ,ResManager.loadResFormat("复制模板%1成功","BgTemplateListPlugin_6","epm-eb-formplugin",
                        new Object[] {tempObjs.stream().map(e -> e.getString("name")).collect(Collectors.toSet())}));

        this.getView().showSuccessNotification(ResManager.loadKDString("复制成功。","TemplateListPlugin_10","epm-eb-budget"));
    }

    /**
     * Builds and saves one copy per template and returns the first saved object. A null or empty
     * set returns null before anything is saved.
     */
    private DynamicObject copyTemplate(Set<DynamicObject> tempObjs, Set<String> nameSet, Set<String> numberSet) {
        if (tempObjs == null || tempObjs.size() <= 0) {
            return null;
        }

        List<DynamicObject> saveObj = Lists.newArrayListWithExpectedSize(tempObjs.size());
        for (DynamicObject obj : tempObjs) {
            TemplateModel templateModel = new TemplateModel();
            templateModel.loadDynaObj2Model(obj);
            //设置名称

            String name = templateModel.getName().length() > 56 ? templateModel.getName().substring(0, 55) + "copy" : templateModel.getName() + "copy";
            // Names over 56 characters become the first 55 plus copy (59 characters); other names
            // just get copy appended. Anything over 50 then aborts the whole batch before any
            // save. In effect a source name longer than 46 characters cannot be copied: a
            // 47-character name becomes 51.
            if (name.length() > 50) {
                throw new KDBizException(ResManager.loadKDString("模板名称超长。","TemplateListPlugin_35","epm-eb-budget"));
            }
            // getCopyName then appends or bumps a numeric suffix until the result is not among the
            // model's existing names.
            templateModel.setName(getCopyName(name, nameSet, 1));

            //设置编码
            String number = templateModel.getNumber().length() > 56 ? templateModel.getNumber().substring(0, 55) + "copy" : templateModel.getNumber() + "copy";
            // Numbers follow the same 50-character rule as names.
            if (number.length() > 50) {
                throw new KDBizException(ResManager.loadKDString("模板编码超长。","TemplateListPlugin_36","epm-eb-budget"));
            }
            templateModel.setNumber(getCopyName(number, numberSet, 1));
            //设置spread中工作表的名称
            setSpreadJsonCopyName(templateModel);

            //重新随机生成id值
            templateModel.setId(GlobalIdUtil.genGlobalLongId());
            // Every area range, page dimension, viewpoint dimension and page property entry also
            // gets a new global id, so no saved row shares a primary key with its source.
            templateModel.getAreaRangeEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));
            templateModel.getPageDimensionEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));
            templateModel.getViewPointDimensionEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));
            templateModel.getPagePropEntries().forEach(p -> p.setId(GlobalIdUtil.genGlobalLongId()));

            // Creator and modifier are both the current user, with one shared timestamp.
            Date time = new Date();
            templateModel.setCreatorId(UserUtils.getUserId());
            templateModel.setCreateTime(time);
            templateModel.setModifierId(UserUtils.getUserId());
            templateModel.setModifyTime(time);
            //复制并修改的业务逻辑
            if (copyUpdateDomain != null) {
                // Only a non-empty begin time, a non-empty end time and a non-null catalog
                // override the source values; every other field stays as copied.
                String beginTime = copyUpdateDomain.getBeginTime();
                String endTime = copyUpdateDomain.getEndTime();
                TemplateCatalog templateCatalog = copyUpdateDomain.getTemplateCatalog();

                if (StringUtils.isNotEmpty(beginTime)) {
                    templateModel.setBeginTime(beginTime);
                }

                if (StringUtils.isNotEmpty(endTime)) {
                    templateModel.setEndTime(endTime);
                }
                if (templateCatalog != null) {
                    templateModel.setTemplateCatalog(templateCatalog);
                }
            }
            DynamicObject t = templateModel.genDynamicObject();
            // Copies start with status "0", version 1.0 and versionstatus "1". The enable button
            // is what later sets status "1".
            t.set("status", "0");
            t.set("versionnumber", "1.0");//版本号默认为1.0
            t.set("versionstatus","1");
            // A fresh group id makes each copy the start of its own version group.
            // versionReportTpl later passes this value to the version list.
            t.set("group", GlobalIdUtil.genGlobalLongId());//每条template tree 为一个状态组
            saveObj.add(t);
        }

        // All copies are written in one save call, using the entity type of the first. The
        // returned array is read by position in copyIntergrationByTemp.
        Object[] objs = BusinessDataWriter.save(saveObj.get(0).getDataEntityType(), saveObj.toArray());
        // 模板选择为模型下，则联动复制集成配置信息
        copyIntergrationByTemp(tempObjs, objs);
        // objs[0] is the copy of the first template in set order, which is the one the caller may
        // open.
        return (DynamicObject) objs[0];
    }

    /**
     * 模板名称和编码，重复，按照一定规则重新设值方法
     * 例如EPMcopy已存在则为EPMcopy1，若再重复则为EPMcopy2
     */
    private String getCopyName(String name, Set<String> nameset, int i) {

        // Recurses with i + 1 until the name is unused. Example with EPMcopy and EPMcopy1 taken:
        // EPMcopy becomes EPMcopy1, because the last character y is not a digit, and then
        // EPMcopy2, because the trailing 1 is replaced.
        if (nameset.contains(name)) {
            // Names longer than 56 characters are cut to 39 before copy and the counter are added.
            if (name.length() > 56) {
                name = name.substring(0, 39);
                name = name + "copy" + i;
            } else {
                // Only the last character is tested. If it is a digit it is replaced by i;
                // otherwise i is appended. For example, with EPMcopy through EPMcopy9 taken, i
                // reaches 10 and gives EPMcopy10.
                char ss = name.charAt(name.length() - 1);
                try{
                    Integer.parseInt(String.valueOf(ss));
                    name = name.substring(0, name.length() - 1) + i ;
                } catch (NumberFormatException e) {
                    name = name + i;
                }
            }
            return getCopyName(name, nameset, i+1);
        }

        return name;
    }

    /**
     * 设置gzip中存储的spread组件中工作表的名称
     * @param model template model
     */
    private void setSpreadJsonCopyName(TemplateModel model) {
        // The stored spread JSON is a six-character prefix followed by Base64 of gzip-compressed
        // UTF-8 JSON. The prefix is dropped, the payload is decoded and uncompressed, and it is
        // parsed with field order kept so the sheet order survives.
        String ssjson = new String(GZIPUtils.uncompress(Base64.getDecoder().decode(model.getSpreadJson().substring(6))), java.nio.charset.StandardCharsets.UTF_8);
        JSONObject object = JSONObject.parseObject(ssjson, Feature.OrderedField);
        JSONObject sheets = (JSONObject) object.get("sheets");
        String temName = model.getName();
        int i = 0;
        // The loop runs over a snapshot because sheets changes inside it. Each sheet is removed
        // and re-put under its new key, which keeps the original sheet order in the ordered
        // object.
        for (Map.Entry<String, Object> entry : new ArrayList<>(sheets.entrySet())) {
            // i++ == 0 holds only for the first sheet. For a template named T the sheets become T,
            // T2, T3, because i is already 2 when the second name is built.
            String sheetName = i++ == 0 ? temName : temName + i;
            sheets.remove(entry.getKey());
            sheets.put(sheetName, ObjectUtils.clone(entry.getValue()));
            JSONObject name = (JSONObject) sheets.get(sheetName);
            // The sheet's inner name property is set to match its new key.
            name.put("name", sheetName);
        }
        // Re-encoded the same way and prefixed with base64, matching the format decoded above.
        byte[] bb = Base64.getEncoder().encode(GZIPUtils.compress(object.toJSONString()));
        String bbs = new String(bb);
        model.setSpreadJson("base64"+ bbs);
    }

    /**
     * 复制成功后，如果模板选择了模型下，联动复制集成配置
     */
    private void copyIntergrationByTemp(Set<DynamicObject> temObjs, Object[] objs) {
        // Only integration records with org 0 for the selected source templates are copied;
        // records tied to a specific org are left out.
        BillList list = this.getControl("billlistap");
        Object[] ids = list.getSelectedRows().getPrimaryKeyValues();
        QFilter filter = new QFilter("template", "in", ids);
        filter.and( new QFilter("org", "=", 0L));
        DynamicObject[] dys = BusinessDataServiceHelper.load("eb_intergration_entity", "template,template.number", new QFilter[] {filter});
        // With no such records there is nothing to copy.
        if (dys.length == 0) {
            return;
        }

        // The first record is reloaded by id only to get the full entity type. All records are
        // then reloaded with that type so the clones carry every field.
        DynamicObject o = BusinessDataServiceHelper.loadSingle(dys[0].getLong("id"), "eb_intergration_entity");
        dys = BusinessDataServiceHelper.load(DynamicObjectCollectionUtil.getPKArray(dys), o.getDynamicObjectType());

        // The map from source id to saved copy pairs temObjs with objs by position. This holds
        // because saveObj was filled by iterating the same set.
        Map<Long, DynamicObject> tempId2CopyIds = Maps.newHashMap();
        int idx = 0;
        for(DynamicObject temp : temObjs) {
            long id = temp.getLong("id");
            tempId2CopyIds.put(id, (DynamicObject) objs[idx++]);
        }

        DynamicObject[] newDys = new DynamicObject[dys.length];
        for (int i=0; i<dys.length; i++) {
            // Each record is cloned, and its template is switched from the source to that source's
            // copy, looked up through template.id.
            DynamicObject newDy = (DynamicObject) OrmUtils.clone(dys[i], dys[i].getDataEntityType(), false, true);
            newDy.set("template", tempId2CopyIds.get(dys[i].getLong("template.id")));
            newDys[i] = newDy;
        }

        SaveServiceHelper.save(newDys);
    }

    /**
     * Exactly one template must be selected. Its group id, which links the versions of that
     * template, opens the version list modally.
     */
    private void versionReportTpl() {
        String loadKDString = ResManager.loadKDString("请选择模板。","TemplateListPlugin_11","epm-eb-budget");
        BillList billList = (BillList) this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.size() == 0) {
            getView().showTipNotification(loadKDString);
            return;
        }
        if (selectedRows.size() == 1) {
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            // Number and name only build the caption, such as 版本化-T001 Sales. A null result means
            // the row no longer exists.
            DynamicObject tempSimple = QueryServiceHelper.queryOne("eb_templateentity_bg",
                    "number, name, group", QFilter.of("id = ?",primaryKeyValues[0]).toArray());
            if (tempSimple != null) {
                FormShowParameter formShowParameter = new ListShowParameter();
                formShowParameter.setFormId("eb_tplversionlist");
                formShowParameter.setCustomParam("group",tempSimple.getLong("group"));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                String strVersion = ResManager.loadKDString("版本化","TemplateListPlugin_12","epm-eb-budget");
                formShowParameter.setCaption(String.format(strVersion+"-%s %s ",tempSimple.getString("number"),tempSimple.getString("name")));
                formShowParameter.setCloseCallBack(new CloseCallBack(this,action_version));
                getView().showForm(formShowParameter);
            } else {
                getView().showTipNotification(ResManager.loadKDString("模板不存在，刷新后重试","TemplateListPlugin_13","epm-eb-budget"));
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("只允许选择一个模板进行版本化操作","TemplateListPlugin_14","epm-eb-budget"));
        }

    }

    // 重置
    private void deleteRoport() {
        // Opens the report reset form with the current model. The selected template ids are read
        // again in deleteReportData when the form returns, so the selection must still be in place
        // then.
        String loadKDString = ResManager.loadKDString("请选择模板。","TemplateListPlugin_11","epm-eb-budget");
        BillList billList = (BillList) this.getView().getControl("billlistap");
        if (billList.getSelectedRows().size() == 0) {
            getView().showTipNotification(loadKDString);
            return;
        }

        billList.getSelectedRows().getPrimaryKeyValues();
        String modelkey = this.getPageCache().get("KEY_MODEL_ID");

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("eb_reportentry_delete");
        fsp.setCloseCallBack(new CloseCallBack(this, "eb_reportentry_delete"));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("KEY_MODEL_ID",modelkey);
        this.getView().showForm(fsp);

    }
    /**
     * Export needs at least one selected row. The selected ids are read twice, once for the check
     * and once for the export.
     */
    private void barexport() {
        if (getSelectTemplate() != null) {
            exportTemplate(getSelectTemplate());
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要导出的报表模板","TemplateListPlugin_15","epm-eb-budget"));
            return;
        }
    }

    /**
     * 导出
     */
    private void exportTemplate(Object[] selectTemplateIds) {
        // 获取模型id
        long modelId = this.getModelId();
        try {
            TemplateExportPlugin exportor = new TemplateExportPlugin();
            // TemplateExportPlugin writes the selected templates of the model to a file and
            // returns its URL. An empty URL sends no download.
            String url = exportor.export("eb_templateentity_bg", modelId, selectTemplateIds,
                    ResManager.loadKDString("报表模板导入导出_","TemplateListPlugin_16","epm-eb-budget"));
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)) {
                //登记导出的临时文件
                ImportAndExportUtil.addTempFileCheck(url, "eb_templatelist_bg", ApplicationTypeEnum.EB.getAppnum(), 10000);
                this.getClientViewProxy().addAction("download", url);
            }
        } catch (IOException e) {
            // IO errors are logged and then raised as a business exception with a short message.
            log.error(e);
            throw new KDBizException(ResManager.loadKDString("IO异常","TemplateListPlugin_17","epm-eb-budget"));
        }
    }

    /**
     * 导入
     */
    private void importTemplate() {
        // The import form receives the model id and the focused catalog node. Its close callback,
        // IMPORTDATABACK, refreshes the list.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_templateimport");
        showParameter.setCustomParam("modelid", this.getModelId());
        showParameter.setCustomParam("templatecatalog", this.getPageCache().get("focusnodeid"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, IMPORTDATABACK));
        this.getView().showForm(showParameter);
    }

    /**
     * 删除
     */
    private void deleteTemplate() {
        // 获取选中的模板记录
        DynamicObject[] tempObjs = getSelectedTempDynaObjs(ResManager.loadKDString("请选择要删除的模板记录。","TemplateListPlugin_18","epm-eb-budget"));

        // A null selection skips the whole delete flow.
        if (tempObjs != null) {
            //获取选中的模板所分配的组织集合
            String modelId = this.getPageCache().get("KEY_MODEL_ID");
            StringBuilder distributedNames = new StringBuilder();
            // Templates already distributed to any organization are joined into one name list,
            // each followed by "， ", for the warning.
            for(DynamicObject tempObj : tempObjs) {
                Set<Long> orgIds = QueryMemberDetailsHelper.getOrgIdsByTemplate(tempObj.getLong("id"), modelId);
                if (!orgIds.isEmpty()) {
                    distributedNames.append(tempObj.getString("name")).append("， ");
                }
            }

            // Only when the budget application is present: templates used in a task entry block
            // the deletion entirely, before any confirmation is shown.
            if (ApplicationUtils.hasBudget(this.getView())) {
                BillList billList = (BillList) this.getView().getControl("billlistap");
                QFilter filter = new QFilter("entryentity.templateid", "in" , billList.getSelectedRows().getPrimaryKeyValues());
                if (QueryServiceHelper.exists("eb_task", new QFilter[] {filter})) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选模板已被任务引用，不允许删除。","TemplateListPlugin_19","epm-eb-budget"));
                    return;
                }
            }

            //有分配信息则提示
            if (StringUtils.isNotEmpty(distributedNames.toString())) {
                // Both branches ask for confirmation under the same callback id; only the text
                // differs. The actual deletion runs in confirmCallBack after the user answers Yes.
                this.getView().showConfirm(ResManager.loadResFormat("%1已经分配，是否继续删除？", "TemplateListPlugin_20", "epm-eb-budget",
                                new Object[] {distributedNames.toString()}),
                        MessageBoxOptions.OKCancel,new ConfirmCallBackListener("deletetemplate_comfirm",this));
                return;
            }

            if (StringUtils.isEmpty(distributedNames.toString())) {
                this.getView().showConfirm(
                        ResManager.loadKDString("是否删除？" ,"TemplateListPlugin_21","epm-eb-budget"),
                        MessageBoxOptions.OKCancel,new ConfirmCallBackListener("deletetemplate_comfirm",this));
            }
        }
    }

    /**
     * A template that has reports in eb_reportentity for its model is added to the result as an
     * error and left out. Otherwise its id goes into successIds and into the result as a success.
     */
    private void verifyTemp(DynamicObject tempObj, OperationResult operationResult, List<Object> successIds) {
        QFilter filter1 = new QFilter("model", "=", tempObj.getLong("model.id"));
        QFilter filter2 = new QFilter("template", "=", tempObj.getLong("id"));
        QFilter[] filters = new QFilter[] { filter1, filter2 };
        boolean flag = QueryServiceHelper.exists("eb_reportentity", filters);
        if (flag) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Error);
            operateErrorInfo.setMessage(ResManager.loadResFormat("%1已经生成报表。","TemplateListPlugin_22","epm-eb-budget",
                    new Object[] {tempObj.getString("name")}));
            operationResult.addErrorInfo(operateErrorInfo);
        } else {
            successIds.add(tempObj.get("id"));
            operationResult.addSuccessPkId(tempObj.get("id"));
            operationResult.setMessage(ResManager.loadKDString("删除成功。","TemplateListPlugin_23","epm-eb-budget"));
        }

    }

    /**
     * 确认后，删除模板
     */
    private void comfirmDeleteTemplate(String modelId) {
        // 获取选中的模板记录
        DynamicObject[] tempObjs = getSelectedTempDynaObjs();
        // The selection is read again at confirm time instead of reusing what deleteTemplate saw.
        if (tempObjs == null) return;

        // The bill count is the whole selection, so the shown result compares successes against
        // every selected template.
        OperationResult operationResult = new OperationResult();
        operationResult.setBillCount(tempObjs.length);
        List<Object> successIds = new ArrayList<>();

        // 已生成报表的模板不允许删除
        for (DynamicObject tempObj : tempObjs) {
            verifyTemp(tempObj, operationResult, successIds);
        }

        //记录删除成功日志
        // 重新查询下删除成功的模板名称
        List<Long> templateIds = IDUtils.toLongs(successIds);

        // Numbers are queried before deletion because the rows are gone afterwards; one success
        // log entry is written per deleted template.
        QFilter filter = new QFilter("id", "in", templateIds);
        DynamicObjectCollection tempCollection = QueryServiceHelper.query("eb_templateentity_bg", "id, number", new QFilter[] {filter});
        for(DynamicObject object : tempCollection) {
            super.writeSuccessLog(ResManager.loadKDString("删除","TemplateListPlugin_24","epm-eb-budget"), object.getString("number"));
        }
        // 删除规则相关联
        deleteBizRuleByTemplate(successIds);

        //删除模板
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_templateentity_bg"),successIds.toArray());

        // Distribution records of the deleted templates in this model are gathered by id and
        // deleted after the template cache is cleared.
        List<String> recordIds = new ArrayList<>();
        QFilter filter1 = new QFilter("model", "=", IDUtils.toLong(modelId));
        QFilter filter2 = new QFilter("template", "in", templateIds);
        QFilter[] filters = new QFilter[] { filter1, filter2 };
        DynamicObjectCollection collection = QueryServiceHelper.query("eb_distributionentity", "id", filters);
        if (collection != null && !collection.isEmpty()) {
            for(DynamicObject obj : collection) {
                recordIds.add(obj.get("id").toString());
            }
        }

        //同步删除模板缓存
        TemplateServiceHelper.removeTemplateModelCacheByIds(modelId, successIds.toArray());
        //删除分配记录
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("eb_distributionentity"), recordIds.toArray());

        //删除所有引用
        DispatchServiceHelper.invokeBizService("epm", "eb", "MemberQuoteService", "delete",
                new Object[] { MemberQuoteResourceEnum.Template.getType(), templateIds });

        // This log entry is written once for the whole action, in addition to the per-template
        // entries above.
        writeLog(ResManager.loadKDString("删除","BgTemplateListPlugin_25","epm-eb-formplugin"),
                ResManager.loadKDString("删除模板分类成功","BgTemplateListPlugin_26","epm-eb-formplugin"));

        refrushBillList(); //刷新单据
        // The result lists one error per template blocked by existing reports, together with the
        // success count.
        this.getView().showOperationResult(operationResult);
    }

    /**
     *  实现该方法，可以记录实体操作日志
     */
    @Override
    public String getBizEntityNumber() {
        return "eb_templateentity_bg";
    }

    private void deleteBizRuleByTemplate(List<Object> templateId) {
        // Allocation rules bound to the deleted templates are removed directly through a filter.
        QFilter filter = new QFilter("template", "in", IDUtils.toLongs(templateId));
        BusinessDataWriter.delete("eb_brallocateentity", new QFilter[] {filter});
    }

    /**
     *  弹出分配视图
     *
     * */
    private void showDistributionView() {
        FormShowParameter param = new FormShowParameter();
        param.setFormId("eb_template_distribution");
        // When there is a parent view, the new tab is rooted at the parent's page.
        if (getView().getParentView() != null) {
            param.setRootPageId(getView().getParentView().getPageId());
        }
        param.setStatus(OperationStatus.ADDNEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
        // Selected template numbers go to the form as a string array; with no selection the rows
        // param is not set.
        Set<String> rows = getSelectTemplateNumber();
        if (rows != null && rows.size() > 0) {
            param.setCustomParam("rows", rows.toArray(new String[rows.size()]));
        }
        // 这里设置标题
        final String caption = ResManager.loadKDString("模板分配","TemplateListPlugin_25","epm-eb-budget");
        param.setCaption(caption);
        this.getView().showForm(param);
    }

    /**
     * 获取选中的模板列表
     */
    private Object[] getSelectTemplate() {
        // Returns the selected primary keys, or null when none are selected, which barexport
        // treats as nothing to export.
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();

        this.getModel().getDataEntity();
        if (rows.size() > 0) {
            return rows.getPrimaryKeyValues();
        }
        return null;
    }

    private Set<String> getSelectTemplateNumber() {
        // Collected into a set, so duplicate numbers collapse to one.
        Set<String> templateNumber = new HashSet<>();
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection rows = billList.getSelectedRows();

        rows.stream().forEach(p -> {templateNumber.add(p.getNumber());});

        return templateNumber;
    }

    /**
     * 打开新页面
     */
    private void openFormPage(String formId, boolean isEdit) {
        // A model must be chosen first; getModelId returning 0 means none.
        if(getModelId() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。","TemplateListPlugin_26","epm-eb-budget"));
        }
        // The catalog defaults to "0" when no tree node has focus. It is passed as JSON with an
        // empty name.
        String catelogId = this.getPageCache().get("focusnodeid");
        if (catelogId == null) {
            catelogId = "0";
        }
        JSONObject catalog = new JSONObject();
        catalog.put("id",catelogId);
        catalog.put("name","");
        // 打开表模板表单
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(formId);
        // The model id is passed under both modelId and KEY_MODEL_ID.
        formShowParameter.setCustomParam("modelId", this.getPageCache().get("KEY_MODEL_ID"));
        formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
        formShowParameter.setCustomParam("catalog",catalog.toJSONString());

        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack =null;
        formShowParameter.setCaption(ResManager.loadKDString("基本信息","TemplateListPlugin_28","epm-eb-budget"));

        // Edit mode is the single-row copy-and-modify path. It passes the model cached by
        // copyUpdateTemplate and uses callback id formId + "edit", which closedCallBack matches as
        // eb_templateentity_bgedit.
        if (isEdit) {
            formShowParameter.setStatus(OperationStatus.EDIT);
            formShowParameter.setCustomParam("iscopy", true);
            formShowParameter.setCustomParam("template_model", getPageCache().get("template_model"));
            closeCallBack = new CloseCallBack(this, formId + "edit");
        } else {
            closeCallBack = new CloseCallBack(this, formId);
        }
        // For the batch copy-and-modify form, the selected ids are passed as templateIds.
        if ("eb_copyupdatetemplate".equals(formId)) {
            BillList list = this.getControl("billlistap");
            Object[] primaryKeyValues = list.getSelectedRows().getPrimaryKeyValues();
            formShowParameter.setCustomParam("templateIds", primaryKeyValues);
        }
        formShowParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(formShowParameter);
    }

    /**
     * 结果页面回调
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Each case matches a callback id set when the child form was opened; unknown ids fall
        // through to default and are ignored.
        switch (actionId) {
            case "eb_templateentity_bg":
            case "eb_templateentity_bgedit":
                // A null return means the form was closed without producing a template.
                if (evt.getReturnData() != null) {
                    // 打开模板主页
                    String tempser = (String) evt.getReturnData();
                    // The return is a serialized TemplateModel string, decoded the same way
                    // copyUpdateTemplate encoded the cached model.
                    TemplateModel template = (TemplateModel) ObjectSerialUtil.deSerializedBytes(tempser);
                    DynamicObject modelObje = this.getModel().getDataEntity().getDynamicObject("modelbd");
                    // modelbd must still reference a model; otherwise the action stops with a
                    // message before the page opens.
                    if (modelObje == null) {
                        throw new KDBizException(ResManager.loadKDString("当前体系已不存在，请重新选择",
                                "TemplateListPlugin_34","epm-eb-budget"));
                    }
                    PeriodUtils.getLastPeriod(modelObje.getString("shownumber"),"M_M01",true);

                    openTemplateProcessPage(template);
                    writeLog(ResManager.loadKDString("新增模板","TemplateListPlugin_39","epm-eb-formplugin"),
                            ResManager.loadResFormat("新增模板成功，编码为：%1","TemplateListPlugin_40","epm-eb-formplugin",
                                    new Object[] {template.getNumber()}));
                }
                break;
            // nofinancialClose returns a TemplateModel, and saveData writes it back.
            case "nofinancialClose":
                if (evt.getReturnData() != null) {
                    saveData(evt);
                }
                break;
            case IMPORTDATABACK:
            case "processClosedCallBack":
                refrushBillList();
                break;
            case "eb_reportentry_delete":
                if (evt.getReturnData() != null) {
                    deleteReportData(evt);
                }
                break;
            // Stores the copy-and-modify parameters and starts the batch copy; a null return stops
            // there.
            case "eb_copyupdatetemplate":
                copyUpdateTemplates(evt);

                break;
            default:
                break;
        }
    }

    /**
     * 接收复制并修改的参数
     */
    private void copyUpdateTemplates(ClosedCallBackEvent evt) {
        copyUpdateDomain = (TemplateCopyUpdateDomain) evt.getReturnData();
        if (copyUpdateDomain == null) {
            return;
        }
        // true makes copyTemplate open the editing page of the first copy once it is saved.
        copyTemplate(true);
    }

    private void deleteReportData(ClosedCallBackEvent evt) {
        // The reset form returns lists of year ids and period ids under the keys year and period.
        Map<String, List<Object>> returnData = (Map<String, List<Object>>) evt.getReturnData();
        List<Object> yearColl = returnData.get("year");
        List<Object> periodColl = returnData.get("period");
        BillList billList = (BillList) this.getView().getControl("billlistap");
        Object[] primaryKeyValues = billList.getSelectedRows().getPrimaryKeyValues();
        // 获取模型id
        String modelkey = this.getPageCache().get("KEY_MODEL_ID");

        QFilter qf = new QFilter("model", "=", IDUtils.toLong(modelkey));
        QFilter qf2 = new QFilter("template", "in", primaryKeyValues);
        QFilter qf3 = new QFilter("fyear", "in", IDUtils.toLongs(yearColl));
        QFilter qf4 = new QFilter("period", "in", IDUtils.toLongs(periodColl));
        // Only reports of the selected templates in the chosen years and periods with status B or
        // E are deleted; reports in other statuses stay.
        QFilter qf5 = new QFilter("reportstatus", "in", new Object[] { "B", "E" });
        QFilter[] qfs = new QFilter[] { qf, qf2, qf3, qf4 ,qf5};
        DeleteServiceHelper.delete("eb_reportentity", qfs);


        this.getView().showSuccessNotification(ResManager.loadKDString("状态重置成功。","TemplateListPlugin_30","epm-eb-budget"));

    }

    /**
     * 保存回传的模板
     */
    private void saveData(ClosedCallBackEvent evt) {
        // 获取回传的模板
        TemplateModel template = (TemplateModel) evt.getReturnData();
        // 基础字段填充
        template.setModifierId(UserUtils.getUserId());
        // The modifier and modify time are refreshed before the object is built, so the saved row
        // records this save.
        template.setModifyTime(TimeServiceHelper.now());
        DynamicObject t = template.genDynamicObject();
        // The saved template is marked as not a financial template and given a blank version
        // number.
        t.set("isfintemplate", "0");
        t.set("versionnumber", " ");
        // 移除并重新保存
        try (TXHandle tx = TX.required()) {
            // Delete and save run in one required transaction. Any failure marks a rollback and is
            // rethrown, so the old row is not removed unless the new one is written.
            try {
                BusinessDataWriter.delete(t.getDataEntityType(), new Object[] { t.getPkValue() });
                BusinessDataWriter.save(t.getDataEntityType(), new Object[] { t });
            } catch (Throwable e) {
                tx.markRollback();
                throw e;
            }
        }
        // 刷新单据
        refrushBillList();
    }

    /**
     * 模板主页弹出方法
     */
    private void openTemplateProcessPage(TemplateModel template) {
        // The page id joins the list page id with the template id. Opening the same template again
        // therefore finds and activates the existing tab instead of opening a second one.
        IFormView mainPageView = this.getView().getMainView();
        String pageId = this.getView().getPageId() + template.getId();
        IFormView parentView = this.getView().getParentView();
        if (mainPageView!=null && mainPageView.getView(pageId)!=null) {
            IFormView childFormView = mainPageView.getView(pageId);
            childFormView.activate();
            this.getView().sendFormAction(childFormView);
        }else {
            FormShowParameter formShowParameter = new FormShowParameter();
            // Old templates open in eb_template_process; all others open in eb_multiviewtemplate.
            boolean isNewPage = !template.isOldTemplate();
            formShowParameter.setFormId(isNewPage ? "eb_multiviewtemplate" : "eb_template_process");
            formShowParameter.setPageId(pageId);
            formShowParameter.setCustomParam("KEY_MODEL_ID", this.getPageCache().get("KEY_MODEL_ID"));
            formShowParameter.setCustomParam("listPageID", this.getView().getPageId()); // 母Id
            // versionnumber must be a BigDecimal; for example 1.0 shows as V1.0 in the caption.
            BigDecimal versionNumber = (BigDecimal) template.get("versionnumber");
            String version = String.format("V%.1f", versionNumber.floatValue());
            formShowParameter.setCaption(
                    ResManager.loadResFormat("编辑模板-%1 %2","TemplateListPlugin_31","epm-eb-budget",
                            new Object[] { template.getName(),version}));
            // The whole model is passed serialized, so the opened page works on a snapshot taken
            // at this moment.
            formShowParameter.setCustomParam("template_model", ObjectSerialUtil.toByteSerialized(template));
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
            //标记从列表进入模板
            formShowParameter.setCustomParam("List_entry", Boolean.TRUE);
            // 给模板页面传参数
            formShowParameter.setCustomParam("rank", this.getPageCache().get("rank"));
            // Closing the page fires processClosedCallBack, which refreshes the list.
            CloseCallBack closeCallBack = new CloseCallBack(this, "processClosedCallBack");
            formShowParameter.setCloseCallBack(closeCallBack);
            // Without a parent view, this view shows the page. With one, the parent shows it and
            // is then sent the form action.
            if (parentView == null) {
                this.getView().showForm(formShowParameter);
            } else {
                formShowParameter.setParentPageId(parentView.getPageId());
                formShowParameter.setParentFormId(parentView.getEntityId());
                parentView.showForm(formShowParameter);
                this.getView().sendFormAction(parentView);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
        // 获取模型id
        String modelId = this.getPageCache().get("KEY_MODEL_ID");
        // Deletion runs only for the delete confirmation answered with Yes.
        String callBackId = mbce.getCallBackId();
        if ("deletetemplate_comfirm".equals(callBackId) && mbce.getResult() == MessageBoxResult.Yes) {
            comfirmDeleteTemplate(modelId);
        }
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // A double click opens the focused template's editing page, and the default row action is
        // cancelled.
        BillList list = (BillList) evt.getSource();
        if (list.getSelectedRows().size() > 0) {
            DynamicObject dyna = BusinessDataReader.loadSingle(list.getFocusRowPkId(),list.getEntityType());
            handleOpenProcess(dyna);
        }
        evt.setCancel(true);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Hyperlink clicks open the focused template the same way as a double click, after an
        // adjustment for older data.
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        DynamicObject dyna = BusinessDataReader.loadSingle(list.getFocusRowPkId(),list.getEntityType());


        // 旧模板数据兼容处理
        String noScenarioMemberTreeId = EBOldTemplateDataResolveUtil.ebAddNoScenario(dyna.getString("model.id"), getView());
        // A non-empty tree id means older model data had to be adjusted. When a resaved object
        // comes back, it replaces the loaded one so the page opens on the adjusted data.
        if(StringUtils.isNotEmpty(noScenarioMemberTreeId)){
            DynamicObject dyna1 = EBOldTemplateDataResolveUtil.saveTemplateEntityDynamicObject(dyna, noScenarioMemberTreeId);
            if(Objects.nonNull(dyna1)){
                dyna = dyna1;
            }
        }

        handleOpenProcess(dyna);
        args.setCancel(true);
    }

    private void handleOpenProcess(DynamicObject dyna) {
        TemplateModel template = constructTemplateModel(dyna);
        openTemplateProcessPage(template);
    }

    private TemplateModel constructTemplateModel(DynamicObject dyna) {
        // The model is filled from the object as it is; no ids are regenerated here, unlike in
        // copyTemplate.
        TemplateModel template = new TemplateModel();
        template.loadDynaObj2Model(dyna);
        return template;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);

    }

    @Override
    protected String getOrderBy() {
        // Sorting by number first keeps all versions of one template number next to each other,
        // ordered by creation time and then version.
        return "number,createtime,versionnumber asc";

    }

    @Override
    protected QFilter getTemplateIdsQFilter(QFilter qFilter1) {
        // Template types listed by TemplateTypeEnum.getWPTypes are excluded before the ids are
        // loaded.
        qFilter1.and("templatetype", "not in", TemplateTypeEnum.getWPTypes());
        Map<Object, DynamicObject> templates = BusinessDataServiceHelper.loadFromCache("eb_templateentity_bg", "id, number, versionnumber", qFilter1.toArray());
        // Any cached isHideHistory value turns on the version filter. The ids are taken from the
        // collection after filterVersionTemplateTree has run on it.
        if (getPageCache().get("isHideHistory") != null) {
            Collection<DynamicObject> values = templates.values();
            TemplateUtil.filterVersionTemplateTree(values);
            List<Long> ids = new ArrayList<>(16);
            values.forEach(t -> ids.add(t.getLong("id")));
            return new QFilter("id","in", ids);
        }
        return new QFilter("id", "in", templates.keySet());
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the list data provider so begin and end times of each fetched page are
        // rewritten for display only; stored values are not changed.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection allRows = super.getData(start,limit);
                // 未选择体系时直接返回
                long modelId = TemplateListPlugin.this.getModelId();
                // Without a model there is no period data to resolve names, so the rows are
                // returned untouched.
                if (modelId == 0) {
                    return allRows;
                }
                // 处理开始、结束时间的显示
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                // The default period name is computed once per page of rows and reused for each
                // row whose begin time is empty.
                String defaultPeriodName = TemplateCopyUpdateUtils.getDefaultPeriod(modelCache);

                if(CollectionUtils.isNotEmpty(allRows)) {
                    for (DynamicObject allRow : allRows) {
                        String begintime = allRow.getString("begintime");
                        // An empty begin time shows the model's default period; an empty end time
                        // stays empty. Non-empty values are converted with getRealTime against the
                        // model cache.
                        if (StringUtils.isEmpty(begintime)) {
                            allRow.set("begintime", defaultPeriodName);
                        } else {
                            String realTime = TemplateCopyUpdateUtils.getRealTime(modelCache, begintime);
                            allRow.set("begintime", realTime);
                        }
                        String endtime = allRow.getString("endtime");
                        if (StringUtils.isNotEmpty(endtime)) {
                            String realTime = TemplateCopyUpdateUtils.getRealTime(modelCache, endtime);
                            allRow.set("endtime", realTime);
                        }

                    }
                }
                return allRows;
            }
        });
    }
}
