/*
 * Builds a filter that keeps only those members of a wrapped set whose custom property equals a
 * given value, and renders it both as MDX and as editor panels. The wrapped set expression
 * supplies the members. The attribute name and value are stored with one enclosing character on
 * each side, which the getters strip. Both renderings look up the property value in a member
 * property cache by dimension number, attribute and value: the MDX compares against that value's
 * global order, while the panels show the property and value names.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.rule.edit.ToolEnum;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class AttributeFun extends SetFun {
	
	/**
	 * The member set being filtered; it is the only child returned by getChildren.
	 */
	private SetFun setFun;
	private String attribute;
	private String attributeValue;
	
	@Override
	public List<IExpress> getChildren() {
		return Lists.newArrayList(setFun);
	}
	
	public void setSetExpr(SetFun setFun) {
		this.setFun = setFun;
	}
	public SetFun getSetExpr() {
		return setFun;
	}
	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
	public String getAttribute() {
		// Drops the first and last characters, so a stored "'Color'" yields Color; a stored string
		// shorter than two characters makes substring throw.
		return attribute.substring(1, attribute.length() - 1);
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}
	public String getAttributeValue() {
		return attributeValue.substring(1, attributeValue.length() - 1);
	}

	@Override
	public String toMdx(Environment env) {
		StringBuilder sb = new StringBuilder();
		sb.append("Filter(");
		String setMdx = setFun.toMdx(env);
		// A single member is wrapped in braces so that Filter receives a set.
		if (setFun instanceof SingleMemberExpr) {
			setMdx = '{' + setMdx + '}';
		}
		sb.append(setMdx);

		Dimension dimension = env.getModelCache().getDimension(getDimNumber());
		String attribute = getAttribute();
		String attributeValue = getAttributeValue();
		
		MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(env.getModelCache().getModelobj().getId());
		// The comparison uses the value's global order rather than its text, giving for example
		// Filter({m},`D`.CurrentMember.Properties('Color') = 3).
		CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimension.getNumber(), attribute, attributeValue);
		sb.append(',').append('`').append(dimension.getShortNumber()).append('`').append(".CurrentMember.Properties('").append(attribute).append("') = ")
			.append(propertyValue.getGlobalOrder()).append(')');

		// Records on the environment which attribute of this dimension the generated MDX refers
		// to.
		env.addDimAttribute(getDimNumber(), attribute);
		return sb.toString();
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		// The opening panel uses seq 0 and the closing panel seq 1, so their keys are the function
		// key followed by 0 and 1.
		int seq = 0;
		ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
		Dimension dimension = env.getModelCache().getDimension(getDimNumber());
		panel1.addShowStringAndValue("@Attribute(" + dimension.getName() + ",", null);
		panel1.addBackStageKeyAndSeq(getFunKey(), seq++);
		panels.add(panel1);

		panels.addAll(setFun.toPanel(env));

		MemberPropCache memberPropCache = env.getMemberPropCache();
		// Reads from the panel environment's cache, not from MemberPropCacheService as toMdx does.
		CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimension.getNumber(), getAttribute(), getAttributeValue());
		
		ExprPanel panel2 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
		panel2.addShowStringAndValue("," + propertyValue.getProp().getName() + "," + propertyValue.getName() + ")", null);
		panel2.addBackStageKeyAndSeq(getFunKey(), seq);
		panels.add(panel2);

		return panels;
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		// The function is only accepted under a parent tool for which rangeFunctionBoolean is
		// true.
		if(!ToolEnum.rangeFunctionBoolean(env.getParentToolEnum())){
			ParseExceptionCatcher.throwRangeException();
		}
		
		String currentFunDimNumber = this.getDimNumber();
		if (!env.getCurrentDataSetDimSet().contains(currentFunDimNumber)){
			ParseExceptionCatcher.throwException4();
		}
		env.addFunRefDimension(this.getFunKey(), currentFunDimNumber);

		IExpress parentExpress = env.getParentExpress();
		if (parentExpress != null) {
			String parentDimNumber = ParseUtils.getExpressDimNumber(parentExpress);
			
			if (!currentFunDimNumber.equals(parentDimNumber)) {
				ParseExceptionCatcher.throwException2(parentDimNumber , this.getDimNumber());
			}
		}
		if (setFun != null) {
			// This node is made the parent so the nested set's own dimension check compares
			// against this function's dimension. The parent is then reset to null rather than to
			// its earlier value.
			env.setParentExpress(this);
			setFun.doCheck(env);
			env.setParentExpress(null);
		}
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		// The range is exactly the child set's range; the attribute condition does not narrow it.
		Map<String, Set<String>> childResultMap = setFun.analyzeRange(leftRange, evaluator);
		return childResultMap;
	}

}
