/*
 * Represents a named function call over a list of argument expressions. init turns the list into
 * an array, initialises each argument, builds a cache key from the name and the arguments' text,
 * and asks the evaluator for the calculator registered under that name. doCalc then passes the
 * array to that calculator. The same name and arguments are also rendered as text, panels and a
 * display string.
 */
package kd.epm.eb.business.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;

import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalc;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.utils.ExprUtils;

public class FunctionExpr extends AbstractExpr {

	private String functionName = null;
	private FunCalc funCalc;
	
	private List<IExpress> params = Lists.newLinkedList();
	private IExpress[] paramArray;
	private String cacheKey;
	private String showString;
	
	public String getFunctionName() {
		return functionName;
	}
	public void setFunctionName(String functionName) {
		this.functionName = functionName;
	}
	public List<IExpress> getParams() {
		return params;
	}
	public void setParams(List<IExpress> params) {
		this.params = params;
	}

	@Override
	public String toString() {
		if(functionName==null||functionName.trim().length()==0)
			return "";
		
		// Writes the name with only its first letter in upper case, so "SUM" over arguments a and
		// b becomes "@Sum(a,b)"; the trailing comma is cut after the loop.
		StringBuilder expr = new StringBuilder("@")
			.append(Character.toUpperCase(functionName.charAt(0)))
			.append(functionName.substring(1).toLowerCase());
		expr.append("(");
		if(!params.isEmpty()){
			int in = params.size();
			for(int i=0; i<in; i++)
				expr.append(params.get(i).toString()+",");
			if(expr.length()>0)
				expr.setLength(expr.length()-1);
		}
		expr.append(")");
		return expr.toString();
	}

	@Override
	public void init(Evaluator evaluator) {
		// This array is what the calculator receives, so a later setParams does not reach doCalc
		// until init runs again.
		paramArray = params.toArray(new IExpress[0]);
		for(IExpress param:params) 
			param.init(evaluator);
		StringBuilder cacheKeySb = new StringBuilder(functionName);
		cacheKeySb.append("(");
		if(!params.isEmpty()){
			int in = params.size();
			for(int i=0; i<in; i++)
				cacheKeySb.append(params.get(i).toString()).append(",");
			if(cacheKeySb.length()>0)
				cacheKeySb.setLength(cacheKeySb.length()-1);
		}
		cacheKeySb.append(")");
		cacheKey = cacheKeySb.toString();
		funCalc = evaluator.getFunCalc(functionName, paramArray);
	}

	@Override
	public Object doCalc(Evaluator evaluator) {
		return funCalc.calc(evaluator, paramArray);
	}
	
	@Override
	public boolean needCache() {
		// Reports that this expression's result is not to be cached.
		return false;
	}

	@Override
	public Type getReturnType() {
		// Fixed as Boolean, whatever the function name.
		return Type.Boolean;
	}

	@Override
	public String getCacheKey() {
		return cacheKey;
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();

		ExprUtils.appendStringPanel(env, panels, functionName + "(");

		for (IExpress param : params) {
			if (param != null) {
				panels.addAll(param.toPanel(env));
			} else {
				ExprUtils.appendStringPanel(env, panels, "NULL");
			}
			// A comma panel follows every argument and the last one is removed below, so arguments
			// a, b and c give "name(", a, ",", b, ",", c, ")".
			ExprUtils.appendStringPanel(env, panels, ",");
		}

		//删除最末尾的逗号
		if (!params.isEmpty()) {
			panels.remove(panels.size() - 1);
		}

		ExprUtils.appendStringPanel(env, panels, ")");
		return panels;
	}

	@Override
	public String getShowString(Evaluator evaluator) {
		// Built on first call and then reused.
		if (showString == null) {
			StringBuilder showStringSb = new StringBuilder(functionName);
			showStringSb.append("(");
			if (!params.isEmpty()) {
				int in = params.size();
				for (int i = 0; i < in; i++) {
					showStringSb.append(params.get(i).getShowString(evaluator)).append(",");
				}
				if (showStringSb.length() > 0) {
					showStringSb.setLength(showStringSb.length() - 1);
				}
			}
			showStringSb.append(")");
			showString = showStringSb.toString();
		}
		return showString;
	}
}
