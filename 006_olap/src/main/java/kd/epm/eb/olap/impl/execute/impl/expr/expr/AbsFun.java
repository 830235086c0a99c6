/*
 * Wraps one numeric expression in an absolute-value function. Rendering to MDX, Shrek text and
 * editor panels puts the function wrapper around the inner expression's output. Range analysis,
 * rule-enlarge checks, return type and the right-hand number check all pass straight through to
 * that expression.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class AbsFun extends AbstractFun {

	/**
	 * The single argument; every method dereferences it, so it must be set before use.
	 */
	private IExpress express;

	@Override
	public List<IExpress> getChildren() {
		// A one-element list holding the argument.
		return Lists.newArrayList(express);
	}

	public IExpress getExpress() {
		return express;
	}

	public void setExpress(IExpress express) {
		this.express = express;
	}

	/**
	 * Example: inner MDX X gives Abs(X).
	 */
	@Override
	public String toMdx(Environment env) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("Abs(");
		stringBuilder.append(this.express.toMdx(env));
		stringBuilder.append(")");
		return stringBuilder.toString();
	}

	/**
	 * Each bracket panel gets a freshly generated id and uses that id, not the funKey, as its
	 * back-stage key with seq 0.
	 */
	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> exprPanelList = Lists.newLinkedList();
		LambdaUtils.run(() -> {
			ExprPanel exprPanel = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
			exprPanel.addShowStringAndValue("@ABS(", null);
			exprPanel.addBackStageKeyAndSeq(exprPanel.getKey(), 0);
			exprPanelList.add(exprPanel);
		});
		exprPanelList.addAll(this.express.toPanel(env));
		LambdaUtils.run(() -> {
			ExprPanel exprPanel = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
			exprPanel.addShowStringAndValue(")", null);
			exprPanel.addBackStageKeyAndSeq(exprPanel.getKey(), 0);
			exprPanelList.add(exprPanel);
		});
		return exprPanelList;
	}

	/**
	 * The Shrek form uses lowercase abs(...) around the inner Shrek string.
	 */
	@Override
	public String toShrekString(Environment env) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("abs(");
		stringBuilder.append(this.express.toShrekString(env));
		stringBuilder.append(")");
		return stringBuilder.toString();
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		return this.express.analyzeRange(leftRange,evaluator);
	}

	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		return this.express.checkRuleEnlarge(evaluator);
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		// The argument is checked first; then its return type under env must be Numeric, otherwise
		// a ParseException is thrown.
		this.express.doCheck(env);
		ParseUtils.checkReturnIsNumber(this.express, env);
	}
	
	/**
	 * The return type is taken from the argument rather than fixed to Numeric.
	 */
	@Override
	public FunReturnType getReturnType(CheckEnvironment env){
		return this.express.getReturnType(env);
	}

	@Override
	public FunReturnType getReturnType() {
		return this.express.getReturnType();
	}

	@Override
	public boolean checkRightHasNumber() {
		return this.express.checkRightHasNumber();
	}
}
