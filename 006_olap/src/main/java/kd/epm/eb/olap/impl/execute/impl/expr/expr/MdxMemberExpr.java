package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class MdxMemberExpr {

    public String toMdx(Environment env, boolean value) {
        // GAP: body to write
        return null;
    }

    public String getName() {
        // GAP: body to write
        return null;
    }

    public Collection<? extends ExprPanel> toPanel(PanelEnvironment env) {
        // GAP: body to write
        return null;
    }

    public Map<String, Set<String>> analyzeRange(Map leftRange2, Evaluator evaluator) {
        // GAP: body to write
        return null;
    }

    public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
        // GAP: body to write
        return null;
    }

    public void doCheck(CheckEnvironment env) {
        // GAP: body to write
    }

    public void setName(String tmpMember) {
        // GAP: body to write
    }

    public String toLeftMdx(Environment env) {
        // GAP: body to write
        return null;
    }

    public String toLeftShrekString(Environment env) {
        // GAP: body to write
        return null;
    }
}
