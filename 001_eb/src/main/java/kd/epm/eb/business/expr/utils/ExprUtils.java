package kd.epm.eb.business.expr.utils;

import java.util.List;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.examinev2.vo.ExprPanelTypeEnum;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/**
 * Helpers shared by the expression nodes.
 */
public class ExprUtils {

    /**
     * Adds a plain text panel, such as an operator or a bracket.
     */
    public static void appendStringPanel(PanelEnvironment env, List<ExprPanel> panels, String value) {
        ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelTypeEnum.String, false);
        panel.setShowString(value);
        panels.add(panel);
    }

    /**
     * Adds the panels of an operand, wrapped in brackets when asked.
     */
    public static void appendPartPanel(PanelEnvironment env, List<ExprPanel> panels, boolean addParenthesis, IExpress express) {
        if (addParenthesis) {
            appendStringPanel(env, panels, "(");
        }
        if (express != null) {
            panels.addAll(express.toPanel(env));
        } else {
            appendStringPanel(env, panels, "NULL");
        }
        if (addParenthesis) {
            appendStringPanel(env, panels, ")");
        }
    }

    /**
     * The value type of a metric member: text, enum and date metrics give String (dates are
     * compared as formatted text), every other data type gives Number.
     */
    public static Type analyzeReturnType(Member member) {
        if (member == null) {
            return Type.Number;
        }
        String dataType = member.getDatatype();
        if (MetricDataTypeEnum.isNumber(dataType)) {
            return Type.Number;
        }
        return Type.String;
    }
}
