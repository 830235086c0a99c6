/*
 * Expands a non-leaf row of the difference-analysis spreadsheet by inserting rows of members below
 * it. Unlike a drill, the dimension and member come from the row's own DiffCellDimMember, and the
 * row is skipped if it already looks expanded. beforeExecute builds the model cache, member
 * permissions and spread container when they are not already set. doExecute fetches the members,
 * inserts and clears the new rows, writes their cells, refreshes group node types, reloads data
 * and relocks the first sheet. afterExecute has the plugin cache the spread manager.
 */
package kd.epm.eb.formplugin.analyze.command;

import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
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
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class ExpandChildCommand extends DiffAnalyzeCommand {
    /**
     * Sheet row to expand; it must be above 0 and lie within the row dimension-member list, or
     * nothing happens.
     */
    private int row;

    /**
     * Passed unchanged with the row's member to DiffAnalyzeHelper.getMember.
     */
    private int range;

    private IDiffAnalyzeSpreadManager spreadManager = null;

    private IModelCacheHelper modelCacheHelper = null;

    private IMemberPermCache memberPerm = null;

    private SpreadContainer spreadContainer = null;

    private DiffAnalyzeScheme diffAnalyzeScheme;

    public ExpandChildCommand(int row, int range, IDiffAnalyzeSpreadManager spreadManager,
                              DiffAnalyzeScheme diffAnalyzeScheme) {
        this.row = row;
        this.range = range;
        this.spreadManager = spreadManager;
        this.diffAnalyzeScheme = diffAnalyzeScheme;
    }

    @Override
    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        super.beforeExecute(formPlugin);
        // Resources are built only when the field is null. Unlike DrillRowDimCommand, this command
        // does not give them to the spread manager.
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

    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        DiffCellDimMember parentCellDimMember = null;
        List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        int cnt = 0;
        // Row 0, a null or short member list, a null member and leaf members all skip the
        // expansion. With 4 row members, row 4 fails the size check, and the assignment inside the
        // condition supplies parentCellDimMember for the rest of the block.
        if (row > 0 && rowCellDimMembers != null && rowCellDimMembers.size() > row
                && (parentCellDimMember = rowCellDimMembers.get(row)) != null && !parentCellDimMember.isIsleaf()) {

            // already expanded: the next row is indented deeper than this one
            StyleCell currentRowCell = DiffAnalyzeHelper.getStyleCellNotAdd(sheet, row, 0);
            StyleCell nextRowCell = DiffAnalyzeHelper.getStyleCellNotAdd(sheet, row + 1, 0);
            // If either style cell is missing, the row counts as not expanded. With indent 1
            // followed by indent 2 the method returns, while 1 followed by 1 goes on to expand.
            if (currentRowCell != null && nextRowCell != null
                    && nextRowCell.getTextIndent() > currentRowCell.getTextIndent()) {
                return;
            }

            // The collapse node keeps the row's own drill type and ti, instead of choosing between
            // DEFAULT and NONE as a drill does.
            spreadContainer.setGroupColNode(Collections.singletonList(new CellGroupNodeInfo(row, 0,
                    GroupNodeTypeEnum.COLLAPSE.getIndex(), parentCellDimMember.getDrill(), parentCellDimMember.getTi())));
            // The children are fetched for the row's own dimension and member, so they stay in the
            // same dimension as the parent.
            String dimNumber = parentCellDimMember.getDimNumber();
            String memNumber = parentCellDimMember.getMemNumber();

            List<Member> cacheMembers = DiffAnalyzeHelper.getMember(this.getModelCacheHelper(), this.getMemberPerm(),
                    dimNumber, spreadManager.getDimemsionViews().get(dimNumber), memNumber, range);

            List<ECell> updateUICells = DiffAnalyzeHelper.insertMemberRows(spreadManager, spreadContainer, row,
                    cacheMembers, modelCacheHelper);

            if (updateUICells != null && updateUICells.size() > 0) {
                // The new rows go directly under row, with the count taken from the returned
                // cells.
                spreadContainer.insertRowsBelow(row, updateUICells.size(), false);
                // Clears tags for that many rows, starting at row, over the value columns from
                // getValueAreaColStart to getRealMaxCols. This runs before the new cell values are
                // written.
                spreadContainer.clearRowCellTags3(row, updateUICells.size(), sheet.getValueAreaColStart(),
                        sheet.getRealMaxCols());

                spreadContainer.updateCellValue2(updateUICells);
                // Group node types are recomputed only for the inserted block, which starts at row
                // + 1.
                DiffAnalyzeHelper.refreshGroupNodeType(spreadContainer, spreadManager.getRowCellDimMembers(), row + 1,
                        updateUICells.size(), spreadManager.getEbook().getSheet(0));

                // Uses the same ranges as a drill: with row 5 and 3 cells, rows 5 to 8 are renewed
                // and rows 6 to 9 are reloaded.
                new RefreshCellDataCommand(formPlugin).renewRefreshedRows(row, row + updateUICells.size(), true);
                new RefreshCellDataCommand(row + 1, row + 1 + updateUICells.size(), diffAnalyzeScheme, spreadManager,
                        false).execute(formPlugin);
                // The first sheet is locked again after the new cells have been written.
                spreadContainer
                        .lockSheets(Collections.singletonList(this.spreadManager.getEbook().getSheet(0).getSheetName()));
            }
        }

    }

    @Override
    protected void afterExecute(IDiffAnalyzePlugin formPlugin) {
        super.afterExecute(formPlugin);
        // Runs even when the guard or the indentation check skipped the expansion, as long as
        // doExecute did not throw.
        formPlugin.cacheSpreadManager();
    }

    public IModelCacheHelper getModelCacheHelper() {
        return modelCacheHelper;
    }

    /**
     * Fluent setter; calling it before execute skips building the model cache in beforeExecute.
     */
    public ExpandChildCommand setModelCacheHelper(IModelCacheHelper modelCacheHelper) {
        this.modelCacheHelper = modelCacheHelper;
        return this;
    }

    public IMemberPermCache getMemberPerm() {
        return memberPerm;
    }

    public ExpandChildCommand setMemberPerm(IMemberPermCache memberPerm) {
        this.memberPerm = memberPerm;
        return this;
    }

    public SpreadContainer getSpreadContainer() {
        return spreadContainer;
    }

    /**
     * A container set here is used instead of one built from the plugin's spread key.
     */
    public ExpandChildCommand setSpreadContainer(SpreadContainer spreadContainer) {
        this.spreadContainer = spreadContainer;
        return this;
    }

}
