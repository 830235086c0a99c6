/*
 * Holds a literal date as text and renders it wrapped in single quotes, the same way for MDX, for
 * Shrek text and for the display panel. It types itself as a date and is accepted only inside the
 * condition of an IF function.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.expr.FunReturnType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;
import kd.epm.eb.olap.impl.execute.impl.expr.parse.ParseException;

public class DateExpr implements IExpress
{
	/**
	 * Kept exactly as parsed; toString adds the quotes, so v becomes 'v'.
	 */
	private String OADate;

	public DateExpr(String OADate) {
		this.OADate = OADate;
	}

	@Override
	public String toMdx(Environment env){
		return toString();
	}

	@Override
	public String toString() {
		return "'" +  OADate  + "'";
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		// The single panel gets its key from the panel environment and, unlike function panels,
		// has no back-stage key or sequence.
		ExprPanel panel = new ExprPanel(env.createKey(),ExprPanelType.String,false);
		panel.addShowStringAndValue(toString(),null);
		panels.add(panel);
		return panels;
	}

	@Override
	public String toShrekString(Environment env){
		return toString();
	}

	@Override
	public void doCheck(CheckEnvironment env){
		// Rejects the literal unless the environment marks that an IF condition is being checked.
		if(!env.isIfCondition()){
			throw new ParseException(ResManager.loadKDString("日期只能用在IF函数的条件判断中","RuleManagePlugin2_102","epm-eb-formplugin"));
		}
	}


	@Override
	public FunReturnType getReturnType() {
		return FunReturnType.Date;
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		// Returns null rather than a range map, so a date literal yields no range entries to
		// merge.
		return null;
	}
}
