/*
 * Represents the current member of one dimension inside a rule expression. It renders itself as an
 * MDX CurrentMember reference and as a single display panel. It refuses conversion to Shrek text
 * and range analysis by throwing, and it adds nothing to rule enlargement. Its check relies on
 * state the enclosing function puts into the CheckEnvironment: the parent tool, the current data
 * set's dimensions and the parent expression.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.RuleEnlargeEvaluator;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

/**
 * 当前成员，不可以用作开始结束成员,就用在属性判断中
 */
public class CurrentMemberFun extends SingleMemberExpr

{
	@Override
	public String toMdx(Environment env){
		// Looks up the dimension by this expression's number to print its short number; for a
		// short number P the result is `P`.CurrentMember.
		IModelCacheHelper modelCache = env.getModelCache();
		Dimension dimension = modelCache.getDimension(getDimNumber());
		return '`'+ dimension.getShortNumber()+"`.CurrentMember";
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		int seq = 0;
		// The key is the function key followed by 0 and the back-stage sequence is 0, so this one
		// panel maps back to this function; the display text uses the dimension's name, not its
		// number.
		ExprPanel panel1 = new ExprPanel(getFunKey() + seq,ExprPanelType.String,false);
		Dimension dimension = env.getModelCache()
				.getDimension(getDimNumber());
		panel1.addShowStringAndValue("@CurrMBR("+dimension.getName()+")",null);
		panel1.addBackStageKeyAndSeq(getFunKey(), seq);
		panels.add(panel1);
		return panels;
	}

    @Override
    public String toShrekString(Environment env) {
        // Always throws, so a rule holding a current member cannot be turned into Shrek text.
        throw new KDBizException("unsupported toShrek");
    }

    @Override
    public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
        throw new KDBizException("unsupported analyze");
    }

	/**
	 * 跳转维度应该返回空
	 */
	@Override
	public Set<String> checkRuleEnlarge(RuleEnlargeEvaluator evaluator) {
		 return Collections.emptySet();
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		// 当前成员只能在属性和范围函数中使用当前成员，因为只有属性和范围函数才会存在多成员，当前成员才能够定位
		if(!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())){
			// The checks run in order: kind of parent function, data set membership, reference
			// registration, then the parent dimension match; each failure is reported through
			// ParseExceptionCatcher.
			ParseExceptionCatcher.throwRangeException();
		}
		//校验一下。当前成员是否是在数据集上，
		String currentFunDimNumber = getDimNumber();
		if(!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)){
			ParseExceptionCatcher.throwException4();
		}
		//添加维度引用，让agg能够过滤,如果没有bug，该维度就不会有其他成员生效
		env.addFunRefDimension(getFunKey(), currentFunDimNumber);

		IExpress parentExpress = env.getParentExpress();
		// Without a parent expression the dimension match is skipped; with one, the parent's
		// dimension number from ParseUtils must equal this one, so a parent on dimension A rejects
		// a current member of dimension B.
		if(parentExpress!=null){
			//范围函数的 currmbr必须和父级范围函数对应维度相等
			String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);
			if(!currentFunDimNumber.equals(parentDimNumber)){
				ParseExceptionCatcher
						.throwException2(parentDimNumber, getDimNumber());
			}
		}
	}

	@Override
	public FunReturnType getReturnType() {
		// Reports a member result, so enclosing functions type-check it as a member.
		return FunReturnType.Member;
	}
}
