/*
 * Holds the identifiers used by check templates, check assignments and check records: form and
 * entity keys, control keys, separator characters and four preset lists of six dimension field
 * names each. The lists are wrapped in Collections.unmodifiableList, so contains and get work, but
 * add, remove or set throw UnsupportedOperationException.
 */
package kd.epm.eb.common.ebcommon.common;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CheckConstant {
	/** 字段 模板-比较维度  */

	public final static List<String> PRESET_COM_DIMFIELDS = Collections
			.unmodifiableList(Arrays.asList("com_dim1", "com_dim2", "com_dim3", "com_dim4", "com_dim5", "com_dim6"));
	/**
	 * Six elimination-dimension fields, numbered 1 to 6 like the other preset lists, so an index i
	 * picks matching entries across all four lists.
	 */
	public final static List<String> PRESET_ELIM_DIMFIELDS = Collections
			.unmodifiableList(Arrays.asList("elimdim1", "elimdim2", "elimdim3", "elimdim4", "elimdim5", "elimdim6"));
	/** 字段 模板-公共维度  */
	public final static List<String> PRESET_DIMFIELDS = Collections
			.unmodifiableList(Arrays.asList("dim1", "dim2", "dim3", "dim4", "dim5", "dim6"));
	/** 字段 公式维度  */
	public final static List<String> PRESET_DIMNUMBERS = Collections
			.unmodifiableList(Arrays.asList("dimNumber1", "dimNumber2", "dimNumber3", "dimNumber4", "dimNumber5", "dimNumber6"));

	/** 表单标识 模板-校验模板 */
	public final static String FORM_CHECKTMPL = "eb_checktmpl";
	/** 实体标识 模板-模板明细  */
	public final static String FORM_CHECKTMPLENTRY = "eb_checktmplentry";
	/** 表单标识 分配-校验分配  */
	public final static String FORM_CHECKTMPL_ASSIGN = "eb_checktmplassign";
	/** 实体标识 分配-校验分配明细  */
	public final static String FORM_CHECKTMPLASSIGN_ENTRY = "eb_checktmplassignentry";
	/** 表单标识 模板-校验模板(目录) */
	public final static String FORM_CHECKTMPLCATALOG = "eb_checktmplcatalog";

	/** 实体标识 结果-各实体详情  */
	public final static String FORM_CHECKRECORD_ENT = "eb_checkrecord";
	/** 实体标识 单据-校验单  */
	public final static String FORM_CHECKRECORD = "eb_checkrecord";
	/** 实体标识 单据-实体明细    */
	public final static String FORM_CHECKRECORDENTRY = "eb_checkrecordentry";
	/** 表单标识 结果-任务管理 */
	public final static String FORM_CHECKBALANCE = "eb_checkbalance";


	/**
	 * Key of the check template layout, kept apart from the form and entity keys above.
	 */
	public final static String FORM_CHECKTMPLLAYOUT = "eb_checktmpl_layout";
	/**  特殊分隔符 */
	public final static char SPLIT_KEY = '@';
	/**
	 * Second separator character, distinct from SPLIT_KEY, so the two can nest in one string
	 * without clashing.
	 */
	public final static char SPLIT_ENT = '&';
	/**
	 * Prefix of the common dimension fields: "dim" plus "3" gives "dim3", the third entry of
	 * PRESET_DIMFIELDS.
	 */
	public final static String KEY_DIM = "dim";
	/**
	 * Prefix of the elimination fields: "elimdim" plus "1" gives "elimdim1", the first entry of
	 * PRESET_ELIM_DIMFIELDS.
	 */
	public final static String KEY_ELIMDIM = "elimdim";
	/** 控件标识 公共维度-多行文本*/
	public final static String CTL_DETAILSCOPE = "detailscope";
	/** 控件标识 消除维度-多行文本*/
	public final static String CTL_ELIMDETAILSCOPE = "elimdetailscope";

}
