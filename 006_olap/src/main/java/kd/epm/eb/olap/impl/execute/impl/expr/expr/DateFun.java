/*
 * Models a date function in the expression tree that wraps either a member set expression or a
 * literal string. toMdx renders it as Date(...) in one of three ways. A budget period variable
 * becomes a Lead offset on the period dimension's current member. A named period member becomes
 * its period date in milliseconds, and a literal string is parsed into milliseconds. Other sets
 * are wrapped as they are. toPanel puts an opening and a closing panel piece around the children's
 * pieces, and doCheck marks the check environment as inside a Date function while the children are
 * checked.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.var.TemplateVarCommonUtil;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class DateFun extends SetFun
{
	/**
	 * Wrapped set expression; when it is null, toMdx and analyzeRange fall back to the literal
	 * text in expr.
	 */
	private SetFun setFun;

	private StringExpr expr;
	
	public DateFun()
	{
	}

	@Override
	public List<IExpress> getChildren() {
		return Lists.newArrayList(setFun);
	}

	public StringExpr getExpr() {
		return expr;
	}

	public void setExpr(StringExpr expr) {
		this.expr = expr;
	}

	
	public void setSetFun(SetFun setFun)
	{
		// The dimension number is copied once, at the time of this call, so set it on this
		// function before calling setSetFun.
		setFun.setDimNumber(this.getDimNumber());
		this.setFun = setFun;
	}
	
	public SetFun getSetFun() {
		return setFun;
	}
	
	@Override
	public String toMdx(Environment env)
	{
		if (setFun != null) {
			if (setFun instanceof CurrentMemberFun) {
				return "Date(" + setFun.toMdx(env) + ")";
			}
			if(setFun instanceof SingleMemberExpr){
				String memNumber = ((SingleMemberExpr) setFun).getMemNumber();
				// Variable branch example: a variable whose stored offset is 2 renders as
				// Date(`X`.CurrentMember.Lead(2)), where X is the budget period dimension's short
				// number.
				if(TemplateVarCommonUtil.checkIsVar(memNumber, SysDimensionEnum.BudgetPeriod.getNumber())){
					DynamicObject variable = QueryServiceHelper.queryOne("eb_periodvariable", "id,offset", new QFilter("model", "=", env.getModelCache().getModelobj().getId())
							.and("number", "=", memNumber).toArray());
					Dimension dimension = env.getModelCache()
							.getDimension(SysDimensionEnum.BudgetPeriod.getNumber());
					return "Date(`"+ dimension.getShortNumber()+"`.CurrentMember.Lead("+variable.getInt("offset")+"))";
				}else{
					Member member = env.getModelCache().getMember(SysDimensionEnum.BudgetPeriod.getNumber(),memNumber);
					// The period date's epoch milliseconds get a trailing .0, so a date of 1000 ms
					// renders as Date(1000.0).
					return "Date("+member.getPeriodDate().getTime()+".0)";
				}
			}
			return "Date(" + setFun.toMdx(env) + ")";
		}
		// Literal form: this path needs expr, and its name is parsed with ConvertUtils.toDate.
		String name = expr.getName();
		Date date = ConvertUtils.toDate(name);
		return "Date(" + date.getTime() + ".0)";
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> exprPanelList = Lists.newLinkedList();
		// The counter gives the opening piece sequence 0 and the closing piece sequence 1, so
		// their keys are the fun key followed by 0 and by 1.
		AtomicInteger atomicInteger = new AtomicInteger(0);
		LambdaUtils.run(()->{
			ExprPanel exprPanel = new ExprPanel(getFunKey() + atomicInteger.get(),ExprPanelType.String,false);
			exprPanel.addShowStringAndValue("@Date(",null);
			exprPanel.addBackStageKeyAndSeq(getFunKey(), atomicInteger.get());
			exprPanelList.add(exprPanel);
		});
		if(setFun!=null){
			exprPanelList.addAll(setFun.toPanel(env));
		}
		if(expr!=null){
			exprPanelList.addAll(expr.toPanel(env));
		}
		LambdaUtils.run(()->{
			atomicInteger.incrementAndGet();
			ExprPanel exprPanel = new ExprPanel(getFunKey() + atomicInteger.get(),ExprPanelType.String,false);
			exprPanel.addShowStringAndValue(")",null);
			exprPanel.addBackStageKeyAndSeq(getFunKey(), atomicInteger.get());
			exprPanelList.add(exprPanel);
		});
		return exprPanelList;
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		// These markers stay set while both children are checked, so the children see that they
		// sit inside a Date function; only the parent express and tool enum are cleared
		// afterwards.
		env.setParentToolEnum(ToolEnum.Date);
		env.setParentExpress(this);
		env.setDateFun(true);
		if(setFun!=null){
			setFun.doCheck(env);
		}
		if(expr!=null){
			expr.doCheck(env);
		}
		/**
		 * 重置parentExpress，因为setFun已经携带这个维度过滤信息。
		 */
		env.setParentExpress(null);
		env.setParentToolEnum(null);
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		// The literal-string form has no setFun; its text does not narrow the range.
		return setFun != null ? setFun.analyzeRange(leftRange, evaluator) : expr.analyzeRange(leftRange, evaluator);
	}

	@Override
	public FunReturnType getReturnType(CheckEnvironment env) {
		// The result type is Date, whichever form the argument takes.
		return FunReturnType.Date;
	}
}
