/*
 * Lets a user review and narrow the dimension member ranges of each report template, then create
 * and submit an approval bill from them. A tab strip with one page per template is built from the
 * serialized ApproveBill in the "currReportInfo" custom parameter. Each dimension has its own
 * entry grid, keyed either by a system dimension number or by a customize1..customize6 slot, and
 * the two-way "nameMap" kept in the page cache links them. On a tab switch the visible grids are
 * saved to the page cache under the old template id and the new template's ranges are drawn. On
 * btnok every template's ranges are gathered, checked for empty dimensions, written back into the
 * bill and submitted.
 */
package kd.epm.eb.budget.formplugin.ebApproveFlow;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.enums.dimension.SysDimensionEnum;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.utils.ApproveBill.BasicInfoHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * Form plugin that also acts as the F7 and cell-click listener for the dimension grids it
 * registers in registerListener.
 */
public class BgDimRangeSelect extends AbstractFormPlugin implements BeforeF7SelectListener, CellClickListener {

    /**
     * Page-cache key holding the id of the template whose tab is shown; the template ids
     * themselves are also page-cache keys, holding that template's edited ranges in serialized
     * form.
     */
    private static final String CURRENT_TEMPLATE = "CURRENT_TEMPLATE";
    /**
     * Plugin class name attached to the member-selection forms built in click and cellClick.
     */
    private static final String SET_FIELD_CLASS_NAME = "kd.epm.eb.budget.formplugin.ebApproveFlow.SetFieldUnenable";
    /**
     * Prefix of the control keys for the custom dimension slots, numbered 1 to 6 by getNameMap and
     * getAllDim.
     */
    private static final String CUSTOMIZE = "customize";


    /**
     * The order matters: updataUserInfoObject fills applier and the other header fields in the
     * model, and only then can updataUserInfoShow copy them into the labels.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        updataUserInfoObject();
        updataUserInfoShow();
    }

    /**
     * Sets the current user as applier and delegates filling the rest of the header from that user
     * to BasicInfoHelper.setFormInfo.
     */
    private void updataUserInfoObject() {
        IDataModel dataModel = this.getModel();
        dataModel.setValue("applier", UserUtils.getUserId());
        BasicInfoHelper.setFormInfo(dataModel, this.getView(), false);
    }

    /**
     * Copies the header values from the model into the display labels and the avatar image; when
     * applier is empty it shows a tip and leaves every label untouched.
     */
    private void updataUserInfoShow(){
        IDataModel dataModel = this.getModel();
        DynamicObject object = (DynamicObject) dataModel.getValue("applier");
        if(object == null){
            this.getView().showTipNotification(ResManager.loadKDString("获取用户信息失败","EbAdjustBillEditPlugin_24", "epm-eb-formplugin"));
            return;
        }
        Label label = this.getControl("appliertag");
        label.setText(object.getString("name"));
        label = this.getControl("userphone");
        label.setText(object.getString("phone"));
        Image pic = this.getControl("userpic");
        Long userId = object.getLong("id");
        List<Long> userIds = new ArrayList<>();
        userIds.add(userId);
        // The avatar lookup takes a list of ids, so the single user id is wrapped in a one-element
        // list and its path is read back by the same id.
        Map<Long, String> userPics = UserServiceHelper.getUserAvatarPath(userIds, true);
        pic.setUrl(userPics.get(userId));

        label = this.getControl("positiontag");
        label.setText((String) dataModel.getValue("position"));

        label = this.getControl("companytag");
        object = (DynamicObject) dataModel.getValue("company");
        // When company or department is null, the matching label is left with whatever text it
        // already had.
        if(object != null) {
            label.setText(object.getString("name"));
        }
        object = (DynamicObject) dataModel.getValue("department");
        label = this.getControl("departmenttag");
        if(object != null) {
            label.setText(object.getString("name"));
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers listeners on every possible dimension key, meaning all system dimension
        // numbers plus customize1..customize6, because which ones a template uses is only known
        // once data is bound.
        addClickListeners("btnok","switchdept");
        List<String> dimNumber = getAllDim();
        dimNumber.forEach(dim -> {
            // The null checks skip keys that have no control on this form, so the fixed list of
            // keys can be registered safely against any layout.
            BasedataEdit edit = (BasedataEdit) this.getView().getControl(dim);
            if (edit!=null){
                edit.addBeforeF7SelectListener(this);
            }
            EntryGrid grid =(EntryGrid) this.getView().getControl(dim + "entry");
            if (grid != null) {
                grid.addCellClickListener(this);
            }
        });

        Tab tab = (Tab)this.getView().getControl("tabap");
        // Each tab selection first saves the grids of the tab being left and then redraws for the
        // chosen template, through tabClick with refresh true.
        tab.addTabSelectListener(event -> tabClick(event.getTabKey(),true));


    }


    /**
     * Adds the dynamically built "tabap" tab control, one page per template, to the form metadata
     * from the same show parameter that beforeBindData and the other methods read.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e){
        super.loadCustomControlMetas(e);
        FormShowParameter formShowParameter = (FormShowParameter) e.getSource();
        e.getItems().add(getTabap(formShowParameter).createControl());
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The first key of the template map decides which tab is drawn first; with an empty map
        // the toArray()[0] access throws.
        Map<Long, Map<String, List<Pair<String, Integer>>>> templateDimMap = getTemplateDimMap();
        // CURRENT_TEMPLATE is still empty at this point, so tabClick saves nothing and only loads
        // and draws the first template.
        tabClick(Long.toString(((Long)templateDimMap.keySet().toArray()[0]).longValue()),true);
        // When the parent view is the approval bill form, the operate panel is hidden.
        if (this.getView().getParentView() != null && "bcm_eb_approvebill".equals(this.getView().getParentView().getEntityId())){
            this.getView().setVisible(Boolean.FALSE,new String[]{"operatepanel"});
        }

        //隐藏新增和删除
        this.getView().setVisible(Boolean.FALSE, "newrow","deleterow");


    }


    /**
     * Builds the case-insensitive name map for one template's dimensions. A system dimension maps
     * to itself. Each custom dimension takes the next free customize slot and is mapped in both
     * directions, and its flex panel title is set to the dimension's name. Example: for [Entity,
     * A, B], A maps to customize1 and customize1 to A, while B maps to customize2 and back. A
     * seventh custom dimension throws a KDBizException.
     */
    private Map<String,String> getNameMap(List<String> dims,Long modelId){
        Map<String, String> res = new CaseInsensitiveMap<>();
        // 周期、版本、数据， 公司、部门、等
        List<String> dimNumber = Arrays.stream(SysDimensionEnum.values()).map(SysDimensionEnum::getNumber).collect(Collectors.toList());
        // Slot counter; it only advances for custom dimensions, so system dimensions never use up
        // a slot.
        int current = 1;
        Map<String, String> dimformMap = ApproveCommon.getDimFormID(modelId);
        for (String dim : dims) {
            if(dimNumber.contains(dim)){
                res.put(dim,dim);
                continue;
            }
            // Only six custom slots exist on the form, which is why the counter is checked against
            // 6 before a slot is assigned.
            if(current<=6){
                // 缓存自定义的维度
                DynamicObject cacheDim = ApproveCommon.cacheMembDynamicObject(dimformMap.get(dim), ApproveCommon.getCommonFilter(modelId, dim));
                res.put(dim,CUSTOMIZE + current);
                res.put(CUSTOMIZE + current,dim);
                // 自定义维度面板的标题取维度名称
                String key = CUSTOMIZE + current + "flex";
                Map<String,Object> ctl = new HashMap<>();
                ctl.put("id",key);
                ctl.put("text",new LocaleString(cacheDim.getString("name")));
                ctl.put("type","flexpanel");
                // Updates the panel's metadata so its caption shows the dimension name rather than
                // the generic slot key.
                this.getView().updateControlMetadata(key, ctl);
                current++;
            }else{
                throw new KDBizException(ResManager.loadKDString("自定义维度超过6个不支持","BgDimRangeSelect_0","epm-eb-budget"));
            }
        }
        return res;

    }

    /**
     * 获取所有的维度清单
     * @return 维度清单
     */
    private List<String> getAllDim() {
        // Returns every control key a dimension can use: all system dimension numbers followed by
        // customize1 to customize6. It is used both for registering listeners and for hiding every
        // panel before a redraw.
        ArrayList<String> res = Arrays.stream(SysDimensionEnum.values()).map(SysDimensionEnum::getNumber).collect(Collectors.toCollection(ArrayList::new));
        for(int i=1;i<=6;i++){
            res.add(CUSTOMIZE+i);
        }
        return res;
    }

    /**
     * 设置维度范围到每个面板
     * @param dimformMap  维度id对应
     * @param dim  当前维度
     * @param entry  维度信息entry
     * @param finalName 最小维度在html上的名字
     * @param modelId  模型id
     */
    private void setEntryValue(Map<String, String> dimformMap, String dim, Map.Entry<String, List<Pair<String, Integer>>> entry, String finalName,Long modelId,IModelCacheHelper helper) {
        // Each grid row has three fields, all derived from the lowercased slot name: the member
        // field itself, "combo" holding the range scope and "f7" holding the display name.
        TableValueSetter tableValueSetter = new TableValueSetter(finalName.toLowerCase(),finalName.toLowerCase()+"combo",finalName.toLowerCase()+"f7");
        // The old rows are deleted and the new ones batch-created between beginInit and endInit,
        // and the entry is refreshed in the view afterwards so the grid shows exactly this
        // template's members.
        this.getModel().beginInit();
        for (Pair<String, Integer> number : entry.getValue()) {
            // Looks up each member by dimension number and member number (p1) in the model cache
            // and writes its id, the scope p2 as text and its name.
            Member member = helper.getMember(dim ,number.p1);
            tableValueSetter.addRow(member.getId(),number.p2.toString(),member.getName());
        }
        this.getModel().deleteEntryData(finalName.toLowerCase() + "entry");
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(finalName.toLowerCase() + "entry", tableValueSetter);
        this.getModel().endInit();
        this.getView().updateView(finalName.toLowerCase() + "entry");
    }

    /**
     * 展现当前模板的维度值
     * @param dimInfo
     */
    private void showCurrentTemplate(Map<String, List<Pair<String, Integer>>> dimInfo, Long ebOrgId){
        // Draws one template's ranges. It rebuilds nameMap and stores it in the page cache, where
        // getCurrentDimRange, click, closedCallBack, beforeF7Select and cellClick read it back. It
        // then hides every dimension panel and shows entityflex plus one panel for each dimension
        // that has a non-empty member list.
        Long modelId = getModelId();
        IModelCacheHelper helper =  ModelCacheContext.getOrCreate(modelId);
        Map<String, String> nameMap = getNameMap(new ArrayList<>(dimInfo.keySet()),modelId);
        Map<String, String> dimformMap = ApproveCommon.getDimFormID(modelId);
        this.getPageCache().put("nameMap", ObjectSerialUtil.toByteSerialized(nameMap));
        List<String> dimNumber = getAllDim();
        dimNumber.forEach(dim -> this.getView().setVisible(false,dim.toLowerCase() + "flex"));
        this.getView().setVisible(true,"entityflex");

        // 设置具体值
        for (Map.Entry<String, List<Pair<String, Integer>>> entry : dimInfo.entrySet()) {
            String dim = entry.getKey();
            // A dimension with a null or empty list is skipped, so its panel stays hidden and its
            // grid keeps its earlier rows.
            if(entry.getValue()==null || entry.getValue().size()==0){
                continue;
            }
            String finalName = nameMap.get(dim);
            this.getView().setVisible(true, finalName.toLowerCase() + "flex");
            // The entity dimension ignores the template's list and always shows the bill's single
            // organization.
            if(dim.equalsIgnoreCase("entity")){
                setEntityEntryValue(dim, ebOrgId, finalName,helper);
            }else {
                this.setEntryValue(dimformMap, dim, entry, finalName,modelId,helper);
            }
        }
    }

    /**
     * Fills the entity grid with one row for the organization id from the bill, using the fixed
     * scope value "50". An id missing from the model cache throws with that id in the message.
     */
    private void setEntityEntryValue(String dim, Long ebOrgId, String finalName,IModelCacheHelper helper) {
        Member entityMember = helper.getMember(SysDimensionEnum.Entity.getNumber(),ebOrgId);
        if (entityMember==null) {
            throw new KDBizException(ResManager.loadResFormat("该组织id不存在。%1","ReportListPlugin_45", "epm-eb-budget",ebOrgId));
        }
        TableValueSetter tableValueSetter = new TableValueSetter(finalName.toLowerCase(),finalName.toLowerCase()+"combo",finalName.toLowerCase()+"f7");
        this.getModel().beginInit();
        tableValueSetter.addRow(entityMember.getId(),"50",entityMember.getName());
        this.getModel().deleteEntryData(finalName.toLowerCase() + "entry");
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(finalName.toLowerCase() + "entry", tableValueSetter);
        this.getModel().endInit();
        this.getView().updateView(finalName.toLowerCase() + "entry");
    }

    /**
     * 点击tab动作
     * @param refresh  是否要刷新展示
     */
    private void tabClick(String template,boolean refresh) {
        // On the first call no template is cached yet, so nothing is saved.
        String beforeTemplate = getPageCache().get(CURRENT_TEMPLATE);
        if(StringUtils.isNotBlank(beforeTemplate)){
            Map<String, List<Pair<String, Integer>>> currentDimRange = getCurrentDimRange();
            getPageCache().put(beforeTemplate, ObjectSerialUtil.toByteSerialized(currentDimRange));
        }
        // CURRENT_TEMPLATE is updated before the early returns below, so a later save goes to the
        // new template's key even when the period fields were not set.
        this.getPageCache().put(CURRENT_TEMPLATE,template);
        String templateStr = getPageCache().get(template);
        ApproveBill approveBill = getApproveBill();
        // Maps template id to task-process id; if this parameter is absent the method stops before
        // setting any period fields or redrawing.
        Map<Long, Long> templateTaskProcessId = ObjectSerialUtil.deSerializedBytes((String)this.getView().getFormShowParameter().getCustomParam("templateTaskProcessId"));
        if(templateTaskProcessId==null){
            return;
        }
        long taskProcessId = templateTaskProcessId.get(Long.valueOf(template));
        String selectFields = "id,model,fyear,period,period.number periodnumber,entity,template,reportstatus,currency,scene";
        // Reads the report-entity record of that task process; if none exists the method also
        // returns without a redraw.
        DynamicObject taskList = QueryServiceHelper.queryOne("eb_reportentity", selectFields, new QFilter[]{new QFilter("id", "=", taskProcessId)});
        if(taskList==null){
            return;
        }
        long year = taskList.getLong("fyear");
        String periodNumber = taskList.getString("periodnumber");
        // The base period becomes a one-period range, so a period number N gives "N-N".
        String periodContent = String.format("%s-%s",periodNumber,periodNumber);
        // The bill's dimension version id is parsed to a long, and 0 is used when it is null.
        long version = approveBill.getDimVersionID()==null ? 0L : Long.parseLong(approveBill.getDimVersionID());
        long dataType = 0L;
        this.getModel().setValue("baseperiod",periodContent);
        this.getModel().setItemValueByID("baseyear", year,0);
        this.getModel().setItemValueByID("baseversion",  version,0);
        this.getModel().setItemValueByID("basedatatype",  dataType,0);
        if(refresh){
            // Ranges the user already edited on this tab, stored in the page cache, take
            // precedence over the template defaults carried in the bill.
            if(StringUtils.isNotBlank(templateStr)){
                showCurrentTemplate(ObjectSerialUtil.deSerializedBytes(templateStr),approveBill.getEbOrgId());
            }else {
                showCurrentTemplate(approveBill.getTemplateDimMapWithScope().get(Long.valueOf(template)),approveBill.getEbOrgId());
            }
        }

    }

    /**
     * 获取模板下的维度范围信息
     *
     * @return
     */
    private Map<Long,Map<String,List<Pair<String,Integer>>>> getTemplateDimMap() {
        // Deserializes the bill from the show parameter on every call, so it always returns the
        // original default ranges; user edits live only in the page cache.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        ApproveBill billInfp = ObjectSerialUtil.deSerializedBytes((String) formShowParameter.getCustomParam("currReportInfo"));
        return billInfp.getTemplateDimMapWithScope();
    }

    /**
     * Deserializes a fresh ApproveBill from "currReportInfo" on each call; changes made to the
     * returned object are not stored anywhere.
     */
    private ApproveBill getApproveBill() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        ApproveBill billInfp = ObjectSerialUtil.deSerializedBytes((String) formShowParameter.getCustomParam("currReportInfo"));
        return billInfp;
    }

    private Long getModelId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return IDUtils.toLong(formShowParameter.getCustomParam("modelId"));
    }

    /**
     * Builds the tab control with one page per template id. The page key is the id as text and the
     * caption comes from the "templateName" parameter. Pages have zero height, so the strip only
     * serves as a template selector. A null or empty template map yields a tab with no pages.
     */
    private TabAp getTabap(FormShowParameter formShowParameter) {
        ApproveBill billInfp = ObjectSerialUtil.deSerializedBytes((String) formShowParameter.getCustomParam("currReportInfo"));
        Map<Long, Map<String, List<Pair<String, Integer>>>> templateDimMap = billInfp.getTemplateDimMapWithScope();
        Map<String,String> templateName = (Map<String,String>) formShowParameter.getCustomParam("templateName");
        TabAp ap = new TabAp();
        ap.setKey("tabap");

        if (templateDimMap != null && templateDimMap.size() > 0) {
            for (Object o : templateDimMap.keySet()) {
                TabPageAp tabPageAp = new TabPageAp();
                String tabPageId = o.toString();
                tabPageAp.setKey(tabPageId);
                tabPageAp.setName(new LocaleString(templateName.get(tabPageId)));
                tabPageAp.setGrow(0);
                tabPageAp.setShrink(0);
                tabPageAp.setHeight(new LocaleString("0px"));
                ap.getItems().add(tabPageAp);
            }
        }
        return ap;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only when the caller passed a "result" parameter is a serialized OperationResult shown,
        // and only if it carries error infos.
        if(!this.getView().getFormShowParameter().getCustomParams().containsKey("result")){
            return;
        }
        String res = (String)this.getView().getFormShowParameter().getCustomParam("result");
        if(StringUtils.isNotBlank(res)){
            OperationResult result = ObjectSerialUtil.deSerializedBytes(res);
            if(result.getAllErrorInfo().size()>0){
                this.getView().showOperationResult(result);
            }
        }
    }

    /**
     * Reads the visible grids back into ranges for the current template, keyed by the original
     * dimension number. It returns null when no template is current. Rows without a member number
     * are dropped, and each remaining row gives the pair (member number, scope from the combo
     * field).
     */
    private Map<String,List<Pair<String,Integer>>> getCurrentDimRange(){
        String template = this.getPageCache().get(CURRENT_TEMPLATE);
        if(StringUtils.isEmpty(template)){
            return null;
        }
        Map<String, String> nameMap = ObjectSerialUtil.deSerializedBytes(getPageCache().get("nameMap"));
        Map<Long, Map<String, List<Pair<String, Integer>>>> templateDimMap = getTemplateDimMap();
        Map<String, List<Pair<String, Integer>>> res = new HashMap<>(templateDimMap.size());
        // Only dimensions listed in the template's default map are read, so grids of other slots
        // are never saved.
        if(templateDimMap.containsKey(Long.valueOf(template))){
            Map<String, List<Pair<String, Integer>>> dimInfo = templateDimMap.get(Long.valueOf(template));
            for (Map.Entry<String, List<Pair<String, Integer>>> entry : dimInfo.entrySet()) {
                String dim = entry.getKey();
                String finalName = nameMap.get(dim);
                // Hidden dimensions are still read. For the entity dimension the stored range
                // becomes the organization's member number with scope 50, since that is the only
                // row drawn.
                DynamicObjectCollection members = getModel().getEntryEntity(finalName + "entry");
                List<Pair<String,Integer>> rowInfo = new ArrayList<>();
                members.forEach(row -> {
                    if(row.get(finalName+".number")!=null){
                        rowInfo.add(Pair.onePair(row.get(finalName+".number").toString(),row.getInt(finalName+"combo")));
                    }
                });
                res.put(dim,rowInfo);
            }
        }
        return res;
    }


    /**
     * Merges ranges for submission: each template uses its edited ranges from the page cache when
     * present, otherwise the defaults from the bill. A template whose tab was never visited or
     * saved is therefore submitted unchanged.
     */
    private Map<Long,Map<String,List<Pair<String,Integer>>>> getUserSelectDimInfo(){
        Map<Long, Map<String, List<Pair<String, Integer>>>> templateDimMap = getTemplateDimMap();
        Map<Long,Map<String,List<Pair<String,Integer>>>> result = new HashMap<>(templateDimMap.size());
        for (Map.Entry<Long, Map<String, List<Pair<String, Integer>>>> entry : templateDimMap.entrySet()) {
            Long template = entry.getKey();
            String temInfoStr = this.getPageCache().get(template.toString());
            if(StringUtils.isNotBlank(temInfoStr)){
                Map<String,List<Pair<String,Integer>>> row = ObjectSerialUtil.deSerializedBytes(temInfoStr);
                result.put(Long.valueOf(template.toString()),row);
            }else{
                // 页签未缓存维度范围时，取模板默认的维度范围
                result.put(template,entry.getValue());
            }
        }
        return result;
    }


    /**
     * Returns true as soon as any dimension of any template has a null or empty member list. A
     * null or empty map returns false.
     */
    private boolean checkHasNullDim(Map<Long,Map<String,List<Pair<String,Integer>>>> userSelectDimInfo){
        if(userSelectDimInfo==null || userSelectDimInfo.size()==0){
            return false;
        }
        for (Map.Entry<Long, Map<String, List<Pair<String, Integer>>>> reportSingleEntry : userSelectDimInfo.entrySet()) {
            Map<String, List<Pair<String, Integer>>> reportSingleDims = reportSingleEntry.getValue();
            for (Map.Entry<String, List<Pair<String, Integer>>> reportSingleDimsEntry : reportSingleDims.entrySet()) {
                List<Pair<String, Integer>> dims = reportSingleDimsEntry.getValue();
                if(dims==null || dims.size()==0){
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // 检查权限，有提交权限才能执行下面的提交
            ApproveBillAutoCreate commitHelper = new ApproveBillAutoCreate();
            String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
            DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "checkPermission",
                    new Object[]{Long.parseLong(modelId), UserUtils.getUserId(), AppMetadataCache.getAppInfo(this.getView().getFormShowParameter().getAppId()).getId(),
                    "bcm_eb_approvebill", "btn_submit" }
            );

            // Flushes the visible grids into the page cache without redrawing; without this step
            // the edits on the current tab would not reach getUserSelectDimInfo.
            tabClick(getPageCache().get(CURRENT_TEMPLATE),false);
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // A fresh bill is deserialized here and then changed in place: its department is taken
            // from the form and its ranges from the user's selection.
            ApproveBill currReportInfo = ObjectSerialUtil.deSerializedBytes((String) formShowParameter.getCustomParam("currReportInfo"));
            DynamicObject dept = (DynamicObject) getModel().getValue("department");
            if(dept!=null){
                currReportInfo.setDepartment(dept.getLong("id"));
            }
            Map<Long, Map<String, List<Pair<String, Integer>>>> userSelectDimInfo = getUserSelectDimInfo();
            // Submission stops with a tip if any dimension ended up with no members, so no bill is
            // created in that case.
            if(checkHasNullDim(userSelectDimInfo)){
                this.getView().showTipNotification(ResManager.loadKDString("存在为空的维度，不能提交！", "BgDimRangeSelect_3", "epm-eb-formplugin"));
                return;
            }

            currReportInfo.setTemplateDimMapWithScope(userSelectDimInfo);

            // The bill is created from a one-element list; the returned array holds the created
            // bill objects, whose "id" values are passed to the submit operation.
            Object[] approveBillIds = commitHelper.createApproveBillAuto(Collections.singletonList(currReportInfo));
            if (approveBillIds != null && approveBillIds.length > 0) {
                // 提交单据
                OperateOption op = OperateOption.create();
                // The operate option marks the submit with the app number "eb".
                op.setVariableValue("currbizappid","eb");
                OperationResult operationResult = OperationServiceHelper.executeOperate("submit", "bcm_eb_approvebill", Arrays.stream(approveBillIds).map(billId -> ((DynamicObject) billId).get("id")).toArray(), op);

                if (operationResult.isSuccess()) {
                    String opName = ResManager.loadKDString("报表提交", "BgDimRangeSelect_4", "epm-eb-budget");
                    List<String> errInfo = new ArrayList<>(operationResult.getAllErrorInfo().size());
                    for (OperateErrorInfo operateErrorInfo : operationResult.getAllErrorInfo()) {
                        errInfo.add(operateErrorInfo.getMessage());
                    }
                    String opDescription = ResManager.loadKDString("提交成功", "BgDimRangeSelect_5", "epm-eb-budget");
                    OperationLogUtil.log(this.getView().getFormShowParameter().getAppId(),
                            this.getView().getFormShowParameter().getFormId(), opName, opDescription);
                    // On success the operation is logged, TRUE is returned to the parent view and
                    // this form closes.
                    this.getView().returnDataToParent(Boolean.TRUE);
                    this.getView().close();
                } else {
                    // On failure the form stays open, shows the operation result and logs the
                    // error messages joined into the description.
                    this.getView().showOperationResult(operationResult);
                    String opName = ResManager.loadKDString("报表提交", "BgDimRangeSelect_4", "epm-eb-budget");
                    List<String> errInfo = new ArrayList<>(operationResult.getAllErrorInfo().size());
                    for (OperateErrorInfo operateErrorInfo : operationResult.getAllErrorInfo()) {
                        errInfo.add(operateErrorInfo.getMessage());
                    }
                    String opDescription = ResManager.loadResFormat("提交失败:%1", "CommitCommand_17", "epm-eb-budget", String.join(",", errInfo.toString()));
                    OperationLogUtil.log(this.getView().getFormShowParameter().getAppId(),
                            this.getView().getFormShowParameter().getFormId(), opName, opDescription);
                }
            }else {
                this.getView().showTipNotification(ResManager.loadKDString("创建审批单失败", "BgDimRangeSelect_2", "epm-eb-budget"));
            }

        }else if("switchdept".equals(key)){
            // Opens the user-department list as a modal form. The user id, department id and
            // position are passed only in nested order: department only with a user, position only
            // with a department.
            FormShowParameter  formShowParameter = new FormShowParameter();
            formShowParameter.setShowTitle(true);
            formShowParameter.setFormId("eb_userdeptlist");
            Object user = this.getModel().getValue("applier");
            Object dept = this.getModel().getValue("department");
            String position = (String)getModel().getValue("position");
            if(user instanceof DynamicObject){
                formShowParameter.setCustomParam("user",((DynamicObject)user).getString("id"));
                if(dept instanceof DynamicObject){
                    formShowParameter.setCustomParam("dept.id", ((DynamicObject)dept).getString("id"));
                    if(position != null){
                        formShowParameter.setCustomParam("position",position);
                    }
                }
            }
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The "switchdept" action id routes the returned department data to the first branch
            // of closedCallBack.
            formShowParameter.setCloseCallBack(new CloseCallBack(this,"switchdept"));
            this.getView().showForm(formShowParameter);
        }
        // Handles clicks on controls whose key ends in "f7" by opening a member-selection form for
        // that dimension slot.
        if (key != null && key.endsWith("f7")) {
            // Strips "entry" from the key to get the slot name that nameMap is looked up by.
            String dimnum = key.replace("entry","");
            // 判断是切换公司还是 维度成员选择
            int row = 0;
            String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
            // The page id is this page's id plus the control key, so each control gets its own
            // page id.
            String pageId = this.getView().getPageId() + key;
            FormShowParameter para = new FormShowParameter();
            // The internal-company field uses its own selection form; every other dimension uses
            // the common one.
            if (key.contains("internalcompanyf7")) {
                para.setFormId("eb_mulmemberf7_tem_ic");
            } else {
                para.setFormId("eb_mulmemberf7base_tem");
            }
            para.getOpenStyle().setShowType(ShowType.Modal);

            Map<String, Object> params = new HashMap<>(2);
            Map<String, String> nameMap = ObjectSerialUtil.deSerializedBytes(getPageCache().get("nameMap"));
            // Translates the slot name, such as customize1, back to the real dimension number for
            // the filter and the "sign" parameter.
            String finalDimNumber = nameMap.get(dimnum);
            // 设置维度特征
            DynamicObject cacheDim = ApproveCommon.cacheMembDynamicObject(dimnum, ApproveCommon.getCommonFilter(Long.valueOf(modelId), finalDimNumber));
            // The selection form receives the dimension's "seq" value as its "dimension"
            // parameter.
            params.put("dimension", cacheDim.get("seq").toString());
            this.getPageCache().put("KEY_MODEL_ID", modelId);
            params.put("sign", finalDimNumber);
            para.setCustomParams(params);
            para.setPageId(pageId);
            para.setCaption(ResManager.loadResFormat("成员选择 - %1", "BgDimRangeSelect_3", "epm-eb-budget",cacheDim.getString("name")));
            para.addCustPlugin(SET_FIELD_CLASS_NAME);
            // The action id has the form "slot-0", which closedCallBack splits into exactly two
            // parts to find the dimension; the row part is always 0.
            CloseCallBack closeCallBack = new CloseCallBack(this, dimnum + "-" + row);
            para.setCloseCallBack(closeCallBack);
            this.getView().showForm(para);
        }
    }


    /**
     * Handles the two modal callbacks. "switchdept" applies the returned JSON map of user and
     * department data to the header. Any other action id of the form "slot-row" writes the
     * selected members into that slot's grid.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("switchdept".equals(actionId)) {
            String data = (String)closedCallBackEvent.getReturnData();
            if(data!=null){
                IDataModel dataModel = this.getModel();
                Map<String, String> dataMap = SerializationUtils.fromJsonString(data, Map.class);
                BasicInfoHelper.setFormInfo(dataModel,this.getView(),dataMap);
            }
        }else {
            // Action ids that do not split into exactly two parts on "-" are ignored.
            String[] data = actionId.split("-");
            if (data.length != 2) {
                return;
            }
            // 维度
            String dim = data[0];
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // Each selected member is reduced to id, scope, number, name and pid.
                DynamicObjectCollection doc = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
                Map<String, String> nameMap = ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("nameMap"));
                if (doc != null) {
                    List<Map<String, String>> list = new ArrayList<>();
                    for (DynamicObject dynamicObject : doc) {
                        Map<String, String> map = new HashMap<>(5);
                        map.put("id", dynamicObject.getString("id"));
                        map.put("scope", dynamicObject.getString("scope"));
                        map.put("number", dynamicObject.getString("number"));
                        map.put("name", dynamicObject.getString("name"));
                        map.put("pid", dynamicObject.getString("pid"));
                        list.add(map);

                    }
                    // The selection is cached as JSON under the real dimension number taken from
                    // nameMap, not under a template id.
                    this.getPageCache().put(nameMap.get(dim), SerializationUtils.toJsonString(list));
                    this.refreshDim(dim, list);
                }

            }
        }

    }

    /**
     * 刷新指定维度分录的值
     * @param dim
     * @param list
     */
    private void refreshDim(String dim, List<Map<String, String>> list) {
        // Replaces a slot's rows with the selected members, one row per list entry in list order.
        this.getModel().deleteEntryData(dim + "entry");
        // Creates exactly list.size() empty rows first, so each member can then be written by its
        // index i.
        this.getModel().batchCreateNewEntryRow(dim.toLowerCase() + "entry", list.size());
        int i = 0;
        for (Map<String, String> dimMap : list) {
            // The member id must be set before the next line reads back the resolved base-data
            // object, whose name then fills the f7 display field.
            getModel().setValue(dim.toLowerCase(), dimMap.get("id"), i);
            DynamicObject object = (DynamicObject)getModel().getValue(dim.toLowerCase(), i);
            getModel().setValue(dim.toLowerCase() + "f7", object.getString("name"), i);
            // The scope string returned by the selection form is written into the combo field,
            // which getCurrentDimRange later reads as an int.
            getModel().setValue(dim.toLowerCase() + "combo", dimMap.get("scope"), i);
            i++;
        }
        getView().updateView(dim.toLowerCase() + "entry");
    }

    /**
     * Restricts the F7 base-data list to the current model and the member numbers in the current
     * template's default range for this dimension, with multi-select on. Scope values are ignored
     * here; only the numbers filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter formShowParameter1 = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        formShowParameter1.setMultiSelect(true);
        ListFilterParameter listFilterParameter = formShowParameter1.getListFilterParameter();
        String key = ((BasedataEdit)beforeF7SelectEvent.getSource()).getKey();
        String template =this.getPageCache().get(CURRENT_TEMPLATE);
        // Any "f7" in the key is stripped, and nameMap then gives the real dimension number for
        // the slot.
        String dimnum = key.replace("f7", "");
        CaseInsensitiveMap<String, String> nameMap = ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("nameMap"));
        String number = nameMap.get(dimnum);
        Long modelId = getModelId();
        Map<Long, Map<String, List<Pair<String, Integer>>>> templateDimMap = getTemplateDimMap();
        // Ranges come from the bill's defaults via getTemplateDimMap, not from edits cached in the
        // page cache.
        List<Pair<String, Integer>> memberNumbers = templateDimMap.get(Long.valueOf(template)).get(number);
        if(memberNumbers.size()>0){
            listFilterParameter.getQFilters().add(new QFilter("model", "=", modelId));
            listFilterParameter.getQFilters().add(new QFilter("number", "in", memberNumbers.stream().map(pair-> pair.p1).collect(Collectors.toList())));
        }else {
            // An empty range adds a filter that can never match (1 = 2), so the list shows no
            // rows.
            listFilterParameter.getQFilters().add(new QFilter("1", "=", 2));
        }
        // 自定义维度过滤
        if(key.startsWith(CUSTOMIZE)){
            // Custom dimensions also need the dimension-number filter, because members are matched
            // by number within the model.
            listFilterParameter.getQFilters().add(new QFilter("dimension.number", "=", number));
        }
    }

    /**
     * For cells whose field key ends in "f7", prepares a member-selection form for that slot. The
     * parameters include the dimension's "dseq", the real dimension number as "sign" and a
     * "filter" holding every member covered by the current template's ranges.
     */
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        cellClickEvent.getRow();
        if (fieldKey != null && fieldKey.endsWith("f7")) {
            String dimNum =fieldKey.replace("f7","");
            String modelId = (String) this.getView().getFormShowParameter().getCustomParam("modelId");
            CaseInsensitiveMap<String,String> nameMap = ObjectSerialUtil.deSerializedBytes(this.getPageCache().get("nameMap"));
            String number = nameMap.get(dimNum);
            Map<String, String> dimformMap = ApproveCommon.getDimFormID(Long.valueOf(modelId));
            // 维度
            DynamicObject selDim = ApproveCommon.getDimensionByNum(dimformMap.get(number), Long.valueOf(modelId));
            String pageId = this.getView().getPageId() + fieldKey;
            FormShowParameter para = new FormShowParameter();
            if (fieldKey.contains("internalcompanyf7")) {
                para.setFormId("eb_mulmemberf7_tem_ic");
            } else {
                para.setFormId("eb_mulmemberf7base_tem");
            }
            para.getOpenStyle().setShowType(ShowType.Modal);

            Map<String, Object> params = new HashMap<>(2);
            params.put("dimension", selDim.get("dseq").toString());
            this.getPageCache().put("KEY_MODEL_ID", modelId);
            params.put("sign",number);
            // find值
            Map<Long, Map<String, List<Pair<String, Integer>>>> templateDimMap = getTemplateDimMap();
            String currentTemplate =this.getPageCache().get(CURRENT_TEMPLATE);
            if(StringUtils.isNotBlank(currentTemplate)){
                List<Pair<String, Integer>> dimlst = templateDimMap.get(Long.valueOf(currentTemplate)).get(number);
                List<String> filter = Lists.newArrayListWithExpectedSize(dimlst.size());
                for (int i = 0; i < dimlst.size(); i++) {
                    Pair<String, Integer> dimPair = dimlst.get(i);
                    // Each (member number, scope) pair of the range is expanded into its member
                    // set by ApproveCommon.getMembersByRange, and all the sets are added to one
                    // filter list.
                    Set<String> rangeMembers = ApproveCommon.getMembersByRange(Long.parseLong(modelId), dimformMap.get(number), dimPair.p1, dimPair.p2);
                    filter.addAll(rangeMembers);
                }
                // With no current template no "filter" parameter is added, and only dimension and
                // sign are passed.
                params.put("filter", filter);
            }
            para.setCustomParams(params);

            para.setPageId(pageId);
            para.setCaption(ResManager.loadResFormat("成员选择 - %1", "BgDimRangeSelect_3", "epm-eb-budget",selDim.getString("name")));

            para.addCustPlugin(SET_FIELD_CLASS_NAME);
        }
    }
    /**
     * No action on double click; the method exists to implement CellClickListener.
     */
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }
}
