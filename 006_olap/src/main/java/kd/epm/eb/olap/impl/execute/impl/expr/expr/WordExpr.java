/*
 * Holds a bare word in a rule expression: unlike a quoted text literal, its MDX and Shrek output
 * are the raw name without quotes. The panel shows the same name, and the word contributes an
 * ignore range.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class WordExpr implements IExpress {
	/**
	 * Text of the word, also returned by toString.
	 */
	private String name;

	public String getName() {
		return name;
	}

	public WordExpr(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public FunReturnType getReturnType() {
		return FunReturnType.Word;
	}

	@Override
	public String toMdx(Environment env) {
		// Both output forms call toMdx(), so the word is written exactly as stored.
		return toMdx();
	}

	@Override
	public String toShrekString(Environment env) {
		return toMdx();
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		return createIgnoreRange();
	}

	/**
	 * No check applies: a word is accepted wherever it appears.
	 */
	@Override
	public void doCheck(CheckEnvironment env) {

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
}
