/*
 * Models a @SumRange call that sums a member expression over a member set. toMdx builds an MDX Sum
 * over the distinct set crossed with the member. toPanel lays the call out as editor panels.
 * doCheck validates both arguments and records how they relate. analyzeRange narrows the member's
 * range to the set before returning it, and both fields must be set before these methods run.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.AggType;
import kd.epm.eb.common.rule.edit.ToolEnum;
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

@SuppressWarnings("serial")
public class SumFun extends AbstractFun {
	private MdxMemberExpr memberExpr;
	private SetFun setFun;

	@Override
	public List<IExpress> getChildren() {
		return Lists.newArrayList(memberExpr, setFun);
	}

	public MdxMemberExpr getMemberExpr() {
		return memberExpr;
	}

	public void setMemberExpr(MdxMemberExpr memberExpr) {
		this.memberExpr = memberExpr;
	}

	public SetFun getSetExpr() {
		return setFun;
	}

	public void setSetExpr(SetFun setFun) {
		this.setFun = setFun;
	}

	@Override
	public String toMdx(Environment env) {
		String memberMdx = memberExpr.toMdx(env, true);
		String setMdx = setFun.toMdx(env);
		// A single member's MDX is one member, not a set, so it is braced to give Distinct a set.
		if (setFun instanceof SingleMemberExpr) {
			setMdx = "{" + setMdx + "}";
		}
		// 去重
		setMdx = "Distinct(" + setMdx + ")";
		if (memberMdx.isEmpty()) {
			// Example: set "{a,b}" and member "m" give "Sum({Distinct({a,b})*m})"; an empty member
			// MDX sums the distinct set alone.
			return "Sum({" + setMdx + "})";
		}
		return "Sum({" + setMdx + '*' + memberMdx + "})";
	}

	@Override
	public FunReturnType getReturnType() {
		return FunReturnType.Numeric;
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		int seq = 0;
		ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
		// Panels read "@SumRange(" member "," set ")", the three literal pieces taking sequences
		// 0, 1 and 2.
		panel1.addShowStringAndValue("@SumRange(", null);
		panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
		panels.add(panel1);
		panels.addAll(memberExpr.toPanel(env));
		ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
		panel2.addShowStringAndValue(",", null);
		panel2.addBackStageKeyAndSeq(getFunKey(), seq++);
		panels.add(panel2);
		panels.addAll(setFun.toPanel(env));
		ExprPanel panel3 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
		panel3.addShowStringAndValue(")", null);
		panel3.addBackStageKeyAndSeq(getFunKey(), seq);
		panels.add(panel3);
		return panels;
	}

	@Override
	public String toShrekString(Environment env) {
		throw new KDBizException("unsupported toShrek");
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		Map<String, Set<String>> setMap = null;
		try {
			setMap = setFun.analyzeRange(leftRange, evaluator);
		} catch (Exception e) {
			// ignore 区间丢失
		}

		String dimNumber = setFun.getDimNumber();
		// The member is analyzed against the caller's range with the set's dimension replaced by
		// the set's own members; if the set's analysis threw, that dimension is left out.
		Map<String, Set<String>> leftRange2 = leftRange.entrySet()
				.stream()
				.filter(k -> !k.getKey()
						.equals(dimNumber))
				.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (n1, n2) -> n2));
		if (setMap != null && setMap.containsKey(dimNumber)) {
			leftRange2.put(dimNumber, setMap.get(dimNumber));
		}

		Map<String, Set<String>> rangeMap = memberExpr.analyzeRange(leftRange2, evaluator);

		if (rangeMap.isEmpty()) {
			return rangeMap;
		}

		// A non-empty result reports the caller's original range for the set dimension, not the
		// set's members.
		rangeMap.put(dimNumber, leftRange.get(dimNumber));
		return rangeMap;
	}

	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		Set<String> args0 = this.memberExpr.checkRuleEnlarge(evaluator);

		Set<String> args1 = this.setFun.checkRuleEnlarge(evaluator);
		args0.addAll(args1);
		return args0;
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		// SumRange is the parent tool only while both arguments are checked and is cleared
		// afterwards.
		env.setParentToolEnum(ToolEnum.SumRange);

		memberExpr.doCheck(env);
		//计算公式返回是不是数字
		ParseUtils.checkReturnIsNumber(memberExpr, env);
		setFun.doCheck(env);
		// Once both checks pass, the set's key is linked to the member name and to this function's
		// key. The member's aggregation is marked as sum, and the two are checked for dimension
		// references.
		env.addFunKeyRefMemKey(setFun.getFunKey(), memberExpr.getName());
		env.addFunKeyRefParentFunKey(setFun.getFunKey(), this.getFunKey());
		env.addMemberAggType(memberExpr.getName(), AggType.SUM.getIndex());
		env.checkFunAndMemberRefDim(setFun.getFunKey(), memberExpr.getName());

		env.setParentToolEnum(null);
	}
}
