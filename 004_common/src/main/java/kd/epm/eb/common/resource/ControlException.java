/*
 * Gathers the budget-control error codes and the helpers that turn each failure into a
 * KDBizException. Each exception's ErrorCode pairs one of those codes with a localized message,
 * loaded through ResManager or ResourceUtils from resource keys in the epm-eb-common or
 * epm-eb-business projects. Most void helpers throw unconditionally, so calling one ends the
 * caller's path. Helpers that return String only format message text for callers to assemble or
 * pass on, and erorrOther(Throwable) returns its exception instead of throwing it. Every field and
 * method is static and no mutable state is shared. Only two helpers touch stored data:
 * notDimensionMappings resolves rule-group names through queryGroupName, and errorWriteOffMulti
 * may load a business model from cache.
 */
package kd.epm.eb.common.resource;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.BizOrgUnit;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;

/**
 * The string constants serve as the code half of each ErrorCode built below, so a caught
 * KDBizException can be told apart by code rather than by its localized text.
 */
public class ControlException {
	public static final String DONTCONTROL_FM = "dont-control-fm";
	public static final String DONTCONTROL_PROCESS_SCHEME = "dont-control-process-scheme";

	public static final String SUCCESS_NO_MODEL = "success-no-model";
	public static final String SUCCESS_EMPTY_PARAMS = "success-empty-params";
	public static final String SUCCESS = "success";
	public static final String SUCCESS_CHECK_IDEMPOTENT = "success-check-idempotent";

	public static final String ERROR_CONTROL_PARAMETER = "error-control-parameter";
	public static final String ERROR_DYNAMIC_OBJECT = "error-dynamic-object";
	public static final String ERROR_BIZ_ENTITY_NUMBER = "error-biz-entity-number";
	public static final String ERROR_BIZ_NUMBER = "error-biz-number";
	public static final String ERROR_ORG_NULL = "error-org-null";
	public static final String ERROR_ORG_NOT_EXIST = "error-org-not-exist";
	public static final String ERROR_ORG_NUMBER_NAME = "error-org-number-name";
	public static final String ERROR_BIZ_ID = "error-biz-id";
	public static final String ERROR_MAPPING_ID = "error-mapping-id";
	public static final String ERROR_OPERATION = "error-operation";
	public static final String ERROR_BIZ_TIME = "error-biz-time";
	public static final String ERROR_LOCK = "error-lock";
	public static final String ERROR_CONTROL_LOCK = "error-control-lock";
	public static final String ERROR_BIZ_MODEL = "error-biz-model";

	public static final String ERROR_NO_DEFAULT_BIZPROP = "error-no-default-bizprop";
	public static final String ERROR_NO_DEFAULT_BIZ_ORGUNITPROP = "error-no-default-biz-orgunitprop";
	public static final String ERROR_DEFAULT_BIZ_ORGUNITPROP = "error-default-biz-orgunitprop";
	public static final String ERROR_NOT_DEFAULT_BIZTIMEPROP = "error-not-default-biztimeprop";
	public static final String ERROR_BIZ_TIMEPROP = "error-biz-timeprop";
	public static final String ERROR_PROP_VALUE_IS_NULL = "error-prop-value-is-null";
	public static final String ERROR_PROP_VALUE_IS_NULL_OTHER = "error-prop-value-is-null-other";
	public static final String ERROR_NOT_DIMENSION_MAPPING = "error-not-dimension-mapping";
	public static final String ERROR_NOT_DIMENSION_MAPPING_BY_LOANBILL = "error-not-dimension-mapping-by-loanbill";
	public static final String EROR_EXIST_MORE_GROUP = "error-exist-more-group";
	public static final String EROR_EXIST_MORE_MODEL = "error-exist-more-model";
	public static final String ERROR_NOT_EXIST_MEMBER = "error-not-exist-member";

	public static final String ERROR_NOT_PROCESSSET = "error-not-processset";
	public static final String ERROR_PROCESSSET = "error-processset";
	public static final String ERROR_NOT_CONTROL_PROCESS = "error-not-control-process";

	public static final String ERROR_ENTRYDC = "error-entrydc";

	public static final String ERROR_NOT_DEFAULT_RULE = "error-not-default-rule";

	public static final String ERROR_NOT_CONTROL_VERSION = "error-not-control-version";
	public static final String ERROR_NOT_CONTROL_VERSION_DIM = "error-not-control-version-dim";

	public static final String ERROR_CONNECT_OLAP_FAIL = "error-connect-olap-fail";
	public static final String ERROR_MORE_CONTROL_TABLE = "error-more-control-table";
	public static final String ERROR_QUERY_TARGET = "error-query-target";
	public static final String ERROR_ER_LOANBILL = "error-er-loanbill";
	/**
	 * Unlike the hyphenated codes around it, this value has a letter-and-digit form;
	 * errorOutOfBalance pairs it with a message supplied by the caller.
	 */
	public static final String ERROR_BEYOND_BUDGET = "EB090001";
	public static final String ERROR_EXIST_WRITE_OFF = "error-exist-write-off";
	public static final String ERROR_NO_CONTROL_DIMENSION = "error-no-control-dimension";
	public static final String ERROR_ORG_NO_DYNAMIC_OBJECT = "error-org-no-dynamic-object";
	public static final String ERROR_NOT_EXIST_RECORD_MEMBER = "error-not-exist-record-member";
	public static final String ERROR_GET_RECORD_MEMBER_DIMENSION_NULL = "error-get-record-member-dimension-null";
	public static final String ERROR_GET_RECORD_MEMBER_NULL = "error-get-record-member-null";
	public static final String ERROR_REMOVE_RECORD_MEMBER = "error-remove-record-member";

	public static final String ERROR_NULL_CONTROL_SCHEME = "error-null-control-scheme";
	public static final String ERROR_MAPPING_MEMBER_NULL = "error-mapping-member-null";
	public static final String ERROR_CONTROL_SCHEME_CONDITION = "error-control-scheme-condition";
	public static final String ERROR_WRITEOFF_ENTITY = "error-writeoff-entity";
	public static final String ERROR_WRITEOFF_TYPE = "error-writeoff-type";
	public static final String ERROR_WRITEOFF_VALUE = "error-writeoff-value";
	public static final String ERROR_WRITEOFF_MULTI = "error-writeoff-multi";
	public static final String ERROR_QUERY_RECORD_MEMBER = "error-query-record-member";

	public static final String ERROR_AMOUNT_LESS_WRITEOFF = "error-amount-less-writeoff";
	public static final String ERROR_REVIEWOCC_CLOSED = "error-reviewocc-closed";
	public static final String ERR_DEL_WRITEOFFS = "error-del-writeoffs";
	public static final String ERROR_OTHER = "error-other";

	/**
	 * The throws clause only documents the behaviour: helpers such as errorDynamicObject throw the
	 * same type without declaring it, which compiles only because KDBizException is unchecked.
	 */
	public static void errorControlParameter() throws KDBizException {
		throw new KDBizException(new ErrorCode(ERROR_CONTROL_PARAMETER,
				ResManager.loadKDString("预算控制参数为空。", "ResourceUtils_0", "epm-eb-common")));
	}

	public static void errorDynamicObject() {
		throw new KDBizException(new ErrorCode(ERROR_DYNAMIC_OBJECT,
				ResManager.loadKDString("业务单据对象或者业务单据数据类型为空。", "ResourceUtils_1", "epm-eb-common")));
	}

	public static void errorBizEntityNumber() {
		throw new KDBizException(new ErrorCode(ERROR_BIZ_ENTITY_NUMBER,
				ResManager.loadKDString("业务对象编码为空（entityNumber）。", "ResourceUtils_2", "epm-eb-common")));
	}

	public static void errorBizNumber() {
		throw new KDBizException(new ErrorCode(ERROR_BIZ_NUMBER,
				ResManager.loadKDString("业务单据编码为空（number）。", "ResourceUtils_3", "epm-eb-common")));
	}

	/**
	 * The branch depends on whether an org object was found. Non-null gives ERROR_ORG_NOT_EXIST
	 * with the object's "number" field as %1, for example "01.02" gives a message naming org
	 * 01.02. Null gives ERROR_ORG_NULL with a fixed text.
	 */
	public static void errorOrg(DynamicObject bizOrg) {
		if (bizOrg != null) {
			throw new KDBizException(new ErrorCode(ERROR_ORG_NOT_EXIST,
					ResManager.loadResFormat("业务单元里不存在编码为（%1）的组织。", "ResourceUtils_5", "epm-eb-common",
							bizOrg.getString("number"))));
		} else {
			throw new KDBizException(new ErrorCode(ERROR_ORG_NULL,
					ResManager.loadKDString("业务单据的默认控制组织在业务单元上不存在。", "ResourceUtils_7", "epm-eb-common")));
		}
	}

	/**
	 * The parameter order is name then number, and the template fills %1 with the name and %2 with
	 * the number, so swapped arguments would swap them in the message.
	 */
	public static void errorOrgNumberAndName(String name, String number) {
		throw new KDBizException(new ErrorCode(ERROR_ORG_NUMBER_NAME,
				ResManager.loadResFormat("业务单元里不存在名称为（%1），编码为（%2）的组织。", "ResourceUtils_8", "epm-eb-common",
						name, number)));
	}

	/**
	 * This String overload follows the same rule as the DynamicObject one. Only null selects
	 * ERROR_ORG_NULL; an empty string still takes the not-exist branch and shows an empty number.
	 */
	public static void errorOrg(String bizOrgNumber) {
		if (bizOrgNumber != null) {
			throw new KDBizException(new ErrorCode(ERROR_ORG_NOT_EXIST,
					ResManager.loadResFormat("业务单元里不存在编码为（%1）的组织。", "ResourceUtils_5", "epm-eb-common",
							bizOrgNumber)));
		} else {
			throw new KDBizException(new ErrorCode(ERROR_ORG_NULL,
					ResManager.loadKDString("业务单据的默认控制组织在业务单元上不存在。", "ResourceUtils_7", "epm-eb-common")));
		}
	}

	public static void errorBizId() {
		throw new KDBizException(new ErrorCode(ERROR_BIZ_ID,
				ResManager.loadKDString("业务对象ID为空（bizId）。", "ResourceUtils_11", "epm-eb-common")));
	}

	public static void errorMappingId() {
		throw new KDBizException(new ErrorCode(ERROR_MAPPING_ID,
				ResManager.loadKDString("基础服务未配置映射。", "ResourceUtils_12", "epm-eb-common")));
	}

	public static void errorOperation() {
		throw new KDBizException(new ErrorCode(ERROR_OPERATION,
				ResManager.loadKDString("业务方法为空（operation）。", "ResourceUtils_13", "epm-eb-common")));
	}

	/**
	 * A null property value is shown as an empty string, so the formatter never receives null; any
	 * other value is shown through its toString().
	 */
	public static void errorBizTime(String bizTimeProp, Object propValue) {
		throw new KDBizException(new ErrorCode(ERROR_BIZ_TIME,
				ResManager.loadResFormat("错误的业务时间属性。业务属性（%1），业务属性值（%2）。",
						"ResourceUtils_14", "epm-eb-common", bizTimeProp,
						propValue != null ? propValue.toString() : "")));
	}

	public static void errorLock() {
		throw new KDBizException(new ErrorCode(ERROR_LOCK,
				ResManager.loadKDString("预算申请锁失败，请稍后再尝试。", "ResourceUtils_17", "epm-eb-common")));
	}

	public static void errorControlLock() {
		throw new KDBizException(new ErrorCode(ERROR_CONTROL_LOCK,
				ResManager.loadKDString("预算控制申请锁失败，请稍后再尝试。", "ResourceUtils_18", "epm-eb-common")));
	}

	public static void errorBizModel() {
		throw new KDBizException(new ErrorCode(ERROR_BIZ_MODEL,
				ResManager.loadKDString("体系或者体系维度为空。", "ResourceUtils_19", "epm-eb-common")));
	}

	/**
	 * Formats through ResourceUtils.loadString, with entityNumber placed into %1.
	 */
	public static void notDefaultBizProp(String entityNumber) {
		throw new KDBizException(new ErrorCode(ERROR_NO_DEFAULT_BIZPROP,
				ResourceUtils.loadString("预算控制没有注册业务单据（%1）的默认属性值。", "ResourceUtils_20", "epm-eb-common", entityNumber)));
	}

	public static void notDefaultBizOrgUnitProp() {
		throw new KDBizException(new ErrorCode(ERROR_NO_DEFAULT_BIZ_ORGUNITPROP,
				ResManager.loadKDString("当前业务单据没有设置默认的组织属性。", "ResourceUtils_21", "epm-eb-common")));
	}

	public static void errorDefaultBizOrgUnitProp() {
		throw new KDBizException(new ErrorCode(ERROR_DEFAULT_BIZ_ORGUNITPROP,
				ResManager.loadKDString("当前业务单据的默认的组织属性不能使用多组织属性。", "ResourceUtils_22", "epm-eb-common")));
	}

	public static void notDefaultBizTimeProp() {
		throw new KDBizException(new ErrorCode(ERROR_NOT_DEFAULT_BIZTIMEPROP,
				ResManager.loadKDString("当前业务单据没有设置默认的业务时间属性!", "ResourceUtils_23", "epm-eb-common")));
	}

	public static void errorBizTimeProp() {
		throw new KDBizException(new ErrorCode(ERROR_BIZ_TIMEPROP,
				ResManager.loadKDString("当前业务单据默认的业务时间属性不是日期类型!", "ResourceUtils_24", "epm-eb-common")));
	}

	/**
	 * This overload names the offending property and uses ERROR_PROP_VALUE_IS_NULL. The
	 * no-argument overload below uses the separate ERROR_PROP_VALUE_IS_NULL_OTHER code with a
	 * generic text.
	 */
	public static void propValueIsNull(String propName) {
		throw new KDBizException(new ErrorCode(ERROR_PROP_VALUE_IS_NULL,
				ResourceUtils.loadString(
						"维度匹配规则业务字段（%1）属性值为空，请检查业务单据数据、维度匹配规则是否正确。", "ResourceUtils_25", "epm-eb-common", propName)));
	}

	public static void propValueIsNull() {
		throw new KDBizException(new ErrorCode(ERROR_PROP_VALUE_IS_NULL_OTHER,
				ResManager.loadKDString("业务对象传入的属性值为空，请检查业务单据上的数据或者维度匹配规则配置是否正确。", "ResourceUtils_27", "epm-eb-common")));
	}

	/**
	 * bizModel must not be null, because its name is read while the message is built. A null model
	 * would fail before the intended KDBizException is created.
	 */
	public static void notDimensionMapping(BizModel bizModel, String entityNumber) {
		throw new KDBizException(new ErrorCode(ERROR_NOT_DIMENSION_MAPPING,
				ResourceUtils.loadString(
						"没有找到体系（%1）的维度匹配规则或者适用条件不满足，请检查配置是否正确。单据类型编码（%2）。", "ResourceUtils_28", "epm-eb-common",
						bizModel.getName(), entityNumber)));
	}
	
	/**
	 * The caller's text is used verbatim as the message, under the same code as the no-argument
	 * propValueIsNull.
	 */
	public static void nullEntityErr(String msg) {
		throw new KDBizException(new ErrorCode(ERROR_PROP_VALUE_IS_NULL_OTHER, msg));
	}
	
	/**
	 * Builds one message covering every rule group. The map keys are group ids as strings, and
	 * each value holds the models lacking a rule in that group. Models whose "groupKey!modelId"
	 * appears in hasOnlyCheck get the actual-record-rule line; the rest get the no-rule line. For
	 * key "100" with models A (id 1) and B (id 2) and hasOnlyCheck {"100!2"}, A appears in the
	 * first line and B in the second. The method always throws, even when every collection is
	 * empty and the message is blank.
	 */
	public static void notDimensionMappings(Map<String, Collection<BizModel>> bizModels, String entityNumber, Set<String> hasOnlyCheck) {
		StringBuilder msg = new StringBuilder();
		Set<String> namesNoCheck = new java.util.HashSet<>(10);			// hasOnlyCheck 的键为 规则组ID!体系ID
		Set<String> namesHasCheck = new java.util.HashSet<>(10);
		// Group names are fetched once for all keys before the loop, so the database is queried a
		// single time however many groups there are.
		Map<String, String> groupNames = queryGroupName(IDUtils.toLongs(bizModels.keySet()));
		for (Map.Entry<String, Collection<BizModel>> entry:bizModels.entrySet()) {
			if (entry.getValue() == null || entry.getValue().isEmpty()) {
				continue;
			}
			// Both sets are reused across groups, so they are cleared here; otherwise names from
			// an earlier group would repeat in later lines.
			namesNoCheck.clear();
			namesHasCheck.clear();
			for (BizModel bizModel:entry.getValue()) {
				// A null hasOnlyCheck sends every model to the no-rule list. Because both lists
				// are HashSets, identical model names collapse and their joined order is not
				// fixed.
				if (hasOnlyCheck == null || !hasOnlyCheck.contains(entry.getKey() + "!" + bizModel.getId()))
					namesNoCheck.add(bizModel.getName());
				else
					namesHasCheck.add(bizModel.getName());
			}
			if (!namesNoCheck.isEmpty()) {
				// Lines are separated with "\r\n" only after the first, so the message never
				// starts with a blank line.
				if (msg.length() > 0) { msg.append("\r\n"); }
				// When no name was found for the group id, the raw key string is shown in its
				// place.
				msg.append(ResourceUtils.loadResFormat("%1匹配规则组中%2体系未设置匹配规则。", "ResourceUtils_63",
						"epm-eb-common", groupNames.get(entry.getKey()) == null ? entry.getKey() : groupNames.get(entry.getKey()), String.join(", ", namesNoCheck)));
			}
			if (!namesHasCheck.isEmpty()) {
				if (msg.length() > 0) { msg.append("\r\n"); }
				msg.append(ResourceUtils.loadResFormat("%1匹配规则组中%2体系未设置记录实际数的匹配规则。", "ResourceUtils_67",
						"epm-eb-common", groupNames.get(entry.getKey()) == null ? entry.getKey() : groupNames.get(entry.getKey()), String.join(", ", namesHasCheck)));
			}
		}
		throw new KDBizException(new ErrorCode(ERROR_NOT_DIMENSION_MAPPING, msg.toString()));
	}
	
	/**
	 * Maps each rule-group id, as a string, to its name. The string form matches the map keys used
	 * by notDimensionMappings. Null or empty input returns an empty mutable map without querying.
	 * Ids with no matching row are simply absent from the result.
	 */
	public static Map<String, String> queryGroupName(Set<Long> groupIds) {
		Map<String, String> groupNames = new HashMap<>(10);
		if (groupIds == null || groupIds.isEmpty())
			return groupNames;
		// A single "in" filter loads all requested groups in one query against eb_adddimmaterule.
		QFilter qf = new QFilter("id", "in", groupIds);
		DynamicObjectCollection doc = QueryServiceHelper.query("eb_adddimmaterule",	"id, number, name", qf.toArray());
		for (DynamicObject group:doc) {
			groupNames.put(group.getString("id"), group.getString("name"));
		}
		return groupNames;
	}
	

	public static void notDimensionMappings(String entityNumber) {
		throw new KDBizException(new ErrorCode(ERROR_NOT_DIMENSION_MAPPING,
				ResourceUtils.loadString("没有找到启用的匹配规则组。", "ResourceUtils_64", "epm-eb-common")));
	}

	/**
	 * Model names go into a set, so duplicates collapse, and the set itself is handed to the
	 * formatter as %2. bizModels and bizOrgUnit must be non-null, since both are read before
	 * throwing.
	 */
	public static void notDimensionMappingByLoanBills(String entityNumber, Collection<BizModel> bizModels, BizOrgUnit bizOrgUnit) {
		Set<String> names = new HashSet<>(10);
		for (BizModel bizModel : bizModels) {
			names.add(bizModel.getName());
		}
		throw new KDBizException(new ErrorCode(ERROR_NOT_DIMENSION_MAPPING_BY_LOANBILL,
				ResourceUtils.loadString(
						"目标单据(%1)没有设置维度匹配规则。体系（%2），组织（%3），",
						"ResourceUtils_65", "epm-eb-common", entityNumber, names, bizOrgUnit.getName())));
	}

	/**
	 * A null creator is replaced by an empty string, so the third placeholder is always filled.
	 */
	public static void notDimensionMappingByLoanBill(String entityNumber, BizModel bizModel, BizOrgUnit bizOrgUnit) {
		throw new KDBizException(new ErrorCode(ERROR_NOT_DIMENSION_MAPPING_BY_LOANBILL,
				ResourceUtils.loadString(
						"目标单据(%1)没有设置维度匹配规则。体系（%2），创建人（%3），组织（%4）。",
						"ResourceUtils_44", "epm-eb-common", entityNumber, bizModel.getName(), bizModel.getCreator() != null ? bizModel.getCreator() : "" , bizOrgUnit.getName())));
	}

	/**
	 * The message has no placeholders; it shares ERROR_NOT_DIMENSION_MAPPING with the other
	 * overloads.
	 */
	public static void notDimensionMapping() {
		throw new KDBizException(new ErrorCode(ERROR_NOT_DIMENSION_MAPPING,
				ResManager.loadResFormat("没有设置维度匹配规则。", "ResourceUtils_28", "epm-eb-common")));
	}

	/**
	 * Raised when one target bill type has several enabled rule groups but multiple control is not
	 * enabled; entityNumber fills %1.
	 */
	public static void errorMoreGroup(String entityNumber) {
		throw new KDBizException(new ErrorCode(EROR_EXIST_MORE_GROUP,
				ResManager.loadResFormat("目标单据(%1)未启用多重控制，但存在多个启用的匹配规则组。", "ResourceUtils_66", "epm-eb-common",
						entityNumber)));
	}

	/**
	 * The caller builds the text, often from the String helpers below, and this method only
	 * attaches ERROR_NOT_EXIST_MEMBER.
	 */
	public static void notExistMember(String msg) {
		throw new KDBizException(new ErrorCode(ERROR_NOT_EXIST_MEMBER, msg));
	}

	public static void notDefaultRule(BizModel bizModel) {
		throw new KDBizException(new ErrorCode(ERROR_NOT_DEFAULT_RULE,
				ResourceUtils.loadString("体系（%1）没有设置默认的预算控制方式。", "ResourceUtils_31", "epm-eb-common",
						bizModel.getName())));
	}

	public static void notProcessSet(String modelName, String orgUnitNumber) {
		throw new KDBizException(new ErrorCode(ERROR_NOT_PROCESSSET,
				ResourceUtils.loadString(
						"没有设置预算控制过程方案。体系（%1），组织编码（%2）。", "ResourceUtils_33", "epm-eb-common",
						modelName, orgUnitNumber)));
	}

	/**
	 * Returns a message instead of throwing, so the caller can collect several. Any null argument
	 * throws a plain KDBizException with no ErrorCode. The model shows as "number - name". The
	 * member shows as its number, plus " - name" only when the name is non-empty: number "M01"
	 * with an empty name shows "M01".
	 */
	public static String notExistByMember(Dimension dimension, BizModel bizModel, Member member) {
		if (dimension == null || bizModel == null || member == null) {
			throw new KDBizException("model or dimension or member is null.");
		}
		String showModel = bizModel.getNumber() + " - " + bizModel.getName();
		String showMember = member.getNumber();
		if (StringUtils.isNotEmpty(member.getName())) {
			showMember += " - " + member.getName();
		}
		return ResourceUtils.loadString(
				"预算体系（%1）维度管理-%2下指定成员（%3）不存在，请添加。", "ResourceUtils_36", "epm-eb-common",
				showModel, dimension.getName(), showMember);
	}

	/**
	 * Only bizModel is checked; prop, groupName and title are passed to the formatter as they are,
	 * null included.
	 */
	public static String notExistByMemberFirst(String prop, BizModel bizModel, String groupName, String title) {
		if (bizModel == null) {
			throw new KDBizException("model or dimension is null.");
		}
		String showModel = bizModel.getNumber() + " - " + bizModel.getName();
		return ResourceUtils.loadString(
				"业务字段【%1】使用规则组【%2】的规则【%3】在预算体系（%4）匹配不到预算维度成员，请联系系统运维人员。", "ResourceUtils_46", "epm-eb-common",
				prop, groupName, title, showModel);
	}

	/**
	 * Applies the same number-plus-optional-name format that notExistByMember builds inline.
	 */
	public static String memberNameAndNumberFormat(Member member) {
		if (member == null) {
			throw new KDBizException("member is null.");
		}
		String showMember = member.getNumber();
		if (StringUtils.isNotEmpty(member.getName())) {
			showMember += " - " + member.getName();
		}
		return showMember;
	}

	/**
	 * Uses String.format with a %s placeholder, unlike the %1-style placeholders of the other
	 * helpers, so the loaded text must contain %s.
	 */
	public static String beyondBalanceValueMessage(String value) {
		return String.format(
				ResManager.loadKDString("超额%s", "ResourceUtils_56", "epm-eb-common"),
				value);
	}

	/**
	 * i is the caller's item number printed before the dimension name. Members are joined with a
	 * full-width comma, so an empty list leaves the member part blank instead of failing.
	 */
	public static String notExistMemberByDim(int i, String dimName, List<String> notExistMembers) {
		if (notExistMembers == null) {
			throw new KDBizException("member is null.");
		}
		return ResourceUtils.loadString(
				"%1.匹配不到%2成员：%3。", "ResourceUtils_47", "epm-eb-common",
				i, dimName, StringUtils.join(notExistMembers, "，"));
	}

	/**
	 * Dimension names are joined with an enumeration comma into a single %2 value.
	 */
	public static String notLeafByMemberFirst(List<String> dimNames, BizModel bizModel) {
		if (dimNames == null || bizModel == null) {
			throw new KDBizException("model or dimension is null.");
		}
		String showModel = bizModel.getNumber() + " - " + bizModel.getName();
		String join = StringUtils.join(dimNames, "、");
		return ResourceUtils.loadString(
				"业务基础资料在预算体系（%1）的%2维度中匹配到非明细成员，请检查。", "ResourceUtils_48", "epm-eb-common",
				showModel, join);
	}

	/**
	 * Mirrors notExistMemberByDim but lists members that were matched yet are not leaves.
	 */
	public static String notLeafMemberByDim(int i, String dimName, List<String> notLeafMembers) {
		if (notLeafMembers == null) {
			throw new KDBizException("member is null.");
		}
		return ResourceUtils.loadString(
				"%1.匹配到的%2非明细成员：%3。", "ResourceUtils_49", "epm-eb-common",
				i, dimName, StringUtils.join(notLeafMembers, "，"));
	}

	/**
	 * Returns the insufficient-balance text for one model in "number - name" form; only a null
	 * model makes it throw.
	 */
	public static String outOfBalanceByBg(BizModel bizModel) {
		if (bizModel == null) {
			throw new KDBizException("model is null.");
		}
		String showModel = bizModel.getNumber() + " - " + bizModel.getName();
		return ResourceUtils.loadString(
				"预算体系（%1）以下可用预算余额不足，请检查。", "ResourceUtils_50", "epm-eb-common",
				showModel);
	}

	/**
	 * Used when only a member id is known, so the id's decimal text stands in the member's place.
	 */
	public static String notExistByMember1(Dimension dimension, BizModel bizModel, Long memberId) {
		if (dimension == null || bizModel == null || memberId == null) {
			throw new KDBizException("model or dimension or member is null.");
		}
		String showModel = bizModel.getNumber() + " - " + bizModel.getName();
		String showMember = memberId.toString();
		return ResourceUtils.loadString(
				"预算体系（%1）维度管理-%2下指定成员Id（%3）不存在。", "ResourceUtils_35", "epm-eb-common",
				showModel, dimension.getName(), showMember);
	}

	public static void notControlVersion() {
		throw new KDBizException(new ErrorCode(ERROR_NOT_CONTROL_VERSION,
				ResManager.loadKDString("已选期间未查询到生效的控制版本。", "ResourceUtils_52", "epm-eb-common")));
	}

	public static void notModelOrVersion() {
		throw new KDBizException(new ErrorCode(ERROR_NOT_CONTROL_VERSION_DIM,
				ResManager.loadKDString(
						"没有找到体系或者体系没有启用控制版本设置或者没有配置控制维度设置。", "ResourceUtils_40", "epm-eb-common")));
	}

	public static void existMoreModel(Collection<BizModel> models) {
	}

	/**
	 * Returns a success message, not an error; bizNo fills %1.
	 */
	public static String requestBudget(String bizNo) {
		return ResManager.loadResFormat(
				"%1业务单据提交预算成功", "ResourceUtils_42", "epm-eb-common", bizNo);
	}

	/**
	 * This counterpart for returning budget uses a different resource key but the same single
	 * placeholder.
	 */
	public static String returnBudget(String bizNo) {
		return ResManager.loadResFormat(
				"%1业务单据返还预算成功", "ResourceUtils_70", "epm-eb-common", bizNo);
	}

	public static void errorProcessSet() {
		throw new KDBizException(new ErrorCode(ERROR_PROCESSSET,
				ResManager.loadKDString("没有找到控制过程参数或者控制过程参数的控制值属性为空。", "ResourceUtils_43", "epm-eb-common")));
	}

	/**
	 * This overload reports a direction value that was present but wrong. The no-argument form
	 * below reports a missing value under the same ERROR_ENTRYDC code.
	 */
	public static void errorEntryDc(String entryDc) {
		throw new KDBizException(new ErrorCode(ERROR_ENTRYDC,
				ResManager.loadResFormat("凭证分录方向属性不正确(%1)。", "ResourceUtils_45", "epm-eb-common", entryDc)));
	}
	
	public static void errorEntryDc() {
		throw new KDBizException(new ErrorCode(ERROR_ENTRYDC,
				ResManager.loadKDString("凭证分录方向属性为空。", "ResourceUtils_68", "epm-eb-common")));
	}

	public static void notControlProcess() {
		throw new KDBizException(new ErrorCode(ERROR_NOT_CONTROL_PROCESS,
				ResManager.loadKDString("未匹配到启用的控制过程方案。", "ResourceUtils_53", "epm-eb-common")));
	}

	public static void connectOlapFail() {
		throw new KDBizException(new ErrorCode(ERROR_CONNECT_OLAP_FAIL,
				ResManager.loadKDString("查询多维数据库失败，请检查配置。", "ResourceUtils_54", "epm-eb-common")));
	}

	/**
	 * From here several helpers keep their code in this class but load text from the
	 * epm-eb-business project, under keys prefixed with other class names.
	 */
	public static void moreControlTable() {
		throw new KDBizException(new ErrorCode(ERROR_MORE_CONTROL_TABLE,
				ResManager.loadKDString(
						"当前单据存在多张控制记录表数据，不能进行关闭操作，请检查。", "CloseBudgetImpl_1", "epm-eb-business")));
	}
	
	public static void errorQueryTarget() {
		throw new KDBizException(new ErrorCode(ERROR_QUERY_TARGET,
				ResManager.loadKDString("查询下游单据发生异常。", "CloseBudgetImpl_0", "epm-eb-business")));
	}
	public static void errorErLoanBill() {
		throw new KDBizException(new ErrorCode(ERROR_ER_LOANBILL,
				ResManager.loadKDString(
						"没有从业务单据上读取到关联的上游单据信息，请保存后重新提交。", "AbstractControlImpl_0", "epm-eb-business")));
	}

	/**
	 * The caller supplies the whole message, typically one describing the over-budget amount,
	 * under ERROR_BEYOND_BUDGET.
	 */
	public static void errorOutOfBalance(String message) {
		throw new KDBizException(
				new ErrorCode(ERROR_BEYOND_BUDGET, message));
	}
	
	public static void errorExistWriteOff() {
		throw new KDBizException(new ErrorCode(ERROR_EXIST_WRITE_OFF,
				ResManager.loadKDString(
						"下游单据已经有对当前单据的冲减记录，不能再进行删除预算的操作。", "ReturnBudgetImpl_0", "epm-eb-business")));
		
	}
	
	public static void errorNoControlDimension() {
		throw new KDBizException(new ErrorCode(ERROR_NO_CONTROL_DIMENSION,
				ResManager.loadKDString(
						"当前预算体系没有设置控制维度，请检查。", "CalcBalance_2", "epm-eb-business")));
		
	}
	
	public static void errorOrgNoDynamicObject() {
		throw new KDBizException(new ErrorCode(ERROR_ORG_NO_DYNAMIC_OBJECT,
				ResManager.loadKDString(
						"组织字段不是动态基础资料，请修改维度匹配规则。", "CalcBalance_0", "epm-eb-business")));
		
	}
	
	public static void errorNoExistRecordMember() {
		throw new KDBizException(new ErrorCode(ERROR_NOT_EXIST_RECORD_MEMBER,
				ResManager.loadKDString(
						"预算控制记录设置成员错误，维度成员为空或者维度成员的维度信息为空。", "AbstractBgControlRecord_3", "epm-eb-business")));
		
	}
	
	public static void errorGetRecordMemberDimensionNull() {
		throw new KDBizException(new ErrorCode(ERROR_GET_RECORD_MEMBER_DIMENSION_NULL,
				ResManager.loadKDString(
						"预算控制记录返回维度成员失败，维度不能为空。", "AbstractBgControlRecord_0", "epm-eb-business")));
		
	}
	
	public static void errorGetRecordMemberNull(String dimension) {
		throw new KDBizException(new ErrorCode(ERROR_GET_RECORD_MEMBER_NULL,
				ResManager.loadResFormat(
						"预算控制记录返回(%1)维度的维度成员失败，维度成员不能为空。", "AbstractBgControlRecord_4", "epm-eb-business", dimension)));
		
	}
	
	public static void errorRemoveRecordMember() {
		throw new KDBizException(new ErrorCode(ERROR_REMOVE_RECORD_MEMBER,
				ResManager.loadKDString(
						"预算控制记录删除维度成员失败，维度不能为空。", "AbstractBgControlRecord_2", "epm-eb-business")));
		
	}
	
	public static void errorNullControlScheme() {
		throw new KDBizException(new ErrorCode(ERROR_NULL_CONTROL_SCHEME,
				ResManager.loadKDString(
						"预算单据映射配置不能为空。", "BgControlScheme_0", "epm-eb-business")));
		
	}
	
	public static void errorMappingMemberNull(String dimension) {
		throw new KDBizException(new ErrorCode(ERROR_MAPPING_MEMBER_NULL,
				ResManager.loadResFormat(
						"维度(%1)成员编码不能为空。", "BgControlScheme_1", "epm-eb-business", dimension)));
		
	}
	
	public static void errorControlSchemeCondition(String condition) {
		throw new KDBizException(new ErrorCode(ERROR_CONTROL_SCHEME_CONDITION,
				ResManager.loadResFormat(
						"维度匹配规则的适用条件(%1)解析不正确，请检查。", "BgControlScheme_2", "epm-eb-business", condition)));
		
	}
	
	public static void errorWriteOffEntity(String writeOffNumber) {
		throw new KDBizException(new ErrorCode(ERROR_WRITEOFF_ENTITY,
				ResManager.loadResFormat(
						"冲销方案(%1)单据实体编码不能为空。", "WriteOff_0", "epm-eb-business", writeOffNumber)));
		
	}
	
	/**
	 * entityNumber is a DynamicObject here and is passed to the formatter as the object itself,
	 * not as a number string.
	 */
	public static void errorWriteOffType(String writeOffNumber, DynamicObject entityNumber) {
		throw new KDBizException(new ErrorCode(ERROR_WRITEOFF_TYPE,
				ResManager.loadResFormat(
						"冲销方案(%1)单据(%2)的冲销类型不能为空。", "WriteOff_2", "epm-eb-business", writeOffNumber, entityNumber)));
		
	}
	
	public static void errorWriteOffValue(String writeOffNumber, DynamicObject entityNumber) {
		throw new KDBizException(new ErrorCode(ERROR_WRITEOFF_VALUE,
				ResManager.loadResFormat(
						"冲销方案(%1)单据(%2)的冲销金额属性值不能为空。", "WriteOff_3", "epm-eb-business", writeOffNumber, entityNumber)));
		
	}

	/**
	 * Picks among three messages. A model for which isEBByModel or isNewEBByModel holds is named
	 * alone. Any other non-null model has its control business model loaded from cache by id, and
	 * the message names both the model and the business model. If that lookup finds nothing, the
	 * model-only message is used instead. A null model gives a generic text. Every branch throws.
	 */
	public static void errorWriteOffMulti(BizModel bizModel) {
		if (bizModel != null && (bizModel.isEBByModel() || BizModel.isNewEBByModel(bizModel.getObject()))) {
			throw new KDBizException(new ErrorCode(ERROR_WRITEOFF_VALUE,
					ResManager.loadResFormat(
							"%1体系的下游单据控制重数小于上游，冲销失败。", "WriteOff_5", "epm-eb-business", bizModel.getName())));
		} else if(bizModel != null) {
			// Only id and name are requested, and only name is read when building the message.
			DynamicObject bussModel = BusinessDataServiceHelper.loadSingleFromCache(bizModel.getControlBusModelId(),
					"eb_businessmodel", "id,name");
			if(bussModel == null) {
				throw new KDBizException(new ErrorCode(ERROR_WRITEOFF_VALUE,
						ResManager.loadResFormat(
								"%1体系的下游单据控制重数小于上游，冲销失败。", "WriteOff_5", "epm-eb-business", bizModel.getName())));
			}
			throw new KDBizException(new ErrorCode(ERROR_WRITEOFF_VALUE,
					ResManager.loadResFormat(
							"%1体系%2业务模型管控的下游单据控制重数小于上游，冲销失败。", "WriteOff_6", "epm-eb-business", bizModel.getName(), bussModel.getString("name"))));
		} else {
			throw new KDBizException(new ErrorCode(ERROR_WRITEOFF_VALUE,
					ResManager.loadResFormat("下游单据控制重数小于上游，冲销失败。", "WriteOff_4", "epm-eb-business")));
		}
	}
	
	public static void errorQueryRecordMember(String dimension) {
		throw new KDBizException(new ErrorCode(ERROR_QUERY_RECORD_MEMBER,
				ResManager.loadResFormat(
						"控制记录查询维度成员失败，(%1)维度的成员不能为空。", "BgControlRecordUtils_1", "epm-eb-business", dimension)));
		
	}

	/**
	 * This overload throws at once.
	 */
	public static void erorrOther(String message) {
		throw new KDBizException(new ErrorCode(ERROR_OTHER, message));
	}

	/**
	 * This overload returns the exception without throwing it, so the caller must throw it. The
	 * message is e.getMessage(), which may be null for exceptions created without one.
	 */
	public static KDBizException erorrOther(Throwable e) {
		return new KDBizException(new ErrorCode(ERROR_OTHER, e.getMessage()));
	}

	/**
	 * As with errorControlParameter, the throws clause is declarative only; the method always
	 * throws.
	 */
	public static void errorAmountCheck() throws KDBizException {
		throw new KDBizException(new ErrorCode(ERROR_AMOUNT_LESS_WRITEOFF,
				ResManager.loadKDString("补充占用金额小于已被冲减金额，请检查。",
						"BalanceCheck_4", "epm-eb-business")));

	}

	public static void errorReviewOccClosed() {
		throw new KDBizException(new ErrorCode(ERROR_REVIEWOCC_CLOSED, ResManager
				.loadKDString("单据已关闭，不允许重新占用，请先重启预算。", "BalanceCheck_3", "epm-eb-business")));
	}

	public static void errordeleteWriteoffs() {
		throw new KDBizException(new ErrorCode(ERR_DEL_WRITEOFFS,
				ResManager.loadKDString("单据已被冲减，不允许删除，请检查。", "BalanceCheck_6", "epm-eb-business")));
	}

	/**
	 * Returns the text instead of throwing. s1 fills %1 and s2 fills %2 on a second line after
	 * "\n". The arguments are passed as an explicit Object array, which the varargs parameter
	 * accepts directly.
	 */
	public static String getReturnErrMsg(String s1, String s2) {
		return ResManager.loadResFormat("返还%1时预算不足\n%2",
				"ControlException_0", "epm-eb-common", new Object[]{s1, s2});
	}

}
