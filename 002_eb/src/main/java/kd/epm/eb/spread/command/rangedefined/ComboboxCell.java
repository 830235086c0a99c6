/*
 * Pairs a cell position with the option list of a combobox in that cell. The constructor copies
 * only row and column into a new OneCell, and stores the option list reference as passed.
 */
package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.ebSpread.domain.Cell;

public class ComboboxCell implements Serializable {

    private OneCell cell;
    private List<Object> option;

    public ComboboxCell(Cell onecell, List<Object> comboboxItems) {
        cell = new OneCell(onecell.getRow(), onecell.getCol());
        option = comboboxItems;
    }

    public OneCell getCell() {
        return cell;
    }

    public void setCell(OneCell cell) {
        this.cell = cell;
    }

    public List<Object> getOption() {
        return option;
    }

    public void setOption(List<Object> option) {
        this.option = option;
    }
}
