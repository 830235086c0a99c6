package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class SetFun implements Iterable {

    public String toMdx(Environment env) {
        // GAP: body to write
        return null;
    }

    public void doCheck(CheckEnvironment env) {
        // GAP: body to write
    }

    public List<IExpress> getChildren() {
        // GAP: body to write
        return null;
    }

    public List<ExprPanel> toPanel(PanelEnvironment env) {
        // GAP: body to write
        return null;
    }

    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        // GAP: body to write
        return null;
    }

    public String toShrekString(Environment env) {
        // GAP: body to write
        return null;
    }

    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // GAP: body to write
        return null;
    }

    public FunReturnType getReturnType(CheckEnvironment env) {
        // GAP: body to write
        return null;
    }

    public FunReturnType getReturnType() {
        // GAP: body to write
        return null;
    }

    public Iterator iterator() {
        // GAP: body to write
        return null;
    }

    public String getDimNumber() {
        // GAP: body to write
        return null;
    }

    public String getFunKey() {
        // GAP: body to write
        return null;
    }

    public void setDimNumber(Object dimNumber) {
        // GAP: body to write
    }
}
