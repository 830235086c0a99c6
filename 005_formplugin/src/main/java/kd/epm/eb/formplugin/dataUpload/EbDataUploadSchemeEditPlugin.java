/*
 * Edits a data upload scheme that maps a source business model to a target business model, through
 * a dimension mapping grid ("entryentity") and an account mapping grid ("accountentryentity")
 * whose rows carry effective budget periods. When the form is created or bound, it fills the page
 * cache with the model's dimensions by number, the leaf budget periods in number order and the
 * account numbers of both business models. The F7 filters, import, export and save checks then
 * read those cached values instead of querying again. Changing either business model rebuilds that
 * side of the dimension grid and clears that side's accounts. Saving validates dimension rows,
 * account rows and overlapping periods, and checks that the business models and mapped dimensions
 * still exist; a copied scheme is pre-filled from its source scheme, and an enabled source is
 * disabled when the copy is saved.
 */
package kd.epm.eb.formplugin.dataUpload;

import com.google.common.collect.Sets;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.DataUploadServiceHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MemberServiceHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.excel.ExcelImExportUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;

import org.apache.commons.collections4.CollectionUtils;

public class EbDataUploadSchemeEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Field keys of the two business model pickers. They are compile-time constant strings, so
     * beforeF7Select and propertyChanged can use them directly as switch labels.
     */
    private final String SRCBUSINESSMODEL = "srcbusinessmodel";
    private final String TRGBUSINESSMODEL = "trgbusinessmodel";

    /**
     * Toolbar item keys that itemClick dispatches on. Only the add key is registered by name in
     * registerListener, next to the toolbar container key.
     */
    private final String BTN_ADDENTRY = "btn_addentry";
    private final String BTN_DELETEENTRY = "btn_deleteentry";
    private final String BTN_IMPORTENTRY = "btn_importentry";
    private final String BTN_EXPORTENTRY = "btn_exportentry";

    /**
     * ACCOUNT_ENTITY is the key of the account mapping grid. NUMBER_ID_CACHE is the page cache key
     * of the JSON map from account number to account id that queryAccountByBizModel writes and
     * accountShow reads when it turns imported rows into grid rows.
     */
    private final String ACCOUNT_ENTITY = "accountentryentity";
    private final String NUMBER_ID_CACHE = "numberIdCache";
    /**
     * Shared service helpers: one for business model dimensions, views and data sets, and one for
     * scheme, log and mapping queries.
     */
    private BusinessModelServiceHelper instance = BusinessModelServiceHelper.getInstance();
    private DataUploadServiceHelper uploadInstance = DataUploadServiceHelper.getInstance();
    private static final Log log = LogFactory.getLog(EbDataUploadSchemeEditPlugin.class);

    @Override
    public void initialize() {
        // Every key listed must be a BasedataEdit control on this form, because
        // addBeforeF7SelectListeners casts each control to that type before attaching this plugin
        // as the listener.
        super.initialize();
        this.addBeforeF7SelectListeners("srcbusinessmodel", "trgbusinessmodel", "srcaccount", "trgaccount", "enddate", "startdate", "srcdimmemshow", "trgdimmemshow");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"tbmain"});
        this.addItemClickListeners(new String[]{"advcontoolbarap1", BTN_ADDENTRY});
        // The listener activates the dimension mapping tab when its key is chosen and the account
        // mapping tab for any other key. setF7Filter reads the current tab to decide whether a
        // picker lists budget periods or dimension members.
        Tab tab = this.getControl("tabap1");
        tab.addTabSelectListener(new TabSelectListener() {
            @Override
            public void tabSelected(TabSelectEvent tabSelectEvent) {
                String key = tabSelectEvent.getTabKey();
                if (("tabpage_ebdimmapping").equalsIgnoreCase(key)) {
                    tab.activeTab("tabpage_ebdimmapping");
                } else {
                    tab.activeTab("tabpage_ebaccountmapping");
                }
            }
        });
        // Makes the advanced container's child panel visible each time listeners are registered.
        this.getView().setVisible(Boolean.TRUE, "advconchildpanelap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("importcloseback".equals(event.getActionId())) {
            if (event.getReturnData() instanceof List) {
                List<EbDataUploadEntity> accountList = (List<EbDataUploadEntity>) event.getReturnData();
                try {
                    accountShow(accountList);
                } catch (ParseException e) {
                    log.error(e.getMessage());
                }

            } else if (event.getReturnData() instanceof String) {
                this.getView().showTipNotification(String.valueOf(event.getReturnData()));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The model field must already hold a value here, because its id is read without a null
        // check.
        Long model = ((DynamicObject) this.getModel().getValue("model")).getLong("id");

        if ("copy".equals(this.getPageCache().get("operationStatus"))) {
            this.afterBindDataByCopy(model);
        } else {
            String status = null;
            // An unsaved record reports id 0, so only a non-zero id marks the page as an edit.
            String id = String.valueOf(this.getModel().getValue("id"));
            if (StringUtils.isNotEmpty(id) && !"0".equals(id)) {
                status = "edit";
            }
            // Maps every dimension of the model by number. Below it turns the dimension numbers
            // stored in the grid rows back into ids.
            List<DynamicObject> dynamicObjects = DimensionServiceHelper.queryAllDim(model, "id, name, number");
            Map<String, DynamicObject> dimsAll = new HashMap<>(16);
            for (DynamicObject dy : dynamicObjects) {
                dimsAll.put(dy.getString("number"), dy);
            }
            this.getPageCache().put("dimsAll", SerializationUtils.serializeToBase64(dimsAll));
            // Refreshes the four budget period caches used by import, the new row default and
            // checkAccount.
            this.queryBperiodOrderByNumber();
            // Drops dimension rows with neither side filled and sets which member pickers are
            // editable, before the mapped dimension ids are collected from the remaining rows.
            this.setEnable();
            List<String> srcDimsCache = new ArrayList<>(16);
            List<String> trgDimsCache = new ArrayList<>(16);
            DynamicObjectCollection dimEntryEntity1 = getModel().getEntryEntity("entryentity");
            // Each non-empty source or target dimension number in a row is expected to exist in
            // dimsAll. Its id goes into that side's list, which checkDimIsExist later compares
            // against the dimensions still attached to the business model.
            for (DynamicObject dy : dimEntryEntity1) {
                String srcdimnumber = dy.getString("srcdimnumber");
                String trgdimnumber = dy.getString("trgdimnumber");
                if (StringUtils.isNotEmpty(srcdimnumber)) {
                    srcDimsCache.add(dimsAll.get(srcdimnumber).getString("id"));
                }
                if (StringUtils.isNotEmpty(trgdimnumber)) {
                    trgDimsCache.add(dimsAll.get(trgdimnumber).getString("id"));
                }
            }
            // Stored as Base64 of lists of id strings. When a business model is chosen on the
            // page, these keys are overwritten with lists of Long ids.
            this.getPageCache().put("srcDimsCache", SerializationUtils.serializeToBase64(srcDimsCache));
            this.getPageCache().put("trgDimsCache", SerializationUtils.serializeToBase64(trgDimsCache));
            // Rebuilds the source and target account number lists and the number-to-id map from
            // the data sets of whichever business models are already set.
            this.queryAccountByBizModel();
            if ("edit".equals(status)) {
                this.afterBindDataByEdit(status, model);
            }
        }
    }

    /**
     * Caches the business model ids, status and model id read by the save checks. If the scheme
     * has already run, it locks the mapping rows and the add, delete and import buttons. Export
     * stays available.
     */
    private void afterBindDataByEdit(String status, Long model) {
        String srcbusmodelid = ((DynamicObject) this.getModel().getValue("srcbusinessmodel")).getString("id");
        String trgbusmodelid = ((DynamicObject) this.getModel().getValue("trgbusinessmodel")).getString("id");
        this.getPageCache().put("srcbusmodelid", srcbusmodelid);
        this.getPageCache().put("trgbusmodelid", trgbusmodelid);
        this.getPageCache().put("status", status);
        this.getPageCache().put("model", String.valueOf(model));
        // Execution logs are looked up by the scheme number within the model. Any returned log
        // counts as a run.
        DynamicObjectCollection logs = uploadInstance.querySchemeLogByNumber((String) this.getModel().getValue("number"), model);
        // 已执行次数大于0，设置上传方案为不可修改状态
        if (logs != null && logs.size() > 0) {
            DynamicObjectCollection dimEntryEntity = this.getModel().getEntryEntity("entryentity");
            if (dimEntryEntity != null && dimEntryEntity.size() > 0) {
                // setEnable with a row index locks the listed cells in that row only, so every row
                // is visited in turn.
                for (int i = 0; i < dimEntryEntity.size(); i++) {
                    this.getView().setEnable(Boolean.FALSE, i,
                            "srcdimtext", "srcdimmemshow", "trgdimtext", "trgdimmemshow");
                }
            }
            DynamicObjectCollection accEntryEntity = getModel().getEntryEntity("accountentryentity");
            if (accEntryEntity != null && accEntryEntity.size() > 0) {
                for (int j = 0; j < accEntryEntity.size(); j++) {
                    // End date is not in this list, so the end period of an account mapping stays
                    // editable after the scheme has run.
                    this.getView().setEnable(Boolean.FALSE, j, "srcaccount", "trgaccount", "startdate");
                }
            }
            this.getView().setEnable(Boolean.FALSE, "btn_addentry", "btn_deleteentry", "btn_importentry");
        }
    }

    /**
     * Fills a new scheme from the scheme whose id was passed as the "schemeId" custom parameter.
     * It copies the header fields, the chosen dimension members and every account mapping row. If
     * the source scheme is not found, nothing is filled.
     */
    private void afterBindDataByCopy(Long model) {
        // 复制数据上传方案
        Long schemeId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("schemeId"));
        DynamicObject dataSchemeById = this.uploadInstance.querySchemeById(IDUtils.toLong(schemeId), model);
        if (dataSchemeById == null) {
            return;
        }
        // Setting the business models fires propertyChanged, which builds the dimension grid for
        // the new models. The member values copied below are written into those rebuilt rows.
        this.getModel().setValue("srcbusinessmodel", dataSchemeById.get("srcbusinessmodel"));
        this.getModel().setValue("trgbusinessmodel", dataSchemeById.get("trgbusinessmodel"));
        this.getModel().setValue("description", dataSchemeById.get("description"));
        this.getModel().setValue("name", dataSchemeById.get("name"));
        this.getModel().setValue("model", model);
        // 查询被复制的维度映射
        DynamicObjectCollection entryentity = this.uploadInstance.querySchemeDimMapById(schemeId, model);
        // Indexes the copied dimension rows by their source dimension number, or by the target
        // number when the source is empty. For example, a row with source "X" and target "X" is
        // stored once under "X", and a row with only target "Y" is stored under "Y".
        Map<String, DynamicObject> entryMap = new HashMap<>(16);
        int j = 0;
        for (DynamicObject dy : entryentity) {
            // j tracks the position of dy in the same collection, so both refer to the same copied
            // row.
            String srcdimnumber = entryentity.get(j).getString("entryentity.srcdimnumber");
            String trgdimnumber = entryentity.get(j).getString("entryentity.trgdimnumber");
            if (StringUtils.isNotEmpty(srcdimnumber))
                entryMap.put(dy.getString("entryentity.srcdimnumber"), dy);
            else if (StringUtils.isNotEmpty(trgdimnumber)) {
                entryMap.put(dy.getString("entryentity.trgdimnumber"), dy);
            }
            j++;
        }
        // 新增维度行时已经按照维度过滤带出成员视图，因此这里，只能在选取维度时就带出成员并赋值
        DynamicObjectCollection entryEntity2 = getModel().getEntryEntity("entryentity");
        for (int t = 0; t < entryEntity2.size(); t++) {
            String srcdimnumber2 = entryEntity2.get(t).getString("srcdimnumber");
            String trgdimnumber2 = entryEntity2.get(t).getString("trgdimnumber");
            if (StringUtils.isNotEmpty(srcdimnumber2)) {
                // A single id is queried. The returned map is keyed by member id, so the same id
                // reads the member back out of it.
                Set<Long> s = new HashSet<>(16);
                if (entryMap.get(srcdimnumber2) != null) {
                    s.add(entryMap.get(srcdimnumber2).getLong("entryentity.srcdimmemshow"));
                    Map<Object, DynamicObject> mems = MemberServiceHelper.queryByIds(srcdimnumber2, s);
                    // 从被复制的方案中查找得到具体维度下的具体成员
                    DynamicObject srcdimmemshow = mems.get(entryMap.get(srcdimnumber2).getLong("entryentity.srcdimmemshow"));
                    (this.getModel().getEntryEntity("entryentity").get(t)).set("srcdimmemshow", srcdimmemshow);
                }
            }
            if (StringUtils.isNotEmpty(trgdimnumber2)) {
                Set<Long> s = new HashSet<>(16);
                if (entryMap.get(trgdimnumber2) != null) {
                    s.add(entryMap.get(trgdimnumber2).getLong("entryentity.trgdimmemshow"));
                    Map<Object, DynamicObject> mems = MemberServiceHelper.queryByIds(trgdimnumber2, s);
                    DynamicObject trgdimmemshow = mems.get(entryMap.get(trgdimnumber2).getLong("entryentity.trgdimmemshow"));
                    (this.getModel().getEntryEntity("entryentity").get(t)).set("trgdimmemshow", trgdimmemshow);
                }
            }
        }
        // The member fields were set on the row objects directly, so the grid is refreshed for the
        // view to show them.
        this.getView().updateView("entryentity");
        // 查询被复制的科目映射
        DynamicObjectCollection accountentryentity = this.uploadInstance.querySchemeAccMapById(schemeId, model);
        int i = 0;
        // batchCreateNewEntryRow returns the indexes of the new rows, and rows[i] pairs with the
        // i-th copied account row. Basedata fields are set from id strings.
        int[] rows = this.getModel().batchCreateNewEntryRow("accountentryentity", accountentryentity.size());
        for (DynamicObject dy : accountentryentity) {
            this.getModel().setValue("srcaccount", dy.getString("accountentryentity.srcaccount"), rows[i]);
            this.getModel().setValue("trgaccount", dy.getString("accountentryentity.trgaccount"), rows[i]);
            this.getModel().setValue("entrystatus", dy.getString("accountentryentity.entrystatus"), rows[i]);
            this.getModel().setValue("enddate", dy.getString("accountentryentity.enddate"), rows[i]);
            this.getModel().setValue("startdate", dy.getString("accountentryentity.startdate"), rows[i]);
            i++;
        }
        // 复制时，原方案中的业务模型不可修改
        this.getView().setEnable(Boolean.FALSE, "srcbusinessmodel", "trgbusinessmodel");
        this.getView().updateView("accountentryentity");
        // Clears the flag so a later bind does not run this copy fill again. afterBindData checks
        // this value for "copy".
        this.getPageCache().put("operationStatus", null);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), this.getView(), Sets.newHashSet("bar_close"));
        // The model id comes from the page cache, written by afterCreateNewData for a new scheme
        // or by afterBindDataByEdit for a saved one.
        String model = this.getPageCache().get("model");
        // The account grid is read once here and used only for the empty-grid check further down.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("accountentryentity");
        if ("bar_save".equals(evt.getItemKey())) {
            this.getView().updateView();
            // copyStatus is "1" only when this page copies a scheme whose state was enabled. In
            // that case the name check and the enable sync are skipped, because updateCopyScheme
            // sets the new scheme as enabled and disables the source.
            String copyStatus = this.getPageCache().get("copyStatus");
            if (StringUtils.isEmpty(copyStatus)) {
                Boolean state = (Boolean) this.getModel().getValue("state");
                if (state) {
                    // Looks up schemes with the same name in the model. If the first match has a
                    // different number, the save is cancelled with the notice that only one scheme
                    // of that name may be enabled.
                    DynamicObject[] dyArray = uploadInstance.getSchemeByName(this.getModel().getValue("name").toString(), Long.valueOf(model), "1");
                    if (dyArray != null && dyArray.length > 0 && !this.getModel().getValue("number").equals(dyArray[0].getString("number"))) {
                        this.getView().showErrorNotification(ResManager.loadKDString("相同名称的数据上传方案只允许一个方案为启用状态。", "EbDataUploadSchemeEditPlugin_0", "epm-eb-formplugin"));
                        evt.setCancel(true);
                        return;
                    }
                }
                // Keeps the enable field in step with the state checkbox, as 1 or 0.
                if (state) {
                    this.getModel().setValue("enable", 1);
                } else {
                    this.getModel().setValue("enable", 0);
                }
            }
            // Checks run in this order: dimension rows, then a non-empty account grid, then
            // account rows. Only when all of them pass do the existence checks and the copy update
            // run.
            String msg = this.checkDim();
            if (StringUtils.isNotEmpty(msg)) {
                this.getView().showErrorNotification(msg);
                evt.setCancel(true);
            } else if (entryEntity == null || entryEntity.size() == 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("科目映射关系不能为空！", "EbDataUploadSchemeEditPlugin_1", "epm-eb-formplugin"));
                evt.setCancel(true);
            } else if (!this.checkAccount()) {
                evt.setCancel(true);
            } else {
                // checkBusModelIsExist throws a KDBizException out of this handler when a business
                // model is gone. checkDimIsExist only rebuilds rows and shows an error, and it
                // does not cancel the click.
                this.checkBusModelIsExist();
                this.checkDimIsExist();
                if (StringUtils.isNotEmpty(copyStatus) && "1".equals(copyStatus)) {
                    updateCopyScheme();
                }
            }
        }
    }

    /**
     * Sets state and enable to "0" on the scheme named by the "schemeId" custom parameter and
     * saves it right away, before the form's own save operation runs. The page's own scheme is
     * then marked as enabled.
     */
    private void updateCopyScheme() {
        Long schemeId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("schemeId"));
        List<Long> ids = new ArrayList<>(10);
        ids.add(schemeId);
        DynamicObject[] schemeList = uploadInstance.getSchemeListByIds(ids, getModelId());
        if (schemeList != null && schemeList.length > 0) {
            for (DynamicObject scheme : schemeList) {
                scheme.set("state", "0");
                scheme.set("enable", "0");
            }
        }
        SaveServiceHelper.save(schemeList);
        // 将新方案置为启用状态
        this.getModel().setValue("state", "1");
        this.getModel().setValue("enable", "1");
        // Clearing the flag makes later saves from this page go through the name uniqueness check.
        this.getPageCache().put("copyStatus", null);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case BTN_ADDENTRY:
                if (!isAlreadySeleBizModel()) {
                    return;
                }
                newAddAccountRow();
                break;
            case BTN_DELETEENTRY:
                deleteEntryRow();
                this.getView().updateView("accountentryentity");
                break;
            case BTN_IMPORTENTRY:
                importAccMappingCase();
                break;
            case BTN_EXPORTENTRY:
                exportAccMappingCase();
                break;
            default:
        }
    }

    private void importAccMappingCase() {
        // 导入前，先验证数据上传方案中的源业务模型和目标业务模型是否已经选择
        if (!isAlreadySeleBizModel()) {
            return;
        }
        Map<String, Object> openParameter = new HashMap<>(16);
        openParameter.put("formId", "epm_import");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
        // These values are passed as cached. The account lists are JSON strings from
        // queryAccountByBizModel, and the budget periods are a Base64 list of leaf period numbers
        // from queryBperiodOrderByNumber.
        showParameter.setCustomParam("sourceAccount", this.getPageCache().get("sourceAccountList"));
        showParameter.setCustomParam("targetAccount", this.getPageCache().get("targetAccountList"));
        showParameter.setCustomParam("BudgetPeriodCache", this.getPageCache().get("BudgetPeriodCache"));

        showParameter.setCaption(ResManager.loadKDString("科目映射关系导入", "EbDataUploadSchemeEditPlugin_2", "epm-eb-formplugin"));
        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_import");
        showParameter.setFormConfig(formConfig);
        showParameter.addCustPlugin("kd.epm.eb.formplugin.dataUpload.importandexport.DataUploadAccountImportPlugin");
        showParameter.setCloseCallBack(new CloseCallBack(this, "importcloseback"));
        this.getView().showForm(showParameter);
    }

    /**
     * Appends one account grid row per imported entry. Account numbers are turned into ids through
     * the number-to-id JSON map, and period numbers into period ids through the cached
     * number-to-period map.
     */
    private void accountShow(List<EbDataUploadEntity> accountList) throws ParseException {
        String accountCache = this.getPageCache().get(NUMBER_ID_CACHE);
        String bPMapCache = this.getPageCache().get("bPMapCache");
        // The period map holds only leaf budget periods of the model, keyed by number.
        Map<String, DynamicObject> bp = (Map<String, DynamicObject>) SerializationUtils.deSerializeFromBase64(bPMapCache);
        Map<String, String> map = SerializationUtils.fromJsonString(accountCache, Map.class);
        // A null list does nothing and an empty list adds no rows.
        if (accountList == null) {
            return;
        }
        if (CollectionUtils.isNotEmpty(accountList)) {
            int[] rows = this.getModel().batchCreateNewEntryRow("accountentryentity", accountList.size());
            int i = 0;
            for (EbDataUploadEntity accountEntity : accountList) {
                String startdate = accountEntity.getStartDate();
                String enddate = accountEntity.getEndDate();
                // The ids come from the map built for the currently chosen business models. A
                // number missing from it sets the account to null, which checkAccount later
                // reports.
                this.getModel().setValue("srcaccount", map.get(accountEntity.getSrcdimNumber()), rows[i]);
                this.getModel().setValue("trgaccount", map.get(accountEntity.getTrgdimNumber()), rows[i]);
                // Status text is compared with the localized "enabled" and "deleted" strings.
                // "Deleted" becomes "1". Null, "enabled" or any other text becomes "0".
                if (accountEntity.getAccountStatus() != null && !ResManager.loadKDString("启用", "EbDataUploadSchemeEditPlugin_3", "epm-eb-formplugin").equals(accountEntity.getAccountStatus())) {
                    if (ResManager.loadKDString("删除", "EbDataUploadSchemeEditPlugin_4", "epm-eb-formplugin").equals(accountEntity.getAccountStatus())) {
                        this.getModel().setValue("entrystatus", "1", rows[i]);
                    } else {
                        this.getModel().setValue("entrystatus", "0", rows[i]);
                    }
                } else {
                    this.getModel().setValue("entrystatus", "0", rows[i]);
                }
                // The end period is optional. The start period is always looked up, so each
                // imported row needs a start value that is a cached leaf period number.
                if (StringUtils.isNotEmpty(enddate)) {
                    this.getModel().setValue("enddate", bp.get(enddate).getString("id"), rows[i]);
                }
                this.getModel().setValue("startdate", bp.get(startdate).getString("id"), rows[i]);
                i++;
            }
        }
    }

    /**
     * Exports account mappings through the template file: the selected grid rows if any are
     * selected, otherwise the whole grid. Each row becomes nine text columns.
     */
    private void exportAccMappingCase() {
        String tempPath = "dataupload/dataupload_accountmapping.xlsx";
        String filename = ResManager.loadKDString("数据上传科目映射方案导出", "EbDataUploadSchemeEditPlugin_5", "epm-eb-formplugin");
        List<String[]> data = new ArrayList<>(16);
        DynamicObjectCollection accountentryentity = new DynamicObjectCollection();
        EntryGrid control = (EntryGrid) this.getControl("accountentryentity");
        int[] selectRows = control.getSelectRows();
        if (selectRows.length > 0) {
            for (int selectRow : selectRows) {
                accountentryentity.add(getModel().getEntryRowEntity("accountentryentity", selectRow));
            }
        } else {
            accountentryentity = this.getModel().getEntryEntity("accountentryentity");
        }

        String[] rowValues = new String[9];
        String srcaccountNumber;
        String srcaccountName;
        String trgaccountNumber;
        String trgaccountName;
        String startdateNumber;
        String startdateName;
        String enddateNumber;
        String enddateName;
        if (accountentryentity != null && accountentryentity.size() != 0)
            for (DynamicObject dy : accountentryentity) {
                // The status column defaults to the raw text "0" and is replaced by the localized
                // "enabled" text for "0" or "deleted" text for "1". Any other stored value is
                // exported as "0".
                String entrystatus = "0";
                srcaccountNumber = null;
                srcaccountName = null;
                trgaccountNumber = null;
                trgaccountName = null;
                startdateNumber = null;
                startdateName = null;
                enddateNumber = null;
                enddateName = null;
                if ("0".equals(dy.getString("entrystatus"))) {
                    entrystatus = ResManager.loadKDString("启用", "EbDataUploadSchemeEditPlugin_3", "epm-eb-formplugin");
                } else if ("1".equals(dy.getString("entrystatus"))) {
                    entrystatus = ResManager.loadKDString("删除", "EbDataUploadSchemeEditPlugin_6", "epm-eb-formplugin");
                }
                // Basedata fields that are not set leave their number and name columns null.
                DynamicObject srcaccount = (DynamicObject) dy.get("srcaccount");
                if (srcaccount != null) {
                    srcaccountNumber = srcaccount.getString("number");
                    srcaccountName = srcaccount.getString("name");
                }
                DynamicObject trgaccount = (DynamicObject) dy.get("trgaccount");
                if (trgaccount != null) {
                    trgaccountNumber = trgaccount.getString("number");
                    trgaccountName = trgaccount.getString("name");
                }
                DynamicObject startdate = (DynamicObject) dy.get("startdate");
                if (startdate != null) {
                    startdateNumber = startdate.getString("number");
                    startdateName = startdate.getString("name");
                }
                DynamicObject enddate = (DynamicObject) dy.get("enddate");
                if (enddate != null) {
                    enddateNumber = enddate.getString("number");
                    enddateName = enddate.getString("name");
                }
                // Column order: source account number and name, target account number and name,
                // status, start period number and name, end period number and name.
                rowValues = new String[]{srcaccountNumber, srcaccountName, trgaccountNumber, trgaccountName, entrystatus, startdateNumber, startdateName, enddateNumber, enddateName};
                data.add(rowValues);
            }
        ExcelImExportUtils.Sheet sheet = new ExcelImExportUtils.Sheet(0, 3, 0, 0);
        // A non-empty URL from the template writer is sent to the client as a download action.
        String url = ExcelImExportUtils.getInstance().writeWithTemplate(tempPath, filename, data, sheet);
        if (StringUtils.isNotEmpty(url)) {
            this.getView().getService(IClientViewProxy.class).addAction("download", url);
        }
    }

    /**
     * Copies each row's member number and view id into the row, then validates the row. It returns
     * the first error message, or an empty string when every row passes. Rows after a failing one
     * are not updated.
     */
    private String checkDim() {
        Long modelId = Long.valueOf(this.getPageCache().get("model"));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String msg = "";
        for (DynamicObject dimEntity : entryEntity) {
            DynamicObject srcdimmemshow = (DynamicObject) dimEntity.get("srcdimmemshow");
            DynamicObject trgdimmemshow = (DynamicObject) dimEntity.get("trgdimmemshow");
            String srcdimnumber = dimEntity.getString("srcdimnumber");
            String trgdimnumber = dimEntity.getString("trgdimnumber");
            // This runs before validation, so a row's member number and ChangeType view are
            // written even if that same row then fails the check.
            setMemAndViewId(dimEntity, srcdimmemshow, srcdimnumber, modelId, "srcdimmemnumber", "srcdimview");
            setMemAndViewId(dimEntity, trgdimmemshow, trgdimnumber, modelId, "trgdimmemnumber", "trgdimview");
            // Source dimension empty: the row passes when the target dimension is also empty or
            // has a member chosen. A target-only row without a member fails.
            if (StringUtils.isEmpty(srcdimnumber)) {
                if (!StringUtils.isNotEmpty(trgdimnumber) || trgdimmemshow != null) {
                    continue;
                }
                msg = ResManager.loadKDString("源维度与目标维度不一致时，维度成员不能为空！", "EbDataUploadSchemeEditPlugin_7", "epm-eb-formplugin");
                break;
            } else if (StringUtils.isEmpty(trgdimnumber)) {
                if (srcdimmemshow != null) {
                    continue;
                }
                msg = ResManager.loadKDString("源维度与目标维度不一致时，维度成员不能为空！", "EbDataUploadSchemeEditPlugin_7", "epm-eb-formplugin");
                break;
            } else if (srcdimmemshow == null) {
                if (trgdimmemshow == null) {
                    continue;
                }
                msg = ResManager.loadKDString("源维度为空，目标维度必须为空！", "EbDataUploadSchemeEditPlugin_8", "epm-eb-formplugin");
                break;
            } else if (trgdimmemshow != null) {
                continue;
            }
            msg = ResManager.loadKDString("源维度不为空时，目标维度不能为空！", "EbDataUploadSchemeEditPlugin_9", "epm-eb-formplugin");
            break;
        }
        return msg;
    }

    /**
     * Writes the chosen member's number into the given number field, or null when no member is
     * chosen. Only for the ChangeType dimension is the view field reset: to the view of the chosen
     * member, or to the base view found by dimension number when no member is chosen. Other
     * dimensions keep the view set when the row was built.
     */
    private void setMemAndViewId(DynamicObject dimEntity, DynamicObject dimmemshow, String dimnumber, Long modelId, String dimmemnumberstr,
                                 String dimviewstr) {
        DimensionViewServiceHelper viewInstance = DimensionViewServiceHelper.getInstance();
        if (dimmemshow != null) {
            dimEntity.set(dimmemnumberstr, dimmemshow.getString("number"));
            if (SysDimensionEnum.ChangeType.getNumber().equals(dimnumber)) {
                Long id = viewInstance.getChangeTypeViewId(dimmemshow.getLong("id"));
                dimEntity.set(dimviewstr, id);
            }
        } else {
            dimEntity.set(dimmemnumberstr, null);
            if (SysDimensionEnum.ChangeType.getNumber().equals(dimnumber)) {
                Long id = viewInstance.queryBaseViewIdByNumber(modelId, dimnumber);
                dimEntity.set(dimviewstr, id);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
    }

    private void checkBusModelIsExist() {
        // The ids come from the page cache, which afterBindDataByEdit or a business model change
        // filled. Each side is looked up again, and the exception names which side, or both, no
        // longer exists.
        Long srcbusmodelid = IDUtils.toLong(this.getPageCache().get("srcbusmodelid"));
        Long trgbusmodelid = IDUtils.toLong(this.getPageCache().get("trgbusmodelid"));
        DynamicObject srcObject = uploadInstance.busModelIsExit(srcbusmodelid);
        DynamicObject trgObject = uploadInstance.busModelIsExit(trgbusmodelid);
        if (srcObject == null && trgObject == null) {
            throw new KDBizException(ResManager.loadKDString("源业务模型与目标业务模型均已被删除", "EbDataUploadSchemeEditPlugin_10", "epm-eb-formplugin"));
        } else if (srcObject == null) {
            throw new KDBizException(ResManager.loadKDString("源业务模型已被删除", "EbDataUploadSchemeEditPlugin_11", "epm-eb-formplugin"));
        } else if (trgObject == null) {
            throw new KDBizException(ResManager.loadKDString("目标业务模型已被删除", "EbDataUploadSchemeEditPlugin_12", "epm-eb-formplugin"));
        }
    }

    private void checkDimIsExist() {
        // Finds cached dimension ids that the matching business model no longer contains. For each
        // side with any, it replays that business model's change to rebuild the dimension rows,
        // which also clears that side's accounts in the account grid. It then lists the missing
        // numbers, refreshes the account lists and row enabling, and shows one error.
        String srcDims = this.getPageCache().get("srcDimsCache");
        String trgDims = this.getPageCache().get("trgDimsCache");
        String srcbusmodelid = this.getPageCache().get("srcbusmodelid");
        String trgbusmodelid = this.getPageCache().get("trgbusmodelid");
        DynamicObjectCollection srcDimAllDel = getDimsDel(srcDims, srcbusmodelid);
        DynamicObjectCollection trgDimAllDel = getDimsDel(trgDims, trgbusmodelid);
        StringBuilder sbSrc = new StringBuilder();
        StringBuilder sbTrg = new StringBuilder();
        if (srcDimAllDel != null && srcDimAllDel.size() > 0) {
            DynamicObject newValue = (DynamicObject) this.getModel().getValue("srcbusinessmodel");
            this.srcBusModelProChange(newValue);
            sbSrc.append(ResManager.loadKDString("源业务模型中的编码为：", "EbDataUploadSchemeEditPlugin_13", "epm-eb-formplugin"));
            // Numbers are joined with commas and no comma is added after the last one. For
            // example, missing dimensions "A" and "B" give "A,B" between the two message parts.
            for (int i = 0; i < srcDimAllDel.size(); i++) {
                if (i == (srcDimAllDel.size() - 1)) {
                    sbSrc.append(srcDimAllDel.get(i).getString("number"));
                } else {
                    String numberNew = srcDimAllDel.get(i).getString("number") + ",";
                    sbSrc.append(numberNew);
                }
            }
            sbSrc.append(ResManager.loadKDString("的维度不存在，请重新设置。", "EbDataUploadSchemeEditPlugin_14", "epm-eb-formplugin"));
        }

        if (trgDimAllDel != null && trgDimAllDel.size() > 0) {
            DynamicObject newValue = (DynamicObject) this.getModel().getValue("trgbusinessmodel");
            this.trgBusModelProChange(newValue);
            sbTrg.append(ResManager.loadKDString("目标业务模型中的编码为：", "EbDataUploadSchemeEditPlugin_15", "epm-eb-formplugin"));
            for (int i = 0; i < trgDimAllDel.size(); i++) {
                if (i == (trgDimAllDel.size() - 1)) {
                    sbTrg.append(trgDimAllDel.get(i).getString("number"));
                } else {
                    String numberNew = trgDimAllDel.get(i).getString("number") + ",";
                    sbTrg.append(numberNew);
                }
            }
            sbTrg.append(ResManager.loadKDString("的维度不存在，请重新设置。", "EbDataUploadSchemeEditPlugin_14", "epm-eb-formplugin"));
        }
        String notice = "";
        if (sbSrc != null && sbSrc.length() > 0) {
            notice = sbSrc.toString();
        }
        if (sbTrg != null && sbTrg.length() > 0) {
            String s = sbTrg.toString();
            notice = notice + s;
        }
        // Only when something was missing are the account lists refreshed and empty rows removed,
        // since the rebuild above may have changed both grids.
        if ((sbSrc != null && sbSrc.length() > 0) || (sbTrg != null && sbTrg.length() > 0)) {
            queryAccountByBizModel();
            setEnable();
            this.getView().showErrorNotification(ResManager.loadKDString(notice, "EbDataUploadSchemeEditPlugin_13", "EbDataUploadSchemeEditPlugin_16"));
        }
    }

    /**
     * Returns the dimension rows (id, number, name) whose ids are in the cached list but no longer
     * belong to the business model, or null when the cache is empty. For example, cached [10, 11]
     * with current dimensions {10} queries id in ["11"].
     */
    public DynamicObjectCollection getDimsDel(String dims, String busmodelid) {
        if (StringUtils.isNotEmpty(dims)) {
            // a saved scheme's page caches the ids as text, a business model chosen on the page as Long
            List<Object> dimSet = (List<Object>) SerializationUtils.deSerializeFromBase64(dims);
            Set<Long> dimSetExit = instance.queryDimIdByBizModelId(Long.valueOf(busmodelid));
            List<String> dimDel = new ArrayList<>(16);
            for (Object dim : dimSet) {
                boolean contains = dimSetExit.contains(Long.parseLong(String.valueOf(dim)));
                if (!contains) {
                    dimDel.add(String.valueOf(dim));
                }
            }
            QFilter qf1 = new QFilter("id", "in", dimDel);
            return QueryServiceHelper.query("epm_dimension", "id, number, name", new QFilter[]{qf1});
        }
        return null;
    }

    /**
     * Clears the whole dimension grid and creates one row for each dimension returned for the
     * given ids that is also in dimMap. Only the side named by dimKind is filled, with name,
     * number, member model and view. The other side of each new row stays empty.
     */
    private void setEntity(List<Long> dims, Set<Long> dimSet, Long busmodelid, String dimKind) {
        this.getModel().deleteEntryData("entryentity");
        Map<Long, DynamicObject> dimMap = getDimMap(dimSet);
        Map<Long, Long> viewIds = instance.getViewIds(busmodelid, dimSet);
        String model = this.getPageCache().get("model");
        // Row order follows this query's result. dseq is selected along with the other fields.
        DynamicObjectCollection dynamicObjects = DimensionServiceHelper.queryDimensionByIds(Long.valueOf(model), dims,
                "id, name, number, issysdimension, dseq");
        this.getModel().beginInit();
        int i = 0;
        for (DynamicObject dy : dynamicObjects) {
            DynamicObject query = dimMap.get(dy.getLong("id"));
            if (query != null) {
                int newEntryRow = this.getModel().createNewEntryRow("entryentity");
                String dimtitle = query.getString("name");
                String dimnumber = query.getString("number");
                if ("srcdimmemnumber".equals(dimKind)) {
                    this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("srcdimtext", dimtitle);
                    this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("srcdimnumber", dimnumber);
                    // The member model comes from dimMap, because the query above does not select
                    // it.
                    this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("srcdimmembertype", query.getString("membermodel"));
                    if (viewIds != null) {
                        Long viewId = viewIds.get(dy.getLong("id"));
                        this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("srcdimview", viewId);
                    }
                } else {
                    this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("trgdimtext", dimtitle);
                    this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("trgdimnumber", dimnumber);
                    this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("trgdimmembertype", query.getString("membermodel"));
                    if (viewIds != null) {
                        Long viewId = viewIds.get(dy.getLong("id"));
                        this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("trgdimview", viewId);
                    }
                }
            }
            i++;
        }
        // Rows are filled between beginInit and endInit, and the grid is refreshed once at the
        // end.
        this.getModel().endInit();
        this.getView().updateView("entryentity");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        IDataModel model = this.getModel();
        Long modelId = IDUtils.toLong(customParams.get("model"));
        this.getPageCache().put("model", String.valueOf(modelId));
        // The model field has to be set before queryBperiodOrderByNumber, which reads it through
        // getModelId.
        model.setValue("model", modelId);
        List<DynamicObject> dynamicObjects = DimensionServiceHelper.queryAllDim(modelId, "id, name, number, membermodel");
        Map<String, DynamicObject> dimsAll = new HashMap<>(16);
        for (DynamicObject dy : dynamicObjects) {
            dimsAll.put(dy.getString("number"), dy);
        }
        this.queryBperiodOrderByNumber();
        this.getPageCache().put("dimsAll", SerializationUtils.serializeToBase64(dimsAll));
        Object operationStatus = customParams.get("operationStatus");
        if (operationStatus != null) {
            String operationToString = operationStatus.toString();
            // afterBindData reads this value to tell a copy from a plain new scheme.
            this.getPageCache().put("operationStatus", operationToString);
            if ("copy".equals(operationToString)) {
                // 复制数据上传方案
                Long schemeId = IDUtils.toLong(customParams.get("schemeId"));
                DynamicObject dataSchemeById = this.uploadInstance.querySchemeById(schemeId, modelId);
                if (dataSchemeById == null) {
                    return;
                }
                // 将要复制的方案为启用状态，则设置一个标识
                String state = dataSchemeById.getString("state");
                // The state is read back as text, so an enabled source shows up as "true". Only
                // then is copyStatus set, so that saving disables the source through
                // updateCopyScheme.
                if ("true".equals(state)) {
                    this.getPageCache().put("copyStatus", "1");
                }
                this.getModel().setValue("state", dataSchemeById.getString("state"));
                this.getModel().setValue("enable", dataSchemeById.get("enable"));
            }
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent f7) {
        Object propName = ((BasedataEdit) f7.getSource()).getKey();
        switch ((String) propName) {
            case SRCBUSINESSMODEL:
                setF7Filter(f7, "srcbusinessmodel");
                break;
            case TRGBUSINESSMODEL:
                setF7Filter(f7, "trgbusinessmodel");
                break;
            case "srcaccount":
                setF7FilterOfAccount(f7, "srcbusinessmodel");
                break;
            case "trgaccount":
                setF7FilterOfAccount(f7, "trgbusinessmodel");
                break;
            case "startdate":
                setF7Filter(f7, "startdate");
                break;
            case "enddate":
                setF7Filter(f7, "enddate");
                break;
            case "srcdimmemshow":
                setF7Filter(f7, "srcdimmemshow");
                break;
            case "trgdimmemshow":
                setF7Filter(f7, "trgdimmemshow");
                break;
            default:
        }
    }

    /**
     * Each key must name a BasedataEdit control. The cast has no check.
     */
    private void addBeforeF7SelectListeners(String... keys) {
        for (String key : keys) {
            BasedataEdit basedataEdit = (BasedataEdit) this.getControl(key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Always adds a model filter to the list parameter, and business model pickers stop there.
     * Other pickers open the member F7 instead. On the account tab it lists budget periods. On the
     * dimension tab it lists the dimension of the first selected row's source or target side,
     * limited to the chosen business model and the row's view.
     */
    private void setF7Filter(BeforeF7SelectEvent f7, String actionId) {
        String key = ((BasedataEdit) f7.getSource()).getKey();
        ListShowParameter showParameter = (ListShowParameter) f7.getFormShowParameter();
        List<QFilter> qFilterList = showParameter.getListFilterParameter().getQFilters();
        String model = this.getPageCache().get("model");
        qFilterList.add(new QFilter("model", "=", IDUtils.toLong(model)));
        Tab tab;
        if ("srcbusinessmodel".equals(key) || "trgbusinessmodel".equals(key)) {
            return;
        } else {
            Long modelId = IDUtils.toLong(model);
            String dimNumber = "";
            MemberF7Parameter f7Param;
            tab = this.getControl("tabap1");
            String currentTab = tab.getCurrentTab();
            // Start and end date pickers belong to the account grid, so on this tab the dimension
            // is always BudgetPeriod.
            if ("tabpage_ebaccountmapping".equals(currentTab)) {
                dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
                f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber),
                        ListSelectedRow.class.getName());
            } else {
                EntryGrid control = this.getControl("entryentity");
                int[] selectRows = control.getSelectRows();
                // With no selected dimension row the method returns before the member F7 is
                // opened, so only the model filter added above applies.
                if (selectRows.length > 0 && selectRows[0] >= 0) {
                    int index = selectRows[0];
                    String srcDimNumber = this.getModel().getEntryRowEntity("entryentity", index).getString("srcdimnumber");
                    String trgDimNumber = this.getModel().getEntryRowEntity("entryentity", index).getString("trgdimnumber");
                    dimNumber = srcDimNumber;
                    // The target member picker uses the row's target dimension. Every other key on
                    // this tab uses the source dimension.
                    if ("trgdimmemshow".equals(actionId)) {
                        dimNumber = trgDimNumber;
                    }
                    f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber),
                            ListSelectedRow.class.getName());
                    String changeTypeNumber = SysDimensionEnum.ChangeType.getNumber();
                    // For a ChangeType row, every member under "EBChanges" in the model cache is
                    // excluded by number from the list. If that member is not in the cache,
                    // nothing is excluded.
                    if ((changeTypeNumber.equals(srcDimNumber) && "srcdimmemshow".equals(key))
                            || (changeTypeNumber.equals(trgDimNumber) && "trgdimmemshow".equals(key))) {
                        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(IDUtils.toLong(model));
                        Member ebChangesMember = modelCacheHelper.getMember(changeTypeNumber, "EBChanges");
                        if (ebChangesMember != null) {
                            List<String> allMemberNumber = ebChangesMember.getAllMembers().stream().map(BaseCache::getNumber).collect(Collectors.toList());
                            QFilter filter3 = new QFilter("number", "not in", allMemberNumber);
                            f7Param.addCustomFilter(filter3);
                        }
                    }

                    if ("srcdimmemshow".equals(key)) {
                        String srcdimview = this.getModel().getEntryRowEntity("entryentity", index).getString("srcdimview");
                        // An empty view is replaced with "0" so that parseLong succeeds. View 0 is
                        // then passed to the F7.
                        if (StringUtils.isEmpty(srcdimview)) {
                            srcdimview = "0";
                        }
                        // A source member is limited to leaves only when the row's source
                        // dimension number is "Entity". getCurrentDimNumber reads the same first
                        // selected row.
                        boolean isLeaf = "Entity".equals(getCurrentDimNumber(key));
                        f7Param.setOnlySelLeaf(isLeaf);
                        // 限定为所选业务模型
                        DynamicObject srcdc = (DynamicObject) this.getModel().getValue("srcbusinessmodel");
                        if (srcdc != null) {
                            f7Param.setBusModelId(srcdc.getLong("id"));
                        }
                        f7Param.setViewId(Long.parseLong(srcdimview));
                    } else if ("trgdimmemshow".equals(key)) {
                        String trgdimview = this.getModel().getEntryRowEntity("entryentity", index).getString("trgdimview");
                        if (StringUtils.isEmpty(trgdimview)) {
                            trgdimview = "0";
                        }
                        DynamicObject trgdc = (DynamicObject) this.getModel().getValue("trgbusinessmodel");
                        if (trgdc != null) {
                            f7Param.setBusModelId(trgdc.getLong("id"));
                        }
                        // A target member can always be only a leaf.
                        f7Param.setOnlySelLeaf(true);
                        f7Param.setViewId(Long.parseLong(trgdimview));
                    }
                } else {
                    return;
                }
            }
            // Budget period pickers allow leaves only. This matches the leaf-only period caches
            // used to check period order.
            if (("startdate").equals(key) || ("enddate").equals(key)) {
                f7Param.setOnlySelLeaf(true);
            }
            NewF7Utils.openF7(f7, f7Param);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changing either business model rebuilds its side of the dimension grid and cleans up
        // rows. The account lists are refreshed only once the other business model is also set.
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        DynamicObject newValue;
        switch (fieldKey) {
            case SRCBUSINESSMODEL:
                // Only the first change set entry is read. A null new value makes the rebuild
                // method do nothing.
                newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                this.srcBusModelProChange(newValue);
                this.setEnable();
                if (this.getModel().getValue("trgbusinessmodel") != null) {
                    this.queryAccountByBizModel();
                }
                break;
            case TRGBUSINESSMODEL:
                newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                this.trgBusModelProChange(newValue);
                this.setEnable();
                if (this.getModel().getValue("srcbusinessmodel") != null) {
                    this.queryAccountByBizModel();
                }
                break;
            default:
        }
    }

    /**
     * Deletes dimension rows in which both the source and target numbers are empty. It then makes
     * each row's member picker editable only on a side that has a dimension. For example, rows
     * A/A, empty/empty and B/empty become A/A with both sides editable and B/empty with the target
     * side locked.
     */
    private void setEnable() {
        DynamicObjectCollection dy1 = this.getModel().getEntryEntity("entryentity");
        int i = 0;
        List<Integer> st = new ArrayList<>(16);
        int k = 0;
        for (DynamicObject dd : dy1) {
            if (StringUtils.isEmpty(dd.getString("trgdimnumber")) && StringUtils.isEmpty(dd.getString("srcdimnumber"))) {
                st.add(i);
                k++;
            }
            i++;
        }
        int[] y = new int[st.size()];
        for (int c = 0; c < st.size(); c++) {
            y[c] = st.get(c);
        }
        // Row indexes were collected in ascending order before any deletion, so every index points
        // to its original row.
        this.getModel().deleteEntryRows("entryentity", y);
        this.getView().updateView("entryentity");
        DynamicObjectCollection dy2 = this.getModel().getEntryEntity("entryentity");
        for (int j = 0; j < dy2.size(); j++) {
            if (StringUtils.isEmpty(dy2.get(j).getString("srcdimnumber"))) {
                this.getView().setEnable(Boolean.FALSE, j, "srcdimmemshow");
            } else {
                this.getView().setEnable(Boolean.TRUE, j, "srcdimmemshow");
            }
            if (StringUtils.isEmpty(dy2.get(j).getString("trgdimnumber"))) {
                this.getView().setEnable(Boolean.FALSE, j, "trgdimmemshow");
            } else {
                this.getView().setEnable(Boolean.TRUE, j, "trgdimmemshow");
            }
        }
    }

    /**
     * Throws when the business model has no data sets. The change handlers call this after
     * clearing that side's accounts, so the clearing already happened when the exception stops the
     * rebuild.
     */
    private void haveDataSet(Long busmodelid) {
        List<Long> dataSetIds = this.instance.queryDataSetIds(busmodelid);
        if (dataSetIds == null || dataSetIds.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("此业务模型下无关联的数据集，请先在此业务模型下添加数据集",
                    "EbDataUploadSchemeEditPlugin_17", "epm-eb-formplugin"));
        }

    }

    /**
     * 源业务模型变更
     *
     * @param newValue
     */
    private void srcBusModelProChange(DynamicObject newValue) {
        // A null business model, meaning the field was cleared, changes nothing, and the existing
        // rows remain.
        if (newValue != null) {
            // Source accounts are cleared because they were chosen from the previous business
            // model's data sets.
            DynamicObjectCollection accountEntrys = this.getModel().getEntryEntity("accountentryentity");
            if (accountEntrys != null && accountEntrys.size() > 0) {
                for (DynamicObject dy : accountEntrys) {
                    dy.set("srcaccount", null);
                }
            }
            String srcbusmodelname = newValue.getString("name");
            Long srcbusmodelId = newValue.getLong("id");
            DynamicObject trg = (DynamicObject) this.getModel().getValue("trgbusinessmodel");
            this.haveDataSet(srcbusmodelId);
            // 业务模型变更后，之前维度映射表中的方案全部清除，建模初始化成新的业务模型下对应的维度行
            DynamicObjectCollection dyList = this.getModel().getEntryEntity("entryentity");
            Long.valueOf(this.getPageCache().get("model"));
            // Source and target are compared by name, not by id. On a match the source side of
            // every row and the source field are cleared, and the method returns before any
            // dimension caches are touched.
            if (trg != null) {
                String trgbusmodelname = trg.getString("name");
                if (trgbusmodelname.equals(srcbusmodelname)) {
                    for (DynamicObject dy : dyList) {
                        dy.set("srcdimview", null);
                        dy.set("srcdimnumber", null);
                        dy.set("srcdimtext", null);
                        dy.set("srcdimmemshow", null);
                        dy.set("srcdimmembertype", null);
                    }
                    this.getModel().setValue("srcbusinessmodel", null);
                    this.getView().updateView("entryentity");
                    this.getView().showTipNotification(ResManager.loadKDString("【目标业务模型】的值不能与【源业务模型】的值相同",
                            "EbDataUploadSchemeEditPlugin_18", "epm-eb-formplugin"));
                    return;
                } else {
                    // Sets the scheme name to "source-target", for example "Plan-Actual" for
                    // models named "Plan" and "Actual".
                    this.getView().getModel().setValue("name", srcbusmodelname + "-" + trgbusmodelname);
                }
            }
            // Loads the business model's dimensions, their rows and their view ids, and caches the
            // new business model id for the save-time existence checks.
            Set<Long> srcDims = this.instance.queryDimIdByBizModelId(srcbusmodelId);
            Map<Long, DynamicObject> dimMap = getDimMap(srcDims);
            Map<Long, Long> viewIds = instance.getViewIds(srcbusmodelId, srcDims);
            this.getPageCache().put("srcbusmodelid", srcbusmodelId.toString());
            List<Long> srcDimsCache = new ArrayList<>(16);
            // 组织、预算期间、度量、科目维度不参与维度映射
            for (Long srcDim : srcDims) {
                DynamicObject query = dimMap.get(srcDim);
                if (query != null) {
                    String number = query.getString("number");
                    if (!SysDimensionEnum.Entity.getNumber().equals(number) && !SysDimensionEnum.BudgetPeriod.getNumber().equals(number)
                            && !SysDimensionEnum.Metric.getNumber().equals(number) && !SysDimensionEnum.Account.getNumber().equals(number)) {
                        srcDimsCache.add(srcDim);
                    }
                }
            }
            // The cache holds only the ids that pass the filter above, so checkDimIsExist compares
            // the mapped dimensions only.
            this.getPageCache().put("srcDimsCache", SerializationUtils.serializeToBase64(srcDimsCache));
            // ****************变更普通行*****************
            if (this.getModel().getEntryEntity("entryentity").size() != 0 && trg != null) {// 目标模型为空不赋值
                // Empties the source side of every row and collects the target dimension numbers.
                // The merge below uses those numbers to decide whether a source dimension joins an
                // existing row or gets a new one.
                List<String> numList = new ArrayList<>(16);
                for (DynamicObject dy : dyList) {
                    dy.set("srcdimview", null);
                    dy.set("srcdimnumber", null);
                    dy.set("srcdimtext", null);
                    dy.set("srcdimmemshow", null);
                    dy.set("srcdimmembertype", null);
                    numList.add(dy.getString("trgdimnumber"));
                }
                //生成行
                this.getModel().beginInit();
                // For each source dimension, rows are scanned. If some row's target has the same
                // number, the source side of that row is filled and the scan stops. If no target
                // matches, a new source-only row is created on the first pass. For example,
                // targets [Scenario, Version] and sources Scenario and Currency fill row 0's
                // source and add a Currency row.
                for (Long srcDim : srcDimsCache) {
                    DynamicObject query = dimMap.get(srcDim);
                    if (query != null) {
                        String srcdimtitle = query.getString("name");
                        int i = 0;
                        for (; i < dyList.size(); i++) {
                            String trgdimnumber = dyList.get(i).getString("trgdimnumber");
                            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", i);
                            String srcdimnumber = query.getString("number");
                            if (numList.contains(srcdimnumber)) {
                                if (srcdimnumber.equals(trgdimnumber)) {
                                    // The target fields are written back with their own values.
                                    // The source number comes from the row's target number, which
                                    // equals this source number here.
                                    String trgdimnumber1 = entryRowEntity.getString("trgdimnumber");
                                    String trgdimtext = entryRowEntity.getString("trgdimtext");
                                    String trgdimview = entryRowEntity.getString("trgdimview");
                                    String trgdimmembertype = entryRowEntity.getString("trgdimmembertype");
                                    DynamicObject trgdimmemshow = (DynamicObject) entryRowEntity.get("trgdimmemshow");
                                    entryRowEntity.set("trgdimnumber", trgdimnumber);
                                    entryRowEntity.set("trgdimtext", trgdimtext);
                                    entryRowEntity.set("trgdimmemshow", trgdimmemshow);
                                    entryRowEntity.set("trgdimview", trgdimview);
                                    entryRowEntity.set("trgdimmembertype", trgdimmembertype);
                                    entryRowEntity.set("srcdimnumber", trgdimnumber1);
                                    entryRowEntity.set("srcdimmembertype", query.getString("membermodel"));
                                    entryRowEntity.set("srcdimtext", srcdimtitle);
                                    if (viewIds != null) {
                                        Long viewId = viewIds.get(srcDim);
                                        this.getModel().getEntryRowEntity("entryentity", i).set("srcdimview", viewId);
                                    }
                                    break;
                                }
                                continue;
                            }
                            int newEntryRow = this.getModel().createNewEntryRow("entryentity");
                            this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("srcdimtext", srcdimtitle);
                            this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("srcdimnumber", srcdimnumber);
                            this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("srcdimmembertype", query.getString("membermodel"));
                            if (viewIds != null) {
                                Long viewId = viewIds.get(srcDim);
                                this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("srcdimview", viewId);
                            }
                            break;
                        }
                    }
                }
                this.getModel().endInit();
                this.getView().updateView("entryentity");
                this.getView().updateView("accountentryentity");
            } else {
                this.setEntity(srcDimsCache, srcDims, srcbusmodelId, "srcdimmemnumber");
            }
        }
    }

    /**
     * Turns the id set into an array and queries those dimensions of the cached model. Returns a
     * map from id to a row with id, name, number and member model. Ids not found in the model are
     * missing from the map, and callers skip them.
     */
    private Map<Long, DynamicObject> getDimMap(Set<Long> dims) {
        Long[] dimensionIds = new Long[dims.size()];
        int dimIndex = 0;
        for (Long Dim : dims) {
            dimensionIds[dimIndex] = Dim;
            dimIndex++;
        }
        String selectFields = "id, name, number, membermodel";
        DynamicObjectCollection dimensionList = DimensionServiceHelper.queryDimensionByIds(Long.valueOf(this.getPageCache().get("model")),
                dimensionIds, selectFields);
        Map<Long, DynamicObject> dimensionMap = new HashMap<>(16);
        for (DynamicObject dy : dimensionList) {
            dimensionMap.put(dy.getLong("id"), dy);
        }
        return dimensionMap;
    }


    /**
     * 目标业务模型变更
     *
     * @param newValue
     */
    private void trgBusModelProChange(DynamicObject newValue) {
        // Mirrors srcBusModelProChange for the target side. A null business model does nothing.
        // Otherwise target accounts are cleared, data sets are required, the name is checked
        // against the source, the caches are refreshed and target dimensions are merged or
        // rebuilt.
        if (newValue != null) {
            DynamicObjectCollection accountEntrys = this.getModel().getEntryEntity("accountentryentity");
            if (accountEntrys != null && accountEntrys.size() > 0) {
                for (DynamicObject dy : accountEntrys) {
                    dy.set("trgaccount", null);
                }
            }
            String trgbusmodelname = newValue.getString("name");
            Long trgbusmodelid = newValue.getLong("id");
            DynamicObject src = (DynamicObject) this.getModel().getValue("srcbusinessmodel");
            // Throws before any row changes when the model has no data sets, but the target
            // accounts were already cleared just above.
            this.haveDataSet(trgbusmodelid);
            // 业务模型变更后，之前维度映射表中的方案全部清除，建模初始化成新的业务模型下对应的维度行
            DynamicObjectCollection dyList = this.getModel().getEntryEntity("entryentity");
            // On a name match the target side of every row and the target field are cleared, and
            // the caches are left as they were.
            if (src != null) {
                String srcbusmodelname = src.getString("name");
                if (srcbusmodelname.equals(trgbusmodelname)) {
                    for (DynamicObject entryRowEntity : dyList) {
                        entryRowEntity.set("trgdimview", null);
                        entryRowEntity.set("trgdimnumber", null);
                        entryRowEntity.set("trgdimtext", null);
                        entryRowEntity.set("trgdimmemshow", null);
                        entryRowEntity.set("trgdimmembertype", null);
                    }
                    this.getModel().setValue("trgbusinessmodel", null);
                    this.getView().updateView("entryentity");
                    this.getView().showTipNotification(ResManager.loadKDString("【目标业务模型】的值不能与【源业务模型】的值相同",
                            "EbDataUploadSchemeEditPlugin_18", "epm-eb-formplugin"));
                    return;
                } else {
                    this.getView().getModel().setValue("name", srcbusmodelname + "-" + trgbusmodelname);
                }
            }
            Set<Long> trgDims = this.instance.queryDimIdByBizModelId(trgbusmodelid);
            Map<Long, DynamicObject> dimMap = getDimMap(trgDims);
            Map<Long, Long> viewIds = instance.getViewIds(trgbusmodelid, trgDims);
            this.getPageCache().put("trgbusmodelid", String.valueOf(trgbusmodelid));
            // The full set of target dimension ids is also cached under "trgDims". No counterpart
            // is stored for the source side.
            this.getPageCache().put("trgDims", SerializationUtils.serializeToBase64(trgDims));
            List<Long> trgDimsCache = new ArrayList<>(16);
            for (Long trgDim : trgDims) {
                DynamicObject query = dimMap.get(trgDim);
                if (query != null) {
                    String number = query.getString("number");
                    if (!SysDimensionEnum.Entity.getNumber().equals(number)
                            && !SysDimensionEnum.BudgetPeriod.getNumber().equals(number)
                            && !SysDimensionEnum.Metric.getNumber().equals(number)
                            && !SysDimensionEnum.Account.getNumber().equals(number)) {
                        trgDimsCache.add(trgDim);
                    }
                }
            }
            this.getPageCache().put("trgDimsCache", SerializationUtils.serializeToBase64(trgDimsCache));
            // ****************变更普通行*****************
            if (this.getModel().getEntryEntity("entryentity").size() != 0 && src != null) {//源模型为空不赋值
                List<String> numList = new ArrayList<>(16);
                //设置行为空
                for (DynamicObject entryRowEntity : dyList) {
                    entryRowEntity.set("trgdimview", null);
                    entryRowEntity.set("trgdimnumber", null);
                    entryRowEntity.set("trgdimtext", null);
                    entryRowEntity.set("trgdimmemshow", null);
                    entryRowEntity.set("trgdimmembertype", null);
                    numList.add(entryRowEntity.getString("srcdimnumber"));
                }
                //生成行
                this.getModel().beginInit();
                // Each target dimension fills the target side of the row whose source has the same
                // number. If no source matches, a new target-only row is created on the first
                // pass, mirroring the source-side merge.
                for (Long trgDim : trgDimsCache) {
                    DynamicObject query = dimMap.get(trgDim);
                    if (query != null) {
                        String trgdimtitle = query.getString("name");
                        int i = 0;
                        for (; i < dyList.size(); i++) {
                            String srcdimnumber = dyList.get(i).getString("srcdimnumber");
                            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", i);
                            String trgdimnumber = query.getString("number");
                            if (numList.contains(trgdimnumber)) {
                                if (trgdimnumber.equals(srcdimnumber)) {
                                    String srcdimnumber1 = entryRowEntity.getString("srcdimnumber");
                                    String srcdimtext = entryRowEntity.getString("srcdimtext");
                                    String srcdimview = entryRowEntity.getString("srcdimview");
                                    DynamicObject srcdimmemshow = (DynamicObject) entryRowEntity.get("srcdimmemshow");
                                    String srcdimmembertype = entryRowEntity.getString("srcdimmembertype");
                                    entryRowEntity.set("srcdimnumber", srcdimnumber1);
                                    entryRowEntity.set("srcdimtext", srcdimtext);
                                    entryRowEntity.set("srcdimview", srcdimview);
                                    entryRowEntity.set("srcdimmemshow", srcdimmemshow);
                                    entryRowEntity.set("srcdimmembertype", srcdimmembertype);
                                    entryRowEntity.set("trgdimtext", trgdimtitle);
                                    entryRowEntity.set("trgdimnumber", trgdimnumber);
                                    entryRowEntity.set("trgdimmembertype", query.getString("membermodel"));
                                    if (viewIds != null) {
                                        Long viewId = viewIds.get(trgDim);
                                        this.getModel().getEntryRowEntity("entryentity", i).set("trgdimview", viewId);
                                    }
                                    break;
                                }
                                continue;
                            }
                            int newEntryRow = this.getModel().createNewEntryRow("entryentity");
                            this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("trgdimtext", trgdimtitle);
                            this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("trgdimnumber", trgdimnumber);
                            this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("trgdimmembertype", query.getString("membermodel"));
                            if (viewIds != null) {
                                Long viewId = viewIds.get(trgDim);
                                this.getModel().getEntryRowEntity("entryentity", newEntryRow).set("trgdimview", viewId);
                            }
                            break;
                        }
                    }
                }
                this.getModel().endInit();
                this.getView().updateView("entryentity");
                this.getView().updateView("accountentryentity");
            } else {
                this.setEntity(trgDimsCache, trgDims, trgbusmodelid, "trgdimmemnumber");
            }
        }
    }


    /**
     * Returns the ids of the eb_dataset records that belong to the business model, or an empty
     * list when the id is null or 0. The list is never null. haveDataSet uses the helper's own
     * query rather than this one.
     */
    public List<Long> queryDataSetIds(Long bizModelId) {
        List<Long> datasetIds = new LinkedList<>();
        if (bizModelId == null || bizModelId == 0) {
            return datasetIds;
        } else {
            QFilter filter = new QFilter("businessmodel", "=", bizModelId);
            DynamicObjectCollection dcs = QueryServiceHelper.query("eb_dataset", "id", new QFilter[]{filter});
            if (dcs != null && dcs.size() > 0) {
                for (DynamicObject dc : dcs) {
                    datasetIds.add(dc.getLong("id"));
                }
            }
            return datasetIds;
        }
    }

    /**
     * Returns the account member tree rows (id, name, number, parent) of the business model's data
     * sets, or null when it has no data sets.
     */
    private DynamicObjectCollection queryDataSetAccount(Long bizModelId) {
        List<Long> accounts = queryDataSetIds(bizModelId);
        if (accounts == null || accounts.size() == 0)
            return null;
        List<QFilter> qFilterList = new ArrayList<>(16);
        QFilter filter = new QFilter("dataset", "in", accounts);
        qFilterList.add(filter);
        return QueryServiceHelper.query("epm_accountmembertree", "id,name,number,parent", qFilterList.toArray(new QFilter[0]));
    }

    /**
     * Returns true only when both business models are chosen. Otherwise it shows a tip that names
     * which one is missing.
     */
    private boolean isAlreadySeleBizModel() {
        boolean isSelect = true;
        Object bizModel1 = this.getModel().getValue("srcbusinessmodel");
        Object bizModel2 = this.getModel().getValue("trgbusinessmodel");
        if (bizModel1 == null && bizModel2 == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择源业务模型和目标业务模型", "EbDataUploadSchemeEditPlugin_19", "epm-eb-formplugin"));
            isSelect = false;
        } else if (bizModel1 == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择源业务模型", "EbDataUploadSchemeEditPlugin_20", "epm-eb-formplugin"));
            isSelect = false;
        } else if (bizModel2 == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择目标业务模型", "EbDataUploadSchemeEditPlugin_21", "epm-eb-formplugin"));
            isSelect = false;
        } else {
            return isSelect;
        }
        return isSelect;
    }

    /**
     * Opens an account member F7 limited to the business model's data sets. If the model is not
     * set or has no data sets it returns without changing anything, and only the default picker
     * applies.
     */
    private void setF7FilterOfAccount(BeforeF7SelectEvent f7, String bizModelFlag) {
        DynamicObject dc = (DynamicObject) this.getModel().getValue(bizModelFlag);
        if (dc == null)
            return;
        List<Long> accounts = queryDataSetIds(dc.getLong("id"));
        if (accounts == null || accounts.size() == 0)
            return;
        Long modelId = this.getModelId();
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, SysDimensionEnum.Account.getNumber()), ListSelectedRow.class.getName());
        // 限定为所选业务模型下的数据集
        f7Param.setBusModelId(dc.getLong("id"));
        f7Param.setDatasetIds(accounts);
        // Decides source versus target from the picker's property name.
        String key = f7.getProperty().getName();
        // 源科目可选非叶节点，目标科目只能选叶节点
        if (!"srcaccount".equals(key) && "trgaccount".equals(key)) {
            f7Param.setOnlySelLeaf(true);
        }
        NewF7Utils.openF7(f7, f7Param);
    }

    @Override
    public Long getModelId() {
        return ((DynamicObject) this.getModel().getValue("model")).getLong("id");
    }

    @Override
    public String getCurrentDimNumber(String controlKey) {
        EntryGrid control = this.getControl("entryentity");
        int[] selectRows = control.getSelectRows();
        switch (controlKey) {
            case "srcaccount":
            case "trgaccount":
                return "Account";
            case "startdate":
            case "enddate":
                return "BudgetPeriod";
            case "srcdimmemshow":
                int index = selectRows[0];
                return this.getModel().getEntryRowEntity("entryentity", index).getString("srcdimnumber");
            case "trgdimmemshow":
                index = selectRows[0];
                return this.getModel().getEntryRowEntity("entryentity", index).getString("trgdimnumber");
            default:
        }
        return null;
    }

    /**
     * Adds one account row with status "0". Its start period is the first cached leaf budget
     * period, which has the smallest number because the cache was queried in ascending number
     * order.
     */
    private void newAddAccountRow() {
        this.getModel().beginInit();
        int newEntryRow = this.getModel().createNewEntryRow(this.ACCOUNT_ENTITY);
        this.getModel().getEntryRowEntity(this.ACCOUNT_ENTITY, newEntryRow).set("entrystatus", "0");
        String bpDyCache = this.getPageCache().get("bpDyCache");
        if (bpDyCache != null) {
            List<DynamicObject> bp = (List<DynamicObject>) SerializationUtils.deSerializeFromBase64(bpDyCache);
            this.getModel().setValue("startdate", bp.get(0).getString("id"), newEntryRow);
        }
        this.getModel().endInit();
        this.getView().updateView(this.ACCOUNT_ENTITY);
    }

    /**
     * Validates the account grid and returns false on the first problem found. Some problems are
     * shown as a tip right away; others are kept in msg and shown at the end. A single row gets
     * only field checks. Two or more rows are also compared pairwise, for period overlap between
     * rows with the same status whose source accounts match, or whose target accounts match.
     */
    private boolean checkAccount() {
        boolean isRignt = true;
        // Maps account number to parent for the accounts of both business models. It is used to
        // treat a parent and its direct child as the same source account.
        Map accountNumberMap = queryAccountDataByBizModel();
        int count = this.getModel().getEntryRowCount("accountentryentity");
        String bPeriodMapCache = this.getPageCache().get("bPeriodMapCache");
        // Maps a budget period number to its position in the ascending list of leaf periods, so
        // periods are compared by position. For example, ["A","B","C"] gives A=0, B=1, C=2, and a
        // start C with an end A is rejected because 2 > 0.
        Map<String, Integer> bpMap = (Map<String, Integer>) SerializationUtils.deSerializeFromBase64(bPeriodMapCache);
        String msg = "";
        // Any count other than 1 takes the pairwise path. An empty grid never gets here, because
        // beforeItemClick rejects it first.
        if (count != 1) {
            for (int i = 0; i < count - 1; i++) {
                DynamicObject IsrcAccount = (DynamicObject) this.getModel().getEntryRowEntity("accountentryentity", i).get("srcaccount");
                DynamicObject ItrgAccount = (DynamicObject) this.getModel().getEntryRowEntity("accountentryentity", i).get("trgaccount");
                String IsrcStatus = this.getModel().getEntryRowEntity("accountentryentity", i).getString("entrystatus");
                DynamicObject srcStartdate = (DynamicObject) this.getModel().getEntryRowEntity("accountentryentity", i).get("startdate");
                // Required fields of row i are checked first, and each failure stops with its tip.
                if (IsrcAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("源科目不能为空",
                            "EbDataUploadSchemeEditPlugin_22", "epm-eb-formplugin"));
                    isRignt = false;
                    break;
                }
                if (ItrgAccount == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("目标科目不能为空",
                            "EbDataUploadSchemeEditPlugin_23", "epm-eb-formplugin"));
                    isRignt = false;
                    break;
                }
                if (srcStartdate == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("生效起始时间不能为空",
                            "EbDataUploadSchemeEditPlugin_26", "epm-eb-formplugin"));
                    isRignt = false;
                    break;
                }
                if (IsrcStatus == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("使用状态不能为空",
                            "EbDataUploadSchemeEditPlugin_26", "epm-eb-formplugin"));
                    isRignt = false;
                    break;
                }

                String IsrcAccountValue = IsrcAccount.getString("number");
                String ItrgAccountValue = ItrgAccount.getString("number");
                String IsrcStartData = null;
                DynamicObject IsrcStartDataDy = (DynamicObject) this.getModel().getEntryRowEntity("accountentryentity", i).get("startdate");
                DynamicObject obEndDate = (DynamicObject) this.getModel().getEntryRowEntity("accountentryentity", i).get("enddate");
                String ItrgEndDate = null;
                if (IsrcStartDataDy != null) {
                    IsrcStartData = IsrcStartDataDy.getString("number");
                }
                if (obEndDate != null) {
                    ItrgEndDate = obEndDate.getString("number");
                }
                Integer srcStartDate = bpMap.get(IsrcStartData);
                Integer srcEndDate = null;
                if (ItrgEndDate != null) {
                    srcEndDate = bpMap.get(ItrgEndDate);
                }

                // A reversed period range clears the result but does not stop the loop at once.
                // The check on isRignt further down breaks the outer loop.
                if (srcStartDate != null && srcEndDate != null && (srcStartDate.intValue() > srcEndDate.intValue())) {
                    this.getView().showTipNotification(ResManager.loadKDString("生效结束期间不得小于生效起始期间", "EbDataUploadSchemeEditPlugin_25", "epm-eb-formplugin"));
                    isRignt = false;
                }
                boolean boolea1 = StringUtils.isEmpty(IsrcAccountValue);
                boolean loolea2 = StringUtils.isEmpty(ItrgAccountValue);
                // msg is set only by a conflict found in the inner loop, which breaks only that
                // loop. The next outer pass stops here once msg holds a message.
                if (!StringUtils.isEmpty(msg)) {
                    break;
                }
                if (boolea1 && !loolea2) {
                    this.getView().showTipNotification(ResManager.loadKDString("源科目不能为空", "EbDataUploadSchemeEditPlugin_22", "epm-eb-formplugin"));
                    isRignt = false;
                    break;
                }
                if (!boolea1 && loolea2) {
                    this.getView().showTipNotification(ResManager.loadKDString("目标科目不能为空", "EbDataUploadSchemeEditPlugin_23", "epm-eb-formplugin"));
                    isRignt = false;
                    break;
                }
                if (!isRignt) {
                    break;
                }
                // Row i is compared with each later row j. Row j's own required fields and its
                // period order are checked the same way.
                for (int j = i + 1; j < count; j++) {
                    DynamicObject JsrcAccount = (DynamicObject) this.getModel().getEntryRowEntity("accountentryentity", j).get("srcaccount");
                    DynamicObject JtrgAccount = (DynamicObject) this.getModel().getEntryRowEntity("accountentryentity", j).get("trgaccount");
                    String JsrcStatus = this.getModel().getEntryRowEntity("accountentryentity", j).getString("entrystatus");
                    DynamicObject trgDateObject = (DynamicObject) this.getModel().getEntryRowEntity("accountentryentity", j).get("startdate");
                    String JsrcAccountValue = (JsrcAccount == null) ? null : JsrcAccount.getString("number");
                    String JtrgAccountValue = (JtrgAccount == null) ? null : JtrgAccount.getString("number");
                    if (JsrcAccountValue == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("源科目不能为空", "EbDataUploadSchemeEditPlugin_22", "epm-eb-formplugin"));
                        isRignt = false;
                        break;
                    }
                    if (JtrgAccountValue == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("目标科目不能为空", "EbDataUploadSchemeEditPlugin_23", "epm-eb-formplugin"));
                        isRignt = false;
                        break;
                    }
                    if (trgDateObject == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("生效起始时间不能为空", "EbDataUploadSchemeEditPlugin_26", "epm-eb-formplugin"));
                        isRignt = false;
                        break;
                    }
                    String JsrcStartData = null;
                    DynamicObject JsrcStartDataDy = (DynamicObject) this.getModel().getEntryRowEntity("accountentryentity", j).get("startdate");
                    String JtrgEndDate = null;
                    JsrcStartData = (JsrcStartDataDy == null) ? null : JsrcStartDataDy.getString("number");
                    if (trgDateObject == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("生效起始时间不能为空", "EbDataUploadSchemeEditPlugin_26", "epm-eb-formplugin"));
                        isRignt = false;
                        break;
                    }
                    if (JsrcStartData == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("生效起始时间不能为空", "EbDataUploadSchemeEditPlugin_26", "epm-eb-formplugin"));
                        isRignt = false;
                        break;
                    }
                    DynamicObject tdb = (DynamicObject) this.getModel().getEntryRowEntity("accountentryentity", j).get("enddate");
                    if (tdb != null) {
                        JtrgEndDate = tdb.getString("number");
                    }
                    Integer JstartDate = bpMap.get(JsrcStartData);
                    Integer JEndDate = null;
                    if (JtrgEndDate != null) {
                        JEndDate = bpMap.get(JtrgEndDate);
                    }
                    if (JstartDate != null && JEndDate != null && (JstartDate.intValue() > JEndDate.intValue())) {
                        this.getView().showTipNotification(ResManager.loadKDString("生效结束期间不得小于生效起始期间", "EbDataUploadSchemeEditPlugin_25", "epm-eb-formplugin"));
                        isRignt = false;
                    }

                    // A pair counts as a source conflict when the statuses are equal and the
                    // source accounts are equal, or when one source account's id is the parent
                    // value of the other.
                    boolean boo2 = IsrcStatus.equals(JsrcStatus);
                    boolean boo4 = IsrcAccountValue.equals(JsrcAccountValue);
                    boolean boo5 = ItrgAccountValue.equals(JtrgAccountValue);
                    boolean boo6 = accountNumberMap.get(IsrcAccountValue).equals(JsrcAccount.getString("id")) || IsrcAccount.getString("id").equals(accountNumberMap.get(JsrcAccountValue));
                    if (IsrcStartData == null) {
                        msg = ResManager.loadKDString("请选择生效启始时间", "EbDataUploadSchemeEditPlugin_27", "epm-eb-formplugin");
                        isRignt = false;
                        break;
                    }
                    // Overlap rules, using positions from bpMap: both ranges open-ended always
                    // overlap. One open end overlaps when the other range ends at or after its
                    // start. Two bounded ranges overlap when either end falls inside the other
                    // range. For example, i=[0,3] and j=[2,5] overlap because 3 lies in [2,5],
                    // while i=[0,1] and j=[2,5] do not.
                    if (boo2 && (boo4 || boo6)) {
                        String msginfo = ResManager.loadKDString("同一使用状态下，同一树级源科目生效期间不能存在交叉", "EbDataUploadSchemeEditPlugin_28", "epm-eb-formplugin");
                        if (srcEndDate == null && JEndDate == null) {
                            msg = msginfo;
                            isRignt = false;
                            break;
                        }
                        if (srcEndDate != null && JEndDate == null && srcEndDate.intValue() >= JstartDate.intValue()) {
                            msg = msginfo;
                            isRignt = false;
                            break;
                        }
                        if (JEndDate != null && srcEndDate == null && JEndDate.intValue() >= srcStartDate.intValue()) {
                            msg = msginfo;
                            isRignt = false;
                            break;
                        }
                        if (JEndDate != null && srcEndDate != null && JEndDate.intValue() <= srcEndDate.intValue() && JEndDate.intValue() >= srcStartDate.intValue()) {
                            msg = msginfo;
                            isRignt = false;
                            break;
                        }
                        if (JEndDate != null && srcEndDate != null && srcEndDate.intValue() <= JEndDate.intValue() && srcEndDate.intValue() >= JstartDate.intValue()) {
                            msg = msginfo;
                            isRignt = false;
                            break;
                        }
                        // When a matching source pair shows no overlap, the target check is
                        // skipped for that pair.
                        continue;
                    }
                    // The same overlap rules apply to pairs with equal status and the same target
                    // account number, with their own message.
                    if (boo2 && boo5) {
                        String s = ResManager.loadKDString("同一使用状态下，相同目标科目生效期间不能存在交叉", "EbDataUploadSchemeEditPlugin_29", "epm-eb-formplugin");
                        if (srcEndDate == null && JEndDate == null) {
                            msg = s;
                            isRignt = false;
                            break;
                        }
                        if (srcEndDate != null && JEndDate == null && srcEndDate.intValue() >= JstartDate.intValue()) {
                            msg = s;
                            isRignt = false;
                            break;
                        }
                        if (JEndDate != null && srcEndDate == null && JEndDate.intValue() >= srcStartDate.intValue()) {
                            msg = s;
                            isRignt = false;
                            break;
                        }
                        if (JEndDate != null && srcEndDate != null && JEndDate.intValue() <= srcEndDate.intValue() && JEndDate.intValue() >= srcStartDate.intValue()) {
                            msg = s;
                            isRignt = false;
                            break;
                        }
                        if (JEndDate != null && srcEndDate != null && srcEndDate.intValue() <= JEndDate.intValue() && srcEndDate.intValue() >= JstartDate.intValue()) {
                            msg = s;
                            isRignt = false;
                            break;
                        }
                    }
                }
            }
        } else {
            // Single row: every failing check overwrites msg, so only the last failure is shown,
            // while any failure makes the result false.
            DynamicObject IsrcAccount = (DynamicObject) this.getModel().getEntryRowEntity("accountentryentity", 0).get("srcaccount");
            DynamicObject ItrgAccount = (DynamicObject) this.getModel().getEntryRowEntity("accountentryentity", 0).get("trgaccount");
            String IsrcStartData = null;
            DynamicObject IsrcStartDataDy = (DynamicObject) this.getModel().getEntryRowEntity("accountentryentity", 0).get("startdate");
            DynamicObject obEndDate = (DynamicObject) this.getModel().getEntryRowEntity("accountentryentity", 0).get("enddate");
            String ItrgEndDate = null;
            if (IsrcAccount == null) {
                msg = ResManager.loadKDString("源科目不能为空", "EbDataUploadSchemeEditPlugin_22", "epm-eb-formplugin");
                isRignt = false;
            }
            if (ItrgAccount == null) {
                msg = ResManager.loadKDString("目标科目不能为空", "EbDataUploadSchemeEditPlugin_23", "epm-eb-formplugin");
                isRignt = false;
            }
            if (IsrcStartDataDy == null) {
                msg = ResManager.loadKDString("生效起始期间不能为空", "EbDataUploadSchemeEditPlugin_24", "epm-eb-formplugin");
                isRignt = false;
            }
            if (IsrcStartDataDy != null) {
                IsrcStartData = IsrcStartDataDy.getString("number");
            }
            if (obEndDate != null) {
                ItrgEndDate = obEndDate.getString("number");
            }
            Integer srcStartDate = bpMap.get(IsrcStartData);
            Integer srcEndDate = null;
            if (ItrgEndDate != null) {
                srcEndDate = bpMap.get(ItrgEndDate);
            }
            if (srcStartDate != null && srcEndDate != null && srcStartDate.intValue() > srcEndDate.intValue()) {
                msg = ResManager.loadKDString("生效结束期间不得小于生效起始期间", "EbDataUploadSchemeEditPlugin_25", "epm-eb-formplugin");
                isRignt = false;
            }
        }
        if (!StringUtils.isEmpty(msg)) {
            this.getView().showTipNotification(msg);
        }
        return isRignt;
    }

    /**
     * Finds the model's BudgetPeriod dimension and queries its leaf members in ascending number
     * order. It caches them four ways: the rows (default start of a new row), the numbers (passed
     * to import), number to position (period order in checkAccount) and number to row (id lookup
     * in accountShow). If the dimension is not found, no cache is written.
     */
    private void queryBperiodOrderByNumber() {
        Map<String, Integer> map = new HashMap<>(16);
        Map<String, DynamicObject> bpMap = new HashMap<>(16);
        QFilter q1 = new QFilter("number", "=", "BudgetPeriod");
        QFilter q2 = new QFilter("model", "=", this.getModelId());
        DynamicObjectCollection query = QueryServiceHelper.query("epm_dimension", "id, number, name, model", new QFilter[]{q1.and(q2)});
        if (query != null && query.size() > 0) {
            Long id = query.get(0).getLong("id");
            QFilter qf1 = new QFilter("dimension", "=", id);
            QFilter qf2 = new QFilter("isleaf", "=", "1");
            DynamicObjectCollection epm_bperiodmembertree = QueryServiceHelper.query("epm_bperiodmembertree",
                    "number, id, name", new QFilter[]{qf1.and(qf2)}, "number asc");
            List<String> bpCache = new ArrayList<>(16);
            List<DynamicObject> bpDyCache = new ArrayList<>(16);
            if (epm_bperiodmembertree != null && epm_bperiodmembertree.size() > 0) {
                for (int i = 0; i < epm_bperiodmembertree.size(); i++) {
                    map.put(epm_bperiodmembertree.get(i).getString("number"), i);
                    bpCache.add(epm_bperiodmembertree.get(i).getString("number"));
                    bpDyCache.add(epm_bperiodmembertree.get(i));
                    bpMap.put(epm_bperiodmembertree.get(i).getString("number"), epm_bperiodmembertree.get(i));
                }
            }
            this.getPageCache().put("bpDyCache", SerializationUtils.serializeToBase64(bpDyCache));
            this.getPageCache().put("BudgetPeriodCache", SerializationUtils.serializeToBase64(bpCache));
            this.getPageCache().put("bPeriodMapCache", SerializationUtils.serializeToBase64(map));
            this.getPageCache().put("bPMapCache", SerializationUtils.serializeToBase64(bpMap));
        }
    }

    /**
     * Builds the number-to-parent map of both business models' accounts and rewrites both account
     * list caches. Both business model fields must be set. If the same number exists in both
     * models, the target entry overwrites the source entry.
     */
    private Map queryAccountDataByBizModel() {
        Map accountNumberMap = new HashMap<>(16);
        DynamicObject srcdc = (DynamicObject) this.getModel().getValue(SRCBUSINESSMODEL);
        Long srcBusinessModelId = Long.parseLong(srcdc.getString("id"));
        DynamicObject trgdc = (DynamicObject) this.getModel().getValue(TRGBUSINESSMODEL);
        Long trgBusinessModelId = Long.parseLong(trgdc.getString("id"));
        List<String> sourceAccountList = new ArrayList<>(10);
        List<String> targetAccountList = new ArrayList<>(10);
        DynamicObjectCollection srcBusiMods = queryDataSetAccount(srcBusinessModelId);
        DynamicObjectCollection trgBusiMods = queryDataSetAccount(trgBusinessModelId);
        for (DynamicObject dynamicObject : srcBusiMods) {
            accountNumberMap.put(dynamicObject.getString("number"), dynamicObject.getString("parent"));
            sourceAccountList.add(dynamicObject.getString("number"));
        }
        for (DynamicObject trgObject : trgBusiMods) {
            accountNumberMap.put(trgObject.getString("number"), trgObject.getString("parent"));
            targetAccountList.add(trgObject.getString("number"));
        }
        this.getPageCache().put("sourceAccountList", SerializationUtils.toJsonString(sourceAccountList));
        this.getPageCache().put("targetAccountList", SerializationUtils.toJsonString(targetAccountList));
        return accountNumberMap;
    }

    /**
     * Rebuilds both account number lists and the number-to-id map for whichever business models
     * are set. An unset side leaves its list empty. A number present in both models keeps the
     * target's id.
     */
    private void queryAccountByBizModel() {
        List<String> sourceAccountList = new ArrayList<>(10);
        List<String> targetAccountList = new ArrayList<>(10);
        Map map = new HashMap<>(16);
        DynamicObject srcdc = (DynamicObject) this.getModel().getValue(SRCBUSINESSMODEL);
        if (srcdc != null) {
            Long srcBusinessModelId = Long.parseLong(srcdc.getString("id"));
            DynamicObjectCollection srcBusiMods = queryDataSetAccount(srcBusinessModelId);
            for (DynamicObject dynamicObject : srcBusiMods) {
                sourceAccountList.add(dynamicObject.getString("number"));
                map.put(dynamicObject.getString("number"), dynamicObject.getString("id"));
            }
        }
        DynamicObject trgdc = (DynamicObject) this.getModel().getValue(TRGBUSINESSMODEL);
        if (trgdc != null) {
            Long trgBusinessModelId = Long.parseLong(trgdc.getString("id"));
            DynamicObjectCollection trgBusiMods = queryDataSetAccount(trgBusinessModelId);
            for (DynamicObject trgObject : trgBusiMods) {
                targetAccountList.add(trgObject.getString("number"));
                map.put(trgObject.getString("number"), trgObject.getString("id"));
            }
        }
        this.getPageCache().put("sourceAccountList", SerializationUtils.toJsonString(sourceAccountList));
        this.getPageCache().put("targetAccountList", SerializationUtils.toJsonString(targetAccountList));
        this.getPageCache().put(NUMBER_ID_CACHE, SerializationUtils.toJsonString(map));
    }

    /**
     * Deletes the selected account rows and shows a success tip. With no selection it only asks
     * the user to pick rows. The caller refreshes the grid afterwards.
     */
    private void deleteEntryRow() {
        EntryGrid eg = this.getControl(ACCOUNT_ENTITY);
        int[] rows = eg.getSelectRows();
        List<Integer> allowDel = new ArrayList<>(16);
        if (rows.length > 0) {
            for (int row : rows) {
                allowDel.add(row);
            }
            int[] dels = new int[allowDel.size()];
            int i = 0;
            for (Integer integer : allowDel) {
                dels[i] = integer;
                i++;
            }
            this.getModel().deleteEntryRows(this.ACCOUNT_ENTITY, dels);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "EbDataUploadSchemeEditPlugin_30", "epm-eb-formplugin"));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择操作的数据行。", "EbDataUploadSchemeEditPlugin_31", "epm-eb-formplugin"));
        }
    }
}
