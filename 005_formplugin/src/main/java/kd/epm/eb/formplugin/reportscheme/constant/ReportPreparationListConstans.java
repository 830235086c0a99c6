/*
 * Holds the string keys that the report preparation list code uses to address entities, controls,
 * toolbar items, query fields and page-cache entries, plus one cache timeout. The values must
 * match the keys defined on the forms and entities exactly, because lookups are by string
 * equality. The class holds only constants and has no behaviour.
 */
package kd.epm.eb.formplugin.reportscheme.constant;

public class ReportPreparationListConstans {

    public static final String BGM_RPTPREPARATION_ENTITY = "bgm_rptpreparation_entity";
    public static final String BILLLIST_ENTITY = "billlist_entity";

    public static final String YEAR = "year";
    public static final String VERSION = "version";
    public static final String DATATYPE = "datatype";
    public static final String SCHEME_CONDITION = "schemecondition";
    public static final String ORGTREE = "orgtree";
    public static final String TEMPLATETREE = "templatetree";
    public static final String TEMPLATECATALOGTREE = "templatecatalogtree";
    public static final String BILL_REPORTPROCESS = "bill_reportprocess";
    public static final String MODELSWITCH = "modelswitch";
    public static final String MODELLABEL = "modellabel";
    public static final String SEARCHAP = "searchap";
    /**
     * The TEM_ and T_ search keys are separate control keys from the plain search keys, so each
     * search box on the form can be told apart.
     */
    public static final String TEM_SEARCHAP = "searchap1";
    public static final String SEARCHBEFORE = "searchbefore";
    public static final String SEARCHNEXT = "searchnext";
    public static final String TEM_SEARCHBEFORE = "searchbefore1";
    public static final String TEM_SEARCHNEXT = "searchnext1";
    public static final String T_SEARCHBEFORE = "tsearchbefore";
    public static final String T_SEARCHNEXT = "tsearchnext";
    public static final String ORG_COMMIT = "orgcommit";


    public static final String DESIGNER_FLOAT = "designer_float";
    public static final String DESIGNER_SWITCHLIST = "designer_switchlist";

    /**
     * The two "not prompt confirm" keys are distinct strings, so the org-commit setting and the
     * general setting are stored separately.
     */
    public static final String ORG_COMMIT_NOT_PROMPT_CONFIRM = "orgcommit_notpromptconfirm";

    public static final String NOT_PROMPT_CONFIRM = "notpromptconfirm";


    public static final String BTN_REFRESH = "btn_refresh";
    public static final String FLOATMENUITEMAP = "floatmenuitemap";
    public static final String TOOLBARAP = "toolbarap";
    public static final String BTN_BATCHCOMMIT = "btn_batchcommit";
    public static final String BTN_BATCHOPEN = "btn_batchopen";
    public static final String ORGTAB = "orgtab";
    public static final String TEMPLATETAB = "templatetab";
    public static final String ENTERPAGEFROM = "enterPageFrom";
    public static final String CHK_ORGALLCHILD = "orgallchilden";
    /**
     * 60 * 60 * 24 * 7 = 604800, which is the number of seconds in seven days.
     */
    public static final int CHK_ORGALLCHILDCACHE_TIMEOUT = 60 * 60 * 24 * 7;

    // task list
    public static final String TEMPLATE_NAME = "template.name";
    /**
     * The dotted values are property paths through a referenced object. For example, "entity.name"
     * reads the name of the record that the entity field points to, matching the field list
     * queried for eb_reportprocess.
     */
    public static final String ENTITY_NAME = "entity.name";
    public static final String STATUS = "status";
    public static final String MODIFYDATE = "modifydate";
    public static final String MODIFIER_NAME = "modifier.name";
    public static final String SUBMITUSER_NAME = "submituser.name";
    // toolbar
    public static final String BTN_EXPORT_DATA = "btn_export_data";
    public static final String BTN_EXPORTBYORG = "btn_exportbyorg";
    public static final String BTN_BATCH_EXPORT_TEMPLATE = "btn_batch_export_template";
    public static final String BTN_EXPORT_TEMPLATE = "btn_export_template";
    public static final String BTN_IMPORT_DATA = "btn_import_data";

    public static final String LAB_TASKTRANSFER = "lab_tasktransfer";
    public static final String SCHEMEASSIGN_F7 = "schemeassign";

    /**
     * A comma-separated select list for a query, so the order and spelling must be valid field
     * names of the queried entity.
     */
    public static final String SCHEMEASSIGN_SELECT_FIELDS = "id, scheme, year, datatype, version";
}
