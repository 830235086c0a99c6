/*
 * Drives a dialog that creates or edits one column definition of an apply template and hands the
 * whole updated column list back to the parent page as JSON. The parent supplies the current
 * column list, the edited column key and flags as show parameters, and its page cache supplies the
 * panel dimension configs and the dataset id; initialize and afterCreateNewData read them to seed
 * a page-cache copy of the columns, the column tree and the form fields. Changing the type resets
 * values, switches field visibility and rebuilds the dimension mapping rows. On ok,
 * beforeDoOperation validates; formula types cancel and fetch the formula from the custom control,
 * which comes back through customEvent to handleFormu, while other types are built in
 * afterDoOperation; both paths merge the column into the cached list, return it to the parent and
 * close.
 */
package kd.epm.eb.formplugin.applytemplate;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.CalculateColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DataMapDimension;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.DimensionMemberRange;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.FixedValueColumn;
import kd.epm.eb.common.applytemplatecolumn.MeasureColumn;
import kd.epm.eb.common.applytemplatecolumn.NumberColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationValueColumn;
import kd.epm.eb.common.applytemplatecolumn.ShowOptionEnum;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.enums.MetricDatatypeEnum;
import kd.epm.eb.common.ebcommon.common.json.JSONObject;
import kd.epm.eb.common.entity.memberF7.RangeF7Param;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimRelationScope;
import kd.epm.eb.common.formula.ExpressionParseHelper;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * Registers itself as tree-node, click and before-F7 listener in registerListener; each callback
 * dispatches on the source control key or the F7 field name. The instance fields below are filled
 * from the show parameters and the parent page cache in initialize, and most other methods read
 * them.
 */
public class FormColumnSettingPlugin extends AbstractFormPlugin implements TreeNodeClickListener, ClickListener, BeforeF7SelectListener {

    /**
     * Used only by handleFormu, to record a formula parse failure before it is rethrown as a
     * KDBizException.
     */
    private final static Log log = LogFactory.getLog(FormColumnSettingPlugin.class);
    /**
     * Keys of fields on this form's data model; they are passed to getModel().getValue and
     * setValue, and to getView().setVisible when showing or hiding fields by type.
     */
    private static final String TYPE = "type";
    private static final String COLUMN_KEY = "key";
    private static final String SORT = "sort";
    private static final String TITLE = "title";
    private static final String COLUMNCATEGORY = "columncategory";
    private static final String ISMUSTINPUT = "ismustinput";
    private static final String ISPULLFROMMODEL = "ispullfrommodel";
    private static final String ISDOUBLETITLE = "isdoubletitle";
    private static final String GROUPTITLE = "grouptitle";
    private static final String BEFORESUBMITNOLOOK = "beforesubmitnolook";
    private static final String ISRELATIONDIMENSION = "isrelationdimension";
    private static final String DISPLAYOPTION = "displayoption";
    private static final String VALUE_FIELD="valuefield";
    
    /**
     * Maps each operator button key to the symbol inserted into the formula; click only treats
     * keys found here as operator buttons. It is static and refilled on every initialize, where
     * the repeated puts overwrite the same six entries.
     */
    private static final Map<String, String> operationCharacter = new HashMap<String, String>();
    /**
     * Key of the formula editor control. Every command sent to it is a JSON object whose operate
     * is addItem, rebuildFormula or getAllItem, and the reply handled in customEvent is the
     * backAllItem event carrying the formula text.
     */
    private static final String CUSTOM_CONTROL = "customcontrolap";
    /**
     * Tree of columns a formula may reference; initColumnsTree fills it and treeNodeClick turns a
     * clicked node into a formula item through dealColumnClick.
     */
    private static final String COLUMNS_TREE = "columnstree";
    //BusinessModel
    private static final String BUSSINESSMODELID = "bussinessmodelid";
    /**
     * Business model fields for the relation side and the source side; beforeF7Select gives all
     * three the same dataset-based filter, and clearRelationValues blanks the relation dimension
     * when either of these two changes.
     */
    private static final String RELATIONBUSSINESSMODELID= "relationbussinessmodelid";
    private static final String FROMBUSSINESSMODELID= "frombussinessmodelid";
    //Dim
    private static final String DIMENSIONID = "dimensionid";
    private static final String RELATIONDIMENSIONID = "relationdimensionid";
    private static final String DIMENSIONMEMBERRANGEID = "dimensionmemberrangeid";
    /**
     * Page-cache key holding the selected member ranges as serialized DimensionMemberRange
     * objects; getDimensionMemberRange reads it when a column is built, while the key
     * dimensionmemberrangeid_V holds the same selection as plain maps.
     */
    private static final String CACHE_DIMENRANGE = "CACHE_DIMENRANGE";
    /**
     * Relation type field; the value epm_multidimrelation switches visibility, F7 filtering and
     * validation to the multi-dimension relation scheme, any other value to the single dimension
     * relation.
     */
    private static final String DIMENSIONRELATIONIDTYPE = "dimensionrelationidtype" ;
    private static final String DIMENSIONRELATIONID = "dimensionrelationid";
    private static final String RELADIMENSIONRELATIONID = "reladimensionrelationid";
    //Metric
    private static final String METRICMEMBERID = "metricmemberid";
    
    //Summary
    private static final String ISSUMMARY="issummary" ;
    /**
     * Combo whose items loadEcolumns fills from number-typed Measure and NumberC columns of
     * category h; with ISSUMMARY set it names the target column, and validBizTableRepeat keeps
     * that target unique among category e columns.
     */
    private static final String HCOLUMNKEY = "hcolumnkey";
    
    /**
     * Entry field of the mapping rows; clicking it opens a single-member F7 for the row's
     * dimension, and the answer is written back in closedCallBack.
     */
    private static final String E_DIMENSIONMEMBERTEXT = "e_dimensionmembertext";
    /**
     * Column category from the columnCategory parameter. Category e forbids the Dimension type and
     * shows the summary fields, every generated key starts with it, and the title, dimension and
     * mapping checks compare only columns of the same category.
     */
    private String columnCategory="";//column category
    /**
     * True when the parent passed a non-empty columnkey; only when false does afterCreateNewData
     * apply the parent dataset as default business model.
     */
    private boolean isEdit = false;
    /**
     * Key of the column being edited, copied from the columnkey parameter in initialize; empty for
     * a new column.
     */
    private String columnKey = "";
    /**
     * Parent page-cache key of the dimension configs; RANKPANEL and ROWPANEL are the panel names
     * those configs are filtered by, the column panel and the row panel.
     */
    private static final String ALLPOINT = "allPoint";
    private static final String RANKPANEL = "panel4";
    private static final String ROWPANEL = "panel3";
    /**
     * Dimension configs parsed from the parent's allPoint cache entry; getDimIds and getDimParam
     * filter it by panel. It stays null when the parent view is absent or has no allPoint entry.
     */
    private List<TempDimConfig> parentCacheDataToDissList;//all dimensions from the parent page, same as the allPoint cache
    /**
     * Id of the dataset taken from the parent's dataSet cache entry; 0 means none, in which case
     * getBussinessModelById returns null and loadDefaultValueByType sets nothing.
     */
    private long fromParentBussinessId = 0;

    /**
     * Fields reset to null by clearValue whenever the column type changes, so values chosen for
     * the previous type do not travel into the new one.
     */
    private static final String[] fields = {ISMUSTINPUT, ISPULLFROMMODEL, ISDOUBLETITLE, GROUPTITLE, BUSSINESSMODELID,
            DIMENSIONID, DIMENSIONMEMBERRANGEID,FROMBUSSINESSMODELID,RELATIONBUSSINESSMODELID,RELATIONDIMENSIONID,RELADIMENSIONRELATIONID,DIMENSIONRELATIONID,
            METRICMEMBERID, BEFORESUBMITNOLOOK, ISRELATIONDIMENSION,ISSUMMARY,HCOLUMNKEY,VALUE_FIELD};

    /**
     * Each Show/Hide pair is applied by showhideFieldsBytype: the Show keys are made visible and
     * the Hide keys invisible for that column type.
     */
    private static final String[] dimensionShow = {TITLE,ISMUSTINPUT, ISDOUBLETITLE, GROUPTITLE, DISPLAYOPTION, BUSSINESSMODELID, DIMENSIONID, DIMENSIONMEMBERRANGEID};

    private static final String[] dimensionHide = {FROMBUSSINESSMODELID,RELATIONBUSSINESSMODELID,RELATIONDIMENSIONID,ISPULLFROMMODEL,RELADIMENSIONRELATIONID,DIMENSIONRELATIONID,
            METRICMEMBERID, BEFORESUBMITNOLOOK,DIMENSIONRELATIONIDTYPE,ISRELATIONDIMENSION,ISSUMMARY,HCOLUMNKEY, "flexpanelapcal", "flexpanelapdata",VALUE_FIELD};
    
    /**
     * Variant for a relation-dimension column whose relation type is epm_multidimrelation; unlike
     * dimRelationShow it leaves DIMENSIONRELATIONID and the member range field hidden.
     */
    private static final String[] multiDimRelationShow = {TITLE,ISMUSTINPUT, ISDOUBLETITLE, GROUPTITLE, DISPLAYOPTION, BUSSINESSMODELID, DIMENSIONID,
            RELATIONDIMENSIONID,DIMENSIONRELATIONIDTYPE};
    
    private static final String[] multiDimRelationHide = { RELATIONBUSSINESSMODELID,FROMBUSSINESSMODELID,
            RELADIMENSIONRELATIONID, METRICMEMBERID, BEFORESUBMITNOLOOK, ISPULLFROMMODEL,ISRELATIONDIMENSION,ISSUMMARY,HCOLUMNKEY,
            "flexpanelapcal", "flexpanelapdata", DIMENSIONRELATIONID,VALUE_FIELD,DIMENSIONMEMBERRANGEID};

    /**
     * Variant for a single dimension relation; it shows both RELATIONDIMENSIONID and
     * DIMENSIONRELATIONID next to the relation type.
     */
    private static final String[] dimRelationShow = {TITLE,ISMUSTINPUT, ISDOUBLETITLE, GROUPTITLE, DISPLAYOPTION, BUSSINESSMODELID, DIMENSIONID,
            RELATIONDIMENSIONID,DIMENSIONRELATIONID,DIMENSIONRELATIONIDTYPE};
    
    private static final String[] dimRelationHide = {RELATIONBUSSINESSMODELID,FROMBUSSINESSMODELID,
             RELADIMENSIONRELATIONID, METRICMEMBERID, BEFORESUBMITNOLOOK, ISPULLFROMMODEL,ISRELATIONDIMENSION,ISSUMMARY,HCOLUMNKEY,
            "flexpanelapcal", "flexpanelapdata",VALUE_FIELD,DIMENSIONMEMBERRANGEID};

    /**
     * Measure shows flexpanelapdata but not flexpanelapcal; Cal shows both panels, NumberC only
     * flexpanelapcal, and Text neither.
     */
    private static final String[] measureShow = {TITLE, ISMUSTINPUT, ISPULLFROMMODEL, ISDOUBLETITLE, GROUPTITLE, BEFORESUBMITNOLOOK,"flexpanelapdata"};

    private static final String[] measureHide = {FROMBUSSINESSMODELID, DISPLAYOPTION, BUSSINESSMODELID, DIMENSIONID,
            RELADIMENSIONRELATIONID, METRICMEMBERID,ISRELATIONDIMENSION,ISSUMMARY,HCOLUMNKEY, "flexpanelapcal",DIMENSIONMEMBERRANGEID,RELATIONBUSSINESSMODELID,RELATIONDIMENSIONID,DIMENSIONRELATIONID,DIMENSIONRELATIONIDTYPE,VALUE_FIELD};

    /**
     * Relation-value columns show the source business model, relation dimension and
     * relation-dimension relation fields; beforeF7Select gives RELATIONDIMENSIONID an empty filter
     * for this type.
     */
    private static final String[] relationValueShow = {TITLE, ISMUSTINPUT, ISDOUBLETITLE, GROUPTITLE, BEFORESUBMITNOLOOK, "flexpanelapdata",FROMBUSSINESSMODELID,RELADIMENSIONRELATIONID,RELATIONDIMENSIONID};

    private static final String[] relationValueHide = {DISPLAYOPTION, BUSSINESSMODELID, DIMENSIONID,
            METRICMEMBERID, ISPULLFROMMODEL,ISRELATIONDIMENSION,ISSUMMARY,HCOLUMNKEY,"flexpanelapcal",DIMENSIONMEMBERRANGEID,RELATIONBUSSINESSMODELID,DIMENSIONRELATIONID,DIMENSIONRELATIONIDTYPE,VALUE_FIELD};

    private static final String[] calShow = {TITLE, ISMUSTINPUT, ISDOUBLETITLE, GROUPTITLE, BEFORESUBMITNOLOOK,  "flexpanelapdata", "flexpanelapcal"};

    private static final String[] calHide = {FROMBUSSINESSMODELID,RELADIMENSIONRELATIONID,RELATIONDIMENSIONID, DISPLAYOPTION, ISPULLFROMMODEL, BUSSINESSMODELID, DIMENSIONID, METRICMEMBERID,ISRELATIONDIMENSION,ISSUMMARY,HCOLUMNKEY,DIMENSIONMEMBERRANGEID,RELATIONBUSSINESSMODELID,DIMENSIONRELATIONID,DIMENSIONRELATIONIDTYPE,VALUE_FIELD};

    private static final String[] textShow = {TITLE,ISMUSTINPUT,ISDOUBLETITLE,GROUPTITLE,BEFORESUBMITNOLOOK};

    private static final String[] textHide = {FROMBUSSINESSMODELID,"flexpanelapdata", "flexpanelapcal",RELADIMENSIONRELATIONID,ISPULLFROMMODEL,RELATIONDIMENSIONID,DISPLAYOPTION,BUSSINESSMODELID,ISSUMMARY,HCOLUMNKEY,RELATIONBUSSINESSMODELID,DIMENSIONRELATIONID,DIMENSIONRELATIONIDTYPE,VALUE_FIELD,DIMENSIONID,DIMENSIONMEMBERRANGEID,METRICMEMBERID,ISRELATIONDIMENSION};

    private static final String[] numberShow = {TITLE,ISMUSTINPUT,ISDOUBLETITLE,GROUPTITLE,BEFORESUBMITNOLOOK,"flexpanelapcal"};

    private static final String[] numberHide = {FROMBUSSINESSMODELID,"flexpanelapdata",RELADIMENSIONRELATIONID,ISPULLFROMMODEL,RELATIONDIMENSIONID,DISPLAYOPTION,BUSSINESSMODELID,ISSUMMARY,HCOLUMNKEY,RELATIONBUSSINESSMODELID,DIMENSIONRELATIONID,DIMENSIONRELATIONIDTYPE,DIMENSIONID,DIMENSIONMEMBERRANGEID,METRICMEMBERID,ISRELATIONDIMENSION,VALUE_FIELD};
    
    /**
     * Only a show list exists for fixed-value columns: showhideFieldsBytype first hides every item
     * of the fieldsetpanelap container and then shows these keys.
     */
    private static final String[] fixedValueShow = {TYPE,TITLE,ISMUSTINPUT,ISDOUBLETITLE,GROUPTITLE,VALUE_FIELD };
    /**
     * Reacts to single field edits: a type change resets the form, an ISPULLFROMMODEL toggle adds
     * or drops the row-panel mapping rows, and the relation type toggles the relation dimension
     * field; clearRelationValues then blanks fields that depend on the changed one.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        Object value = e.getChangeSet()[0].getNewValue();
        if (StringUtils.equals(TYPE, fieldKey)) {
            // clearValue runs before the visibility switch and the entry reload so both see the
            // reset model, including the default business model clearValue re-applies.
            clearValue();
            showhideFieldsBytype((String) value);
            loadEntrysByType((String) value);
        } else if (StringUtils.equals(FROMBUSSINESSMODELID, fieldKey)||StringUtils.equals(RELATIONDIMENSIONID, fieldKey)) {
            // A new source business model or relation dimension rebuilds the mapping rows;
            // loadEntrysByType does this only for Measure and Cal types and does nothing for
            // others.
            loadEntrysByType((String) getModel().getValue(TYPE));
        } else if (StringUtils.equals(ISDOUBLETITLE, fieldKey)) {
            // Toggling two-level titles drops the group title, so baseValidate asks for a fresh
            // one whenever the option is on.
            getModel().setValue(GROUPTITLE, null);
        } else if (StringUtils.equals(ISSUMMARY, fieldKey)) {
            // Toggling summary drops the chosen target column, which baseValidate then requires
            // again when summary is on.
            getModel().setValue(HCOLUMNKEY, null);
        }else if(StringUtils.equals(ISPULLFROMMODEL, fieldKey)){
            if(value instanceof Boolean){
                // When unchecked, member ids and texts of every row are cleared first and the
                // row-panel rows are deleted afterwards, leaving the column-panel rows without
                // members.
                if(!(Boolean)value){//not choose DimensionMemberId
                    clearEntryMembers();
                }
                addOrDelRowDims((Boolean)value);
            }
        }else if(StringUtils.equals(DIMENSIONRELATIONIDTYPE, fieldKey)) {
        		// Multi-dimension relations hide the single relation dimension field; any other
        		// value shows it.
        		if(StringUtils.equals("epm_multidimrelation", value.toString())) {
        			getView().setVisible(false, RELATIONDIMENSIONID);
        		}else {
        			getView().setVisible(true, RELATIONDIMENSIONID);
        		}
        }
        // Runs after every branch, so dependent fields are cleared no matter which field was
        // edited.
        clearRelationValues(fieldKey);
    }

    /**
     * Keeps the mapping entry in step with ISPULLFROMMODEL. It expects the layout that
     * loadDataMapDissEntry and setDataMapDiss create: column-panel dimensions first, row-panel
     * dimensions after them, one row each.
     */
    private void addOrDelRowDims(boolean add){
        List<Long> rowDimIds = getDimIds(ROWPANEL);

        IDataModel dataModel = this.getModel();
        
        
        if(add){
            // batchCreateNewEntryRow returns the indexes of the appended rows, each filled with
            // the row-panel dimension at the same position; with 2 column rows and row dimensions
            // [7, 8], rows 2 and 3 receive 7 and 8.
            int[] newRowIndexs = dataModel.batchCreateNewEntryRow("entryentity", rowDimIds.size());
            int seq = 0;
            for(int index : newRowIndexs){
                dataModel.setValue("e_dimensionid",rowDimIds.get(seq),index);
                seq++;
            }
        }else {
            int[] toDelIndexs = new int[rowDimIds.size()];
            // row dimensions follow the column dimensions
            List<Long> colDimIds = getDimIds(RANKPANEL);
            // Deletion is positional, starting at the column-dimension count: 2 column dimensions
            // and 3 row dimensions give indexes {2, 3, 4}. It only matches the intended rows when
            // the entry has exactly that layout.
            for(int seq =0;seq<toDelIndexs.length;seq++) {
                toDelIndexs[seq] = seq+colDimIds.size();
            }
            dataModel.deleteEntryRows("entryentity", toDelIndexs);
        }
    }


    /**
     * Reads the show parameters and the parent page cache before any data is created;
     * afterCreateNewData, the validations and the F7 filters rely on columnCategory, columnKey,
     * the dimension configs and the dataset id set here.
     */
    @Override
    public void initialize() {
        super.initialize();

        operationCharacter.put("btnadd", "+");
        operationCharacter.put("btnsubtract", "-");
        operationCharacter.put("btnmultiply", "*");
        operationCharacter.put("btndivide", "/");
        operationCharacter.put("btnleft", "(");
        operationCharacter.put("btnright", ")");

        // The category and the edited key arrive as show parameters from the parent; a null
        // category later makes the equals calls on columnCategory fail.
        this.columnCategory = (String) this.getView().getFormShowParameter().getCustomParam("columnCategory");
        this.columnKey = (String) this.getView().getFormShowParameter().getCustomParam("columnkey");

        if (this.getView().getParentView() != null) {
            // Read only when the parent view exists and carries the allPoint entry; otherwise
            // parentCacheDataToDissList remains null.
            if (this.getView().getParentView().getPageCache().get(ALLPOINT) != null) {
                this.parentCacheDataToDissList =  SerializationUtils.fromJsonStringToList(getView().getParentView().getPageCache().get(ALLPOINT), TempDimConfig.class);
            }

            if (this.getView().getParentView().getPageCache().get("dataSet") != null) {
                // The dataSet entry is a JSON map whose id becomes fromParentBussinessId; a
                // missing entry or a null map leaves it 0.
                HashMap<String, Object> map = SerializationUtils.fromJsonString(getView().getParentView().getPageCache().get("dataSet"), HashMap.class);
                if (map != null) {
                    this.fromParentBussinessId = (long) map.get("id");
                }
            }
        }

        // An empty or null columnkey marks a new column.
        if(StringUtils.isEmpty(columnKey)){
            isEdit = false;
        }else{
            isEdit = true;
        }
    }


    /**
     * Wires the columns tree, the six operator buttons, the member-range field and the entry
     * member text to the click handlers, and routes the F7 of every business model, dimension,
     * relation and metric field to beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        TreeView treeView = this.getControl(COLUMNS_TREE);
        treeView.addTreeNodeClickListener(this);

        this.addClickListeners(new String[]{DIMENSIONMEMBERRANGEID, "btnadd", "btnsubtract", "btnmultiply", "btndivide",
                "btnleft", "btnright",E_DIMENSIONMEMBERTEXT});

        //add event for bussinessModel f7
        BasedataEdit bussinessmodel = (BasedataEdit) getView().getControl(BUSSINESSMODELID);
        bussinessmodel.addBeforeF7SelectListener(this);

        //F7 for RelationBusinessModel
        BasedataEdit relationbussinessmodel = (BasedataEdit) getView().getControl(RELATIONBUSSINESSMODELID);
        relationbussinessmodel.addBeforeF7SelectListener(this);
        
        //F7 for FromBusinessModel
        BasedataEdit frombussinessmodel = (BasedataEdit) getView().getControl(FROMBUSSINESSMODELID);
        frombussinessmodel.addBeforeF7SelectListener(this);

        //addEvent for Dimension F7
        BasedataEdit dimension = (BasedataEdit) getView().getControl(DIMENSIONID);
        dimension.addBeforeF7SelectListener(this);

        //addEvent for RelaTionDimension F7
        BasedataEdit relationdimension = (BasedataEdit) getView().getControl(RELATIONDIMENSIONID);
        relationdimension.addBeforeF7SelectListener(this);

        //addEvent for DimenBuRelationDimension F7
        BasedataEdit dimenBuRelation = (BasedataEdit) getView().getControl(DIMENSIONRELATIONID);
        dimenBuRelation.addBeforeF7SelectListener(this);

        //addEvent for relation dimension relation F7
        BasedataEdit relationdimenBuRelation = (BasedataEdit) getView().getControl(RELADIMENSIONRELATIONID);
        relationdimenBuRelation.addBeforeF7SelectListener(this);
        //addEvent for metric member F7
        BasedataEdit metricmemberid = (BasedataEdit) getView().getControl(METRICMEMBERID);
        metricmemberid.addBeforeF7SelectListener(this);
    }


    /**
     * Builds the initial form in a fixed order: category, cached column list with tree and loaded
     * values, summary combo items, type list, defaults, visibility and lock. The cache write
     * inside getCacheColumnsByParentPage has to come first, because loadEcolumns and every later
     * builder read the column list from the page cache.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        this.getModel().setValue(COLUMNCATEGORY, this.columnCategory);
        this.getCacheColumnsByParentPage();
        this.loadEcolumns();//set the ecolumn Value
        this.setTypeValue();
        // Only a new column receives the parent dataset as business model; an edited one keeps the
        // value loaded from its definition.
        if (!isEdit) {
            this.loadDefaultValueByType();
        }

        // The type is read after it was loaded from the definition or set by setTypeValue, so the
        // visibility and enablement below match the final type.
        String type = (String) this.getModel().getValue(TYPE);
        if (StringUtils.equals(String.valueOf(ColumnEnum.RelationDimension.getValue()), type)) {
        		Object value = this.getModel().getValue(DIMENSIONRELATIONIDTYPE);
        		// An empty DIMENSIONRELATIONIDTYPE is handled as a single-dimension relation.
        		if(value != null && StringUtils.equals("epm_multidimrelation", value.toString())) {
        			// Multi-dimension relations show the relation scheme field in place of the
        			// relation dimension field.
        			getView().setVisible(true, DIMENSIONRELATIONID);
        			getView().setVisible(false, RELATIONDIMENSIONID);
        		}else {
        			getView().setVisible(true, RELATIONDIMENSIONID);
        		}
        }else if (StringUtils.equals(String.valueOf(ColumnEnum.Dimension.getValue()), type)) {
            //如果字段是维度，则需要相关明细表绑定相关的模型
            getView().setEnable(false,BUSSINESSMODELID);
        }else{
            // Types other than Dimension and RelationDimension re-enable the business model field;
            // RelationDimension leaves its enablement untouched here.
            getView().setEnable(true,BUSSINESSMODELID);
        }

        // Applied last so the lock flags are set after every value load above.
        this.lockPageForNoEdit();
    }


    @Override
    public Long getModelId() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        return IDUtils.toLong(customParams.get("modelId"));
    }

    /*
     * mark the page as not editable and lock the type field when requested by the caller
     */
    private void lockPageForNoEdit() {

        // Writes 1 or 0 into the cannotedit field from the canNotEdit parameter; a missing
        // parameter counts as editable.
        Object canNotEdit = this.getView().getFormShowParameter().getCustomParam("canNotEdit");

        if (canNotEdit != null && (Boolean) canNotEdit) {
            this.getModel().setValue("cannotedit", "1");
        } else {
            this.getModel().setValue("cannotedit", "0");
        }
        
        // canNotChangeType only disables the type combo; a null or false value leaves it enabled.
        Boolean canNotEditType = (Boolean)this.getView().getFormShowParameter().getCustomParam("canNotChangeType");
        if(canNotEditType != null && canNotEditType) {
        	 this.getView().setEnable(false, TYPE);
        }
    }

    /**
     * For the biz_addcol and biz_editcol entry points, replaces the type combo items with a fixed
     * list of six types; other callers keep the combo's designed items.
     */
    private void setTypeValue() {
        Object filed = this.getView().getFormShowParameter().getCustomParam("filed");
        if (filed != null && ("biz_addcol".equals(filed.toString()) || "biz_editcol".equals(filed.toString()))) {
            ComboEdit control = this.getControl(TYPE);

            // each item is "title!!type value"
            List<String> finds = Lists.newArrayList(ResManager.loadKDString("\u5ea6\u91cf\u503c!!2",  "FormColumnSettingPlugin_80", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("\u6587\u672c!!3", "FormColumnSettingPlugin_81", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("\u8ba1\u7b97\u503c!!6", "FormColumnSettingPlugin_82", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("\u6570\u503c!!7", "FormColumnSettingPlugin_83", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("\u56fa\u5b9a\u503c!!10", "FormColumnSettingPlugin_84", "epm-eb-formplugin", new Object[0]),
                    ResManager.loadKDString("\u5173\u8054\u7ef4\u5ea6!!4", "FormColumnSettingPlugin_85", "epm-eb-formplugin", new Object[0])
            );
            List<ComboItem> data = new ArrayList<ComboItem>(finds.size());
            for (String baseColumn : finds) {
                // Each string is split at its last !! into title and value: X!!10 gives value 10
                // and title X. The value must be a ColumnEnum value, because getColumn parses it
                // as an integer.
                String key = baseColumn.substring(baseColumn.lastIndexOf("!!") + 2);
                String title = baseColumn.substring(0, baseColumn.lastIndexOf("!!"));
                data.add(new ComboItem(new LocaleString(title), key));
            }
            control.setComboItems(data);

            // A new column from this entry point starts as type 3; the explicit clearValue,
            // visibility switch and entry load repeat what a user type change does in
            // propertyChanged.
            if ("biz_addcol".equals(filed.toString())) {
            	//默认 文本列
                this.getModel().setValue(TYPE, "3");
                clearValue();
                showhideFieldsBytype("3");
                loadEntrysByType("3");
            }
        }
    }

    /**
     * Dispatches on the clicked control key: operator buttons append a symbol to the formula, the
     * member range field opens a range F7, and the entry member text opens a single-member F7;
     * both F7s answer through closedCallBack under their action ids.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key == null) {
            return;
        }

        // Operator keys still fall through to the later key checks, which do not match them.
        if (operationCharacter.containsKey(key)) {
            dealToolClick(key);
        }

        if (key.equals(DIMENSIONMEMBERRANGEID)) {
            DynamicObject dissModel = (DynamicObject) this.getModel().getValue(DIMENSIONID);
            // The range F7 needs a dimension; without one the click ends with a business exception
            // and no F7 opens.
            if (dissModel == null) {
                this.updateValidateCache();
                throw new KDBizException(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7ef4\u5ea6\u3002", "FormColumnSettingPlugin_1",  "epm-eb-formplugin", new Object[0]));
            }

            String number = dissModel.getString("number");
            long dimId = dissModel.getLong("id");
            Long modelId = dissModel.getLong("model.id");
            long viewId = 0L;
            // Base filters restrict the range F7 to members of the dimension's model and of this
            // dimension; the Account dimension gets an extra dataset filter below.
            List<QFilter> qFilters = new ArrayList<QFilter>(16);
            qFilters.add(new QFilter("model", "=", modelId));
            qFilters.add(new QFilter("dimension", "=", dimId));

            CloseCallBack closeCallBack = new CloseCallBack(this, key);
            
            // 参数逻辑移交到 CustomF7utils
            RangeF7Param param = new RangeF7Param();
            // The callback action id is the field key, which closedCallBack uses to recognise the
            // range result.
            param.setCloseCallBack(closeCallBack);
            param.setqFilters(qFilters);
            // The sign names the page-cache key dimensionmemberrangeid_V, the same key
            // closedCallBack and setDimensionMemberRange write.
            param.setSign("dimensionmemberrangeid_V");		//为了缓存设置上去
            param.setEnableView(true);
            param.setIsNeedVar("isNeedVar");
            param.setSingleVariable(true);
            
            // With a dataset chosen, the F7 is bound to its business model and dataset, and that
            // business model's view entries decide the dimension view.
            Object datasetObj = this.getModel().getValue(BUSSINESSMODELID);
            if (datasetObj != null) {
                DynamicObject dataset = (DynamicObject) datasetObj;
                long businessmodelid = dataset.getDynamicObject("businessmodel").getLong("id");
                param.setBizModelId(businessmodelid);
                param.setDatasetId(dataset.getLong("id"));
                //add filter of view
                DynamicObject[] businessModelArray = BusinessDataServiceHelper.load("eb_businessmodel",
                        "view, dimension", new QFilter("id", "=", businessmodelid).toArray());
                // Scans the view entries for the one whose dimension number equals the selected
                // dimension and stops at the first match.
                for (DynamicObject businessModelObj : businessModelArray) {
                    DynamicObjectCollection viewentry = businessModelObj.getDynamicObjectCollection("viewentry");
                    for (DynamicObject dynamicObject : viewentry) {
                        String dimNumber = dynamicObject.getDynamicObject("dimension").getString("number");
                        if (!StringUtils.equals(number, dimNumber)) {
                            continue;
                        }
                        // For the Account dimension the range is additionally filtered to the
                        // chosen dataset.
                        if(StringUtils.equals(SysDimensionEnum.Account.getNumber(), dimNumber)) {
                        	QFilter filter = new QFilter("dataset", "=", dataset.getLong("id"));
                        	param.getqFilters().add(filter);
                        }
                        DynamicObject viewObj = dynamicObject.getDynamicObject("view");
                        if (viewObj != null) {
                        	if(!"Entity".equals(dimNumber) ) {
                        		// Entity维度需要视图
                        		param.setEnableView(false);
                        	}
                            // A configured view supplies viewId; for every dimension except
                            // Entity, view switching in the F7 is turned off as well.
                            viewId = viewObj.getLong("id");
                        } 
                        break;
                    }
                }
            }
            // viewId stays 0 when no dataset is chosen or no view entry matched the dimension.
            CustomF7utils.openCustomF7Range(modelId, number, Long.valueOf(viewId), this.getView(), param);
        }

        if (key.equals(E_DIMENSIONMEMBERTEXT)) {
            // Opens a single-member F7 for the current mapping row's dimension; closedCallBack
            // reads the current row index again to know where to write the chosen member.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");

            DynamicObject dimenModel = (DynamicObject) this.getModel().getValue("e_dimensionid");
            if (dimenModel != null) {
                DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", rowIndex);
                String number = dimenModel.getString("number");

                //get businessModel from the Parent pageCache
                DynamicObject fromParentBussinessModel = this.getBussinessModelById();
                // The parent dataset is required because it supplies the model and business model
                // ids for the F7.
                if(fromParentBussinessModel==null){
                    this.updateValidateCache();
                    throw new KDBizException(getErrorInfoBussinessModelIsNotEmpty());
                }
                Long businessManageRangeId = fromParentBussinessModel.getLong("businessmodel.id");

                CloseCallBack closeCallBack = new CloseCallBack(this, "datatoDiss");
                Long modelId = fromParentBussinessModel.getLong("model.id");
                Long bussnessModel = businessManageRangeId;// 业务模型
                MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, number),
                        ListSelectedRow.class.getName());
                // A business model id of 0 binds neither business model nor dataset; otherwise the
                // F7 is bound to the business model, and for Account also to the parent dataset.
                if(bussnessModel!=0L){
                    f7Param.setBusModelId(bussnessModel);
                    if(number.equals("Account")){
                        Long dataSet = this.fromParentBussinessId;
                        if (IDUtils.isNotNull(dataSet)) {
                            f7Param.setDatasetId(dataSet);
                        }
                    }
                }

                Object memberId = entry.get("e_dimensionmemberid");
                if (memberId instanceof Long) { // 存在引用被删除则不显示
                    f7Param.setSelectId(IDUtils.toLong(memberId));
                }
                // Variables are offered too, with variable type 1; change2DataDimMap later flags
                // such a pick as a variable from its member number.
                f7Param.setShowVariable(true);
                f7Param.setVariableType(1);
                NewF7Utils.openF7(this.getView(), f7Param, closeCallBack);
            }
        }

    }

    /**
     * Receives the results of the two F7s opened in click. Closing without a selection returns
     * null data, which changes nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        if(closedCallBackEvent.getReturnData()==null) return;

        if (actionId.equals(DIMENSIONMEMBERRANGEID)) {
            StringBuilder sb = new StringBuilder();
            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
            List<DimensionMemberRange> dimensionMemberRanges = new ArrayList<>();
            DynamicObjectCollection rows = (DynamicObjectCollection) closedCallBackEvent.getReturnData();
            if (rows != null) {
                // Dimension number used to flag each returned member as a variable.
                String dimNum = (String) getValue(DIMENSIONID, "number");
                for (int i = 0; i < rows.size(); i++) {
                    Map<String, String> map = new HashMap<String, String>(16);
                    DimensionMemberRange model = new DimensionMemberRange();
                    // Each returned row is stored twice: as a map for the dimensionmemberrangeid_V
                    // key and as a DimensionMemberRange for CACHE_DIMENRANGE, which
                    // getDimensionMemberRange later hands to the column builders.
                    map.put("id", rows.get(i).getString("memberid"));
                    model.setId(rows.get(i).getString("memberid"));
                    map.put("scope", rows.get(i).getString("scope"));
                    model.setScope(rows.get(i).getString("scope"));
                    map.put("number", rows.get(i).getString("number"));
                    model.setNumber(rows.get(i).getString("number"));
                    map.put("name", rows.get(i).getString("name"));
                    model.setName(rows.get(i).getString("name"));
                    map.put("pid", rows.get(i).getString("pid"));
                    model.setPid(rows.get(i).getString("pid"));

                    model.setVar(TemplateVarCommonUtil.checkIsVar(model.getNumber(), dimNum));
                    map.put("isVar", String.valueOf(model.isVar()));
                    
                    // Appends this member's display text; see buildMultiSelectF7ReturnValue for
                    // the format.
                    this.buildMultiSelectF7ReturnValue(sb, rows.get(i).getString("name"), rows.get(i).getInt("scope"));
                    
                    dimensionMemberRanges.add(model);
                    list.add(map);
                }
                // The field only gets the joined display text; the real selection is kept in the
                // two cache entries written next.
                this.getModel().setValue(DIMENSIONMEMBERRANGEID, getMultiSelectF7ReturnValue(sb));
                // before validate, value must be set to PageCache
                this.getPageCache().put("dimensionmemberrangeid_V", SerializationUtils.toJsonString(list));
                this.getPageCache().put(CACHE_DIMENRANGE, SerializationUtils.toJsonString(dimensionMemberRanges));
            }
        }

        // Result of the member F7 opened from the entry text field; only the first selected row is
        // used.
        if (actionId.equals("datatoDiss")) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (rows == null || rows.isEmpty()) {
                return;
            }

            ListSelectedRow selectedRow = rows.get(0);
            int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");

            Object membId = selectedRow.getPrimaryKeyValue();
            String membName = selectedRow.getName();
            String membNum = selectedRow.getNumber();

            // Id, name and number go into the current entry row; getDataMapDiss later reads the id
            // and number from it.
            this.getModel().setValue("e_dimensionmemberid", membId, rowIndex);
            this.getModel().setValue("e_dimensionmembertext", membName, rowIndex);
            this.getModel().setValue("e_dimensionmembernum", membNum, rowIndex);
        }

    }
    
    /**
     * Appends one member to the range text: scope ONLY gives the name followed by a comma, any
     * other scope adds a localized connector and the RangeEnum name before the comma.
     */
    private void buildMultiSelectF7ReturnValue(StringBuilder sb, String name, int val) {
        if (RangeEnum.getRangeByVal(val) == RangeEnum.ONLY) {
            sb.append(name).append(',');
        } else {
            sb.append(name).append(ResManager.loadKDString("\u7684", "FormColumnSettingPlugin_3",  "epm-eb-formplugin", new Object[0]))
              .append(RangeEnum.getRangeByVal(val).getName()).append(',');
        }
    }

    /**
     * Drops the trailing comma: A,B, becomes A,B; a builder without a comma gives an empty string.
     */
    private String getMultiSelectF7ReturnValue(StringBuilder sb) {
        return sb.indexOf(",") > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    //after the type is select,validate the property before click ok
    private void baseValidate() {
        // Checks shared by every type and run first on ok: title present, group title when
        // two-level titles are on, target column when summary is on, no Dimension type in category
        // e, and a title unique within the category.
        String title = (String) this.getModel().getValue(TITLE);
        boolean isdoubleTitle = (boolean) this.getModel().getValue(ISDOUBLETITLE);
        String groupTitle = (String) this.getModel().getValue(GROUPTITLE);
        boolean issummary = (boolean) this.getModel().getValue(ISSUMMARY);
        String hck = (String) this.getModel().getValue(HCOLUMNKEY);

        if (StringUtils.isEmpty(title)) {
            this.updateValidateCache();
            throw new KDBizException(ResManager.loadKDString("\u5217\u6807\u9898\u4e0d\u80fd\u4e3a\u7a7a\u3002",  "FormColumnSettingPlugin_4", "epm-eb-formplugin", new Object[0]));
        }

        if (isdoubleTitle) {
            if (StringUtils.isEmpty(groupTitle)) {
                this.updateValidateCache();
                throw new KDBizException(ResManager.loadKDString("\u4e24\u5c42\u5217\u6807\u9898\u6253\u5f00\u7684\u65f6\u5019\uff0c\u6807\u9898\u5206\u7ec4\u4e0d\u80fd\u4e3a\u7a7a\u3002",  "FormColumnSettingPlugin_5", "epm-eb-formplugin", new Object[0]));
            }
        }
        
        if(issummary) {
        	 if (StringUtils.isEmpty(hck)) {
                 this.updateValidateCache();
                 throw new KDBizException(ResManager.loadKDString("\u6c47\u603b\u5230\u9884\u7b97\u4fe1\u606f\u6253\u5f00\u7684\u65f6\u5019\uff0c\u9700\u8981\u9009\u62e9\u5bf9\u5e94\u9884\u7b97\u4fe1\u606f\u5217\u3002",  "FormColumnSettingPlugin_6", "epm-eb-formplugin", new Object[0]));
             }
        }

        String type = (String) this.getModel().getValue(TYPE);

        //business plan columns (category e) may not use the Dimension type
        List<String> disTypes = new ArrayList<String>();
        disTypes.add(String.valueOf(ColumnEnum.Dimension.getValue()));
        // Only the Dimension type is in the list, so category e still accepts RelationDimension at
        // this point.
        if (columnCategory.equals("e") && disTypes.contains(type)) {
            this.updateValidateCache();
            throw new KDBizException(ResManager.loadKDString("\u4e1a\u52a1\u8ba1\u5212\u8868\u5355\u4e0d\u5141\u8bb8\u65b0\u589e\u7c7b\u578b\u4e3a\uff1a\u7ef4\u5ea6\u5217\uff0c\u5173\u8054\u7ef4\u5ea6\u5217\uff0c\u8bf7\u9009\u62e9\u5176\u4ed6\u7c7b\u578b\u3002",  "FormColumnSettingPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
        
        //validate repeat of title
        this.validateTitleIsRepeat();
    }

    /**
     * Wraps IDataModel.updateCache; every validation in this class calls it right before throwing
     * a KDBizException.
     */
    private void updateValidateCache() {
        getModel().updateCache();
    }
    /**
     * 标题重复 校验
     */
    private void validateTitleIsRepeat() {
        // Compares the title with every cached column of the same category except the one carrying
        // the current key. For a new column the key field was never set, so all columns of the
        // category are compared.
        ColumnList columnList = this.getCacheColumns();
        List<BaseColumn> columns = (List<BaseColumn>) columnList.getColumns();

        String key = (String) this.getModel().getValue(COLUMN_KEY);
        String title = (String) this.getModel().getValue(TITLE);

        List<BaseColumn> finds = columns.stream().filter(s -> s.getCategory().equals(columnCategory)).collect(Collectors.toList());
        if (finds != null && !finds.isEmpty()) {
            for (BaseColumn model : finds) {
                if (!model.getKey().equals(key)) {
                    if (model.getTitle().equals(title)) {
                        getModel().updateCache();
                        throw new KDBizException(ResManager.loadKDString( "\u5217\u6807\u9898\u4e0d\u5141\u8bb8\u91cd\u590d",  "FormColumnSettingPlugin_17", "epm-eb-formplugin", new Object[0]));
                    }
                }
            }
        }
    }
    /**
     * 多维一般维度 维度校验
     */
    private void ValidateDimensionIsRepeat() {
        // Fails when another Dimension or RelationDimension column of the same category already
        // uses the selected dimension id; with no dimension selected nothing is checked. Example:
        // a dimension column on id 42 blocks a new column whose dimension is 42.
        ColumnList columnList = this.getCacheColumns();
        List<BaseColumn> columns = (List<BaseColumn>) columnList.getColumns();
        
        String key = (String) this.getModel().getValue(COLUMN_KEY);
        DynamicObject dimensionModel = (DynamicObject) this.getModel().getValue(DIMENSIONID);
        
        if (dimensionModel != null) {
            Long id = dimensionModel.getLong("id");

            // Both column types are gathered because either can hold a dimension, and a dimension
            // may appear in only one of them per category.
            List<BaseColumn> finds = columns.stream().filter(s -> (s.getType() == ColumnEnum.Dimension||s.getType() == ColumnEnum.RelationDimension) && s.getCategory().equals(columnCategory)).collect(Collectors.toList());
            if (finds != null && !finds.isEmpty()) {
                for (BaseColumn model : finds) {
                    if (!model.getKey().equals(key)) {
                    	long dimensionId;
                    	if(model.getType() == ColumnEnum.Dimension)
                    	{
                    		DimensionColumn column = (DimensionColumn) model;
                    		dimensionId = column.getDimensionId();
                    	}
                    	else {
                    		RelationDimensionColumn column = (RelationDimensionColumn) model;
                    		dimensionId = column.getDimensionId();
                    	}
                    	if(dimensionId == id){
                            this.updateValidateCache();
                            throw new KDBizException(ResManager.loadKDString( "\u7ef4\u5ea6\u4e0d\u5141\u8bb8\u91cd\u590d",  "FormColumnSettingPlugin_18", "epm-eb-formplugin", new Object[0]));
                        }
                    }
                }
            }
        }
    }
    /**
     * 多维关联维度维度校验
     */
    private void ValidateRelationDimensionIsRepeat() {
        // Same rule as ValidateDimensionIsRepeat, called from validateRelationDimension for
        // relation-dimension columns.
        ColumnList columnList = this.getCacheColumns();
        List<BaseColumn> columns = (List<BaseColumn>) columnList.getColumns();
        
        String key = (String) this.getModel().getValue(COLUMN_KEY);
        DynamicObject dimensionModel = (DynamicObject) this.getModel().getValue(DIMENSIONID);
        
        if (dimensionModel != null) {
            Long id = dimensionModel.getLong("id");

            List<BaseColumn> finds = columns.stream().filter(s -> (s.getType() == ColumnEnum.Dimension||s.getType() == ColumnEnum.RelationDimension) && s.getCategory().equals(columnCategory)).collect(Collectors.toList());
            if (finds != null && !finds.isEmpty()) {
                for (BaseColumn model : finds) {
                    if (!model.getKey().equals(key)) {
                    	long dimensionId;
                    	if(model.getType() == ColumnEnum.Dimension)
                    	{
                    		DimensionColumn column = (DimensionColumn) model;
                    		dimensionId = column.getDimensionId();
                    	}
                    	else {
                    		RelationDimensionColumn column = (RelationDimensionColumn) model;
                    		dimensionId = column.getDimensionId();
                    	}
                    	if(dimensionId == id){
                            this.updateValidateCache();
                            throw new KDBizException(ResManager.loadKDString( "\u7ef4\u5ea6\u4e0d\u5141\u8bb8\u91cd\u590d",  "FormColumnSettingPlugin_18", "epm-eb-formplugin", new Object[0]));
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Second half of ok for non-formula types: beforeDoOperation has already run the shared
     * checks, and Cal and NumberC never get here because their operation was cancelled. Each
     * branch adds its type-specific checks, builds the column, merges it into the cached list and
     * returns the whole list as JSON to the parent.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String key = afterDoOperationEventArgs.getOperateKey();

        if (key.equals("ok")) {
            String type = (String) this.getModel().getValue(TYPE);
            BaseColumn baseColumn = new BaseColumn();
            // Dimension columns need a business model, a dimension, a non-empty range text and a
            // dimension not used by another dimension column of the category.
            if (StringUtils.equals(type, getColumnType(ColumnEnum.Dimension))) {
                Object bussModel = this.getModel().getValue(BUSSINESSMODELID);
                Object dimenModel = this.getModel().getValue(DIMENSIONID);
                String drangeModeltext = (String)this.getModel().getValue(DIMENSIONMEMBERRANGEID);
                if(bussModel==null){
                    this.updateValidateCache();
                    throw new KDBizException(getErrorInfoBussinessModelIsNotEmpty());
                }
                if(dimenModel==null){
                    this.updateValidateCache();
                    throw new KDBizException(getErrorInfoDimensionIsNotEmpty());
                }
                if(StringUtils.isEmpty(drangeModeltext)) {
                    this.updateValidateCache();
                    throw new KDBizException(getErrorInfoDimensionRemberRangeIsNotEmpty());
                }
                this.ValidateDimensionIsRepeat();
                baseColumn = getDimensionColumn();
            } else if (StringUtils.equals(type, getColumnType(ColumnEnum.RelationDimension))) {
            	this.validateRelationDimension();
                baseColumn = getRelationDimensionColumn();
            } else if (StringUtils.equals(type, getColumnType(ColumnEnum.Measure))) {
                // Measure columns must have members on all column-panel rows and a dimension
                // combination not used by another column.
                this.validateToDataMapDimension();
                baseColumn = getMeasureColumn();
            } else if (StringUtils.equals(type, getColumnType(ColumnEnum.Text))) {
            	this.validateTextRelationDimension();
                baseColumn = getTextColumn();
            }else if (StringUtils.equals(type, getColumnType(ColumnEnum.FixedValue))) {
            	
                baseColumn = getFixedValueColumn();
            }
            // getReturnColumns writes the merged list back to the page cache before it is
            // serialized for the parent.
            ColumnList columnList = getReturnColumns(baseColumn);
            this.getView().returnDataToParent(SerializationUtils.toJsonString(columnList));
            this.getView().close();
        }
    }

    /**
     * Replaces the cached column with the same key or appends it. Keys [a, b, c] with column b
     * replace index 1; column d runs the index to 3, equal to the size, and is appended.
     */
    private ColumnList getReturnColumns(BaseColumn baseColumn) {
        ColumnList columnList = this.getCacheColumns();
        List<BaseColumn> columns = (List<BaseColumn>) columnList.getColumns();

        int index = 0; //new Column
        for (BaseColumn column : columns) {
            if (column.getKey().equals(baseColumn.getKey())) {
                break;
            }
            index++;
        }

        if (index == columns.size()) { //is new
            columns.add(baseColumn);
        } else {
            columns.set(index, baseColumn);
        }
        setCacheColumns(columnList);
        return columnList;
    }

    /**
     * Removes the first cached column with the given key and writes the list back; a null or
     * unknown key leaves the list as it was.
     */
    private void deleteColumn(String key) {
        ColumnList columnList = this.getCacheColumns();
        List<BaseColumn> columns = (List<BaseColumn>) columnList.getColumns();

        for (BaseColumn model : columns) {
            if (model.getKey().equals(key)) {
                // Stopping right after remove keeps the for-each iterator from advancing over a
                // modified list, which can throw ConcurrentModificationException.
                columns.remove(model);
                break;
            }
        }
        setCacheColumns(columnList);
    }


    /**
     * First half of ok. After the shared checks, Cal and NumberC cancel the operation and ask the
     * formula control for its content; the formula returns in customEvent and handleFormu builds,
     * returns and closes. FixedValue needs a value field, and every type then runs the summary
     * target check.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();

        // here new values be obtained, later validate before binding to cache
        if (key.equals("ok")) {
            String type = (String) this.getModel().getValue(TYPE);

            this.baseValidate();

            if (StringUtils.equals(type, getColumnType(ColumnEnum.Cal)) || StringUtils.equals(type, getColumnType(ColumnEnum.NumberC))) {
                if (StringUtils.equals(type, getColumnType(ColumnEnum.Cal))) {
                    // Only Cal columns carry dimension mappings; NumberC columns are built without
                    // them.
                    this.validateToDataMapDimension();
                }

                CustomControl customControl = (CustomControl) this.getControl(CUSTOM_CONTROL);
                JSONObject data = new JSONObject();
                data.put("timeSign", TimeServiceHelper.getTimeStamp());
                data.put("operate", "getAllItem");
                customControl.setData(data);

                // Cancelling keeps afterDoOperation from running for formula types, since their
                // column can only be built once the formula arrives.
                args.setCancel(true);
            } else if (StringUtils.equals(type, getColumnType(ColumnEnum.FixedValue))) {
            	String valuefield = (String)this.getModel().getValue(VALUE_FIELD);
            	// A null or empty value field is rejected for fixed-value columns.
            	if(valuefield==null || valuefield.length() == 0) {
            		 this.updateValidateCache();
                     throw new KDBizException(ResManager.loadKDString("\u53d6\u503c\u5b57\u6bb5\u4e0d\u80fd\u4e3a\u7a7a\u3002", "FormColumnSettingPlugin_22",
                                                                   "epm-eb-formplugin", new Object[0]));
            	}
            }
            //the selected hcolumnkey must not be referenced by another business plan column
            this.validBizTableRepeat();
        }
    }
    //column for bizList
    private void validBizTableRepeat(){
    	// Rejects a summary target already used by another category e column. Example: if Cal
    	// column e_1 targets h_9 and the current column also picks h_9, the check fails; the
    	// current key is skipped, so saving e_1 again passes. Without summary nothing is checked.
    	boolean issummary = (boolean)this.getModel().getValue(ISSUMMARY);
    	if(!issummary) return;
        //get allExist biz hcolumnkey
        ColumnList columnList = this.getCacheColumns();
        List<BaseColumn> columns = (List<BaseColumn>) columnList.getColumns();
        // Only NumberC, Cal and Measure columns of category e contribute targets; other types are
        // ignored below.
        List<BaseColumn> filterList = columns.stream().filter(e->"e".equals(e.getCategory())).collect(Collectors.toList());
        Object value = this.getModel().getValue(COLUMN_KEY);
        String currentKey = null;
        if(value != null) {
        	currentKey = value.toString();
        }
        
        Set<String>hckSet = new HashSet<String>(16);
        for(BaseColumn c:filterList) {
        	if(c.getKey().equals(currentKey)) {
        		continue;
        	}
        	if(c.getType() == ColumnEnum.NumberC) {
        		hckSet.add(((NumberColumn)c).getHcolumnkey());
        	}else if(c.getType() == ColumnEnum.Cal) {
        		hckSet.add(((CalculateColumn)c).getHcolumnkey());
        	}else if(c.getType() == ColumnEnum.Measure) {
        		hckSet.add(((MeasureColumn)c).getHcolumnkey());
        	}
        }
        String hck = (String) this.getModel().getValue(HCOLUMNKEY);
        if(hckSet.contains(hck)) {
        	this.updateValidateCache();
            throw new KDBizException(ResManager.loadKDString("\u6240\u9009\u9884\u7b97\u4fe1\u606f\u5217\u5df2\u88ab\u5f15\u7528\u3002", "FormColumnSettingPlugin_23",
                    "epm-eb-formplugin", new Object[0]));
            
        }
    }

    /**
     * node click
     * @param evt  event include nodeId
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Only clicks on the columns tree are handled; node ids are column keys.
        String nodeKey = (String) evt.getNodeId();

        TreeView treeView = (TreeView) evt.getSource();
        String treeKey = treeView.getKey();
        if (treeKey.equals(COLUMNS_TREE)) {
            dealColumnClick(nodeKey);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String actionName = e.getEventName();
        String params = e.getEventArgs();
        switch (actionName) {
            case "backAllItem": {
                handleFormu(params);
            }
            break;
            default:
                break;
        }
    }

    /**
     * @Description validate the formula returned by the customControl and return the column to the parent
     * @return void
     */
    private void handleFormu(String newFormulaStr) {
        // Converts the control's braces back to the stored bracket form and drops newlines:
        // {a||b}+1 becomes [a||b]+1. setFormula performs the reverse mapping when a column is
        // loaded.
        newFormulaStr = newFormulaStr.replaceAll("\n", "").replaceAll("\\{", "[").replaceAll("\\}", "]");

        if(StringUtils.isNotEmpty(newFormulaStr)){
            try {
                // A non-empty formula must parse; an empty one skips the check and is stored as
                // is.
                ExpressionParseHelper.parse(newFormulaStr);
            }catch (Exception ex){
                log.error(ex);
                this.updateValidateCache();
                // The parser's message text is passed to the resource lookup as the default text
                // of the thrown exception.
                throw new KDBizException(ResManager.loadKDString(ex.getMessage(), "FormColumnSettingPlugin_0",
                        "epm-eb-formplugin", new Object[0]));
            }
        }

        String type = (String) getModel().getValue(TYPE);

        BaseColumn baseColumn = new BaseColumn();
        // Only Cal and NumberC reach this point, so one of the two builders always runs.
        if (StringUtils.equals(type, getColumnType(ColumnEnum.Cal))) {
            baseColumn = getCalculateColumn(newFormulaStr);
        } else if (StringUtils.equals(type, getColumnType(ColumnEnum.NumberC))) {
            baseColumn = getNumberColumn(newFormulaStr);
        }

        // Same tail as afterDoOperation: merge, return the list to the parent and close.
        ColumnList columnList = getReturnColumns(baseColumn);
        this.getView().returnDataToParent(SerializationUtils.toJsonString(columnList));

        this.getView().close();
    }

    /**
     * add tool item to customControl based on the nodeKeyId
     * nodeKeyId:[btnadd:add,btnsubtract:sub,btnmultiply:multi,btndivide:divide,btnleft:left,btnright:right]
     * @param nodeKey nodeKeyId
     */
    private void dealToolClick(String nodeKey) {
        // Sends one operator as an addItem command; btnadd, for example, sends the data {text||+}.
        CustomControl customControl = (CustomControl) this.getControl(CUSTOM_CONTROL);
        JSONObject data = new JSONObject();

        String caltext = operationCharacter.get(nodeKey);
        data.put("operate", "addItem");
        data.put("data", "{" + "text" + "||" + caltext + "}");
        data.put("timeSign", TimeServiceHelper.getTimeStamp());
        customControl.setData(data);
    }

    /**
     * effect：add column element to customControl from columsTree
     * param：BaseColumn based on the cache
     * param：nodeKey from treeviw
     */
    private void dealColumnClick(String nodeKey) {
        // Sends the clicked column as an addItem command whose data is the key, with its key_
        // prefix rewritten, and the title joined by ||; an unknown node key sends nothing.
        List<BaseColumn> columns = (List<BaseColumn>) this.getCacheColumns().getColumns();
        List<BaseColumn> finds = columns.stream().filter(s -> s.getKey().equals(nodeKey)).collect(Collectors.toList());
        if (finds != null && !finds.isEmpty()) {

            CustomControl customControl = (CustomControl) this.getControl(CUSTOM_CONTROL);
            JSONObject data = new JSONObject();

            String key = finds.get(0).getKey().replace("key_", "formult`");
            String title = finds.get(0).getTitle();

            data.put("operate", "addItem");
            data.put("data", "{ " + key + "||" + title + "}");
            data.put("timeSign", TimeServiceHelper.getTimeStamp());
            customControl.setData(data);
        }
    }

    /**
     * effect：add data to TreeView
     * param：List<BaseColumn> dataList
     * param：columnkey
     */
    private void initColumnsTree(List<BaseColumn> columns, String key) {
        // Lists only Cal, Measure, RelationValue, NumberC and FixedValue columns of the current
        // category, as flat nodes with no parent. The edited column is left out, so a formula
        // cannot reference its own column.
        TreeView toolTree = this.getControl(COLUMNS_TREE);

        List<ColumnEnum> columnEnums = new ArrayList<ColumnEnum>();
        columnEnums.add(ColumnEnum.Cal);
        columnEnums.add(ColumnEnum.Measure);
        columnEnums.add(ColumnEnum.RelationValue);
        columnEnums.add(ColumnEnum.NumberC);//数值也可以作为计算值使用
        columnEnums.add(ColumnEnum.FixedValue);

        List<BaseColumn> finds = columns.stream().filter(s -> columnEnums.contains(s.getType()) && s.getCategory().equals(this.columnCategory)).collect(Collectors.toList());

        List<TreeNode> trees = new ArrayList<TreeNode>(finds.size());

        for (BaseColumn model : finds) {

            // 如果正在编辑 不能选择自己
            if (StringUtils.isNotEmpty(key) && key.equals(model.getKey())) {
                continue;
            }

            TreeNode node = new TreeNode(null, model.getKey(), model.getTitle());
            trees.add(node);
        }
        toolTree.addNodes(trees);
    }

    /**
     * Resets the form for a new type: nulls every field in fields, empties both range cache keys,
     * deletes all mapping rows, clears the formula control and re-applies the default business
     * model.
     */
    private void clearValue() {
        for (String field : fields) {
            this.getModel().setValue(field, null);
        }

        this.clearCacheDimenRange();
        this.clearEntrys();
        this.clearformula();
        this.loadDefaultValueByType();
        String type = (String) this.getModel().getValue(TYPE);
        // Dimension columns take the business model fixed to its default; other types may pick
        // one.
        if (StringUtils.equals(String.valueOf(ColumnEnum.Dimension.getValue()), type)) {
            //如果字段是维度，则需要相关明细表绑定相关的模型
            getView().setEnable(false,BUSSINESSMODELID);
        }else{
            getView().setEnable(true,BUSSINESSMODELID);
        }
    }

    private void clearEntrys() {
        this.getModel().deleteEntryData("entryentity");
    }

    private void clearEntryMembers() {
        // Clears member id and text on every row but keeps the dimension and the member number.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        if(dynamicObjects!=null){
            int i=0;
            for(i=0;i<dynamicObjects.size();i++)  {
                this.getModel().setValue("e_dimensionmemberid",null,i);
                this.getModel().setValue("e_dimensionmembertext",null,i);
            }
        }
    }


    private void clearformula() {
        // Sends rebuildFormula with empty data, which leaves the formula control empty.
        CustomControl customControl = (CustomControl) this.getControl(CUSTOM_CONTROL);
        JSONObject data = new JSONObject();
        data.put("operate", "rebuildFormula");
        data.put("data", "");
        data.put("timeSign", TimeServiceHelper.getTimeStamp());
        customControl.setData(data);
    }

    /**
     * Seeds the page cache from the columnList parameter, or with an empty list when it is
     * missing, then builds the tree and loads the edited column. The cache write must precede
     * loadDataByKey, because getBaseColumnByKey reads the column from the cache.
     */
    private void getCacheColumnsByParentPage() {
        ColumnList cList = null;
        String cacheStr = (String) this.getView().getFormShowParameter().getCustomParam("columnList");
        if (!StringUtils.isEmpty(cacheStr)) {
            cList = SerializationUtils.fromJsonString(cacheStr, ColumnList.class);
        }
        String key = (String) this.getView().getFormShowParameter().getCustomParam("columnkey");

        if (cList == null) {
            cList = new ColumnList();
        }
        List<BaseColumn> columns = (List<BaseColumn>) cList.getColumns();
        setCacheColumns(cList);
        this.initColumnsTree(columns, key);
        this.loadDataByKey(key);
    }

    private void setCacheColumns(ColumnList columns) {
        // The page-cache copy is the working list: builders, validators and getReturnColumns all
        // read and write it under this key.
        this.getPageCache().put("templatecolumns_cache", SerializationUtils.toJsonString(columns));
    }

    private ColumnList getCacheColumns() {
        // Deserializes a fresh list on each call, so changes to the returned objects reach the
        // cache only through setCacheColumns; a missing entry gives an empty list.
        ColumnList columns = new ColumnList();
        String cacheStr = this.getPageCache().get("templatecolumns_cache");
        if (cacheStr != null) {
            columns = SerializationUtils.fromJsonString(cacheStr, ColumnList.class);
        }
        return columns;
    }

    /**
     * First cached column with the key, or null when none matches or the list is empty.
     */
    private BaseColumn getBaseColumnByKey(String key) {
        ColumnList columnList = this.getCacheColumns();
        if (columnList != null && columnList.getColumns() != null && !columnList.getColumns().isEmpty()) {
            List<BaseColumn> finds = columnList.getColumns().stream().filter(s -> s.getKey().equals(key)).collect(Collectors.toList());
            if (finds != null && !finds.isEmpty()) {
                return finds.get(0);
            }
        }
        return null;
    }

    /**
     * An empty key starts a new column as type Dimension; otherwise the cached column's fields are
     * copied into the form by the setter for its type. RelationValue has no setter here, so such a
     * column only gets its visibility.
     */
    private void loadDataByKey(String key) {
        if (StringUtils.isEmpty(key)) {
            this.getModel().setValue(TYPE, ColumnEnum.Dimension.getValue());
            showhideFieldsBytype(getColumnType(ColumnEnum.Dimension));
        } else {
            BaseColumn baseColumn = getBaseColumnByKey(key);
            if (baseColumn != null) {
                ColumnEnum cEnum = baseColumn.getType();
                showhideFieldsBytype(getColumnType(cEnum));

                if (cEnum == ColumnEnum.Text) {
                    setTextColumn((TextColumn) baseColumn);
                } else if (cEnum == ColumnEnum.Dimension) {
                    this.setDimensionColumn((DimensionColumn) baseColumn);
                } else if (cEnum == ColumnEnum.Cal) {
                    this.setCalculateColumn((CalculateColumn) baseColumn);
                } else if (cEnum == ColumnEnum.RelationDimension) {
                    this.setRelationDimensionColumn((RelationDimensionColumn) baseColumn);
                } else if (cEnum == ColumnEnum.NumberC) {
                    this.setNumberColumn((NumberColumn) baseColumn);
                } else if (cEnum == ColumnEnum.Measure) {
                    this.setMeasureColumn((MeasureColumn) baseColumn);
                }else if (cEnum == ColumnEnum.FixedValue) {
                    this.setFixedValueColumn((FixedValueColumn) baseColumn);
                } 
            }
        }
    }

    /**
     * Next sort number: one above the largest cached sort, for example sorts 1, 3 and 2 give 4; an
     * empty list gives 1.
     */
    private int getNextSort() {
        ColumnList columnList = this.getCacheColumns();
        if (columnList != null && columnList.getColumns() != null && !columnList.getColumns().isEmpty()) {
            List<BaseColumn> columns = (List<BaseColumn>) columnList.getColumns();

            List<Integer> sorts = columns.stream().map(s -> s.getSort()).collect(Collectors.toList());
            return Collections.max(sorts) + 1;
        }
        return 1;
    }

    /**
     * Copies a text column into the form, including its dimension, member ranges and metric, and
     * refills the range caches from its ranges.
     */
    private void setTextColumn(TextColumn model) {
        this.getModel().setValue(COLUMN_KEY, model.getKey());
        this.getModel().setValue(SORT, model.getSort());
        this.getModel().setValue(TYPE, model.getType().getValue());
        this.getModel().setValue(TITLE, model.getTitle());
        this.getModel().setValue(COLUMNCATEGORY, columnCategory);
        this.getModel().setValue(ISMUSTINPUT, model.getIsmustinput());
        this.getModel().setValue(ISPULLFROMMODEL, model.getIspullfrommodel());
        this.getModel().setValue(ISDOUBLETITLE, model.isIsdoubletitle());
        this.getModel().setValue(GROUPTITLE, model.getGrouptitle());
        this.getModel().setValue(BEFORESUBMITNOLOOK, model.isBeforesubmitnolook());
        this.getModel().setValue(ISRELATIONDIMENSION, model.isRelationDimension());
        
        this.getModel().setValue(DIMENSIONID, model.getDimensionId());
        this.setDimensionMemberRange(model.getDimensionMemberRanges(), new StringBuilder());
        this.getModel().setValue(METRICMEMBERID, model.getMetricmemberid());
 
    }

    /**
     * Builds a text column from the form. The cached column is reused when the edited key and type
     * match, else a new one with a fresh key is made.
     */
    private TextColumn getTextColumn() {
        TextColumn textColumn = getColumn(TextColumn.class);

        // SORT is 0 for a new column, so the next free sort is taken; an edited column already has
        // a positive sort and keeps it.
        int sort = (int) this.getModel().getValue(SORT);// get sort
        if (sort == 0) {
            sort = getNextSort();
        }

        if (textColumn.getSort() <= 0) {// if is update
            textColumn.setSort(sort);
        }

        // Removes the edited entry from the cache; getReturnColumns then appends the rebuilt
        // column at the end of the list with its old sort.
        deleteColumn((String) getModelValue(COLUMN_KEY));

        textColumn.setTitle((String) getModelValue(TITLE));
        textColumn.setCategory((String) getModelValue(COLUMNCATEGORY));
        textColumn.setIsmustinput((Boolean) getModelValue(ISMUSTINPUT));
        textColumn.setIspullfrommodel((boolean) getModelValue(ISPULLFROMMODEL));
        textColumn.setBeforesubmitnolook((boolean) getModelValue(BEFORESUBMITNOLOOK));
        textColumn.setIsdoubletitle((boolean) getModelValue(ISDOUBLETITLE));
        textColumn.setGrouptitle((String) getModelValue(GROUPTITLE));


        textColumn.setRelationDimension((boolean) getModelValue(ISRELATIONDIMENSION));
        // Empty base data fields are stored as 0 by getDynamicModelValue.
        textColumn.setDimensionId(getDynamicModelValue(DIMENSIONID));
        textColumn.setMetricmemberid(getDynamicModelValue(METRICMEMBERID));

        textColumn.setDimensionMemberRanges(getDimensionMemberRange());
        return textColumn;
    }
    
    /**
     * Builds a fixed-value column; it is always a number field with scale 6 and with fireUpdEvt
     * turned off.
     */
    private FixedValueColumn getFixedValueColumn() {
    	FixedValueColumn fixedValueColumn = getColumn(FixedValueColumn.class);
    	// The old entry is removed before getNextSort runs, so the sort of the edited column no
    	// longer counts toward the maximum.
    	deleteColumn((String) getModelValue(COLUMN_KEY));
    	
    	
    	int sort = (int) this.getModel().getValue(SORT);// get sort
        if (sort == 0) {
            sort = getNextSort();
        }
    	fixedValueColumn.setFieldtype(FieldTypeEnum.NumberField);
    	
    	if (fixedValueColumn.getSort() <= 0) {// if is update
    		fixedValueColumn.setSort(sort);
        }

    	 
    	fixedValueColumn.setScale(6);
        fixedValueColumn.setCategory((String) getModelValue(COLUMNCATEGORY));
        fixedValueColumn.setTitle((String) getModelValue(TITLE));
        fixedValueColumn.setIsmustinput((Boolean) getModelValue(ISMUSTINPUT));
        fixedValueColumn.setIspullfrommodel((boolean) getModelValue(ISPULLFROMMODEL));
       
    
        fixedValueColumn.setIsdoubletitle((boolean) getModelValue(ISDOUBLETITLE));
        fixedValueColumn.setGrouptitle((String) getModelValue(GROUPTITLE));
       
        fixedValueColumn.setValueFields((String) getModelValue(VALUE_FIELD));
        fixedValueColumn.setType(ColumnEnum.FixedValue);
        
        fixedValueColumn.setFireUpdEvt(false);
        return fixedValueColumn;
    }
    
    /**
     * Copies a fixed-value column into the form, including the value field that beforeDoOperation
     * requires.
     */
    private void setFixedValueColumn(FixedValueColumn column) {
    	  this.getModel().setValue(COLUMN_KEY, column.getKey());
          this.getModel().setValue(SORT, column.getSort());
          this.getModel().setValue(TYPE, column.getType().getValue());
          this.getModel().setValue(TITLE, column.getTitle());
          this.getModel().setValue(COLUMNCATEGORY, columnCategory);
          this.getModel().setValue(ISMUSTINPUT, column.getIsmustinput());
          this.getModel().setValue(ISPULLFROMMODEL, column.getIspullfrommodel());
          this.getModel().setValue(ISDOUBLETITLE, column.isIsdoubletitle());
          this.getModel().setValue(GROUPTITLE, column.getGrouptitle());
          this.getModel().setValue(VALUE_FIELD, column.getValueFields());
    }

    /**
     * Copies a dimension column into the form and refills the range caches from its member ranges.
     */
    private void setDimensionColumn(DimensionColumn model) {
        this.getModel().setValue(COLUMN_KEY, model.getKey());
        this.getModel().setValue(SORT, model.getSort());
        this.getModel().setValue(TYPE, model.getType().getValue());
        this.getModel().setValue(TITLE, model.getTitle());
        this.getModel().setValue(COLUMNCATEGORY, columnCategory);
        this.getModel().setValue(ISMUSTINPUT, model.getIsmustinput());
        this.getModel().setValue(ISPULLFROMMODEL, model.getIspullfrommodel());
        this.getModel().setValue(ISDOUBLETITLE, model.isIsdoubletitle());
        this.getModel().setValue(GROUPTITLE, model.getGrouptitle());
        this.getModel().setValue(DISPLAYOPTION, model.getShowOptionEnum().getValue());
        this.getModel().setValue(BUSSINESSMODELID, model.getBussinessModelId());
        this.getModel().setValue(DIMENSIONID, model.getDimensionId());
        this.setDimensionMemberRange(model.getDimensionMemberRanges(), new StringBuilder());

    }

    /**
     * Builds a dimension column. New dimension columns keep sort 0 instead of taking getNextSort.
     */
    private DimensionColumn getDimensionColumn() {
        DimensionColumn column = getColumn(DimensionColumn.class);

        String key = (String) this.getView().getFormShowParameter().getCustomParam("columnkey");
        //sort
        if (column.getSort() <= 0) {
            column.setSort(0);
        }
        //key
        if (key != null && !key.equals(column.getKey())) {
            // Unlike the other builders, the cached entry is removed only when the edited key
            // differs from the built column's key, meaning the type changed; an edited dimension
            // column of the same type is replaced in place and keeps its list position.
            deleteColumn((String) getModelValue(COLUMN_KEY));
        }
        //title
        column.setTitle((String) getModelValue(TITLE));
        //category
        column.setCategory((String) getModelValue(COLUMNCATEGORY));
        //ismustinput
        column.setIsmustinput((Boolean) getModelValue(ISMUSTINPUT));
        //ispullfrommodel
        column.setIspullfrommodel((boolean) getModelValue(ISPULLFROMMODEL));
        //showOption
        column.setShowOptionEnum(getShowOptionEnumByValue((String) getModelValue(DISPLAYOPTION)));
        //isdoubletitle
        column.setIsdoubletitle((boolean) getModelValue(ISDOUBLETITLE));

        column.setGrouptitle((String) getModelValue(GROUPTITLE));
        column.setBussinessModelId(this.getDynamicModelValue(BUSSINESSMODELID));
        column.setDimensionId(this.getDynamicModelValue(DIMENSIONID));
        DynamicObject model = (DynamicObject) this.getModel().getValue(DIMENSIONID);
        if(model!=null){
        	 // The dimension's member model and number are stored on the column along with its id.
        	 column.setBaseEntityId(model.getString("membermodel"));
        	 column.setDimNumber(model.getString("number"));
        }       
        column.setDimensionMemberRanges(this.getDimensionMemberRange());
        return column;
    }

    /**
     * Copies a relation-dimension column into the form, including both business models, both
     * dimensions, the relation type and the relation scheme.
     */
    private void setRelationDimensionColumn(RelationDimensionColumn model) {

        this.getModel().setValue(COLUMN_KEY, model.getKey());
        this.getModel().setValue(SORT, model.getSort());
        this.getModel().setValue(TYPE, model.getType().getValue());
        this.getModel().setValue(TITLE, model.getTitle());
        this.getModel().setValue(COLUMNCATEGORY, columnCategory);
        this.getModel().setValue(ISMUSTINPUT, model.getIsmustinput());
        this.getModel().setValue(ISPULLFROMMODEL, model.getIspullfrommodel());
        this.getModel().setValue(ISDOUBLETITLE, model.isIsdoubletitle());
        this.getModel().setValue(GROUPTITLE, model.getGrouptitle());
        this.getModel().setValue(DISPLAYOPTION, model.getShowOptionEnum().getValue());
        this.getModel().setValue(BUSSINESSMODELID, model.getBussinessModelId());
        this.getModel().setValue(DIMENSIONID, model.getDimensionId());
        this.getModel().setValue(RELATIONBUSSINESSMODELID, model.getRelationBussinessModelId());
        this.getModel().setValue(RELATIONDIMENSIONID, model.getRelationDimensionId());
        this.getModel().setValue(DIMENSIONRELATIONIDTYPE, model.getDimensionrelationidtype());
        this.getModel().setValue(DIMENSIONRELATIONID, model.getDimensionBussSchemeId());
        this.setDimensionMemberRange(model.getDimensionMemberRanges(), new StringBuilder());

    }

    /**
     * Builds a relation-dimension column; the cached entry is always removed and the rebuilt
     * column appended.
     */
    private RelationDimensionColumn getRelationDimensionColumn() {
    	RelationDimensionColumn column = getColumn(RelationDimensionColumn.class);

        int sort = (int) this.getModel().getValue(SORT);// get sort
        if (sort == 0) {
            sort = getNextSort();
        }

        if (column.getSort() <= 0) {// if is update
            column.setSort(sort);
        }

        deleteColumn((String) getModelValue(COLUMN_KEY));

        column.setTitle((String) getModelValue(TITLE));
        column.setCategory((String) getModelValue(COLUMNCATEGORY));
        column.setIsmustinput((Boolean) getModelValue(ISMUSTINPUT));
        column.setIspullfrommodel((boolean) getModelValue(ISPULLFROMMODEL));
        column.setShowOptionEnum(getShowOptionEnumByValue((String) getModelValue(DISPLAYOPTION)));
        column.setIsdoubletitle((boolean) getModelValue(ISDOUBLETITLE));
        column.setGrouptitle((String) getModelValue(GROUPTITLE));
        column.setBussinessModelId(this.getDynamicModelValue(BUSSINESSMODELID));
        column.setDimensionId(this.getDynamicModelValue(DIMENSIONID));
        column.setDimensionMemberRanges(this.getDimensionMemberRange());
        column.setRelationBussinessModelId(this.getDynamicModelValue(RELATIONBUSSINESSMODELID));
        column.setRelationDimensionId(this.getDynamicModelValue(RELATIONDIMENSIONID));
        
        // The relation type string is stored as is, so an empty type stays empty.
        column.setDimensionrelationidtype((String) getModelValue(DIMENSIONRELATIONIDTYPE));
        column.setDimensionBussSchemeId(this.getDynamicModelValue(DIMENSIONRELATIONID));
        DynamicObject model = (DynamicObject) this.getModel().getValue(DIMENSIONID);
        if(model!=null){
        	column.setBaseEntityId(model.getString("membermodel"));
        }
        return column;
    }

    /**
     * Copies a measure column into the form and rebuilds its mapping rows.
     */
    private void setMeasureColumn(MeasureColumn model) {
        this.getModel().setValue(COLUMN_KEY, model.getKey());
        this.getModel().setValue(SORT, model.getSort());
        this.getModel().setValue(TYPE, model.getType().getValue());
        this.getModel().setValue(TITLE, model.getTitle());
        this.getModel().setValue(COLUMNCATEGORY, columnCategory);
        this.getModel().setValue(ISMUSTINPUT, model.getIsmustinput());
        this.getModel().setValue(ISPULLFROMMODEL, model.getIspullfrommodel());
        this.getModel().setValue(ISDOUBLETITLE, model.isIsdoubletitle());
        this.getModel().setValue(GROUPTITLE, model.getGrouptitle());
        this.getModel().setValue(BEFORESUBMITNOLOOK, model.isBeforesubmitnolook());
        this.getModel().setValue(ISSUMMARY, model.isIssummary());
        this.getModel().setValue(HCOLUMNKEY, model.getHcolumnkey());

        // ISPULLFROMMODEL must be set before this call, because setDataMapDiss reads it to decide
        // whether row-panel dimensions get rows.
        setDataMapDiss(model.getDataMapDimensions());
    }
    /*
     * get BusinessModel by id which is saved in pageCache
     */
    private DynamicObject getBussinessModelById() {
        // Loads the parent dataset, an eb_dataset record whose businessmodel and model references
        // feed the F7 filters; 0 gives null without a query.
        DynamicObject result = null;
        if(this.fromParentBussinessId != 0){
            result = BusinessDataServiceHelper.loadSingle(this.fromParentBussinessId, "eb_dataset");
        }
        return result;
    }

    /**
     * Replaces the mapping rows with one row per column-panel dimension, member left empty.
     * Without a parent dataset, or with an empty column panel, the rows are left as they were.
     */
    private void loadDataMapDissEntry() {
        //get businessModel from the Parent pageCache
        DynamicObject fromParentBussinessModel = this.getBussinessModelById();
        if(fromParentBussinessModel!=null){
            List<Long> dimensionIds = this.getDimIds(RANKPANEL);
            if (dimensionIds.isEmpty()) {
                return ;//if panel4 has no config
            }

            this.getModel().deleteEntryData("entryentity");
            this.getModel().batchCreateNewEntryRow("entryentity", dimensionIds.size());
            int rowindex=0;
            for (Long id : dimensionIds) {
                this.getModel().setValue("e_dimensionid", id, rowindex);
                rowindex++;
            }
        }
    }


    /*
     * get dimId  data from panel
     */
    private List<Long> getDimIds(String panelType) {
        // Ids of the configured dimensions of one panel, in configuration order; the entry layout
        // and the row deletion rely on that order.
        return this.parentCacheDataToDissList.stream().filter(config->config.getPanel().equals(panelType)).map(config->IDUtils.toLong(config.getDimensionId())).collect(Collectors.toList());
    }
    
    /*
     * get a dimension property from the configs of a panel
     */
    private List<String> getDimParam(String panelType,Function<TempDimConfig, String> dimConfigConsumer) {
        // Same panel filter as getDimIds, mapping each config through the given function instead.
        return this.parentCacheDataToDissList.stream().filter(config->config.getPanel().equals(panelType)).map(dimConfigConsumer).collect(Collectors.toList());
    }

    /**
     * Looks up a member's name for display: variables are read from eb_periodvariable, other
     * members from the member tree entity of the matching system dimension, with unknown numbers
     * falling back to Project's. A missing record gives an empty string.
     */
    private String getDissBaseInfoByEntyId(String number,Long pkid,boolean isVar){
        String entityId=null;
        if(isVar){
            entityId ="eb_periodvariable";
        }else{
            SysDimensionEnum sysDimensionEnum = SysDimensionEnum.getEnumByNumber(number);
            if(sysDimensionEnum==null){
                sysDimensionEnum = SysDimensionEnum.Project;
            }
            entityId = sysDimensionEnum.getMemberTreemodel();
        }
        DynamicObject data = QueryServiceHelper.queryOne(entityId, "name", new QFilter[]{new QFilter("id", "=", pkid)});
        if(data!=null){
            return data.getString("name");
        }
        return "";
    }

    /**
     * Rebuilds the mapping rows from saved mappings. A null or empty list leaves the rows
     * unchanged.
     */
    private void setDataMapDiss(List<DataMapDimension> datas) {
        if (datas == null || datas.isEmpty()) {
            return ;
        }

        List<Long> toShowDimIds = getDimIds(RANKPANEL);

        // A missing ISPULLFROMMODEL value converts to false, so only column-panel dimensions get
        // rows.
        if(Convert.toBool(this.getValue(ISPULLFROMMODEL,null),Boolean.valueOf(false))){//row dimensions are shown as well
            toShowDimIds.addAll(getDimIds(ROWPANEL));
        }
        // Indexed by dimension id; Collectors.toMap throws on duplicate ids, so each saved mapping
        // must name a distinct dimension.
        Map<Long, DataMapDimension> datasMap = datas.stream().collect(Collectors.toMap(DataMapDimension::getDimensionId, item->item));
        this.getModel().deleteEntryData("entryentity");
        // One row per shown dimension; dimensions without a saved mapping keep an empty member.
        this.getModel().batchCreateNewEntryRow("entryentity", toShowDimIds.size());
        int rowindex=0;
        for (Long dimId : toShowDimIds) {
            this.getModel().setValue("e_dimensionid", dimId, rowindex);
            DataMapDimension dynamicObject = datasMap.get(dimId);
            if(dynamicObject!=null){
                this.getModel().setValue("e_dimensionmemberid", dynamicObject.getDimensionRememberId(), rowindex);
                this.getModel().setValue("e_dimensionmembernum", dynamicObject.getMembNum(), rowindex);

                DynamicObject dimensionModel = (DynamicObject) this.getModel().getValue("e_dimensionid", rowindex);
                if (dimensionModel != null) {
                    // The text is looked up each time instead of saved, so a renamed member shows
                    // its current name.
                    String textName = getDissBaseInfoByEntyId(dimensionModel.getString("number"),dynamicObject.getDimensionRememberId(),dynamicObject.isVar());
                    this.getModel().setValue(E_DIMENSIONMEMBERTEXT, textName, rowindex);
                }
            }
            rowindex++;
        }
    }

    /**
     * effect：get the data form entryEntity
     * param：List<DataMapDimension> datas
     */
    private List<DataMapDimension> getDataMapDiss() {
        // Converts every mapping row, including rows without a member, which then carry member id
        // 0.
        List<DataMapDimension> datas = new ArrayList<DataMapDimension>();

        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entrys) {
            datas.add(change2DataDimMap(entry));
        }
        return datas;
    }
    /**
     * effect：change the entryRow to DataMapDimension
     * param：entryRow
     */
    private DataMapDimension change2DataDimMap(DynamicObject entryRow) {
        // Copies dimension id and number and member id and number from a row; the member number
        // together with the dimension number decides the variable flag.
        DataMapDimension dMapDimension = new DataMapDimension();

        String dimNum = entryRow.getString("e_dimensionid.number");
        String membNum = entryRow.getString("e_dimensionmembernum");
        dMapDimension.setMembNum(membNum);
        dMapDimension.setVar(TemplateVarCommonUtil.checkIsVar(membNum, dimNum));
        dMapDimension.setDimensionId(entryRow.getLong("e_dimensionid.id"));
        dMapDimension.setDimNum(dimNum);

        dMapDimension.setDimensionRememberId(entryRow.getLong("e_dimensionmemberid"));

        return dMapDimension;
    }

    /**
     * Converts mapping rows for a measure column and derives the column's field type from a metric
     * member. Rows whose member id is empty are not saved.
     */
    private List<DataMapDimension> getDataMapDiss(MeasureColumn column) {
        List<DataMapDimension> datas = new ArrayList<DataMapDimension>();

        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entrys) {
            Long e_dimensionmemberid = entry.getLong("e_dimensionmemberid");
            if (isEmpty(e_dimensionmemberid)) {
                continue; // rows without a member are not saved
            }

            // A metric member row decides the field type; with several metric rows the last one
            // wins.
            String memberModel = entry.getString("e_dimensionid.membermodel");
            //if the cell is metric ,other info will be set
            if (StringUtils.equals(memberModel, SysDimensionEnum.Metric.getMemberTreemodel())) {
                QFilter qFilter = new QFilter("id", "=", e_dimensionmemberid);
                DynamicObject metricdata = BusinessDataServiceHelper.loadSingleFromCache(SysDimensionEnum.Metric.getMemberTreemodel(),
                        "datatype,isagg,enumentryentity.enumnumber,enumentryentity.enumname",
                        new QFilter[]{qFilter});
                if (metricdata != null) {
                    String datatype = metricdata.getString("datatype");
                    boolean isagg = metricdata.getBoolean("isagg");
                    column.setIsaggregation(isagg);
                    // Metric data types map to field types: TEXT to text, DATA to date, ENUM to an
                    // enum field with combo items from the metric's enum entries, anything else to
                    // number.
                    if (StringUtils.equals(datatype, MetricDatatypeEnum.TEXT.getIndex())) {
                        column.setFieldtype(FieldTypeEnum.TextField);
                    } else if (StringUtils.equals(datatype, MetricDatatypeEnum.DATA.getIndex())) {
                        column.setFieldtype(FieldTypeEnum.Date);
                    } else if (StringUtils.equals(datatype, MetricDatatypeEnum.ENUM.getIndex())) {
                        column.setFieldtype(FieldTypeEnum.EnumField);
                        DynamicObjectCollection enumsDatas = metricdata.getDynamicObjectCollection("enumentryentity");
                        if (enumsDatas != null && !enumsDatas.isEmpty()) {
                            List<ComboItem> comboItemList = new ArrayList<>();
                            for (DynamicObject enumdata : enumsDatas) {
                                String number = enumdata.getString("enumnumber");
                                String name = enumdata.getString("enumname");
                                comboItemList.add(new ComboItem(new LocaleString(name), number));
                            }
                            column.setEnumdata(comboItemList);
                        }

                    } else {
                        column.setFieldtype(FieldTypeEnum.NumberField);
                    }
                }
            }
            datas.add(change2DataDimMap(entry));
        }
        return datas;
    }

    /**
     * Builds a measure column; it defaults to a number field unless a metric mapping sets another
     * type.
     */
    private MeasureColumn getMeasureColumn() {
        MeasureColumn column = getColumn(MeasureColumn.class);

        int sort = (int) this.getModel().getValue(SORT);// get sort
        if (sort == 0) {
            sort = getNextSort();
        }
        //default Type NumberField
        column.setFieldtype(FieldTypeEnum.NumberField);

        if (column.getSort() <= 0) {// if is update
            column.setSort(sort);
        }

        deleteColumn((String) getModelValue(COLUMN_KEY));

        column.setTitle((String) getModelValue(TITLE));
        column.setCategory((String) getModelValue(COLUMNCATEGORY));
        column.setIsmustinput((Boolean) getModelValue(ISMUSTINPUT));
        column.setIspullfrommodel((boolean) getModelValue(ISPULLFROMMODEL));
        column.setIsdoubletitle((boolean) getModelValue(ISDOUBLETITLE));
        column.setGrouptitle((String) getModelValue(GROUPTITLE));
        column.setBeforesubmitnolook((boolean) getModelValue(BEFORESUBMITNOLOOK));
        // Computes the mappings before the row-dimension flag below, which counts them.
        column.setDataMapDimensions(getDataMapDiss(column));
        // validateToDataMapDimension has already required members on every column-panel row, so a
        // larger count means row-panel mappings are present: 3 column dimensions plus 1 row
        // mapping give 4, not 3, and set the flag.
        column.setContainRowDim(column.getDataMapDimensions().size() != getDimIds(RANKPANEL).size());
        column.setIssummary((boolean)getModelValue(ISSUMMARY));
        column.setHcolumnkey((String)getModelValue(HCOLUMNKEY));
        return column;
    }

    /**
     *
     * @param model the calculateColumn data
     */
    private void setCalculateColumn(CalculateColumn model) {

        // Copies a calculated column into the form, then loads its formula into the control and
        // rebuilds its mapping rows.
        this.getModel().setValue(COLUMN_KEY, model.getKey());
        this.getModel().setValue(SORT, model.getSort());
        this.getModel().setValue(TYPE, model.getType().getValue());
        this.getModel().setValue(TITLE, model.getTitle());
        this.getModel().setValue(COLUMNCATEGORY, columnCategory);
        this.getModel().setValue(ISMUSTINPUT, model.getIsmustinput());
        this.getModel().setValue(ISPULLFROMMODEL, model.getIspullfrommodel());
        this.getModel().setValue(ISDOUBLETITLE, model.isIsdoubletitle());
        this.getModel().setValue(GROUPTITLE, model.getGrouptitle());
        this.getModel().setValue(BEFORESUBMITNOLOOK, model.isBeforesubmitnolook());
        this.getModel().setValue(ISSUMMARY, model.isIssummary());
        this.getModel().setValue(HCOLUMNKEY, model.getHcolumnkey());
        this.setFormula(model.getFormula());
        this.setDataMapDiss(model.getDataMapDimensions());
    }
    /**
     * get CalculateColumn from ui
     * @param formula the result of expression
     * @return calculateColumn
     */
    private CalculateColumn getCalculateColumn(String formula) {
        // Builds a calculated column from the form and the formula text returned by the control;
        // its mappings include every row.
        CalculateColumn column = getColumn(CalculateColumn.class);

        int sort = (int) this.getModel().getValue(SORT);// get sort
        if (sort == 0) {
            sort = getNextSort();
        }
        if (column.getSort() <= 0) {
            column.setSort(sort);
        }
        deleteColumn((String) getModelValue(COLUMN_KEY));


        column.setTitle((String) getModelValue(TITLE));
        column.setCategory((String) getModelValue(COLUMNCATEGORY));
        column.setIsmustinput((Boolean) getModelValue(ISMUSTINPUT));
        column.setIspullfrommodel((boolean) getModelValue(ISPULLFROMMODEL));
        column.setIsdoubletitle((boolean) getModelValue(ISDOUBLETITLE));
        column.setGrouptitle((String) getModelValue(GROUPTITLE));
        column.setBeforesubmitnolook((boolean) getModelValue(BEFORESUBMITNOLOOK));
        column.setDataMapDimensions(getDataMapDiss());

        column.setFormula(formula);
        column.setIssummary((boolean)getModelValue(ISSUMMARY));
        column.setHcolumnkey((String)getModelValue(HCOLUMNKEY));

        return column;
    }

    /**
     * returns the cached column of the edited key if its type matches, otherwise a new column
     * @param clz the column type
     */
    private <T extends BaseColumn> T getColumn(Class<T> clz) {

        // Reuses the cached column of the edited key only when its type equals the form's type;
        // otherwise a new instance with a fresh key is made, so a type change produces a new key.
        String key = (String) this.getView().getFormShowParameter().getCustomParam("columnkey");
        ColumnList columnList = getCacheColumns();

        String type = (String) getModel().getValue(TYPE);
        // The type value must be numeric text, since it is parsed as an integer.
        ColumnEnum columnEnum = ColumnEnum.getByValue(Integer.parseInt(type));

        BaseColumn old = columnList.getColumns().stream().filter(e -> e.getKey().equals(key)).findFirst().orElse(null);
        if (old != null && old.getType() == columnEnum) {
            return (T) old;
        }
        try {
            // Needs a public no-argument constructor on the column class; any reflective failure
            // is rethrown unchecked.
            T t = clz.newInstance();
            t.setKey(getNextColumnKey(null));
            return t;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    /**
     *
     * @param model  NumberColumn
     */
    private void setNumberColumn(NumberColumn model) {

        // Copies a number column into the form and loads its formula into the control.
        this.getModel().setValue(COLUMN_KEY, model.getKey());
        this.getModel().setValue(SORT, model.getSort());
        this.getModel().setValue(TYPE, model.getType().getValue());
        this.getModel().setValue(TITLE, model.getTitle());
        this.getModel().setValue(COLUMNCATEGORY, columnCategory);
        this.getModel().setValue(ISMUSTINPUT, model.getIsmustinput());
        this.getModel().setValue(ISPULLFROMMODEL, model.getIspullfrommodel());
        this.getModel().setValue(ISDOUBLETITLE, model.isIsdoubletitle());
        this.getModel().setValue(GROUPTITLE, model.getGrouptitle());
        this.getModel().setValue(BEFORESUBMITNOLOOK, model.isBeforesubmitnolook());
        this.getModel().setValue(ISSUMMARY, model.isIssummary());
        this.getModel().setValue(HCOLUMNKEY, model.getHcolumnkey());
        setFormula(model.getFormula());
    }
    /**
     * get NumberColumn from ui
     * @param formula the result of expression
     * @return NumberColumn
     */
    private NumberColumn getNumberColumn(String formula) {
    	// Builds a number column from the form and the formula text; it has no mappings.
    	NumberColumn column = getColumn(NumberColumn.class);

        int sort = (int) this.getModel().getValue(SORT);// get sort
        if (sort == 0) {
            sort = getNextSort();
        }
        if (column.getSort() <= 0) {
            column.setSort(sort);
        }
        deleteColumn((String) getModelValue(COLUMN_KEY));

        column.setTitle((String) getModelValue(TITLE));
        column.setCategory((String) getModelValue(COLUMNCATEGORY));
        column.setIsmustinput((Boolean) getModelValue(ISMUSTINPUT));
        column.setIspullfrommodel((boolean) getModelValue(ISPULLFROMMODEL));
        column.setIsdoubletitle((boolean) getModelValue(ISDOUBLETITLE));
        column.setGrouptitle((String) getModelValue(GROUPTITLE));
        column.setBeforesubmitnolook((boolean) getModelValue(BEFORESUBMITNOLOOK));
        column.setFormula(formula);
        column.setIssummary((boolean)getModelValue(ISSUMMARY));
        column.setHcolumnkey((String)getModelValue(HCOLUMNKEY));

        return column;
    }

    /*
     * format formula to {key||title} and send it to the customControl
     * @param formula the saved formula
     */
    private void setFormula(String formula) {
        // Turns the stored formula into the control format: quotes and newlines are dropped and
        // brackets become braces, then each referenced key gains its title. With cached column
        // e_ab titled Price, [e_ab]+[e_cd] becomes {e_ab||Price}+{e_cd} when e_cd is not cached.
        formula = formula.replaceAll("\"", "").replaceAll("\n", "").replaceAll("\\[", "{").replaceAll("\\]", "}");

        Pattern p = Pattern.compile("\\{([^}]*)\\}");
        Matcher m = p.matcher(formula);
        Set<String> matchs = new HashSet<String>();
        while (m.find()) {
            matchs.add(m.group(1));
        }

        ColumnList columnList = this.getCacheColumns();
        if (columnList != null && columnList.getColumns() != null && !columnList.getColumns().isEmpty()) {
            for (String match : matchs) {
                List<BaseColumn> finds = columnList.getColumns().stream().filter(s -> s.getKey().equals(match)).collect(Collectors.toList());
                if (finds != null && !finds.isEmpty()) {
                    // String.replace rewrites every occurrence of the key text, so a key repeated
                    // in the formula gets its title each time.
                    formula = formula.replace(match, match + "||" + finds.get(0).getTitle());
                }
            }

        }
        CustomControl customControl = (CustomControl) this.getControl(CUSTOM_CONTROL);
        JSONObject data = new JSONObject();
        data.put("operate", "rebuildFormula");
        data.put("data", formula);
        data.put("timeSign", TimeServiceHelper.getTimeStamp());
        customControl.setData(data);
    }

    /**
     * Returns the ShowOptionEnum with the given numeric value, or null when none matches; the
     * value must be numeric text.
     */
    private ShowOptionEnum getShowOptionEnumByValue(String value) {
        for (ShowOptionEnum model : ShowOptionEnum.values()) {
            if (model.getValue() == Integer.parseInt(value)) {
                return model;
            }
        }
        return null;
    }

    /*
     * get the newKey for binding the column
     * @param  column's orginKey
     * @return the new Key or the orginKey
     */
    private String getNextColumnKey(String orginKey) {

        // Generates a key of the form category_shortuuid and redraws until it is unused in the
        // cached list; a non-empty original key is returned unchanged.
        ColumnList columnList = getCacheColumns();
        
        String newKey = columnCategory + "_" + Uuid8.generateShortUuid().toLowerCase();
        if (columnList != null && columnList.getColumns() != null && !columnList.getColumns().isEmpty()) {
            List<BaseColumn> columns = (List<BaseColumn>) columnList.getColumns();

            List<String> keys = columns.stream().map(s -> s.getKey()).collect(Collectors.toList());
            if (StringUtils.isEmpty(orginKey)) { //if is not edited,set the BaseColumn bindID
                while (keys.contains(newKey)) {
                    newKey = columnCategory + "_" + Uuid8.generateShortUuid().toLowerCase();
                }
                return newKey;
            }
        }
        return StringUtils.isEmpty(orginKey)?newKey:orginKey;
    }

    private Object getModelValue(String key) {
        return getModel().getValue(key);
    }

    /**
     * get id from DynamicObject
     * @param key key of the DynamicObject
     * @return the id
     */
    private long getDynamicModelValue(String key) {
        // Id of the base data value in the field, or 0 when the field is empty.
        DynamicObject model = (DynamicObject) this.getModel().getValue(key);
        if (model != null) {
            return model.getLong("id");
        }
        return 0;
    }

    /**
     * show DimensionMemberRanges on the ui and put them into the page cache
     * @param ranges DimensionMemberRanges
     * @param sb text for the range display
     */
    private void setDimensionMemberRange(List<DimensionMemberRange> ranges, StringBuilder sb) {
        // Refills the range display text and both cache keys from saved ranges. Each scope must be
        // numeric text, since it is parsed for the display.
        if (ranges != null && !ranges.isEmpty()) {
            List<Map<String, String>> list = new ArrayList<Map<String, String>>(10);
            for (DimensionMemberRange dmr : ranges) {
                Map<String, String> map = new HashMap<String, String>(16);
                map.put("id", dmr.getId());
                map.put("scope", dmr.getScope());
                map.put("number", dmr.getNumber());
                map.put("name", dmr.getName());
                map.put("pid", dmr.getPid());
                list.add(map);

                this.buildMultiSelectF7ReturnValue(sb, dmr.getName(), Integer.parseInt(dmr.getScope()));
            }
            //before validate, value must be set to PageCache
            this.getPageCache().put("dimensionmemberrangeid_V", SerializationUtils.toJsonString(list));

            this.getModel().setValue(DIMENSIONMEMBERRANGEID, getMultiSelectF7ReturnValue(sb));
        }
        // A null list is cached as an empty list, so getDimensionMemberRange finds a JSON array
        // later.
        if (ranges == null) {
            ranges = new ArrayList<>();
        }
        this.getPageCache().put(CACHE_DIMENRANGE, SerializationUtils.toJsonString(ranges));
    }

    /**
     * Returns an empty list when the cache entry is missing or empty.
     */
    private List<DimensionMemberRange> getDimensionMemberRange() {
        List<DimensionMemberRange> result = new ArrayList<>();
        String cacheStr = this.getPageCache().get(CACHE_DIMENRANGE);
        if (!StringUtils.isEmpty(cacheStr)) {
            result = SerializationUtils.fromJsonStringToList(cacheStr, DimensionMemberRange.class);
        }
        return result;
    }

    /*
     * clear dimemember cache
     */
    private void clearCacheDimenRange() {
        // Resets both range cache keys: CACHE_DIMENRANGE to the serialized null,
        // dimensionmemberrangeid_V to an empty array.
        this.getPageCache().put(CACHE_DIMENRANGE, SerializationUtils.toJsonString(null));
        this.getPageCache().put("dimensionmemberrangeid_V", SerializationUtils.toJsonString(new ArrayList<>()));
    }

    /*
     * show or hide the fields by column type
     */
    private void showhideFieldsBytype(String type) {
    	// Reads the category from the form field rather than the instance field; category e
    	// additionally shows the summary fields for Measure, RelationValue, Cal and NumberC types.
    	String columnCategory = (String) this.getModel().getValue("columncategory");
        if (StringUtils.equals(type, getColumnType(ColumnEnum.Dimension))) {
            this.getView().setVisible(true, dimensionShow);
            this.getView().setVisible(false, dimensionHide);
        } else if (StringUtils.equals(type, getColumnType(ColumnEnum.RelationDimension))) {
        		// The relation type decides between the multi-dimension and single relation field
        		// sets.
        		Object value = this.getModel().getValue(DIMENSIONRELATIONIDTYPE);
        		if(value != null && StringUtils.equals("epm_multidimrelation", value.toString())) {
        			this.getView().setVisible(false, multiDimRelationHide);
        			this.getView().setVisible(true, multiDimRelationShow);
        		}else {
        			this.getView().setVisible(false, dimRelationHide);
        			this.getView().setVisible(true, dimRelationShow);
        		}
        } else if (StringUtils.equals(type, getColumnType(ColumnEnum.Measure))) {
            this.getView().setVisible(true, measureShow);
            this.getView().setVisible(false, measureHide);
            if(StringUtils.equals(columnCategory, "e")) {
            	  this.getView().setVisible(true, ISSUMMARY,HCOLUMNKEY);
            }
        } else if (StringUtils.equals(type, getColumnType(ColumnEnum.RelationValue))) {
            this.getView().setVisible(true, relationValueShow);
            this.getView().setVisible(false, relationValueHide);
            if(StringUtils.equals(columnCategory, "e")) {
          	  this.getView().setVisible(true, ISSUMMARY,HCOLUMNKEY);
          	}
        } else if (StringUtils.equals(type, getColumnType(ColumnEnum.Cal))) {
            this.getView().setVisible(true, calShow);
            this.getView().setVisible(false, calHide);
            if(StringUtils.equals(columnCategory, "e")) {
            	  this.getView().setVisible(true, ISSUMMARY,HCOLUMNKEY);
            }
        } else if (StringUtils.equals(type, getColumnType(ColumnEnum.Text))) {
            this.getView().setVisible(true, textShow);
            this.getView().setVisible(false, textHide);
        }else if (StringUtils.equals(type, getColumnType(ColumnEnum.NumberC))) {
            this.getView().setVisible(true, numberShow);
            this.getView().setVisible(false, numberHide);
            if(StringUtils.equals(columnCategory, "e")) {
          	  this.getView().setVisible(true, ISSUMMARY,HCOLUMNKEY);
          	}
        }else if (StringUtils.equals(type, getColumnType(ColumnEnum.FixedValue))) {
        	// Hiding every item of the container first is needed because fixedValueShow is a
        	// whitelist; the two panels are hidden explicitly afterwards.
        	Container fieldsetpanelap = this.getControl("fieldsetpanelap");
           	//隐藏所有字段
        	List<String> allKeys = fieldsetpanelap.getItems().stream().map(f->f.getKey()).collect(Collectors.toList());
        	this.getView().setVisible(Boolean.FALSE, allKeys.toArray(new String[0]));
        	this.getView().setVisible(Boolean.TRUE, fixedValueShow);
        	this.getView().setVisible(Boolean.FALSE, "flexpanelapcal","flexpanelapdata");           
          
        }

    }

    /**
     * Only Measure and Cal columns get mapping rows built from the column panel.
     */
    private void loadEntrysByType(String type) {
        if (StringUtils.equals(type, getColumnType(ColumnEnum.Measure)) || StringUtils.equals(type, getColumnType(ColumnEnum.Cal))) {
            this.loadDataMapDissEntry();
        }
    }

    /**
     * Fills the summary target combo from number-typed Measure and NumberC columns of category h,
     * shown by title; when none exist the combo keeps its designed items.
     */
    private void loadEcolumns(){
        ColumnList columnList = this.getCacheColumns();
        if(columnList != null){
            List<BaseColumn> columns = (List<BaseColumn>) columnList.getColumns();
            if(columns != null && !columns.isEmpty()){
                List<BaseColumn> finds = columns.stream().filter(s->(s.getType()==ColumnEnum.Measure&&s.getCategory().equals("h")&&s.getFieldtype() == FieldTypeEnum.NumberField)
                		||(s.getType()==ColumnEnum.NumberC&&s.getCategory().equals("h")&&s.getFieldtype() == FieldTypeEnum.NumberField))
                		.collect(Collectors.toList());
                if(!finds.isEmpty()){
                    ComboEdit comboEdit = this.getControl(HCOLUMNKEY);

                    List<ComboItem> data = new ArrayList<ComboItem>(finds.size());
                    for (BaseColumn baseColumn : finds) {
                        String key = baseColumn.getKey();
                        String title = baseColumn.getTitle();
                        data.add(new ComboItem(new LocaleString(title), key));
                    }
                    comboEdit.setComboItems(data);
                }
            }
        }
    }
    /**
     * set the default business model from the parent page
     */
    private void loadDefaultValueByType() {
        //Set default BusinessModel
        if(fromParentBussinessId !=0){
            // The parent dataset becomes the business model; with no parent dataset the field
            // keeps its current value.
            this.getModel().setValue(BUSSINESSMODELID,fromParentBussinessId);
        }
    }

    /**
     * Type values are compared as strings, since the type field holds the enum value as text.
     */
    private String getColumnType(ColumnEnum cenum) {
        return String.valueOf(cenum.getValue());
    }

    /**
     * add F7 filters for the business model, dimension, relation and metric fields
     * @param event  be selected event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Sets the list filter of each supported F7 before it opens. The id is null filter used as
        // a start matches no records, so a field gets an empty list when its prerequisites are
        // missing.
        String fieldKey = event.getProperty().getName();
        // 业务模型只需要获取到parentView中的businessModel
        if (StringUtils.equals(fieldKey, BUSSINESSMODELID) || StringUtils.equals(fieldKey, RELATIONBUSSINESSMODELID) || StringUtils.equals(fieldKey, FROMBUSSINESSMODELID)) {
            QFilter qFilter = new QFilter("id", "is null", null);

            DynamicObject fromParentBussinessModel = this.getBussinessModelById();
            if(fromParentBussinessModel!=null){
                // Business model F7s offer only datasets of the parent's business model and model.
                qFilter = new QFilter("businessmodel", "=", fromParentBussinessModel.getLong("businessmodel.id"));
                qFilter = qFilter.and(new QFilter("model", "=", fromParentBussinessModel.getLong("model.id")));//add Model filter for business Model 
            }

            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

        // Dimension F7: text columns use the parent dataset; other types use the chosen business
        // model field.
        if (StringUtils.equals(fieldKey, DIMENSIONID)) {
            QFilter qFilter = new QFilter("id", "is null", null);
            String type = (String) this.getModel().getValue(TYPE);

            DynamicObject bussModel = (DynamicObject) this.getModel().getValue(BUSSINESSMODELID);
            if (StringUtils.equals(type, getColumnType(ColumnEnum.Text))) {
                bussModel = this.getBussinessModelById();
            }

            List<Long> disIds = new ArrayList<Long>();

            if (bussModel != null) {
                IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(bussModel.getLong("model.id"));
                long bussinessModelId = bussModel.getLong("id");
                
                // 数据集与父页面相同时，只取面板上的维度
                if (bussinessModelId == fromParentBussinessId) {
                		
                	// For the parent's own dataset, only row-panel dimensions are offered, plus
                	// column-panel ones for text columns, and only those also present in the
                	// business model's view entries.
                	List<String> dimNums = this.getDimParam(ROWPANEL, TempDimConfig::getDimensionNumber);
                	if(StringUtils.equals(type, getColumnType(ColumnEnum.Text))) {
                		dimNums.addAll(this.getDimParam(RANKPANEL, TempDimConfig::getDimensionNumber));
                	}
                	// 页面维度范围的维度
    				DynamicObject bussRangeModel = bussModel.getDynamicObject("businessmodel");
    				// Each returned row carries one view entry dimension with its number, checked
    				// against the panel numbers.
    				QFilter qFilter2 = new QFilter("id", "in", bussRangeModel.getLong("id"));
    				DynamicObjectCollection datas = QueryServiceHelper.query("eb_businessmodel",
    						"id,viewentry.dimension,viewentry.dimension.number", new QFilter[] { qFilter2 });
    				for (DynamicObject data : datas) {
    					String number = data.getString("viewentry.dimension.number");
    					if (dimNums.contains(number)) {
    						// 面板维度匹配上才添加进去
    						disIds.add(data.getLong("viewentry.dimension"));
                        }
    				}
    				qFilter = new QFilter("id", "in", disIds);
    				
                } else {
                    // Any other dataset offers every dimension of its business model from the
                    // model cache.
                    List<Dimension> dimensionList = modelCacheHelper.getDimensionList(bussinessModelId);
					List<Long> ids = dimensionList.stream().map(e -> e.getId()).collect(Collectors.toList());
					qFilter = new QFilter("id", "in", ids);
                }
            }

            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }

        //关联维度添加过滤条件
        if (StringUtils.equals(fieldKey, RELATIONDIMENSIONID)) {
            // Relation dimension F7: types other than RelationValue get the row-panel dimensions;
            // RelationValue keeps the empty filter.
            QFilter qFilter = new QFilter("id", "is null", null);
            String type = (String) this.getModel().getValue(TYPE);
            
            if (!StringUtils.equals(type, getColumnType(ColumnEnum.RelationValue))) {
            		qFilter = new QFilter("id", "in", getDimIds(ROWPANEL));
            }
            
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        //关联维度关系添加过滤条件
        if (StringUtils.equals(fieldKey, DIMENSIONRELATIONID)) 
        {
        		// Dimension relation F7: with an empty relation type no filter is set here.
        		Object value = this.getModel().getValue(DIMENSIONRELATIONIDTYPE);
        		if(value != null &&StringUtils.isNotEmpty(value.toString()))
        		{
        			String relationType = value.toString();
        			if(StringUtils.equals("epm_multidimrelation", relationType))
        			{
        				// Multi-dimension schemes qualify when an entry has the main dimension's
        				// view in the parent dataset, is marked as main dimension and uses the
        				// selected dimension; with no dimension the id list stays empty.
        				DynamicObject mainDimObj = (DynamicObject) this.getModel().getValue(DIMENSIONID);
        				List<Long> relationIds = new ArrayList<Long>(16);
        				if(mainDimObj != null) {
        					Long mainDimId = mainDimObj.getLong("id");
        					String  mainDimNumber = mainDimObj.getString("number");
        					DynamicObject businessModelObj = this.getBussinessModelById();
        					long dataSetId = 0;
        					if(businessModelObj != null) 
        					{
        						dataSetId = businessModelObj.getLong("id");
        					}
        					// Without a parent dataset the view lookup runs with dataset id 0.
        					Long viewId = DimensionViewServiceHelper.getViewId(dataSetId, mainDimNumber);
    						QFilter filter = new QFilter("entryentity.dimensionview.id","=", viewId);
    						filter.and("entryentity.ismaindim", "=", "1").and("entryentity.dimension.id", "=", mainDimId);
    						DynamicObject[] dimRelationSchemeList = BusinessDataServiceHelper.load("epm_multidimrelation", "id", filter.toArray());
    						if(dimRelationSchemeList != null && dimRelationSchemeList.length > 0)
    						{
    							for (DynamicObject dynamicObject : dimRelationSchemeList) {
    								relationIds.add(dynamicObject.getLong("id"));
    							}
    						}
        				}
        				QFilter qFilter = new QFilter("id", "in", relationIds);
        				DynamicObject fromParentBussinessModel = this.getBussinessModelById();
        				Long bizRangeId = 0L;
        				if(fromParentBussinessModel != null)
        				{
        					bizRangeId = fromParentBussinessModel.getLong("businessmodel.id");
        				}
        				// Schemes are further restricted to the parent dataset's business model,
        				// or to id 0 without a dataset.
        				QFilter qf = new QFilter("businessmodel.fbasedataid", "=", bizRangeId);
        				qFilter.and(qf);
        				ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        		        showParameter.getListFilterParameter().setFilter(qFilter);
        			}else
        			{
        				// Single relations come from this model, with template scope and enabled.
        				QFilter qFilter = new QFilter("model", "=", getModelId());
					qFilter.and(new QFilter("affectrange", "=", DimRelationScope.TEMPLATE.getIndex()));
					qFilter.and(new QFilter("enable", "=", true));
					DynamicObject disModel1 = (DynamicObject) this.getModel().getValue(DIMENSIONID);
					DynamicObject disModel2 = (DynamicObject) this.getModel().getValue(RELATIONDIMENSIONID);
					Long disId1 = disModel1 != null ? disModel1.getLong("id") : 0L;
					Long disId2 = disModel2 != null ? disModel2.getLong("id") : 0L;
					String select = "id,affectrange,entryentity,entryentity.dimension,entryentity.dimview,entryentity.dimproperty,entryentity.seq";
					DynamicObject[] datas = BusinessDataServiceHelper.load("epm_dimensionrelation", select, new QFilter[] { qFilter });
					// Keeps relations with exactly two entry rows whose dimensions are the two
					// chosen ones in either order: chosen 10 and 20 match entries (20, 10) as well
					// as (10, 20).
					Set<Long> ids = Arrays.asList(datas).stream().filter(e -> {
					/**
					 * 维度不等的剔除
					 */
						DynamicObjectCollection objects = e.getDynamicObjectCollection("entryentity");
						if (objects.size() != 2) {
							return false;
						}
						Long dimensionId1 = objects.get(0).getLong("dimension_id");
						Long dimensionId2 = objects.get(1).getLong("dimension_id");
						if (Objects.equals(disId1, dimensionId1) && Objects.equals(disId2, dimensionId2) || 
								Objects.equals(disId1, dimensionId2) && Objects.equals(disId2, dimensionId1)) {
							return true;
						} else {
							return false;
						}
					}).map(e -> e.getLong("id")).collect(Collectors.toSet());
					qFilter = new QFilter("id", "in", ids);
					ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
					showParameter.getListFilterParameter().setFilter(qFilter);
        			}
        		}
        }
        
        //度量维度关系添加过滤条件
        if(StringUtils.equals(fieldKey, RELADIMENSIONRELATIONID)){
                // Relation-dimension relation F7: relations whose dimension1 or dimension2 equals
                // the relation dimension id as text; with no relation dimension the id compared is
                // 0.
                QFilter qFilter = new QFilter("id", "is null", null);
                DynamicObject disModel2 = (DynamicObject) this.getModel().getValue(RELATIONDIMENSIONID);
                long disId2 = 0;
                if(disModel2!=null){
                    disId2 = disModel2.getLong("id");
                }
                List<Long> ids = new ArrayList<Long>();
                QFilter sQFilter1 = new QFilter("dimension1", "=", String.valueOf(disId2)).or(new QFilter("dimension2", "=", String.valueOf(disId2)));
                DynamicObjectCollection datas1 = QueryServiceHelper.query("epm_dimensionrelation", "id,dimension1,dimension2",new QFilter[] { sQFilter1 });
                for(DynamicObject data:datas1){
                    ids.add(data.getLong("id"));
                }
                qFilter = new QFilter("id", "in", ids);
                ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
                showParameter.getListFilterParameter().setFilter(qFilter);
            }
        if (StringUtils.equals(fieldKey, METRICMEMBERID)) {
            // Metric F7 restricted to data type 3, and to the parent form's model when one is set
            // there.
            QFilter qFilter = new QFilter("datatype", "=", "3");
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                DynamicObject model = (DynamicObject) parentView.getModel().getValue("model");
                if (model != null) {
                    qFilter.and(new QFilter("model", "=", model.getLong("id")));
                }
            }
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
        
    }

    /**
     * validate the data map dimensions: column dimensions must have members and the combination must be unique
     */
    private void validateToDataMapDimension() {
        // Requires a member on every column-panel row, then builds a dimension/member key and
        // rejects it when another mapped column of the same category has the same key. With no
        // rows the uniqueness check is skipped.
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        Set<Long> rowDimIds = new HashSet<>(getDimIds(RANKPANEL));
        List<String> errorRowDim = new ArrayList<String>();
        List<DynamicObject> entrysTemp = new ArrayList<DynamicObject>(16);

        for (DynamicObject entry : entrys) {
            Long emid = entry.getLong("e_dimensionmemberid");
            Long dimId = entry.getLong("e_dimensionid.id");

            // A row without a member is an error only for column-panel dimensions; row-panel rows
            // without a member are skipped.
            if (emid == 0) {
                if(rowDimIds.contains(dimId)) {
                    errorRowDim.add(entry.getString("e_dimensionid.name"));
                }
                continue;
            }
            entrysTemp.add(entry);
        }

        if (!errorRowDim.isEmpty()) {
            this.updateValidateCache();
            // All missing dimension names are reported together in one message, joined by a
            // separator.
            throw new KDBizException(ResManager.loadResFormat("\u6570\u636e\u5bf9\u5e94\u7ef4\u5ea6\u4e2d\uff0c%1\u4e0d\u80fd\u4e3a\u7a7a\u3002", "FormColumnSettingPlugin_19",
                                                              "epm-eb-formplugin", new Object[]{String.join("\u3001", errorRowDim)}));
        }
        if (entrys.isEmpty()) {
            return ;
        }

        // order by dimension
        entrysTemp.sort(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject first, DynamicObject second) {
                // Ordering by dimension id makes the key independent of row order.
                Long sort0 = first.getLong("e_dimensionid.id");
                Long sort1 = second.getLong("e_dimensionid.id");
                return sort0.compareTo(sort1);
            }
        });

        // validate whether the dimension combination already exists
        String currentValue = "";

        // The key joins dimensionId_memberId pairs in dimension order: dimension 3 member 30 and
        // dimension 5 member 50 give 3_30_5_50.
        List<String> entrysIdconcat = new ArrayList<>();
        for (DynamicObject model : entrysTemp) {
            String number = model.getString("e_dimensionid.number");// 维度的编码
            String eid = model.getString("e_dimensionid.id");// 维度的id
            String emid = model.getString("e_dimensionmemberid");// 维度成员的id
            String membNum = model.getString("e_dimensionmembernum");// 维度成员的编码

            if (StringUtils.equals(number, SysDimensionEnum.AuditTrail.getNumber()) ) {
            	Member member = this.getIModelCacheHelper().getMember(number, IDUtils.toLong(emid));
            	// For the AuditTrail dimension, a variable member number starting with @ or a
            	// non-leaf member ends the loop, so pairs of later dimensions are left out of the
            	// key.
            	if(notEmpty(membNum) && membNum.startsWith("@") || member!=null && !member.isLeaf()) {
            		// 此时是变量或者是非 leaf成员，不作后续校验
            		break;
            	}
            }
            
            
            entrysIdconcat.add(eid + "_" + emid);
        }
        currentValue = String.join("_", entrysIdconcat);
        String key = (String) this.getView().getFormShowParameter().getCustomParam("columnkey");
        ColumnList columnList = this.getCacheColumns();
        List<BaseColumn> columns = (List<BaseColumn>) columnList.getColumns();
        // Only same-category columns are compared, and the edited column is skipped through its
        // key.
        List<BaseColumn> finds = columns.stream().filter(s -> s.getCategory().equals(columnCategory)).collect(Collectors.toList());
        for (BaseColumn model : finds) {
            if (!model.getKey().equals(key)) {
                List<DataMapDimension> dataMapDimensions = null;
                // Cal, Measure and RelationValue columns carry mappings; other types and columns
                // without mappings are skipped.
                if (model.getType() == ColumnEnum.Cal) {
                    CalculateColumn column = (CalculateColumn) model;
                    dataMapDimensions = column.getDataMapDimensions();
                } else if (model.getType() == ColumnEnum.Measure) {
                    MeasureColumn column = (MeasureColumn) model;
                    dataMapDimensions = column.getDataMapDimensions();
                } else if (model.getType() == ColumnEnum.RelationValue) {
                    RelationValueColumn column = (RelationValueColumn) (Object) model;
                    dataMapDimensions = column.getDataMapDimensions();
                }
                if (dataMapDimensions == null || dataMapDimensions.isEmpty()) {
                    continue;
                }

                // The other column's mappings are sorted the same way so equal combinations yield
                // equal keys.
                dataMapDimensions.sort(new Comparator<DataMapDimension>() {
                    @Override
                    public int compare(DataMapDimension first, DataMapDimension second) {
                        Long sort0 = first.getDimensionId();
                        Long sort1 = second.getDimensionId();
                        return sort0.compareTo(sort1);
                    }
                });

                String compareValue = "";

                List<String> compareIdconcat = new ArrayList<>(dataMapDimensions.size());
                for (DataMapDimension dataMapDimension : dataMapDimensions) {
                    String eid = String.valueOf(dataMapDimension.getDimensionId());
                    String emid = String.valueOf(dataMapDimension.getDimensionRememberId());
                    compareIdconcat.add(eid + "_" + emid);
                }
                compareValue = String.join("_", compareIdconcat);

                if (StringUtils.equals(compareValue, currentValue)) {
                    this.updateValidateCache();
                    throw new KDBizException(ResManager.loadKDString("\u6570\u636e\u5bf9\u5e94\u7ef4\u5ea6\u4e2d\uff1a\u8be5\u7ef4\u5ea6\u7ec4\u5408\u5df2\u7ecf\u5b58\u5728",  "FormColumnSettingPlugin_20", "epm-eb-formplugin", new Object[0]));
                }
            }
        }

    }
    
    /**
     * 文本列校验
     */
    private void validateTextRelationDimension() {
    	// Text columns are checked only when linked to a dimension; then dimension, metric and
    	// range text are all required.
    	boolean isRelationDim = (Boolean)this.getModel().getValue(ISRELATIONDIMENSION);
    	if(isRelationDim) { 
	    	   DynamicObject dimmModel = (DynamicObject)this.getModel().getValue(DIMENSIONID);
	   	    String rangeText = (String)this.getModel().getValue(DIMENSIONMEMBERRANGEID);
	   	    DynamicObject metricModel = (DynamicObject)this.getModel().getValue(METRICMEMBERID);
	   	    
	   	    if(dimmModel==null){
	   	    	this.updateValidateCache();
	   	        throw new KDBizException(getErrorInfoDimensionIsNotEmpty());
	   	    }
	   	    if(metricModel == null) {
   	    		this.updateValidateCache();
   	   	        throw new KDBizException(ResManager.loadKDString("\u5ea6\u91cf\u4e0d\u80fd\u4e3a\u7a7a", "FormColumnSettingPlugin_11",
                       "epm-eb-formplugin", new Object[0]));
	   	    }
	   	    if(StringUtils.isEmpty(rangeText)) {
	   	        this.updateValidateCache();
	   	        throw new KDBizException(getErrorInfoDimensionRemberRangeIsNotEmpty());
	   	    }
    	}
            
    }
    
    /**
     * 关联维度类型校验
     */
    private void validateRelationDimension() {
    	   // Relation-dimension columns need a business model, a dimension unused by another
    	   // dimension column, a relation dimension for single relations, and a relation scheme.
    	   DynamicObject bussModel = (DynamicObject)this.getModel().getValue(BUSSINESSMODELID);
	   	    DynamicObject dimmModel = (DynamicObject)this.getModel().getValue(DIMENSIONID);
	   	    String rangeText = (String)this.getModel().getValue(DIMENSIONMEMBERRANGEID);
	   	    DynamicObject relationBussModel = (DynamicObject)this.getModel().getValue(RELATIONBUSSINESSMODELID);
	   	    DynamicObject relationDissModel = (DynamicObject)this.getModel().getValue(RELATIONDIMENSIONID);
	   	    DynamicObject dissBussRelationModel = (DynamicObject)this.getModel().getValue(DIMENSIONRELATIONID);
	   	    
	   	    if(bussModel==null){
	   	        this.updateValidateCache();
                throw new KDBizException(getErrorInfoBussinessModelIsNotEmpty());
	   	    }
	   	    if(dimmModel==null){
	   	    	this.updateValidateCache();
	   	        throw new KDBizException(getErrorInfoDimensionIsNotEmpty());
	   	    }
	   	    this.ValidateRelationDimensionIsRepeat();
	   	    
	   	Object value = this.getModel().getValue(DIMENSIONRELATIONIDTYPE);
	   	// The relation dimension is skipped for multi-dimension relations and also when the
	   	// relation type is empty.
	   	if(relationDissModel == null&& value != null&&!StringUtils.equals("epm_multidimrelation", value.toString())) {
            this.updateValidateCache();
            throw new KDBizException(getErrorInfoRelationDimensionIsNotEmpty());
	   	}
	   	    // A relation scheme is required for both relation types.
	   	    if(dissBussRelationModel==null){
	   	        this.updateValidateCache();
	   	        throw new KDBizException(ResManager.loadKDString("\u7ef4\u5ea6\u4e1a\u52a1\u5173\u7cfb\u4e0d\u80fd\u4e3a\u7a7a", "FormColumnSettingPlugin_14",
                       "epm-eb-formplugin", new Object[0]));
	   	    }
    }

    /**
     * Message used where the business model or dataset is missing, both in validations and before
     * opening the member F7.
     */
    private String getErrorInfoBussinessModelIsNotEmpty() {
        return ResManager.loadKDString( "\u6570\u636e\u96c6\u4e0d\u80fd\u4e3a\u7a7a",  "FormColumnSettingPlugin_10", "epm-eb-formplugin", new Object[0]);
    }

    /**
     * Message used where no dimension is selected.
     */
    private String getErrorInfoDimensionIsNotEmpty() {
        return ResManager.loadKDString( "\u7ef4\u5ea6\u4e0d\u80fd\u4e3a\u7a7a",  "FormColumnSettingPlugin_8", "epm-eb-formplugin", new Object[0]);
    }

    /**
     * Message used where the member range text is empty.
     */
    private String getErrorInfoDimensionRemberRangeIsNotEmpty() {
        return ResManager.loadKDString( "\u7ef4\u5ea6\u6210\u5458\u8303\u56f4\u4e0d\u80fd\u4e3a\u7a7a",  "FormColumnSettingPlugin_9", "epm-eb-formplugin", new Object[0]);
    }
    
    /**
     * Message used where a single relation lacks its relation dimension.
     */
    private String getErrorInfoRelationDimensionIsNotEmpty() {
        return ResManager.loadKDString( "\u5173\u8054\u7ef4\u5ea6\u4e0d\u80fd\u4e3a\u7a7a",  "FormColumnSettingPlugin_13", "epm-eb-formplugin", new Object[0]);
    }
    /**
     * clear the data by the field'key
     * @param key field'key
     */
    private void clearRelationValues(String key) {
        // Cascades clears down the dependency chain: business model to dimension, dimension to
        // member range and its caches, relation or source business model to relation dimension,
        // relation dimension to both relation scheme fields.
        if (StringUtils.equals(key, BUSSINESSMODELID)) {
            this.getModel().setValue(DIMENSIONID, null);
        }
        if (StringUtils.equals(key, DIMENSIONID)) {
            this.getModel().setValue(DIMENSIONMEMBERRANGEID, null);
            this.clearCacheDimenRange();
        }
        if (StringUtils.equals(key,RELATIONBUSSINESSMODELID)||StringUtils.equals(key, FROMBUSSINESSMODELID)) {
            this.getModel().setValue(RELATIONDIMENSIONID, null);
        }
        if (StringUtils.equals(key, RELATIONDIMENSIONID)) {
            this.getModel().setValue(DIMENSIONRELATIONID, null);
            this.getModel().setValue(RELADIMENSIONRELATIONID, null);
        }

    }
}
