package kd.epm.eb.formplugin.analyze.command;

import java.util.Collections;
import java.util.List;

import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.formplugin.analyze.DiffAnalyzeHelper;
import kd.epm.eb.formplugin.analyze.IDiffAnalyzePlugin;
import kd.epm.eb.spread.command.style.CellGroupNodeInfo;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * Collapses an expanded row member: the rows beneath it that are indented deeper than it are
 * removed from the sheet, the row member list and the client spread.
 */
public class CollapseChildCommand extends DiffAnalyzeCommand {

    private int startRow;

    private IDiffAnalyzeSpreadManager spreadManager = null;

    private SpreadContainer spreadContainer = null;

    public CollapseChildCommand(int startRow, IDiffAnalyzeSpreadManager spreadManager, SpreadContainer spreadContainer) {
        this.startRow = startRow;
        this.spreadManager = spreadManager;
        this.spreadContainer = spreadContainer;
    }

    @Override
    protected void beforeExecute(IDiffAnalyzePlugin formPlugin) {
        super.beforeExecute(formPlugin);
        if (this.spreadContainer == null) {
            this.spreadContainer = new SpreadContainer(formView, formPlugin.getSpreadKey());
        }
    }

    @Override
    protected void doExecute(IDiffAnalyzePlugin formPlugin) {
        if (spreadManager == null || spreadManager.getEbook() == null) {
            return;
        }
        List<DiffCellDimMember> rowCellDimMembers = spreadManager.getRowCellDimMembers();
        // Row 0 is the header, and rows outside the member list hold no member.
        if (startRow <= 0 || rowCellDimMembers == null || startRow >= rowCellDimMembers.size()) {
            return;
        }
        DiffCellDimMember parentCellDimMember = rowCellDimMembers.get(startRow);
        if (parentCellDimMember == null || parentCellDimMember.isIsleaf()) {
            return;
        }
        ISheet sheet = spreadManager.getEbook().getSheet(0);
        StyleCell parentCell = DiffAnalyzeHelper.getStyleCellNotAdd(sheet, startRow, 0);
        if (parentCell == null) {
            return;
        }
        // The children are the rows right below that are indented deeper than the parent.
        int count = 0;
        for (int r = startRow + 1; r < rowCellDimMembers.size(); r++) {
            StyleCell cell = DiffAnalyzeHelper.getStyleCellNotAdd(sheet, r, 0);
            if (cell == null || cell.getTextIndent() <= parentCell.getTextIndent()) {
                break;
            }
            count++;
        }
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                sheet.delRow(startRow + 1);
                rowCellDimMembers.remove(startRow + 1);
            }
            spreadContainer.deleteRowCol(startRow + 1, count, true);
            // The rows that were below the children moved up by count.
            new RefreshCellDataCommand(formPlugin).renewRefreshedRows(startRow, startRow + count, false);
        }
        // The parent node is shown as expandable again.
        spreadContainer.setGroupColNode(Collections.singletonList(new CellGroupNodeInfo(startRow, 0,
                GroupNodeTypeEnum.EXPEND.getIndex(), parentCellDimMember.getDrill(), parentCellDimMember.getTi())));
    }

    @Override
    protected void afterExecute(IDiffAnalyzePlugin formPlugin) {
        super.afterExecute(formPlugin);
        formPlugin.cacheSpreadManager();
    }
}
