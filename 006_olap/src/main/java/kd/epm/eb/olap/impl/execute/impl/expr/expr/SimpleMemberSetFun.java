/*
 * Turns a comma-separated list of member numbers into a member set expression. The list is the
 * "dimmember" value of a rule function found by functionKey. toMdx resolves each number through
 * the dimension's view and emits an MDX set of unique long numbers. toPanel shows the member
 * names. doCheck ties Account members to the environment's dataset. analyzeRange expands each
 * listed member into a set of member numbers for this dimension.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.expr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.rule.ruleFunction.IRuleFunction;
import kd.epm.eb.common.rule.ruleFunction.RuleFunction;
import kd.epm.eb.olap.impl.execute.face.IExpress;
import kd.epm.eb.olap.impl.execute.impl.CheckEnvironment;
import kd.epm.eb.olap.impl.execute.impl.Environment;
import kd.epm.eb.olap.impl.execute.impl.Evaluator;
import kd.epm.eb.olap.impl.execute.impl.ParseExceptionCatcher;
import kd.epm.eb.olap.impl.execute.impl.expr.ParseUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanel;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.ExprPanelType;
import kd.epm.eb.olap.impl.execute.impl.expr.panel.PanelEnvironment;

public class SimpleMemberSetFun extends SetFun {
	/**
	 * Key of the rule function whose "dimmember" value holds the comma-separated member numbers;
	 * every method finds that function by this key.
	 */
	private String functionKey;

	@Override
	public List<IExpress> getChildren() {
		return null;
	}

	public SimpleMemberSetFun(String tupleKey) {
		functionKey = tupleKey;
	}

	@Override
	public String toMdx(Environment env) {
		IModelCacheHelper modelCache = env.getModelCache();
		Long bizModelId = env.getBizModelId();
		Map<String, Long> viewMap = modelCache.getViewsByDataSet(bizModelId);
		String dimNumber = getDimNumber();
		// The view comes from the business model dataset's view map; a dimension missing from that
		// map gives a null viewId, which is passed to getMember as it is.
		Long viewId = viewMap.get(dimNumber);
		Dimension dimension = modelCache.getDimension(dimNumber);
		Map<String, RuleFunction> functionMap = env.getFunctionMap();
		RuleFunction ruleFunction = functionMap.get(functionKey);
		String memberNumber = (String) ruleFunction.getValue("dimmember");
		String[] split = memberNumber.split(",");
		// The linked set keeps listed order and drops repeats, so "A,B,A" yields two entries, A's
		// long number then B's.
		Set<String> longNumbers = Sets.newLinkedHashSet();
		for (String memNumber : split) {
			Member member = modelCache.getMember(dimNumber, viewId, memNumber);
			longNumbers.add(member.getLongNumber());
		}
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("{");
		for (String longNumber : longNumbers) {
			String mdxStr = ParseUtils.genLongNumberMdx(dimension.getShortNumber(), longNumber);
			stringBuilder.append(mdxStr).append(",");
		}
		// Removes the comma left after the last element, so two members give "{m1,m2}", each mi
		// built by ParseUtils.genLongNumberMdx from the dimension's short number.
		stringBuilder.setLength(stringBuilder.length() - 1);
		stringBuilder.append("}");
		return stringBuilder.toString();
	}

	@Override
	public List<ExprPanel> toPanel(PanelEnvironment env) {
		IModelCacheHelper modelCache = env.getModelCache();
		String dimNumber = getDimNumber();
		Dimension dimension = modelCache.getDimension(dimNumber);
		Map<String, RuleFunction> functionMap = env.getFunctionMap();
		RuleFunction ruleFunction = functionMap.get(functionKey);
		String memberNumber = (String) ruleFunction.getValue("dimmember");
		String[] split = memberNumber.split(",");
		StringBuilder sb = new StringBuilder();
		for (String memNumber : split) {
			// Members are looked up on the dimension itself, without a view, and names keep listed
			// order with repeats kept, unlike toMdx.
			Member member = dimension.getMember(memNumber);
			sb.append(member.getName()).append(",");
		}
		sb.setLength(sb.length() - 1);
		List<ExprPanel> panels = Lists.newLinkedList();
		ExprPanel panel = new ExprPanel(env.createKey(), ExprPanelType.String, false);
		panel.addShowStringAndValue(sb.toString(), null);
		panels.add(panel);
		return panels;
	}

	@Override
	public void doCheck(CheckEnvironment env) {
		String dimNumber = getDimNumber();
		// Only Account-dimension sets are checked: each listed member must belong to the
		// environment's dataset, else a no-link error is thrown at the first member that does not.
		if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
			Long leftDataSetId = env.getDataSetId();
			IModelCacheHelper modelCache = env.getModelCache();
			Map<String, IRuleFunction> functionMap = env.getFunctionMap();
			IRuleFunction ruleFunction = functionMap.get(functionKey);
			String memberNumber = (String) ruleFunction.getValue("dimmember");
			String[] split = memberNumber.split(",");
			for (String memNumber : split) {
				Member member = modelCache.getMember(dimNumber, memNumber);
				if (!leftDataSetId.equals(member.getDatasetId())) {
					throw new KDBizException(ParseExceptionCatcher.loadNoLink());
				}
			}

		}
	}

	@Override
	public Map<String, Set<String>> analyzeRange(Map<String, Set<String>> leftRange, Evaluator evaluator) {
		String dimNumber = getDimNumber();
		HashMap<String, Set<String>> resultMap = new HashMap<>();
		Set<String> members = Sets.newLinkedHashSet();
		resultMap.put(dimNumber, members);

		// Unlike toMdx, the function is found by scanning the rule's function list for a matching
		// key; with no match the dimension maps to an empty set.
		List<RuleFunction> functions = evaluator.getRuleDto().getFunctions();
		Optional<RuleFunction> optional = functions.stream()
				.filter(fun -> functionKey.equals(fun.getFunctionKey()))
				.findFirst();
		if (!optional.isPresent()) {
			return resultMap;
		}

		IModelCacheHelper modelCache = evaluator.getModelCache();
		Map<String, Long> viewMap = modelCache.getViewsByDataSet(evaluator.getDataSet().getId());
		RuleFunction ruleFunction = optional.get();
		String memberNumbers = (String) ruleFunction.getValue("dimmember");
		String[] split = memberNumbers.split(",");

		Long viewId = viewMap.get(dimNumber);
		for (String memberNumber : split) {
			// Each listed member is expanded with the RangeEnum.ALL_DETAIL range index, and the
			// numbers of all returned members merge into one set.
			List<Member> member = modelCache.getMember(dimNumber, viewId, memberNumber, RangeEnum.ALL_DETAIL.getIndex());
			Set<String> collect = member.stream()
					.map(BaseCache::getNumber)
					.collect(Collectors.toSet());
			members.addAll(collect);
		}
		return resultMap;
	}
}
