/*
 * Collects the shared values of the budgeting modules as static members. It holds a database route
 * named "epm", string identifiers for forms and entities, and member numbers for dimensions such
 * as change type, period and currency. It also holds preset rule and template numbers, parameter
 * keys, three BigDecimal values, and eight getters that return localized preset rule names. The
 * private constructor throws, so the class is only read through its static members and keeps no
 * per-instance state. String and int fields set from literals are compile-time constants that the
 * Java compiler copies into calling classes, so a changed value reaches a caller only after that
 * caller is recompiled; the route and BigDecimal fields are objects read at run time. Some names
 * share one value, for example FORM_BUSINESSMODEL and EB_BUSINESSMODEL, or EB_SCHEMEASSIGN and
 * EB_RPT_ASSIGN_RECORD.
 */
package kd.epm.eb.common.constant;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;

/**
 * Holds only static members. The class is not final, but its one constructor is private, so no
 * class outside it can call super() and a subclass outside it will not compile.
 */
public class BgFormConstant {

	/**
	 * Throws even when reached through reflection, so no instance can be created. The message text
	 * is loaded through the platform's resource manager under key BgFormConstant_0, the first of
	 * the nine keys this class uses, BgFormConstant_0 through BgFormConstant_8.
	 */
	private BgFormConstant() {
		// loadKDString receives the default Chinese text, the resource key and the resource
		// project epm-eb-common, plus an empty argument array, matching text with no placeholders.
		throw new IllegalStateException( ResManager.loadKDString("BCMConstant类为常量类，无法继承和实例化。", "BgFormConstant_0", "epm-eb-common", new Object[0]) );
	}

	/**
	 * A single DBRoute object shared by every caller. It is not a compile-time constant like the
	 * String and int fields, so reading it triggers initialization of this class, and the object
	 * is created once per loading of the class.
	 */
	public static final DBRoute DBROUTE = new DBRoute("epm");

	

	public static final int MAX_DIMENSION_COUNT = 6;

	// BCM表单名
	public static final String FORM_MODEL = "epm_model";
	/**
	 * Differs from FORM_MODEL only by its bcm_ prefix instead of epm_; the two are separate
	 * identifiers. The same bcm_/epm_ split recurs for BCM_USERDEFINE against FORM_USERDEFINE, so
	 * passing one where the other is expected names a different form.
	 */
	public static final String BCM_MODEL = "bcm_model";
	public static final String FORM_MODEL_INDEX = "epm_modelindexview";
	public static final String FORM_DIMENSION = "epm_dimension";
	/**
	 * FORM_ACCOUNT through FORM_USERDEFINE mostly follow one pattern, epm_ + dimension word +
	 * membertree, e.g. epm_accountmembertree. FORM_BUDGETPERIOD (bperiod), FORM_ICENTITY (ic) and
	 * FORM_USERDEFINE (userdefined) use middle parts that differ from their constant names. Take
	 * these values from the constants rather than building them from a dimension name.
	 */
	public static final String FORM_ACCOUNT = "epm_accountmembertree";
	public static final String FORM_ENTITY = "epm_entitymembertree";
	public static final String FORM_AUDITTRIAL = "epm_audittrialmembertree";
	public static final String FORM_CHANGETYPE = "epm_changetypemembertree";
	public static final String FORM_CURRENCY = "epm_currencymembertree";
	public static final String FORM_DATATYPE = "epm_datatypemembertree";
	public static final String FORM_METRIC = "epm_metricmembertree";
	public static final String FORM_PERIOD = "epm_periodmembertree";
	public static final String FORM_VERSION = "epm_versionmembertree";
	public static final String FORM_YEAR = "epm_yearmembertree";
	public static final String FORM_BUDGETPERIOD = "epm_bperiodmembertree";
	public static final String FORM_ICENTITY = "epm_icmembertree";
	public static final String FORM_USERDEFINE = "epm_userdefinedmembertree";
	public static final String BCM_USERDEFINE = "bcm_userdefinedmembertree";
	public static final String TABLE_USERDEFINE = "t_eb_structofdefined";
	public static final String FORM_SYSIMPORT_ACCOUNT = "epm_sysimport_account";
	public static final String FORM_SYSIMPORT_ENTITY = "epm_sysimport_entity";
	public static final String FORM_SYSIMPORT_USERDEFINE = "epm_sysimport_userdefine";
	public static final String FORM_IMPORT = "epm_import";
	public static final String FORM_MEMBERBATCHUPDATE = "eb_memberbatchmodify";
	public static final String FORM_DIMMEMBERCATA = "epm_dimensioncata";
	public static final String FORM_DIMPROPERTY = "eb_dimproperty";
	public static final String FORM_DIMPROPERTYSETTING = "eb_dimpropertysetting";

	// 变量名
	public static final String MODEL = "model";


	/**
	 * These keys are camel case, and String.equals is case sensitive, so "dimensionId" and
	 * "dimensionid" are two different keys; every read and write of a value must use the same
	 * constant.
	 */
	public static final String DIMENSIONID = "dimensionId";
	public static final String DIMENSIONNAME = "dimensionName";
	public static final String DIMENSIONNUMBER = "dimensionNumber";
	public static final String MEMBERID = "memberId";
	public static final String MEMBERNAME = "memberName";
	public static final String MEMBERNUMBER = "memberNumber";
	public static final String MEMBERKEY = "memberKey";
	public static final String VIEWID = "viewId";
	public static final String COPY_VIEWID = "copyViewId";
	public static final String BGDEFAULT = "default";
	public static final String BUSSMODEL = "bussmodel";
	/**
	 * KEY_MODEL_ID, KEY_MODEL_IDS and KEY_BUSMODEL_ID each hold their own name as their value.
	 * KEY_MODEL_ID and KEY_MODEL_IDS differ only by the trailing S, so a slip between them selects
	 * the other key without any error.
	 */
	public static final String KEY_MODEL_ID = "KEY_MODEL_ID";
	public static final String KEY_MODEL_IDS = "KEY_MODEL_IDS";
	public static final String KEY_BUSMODEL_ID = "KEY_BUSMODEL_ID";
	public static final String EPM_MODELVIEW = "epm_modelview";
	public static final String KEY_VERSIONMEMBER = "bcm_eb_versionmember";
	public static final String FORM_DISTRIBUTION_ENTITY = "epm_distributionentity";
	public static final String FORM_BOS_USERGROUPSTAFF = "bos_usergroupstaff";
	public static final String FORM_BOS_USERGROUP = "bos_usergroup";
	public static final String FORM_BOS_USER = "bos_user";
	public static final String FORM_TASK_ENTITY = "epm_taskconfig";
	public static final String FORM_TASK_USERDISENTITY = "epm_userdistribute";
	public static final String DIM_EPM_MODEL = "DIM_EPM_MODEL";
	/**
	 * Holds epm_user_assignperm, the same value as FORM_EPM_USER_ASSIGNPERM below. The two names
	 * are interchangeable in comparisons and cannot both appear as case labels in one switch,
	 * which would be a duplicate-label compile error.
	 */
	public static final String FORM_EB_BCM_USER_ASSIGNPERM = "epm_user_assignperm";
	/**
	 * Not equal to FORM_EPM_ROLEORGUSER despite the similar name: this one holds
	 * eb_perm_user_assignrole and that one holds epm_roleorguser. It also differs from
	 * FORM_EPM_USER_ASSIGNROLE, which holds epm_user_assignrole.
	 */
	public static final String FORM_EB_ROLEORGUSER = "eb_perm_user_assignrole";
	public static final String FORM_EPM_ROLEUSERORG = "epm_roleuserorg";
	public static final String FORM_EPM_ROLEORGUSER = "epm_roleorguser";
	public static final String FORM_EPM_USER_ASSIGNROLE = "epm_user_assignrole";
	public static final String FORM_EPM_USER_ASSIGNPERM = "epm_user_assignperm";
	public static final String FORM_MODEL_PERM = "epm_modelperm";
	public static final String FORM_BIZRULE_ENTITY = "eb_bizruleentity";
	public static final String FORM_BIZRULECATALOG_ENTITY = "epm_bizrulecatalog";
	public static final String FORM_BIZRULE_LIST = "eb_bizrulelist";
	public static final String FORM_BRALLOCATE_ENTITY = "epm_brallocateentity";
	public static final String FORM_BREXECUTEINFOENTITY = "epm_brexecuteinfoentity";
	public static final String FORM_BREXECUTEINFO = "epm_brexecuteinfo";
	public static final String FORM_BIZRULEGLOBALENABLE = "epm_bizruleglobalenable";
	public static final String FORM_BIZRULEVERSION = "epm_bizruleversion";
	public static final String RULEFUNCTION_FORM = "eb_rulefunction";
	public static final String EB_BROADCASE = "eb_broadcase";
	public static final String EB_BIZRULEBROAD = "eb_bizrulebroad";
	public static final String FORM_TEMPLATE_CATALOG = "eb_templatecatalog";
	public static final String FORM_TEMPLATE_ENTITY = "bcm_templateentity";
	/**
	 * Its value epm_dimensionmanager is also the stem of EB_DIMENSION_MANAGER_NBG, which appends
	 * _nbg. The two are distinct identifiers, and neither is derived from the other in this class.
	 */
	public static final String FORM_DIMENSION_INDEX = "epm_dimensionmanager";

	// 成员类型
	public static final String AT_AuditTrail = "AuditTrail";
	/**
	 * The audit-trail member numbers are compared as written. AT_ADJE, AT_CWP and AT_ATTotal keep
	 * their exact capitals, so "adje" or "Adje" does not equal AT_ADJE under String.equals.
	 */
	public static final String AT_ENTITYINPUT = "EntityInput";
	public static final String AT_ADJE = "ADJE";
	public static final String AT_ATTotal = "ATTotal";
	public static final String BUDGET_OCCUPATION = "BudgetOccupation";
	public static final String AT_ManualJournal = "ManualJournal";
	public static final String AT_AutoJournal = "AutoJournal";
	public static final String AT_LinkageJournal = "LinkageJournal";
	public static final String AT_DataCollection = "DataCollection";
	public static final String AT_CWP = "CWP";
	public static final String AT_AUTOCWP = "AutoCWP";

	public static final String C_EC = "EC";
	public static final String C_PC = "PC";
	public static final String C_Currency = "Currency";
	public static final String C_CNONE = "CNone";
	/**
	 * Holds Currency, the same value as C_Currency, so both names match the same member number and
	 * cannot both be case labels in one switch.
	 */
	public static final String C_DimensionCurrency = "Currency";
	public static final String C_DimensionShortNum = "C";
	public static final String C_CNY = "CNY";
	public static final String IC_NONE = "ICNone";
	public static final String IC_ICTotal = "ICTotal";
	public static final String IC_ICEntity = "ICEntity";
	public static final String IC_ICOEntity = "ICOEntity";
	public static final String IC_InternalCompany = "InternalCompany";
	/**
	 * Three member numbers joined by "!": IC_InternalCompany + "!" + IC_ICTotal + "!" +
	 * IC_ICOEntity gives exactly InternalCompany!ICTotal!ICOEntity. Because all parts are
	 * constants, that concatenation is itself a compile-time constant equal to this field.
	 */
	public static final String IC_LN_ICOEntity = "InternalCompany!ICTotal!ICOEntity";
	/**
	 * Same path as IC_LN_ICOEntity except for its last segment, IC_ICEntity; the two strings
	 * differ only after the second "!".
	 */
	public static final String IC_LN_ICEntity = "InternalCompany!ICTotal!ICEntity";
	public static final String IC_INVESTORG = "InvestOrg";
	public static final String IC_HOLDERORG = "HolderOrg";

	public static final String DT_DATATYPE = "DataType";
	public static final String DT_ACTUAL = "Actual";
	public static final String DT_BUDGET = "Budget";
	public static final String DT_ROLLBUDGET = "RollBudget";
	public static final String V_VERSION = "Version";
	public static final String V_VNONE = "VNone";
	/**
	 * Differs in case from DT_ACTUAL: V_VACTUAL holds ACTUAL, DT_ACTUAL holds Actual.
	 * "Actual".equals("ACTUAL") is false, so the version member and the data type member cannot
	 * stand in for each other.
	 */
	public static final String V_VACTUAL = "ACTUAL";



	public static final int FIRST_YEAR = 1997;


	public static final String FORM_USERSELECT_ENTITY = "epm_userselect";
	public static final String A_Account = "Account";
	public static final String CT_CHANGETYPE = "ChangeType";
	/**
	 * CT_CT01None and CT_EndBalance both hold EndingBalance, so a lookup by either name finds the
	 * same member, and the two cannot both be case labels in one switch.
	 */
	public static final String CT_CT01None = "EndingBalance";
	public static final String CT_YTD = "YTD";
	public static final String CT_CURRPERIOD = "CurrentPeriod";
	public static final String CT_EndBalance = "EndingBalance";
	/**
	 * CT_BeginY and CT_BBOY both hold BBOY. CT_BBOY01 to CT_BBOY04 start with BBOY too, so
	 * startsWith("BBOY") matches five distinct values, while equals(CT_BBOY) matches only one.
	 */
	public static final String CT_BeginY = "BBOY";
	public static final String CT_BBOY01 = "BBOY01";
	public static final String CT_BBOY02 = "BBOY02";
	public static final String CT_BBOY03 = "BBOY03";
	public static final String CT_BBOY04 = "BBOY04";
	public static final String CT_BFLY = "BFLY";
	/**
	 * Increase and decrease members come in FY and CP pairs: FYIncrease/FYDecrease and
	 * CPIncrease/CPDecrease. CT_FyDecrease has a lower-case y in its name, but its value keeps
	 * FYDecrease.
	 */
	public static final String CT_FYIncrease = "FYIncrease";
	public static final String CT_FyDecrease = "FYDecrease";
	public static final String CT_CPIncrease = "CPIncrease";
	public static final String CT_CPDecrease = "CPDecrease";
	public static final String CT_BBOY = "BBOY";

	public static final String CT_CPTraDif = "CPTraDif";
	public static final String CT_FYTraDif = "FYTraDif";
	/**
	 * CT_FYChange holds FYChanges with a trailing s, as CT_CPChanges holds CPChanges. Code that
	 * builds these values from an FY or CP prefix must append Changes, not Change.
	 */
	public static final String CT_FYChange = "FYChanges";
	public static final String CT_CPChanges = "CPChanges";
	public static final String CT_BOP = "BOP";
	public static final String CT_EBChange = "EBChanges";
	public static final String CT_Occupation = "Occupation";
	public static final String CT_Execute = "Execute";

	public static final String CT_CONTROL_CHANGES = "ControlChanges";
	public static final String CT_ACTUAL_CHANGES = "ActualChanges";
	public static final String CT_DATA_INTEGRATION = "DataIntegration";

	public static final String Y_Year = "Year";
	public static final String Y_CurrentYear = "CurrentYear";
	public static final String Y_LastYear = "LastYear";
	public static final String Y_AllYear = "AllYear";

	/**
	 * Period values join a prefix and a member with an underscore, and the constant names do not
	 * map one to one onto values: P_M_01 holds M_M01, not M_01. The values are led by M_, Q_ or
	 * HF_, so P_M_HF1 (M_HF1), P_Q_HF1 (Q_HF1) and P_HF_HF1 (HF_HF1) are three different strings
	 * that share the ending HF1.
	 */
	public static final String P_M_01 = "M_M01";
	public static final String P_M_Q1 = "M_Q1";
	public static final String P_M_Q2 = "M_Q2";
	public static final String P_M_Q3 = "M_Q3";
	public static final String P_M_Q4 = "M_Q4";
	public static final String P_M_HF1 = "M_HF1";
	public static final String P_M_HF2 = "M_HF2";
	public static final String P_Q_HF1 = "Q_HF1";
	public static final String P_Q_Q1 = "Q_Q1";
	public static final String P_HF_HF1 = "HF_HF1";
	public static final String P_PeriodDimensionNum = "Period";
	/**
	 * Same value, CurrentPeriod, as CT_CURRPERIOD in the change-type group. A bare string match
	 * cannot tell which group a value came from, so callers must know the dimension separately.
	 */
	public static final String P_CurrentPeriod = "CurrentPeriod";
	public static final String P_LastPeriod = "LastPeriod";
	public static final String P_M_YearTotal = "M_YearTotal";

	/**
	 * The underscores at both ends belong to the key, so "submaintab", or the word with only one
	 * underscore, does not match it.
	 */
	public static final String KEY_SUB_MAIN_TAB = "_submaintab_";

	public static final String E_Entity = "Entity";
	public static final String E_RatePreset = "RatePreset";

	public static final String M_Metric = "Metric";
	public static final String M_Money = "Money";
	public static final String M_Amount = "Amount";
	/**
	 * Matched with equals(), so the comparison is exact and case sensitive.
	 */
	public static final String M_UnitPrice = "UnitPrice";

	public static final String BG_BudgetPeriod = "BudgetPeriod";



	 public static final String DEFAULT_BUS_MODEL_NUMBER = "AunnalBudget";
	
	public static final int rootLevel = 1;

	// 业务规则分类编码
	public static final String FRONT_RULE_CAT_NUMBER = "FrontRuleCat";
	/**
	 * Together with FRONT_RULE_CAT_NUMBER these are the three rule category numbers. Each ends in
	 * Cat and is matched as exact text.
	 */
	public static final String BACK_SCRIPT_CAT_NUMBER = "BackScriptCat";
	public static final String FROM_TEMPLATE_CAT_NUMBER = "FromTemplateCat";
	
	//预置业务规则编码
	public static final String BS_BIZRULE_NUMBER = "PresetRule01";
	/**
	 * Preset rule numbers run from PresetRule01 to PresetRule08. The order is BS 01, PL 02, CF 03,
	 * then BS execute 04, BS unexecute 05, CF formula 06, PL execute 07, PL unexecute 08, which
	 * differs from the BS, CF, PL order of the template numbers below. Each number N has a getter
	 * whose resource key is BgFormConstant_N, e.g. PresetRule02 pairs with getPL_BIZRULE_NAME and
	 * key BgFormConstant_2.
	 */
	public static final String PL_BIZRULE_NUMBER = "PresetRule02";
	public static final String CF_BIZRULE_NUMBER = "PresetRule03";
	public static final String BS_FORMULA_EXECUTE_BIZRULE_NUMBER = "PresetRule04";
	public static final String BS_FORMULA_UNEXECUTE_BIZRULE_NUMBER = "PresetRule05";
	public static final String CF_FORMULA_BIZRULE_NUMBER = "PresetRule06";
	public static final String PL_FORMULA_EXECUTE_BIZRULE_NUMBER = "PresetRule07";
	public static final String PL_FORMULA_UNEXECUTE_BIZRULE_NUMBER = "PresetRule08";
	
	//预置业务规则名称
	public static String getBS_BIZRULE_NAME() {
		// The names are methods rather than static final fields because loadKDString runs on every
		// call, so the text is looked up again each time instead of being fixed once when the
		// class is initialized. This getter pairs with BS_BIZRULE_NUMBER, PresetRule01, through
		// key BgFormConstant_1.
		return ResManager.loadKDString("资产负债表业务规则脚本", "BgFormConstant_1", "epm-eb-common", new Object[0]);
	}
	
	/**
	 * Pairs with PL_BIZRULE_NUMBER, PresetRule02, through key BgFormConstant_2; a fresh lookup
	 * runs on each call.
	 */
	public static String getPL_BIZRULE_NAME() {
		return ResManager.loadKDString("利润表业务规则脚本", "BgFormConstant_2", "epm-eb-common", new Object[0]);
	}
	
	/**
	 * Pairs with CF_BIZRULE_NUMBER, PresetRule03, through key BgFormConstant_3.
	 */
	public static String getCF_BIZRULE_NAME() {
		return ResManager.loadKDString("现金流量表业务规则脚本", "BgFormConstant_3", "epm-eb-common", new Object[0]);
	}
	
	/**
	 * Pairs with BS_FORMULA_EXECUTE_BIZRULE_NUMBER, PresetRule04, through key BgFormConstant_4;
	 * the execute and unexecute variants of each statement have separate keys and texts.
	 */
	public static String getBS_FORMULA_EXECUTE_BIZRULE_NAME() {
		return ResManager.loadKDString("资产负债表（已执行新准则-携带取数公式）业务规则脚本", "BgFormConstant_4", "epm-eb-common", new Object[0]);
	}
	/**
	 * Pairs with BS_FORMULA_UNEXECUTE_BIZRULE_NUMBER, PresetRule05, through key BgFormConstant_5.
	 */
	public static String getBS_FORMULA_UNEXECUTE_BIZRULE_NAME() {
		return ResManager.loadKDString("资产负债表（未执行新准则-携带取数公式）业务规则脚本", "BgFormConstant_5", "epm-eb-common", new Object[0]);
	}
	/**
	 * Pairs with CF_FORMULA_BIZRULE_NUMBER, PresetRule06, through key BgFormConstant_6. CF has
	 * only one formula variant, with no execute or unexecute split.
	 */
	public static String getCF_FORMULA_BIZRULE_NAME() {
		return ResManager.loadKDString("现金流量表（携带取数公式）业务规则脚本", "BgFormConstant_6", "epm-eb-common", new Object[0]);
	}
	/**
	 * Pairs with PL_FORMULA_EXECUTE_BIZRULE_NUMBER, PresetRule07, through key BgFormConstant_7.
	 */
	public static String getPL_FORMULA_EXECUTE_BIZRULE_NAME() {
		return ResManager.loadKDString("利润表（已执行新准则-携带取数公式）业务规则脚本", "BgFormConstant_7", "epm-eb-common", new Object[0]);
	}
	/**
	 * Pairs with PL_FORMULA_UNEXECUTE_BIZRULE_NUMBER, PresetRule08, through key BgFormConstant_8,
	 * the last key this class uses. A new getter needs a key not already taken in epm-eb-common.
	 */
	public static String getPL_FORMULA_UNEXECUTE_BIZRULE_NAME() {
		return ResManager.loadKDString("利润表（未执行新准则-携带取数公式）业务规则脚本", "BgFormConstant_8", "epm-eb-common", new Object[0]);
	}
	
	//预置模板编码
	public static final String BS_TEMPLATE_NUMBER = "BS";
	/**
	 * Each template value equals its constant name without _TEMPLATE_NUMBER, e.g.
	 * BS_FORMULA_EXECUTE_TEMPLATE_NUMBER holds BS_FORMULA_EXECUTE. The formula variants add
	 * _FORMULA and then _EXECUTE or _UNEXECUTE, for BS and PL only; CF_FORMULA has no such suffix.
	 */
	public static final String CF_TEMPLATE_NUMBER = "CF";
	public static final String PL_TEMPLATE_NUMBER = "PL";
	public static final String BS_FORMULA_EXECUTE_TEMPLATE_NUMBER = "BS_FORMULA_EXECUTE";
	public static final String BS_FORMULA_UNEXECUTE_TEMPLATE_NUMBER = "BS_FORMULA_UNEXECUTE";
	public static final String CF_FORMULA_TEMPLATE_NUMBER = "CF_FORMULA";
	public static final String PL_FORMULA_EXECUTE_TEMPLATE_NUMBER = "PL_FORMULA_EXECUTE";
	public static final String PL_FORMULA_UNEXECUTE_TEMPLATE_NUMBER = "PL_FORMULA_UNEXECUTE";

	/**
	 * Zero, Hundred and One are built from strings with one decimal place, so each has scale 1.
	 * BigDecimal.equals compares scale as well as value: Zero.equals(BigDecimal.ZERO) is false,
	 * while Zero.compareTo(BigDecimal.ZERO) returns 0. Use compareTo or signum for numeric tests
	 * against these.
	 */
	public static final BigDecimal Zero = new BigDecimal("0.0");
	/**
	 * Its scale of 1 carries into results: Hundred.multiply(new BigDecimal("2.50")) gives 250.000
	 * with scale 3, because multiply adds the scales of its operands.
	 */
	public static final BigDecimal Hundred = new BigDecimal("100.0");

	/**
	 * BigDecimal is immutable, so arithmetic on One returns new objects and callers cannot alter
	 * the shared instance. For the same scale reason as Zero, One.equals(BigDecimal.ONE) is false.
	 */
	public static final BigDecimal One = new BigDecimal("1.0");


	public static final String CHECK_TEMP = "temp";
	// 无参数模版
	public static final String CHECK_TEMP_NUMBER = "@TMP";

	public static final String FILTER = "filter";

	/** 表单关键字参数 */
	public static final String FSP_APPNUM = "FormShowParam_appNum";

	/** 表单关键字参数，维度 */
	public static final String FSP_DIM = "FormShowParam_dimension";

	/** 表单珍关键字参数，特定用户授权直接展现表单 **/
	public static final String FSP_SHOWFORSPECIAL = "FormShowParam_ShowForSpecialUser";

	/** 公司合并-对话框类型  */
	public static final String MERGE_DIALOGtYPE_CAL = "CAL"; // 计算
	public static final String MERGE_DIALOGtYPE_CONVERT = "CONVERT"; // 折算
	public static final String MERGE_DIALOGtYPE_SUM = "SUM"; // 汇总
	public static final String MERGE_DIALOGtYPE_CONTRIBUTE = "CONTRIBUTE"; // 抵消-联动
	public static final String MERGE_DIALOGtYPE_MERGEONE = "MERGEONE"; // 抵消-本组织
	public static final String MERGE_DIALOGtYPE_BACK = "BACK"; // 回退

	/** 合并抵消基准币 */
	public static final String BASECURRENCY = "BaseCurrency";

	/** 合并抵消孖司合并基准年变量名 */
	public static final String BASEYEARVAR = "varbaseforeb";

	/** 合并抵消数据源公司合并变量名 */
	public static final String CON_HEADJSON = "varjsonforeb";

	/** 合并抵消公司合并变量来源 */
	public static final String CON_YEARVARPREFIX = "@Y";

	/** 合并抵消公司合并变量来源 */
	public static final String CON_TYPEVARPREFIX = "@D";

	/** 合并抵消公司合并变量来源 */
	public static final String CON_VERSTIONVARPREFIX = "@V";

	/** 合并抵消节点值  cache key */
	public static final String CACHE_NODE_PREFIX = "cache_node_prefix";

	//标示是否全部在该插件内执行好
	public static final String ALL_IN_ONE_THREAD = "all_in_one_thread";

	/** 空表格数据 **/
	public static final String EMPTY_SPREADJSON = "base64H4sIAAAAAAAAA6VSTUsDMRD9KzLnUtKilxxtES9aUPSe7s62wWlSkmw/KD0WQenJXyB4EITePPpvXMF/4STd1oMeBC9J5k3y3sybLGCCzmtrQEKr3RRNAQ1QRHZ65dF1nRp0nR2DLBR5rDMdawLOwhmacp8Iqn8ZnB5fa6/7hHvcDxGDB7mAj9dNdff8ebuuntbV40u1WkXUqBFf/i3ZABelShNAtoUQDcgslSNTQ0dtriYLeoIXdgqytYs6lkAeckFDTMy9otAZMluugoqKORaqpNDl8NzmGCEf5pQOhY3UbMR4dlBt7t/fHqBmOtlmjm0+Z4hsdoN53eRyuUy1nqLK2bI/yPxgTBTc3n8pPBKyC9Ykx0VcXO3Ot5mtJJVM4n0H8mtCMwjD7Xk7aCTq8f8oKJLUE9UmxxlIwYJfmMo91j0CAAA=";

	/** 合并抵消模板实体 */
	public static final String FORM_TEMPLATE_ENTITY_EB = "eb_templateentity";

	/** 公司内部往来账户表单 */
	public static final String FORM_MULMEMBERF7_TEM_IC = "bcm_mulmemberf7_tem_ic";

	/* 适用于固定模板行次重新排序 */
	public static final String EB_FIXTEMPLATE_ROWSORT = "eb_fixtemplate_rowsort";

	/** 模板列表 */
	public static final String FORM_TEMPLATE_LIST = "eb_templatelist";

	/** 抵消规则编码 - 无  */
	public static final String NONE = "None";

	/** 抵消KEY值 - 模板ID  */
	public static final String KEY_TEMPLATE_ID = "template_id";

	/** 公司内部往来账户表单 - KEY值  */
	public static final int FORM_MULMEMBERF7_ID = 4;
	/**
	 * The five FORM_MULMEMBERF7_ ints take the distinct values 2 to 6: NUMBER 2, NAME 3, ID 4,
	 * RANGE 5, MID 6. Each can be a switch case label without clashing with the others, and none
	 * of them uses 0 or 1.
	 */
	public static final int FORM_MULMEMBERF7_RANGE = 5;
	public static final int FORM_MULMEMBERF7_NUMBER = 2;
	public static final int FORM_MULMEMBERF7_NAME = 3;
	public static final int FORM_MULMEMBERF7_MID = 6;

	/** 公司内部往来账户表单 - KEY值 KEY_TEMPLATE_MODEL  */
	public static final String KEY_TEMPLATE_MODEL = "template_model";

	/** 期初值调整 - 期间 KEY_SCENEPERIOD */
	public static final String KEY_SCENEPERIOD = "sceneperiod";

	/** 期初值调整 - 期间 KEY_BASEDATAID */
	public static final String KEY_BASEDATAID = "fbasedataid";

	/** 场景成员维表单 */
	public static final String KEY_SCENARIOMEMBER_ENTITY = "bcm_scenemembertree";

	/** 模板/数据集拖拽功能表单 */
	public static final String FORM_TEMPLATE_MOVE = "eb_templatemove";

	// 业务模型模板 IRpt布局
	public static final String BP_IRPT = "IRpt";

	// 场景成员无场景
	public static final String S_NoScenario = "NoScenario";

	// 报表数据集
	public static final String FORM_DATASET = "eb_dataset";

	// 视角视图添加
	public static final String FORM_ADDVIEW = "eb_addview";
	public static final String FORM_ADDORGANIZATIONVIEW = "eb_organizationview";
	public static final String FORM_VIEWMEMBERSELECTED = "eb_membersaveselect";
	public static final String FORM_VIEWMEMBER = "eb_viewmember";
	public static final String FORM_DIMENSIONVIEW = "eb_dimensionview";

	// 应用场景
	public static final String FORM_APPLICATIONSCENARIO = "eb_applicationscenario";

	// 报表业务模型
	public static final String FORM_BUSINESSMODELLIST = "eb_businessmodellist";
	public static final String FORM_ADDBUSINESSMODEL = "eb_addbusinessmodel";
	/**
	 * Holds eb_businessmodel, the same value as EB_BUSINESSMODEL further down, so both names refer
	 * to one form identifier and cannot both be case labels in one switch.
	 */
	public static final String FORM_BUSINESSMODEL = "eb_businessmodel";
	public static final String FORM_BIZMODELSELECT = "eb_bizmodelselect";
	public static final String FORM_SCENARIOSELECT = "eb_scenarioselect";
	public static final String FORM_SELDIMENSION = "eb_seldimension";
	// 添加视图
	public static final String FORM_ADDVIEWMEMBER = "eb_addviewmember";
	/** 变动类型视角视图添加 */
	public static final String FORM_CHANGETYPEVIEWADD = "eb_changetypeviewadd";
	public static final String FORM_LEFT_TREE_RIGHT_LIST_F7KEY = "epm_lefttreerightlistf7";

	// 数据转出
	public static final String FORM_DATAINTEGROUTATION = "eb_integration_out";
	// 数据转入
	public static final String FORM_DATAINTEGRATION = "eb_integration";
	// 执行数据转入转出
	public static final String FORM_DATAINTEGRATIONLIST = "eb_integrationlist";
	/**
	 * Equals FORM_DATAINTEGRATIONLIST with _nbg appended. Later constants follow the same pattern,
	 * e.g. EB_EXECUTE_ANALYSE_LIST_NBG is eb_executeanalyselist plus _nbg. The two members of each
	 * pair are separate identifiers, and this class never converts one into the other.
	 */
	public static final String FORM_DATAINTEGRATIONLIST_NBG = "eb_integrationlist_nbg";
	// 预算映射表
	public static final String FORM_DIMMEMBERMAPPER = "eb_dim_membermap";
	// 预算映射表列表
	public static final String FORM_DIMMEMBERMAPPER_LIST = "eb_dim_membermaplist";

	// 设置自定义属性值
	public static final String FORM_SETCUSTOMPROPERTY = "eb_setcustomproperty";
	// 维度成员属性值
	public static final String FORM_CUSTOMPROPERTYVALUE = "eb_custompropertyvalue";
	// 自定义属性
	public static final String FORM_CUSTOMPROPERTY = "eb_customproperty";
	/** 成员属性值表单 */
	public static final String FORM_MEMBERPROPERTYVALUES = "eb_membercustomproperty";
	/** 属性引用关系表单 */
	public static final String MEMBER_QUOTE = "eb_member_quote";
	// 建立版本复制
	public static final String FORM_VERSIONCOPY = "eb_versioncopy";
	// 版本复制执行记录
	public static final String FORM_VERSIONCOPYRECORD = "eb_versioncopyrecord";
	// 版本复制记录列表
	public static final String FORM_COPYRECORD_LIST = "eb_copyrecordlist";
	// 建立版本复制方案
	public static final String FORM_VERSIONCOPYSCHEME = "eb_versioncopyscheme";
	// 执行版本复制
	public static final String FORM_EXECUTEVERSIONCOPY = "eb_executeversioncopy";
	// 建立数据校验方案
	public static final String FORM_DATAVALIDATIONEXECUTE = "eb_datavalidationexecute";
	// 数据校验方案执行与数据字典
	public static final String EB_DATA_VALIDATION_LIST = "eb_datavalidationlist";
	// 导出模型
	public static final String FORM_MODELUPLOAD = "eb_modelupload";
	// 审批设置列表
	public static final String FORM_APPROVALLIST = "eb_approvaltypelist";
	// 审批设置引用表单列表
	public static final String FORM_APPROVALTYPE = "eb_approvaltype";
	// 任务列表
	public static final String FORM_TASKLIST = "eb_tasklist";
	// 任务单
	public static final String FORM_TASK = "eb_task";

	// 批量建立任务单
	public static final String FORM_TASKORG = "eb_taskorg";

	public static final String FORM_TASKDECOMPOSE_ENTITY = "eb_taskdecompose_entity";

	// 数据权限传递
	public static final String FORM_DATATRANSMISSION = "eb_datatransmission";
	// 数据传入接收参数表单
	public static final String FORM_RECEIVEPARAMETER = "eb_receiveparameter";
	// 数据权限版本表单
	public static final String FORM_DATAPERMVERSION = "eb_membpermversion";
	// 修改原因管理
	public static final String FORM_MODIFYNOTE = "eb_approvelnote";
	// 修改原因列表
	public static final String FORM_MODIFYNOTELIST = "eb_modifynotelist";

	//枚举类型绑定表单
	public static final String FORM_ENUMITEM_ENTITY = "epm_enumitem";

	//数据源表单
	public static final String FORM_DATA_SOURCE = "epm_datasource";

	// 结算工程关联（空壳单）
	public static final String BGM_ADJUSTPROJECT_COLL = "bgm_adjustproject_coll";
	// 部门相关的单据
	public static final String BGM_ADJUSTBILL_ENTRY = "bgm_adjustbill";
	// 发包相关的单据
	public static final String BGM_ADJPSTBILL_ENTRY = "bgm_adjpstbill";
	// 结算工程
	public static final String BGM_ADJUSTPROJECT = "bgm_adjustproject";
	//指标分配方案
	public static final String BGM_TARGETSCHEME = "bgm_targetscheme";
	//指标分配记录
	public static final String BGM_TARGETSCHEMERECORD = "bgm_targetschemerecord";

	public static final String BGM_DECOMPOSE_DIM_ORDER = "bgm_decompose_dim_order";

	public static final String EB_BGMCONTROLDIMENSION = "eb_bgmcontroldimension";

	//不同机构共享成员数据
	public static final String EB_DIMSHAREMEMBER_ENTITY = "eb_dimsharemember";

	//共享成员机构引用
	public static final String EB_DIMMEMBERSHARE = "eb_dimmembershare";

	// 采集记录
	public static final String EB_DATACOLLECTIONREC = "eb_collectionrecord";

	/** 采集计划表 */
	public static final String EB_ACQUISITIONPLAN = "eb_collectionconfig";

	/*** * 数据采集申请单  **/
	public static final String EB_DATACOLLECTIONAPP = "eb_collectionnewapply";

	/** 采集执行表 **/
	public static final String EB_EXECUTECOLLECTION = "eb_collectionexecute";

	/** 采集进度查询 **/
	public static final String EB_COLLECTIONPROGRESS = "eb_collectionprogress";

	/** 复核结果记录 **/

	public static final String EB_COLLECTIONEXECUTEDATA="eb_collectionexecutedata";


	/** 采集成员映射表 **/
	public static final String EB_EBDIMMEMBERMAP = "eb_ebdimmembermap";

	/**采集客户端数据  */
	public static final String EB_DATAGATHERDATA = "eb_datagatherdata";

	/** 退回重新采集日志<br>eb_collectiondatalog */
	public static final String EB_COLLECTIONDATALOG = "eb_collectiondatalog";

	/*
	 * 控编新增复核结果记录
	 */
	public static final String BGM_COLLECTIONEXECUTEDATA = "bgm_collectionexecutedata";

	/** 报表管理方案<br>eb_rptscheme */
	public static final String EB_RPT_SCHEME = "eb_rptscheme";

	/** 方案指派记录<br>eb_schemeassign */
	public static final String EB_SCHEMEASSIGN = "eb_schemeassign";

	/*** 统计方案 **/
	public static final String EB_RPT_SCHEME_LIST = "eb_rptschemelist";

	/*** 填报浮动去除重复成员 ***/
	public static final String EB_REPORTFLOATMEMBERINFO = "eb_reportfloatmember";

	public static final String REDUCE_OCCUPATION_BUDGET = "reduce_occupation_budget";

	/*** 统计方案维度组织 **/
	public static final String EB_RPT_TEMPLATEORG = "eb_templateorg";

	/**
	 * 报表指派方案设计器，用于构建报表指派单据的指派内容
	 */
	public static final String EB_RPT_ASSIGN_SCHEME = "eb_assignscheme";

	/**
	 * 报表指派方案设计器-新
	 */
	public static final String EB_RPT_ASSIGN_SCHEME_NEW = "eb_assignscheme_new";

	/**
	 * 报表指派记录表，用于保存报表指派单据的指派内容（由公式解析）以及指派结果记录
	 */
	public static final String EB_RPT_ASSIGN_RECORD = "eb_schemeassign";

	// 模板设计人/执行人表单
	public static final String EB_TEMPLATEUSER_ENTITY = "eb_templateuser_entity";
	//动态维度是否包含下级
	public static final String EB_ADDCONTAINSPERIOD ="eb_addcontainsperiod";


	/**
	 * Its value is thisPluginNameKey, camel case and unlike the constant's name, so cache reads
	 * and writes must go through this constant rather than a string typed from the name.
	 */
	public static final String CACHE_THIS_PLUGINNAME = "thisPluginNameKey";

	//报表设计器查看附件插件
	public static final String EB_EXAMIME_QUERY_REPORT = "eb_examime_query_report";

	/**分析报表模板**/
	public static final String EB_ANALYSE_REPORT_TEMPLATE = "eb_analysereporttemplate";
	/**分析报表模板列表**/
	public static final String EB_ANALYSE_REPORT_TEMPLATE_LIST = "eb_analyserpttemplatelist";
	/**分析报表模板设置**/
	public static final String EB_ANALYSE_REPORT_TEMPLATE_SETTING = "eb_analyserpttempsetting";
	/**分析报表模板变量**/
	public static final String EB_ANALYSE_REPORT_VARIABLE_LIST = "eb_analyserptvariablelist";
	/** 分析报表维度参数**/
	public static final String EB_DIMENSION_PARAMETER = "eb_dimensionparameter";
	/** 分析报表维度组合**/
	public static final String EB_DIMENSION_COMBINATION = "eb_dimcombinationentity";
	/** 分析报表判断条件**/
	public static final String EB_DIMENSION_CONDITION = "eb_judgecondition";
	/** 报表变量分类**/
	public static final String EB_REPORT_VARIABLE_TYPE = "eb_reportvariabletype";
	/** 报表共享方案**/
	public static final String EB_REPORT_SHARE_SCHEME = "eb_rptsharescheme";
	/** 列表**/
	public static final String EB_REPORT_SHARE_SCHEME_LIST = "eb_rptshareschemelist";
	/** 报表生成**/
	public static final String EB_REPORT_RPTGEN = "eb_analyserptgen";
	/** 报表实体**/
	public static final String EB_REPORT_ENTITY = "eb_analysereport";
	/** 分析报表查询列表**/
	public static final String EB_REPORT_List = "eb_analysereportlist";
	/** 过程单据附件弹出插件 **/
	public static final String EB_ATTACHE_POPUP = "eb_attachpopup";
	/** 指标分配-方案维度映射 */
	public static final String BGM_TARGET_SCHEME_DIM_MAPPER = "bgm_targetschemedimmapper";
	/** 指标分配-方案维度映射列表*/
	public static final String BGM_TARGET_SCHEME_DIM_MAPPER_LIST = "bgm_targetdimmapperlist";

	/** 指标-消息提醒表-通用 */
	public static final String BGM_TARGET_SCHEME_MESSAGE="bgm_targetschemmessage";

	/** 指标分配-预算控制列表-下达列表-再次下达列表*/
	public static final String BGM_TARGET_ISSUED_CONFIRM="bgm_targetissuedconfirm";

	/** 报表管理方案<br>eb_reportscheme */
	public static final String EB_REPORT_SCHEME = "eb_reportscheme";

	/** 任务分解<br>eb_decompose_task */
	public static final String EB_DECOMPOSE_TASK = "eb_decompose_task";

	/** 分解方案<br>eb_decompose_scheme */
	public static final String EB_DECOMPOSE_SCHEME = "eb_decompose_scheme";

	/** 分解日志<br>eb_decompose_log */
	public static final String EB_DECOMPOSE_LOG = "eb_decompose_log";

	/** 轻分析数据集<br>eb_qinganalysisds */
	public static final String EB_QING_ANALYSIS_DS = "eb_qinganalysisds";

	/** 轻分析数据集变量<br>eb_qingds_var */
	public static final String EB_QING_ANALYSIS_DS_VAR = "eb_qingds_var";

	/**  轻分析数据集变量模型 <br>eb_qingds_mvar */
	public static final String EB_QING_ANALYSIS_DS_VAR_MODEL = "eb_qingds_mvar";

	/** 轻分析数据集变量配置<br>eb_qingds_varconf */
	public static final String EB_QING_ANALYSIS_DS_VAR_CONF = "eb_qingds_varconf";

	/** 轻分析数据集列表<br>eb_qinganalysisds_list */
	public static final String EB_QING_ANALYSIS_DS_LIST = "eb_qinganalysisds_list";

	/** 轻分析数据集配置<br>eb_qinganalysisds_config */
	public static final String EB_QING_ANALYSIS_DS_CONFIG = "eb_qinganalysisds_config";

	/** 轻分析数据集配置导入<br>eb_qinganalysisds_confim */
	public static final String EB_QING_ANALYSIS_DS_CONFIG_IMPORT = "eb_qinganalysisds_confim";

	/** 轻分析数据集分组<br>eb_qinganalysisds_ftype */
	public static final String EB_QING_ANALYSIS_DS_FTYPE = "eb_qinganalysisds_ftype";

	/** 中央调整方案表单 */
	public static final String EB_CENTRAL_SCHEME = "eb_centralscheme";

	/** 中央调整查询列表 **/
	public static final String EB_CENTRAL_SCHEME_LIST="eb_centralschemelist";

	/** 账单交互界面公式执行选择组织 **/
	public static final String EB_APPROVEBILL_ORGSEL="eb_approvebillentitysel";

	/** 期间变量表单 **/
	public static final String EB_PERIODVARIABLE = "eb_periodvariable";

	/** 维度变量表单 **/
	public static final String EB_DIMENSIONVARIABLE = "eb_dimensionvariable";

	/**申请填报方案 列表  **/
	public static final String EB_APPLYSCHEMELIST = "eb_applyschemelist";

	/**申请填报方案 详情  **/
	public static final String EB_APPLYSCHEME = "eb_bgapplyscheme";

	/**申请填报方案-数据分配 **/
	public static final String EB_APPLYSCHEME_ALLOT = "eb_applyscheme_allot";

	/**申请填报方案-数据分配-成员映射关系 **/
	public static final String EB_APPLYSCHEMEALLOT_ENT = "eb_applyschemeallot_ent";

	/** 申请填报单据 **/
	public static final String EB_BGAPPLYBILL = "eb_bgapplybill";

	/** 申请填报权限中间表单 **/
	public static final String EB_APPLYTEMPLATE = "eb_applytemplate";


	/**固定值列表 查询匹配动作*/
	public static final String EB_FIXVALUELIST = "eb_fixedvaluelist";

	/**固定值新建 编辑 匹配动作 查看*/
	public static final String EB_FIXVALUEEDIT = "eb_fixedvalueedit";

	/**固定值设置 表*/
	public static final String EB_FIXVALUE = "eb_fixedvaluesetting";

	/**退回记录表  */
	public static final String EB_BILLREJECTLOG = "eb_billrejectlog";

	/** 数据分配(原预算分解 -预算分解) */
	@SuppressWarnings("SpellCheckingInspection")
	public static final String EB_BGDECOMPOSE = "eb_bgdecompose";

	/** 分配方案 */
	@SuppressWarnings("SpellCheckingInspection")
	public static final String EB_DECOMPOSESCHEME = "eb_decomposescheme";

	/** 分配方案导入 */
	@SuppressWarnings("SpellCheckingInspection")
	public static final String EB_SPLITSCHEME_IMPORT = "eb_splitscheme_import";

	/** 集中调整申请单 */
	public static final String EB_CENTRALAPPBILL = "eb_centralappbill";

	/** 申请单远程展示 */
	public static final String EB_DECPSTEPFORM = "eb_decpstepform";

	/** 调整记录 */
	public static final String EB_CENTRALADJRECORD = "eb_centralappadjrecord";
	/** 调整记录 */
	public static final String EB_CENTRALRECORD = "eb_centralapprecord";

	/** 数据分配-统计维度设置 */
	public static final String EB_SELECTSTATDIM = "eb_selectstatdim";

	/** 取数页面-任务催办 */
	public static final String EB_TASKURGE = "eb_taskurge";

	/** 分配进度查询 */
	public static final String EB_SPLITSCHEDULEQUERY = "eb_splitschedulequery";

	/** 集中调整执行互斥 */
	public static final String EB_CENTRAL_APP_MUTEX = "eb_centralappmutex";

	/** 数据分配-自定义维度设置 */
	public static final String EB_SELECTCUSDIM = "eb_selectcusdim";

	/** 互斥记录 */
	public static final String EB_MUTEXRECORD= "eb_mutexrecord";

	/** 维度权限导入 */
	public static final String EB_DIMPERM_IMPORT= "eb_dimperm_import";

	/** 权限控制维度 */
	public static final String EB_PERMCONTROLDIM= "eb_permcontroldim";

	/** 权限维度组合设置 */
	public static final String EB_PERMDIMGROUP= "eb_permdimgroup";

	/** 权限维度组合设置明细*/
	public static final String EB_PERMDIMSETTING= "eb_permdimsetting";

	/** 工作流程 */
	public static final String EB_REPORTPROCESS = "eb_reportprocess";

	/** 工作流程-计划来源 */
	public static final String EB_REPORTPROCESS_SOURCE = "eb_reportprocess_source";

	/** 账套 */
	public static final String EB_BUSINESSMODEL = "eb_businessmodel";

	/** 分析画布列表*/
	public static final String EB_ANALYSIS_CANVAS = "eb_analysiscanvas";

	/** 分析画布元素信息保存设置*/
	public static final String EB_ANALYSIS_CANVAS_BOX = "eb_analysiscanvas_box";

	/** 分析画布参数关系信息保存设置*/
	public static final String EB_ANALYSIS_CANVAS_BOXDATA = "eb_analysiscanvas_boxdata";

	/** 分析画布设计图层级管理清单*/
	public static final String EB_ANALYSIS_CANVAS_BOXLIST = "eb_analysiscanvas_boxlist";

	/** 分析画布设计器*/
	public static final String EB_ANALYSIS_CANVAS_DESIGN = "eb_analysiscanvas_design";

	/** 分析画布评论信息*/
	public static final String EB_ANALYSIS_CANVAS_COMMENT = "eb_analysiscanvas_comment";

	/** 卡片-权限-数据集信息*/
	public static final String EB_ANALYSIS_CANVAS_DATASET = "eb_analysiscanvas_dataset";

	/** 分析画布轻分析数据集属性设置*/
	public static final String EB_ANALYSIS_CANVAS_QING_CONFIG = "eb_analysiscanvas_qingcon";

	/** 分析画布滑块属性设置*/
	public static final String EB_ANALYSIS_CANVAS_SLIDER_CONFIG = "eb_analysiscanvas_varconf";

	/** 分析画布图表属性设置*/
	public static final String EB_ANALYSIS_CANVAS_CHART_CONFIG = "eb_analysiscanvas_chart";

	/** 业务模型属性设置*/
	public static final String EB_ANALYSIS_CANVAS_BIZ_CONFIG = "eb_analysiscanvas_biz";

	/** 分析画布报表属性设置*/
	public static final String EB_ANALYSIS_CANVAS_TAB_CONFIG = "eb_analysiscanvas_table";

	/** 分析画布报表属性设置*/
	public static final String EB_ANALYSIS_CANVAS_TABLE_CONFIG = "eb_analysiscanvas_table2";

	/** 分析画布报表分录*/
	public static final String EB_ANALYSIS_CANVAS_TABLE_ENTRY = "eb_analysiscanvas_t2entry";

	/** 分析画布报表属性设置*/
	public static final String EB_ANALYSIS_CANVAS_REPORT_CONFIG = "eb_analysiscanvas_report";

	/** 分析画布杜邦图属性设置*/
	public static final String EB_ANALYSIS_CANVAS_DUPONT_CONFIG = "eb_analysiscanvas_dupont";

	/** 分析画布地图属性设置*/
	public static final String EB_ANALYSIS_CANVAS_MAP_CONFIG = "eb_analysiscanvas_map";

	/** 分析画布图片分类*/
	public static final String EB_ANALYSISCANVAS_IMG_CAT = "eb_analysiscanvas_img_cat";

	/** 分析画布图片*/
	public static final String EB_ANALYSISCANVAS_IMG = "eb_analysiscanvas_img";

	/** 工作流实体*/
	public static final String EB_ANALYSISCANVAS_MANAGE = "eb_analysiscanvas_manage";

	/** 业务模型分录引用*/
	public static final String EB_ANALYSISCANVAS_SELECT = "eb_analysiscanvas_select";

	/** 业务模型分录关联关系*/
	public static final String EB_ANALYSISCANVAS_RELATE = "eb_analysiscanvas_relate";

	/** 卡片原来填报卡片引用*/
	public static final String EB_ANALYSISCANVAS_QUOTE = "eb_analysiscanvas_quote";

	/** 业务模型中间表存放用户定义权限选择的组织*/
	public static final String EB_ANALYSIS_CANVAS_USER_SEL = "eb_analysiscanvas_usersel";

	/** 业务模型维度对应回写卡片数据映射*/
	public static final String EB_ANALYSIS_CANVAS_MAPPING = "eb_analysiscanvas_mapping";

	/** 父子卡片*/
	public static final String EB_ANALYSIS_CANVAS_PARENT = "eb_analysiscanvas_parent";

	/** 父子卡片子卡片*/
	public static final String EB_ANALYSIS_CANVAS_CHILD = "eb_analysiscanvas_child";

	/** 柱状图*/
	public static final String EB_ANALYSIS_CANVAS_BAR = "eb_analysiscanvas_bar";

	/** 饼图*/
	public static final String EB_ANALYSIS_CANVAS_PIE = "eb_analysiscanvas_pie";

	/** 进度条图*/
	public static final String EB_ANALYSIS_CANVAS_PROGRESS = "eb_analysiscanvas_progres";

	/** 柱状折线图*/
	public static final String EB_ANALYSIS_CANVAS_BARLINE = "eb_analysiscanvas_barline";

	/** 地图*/
	public static final String EB_ANALYSIS_CANVAS_MAP = "eb_analysiscanvas_map";

	/** 仪表盘图*/
	public static final String EB_ANALYSIS_CANVAS_GAUGE = "eb_analysiscanvas_gauge";

	/** 共享分分录*/
	public static final String EB_ANALYSIS_CANVAS_SHARE = "eb_analysiscanvas_share";

	/** 共享分-关联关系*/
	public static final String EB_ANALYSIS_CANVAS_SHARE_REL = "eb_analysiscanvas_sha_rel";

	/** 卡片数据填报记录*/
	public static final String EB_ANALYSIS_CANVAS_RECORD = "eb_analysiscanvas_record";

	/** 卡片拆分*/
	public static final String EB_ANALYSIS_CANVAS_SPLIT = "eb_analysiscanvas_split";

	/** 分析画布分类*/
	public static final String EB_ANALYSIS_CANVAS_CATE = "eb_analysiscanvas_cate";

	/** 分析画布收藏*/
	public static final String EB_ANALYSIS_CANVAS_COLLECT = "eb_analysiscanvas_collect";

	/** 卡片移动到其他看板*/
	public static final String EB_ANALYSIS_CANVAS_MOVE = "eb_analysiscanvas_move";

	/** 分析画布备注*/
	public static final String EB_ANALYSIS_CANVAS_NOTE = "eb_analysiscanvas_note";

	/** 分析画布变量*/
	public static final String EB_ANALYSIS_CANVAS_VAR = "eb_analysiscanvas_var";

	/** 分析画布测点关联公式*/
	public static final String EB_ANALYSIS_CANVAS_CMP = "eb_analysiscanvas_cmp";

	/** 集束卡片引用*/
	public static final String EB_ANALYSIS_CANVAS_DATA = "eb_analysiscanvas_data";

	/** 集束卡片常量*/
	public static final String EB_ANALYSIS_CANVAS_CONFIG = "eb_analysiscanvas_config";

	/** 集束卡片组态*/
	public static final String EB_ANALYSIS_CANVAS_COMP = "eb_analysiscanvas_comp";

	/** 集束卡片导出*/
	public static final String EB_ANALYSIS_CANVAS_EXPORT = "eb_analysiscanvas_export";


	/** 数据集成维度需要设定的默认值映射表<br>eb_integration_map */
	public static final String EB_INTEGRATION_MAP = "eb_integration_map";

	/** 浮动设置 */
	public static final String EB_FLOATSETTING = "eb_floatsetting";

	/** 维度关联设置 */
	public static final String EB_DIMENSIONRELATION = "epm_dimensionrelation";

	/** 控编调整核对数据 */
	public static final String BGC_ADJUST_CHECK = "bgc_adjustcheck";

	/** 导单模型 */
	public static final String EB_BILLIMPORT = "eb_billimport";

	public static final String EB_BIZRULESET = "eb_bizruleset";
	public static final String EB_RULE_VARIBLE = "eb_rule_varible";

	/** eb_mobreportconfig*/
	public static final String EB_MOBREPORTCONFIG = "eb_mobreportconfig";

	/** eb_mainsubmodel*/
	public static final String EB_MAINSUBMODEL = "eb_mainsubmodel";

	/** eb_mainsubmodel_base*/
	public static final String EB_MAINSUBMODEL_BASE = "eb_mainsubmodel_base";

	/** 数据转入转出日志*/
	public static final String BGMD_SUBMODELSYNC_LOG  = "bgmd_submodelsync_log";
	/** 数据转入转出日志明细*/
	public static final String BGMD_SUBMODELSYNC_LOGLIST  = "bgmd_submodelsync_loglist";
	/** 远程调用子模型进度*/
	public static final String BGMD_MAINSUBSYNC_PROGRESS  = "bgmd_mainsubsync_progress";
	/** 数据转入转出*/
	public static final String BGMD_SUBMODELSYNC  = "bgmd_submodelsync";

	/** 导出数据*/
	public static final String EB_EXPORTFILELIST  = "eb_exportfilelist";

	/**  实体eb_rpa_entity_ref*/
	public static final String EB_RPA_ENTITY_REF = "eb_rpa_entity_ref";

	/**  整合方案分类eb_rpa_integration_cate*/
	public static final String EB_RPA_INTEGRATION_CATE = "eb_rpa_integration_cate";

	/**  整合方案 整表保存 eb_rpa_integration*/
	public static final String EB_RPA_INTEGRATION = "eb_rpa_integration";

	/**  整合方案 sheet 映射 eb_rpa_integration_sheet*/
	public static final String EB_RPA_INTEGRATION_SHEET = "eb_rpa_integration_sheet";

	/**  单子页映射关系 列表 eb_rpa_sheetmapping_list*/
	public static final String EB_RPA_SHEET_MAPPING_LIST = "eb_rpa_sheetmapping_list";

	/**  单子页映射关系 编辑 eb_rpa_sheetmapping_edit*/
	public static final String EB_RPA_SHEET_MAPPING_EDIT = "eb_rpa_sheetmapping_edit";

	/**  整合方案 单元格 eb_rpa_integration_cell*/
	public static final String EB_RPA_INTEGRATION_CELL = "eb_rpa_integration_cell";

	/**  单元格映射模板 eb_rpa_cellmapping*/
	public static final String EB_RPA_CELL_MAPPING = "eb_rpa_cellmapping";

	/** eb_rpa_template_eb*/
	public static final String EB_CELL_MAPPING_EB_TEMPLATE = "eb_rpa_template_eb";

	/** eb_rpa_template_jq*/
	public static final String EB_CELL_MAPPING_JQ_TEMPLATE = "eb_rpa_template_jq";

	/**  rpa 归集方案 eb_rpa_scheme*/
	public static final String EB_RPA_SCHEME = "eb_rpa_scheme";

	/**  rpa 归集方案 eb_rpa_scheme_template*/
	public static final String EB_RPA_SCHEME_TEMPLATE = "eb_rpa_scheme_template";

	/**  rpa 归集方案 eb_rpa_scheme_entity*/
	public static final String EB_RPA_SCHEME_ENTITY = "eb_rpa_scheme_entity";

	/**  rpa 日志 eb_rpa_task_log*/
	public static final String EB_RPA_TASK_LOG = "eb_rpa_task_log";
	/**  rpa 转移 eb_rpa_integration_move*/
	public static final String EB_RPA_INTEGRATION_MOVE = "eb_rpa_integration_move";

	/**  rpa 转移  实体导入*/
	public static final String EB_RPA_ENTITY_IMPORT = "eb_rpa_entity_import";

	/** 数据校验批注 */
	public static final String BGMD_ANNOTATION = "eb_examine_annotatio_v1";

	/** 数据校验批注*/
	public static final String BGMD_ANNOTATION_V1 = "eb_examine_annotatio_v1";

	/** 系统操作日志 */
	public static final String EPM_OPERATION_LOG = "epm_operationlog";
	/**执行填报*/
	public static final String BGM_EXECUTE_ANALYSE_LIST = "eb_executeanalyselist";
	/**执行填报*/
	public static final String EB_EXECUTE_ANALYSE_LIST_NBG = "eb_executeanalyselist_nbg";
	/**共享填报*/
	public static final String BGM_EXECUTE_ANALYSE_SHARE_LIST  = "bgm_report_share_list";

	/**
	 * Follows the _nbg pattern: the value of BGM_EXECUTE_ANALYSE_SHARE_LIST,
	 * bgm_report_share_list, with _nbg appended.
	 */
	public static final String BGM_EXECUTE_ANALYSE_SHARE_LIST_NBG  = "bgm_report_share_list_nbg";
	/**整合方案列表*/
	public static final String  EB_RPA_INTEGRATION_LIST = "eb_rpa_integration_list";


	//维度成员映射
	 public static final String EB_DIM_MEMBER_MAP_LIST = "eb_ebdimmembermaplist";
	 //版本方案复制
	 public static final String EB_VERSION_COPY_SCHEME_LIST_NBG = "eb_versioncopyschemel_nbg";

	 //数据校验
	public static final  String EB_DATA_VALIDATION_LIST_NBG = "eb_datavalidationlist_nbg";

	//货币转换方案
	public static final  String EB_CURRENCY_CONVERT_LIST_NBG = "eb_currencyconverlist_nbg";

	//数据展示
	public static final  String EB_CRY_CONVERT_LOG_SHOW_NBG = "eb_cryconvertlogshow_nbg";

	//报表管理方案
	public static final  String EB_RPT_SCHEME_LIST_NBG = "eb_ebrptschemelist_nbg";

	  //维度管理
	public static final   String EB_DIMENSION_MANAGER_NBG = "epm_dimensionmanager_nbg";

	 //模型迁移
	public static final  String EB_MODEL_TRANSFER_NBG = "eb_modeltransfer_nbg";

	//预算模板
	public static final  String EB_TEMPLATE_LIST_NBG = "eb_templatelist_nbg";

	//业务规则分类
	public static final  String EB_BIZ_RULE_GROUP_LIST2_NBG = "eb_bizrulegrouplist2_nbg";

	//转入转出
	public static final  String EB_INTEGRATION_LIST_NBG = "eb_integrationmaplist_nbg";

	//轻分析数据集
	public static final  String  EB_QING_ANALYSIS_DATA_LIAT_NBG = "eb_qinganalysisdslist_nbg";

	/** 历史更新记录表 **/
	public static final String EB_EAS_UPGRADE_RECORD = "eb_easupgrade_record";
	/**easupgradeinfo**/
	public static final String EB_EAS_UPGRADE_INFO = "eb_easupgradeinfo";
	/** 保证金组织变更 **/
	public static final String EB_BAILORG_MODIFY = "eb_bailorg_modify";

	/** 保证金组织变更 **/
	public static final String EB_BAILORG_ENTITY = "eb_bailorg_entity";

	/** 保证金组织查询 **/
	public static final String EB_BAILORG_QUERY = "eb_bailorg_query";
	//控编--分解方案列表/schemecardredirect/控制分解--执行填报列表
	public static final String BGM_TARGET_SCHEME_LIST  = "bgm_targetschemelist";
	/**存入mutil维度F7，传来的维度 */
	public static final  String MUTILDIMF7_DIMNUMS = "mutildimf7_dimNums";
	/**是否展示版本禁选 */
	public static final String MUTILDIMF7_SHOWVR = "mutildimf7_showVr";
	/**自定义成员过滤 */
	public static final String MUTILDIMF7_MEMBERFILTER = "mutildimf7_memberfilter";
	/**自定义属性过滤 */
	public static final String MUTILDIMF7_PROPVALFILTER = "mutildimf7_propvalfilter";
	/**预警规则配置表*/
	public static final String BGC_WARNING_RULE_CONDITION = "bgc_warningrulecondition";
	/**传输日志录入*/
	public static final String BGMD_MODELTRANSPORT_LOG  = "bgmd_modeltransport_log";
	/**
	 * The upgrade log identifiers mostly repeat their names in lower case.
	 * EB_EAS_DATA_UPGRADE_LOG_DETAIL, however, is shortened to eb_eas_data_upgrade_det, so take it
	 * from the constant rather than deriving it from the name.
	 */
	public static final String EB_EAS_UPGRADE_LOG  = "eb_eas_upgrade_log";
	public static final String EB_EAS_MEM_UPGRADE_LOG = "eb_eas_mem_upgrade_log";
	public static final String EB_EAS_DATA_UPGRADE_LOG = "eb_eas_data_upgrade_log";
	public static final String EB_EAS_DATA_UPGRADE_LOG_DETAIL = "eb_eas_data_upgrade_det";
	/**
	 * The central relation identifiers spell their stem in different ways: eb_centralrelation,
	 * eb_centralrela_setting, eb_centralrel_batchset and eb_centralrelrange. A prefix test on any
	 * one spelling therefore does not find all of them.
	 */
	public static final String EB_CENTRAL_RELATION = "eb_centralrelation";
	public static final String EB_CENTRAL_REL_SETTING = "eb_centralrela_setting";
	public static final String EB_CENTRAL_REL_BATCH_SET = "eb_centralrel_batchset";
	public static final String EB_CENTRAL_RELATION_SHOT = "eb_centralrelation_shot";
	public static final String EB_CENTRAL_REL_RANGE = "eb_centralrelrange";
	public static final String EB_CENTRAL_REL_SCHEME = "eb_centralrelscheme";
	public static final String EB_CENTRAL_ENTITY_QUERY = "eb_centralentityquery";
	public static final String EB_CENTRAL_SHOT_HASH_REL = "eb_centralshothashrel";
	public static final String EB_SET_FILTER_DIM = "eb_setfilterdim";
	/**
	 * The forecast identifiers share the stem eb_forecast: the bare value plus _back, _entry,
	 * _chart, _conf, _result and _record. EB_FORECAST_CONFIG maps to the shortened _conf.
	 */
	public static final String EB_FORECAST = "eb_forecast";
	public static final String EB_FORECAST_BACK = "eb_forecast_back";
	public static final String EB_FORECAST_ENTRY = "eb_forecast_entry";
	public static final String EB_FORECAST_CHART = "eb_forecast_chart";
	public static final String EB_FORECAST_CONFIG = "eb_forecast_conf";
	public static final String EB_FORECAST_RESULT = "eb_forecast_result";
	public static final String EB_FORECAST_RECORD = "eb_forecast_record";
	public static final String EB_PREDICT = "eb_predict";
	/**
	 * EB_PREDICT_GPT and EB_PREDICT_GPT2 are separate identifiers, eb_predict_gpt and
	 * eb_predict_gpt2. startsWith(EB_PREDICT_GPT) matches both, while equals matches only one.
	 */
	public static final String EB_PREDICT_GPT = "eb_predict_gpt";
	public static final String EB_PREDICT_GPT2 = "eb_predict_gpt2";
	public static final String EB_PREDICT_CMP = "eb_predict_cmp";
	public static final String EB_GPT_PARAM = "eb_gpt_param";
	/**规则抽检用例*/
	public static final String EB_RULEEXECCASE = "eb_ruleexeccase";
	/**规则检查用例日志*/
	public static final String EB_RULEEXECCASELOG = "eb_ruleexeccaselog";
	/**规则抽检执行结果*/
	public static final String EB_RULECASELOGDETAILL = "eb_rulecaselogdetaill";

	public static final String EB_TASK_TRANSFER = "eb_task_transfer";
	/** 主子模型列表 */
	public static final String EPM_MAIN_SUB_MODEL_LIST = "epm_mainsubmodel_list";
	/**主子模型数据锁定配置列表*/
	public static final String BGMD_DATA_LOCK_CASE_LIST = "bgmd_datalockcaselist";
	/**控编-预警方案*/
	public static final String BGC_CONTROL_WARN_SCHEME = "bgc_controlwarnningscheme";
	/**控编-接收人映射bos列表**/
	public static final String BGC_RECIPIENT_MAP_BOS_LIST = "bgc_recipientmapboslist";
	/**控编预警-预警规则**/
	public static final String BGC_CONTROL_WARN_RULE = "bgc_controlwarningrule";
	/**
	 * EB_RPTSCHEME_TEMPLATESORT and EB_TEMPLATESORT_SCHEME use the same words in a different
	 * order, eb_rptscheme_templatesort and eb_templatesort_scheme, and are distinct identifiers.
	 */
	public static final String EB_RPTSCHEME_TEMPLATESORT = "eb_rptscheme_templatesort";
	public static final String EB_TEMPLATESORT_SCHEME = "eb_templatesort_scheme";
}
