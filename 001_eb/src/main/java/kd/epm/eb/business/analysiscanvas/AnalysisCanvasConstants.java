/*
 * Holds shared constants for the analysis canvas: control model keys, control and chart type
 * strings, cache keys, cell and block flag numbers, and small enums. The enums map states to
 * string codes such as "1" and "2". Interface fields are implicitly public, static and final, and
 * the nested enums are implicitly static. Status also provides a localized display name.
 */
package kd.epm.eb.business.analysiscanvas;

import java.util.Arrays;
import java.util.Optional;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public interface AnalysisCanvasConstants {

	/**
	 * Keys that name each control's model.
	 */
	public static final String MODEL_VAR = "varModel"; // 变量控件
	public static final String MODEL_CHART = "chartModel"; // 图表控件
	public static final String MODEL_BIZ = "bizModel"; // 业务指标控件
	public static final String MODEL_TAB = "tabModel";
	public static final String MODEL_TABLE = "tableModel"; // 表格控件
	public static final String MODEL_SELECT = "selectModel"; // 成员选择控件
	public static final String MODEL_REPORT = "reportModel";
	public static final String MODEL_DUPONT = "dupontModel"; // 杜邦控件
	/**
	 * Type strings for controls and their sub-elements.
	 */
	public static final String TYPE_SLIDER = "slider";
	public static final String TYPE_CHART = "chart";
	public static final String TYPE_BIZINDICATOR = "bizindicator";
	public static final String TYPE_TABLE = "table";
	public static final String TYPE_TABLE2 = "table2";
	public static final String TYPE_SELECT = "select";
	public static final String TYPE_REPORT = "report";
	public static final String TYPE_DUPONT = "dupont";
	public static final String TYPE_DUPONT_NODE = "dupontnode";
	public static final String TYPE_DUPONT_SYMBOL = "dupontsymbol";
	public static final String TYPE_TAB = "tab";
	public static final String TYPE_SUB_TAB = "subtab";
	public static final String TYPE_IMAGE = "image";
	/**
	 * Chart kind strings.
	 */
	public static final String CHART_BAR = "bar";
	public static final String CHART_LINE = "line";
	public static final String CHART_PIE = "pie";
	public static final String CHART_ANNULAR = "annular";
	public static final String CHART_PROGRESS = "progress";
	public static final String CHART_BARLINE = "barLine";
	public static final String CHART_SORT_BAR = "sortbar";
	public static final String CHART_MAP = "map";
	public static final String CHART_GAUGE = "gauge";
	/**
	 * Key names for calculation parameters and type, the view area, and cache keys.
	 */
	public static final String CALC_PARAM = "calcParam";
	public static final String CALC_TYPE = "calcType";
	public static final String VIEW_AREA = "viewArea";
	public static final String SPREAD_MANAGER_CACHE_KEY = "spreadManagerCacheKey";
	public static final String TEMPLATE_MODEL_CACHE_KEY = "templateModelCacheKey";
	public static final String TEMPLATE_BASE_CACHE_KEY = "templateBaseCacheKey";

	/**
	 * 变量js发送数据到后台，以_v结尾表示切换成员
	 */
	public static final String CHANGE_MEMBER_VALUE = "_v";

	/**
	 * traceId
	 */
	public static final String TRACE_ID = "traceId";

	/**
	 * Tre-Cell 非叶子单元格
	 */
	int CELL_NOT_LEAF = 0;

	/**
	 * Tre-Cell 叶子单元格
	 */
	int CELL_IS_LEAF = 1;

	/**
	 * Tre-Cell 数据锁标记
	 */
	int CELL_DATA_LOCK = 2;

	/**
	 * Tre-Cell 规则标记
	 */
	int CELL_HAS_RULE = 4;

	/**
	 * Tre-Block 错误块正常
	 */
	int CODE_ERR_NORMAL = 1;

	/**
	 * Tre-Block 错误块过度折叠
	 */
	int CODE_ERR_WITH_CLOSE = 2;

	/**
	 * Workflow state of a canvas: code "1" is saved as a draft, "2" is released. getName resolves
	 * the localized text through MultiLangEnumBridge on each call.
	 */
	enum Status {

		SAVE(getSave(),"1"),
		RELEASE(getRelease(),"2");

		Status(MultiLangEnumBridge name, String value){
		
			this.name = name;
			this.value = value;
		}

		private MultiLangEnumBridge name;
		String value;

		public String getName() {
			return name.getDescription();
		}

		public String getValue() {
			return value;
		}
		/**
		 * Static methods are used for the constructor arguments because enum constants are built
		 * before the enum's own static fields are set.
		 */
		private static MultiLangEnumBridge getSave() {
			return new MultiLangEnumBridge("暂存","AnalysisCanvasConstants_1","epm-eb-business");
		}
		private static MultiLangEnumBridge getRelease() {
			return new MultiLangEnumBridge("已发布","AnalysisCanvasConstants_2","epm-eb-business");
		}
	}


	/**
	 * Box activation state as string codes "1" and "2".
	 */
	enum BoxStatus {

		ACTIVATED("1"),
		UNACTIVATED("2");

		String value;

		BoxStatus(String value){
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Box kind: "1" is the base, "2" is a sandbox.
	 */
	enum BoxType {

		BASE("1"),
		SANDBOX("2");

		String value;

		BoxType(String value){
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}
	/**
	 * Sharing mode codes. AnalysisCanvasCollectService compares a canvas's "share" string with
	 * SELF's "0".
	 */
	enum ShareType {
		// 个人使用
		SELF("0"),
		// 共享
		SHARE("1");

		String value;

		ShareType(String value){
			this.value = value;
		}
		public String getValue() {
			return value;
		}
	}

	/**
	 * 分享状态
	 */
	enum ShareStatus {

		FAIL("0"),
		SUCCESS("1");

		String value;

		ShareStatus(String value){
			this.value = value;
		}
		public String getValue() {
			return value;
		}
	}


	/**
	 * Kinds of serial numbering: box or dimension.
	 */
	enum SerialType {
		BOX,
		DIM
	}

	enum CalcType {

		BASE,
		SAND;

		/**
		 * Matches the exact, case-sensitive constant name. Any other value, including null, falls
		 * back to BASE. For example, find("SAND") gives SAND, but find("sand") gives BASE.
		 */
		public static CalcType find(String type) {
			Optional<CalcType> optional = Arrays.stream(CalcType.values())
					.filter(k -> k.name().equals(type))
					.findFirst();
			return optional.orElse(CalcType.BASE);
		}
	}

	enum OptType {

		INIT,
		CALC,
		DRILL, // 下钻
		EXPAND, // 展开
		VIRTUAL,
		SELECTOR_CHANGE, //成员控件数据变更
		REL_QUERY; // 联查

		/**
		 * Same lookup rule as CalcType.find, but the fallback is CALC. For example, find("DRILL")
		 * gives DRILL, while find("drill") or null gives CALC.
		 */
		public static OptType find(String type) {
			Optional<OptType> optional = Arrays.stream(OptType.values())
					.filter(k -> k.name().equals(type))
					.findFirst();
			return optional.orElse(CALC);
		}
	}
}
