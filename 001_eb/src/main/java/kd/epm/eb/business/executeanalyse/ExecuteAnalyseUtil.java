/*
 * Helper shared as a singleton by the execution-analysis forms and reports. It builds query-panel
 * fields and grid columns from a scheme's row, column and page dimensions, loads and saves column
 * settings, and formats member labels and tree prefixes. Column keys come from dimension or member
 * numbers, lowercased with dots turned into underscores. Callers pass maps that record these keys,
 * so later code can map a grid field back to its dimension or setting. Column settings merge
 * preset rows stored under scheme id 0 with a scheme's own rows, and the scheme's row wins.
 * Several methods read the form's page cache ("colMembers", "showType") or call the platform
 * metadata and query services.
 */
package kd.epm.eb.business.executeanalyse;

import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.centralapproval.CentralAppBillService;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.applytemplatecolumn.BaseColumn;
import kd.epm.eb.common.applytemplatecolumn.ColumnEnum;
import kd.epm.eb.common.applytemplatecolumn.FieldTypeEnum;
import kd.epm.eb.common.applytemplatecolumn.TextColumn;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.execanalyse.AnalysePreColType;
import kd.epm.eb.common.execanalyse.DynamicKeyMapping;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.execanalyse.PathItem;
import kd.epm.eb.common.execanalyse.SchemeColSetting;
import kd.epm.eb.common.execanalyse.SchemeColType;
import kd.epm.eb.common.execanalyse.SchemeDimension;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.enums.DataRowEnum;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExecuteAnalyseUtil {

    /**
     * Created eagerly and returned by getInstance. Besides the logger, the only field is a fixed
     * list, so every caller shares this one object.
     */
    private static final ExecuteAnalyseUtil instance = new ExecuteAnalyseUtil();

    /**
     * Order in which getFlexPanelAp lays out query-panel fields. "custom" is the only slot that
     * may add fields from row, column and page dimensions in the same pass.
     */
    private final List<String> queryDimOrder = Arrays.asList("Entity", "Account", "BudgetPeriod", "custom",
            "Version", "DataType", "Currency", "ChangeType", "AuditTrail", "Metric", "InternalCompany");

    public static ExecuteAnalyseUtil getInstance() {
        return instance;
    }

    private static final Log log = LogFactory.getLog(ExecuteAnalyseUtil.class);

    /**
     * Report defaults: builds the "querypanel" panel against the eb_execanalysereport form, and
     * page dimensions become single-value fields.
     */
    public FlexPanelAp getFlexPanelAp(DynamicKeyMapping dynamicKeyMapping, SchemeDimension schemeDimension) {
        return getFlexPanelAp(dynamicKeyMapping, schemeDimension, "querypanel", "eb_execanalysereport", true);
    }

    /**
     * Walks queryDimOrder, and for each key tries row dimensions first, then column, then page;
     * once a pass adds a field, later passes skip that key. Example: if Entity is both a row and a
     * page dimension, only the row pass adds panel_entity. Row and column fields are always
     * multi-value. Page fields are multi-value unless isReport, in which case they become
     * single-value base-data fields.
     */
    public FlexPanelAp getFlexPanelAp(DynamicKeyMapping dynamicKeyMapping, SchemeDimension schemeDimension,
                                      String panelKey, String pageKey, boolean isReport) {
        FlexPanelAp panelAp = new FlexPanelAp();
        panelAp.setKey(panelKey);
        Map<String, String> queryParam = new HashMap<>(16);
        // Reads the runtime form and its entity metadata; addFieldAps binds the multi-value text
        // fields to this entity.
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(pageKey, MetaCategory.Form), MetaCategory.Form);
        EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(formMeta.getEntityId(), MetaCategory.Entity);
        queryDimOrder.forEach(e -> {
            boolean isAdded = addFieldAps(panelAp, entityMeta, schemeDimension.getRowDimensions(), queryParam, e, true, false);
            boolean isAdded1 = addFieldAps(panelAp, entityMeta, schemeDimension.getColDimensions(), queryParam, e, true, isAdded);
            // isAdded || isAdded1 carries the "already added" flag from either earlier pass into
            // the page pass.
            addFieldAps(panelAp, entityMeta, schemeDimension.getPageDimensions(), queryParam, e, !isReport, isAdded || isAdded1);
        });
        // queryParam maps each field key ("panel_" plus the lowercased number) to its dimension
        // number; getControlKey reverses this lookup.
        if (dynamicKeyMapping != null) {
            dynamicKeyMapping.setPanelKeyMapping(queryParam);
        }
        return panelAp;
    }

    /**
     * Creates one column group per column source, and inside each group one text column for each
     * visible setting. The source is the column dimension, or the members cached under
     * "colMembers" when a form view holds them. Group titles follow the page's name/number display
     * choice. colKeyMap and colKeyList, when given, are filled by addColumn.
     */
    public List<BaseColumn> convertSettingToCols(List<SchemeColSetting> schemeColSettings, Dimension dimension,
                                                 Map<String, String> colKeyMap, List<String> colKeyList, IFormView formView) {
        List<BaseColumn> columns = new ArrayList<>(16);
        List<Object> colInfos = getColInfos(dimension, formView);
        Set<String> groupKeys = new HashSet<>(16);
        MemberShowType showType = getShowType(formView);
        // Entries that are neither Dimension nor Member are skipped, so getShowValue is never
        // reached with them.
        for (Object colInfo : colInfos) {
            String colRealKey = null;

            if (colInfo instanceof Dimension) {
                Dimension dimensionInfo = (Dimension) colInfo;
                colRealKey = dimensionInfo.getNumber();
            } else if (colInfo instanceof Member) {
                Member member = (Member) colInfo;
                colRealKey = member.getNumber();
            } else {
                continue;
            }

            String colName = getShowValue(colInfo, showType);

            addColumn(colKeyMap, colKeyList, schemeColSettings, columns, colRealKey, groupKeys, colName);
        }


        return columns;
    }

    /**
     * Builds the group title as the name, the number, or "number#name"; number "1001" with name
     * "Cash" gives "1001#Cash". An unmatched show type leaves null.
     */
    private String getShowValue(Object object, MemberShowType showType) {
        String showValue = null;
        String number = null;
        String name = null;

        if (object instanceof Dimension) {
            Dimension dimension = (Dimension) object;
            name = dimension.getName();
            number = dimension.getNumber();
        } else if (object instanceof Member) {
            Member member = (Member) object;
            name = member.getName();
            number = member.getNumber();
        } else {
            throw new KDBizException(ResManager.loadKDString("获取列类型失败", "ExecuteAnalyseUtil_0", "epm-eb-business", new Object[0]));
        }

        switch (showType) {
            case NAME:
                showValue = name;
                break;
            case NUMBER:
                showValue = number;
                break;
            case NAME_NUMBER:
                showValue = number + "#" + name;
                break;
            default:
                break;
        }
        return showValue;
    }

    /**
     * Derives the grid keys for one column group. Real key "Dept.A" becomes colKey "dept_a" and
     * group key "entryentity_dept_a", and a setting numbered "budget" yields field key
     * "entryentity_dept_a_budget". colKeyMap records colKey to real key and each field key to its
     * setting number, and colKeyList collects field keys in order. colKeyList must be non-null
     * whenever colKeyMap is.
     */
    public void addColumn(Map<String, String> colKeyMap, List<String> colKeyList, List<SchemeColSetting> schemeColSettings, List<BaseColumn> columns, String colRealKey, Set<String> groupKeys, String colName) {
        String colKey = colRealKey.toLowerCase();
        // replaceAll takes a regex, hence the escaped dot; the derived key ends up inside grid
        // field keys.
        colKey = colKey.replaceAll("\\.", "_");
        if (colKeyMap != null) {
            colKeyMap.put(colKey, colRealKey);
        }

        String groupKey = "entryentity" + "_" + colKey;
        // Within one build a repeated real key still refreshes colKeyMap but adds no second group
        // of columns.
        if (groupKeys != null) {
            if (groupKeys.contains(groupKey)) {
                return;
            }
            groupKeys.add(groupKey);
        }

        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            // getShow is unboxed, so every setting must carry a non-null show flag.
            Boolean show = schemeColSetting.getShow();
            if (!show) {
                continue;
            }
            String number = schemeColSetting.getNumber();
            String fieldKey = groupKey + "_" + number;
            // Field keys are recorded before the amount-total check below, so that setting's key
            // is mapped even though it gets no column.
            if (colKeyMap != null) {
                colKeyMap.put(fieldKey, number);
                colKeyList.add(fieldKey);
            }

            // 不新增指标合计
            if(!AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(schemeColSetting.getNumber())){
                // Display-only text columns: ignoreDB keeps them out of persistence, and the group
                // title shows the dimension or member label.
                BaseColumn column = new TextColumn();
                column.setFieldtype(FieldTypeEnum.TextField);
                column.setKey(fieldKey);

                column.setTitle(schemeColSetting.getShowName());
                column.setIsmustinput(false);
                column.setIgnoreDB(true);
                column.setGrouptitle(colName);

                columns.add(column);
            }
        }
    }

    /**
     * Handles keys of the form "formula" plus a setting id; "formula42" looks up setting 42. Keys
     * without the prefix, or with an id absent from the map, give false. A suffix that is not a
     * number makes parseLong throw.
     */
    public boolean isRateFormula(String fieldKey, Map<Long, SchemeColSetting> colSettingMap) {
        if (!fieldKey.startsWith("formula")) {
            return false;
        }

        String colId = fieldKey.replace("formula", "");
        SchemeColSetting schemeColSetting = colSettingMap.get(Long.parseLong(colId));
        if (schemeColSetting == null) {
            return false;
        }

        return isRateFormula(schemeColSetting);
    }

    /**
     * The formula is JSON whose "fm" entry is a display format, and a format ending in "%" marks a
     * rate column. A null formula is never a rate.
     */
    public boolean isRateFormula(SchemeColSetting schemeColSetting) {

        String formula = schemeColSetting.getFormula();
        if (formula == null) {
            return false;
        }
        Map<String, String> formulaMap = SerializationUtils.fromJsonString(formula, Map.class);
        String fm = formulaMap.get("fm");
        return fm != null && fm.endsWith("%");
    }

    /**
     * Decimal places for a setting: 2 when it has no formula text, otherwise taken from its "fm"
     * format.
     */
    private int getScale(SchemeColSetting schemeColSetting) {
        int scale = 2;
        String formula = schemeColSetting.getFormula();
        if (StringUtils.isEmpty(formula)) {
            return scale;
        }

        Map<String, String> formulaMap = SerializationUtils.fromJsonString(formula, Map.class);
        String fm = formulaMap.get("fm");
        return getScaleByFm(fm);
    }

    /**
     * Counts the zeros right after the single decimal point. "#,##0.00" gives 2; "0.000%" gives 3,
     * because counting stops at "%"; "0.#0" gives 0. A format with no point, more than one point,
     * or nothing after the point (split drops the trailing empty part of "0.") throws a business
     * exception.
     */
    public int getScaleByFm(String fmKey) {
        String[] split = fmKey.split("\\.");
        if (split.length != 2) {
            throw new KDBizException(ResManager.loadKDString("公式列格式错误", "ExecuteAnalyseUtil_1", "epm-eb-business", new Object[0]));
        }
        char[] scaleChars = split[1].toCharArray();
        int scale = 0;
        for (char scaleChar : scaleChars) {
            if (scaleChar != '0') {
                break;
            }
            scale++;
        }
        return scale;
    }

    /**
     * Reverse lookup of a dimension number in the panel key map. Returns the first matching field
     * key in map iteration order, or null when none maps to it.
     */
    public String getControlKey(String dimKey, Map<String, String> queryParamMap) {
        for (Map.Entry<String, String> entry: queryParamMap.entrySet()) {
            String value = entry.getValue();
            if (dimKey.equals(value)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Binds each control to the view, then adds it to the container. Nested controls are bound
     * recursively, except the children of operation columns. Null entries are still appended to
     * the container's items.
     */
    public void addThisViewToContainer(Container container, List<Control> fieldEdits, IFormView view) {
        for (Control fieldEdit : fieldEdits) {
            if (fieldEdit instanceof Container) {
                if (!(fieldEdit instanceof OperationColumn)) {
                    addThisViewToEntryEditField(((Container) fieldEdit).getItems(), view);
                }
                fieldEdit.setView(view);
            } else {
                if (fieldEdit != null) {
                    fieldEdit.setView(view);
                }
            }
            container.getItems().add(fieldEdit);
        }
    }

    /**
     * Same binding as addThisViewToContainer, but the controls are appended to the entry grid's
     * items.
     */
    public void addThisViewToEntryGrid(EntryGrid entryGrid, List<Control> fieldEdits, IFormView view) {
        for (Control fieldEdit : fieldEdits) {
            if (fieldEdit instanceof Container) {
                if (!(fieldEdit instanceof OperationColumn)) {
                    addThisViewToEntryEditField(((Container) fieldEdit).getItems(), view);
                }
                fieldEdit.setView(view);
            } else {
                if (fieldEdit != null) {
                    fieldEdit.setView(view);
                }
            }
            entryGrid.getItems().add(fieldEdit);
        }
    }

    /**
     * Sorts the list in place and returns that same list: by ascending order value, then by
     * ascending modify time. On a tie, a first setting without a modify time is placed ahead; when
     * only the second lacks one, the second goes ahead.
     */
    public List<SchemeColSetting> sortByOrder(List<SchemeColSetting> settings) {
        settings.sort((o1, o2) -> {
            int order1 = o1.getOrder();
            int order2 = o2.getOrder();
            if (order1 != order2) {
                return Integer.compare(order1, order2);
            }

            Date modifyTime = o1.getModifyTime();

            if (modifyTime == null) {
                return -1;
            }

            Date modifyTime1 = o2.getModifyTime();
            if (modifyTime1 == null) {
                return 1;
            }

            return modifyTime.compareTo(modifyTime1);
        });
        return settings;
    }

    /**
     * Maps an eb_execcolentity row to a SchemeColSetting. Rows whose exescheme id is 0 are the
     * shared preset columns. Their name and description are loaded as localised resources keyed
     * "<number>_name" and "<number>_desc", with the stored text as the default. Their analysis
     * info is replaced by the localised name.
     */
    public SchemeColSetting convertToSchemeSetting(DynamicObject colSetting) {
        SchemeColSetting schemeColSetting = new SchemeColSetting();
        schemeColSetting.setOrder(colSetting.getInt("order"));
        schemeColSetting.setId(colSetting.getLong("id"));
        String number = colSetting.getString("number");
        long schemeId = colSetting.getLong("exescheme.id");
        String name = colSetting.getString("name");
        String analyseInfo = colSetting.getString("analyseinfo");
        String desc = colSetting.getString("desc");
        if (schemeId == 0L) {
            String nameSourceKey = number + "_name";
            name = ResManager.loadKDString(name, nameSourceKey, "epm-eb-business", new Object[0]);
            analyseInfo = name;
            String descSourceKey = number + "_desc";
            desc = ResManager.loadKDString(desc, descSourceKey, "epm-eb-business", new Object[0]);
        }
        schemeColSetting.setShowName(name);
        schemeColSetting.setSchemeId(schemeId);
        schemeColSetting.setAnalyseInfo(analyseInfo);
        schemeColSetting.setNumber(number);
        schemeColSetting.setFormula(colSetting.getString("formula"));
        schemeColSetting.setShow(colSetting.getBoolean("isshow"));
        // coltype is stored as a string value and resolved through SchemeColType.
        schemeColSetting.setColType(SchemeColType.getTypeByValue(colSetting.getString("coltype")));
        schemeColSetting.setDesc(desc);
        return schemeColSetting;
    }

    /**
     * Loads a scheme's column settings, plus the presets under scheme id 0 when needBase. Ids are
     * fetched first, then the full objects are loaded. When a loaded setting equals one already
     * kept, the scheme's own setting replaces a kept preset, but a preset never replaces a kept
     * scheme row; so between a preset and a scheme row, load order doesn't decide the winner. Only
     * the merged list with presets is sorted.
     */
    public List<SchemeColSetting> getSchemeColSettingsById(Long schemeId, boolean needBase) {
        List<SchemeColSetting> settings = new ArrayList<>(16);
        Set<Long> schemeIds = new HashSet<>(16);
        if (needBase) {
            schemeIds.add(0L);
        }
        schemeIds.add(schemeId);
        QFilter qFilter = new QFilter("exescheme", "in", schemeIds);
        List<Object> idList = CentralAppBillService.getInstance().getIdList(qFilter, "eb_execcolentity", null);
        DynamicObject[] colEntities = BusinessDataServiceHelper.load(idList.toArray(),
                MetadataServiceHelper.getDataEntityType("eb_execcolentity"));
        // Nothing found: the empty list goes back unsorted.
        if (colEntities == null || colEntities.length == 0) {
            return settings;
        }

        for (DynamicObject colEntity : colEntities) {
            SchemeColSetting setting = convertToSchemeSetting(colEntity);
            SchemeColSetting sameSetting = getContainValue(settings, setting);
            if (sameSetting == null) {
                settings.add(setting);
            } else {
                // Remove-then-add moves the scheme's setting to the end; sortByOrder restores the
                // order when presets are included.
                if (sameSetting.getSchemeId() == 0L) {
                    settings.remove(sameSetting);
                    settings.add(setting);
                }
            }
        }
        return needBase ? sortByOrder(settings) : settings;
    }

    public List<SchemeColSetting> getSchemeColSettingsById(Long schemeId) {
        return getSchemeColSettingsById(schemeId, true);
    }

    /**
     * Returns the view bound to the dimension with this number in the business model's view
     * entries. Gives 0 for an empty key, a missing model, a model without entries, or no matching
     * entry.
     */
    public Long getViewIdByDim(String dimKey, Long bizModelId) {
        if (StringUtils.isEmpty(dimKey)) {
            return 0L;
        }

        QFilter qf = new QFilter("id", "=", bizModelId);
        DynamicObject bizModel = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", "viewentry.view, viewentry.dimension", new QFilter[]{qf});
        if (bizModel == null) {
            return 0L;
        }

        DynamicObjectCollection viewEntry = bizModel.getDynamicObjectCollection("viewentry");
        if (viewEntry == null || viewEntry.size() == 0) {
            return 0L;
        }

        long viewId = 0L;
        for (DynamicObject dynamicObject : viewEntry) {
            DynamicObject dimension = dynamicObject.getDynamicObject("dimension");
            if (dimKey.equals(dimension.getString("number"))) {
                viewId = dynamicObject.getLong("view.id");
                break;
            }
        }
        return viewId;
    }

    /**
     * Business model id of a dataset, or 0 when the dataset isn't found.
     */
    public Long getBizModelId(Long dataSetId) {
        QFilter qFilter = new QFilter("id", "=", dataSetId);
        DynamicObject query = BusinessDataServiceHelper.loadSingleFromCache("eb_dataset", "businessmodel.id", new QFilter[]{qFilter});
        if (query == null) {
            return 0L;
        }

        return query.getLong("businessmodel.id");
    }

    /**
     * Re-sends the entry grid's column definitions to the client with frozen columns marked fixed.
     * Frozen keys come only from the top-level field and field-group appearances. A group column
     * is fixed when it is frozen itself or when any direct child is frozen.
     */
    public void updateGridColumns(EntryAp entryAp, IFormView view, String entryKey) {

        IClientViewProxy clientViewProxy = view.getService(IClientViewProxy.class);
        Map<String, Object> control = entryAp.createControl();
        List<Map<String, Object>> columnInfos = (List<Map<String, Object>>) control.get("columns");

        List<ControlAp<?>> items = entryAp.getItems();
        List<String> freezeKeys = new ArrayList<>(16);
        for(ControlAp<?> item : items){
            if(item instanceof EntryFieldAp){
                EntryFieldAp ap = (EntryFieldAp)item;
                if(ap.isFreeze())
                    freezeKeys.add(ap.getKey());
                continue;
            }

            if(item instanceof EntryFieldGroupAp){
                EntryFieldGroupAp ap = (EntryFieldGroupAp)item;
                if(ap.isFreeze()){
                    freezeKeys.add(ap.getKey());
                }
            }
        }

        for (Map<String, Object> columnInfo : columnInfos) {
            if (freezeKeys.contains(columnInfo.get("dataIndex").toString())) {
                columnInfo.put("isFixed", true);
            }
            if (columnInfo.get("children") != null) {
                List<Map<String, Object>> children = (List<Map<String, Object>>) columnInfo.get("children");
                for(Map<String,Object> child : children){
                    if(freezeKeys.contains(child.get("dataIndex").toString())){
                        columnInfo.put("isFixed", true);
                    }
                }
            }
        }
        // Hands the rebuilt definition to the client grid's createGridColumns method.
        clientViewProxy.preInvokeControlMethod(entryKey, "createGridColumns", new Object[]{control});
    }

    /**
     * Stores a JSON list of maps (id, name, number, longnumber, scope) in the page cache under the
     * given key; every value is stored as a string.
     */
    public void cacheMemberInfo(IPageCache pageCache, String number, List<Member> members) {
        List<Map<String, String>> memberInfos = new ArrayList<>(16);
        for (Member member : members) {
            Map<String, String> memberInfo = new HashMap<>(16);
            memberInfo.put("id", String.valueOf(member.getId()));
            memberInfo.put("name", member.getName());
            memberInfo.put("number", member.getNumber());
            memberInfo.put("longnumber", member.getLongNumber());
            memberInfo.put("scope", String.valueOf(member.getRange()));
            memberInfos.add(memberInfo);
        }
        pageCache.put(number, SerializationUtils.toJsonString(memberInfos));
    }

    /**
     * Root breadcrumb item. Its key "all_0_path" follows the "<number>_<index>_path" pattern with
     * index 0.
     */
    public PathItem createDefaultPathItem() {
        PathItem pathItem = new PathItem();
        pathItem.setKey("all_0_path");
        pathItem.setName(ResManager.loadKDString("全部", "ExecuteAnalyseUtil_2", "epm-eb-business", new Object[0]));
        return pathItem;
    }

    public Boolean isDefaultPathItem(String pathKey) {
        return "all_0_path".equals(pathKey);
    }

    /**
     * Checks a path key against a member number at a position: key "acc01_2_path" with index 2
     * leaves "acc01", which matches number "ACC01". Any other index leaves the suffix in place,
     * and the check fails.
     */
    public boolean isPathItemEquals(PathItem pathItem, String number, int index) {
        String key = pathItem.getKey();
        String replace = key.replace("_" + index + "_path", "");
        return number.toLowerCase(Locale.ENGLISH).equals(replace);
    }

    /**
     * Builds a breadcrumb entry keyed "<lowercased number>_<size>_path", where size is the item's
     * position, so isPathItemEquals can match it later. A null member throws a business exception.
     */
    public PathItem createPathItem(Member member, String dimKey,
                                   List<String> memberList, String controlKey, int size, boolean isMainPath) {
        PathItem pathItem = new PathItem();
        if (member == null) {
            throw new KDBizException(ResManager.loadKDString("成员为空", "ExecuteAnalyseUtil_3", "epm-eb-business", new Object[0]));
        }

        pathItem.setKey(member.getNumber().toLowerCase() + "_" + size + "_path");

        pathItem.setName(member.getName());
        pathItem.setControlKey(controlKey);
        pathItem.setDimKey(dimKey);
        pathItem.setMember(member.getNumber());
        pathItem.setMemberList(memberList);
        pathItem.setMainPath(isMainPath);
        return  pathItem;
    }

    /**
     * Position of the first item whose key equals the given key, or -1.
     */
    public int getPathItemIndex(String controlKey, List<PathItem> pathItems) {
        for (int i = 0; i < pathItems.size(); i++) {
            PathItem pathItem = pathItems.get(i);
            if (pathItem.getKey().equals(controlKey)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Uses SchemeColSetting.equals; getSchemeColSettingsById relies on it to merge presets with
     * scheme rows.
     */
    private SchemeColSetting getContainValue(List<SchemeColSetting> settings, SchemeColSetting setting) {
        for (SchemeColSetting schemeColSetting : settings) {
            if (setting.equals(schemeColSetting)) {
                return schemeColSetting;
            }
        }
        return null;
    }

    /**
     * Recursive step of the view binding; operation columns get the view, but their children are
     * not visited.
     */
    private void addThisViewToEntryEditField(List<Control> items, IFormView view) {
        for (Control fieldEdit : items) {
            if (fieldEdit instanceof Container) {
                if (!(fieldEdit instanceof OperationColumn)) {
                    addThisViewToEntryEditField(((Container) fieldEdit).getItems(), view);
                }
                fieldEdit.setView(view);
            } else {
                if (fieldEdit != null) {
                    fieldEdit.setView(view);
                }
            }
        }
    }

    /**
     * The single column dimension is used when there is no view or no "colMembers" entry.
     * Otherwise the members come from that Base64 page-cache entry, deserialized.
     */
    private List<Object> getColInfos(Dimension dimension, IFormView formView) {
        List<Object> colInfos = new ArrayList<>(16);
        if(formView == null) {
            colInfos.add(dimension);
        } else {
            String colMembers = formView.getPageCache().get("colMembers");
            if(colMembers != null) {
                List<Member> members = (List<Member>) SerializationUtils.deSerializeFromBase64(colMembers);
                colInfos.addAll(members);
            } else {
                colInfos.add(dimension);
            }
        }

        return colInfos;
    }

    /**
     * One pass of getFlexPanelAp for one key and one dimension list. For any key but "custom", an
     * earlier successful pass returns true without adding fields. Otherwise true means this pass
     * added at least one field.
     */
    private Boolean addFieldAps(FlexPanelAp panelAp, EntityMetadata entityMeta, List<Dimension> dimensions,
                                Map<String, String> queryParam, String dimKey, boolean isMulti, boolean isAdded) {
        if(!"custom".equals(dimKey) && isAdded){
            return true;
        }

        List<Dimension> toAddDimensions = getDimensions(dimensions, dimKey);

        if(toAddDimensions.size() != 0) {
            addFieldAps(panelAp, entityMeta, toAddDimensions, queryParam, isMulti);
            return true;
        }

        return false;
    }

    /**
     * For a key that resolves to a system dimension, returns at most the first dimension with that
     * number. For any other key, returns every dimension whose own number is not a system
     * dimension, in list order. Example: key "Account" gives [Account] when it is present.
     */
    public List<Dimension> getDimensions(List<Dimension> dimensions, String dimKey) {
        SysDimensionEnum dimensionEnum = SysDimensionEnum.getEnumByNumber(dimKey);
        List<Dimension> retDimensions = new ArrayList<>(16);
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            if (dimensionEnum != null && dimensionEnum.getNumber().equals(number)) {
                retDimensions.add(dimension);
                break;
            } else if(dimensionEnum == null && SysDimensionEnum.getEnumByNumber(number) == null) {
                retDimensions.add(dimension);
            }
        }
        return retDimensions;
    }

    /**
     * Adds one required panel field per dimension, keyed "panel_" plus the lowercased number, and
     * records it in queryParam. Multi-value fields are text fields with edit style 1, tied to the
     * entity metadata. Single-value fields are base-data fields with detail view turned off.
     */
    private void addFieldAps(FlexPanelAp panelAp, EntityMetadata entityMeta, List<Dimension> dimensions,
                             Map<String, String> queryParam, boolean isMulti) {
        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            String fieldKey = "panel_" + number.toLowerCase();
            queryParam.put(fieldKey, number);
            FieldAp fieldAp = createFieldAp(fieldKey, dimension.getName());
            fieldAp.setFieldBackColor("#f3f8ff");
            fieldAp.setQuickAddNew(false);
            if (isMulti) {
                TextField field = new TextField();
                field.setMustInput(true);
                field.setKey(fieldKey);
                field.setId(fieldKey);
                field.setEditStyle(1);
                field.setEntityMetadata(entityMeta);
                fieldAp.setField(field);
            } else {
                BasedataField field = new BasedataField();
                field.setMustInput(true);
                field.setKey(fieldKey);
                field.setId(fieldKey);
                field.setViewDetail(false);
                fieldAp.setField(field);
            }

            panelAp.getItems().add(fieldAp);
        }
    }

    /**
     * Field appearances fire update events, so the panel reacts when a value changes.
     */
    private FieldAp createFieldAp(String key, String name) {
        FieldAp fieldAp = new FieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setFireUpdEvt(true);
        return fieldAp;
    }

    public String getCopyIndex(String number, String entityKey, Long modelId) {
        return getCopyIndex(number, entityKey, modelId, null);
    }

    /**
     * Finds the next free copy suffix among the model's records whose number starts with
     * "<number>copy". Example: existing "plancopy", "plancopy1" and "plancopy3" give indexes 0, 1
     * and 3, so index ends at 4 and the result is "copy4". With no such records the result is
     * "copy". Suffixes containing non-digits are ignored, and qFilter_other, when given, narrows
     * the search.
     */
    public String getCopyIndex(String number, String entityKey, Long modelId, QFilter qFilter_other) {
        String copyNumber = number + "copy";
        QFilter qFilter = new QFilter("model", "=", modelId);
        qFilter.and("number", "like", copyNumber + "%");
        if (qFilter_other != null) {
            qFilter.and(qFilter_other);
        }
        DynamicObjectCollection query = QueryServiceHelper.query(entityKey, "number",
                new QFilter[]{qFilter});
        if (query.size() == 0) {
            return "copy";
        }

        long index = 0L;

        // index stays one past the largest numeric suffix seen. An exact match such as "plancopy"
        // counts as suffix 0, so on its own it yields "copy1".
        for (DynamicObject scheme : query) {
            String schemeNum = scheme.getString("number");
            String replace = schemeNum.replace(copyNumber, "");
            long indexKey = 0L;
            if (StringUtils.isNotEmpty(replace)) {
                if (isNotLong(replace)) {
                    continue;
                }
                indexKey = ConvertUtils.toLong(replace);
            }
            if (index <= indexKey) {
                index = indexKey + 1;
            }
        }

        return "copy" + (index == 0L ? "" : index);
    }

    /**
     * Returns true as soon as any character falls outside '0'-'9'. An empty string returns false,
     * which is why getCopyIndex checks for empty text first.
     */
    public boolean isNotLong(String str) {
        char[] chars = str.toCharArray();
        for (char aChar : chars) {
            if (aChar < '0' || aChar > '9') {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the eb_tipinfo form modally, with the text passed as custom parameter "tipInfo";
     * closeCallBack receives the close event.
     */
    public void openTipPage(String tip, IFormView formView, CloseCallBack closeCallBack) {
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("eb_tipinfo");
        showParam.setCustomParam("tipInfo", tip);
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        showParam.setCloseCallBack(closeCallBack);
        formView.showForm(showParam);
    }

    /**
     * Turns settings into eb_execcolentity objects ready to save. Settings not flagged new are
     * loaded by id and updated in place. Other settings get a fresh object with the setting's id,
     * and only these get coltype and number set. Presets with scheme id 0 are left out of the
     * result.
     */
    public List<DynamicObject> convertSchemeSettingToDyn(List<SchemeColSetting> schemeColSettings) {
        List<DynamicObject> schemeDynamics = new ArrayList<>(16);
        Object[] pkArray = schemeColSettings.stream().filter(e -> !e.getNew()).map(SchemeColSetting::getId).toArray();
        DynamicObject[] schemes = BusinessDataServiceHelper.load(pkArray,
                BusinessDataServiceHelper.newDynamicObject("eb_execcolentity").getDynamicObjectType());
        Map<Long, DynamicObject> schemeMap = new HashMap<>(16);
        for (DynamicObject scheme : schemes) {
            schemeMap.put(scheme.getLong("id"), scheme);
        }

        for (SchemeColSetting schemeColSetting : schemeColSettings) {
            Long schemeId = schemeColSetting.getSchemeId();
            // Preset rows, loaded alongside every scheme by getSchemeColSettingsById, are not
            // written back from here.
            if (schemeId == 0L) {
                continue;
            }
            Long id = schemeColSetting.getId();
            DynamicObject scheme = schemeMap.get(id);
            if (scheme == null) {
                scheme = BusinessDataServiceHelper.newDynamicObject("eb_execcolentity");
                scheme.set("id", id);
                scheme.set("coltype", schemeColSetting.getColType().getValue());
                scheme.set("number", schemeColSetting.getNumber());
            }
            scheme.set("order", schemeColSetting.getOrder());
            scheme.set("exescheme", schemeColSetting.getSchemeId());
            scheme.set("analyseinfo", schemeColSetting.getAnalyseInfo());
            scheme.set("formula", schemeColSetting.getFormula());
            scheme.set("name", schemeColSetting.getShowName());
            scheme.set("isshow", schemeColSetting.getShow());
            scheme.set("desc", schemeColSetting.getDesc());
            schemeDynamics.add(scheme);
        }
        return schemeDynamics;
    }

    /**
     * Single-id form of filterSchemeByPkIds.
     */
    public List<FilterScheme> filterSchemeByPkId(List<FilterScheme> schemeList, Long pkId) {
        List<Long> pkIds = Collections.singletonList(pkId);
        return filterSchemeByPkIds(schemeList, pkIds);
    }

    /**
     * Keeps, in input order, the filter schemes whose saved "pkId" condition has its first id in
     * pkIds. Schemes without a pkId condition are dropped.
     */
    public List<FilterScheme> filterSchemeByPkIds(List<FilterScheme> schemeList, Collection<Long> pkIds) {
        List<FilterScheme> afterFilterSchemes = new ArrayList<>(16);
        for (FilterScheme filterScheme : schemeList) {
            Map<String, List<MemberCondition>> queryRange = getQueryRangeFromFilterScheme(filterScheme);

            List<MemberCondition> ids = queryRange.get("pkId");
            if (ids == null || ids.size() == 0) {
                continue;
            }
            if (pkIds.contains(IDUtils.toLong(ids.get(0).getId()))) {
                afterFilterSchemes.add(filterScheme);
            }
        }
        return afterFilterSchemes;
    }

    /**
     * Unwraps the saved filter. The scheme JSON holds "custfilters" as a JSON string, and that
     * string's "schemefilter_tag" entry is the range JSON passed to upgradeCurScheme. A missing or
     * empty tag gives an empty map.
     */
    public Map<String, List<MemberCondition>> getQueryRangeFromFilterScheme(FilterScheme filterScheme) {
        String schemeJson = filterScheme.getScheme();
        Map<String, Object> filterMap = (Map<String, Object>) SerializationUtils.fromJsonString(schemeJson,
                HashMap.class);
        String cusFilters = (String) filterMap.get("custfilters");
        Map<String, Object> schemeInfos = (Map<String, Object>) SerializationUtils.fromJsonString(cusFilters,
                HashMap.class);

        Object schemeFilter = schemeInfos.get("schemefilter_tag");

        if (schemeFilter == null || StringUtils.isEmpty(schemeFilter.toString())) {
            return new HashMap<>(16);
        }

        return upgradeCurScheme(schemeFilter.toString());
    }

    /**
     * Reads the page's "showType" entry. Falls back to NAME when there is no view or the cached
     * value matches no MemberShowType.
     */
    public MemberShowType getShowType(IFormView formView) {
        if (formView == null) {
            return MemberShowType.NAME;
        }

        String showType = formView.getPageCache().get("showType");
        MemberShowType enumByValue = MemberShowType.getEnumByValue(showType);
        return enumByValue == null ? MemberShowType.NAME : enumByValue;
    }

    /**
     * Application index: BG when NewEbAppUtil recognises the view, BGMD otherwise.
     */
    public String getCurBizAppIndex(IFormView formView) {
        if (NewEbAppUtil.isNewEbApp(formView)) {
            return ApplicationTypeEnum.BG.getIndex();
        }
        return ApplicationTypeEnum.BGMD.getIndex();
    }

    /**
     * True when a diff-analysis scheme of the model uses the dataset. Failing that, true when an
     * execution scheme of the model has the dataset id in its bizmodel field. The second query
     * runs only if the first finds nothing.
     */
    public boolean checkQuoteByExec(Long modelId, Long datasetId) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter1 = new QFilter("dataset", "=", datasetId);
        QFilter qFilter2 = new QFilter("bizmodel", "=", datasetId);
        boolean exists = QueryServiceHelper.exists("eb_diffanalyzescheme", new QFilter[]{qFilter, qFilter1});
        if (!exists) {
            return QueryServiceHelper.exists("eb_execschemeentity", new QFilter[]{qFilter, qFilter2});
        }
        return true;
    }

    /**
     * First dimension whose number equals dimKey, or null.
     */
    public Dimension getDimension(List<Dimension> dimensions, String dimKey) {
        Dimension retDimension = null;

        for (Dimension dimension : dimensions) {
            String number = dimension.getNumber();
            if(number.equals(dimKey)) {
                retDimension = dimension;
                break;
            }
        }

        return retDimension;
    }

    /**
     * First dimension with that id, or null; each dimension in the list must have a non-null id.
     */
    public Dimension getDimension(List<Dimension> dimensions, Long dimId) {
        Dimension retDimension = null;

        for (Dimension dimension : dimensions) {
            Long dimensionId = dimension.getId();
            if(dimensionId.equals(dimId)) {
                retDimension = dimension;
                break;
            }
        }

        return retDimension;
    }

    /**
     * Builds the scheme list filter in steps. It keeps model = modelId, and restricts
     * dataSetProName to busModelIds when given. It admits type "2", or type "1" created by the
     * current user, plus ids shared with the user when needShare. It adds status "1" when
     * isOnlyEnable. Example with needShare false and isOnlyEnable true: model, and (type 2 or
     * (type 1 and creator = user)), and status 1.
     */
    public QFilter getQFilter(Collection<Long> busModelIds, String dataSetProName, String creatorProName, Long modelId, boolean isOnlyEnable, boolean needShare) {
        QFilter qFilter = new QFilter("model", "=", modelId);
        if (busModelIds != null) {
            qFilter.and(dataSetProName, "in", busModelIds);
        }

        QFilter qFilter1 = new QFilter("type", "=", "1");
        Long userId = UserUtils.getUserId();
        qFilter1.and(creatorProName, "=", userId);

        QFilter qFilter2 = new QFilter("type", "=", "2");
        qFilter2.or(qFilter1);

        if(needShare) {
            // Shared ids from ReportShareHelper are added as one more OR branch.
            List<Long> sharedReport = ReportShareHelper.getSharedReport();
            QFilter qFilter3 = new QFilter("id", "in", sharedReport);
            qFilter2.or(qFilter3);
        }

        qFilter.and(qFilter2);

        if (isOnlyEnable) {
            qFilter.and("status", "=", "1");
        }
        return qFilter;
    }

    /**
     * Same name / number / "number#name" choice as getShowValue, but for any object
     * convertToMember accepts. An unmatched type gives null.
     */
    public String getMemberShowValue(Object object, MemberShowType showType) {
        Member member = convertToMember(object);

        String value = null;
        switch (showType) {
            case NAME:
                value = member.getName();
                break;
            case NUMBER:
                value = member.getNumber();
                break;
            case NAME_NUMBER:
                value = member.getNumber() + "#" + member.getName();
                break;
            default:
                break;
        }

        return value;
    }

    /**
     * Normalises a DynamicObject, a cached member or a Member to Member. Anything else, null
     * included, throws a business exception.
     */
    public Member convertToMember(Object object) {
        Member member = null;
        if (object instanceof DynamicObject) {
            member = Member.loadFromDynamicObject((DynamicObject) object);
        } else if (object instanceof kd.epm.eb.common.cache.impl.Member) {
            member = Member.loadFormCache((kd.epm.eb.common.cache.impl.Member) object);
        } else if (object instanceof Member) {
            member = (Member) object;
        } else {
            throw new KDBizException(ResManager.loadKDString("获取成员类型失败", "ExecuteAnalyseUtil_4", "epm-eb-business", new Object[0]));
        }
        return member;
    }

    /**
     * Appends the member label to showValue and inserts a tree prefix at the start of the builder,
     * returning the row's indent level. On the main dimension with baseLevel 1: the main member
     * becomes "  +Name", or "  -Name" when expanded, and returns 1. Another non-leaf becomes "
     * +Name" and returns 2, and a leaf becomes "    Name" and returns 2. On other dimensions,
     * non-leaves get "+" and leaves nothing, and both return 0.
     */
    public int getDimMemberShowValue(Object object, FillRowValueParameter fillRowValueParameter, String dimNumber,
                                     MemberShowType showType, StringBuilder showValue, int baseLevel) {
        showValue.append(getMemberShowValue(object, showType));

        int retLevel = 0;
        int level = 0;

        boolean needAddPreEmpty = false;
        Member member = convertToMember(object);
        if (!member.isLeaf()) {
            String number = member.getNumber();

            if (dimNumber.equals(fillRowValueParameter.getMainDimKey())) {
                if (number.equals(fillRowValueParameter.getMainMember())) {
                    if (fillRowValueParameter.isExpand()) {
                       showValue.insert(0, "-");
                    } else {
                        showValue.insert(0, "+");
                    }
                } else {
                    showValue.insert(0, "  +");
                    level++;
                }
                needAddPreEmpty = true;
            } else {
                showValue.insert(0, "+");
            }
        } else {
            if (dimNumber.equals(fillRowValueParameter.getMainDimKey())) {
                showValue.insert(0, "  ");
                level++;
                needAddPreEmpty = true;
            }
        }

        // Two spaces per base level are added only for main-dimension rows; other dimensions keep
        // retLevel 0.
        if (needAddPreEmpty) {
            for (int i = 0; i < baseLevel; i++) {
                showValue.insert(0, "  ");
            }
            retLevel = baseLevel + level;
        }

        return retLevel;
    }

    /**
     * Property-value label in the chosen display form; an unmatched type yields an empty string
     * rather than null.
     */
    public String getDimPropShowValue(CustomPropertyValue propertyValue, MemberShowType showType) {
        if (MemberShowType.NAME == showType) {
            return propertyValue.getName();
        } else if (MemberShowType.NUMBER == showType) {
            return propertyValue.getNumber();
        } else if (MemberShowType.NAME_NUMBER == showType) {
            return propertyValue.getNumber() + "#" + propertyValue.getName();
        } else {
            return "";
        }
    }

    /**
     * SXSSF streams rows to temporary files and dispose deletes them, so call this once the
     * workbook has been written out.
     */
    public void deleteSXSSFTempFiles(SXSSFWorkbook workbook) {
        workbook.dispose();
    }

    /**
     * Localised "show %1" label for a display type, or null for an unknown value.
     */
    public String getMemberShowTypeShow(String showTypeNumber) {
        MemberShowType showType = MemberShowType.getEnumByValue(showTypeNumber);
        if(showType == null) {
            return null;
        }
        return ResManager.loadResFormat("显示%1", "ExecuteAnalyseUtil_5", "epm-eb-business", new Object[]{showType.getDesc()});
    }

    /**
     * Localised label for showing or hiding blank rows.
     */
    public String getEmptyTypeShow(boolean showEmpty) {
        if (showEmpty) {
            return ResManager.loadKDString("显示空白行", "ExecuteAnalyseUtil_6", "epm-eb-business", new Object[0]);
        } else {
            return ResManager.loadKDString("隐藏空白行", "ExecuteAnalyseUtil_7", "epm-eb-business", new Object[0]);
        }
    }

    /**
     * Picks one of two period numbers, ranking by prefix first: "HF" over "Q", and "Q" over
     * anything else. Within the same class the lexicographically greater string wins, and ties go
     * to compareNumber. Examples: "Q1" vs "Q3" gives "Q3", "M12" vs "Q1" gives "Q1", "HF1" vs "Q4"
     * gives "HF1". A null periodNumber returns null; otherwise compareNumber must be non-null.
     */
    public String comparePeriod(String periodNumber, String compareNumber) {
        if (periodNumber == null) {
            return null;
        }

        String retStr;

        if (periodNumber.startsWith("HF")) {
            if (compareNumber.startsWith("HF")) {
                if (periodNumber.compareTo(compareNumber) > 0) {
                    retStr = periodNumber;
                } else {
                    retStr = compareNumber;
                }
            } else {
                retStr = periodNumber;
            }
        } else if (periodNumber.startsWith("Q")) {
            if (compareNumber.startsWith("HF")) {
                retStr = compareNumber;
            } else if (compareNumber.startsWith("Q")) {
                if (periodNumber.compareTo(compareNumber) > 0) {
                    retStr = periodNumber;
                } else {
                    retStr = compareNumber;
                }
            } else {
                retStr = periodNumber;
            }
        } else {
            if (compareNumber.startsWith("HF") || compareNumber.startsWith("Q")) {
                retStr = compareNumber;
            } else {
                if (periodNumber.compareTo(compareNumber) > 0) {
                    retStr = periodNumber;
                } else {
                    retStr = compareNumber;
                }
            }
        }
        return retStr;
    }

    /**
     * Attaches a hover text tip with an icon to each field inside a field group whose key ends
     * with the BUD_OCCUPY column number. Fields outside groups are not touched.
     */
    public void addBudOccupyCtrlTip(EntryAp entryAp) {
        Tips tips = new Tips();
        tips.setTriggerType("hover");
        tips.setType("text");
        tips.setIsConfirm(false);
        tips.setShowIcon(true);
        tips.setContent(new LocaleString(ResManager.loadKDString("通过调整调剂单对预算调减的在途数据会显示在这里，可以通过基础设置打开/关闭此功能。",
                "ExecuteAnalyseUtil_8", "epm-eb-business", new Object[0])));

        for (ControlAp<?> item : entryAp.getItems()) {
            if (!(item instanceof EntryFieldGroupAp)) {
                continue;
            }
            EntryFieldGroupAp entryFieldGroupAp = (EntryFieldGroupAp) item;
            List<ControlAp<?>> items = entryFieldGroupAp.getItems();
            for (ControlAp<?> controlAp : items) {
                if (!controlAp.getKey().endsWith(AnalysePreColType.BUD_OCCUPY.getNumber())) {
                    continue;
                }
                if ((controlAp instanceof FieldAp)) {
                    ((FieldAp) controlAp).setCtlTips(tips);
                }
            }
        }
    }

    /**
     * Decimal places for the first metric in the query, looked up in metricDisplay by its number.
     * Returns 2 when there is no metric, no map, or no entry.
     */
    public int getMetricScale(Map<String, List<String>> queryParam,
                               Map<String, Integer> metricDisplay) {
        List<String> metrics = queryParam.get(SysDimensionEnum.Metric.getNumber());
        if (metrics == null || metrics.size() == 0 || metricDisplay == null) {
            return 2;
        }
        String metric = metrics.get(0);
        Integer scale = metricDisplay.get(metric);
        if(scale==null){
            scale=2;
        }
        return scale;
    }

    /**
     * Dimension ids configured as control dimensions for the business model; an empty list when
     * none are found.
     */
    public List<Long> getControlDimension(Long bizModelId) {
        QFilter qFilter = new QFilter("businessmodel", "=", bizModelId);
        DynamicObjectCollection dimensionIds = QueryServiceHelper.query("eb_bgmcontroldimension", "entryentity.dimensionid",
                new QFilter[]{qFilter});
        if (dimensionIds == null || dimensionIds.size() == 0) {
            return new ArrayList<>(16);
        }

        return dimensionIds.stream().map(e->e.getLong("entryentity.dimensionid")).collect(Collectors.toList());
    }

    /**
     * Turns a saved scheme filter into dimension key to member conditions. Text containing the
     * quoted word "prop" is taken to be in condition form and parsed directly. Other JSON maps
     * each key to a list of member ids, and each id is wrapped as a condition. Example:
     * {"Entity":[101,102]} becomes Entity with conditions for 101 and 102. Keys with empty lists
     * are left out.
     */
    public Map<String, List<MemberCondition>> upgradeCurScheme(String schemeFilterJson) {
        if (StringUtils.isEmpty(schemeFilterJson)) {
            return new HashMap<>(0);
        }
        if (schemeFilterJson.contains("\"prop\"")) {
            return ObjectSerialUtil.parseObject(schemeFilterJson, new TypeReference<Map<String, List<MemberCondition>>>() {}, new Feature[0]);
        }

        Map<String, List<Object>> queryRange =
                (Map<String, List<Object>>) SerializationUtils.fromJsonString(schemeFilterJson, Map.class);
        Map<String, List<MemberCondition>> schemeFilterRange = new HashMap<>(16);


        for (Map.Entry<String, List<Object>> entry : queryRange.entrySet()) {
            String filterKey = entry.getKey();
            List<Object> values = entry.getValue();
            if (CollectionUtils.isNotEmpty(values)) {
                List<MemberCondition> conditions = schemeFilterRange.computeIfAbsent(filterKey,
                        e -> new ArrayList<>(values.size()));
                for (Object value : values) {
                    conditions.add(new MemberCondition(IDUtils.toLong(value)));
                }
            }
        }
        return schemeFilterRange;
    }

    /**
     * Sorts the caller's array in place. A single value is consecutive; an empty array returns
     * true as well.
     */
    public boolean isConsecutive(int[] data) {
        // After sorting, each element must be one more than the previous: {3,1,2} passes, {1,1,2}
        // fails on the duplicate, and {1,3} fails on the gap.
        if (data.length <= 1) {
            return true;
        }
        Arrays.sort(data);
        int minValue = data[0];
        for (int datum : data) {
            if (datum != minValue++) {
                return false;
            }
        }

        return true;
    }

    /**
     * Gives consecutive columns of the same row dimension a shared group title. It walks
     * dimColOrder, resolving each key to a dimension id (property keys through their property's
     * dimension), and closes a run whenever the id changes. Example: if property 5 belongs to
     * Entity, [Entity, rowdimprop_5, Account] gives Entity and rowdimprop_5 the Entity name, and
     * Account gets nothing. Fewer than two keys gives an empty map.
     */
    public Map<String, String> getRowDimOrPropGroupTitle(List<Dimension> rowDimensions, List<String> dimColOrder,
                    MemberPropCache memberPropCache, IModelCacheHelper modelCacheHelper) {
        if (CollectionUtils.isEmpty(rowDimensions) || CollectionUtils.isEmpty(dimColOrder) || dimColOrder.size() < 2) {
            return new HashMap<>(0);
        }
        // 不存在属性维度时不需要处理，否则存在1个非连续的的列时，即使不存在属性列也会在维度上增加不需要的合并单元格
        if (dimColOrder.stream().noneMatch(e -> e.startsWith("rowdimprop_"))) {
            return new HashMap<>(0);
        }
        Map<String, String> rowDimColGroupTitle = new HashMap<>(16);
        // groupDimId starts at 0, so the first key triggers a flush of an empty run, which adds
        // nothing.
        Long groupDimId = 0L;
        Set<String> groupColKeys = new HashSet<>();
        for (int i = 0; i < dimColOrder.size(); i++) {
            String dimOrder = dimColOrder.get(i);
            boolean isProp = dimOrder.startsWith("rowdimprop_");
            long curColKeyRelDimId;
            if (isProp) {
                // Property keys look like "rowdimprop_<id>"; the id is the second part.
                Long propId = IDUtils.toLong(dimOrder.split("_")[1]);
                CustomProperty property = memberPropCache.getProperty(propId);
                curColKeyRelDimId = property != null ? property.getDimId() : 0L;
            } else {
                Dimension dimension = getDimension(rowDimensions, dimOrder);
                curColKeyRelDimId = dimension != null ? dimension.getId() : 0L;
            }
            if (IDUtils.isNull(curColKeyRelDimId)) {
                // 不存在的属性不处理
                continue;
            }
            if (!IDUtils.equals(curColKeyRelDimId, groupDimId)) {
                setContinuousColKeyGroupTitle(rowDimensions, rowDimColGroupTitle, groupDimId, groupColKeys);
                groupColKeys.clear();
                groupDimId = curColKeyRelDimId;
            }
            groupColKeys.add(dimOrder);
            // The loop only flushes when the id changes, so the last run is flushed here once its
            // final key has been added.
            if (i == dimColOrder.size() - 1 && IDUtils.equals(curColKeyRelDimId, groupDimId)) {
                setContinuousColKeyGroupTitle(rowDimensions, rowDimColGroupTitle, groupDimId, groupColKeys);
            }
        }
        return rowDimColGroupTitle;
    }

    private void setContinuousColKeyGroupTitle(List<Dimension> rowDimensions,
                                                      Map<String, String> rowDimColGroupTitle, Long groupDimId, Set<String> groupColKeys) {
        // 连续属性列有大于1个，且包含了维度时，使用维度名
        if (groupColKeys.size() > 1) {
            // Runs made only of property columns get no title, so createRowDimRelCols titles those
            // columns "<dimension>_<property>".
            boolean isExistDimMemCol = groupColKeys.stream().anyMatch(e -> getDimension(rowDimensions, e) != null);
            if (isExistDimMemCol) {
                // Every key of the run resolved to groupDimId, and one of them is that dimension's
                // own column, so this lookup finds it.
                String dimensionName = getDimension(rowDimensions, groupDimId).getName();
                groupColKeys.forEach(e -> {
                    String s = rowDimColGroupTitle.put(e, dimensionName);
                });
            }
        }
    }

    /**
     * Default order: each row dimension's number followed by its property keys. An Entity with two
     * properties and an Account with none give [Entity, rowdimprop_5, rowdimprop_6, Account].
     */
    public List<String> getSchemeDefaultDimColOrder(SchemeDimension schemeDimension) {
        List<String> dimColOrder = new ArrayList<>(16);
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        Map<String, List<PropertyObj>> dimProperties = schemeDimension.getDimProperties();
        for (Dimension rowDimension : rowDimensions) {
            dimColOrder.add(rowDimension.getNumber());
            List<PropertyObj> propertyObjs = dimProperties.get(rowDimension.getNumber());
            if (CollectionUtils.isNotEmpty(propertyObjs)) {
                for (PropertyObj propertyObj : propertyObjs) {
                    dimColOrder.add("rowdimprop_" + propertyObj.getId());
                }
            }
        }
        return dimColOrder;
    }

    public List<BaseColumn> createRowDimRelCols(Long modelId, SchemeDimension schemeDimension) {
        return createRowDimRelCols(modelId, null, null, schemeDimension);
    }

    /**
     * Builds the frozen row-header columns in column order. A property column is skipped when the
     * property or its dimension is missing from the model caches. Ungrouped property columns are
     * titled "<dimension>_<property>"; grouped ones show just the property name under the
     * dimension group title. Dimension keys not among the row dimensions add nothing.
     */
    public List<BaseColumn> createRowDimRelCols(Long modelId, Map<String, String> colKeyMap, List<String> colKeyList, SchemeDimension schemeDimension) {
        if (IDUtils.isEmptyLong(modelId) || schemeDimension == null) {
            return new ArrayList<>(0);
        }
        List<String> dimColOrders = schemeDimension.getDimColOrder();
        List<Dimension> rowDimensions = schemeDimension.getRowDimensions();
        // Schemes without a stored order fall back to each dimension followed by its properties.
        if (CollectionUtils.isEmpty(dimColOrders)) {
            dimColOrders  = getSchemeDefaultDimColOrder(schemeDimension);
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        Map<String, String> rowDimOrPropGroupTitle = getRowDimOrPropGroupTitle(rowDimensions, dimColOrders,
                memberPropCache, modelCacheHelper);

        List<BaseColumn> rowDimCols = new ArrayList<>(10);
        for (String dimColOrder : dimColOrders) {
            String groupTitle = rowDimOrPropGroupTitle.get(dimColOrder);
            boolean isProp = dimColOrder.startsWith("rowdimprop_");
            if (isProp) {
                Long propId = IDUtils.toLong(dimColOrder.split("_")[1]);
                CustomProperty property = memberPropCache.getProperty(propId);
                if (property != null) {
                    kd.epm.eb.common.cache.impl.Dimension dimension = modelCacheHelper.getDimension(property.getDimId());
                    if (dimension != null) {
                        String fieldKey = "rowdimprop_" + property.getId();
                        String title = StringUtils.isNotEmpty(groupTitle) ? property.getName()
                                : dimension.getName() + "_" + property.getName();
                        rowDimCols.add(createTextColumn(fieldKey, title, groupTitle, true));
                    }
                }
            } else {
                Dimension dimension = getDimension(rowDimensions, dimColOrder);
                if (dimension != null) {
                    rowDimCols.addAll(createRowDimMemberCol(groupTitle, dimension, colKeyList, colKeyMap));
                }
            }
        }
        return rowDimCols;
    }

    /**
     * Each row dimension gets two columns: a hidden "entryentity_<lowercased number>" column and a
     * visible "_text" column with the same title. Only the hidden key is registered in colKeyList
     * and colKeyMap, mapped to the dimension number.
     */
    private List<BaseColumn> createRowDimMemberCol(String groupTitle, Dimension dimension,
                                                          List<String> colKeyList, Map<String, String> colKeyMap) {
        List<BaseColumn> baseColumns = new ArrayList<>(2);
        String dimensionNumber = dimension.getNumber();
        TextColumn memberIdColumn = createTextColumn(
                "entryentity" + "_" + dimensionNumber.toLowerCase(), dimension.getName(), groupTitle,
                false);
        // Inside a dimension group the group title already names the dimension, so the column
        // title becomes the localised word for member.
        if (StringUtils.isNotEmpty(groupTitle)) {
            memberIdColumn.setTitle(ResManager.loadKDString("成员", "ExecuteAnalyseSchemeEditPlugin_34", "epm-eb-formplugin", new Object[0]));
        }
        baseColumns.add(memberIdColumn);
        TextColumn memberShowColumn = createTextColumn(memberIdColumn.getKey() + "_text", memberIdColumn.getTitle(),
                groupTitle, true);
        baseColumns.add(memberShowColumn);

        if (colKeyList != null && colKeyMap != null) {
            colKeyList.add(memberIdColumn.getKey());
            colKeyMap.put(memberIdColumn.getKey(), dimensionNumber);
        }
        return baseColumns;
    }

    /**
     * Row-header column settings: frozen, disabled, not persisted, and visible only as the caller
     * asks.
     */
    public TextColumn createTextColumn(String fieldKey, String title, String groupTitle, boolean visible) {
        TextColumn textColumn = new TextColumn();
        textColumn.setKey(fieldKey);
        textColumn.setTitle(title);
        textColumn.setType(ColumnEnum.Text);
        textColumn.setFieldtype(FieldTypeEnum.TextField);
        textColumn.setEditStyle(1);
        textColumn.setIsmustinput(false);
        textColumn.setIgnoreDB(true);
        textColumn.setBaseVisible(visible);
        textColumn.setEnable(false);
        textColumn.setGrouptitle(groupTitle);
        textColumn.setFreeze(true);
        return textColumn;
    }

    /**
     * Drops properties that the model's property cache no longer has, and refreshes the name and
     * number of the rest, changing the scheme's lists in place.
     */
    public void dealNoExistPropertyObjs(SchemeDimension schemeDimension, Long modelId) {
        Map<String, List<PropertyObj>> dimProperties = schemeDimension.getDimProperties();
        if (CollectionUtils.isEmpty(dimProperties)) {
            return;
        }
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(modelId);
        for (Map.Entry<String, List<PropertyObj>> entry : dimProperties.entrySet()) {
            List<PropertyObj> propertyObjs = entry.getValue();
            if (CollectionUtils.isEmpty(propertyObjs)) {
                continue;
            }
            Set<PropertyObj> needRemove = new HashSet<>(propertyObjs.size());
            for (PropertyObj propertyObj : propertyObjs) {
                CustomProperty property = memberPropCache.getProperty(propertyObj.getId());
                if (property == null) {
                    needRemove.add(propertyObj);
                } else {
                    propertyObj.setName(property.getName());
                    propertyObj.setNumber(property.getNumber());
                }
            }
            // Removal happens after the loop, because removing from the list while iterating it
            // would throw ConcurrentModificationException.
            if (needRemove.size() > 0) {
                propertyObjs.removeAll(needRemove);
            }
        }
    }

    /**
     * Fixes references inside copied diff-analysis schemes. Keys are source scheme ids and values
     * are the copies. Both are loaded and paired by array position, and entry ids are paired by
     * row position, so sources and copies must line up one to one. In each custom column of a
     * copy, every source entry id in the "_EXPRESSION" config is replaced by the matching copy
     * entry id. The copies are returned unsaved.
     */
    public List<DynamicObject> convertDiffToDyn(Map<Long, DynamicObject> copySchemes_diff) {
        Set<Long> preSchemes = copySchemes_diff.keySet();
        DynamicObject[] preSchemeDynamics = BusinessDataServiceHelper.load(preSchemes.toArray(),
                MetadataServiceHelper.getDataEntityType("eb_diffanalyzescheme"));

        DynamicObject[] afterSchemeDynamics = BusinessDataServiceHelper.load(copySchemes_diff.values().stream().map(e -> e.getLong("id")).distinct().toArray(),
                MetadataServiceHelper.getDataEntityType("eb_diffanalyzescheme"));

        for (int i = 0; i < copySchemes_diff.size(); i++) {
            DynamicObject afterSchemeDynamic = afterSchemeDynamics[i];
            DynamicObject preSchemeDynamic = preSchemeDynamics[i];

            DynamicObjectCollection afterEntry = afterSchemeDynamic.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection preEntry = preSchemeDynamic.getDynamicObjectCollection("entryentity");
            Map<String, String> newIdMap = new HashMap<>(16);
            for (int j = 0; j < preEntry.size(); j++) {
                newIdMap.put(preEntry.get(j).getString("id"), afterEntry.get(j).getString("id"));
            }

            for (DynamicObject col : afterEntry) {
                // Only custom columns are touched; their config JSON is written back even when the
                // expression is empty.
                if (DataRowEnum.CUSTOM.getIndex() == col.getInt("coltype")) {
                    String configJson = col.getString("colconfigjson");
                    Map<String, String> configMap = (Map<String, String>) SerializationUtils.fromJsonString(configJson, HashMap.class);
                    String expr = configMap.get("_EXPRESSION");
                    if (StringUtils.isNotEmpty(expr)) {
                        for (Map.Entry<String, String> entry : newIdMap.entrySet()) {
                            expr = expr.replaceAll(entry.getKey(), entry.getValue());
                        }

                        configMap.put("_EXPRESSION", expr);
                    }
                    col.set("colconfigjson", SerializationUtils.toJsonString(configMap));
                }
            }
        }
        return Arrays.asList(afterSchemeDynamics);
    }

    /**
     * True for the amount-total preset column, which addColumn records in the key maps but never
     * turns into a grid column.
     */
    public boolean isAmountTotalColType(SchemeColSetting schemeColSetting){
        return isAmountTotalColType(schemeColSetting.getNumber());
    }

    public boolean isAmountTotalColType(String number){
        return AnalysePreColType.AMOUNT_TOTAL.getNumber().equals(number);
    }
}
