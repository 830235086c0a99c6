/*
 * Serves as the shared base for budget list pages, checking permissions on clicks and opens and
 * keeping the user's model and dimension choices. Every toolbar item click and control click goes
 * to a remote permission service. Row double-clicks and hyperlinks go through doCheckPermission.
 * Single-member F7 controls are built lazily in onGetControl from a page-cache map of control keys
 * to F7 types, then reused from cacheControls. The page cache also carries state across requests,
 * such as KEY_MODEL_ID, groupId, dimKeyMap2Type, F7KEY2DIM and treeCacheMap. Subclasses adjust
 * behaviour through hooks such as isSingleF7, getModelSign, getF7CustomData, getCustomParam2Import
 * and checkGradeOrgScheme.
 */
package kd.epm.eb.budget.formplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.budget.formplugin.database.BasedataEditSingleMemberF7;
import kd.epm.eb.budget.formplugin.pageinteraction.DynamicPage;
import kd.epm.eb.budget.formplugin.util.ModelUtil;
import kd.epm.eb.budget.formplugin.util.SingleMemberF7Util;
import kd.epm.eb.budget.formplugin.util.UserSelectUtil;
import kd.epm.eb.business.ebupgrades.utils.UpgradeHandler;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.ebcommon.common.MessageConstant;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.SingleF7TypeEnum;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.model.UserSelectModel;
import kd.epm.eb.ebBusiness.permission.cache.BcmPermSingleModel;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;
import kd.epm.eb.ebSpread.common.util.StringUtil;

import org.apache.commons.collections4.map.CaseInsensitiveMap;

/**
 * 基础列表插件
 */
public abstract class AbstractBaseListPlugin extends AbstractListPlugin
        implements IOperationLog, BeforeF7SelectListener, BCMBaseFunction, UpgradeHandler {

    /**
     * Page-cache key for a serialized map that redirects a control key to the F7 key used for
     * lookup; onGetControl reads it.
     */
    protected static final String F7KEY2DIM = "f7Key2Dim";
    protected static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, AbstractBaseListPlugin.class);

    /**
     * Case-insensitive, so lookups ignore the case of control keys; onGetControl fills it so each
     * single-member F7 is built once per plugin instance.
     */
    protected Map<String, Control> cacheControls = new CaseInsensitiveMap();

    protected boolean isInitF7BySelected = true;

    protected static final String TREE_CACHE_MAP = "treeCacheMap"; //缓存名称和编码

    /**
     * Stays null until getDimKeysFromCache first loads it from the page cache.
     */
    private Map<String, SingleF7TypeEnum> map; //f7控件map 控件名字-数据标识

    // 下拉框
    protected static final String scenario = "scenario"; //场景
    /**
     * Serve both as control keys and as the keys matched in savetUserSelectWhenOtherChange.
     */
    protected static final String year = "year"; //年
    protected static final String period = "period"; //期间
    protected static final String model = "model"; //体系
    protected static final String cslscheme = "cslscheme"; //合并方案

    @Override
    public void initialize() {
        super.initialize();
        bcmInit();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The comparison is on the exact runtime class, so toolbar item listeners are added here
        // only when the view is a FormView itself and not a subclass.
        if (getView().getClass().equals(FormView.class)) {
            this.addItemClickListeners("toolbarap");
        }

        // Assumes the model-sign control, when present, is a BasedataEdit; a missing control
        // yields null and is skipped.
        BasedataEdit basedataEdit = (BasedataEdit)this.getControl(getModelSign());
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        // The currency F7 gets the same listener only when a subclass returns true from
        // isSingleF7, which is what makes the currency branch of beforeF7Select reachable.
        if(isSingleF7() && getControl("currency") instanceof BasedataEdit){
            basedataEdit = (BasedataEdit)this.getControl("currency");
            if (basedataEdit != null) {
                basedataEdit.addBeforeF7SelectListener(this);
            }
        }
    }

    protected String gainGroupId(){

        // ThreadCache keeps one value per thread under "groupid", and the page cache keeps it
        // across requests of the same page; a new id is a UUID with its dashes removed, giving 32
        // hex characters.
        return ThreadCache.get("groupid",()->{

            String groupId = getPageCache().get("groupId");
            if(StringUtil.isEmptyString(groupId)){
                groupId = UUID.randomUUID().toString().replaceAll("-", "");
                getPageCache().put("groupId",groupId);
            }

            return groupId;
        });

    }

    /**
     * Hook, false by default; it enables the currency F7 filtering.
     */
    public boolean isSingleF7(){
        return false;
    }
    /**
     * Hook naming the control that holds the model; defaults to "model".
     */
    public String getModelSign() {
        return  model;
    }


    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    public void afterBindData(EventObject e){
        super.afterBindData(e);
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The item key is passed as the operation key; any outcome is left to the remote service,
        // since no return value is inspected.
        String opkey = evt.getItemKey();
        checkEBPerm(opkey);
    }

    public void click(EventObject evt) {
        super.click(evt);
        String opkey = ((Control)evt.getSource()).getKey();
        checkEBPerm(opkey);
    }

    private void checkEBPerm(String opkey) {
        IFormView view = getView();
        String source = getView().getEntityId();
        // For the three generic list forms, the permission source becomes the bill form behind the
        // list. For example, a "bos_list" view showing bill X is checked against X.
        if (view instanceof ListView && "bos_list".equals(source)) {
            source = ((ListView)view).getBillFormId();
        } else if (view instanceof ListView && "bos_templatetreelist".equals(source)) {
            source = ((ListView)view).getBillFormId();
        }else if (view instanceof ListView && "bos_treelist".equals(source)) {
            source = ((ListView)view).getBillFormId();
        }
        // Sends model id, user id, app id, source entity and operation key, in that order, to the
        // permission service.
        DispatchServiceHelper.invokeBizService("epm", "eb", "EPMPermissionService", "checkPermission", new Object[]{getModelId(), UserUtils.getUserId(), AppMetadataCache.getAppInfo(getBizAppId()).getId(), source, opkey});
    }

    public void checkPerm(String opkey) {

        // Looks up permission items by entity id, then by operation key. Each value has the form
        // "entity@permItemId", so "eb_x@123" calls doCheckPermission("eb_x", "123"). Values with
        // fewer than two parts are skipped, and parts after the second are ignored.
        Map<String, Map<String, String>> permitem = BcmPermSingleModel.getInstance().getPermitem();
        Map<String,String> map = permitem.get(getView().getEntityId());
        if(map != null && map.get(opkey) != null){
            String[] perm = map.get(opkey).split("@");
            if(perm.length < 2){
                return;
            }
            doCheckPermission(perm[0], perm[1]);
        }
    }

    protected void doCheckPermission(String entityNum, String permItemId) {

        // A model id of 0 means no model is chosen; the method throws before any permission
        // lookup.
        if (getModelId() == 0) {
            throw new KDBizException(ResManager.loadKDString("请选择体系。", "AbstractBaseListPlugin_0",
                    "epm-eb-budget", new Object[0]));
        }

        int permResult = BcmBasePluginUtil.checkPermission(getUserId(), getModelId(),
                AppMetadataCache.getAppInfo(getBizAppId()).getId(), entityNum, permItemId);
        // A result of 0 means denied, yet a user with root permission on the model is still let
        // through.
        if (permResult == 0) {
            /*如果是模型管理员则直接查看*/
            if(MemberPermHelper.ifUserHasRootPermByModel(getUserId(), String.valueOf(getModelId())))
                return;
            throw new KDBizException(ResManager.loadKDString("您没有此操作权限。",
                    "AbstractBaseListPlugin_1", "epm-eb-budget", new Object[0]));
        }
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        // Double-clicking a row and clicking a hyperlink both check the same fixed permission item
        // against the current entity.
        doCheckPermission(getView().getEntityId(), "4715a0df000000ac");
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String entityId = getView().getEntityId();
        doCheckPermission(entityId, "4715a0df000000ac");
    }

    /**
     * 树控件删除权限处理，默认不处理，由子类实现
     */
    protected void delPerm4TreeNode(TreeNodeEvent evt) {

    }

    /**
     * 初始化单维度f7,单维度f7的控件标识和数据集标识需保持一致，部分表单没法统一，可手动初始化
     *
     * @param dimkeys 维度控件标识
     * @param f7type 单维度f7类型
     */
    protected void initSingleMemberF7(List<String> dimkeys, SingleF7TypeEnum f7type) {
        Map<String, SingleF7TypeEnum> f7map = new HashMap();
        // A null list is treated as empty, and every key is given the same F7 type.
        if (dimkeys == null) {
            dimkeys = new ArrayList<>();
        }
        dimkeys.forEach(dimkey -> f7map.put(dimkey, f7type));

        initSingleMemberF7(f7map);

    }

    public void onGetControl(OnGetControlArgs e) {
        // Runs first for every control request; only keys registered in the dim-key map go on to
        // get a single-member F7.
        this.getBcmControl(e);
        //单维度f7
        String f7Key = e.getKey();
        String pagekey = e.getKey();
        if (getDimKeysFromCache().containsKey(f7Key)) {
            SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
            Map<String, String> f7Key2Dim = null;
            // When a redirect map is cached, the F7 key may change while pagekey keeps the
            // requested key. For example, "entity1" mapped to "entity" gives f7Key "entity" and
            // pagekey "entity1".
            if (StringUtils.isNotEmpty(this.getPageCache().get(F7KEY2DIM))) {
                f7Key2Dim = (Map) deSerializedBytes(this.getPageCache().get(F7KEY2DIM));
                f7Key =
                        f7Key2Dim != null && StringUtils.isNotEmpty(f7Key2Dim.get(f7Key)) ? f7Key2Dim.get(f7Key) :
                                f7Key;
            }
            // A control built earlier in this plugin instance is reused instead of being built
            // again.
            Control ctrl = cacheControls.get(f7Key);

            if (ctrl != null) {
                e.setControl(ctrl);
            } else {
                //目前单维度F7均为单选
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(getView(),
                        getModel(),
                        getModelId(),
                        f7Key, pagekey, ev -> this.getSingleMemberF7Handle(Lists.newArrayList(getDimKeysFromCache().keySet())).beforeSingleMemberF7Select(ev), false, type);
                f7.setDisplayProp("name");
                f7.setCustomData(getF7CustomData(f7Key));
                f7.addBasedataFuzzySearchListener(new BasedataFuzzySearchListener() {
                    public void handleData(BasedataFuzzySearchEvent event) {
                        List<Object> queryData = event.getQueryData();
                        if (queryData != null && queryData.size() > 0) {
                            // Fuzzy-search rows that are ArrayLists are sorted by their second
                            // element as strings. Any other pair compares equal, and
                            // Collections.sort is stable, so those rows keep their order.
                            Collections.sort(queryData, new Comparator<Object>() {
                                @Override
                                public int compare(Object o1, Object o2) {
                                    if (o1 instanceof ArrayList && o2 instanceof ArrayList) {
                                        ArrayList<String> o1temp = (ArrayList) o1;
                                        ArrayList<String> o2temp = (ArrayList) o2;
                                        return o1temp.get(1).compareTo(o2temp.get(1));
                                    }
                                    return 0;
                                }
                            });
                        }
                    }
                });

                e.setControl(f7);
                // Stored under the requested page key.
                this.cacheControls.put(pagekey, f7);
            }
        }
    }

    protected Map<String, Object> getF7CustomData(String f7Key) {
        return null;
    }


    protected Map<String, SingleF7TypeEnum> getDimKeysFromCache() {

        // Loaded once per instance; when nothing is cached, an empty map is used, so onGetControl
        // builds no single-member F7.
        if (map == null) {
            String searialDimKeys = getPageCache().get("dimKeyMap2Type");
            this.map = StringUtils.isNotEmpty(searialDimKeys) ? (Map) deSerializedBytes(searialDimKeys) : new HashMap<>(0);
        }

        return map;
    }


    protected void savetUserSelectWhenOtherChange(String key, UserSelectModel userSelectModel) {
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), model);    //当前Model
        // Nothing is saved unless a model is selected.
        if (modelId == null) return;
        ApplicationTypeEnum application = ModelUtil.queryApp(this.getView());
        userSelectModel.setModel(modelId);
        userSelectModel.setOnlyModel(false);
        userSelectModel.setApplication(application);
        userSelectModel.setModifier(UserUtils.getUserId());

        // Only the field matching the changed key is filled, so one call saves one dimension
        // together with the model, app and modifier.
        if (year.equals(key)) {
            userSelectModel.setYear(UserSelectUtil.getF7SelectId(this.getView(), year));
        }
        if (period.equals(key)) {
            userSelectModel.setPeriod(UserSelectUtil.getF7SelectId(this.getView(), period));
        }
        if ("currency".equals(key)) {
            userSelectModel.setCurrency(UserSelectUtil.getF7SelectId(this.getView(), "currency"));
        }
        if("entity".equals(key)){
            userSelectModel.setOrg(UserSelectUtil.getF7SelectId(this.getView(), "entity"));
        }
        if("version".equals(key)){
            userSelectModel.setVersion(UserSelectUtil.getF7SelectId(this.getView(), "version"));
        }
        UserSelectUtil.savetUserSelect(userSelectModel);
    }

    protected void propertyChangedModelUse( List<String> dimKeys) {
        String modelId = UserSelectUtil.getF7SelectId(this.getView(), model);
        // Clearing the model is not allowed: the previous model id is written back from the page
        // cache, and chooseBackModel marks that this value was restored.
        if (modelId == null) {
            getPageCache().put("chooseBackModel", "true");
            this.getModel().setValue(model, getPageCache().get("KEY_MODEL_ID"));
        } else {
            // Choosing the same model again returns early and saves nothing.
            if (modelId.equals(getPageCache().get("KEY_MODEL_ID"))) return;//选择不变
            //换体系要清空维度值
            getPageCache().put("KEY_MODEL_ID", modelId);
            // Loads the new model's permissions into the page cache before the dimension values
            // from the old model are cleared.
            SingleMemberF7Util.cacheModelPrem(getPageCache(), Long.valueOf(modelId), this.getApplicationType());
            getModel().beginInit();
            for (String key : dimKeys) {
                getModel().setValue(key, (Object)null);
            }
            getModel().endInit();
        }
        // Reached both after a restore, with a null id, and after a real change.
        UserSelectUtil.saveUserSelectWhenModelChange(this.getView(),modelId);
    }

    protected Boolean propertyChangedDimUse( String key, DynamicObject newValue, Boolean isOnlyLeaf, Boolean hasCurrency) {
        // Returns true on every path; the flag does not depend on the key.
        Boolean isSureReturn = true;
        //年度、期间、币种、主体、版本切换后保存当前的选择
        if (year.equals(key) || period.equals(key) || (hasCurrency && ("currency".equals(key))) || ("entity".equals(key)) || ("version".equals(key))) {
            UserSelectModel userSelectModel = new UserSelectModel();
            savetUserSelectWhenOtherChange(key, userSelectModel);
        }
        return isSureReturn;
    }


    protected boolean validator() {

        // An empty id or "0" in the page cache counts as no model, shows a tip and fails.
        String modulid = getPageCache().get("KEY_MODEL_ID");
        if (StringUtils.isEmpty(modulid) || modulid.equals("0")) {
            getView().showTipNotification(MessageConstant.getMODEL_NOTEXISTS());
            return false;
        }

        return true;
    }

    @Override
    public String getBizEntityNumber() {

        // The data entity type name of the model is used as the entity number for logs.
        return this.getModel().getDataEntityType().getName();
    }

    @Override
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    @Override
    public void writeLog(String opName, String opDescription) {
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), opName, opDescription);
    }

    public void writeSuccessLog(String opName, String objNumber) {
        // %1 is filled with objNumber and %2 with opName.
        this.writeLog(opName, ResManager.loadResFormat("编号%1，%2成功", "AbstractBaseListPlugin_3",
                "epm-eb-budget", new Object[]{objNumber, opName}));
    }

    public void writeFailLog(String opName, String objNumber) {
        this.writeLog(opName, ResManager.loadResFormat("编号%1，%2失败", "AbstractBaseListPlugin_5",
                "epm-eb-budget", new Object[]{objNumber, opName}));
    }

    public void writeLogWithEntityNumber(String entityNumber, String opName, String opDescription) {
        OperationLogUtil.log(getBizAppId(), entityNumber, opName, opDescription);
    }

    public void writeSuccessLogWithEntityNumber(String entityNumber, String opName, String objNumber) {
        this.writeLogWithEntityNumber(entityNumber, opName,
                ResManager.loadResFormat("编号%1,%2成功", "AbstractBaseListPlugin_3",
                        "epm-eb-budget", new Object[]{objNumber, opName}));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        // For the model F7, the ModelUtil model filters are appended to the control's own filters
        // before the list opens.
        if (((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals(getModelSign())) {
            if(StringUtils.isNotEmpty(getModelSign()) && getControl(getModelSign()) != null){
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) getControl(getModelSign())).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>();
                }
                qFilterList.addAll(ModelUtil.getModelFilter(getView()));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
                //支持部分控件模式新行新列的F7不可选父节点，其他模式可选父节点
                NewF7Utils.dealSelectRows(showParameter,beforeF7SelectEvent);
            }
       }
        if(isSingleF7() && ((BasedataEdit) beforeF7SelectEvent.getSource()).getKey().equals("currency")){
            Object model = getModel().getValue(getModelSign());
            // A currency cannot be picked before a model: the user gets a tip and the F7 is
            // cancelled.
            if(model == null){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择体系", "AbstractBaseListPlugin_6",
                        "epm-eb-budget", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // Only list-style opens carry a filter parameter, so other show parameters are left as
            // they are.
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                List<QFilter> qFilterList = ((BasedataEdit) getControl(getModelSign())).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>();
                } else {
                    // Works on a copy, so the extra filters are not added to the control's own
                    // list.
                    qFilterList = new ArrayList<>(qFilterList);
                }
                // Leaves out the two listed numbers and keeps only members of the chosen model.
                qFilterList.add(new QFilter("number", "not in", new Object[]{"PC", "Currency"}));
                qFilterList.add(new QFilter("model", "=", ((DynamicObject)model).get("id")));
                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
        }
    }

    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        this.setOpenPageTime(e);
        this.bcmPreOpen(e);
    }


    public void propertyChanged(PropertyChangedArgs e) {
        // The shared property handler runs first; a model change then calls the
        // checkGradeOrgScheme hook, which does nothing by default.
        bcmProChange(e);
        final String name = e.getProperty().getName();
        if (model.equals(name)) {
            checkGradeOrgScheme();
        }

    }

    public AbstractFormPlugin getPlugin() {
        return this;
    }

    public void getEntityType(GetEntityTypeEventArgs e) {
        // Pages implementing DynamicPage get their entity type from the BCM handler, and all other
        // pages use the standard one.
        if (this instanceof DynamicPage) {
            this.getBcmEntityType(e);
        } else {
            super.getEntityType(e);
        }

    }

    /**
     * Opens the import start form as a modal, with a single plugin descriptor that carries the
     * given class name and the current model id.
     */
    protected void invokeOperation(String entityName, String pluginPath, String name, String closeCallBackKey) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_importstart");
        Map<String, Object> parameter = new HashMap();
        List<Object> plugins = new ArrayList();
        Map<String, Object> plugin = new LinkedHashMap();
        plugin.put("Type", 0);
        plugin.put("_Type_", "Plugin");
        plugin.put("ClassName", pluginPath);
        plugin.put("Enabled", Boolean.TRUE);
        plugin.put("rowKey", (Object)null);
        plugin.put("modelid", this.getModelId());
        plugins.add(plugin);
        parameter.put("plugins", plugins);
        // Added after "plugins", so a "plugins" key returned by the hook would replace the
        // descriptor list.
        parameter.putAll(this.getCustomParam2Import());
        showParameter.setCustomParams(parameter);
        showParameter.setCustomParam("BillFormId", entityName);
        showParameter.setCustomParam("ListName", name);
        showParameter.setCustomParam("OperateKey", "donothing");
        showParameter.setCustomParam("ServiceAppId", this.getView().getFormShowParameter().getServiceAppId());
        showParameter.setCustomParam("modelid", this.getModelId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback key is returned to this plugin when the import form closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBackKey));
        this.getView().showForm(showParameter);
    }

    protected Map<String, Object> getCustomParam2Import() {
        Map<String, Object> map = new HashMap(16);
        return map;
    }

    public IClientViewProxy getClientViewProxy() {
        return this.getView().getService(IClientViewProxy.class);
    }

    private boolean isPrint = false;

    @Override
    public void destory() {
        // Runs only once per instance; a second call returns before super.destory and
        // ModelCacheContext.remove.
        if (isPrint) {
            return;
        }
        super.destory();
        isPrint = true;
        ModelCacheContext.remove();
    }


    protected void initCslschemeValue(String modelId, boolean forceCover) {

    }


    protected void saveUserChangedCslscheme(DynamicObject newValue) {
        // A null value skips the save. The cslscheme key matches none of the dimension branches,
        // so only model, app and modifier are saved.
        if (newValue != null)
            savetUserSelectWhenOtherChange(cslscheme, new UserSelectModel());
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    protected void checkGradeOrgScheme() {

    }

    protected void cacheTree(DynamicObjectCollection rootNodecollection) {

        // Maps number to name from the root nodes. A duplicate number keeps the last name, and a
        // null collection stores an empty map.
        Map<String, String> treeCacheMap = new HashMap<>();
        if (rootNodecollection != null) {
            for (DynamicObject dyn : rootNodecollection) {
                treeCacheMap.put(dyn.getString("number"), dyn.getString("name"));
            }
        }
        getPageCache().put(TREE_CACHE_MAP, ObjectSerialUtil.toByteSerialized(treeCacheMap));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        if(evt.getSource() instanceof Control) {
            // Each control click is checked by upgradeIntercept before it is handled.
            upgradeIntercept(getView(), ((Control) evt.getSource()).getKey());
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Each toolbar item is checked by upgradeIntercept before itemClick.
        upgradeIntercept(getView(), evt.getItemKey());
    }
}
