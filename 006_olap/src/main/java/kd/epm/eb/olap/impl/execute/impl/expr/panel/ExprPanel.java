package kd.epm.eb.olap.impl.execute.impl.expr.panel;

public class ExprPanel {

    public ExprPanel() {
        // GAP: body to write
    }

    public ExprPanel(String value, Object string, boolean value2) {
        // GAP: body to write
    }

    public ExprPanel(Object value, Object string, boolean value2) {
        // GAP: body to write
    }

    public void addShowStringAndValue(Object value, Object value2) {
        // GAP: body to write
    }

    public void addBackStageKeyAndSeq(Object funKey, int value) {
        // GAP: body to write
    }

    public Object getKey() {
        // GAP: body to write
        return null;
    }
}
