/*
 * Defines the string keys a report screen works with: current-selection keys, control names, cache
 * names and callback identifiers. Being an interface, its fields are public, static and final even
 * where the modifiers are left off. Several values are lowercase names while others are uppercase
 * copies of their constant names, so each must be used exactly as written.
 */
package kd.epm.eb.common.constant;

public interface ReportBySchemeConstant {
    public final static String CURRENT_RPT_TYPE = "current_rpt_type";
    public final static String CURRENT_PROCESSID = "current_processid";
    public final static String CURRENT_PROCESSTYPE = "current_processtype";
    /**
     * The constant's name does not describe its value; the value is the control key "floatmenuap".
     */
    public final static String FLOATMENU_HIDESHOWPAGEDIMS = "floatmenuap";
    public final static String TOOLBAR_RPT = "toolbaraprpt";
    public final static String CURRENT_ORG = "current_org";
    public final static String CURRENT_RPT = "current_rpt";
    public final static String CURRENT_REPORT_ID = "current_report_id";
    public final static String CACHE_VARBASE = "varbaseforeb";
    /**
     * A camel case value among mostly lowercase keys; string comparison is case-sensitive, so the
     * case must be kept.
     */
    public final static String CACHE_DIMMAP = "replaceDimMap";
    public final static String TEMPLATE_MODEL  = "TemplateModel";
    public final static String BGTEMPLATE_INFO = "bgtemplate_info";
    public final static String EXAMINE_CHECK_INLIST = "examinecheck_inlist";
    public final static String EXAMINE_REPORT_INLIST = "examinereport_inlist";
    /**
     * The callback identifiers keep their exact spellings, which differ between the upload and
     * delete pairs, so a handler has to compare against these constants rather than retyped text.
     */
    public final static String  CALLBACK_UPLOAD_ATTCHEMENT = "callback_upload_attchement";
    public final static String  CALLBACK_UPLOAD_CELL_ATTCHEMENT = "callback_upload_cell_attchement";
    public final static String  CALLBACK_DELETE_ATTACHEMENT = "callback_delete_attachement";
    public final static String  CALLBACK_DELETE_CELL_ATTACHEMENT = "callback_delete_cell_attachement"; // 单个单元格使用
    public final static String CALLBACK_FLOAT_PAGEDIM = "callback_float_pagedim";
    public final static String CONTEXTMENUITEMS_DEL_CELLATTACHEMENT = "ContextMenuItems_Del_CellAttachement"; // 单个单元格使用
    public final static String CURRENCY_CONVERT = "currency_convert";
    /**
     * From here on, each value equals its constant's name in uppercase.
     */
    public static final String CURRENT_SCHEMEASSIGNID = "CURRENT_SCHEMEASSIGNID";
    public static final String BILL_PROCESSID = "BILL_PROCESSID";
    public static final String BILL_ORGID = "BILL_ORGID";
    public static final String CURRENT_VERSION = "CURRENT_VERSION";
    public static final String CURRENT_DATATYPE = "CURRENT_DATATYPE";
    public static final String CURRENT_PERIOD = "CURRENT_PERIOD";
    public static final String CURRENT_ORG_NUMBER = "CURRENT_ORG_NUMBER";
    public static final String CURRENT_VERSION_NUMBER = "CURRENT_VERSION_NUMBER";
    public static final String CURRENT_DATATYPE_NUMBER = "CURRENT_DATATYPE_NUMBER";
    public static final String CURRENT_PERIOD_NUMBER = "CURRENT_PERIOD_NUMBER";
    public static final String CURRENT_ORG_VIEW = "CURRENT_ORG_VIEW";
    /**
     * A plain lowercase key, unlike the uppercase values just above it.
     */
    public static final String SOURCE="source";
}
