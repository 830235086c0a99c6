/*
 * Gives dimension-manager operations their shared state and default lifecycle. It keeps the form
 * view, plugin, data model, page cache and selected dimension info passed to the constructor, and
 * also holds a settable action key, permission key, parameters and log stats. Subclasses call
 * super.beforeAction and then read isBeforeAction to decide whether to go on, and they clear the
 * flags to veto a step. The default pre-check rejects an unselected member and runs the
 * verification built for this action. It also keeps one model-cache helper for the last model id
 * asked for, and writes operation-log entries tagged with the current form's app id and entity
 * number.
 */
package kd.epm.eb.formplugin.dimension.action;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.dimension.action.verification.IVerification;
import kd.epm.eb.formplugin.dimension.action.verification.VerificationBuild;

import org.jetbrains.annotations.NotNull;

public class BaseOperationAction implements IAction {

    protected final static Log log = LogFactory.getLog(BaseOperationAction.class);

    protected static final String OPENAPI = "openapi";

    public static final String OPERATION_BATCH_UPDATE_KEY = "modify";

    private final IFormView view;
    private final IFormPlugin plugin;
    private final IDataModel dataModel;
    private final IPageCache pageCache;
    private final DimManagerInfo dimInfo;
    public BaseOperationAction(@NotNull IFormView view, @NotNull IFormPlugin plugin, @NotNull IDataModel dataModel, @NotNull IPageCache pageCache, @NotNull DimManagerInfo dimInfo) {
        this.view = view;
        this.plugin = plugin;
        this.dataModel = dataModel;
        this.pageCache = pageCache;
        this.dimInfo = dimInfo;
    }

    protected IFormView getView() {
        return view;
    }

    protected IFormPlugin getPlugin() {
        return plugin;
    }

    protected IDataModel getDataModel() {
        return dataModel;
    }

    protected IPageCache getPageCache() {
        return pageCache;
    }

    public DimManagerInfo getDimInfo() {
        return dimInfo;
    }


    /**
     * Stored as given and returned unchanged by getActionKey; it stays null until set.
     */
    private String setActionKey = null;
    @Override
    public void setActionKey(String setActionKey) {
        this.setActionKey = setActionKey;
    }
    @Override
    public String getActionKey() {
        return this.setActionKey;
    }


    private String permKey = null;

    @Override
    public void setPermKey(String permKey) {
        this.permKey = permKey;
    }

    @Override
    public String getPermKey() {
        return this.permKey;
    }

    /**
     * Result of the last beforeAction run; it starts false, so an action whose beforeAction never
     * ran reports that it failed its checks.
     */
    private boolean beforeAction = false;
    protected void setBeforeAction(boolean beforeAction) {
        this.beforeAction = beforeAction;
    }
    @Override
    public boolean isBeforeAction() {
        return this.beforeAction;
    }

    /**
     * Set true on entering doAction; subclasses clear it after a failed check so their real work
     * is skipped.
     */
    private boolean doAction = false;
    protected void setDoAction(boolean doAction) {
        this.doAction = doAction;
    }
    protected boolean isDoAction() {
        return this.doAction;
    }

    /**
     * Default false; a subclass may override isCallBack instead of using this field, as
     * DimDeleteAction does.
     */
    private boolean callBack = false;

    @Override
    public boolean isCallBack() {
        return this.callBack;
    }

    @Override
    public void setCallBack(boolean callBack) {
        this.callBack = callBack;
    }

    private Object[] actionParams;

    @Override
    public void setActionParams(Object[] actionParams) {
        this.actionParams = actionParams;
    }

    @Override
    public Object[] getActionParams() {
        return this.actionParams;
    }

    private LogStats stats = null;
    @Override
    public void setStats(@NotNull LogStats stats) {
        this.stats = stats;
    }

    protected LogStats getStats(){
        return this.stats;
    }


    @Override
    public void beforeAction() {
        // The flag is raised before the checks, so each failing check only has to clear it, and a
        // subclass calling super sees the combined outcome.
        setBeforeAction(true);
        long selectMemberId = getDimInfo().getMember().getId();
        // When IDUtils.isNull treats the selected member id as unset, a tip asks for a member row
        // and the step is aborted.
        if (IDUtils.isNull(selectMemberId)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择成员行。","DimensionManagerList_13", "epm-eb-formplugin"));
            setBeforeAction(false);
            return;
        }
        // A null verification means no extra rule applies and the flag stays true.
        IVerification verification = getVerification();
        if (verification != null && !verification.verification()) {
            setBeforeAction(false);
        }

    }

    @Override
    public void doAction() {
        setDoAction(true);
    }

    @Override
    public void afterAction() {

    }

    @Override
    public IVerification getVerification() {
        // A new verification is built on each call from this action's dim info, plugin, view and
        // page cache.
        return VerificationBuild.of(getDimInfo(), this, getPlugin(), getView(), getPageCache());
    }

    @Override
    public String getResult() {
        return null;
    }

    /**
     * Single-slot cache holding the helper for the last model id requested.
     */
    private IModelCacheHelper modelCache = null;

    @Override
    public IModelCacheHelper getModelCache(@NotNull Long modelId) {
        // The helper is fetched again only when none is held or it belongs to another model; e.g.
        // asking for model 7 twice reuses it, then asking for 8 replaces it.
        if (modelCache == null || modelCache.getModelobj().getId().compareTo(modelId) != 0) {
            modelCache = ModelCacheContext.getOrCreate(modelId);
        }
        return modelCache;
    }

    public IModelCacheHelper getModelCache(@NotNull Long modelId, boolean reBuilder) {
        // Always fetches through the context with the rebuild flag and replaces the held helper,
        // so later one-argument calls with the same id reuse this result.
        modelCache = ModelCacheContext.getOrCreate(modelId, reBuilder);
        return modelCache;
    }

    protected void writeLog(final String opName, final String opDescription) {
        // The entry is tagged with the current form's app id and the entity number from
        // getBizEntityNumber.
        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), opName, opDescription);
    }

    protected String getBizAppId() {
        // 业务模块
        return getView().getFormShowParameter().getAppId();
    }

    protected String getBizEntityNumber() {
        // A page id equal to "openapi" returns that constant instead of the data model's entity
        // name; MemberCutAction compares against it to throw rather than show a tip.
        if (OPENAPI.equals(getView().getPageId())) {
            return OPENAPI;
        }
        return getDataModel().getDataEntityType().getName();
    }

}
