/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.spread.event;

public interface ISpreadAction {

    /** The host raises it when the spreadsheet client sends the cells the user changed. */
    void updateCellValue(SpreadEvent event);
}
