package kd.epm.eb.formplugin.analyze;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * The expression of a difference analysis formula column (eb_diffanalyzeexpr). The opener passes the column's expression
 * (by column: "A" + the column's id), its format and the data columns (id to name); the expression is shown and typed by
 * the columns' names. OK hands back to the opener its expression by column, as shown, and its format.
 */
public class DiffAnalyzeExprPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String expr = (String) getView().getFormShowParameter().getCustomParam("expr");
        getModel().setValue("expr", expr);
        getModel().setValue("exprdisplay", DiffAnalyzeHelper.updateExpressionDisplay(expr, getCols(), "A"));
        getModel().setValue("fm", getView().getFormShowParameter().getCustomParam("fm"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String display = (String) getModel().getValue("exprdisplay");
        String expr = display == null ? "" : display;
        // each column's name, the longest first (a name that holds another is replaced whole), by the column
        List<Map.Entry<String, String>> cols = new ArrayList<>(getCols().entrySet());
        cols.sort(Comparator.comparing((Map.Entry<String, String> col) -> col.getValue().length()).reversed());
        for (Map.Entry<String, String> col : cols) {
            expr = expr.replace(col.getValue(), "A" + col.getKey());
        }
        Map<String, String> back = new HashMap<>(4);
        back.put("expr", expr);
        back.put("exprdisplay", display);
        back.put("fm", (String) getModel().getValue("fm"));
        getView().returnDataToParent(back);
        getView().close();
    }

    /** The data columns the expression may refer to: id to name. */
    private Map<String, String> getCols() {
        String cols = (String) getView().getFormShowParameter().getCustomParam("cols");
        Map<String, String> map = StringUtils.isEmpty(cols) ? null : SerializationUtils.fromJsonString(cols, Map.class);
        return map == null ? new HashMap<>(1) : map;
    }
}
