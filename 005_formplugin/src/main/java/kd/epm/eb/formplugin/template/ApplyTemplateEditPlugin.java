/*
 * Drives the edit form of an apply template: the user spreads a dataset's dimensions over three
 * panels (hidden dimensions in panel1, rows in panel3, columns in panel4) and picks a fixed member
 * for each hidden dimension. The working layout is a JSON list of per-dimension entries kept in
 * the page cache under ALL. Choosing a dataset builds that list, and opening a saved record
 * rebuilds it from the cachedata_tag field. Member selector callbacks, field clears and
 * drag-and-drop edit it, and save copies it back into cachedata_tag and idmap. After each layout
 * change, viewDimensionsFields and setDraggable regenerate the panel controls on the client from
 * the list, while publish and cancel-publish update templatestatus and the related configuration
 * rows.
 */
package kd.epm.eb.formplugin.template;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateCfgService;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.TempDimConfigType;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 应用模板编辑插件
 */
public class ApplyTemplateEditPlugin extends AbstractBasePlugIn implements ClickListener, CellClickListener,
        TabSelectListener, BeforeF7SelectListener
{

	private final static Log log=LogFactory.getLog(ApplyTemplateEditPlugin.class);
    /**
     * Page-cache key of the JSON layout list; nearly every handler reads this list, changes it and
     * writes it back, and save copies it into the cachedata_tag field.
     */
    protected final static String ALL = "allPoint";
    /**
     * Control key of the hidden-dimension panel; entries whose panel value equals it get "hid"
     * field keys and an editable member field.
     */
    protected final static String HIDEDIMPANEL = "panel1";
    /**
     * Control key of the row panel; entries placed here get "row" field keys and a locked caption
     * field.
     */
    private final static String ROWPANEL = "panel3";
    /**
     * Control key of the column panel; entries placed here get "rank" field keys and a locked
     * caption field.
     */
    private final static String RANKPANEL = "panel4";
    /**
     * Custom parameter under which the opener passes the model id, which afterCreateNewData copies
     * into the model field of a new record.
     */
    private final static String KEY_MODEL_ID = "KEY_MODEL_ID";
    public static final String FORM_DIMENSION = "epm_dimension";
    /**
     * Member tree entity names; setDimensionsPanel stores one of them as an entry's sign, and
     * setDefaultMember queries the same entity to find a default member.
     */
    public static final String FORM_ACCOUNT = "epm_accountmembertree";
    public static final String FORM_ENTITY = "epm_entitymembertree";
    public static final String FORM_AUDITTRIAL = "epm_audittrialmembertree";
    public static final String FORM_CHANGETYPE = "epm_changetypemembertree";
    public static final String FORM_CURRENCY = "epm_currencymembertree";
    public static final String FORM_DATATYPE = "epm_datatypemembertree";
    public static final String FORM_METRIC = "epm_metricmembertree";
    public static final String FORM_PERIOD = "epm_periodmembertree";
    public static final String FORM_VERSION = "epm_versionmembertree";
    public static final String FORM_YEAR = "epm_yearmembertree";
    public static final String FORM_BUDGETPERIOD = "epm_bperiodmembertree";
    public static final String FORM_ICENTITY = "epm_icmembertree";
    public static final String FORM_USERDEFINE = "epm_userdefinedmembertree";
    public static final String BCM_USERDEFINE = "bcm_userdefinedmembertree";
    public static final String TABLE_USERDEFINE = "t_eb_structofdefined";
    private final static String FORM_TEMPLATE_CONFIG = "eb_applytemplate_config";
    private static String allMembers[] = { "Entity", "Account", "Year", "Period", "BudgetPeriod", "Version", "Currency", "DataType",
            "ChangeType", "AuditTrail", "Metric" ,"InternalCompany" ,"Project","Scenario","Process"};
    /**
     * All 60 dimension field keys, 20 per panel; checkControlKey tests keys against this array,
     * and clearing the dataset blanks and hides all of them.
     */
    private static String allFields[] = { "hid1", "hid2", "hid3", "hid4", "hid5", "hid6", "hid7", "hid8", "hid9",
            "hid10", "hid11", "hid12", "hid13", "hid14", "hid15", "hid16", "hid17", "hid18", "hid19", "hid20", "row1",
            "row2", "row3", "row4", "row5", "row6", "row7", "row8", "row9", "row10", "row11", "row12", "row13", "row14",
            "row15", "row16", "row17", "row18", "row19", "row20", "rank1", "rank2", "rank3", "rank4", "rank5", "rank6",
            "rank7", "rank8", "rank9", "rank10", "rank11", "rank12", "rank13", "rank14", "rank15", "rank16", "rank17",
            "rank18", "rank19", "rank20" };
    /**
     * The 20 hidden-panel keys that get click listeners, so clicking one of these fields opens the
     * member selector.
     */
    private static String hideDimKeys[] = { "hid1", "hid2", "hid3", "hid4", "hid5",
            "hid6", "hid7", "hid8", "hid9", "hid10","hid11","hid12","hid13","hid14","hid15","hid16","hid17","hid18","hid19","hid20"};
    /**
     * Dimensions placed in the hidden panel with a preset default member when a dataset is chosen.
     */
    private static String hidedimMembers[] = { "Currency", "ChangeType", "Version" };
    private static String pageMembers[] = {};
    /**
     * Dimensions placed in the row panel when a dataset is chosen.
     */
    private static String rowMembers[] = { "Account", "Entity" };
    /**
     * Dimensions placed in the column panel when a dataset is chosen; any dimension in none of the
     * three lists goes to the hidden panel.
     */
    private static String rankMembers[] = { "AuditTrail", "DataType","Period","Metric" };
    /*
     * 加载时：绑定维度配置及维度顺序
     *
     * @see kd.bos.form.plugin.AbstractFormPlugin#afterBindData(java.util.EventObject)
     */
    @Override
    public void afterBindData(EventObject e)
    {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
        // Only a saved layout is restored; a new record has no cachedata_tag, so its panels stay
        // empty until a dataset is chosen.
        if (model.getValue("cachedata_tag") != null
                && !"".equals(model.getValue("cachedata_tag")))
        {
            List<TempDimConfig> allList = SerializationUtils.fromJsonStringToList(model
                    .getValue("cachedata_tag").toString(), TempDimConfig.class);
            // Refreshes each entry's flag with the dimension's current name from the model cache,
            // so a renamed dimension shows its present caption.
            for (TempDimConfig dimConfig : allList)
            {
                String dimensionNumber=dimConfig.getDimensionNumber();
                Dimension dimension = modelCacheHelper.getDimension(dimensionNumber);
                String name = dimension.getName();
                dimConfig.setFlag(name);
            }
            // Appends the dimensions the dataset has gained since the layout was saved, before the
            // list is cached and drawn.
            checkAndSetNewDims(allList);
            this.getPageCache().put(ALL, SerializationUtils.toJsonString(allList));
            // idmap is stored in the record as the same Base64 string that click later
            // deserializes, so it is cached unchanged.
            this.getPageCache().put("idmap", (String)model.getValue("idmap"));
            this.setTextValue(allList);
            this.viewDimensionsFields();
            this.setDraggable();
        }

        if (model.getValue("dataset") != null
                && !"".equals(model.getValue("dataset")))
        {
            // Caches the dataset as JSON under dataSet, as the dataset property handler does for a
            // newly picked dataset.
            this.getPageCache().put("dataSet",
                    SerializationUtils.toJsonString(model.getValue("dataset")));
        }
        lockviewByBizStatus();
        // Filling the fields above marks the model dirty; resetting the flag keeps a freshly
        // opened record from counting as changed.
        this.getModel().setDataChanged(false);
    }

    /**
     * Appends a hidden-panel entry for each dimension of the selected dataset whose number is not
     * yet in allList, with the dimension's none member as its value and the next free hid key.
     */
    private void checkAndSetNewDims(List<TempDimConfig> allList) {
        Long modelId = getModelId();
        Long currentBusModelId = getCurrentBusModelId();
        // getCurrentBusModelId returns 0 when no dataset is selected, and then nothing is added.
        if(currentBusModelId!=0){//数据集为空时不处理
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            List<Dimension> dimensionListObj = modelCacheHelper.getDimensionList(currentBusModelId);
            Set<String> oldDimNums = allList.stream().map(map -> map.getDimensionNumber()).collect(Collectors.toSet());
            // Collects the numeric suffixes already taken by hid keys; for example, entries hid1
            // and hid3 give {1, 3}.
            Set<Integer> oldHideKeyNums = allList.stream().filter(map->map.getKey().startsWith("hid"))
                    .map(map -> Integer.valueOf(map.getKey().substring(3))).collect(Collectors.toSet());
            // The free hidden slots are the numbers 1 to 20 not yet used; with {1, 3} taken the
            // set holds 2 and 4 to 20.
            Set<Integer> newHideKeyNums = new HashSet<>(20);
            for (int i = 1; i <= 20; i++) {
                if(!oldHideKeyNums.contains(i)){
                    newHideKeyNums.add(i);
                }
            }
            // One iterator is shared by the whole loop, so each added dimension takes a different
            // free number.
            Iterator<Integer> iterator = newHideKeyNums.iterator();
            dimensionListObj.forEach(dimension->{
                if(!oldDimNums.contains(dimension.getNumber())){
                    TempDimConfig membInfo = new TempDimConfig();
                    Dimension dimensionCache = modelCacheHelper.getDimension(dimension.getNumber());
                    //设置维度属性
                    membInfo.setDimensionNumber(dimensionCache.getNumber());
                    membInfo.setDimensionId(dimensionCache.getId().toString());
                    membInfo.setFlag(dimensionCache.getName());
                    //设置成员属性
                    Member member = dimensionCache.getMember(dimensionCache.getNoneNumber());
                    membInfo.setMemberId(member.getId().toString());
                    membInfo.setMemberNumber(member.getNumber());
                    membInfo.setName(member.getName());
                    //其它设置
                    membInfo.setKey("hid" + iterator.next());
                    membInfo.setPanel(TempDimConfigType.HIDEDIM.getValue());
                    // The sign comes from the dimension's member model here, while
                    // setDimensionsPanel picks a member tree entity by dimension number.
                    membInfo.setSign(dimensionCache.getMemberModel());
                    membInfo.setVar(false);
                    allList.add(membInfo);
                }
            });
        }

    }

    /**
     * 设置文本值
     *
     * @param allList
     */
    private void setTextValue(List<TempDimConfig> allList)
    {
        // A null list clears all 60 field values; the dataset handler passes null when the dataset
        // is removed.
        if (allList == null)
        {
            for (String allField : allFields)
            {
                this.getModel().setValue(allField, null);
            }
            return;
        }

        for (TempDimConfig dimConfig : allList)
        {
            // Writes each entry's member name into the field named by its key; a null name becomes
            // an empty string, and a failure for one key is logged so the remaining fields are
            // still filled.
            try

            {
                this.getModel().setValue(dimConfig.getKey(), dimConfig.getName() == null ? "" : dimConfig.getName());
            } catch (Exception e)
            {
            	log.error(e);
            }
        }
    }

    /**
     * Seeds a new record from the opener's custom params: the model from KEY_MODEL_ID, the
     * templatetype as passed, and status A.
     */
    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        Object modelid = map.get(KEY_MODEL_ID);
        Object templatetype = map.get("templatetype");
        IDataModel model = this.getModel();
        model.setValue("model", modelid);
        model.setValue("templatetype", templatetype);
        model.setValue("status", "A");
    }

    /**
     * Validates save and publish before they run; a failed check shows a tip, cancels the
     * operation and stops further checks.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // Runs for every operation; for a saved record that has since been deleted it throws,
        // which aborts the operation.
        checkCurTemplateIsExist();//校验当前模板是否存在
        FormOperate formOperate = (FormOperate) e.getSource();
        String key = formOperate.getOperateKey();
        if ("save".equals(key)) {
            String number = (String) this.getModel().getValue("number");
            //过滤特殊字符
            if (!CheckStringsUtil.checkNumber(number)) {
                this.getView().showTipNotification(ResManager.loadKDString("编码只能以数字、半角字母、小数点组成，且不能存在两个连续的小数点以及以小数点开头和结尾。",
                        "ApplyTemplateEditPlugin_13", "epm-eb-formplugin"));
                e.setCancel(true);
                return;
            }
            //判断编码重复
            if (this.checkNumber(number)) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("体系下已存在相同编码的模板，请修改后重试。",
                        "ApplyTemplateEditPlugin_12", "epm-eb-formplugin"));
                return;
            }
            Object dataset = this.getModel().getValue("dataset");
            if (dataset == null || "".equals(dataset)) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString
                        ("请选择数据集。","ApplyDialogTemplateEditPlugin_0","epm-eb-formplugin"));
                return;
            }
            // The page cache holds the working layout; copying it into cachedata_tag and idmap
            // here is what stores layout edits with the record.
            this.getModel().setValue("cachedata_tag", this.getPageCache().get(ALL));
            this.getModel().setValue("idmap", this.getPageCache().get("idmap"));
        }
        else if("bar_publish".equals(key)){
            // Publish also needs a dataset and then triggers save, so the save checks and the
            // layout copy above apply to it as well.
            Object dataset = this.getModel().getValue("dataset");
            if (dataset == null || "".equals(dataset)) {
                e.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString
                        ("请选择数据集。","ApplyDialogTemplateEditPlugin_0","epm-eb-formplugin"));
                return;
            }
            this.getView().invokeOperation("save");
        }
    }

    /**
     * 判断查询的模板是否存在
     */
    private void checkCurTemplateIsExist(){
        // An id of 0 means an unsaved record, which is not checked; otherwise a missing row raises
        // a business exception that aborts the caller.
        Object id = this.getModel().getValue("id");
        if(IDUtils.toLong(id) != 0) {
            DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(id, "eb_applytemplate");
            if (Objects.isNull(template)) {
                throw new KDBizException(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除。",
                        "ApplyTemplateEditPlugin_25", "epm-eb-common"));
            }
        }
    }

    /**
     * 判断编码重复
     *
     * @return
     */
    private boolean checkNumber(String number)
    {
        // Counts a clash only within the same model, and for a saved record excludes its own id so
        // re-saving an unchanged number passes.
        Long modelId = getModelId();
        QFilter qf1 = new QFilter("number", "=", number);
        QFilter qf2 = new QFilter("model", "=", modelId);
        Object id = this.getModel().getValue("id");
        if (id != null && (long) id != 0)
        {
            qf1.and(new QFilter("id", "!=", id));
        }

        return QueryServiceHelper.exists("eb_applytemplate", new QFilter[] { qf1, qf2 });
    }

    @Override
    public void registerListener(EventObject e)
    {
        // Only hidden-panel fields get click listeners; row and column fields are locked captions.
        this.addClickListeners(hideDimKeys);
        // Filters the dataset selector through beforeF7Select.
        BasedataEdit basedataEdit = ((BasedataEdit) this.getControl("dataset"));
        if (basedataEdit != null)
        {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        Toolbar mbar = this.getView().getControl("tbmain");
        // Toolbar clicks reach beforeItemClick and itemClick through this listener.
        mbar.addItemClickListener(this);
    }

    @Override
    public void click(EventObject evt)
    {
        String key = ((Control) evt.getSource()).getKey();
        if (key == null)
        {
            return;
        }
        // Only dimension field keys open the member selector; other controls are ignored.
        if (this.checkControlKey(key))
        {
            // The dimension number of the clicked field tells the selector which dimension's
            // members to list.
            String number = getDimensionsFlag(key);
            Long modelId = getModelId();
            // The field key becomes the callback action id, which closedCallBack uses to find the
            // field to update.
            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            Set<Long> selectIds = new HashSet<>(16);
            List<Map<String, String>> allList = SerializationUtils
                    .fromJsonString(this.getPageCache().get(ALL), List.class);
            // Preselects the member currently stored for this field, when its memberId is not
            // blank.
            for(int i=0;i<allList.size();i++){
            	Map<String, String> map = allList.get(i);
            	if (map.get("key").equals(key))
                {
            		if(map.get("memberId")!=null)
            		 {
            		String memberId = map.get("memberId");
                     if (StringUtils.isNotBlank(memberId))
                     {
                         selectIds.add(Long.parseLong(map.get("memberId")));
                     }
                     break;
            		 }
                }
            }
           
            // idmap holds the business model id and dataset id stored when the dataset was chosen.
            Map<String, String>  idMap = ( Map<String, String>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("idmap"));
            ApplyTemplatePartitionSettingVarPlugin.getInstance().openSingleViewpointF7(selectIds, idMap, modelId, number, this, closeCallBack);
        }
    }

    /**
     * Returns the dimensionNumber of the layout entry with this key, or an empty string when no
     * entry matches.
     */
    private String getDimensionsFlag(String key)
    {
        List<Map<String, String>> allList = SerializationUtils
                .fromJsonString(this.getPageCache().get(ALL), List.class);
        for (Map<String, String> map : allList)
        {
            if (map.get("key").equals(key))
            {
                return map.get("dimensionNumber");
            }
        }
        return "";
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent)
    {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Member selector results come back with the clicked field key as action id; a closed
        // selector with no data changes nothing.
        if (this.checkControlKey(actionId))
        {
            if (closedCallBackEvent.getReturnData()==null){
                return;
            }
            StringBuilder sb = new StringBuilder();
            List<Map<String, String>> list = new ArrayList<>(10);
            // A tree selection arrives as a DynamicObjectCollection carrying each member's scope.
            if (closedCallBackEvent.getReturnData() instanceof DynamicObjectCollection )
            {
                DynamicObjectCollection rows = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                if (rows != null)
                {
                    for (DynamicObject row : rows)
                    {
                        Map<String, String> map = new HashMap<>(16);
                        row.getString("number");
                        map.put("id", row.getString("memberid"));
                        map.put("scope",row.getString("scope"));
                        map.put("number", row.getString("number"));
                        map.put("name", row.getString("name"));
                        map.put("pid", row.getString("pid"));
                        buildMultiSelectF7ReturnValue(sb,row.getString("name"),row.getInt("scope"));
                        list.add(map);
                    }
                }
            }
            else if (closedCallBackEvent.getReturnData() instanceof ListSelectedRowCollection)
            {

                // A list selection arrives as a ListSelectedRowCollection without scope, so each
                // row is recorded with scope 10.
                ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent
                        .getReturnData();
                if (rows != null)
                {
                    for (ListSelectedRow row : rows)
                    {
                        Map<String, String> map = new HashMap<>(16);
                        String number = (String) row.getDataMap().get("number");
                        map.put("id", row.getDataMap().get("memberid") + "");
                        map.put("scope", "10");
                        map.put("number", number + "");
                        map.put("name", row.getDataMap().get("name") + "");
                        map.put("pid", row.getDataMap().get("pid") + "");
                        buildMultiSelectF7ReturnValue(sb,row.getDataMap().get("name") + "",10);
                        list.add(map);
                    }
                }
            }
            if (this.checkControlKey(actionId))
            {
                // The chosen member's name, id and number are written to the field and to the
                // layout entry with the same key.
                this.getModel().setValue(actionId, getNewFieldName(list));
                List<TempDimConfig> allList = SerializationUtils.fromJsonStringToList(
                        this.getPageCache().get(ALL), TempDimConfig.class);
                for(int i=0;i<allList.size();i++){
                	TempDimConfig map = allList.get(i);
                    if (map.getKey().equals(actionId))
                    {
                        map.setName(getNewFieldName(list));
                        map.setMemberId(getNewFieId(list));
                        map.setMemberNumber(getNewFieNumber(list));
                        // The var flag records whether the chosen member number is a template
                        // variable for that dimension.
                        map.setVar(TemplateVarCommonUtil.checkIsVar(map.getMemberNumber(),map.getDimensionNumber()));
                        // The updated entry moves to the end of the list, which is the order the
                        // next redraw uses.
                        allList.remove(i);
                        allList.add(map);
                        break;
                    }
                }
                this.getPageCache().put(ALL, SerializationUtils.toJsonString(allList));
                // The selection rows are also cached as JSON under the field key.
                this.getPageCache().put(actionId, SerializationUtils.toJsonString(list));
            }
        }

        // A templateconfig callback returning true marks the template as published with status 1.
        if(StringUtils.equals(actionId,"templateconfig")){
            if (closedCallBackEvent.getReturnData()==null){
                return;
            }
            if(closedCallBackEvent.getReturnData().equals(true)){
                updateBizStatus("1");
                this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。",
                        "ApplyTemplateEditPlugin_11", "epm-eb-formplugin"));
            }
        }

    }


    /**
     * Builds the field text from the selection rows and strips the leading comma; an empty list
     * yields an empty string and a single row A yields A.
     */
    private String getNewFieldName(List<Map<String, String>> list)
    {
        String newName = "";
        for (Map<String, String> m : list)
        {
            newName = "," + m.get("name");
        }
        return newName.replaceFirst(",", "");
    }
    private String getNewFieId(List<Map<String, String>> list)
    {
        String newName = "";
        for (Map<String, String> m : list)
        {
            newName = "," + m.get("id");
        }
        return newName.replaceFirst(",", "");
    }
    private String getNewFieNumber(List<Map<String, String>> list)
    {
        String newName = "";
        for (Map<String, String> m : list)
        {
            newName = "," + m.get("number");
        }
        return newName.replaceFirst(",", "");
    }
    /**
     * Tests key as a substring of the printed array text "[hid1, hid2, ..., rank20]", so a key
     * such as row5 passes.
     */
    private boolean checkControlKey(String key)
    {
        return Arrays.toString(allFields).contains(key);
    }

    /**
     * Appends the member name and a comma, inserting the localized connector and the range name
     * when the scope is not ONLY.
     */
    private void buildMultiSelectF7ReturnValue(StringBuilder sb, String name, int val) {
        if(RangeEnum.getRangeByVal(val)== RangeEnum.ONLY){
            sb.append(name).append(',');
            return;
        }
        sb.append(name).append(ResManager.loadKDString("的", "ApplyTemplateEditPlugin_2", "epm-eb-formplugin"))
                .append(RangeEnum.getRangeByVal(val).getName()).append(',');
        return;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        // When the saved template was deleted, shows a tip and ignores the change before the base
        // handler runs.
        if(!templateExist()){
            return ;
        }
        super.propertyChanged(e);
        String name = e.getProperty().getName();

        if (StringUtils.equals("dataset",name))
        {
            // Clearing the dataset drops the layout, blanks all fields, empties the three panel
            // containers on the client and hides every dimension field.
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if(newValue == null)
            {
                getPageCache().put(ALL, null);
                setTextValue(null);

                HashMap<String, Object> nonmap = new HashMap<>();
                updateControlMetadata("hidedimpanel", nonmap);
                updateControlMetadata("rowpanel", nonmap);
                updateControlMetadata("rankpanel", nonmap);
                this.getView().setVisible(false, allFields);

                return;
            }
            // For a new dataset, idmap holds businessModelId and dataSetId as strings and is
            // stored Base64-serialized.
            this.getPageCache().put("dataSet", SerializationUtils.toJsonString(newValue));

            Long businessModelId = newValue.getLong("businessmodel.id");
            Map<String, String>  idMap =Maps.newHashMap();
            idMap.put("businessModelId",  businessModelId + "");
            idMap.put("dataSetId",  newValue.getString("id"));
            this.getPageCache().put("idmap", SerializationUtils.serializeToBase64(idMap));

            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(getModelId());
            // Dimensions are listed for the selected dataset id.
            List<Dimension> dimensionListObj = modelCacheHelper.getDimensionList(Long.valueOf(newValue.getLong("id")));
            ArrayList<String> dimensionList =new ArrayList<>();
            StringBuilder dimensions = new StringBuilder();
            for (Dimension dim : dimensionListObj){
                String dimensionNumber = dim.getNumber();
                String dimensionName = dim.getName();
                Long dimensionId = dim.getId();
                // Each entry is encoded as number_name_id, for example "Account_科目_123".
                // setDimensionsPanel splits it back at the first and last "_" into those three parts.
                dimensionList.add(dimensionNumber+"_"+dimensionName+"_"+dimensionId);
                dimensions.append("_").append(dimensionNumber);
            }
            // Also caches the dimension numbers joined by underscores in lower case; Entity then
            // Account gives "entity_account".
            this.getPageCache().put("dimensions", dimensions.toString().replaceFirst("_","").toLowerCase());
            // setDimensionsPanel replaces the whole layout, so member choices made for a previous
            // dataset are dropped.
            setDimensionsPanel(dimensionList);
            List<TempDimConfig> allList = SerializationUtils.fromJsonStringToList(
                    this.getPageCache().get(ALL), TempDimConfig.class);
            this.setTextValue(allList);
            this.viewDimensionsFields();
            this.setDraggable();
        }
        else if(propertyNameIsHideDim(name)){
            List<TempDimConfig> allList = SerializationUtils.fromJsonStringToList(
                    this.getPageCache().get(ALL), TempDimConfig.class);
            for(int i=0;i<allList.size();i++){
            	TempDimConfig dimConfig = allList.get(i);
                if (dimConfig.getKey().equals(name)
                        && (this.getModel().getValue(name)==null
                        || StringUtils.isEmpty(this.getModel().getValue(name).toString()))){
                    dimConfig.setName("");
                    dimConfig.setMemberNumber("");
                    dimConfig.setMemberId("");
                    dimConfig.setVar(false);
                    allList.remove(i);
                    allList.add(dimConfig);
                    break;
                }
            }
            this.getPageCache().put(ALL, SerializationUtils.toJsonString(allList));
        }
        else{
            return;
        }
    }
    /**
     * True when name is the key of any layout entry, row and column keys included; false when no
     * layout is cached.
     */
    private boolean propertyNameIsHideDim(String name){
        String allHideListStr = this.getPageCache().get(ALL);
        if(StringUtils.isEmpty(allHideListStr)){
            return false;
        }
        List<Map<String, String>> allList = SerializationUtils
                .fromJsonString(this.getPageCache().get(ALL), List.class);
        for (Map<String, String>map:allList){
            if (StringUtils.equals(map.get("key"), name)){
                return true;
            }
        }
        return false;
    }
    /**
     * Builds the initial layout for a dataset's dimensions: each one is sorted into the hidden,
     * row or column panel by its number, gets a key from its 1-based position and a member tree
     * entity as sign, and the list replaces ALL in the page cache.
     */
    private void setDimensionsPanel(List<String> dimensionList)
    {
        List<Map<String, String>> list = new ArrayList<>(10);
        // 设置维度分配位置
        for (int i = 0; i < dimensionList.size(); i++)
        	{
        		String entry = dimensionList.get(i);
        		int first = entry.indexOf('_');
        		int last = entry.lastIndexOf('_');
        		String[] dimension = { entry.substring(0, first), entry.substring(first + 1, last), entry.substring(last + 1) };
        		String dimensionKey = dimension[0];
        		Map<String, String> map = new HashMap<>(16);
        		map.put("dimensionNumber", dimensionKey);
        		map.put("flag", dimension[1]);
                map.put("dimensionId", dimension[2]);
        		if (Arrays.asList(hidedimMembers).contains(dimensionKey))
        		{
        			map.put("panel", HIDEDIMPANEL);
        			// Keys use the dimension's position in the dataset list, so each number is
        			// used once across all panels; a third dimension Period becomes rank3.
        			map.put("key", "hid" + (i + 1));
                    // Currency, ChangeType and Version start with a default member found by
                    // setDefaultMember.
                    setDefaultMember(dimensionKey, map,dimension[2]);
                    switch (dimensionKey)
                    {
                        case "Currency":
                            map.put("sign", FORM_CURRENCY);
                            break;
                        case "ChangeType":
                            map.put("sign", FORM_CHANGETYPE);
                            break;
                        case "Version":
                            map.put("sign", FORM_VERSION);
                            break;
                    }
        		}
        		else if (Arrays.asList(rowMembers).contains(dimensionKey))
        		{
        			map.put("panel", ROWPANEL);
        			map.put("key", "row" + (i + 1));
        			switch (dimensionKey)
        			{
        			case "Entity":
        				map.put("sign", FORM_ENTITY);
        				break;
        			case "Account":
        				map.put("sign", FORM_ACCOUNT);
        				break;
        			}
        		}
        		else if (Arrays.asList(rankMembers).contains(dimensionKey))
        		{
        			map.put("panel", RANKPANEL);
        			map.put("key", "rank" + (i + 1));
        			switch (dimensionKey)
        			{
        			case "Period":
        				map.put("sign", FORM_PERIOD);
        				break;
        			case "DataType":
        				map.put("sign", FORM_DATATYPE);
        				break;
        			case "AuditTrail":
        				map.put("sign", FORM_AUDITTRIAL);
        				break;
        			case "Metric":
        				map.put("sign", FORM_METRIC);
        				break;
        			}
        		}
        		else
            {
                // Dimensions in none of the three lists go to the hidden panel; InternalCompany
                // and user-defined dimensions also get a default member, Year, BudgetPeriod,
                // Scenario and Process get none.
                map.put("panel", HIDEDIMPANEL);
                map.put("key", "hid" + (i + 1));
                switch (dimensionKey) {
                    case "Year":
                        map.put("sign", FORM_YEAR);
                        break;
                    case "BudgetPeriod":
                        map.put("sign", FORM_BUDGETPERIOD);
                        break;
                    case "InternalCompany":
                        map.put("sign", FORM_ICENTITY);
                        setDefaultMember(dimensionKey, map,dimension[2]);
                        break;
                    case "Scenario":
                        map.put("sign", "epm_scenemembertree");
                        break;
                    case "Process":
                        map.put("sign", "epm_processmembertree");
                        break;
                    default:
                        map.put("sign", FORM_USERDEFINE);
                        setDefaultMember(dimensionKey, map, dimension[2]);
                        break;
                }
            }
        		list.add(map);
        }
        // Only the first row entry is checked; with Account and Entity as row dimensions, Account
        // ends up last whether it came first or second.
        List<Map<String, String>> panel3List =list.stream().filter(l->StringUtils.equals(l.get("panel"),"panel3")).collect(Collectors.toList());
        if(panel3List.size()>0&&StringUtils.equals(panel3List.get(0).get("dimensionNumber"),"Account")){
            list.remove(panel3List.get(0));//将行维中科目维度放到行维的最后位置
            list.add(panel3List.get(0));
        }
        this.getPageCache().put(ALL, SerializationUtils.toJsonString(list));
    }

    /**
     * Looks up the default member of a dimension in its member tree entity and stores its id and
     * name in the entry as memberId and name.
     */
    private void setDefaultMember(String dimensionKey, Map<String, String> map,String dimensionId) {
        Long modelid=((DynamicObject)this.getModel().getValue("model")).getLong("id");
        String entity="";
        String number="";
        List<QFilter> filters=new ArrayList<>();
        switch (dimensionKey){
            case "Currency":
                entity=FORM_CURRENCY;
                number="CNY";
                break;
            case "ChangeType":
                entity=FORM_CHANGETYPE;
                number="CurrentPeriod";
                break;
            case "Version":
                entity=FORM_VERSION;
                number="VNone";
                break;
            case "Year":
                entity=FORM_YEAR;
                number="AllYear";
                // The Year, BudgetPeriod, Scenario and Process branches return before any query,
                // leaving the entry without a default member.
                return ;
            case "BudgetPeriod":
                entity=FORM_BUDGETPERIOD;
                number="BudgetPeriod";
                return ;
            case "InternalCompany":
                entity=FORM_ICENTITY;
                number="ICNone";
                break;
            case "Scenario":
                entity = "epm_scenemembertree";
                number = "NoScenario";
                return ;
            case "Process":
                entity = "epm_processmembertree";
                number = "Process";
                return ;
            default:
                // Any other dimension is treated as user-defined: its default member is searched
                // by dimension id and a localized name pattern instead of a fixed number.
                entity=FORM_USERDEFINE;
                QFilter filter3 =new QFilter("dimension.id", "=", IDUtils.toLong(dimensionId));
                QFilter filter4 =new QFilter("name", "like", ResManager.loadKDString("不区分%", "ApplyTemplateEditPlugin_5", "epm-eb-formplugin"));
                filters.add(filter3);
                filters.add(filter4);
                break;
        }
        // Every query is limited to the current model; a number filter is added only when a fixed
        // number was set above.
        QFilter filter1 =new QFilter("model.id", "=",IDUtils.toLong(modelid));
        filters.add(filter1);
        if(!StringUtils.equals(number,"")){
            QFilter filter2 =new QFilter("number", "=", number);
            filters.add(filter2);
        }
        // Takes the first row of the query result as the default member.
        DynamicObject query = QueryServiceHelper
                .query(entity, "id,number,name,dimension.number", filters.toArray(new QFilter[0])).get(0);
        map.put("memberId", query.getString("id"));
        map.put("name", query.getString("name"));
    }
    /**
     * Rebuilds the three panel containers from ALL, one field per entry in list order, sends them
     * to the client and makes every listed field visible; ALL must be cached first.
     */
    @SuppressWarnings("unchecked")
    private void viewDimensionsFields()
    {
        List<Map<String, String>> list = (List<Map<String, String>>) SerializationUtils
                .fromJsonString(this.getPageCache().get(ALL), List.class);
        // 重新生成维度容器
        FlexPanelAp hidedimpanel = new FlexPanelAp();
        hidedimpanel.setKey("hidedimpanel");
        FlexPanelAp rowpanel = new FlexPanelAp();
        rowpanel.setKey("rowpanel");
        FlexPanelAp rankpanel = new FlexPanelAp();
        rankpanel.setKey("rankpanel");
        String keys[] = new String[list.size()];
        for (int i = 0; i < list.size(); i++)
        {
            Map<String, String> map = list.get(i);
            // An entry whose panel matches none of the three keys gets no field, though its key is
            // still made visible.
            switch (map.get("panel"))
            {
            case HIDEDIMPANEL:
                addF7Items((ContainerAp) hidedimpanel, map);
                break;
            case ROWPANEL:
                addF7Items((ContainerAp) rowpanel, map);
                break;
            case RANKPANEL:
                addF7Items((ContainerAp) rankpanel, map);
                break;
            }
            keys[i] = map.get("key");
        }
        this.updateControlMetadata("hidedimpanel", hidedimpanel.createControl());
        this.updateControlMetadata("rowpanel", rowpanel.createControl());
        this.updateControlMetadata("rankpanel", rankpanel.createControl());

        this.getView().setVisible(true, keys);
    }

    /**
     * Creates the field control for one entry: hidden-panel fields are 180px text fields with edit
     * style 1 that show the member name, row and column fields are 150px and locked in new, edit
     * and view.
     */
    protected void addF7Items(ContainerAp pageviewpanel, Map<String, String> map)
    {
        FieldAp f7Field = new FieldAp();
        f7Field.setKey(map.get("key"));
        if (map.get("panel").equals(HIDEDIMPANEL))
            f7Field.setWidth(new LocaleString("180px"));
        else{
            f7Field.setWidth(new LocaleString("150px"));
            f7Field.setLock("new,edit,view");
            f7Field.setFieldStyle(1);
            // Row and column fields show the dimension caption as their value, since only hidden
            // dimensions carry a chosen member.
            this.getModel().setValue(map.get("key"),map.get("flag"));
        }


        // The label is the dimension caption in every panel.
        f7Field.setName(new LocaleString(map.get("flag")));

        TextField textField = new TextField();
        textField.setKey(map.get("key"));
        textField.setId(map.get("key"));
        if (map.get("panel").equals(HIDEDIMPANEL))
            textField.setEditStyle(1);
        f7Field.setField((Field) textField);

        f7Field.setFieldTextAlign("center");
        f7Field.setHeight(new LocaleString("40px"));
        f7Field.setLabelWidth(new LocaleString("70px"));
        Style style = new Style();
        Margin margin = new Margin();
        Padding padding = new Padding();
        padding.setRight("14px");
        padding.setLeft("14px");
        margin.setLeft("10px");
        margin.setRight("10px");
        margin.setTop("2px");
        margin.setBottom("2px");
        style.setMargin(margin);
        style.setPadding(padding);
        f7Field.setStyle(style);
        pageviewpanel.getItems().add(f7Field);
    }

    /**
     * Queues a client action that replaces a control's metadata; an empty items array is added
     * when absent, which is how an empty map clears a panel.
     */
    protected void updateControlMetadata(String key, Map<String, Object> ctl)
    {
        List<Object> paras = new ArrayList<>(2);
        paras.add(key);
        ctl.computeIfAbsent("items", k -> new Object[0]);
        paras.add(ctl);
        this.getView().getService(IClientViewProxy.class)
                .addAction("updateControlMetadata", paras);
    }

    /**
     * 拖动放置执行后，改变维度顺序及位置
     */
    @Override
    public void customEvent(CustomEventArgs e)
    {
        super.customEvent(e);
        String name = e.getEventName();
        if ("drop".equals(name))
        {
            String eventArgs = e.getEventArgs();
            // translateMessage turns the drop payload into the target panel key followed by the
            // source field key.
            String[] msg = this.translateMessage(eventArgs);
            String source = msg[1];
            String target = msg[0];
            // Only drops onto panel1, panel3 or panel4 are handled.
            if (!"panel1,panel3,panel4".contains(target))
            {
                return;
            }
            if (this.checkControlKey(source))
            {
                String templatestatus = (String) this.getModel().getValue("templatestatus");
                // A template with status 1 or 2 cannot have its layout changed.
                if("1".equals(templatestatus)||"2".equals(templatestatus)){
                    this.getView().showTipNotification(ResManager
                            .loadKDString("发布状态不允许拖动。", "ApplyTemplateEditPlugin_10", "epm-eb-formplugin"));
                    return;
                }

                String cacheStr=this.getPageCache().get("EntryCurrentColumns");

                // Once form columns are cached under EntryCurrentColumns, the layout is frozen.
                if(StringUtils.isNotEmpty(cacheStr))//已设置表单列不允许拖动
                {
                    ColumnList columnListInfo = SerializationUtils.fromJsonString(cacheStr, ColumnList.class);
                    if(columnListInfo != null && columnListInfo.getColumns().size() > 0)
                    {
                        this.getView().showTipNotification(ResManager.loadKDString("已设置表单列不允许拖动。","ApplyTemplateEditPlugin_11", "epm-eb-formplugin"));
                        return;
                    }
                }

                List<Map<String, String>> allList = SerializationUtils
                        .fromJsonString(this.getPageCache().get(ALL), List.class);

                // Keeps only lowercase letters to get the source panel kind; row12 gives row.
                String sour = source.replaceAll("[^a-z]", "");
                if (StringUtils.equals(sour, "row"))
                {
                    List<Map<String, String>> rowlist = allList.stream()
                            .filter(a -> StringUtils.equals(a.get("panel"), "panel3"))
                            .collect(Collectors.toList());
                    // Dragging out of the row panel needs at least two row entries so one remains;
                    // the column panel below follows the same rule.
                    if (rowlist.size() < 2)
                    {
                        this.getView().showTipNotification(ResManager
                                .loadKDString("必须有一个维度置于行维", "ApplyTemplateEditPlugin_20", "epm-eb-formplugin"));

                        return;
                    }
                }
                else if (StringUtils.equals(sour, "rank"))
                {
                    List<Map<String, String>> ranklist = allList.stream()
                            .filter(a -> StringUtils.equals(a.get("panel"), "panel4"))
                            .collect(Collectors.toList());
                    if (ranklist.size() < 2)
                    {
                        this.getView().showTipNotification(ResManager
                                .loadKDString("必须有一个维度置于列维", "ApplyTemplateEditPlugin_21", "epm-eb-formplugin"));

                        return;
                    }
                }
                // A move into the hidden panel is refused when it would leave both the row and
                // column panels empty.
                if (StringUtils.equals(target, "panel1"))
                {
                    List<Map<String, String>> rowlist = allList.stream()
                            .filter(a -> StringUtils.equals(a.get("panel"), "panel3"))
                            .collect(Collectors.toList());
                    List<Map<String, String>> ranklist = allList.stream()
                            .filter(a -> StringUtils.equals(a.get("panel"), "panel4"))
                            .collect(Collectors.toList());
                    sour = source.replaceAll("[^a-z]", "");
                    if (StringUtils.equals(sour, "row") && ranklist.size() == 0
                            && rowlist.size() == 1)
                    {
                        this.getView().showTipNotification(ResManager
                                .loadKDString("行维和列维不能同时为空", "ApplyTemplateEditPlugin_3", "epm-eb-formplugin"));

                        return;
                    }
                    else if (StringUtils.equals(sour, "rank") && rowlist.size() == 0
                            && ranklist.size() == 1)
                    {
                        this.getView().showTipNotification(ResManager
                                .loadKDString("行维和列维不能同时为空", "ApplyTemplateEditPlugin_3", "epm-eb-formplugin"));

                        return;
                    }
                }

            	for(int i=0;i<allList.size();i++){
            		Map<String, String> map = allList.get(i);
                    if (map.get("key").equals(source))
                    {
                        // checkMoveEnable keeps Entity in the row panel and Metric in the column
                        // panel.
                        if(!checkMoveEnable(target,map.get("dimensionNumber"))){
                            return;
                        }

                        // The entry keeps its number and takes the target's prefix; hid2 dropped
                        // on panel3 becomes row2, and the cached map is changed in place.
                        Map<String, String> newmap = map;
                        newmap.put("panel", target);
                        newmap.put("key", getPrefixFlag(target) + getsuffixNum(source));
                        // 重新赋值
                        this.getModel().setValue(getPrefixFlag(target) + getsuffixNum(source), map.get("name"));
                        // Moving the entry to the end makes it the last field of its new panel
                        // after the redraw.
                        allList.remove(i);
                        allList.add(newmap);
                        break;
                    }
                }
                this.getPageCache().put(ALL, SerializationUtils.toJsonString(allList));
                // 重新绘制维度面板
                this.viewDimensionsFields();
                this.setDraggable();
            }
        }
    }

    /**
     * Returns false with a tip when Entity is dropped outside the row panel or Metric outside the
     * column panel; every other move is allowed.
     */
    private boolean checkMoveEnable(String targetPanel,String dimensionNumber){
        if(SysDimensionEnum.Entity.getNumber().equals(dimensionNumber)
                && (HIDEDIMPANEL.equals(targetPanel) || RANKPANEL.equals(targetPanel))){
            this.getView().showTipNotification(ResManager
                    .loadKDString("组织只能在行维。", "ApplyTemplateEditPlugin_4", "epm-eb-formplugin"));
            return false;
        }
        if(SysDimensionEnum.Metric.getNumber().equals(dimensionNumber)
                && (HIDEDIMPANEL.equals(targetPanel) || ROWPANEL.equals(targetPanel))){
            this.getView().showTipNotification(ResManager
                    .loadKDString("度量只能在列维。", "ApplyTemplateEditPlugin_4", "epm-eb-formplugin"));
            return false;
        }
        return true;
    }


    /**
     * 获取字符串中的数字部分
     *
     * @param source
     * @return
     */
    private String getsuffixNum(String source)
    {
        // Removing every non-digit leaves the key number; "rank12" gives "12".
        String regEx = "[^0-9]"; // 非数字字符
        Pattern p = Pattern.compile(regEx);
        Matcher m = p.matcher(source);
        return m.replaceAll("").trim();
    }

    /**
     * Maps a panel key to its field key prefix: panel1 to hid, panel3 to row, panel4 to rank; any
     * other value gives an empty string.
     */
    private String getPrefixFlag(String target)
    {
        String prefixflag = "";
        switch (target)
        {
        case HIDEDIMPANEL:
            prefixflag = "hid";

            break;
        case ROWPANEL:
            prefixflag = "row";
            break;
        case RANKPANEL:
            prefixflag = "rank";
            break;

        }
        return prefixflag;
    }

    /**
     * Makes the three panels drop targets and each layout field draggable and droppable; a failure
     * for one key is logged and the rest continue. ALL must be cached first.
     */
    private void setDraggable()
    {
        this.getControl("panel1").setDroppable(true);
        this.getControl("panel3").setDroppable(true);
        this.getControl("panel4").setDroppable(true);
        List<Map<String, String>> allList = SerializationUtils
                .fromJsonString(this.getPageCache().get(ALL), List.class);
        for (Map<String, String> map : allList)
        {
            try
            {
                this.getControl(map.get("key")).setDraggable(true);
                this.getControl(map.get("key")).setDroppable(true);
            } catch (Exception e)
            {
            	log.error(e);
            }
        }
    }

    /**
     * Strips the outer brackets, splits on commas and drops the first and last character of each
     * part; ["panel3","hid2"] gives panel3 and hid2.
     */
    private String[] translateMessage(String text)
    {
        text = text.substring(1, text.length() - 1);
        String[] msg = text.split(",");
        for (int i = 0; i < msg.length; i++)
        {
            msg[i] = msg[i].substring(1, msg[i].length() - 1);
        }
        return msg;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e)
    {
        String key = e.getProperty().getName();
        // Limits the dataset selector to datasets of the current model.
        if ("dataset".equals(key))
        {
            Long modelid = ((DynamicObject) this.getModel().getValue("model")).getLong("id");
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = new ArrayList<>();
            QFilter filter = new QFilter("model.id", "=", modelid);
            qFilterList.add(filter);
            ListFilterParameter listFilterParameter = new ListFilterParameter(qFilterList,null);
            showParameter.setListFilterParameter(listFilterParameter);
        }

    }

    /**
     * Reads the id of the model reference; the record must have its model set, which
     * afterCreateNewData does for new records.
     */
    private Long getModelId() {
        return ((DynamicObject) this.getModel().getValue("model")).getLong("id");
    }


    @Override
    public void tabSelected(TabSelectEvent e)
    {
    }

    @Override
    public void cellClick(CellClickEvent e)
    {

    }

    @Override
    public void cellDoubleClick(CellClickEvent e)
    {

    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Every toolbar item except bar_close is cancelled when the saved template no longer
        // exists.
        if(StringUtils.equals(itemKey,"bar_close")){
            //关闭不限制
            return;
        }
        if(!templateExist()){
            evt.setCancel(true);
        }
    }

    /**
     * 模板是否存在
     * @return
     */
    private boolean templateExist(){
        // Unsaved records with an empty id count as existing; for a saved id a missing row shows a
        // tip and returns false.
        Object id = this.getModel().getValue("id");
        if(!IDUtils.isEmptyLong(IDUtils.toLong(id))){
            boolean exists = QueryServiceHelper.exists("eb_applytemplate", id);
            if(!exists){
                this.getView().showTipNotification(ResManager
                        .loadKDString("当前模板不存在，可能已经被删除。", "", "epm-eb-formplugin"));
                return false;
            }
        }
        return true;
    }


    @Override
    public void itemClick(ItemClickEvent evt) {

        super.itemClick(evt);
        String key = evt.getItemKey();
        // btn_basecfg opens the base settings page for this template.
        if(StringUtils.equals(key,"btn_basecfg")){
            openBaseCfgPage();
        }
    }

    /**
     * 打开基础信息设置界面
     */
    private void openBaseCfgPage(){
        // The primary key is read as a long; 0 means the record has not been saved, which is
        // refused below after the existence check.
        long templateId = (long)getModel().getDataEntity().getPkValue();
        checkCurTemplateIsExist();
        Object templateName = getModel().getValue("name");
        if(templateId == 0){
            getView().showTipNotification(ResManager.
                    loadKDString("请先保存单据","ApplyTemplateEditPlugin_0","epm-eb-formplugin"));
            return;
        }
        // The current row and hidden-dimension entries from the layout cache are passed to the
        // settings page as custom params.
        List<Map<String, String>> allList = SerializationUtils
                .fromJsonString(this.getPageCache().get(ALL), List.class);
        List<Map<String, String>> rowlist = allList.stream()
                .filter(a -> StringUtils.equals(a.get("panel"), "panel3"))
                .collect(Collectors.toList());

        List<Map<String, String>> hidelist = allList.stream()
                .filter(a -> StringUtils.equals(a.get("panel"), "panel1"))
                .collect(Collectors.toList());

        // The page id joins this view's page id and the template id, so it is fixed for each
        // template in this view.
        String pageId = getView() .getPageId()+templateId;
        String caption = templateName == null ? "" : ResManager.
                     loadResFormat("%1-模板基础设置","ApplyTemplateEditPlugin_14","epm-eb-formplugin",templateName);
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_applytemplatecfg");
        formShowParameter.setShowTitle(true);
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setCustomParam("templateId",templateId);
        //行维维度列表
        formShowParameter.setCustomParam("rowDims",rowlist);
        formShowParameter.setCustomParam("hideDims",hidelist);
        formShowParameter.setCustomParam("modelId",getModelId());
        formShowParameter.setCustomParam("datasetId",getCurrentBusModelId());//需要数据集id
        formShowParameter.setCaption(caption);
        formShowParameter.setPageId(pageId);
        formShowParameter.setParentFormId(getView().getFormShowParameter().getFormId());
        formShowParameter.setParentPageId(getView().getFormShowParameter().getParentPageId());
        getView().showForm(formShowParameter);
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operatekey = formOperate.getOperateKey();
        // After a successful cancelprepublish, checks whether any report scheme of this model
        // links this template through eb_templateorg.
        if (StringUtils.equals("cancelprepublish", operatekey) &&
                args.getOperationResult() != null &&
                args.getOperationResult().isSuccess()) {
            QFilter filter = new QFilter("model", "=", getModelId());
            long pkValue = Long.parseLong(getModel().getDataEntity().getPkValue().toString());
            // Loads the schemes of the current model only to get their ids for the link query.
            Map<Object, DynamicObject> schemes = BusinessDataServiceHelper.loadFromCache("eb_rptscheme", filter.toArray());
            Set<Object> idsObjs = schemes.keySet();
            List<Long> schemeIds = idsObjs.stream().map(t -> Long.valueOf(t.toString())).collect(Collectors.toList());
            QFilter filter1 = new QFilter("scheme.id", "in", schemeIds);
            Map<Object, DynamicObject> templateOrgMap = BusinessDataServiceHelper.loadFromCache("eb_templateorg", filter1.toArray());
            Set<String> schemeNames = new HashSet<>(16);
            if (templateOrgMap != null) {
                for (DynamicObject value : templateOrgMap.values()) {
                    if (value == null) {
                        continue;
                    }
                    DynamicObject scheme = value.getDynamicObject("scheme");
                    if (scheme == null) {
                        continue;
                    }
                    String name = scheme.getString("name");
                    DynamicObject applyTemplate = value.getDynamicObject("applytemplate");
                    if (applyTemplate == null) {
                        continue;
                    }
                    long id = applyTemplate.getLong("id");
                    // Only links whose applytemplate id equals this record add their scheme name;
                    // rows without scheme or template are skipped.
                    if (pkValue == id) {
                        schemeNames.add(name);
                    }
                }
            }
            // When any scheme references the template, an error lists the scheme names and nothing
            // is reset.
            if (CollectionUtils.isNotEmpty(schemeNames)) {
                String info = String.join(",", schemeNames);
                this.getView().showErrorNotification(ResManager.
                        loadResFormat("该模板已经被以下方案引用:[%1],不能进行此操作", "ApplyTemplateEditPlugin_9", "epm-eb-formplugin", info));
                return;
            }
            // Otherwise redraws the panels from the stored cachedata_tag, sets status 0 and
            // deletes this template's configuration rows.
            List<TempDimConfig> allList = SerializationUtils.fromJsonStringToList(getModel().getValue("cachedata_tag").toString(), TempDimConfig.class);
            this.setTextValue(allList);
            this.viewDimensionsFields();
            this.setDraggable();
            updateBizStatus("0");
            deleteConfigInfo();
            this.getView().showSuccessNotification(ResManager.loadKDString("取消发布成功。", "ApplyTemplateEditPlugin_7", "epm-eb-formplugin"));
        }else if(StringUtils.equals("save", operatekey)){
            //保存设置
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            Object number = this.getModel().getValue("number");
            // After save, nothing is done when the record has no key or number.
            if(pkValue == null || number == null){
                return;
            }
            Long templateId =  Long.valueOf(pkValue.toString());
            String templateNumber = number.toString();

            String  cacheStr=this.getPageCache().get("EntryCurrentColumns");
            if(StringUtils.isNotEmpty(cacheStr))//已设置表单列时，生成默认配置
            {
                // ApplyTemplateCfgService creates a default configuration for this template from
                // the cached columns.
                ColumnList columnList =SerializationUtils.fromJsonString(cacheStr, ColumnList.class);
                ApplyTemplateCfgService.getInstance().createDefaultCfg(templateId,templateNumber,columnList);
            }
        }
    }

    /**
     * 更新单据状态
     */
    private void updateBizStatus(String status){
        // Writes the status to the stored record, mirrors it in the form model and clears the
        // dirty flag so the status change alone does not count as an edit; throws for an unsaved
        // record.
        Object pk = getModel().getDataEntity().getPkValue();
        if(pk == null || (long)pk == 0) {
            throw new KDBizException(ResManager.loadKDString("请先保存单据。",
                    "ApplyTemplateEditPlugin_0", "epm-eb-formplugin"));
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(getModel().getDataEntity().getPkValue(),
                getModel().getDataEntityType());
        if (model != null) {
            model.set("templatestatus", status);
            SaveServiceHelper.save(new DynamicObject[]{model});
            getModel().setValue("templatestatus", status);
            getModel().setDataChanged(false);
        }

    }
    private void deleteConfigInfo(){
        // Deletes every eb_applytemplate_config row whose templateid equals this record's key;
        // throws for an unsaved record.
        Object pk = getModel().getDataEntity().getPkValue();
        if(pk == null || (long)pk == 0) {
            throw new KDBizException(ResManager.loadKDString("请先保存单据",
                    "ApplyTemplateEditPlugin_0", "epm-eb-formplugin"));
        }
        DeleteServiceHelper.delete(FORM_TEMPLATE_CONFIG,new QFilter[]{
                new QFilter("templateid","=",pk)});
    }

    private Long getCurrentBusModelId(){
        // Returns the selected dataset's id, or 0 when no dataset is chosen.
        DynamicObject obj = (DynamicObject) this.getModel().getValue("dataset");
        if(obj == null){
            return 0L;
        }
        return  obj.getLong("id");
    }
    private void lockView(boolean state){
    }

    /**
     * 根据发布状态锁定，解锁视图
     */
    private void lockviewByBizStatus(){
        String status = (String)getModel().getValue("templatestatus");
        lockView("0".equals(status));
    }
}
