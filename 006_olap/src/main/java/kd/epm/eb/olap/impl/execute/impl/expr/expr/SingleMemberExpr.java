/*
 * Stands for one member of one dimension inside a rule expression. MDX output uses the member's
 * long number, resolved through an analyze view if the environment has one. The panel shows the
 * member name, or a period variable's name when the number is a template variable. The member's
 * own number is the whole range it reports.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.var.TemplateVarCommonUtil;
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

public class SingleMemberExpr extends SetFun {
	/**
	 * Number of the single member named here; toPanel also accepts a template variable number in
	 * this field.
	 */
	private String memNumber;

	@Override
	public List<IExpress> getChildren() {
		return null;
	}

	public SingleMemberExpr() {
	}

	public SingleMemberExpr(String memNumber) {
		this.memNumber = memNumber;
	}

	public String getMemNumber() {
		return memNumber;
	}

	public void setMemNumber(String memNumber) {
		this.memNumber = memNumber;
	}

	@Override
	public FunReturnType getReturnType() {
		return FunReturnType.Member;
	}

	@Override
	public String toMdx(Environment env) {
		IModelCacheHelper modelCache = env.getModelCache();
		Map<String, Long> viewMap = modelCache.getViewsByDataSet(env.getBizModelId());
		Map<String, Long> analyzeViewMap = env.getAnalyzeViewMap();
		Dimension dimension = modelCache.getDimension(getDimNumber());
		// A view in the environment's analyze view map for this dimension takes precedence over
		// the dataset's view.
		Long viewId = analyzeViewMap.containsKey(getDimNumber()) ? analyzeViewMap.get(getDimNumber())
				: viewMap.get(getDimNumber());
		Member member = modelCache.getMember(getDimNumber(), viewId, getMemNumber());
		return ParseUtils.genLongNumberMdx(dimension.getShortNumber(), member.getLongNumber());
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		List<ExprPanel> panels = Lists.newLinkedList();
		int seq = 0;
		ExprPanel panel1 = new ExprPanel(getFunKey() + seq, ExprPanelType.String, false);
		
		Dimension dimension = env.getModelCache().getDimension(this.getDimNumber());
		
		// Template variables are not dimension members, so the display name is read from the
		// model's eb_periodvariable record with this number.
		if (TemplateVarCommonUtil.checkIsVar(this.getMemNumber(), this.getDimNumber())) {
			DynamicObject variable = QueryServiceHelper.queryOne("eb_periodvariable", "id,name", new QFilter("model", "=", env.getModelCache().getModelobj().getId()).and("number", "=", this.getMemNumber()).toArray());
			panel1.addShowStringAndValue(variable.getString("name"), null);
		}else {
			Member member = dimension.getMember(this.getMemNumber());
			panel1.addShowStringAndValue(member.getName(), null);
		}
		// One panel with sequence 0, keyed getFunKey()+0, linked back to this function by that key
		// and sequence.
		panel1.addBackStageKeyAndSeq(getFunKey(), seq);
		panels.add(panel1);
		return panels;
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		if (SysDimensionEnum.Account.getNumber().equals(getDimNumber())) {
			IModelCacheHelper modelCache = env.getModelCache();
			Member member = modelCache.getMember(getDimNumber(), getMemNumber());
			Long datasetId = member.getDatasetId();
			Long leftDataSetId = env.getDataSetId();
			// For Account members, the member's dataset must equal the environment's dataset, or a
			// no-link error is thrown.
			if (!leftDataSetId.equals(datasetId)) {
				throw new KDBizException(ParseExceptionCatcher.loadNoLink());
			}
		}
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		// The range is just this member number under its dimension, with no expansion, unlike
		// SimpleMemberSetFun.
		HashMap<String, Set<String>> map = new HashMap<>(16);
		map.put(getDimNumber(), Sets.newHashSet(getMemNumber()));
		return map;
	}
}
