/*
 * Collects the string keys shared by the analysis canvas form plugins: control and button keys,
 * close and confirm callback ids, page and field keys, lock key prefixes, and event ids carried by
 * the nested Event enum. Several values repeat literals held in AnalysisCanvasEnum, such as the
 * dimension field keys, view keys, entry keys and select suffixes, so the two must change
 * together. Static helpers classify control keys: a custom item key starts with cus_item_, and its
 * value field also ends in _t. Hidden, row and column drag panels are recognised by their panel
 * keys. Two default lists seed row and column fields with the Account and BudgetPeriod dimension
 * numbers.
 */
package kd.epm.eb.formplugin.analysiscanvas.constant;

import com.google.common.collect.Lists;

import java.util.List;

import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 分析画布插件常量类
 */
public interface AnalysisCanvasPluginConstants {
	// control
	String TOOLBAR = "toolbarap";
	String CTRL_CUSTOM_AP = "customcontrolap";

	// button
	String BTN_OK = "btn_ok";
	String BTN_CANCEL = "btn_cancel";
	String BTN_CLOSE = "btn_close";
	String BTN_NEW = "btn_new";
	String BTN_SAVE = "btn_save";
	String BTN_DEL = "btn_del";
	String BTN_CALC = "btn_calc";
	String BTN_CALC_BASE = "btn_calc_base";
	String BTN_COPY = "btn_copy";
	String BTN_CONFIG = "btn_config";
	String BTN_CONFIG_1 = "btn_config1";
	String BTN_MODIFY = "btn_modify";
	String BTN_COVER = "btn_cover";
	String BTN_SANDBOX = "btn_sandbox";
	String BTN_PREVIEW = "btn_preview";
	String BTN_CLOSE_PREVIEW = "btn_close_preview";
	String BTN_REFRESH = "btn_refresh";
	String BTN_PUBLISH = "btn_publish";
	String BTN_PUB_CANCEL = "btn_pub_cancel";
	String BTN_IMAGE = "btn_image";
	String BTN_IMG_EDIT = "img_edit";
	String BTN_IMG_DEL = "img_del";
	String BTN_ADD = "btn_add";
	String BTN_EDIT = "btn_edit";
	String BTN_UPLOAD = "btn_upload";
	String BTN_COMMENT = "btn_comment";
	String BTN_ADD_COMMENT = "btn_add_comment";
	String BTN_DEL_COMMENT = "btn_del_comment";
	String BTN_REF_COMMENT = "btn_refresh_comment";
	String BTN_ENJOY = "btn_enjoy";
	String BTN_SHARE = "btn_share";
	String BTN_COLLECT = "btn_collect";
	String BTN_UN_COLLECT = "btn_uncollect";
	String BTN_CANCEL_SHARE = "btn_cancelshare";
	String BTN_COMPARE = "btn_compare";
	String BTN_SAVE_AS = "btn_save_as";
	String BTN_UP = "btn_up";
	String BTN_NEXT = "btn_next";
	String BTN_EXPORT = "btn_export";
	String LABEL_BOX = "label_box";
	String FIELD_COMMENT = "field_comment";

	// panel
	String SPLIT_CONTAINER = "splitcontainerap";
	String SPLIT_PANEL_1 = "splitpanelap1";

	// close callback
	String CLOSE_CALLBACK_ADD = "addCloseCallback";
	String CLOSE_CALLBACK_OPEN_DESIGN = "openDesignCloseCallback";
	String CLOSE_CALLBACK_SANDBOX_ADD = "sandboxAddCloseCallback";
	String CLOSE_CALLBACK_SLIDER_CONFIG = "sliderConfigCloseCallback";
	String CLOSE_CALLBACK_VAR_RANGE = "varRangeCloseCallback";
	String CLOSE_CALLBACK_VAR_MEMBER = "varMemberCloseCallback";
	String CLOSE_CALLBACK_CHART_CONFIG = "chartConfigCloseCallback";
	String CLOSE_CALLBACK_BIZ_CONFIG = "bizConfigCloseCallback";
	String CLOSE_CALLBACK_TAB_CONFIG = "tabConfigCloseCallback";
	String CLOSE_CALLBACK_TABLE_CONFIG = "tableConfigCloseCallback";
	String CLOSE_CALLBACK_REPORT_CONFIG = "reportConfigCloseCallback";
	String CLOSE_CALLBACK_DUPONT_CONFIG = "dupontConfigCloseCallback";
	String CLOSE_CALLBACK_REPORT_MEMBER = "reportMemberCloseCallback";
	String CLOSE_CALLBACK_CHART_HOR_RANGE = "chartHorRangeCloseCallback";
	String CLOSE_CALLBACK_CHART_SER_RANGE = "chartSerRangeCloseCallback";
	String CLOSE_CALLBACK_CHART_SOURCE_DIM_MEMBER = "chartSourceDimMemberCloseCallback";
	String CLOSE_CALLBACK_CHART_TARGET_DIM_MEMBER = "chartTargetDimMemberCloseCallback";
	String CLOSE_CALLBACK_CHART_MEMBER = "chartMemberCloseCallback";
	String CLOSE_CALLBACK_UPDATE = "updateCloseCallback";
	String CLOSE_CALLBACK_SELECT_IMG = "selectimgCloseCallback";
	String CLOSE_CALLBACK_SELECT_BOX = "selectBoxCloseCallback";
	String CLOSE_CALLBACK_SET_BACKGROUND_IMG = "selectBackgroundImgCloseCallback";
	String CLOSE_CALLBACK_DROPDOWN_CONFIG = "dropdownConfigCloseCallback";
	String CLOSE_CALLBACK_RELATE_CONFIG = "relateConfigCloseCallback";
	String CLOSE_CALLBACK_TAB_MEMBER = "tabMemberCloseCallback";
	String CLOSE_CALLBACK_MEMBER = "memberCloseCallback";
	String CLOSE_CALLBACK_CHART_LEFT_RANGE = "chartLeftRangeCloseCallback";
	String CLOSE_CALLBACK_CHART_RIGHT_RANGE = "chartRightRangeCloseCallback";
	String CLOSE_CALLBACK_CHART_MEMBER_1 = "chartMemberCloseCallback1";
	String CLOSE_CALLBACK_CHART_MEMBER_2 = "chartMemberCloseCallback2";
	String CLOSE_CALLBACK_DROPDOWN_CONFIG_1 = "dropdownConfigCloseCallback1";
	String CLOSE_CALLBACK_DROPDOWN_CONFIG_2 = "dropdownConfigCloseCallback2";
	String CLOSE_CALLBACK_GAUGE_SPLIT = "gaugeSplitCloseCallback";
	String CLOSE_CALLBACK_BIZ_MEMBER = "bizMemberCloseCallback";
	String CLOSE_CALLBACK_BIZ_MEMBER_1 = "bizMemberCloseCallback1";
	String CLOSE_CALLBACK_ADD_CATE ="addCateCloseCallback" ;
	String CLOSE_CALLBACK_OPEN_NOTE = "openNoteCallBack";
	String CLOSE_CALLBACK_ADD_COLLECT = "addCollectCloseCallback";
	String CONFIRM_CALLBACK_DELETE = "deleteConfirmCallBack";

	String COMPARE_CLOSE_CALLBACK = "compareCloseCallback";
	String CLOSE_CALLBACK_COMPARE_CONFIG = "configCompareCloseCallback";
    String CLOSE_CALLBACK_PREDICT_DATA = "predictDataCloseCallback";


	// other string
	String PK_ID = "id";
	String PK_NUM = "number";
	String CANVAS_ID = "canvasId";
	String CANVAS_STATUS = "canvasStatus";
	String USED_BOX_ID = "usedBoxId";
	String ITEM_NAME_MAPPING = "itemNameMapping";
	String COMPARE_ID = "compareId";
	String COMPARE_TYPE = "compareType";
	String COMPARE_ALL = "compareAll";
	String COMPARE_ITEM = "compareItem";
	String MODEL = "model";
	String BIZ_MODEL = "bizmodel";
	String DATASET = "dataset";
	String TEMPLATE = "template";
	String CUSTOM_ITEM = "customItem";
	String CUSTOM_ITEMS = "customItems";
	String PAGE_CONFIG = "pageConfig";
	String BILL_LIST = "billlistap";
	/**
	 * These keys equal the entity values of the three key sets in AnalysisCanvasEnum.
	 */
	String ENTRY_ENTITY = "entryentity";
	String ENTRY_ENTITY_1 = "entryentity1";
	String ENTRY_ENTITY_2 = "entryentity2";
	String LIST_BOX = "listbox";
	String DESIGN_MODE = "designMode";
	/**
	 * These view keys equal the dimView values in AnalysisCanvasEnum. dimension_view_left is
	 * shared by leftChart and targetChart, and dimension_view_right by rightChart and
	 * compareChart.
	 */
	String DIMENSION_VIEW = "dimension_view";
	String DIMENSION_VIEW_LEFT = "dimension_view_left";
	String DIMENSION_VIEW_RIGHT = "dimension_view_right";
	String DIMENSION_VIEW_MAIN = "dimension_view_main";
	String DIMENSION_VIEW_SUB = "dimension_view_sub";
	/**
	 * The select suffixes equal the postfix values of AnalysisCanvasEnum, which holds its own
	 * copies of these literals.
	 */
	String POSTFIX_SELECT = "_select";
	String POSTFIX_SELECT_1 = "_select_1";
	String POSTFIX_SELECT_2 = "_select_2";
	String POSTFIX_VIEW = "viewId";
	String POSTFIX_VIEW_1 = "viewId_1";
	String SHOW_COMMENT_FLAG = "commentShow";
	String SHOW_BIZ_RULE_PANEL = "showbizrulepanel";
	String SPLIT_RPT_RULE = "split_rpt_rule";
	/**
	 * These field keys equal the unsuffixed key set used by AnalysisCanvasEnum constants such as
	 * slider and chart. dimselect is also kept by listCol.
	 */
	String FIELD_DIM_NAME = "dimname";
	String FIELD_DIM_NUMBER = "dimnumber";
	String FIELD_DIM_MEMBER = "dimmember";
	String FIELD_DIM_MEMBER_ISMULTI= "dimmemberismulti";
	String FIELD_DIM_SELECT = "dimselect";

	/**
	 * Both lock prefixes end with a colon, so an id appended to them stays separated, as in
	 * analysisCanvas:lock: followed by the id. The different middle segments keep lock and dLock
	 * keys apart.
	 */
	String ANALYSIS_CANVAS_LOCK = "analysisCanvas:lock:";
	String ANALYSIS_CANVAS_D_LOCK = "analysisCanvas:dLock:";
	int ANALYSIS_CANVAS_LOCK_TIMEOUT = 1800;

	// custom item
	// tab container
	String TAB = "tabap";
	String TAB_SANDBOX = "tab_sandbox";
	String TAB_ITEM = "tab_item";
	// drag panel
	String POOL_HIDE = "hidepool";
	String POOL_ROW = "rowpool";
	String POOL_COL = "colpool";
	// 预览区域
	String POOL_PREVIEW = "previewpanel";

	// 自定义成员代表全部成员
	String ALL_DIM = "all_dim";
	// 自定义成员前缀
	String PREFIX_CUSTOM_ITEM = "cus_item_";
	// 数据模型
	String DATA_MODEL = "data_model";
	// 值字段后缀
	String POSTFIX_VALUE = "_t";
	// 差值
	String VAR_VECTOR = "varvector";
	// 报表差值
	String REPORT_VECTOR = "reportvector";
	/**
	 * DATA_VECTOR, DATA_UNIT and DATA_ENTITY add a data variant beside the var and report keys of
	 * each group.
	 */
	String DATA_VECTOR = "datavector";

	// 单位
	String VAR_UNIT = "valunit";
	// 报表单位
	String REPORT_UNIT = "reportunit";
	String DATA_UNIT = "dataunit";
	// 差值计算
	String VAR_ENTITY = "varentity";
	// 报表差值计算
	String REPORT_ENTITY = "reportentity";
	String DATA_ENTITY = "dataentity";
	// 对比表格
	String COMPARE_TABLE = "compareTable";

	// 事件id
	enum Event {
		EVENT_CLEAR("clear"),
		EVENT_SAVE("save"),
		EVENT_CALC("calc"),
		EVENT_PUBLISH("publish"),
		EVENT_PREVIEW("preview"),
		EVENT_CLOSE_PREVIEW("closePreview"),
		EVENT_BOX_COMPARE("boxCompare"),
		EVENT_QING_CONFIG("qingConfig"),
		EVENT_VAR_CONFIG("varConfig"),
		EVENT_CHART_CONFIG("chartConfig"),
		EVENT_BIZ_CONFIG("bizConfig"),
		EVENT_TAB_CONFIG("tabConfig"),
		EVENT_TABLE2_CONFIG("table2Config"),
		EVENT_SELECT_IMG("selectimg"),
		EVENT_REPORT_CONFIG("reportConfig"),
		EVENT_DUPONT_CONFIG("dupontConfig"),
		EVENT_MAP_CONFIG("mapConfig"),
		EVENT_SET_BACKGROUND_IMG("setBackgroundImg"),
		EVENT_COMP_CONFIG("compConfig"),
		EVENT_RELATE_CONFIG("relateConfig"),
		EVENT_GET_ITEM_ID("getItemId"),
		EVENT_VIEW_COMPUTE_PROCESS("viewComputeProcess"),
		EVENT_PREDICT_DATA("predictData"),
		EVENT_SPLIT_CONFIG("splitConfig"),
		EVENT_OPEN_NOTE("openNote"),
		EVENT_TABLE_EXPAND("tableExpand");

		/**
		 * The name is set only by the constructor. getName returns the event id string, for
		 * example save for EVENT_SAVE.
		 */
		private String name ;

		public String getName() {
			return name ;
		}

		Event(String name ){
			this.name = name ;
		}
	}

	/**
	 * Each list holds one element: the Account or BudgetPeriod dimension number. Interface fields
	 * are implicitly public static final, which fixes the reference but not the list contents.
	 * Every user of these constants therefore shares one ArrayList instance.
	 */
	List<String> DEFAULT_ROW_FIELDS = Lists.newArrayList(SysDimensionEnum.Account.getNumber());
	List<String> DEFAULT_COL_FIELDS = Lists.newArrayList(SysDimensionEnum.BudgetPeriod.getNumber());

	/*************************************************************************************************
	 * common
	 ************************************************************************************************/
	static boolean isCustomItem(String controlKey) {
		// A key qualifies when it starts with cus_item_ and does not end with _id. For example,
		// cus_item_3 and cus_item_3_t return true, cus_item_3_id returns false, and null returns
		// false.
		if (controlKey == null)
			return false;
		return controlKey.startsWith(PREFIX_CUSTOM_ITEM) && !controlKey.endsWith("_id");
	}

	// 自定义成员配置字段标识
	static boolean isCustomItemConfigField(String key) {
		// This check is null-safe because isCustomItem runs first and short-circuits. cus_item_3_t
		// returns true, while cus_item_3 returns false because it lacks the _t value suffix.
		return isCustomItem(key) && key.endsWith(POSTFIX_VALUE);
	}

	/**
	 * This check and the two below it call equals on the constant, so a null panel key gives false
	 * instead of throwing. Only the exact strings hidepool, rowpool and colpool match.
	 */
	static boolean isCustomItemHideField(String panel) {
		return POOL_HIDE.equals(panel);
	}

	static boolean isCustomItemRowField(String panel) {
		return POOL_ROW.equals(panel);
	}

	static boolean isCustomItemColField(String panel) {
		return POOL_COL.equals(panel);
	}

	static boolean isUserDefineDimension(String dimNumber) {
		// Compares the member tree model returned for the dimension number with
		// epm_userdefinedmembertree. Calling equals on the literal means a null result yields
		// false.
		return "epm_userdefinedmembertree".equals(SysDimensionEnum.getMemberTreemodelByNumber(dimNumber));
	}
}
