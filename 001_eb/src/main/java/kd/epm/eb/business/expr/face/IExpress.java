package kd.epm.eb.business.expr.face;

import java.util.List;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;

/**
 * A node of a check formula: it is initialised once against an evaluator, then calculated for
 * each cell, and can be shown as text, as OLAP script or as display panels.
 */
public interface IExpress {

    /**
     * Marks the node as the root of the formula.
     */
    void setTop(boolean top);

    void init(Evaluator evaluator);

    /**
     * The value for the evaluator's current members; intermediate results may come from the
     * evaluator's median cache.
     */
    Object calc(Evaluator evaluator);

    Type getReturnType();

    List<ExprPanel> toPanel(PanelEnvironment env);

    String toOlap();

    String getCacheKey();

    String getShowString(Evaluator evaluator);

    boolean needCache();
}
