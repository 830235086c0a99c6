/*
 * Models an IF/ELSE expression: a condition plus a then-list (lefts) and an else-list (rights).
 * toString and toOlap render every entry of both lists as text blocks. Evaluation, the cache key,
 * the show string and the panel output use only the first entry of each list. init must run before
 * doCalc, getReturnType, getCacheKey and getShowString, because it fills params and looks up the
 * "IF" function calc. The cache key and show string are built once and then kept.
 */
package kd.epm.eb.business.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.business.examinev2.PanelEnvironment;
import kd.epm.eb.business.examinev2.vo.ExprPanel;
import kd.epm.eb.business.expr.Evaluator;
import kd.epm.eb.business.expr.Type;
import kd.epm.eb.business.expr.calc.FunCalc;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.business.expr.utils.ExprUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ConditionExpr extends AbstractExpr {
	
	private IExpress condition = null;
	private List<IExpress> lefts = null;
	private List<IExpress> rights = null;
	
	private FunCalc funCalc;
	/**
	 * Three slots: condition, first then-expression, first else-expression. A slot stays null when
	 * its list is empty.
	 */
	private IExpress[] params;
	/**
	 * cacheKey and showString are built only while empty, and the setters never clear them.
	 */
	private String cacheKey;
	private String showString;

	public IExpress getCondition() {
		return condition;
	}
	public void setCondition(IExpress condition) {
		this.condition = condition;
	}

	public List<IExpress> getLefts() {
		return lefts;
	}
	public void setLefts(List<IExpress> lefts) {
		this.lefts = lefts;
	}
	public List<IExpress> getRights() {
		return rights;
	}
	public void setRights(List<IExpress> rights) {
		this.rights = rights;
	}

	@Override
	public String toString() {
		// An incomplete IF renders as an empty string here, whereas toOlap throws in the same
		// case.
		if(condition==null||lefts==null||lefts.isEmpty())
			return "";
		
		// With condition c, lefts [a, b] and no rights, the result is "IF [c] {\r\na;\r\nb;\r\n}".
		StringBuilder str = new StringBuilder("IF").append(' ');
				
		str.append("[");
		str.append(condition.toString());
		str.append("]").append(' ');
		str.append("{").append("\r\n");
		if(lefts!=null){
			int in = lefts.size();
			for(int i=0; i<in; i++)
				str.append(lefts.get(i).toString()).append(";").append("\r\n");
		}
		str.append("}");
		
		// The ELSE block is omitted entirely when rights is null or empty.
		if(rights==null||rights.isEmpty())
			return str.toString();
		
		str.append(' ');
		str.append("ELSE").append(' ').append("{").append("\r\n");
		if(rights!=null){
			int in = rights.size();
			for(int i=0; i<in; i++)
				str.append(rights.get(i).toString()).append(";").append("\r\n");
		}
		str.append("}");
		return str.toString();
	}

	@Override
	public String toOlap() {
		// Rejects a missing condition or an empty then-list with a localized business exception.
		if(condition==null||lefts==null||lefts.isEmpty())
			throw new KDBizException(ResManager.loadKDString("不合法的if语句", "ConditionExpr_0", "epm-eb-business", new Object[0]));
		
		StringBuilder str = new StringBuilder("IF").append(' ');
				
		str.append('(');
		// The condition is written with toString, while the branch entries below use toOlap.
		str.append(condition.toString());
		str.append(')').append(' ');
		str.append("{").append("\r\n");
		if(lefts!=null && lefts.size()>0)
			lefts.forEach(left -> {
				str.append(left.toOlap()).append(";").append("\r\n");
			});
		str.append("}");
		
		if(rights==null||rights.size()<=0)
			return str.toString();
		
		str.append(' ');
		str.append("ELSE").append(' ').append("{").append("\r\n");
		// Else-branch entries are rendered with toOlap(), like the
		// then-branch above.
		rights.forEach(right -> {
			str.append(right.toOlap()).append(";").append("\r\n");
		});
		str.append("}");
		return str.toString();
	}

	@Override
	public Object doCalc(Evaluator evaluator) {
		// funCalc and params are set only in init, so init must be called first.
		return funCalc.calc(evaluator, params);
	}

	@Override
	public Type getReturnType() {
		// The type comes from the first then-expression, then the first else-expression, and is
		// null when neither exists.
		IExpress param1 = params[1]; // 左数值的类型
		IExpress param2 = params[2]; // 右数值的类型
		if (param1 != null) {
			return param1.getReturnType();
		} else if (param2 != null)
			return param2.getReturnType();

		return null;
	}

	@Override
	public void init(Evaluator evaluator) {
		// The array is allocated on the first call and reused afterwards. A slot keeps its earlier
		// value if its list has since become empty.
		if (params == null) {
			params = new IExpress[3];
			params[0] = condition;
            if (CollectionUtils.isNotEmpty(lefts))
            {
                params[1] = lefts.get(0);
            }
            if (CollectionUtils.isNotEmpty(rights))
            {
                params[2] = rights.get(0);
            }
        }
        else
        {
            params[0] = condition;
            if (CollectionUtils.isNotEmpty(lefts))
            {
                params[1] = lefts.get(0);
            }
            if (CollectionUtils.isNotEmpty(rights))
            {
                params[2] = rights.get(0);
            }
        }

		// Child expressions are initialised before getFunCalc receives the params array.
		for (IExpress param : params) {
			if (param != null)
				param.init(evaluator);
		}
		funCalc = evaluator.getFunCalc("IF", params);
        // Builds the cache key now, while params is populated.
        getCacheKey();
    }

	@Override
	public String getCacheKey() {
		if (StringUtils.isEmpty(cacheKey)) {
			StringBuilder cacheKeySb = new StringBuilder();
			// For condition key A, first left key B and no rights, the key is "IF(A,B,NULL)".
			cacheKeySb.append("IF(").append(condition.getCacheKey()).append(",");
			if (params[1] != null) {
				cacheKeySb.append(params[1].getCacheKey());
			} else {
				cacheKeySb.append("NULL");
			}
			cacheKeySb.append(",");
			if (params[2] != null) {
				cacheKeySb.append(params[2].getCacheKey());
			} else {
				cacheKeySb.append("NULL");
			}
			cacheKeySb.append(")");
			cacheKey = cacheKeySb.toString();
		}
		return cacheKey;
	}

	@Override
	public String getShowString(Evaluator evaluator) {
		if (StringUtils.isEmpty(showString)) {
			StringBuilder showStringSb = new StringBuilder();
			// Same IF(condition,left,right) layout as the cache key, using each part's display
			// text and NULL placeholders.
			showStringSb.append("IF(").append(condition.getShowString(evaluator)).append(",");
			if (params[1] != null) {
				showStringSb.append(params[1].getShowString(evaluator));
			} else {
				showStringSb.append("NULL");
			}
			showStringSb.append(",");
			if (params[2] != null) {
				showStringSb.append(params[2].getShowString(evaluator));
			} else {
				showStringSb.append("NULL");
			}
			showStringSb.append(")");
			showString = showStringSb.toString();
		}
		return showString;
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		// Panels follow the cache-key order. lefts and rights are read directly, so this method
		// does not depend on init.
		List<ExprPanel> panels = Lists.newLinkedList();
		ExprUtils.appendStringPanel(env, panels, "IF(");
		panels.addAll(condition.toPanel(env));
		ExprUtils.appendStringPanel(env, panels, ",");
		if (lefts != null && !lefts.isEmpty()) {
			panels.addAll(lefts.get(0).toPanel(env));
		} else {
			ExprUtils.appendStringPanel(env, panels, "NULL");
		}
		ExprUtils.appendStringPanel(env, panels, ",");

		if (rights != null && !rights.isEmpty()) {
			panels.addAll(rights.get(0).toPanel(env));
		} else {
			ExprUtils.appendStringPanel(env, panels, "NULL");
		}
		ExprUtils.appendStringPanel(env, panels, ")");
		return panels;
	}
}
