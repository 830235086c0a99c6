/*
 * Parses a user-written formula made of a run(...) wrapper holding an optional scope(...) part
 * followed by a value(...) or v(...) part, then turns the scope into per-dimension member filters
 * for a model. The constructor checks the wrapper and splits the value part into a left side and
 * an expression through LambdaParser. When a scope part comes before the value part, the
 * constructor calls dealScope to fill two maps: members listed directly, and members whose
 * descendants are wanted. getDimensionFilter later combines both maps with template members and
 * the model's member cache. All state is set during construction; only the template-execute flag
 * can change afterwards.
 */
package kd.epm.eb.common.dao.formula;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.cache.ModelCacheServiceHelper;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.dao.formula.service.FelExpress;
import kd.epm.eb.common.enums.RangeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class UserCreateFelExpress implements FelExpress {
	/**
	 * Keeps the text exactly as passed in, with the run wrapper; dealScope's error messages quote
	 * it, while the constructor works on a stripped local copy.
	 */
	private String felContent;
	private String id;
	private String name;
	private Boolean status;
	private Long model;
	private String modelCube;
	private String expression;
	private String expressLeft;
	private String scopeInfo;
	private boolean isTemplateExecute;
	/**
	 * Maps a dimension number to the members listed directly in scope as "dim.member" or
	 * "dim.in('a','b')"; a later entry for the same dimension replaces the earlier set.
	 */
	private Map<String, Set<String>>dimentionMembers = new HashMap<>(16);
	/**
	 * Maps a dimension number to the members named in idescendants("dim","member") calls; several
	 * calls for one dimension add to the same set.
	 */
	private Map<String, Set<String>>idescendantsMembers = new HashMap<>(16);
	public UserCreateFelExpress(String id, String name, Boolean status, Long model, String modelCube,
			String felContent,boolean isTemplateExecute){
		this.id = id;
		this.status = status;
		this.name = name;
		this.model = model;
		this.modelCube = modelCube;
		this.isTemplateExecute = isTemplateExecute;
		this.felContent = felContent;
		// Input must start with "run(" and end with ")", otherwise a KDBizException names the
		// formula; a null felContent throws NullPointerException here.
		if (felContent.startsWith("run(")) {
			if (felContent.endsWith(")")) {
				// Drops the four-character "run(" prefix and the final parenthesis, so "run(X)"
				// becomes "X".
				felContent = StringUtils.substring(felContent, 4, felContent.length() - 1);
				String value;
				// "value(" is searched first, so "v(" is only used when no "value(" exists.
				int index = felContent.indexOf("value(");
				if(index == -1){
					index = felContent.indexOf("v(");
				}
				if(index != -1){
					value = felContent.substring(index, felContent.length() - 1);
				}else{//不存在
					value = felContent;
				}
				// expressLeft later decides which dimensions getDimensionFilter leaves out.
				Pair<String, String>valuePair = LambdaParser.parseExpression(value); // 解析运算符号
				expression = valuePair.getRight();
				expressLeft = valuePair.getLeft();
				int scopeIndex = felContent.indexOf("scope(");
				if(scopeIndex != -1 && index != -1){
					// Scope text runs from just after "scope(" to three characters before the
					// value call, so "scope(A.x), value(" gives "A.x" with the trailing "), " cut
					// off.
					scopeInfo = felContent.substring(scopeIndex + 6,index - 3);
				}else{//不存在
					// Scope is ignored when no value call was found, even if "scope(" is present.
					scopeInfo = null;
				}
				if(scopeInfo != null){
					dealScope();
				}
			}else{
				throw new KDBizException(ResManager.loadResFormat("脚本 %1 解析错误：run函数无反括号)  %2",
						"UserCreateFelExpress_0", "epm-eb-common", name, felContent));
			}
		}else{
			throw new KDBizException(ResManager.loadResFormat("公式 %1 解析错误：无run函数  %2",
					"UserCreateFelExpress_1", "epm-eb-common", name, felContent));
		}

	}

	/**
	 * 流程中包含scope seamember等内容内容都解析入每个dimention中
	 */
	private void dealScope(){
		Stack<Character> stack = new Stack<>();
		// Characters build up in dimension until a '(' marks a function call or a '.' or '@' marks
		// a member reference.
		int i = 0;
		StringBuilder dimension = new StringBuilder();
		Set<String>members;
		StringBuilder member = new StringBuilder();
		while(i < scopeInfo.length()){
			char temp = scopeInfo.charAt(i++);
			if(temp == '('){
				String function = dimension.toString();
				// Only idescendants is accepted as a function name; any other text before '('
				// throws.
				if ("idescendants".equals(function)) {
					temp = scopeInfo.charAt(i++);
					StringBuilder stringBuilder = new StringBuilder();
					// Reads to the first ')', so the arguments cannot contain a closing
					// parenthesis.
					while (temp != ')') {
						stringBuilder.append(temp);
						temp = scopeInfo.charAt(i++);
					}
					StringBuilder sb2 = new StringBuilder();
					String[] strings = new String[2];
					int x = 0;
					boolean begin = false;
					// Collects the text between pairs of quotes of either kind: the first quoted
					// string is the dimension and the second is the member, e.g.
					// idescendants("Entity","E01") adds E01 under Entity.
					for (int j = 0; j < stringBuilder.length(); j++) {
						char c = stringBuilder.charAt(j);
						if (c == '"' || c == '\'') {
							if (!begin) {
								begin = true;
								continue;
							} else {
								strings[x] = sb2.toString();
								x++;
								sb2.setLength(0);
								begin = false;
							}
						} else if (begin) {
							sb2.append(c);
						}
					}
					Set<String> strings1 = idescendantsMembers.computeIfAbsent(strings[0], e -> new HashSet<>(16));
					strings1.add(strings[1]);
					dimension.setLength(0);
				}else{
					throw new KDBizException(ResManager.loadResFormat("公式 %1 解析错误：不支持的函数类型：%2", "UserCreateFelExpress_3", "epm-eb-common", name, function));
				}
			}else if(temp == '.' || temp == '@'){
				stack.push(temp);
				temp = scopeInfo.charAt(i++);
				// j marks three characters ahead, so the do-while reads at most three characters,
				// enough to recognise "in(": ".abc," reads "abc" and stops on the comma, while
				// ".in('a')" reads "in(" and leaves temp on the quote.
				int j = i;
				j += 3;
				member.setLength(0);
				members = new HashSet<>();
				do {
					member.append(temp);
					if(i >= scopeInfo.length()){
						break;
					}
					temp = scopeInfo.charAt(i++);
					if(i >= scopeInfo.length()){
						member.append(temp);
						break;
					}
				} while (i < j && temp != ',');
				// An "in(" prefix starts a quoted list; anything else is a single member read up
				// to the next comma.
				if(member.toString().equalsIgnoreCase("in(") && temp != ')'){
					stack.pop();
					stack.push(temp);
					boolean first = true;
					inLoop:
					while (i < scopeInfo.length() && temp != ')') {
						if(first){
							if(!(temp == '"' || temp == '\'')){
								throw new KDBizException(ResManager.loadResFormat("公式 %1 解析错误：in内维度成员需要以\"或者'开始  %2",
										"UserCreateFelExpress_4", "epm-eb-common", name, felContent));
							}
							first = false;
						}
						member.setLength(0);
						stack.push(temp);
						while(true){
							if(i >= scopeInfo.length()){
								break;
							}
							temp = scopeInfo.charAt(i++);
							// A closing quote must be followed by ',' for another member or ')' to
							// end the list; anything else throws.
							if(temp == '"' || temp == '\''){
								temp = scopeInfo.charAt(i++);
								if(temp != ','){
									if(temp == ')'){
										members.add(member.toString());
										break inLoop;
									}else{
										throw new KDBizException(ResManager.loadResFormat("公式 %1 解析错误：in内维度成员需要以\"或者'结束  %2",
												"UserCreateFelExpress_5", "epm-eb-common", name, felContent));
									}
								}
								temp = scopeInfo.charAt(i++);
								first = true;
								break;
							}
							member.append(temp);
						}
						members.add(member.toString());
						stack.pop();
					}
				}else{
					// Continues after the three characters already read, so ".abcd," yields
					// "abcd".
					while (i < scopeInfo.length() && temp != ',') {
						member.append(temp);
						temp = scopeInfo.charAt(i++);
						if(i >= scopeInfo.length() && temp != ','){
							member.append(temp);
						}
					}
					members.add(member.toString());
				}
				stack.pop();
				// put replaces any set already stored for this dimension.
				dimentionMembers.put(dimension.toString(),members);
				dimension.setLength(0);
			}
			// Separators and parentheses never become part of a dimension name.
			if(temp != '(' && temp != ',' && temp != ')'){
				dimension.append(temp);
			}
		}
	}

	/**
	 * 获取维度数据的过滤条件，模板执行时若某维度过滤结果为空则返回null
	 * @param model 模型
	 * @param templateMembers 维度-成员 的对应关系
	 * @return 维度-成员 的对应关系
	 */
	@Override
	public Map<String,Set<String>> getDimensionFilter(Model model,Map<String,Set<String>> templateMembers){
		if(model == null){
			return null;
		}
		if(templateMembers == null){
			templateMembers = new HashMap<>(16);
		}
		Map<String,Set<String>> filters = new HashMap<>(16);
		Set<String> dimensionNumLists = model.getDimensionNumSet();
		Set<String>keySet = dimentionMembers.keySet();
		Set<String>keySet2 = idescendantsMembers.keySet();
		// keySet views are backed by their maps, so removing the valid numbers before throwing
		// also deletes those entries from idescendantsMembers or dimentionMembers.
		if(!dimensionNumLists.containsAll(keySet2)){
			keySet2.removeAll(dimensionNumLists);
			throw new KDBizException(ResManager.loadResFormat("公式 %1 解析错误：使用了错误的维度 %2",
					"UserCreateFelExpress_6", "epm-eb-common", name, keySet2));
		}
		if(!dimensionNumLists.containsAll(keySet)){
			keySet.removeAll(dimensionNumLists);
			throw new KDBizException(ResManager.loadResFormat("公式 %1 解析错误：使用了错误的维度 %2",
					"UserCreateFelExpress_6", "epm-eb-common", name, keySet));
		}
		for(String dimensionNumber : dimensionNumLists){
			//等号左边不加入
			if((expressLeft.contains(dimensionNumber + "."))||(expressLeft.contains(dimensionNumber + "@"))){
				continue;
			}
			Set<String> templateValue = templateMembers.get(dimensionNumber);
			Set<String> currentExprNumbers = dimentionMembers.get(dimensionNumber);
			Set<String> idescendantsNumber = idescendantsMembers.get(dimensionNumber);
			Set<String>calcScope = new HashSet<>(16);

			if(templateValue != null){
				calcScope.addAll(templateValue);
			}
			Set<String>userCreateScope = new HashSet<>(16);
			if(CollectionUtils.isNotEmpty(currentExprNumbers)){
				userCreateScope.addAll(currentExprNumbers);
			}
			if (CollectionUtils.isNotEmpty(idescendantsNumber)) {
				// The descendants of each idescendants member found are added to the scope,
				// together with any template members.
				for (String memberNumber : idescendantsNumber) {
					List<Member> member = ModelCacheServiceHelper.getMember(model, dimensionNumber, memberNumber, RangeEnum.ALL.getIndex());
					if (CollectionUtils.isNotEmpty(member)) {
						calcScope.addAll(member.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
					}
				}
			}

			// Example: template {a,b,c} with listed members {b,d} gives {b}; an empty template
			// with listed {d} gives {d}; template {a} with nothing listed stays {a}.
			if(calcScope.isEmpty()){
				calcScope = userCreateScope;
			}else{
				if(CollectionUtils.isNotEmpty(userCreateScope)){
					calcScope.retainAll(userCreateScope);
				}
			}
			// During template execution, one empty dimension makes the whole result null;
			// otherwise the empty set is stored.
			if(isTemplateExecute && calcScope.isEmpty()){
				return null;
			}
			filters.put(dimensionNumber, calcScope);
		}
		return filters;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Boolean getStatus() {
		return status;
	}

	@Override
	public Long getModel() {
		return model;
	}

	@Override
	public String getModelCube() {
		return modelCube;
	}

	@Override
	public String getExpression() {
		return expression;
	}

	@Override
	public String getExpressLeft() {
		return expressLeft;
	}

	@Override
	public boolean isTemplateExecute() {
		return isTemplateExecute;
	}

	/**
	 * This flag only changes whether getDimensionFilter returns null when a dimension's scope ends
	 * up empty.
	 */
	public void setTemplateExecute(boolean templateExecute) {
		isTemplateExecute = templateExecute;
	}

}
