package kd.epm.eb.business.expr.face;

import java.util.Collection;
import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;

public interface IExpress {

    default void setTop(Object top) {
        // GAP: body to write
    }

    default void init(Evaluator evaluator) {
        // GAP: body to write
    }

    default Object calc(Evaluator evaluator) {
        // GAP: body to write
        return null;
    }

    default Type getReturnType() {
        // GAP: body to write
        return null;
    }

    default Collection<? extends ExprPanel> toPanel(PanelEnvironment env) {
        // GAP: body to write
        return null;
    }

    default boolean toOlap() {
        // GAP: body to write
        return false;
    }

    default boolean getCacheKey() {
        // GAP: body to write
        return false;
    }

    default boolean getShowString(Evaluator evaluator) {
        // GAP: body to write
        return false;
    }
}
