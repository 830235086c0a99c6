/*
 * Edits a declaration template whose two entry grids get their columns at runtime from a
 * serialized ColumnList: a main grid holds columns of category "h" and a business grid holds
 * columns of category "e". The working column list is kept as JSON in the page cache and mirrored
 * in the columnListInfo field. addOrGetCurrentColumnInfo reloads it, updataAllCurrentColumnInfo
 * replaces it and deleteCurrentColumnInfo removes one column. When the form opens,
 * loadCustomControlMetas emits the saved columns and passes their JSON on as a custom parameter,
 * which getEntityType, afterBindData and registDynamicProps read later. After the column or sort
 * dialog closes, both grids are rebuilt through dynamicCreateEntryField; save and publish validate
 * the template first and then store the column JSON or the status.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.applybill.util.ApplyTemplateUtils;
import kd.epm.eb.business.applytemplate.config.service.ApplyTemplateDimCfgService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.applyTemplate.TempDimConfig;
import kd.epm.eb.common.applyTemplate.constants.DimUseTypeEnum;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applybill.ApplyTempStatusEnum;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.ColumnList;
import kd.epm.eb.common.applytemplatecolumn.DimensionColumn;
import kd.epm.eb.common.applytemplatecolumn.RelationDimensionColumn;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description: 申报窗口模板
 */
public class ApplyDialogTemplateEditPlugin extends AbstractFormPlugin implements EntryGridBindDataListener, RowClickEventListener {


    /**
     * Form id of the column-setting dialog; the same string is its close-callback action id, so
     * closedCallBack uses it to tell which dialog returned.
     */
    private static final String KEY_EB_FORMCOLUMN_SETTING = "eb_formcolumn_setting";
    /**
     * Form id and callback action id of the sort dialog; closedCallBack casts its return data
     * straight to ColumnList instead of parsing JSON.
     */
    private static final String EB_APPLYTEMPLATE_SORTCFG = "eb_applytemplate_sortcfg";
    private static final String KEY_MAINENTRYENTITY = "mainentryentity";
    /**
     * Entry key of the business grid; its dynamic columns have category "e" and keys prefixed
     * "e_", while the main grid uses "h" and "h_".
     */
    private static final String KEY_BIZMAINENTRYENTITY = "bizentryentity";
    // 模板参数字段，存储列配置信息
    private static final String HEAD_ENTRYCFGJSON = "entrycfgjson";
    /**
     * Tag half of the large text field that stores the serialized ColumnList:
     * loadCustomControlMetas reads it from the stored record, setHeadEntrycfgJson writes it before
     * save, and publishing requires it to be non-empty.
     */
    private static final String HEAD_ENTRYCFGJSON_TAG = "entrycfgjson_tag";
    /**
     * Page-cache key of the current column list JSON; a null entry means the list was never
     * seeded, which afterBindData uses to seed it only once per page.
     */
    private static final String KEY_ENTRYCURRENTINFO = "EntryCurrentColumns";
    /**
     * Custom show parameter that carries the column JSON from loadCustomControlMetas to later
     * events, where getEntryFieldConfigFromFormParam parses it.
     */
    private static final String KEY_ENTRYCUSTOMPARAM = "entrycustomparam";

    private static final Log log = LogFactory.getLog(ApplyDialogTemplateEditPlugin.class);
    /**
     * Working copy of the cached column list; setEntryRowChanged, setHeadEntrycfgJson and
     * checkMainEntryRank read the field without reloading it, so they depend on an earlier
     * addOrGetCurrentColumnInfo or updataAllCurrentColumnInfo call having set it.
     */
    private ColumnList columnListInfo = null;
	/**
	 * Page-cache key of a JSON list of dimension panel entries, each a map with keys such as
	 * "panel", "memberId", "flag" and "dimensionId"; this class only reads it.
	 */
	protected static final String ALL = "allPoint";

    /**
     * Toolbar items that itemClick blocks with a tip while no dataset is chosen; the delete and
     * sort items are not in this list and skip that check.
     */
    private static String[] itemBar = {"main_addcol","main_editcol","biz_addcol","biz_editcol"};

    /**
     * Runs before the form's controls are created. For a stored template (pkId not null and not 0)
     * it loads the record, splits the saved columns by category and emits column metadata for each
     * grid. A new record, or one with an empty tag, gets no dynamic columns and no custom
     * parameter.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e){
        super.loadCustomControlMetas(e);
        BaseShowParameter baseShowParameter = (BaseShowParameter)e.getSource();
        Long pkId = (Long) baseShowParameter.getPkId();
        if (pkId == null || pkId == 0) {
            return;
        }

        DynamicObject eb_applytemplate = BusinessDataServiceHelper.loadSingleFromCache(pkId, "eb_applytemplate");
        String largeTextTag = eb_applytemplate.getString(HEAD_ENTRYCFGJSON_TAG);
         if (StringUtils.isNotEmpty(largeTextTag)) {
            ColumnList columnList = SerializationUtils.fromJsonString(largeTextTag, ColumnList.class);
            Collection<BaseColumn> columns = columnList.getColumns();
            // Only categories "h" and "e" are routed; a column with any other category reaches
            // neither grid.
            List<BaseColumn> main_collect = columns.stream().filter(ee -> "h".equals(ee.getCategory())).collect(Collectors.toList());
            List<BaseColumn> biz_collect = columns.stream().filter(ee -> "e".equals(ee.getCategory())).collect(Collectors.toList());
            addDynamicEntryField(e, main_collect, KEY_MAINENTRYENTITY);
            addDynamicEntryField(e, biz_collect, KEY_BIZMAINENTRYENTITY);
            // 传参过来，如果直接在view中获取会空指针
            baseShowParameter.setCustomParam(KEY_ENTRYCUSTOMPARAM, SerializationUtils.toJsonString(columnList));
        }
    }

    /**
     * Builds an EntryAp for the given grid key and columns, keeps only the "columns" part of its
     * control map, and appends a map with that id and those columns to the event's item list.
     */
    private void addDynamicEntryField(LoadCustomControlMetasArgs e, List<BaseColumn> collect, String keyMainentryentity) {
        EntryAp entryAp = ApplyTemplateUtils.createEntryAp(keyMainentryentity, collect, true);
        Map<String, Object> mapEntry = new HashMap();
        mapEntry.put("id", keyMainentryentity);
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        e.getItems().add(mapEntry);
    }

    /**
     * 插件可以实现这个方法返回一些索引信息，这个动态创建的实体行数据即可跟非分录的行数据一样，采用多索引访问
     * @param e
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Adds the field-to-position map from createPropIndex under "dataindex", so the client can
        // read rows of these runtime grids by field key.
        EntryGrid entrygrid = (EntryGrid)e.getSource();
        e.getData().put("dataindex",createPropIndex(entrygrid.getKey()));
    }

    /**
     * Builds the position map for one grid's row arrays. Four fixed keys come first, then the leaf
     * field keys in the order of the built EntryAp, then four trailing keys. Example: main columns
     * h_a and h_b give rk 0, seq 1, id 2, pid 3, h_a 4, h_b 5, l 6, s 7, vi 8, cprop 9.
     */
    public Map<String, Integer> createPropIndex(String entryInfo) {
        Map<String, Integer> dataIndex = new HashMap<>(16);
        dataIndex.put("rk", 0);
        dataIndex.put("seq", 1);
        dataIndex.put("id", 2);
        dataIndex.put("pid", 3);
        // Reloads the column list from the page cache on every call, so the index always follows
        // the latest cached columns.
        ColumnList columnList = addOrGetCurrentColumnInfo(null);
        Collection<BaseColumn> columns = columnList.getColumns();

        List<BaseColumn> collect = null;
        List<Control> items = null;
        List<String> fieldKeys = new ArrayList<>();
        if (KEY_MAINENTRYENTITY.equals(entryInfo)) {
            collect = columns.stream().filter(ee -> "h".equals(ee.getCategory())).collect(Collectors.toList());
            EntryAp entryAp = ApplyTemplateUtils.createEntryAp(KEY_MAINENTRYENTITY, collect, true);
            items = ((Container) entryAp.buildRuntimeControl()).getItems();
        } else if (KEY_BIZMAINENTRYENTITY.equals(entryInfo)) {
            collect = columns.stream().filter(ee -> "e".equals(ee.getCategory())).collect(Collectors.toList());
            EntryAp entryAp = ApplyTemplateUtils.createEntryAp(KEY_MAINENTRYENTITY, collect, true);
            items = ((Container) entryAp.buildRuntimeControl()).getItems();
        } else {
            // Any grid key other than the two known ones stops binding with a business exception.
            throw new KDBizException(ResManager.loadKDString("未识别的实体标识。","","",new Object[0]));
        }
        // Field positions start right after the four fixed entries, at 4.
        int i = dataIndex.size();
        // getEntryFieldKeys recurses into containers, so fields nested under group headers get
        // positions too, in depth-first order.
        getEntryFieldKeys(fieldKeys, items);
        for (String column : fieldKeys) {
            dataIndex.put(column, i++);
        }
        // The trailing keys take the next free positions: l gets i as it stands after the loop,
        // and the other three each take the next number.
        dataIndex.put("l", i);
        dataIndex.put("s", ++i);
        dataIndex.put("vi", ++i);
        dataIndex.put("cprop", ++i);

        return dataIndex;
    }

    /**
     *  插件必须实现这个方法，如果不实现，不会报错，跟没注册监听一样，也不会调用BindData方法
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        // 获取元数据动态属性集合
        MainEntityType oldMainType = e.getOriginalEntityType();
        // Registers the dynamic properties on a clone of the original entity type and hands the
        // clone back as the new type. A clone failure is logged and rethrown as KDException, which
        // stops the form from loading.
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            log.error(exp);
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()), new Object[0]);
        }
        // 注册动态属性
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        System.out.println("");
    }

    /**
     * When the dataset changes, every column is dropped and both grids are rebuilt with no dynamic
     * columns and one blank row each, because the old columns belonged to the previous dataset.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (StringUtils.equals(name, "dataset")) {
            // 清除所有列
            updataAllCurrentColumnInfo(new ColumnList());
            dynamicCreateEntryField(KEY_MAINENTRYENTITY);
            dynamicCreateEntryField(KEY_BIZMAINENTRYENTITY);
        }
        DynamicObject dy = getModel().getDataEntity();
        dy.getDynamicObjectCollection(KEY_MAINENTRYENTITY);
        e.getChangeSet();
    }



    /**
     * Seeds the page cache from the show parameter only when the cache has no entry yet, so later
     * rebinds do not overwrite columns edited in this session. The saved-column baseline is taken
     * from the parameter on every bind; with a null list, cacheOldColumnKeys leaves the old
     * baseline alone.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        ColumnList columnList = getEntryFieldConfigFromFormParam();
        if (getPageCache().get(KEY_ENTRYCURRENTINFO)==null && columnList != null  ) {
            updataAllCurrentColumnInfo(columnList);
            initPerfabEntryData(columnList);
        }
        cacheOldColumnKeys(columnList);
        // 数据加载完成不认为数据变化
        getModel().setDataChanged(false);
    }

    /**
     * For each grid-to-table pair in entityinfomap, loads default row values for the columns of
     * the matching category and makes sure the grid has at least one row. An entry whose key is
     * neither grid key only gets the blank row. The rows are written back to the entry cache so
     * the model keeps them.
     */
    private void initPerfabEntryData(ColumnList columnList) {
        Object pkValue = getModel().getDataEntity().getPkValue();
        Map<String, String> entityinfomap = columnList.getEntityinfomap();
        for (Map.Entry<String, String> mapentry : entityinfomap.entrySet()) {
            String entityname = mapentry.getKey();
            String tablename = mapentry.getValue();

            DynamicObjectCollection entryEntity = getModel().getEntryEntity(entityname);

            Collection<BaseColumn> columns = columnList.getColumns();
            // The category split is recomputed in every iteration; its result does not depend on
            // the current entry.
            List<BaseColumn> main_collect = columns.stream().filter(ee -> "h".equals(ee.getCategory())).collect(Collectors.toList());
            List<BaseColumn> biz_collect = columns.stream().filter(ee -> "e".equals(ee.getCategory())).collect(Collectors.toList());

            if(KEY_MAINENTRYENTITY.equals(entityname)){
                ApplyTemplateUtils.setEntryEntiryDefaultValue(tablename, pkValue, main_collect, entryEntity);
            } else if(KEY_BIZMAINENTRYENTITY.equals(entityname)){
                ApplyTemplateUtils.setEntryEntiryDefaultValue(tablename, pkValue, biz_collect, entryEntity);
            }
            // 初始化默认空行
            if (entryEntity.isEmpty()) {
                // A grid with no stored rows still shows one empty row to fill in.
                entryEntity.addNew();
            }

            // Without this write-back to the entry cache, the default values and the added row
            // would not stay in the model.
            getModel().updateEntryCache(entryEntity);

            getView().updateView(KEY_MAINENTRYENTITY);
            getView().updateView(KEY_BIZMAINENTRYENTITY);
        }
    }

    /**
     * Field controls prefixed "h_" or "e_" are set up by ApplyTemplateUtils.initControl with their
     * own grid and that grid's columns. A grid control that comes back with no children, as a
     * runtime-created grid does, is given its children rebuilt from the cached columns. The prefix
     * checks come first, and neither grid key starts with "h_" or "e_", so grid keys reach the
     * last two branches.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String controlKey = e.getKey();

        ColumnList columnList = addOrGetCurrentColumnInfo(null);
        if(columnList != null){
            Collection<BaseColumn> columns = columnList.getColumns();
            List<BaseColumn> h_collect = null;
            List<BaseColumn> e_collect = null;
            h_collect = columns.stream().filter(ee -> "h".equals(ee.getCategory())).collect(Collectors.toList());
            e_collect = columns.stream().filter(ee -> "e".equals(ee.getCategory())).collect(Collectors.toList());
            // 批量绑定监听
            if (controlKey.startsWith("h_")) {
                EntryGrid grid = (EntryGrid) this.getControl(KEY_MAINENTRYENTITY);
                ApplyTemplateUtils.initControl(e, controlKey, KEY_MAINENTRYENTITY ,grid, h_collect);
            } else if (controlKey.startsWith("e_")) {
                EntryGrid grid = (EntryGrid) this.getControl(KEY_BIZMAINENTRYENTITY);
                ApplyTemplateUtils.initControl(e, controlKey, KEY_BIZMAINENTRYENTITY, grid, e_collect);
            } else if (controlKey.equals(KEY_MAINENTRYENTITY)) {
                // 自动生成的分录无法得到监听不执行某些方法
                Control entryControl = e.getControl();
                if(entryControl != null){
                    EntryGrid entryGrid = (EntryGrid) entryControl;
                    if (entryGrid.getItems().isEmpty()) {
                        EntryAp entryAp = ApplyTemplateUtils.createEntryAp(KEY_MAINENTRYENTITY, h_collect, true);
                        List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
                        addThisViewToEntryGrid(entryGrid, fieldEdits);
                    }
                }
            } else if (controlKey.equals(KEY_BIZMAINENTRYENTITY)) {
                // 自动生成的分录无法得到监听不执行某些方法
                Control entryControl = e.getControl();
                if(entryControl != null){
                    EntryGrid entryGrid = (EntryGrid) entryControl;
                    if (entryGrid.getItems().isEmpty()) {
                        EntryAp entryAp = ApplyTemplateUtils.createEntryAp(KEY_BIZMAINENTRYENTITY, e_collect, true);
                        List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
                        addThisViewToEntryGrid(entryGrid, fieldEdits);
                    }
                }
            }
        }

    }

    /**
     * Binds each built control to this view and appends it to the grid. Containers other than
     * OperationColumn also have their nested children bound first; an OperationColumn is bound
     * without walking its children.
     */
    private void addThisViewToEntryGrid(EntryGrid entryGrid, List<Control> fieldEdits) {
        for (Control fieldEdit : fieldEdits) {
            if (fieldEdit instanceof Container) {
                if (fieldEdit instanceof OperationColumn) {
                    fieldEdit.setView(getView());
                } else {
                    addThisViewToEntryEditField(((Container) fieldEdit).getItems());
                    fieldEdit.setView(getView());
                }
            } else if (fieldEdit instanceof Control) {
                fieldEdit.setView(getView());
            }
            entryGrid.getItems().add(fieldEdit);
        }
    }

    /**
     * Depth-first collection of leaf field keys into fields. A container adds only its children's
     * keys, never its own, so createPropIndex indexes only real field columns.
     */
    private void getEntryFieldKeys(List<String> fields, List<Control> fieldEdits) {
        for (Control fieldEdit : fieldEdits) {
            if (fieldEdit instanceof Container) {

                getEntryFieldKeys(fields,((Container) fieldEdit).getItems());
            } else if (fieldEdit instanceof Control) {

                fields.add(fieldEdit.getKey());
            }
        }
    }

    /**
     * Recursive helper of addThisViewToEntryGrid that binds nested children to this view, with the
     * same OperationColumn exception, but without adding them to any grid.
     */
    private void addThisViewToEntryEditField(List<Control> items) {
        for (Control fieldEdit : items) {
            if (fieldEdit instanceof Container) {
                if (fieldEdit instanceof OperationColumn) {
                    fieldEdit.setView(getView());
                    continue;
                }
                addThisViewToEntryEditField(((Container) fieldEdit).getItems());
                fieldEdit.setView(getView());
            } else if (fieldEdit instanceof Control) {

                fieldEdit.setView(getView());
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * Rebuilds one grid from the cached columns. Properties are registered on the live entity type
     * first, so the new row created at the end carries the dynamic fields. Then column definitions
     * go to the client through createGridColumns, and the server-side grid items are replaced. The
     * grid's data is then wiped and one blank row is created, so every rebuild discards the rows
     * entered so far. An unknown entity number skips the column rebuild but still clears its data.
     */
    private void dynamicCreateEntryField(String entityNumber) {
        registDynamicProps(getModel().getDataEntityType());
        ColumnList columnList = addOrGetCurrentColumnInfo(null);
        Collection<BaseColumn> columns = columnList.getColumns();
        List<BaseColumn> collect = null;
        if (KEY_MAINENTRYENTITY.equals(entityNumber)) {
            collect = columns.stream().filter(e -> "h".equals(e.getCategory())).collect(Collectors.toList());
        } else if (KEY_BIZMAINENTRYENTITY.equals(entityNumber)) {
            collect = columns.stream().filter(e -> "e".equals(e.getCategory())).collect(Collectors.toList());
        }
        if(collect != null){
            EntryAp entryAp = ApplyTemplateUtils.createEntryAp(entityNumber, collect, true);

            IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
            // 这一步很关键，设置成员变量
            clientViewProxy.preInvokeControlMethod(entityNumber, "createGridColumns", entryAp.createControl());

            EntryGrid entryGrid = (EntryGrid) getView().getControl(entityNumber);
            entryGrid.getItems().clear();
            // 默认有分组头
            List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
            addThisViewToEntryGrid(entryGrid, fieldEdits);
        }

        getModel().deleteEntryData(entityNumber);
        getModel().createNewEntryRow(entityNumber);
        getView().updateView(entityNumber);
    }

    /**
     * Registers both grids as custom controls with this plugin as their data-bind listener;
     * without this, entryGridBindData would not be called for them.
     */
    @Override
    public void initialize() {
        super.initialize();

        // 开启自定义分录动态绑定
        getView().addCustomControls(new String[]{KEY_MAINENTRYENTITY});
        EntryGrid grid = (EntryGrid)getView().getControl(KEY_MAINENTRYENTITY);
        grid.addDataBindListener(this);

        getView().addCustomControls(new String[]{KEY_BIZMAINENTRYENTITY});
        EntryGrid grid1 = (EntryGrid)getView().getControl(KEY_BIZMAINENTRYENTITY);
        grid1.addDataBindListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(new String[]{"toolbarap"});
        addItemClickListeners(new String[]{"advcontoolbarap"});
        addItemClickListeners(new String[]{"advcontoolbarap1"});
        addBaseDataListener();
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(KEY_MAINENTRYENTITY);

        entryGrid.addRowClickListener(this);
        EntryGrid entryGrid1 = (EntryGrid) this.getView().getControl(KEY_BIZMAINENTRYENTITY);

        entryGrid1.addRowClickListener(this);
    }
    @Override
    public void entryRowClick(RowClickEvent evt) {
        setFocusFieldKey(evt);
    }
    /**
     * Remembers the last real focused column of each grid in the page cache under grid key plus
     * "focusKey", for example "mainentryentityfocusKey", which the delete handlers read. When the
     * click carries focus "0" or a blank value, the remembered column is restored instead. It
     * returns early if that is already the focus; otherwise it refocuses the clicked row on that
     * column and writes it into the entry state as "fieldKey".
     */
    private void setFocusFieldKey(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        String focusField = entryGrid.getEntryState().getFocusField();
        String key = entryGrid.getKey();

        // A focus value of "0" counts as no focus, the same as blank.
        if (!StringUtils.equals("0", focusField) && !StringUtils.isBlank(focusField)) {
            getPageCache().put(key + "focusKey", focusField);
        } else {
            Map<String, Object> state = entryGrid.getEntryState().getState();
            focusField = getPageCache().get(key + "focusKey");
            if (StringUtils.equals(focusField, entryGrid.getEntryState().getFocusField())) {
                return;
            }
            // Only the grid's top-level items are compared, so a remembered field nested inside a
            // container is not restored.
            List<Control> items = entryGrid.getItems();
            if (CollectionUtils.isNotEmpty(items)) {
                for (Control item : items) {
                    if (item.getKey().equals(focusField)) {
                        entryGrid.focusCell(evt.getRow(), focusField);
                        state.put("fieldKey", focusField);
                        return;
                    }
                }
            }
        }
    }

    /**
     * A double-click updates or restores the remembered focus column in the same way as a single
     * click.
     */
    public void entryRowDoubleClick(RowClickEvent evt) {
        setFocusFieldKey(evt);
    }

    /**
     * Both dialogs return the complete column list, which replaces the cached one, and then both
     * grids are rebuilt, clearing their rows. The column dialog returns JSON and the sort dialog
     * returns a ColumnList object. A null return leaves the columns unchanged.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (KEY_EB_FORMCOLUMN_SETTING.equals(actionId)) {
            String data = (String)closedCallBackEvent.getReturnData();
            if(data != null){
                ColumnList dataList = SerializationUtils.fromJsonString(data, ColumnList.class);
                updataAllCurrentColumnInfo(dataList);
                dynamicCreateEntryField(KEY_MAINENTRYENTITY);
                dynamicCreateEntryField(KEY_BIZMAINENTRYENTITY);
            }
        } else if (StringUtils.equals(EB_APPLYTEMPLATE_SORTCFG,actionId)) {
            Object data = closedCallBackEvent.getReturnData();
            if(data != null){
                ColumnList dataList = (ColumnList) data;
                updataAllCurrentColumnInfo(dataList);
                dynamicCreateEntryField(KEY_MAINENTRYENTITY);
                dynamicCreateEntryField(KEY_BIZMAINENTRYENTITY);
            }
        }
    }

    /**
     * For save, runs saveCheck and then passes the saved-column baseline to the operation; the
     * baseline is added even when saveCheck cancelled. For publish, runs beforeSaveCheck, then
     * requires stored column JSON with at least one measure column of category "h". Only then does
     * it write status "1" to the database, before the publish operation itself runs.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if (StringUtils.equals("save", formOperate.getOperateKey())) {
            saveCheck(args);
            addOldColumnKeysToParam(args);
        } else if (StringUtils.equals(formOperate.getOperateKey(), "bar_publish")) {
            boolean b = beforeSaveCheck();
            if (!b) {
                return;
            }
            LargeTextEdit largeTextEdit = (LargeTextEdit) this.getView().getControl(HEAD_ENTRYCFGJSON);
            String tagPropName = largeTextEdit.getTagFieldKey();
            String tags = (String) this.getModel().getValue(tagPropName);
            // An empty tag means the template was never saved with any columns, so it is reported
            // in the same way as having no main measure column.
            if(!StringUtils.isNotEmpty(tags)){
                this.getView().showTipNotification(ResManager.loadKDString("发布失败，主表单必须要有度量值列。","ApplyDialogTemplateEditPlugin_25","epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            ColumnList columnList = SerializationUtils.fromJsonString(tags, ColumnList.class);
            Collection<BaseColumn> columns = columnList.getColumns();
            if(columns==null||columns.isEmpty()){
                this.getView().showTipNotification(ResManager.loadKDString("发布失败，主表单必须要有度量值列。","ApplyDialogTemplateEditPlugin_25","epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;

            }
            // Counts the main-grid measure columns; the business grid's measure columns do not
            // satisfy the rule.
            long count = columns.stream().filter(s -> s.getType() == ColumnEnum.Measure && "h".equals(s.getCategory())).count();
            if(count==0){
                this.getView().showTipNotification(ResManager.loadKDString("发布失败，主表单必须要有度量值列。","ApplyDialogTemplateEditPlugin_25","epm-eb-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Persists status "1" through updateBizStatus, which saves the record directly and
            // clears the form's dirty flag.
            updateBizStatus("1");
            this.getView().showSuccessNotification(ResManager.loadKDString("发布成功。","ApplyTemplateEditPlugin_11","epm-eb-formplugin",new Object[0]));
        }
    }

    /**
     * Stores the keys of the columns present at the last load or save as the JSON option variable
     * "oldColumnKeys", for the save operation to read.
     */
    private void addOldColumnKeysToParam(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        operate.getOption().setVariableValue("oldColumnKeys", SerializationUtils.toJsonString(getOldColumnKeys()));
    }

    /**并且需要在保存前，将行数据都标记为脏数据，可以在getDataEntity时，将数据进行全量返回
     * @param args
     */
    public void saveCheck(BeforeDoOperationEventArgs args) {
        // Runs in order: number format and uniqueness, dataset, marking rows dirty, writing the
        // column JSON, then the hidden-dimension and row-dimension checks. Because the rows are
        // marked and the JSON written before the last two checks, those changes stay in the model
        // even if the save is cancelled.
        String number = (String)this.getModel().getValue("number");
        // Passes only when the number has a valid format and no other template in the model uses
        // it; either failure cancels here without a tip.
        if(CheckStringsUtil.checkNumber(number) && !checkNumber(number)){
        }else{
            args.setCancel(true);
            return;
        }

        Object dataset = this.getModel().getValue("dataset");

        // Both a null value and an empty string count as no dataset chosen.
        if(dataset != null && !"".equals(dataset)){
        }else{
            args.setCancel(true);
           getView().showTipNotification(ResManager.loadKDString("请选择数据集。","ApplyDialogTemplateEditPlugin_0","epm-eb-formplugin",new Object[0]));
            return;
        }

        // 将分录行标记为已修改
        setEntryRowChanged(KEY_MAINENTRYENTITY);
        setEntryRowChanged(KEY_BIZMAINENTRYENTITY);
        // 设置模板参数字段
        setHeadEntrycfgJson();
        // 检查隐藏维是否都已选择成员
        String msg0 = checkHidPanel();
		if(msg0.length()>0){
			getView().showTipNotification(msg0);
			args.setCancel(true);
            return;
		}
        // 检查行维面板的维度是否都已在主表单增列
        String msg1 = checkMainEntryRank();
        if (msg1.length()>0) {
            getView().showTipNotification(msg1);
            args.setCancel(true);
        }
    }


    private boolean checkNumber(String number) {
        // Returns true when another template of the same model already has this number. With no
        // model chosen, getModelId gives 0 and the lookup filters on model 0.
        Long modelId = getModelId();


        QFilter qf1 = new QFilter("number", "=", number);
        QFilter qf2 = new QFilter("model", "=", modelId);
        // id存在表示更新数据，需排除自身
        Object id = getModel().getValue("id");
        // A zero id means an unsaved record, so no self-exclusion is needed.
        if (id != null && ((Long) id != 0)) {
            qf1.and(new QFilter("id", "!=", id));
        }
        return QueryServiceHelper.exists("eb_applytemplate", new QFilter[]{qf1, qf2});
    }

    /**
     * Returns an empty string when every hidden-dimension entry has a member, and an error message
     * otherwise. An empty panel cache means no dimension was set up at all. Example: panel1
     * entries with flags A and B, where only B lacks a memberId, give a message that lists [B].
     */
    private String checkHidPanel() {
		String msg = "";
        String allPanelCacheStr = getPageCache().get(ALL);
		if (StringUtils.isEmpty(allPanelCacheStr)){
			// 模板未设置任何维度，无法保存。
	        msg = ResManager.loadKDString("模板未设置任何维度，无法保存。", "ApplyTemplateEditPlugin_16", "epm-eb-formplugin",new Object[]{});
			return msg;
		}
        List<Map<String, String>> allList = (List<Map<String, String>>) SerializationUtils.fromJsonString(allPanelCacheStr, List.class);

        List<Map<String, String>> collect = allList.stream().filter(l -> ("panel1").equals(l.get("panel"))).collect(Collectors.toList());
        List<String> flags = new ArrayList<>();
        collect.forEach(c ->{
        	if(StringUtils.isEmpty(c.get("memberId"))) {
        		flags.add(c.get("flag"));
        	}
        });

	    if(flags.size()>0){
	         // The flags list itself is the format argument, so the message shows it in list form.
	         msg =ResManager.loadResFormat("隐藏维%1字段未选择成员数据，无法保存！", "ApplyTemplateEditPlugin_1", "epm-eb-formplugin",new Object[]{flags});
	    }
		return msg;
    }

    /**
     * Reports an error when a dimension of the row-dimension panel ("panel3") has no main-grid
     * column. It reads the panel cache without an emptiness check; both callers run checkHidPanel
     * first and stop when that cache is empty.
     */
    private String checkMainEntryRank() {
        String msg = "";

        List<Map<String, String>> allList = SerializationUtils.fromJsonString(this.getPageCache().get(ALL),List.class);

        //查询出行维面板的所有维度
        List<String> dimensionIds = allList.stream().filter(l -> ("panel3").equals(l.get("panel"))).map(l -> l.get("dimensionId")).collect(Collectors.toList());

        // 主表单列配置json
        Collection<BaseColumn> columns = columnListInfo.getColumns();
        log.info("applyTemplateColumnCfgInfo----" + SerializationUtils.toJsonString(columnListInfo));


        Iterator<BaseColumn> iterator = columns.iterator();

        List<String> dimensionIds2 = new ArrayList<>();
        while (iterator.hasNext()) {
            BaseColumn column = iterator.next();
            String key = column.getKey();
            // Only main-grid columns count; a business column on the same dimension does not
            // satisfy the rule.
            if (key.startsWith("h_")) {
                int value = column.getType().getValue();
                // Type values 1 and 4 are cast to DimensionColumn and RelationDimensionColumn;
                // every other column type adds nothing.
                switch (value) {
                    case 1:
                        DimensionColumn column1 = (DimensionColumn) column;
                        // Ids are compared as strings so they match the panel's string dimensionId
                        // values.
                        String dimensionId1 = String.valueOf(column1.getDimensionId());
                        dimensionIds2.add(dimensionId1);
                        break;
                    case 4:
                        RelationDimensionColumn column4 = (RelationDimensionColumn) column;
                        String dimensionId4 = String.valueOf(column4.getDimensionId());
                        dimensionIds2.add(dimensionId4);
                        break;
                    default:
                        break;
                }
            }


        }
        // 行维度面板是否存在主表单列配置没有的维度（顺序无所谓）
        dimensionIds.removeAll(dimensionIds2);
        if (dimensionIds.size()>0) {
            //保存失败。行维面板存在维度尚未在主表单进行增列操作，请增加。
            msg = ResManager.loadKDString("保存失败。行维面板存在维度尚未在主表单进行增列操作，请增加。", "ApplyDialogTemplateEditPlugin_8", "epm-eb-formplugin", new Object[0]);
            return msg;
        }
        return msg;
    }

    /**
     * Flags every row of the grid as changed so the whole entry is sent with the save. It skips
     * the grid when the working list has no columns, or none with the grid's prefix: a name
     * starting with "main" uses "h_", any other name uses "e_".
     */
    private void setEntryRowChanged(String entryname) {

        if (columnListInfo == null || CollectionUtils.isEmpty(columnListInfo.getColumns())) {
            return;
        }

        List<BaseColumn> baseColumns = new ArrayList<>(columnListInfo.getColumns());
        if(entryname.startsWith("main")){
            List<BaseColumn> hCols = baseColumns.stream().filter(t -> t.getKey().startsWith("h_")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(hCols)) {
                return;
            }
        }
        else{
            List<BaseColumn> eCols = baseColumns.stream().filter(t -> t.getKey().startsWith("e_")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(eCols)) {
                return;
            }
        }

        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryname);

        for (DynamicObject row : entryEntity) {
            // Sets the changed flag through setBizChanged with the arguments 2 and true on each
            // row's data-entity state.
            row.getDataEntityState().setBizChanged(2, true);
        }
        // 先进行缓存。主要是有dataEntity为false后，后面的操作会刷新dataEntity，导致行数据状态丢失
        getModel().updateEntryCache(entryEntity);
    }

    /**
     * After a successful save, the current columns become the new saved baseline, and a published
     * template is checked for variable conflicts. A refresh returns early and leaves the baseline
     * alone.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("refresh".equals(operateKey)) {
            return;
        }
        if ("save".equals(operateKey)) {
            ColumnList columnList = addOrGetCurrentColumnInfo(null);
            cacheOldColumnKeys(columnList);
            checkVarSetAfterSave(columnList);
        }
    }

    /**
     * Writes the working column list as JSON into the tag field of the large text control. An
     * empty entity map is first filled with both grid keys and empty table names, so
     * initPerfabEntryData visits both grids when the template is reopened.
     */
    private void setHeadEntrycfgJson() {
        LargeTextEdit largeTextEdit = (LargeTextEdit)this.getView().getControl(HEAD_ENTRYCFGJSON);
        String tagPropName = largeTextEdit.getTagFieldKey();

        Map<String, String> entityinfomap = columnListInfo.getEntityinfomap();
        if(entityinfomap.size()==0){
            entityinfomap.put(KEY_MAINENTRYENTITY,"");
            entityinfomap.put(KEY_BIZMAINENTRYENTITY,"");
        }
        getModel().setValue(tagPropName, SerializationUtils.toJsonString(columnListInfo));
    }


    /**
     * Handles the two delete confirmations. The remembered focus column is cleared from the cache
     * before any check runs, so after a refused delete the user has to click a cell again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (StringUtils.equals(callBackId, "maincoldelete")) {
            if (result == MessageBoxResult.Cancel) {
                return;
            }
            String focusField = getPageCache().get("mainentryentityfocusKey");
            // 清空焦点列缓存
            getPageCache().put("mainentryentityfocusKey","");
            if (StringUtils.isNotEmpty(focusField)) {
                // Throws and aborts the delete when the template is not in draft status and the
                // column was already saved.
                checkStatusB4DelColumn(focusField);
                // A bare column that carries only the key; deleteCurrentColumnInfo matches on key
                // alone.
                BaseColumn baseColumn = new BaseColumn();
                baseColumn.setKey(focusField);
                ColumnList columnList = addOrGetCurrentColumnInfo(null);
                Optional<BaseColumn> first = columnList.getColumns().stream().filter(t -> t.getKey().equals(focusField)).findFirst();
                if (!first.isPresent()) {
                    getView().showTipNotification(ResManager.loadResFormat("请先选择列的任意单元格。", "ApplyDialogTemplateEditPlugin_22", "epm-eb-formplugin", new Object[0]));
                    return;
                }

                BaseColumn focusCol = first.get();
                Set<String> errorInfos = new HashSet<>(16);
                // Stays 0 for columns that are neither kind of dimension column, so only a config
                // whose dimid is 0 could match them.
                long dimensionId = 0L;

                if (focusCol instanceof DimensionColumn) {
                    DimensionColumn dimensionColumn = (DimensionColumn) focusCol;
                    dimensionId = dimensionColumn.getDimensionId();
                } else if (focusCol instanceof RelationDimensionColumn) {
                    RelationDimensionColumn relationDimensionColumn = (RelationDimensionColumn) focusCol;
                    dimensionId = relationDimensionColumn.getDimensionId();
                }

                // Loads the dimension configuration of the stored template; any config whose use
                // type maps to a known enum and whose dimension equals the column's blocks the
                // delete.
                List<ApplyTemplateDimCfgEntity> dimCfgList = ApplyTemplateDimCfgService.getInstance().getDimCfgListByTemplateId(IDUtils.toLong(getModel().getValue("id")));
                for (ApplyTemplateDimCfgEntity applyTemplateDimCfgEntity : dimCfgList) {
                    Long dimid = applyTemplateDimCfgEntity.getDimid();
                    String usetype = applyTemplateDimCfgEntity.getUsetype();
                    DimUseTypeEnum useTypByValue = DimUseTypeEnum.getUseTypByValue(usetype);
                    if (useTypByValue == null) {
                        continue;
                    }
                    // The long dimensionId is boxed to Long here, so equals compares values; for
                    // example 0L matches only a Long 0.
                    if (dimid.equals(dimensionId)) {
                        errorInfos.add(useTypByValue.getDesc());
                        continue;
                    }
                }

                if (CollectionUtils.isNotEmpty(errorInfos)) {
                    // Several use types are joined with commas into one message; the set removes
                    // duplicate descriptions.
                    getView().showTipNotification(ResManager.loadResFormat("此字段使用的维度已用于基础设置中的[%1]，不能删除。", "ApplyDialogTemplateEditPlugin_21", "epm-eb-formplugin", new Object[]{String.join(",",errorInfos)}));
                    return;
                }

                // A column referenced by another main-grid column, or used for summing by a
                // business column, cannot be deleted; the first reason found is shown.
                String errormessage = ApplyTemplateUtils.validateKeyIsRefrence(focusField, (List<BaseColumn>) columnList.getColumns(), "h");
                String errormessage1 = ApplyTemplateUtils.validateKeyIsRefrenceSummary(focusField, (List<BaseColumn>) columnList.getColumns());
                if(StringUtils.isNotEmpty(errormessage)){
                    getView().showTipNotification(ResManager.loadResFormat("此字段已被[%1]字段引用，不能删除。", "ApplyDialogTemplateEditPlugin_20", "epm-eb-formplugin", new Object[]{errormessage}));
                } else if (StringUtils.isNotEmpty(errormessage1)){
                    getView().showTipNotification(ResManager.loadResFormat("此字段已被业务计划表单的[%1]字段用于汇总，不能删除。", "ApplyDialogTemplateEditPlugin_21", "epm-eb-formplugin", new Object[]{errormessage1}));
                } else {
                    // Removal updates the cache, and rebuilding only the main grid also clears its
                    // rows.
                    deleteCurrentColumnInfo(baseColumn);
                    dynamicCreateEntryField(KEY_MAINENTRYENTITY);
                }
            } else {
                getView().showTipNotification(ResManager.loadResFormat("请先选择列的任意单元格。", "ApplyDialogTemplateEditPlugin_22", "epm-eb-formplugin", new Object[0]));
            }
        } else if (StringUtils.equals(callBackId, "bizcoldelete")) {
            if (result == MessageBoxResult.Cancel) {
                return;
            }
            String focusField = getPageCache().get("bizentryentityfocusKey");
            // 清空焦点列缓存
            getPageCache().put("bizentryentityfocusKey","");
            if (StringUtils.isNotEmpty(focusField)) {
                // The business-grid delete runs the same status and reference checks, but not the
                // dimension-configuration check, and references are checked within category "e".
                checkStatusB4DelColumn(focusField);
                BaseColumn baseColumn = new BaseColumn();
                baseColumn.setKey(focusField);
                //删除经营计划表单的列
                ColumnList columnList = addOrGetCurrentColumnInfo(null);

                String errormessage = ApplyTemplateUtils.validateKeyIsRefrence(focusField, (List<BaseColumn>) columnList.getColumns(), "e");
                String errormessage1 = ApplyTemplateUtils.validateKeyIsRefrenceSummary(focusField, (List<BaseColumn>) columnList.getColumns());
                if(StringUtils.isNotEmpty(errormessage)){
                    getView().showTipNotification(ResManager.loadResFormat("此字段已被[%1]字段引用，不能删除。", "ApplyDialogTemplateEditPlugin_20", "epm-eb-formplugin", new Object[]{errormessage}));
                } else if (StringUtils.isNotEmpty(errormessage1)){
                    getView().showTipNotification(ResManager.loadResFormat("此字段已被业务计划表单的[%1]字段用于汇总，不能删除。", "ApplyDialogTemplateEditPlugin_21", "epm-eb-formplugin", new Object[]{errormessage1}));
                } else {
                    deleteCurrentColumnInfo(baseColumn);
                    dynamicCreateEntryField(KEY_BIZMAINENTRYENTITY);
                }
            } else {
                getView().showTipNotification(ResManager.loadResFormat("请先选择列的任意单元格。", "ApplyDialogTemplateEditPlugin_22", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if(Arrays.asList(itemBar).contains(itemKey)) {
            Object dataset = this.getModel().getValue("dataset");
            if (dataset == null || "".equals(dataset)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择数据集。", "ApplyDialogTemplateEditPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
		if (StringUtils.equals("main_addcol",itemKey)) {

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(KEY_EB_FORMCOLUMN_SETTING);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, KEY_EB_FORMCOLUMN_SETTING));

            Map<String, Object> params = new HashMap<>(2);
            ColumnList columnList = addOrGetCurrentColumnInfo(null);
            // 主表单列设置，最多可设置100列
            Collection<BaseColumn> columns = columnList.getColumns();
            // The 100-column limit counts the columns of both grids, so the main add button is
            // refused once the total reaches 100; the business add button has no such limit.
            if (columns.size() >= 100) {
                throw new KDBizException(ResManager.loadKDString("申报模板不能超过100列。", "", "epm-eb-formplugin",new Object[0]));
            }
            // The dialog gets the whole list as JSON and a null column key, meaning a new column
            // of the given category.
            params.put("columnList", SerializationUtils.toJsonString(columnList));
            params.put("columnkey", null);
            params.put("columnCategory","h");
            params.put("modelId", getModelId());
            formShowParameter.setCustomParams(params);

            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("800");//弹出的页面宽度
            styleCss.setHeight("700");//弹出的页面高度
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

            getView().showForm(formShowParameter);

		}else if(StringUtils.equals("biz_addcol",itemKey)) {

            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(KEY_EB_FORMCOLUMN_SETTING);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, KEY_EB_FORMCOLUMN_SETTING));

            Map<String, Object> params = new HashMap<>(2);
            ColumnList columnList = addOrGetCurrentColumnInfo(null);
            params.put("columnList", SerializationUtils.toJsonString(columnList));
            params.put("columnkey", null);
            params.put("columnCategory","e");
            // Only the business dialogs receive the extra "filed" parameter, naming the button
            // that opened them.
            params.put("filed", "biz_addcol");
            params.put("modelId", getModelId());
            formShowParameter.setCustomParams(params);

            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("800");//弹出的页面宽度
            styleCss.setHeight("700");//弹出的页面高度
            formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

            getView().showForm(formShowParameter);
		} else if (StringUtils.equals("main_delcol", itemKey)) {
            // Uses the remembered focus column, not the grid's live focus, so a column clicked
            // earlier still counts after focus moves to the row number.
            String focusKey = getPageCache().get("mainentryentityfocusKey");
            ColumnList columnList = addOrGetCurrentColumnInfo(null);
            Optional<BaseColumn> first = columnList.getColumns().stream().filter(t -> t.getKey().equals(focusKey)).findFirst();
            if (!first.isPresent()) {
                getView().showTipNotification(ResManager.loadResFormat("请先选择列的任意单元格。", "ApplyDialogTemplateEditPlugin_22", "epm-eb-formplugin", new Object[0]));
                return;
            }
            BaseColumn baseColumn = first.get();
            // The confirmation shows the column title; its callback id routes the answer to
            // confirmCallBack.
            this.getView().showConfirm(ResManager.loadResFormat("是否要将【%1】列删除？", "", "epm-eb-formplugin", new Object[]{baseColumn.getTitle()}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("maincoldelete"));

        } else if (StringUtils.equals("biz_delcol", itemKey)) {
            String focusKey = getPageCache().get("bizentryentityfocusKey");
            ColumnList columnList = addOrGetCurrentColumnInfo(null);
            Optional<BaseColumn> first = columnList.getColumns().stream().filter(t -> t.getKey().equals(focusKey)).findFirst();
            if (!first.isPresent()) {
                getView().showTipNotification(ResManager.loadResFormat("请先选择列的任意单元格。", "ApplyDialogTemplateEditPlugin_22", "epm-eb-formplugin", new Object[0]));
                return;
            }
            BaseColumn baseColumn = first.get();
            this.getView().showConfirm(ResManager.loadResFormat("是否要将【%1】列删除？", "", "epm-eb-formplugin", new Object[]{baseColumn.getTitle()}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("bizcoldelete"));
        } else if ("main_editcol".equals(itemKey)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(KEY_EB_FORMCOLUMN_SETTING);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, KEY_EB_FORMCOLUMN_SETTING));

            Map<String, Object> params = new HashMap<>(2);
            EntryGrid entryGrid = (EntryGrid) getView().getControl("mainentryentity");
            // Edit uses the grid's live focus field; "0" or empty means no column cell is
            // selected.
            String focusField = entryGrid.getEntryState().getFocusField();
            if (StringUtils.isNotEmpty(focusField) && !"0".equals(focusField)) {

                ColumnList columnList = addOrGetCurrentColumnInfo(null);
                // Only the main edit checks that the focused key is a configured column and throws
                // if it is not; the business edit passes the key on unchecked.
                boolean match = columnList.getColumns().stream().anyMatch(e -> e.getKey().equals(focusField));
                if(!match){
                    throw new KDBizException(ResManager.loadResFormat("请先选择列的任意单元格。", "ApplyDialogTemplateEditPlugin_22", "epm-eb-formplugin", new Object[0]));

                }
                params.put("columnList", SerializationUtils.toJsonString(columnList));
                params.put("columnkey", focusField);
                params.put("columnCategory","h");
                params.put("modelId", getModelId());
                // 非暂存状态下已保存的列不能修改
                params.put("canNotEdit", isOldFieldOnNoSaveStatus(focusField));
                // A column referenced by another column or by a summary may still be edited, but
                // its type may not change.
                params.put("canNotChangeType", !canEditType(focusField, columnList, "h")); // 被引用的列不能修改类型的校验
                formShowParameter.setCustomParams(params);

                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("800");//弹出的页面宽度
                styleCss.setHeight("600");//弹出的页面高度
                formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

                getView().showForm(formShowParameter);
            } else {
                getView().showTipNotification(ResManager.loadResFormat("请先选择列的任意单元格。", "ApplyDialogTemplateEditPlugin_22", "epm-eb-formplugin", new Object[0]));
            }
        } else if ("biz_editcol".equals(itemKey)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(KEY_EB_FORMCOLUMN_SETTING);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCloseCallBack(new CloseCallBack(this, KEY_EB_FORMCOLUMN_SETTING));

            Map<String, Object> params = new HashMap<>(2);

            EntryGrid entryGrid = (EntryGrid) getView().getControl("bizentryentity");
            String focusField = entryGrid.getEntryState().getFocusField();
            if (StringUtils.isNotEmpty(focusField) && !"0".equals(focusField)) {
                ColumnList columnList = addOrGetCurrentColumnInfo(null);
                params.put("columnList", SerializationUtils.toJsonString(columnList));
                params.put("columnkey", focusField);
                params.put("columnCategory","e");
                params.put("filed", "biz_editcol");
                params.put("modelId", getModelId());
                // 非暂存状态下已保存的列不能修改
                params.put("canNotEdit", isOldFieldOnNoSaveStatus(focusField));
                params.put("canNotChangeType", !canEditType(focusField, columnList, "e"));  // 被引用的列不能修改类型的校验
                formShowParameter.setCustomParams(params);

                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("800");//弹出的页面宽度
                styleCss.setHeight("600");//弹出的页面高度
                formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);

                getView().showForm(formShowParameter);
            } else {
                getView().showTipNotification(ResManager.loadResFormat("请先选择列的任意单元格。", "ApplyDialogTemplateEditPlugin_22", "epm-eb-formplugin", new Object[0]));
            }
        } else if (StringUtils.equals("main_sort",itemKey)) {
            openSortCfgPage("main");
        } else if(StringUtils.equals("biz_sort",itemKey)){
            openSortCfgPage("biz");
        }
	}

    /**
     * Returns true only when neither reference check returns a message, that is, no other column
     * refers to this one directly or through a summary.
     */
    private boolean canEditType(String focusField, ColumnList columnList, String columnCategory) {
        String errormessage = ApplyTemplateUtils.validateKeyIsRefrence(focusField, (List<BaseColumn>) columnList.getColumns() ,columnCategory);
        String errormessage1 = ApplyTemplateUtils.validateKeyIsRefrenceSummary(focusField, (List<BaseColumn>) columnList.getColumns());
        return StringUtils.isEmpty(errormessage) && StringUtils.isEmpty(errormessage1);
    }

    private boolean beforeSaveCheck() {
        // Checks publish preconditions in order: saved record, number format, number unique in the
        // model, dataset chosen, hidden-dimension members set, and row dimensions present as main
        // columns. Unlike saveCheck, each failure shows a tip. In the last two messages the save
        // word is swapped for the publish word, so they read as publish failures.
        long pkid =(long) getModel().getDataEntity().getPkValue();
        if(pkid==0){
            getView().showTipNotification(ResManager.loadKDString("请先保存单据。","ApplyTemplateEditPlugin_0","epm-eb-formplugin",new Object[0]));
            return false;
        }


        String number = (String)this.getModel().getValue("number");
        if(!CheckStringsUtil.checkNumber(number)){
            getView().showTipNotification(ResManager.loadKDString("编码只能以数字、半角字母、小数点组成，且不能存在两个连续的小数点以及以小数点开头和结尾。","ApplyTemplateEditPlugin_13","epm-eb-formplugin",new Object[0]));
            return false;
        }
        if(checkNumber(number)){
            getView().showTipNotification(ResManager.loadKDString("体系下已存在相同编码的模板，请修改后重试。","ApplyTemplateEditPlugin_12","epm-eb-formplugin",new Object[0]));
            return false;
        }
        Object dataset = this.getModel().getValue("dataset");
        if(dataset != null && !"".equals(dataset)){

        }else{
            getView().showTipNotification(ResManager.loadKDString("请选择数据集。","ApplyDialogTemplateEditPlugin_0","epm-eb-formplugin",new Object[0]));
            return false;
        }
        // 检查隐藏维是否都已选择成员
        String msg0 = checkHidPanel();
        String saveDesc = ResManager.loadKDString("保存", "", "epm-eb-formplugin", new Object[0]);
        String publishDesc = ResManager.loadKDString("发布", "", "epm-eb-formplugin", new Object[0]);
        if(msg0.length()>0){
            String msg2 = msg0.replace(saveDesc, publishDesc);
            getView().showTipNotification(msg2);
            return false;
        }
        // 检查行维面板的维度是否都已在主表单增列
        String msg1 = checkMainEntryRank();
        if (msg1.length()>0) {
            String msg2 = msg1.replace(saveDesc, publishDesc);
            getView().showTipNotification(msg2);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Loads a fresh copy of the record, sets its status and saves it directly. It then mirrors the
     * status into the form and clears the dirty flag, so the page does not treat the change as
     * unsaved. An unsaved record throws; if the load returns null, nothing changes.
     */
    private void updateBizStatus(String status) {
        Object pk = getModel().getDataEntity().getPkValue();
        if (pk == null || (long) pk == 0) {
            throw new KDBizException(ResManager.loadKDString("请先保存单据。","ApplyTemplateEditPlugin_0","epm-eb-formplugin",new Object[0]));
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(getModel().getDataEntity().getPkValue(), getModel().getDataEntityType());
        if (model != null) {
            model.set("templatestatus", status);
            SaveServiceHelper.save(new DynamicObject[]{model});

            getModel().setValue("templatestatus", status);
            getModel().setDataChanged(false);
        }
    }

    /**
     * Puts a Base64-serialized clone of the chosen grid's rows under the shared page-cache key
     * "entryData"; both grids use that key, so the last opening wins. The sort dialog gets the
     * full column list and the grid type, and its result comes back in closedCallBack.
     */
    private void openSortCfgPage(String type) {
        if (StringUtils.equals(type, "main")) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("mainentryentity");
            getPageCache().put("entryData", SerializationUtils.serializeToBase64(entryEntity.clone()));
        } else {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("bizentryentity");
            getPageCache().put("entryData", SerializationUtils.serializeToBase64(entryEntity.clone()));
        }
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId(EB_APPLYTEMPLATE_SORTCFG);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this,EB_APPLYTEMPLATE_SORTCFG));

        ColumnList columnList = addOrGetCurrentColumnInfo(null);

        Map<String, Object> params = new HashMap(16);
        params.put("columnList",SerializationUtils.toJsonString(columnList));
        params.put("type", type);
        formShowParameter.setCustomParams(params);

        getView().showForm(formShowParameter);
    }


    /**
     * True only when the template is not in draft status and the key is in the saved baseline;
     * columns added since the last save stay editable.
     */
    private boolean isOldFieldOnNoSaveStatus(String fieldStr) {
        // 模板非暂存状态且该列已保存过
        return isNotSaveStatus() && getOldColumnKeys().contains(fieldStr);
    }

    /**
     * Throws to abort a delete under the same condition as isOldFieldOnNoSaveStatus.
     */
    private void checkStatusB4DelColumn(String focusField) {
        if (isNotSaveStatus() && getOldColumnKeys().contains(focusField)) {
            throw new KDBizException(ResManager.loadResFormat("当前模板非暂存状态，不可删除已保存的列。", "ApplyDialogTemplateEditPlugin_24", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Parses the status field as an int; a null or non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int getStatus() {
        String status = (String) getModel().getValue("templatestatus");
        return Integer.parseInt(status);
    }

    /**
     * Draft status is the value of ApplyTempStatusEnum.SAVE; every other status counts as not
     * draft.
     */
    private boolean isNotSaveStatus() {
        return ApplyTempStatusEnum.SAVE.getValue() != getStatus();
    }

    /**
     * Returns the saved-column baseline from the page cache, or an empty set when none is cached,
     * so before any load every column counts as new.
     */
    private Set getOldColumnKeys(){
        Set<String> columnKeys;
        String cacheStr = getPageCache().get("oldColumnKeys");
        if(StringUtils.isEmpty(cacheStr)){
            columnKeys = new HashSet<>(16);
        }else{
            columnKeys = (Set)SerializationUtils.fromJsonString(cacheStr,HashSet.class);
        }
        return columnKeys;
    }

    /**
     * A null list leaves the previous baseline in place; otherwise every current column key
     * replaces it.
     */
    private void cacheOldColumnKeys(ColumnList columnList) {
        if (columnList != null) {
            Set<String> keys = columnList.getColumns().stream().map(BaseColumn::getKey).collect(Collectors.toSet());
            getPageCache().put("oldColumnKeys", SerializationUtils.toJsonString(keys));
        }
    }

    /**
     * Only for published templates: collects the variables that the columns and the cached
     * dimension configuration use, grouped by dimension number. Each report-scheme assignment that
     * references this template has its own variables checked against them. The messages are joined
     * into one tip; the save has already happened, so nothing is cancelled.
     */
    private void checkVarSetAfterSave(ColumnList columnList) {
        DynamicObject obj = getModel().getDataEntity();
        int templateStatus = obj.getInt("templatestatus");
        if (ApplyTempStatusEnum.PUBLISH.getValue() != templateStatus || columnList == null) {
            return;
        }

        Map<String, Set<String>> varInfo = new HashMap<>(16);
        String dimConfigStr = (String) this.getModel().getValue("cachedata_tag");
        List<TempDimConfig> allDimConfig = SerializationUtils.fromJsonStringToList(dimConfigStr, TempDimConfig.class);
        TemplateVarCommonUtil.selectApplyTempVarInfo(columnList, allDimConfig, varInfo);
        if (varInfo.isEmpty()) {
            return;
        }
        Map<String, List<String>> varInfoList = new HashMap<>(varInfo.size());
        // Copies each set into a list for the checker; the variables per dimension keep no
        // particular order.
        varInfo.forEach((dimNum, vars) -> varInfoList.put(dimNum, new ArrayList<>(vars)));

        // Assignments are keyed by id; schemeAssignInfo supplies the name placed into each message
        // prefix.
        Map<Long, Map<String, List<String>>> refRptSchemeAssignVars = TemplateVarUtil.getRefRptSchemeVars(Collections.singletonList(obj.getLong("id")));
        Map<Long, String> schemeAssignInfo = ReportSchemeAssignService.getInstance().getSchemeAssignInfoUseOfTip(refRptSchemeAssignVars.keySet());
        StringBuilder sb = new StringBuilder();
        refRptSchemeAssignVars.forEach((assignId, dimVarInfo) ->{
            String errMessage = TemplateVarCommonUtil.checkVarAndRetErrMessage(dimVarInfo, varInfoList,
                    ResManager.loadResFormat("编制方案【%1】", "ApplyDialogTemplateEditPlugin_26", "epm-eb-formplugin", new Object[]{schemeAssignInfo.get(assignId)}),
                    null);
            if (StringUtils.isNotEmpty(errMessage)) {
                sb.append(errMessage).append("\n");
            }
        });
        if (sb.length() > 0) {
            getView().showTipNotification(sb.toString());
        }
    }

    /**
     * Rebuilds the dynamic properties of both grid entry types from the current columns. The
     * page-cache list comes first; when it is empty, the show-parameter list is used, as happens
     * before afterBindData seeds the cache. Old "h_" and "e_" properties are removed before
     * registering, so deleted columns disappear and re-registered ones are not duplicated.
     */
    private void registDynamicProps(MainEntityType newMainType) {

        ColumnList columnList = addOrGetCurrentColumnInfo(null);
        if (columnList.getColumns().isEmpty() && getEntryFieldConfigFromFormParam() != null) {
            columnList = getEntryFieldConfigFromFormParam();
        }

        Collection<BaseColumn> columns = new ArrayList<>();
        if (columnList != null) {
            columns = columnList.getColumns();
        }

        List<BaseColumn> h_collect = columns.stream().filter(ee -> "h".equals(ee.getCategory())).collect(Collectors.toList());
        List<BaseColumn> e_collect = columns.stream().filter(ee -> "e".equals(ee.getCategory())).collect(Collectors.toList());

        EntryType entryType = (EntryType) newMainType.getAllEntities().get(KEY_MAINENTRYENTITY);
        entryType.createPropIndexs();
        entryType.getProperties().removeIf(p -> p.getName().startsWith("h_"));
        ApplyTemplateUtils.registEntryDynamicProps(entryType, h_collect);

        EntryType bizentryType = (EntryType) newMainType.getAllEntities().get(KEY_BIZMAINENTRYENTITY);
        bizentryType.createPropIndexs();
        bizentryType.getProperties().removeIf(p -> p.getName().startsWith("e_"));
        ApplyTemplateUtils.registEntryDynamicProps(bizentryType, e_collect);
    }

    /**
     * Returns null when the form was opened without column JSON, as with a new record or an empty
     * tag.
     */
    private ColumnList getEntryFieldConfigFromFormParam() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String entrycustomparam = (String) formShowParameter.getCustomParam(KEY_ENTRYCUSTOMPARAM);
        if (StringUtils.isNotEmpty(entrycustomparam)) {
            return SerializationUtils.fromJsonString(entrycustomparam, ColumnList.class);
        }
        return null;
    }

    /**
     * With null, replaces the field with the cached list, or with a new empty list when the cache
     * has no entry, so the result is never null. With columns, appends them to the field's current
     * list and writes the cache; that branch needs the field already set. Either way the list is
     * sorted by sort value before it is returned.
     */
    private ColumnList addOrGetCurrentColumnInfo(Collection<BaseColumn> baseColumns) {
        if(baseColumns == null){
            String cacheStr = getPageCache().get(KEY_ENTRYCURRENTINFO);
            if(cacheStr==null){
                columnListInfo = new ColumnList();
            }else {
                columnListInfo = SerializationUtils.fromJsonString(cacheStr,ColumnList.class);
            }
        }else{
            Collection<BaseColumn> columns = columnListInfo.getColumns();
            columns.addAll(baseColumns);
            columnListInfo.setColumns(columns);
            getPageCache().put(KEY_ENTRYCURRENTINFO,SerializationUtils.toJsonString(columnListInfo));
        }
        columnListSort(columnListInfo);
        return columnListInfo;
    }

    /**
     * Ignores null. Otherwise it sorts the list in place, makes it the working list and writes it
     * to the page cache.
     */
    private void updataAllCurrentColumnInfo(ColumnList columnList){
        if(columnList != null){

            columnListSort(columnList);
            columnListInfo = columnList;
            getPageCache().put(KEY_ENTRYCURRENTINFO,SerializationUtils.toJsonString(columnListInfo));
        }
    }

    /**
     * Sorts in place by ascending getSort; the cast requires getColumns to return a List. Columns
     * with equal sort values keep their relative order.
     */
    private void columnListSort(ColumnList columnList){
        List<BaseColumn> columns = (List<BaseColumn>)columnList.getColumns();
        columns.sort(Comparator.comparingInt(BaseColumn::getSort));
    }

    /**
     * Removes the first column whose key matches, and throws the select-a-cell message when none
     * matched. The page cache is written even when the field is null.
     */
    private ColumnList deleteCurrentColumnInfo(BaseColumn columnsInfo) {
        if(columnListInfo !=null ){
            List<BaseColumn> columns = (List<BaseColumn>)columnListInfo.getColumns();
            int startSize = columns.size();
            Iterator<BaseColumn> car = columns.iterator();
            while (car.hasNext()) {
                BaseColumn temp = car.next();
                if (StringUtils.equals(columnsInfo.getKey(), temp.getKey())) {
                    car.remove();
                    break;
                }
            }
            if (startSize == columns.size()) {
                throw new KDBizException(ResManager.loadResFormat("请先选择列的任意单元格。", "ApplyDialogTemplateEditPlugin_22", "epm-eb-formplugin", new Object[0]));
            }
            columnListInfo.setColumns(columns);
        }
        getPageCache().put(KEY_ENTRYCURRENTINFO,SerializationUtils.toJsonString(columnListInfo));

        return columnListInfo;
    }

    /**
     * Attaches an F7 listener to each Dimension-type column whose control exists on the form;
     * other column types and missing controls are skipped.
     */
    private void addBaseDataListener() {
        ColumnList columnList = addOrGetCurrentColumnInfo(null);

        Collection<BaseColumn> columns = columnList.getColumns();
        if (columns == null || columns.isEmpty()) {
            return;
        }
        columns.forEach(column -> {
            if (column.getType() == ColumnEnum.Dimension) {
                BasedataEdit basedataEdit = (BasedataEdit) this.getControl(column.getKey());
                if (basedataEdit != null) {
                    basedataEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> beforeFilterDimensionF7((DimensionColumn) column, beforeF7SelectEvent));
                }
            }
        });
    }
    /**
     * Replaces the filter of the F7 list parameter with this one, so the dimension picker list
     * comes up empty.
     */
    private void beforeFilterDimensionF7( DimensionColumn column, BeforeF7SelectEvent arg) {
        // 设置恒不成立的过滤条件，F7列表不显示数据
        QFilter qFilter = new QFilter("id", "=", -1);
        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * Returns the id of the selected model, or 0 when none is selected; the number-uniqueness
     * check and the column dialogs use this value.
     */
    private long getModelId() {
        DynamicObject model = (DynamicObject) getModel().getValue("model");
        if (model != null) {
            return model.getLong("id");
        }
        return 0;
    }
}
