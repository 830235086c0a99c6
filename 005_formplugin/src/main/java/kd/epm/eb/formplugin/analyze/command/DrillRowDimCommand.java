/*
 * Drills one row of the difference-analysis spreadsheet into members of a chosen dimension and
 * inserts them as new rows below it. beforeExecute builds the model cache, member permissions and
 * spread container unless the setters already supplied them, and passes the first two to the
 * spread manager. doExecute marks the parent row as a collapsible group node and fetches the
 * members through DiffAnalyzeHelper. It then inserts and fills the rows, refreshes their group
 * node types, reloads their data through RefreshCellDataCommand and relocks the first sheet.
 * afterExecute has the plugin cache the changed spread manager.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.DrillTypeEnum;
import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.permission.IMemberPermCache;
import kd.epm.eb.common.permission.MemberPermCacheServiceHelper;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public class DrillRowDimCommand extends DiffAnalyzeCommand {
    /**
     * Sheet row being drilled; also the index into the spread manager's row dimension-member list.
     */
    private int row;

    private String dimNumber;

    private String memNumber;

    /**
     * Passed unchanged with memNumber to DiffAnalyzeHelper.getMember.
     */
    private int range;

    private IDiffAnalyzeSpreadManager spreadManager = null;

    private IModelCacheHelper modelCacheHelper = null;

    private IMemberPermCache memberPerm = null;

    private SpreadContainer spreadContainer = null;

    private DiffAnalyzeScheme diffAnalyzeScheme;

    public DrillRowDimCommand(int row, String dimNumber, String memNumber, int range,
                              IDiffAnalyzeSpreadManager spreadManager, DiffAnalyzeScheme diffAnalyzeScheme) {
        this.row = row;
        this.dimNumber = dimNumber;
        this.memNumber = memNumber;
        this.range = range;
        this.spreadManager = spreadManager;
        this.diffAnalyzeScheme = diffAnalyzeScheme;
    }

    @Override
    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        super.beforeExecute(formPlugin);
        // Each resource is built only when the field is still null, so instances set through the
        // fluent setters are kept. The permission cache is built only once a model cache exists,
        // because it needs that cache to find the business model for the dataset id.
        if (this.modelCacheHelper == null && spreadManager != null) {
            this.modelCacheHelper = ModelCacheContext.getOrCreate(spreadManager.getModelid());
        }
        if (this.memberPerm == null && this.modelCacheHelper != null && spreadManager != null) {
            this.memberPerm = MemberPermCacheServiceHelper.build(null, spreadManager.getModelid(),
                    this.modelCacheHelper.getBusModelByDataSet(spreadManager.getDatasetid()), null);
        }
        if (this.spreadContainer == null) {
            spreadContainer = new SpreadContainer(formView, formPlugin.getSpreadKey());
        }

        // The spread manager is given the same model cache and permission instances that this
        // command uses.
        if (spreadManager != null) {
            spreadManager.setModelCacheHelper(this.modelCacheHelper);
            spreadManager.setMemberPerm(this.memberPerm);
        }

    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        // Without both numbers nothing is drilled, but afterExecute still caches the spread
        // manager.
        if (dimNumber == null || memNumber == null) {
            return;
        }
        // List.get throws for a row outside the list, and execute then surfaces this as a
        // KDBizException.
        DiffCellDimMember parentCellDimMember = spreadManager.getRowCellDimMembers().get(row);
        if (parentCellDimMember != null) {
            // The drill type is DEFAULT only when the row is drilled by a dimension other than its
            // own: a row of dimension A drilled by B gets DEFAULT, and drilled by A gets NONE.
            boolean isDrill = !parentCellDimMember.getDimNumber().equals(this.dimNumber);
            this.getSpreadContainer()
                    .setGroupColNode(Collections
                            .singletonList(new CellGroupNodeInfo(row, 0, GroupNodeTypeEnum.COLLAPSE.getIndex(),
                                    isDrill ? DrillTypeEnum.DEFAULT.getIndex() : DrillTypeEnum.NONE.getIndex(),
                                    parentCellDimMember.getTi())));
        }

        List<Member> cacheMembers = DiffAnalyzeHelper.getMember(this.getModelCacheHelper(), this.getMemberPerm(),
                dimNumber, spreadManager.getDimemsionViews().get(dimNumber), memNumber, range);

        // The number of returned cells is used as the number of new rows below row.
        List<ECell> updateUICells = DiffAnalyzeHelper.insertMemberRows(spreadManager, spreadContainer, row, cacheMembers,
                modelCacheHelper);

        // When no members come back, the sheet, the data and the lock stay untouched.
        if (updateUICells != null && updateUICells.size() > 0) {
            // With 3 returned cells, 3 rows are inserted under row before those cells are written.
            spreadContainer.insertRowsBelow(row, updateUICells.size(), true);
            spreadContainer.updateCellValue2(updateUICells);
            // Group node types are recomputed only for the inserted block, which starts at row +
            // 1.
            DiffAnalyzeHelper.refreshGroupNodeType(spreadContainer, spreadManager.getRowCellDimMembers(), row + 1,
                    updateUICells.size(), spreadManager.getEbook().getSheet(0));
            // The parent and new rows are renewed from row to row + n, then data is reloaded from
            // row + 1 to row + 1 + n; with row 5 and 3 cells that is 5 to 8, then 6 to 9.
            new RefreshCellDataCommand(formPlugin).renewRefreshedRows(row, row + updateUICells.size(), true);
            new RefreshCellDataCommand(row + 1, row + 1 + updateUICells.size(), diffAnalyzeScheme, spreadManager, false)
                    .execute(formPlugin);
            // The first sheet is locked again after the inserted cells have been written.
            spreadContainer
                    .lockSheets(Collections.singletonList(this.spreadManager.getEbook().getSheet(0).getSheetName()));
        }

    }

    @Override
    protected void afterExecute(IDiffAnalyzePlugin formPlugin) {
        super.afterExecute(formPlugin);
        // Persists the spread manager with its new rows; this runs only if doExecute did not
        // throw.
        formPlugin.cacheSpreadManager();
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    /**
     * Fluent setter; calling it before execute skips building the model cache in beforeExecute.
     */
    public DrillRowDimCommand setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
        return this;
    }

    public IMemberPermCache getMemberPerm() {
        return memberPerm;
    }

    public DrillRowDimCommand setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
        return this;
    }

    public SpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    /**
     * A container set here is used instead of one built from the plugin's spread key.
     */
    public DrillRowDimCommand setSpreadContainer(SpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
        return this;
    }

}
