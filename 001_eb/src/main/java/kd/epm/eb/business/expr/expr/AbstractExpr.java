package kd.epm.eb.business.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.utils.ExprUtils;

/**
 * Base of the expression nodes. calc keeps the result of a non-root node in the evaluator's
 * median cache under its cache key, so a part used twice in one cell is calculated once.
 */
public abstract class AbstractExpr implements IExpress {

    private boolean top;

    public boolean isTop() {
        return top;
    }

    @Override
    public void setTop(boolean top) {
        this.top = top;
    }

    public abstract Object doCalc(Evaluator evaluator);

    @Override
    public Object calc(Evaluator evaluator) {
        String cacheKey;
        if (top || !needCache() || (cacheKey = getCacheKey()) == null || evaluator.getMedianCache() == null) {
            return doCalc(evaluator);
        }
        Map<String, Object> medianCache = evaluator.getMedianCache();
        if (medianCache.containsKey(cacheKey)) {
            return medianCache.get(cacheKey);
        }
        Object value = doCalc(evaluator);
        medianCache.put(cacheKey, value);
        return value;
    }

    @Override
    public String getCacheKey() {
        return toString();
    }

    @Override
    public void init(Evaluator evaluator) {
    }

    @Override
    public Type getReturnType() {
        return Type.All;
    }

    @Override
    public String getShowString(Evaluator evaluator) {
        return toString();
    }

    @Override
    public String toOlap() {
        return toString();
    }

    @Override
    public List<ExprPanel> toPanel(PanelEnvironment env) {
        List<ExprPanel> panels = Lists.newLinkedList();
        ExprUtils.appendStringPanel(env, panels, this.toString());
        return panels;
    }

    @Override
    public boolean needCache() {
        return true;
    }
}
