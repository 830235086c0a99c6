/*
 * Wraps one child expression in a Year(...) call node that returns Numeric and renders as MDX
 * text, as a second text form and as editor panels. Range analysis and rule-enlarge checks pass
 * straight through to the child, so the wrapper adds nothing to them. doCheck marks the check
 * environment as a year-or-month context and checks the child. It then rejects any child that is
 * neither a DateFun nor reports a Date return type. The child must be set through setExpress
 * first, because the rendering, analysis and checking methods all dereference it.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.LambdaUtils;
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

public class YearFun extends AbstractFun{
	
	private IExpress express;

	@Override
	public List<IExpress> getChildren() {
		return Lists.newArrayList(express);
	}

	public IExpress getExpress() {
		return express;
	}

	public void setExpress(IExpress express) {
		this.express = express;
	}

	@Override
	public String toMdx(Environment env) {
		StringBuilder stringBuilder = new StringBuilder("Year(");
		stringBuilder.append(express.toMdx(env));
		stringBuilder.append(")");
		return stringBuilder.toString();
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		// Builds the panels in display order: an opening '@Year(' text panel, then the child's own
		// panels, then a closing ')' panel.
		List<ExprPanel> exprPanelList = Lists.newLinkedList();
		
		LambdaUtils.run(() -> {
			// Each bracket panel gets a freshly generated key and registers that same key at
			// sequence 0.
			ExprPanel exprPanel = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
			exprPanel.addShowStringAndValue("@Year(", null);
			exprPanel.addBackStageKeyAndSeq(exprPanel.getKey(), 0);
			exprPanelList.add(exprPanel);
		});
		exprPanelList.addAll(express.toPanel(env));
		LambdaUtils.run(() -> {
			ExprPanel exprPanel = new ExprPanel(GlobalIdUtil.genStringId(), ExprPanelType.String, false);
			exprPanel.addShowStringAndValue(")", null);
			exprPanel.addBackStageKeyAndSeq(exprPanel.getKey(), 0);
			exprPanelList.add(exprPanel);
		});
		
		return exprPanelList;
	}

	@Override
	public String toShrekString(Environment env) {
		StringBuilder stringBuilder = new StringBuilder("Year(");
		stringBuilder.append(express.toShrekString(env));
		stringBuilder.append(")");
		return stringBuilder.toString();
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		return express.analyzeRange(leftRange, evaluator);
	}

	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		return express.checkRuleEnlarge(evaluator);
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		// The flag is set before the child's check runs, so it is already on the environment while
		// the child is checked.
		env.setYearOrMonth(Boolean.TRUE);
		express.doCheck(env);
		FunReturnType returnType = express.getReturnType(env);
		
		// A DateFun child passes whatever type it reports; any other child passes only when its
		// checked return type is Date, such as a measure member of date type.
		if (!((express instanceof DateFun) || FunReturnType.Date == returnType)) {
			throw new ParseException(ResManager.loadKDString("@Year函数不和@Date函数嵌套使用时，需要指定成员范围下维度“度量”为“日期”类型的成员，请检查！", "RuleManagePlugin2_123", "epm-eb-formplugin"));
		}
	}
	
	@Override
	public FunReturnType getReturnType(CheckEnvironment env) {
		return FunReturnType.Numeric;
	}

	@Override
	public FunReturnType getReturnType() {
		return FunReturnType.Numeric;
	}

	@Override
	public boolean checkRightHasNumber() {
		return true;
	}

}
