package kd.epm.eb.formplugin.analyze;

import java.util.Map;

import kd.epm.eb.common.enums.GroupNodeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.formplugin.analyze.command.CollapseChildCommand;
import kd.epm.eb.formplugin.analyze.command.ExpandChildCommand;
import kd.epm.eb.spread.analyze.DiffAnalyzeScheme;
import kd.epm.eb.spread.control.SpreadContainer;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;

/**
 * Actions the spread calls back on the difference-analysis plugin.
 */
public interface DiffAnalyzeMenuActions extends IDiffAnalyzePlugin {

    /**
     * The client reports a click on the expand or collapse node of a row member as
     * {cell: {r, c, groupNodeType}}, where groupNodeType 1 asks to expand. Expanding inserts the
     * direct children below the row and loads their data; collapsing removes the rows beneath it.
     */
    default void groupNodeChange(Object param) {
        if (!(param instanceof Map)) {
            return;
        }
        Object cell = ((Map<?, ?>) param).get("cell");
        if (!(cell instanceof Map)) {
            return;
        }
        Map<?, ?> cellMap = (Map<?, ?>) cell;
        Object r = cellMap.get("r");
        Object c = cellMap.get("c");
        Object type = cellMap.get("groupNodeType");
        if (!(r instanceof Number) || !(c instanceof Number)) {
            return;
        }
        int row = ((Number) r).intValue();
        int col = ((Number) c).intValue();
        // Only row members carry group nodes.
        if (col != 0) {
            return;
        }
        DiffCellDimMember cellDimMember = this.getCellDimMember(row, col);
        if (cellDimMember == null || cellDimMember.isIsleaf()) {
            return;
        }
        boolean isExpand = type instanceof Number && ((Number) type).intValue() == GroupNodeTypeEnum.EXPEND.getIndex();
        if (isExpand) {
            DiffAnalyzeScheme scheme = this.refreshMetas(this.getSchemeConfig());
            if (this.canRefreshCellData(scheme)) {
                new ExpandChildCommand(row, RangeEnum.DIRECTSUB_EXCLUDE.getIndex(), this.getSpreadManager(), scheme).execute(this);
            }
        } else {
            new CollapseChildCommand(row, this.getSpreadManager(), new SpreadContainer(this.getView(), this.getSpreadKey())).execute(this);
        }
    }
}
