/*
 * Holds a quoted text literal in a rule expression. MDX and Shrek output wrap the raw text in
 * single quotes, while the panel shows it unquoted. The check step rejects text outside an IF
 * condition or a date function. Its range is the ignore range, and checkRuleEnlarge returns null.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

@SuppressWarnings("serial")
public class StringExpr implements IExpress {
	private String name;

	public String getName() {
		return name;
	}

	/**
	 * With this constructor name stays null until setName is called, so toString and toMdx()
	 * return null.
	 */
	public StringExpr() {
		name = null;
	}

	public StringExpr(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public String toMdx(Environment env) {
		// The text goes between single quotes as it stands, with no escaping; toMdx() without an
		// argument gives the bare text.
		return "'" + toMdx() + "'";
	}

	@Override
	public String toShrekString(Environment env) {
		return "'" + toMdx() + "'";
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		return createIgnoreRange();
	}

	@Override
	public FunReturnType getReturnType() {
		return FunReturnType.String;
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		// Text is allowed only while the environment marks an IF condition or a date function;
		// anywhere else checking throws a ParseException.
		if (!env.isIfCondition() && !env.isDateFun()) {
			throw new ParseException(ResManager.loadKDString("文本只能用在IF函数的条件判断中", "RuleManagePlugin2_102", "epm-eb-formplugin", new Object[0]));
		}
	}

	public String toMdx() {
		return name;
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		ExprPanel panel1 = new ExprPanel(env.createKey(), ExprPanelType.String, false);
		panel1.addShowStringAndValue(this.name, null);
		panels.add(panel1);
		return panels;
	}

	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {

		return null;
	}
}
