/*
 * Edits and saves a difference-analysis scheme, running the inherited difference-analysis form in
 * scheme-editing mode. On creation it takes the model from the page cache or the user's selection.
 * It then either opens an existing scheme with its number, model and dataset locked, or prepares a
 * new one from a default object with a single data column. Saving checks the number, name and
 * share status, copies the form's column rows and page-cache settings into an eb_diffanalyzescheme
 * record, rejects a number already used in the model, and then rebuilds the spread. Page-cache
 * flags link the handlers: "isNew" makes closing ask for confirmation, "changeModel" makes closing
 * return the model ID to the parent, and "scheme_config_cache_key" holds the serialized scheme,
 * which each save clears.
 */
package kd.epm.eb.formplugin.executeanalyse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.business.executeanalyse.ReportShareHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.DiffAnalyzePlugin;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.olap.enums.DataRowEnum;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;

public class DiffAnalyzeSchemePlugin extends DiffAnalyzePlugin {

    @Override
    public void afterCreateNewData(EventObject e) {

        handleFormShowParam();
        // The model ID cached on the page is used first; the user's model selection is read only
        // when the cache gives no valid ID.
        Long modelId = IDUtils.toLong(getCache("KEY_MODEL_ID"));
        if (IDUtils.isNull(modelId)) {
            modelId = UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model",false);
        }
        getView().setVisible(false, new String[]{"floatmenuap"});

        // Computed once and reused at the end of the method, where it decides whether to hide the
        // dataset field, even on the branch where no model was found.
        boolean newEbModel = NewEbAppUtil.isNewEbModel(modelId);
        if (IDUtils.isNull(modelId)) {
            this.getView().setVisible(false, new String[]{"maincontentpanel"});
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "DiffAnalyzePlugin_0", "epm-eb-formplugin", new Object[0]));
        } else {
            this.getModel().setValue("model", modelId);
            setCache("KEY_MODEL_ID", modelId.toString());
            Object analyzeScheme = this.getModel().getValue("analyzescheme");
            // A selected scheme means an existing one is being edited. Number, model and dataset
            // are locked just as saveCurScheme locks them after a first save, then the edit mode,
            // page panel, spread and header fields are filled in.
            if (analyzeScheme != null) {
                getView().setEnable(Boolean.valueOf(false), new String[]{"number"});
                getView().setEnable(Boolean.valueOf(false), new String[]{"model"});
                getView().setEnable(Boolean.valueOf(false), new String[]{"dataset"});
                onOffEditSchemeMode(true);
                refreshPageViewPanel();
                refreshSpread();
                initBaseData();
            } else {

                if (NewEbAppUtil.isNewEbApp(getView()) || newEbModel) {
                    // For new-style apps or models the dataset is not picked by the user: the
                    // first dataset of the model is taken, and a model with no datasets stops form
                    // creation with a business exception.
                    List<Dataset> allDatasets = DatasetServiceHelper.getAllDatasets(modelId);
                    if(allDatasets.size() == 0){
                        throw new KDBizException(ResManager.loadKDString("未查询到数据集信息","DiffAnalyzeSchemePlugin_0", "epm-eb-formplugin"));
                    }
                    getModel().setValue("dataset", allDatasets.get(0).getId());
                }

                setControlVisible(true);
                Object dataset = this.getModel().getValue("dataset");
                // Without a dataset there is no dimension pool to build, so the advanced-condition
                // panel stays hidden until propertyChanged sees a dataset chosen.
                if (dataset != null){
                    Set<String> schemeDims = displaySchemeConfig(this.getDefaultDynamic());
                    initSchemeDimpool(schemeDims);
                }else{
                    getView().setVisible(false, "advconap");
                }
                // isNew marks an unsaved new scheme. While it is present, beforeClosed cancels the
                // close and asks for confirmation; a successful save removes it.
                getPageCache().put("isNew", "true");
                this.setControlDraggable();
            }

            // The type field stays editable only for model admins or for users who pass the page
            // permission checked in checkSharePerm.
            if (!CentralAppBillService.getInstance().isModelAdmin(modelId) && !checkSharePerm()) {
                getView().setEnable(Boolean.valueOf(false), new String[]{"type"});
            }
            this.getView().setVisible(true, new String[]{"model"});
            this.getView().updateView();
        }

        getPageCache().put("isScheme", "true");

        if (NewEbAppUtil.isNewEbApp(getView()) || newEbModel) {
            getView().setVisible(false, "dataset");
        }
    }

    /**
     * Copies name, number, type, status and desc from the selected scheme reference into the form
     * fields; it does nothing when no scheme is selected.
     */
    private void initBaseData() {
        Object analyzeScheme = this.getModel().getValue("analyzescheme");
        if (analyzeScheme != null) {
            DynamicObject scheme = (DynamicObject) analyzeScheme;
            this.getModel().setValue("name", scheme.getString("name"));
            this.getModel().setValue("number", scheme.getString("number"));
            this.getModel().setValue("type", scheme.getString("type"));
            this.getModel().setValue("status", scheme.getBoolean("status"));
            this.getModel().setValue("desc", scheme.getString("desc"));
        }
    }

    /**
     * Accepts only a LinkedHashMap whose "data" entry holds topRow, bottomRow, leftCol and
     * rightCol, then refreshes metadata from the current scheme config. A missing key throws
     * inside the try and is reported by the catch below. Business exceptions with an error code
     * starting with "EB04" show their own message, other business exceptions show
     * ThrowableHelper.getMessage, and any other exception shows the full ThrowableHelper.toString
     * text.
     */
    @Override
    public void virtualModelCallBack(Object dataInfo) {
        try {
            if (!(dataInfo instanceof LinkedHashMap))
                return;

            LinkedHashMap<String, Integer> data = (LinkedHashMap<String, Integer>) (((LinkedHashMap) dataInfo).get("data"));
            OlapQuerySync.ViewArea dataArea = new OlapQuerySync.ViewArea(data.get("topRow").intValue(), data.get("bottomRow").intValue(),
                    data.get("leftCol").intValue(), data.get("rightCol").intValue());

            refreshMetas(getSchemeConfig());

        } catch (Exception ex) {
            if (ex instanceof KDBizException) {
                KDBizException bizEx = (KDBizException) ex;
                String errorCode = bizEx.getErrorCode().getCode();
                if(errorCode != null && errorCode.startsWith("EB04")){
                    getView().showErrorNotification(ex.getMessage());
                }else{
                    getView().showErrorNotification(ThrowableHelper.getMessage(ex));
                }
            } else {
                getView().showErrorNotification(ThrowableHelper.toString(ex));
            }
        }
    }

    /**
     * Always true on this form, which tells the inherited plugin it is editing a scheme rather
     * than showing a report.
     */
    @Override
    protected boolean isEditSchemeMode() {
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // The base handler runs first for every toolbar item; the branches below add the
        // scheme-specific save, view and exit behaviour.
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("btn_save".equals(itemKey)) {
            // A true result means the column layout is rejected, so only a tip is shown and
            // nothing is saved. needCheck set to true makes the save run the number, share and
            // name checks.
            boolean flag = validescheme();
            if (flag) {
                this.getView().showTipNotification(ResManager.loadKDString("组织、线索、预算期间不允许同时放在列维。", "DiffAnalyzePlugin_41", "epm-eb-formplugin"));
            } else {
                this.saveCurScheme(true);
            }
        } else if ("btn_view".equals(itemKey)) {
            this.viewDiffAnalyse();
        } else if ("btn_exit".equals(itemKey)) {

            // Exit closes the form here only when no dataset is chosen; with a dataset set, this
            // method adds nothing beyond the base handler.
            Object dataset = getValue("dataset", null);
            if (dataset == null) {
                this.getView().close();
            }

        }
    }

    /*
        组织、线索、预算期间不允许同时放在列维
     */
    @Override
    protected boolean validescheme() {
        // Returns true only when Entity, BudgetPeriod and AuditTrail all appear in the scheme
        // dimensions. Any two of them pass, for example a set holding only Entity and BudgetPeriod
        // returns false.
        Set<String> dms = getSchemeDims();
        if (dms.containsAll(Arrays.asList(
               SysDimensionEnum.Entity.getNumber(),
               SysDimensionEnum.BudgetPeriod.getNumber(),
               SysDimensionEnum.AuditTrail.getNumber()
       ))) {
          return true;
        }
        return false;
    }

    /**
     * Opens the analysis report for the saved scheme in a new main tab. It needs a saved scheme
     * whose status is enabled; otherwise a tip is shown and nothing opens.
     */
    private void viewDiffAnalyse() {
        Object analyzeScheme = this.getModel().getValue("analyzescheme");
        if (analyzeScheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先保存方案", "DiffAnalyzeSchemePlugin_1", "epm-eb-formplugin", new Object[0]));
        } else {
            boolean status = ((DynamicObject) analyzeScheme).getBoolean("status");
            if (!status) {
                this.getView().showTipNotification(ResManager.loadKDString("仅能查看启用方案下的报表", "DiffAnalyzeSchemePlugin_1", "epm-eb-formplugin", new Object[0]));
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                String formId = "eb_diffanalysis";
                // New-style apps or models open a separate form: "eb_diffanalysis" becomes
                // "eb_diffanalysis_nbg", and the newEbForm parameter is passed with it.
                if (NewEbAppUtil.isNewEbApp(getView()) || NewEbAppUtil.isNewEbModel(getModelId())) {
                    formShowParameter.setCustomParam("newEbForm", "true");
                    formId += "_nbg";
                }
                addSpecialParam(formShowParameter);
                formShowParameter.setFormId(formId);
                // The scheme id, model id and dataset id go to the report as strings; the close
                // callback is registered under the id "viewDiffAnalyse".
                formShowParameter.setCustomParam("eb_diffanalyzescheme", ((DynamicObject) analyzeScheme).getString("id"));
                formShowParameter.setCustomParam("KEY_MODEL_ID", String.valueOf(getModelId()));
                formShowParameter.setCustomParam("eb_dataset", String.valueOf(getDatasetId()));
                formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "viewDiffAnalyse"));
                this.getView().showForm(formShowParameter);
            }
        }
    }

    /**
     * 保存方案
     */
    private void saveCurScheme(Boolean needCheck) {
        // Builds the scheme record from the form's column rows and saves it. A new scheme gets a
        // fresh global id and new column ids; an existing one is reloaded from the database.
        // needCheck false skips the number-rule, share and blank-name checks and is passed only
        // from confirmCallBack after the user accepts changing a shared scheme.
        DynamicObjectCollection cols = this.getModel().getEntryEntity("entryentity");
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject dynamicObject = null;
        Long userId = UserUtils.getUserId();
        Date now = TimeServiceHelper.now();
        Object analyzeScheme = this.getModel().getValue("analyzescheme");
        // The duplicate-number check is limited to the current model. The number condition is
        // added later, and for an existing scheme a condition excluding its own id is added too.
        QFilter qFilter = new QFilter("model", "=", this.getModelId());

        if (analyzeScheme == null) {
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_diffanalyzescheme");
            long id = DBServiceHelper.genGlobalLongId();
            dynamicObject.set("id", Long.valueOf(id));
            // Generates one id per column row against the column table; ids[i] replaces the id of
            // row i.
            long[] ids = DBServiceHelper.genLongIds("t_eb_analyzeschemecols", cols.size());
            Map<String, String> oldAndNewIds = new HashMap(16);
            for (int i = 0; i < cols.size(); ++i) {
                // Column references carry an "A" prefix before the id, so for a row whose old id
                // is 7 and new id is 9001 the map holds A7 to A9001, the form used inside custom
                // column expressions.
                oldAndNewIds.put("A" + cols.get(i).getString("id"), "A" + String.valueOf(ids[i]));
                cols.get(i).set("id", Long.valueOf(ids[i]));
            }

            // 自定义列表达式中的旧列id替换为新列id
            for (DynamicObject col : cols) {
                // Only custom columns hold expressions that refer to other columns. Each old
                // reference is rewritten to its new id so that saved formulas point at the saved
                // rows.
                if (DataRowEnum.CUSTOM.getIndex() == col.getInt("col_type")) {
                    String expr = col.getString("col_expr");
                    if (StringUtils.isNotEmpty(expr)) {
                        for (Map.Entry<String, String> entry : oldAndNewIds.entrySet()) {
                            expr = expr.replaceAll(entry.getKey(), entry.getValue());
                        }
                    }

                    col.set("col_expr", expr);
                }
            }

            // Creator and create time are set only for a new scheme; an existing record keeps its
            // stored values.
            dynamicObject.set("creator", userId);
            dynamicObject.set("createtime", now);
        } else {
            long id = ((DynamicObject) analyzeScheme).getLong("id");
            // The stored record is reloaded so that fields this method does not set keep their
            // saved values, while its entry rows are rebuilt below.
            dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "eb_diffanalyzescheme");
            // Excluding its own id lets an existing scheme keep its number without matching itself
            // in the duplicate check.
            qFilter.and("id", "!=", Long.valueOf(id));
        }
        String number = this.getModel().getValue("number").toString();
        String name = this.getModel().getValue("name").toString();
        // A true result means a tip or a confirm dialog was shown. The save stops here and, in the
        // confirm case, resumes through confirmCallBack with "modifyConfirm".
        if(checkBeforeSave(analyzeScheme, number, name, needCheck)){
            return;
        }

        dynamicObject.set("number", number);
        qFilter.and("number", "=", number);
        dynamicObject.set("name", name);
        dynamicObject.set("type", this.getModel().getValue("type"));
        // Model and dataset are read as ids through the ".id" path of the form's data entity.
        Long modelId = dataEntity.getLong("model.id");
        dynamicObject.set("model", modelId);
        dynamicObject.set("dataset", dataEntity.getLong("dataset.id"));
        dynamicObject.set("status", dataEntity.getBoolean("status"));
        dynamicObject.set("desc", dataEntity.getString("desc"));
        dynamicObject.set("modifier", userId);
        dynamicObject.set("modifytime", now);
        // configjson holds the page-cache settings gathered by getSchemeConfigJson, including
        // EntityviewId, which is cleared from the cache at the end of this method.
        dynamicObject.set("configjson", getSchemeConfigJson());
        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        // The stored rows are cleared and rebuilt from the form rows, so deleted columns disappear
        // and each saved row takes the id of its form row.
        entryentity.clear();

        Object colId;
        for (DynamicObject col : cols) {
            DynamicObject entry = entryentity.addNew();
            colId = col.get("id");
            entry.set("id", colId);
            entry.set("seq", col.get("seq"));
            entry.set("coltype", col.get("col_type"));
            entry.set("colname", col.get("col_name"));
            entry.set("colconfigjson", this.getColConfigJson(col));
        }

        DiffAnalyzeHelper.validateSchemeEntity(dynamicObject);
        // By now the filter is model = current, number = entered, plus id != own for an existing
        // scheme. Any match means another scheme in the model already uses this number, and
        // nothing is saved.
        if (QueryServiceHelper.exists("eb_diffanalyzescheme", new QFilter[]{qFilter})) {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败，存在相同编码方案", "DiffAnalyzeSchemePlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        // The form now points at the saved record, so later saves follow the update path and
        // viewDiffAnalyse can open it.
        this.getModel().setValue("analyzescheme", dynamicObject.getLong("id"));
        this.getView().updateView("analyzescheme");
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DiffAnalyzeSchemePlugin_3", "epm-eb-formplugin", new Object[0]));
        this.writeLog(ResManager.loadKDString("保存", "DiffAnalyzeSchemePlugin_8", "epm-eb-formplugin", new Object[0]), ResManager.loadKDString("保存成功。", "DiffAnalyzeSchemePlugin_3", "epm-eb-formplugin", new Object[0]));
        // The cached scheme config is cleared so that getSchemeConfig reloads the saved record.
        // The spread manager, dimension views, page panel, spread and column drill state are then
        // rebuilt from it.
        this.clearCache("scheme_config_cache_key");
        this.resetSpreadManager();
        this.initDimensionViewsFromDataSet();
        this.refreshPageViewPanel();
        this.refreshSpread();
        this.resetColDrilled();
        Object model = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        // This compares the saved model with the model the form was opened with. A difference is
        // flagged so that beforeClosed returns the new model ID to the parent. The KEY_MODEL_ID
        // parameter is converted whether it is passed as a string or a number.
        if (!modelId.equals(ConvertUtils.toLong(model))) {
            this.getPageCache().put("changeModel", "true");
        } else {
            this.getPageCache().remove("changeModel");
        }

        // Removing isNew lets the form close without the unsaved-changes prompt. The identity
        // fields are locked just as when an existing scheme is opened.
        this.getPageCache().remove("isNew");
        getView().setEnable(Boolean.valueOf(false), new String[]{"number"});
        getView().setEnable(Boolean.valueOf(false), new String[]{"model"});
        getView().setEnable(Boolean.valueOf(false), new String[]{"dataset"});

        //更新引用
        DiffAnalyzeHelper.updateQuotes(dynamicObject, modelId);
        this.getPageCache().remove("EntityviewId");

    }

    /*方案已分享时，需确认后再保存*/
    private boolean checkEnjoy(Object analyzeScheme){
        // Applies only to an existing scheme that is not flagged new. If it has been shared, a
        // confirm dialog with callback "modifyConfirm" is shown and true stops the current save; a
        // null id or an unshared scheme returns false.
        if(getPageCache().get("isNew") == null && analyzeScheme != null){
            String schemeId = ((DynamicObject) analyzeScheme).getString("id");
            if(schemeId == null){
                return false;
            }
            if(ReportShareHelper.checkSingleEnjoyed(schemeId)){
                getView().showConfirm(ResManager.loadKDString("修改方案会影响已分享报表展示样式，是否继续？","DiffAnalyzeSchemePlugin_4", "epm-eb-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("modifyConfirm", this));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true to stop the save, and skips every check when needCheck is false. Checks run in
     * order: the number-rule message, the shared-scheme confirmation, then a non-blank name. For
     * example, a name of three spaces trims to empty and is rejected with a tip.
     */
    private boolean checkBeforeSave(Object analyzeScheme, String number, String name, Boolean needCheck){
        if(!needCheck){
            return false;
        }
        String result = NumberCheckUtils.checkNumberRule(number);
        if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(result)){
            getView().showTipNotification(result);
            return true;
        }
        if(checkEnjoy(analyzeScheme)){
            return true;
        }
        if (name != null && !StringUtils.isEmpty(name.trim())) {
            return false;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("保存失败，名称不能为纯空格。", "DiffAnalyzeSchemePlugin_6", "epm-eb-formplugin", new Object[0]));
            return true;
        }
    }

    /**
     * 方案配置json
     */
    private String getSchemeConfigJson() {
        // Gathers settings from the page cache into a flat string map and serializes it to JSON.
        // Keys whose cached value is empty are left out, so the map holds only settings the user
        // has touched.
        Map<String, String> configMap = new HashMap<>(8);
        if(StringUtils.isNotEmpty(getPageCache().get("EntityviewId"))){
            configMap.put("EntityviewId", getPageCache().get("EntityviewId"));
        }
        getConfigParam(configMap, "account_range");
		getConfigParam(configMap, "metricdisplay");
		getConfigParam(configMap, "ebf7_page_entity");
		getConfigParam(configMap, "ebf7_page_budgetperiod");
		getConfigParam(configMap, "ebf7_page_audittrail");
        return SerializationUtils.toJsonString(configMap);
    }

    /**
     * Adds one cache entry to configMap and returns the same map. metricdisplay is copied as is.
     * The other keys hold JSON lists of maps, which are reduced to their number and scope fields
     * and serialized again, with account_range stored under TOP_ITEMS; for example, an item
     * holding number, scope and name keeps only number and scope. A null or empty list adds
     * nothing.
     */
    private Map<String, String> getConfigParam(Map<String, String> configMap, String key) {
        String value = getPageCache().get(key);
        if (StringUtils.isNotEmpty(value)) {
            if ("metricdisplay".equals(key)){
                configMap.put("metricdisplay", value);
            }else{
                List<Map<String, String>> valList = (List<Map<String, String>>) SerializationUtils.fromJsonString(value, List.class);
                List<Map<String, String>> rstList = new ArrayList<>(8);
                if (valList != null && valList.size() > 0) {
                    for (Map<String, String> valMap: valList) {
                        Map<String, String> rstMap = new HashMap<>(1);
                        if (StringUtils.isNotEmpty(valMap.get("number"))) {
                            rstMap.put("number", valMap.get("number"));
                        }
                        if (StringUtils.isNotEmpty(valMap.get("scope"))) {
                            rstMap.put("scope", valMap.get("scope"));
                        }
                        // An item with neither field still adds an empty map, so the result keeps
                        // the same length as the cached list.
                        rstList.add(rstMap);
                    }
                    if(key.equals("account_range")){
                        configMap.put("TOP_ITEMS", SerializationUtils.toJsonString(rstList));
                    }else{
                        configMap.put(key, SerializationUtils.toJsonString(rstList));
                    }
                }
            }
        }
        return configMap;
    }

    /**
     * 列配置中，多维页面配置
     */
    private String getColConfigJson(DynamicObject col) {
        // Serializes one column row's settings to JSON, returning null for a null row. Custom
        // columns store the expression, its display text and the format; column types other than
        // data and custom produce an empty map.
        if (col == null){
            return null;
        }

        Map<String, String> configMap = new HashMap<>(16);
        Set<String> schemeDims = getSchemeDims();
        Map<String, String> dimCtrlKeyMap = getDimCtrlKeyMap();
        Map<String, Long> entryDimensionViews = getEntryDimensionViews();

        if (DataRowEnum.DATA.getIndex() == col.getInt("col_type")) {

            for (String key: DiffAnalyzePlugin.getF7KeysCard()) {
                // F7 keys carry a col_ prefix; removing it gives the control key looked up in
                // dimCtrlKeyMap, for example col_X becomes X.
                String dimNumber = dimCtrlKeyMap.get(key.replaceAll("col_", ""));
                DynamicObject dynamicObject = col.getDynamicObject(key);
                String memNumber;
                if(dynamicObject != null && (memNumber = dynamicObject.getString("number")) != null){
                    configMap.put(dimNumber, memNumber);
                    Long viewId;
                    // Dimension views are keyed as dimension number, underscore, "A" and the
                    // column id, for example D_A5 for dimension D on column 5. A view is stored
                    // only when the column has a member for that dimension.
                    if (entryDimensionViews != null && (viewId = entryDimensionViews.get(dimNumber + "_" + "A" + col.getString("id"))) != null){
                        configMap.put("_DIMVIEW_" + dimNumber, String.valueOf(viewId));
                    }
                }else{
                    // _SECOND_PAGE marks a scheme dimension left empty on this column; dimensions
                    // that are neither chosen nor in the scheme are left out.
                    if (schemeDims != null && schemeDims.contains(dimNumber)){
                        configMap.put(dimNumber, "_SECOND_PAGE");
                    }
                }
            }

            if (!StringUtils.isEmpty(col.getString("col_periodoffset"))) {
                // The period offset is trimmed and upper-cased, so " m-1 " is stored as "M-1".
                configMap.put("_PERIOD_OFFSET", col.getString("col_periodoffset").trim().toUpperCase());
            }

        } else if (DataRowEnum.CUSTOM.getIndex() == col.getInt("col_type")) {
            configMap.put("_EXPRESSION", col.getString("col_expr"));
            configMap.put("_EXPRESSION_DISP", col.getString("col_exprdisplay"));
            configMap.put("_DISP_FORMAT", col.getString("col_fm"));
        }

        return SerializationUtils.toJsonString(configMap);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first row of the change set is read.
        Object newVal = e.getChangeSet()[0].getNewValue();

        // Choosing a dataset shows the advanced-condition panel and rebuilds the dimension pool
        // from a default scheme. Clearing the dataset or the model hides the panel again.
        if ("dataset".equals(key) && newVal != null) {
            this.getView().setVisible(true, new String[]{"advconap"});
            Set<String> schemeDims = displaySchemeConfig(getDefaultDynamic());
            initSchemeDimpool(schemeDims);
        } else if (newVal == null && ("dataset".equals(key) || "model".equals(key))) {
            this.getView().setVisible(false, new String[]{"advconap"});
            if ("model".equals(key)) {
                // After the model is cleared, the dataset field is shown unless getModelId still
                // resolves to a new-style model.
                getView().setVisible(!NewEbAppUtil.isNewEbModel(getModelId()), "dataset");
            }
        }
    }

    @Override
    public DiffAnalyzeScheme getSchemeConfig() {
        DiffAnalyzeScheme scheme = null;
        String schemeCache = this.getCache("scheme_config_cache_key");
        if (StringUtils.isNotEmpty(schemeCache)) {
            scheme = (DiffAnalyzeScheme) SerializationUtils.deSerializeFromBase64(schemeCache);
        }
        if (scheme == null) {

            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("analyzescheme");
            DynamicObject object = null;
            if (dynamicObject == null) {
                object = getDefaultDynamic();
            } else {
                object = BusinessDataServiceHelper.loadSingle(Long.valueOf(dynamicObject.getLong("id")), "eb_diffanalyzescheme");
                if (object == null) {
                    throw new KDBizException(ResManager.loadResFormat("未找到分析方案：%1", "DiffAnalyzePlugin_38", "epm-eb-formplugin", new Object[]{dynamicObject.getString("name")}));
                }
            }
            scheme = DiffAnalyzeHelper.dynamicObject2SchemeObject(object);
            if (scheme == null) {
                throw new KDBizException(ResManager.loadKDString("请选择分析方案。", "DiffAnalyzePlugin_7", "epm-eb-formplugin", new Object[0]));
            }
            setCache("scheme_config_cache_key", SerializationUtils.serializeToBase64(scheme));
        }
        return scheme;
    }

    /**
     * 获取默认数据对象
     */
    private DynamicObject getDefaultDynamic() {
        // Builds an unsaved scheme for the current model and dataset with one data-type column
        // under the default column name. It is used for new schemes and by getSchemeConfig when no
        // scheme is selected.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_diffanalyzescheme");
        dynamicObject.set("model", this.getModelId());
        dynamicObject.set("dataset", Long.valueOf(this.getDatasetId()));
        dynamicObject.set("creator", this.getUserId());
        dynamicObject.set("createtime", TimeServiceHelper.now());
        DynamicObjectCollection col = dynamicObject.getDynamicObjectCollection("entryentity");
        DynamicObject entry = col.addNew();
        entry.set("coltype", DataRowEnum.DATA.getIndex());
        entry.set("colname", ResManager.loadKDString("默认列", "DiffAnalyzePlugin_25", "epm-eb-formplugin", new Object[0]));
        return dynamicObject;
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // The model ID is returned to the parent before the isNew check, so it is sent on every
        // close attempt, including one that is then cancelled. While isNew is set, the close is
        // cancelled and a confirm dialog with callback "closeConfirm" is shown.
        super.beforeClosed(e);
        if (this.getPageCache().get("changeModel") != null) {
            this.getView().returnDataToParent(getModelId());
        }
        if (this.getPageCache().get("isNew") != null) {
            e.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("多维方案存在修改未保存内容，是否退出？", "DiffAnalyzeSchemePlugin_5", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("closeConfirm", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {

        // Cancel does nothing for either dialog. closeConfirm removes isNew first, so the second
        // close passes beforeClosed. modifyConfirm runs the save again with needCheck false, which
        // also skips the number-rule and blank-name checks.
        super.confirmCallBack(event);

        MessageBoxResult result = event.getResult();

        if (MessageBoxResult.Cancel == result) {
            return;
        }

        String callBackId = event.getCallBackId();
        if ("closeConfirm".equals(callBackId)) {
            this.getPageCache().remove("isNew");
            this.getView().close();
        } else if ("modifyConfirm".equals(callBackId)) {
            saveCurScheme(false);
        }
    }

    @Override
    protected String getCheckPermEntityId() {
        // Both permission overrides point at the parent view and its entity rather than at this
        // form.
        return this.getView().getParentView().getEntityId();
    }

    @Override
    protected IFormView getCheckPermView() {
        return this.getView().getParentView();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // For the dataset selector, a model id of 0 cancels the selection with a tip. The list is
        // limited to the business model passed as bizModel only when that value is nonzero and the
        // current model equals the one the form was opened with.
        super.beforeF7Select(e);

        String controlKey = e.getProperty().getName();
        if ("dataset".equals(controlKey)) {
            Long modelId = this.getModelId();
            if (modelId == 0l) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "ExecuteAnalyseSchemeEditPlugin_25", "epm-eb-formplugin"));
                e.setCancel(true);
                return;
            }
            List<QFilter> customQFilters = e.getCustomQFilters();
            Object bizModel = this.getView().getFormShowParameter().getCustomParam("bizModel");
            //业务模型条件
            Long bizModelId = ConvertUtils.toLong(bizModel);
            if (bizModelId != 0 && modelId.equals(getModelByFormShow())) {
                customQFilters.add(new QFilter("businessmodel", "=", bizModelId));
            }
        }
    }

    private Long getModelByFormShow() {
        // Reads KEY_MODEL_ID from the show parameter as a Long or a numeric String. Anything else,
        // including an absent value, gives 0; a non-numeric String throws NumberFormatException.
        Object model = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (model instanceof Long) {
            return ConvertUtils.toLong(model);
        }
        if (model instanceof String) {
            return Long.parseLong((model).toString());
        }
        return 0l;
    }

    private boolean checkSharePerm(){
        // Checks a page function permission for the user, model and app on the analysis form. It
        // uses the "_nbg" form id for new-style apps or models, matching the form that
        // viewDiffAnalyse opens.
        String appId = getBizAppId();
        Long modelId = getModelId();
        String formId = "eb_diffanalysis";
        if (NewEbAppUtil.isNewEbApp(getView()) || NewEbAppUtil.isNewEbModel(modelId)) {
            formId = formId + "_nbg";
        }
		return FunPermissionHelper.checkPageModelFunPerm(getUserId(), modelId, appId, formId, "16/IQBV3L=/T", true);
    }
}
