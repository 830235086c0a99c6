/*
 * Contract for a node of a parsed rule expression. A node reports its return type and renders
 * itself as MDX, as panel items or as an expression string from an Environment. It also validates
 * itself against a CheckEnvironment and narrows the dimension-member range a calculation touches.
 * Defaults cover the check-time return type, the ignore-range marker, and the rule-enlarge and
 * right-side number checks.
 */
package kd.epm.eb.olap.impl.execute.face;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public interface IExpress {

    FunReturnType getReturnType();

    String toMdx(Environment environment);

    List<ExprPanel> toPanel(PanelEnvironment panelEnvironment);

    /**
     * 公式到表达式
     *
     * @param environment
     * @return
     */
    String toShrekString(Environment environment);

    /**
     * 检查
     * @param environment
     */
    void doCheck(CheckEnvironment environment);

    /**
     * Defaults to the context-free return type; a node whose type depends on the check context
     * overrides this.
     */
    default FunReturnType getReturnType(CheckEnvironment environment) {
        return getReturnType();
    }

    /**
     * 分析参与计算的维成员范围
     * @param range
     * @param evaluator
     * @return
     */
    Map<String,Set<String>> analyzeRange(Map<String,Set<String>> range, Evaluator evaluator);

    /**
     * 不限制范围的标记
     * @return
     */
    default Map<String,Set<String>> createIgnoreRange(){
        // The single "ignore" key maps to null, so callers must test for the key rather than read
        // its set.
        Map<String,Set<String>> ignoreMap = Maps.newHashMapWithExpectedSize(1);
        ignoreMap.put("ignore", null);
        return ignoreMap;
    }

    /**
     * 检测左侧负责与右侧的关系
     */
    default Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator){
        // The default returns a new empty insertion-ordered set, meaning no findings.
        return Sets.newLinkedHashSet();
    }

    /**
     * 右侧表达式中是否有数值
     * @return
     */
    default boolean checkRightHasNumber(){
        return false;
    }

}
