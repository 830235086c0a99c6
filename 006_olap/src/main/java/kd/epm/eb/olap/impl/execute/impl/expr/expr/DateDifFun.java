/*
 * Models the @DateDif function, which gives a numeric difference between two date expressions in a
 * unit chosen by a third argument. It renders itself to MDX text and to a sequence of display
 * panels by delegating to its three argument expressions, and it rejects conversion to Shrek text.
 * The check validates both dates and, when the unit is a literal, the unit. Range analysis merges
 * the ranges of the two dates.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

import org.apache.commons.lang3.StringUtils;

/**
 * 两个日期之间的差异计算
 *
 */
public class DateDifFun extends AbstractFun
{

	/**
	 * Accepted units for the third argument, matched ignoring case, so "m" and "M" both pass while
	 * "W" fails the check.
	 */
	private static String[] dateFmt = new String[]{"D","M","Y"};

	/**
	 * 开始日期
	 */
	private IExpress begin;

	/**
	 * 结束日期
	 */
	private IExpress end;

	/**
	 * 返回计算的差异类型 D/M/Y,大小写不区分
	 */
	private IExpress dateType;

	
	public DateDifFun()
	{
	}
	
	/**
	 * Arguments are stored as given; nothing is validated until doCheck runs.
	 */
	public DateDifFun(IExpress begin,IExpress end, IExpress dateType)
	{
		this.begin = begin;
		this.end = end;
		this.dateType = dateType;
	}

	@Override
	public List<IExpress> getChildren() {
		// Only the two date arguments are listed as children; the unit expression is not.
		return Lists.newArrayList(begin,end);
	}


	@Override
	public FunReturnType getReturnType()
	{
		return FunReturnType.Numeric;
	}

	@Override
	public String toMdx(Environment env)
	{
		// Produces DateDif(<begin>,<end>,<type>), with each part rendered by its own toMdx in
		// argument order.
		StringBuilder stringBuilder = new StringBuilder("DateDif(");
		stringBuilder.append(begin.toMdx(env));
		stringBuilder.append(",");
		stringBuilder.append(end.toMdx(env));
		stringBuilder.append(",");
		stringBuilder.append(dateType.toMdx(env));
		stringBuilder.append(")");
		return stringBuilder.toString();
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env)
	{
		List<ExprPanel> exprPanelList = Lists.newLinkedList();
		// Panels are emitted in the order @DateDif(, begin, comma, end, comma, type, ). Every
		// punctuation panel gets a freshly generated id and refers back to itself with sequence 0,
		// while the argument panels come from the arguments themselves.
		LambdaUtils.run(()->{
			ExprPanel exprPanel = new ExprPanel(GlobalIdUtil.genStringId(),ExprPanelType.String,false);
			exprPanel.addShowStringAndValue("@DateDif(",null);
			exprPanel.addBackStageKeyAndSeq(exprPanel.getKey(),0);
			exprPanelList.add(exprPanel);
		});
		/**begin */
		exprPanelList.addAll(begin.toPanel(env));
		ExprPanel firstSplit = new ExprPanel(GlobalIdUtil.genStringId(),ExprPanelType.String,false);
		firstSplit.addShowStringAndValue(",",null);
		firstSplit.addBackStageKeyAndSeq(firstSplit.getKey(),0);
		exprPanelList.add(firstSplit);
		/**end */
		exprPanelList.addAll(end.toPanel(env));
		/**type */
		ExprPanel secondSplit = new ExprPanel(GlobalIdUtil.genStringId(),ExprPanelType.String,false);
		secondSplit.addShowStringAndValue(",",null);
		secondSplit.addBackStageKeyAndSeq(secondSplit.getKey(),0);
		exprPanelList.add(secondSplit);
		exprPanelList.addAll(dateType.toPanel(env));
		LambdaUtils.run(()->{
			ExprPanel exprPanel = new ExprPanel(GlobalIdUtil.genStringId(),ExprPanelType.String,false);
			exprPanel.addShowStringAndValue(")",null);
			exprPanel.addBackStageKeyAndSeq(exprPanel.getKey(),0);
			exprPanelList.add(exprPanel);
		});
		return exprPanelList;
	}

	@Override
	public String toShrekString(Environment env)
	{
		// Always throws, so a rule using @DateDif cannot be turned into multidimensional
		// calculation text.
		throw new ParseException(ResManager.loadKDString("多维计算不支持@DateDif函数！","RuleManagePlugin2_123","epm-eb-formplugin"));
	}
	
	@Override
	public void doCheck(CheckEnvironment env)
	{
		// The year-or-month flag is set only while the two date arguments are checked and is
		// cleared afterwards, so checks of expressions outside this call run without it.
		env.setYearOrMonth(true);
		begin.doCheck(env);
		end.doCheck(env);
		env.setYearOrMonth(false);
		// The return types are queried after the argument checks, using the same environment; a
		// @Date(...) argument reports Date and passes.
		if(begin.getReturnType(env) != FunReturnType.Date){
			throw new ParseException(ResManager.loadKDString("@DateDif 第1个参数必须是Date函数或者右式度量为日期的成员，请检查！","RuleManagePlugin2_123","epm-eb-formplugin"));
		}
		if(end.getReturnType(env) != FunReturnType.Date){
			throw new ParseException(ResManager.loadKDString("@DateDif 第2个参数必须是Date函数或者右式度量为日期的成员，请检查！","RuleManagePlugin2_123","epm-eb-formplugin"));
		}
		// The unit is validated only when it is a string literal; any other expression is accepted
		// here without its value being inspected.
		if(dateType instanceof StringExpr){
			String dateStr = ((StringExpr) dateType).toMdx();
			if(!StringUtils.equalsAnyIgnoreCase(dateStr, dateFmt)){
				throw new ParseException(ResManager.loadKDString("@DateDif 第3个参数必须是D,M,Y或d,m,y字符，请检查！","RuleManagePlugin2_123","epm-eb-formplugin"));
			}
		}
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		// Both dates are analysed against the same left range, and the two results are unioned
		// using the evaluator's dimension number; the unit contributes nothing.
		Map<String, Set<String>> leftAnalyzeRange = begin.analyzeRange(leftRange, evaluator);
		Map<String, Set<String>> rightAnalyzeRange = end.analyzeRange(leftRange, evaluator);
		return RangeMapUtils.union(evaluator.getDimensionNum(), leftAnalyzeRange, rightAnalyzeRange);
	}

	public IExpress getBegin() {
		return begin;
	}

	public void setBegin(IExpress begin) {
		this.begin = begin;
	}

	public IExpress getEnd() {
		return end;
	}

	public void setEnd(IExpress end) {
		this.end = end;
	}

	public IExpress getDateType() {
		return dateType;
	}

	public void setDateType(IExpress dateType) {
		this.dateType = dateType;
	}

	@Override
	public boolean checkRightHasNumber(){
		return true;
	}

}
