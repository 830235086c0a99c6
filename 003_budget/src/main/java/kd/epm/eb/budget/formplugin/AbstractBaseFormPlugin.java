/*
 * Base form plugin for budget forms that checks permissions on button, toolbar and hyperlink
 * clicks, narrows the model and currency pickers, and builds single-member dimension pickers on
 * demand. Lifecycle overrides run the superclass behaviour and then hand off to BCM and upgrade
 * hooks: bcmInit on initialize, bcmPreOpen on preOpenForm, bcmProChange on property change,
 * upgradeIntercept before clicks. The page cache is the shared state, holding the scenario id, the
 * model number, the dimension-key-to-type map and the F7-key-to-dimension map. Forms pass results
 * back to a parent as a serialized string that the parent decodes in its close callback.
 */
package kd.epm.eb.budget.formplugin;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.database.BasedataEditSingleMemberF7;
import kd.epm.eb.budget.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.budget.formplugin.util.SingleMemberF7Util;
import kd.epm.eb.business.ebupgrades.utils.UpgradeHandler;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.enums.SingleF7TypeEnum;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * <p>
 *     表单拓展插件基类
 * </p>
 *
 */
public abstract class AbstractBaseFormPlugin extends AbstractFormPlugin implements
        HyperLinkClickListener
        ,IOperationLog
        ,BeforeF7SelectListener
    ,BCMBaseFunction, UpgradeHandler
{
    /**
     * Page-cache key for a serialized map that translates a page control key into the dimension
     * key used to look up and build its picker.
     */
    protected static final String F7KEY2DIM = "f7Key2Dim";
    protected static final String cslscheme = "cslscheme";
    /**
     * Controls built in onGetControl, keyed by page key; the map ignores case, so "Entity" and
     * "entity" share one entry.
     */
    protected Map<String, Control> cacheControls = new CaseInsensitiveMap();
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(Boolean.TRUE, AbstractBaseListPlugin.class);
    /**
     * Loaded lazily by getDimKeysFromCache and kept for the life of this plugin instance.
     */
    protected Map<String, SingleF7TypeEnum> map;

    @Override
    public void initialize() {
        super.initialize();
        bcmInit();
    }



    @Override
    public void registerListener(EventObject e) {
        // The model field key comes from getModelSign, "model" by default, so a form without that
        // control gets no listener.
        BasedataEdit egm = (BasedataEdit)getControl(getModelSign());
        if (egm != null)
        {
            egm.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setCSLSchemeF7Visiable(e);
    }
    /**
     * Hides the cslscheme field only when the event comes from a FormView, the form is in CM or
     * RPT mode, and the control exists.
     */
    public void setCSLSchemeF7Visiable(EventObject e) {
        boolean isFalse = false;
        if(e.getSource() instanceof FormView){
            if((isCM() || isRPT()) && getView().getControl(cslscheme) != null){
                getView().setVisible(isFalse, cslscheme);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opkey = evt.getItemKey();
        // Permission checks are skipped for the template area setting form and for the confirm
        // item.
        if (!getView().getEntityId().equals("eb_template_areasetting")
                && !opkey.equals("btn_confirm")) {
            checkEBPerm(opkey);
        }
    }

    private void checkEBPerm(String opkey) {
        // Passes the model id, user id, app id, entity id and operation key to the remote EPM
        // permission service.
        DispatchServiceHelper.invokeBizService("epm", "eb",
                "EPMPermissionService", "checkPermission",new Object[]{getModelId(),UserUtils.getUserId(),
                        AppMetadataCache.getAppInfo(getBizAppId()).getId(),getView().getEntityId(),opkey});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String opkey = ((Control) evt.getSource()).getKey();
        checkEBPerm(opkey);
    }

    public void hyperLinkClick(HyperLinkClickEvent event) {
        // A result of 0 from the permission check still lets the user through if they hold root
        // permission on the model; otherwise a business exception stops the hyperlink action.
        int permResult = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(), AppMetadataCache.getAppInfo(getBizAppId()).getId(), getView().getEntityId(),
                "4715a0df000000ac");
        if(permResult == 0){
            if (!MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId()))) {
                throw new KDBizException(ResManager.loadKDString("您没有此操作权限。", "AbstractBaseFormPlugin_0", "epm-eb-budget", new Object[0]));
            }
        }

    }

    /** =====================> getValueOnModel/setValueOnModel <==================== */
    /**
     * 从模型上获取值。
     * @param propName 属性名称。
     * @return 属性值
     * @param <T> 属性值类型
     */
    public <T> T getValueOnModel(String propName) {
        // Lowercases the property name before delegating, so mixed-case keys reach the lowercased
        // lookup.
        return getValueOnModel( getModel(), propName.toLowerCase());
    }
    /** =====================> getValueOnModel/setValueOnModel <==================== */
    /**
     * 从模型上设置值。
     * @param value 值。
     * @param propName 属性名称
     */
    public void setValueOnModel(String propName, Object value) {
        setValueOnModel(getModel(), propName,value);
    }


    /**
     * 获取客户端视图代理
     * @return
     */
    public IClientViewProxy getClientViewProxy() {
        return getView().getService(IClientViewProxy.class);
    }


    /**
     * 获取场景ID
     * @return
     */
    public long getScenarioId() {
        // Resolution order is page cache, then form custom parameter; a non-numeric value makes
        // Long.parseLong throw.
        String scenarioId = getPageCache().get("KEY_SCENARIO_ID");
        if(StringUtils.isEmpty(scenarioId)){
            scenarioId = (getFormCustomParam("KEY_SCENARIO_ID") == null? "" : getFormCustomParam("KEY_SCENARIO_ID").toString());
        }
        // When neither source has a value, 0 is written back to both so later calls and child
        // forms see the same default.
        if(StringUtils.isEmpty(scenarioId)){
            getPageCache().put("KEY_SCENARIO_ID", "0");
            getView().getFormShowParameter().setCustomParam("KEY_SCENARIO_ID", 0);
            return 0L;
        }
        return Long.parseLong(scenarioId);
    }
    
    /**
     * 获取当前体系编码
     * @return
     */
    public String getModelNumber() {
        String modelNum = getPageCache().get("KEY_MODEL_NUMBER");
        if(StringUtils.isEmpty(modelNum)){
            modelNum = (String)getFormCustomParam("KEY_MODEL_NUMBER");
        }
        // Throws IllegalArgumentException with the localized message when neither the page cache
        // nor the custom parameter holds a model number.
        Preconditions.checkArgument(StringUtils.isNotEmpty(modelNum),ResManager.loadKDString("获取体系编码为空！", "AbstractBaseFormPlugin_1", "epm-eb-budget",new Object[0]));
        return modelNum;
    }

    public  long getOrgId() {
        return RequestContext.get().getOrgId();
    }

    public  Lang getLang(){
        return RequestContext.get().getLang();
    }

    public Date getCurrentSysTime() {
        return TimeServiceHelper.now();
    }

    /**
     *   是否是新增状态。
     * @return 如果是新增状态 则为true 否则为false。
     */
    public boolean isAddNewStatus()
    {
        return OperationStatus.ADDNEW.equals(getView().getFormShowParameter().getStatus());
    }

    /**
     *   是否是编辑状态。
     * @return 如果是更新状态（可编辑）则为true 否则为false。
     */
    public boolean isEditStatus()
    {
        return OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus());
    }
    public <T> T getValueOnModel(IDataModel model, String propName) {
        // Lowercases the name here too, while setValueOnModel passes the name through unchanged.
        return (T)model.getValue(propName.toLowerCase());

    }

    public void setValueOnModel(IDataModel model, String propName, Object value) {
        model.setValue(propName, value);
    }


    /**
     * 从模型上设置值,不触发事件
     * @param propName
     * @param value
     */
    public void setValueOnModelNotFireChangeEvent(String propName, Object value) {
        // Writes straight onto the data entity, so propertyChanged and bound controls are not
        // notified.
        getModel().getDataEntity().set(propName, value);
    }

    /**
     * 取得实体动态对象属性值
     * @param dynaObj
     * @param propName
     * @return
     * @param <T>
     */
    public <T> T getDynaObjectPropValue(DynamicObject dynaObj,String propName) {
        return (T)dynaObj.get(propName.toLowerCase());
    }

    /**
     * 设置表单自定义参数
     * @param key
     * @param value
     */
    public void setFormCustomParam(String key, Object value) {
        getView().getFormShowParameter().setCustomParam(key, value);
    }

    /**
     * 取得表单自定义参数，并转型，无需转型可直接调用getFormCustomParam(String key);
     * @param key
     * @param defaultVal
     * @return
     * @param <T>
     */
    public <T> T getFormCustomParam(String key,T defaultVal) {
        // Returns defaultVal only when the parameter is null; a present value is cast without a
        // type check.
        return getFormCustomParam(key) == null ? defaultVal:getFormCustomParam(key);
    }


    public <T> T getFormCustomParam(FormShowParameter parameter, String key) {
        return (T) parameter.getCustomParam(key);
    }



    /**
     * Any exception from checkValidata is shown as a tip instead of being rethrown, so the caller
     * carries on.
     */
    protected final void checkValidataInshowTipNotify(){
        try{
            checkValidata();
        }catch (Exception e){
        	getView().showTipNotification(e.getMessage());
        }
    }

    /**
     * Does nothing here; subclasses override it and signal a failure by throwing.
     */
    protected void checkValidata(){
        return;
    }


    protected final void cacheTrueOrFalseFlag(String key , boolean b){
        // Stores the flag as the text "true" or "false".
        getPageCache().put(key, Boolean.toString(b));
    }


    protected final void removeCache(String key){
        getPageCache().remove(key);
    }
    /**
     * 给维度初始化单成员f7
     * @param dimkeys 维度编码
     * @param f7type
     */
    protected void initSingleMemberF7(List<String> dimkeys, SingleF7TypeEnum f7type) {
        Map<String,SingleF7TypeEnum> f7map = new HashMap();
        // A null key list is treated as empty, and duplicate keys collapse to one entry mapped to
        // the same type.
        if(dimkeys == null)dimkeys = new ArrayList();
        dimkeys.forEach(dimkey -> f7map.put(dimkey,f7type));
        initSingleMemberF7(f7map);
    }

    public void onGetControl(OnGetControlArgs e) {
        getBcmControl(e);
        String f7Key = e.getKey(),pagekey = e.getKey();
        // Only keys registered in the dimension map get a custom picker; every other control is
        // left to getBcmControl and the framework.
        if (getDimKeysFromCache().containsKey(f7Key)) {
            SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
            Map<String,String> f7Key2Dim = null;
            if(StringUtils.isNotEmpty(getPageCache().get(F7KEY2DIM))){
                f7Key2Dim = (Map)deSerializedBytes(getPageCache().get(F7KEY2DIM));
                // Translates the page key to its dimension key when the F7KEY2DIM map has a
                // non-empty entry for it, otherwise keeps the page key.
                f7Key = (f7Key2Dim != null && StringUtils.isNotEmpty(f7Key2Dim.get(f7Key)))?f7Key2Dim.get(f7Key):f7Key;
            }
            Control ctrl = cacheControls.get(f7Key);
            if (ctrl != null) {
                e.setControl(ctrl);
            } else {
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(getView(), getModel(), getModelId(), f7Key,pagekey,
                        ev -> getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet())).beforeSingleMemberF7Select(ev),false,type);
                // Subclass hook that runs before the display property is set and the picker is
                // cached.
                initBasedataEditSingleMemberF7(f7Key,f7);
                // 列表名称
                f7.setDisplayProp("name");
                e.setControl(f7);
                // Cached under the page key, so a later request for the same page key can reuse
                // this instance.
                cacheControls.put(pagekey, f7);
            }
        }
    }
    protected void initBasedataEditSingleMemberF7(String f7Key, BasedataEditSingleMemberF7 f7){
    }

    protected Map<String,SingleF7TypeEnum> getDimKeysFromCache(){
        if(map == null){
            String searialDimKeys = getPageCache().get("dimKeyMap2Type");
            // Deserialized from the "dimKeyMap2Type" page-cache entry on first use; an absent
            // entry yields an empty map, and later cache changes are not picked up.
            map = StringUtils.isNotEmpty(searialDimKeys)?(Map)deSerializedBytes(searialDimKeys): new HashMap<>(0);
        }
        return map;
    }




    @Override
    public String getBizEntityNumber() {
        return getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(String opName, String opDescription) {
        OperationLogUtil.log(getBizAppId(),getBizEntityNumber(),opName,opDescription);
    }

    /** 编号%1, %2成功 */
    public void writeSuccessLog(String opName, String objNumber) {
        // The resource text takes the object number as the first placeholder and the operation
        // name as the second, for example number B001 and Save.
        writeLog(opName, ResManager.loadResFormat("编号%1, %2成功","AbstractBaseFormPlugin_2", "epm-eb-budget",new Object[]{objNumber, opName}));
    }
    public void writeLogWithEntityNumber(String entityNumber,String opName, String opDescription) {
        OperationLogUtil.log(getBizAppId(),entityNumber,opName,opDescription);
    }
    /** 编号%1，%2成功 */
    public void writeSuccessLogWithEntityNumber(String entityNumber, String opName, String objNumber) {
        writeLogWithEntityNumber(entityNumber, opName, ResManager.loadResFormat("编号%1，%2成功","AbstractBaseFormPlugin_2", "epm-eb-budget",new Object[]{objNumber, opName}));
    }

    public String getModelSign () {
        return "model";
    }
    
    public void returnDataToParent(Object obj) {
    	// The payload is serialized to a string; the parent decodes it with getReturnData.
    	getView().returnDataToParent(toByteSerialized(obj));
    }

    public Object getReturnData(ClosedCallBackEvent closedCallBackEvent) {
		// Expects the return data to be the serialized string produced by returnDataToParent.
		String seria = (String) closedCallBackEvent.getReturnData();
		Object obj = deSerializedBytes(seria);
		return obj;
	}


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The model picker keeps the control's own filters and adds the filters from
        // ModelUtil.getModelFilter.
        if(((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(getModelSign())) {
            if (StringUtils.isNotEmpty(getModelSign()) && getControl(getModelSign()) != null) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList =  ((BasedataEdit) getControl(getModelSign())).getQFilters();
                if(qFilterList == null){
                    qFilterList = new ArrayList<>();
                }
                qFilterList.addAll(ModelUtil.getModelFilter(getView()));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        }else if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("currency")) {
            // Forms whose entity has no model property get no currency filtering.
            if (!isEntityContainsModel()) {
                return;
            }
            Object model = getModel().getValue(getModelSign());
            if (model == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseFormPlugin_4", "epm-eb-budget", new Object[0]));
                // Cancelling stops the picker from opening until a model is chosen.
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) getControl(getModelSign())).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>();
                } else {
                    // Copies the control's filter list so the currency filters below do not build
                    // up on the control across openings.
                    qFilterList = new ArrayList<>(qFilterList);
                }
                //过滤掉本位币币种-PC
                qFilterList.add(new QFilter("number", "not in", new Object[]{"PC","Currency"}));
                //设置过滤币种是所选体系下的币种
                qFilterList.add(new QFilter("model", "=", ((DynamicObject)model).get("id")));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        }
    }

    private boolean isEntityContainsModel() {
        // Checks the entity's declared properties, not whether a model value is set.
        return getModel().getDataEntity(true).getDataEntityType().getProperties().containsKey(getModelSign());
    }


    protected boolean isUserDefineDimension(String memberEntityNumber) {
        return BcmBasePluginUtil.isUserDefineDimension(memberEntityNumber);
    }

    protected String getEntityNumByF7key(String f7key){
        // Every user-defined dimension key maps to the one shared member-tree entity.
        return isUserDefineDimension(f7key) ? "epm_userdefinedmembertree" : f7key;
    }

    protected String splitUserDefineDimNumByF7key(String f7key){
        if (isUserDefineDimension(f7key)){
            // Drops the prefix and one separator character, so "epm_userdefinedmembertree_D01"
            // gives "D01" when it is a user-defined key; other keys give null.
            return f7key.substring("epm_userdefinedmembertree".length()+1);
        }
        return null;
    }

    protected String sugarF7Key(String memberEntityNumber,String dimNumber) {
        return BcmBasePluginUtil.sugarF7Key(memberEntityNumber, dimNumber);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        super.preOpenForm(e);
        // Order is superclass, then the open-time stamp, then the BCM hook.
        setOpenPageTime(e);
        bcmPreOpen(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e)
    {
        // Does not call the superclass; all handling goes through bcmProChange.
        bcmProChange(e);
    }
    @Override
    public AbstractFormPlugin getPlugin() {
        return this;
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e)
    {
        // Forms that implement DynamicPage build their entity type through getBcmEntityType
        // instead of the default metadata.
        if (this instanceof DynamicPage)
            getBcmEntityType(e);
        else
        {
            super.getEntityType(e);
        }
    }

    @Override
    public void destory(){
        super.destory();
        // Clears the model cache context after the superclass has torn down the view.
        ModelCacheContext.remove();
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        if(evt.getSource() instanceof Control){
            // Only sources that are Controls have a key to pass to the upgrade check.
            upgradeIntercept(this.getView(), ((Control) evt.getSource()).getKey());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Passes the toolbar item key to the upgrade check before the click is handled.
        upgradeIntercept(this.getView(), evt.getItemKey());
    }
}
