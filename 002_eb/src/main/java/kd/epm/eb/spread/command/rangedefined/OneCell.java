package kd.epm.eb.spread.command.rangedefined;

public class OneCell {

    public OneCell() {
        // GAP: body to write
    }

    public OneCell(int row, int col) {
        // GAP: body to write
    }
}
