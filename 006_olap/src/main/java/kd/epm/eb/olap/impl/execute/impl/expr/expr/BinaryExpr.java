/*
 * Binary node of the rule expression tree, holding an operator and two operands. It renders itself
 * as MDX, as the Shrek string form and as editor panels, wrapping a child BinaryExpr in
 * parentheses when comparePRI of this operator against the child's is zero or more. doCheck
 * validates the operator and operand types; the environment's main flag marks the top-level
 * expression, which must have SID 20 and a member on its left. Range analysis, rule-enlarge checks
 * and checkRightHasNumber merge their two child results by union or intersection according to the
 * operator's isUnion.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.RangeMapUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AbstractOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.AndOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.DivOper;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OperationType;
import kd.epm.eb.olap.impl.execute.impl.expr.oper.OrOper;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class BinaryExpr implements IExpress {
	public BinaryExpr(AbstractOper operType) {
		this.operType = operType;
	}
	
	/**
	 * The operator object is looked up from its text through OperationType.
	 */
	public BinaryExpr(String oper){
		operType = OperationType.getOperByStr(oper);
	}

	private AbstractOper operType;
	/**
	 * Both operands start as null, and every rendering and checking method dereferences them
	 * without a null check, so both must be set first.
	 */
	private IExpress left = null;
	private IExpress right = null;

	public AbstractOper getOperType() {
		return operType;
	}

	public void setOperType(AbstractOper operType) {
		this.operType = operType;
	}

	public void setLeft(IExpress left) {
		this.left = left;
	}

	public IExpress getLeft() {
		return this.left;
	}

	public void setRight(IExpress right) {
		this.right = right;
	}

	public IExpress getRight() {
		return this.right;
	}

	@Override
	public String toMdx(Environment env) {
		StringBuilder mdx = new StringBuilder();
		
		if (left instanceof BinaryExpr) {
			BinaryExpr leftExpr = (BinaryExpr)left;
			// A child BinaryExpr is wrapped only when comparePRI of this operator against the
			// child's returns zero or more; any other operand is appended as is.
			if (OperationType.comparePRI(this.getOperType().getSID(), leftExpr.getOperType().getSID()) >= 0) {
				mdx.append('(').append(left.toMdx(env)).append(')');
			} else {
				mdx.append(left.toMdx(env));
			}
		} else {
			mdx.append(left.toMdx(env));
		}
		mdx.append(' ').append(this.getOperType().getOper()).append(' ');
		
		// The right operand of the SID 20 operator is never wrapped, whatever its priority.
		if(this.getOperType().getSID() == 20){
			mdx.append(right.toMdx(env));
		} else if (right instanceof BinaryExpr) {
			BinaryExpr rightExpr = (BinaryExpr)right;
			if (OperationType.comparePRI(this.getOperType().getSID(), rightExpr.getOperType().getSID()) >= 0) {
				mdx.append('(').append(right.toMdx(env)).append(')');
			} else {
				mdx.append(right.toMdx(env));
			}
		} else {
			mdx.append(right.toMdx(env));
		}
		
		return mdx.toString();
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		
		// AND and OR are shown in function form, OPER ( left , right ). Their operands are never
		// wrapped, because the commas already delimit them.
		if((this.getOperType() instanceof AndOper)||(this.getOperType() instanceof OrOper)){
			appendStringPanel(env, panels, this.getOperType().getOper());
			appendStringPanel(env, panels, "(");
			appendPartPanel(env, panels, false, left);
			appendStringPanel(env, panels, ",");
			appendPartPanel(env, panels, false, right);
			appendStringPanel(env, panels, ")");
		}else{
			boolean leftAddParenthesis = isAddParenthesis(left);
			boolean rightAddParenthesis = isAddParenthesis(right);

			appendPartPanel(env, panels, leftAddParenthesis, left);
			appendStringPanel(env, panels, this.getOperType().getOper());
			appendPartPanel(env, panels, rightAddParenthesis, right);
		}
		
		return panels;
	}

	/**
	 * Applies the same wrapping rule as toMdx; it returns false for any operand that is not a
	 * BinaryExpr.
	 */
	public boolean isAddParenthesis(IExpress express) {
		if (express instanceof BinaryExpr) {
			BinaryExpr leftExpr = (BinaryExpr)express;
			return OperationType.comparePRI(this.getOperType().getSID(), leftExpr.getOperType().getSID()) >= 0;
			
		}
		
		return false;
	}

	private void appendPartPanel(PanelEnvironment env, List<ExprPanel> panels, boolean leftAddParenthesis, IExpress left) {
		if (leftAddParenthesis) {
			appendStringPanel(env, panels, "(");
		}
		panels.addAll(left.toPanel(env));
		if (leftAddParenthesis) {
			appendStringPanel(env, panels, ")");
		}
	}

	private void appendStringPanel(PanelEnvironment env, List<ExprPanel> panels, String s) {
		// Each string panel takes a fresh key from env.createKey.
		ExprPanel panel1 = new ExprPanel(env.createKey(), ExprPanelType.String, false);
		panel1.addShowStringAndValue(s, null);
		panels.add(panel1);
	}

	@Override
	public String toShrekString(Environment env) {
		StringBuilder mdx = new StringBuilder();
		
		// Division becomes the call div(left , right , null ). The operands skip the priority
		// wrapping, since the call already delimits them.
		if (this.getOperType() instanceof DivOper) {
			mdx.append("div(").append(left.toShrekString(env)).append(" , ")
			.append(right.toShrekString(env)).append(" , ").append("null )");
			return mdx.toString();
		}
		
		if (left instanceof BinaryExpr) {
			BinaryExpr leftExpr = (BinaryExpr)left;
			if (OperationType.comparePRI(this.getOperType().getSID(), leftExpr.getOperType().getSID()) >= 0) {
				mdx.append('(').append(left.toShrekString(env)).append(')');
			} else {
				mdx.append(left.toShrekString(env));
			}
		} else {
			mdx.append(left.toShrekString(env));
		}
		// This form uses getOperForShrek instead of getOper.
		mdx.append(' ').append(this.getOperType().getOperForShrek()).append(' ');
		
		if(this.getOperType().getSID() == 20){
			mdx.append(right.toShrekString(env));
		} else if (right instanceof BinaryExpr) {
			BinaryExpr rightExpr = (BinaryExpr)right;
			if (OperationType.comparePRI(this.getOperType().getSID(), rightExpr.getOperType().getSID()) >= 0) {
				mdx.append('(').append(right.toShrekString(env)).append(')');
			} else {
				mdx.append(right.toShrekString(env));
			}
		} else {
			mdx.append(right.toShrekString(env));
		}
		
		return mdx.toString();
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		// Both operands are analyzed against the same incoming range, and the results are merged
		// by union or intersection over the evaluator's dimension count.
		Map<String, Set<String>> leftAnalyzeRange = left.analyzeRange(leftRange, evaluator);
		Map<String, Set<String>> rightAnalyzeRange = right.analyzeRange(leftRange, evaluator);
		boolean union = getOperType().isUnion();
		if(union){
			return RangeMapUtils.union(evaluator.getDimensionNum(), leftAnalyzeRange, rightAnalyzeRange);
		}else{
			return RangeMapUtils.intersection(evaluator.getDimensionNum(), leftAnalyzeRange, rightAnalyzeRange);
		}

	}

	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		Set<String> leftDim = left.checkRuleEnlarge(evaluator);
		Set<String> rightDim = right.checkRuleEnlarge(evaluator);
		// A null result from one side leaves the other side's set as the answer; when both sides
		// are null the result is null.
		if(leftDim == null){
			return rightDim;
		}
		if(rightDim == null){
			return leftDim;
		}
		boolean union = getOperType().isUnion();
		if(union){
			// The left child's set is changed in place and returned.
			leftDim.addAll(rightDim);
			return leftDim;
		}else{
			leftDim.retainAll(rightDim);
			return leftDim;
		}
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		int sid = getOperType().getSID();
		// When main is set, the operator must have SID 20 and the left operand must be an
		// MdxMemberExpr. Otherwise the operator must belong to logicCompare or jiajianchengchu.
		if(env.isMain()){
			if(sid != 20)
				throw new ParseException(ResManager.loadKDString("非赋值表达式，请重新设置", "RuleManagePlugin2_102", "epm-eb-formplugin",   new Object[]{}));
			if(!(this.getLeft() instanceof MdxMemberExpr)){
				throw new KDBizException(ResManager.loadKDString("规则左式必须是成员。", "RuleManagePlugin2_98", "epm-eb-formplugin",   new Object[]{}));
			}
		}else{
			if(!(OperationType.logicCompare.contains(sid)||OperationType.jiajianchengchu.contains(sid))){
				throw new ParseException(ResManager.loadResFormat("解析出错,不支持的符号:%1", "RuleManagePlugin2_42", "epm-eb-formplugin",   new Object[]{getOperType().getOper()}));
			}
		}
		
		this.getLeft().doCheck(env);
		// The main flag is cleared after the left operand is checked, so the right subtree and any
		// later check run as non-main.
		env.setMain(false);
		this.getRight().doCheck(env);
		
		if (sid == 22 || sid == 23) // 处理and/or
		{
			// Each operand of AND or OR must be a BinaryExpr or an OtherFun that returns Boolean.
			checkAndOrExpr(getLeft(), env);
			checkAndOrExpr(getRight(), env);
		} else {
			FunReturnType leftReturnType = this.getLeft().getReturnType(env);
			FunReturnType rightReturnType = this.getRight().getReturnType(env);
			// getReturnType gives null for operators outside logicCompare and jiajianchengchu, for
			// example SID 20. A nested node with such an operator on either side is rejected here.
			if (leftReturnType == null || rightReturnType == null) {
				throw new ParseException(ResManager.loadKDString("等式右侧不能出现赋值表达式", "RuleManagePlugin2_102", "epm-eb-formplugin",   new Object[]{}));
			}else if (leftReturnType == FunReturnType.Word || rightReturnType == FunReturnType.Word) {
			
				// Word is accepted next to Word or Numeric, so Word + Date fails, and the message
				// shows Word as NULL.
				FunReturnType otherFunReturnType = leftReturnType == FunReturnType.Word ? rightReturnType
						: leftReturnType;
				if ((otherFunReturnType == FunReturnType.Word || otherFunReturnType == FunReturnType.Numeric)) {

				} else {
					String lName = leftReturnType == FunReturnType.Word ? "NULL" : leftReturnType.getName();
					String rName = rightReturnType == FunReturnType.Word ? "NULL" : rightReturnType.getName();
					throw new ParseException(ResManager.loadResFormat("类型无法比较/加减(%1 %2 %3)",
							"RuleManagePlugin2_102", "epm-eb-formplugin", new Object[] { lName, operType.getOper(), rName }));

				}
			}
			else if(leftReturnType != rightReturnType){
				// Two different non-Word types are rejected, for example Numeric compared with
				// String.
				throw new ParseException(ResManager.loadResFormat("不能跨数据类型进行比较或加减(%1 %2 %3)",
						"RuleManagePlugin2_102", "epm-eb-formplugin",   new Object[]{leftReturnType.getName(),operType.getOper(),rightReturnType.getName()}));
			}else{
				
				// With both sides of the same type, arithmetic requires Numeric. Comparison allows
				// Numeric, String or Date, and String further requires SID 20 or 18 and at least
				// one side that is not an MdxMemberExpr.
				if(OperationType.jiajianchengchu.contains(sid)){
					//加减乘除 两边必须是数值
					if(FunReturnType.Numeric != leftReturnType){
						throw new ParseException(ResManager.loadResFormat("只能对数值类型加减乘除(%1 %2 %3)",
								"RuleManagePlugin2_102", "epm-eb-formplugin",   new Object[]{leftReturnType.getName(),operType.getOper(),rightReturnType.getName()}));
					}
				}else if(OperationType.logicCompare.contains(sid)){
					if( !(FunReturnType.Numeric == leftReturnType||FunReturnType.String == leftReturnType||FunReturnType.Date == leftReturnType )){
						throw new ParseException(ResManager.loadResFormat("该数据类型不能比较(%1 %2 %3)",
								"RuleManagePlugin2_102", "epm-eb-formplugin",   new Object[]{leftReturnType.getName(),operType.getOper(),rightReturnType.getName()}));
					}else if(FunReturnType.String == leftReturnType){
						if((20 != sid && 18 != sid)){
							throw new ParseException(ResManager.loadResFormat("文本类型比较只能用=/<>(%1 %2 %3)",
									"RuleManagePlugin2_102", "epm-eb-formplugin",   new Object[]{leftReturnType.getName(),operType.getOper(),rightReturnType.getName()}));
						}

						if(this.getLeft() instanceof MdxMemberExpr && this.getRight() instanceof MdxMemberExpr){
							throw new ParseException(ResManager.loadResFormat("无法比较两个文本类型的成员(%1 %2 %3)",
									"RuleManagePlugin2_102", "epm-eb-formplugin",   new Object[]{leftReturnType.getName(),operType.getOper(),rightReturnType.getName()}));
						}


					}
				}
			
			}
		}
	}

	/**
	 * Rejects an AND or OR operand that is neither a BinaryExpr nor an OtherFun, or that does not
	 * return Boolean.
	 */
	private void checkAndOrExpr(IExpress express, CheckEnvironment env) {
		if(!(express instanceof BinaryExpr) && !(express instanceof OtherFun) ){
			throw new ParseException(ResManager.loadResFormat("解析出错,逻辑表达式:%1内部含有非二元表达式", "RuleManagePlugin2_104", "epm-eb-formplugin",   new Object[]{getOperType().getOper()}));
		}
		FunReturnType returnType = express.getReturnType(env);
		
		if (FunReturnType.Boolean != returnType) {
			throw new ParseException(ResManager.loadResFormat("解析出错,AND/OR函数的参数必须返回布尔类型", 
					"RuleManagePlugin2_43", "epm-eb-formplugin",   new Object[]{}));
		}
	}

	@Override
	public FunReturnType getReturnType(CheckEnvironment env) {
		
		// Comparison operators give Boolean. Arithmetic gives the left type, or the right type
		// when the left is Word, so Word + Numeric yields Numeric. Any other operator gives null.
		int sid = getOperType().getSID();
		if(OperationType.logicCompare.contains(sid))
			return FunReturnType.Boolean;
		else if(OperationType.jiajianchengchu.contains(sid)){
			FunReturnType lReturnType = getLeft().getReturnType(env);
			if(FunReturnType.Word == lReturnType){
				return getRight().getReturnType(env);
			}else{
				return lReturnType;
			}	

		}
		return null;
	}

	@Override
	public FunReturnType getReturnType() {
		
		// Follows the same rules as the environment-based overload, asking the operands without an
		// environment.
		int sid = getOperType().getSID();
		if(OperationType.logicCompare.contains(sid))
			return FunReturnType.Boolean;
		else if(OperationType.jiajianchengchu.contains(sid)){
			FunReturnType lReturnType = getLeft().getReturnType();
			if(FunReturnType.Word == lReturnType){
				return getRight().getReturnType();
			}else{
				return lReturnType;
			}	

		}
		return null;
	}

	@Override
	public boolean checkRightHasNumber() {
		// Both sides are always evaluated; a union operator needs either side to have a number,
		// any other operator needs both.
		boolean leftHave = getLeft().checkRightHasNumber();
		boolean rightHave = getRight().checkRightHasNumber();
		boolean union = getOperType().isUnion();
		if(union){
			return leftHave || rightHave ;
		}else{
			return leftHave && rightHave ;
		}
	}
	
	

}
