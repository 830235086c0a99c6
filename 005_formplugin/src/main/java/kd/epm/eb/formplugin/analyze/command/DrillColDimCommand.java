/*
 * Lets a user drill into a column header member of the difference-analysis spread. beforeExecute
 * lazily fills the model cache helper, the member permission cache and the spread container, then
 * hands the first two to the spread manager. doExecute relies on those fields. It turns the
 * members from DiffAnalyzeHelper.getMember into the new column dimension and rebuilds the manager.
 * It then sends the compressed book to the client, sets the sheet layout, records the drilled
 * member and reloads the cells of the area last in view. afterExecute caches the spread manager so
 * later requests see the new columns.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.Base64;
import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.adaptor.OlapQuerySync;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.rangedefined.SheetFrozenInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;

/**
 * Drills a column header member: the members in the given range of it become the column members,
 * the spread is built again and the rows in view are loaded. The drilled member is kept in the
 * page cache until the columns are rebuilt from the selection.
 */
public class DrillColDimCommand extends DiffAnalyzeCommand {

    /**
     * Dimension number of the drilled member. It is the key into the spread manager's dimension
     * views and into the model cache.
     */
    private final String dimNumber;

    private final String memNumber;

    /**
     * Passed unchanged with memNumber to DiffAnalyzeHelper.getMember, which decides which members
     * the range selects.
     */
    private final int range;

    /**
     * These four fields are not final so the setters can supply them before execution.
     * beforeExecute only fills those still null.
     */
    private IDiffAnalyzeSpreadManager spreadManager = null;

    private IModelCacheHelper modelCacheHelper = null;

    private IMemberPermCache memberPerm = null;

    private SpreadContainer spreadContainer = null;

    public DrillColDimCommand(String dimNumber, String memNumber, int range, IDiffAnalyzeSpreadManager spreadManager) {
        this.dimNumber = dimNumber;
        this.memNumber = memNumber;
        this.range = range;
        this.spreadManager = spreadManager;
    }

    @Override
    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        super.beforeExecute(formPlugin);
        // The helper is created only when no setter supplied one and a spread manager exists,
        // using the manager's model id.
        if (this.modelCacheHelper == null && spreadManager != null) {
            this.modelCacheHelper = ModelCacheContext.getOrCreate(spreadManager.getModelid());
        }
        // The permission cache is built for the business model of the manager's dataset. Without a
        // helper it stays null.
        if (this.memberPerm == null && this.modelCacheHelper != null && spreadManager != null) {
            this.memberPerm = MemberPermCacheServiceHelper.build(null, spreadManager.getModelid(),
                    this.modelCacheHelper.getBusModelByDataSet(spreadManager.getDatasetid()), null);
        }
        if (this.spreadContainer == null) {
            spreadContainer = new SpreadContainer(formView, formPlugin.getSpreadKey());
        }
        // The manager gets the same helper and permission cache the command uses, including null
        // ones.
        if (spreadManager != null) {
            spreadManager.setModelCacheHelper(this.modelCacheHelper);
            spreadManager.setMemberPerm(this.memberPerm);
        }
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        // Missing inputs make the command a no-op: nothing is rebuilt, cached or reloaded.
        if (dimNumber == null || memNumber == null || spreadManager == null) {
            return;
        }
        // The view id is null when the manager has no view map or no entry for this dimension. The
        // null is passed on as is.
        Long viewId = spreadManager.getDimemsionViews() == null ? null : spreadManager.getDimemsionViews().get(dimNumber);
        List<Member> members = DiffAnalyzeHelper.getMember(this.getModelCacheHelper(), this.getMemberPerm(), dimNumber, viewId, memNumber, range);
        // A member without visible children leaves the columns as they are.
        if (members == null || members.isEmpty()) {
            return;
        }
        // The dimension is loaded fresh from the model cache and gets the members appended in the
        // order getMember returned them.
        Dimension dimension = Dimension.loadFormCache(this.getModelCacheHelper().getDimension(dimNumber));
        dimension.setNumber(dimNumber);
        members.forEach(m -> dimension.add(kd.epm.eb.common.model.Member.loadFormCache(m)));
        // The column dimension must be set before buildSpreadManager, otherwise the rebuilt book
        // would keep the old columns.
        spreadManager.setColDimension(dimension);
        spreadManager.buildSpreadManager();

        // The client gets the whole book again, in the same form as a full rebuild.
        String spreadJson;
        try {
            spreadJson = spreadManager.getEbook().toJsonWithRealRowCol();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        // The JSON is gzip-compressed, Base64-encoded and prefixed with "base64" before it goes to
        // rebuildSpread.
        byte[] bytes = Base64.getEncoder().encode(GZIPUtils.compress(spreadJson));
        spreadContainer.rebuildSpread("base64" + new String(bytes));
        // The freeze, lock, column width and toolbar calls are issued after rebuildSpread. Only
        // the first sheet is locked, and only column 0 is set to width 200.
        spreadContainer.frozenSheet(new SheetFrozenInfo(2, null, 1, null));
        spreadContainer.lockSheets(Collections.singletonList(spreadManager.getEbook().getSheet(0).getSheetName()));
        spreadContainer.setColumnsWidth(Collections.singletonList(0), 200);
        spreadContainer.closeToolbar();
        DiffAnalyzeHelper.refreshGroupNodeType(spreadContainer, spreadManager);
        // The cached value joins the two numbers with "!". For example, dimension "Account" and
        // member "A01" give "Account!A01".
        pageCache.put(IDiffAnalyzePlugin.COL_DRILLED_KEY, dimNumber + "!" + memNumber);

        // This first refresh command only reads the last view area and clears the refresh rows it
        // holds. The first screen is used when no area was recorded.
        RefreshCellDataCommand refreshCommand = new RefreshCellDataCommand(formPlugin);
        OlapQuerySync.ViewArea viewArea = refreshCommand.getLastViewArea();
        if (viewArea == null) {
            viewArea = OlapQuerySync.ViewArea.ofFirstScreenView();
        }
        refreshCommand.removeRefreshRows();
        DiffAnalyzeScheme scheme = formPlugin.refreshMetas(formPlugin.getSchemeConfig());
        // The second command loads rows startrow to endrow of that area with the refreshed scheme,
        // reusing this command's helper, permission cache and container.
        new RefreshCellDataCommand(viewArea.getStartrow(), viewArea.getEndrow(), scheme, spreadManager)
                .setModelCacheHelper(this.getModelCacheHelper()).setMemberPerm(this.getMemberPerm())
                .setSpreadContainer(spreadContainer).execute(formPlugin);
    }

    @Override
    protected void afterExecute(IDiffAnalyzePlugin formPlugin) {
        super.afterExecute(formPlugin);
        formPlugin.cacheSpreadManager();
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    /**
     * Setting these before execution skips the lookups in beforeExecute. Each setter returns this
     * for chaining.
     */
    public DrillColDimCommand setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
        return this;
    }

    public IMemberPermCache getMemberPerm() {
        return memberPerm;
    }

    public DrillColDimCommand setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
        return this;
    }

    public SpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    public DrillColDimCommand setSpreadContainer(SpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
        return this;
    }
}
