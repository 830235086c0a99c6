/*
 * Drives a form that adds, copies, edits or views an offset entry, in which rows of a sender grid
 * and a receiver grid are matched by dimension combination and saved both as offset-entry records
 * and as OLAP cell values. The header fields (model, business model, consolidation range, periods,
 * metric list and supplementary dimensions) decide which grid columns are visible. Each chosen
 * period is mapped to a preset column key, and each supplementary dimension to its position in a
 * list; both are kept in the page cache. F7 lists are narrowed per field from the model, the
 * business-model view and the other company column of the same row. Saving drops empty rows,
 * groups and validates rows, and builds one record per period and group. Inside one transaction it
 * then subtracts previously saved OLAP values and adds the new ones.
 */
package kd.epm.eb.formplugin.combinoffset;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.EntryGridOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.PreMetricEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * 分录维护，新增和修改
 */
public class OffsetEntryAddNewPluginV2 extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String MODEL = "model";
    private static final String BUSMODEL = "busmodel";
    private static final String AUDITTRIAL = "audittrail";
    private static final String CONSOLORG = "cslorg";
    private static final String PERIOD = "budgetperiod";
    private static final String METRICLIST = "metriclist";
    private static final String DATATYPE = "datatype";
    private static final String VERSION = "version";
    private static final String CURRENCY = "currency";
    private static final String METRIC = "metric";
    private static final String METRICQTY = "metricqty";
    /**
     * Grid column keys are one of these prefixes plus a field suffix, e.g. send_account,
     * send_dim3, send_p01 (period header), send_mp01 (money for that period) and send_ap01
     * (quantity for that period).
     */
    private static final String SEND = "send_";
    private static final String REC = "rec_";
    private static final String MYCOMPANY = "mycompany";
    private static final String ICOMPANY = "icompany";
    private static final String ACCOUNT = "account";
    private static final String CHANGETYPE = "changetype";
    private static final String OFFSETSUPDIM = "offsetsupdim";
    private static final String OFFSETCATALOG = "offsetcatalog";
    private static final String DIM = "dim";
    private static final String BTN_SAVE = "btn_save";
    private static final String ENTITY = "entity";
    /**
     * isMoney and isAmount test the metric-list value for these numbers as substrings.
     */
    private static final String MONEY = PreMetricEnum.Money.getNumber();
    private static final String AMOUNT = PreMetricEnum.Amount.getNumber();

    /**
     * Page-cache key for a JSON map from selected period number to the preset column key
     * (p01..p24) assigned to that period.
     */
    private static final String CACHE_SELECTEDPERIOD = "selectedPeriod";
    /**
     * Page-cache key for a JSON list of the business model's supplementary dimension numbers; a
     * dimension at list position i is shown in grid columns dim(i+1).
     */
    private static final String CACHE_SUP_DIMENSION = "supDimNumber";
    /**
     * Page-cache key for a JSON map from dimension number to the view id configured on the
     * business model; it is removed whenever the business model changes.
     */
    private static final String CACHE_DIM_VIEW = "dimViewCache";

    /**
     * Extra keys in each OLAP cell map that carry the account's dataset id and the cell value next
     * to the dimension-number keys; isEqualDimGroup ignores only the value key when comparing
     * cells.
     */
    private static final String K_DATASETID = "datasetid!";
    private static final String K_VALUE = "value!";
    /**
     * Text field shown instead of rec_mycompany when a stored receiver organisation cannot be
     * resolved to a usable member.
     */
    private static final String MY_ORG_TXT = "my_orgtxt";

    private static final String SEND_NAME = ResManager.loadKDString("发送方", "OffsetEntryAddNewPluginV2_7", "epm-eb-formplugin");
    private static final String REC_NAME = ResManager.loadKDString("接收方", "OffsetEntryAddNewPluginV2_8", "epm-eb-formplugin");

    /**
     * Column key suffixes p01..p24, so at most 24 periods can have columns at the same time;
     * getNewKey returns null once all of them are taken.
     */
    private static List<String> PERIOD_PRESET_KEY = new ArrayList<>(24);
    /**
     * Header F7 fields, cleared together by clearAllData and given F7 filters in beforeF7Select.
     */
    private final static Set<String> baseDataKeys;
    /**
     * Grid F7 fields of both sides; dim1..dim9 are added in the static block.
     */
    private final static Set<String> entryBaseDataKeys;

    static {
        // Pads the first nine keys to two digits, giving p01..p09 followed by p10..p24.
        for (int i = 1; i < 25; i++) {
            if (i < 10) {
                PERIOD_PRESET_KEY.add("p0" + i);
            } else {
                PERIOD_PRESET_KEY.add("p" + i);
            }
        }

        baseDataKeys = new LinkedHashSet<>();
        entryBaseDataKeys = new LinkedHashSet<>();
        baseDataKeys.addAll(Arrays.asList(BUSMODEL, AUDITTRIAL, CONSOLORG, PERIOD, DATATYPE, VERSION, CURRENCY, CHANGETYPE));

        entryBaseDataKeys.addAll(Arrays.asList("send_mycompany", "send_icompany", "send_account", "rec_mycompany", "rec_icompany", "rec_account"));
        // Adds send_dim1..send_dim9 and rec_dim1..rec_dim9.
        for (int i = 1; i < 10; i++) {
            entryBaseDataKeys.add("send_dim" + i);
            entryBaseDataKeys.add("rec_dim" + i);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addF7SelectListener(this, entryBaseDataKeys.toArray(new String[0]));
        addF7SelectListener(this, baseDataKeys.toArray(new String[0]));

        addItemClickListeners("toolbarap");

        BasedataEdit basedataEdit = (BasedataEdit) this.getControl(MODEL);
        if (null != basedataEdit) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(false, MY_ORG_TXT);
        setDefaultValue();
        reloadSupDimension();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Edit, copy-add and review rebuild dimension and period columns from the loaded header;
        // only edit and review reload the grid rows from the stored record, so a copy starts with
        // empty grids.
        if (isEdit() || isCopyAdd() || isReview()) {
            setSelfDims();
            // setPeriod must run before setEntryDisplay because setEntryValue reads the period
            // cache to decide which money and quantity columns to fill.
            setPeriod();

            if (isEdit()) {
                setEntryDisplay(getId());
                // In edit mode the model, business model and period stay fixed; review
                // additionally locks every header field and hides the save buttons and grid
                // toolbars.
                getView().setEnable(false, MODEL, BUSMODEL, PERIOD);
            } else if (isReview()) {
                setEntryDisplay(getId());
                getView().setEnable(false, MODEL, BUSMODEL, PERIOD, CONSOLORG, VERSION, DATATYPE, AUDITTRIAL, CURRENCY, CHANGETYPE, METRICLIST, OFFSETSUPDIM, OFFSETCATALOG);
                getView().setVisible(false, "btn_save", "advcontoolbarap1", "advcontoolbarap");
            }
        } else {
            // A brand-new entry starts with every supplementary-dimension and period column hidden
            // until the user picks them.
            hideSupDimCloumns();
            hidePeriodCloumns();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (BTN_SAVE.equals(itemKey)) {
            save();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // A model change wipes everything, because every other field depends on the model.
        if (MODEL.equals(key)) {
            clearAllData();
        } else if (BUSMODEL.equals(key)) {
            reloadSupDimension();
            // The consolidation range is cleared inside beginInit/endInit so that its own change
            // handler, which blanks company cells row by row, does not run; the rows are deleted
            // just below anyway.
            getModel().beginInit();
            getModel().setValue(CONSOLORG, null);
            getModel().endInit();

            // This set runs outside init, so propertyChanged fires for OFFSETSUPDIM and
            // setSelfDims hides the dimension columns.
            getModel().setValue(OFFSETSUPDIM, "");

            getModel().deleteEntryData(SEND + ENTITY);
            getModel().deleteEntryData(REC + ENTITY);
            getView().updateView(CONSOLORG);
            // Dropping the view cache makes the next getDimViewCache call reload the views of the
            // newly chosen business model.
            getPageCache().remove(CACHE_DIM_VIEW);
        } else if (PERIOD.equals(key)) {
            setPeriod();
        } else if (OFFSETSUPDIM.equals(key)) {
            setSelfDims();
        } else if (METRICLIST.equals(key)) {
            setMetric();
        } else if (CONSOLORG.equals(key)) {
            // Company F7 choices depend on members under the consolidation range, so a range
            // change blanks the sender and receiver company cells on every row.
            DynamicObjectCollection sendEntity = getModel().getEntryEntity(SEND + ENTITY);
            if (sendEntity != null) {
                for (int i = 0; i < sendEntity.size(); i++) {
                    getModel().setValue(SEND + MYCOMPANY, null, i);
                    getModel().setValue(SEND + ICOMPANY, null, i);
                }
            }
            DynamicObjectCollection recEntity = getModel().getEntryEntity(REC + ENTITY);
            if (recEntity != null) {
                for (int i = 0; i < recEntity.size(); i++) {
                    getModel().setValue(REC + MYCOMPANY, null, i);
                    getModel().setValue(REC + ICOMPANY, null, i);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The admin-mode check runs before anything else and cancels every operation when it
        // reports a need to stop.
        if (AdminModelUtil.checkAdminModeNeedResult(getModelId(), getView())) {
            args.setCancel(true);
            return;
        }
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        // Grid operations such as adding or removing rows are refused until a consolidation range
        // is chosen, because company filters need it.
        if (source instanceof EntryGridOperate && null == getModel().getValue(CONSOLORG)) {
            getView().showTipNotification(ResManager.loadKDString("请先选择合并范围，再进行操作。", "OffsetEntryAddnewPlugin_1", "epm-eb-formplugin"));
            args.setCancel(true);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // The cast to ListShowParameter is done for every key, ahead of the instanceof check in
        // the model branch.
        List<QFilter> qFilters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();

        if (MODEL.equals(key)) {
            if (evt.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                // The model F7 starts from the control's own filters, adds the model filter built
                // by ModelUtil, and outside the new form also requires reporttype 7.
                List<QFilter> qFilterList = ((BasedataEdit) this.getControl(key)).getQFilters();
                if (qFilterList == null) {
                    qFilterList = new ArrayList<>(16);
                }

                qFilterList.addAll(ModelUtil.getModelFilter(getView()));

                if (!isNewEbForm()) {
                    QFilter filter = new QFilter("reporttype", "=", "7");
                    qFilterList.add(filter);
                }

                showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
            }
            return;
        }


        Long modelId = getModelId();
        // getModelId returns 0 when no model is set; throwing here aborts the F7 with a prompt to
        // choose the model first.
        if (modelId.longValue() == 0L) {
            throw new KDBizException(ResManager.loadKDString("请先选择体系。", "OffsetEntryAddNewPluginV2_6", "epm-eb-formplugin"));
        }
        if (BUSMODEL.equals(key)) {
            // The business-model F7 lists only business models of this model whose view entries
            // include the InternalCompany dimension.
            qFilters.add(new QFilter("viewentry.dimension.number", "=", "InternalCompany"));
            qFilters.add(new QFilter("model", "=", modelId));
            return;
        }

        // Every field below depends on the business model, because its dimension views drive the
        // member filters.
        Long busModelId = getBaseDataId(BUSMODEL);
        if (busModelId.longValue() == 0L) {
            throw new KDBizException(ResManager.loadKDString("请先选择业务模型。", "OffsetEntryAddNewPluginV2_10", "epm-eb-formplugin"));
        }

        if (CONSOLORG.equals(key)) {
            // For the consolidation range, a base view is filtered directly on mergernode; any
            // other view is first queried for its merge-node members, and the F7 is restricted to
            // their numbers.
            Long viewId = getDimensionView(SysDimensionEnum.Entity.getNumber());
            if (DimensionViewServiceHelper.getInstance().isBaseView(viewId)) {
                qFilters.add(new QFilter("mergernode", "=", true));
            } else {
                DynamicObjectCollection clsOrgs = QueryServiceHelper.query("eb_viewmember", "id, number, name", new QFilter[]{
                        new QFilter("model.id", "=", getModelId()),
                        new QFilter("mergernode", "=", Boolean.TRUE),
                        new QFilter("view", "=", viewId)});
                qFilters.add(new QFilter("number", "in", clsOrgs.stream().map(d -> d.getString("number")).collect(Collectors.toSet())));
            }
        } else if (!key.endsWith("company")) {
            qFilters.add(new QFilter("isleaf", "=", '1'));
        }
        if (AUDITTRIAL.equals(key)) {
            // The audit-trail F7 is additionally filtered on use 20.
            qFilters.add(new QFilter("use", "=", "20"));
        }

        setEntryF7Qfilter(evt);

        // Only the period F7 allows several selections, matching the multi-valued period field
        // that setPeriod iterates; account F7s also show the debit/credit direction.
        LeftTreeF7Parameter left = new LeftTreeF7Parameter();
        if ("budgetperiod".equals(key)) {
            left.setMultiple(true);
        } else {
            left.setMultiple(false);
        }
        if ("send_account".equals(key) || "rec_account".equals(key)) {
            left.setShowDrcrdirect(true);
        }
        //设置自定义树
        switchLeftTreeF7(evt, getBaseDataId(BUSMODEL), left);
    }

    /**
     * With no id parameter, defaults come from the caller's custom params, falling back to 0L;
     * with an id, the stored offset entry is loaded, logged as viewed and copied into the header.
     */
    private void setDefaultValue() {
        IDataModel iDataModel = getModel();
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        if (getView().getFormShowParameter().getCustomParam("id") == null) {
            iDataModel.setValue(MODEL, customParams.getOrDefault(MODEL, 0l));
            iDataModel.setValue(VERSION, customParams.getOrDefault(VERSION, 0l));
            iDataModel.setValue(DATATYPE, customParams.getOrDefault(DATATYPE, 0l));
            iDataModel.setValue(CURRENCY, customParams.getOrDefault(CURRENCY, 0l));
            iDataModel.setValue(CONSOLORG, customParams.getOrDefault(CONSOLORG, 0l));
        } else {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(Long.parseLong(customParams.get("id").toString()), "eb_offsetentry");
            writeLog(ResManager.loadKDString("查询", "OffsetPaperPlugin_21", "epm-eb-formplugin"), ResManager.loadResFormat("编号：%1，查看抵消分录成功", "OffsetPaperPlugin_22", "epm-eb-formplugin", getView().getFormShowParameter().getCustomParam("id").toString()));
            List<String> keys = Arrays.asList(MODEL, AUDITTRIAL, BUSMODEL, CONSOLORG, DATATYPE, VERSION, CURRENCY, CHANGETYPE);
            DynamicObject ob;
            for (String key : keys) {
                ob = object.getDynamicObject(key);
                if (ob != null) {
                    iDataModel.setValue(key, ob.getLong("id"));
                }
            }

            ob = object.getDynamicObject("period");
            if (ob != null) {
                // The period field is multi-valued, so the single stored period is set as a
                // one-element array of ids.
                iDataModel.setValue(PERIOD, new Object[]{object.getDynamicObject("period").getString("id")});
            }

            iDataModel.setValue(OFFSETCATALOG, object.getString(OFFSETCATALOG));

            // The list is reused: it first collects metric numbers for the metric list, then it is
            // cleared and collects the dimension numbers of selfdim1..selfdim6.
            List<String> numbers = new ArrayList<>(9);
            if (object.getDynamicObject(METRIC) != null) {
                numbers.add("Money");
            }
            if (object.getDynamicObject(METRICQTY) != null) {
                numbers.add("Amount");
            }
            // The metric list is stored as a comma-joined string, e.g. both metrics present gives
            // "Money,Amount".
            iDataModel.setValue(METRICLIST, String.join(",", numbers));

            numbers.clear();
            for (int i = 1; i < 7; i++) {
                ob = object.getDynamicObject("selfdim" + i);
                if (ob != null) {
                    numbers.add(ob.getString("dimension.number"));
                }
            }
            iDataModel.setValue(OFFSETSUPDIM, String.join(",", numbers));
            iDataModel.setValue(OFFSETCATALOG, object.getString(OFFSETCATALOG));
        }
    }

    /**
     * Returns the ids of models on which the current user holds a role for the application the
     * view belongs to.
     */
    private Set<Long> getPermModelId() {
        ApplicationTypeEnum application = ModelUtil.queryApp(getView());
        return FunPermissionHelper.getRoleModel(UserUtils.getUserId(), "epm_model", application);
    }

    /**
     * 重新加载维度下拉框
     */
    private void reloadSupDimension() {
        // getSupDimNumbers also refreshes the cached list; numbers unknown to the model cache get
        // no combo item but stay in the cache, so cache positions still line up with the dim
        // column indexes.
        List<String> supDimNumbers = getSupDimNumbers();
        MulComboEdit mulComboEdit = (MulComboEdit) this.getControl(OFFSETSUPDIM);
        List<ComboItem> lists = new ArrayList<>(supDimNumbers.size());
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        for (String supDimNumber : supDimNumbers) {
            Dimension dim = orCreate.getDimension(supDimNumber);
            if (dim != null)
                lists.add(new ComboItem(new LocaleString(dim.getName()), dim.getNumber()));
        }

        mulComboEdit.setComboItems(lists);
    }

    // 当期间发生变更时，调用的方法
    private void setPeriod() {
        // 将期间的信息重置
        hidePeriodCloumns();

        IFormView iFormView = getView();
        DynamicObjectCollection periods = (DynamicObjectCollection) getModel().getValue(PERIOD);
        // selectedPeriod is mutated by getNewKey: each period that is still selected is removed
        // from it, so only periods that were dropped remain afterwards.
        Map<String, String> selectedPeriod = getPeriodCahe();
        Map<String, String> newSelectPeriods = new HashMap<>(16);
        if (periods != null && periods.size() > 0) {
            boolean isMoney = isMoney();
            boolean isAmount = isAmount();
            EntryGrid send = this.getControl(SEND + ENTITY);
            EntryGrid rec = this.getControl(REC + ENTITY);
            List<String> relaKeys = new ArrayList<>(periods.size() * 4);
            for (DynamicObject period : periods) {
                DynamicObject ob = period.getDynamicObject("fbasedataid");
                String name = ob.getString("name");
                String number = ob.getString("number");
                // A still-selected period keeps its old column key; a new one takes the first
                // preset key that neither the old cache nor this pass uses. Example: cache
                // {P1→p01, P2→p02}, new selection P2, P3 gives P2→p02 and P3→p03, and p01 is
                // cleared below.
                String key = getNewKey(selectedPeriod, newSelectPeriods, number);
                newSelectPeriods.put(number, key);
                send.setColumnProperty(SEND + key, "header", new LocaleString(name));
                rec.setColumnProperty(REC + key, "header", new LocaleString(name));
                relaKeys.add(SEND + key);
                relaKeys.add(REC + key);
                if (isMoney) {
                    relaKeys.add(SEND + "m" + key);
                    relaKeys.add(REC + "m" + key);
                }
                if (isAmount) {
                    relaKeys.add(SEND + "a" + key);
                    relaKeys.add(REC + "a" + key);
                }
            }
            iFormView.setVisible(true, relaKeys.toArray(new String[0]));
            iFormView.updateView("send_entity");
            iFormView.updateView("rec_entity");
        }
        // Clears the money and quantity values in the columns of every dropped period; with an
        // empty selection this clears every previously used period column.
        clearEntryColumns(selectedPeriod.values(), true);
        // 更新缓存
        getPageCache().put(CACHE_SELECTEDPERIOD, SerializationUtils.toJsonString(newSelectPeriods));
    }

    // 当自定义维度发生变更时，调用的方法
    private void setSelfDims() {
        // A dimension's column index is its cached position plus one. Example: cache [A, B, C] and
        // selection "C,A" show dim3 and dim1 with the dimensions' names as headers; selected
        // numbers missing from the cache or the model are skipped.
        hideSupDimCloumns();
        EntryGrid send = this.getControl(SEND + ENTITY);
        EntryGrid rec = this.getControl(REC + ENTITY);
        List<String> values = getSelfDimCombValue();
        List<String> supDimCache = getSupDimCache();
        List<String> relaKeys = new ArrayList<>(values.size() * 2);
        Set<Integer> usedIndex = new HashSet<>(16);
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());

        int index;
        for (String s : values) {
            index = supDimCache.indexOf(s) + 1;
            if (index == 0) {
                continue;
            }
            Dimension dimension = orCreate.getDimension(s);
            if (dimension == null) {
                continue;
            }
            usedIndex.add(index);
            String key = DIM + index;
            relaKeys.add(SEND + key);
            relaKeys.add(REC + key);
            send.setColumnProperty(SEND + key, "header", new LocaleString(dimension.getName()));
            rec.setColumnProperty(REC + key, "header", new LocaleString(dimension.getName()));
        }
        IFormView iFormView = getView();
        iFormView.setVisible(true, relaKeys.toArray(new String[0]));

        List<String> removeKeys = new ArrayList<>(9);
        // Clears the values of every dim column from 1 to 9 that the current selection does not
        // use, on each row of both grids.
        for (int i = 1; i < 10; i++) {
            if (!usedIndex.contains(i)) {
                removeKeys.add(DIM + i);
            }
        }

        clearEntryColumns(removeKeys, false);
        iFormView.updateView("send_entity");
        iFormView.updateView("rec_entity");
    }

    // 当指标发生变更时，调用的方法
    private void setMetric() {
        // Without selected periods there are no metric columns to toggle.
        Map<String, String> periodCahe = getPeriodCahe();
        if (periodCahe.isEmpty()) {
            return;
        }
        Set<String> relaKeys = new HashSet<>(16);
        for (String value : periodCahe.values()) {
            relaKeys.add(SEND + "a" + value);
            relaKeys.add(REC + "a" + value);
            relaKeys.add(REC + "m" + value);
            relaKeys.add(SEND + "m" + value);
        }

        IFormView iFormView = getView();
        // Hides the money and quantity columns of all selected periods, then drops from the set
        // the columns of unchecked metrics and shows only what remains.
        iFormView.setVisible(false, relaKeys.toArray(new String[0]));

        boolean isMoney = isMoney();
        boolean isAmount = isAmount();

        Set<String> clearKey = new HashSet<>(16);
        for (String key : periodCahe.values()) {
            if (!isMoney) {
                relaKeys.remove(SEND + "m" + key);
                relaKeys.remove(REC + "m" + key);
                // Unchecked metric columns are also emptied so that hidden values are not saved.
                clearKey.add("m" + key);
            }
            if (!isAmount) {
                relaKeys.remove(SEND + "a" + key);
                relaKeys.remove(REC + "a" + key);
                clearKey.add("a" + key);
            }
        }

        clearEntryColumns(clearKey, false);

        iFormView.setVisible(true, relaKeys.toArray(new String[0]));
        // Accounts are cleared because the account F7 filter depends on which metrics are chosen
        // (see setEntryF7Qfilter).
        clearEntryColumns(Collections.singletonList(ACCOUNT), false);
        iFormView.updateView("send_entity");
        iFormView.updateView("rec_entity");
    }

    private List<String> getSelfDimCombValue() {
        List<String> selfDims = new ArrayList<>(12);
        Object value = getModel().getValue(OFFSETSUPDIM);

        // The combo value is comma-separated and blank parts are dropped, e.g. ",A,,B" yields [A,
        // B].
        String dims = value == null ? "" : ((String) value).trim();
        if (StringUtils.isNotEmpty(dims)) {
            String[] split = dims.split(",");
            for (String s : split) {
                if (StringUtils.isNotEmpty(s)) {
                    selfDims.add(s);
                }
            }
        }
        return selfDims;
    }

    /**
     * 获取抵消体系下配置的所有辅助维度
     */
    private List<String> getSupDimNumbers() {
        // Both the model and the business model must be set; the level-2 rule catalog of that pair
        // supplies a comma-separated assistdim list. The cache is always rewritten, even with an
        // empty list, so a stale list never survives.
        List<String> numbers = new ArrayList<>(10);
        Long modelId = getModelId();
        Long busModelId = getBaseDataId(BUSMODEL);
        if (modelId.longValue() != 0L && busModelId.longValue() != 0L) {
            QFBuilder qfBuilder = new QFBuilder(MODEL, "=", modelId);
            qfBuilder.add(BUSMODEL, "=", busModelId);
            qfBuilder.add("level", "=", 2);

            DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("eb_offsetrulecatalog", "assistdim",
                    qfBuilder.toArray());
            if (object != null) {
                String assistdim = object.getString("assistdim");
                if (StringUtils.isNotEmpty(assistdim)) {
                    String[] split = assistdim.split(",");
                    for (String dimNum : split) {
                        if (StringUtils.isNotEmpty(dimNum))
                            numbers.add(dimNum);
                    }
                }
            }
        }

        getPageCache().put(CACHE_SUP_DIMENSION, SerializationUtils.toJsonString(numbers));
        return numbers;
    }

    private boolean isCopyAdd() {
        return getView().getFormShowParameter().getCustomParam("copytag") != null;
    }

    /**
     * 判断页面是否是修改状态
     */
    private boolean isEdit() {
        // Edit means an id was passed and the page is neither a copy nor a review.
        return (getView().getFormShowParameter().getCustomParam("id") != null) && !isCopyAdd() && !isReview();
    }

    private boolean isReview() {
        return getView().getFormShowParameter().getCustomParam("review") != null;
    }

    @Override
    public Long getModelId() {
        // Callers treat 0 as "no model chosen".
        Long id = (Long) getValue(MODEL, "id");
        if (id == null) {
            id = 0L;
        }
        return id;
    }

    /**
     * Same as getModelId for any header base-data field: the id or 0 when empty.
     */
    private Long getBaseDataId(String key) {
        Long id = (Long) getValue(key, "id");
        if (id == null) {
            id = 0L;
        }
        return id;
    }

    /**
     * 判断是否含有金额
     */
    private boolean isMoney() {
        // String concatenation turns a null metric list into text, so the contains check never
        // throws.
        return (getModel().getValue(METRICLIST) + "").contains(MONEY);
    }

    /**
     * 判断是否含有数量
     */
    private boolean isAmount() {
        return (getModel().getValue(METRICLIST) + "").contains(AMOUNT);
    }

    /**
     * 从缓存中取出已选的期间
     */
    private Map<String, String> getPeriodCahe() {
        // Returns the period-number→column-key map, or an empty map when nothing has been cached
        // yet.
        String cache = getPageCache().get(CACHE_SELECTEDPERIOD);
        if (cache == null) {
            return new HashMap<>(0);
        }
        return (Map) SerializationUtils.fromJsonString(cache, HashMap.class);
    }

    /**
     * Returns the cached supplementary dimension numbers in order, or an empty list.
     */
    private List<String> getSupDimCache() {
        String cache = getPageCache().get(CACHE_SUP_DIMENSION);
        if (cache == null) {
            return new ArrayList<>(0);
        }
        return SerializationUtils.fromJsonString(cache, ArrayList.class);
    }

    private String getNewKey(Map<String, String> selectedPeriod, Map<String, String> newSelectPeriods, String number) {
        Set<String> oldKeys = new HashSet<>(selectedPeriod.values());
        // Removes a period that keeps its column from the old map; setPeriod relies on this side
        // effect.
        String key = selectedPeriod.remove(number);
        if (key != null) {
            return key;
        }

        for (String periodKey : PERIOD_PRESET_KEY) {
            // Returns null when all 24 preset keys are in use.
            if (!oldKeys.contains(periodKey) && !newSelectPeriods.containsValue(periodKey)) {// 当旧的缓存中和新选中的都不包含该值的时候，说明他是一个没有使用过的期间
                key = periodKey;
                break;
            }
        }

        return key;
    }

    /**
     * With isperiod true each key is a bare period key (e.g. p01) and both its quantity and money
     * columns are emptied; otherwise the key is appended to the side prefix as is (e.g. dim4,
     * mp01, account).
     */
    private void clearEntryColumns(Collection<String> keys, boolean isperiod) {
        IDataModel iDataModel = getModel();
        int rec = iDataModel.getEntryRowCount(REC + ENTITY);
        int send = iDataModel.getEntryRowCount(SEND + ENTITY);
        for (String key : keys) {
            for (int i = 0; i < send; i++) {
                if (isperiod) {
                    iDataModel.setValue(SEND + "a" + key, "", i);
                    iDataModel.setValue(SEND + "m" + key, "", i);
                } else {
                    iDataModel.setValue(SEND + key, "", i);
                }
            }
            for (int i = 0; i < rec; i++) {
                if (isperiod) {
                    iDataModel.setValue(REC + "a" + key, "", i);
                    iDataModel.setValue(REC + "m" + key, "", i);
                } else {
                    iDataModel.setValue(REC + key, "", i);
                }
            }
        }
    }

    private void hidePeriodCloumns() {
        List<String> filedsToHide = new ArrayList<>(16);
        List<Control> controls = new ArrayList<>(16);
        controls.addAll(((EntryGrid) getView().getControl(SEND + ENTITY)).getControls());
        controls.addAll(((EntryGrid) getView().getControl(REC + ENTITY)).getControls());
        controls.forEach(e -> {
            // Quantity columns are recognised by "_ap" (send_account does not match), and the
            // header and money keys are derived from them: send_ap01 gives send_p01 and send_mp01.
            if (e.getKey().contains("_ap")) {
                filedsToHide.add(e.getKey());
                filedsToHide.add(e.getKey().replaceFirst("_a", "_"));
                filedsToHide.add(e.getKey().replaceFirst("_a", "_m"));
            }
        });
        getView().setVisible(false, filedsToHide.toArray(new String[0]));
    }

    private void hideSupDimCloumns() {
        List<String> filedsToHide = new ArrayList<>(16);
        List<Control> controls = new ArrayList<>(16);
        controls.addAll(((EntryGrid) getView().getControl(SEND + ENTITY)).getControls());
        controls.addAll(((EntryGrid) getView().getControl(REC + ENTITY)).getControls());
        controls.forEach(e -> {
            // Hides every sender and receiver supplementary-dimension column, whether or not it is
            // used.
            if (e.getKey().contains("_dim")) {
                filedsToHide.add(e.getKey());
            }
        });
        getView().setVisible(false, filedsToHide.toArray(new String[0]));
    }

    /**
     * Rebuilds both grids from the stored record: entries with source "1" go to the sender grid
     * and all others to the receiver grid, in stored order.
     */
    private void setEntryDisplay(Long id) {
        IDataModel iDataModel = getModel();
        iDataModel.deleteEntryData(SEND + ENTITY);
        iDataModel.deleteEntryData(REC + ENTITY);

        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, "eb_offsetentry");

        DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
        String prefix = null;
        for (DynamicObject entry : entryentity) {
            if ("1".equals(entry.getString("source"))) {
                prefix = SEND;
            } else {
                prefix = REC;
            }
            int rowIndex = iDataModel.createNewEntryRow(prefix + "entity");
            setEntryValue(prefix, rowIndex, entry, object);
        }

        IFormView iFormView = getView();
        iFormView.updateView("send_entity");
        iFormView.updateView("rec_entity");
    }

    private void setEntryValue(String prefix, int row, DynamicObject entry, DynamicObject object) {
        IDataModel iDataModel = getModel();
        List<String> entryKey = new ArrayList<>(16);
        // Sender rows take the stored organisation ids directly, because send_mycompany and
        // send_icompany use the same dimensions as myorg and interorg.
        if (SEND.equals(prefix)) {
            iDataModel.setValue(SEND + MYCOMPANY, entry.getDynamicObject("myorg").getString("id"), row);
            iDataModel.setValue(SEND + ICOMPANY, entry.getDynamicObject("interorg").getString("id"), row);
            entryKey.add(SEND + MYCOMPANY);
            entryKey.add(SEND + ICOMPANY);
        } else {
            // Receiver columns use the opposite dimensions (rec_mycompany is InternalCompany,
            // rec_icompany is Entity), so the stored numbers are looked up again in those
            // dimensions' views.
            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
            Member member = orCreate.getDimension("InternalCompany").getMember(
                    getDimensionView("InternalCompany"), entry.getString("myorg.number"));
            if (member != null) {
                Long id = member.getId();
                // If the InternalCompany member has no epm_icmembertree record, the F7 column is
                // hidden and the organisation name is shown as text.
                boolean exists = QueryServiceHelper.exists("epm_icmembertree", id);
                if (!exists) {
                    getView().setVisible(false, REC + MYCOMPANY);
                    getView().setVisible(true, MY_ORG_TXT);
                    OrmLocaleValue localeLang = (OrmLocaleValue) entry.getDynamicObject("myorg").get("name");
                    // The name is taken from the localized value in the current request language.
                    String langTag = RequestContext.get().getLang().getLangTag();
                    String orgName = localeLang.get(langTag);
                    iDataModel.setValue(MY_ORG_TXT, orgName, row);
                } else {
                    iDataModel.setValue(REC + MYCOMPANY, member.getId(), row);
                    entryKey.add(REC + MYCOMPANY);
                }
            } else {
                getView().setVisible(false, REC + MYCOMPANY);
                getView().setVisible(true, MY_ORG_TXT);

                iDataModel.setValue(MY_ORG_TXT, entry.getString("myorg.name"), row);
            }

            member = orCreate.getDimension("Entity").getMember(getDimensionView("Entity"), entry.getString("interorg.number"));
            if (member != null) {
                iDataModel.setValue(REC + ICOMPANY, member.getId(), row);
                entryKey.add(REC + ICOMPANY);
            }

        }
        iDataModel.setValue(prefix + ACCOUNT, entry.getDynamicObject(ACCOUNT).getLong("id"), row);
        entryKey.add(prefix + ACCOUNT);
        // Dimension members come from the record header (selfdim1..selfdim6), so each loaded row
        // receives the same combination.
        for (int i = 1; i < 7; i++) {
            String key = DIM + i;
            DynamicObject dim = object.getDynamicObject("self" + key);
            if (dim != null) {
                iDataModel.setValue(prefix + key, dim.getLong("id"), row);
                entryKey.add(prefix + key);
            }
        }
        // Each cached period column receives the entry's stored money and quantity, parsed from
        // their text form.
        Map<String, String> periodCahe = getPeriodCahe();
        for (Map.Entry<String, String> Node : periodCahe.entrySet()) {
            String key = Node.getValue();
            iDataModel.setValue(prefix + "m" + key, Double.parseDouble(entry.getString("amount")), row);
            iDataModel.setValue(prefix + "a" + key, Double.parseDouble(entry.getString("amountqty")), row);
            entryKey.add(prefix + "m" + key);
            entryKey.add(prefix + "a" + key);
        }
        // 如果是查看页面，则将表单中的控件全部设置为不可用状态
        if (isReview()) {
            IFormView view = getView();
            // Locks only the cells this method filled on this row.
            view.setEnable(false, row, entryKey.toArray(new String[0]));
        }
    }

    private Long getId() {
        // Expects the id custom parameter to be a String.
        return Long.parseLong((String) (getView().getFormShowParameter().getCustomParam("id")));
    }

    private void setEntryF7Qfilter(BeforeF7SelectEvent evt) {
        Long viewId = getDimensionView(SysDimensionEnum.Entity.getNumber());
        String key = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();

        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        int row = evt.getRow();
        // Company candidates are the Entity members under the consolidation range, minus the
        // number chosen in the paired column of the same row, so a row cannot use one organisation
        // on both sides; e.g. send_mycompany excludes the organisation already in send_icompany.
        if (key.endsWith("company")) {
            Set<String> entityNumber = getEntityNumber();
            String removeNumber = null;
            String replaceKey = null;
            if (key.endsWith("_mycompany")) {
                replaceKey = key.replace("mycompany", "icompany");
            } else {
                replaceKey = key.replace("icompany", "mycompany");
            }

            Object value = getModel().getValue(replaceKey, row);

            if (value != null) {
                removeNumber = ((DynamicObject) value).getString("number");
            }
            // Removing null is harmless when the paired cell is empty.
            entityNumber.remove(removeNumber);
            // send_mycompany and rec_icompany are Entity columns and are limited to internal
            // organisations; the other two are InternalCompany columns and are limited to children
            // of ICEntity. In a non-base view the matching view members are queried model-wide and
            // intersected with the candidates.
            if ("send_mycompany".equals(key) || "rec_icompany".equals(key)) {
                if (DimensionViewServiceHelper.getInstance().isBaseView(viewId)) {
                    qFilters.add(new QFilter("number", "in", entityNumber));
                    qFilters.add(new QFilter("isinnerorg", "=", '1'));
                } else {
                    DynamicObjectCollection innerOrgs = QueryServiceHelper.query("eb_viewmember", "id, number, name", new QFilter[]{
                            new QFilter("model.id", "=", getModelId()),
                            new QFilter("isinnerorg", "=", Boolean.TRUE)});
                    Set<String> number = innerOrgs.stream().map(d -> d.getString("number")).collect(Collectors.toSet());
                    number.retainAll(entityNumber);
                    qFilters.add(new QFilter("number", "in", number));
                }
            } else {
                if (DimensionViewServiceHelper.getInstance().isBaseView(viewId)) {
                    qFilters.add(new QFilter("number", "in", entityNumber));
                    qFilters.add(new QFilter("parent.number", "=", "ICEntity"));
                } else {
                    showParameter.setShowUsed(false);
                    DynamicObjectCollection org = QueryServiceHelper.query("eb_viewmember", "id, number, name",
                            new QFilter[]{new QFilter("model.id", "=", getModelId()),
                                    new QFilter("parent.number", "=", "ICEntity")});
                    Set<String> number = org.stream().map(d -> d.getString("number")).collect(Collectors.toSet());
                    number.retainAll(entityNumber);
                    qFilters.add(new QFilter("number", "in", number));
                }
            }
        } else if (key.endsWith("_account")) {
            // Both metrics admit only accounts linked to both (getAccountIds); one metric admits
            // accounts linked to that metric; with neither, an id filter of 0 is applied. Accounts
            // with direction '0' are always excluded, which checkValueBalacne would otherwise
            // reject.
            if (isMoney() && isAmount()) {
                qFilters.add(new QFilter("id", "in", getAccountIds()));
            } else if (isMoney()) {
                qFilters.add(new QFilter("entryentity.metric.number", "=", "Money"));
            } else if (isAmount()) {
                qFilters.add(new QFilter("entryentity.metric.number", "=", "Amount"));
            } else {
                qFilters.add(new QFilter("id", "=", 0L));
            }
            qFilters.add(new QFilter("drcrdirect", "!=", '0'));
        } else if (key.contains("_dim")) {
            // Supplementary-dimension columns accept leaf members only.
            qFilters.add(new QFilter("isleaf", "=", '1'));
        }
    }

    private Set<String> getEntityNumber() {
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        // Collects the numbers of the Entity members under the chosen consolidation range in the
        // business model's Entity view, using the ALL_EXCLUDE range.
        List<Member> member = orCreate.getMember("Entity", getDimensionView("Entity"),
                (String) getValue(CONSOLORG, "number"), RangeEnum.ALL_EXCLUDE.getIndex());

        return member.stream().map(BaseCache::getNumber).collect(Collectors.toSet());

    }

    private Long getDimensionView(String dimNumber) {
        // Returns 0 when the business model configures no view for the dimension.
        Long aLong = IDUtils.toLong(getDimViewCache().get(dimNumber));
        if (aLong == null) {
            aLong = 0L;
        }
        return aLong;
    }

    private Map<String, Long> getDimViewCache() {
        String cache = getPageCache().get(CACHE_DIM_VIEW);
        Map<String, Long> collect;
        // On a cache miss, the business model's view entries are loaded into a
        // dimension-number→view-id map and cached as JSON; if the business model cannot be loaded,
        // an empty map is returned and nothing is cached, so the next call tries again.
        // Collectors.toMap throws if two entries share a dimension number.
        if (cache == null) {
            DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(getBaseDataId(BUSMODEL), "eb_businessmodel");
            if (object != null) {
                DynamicObjectCollection viewentry = object.getDynamicObjectCollection("viewentry");
                collect = viewentry.stream().collect(Collectors.toMap(v -> v.getString("dimension.number"), k -> k.getLong("view.id")));
                getPageCache().put(CACHE_DIM_VIEW, SerializationUtils.toJsonString(collect));
            } else {
                collect = new HashMap<>(0);
            }
        } else {
            collect = (Map) SerializationUtils.fromJsonString(cache, HashMap.class);
        }
        return collect;
    }

    @Override
    public String getCurrentDimNumber(String key) {
        if (key.equals(PERIOD)) {
            return "BudgetPeriod";
        }
        if (key.equals(CONSOLORG)) {
            return "Entity";
        }
        if (key.equals(VERSION)) {
            return "Version";
        }
        if (key.equals(DATATYPE)) {
            return "DataType";
        }
        if (key.equals(AUDITTRIAL)) {
            return "AuditTrail";
        }
        if (key.equals(CURRENCY)) {
            return "Currency";
        }
        if (key.equals(CHANGETYPE)) {
            return "ChangeType";
        }

        // 如果是发送方内部组织和接收方内部对手
        if (key.equals("send_mycompany") || key.equals("rec_icompany")) {
            return "Entity";
        }
        // 接收方内部组织和发送方内部对手
        else if (key.equals("rec_mycompany") || key.equals("send_icompany")) {
            return "InternalCompany";
        } else if (key.endsWith("_account")) {
            return "Account";
        } else if (key.contains("_dim")) {// 如果是自定义维度，则从缓存中按顺序取值
            // Uses the last character of the key as a 1-based position in the cached list, e.g.
            // rec_dim2 gives the second cached dimension number, which works for dim1..dim9.
            return getSupDimCache().get(Integer.parseInt
                    (key.substring(key.length() - 1)) - 1);
        } else {
            throw new KDBizException(ResManager.loadKDString("未找到相关维度编码", "OffsetEntryAddnewPlugin_43",
                    "epm-eb-formplugin"));
        }
    }

    /**
     * 获取同时包含有 Money和Amount的所有account 的ID
     */
    private Set<Long> getAccountIds() {
        Set<Long> ids = new HashSet<>(16);
        // Joins accounts to the model's Money and Amount metrics and keeps only accounts that
        // appear twice, i.e. linked to both; an account linked only to Money counts 1 and is left
        // out.
        String sql = "select t1.fid from t_eb_accountmetric t1 , t_eb_structofmetric t2 " +
                "where t1.fmetric = t2.fid  and t2.fmodelid = ? and t2.fnumber in ('Money','Amount') " +
                "group by t1.fid having count(t1.fid) = 2;";
        DataSet queryDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("epm"), sql, new Object[]{getModelId()});
        // An empty result yields an empty set, so the account F7 then filters on an empty id list.
        if (queryDataSet != null && !queryDataSet.isEmpty()) {
            for (Row row : queryDataSet) {
                ids.add(row.getLong("fid"));
            }
        }
        return ids;
    }

    private void clearAllData() {
        IDataModel dataModel = getModel();
        // Header values are cleared inside beginInit/endInit so that none of their change handlers
        // run, then the period cache, both grids and the whole view are reset.
        dataModel.beginInit();
        for (String key : baseDataKeys) {
            dataModel.setValue(key, null);
        }
        dataModel.setValue(METRICLIST, "");
        dataModel.setValue(OFFSETSUPDIM, "");
        dataModel.endInit();
        getPageCache().put(CACHE_SELECTEDPERIOD, null);
        getModel().deleteEntryData("send_entity");
        getModel().deleteEntryData("rec_entity");
        getView().updateView();
    }

    private void save() {
        // 首先删除已设置好的抵消表中的无效数据
        deleteInvalidLine();

        // 将发送方和接收方的分录行按照维度组合分组
        List<List<OffsetEntryEntity>> lists = groupByTag();

        // 当发送方接受方entity可能为空，此时直接提示错误信息
        if (lists.isEmpty()) {
            // An empty group list means neither grid has a row left after deleteInvalidLine.
            getView().showTipNotification(ResManager.loadKDString("发送方或者接收方为空，请正确维护数据。", "OffsetEntryAddnewPlugin_45", "epm-eb-formplugin"));
            return;
        }
        // 当选择的保存为修改的时候，如果表体的数据和之前的不一样，则提示不可以这么做
        if (isEdit() && lists.size() != 1) {
            // An edit updates a single record, so all rows must fall into exactly one group; this
            // is checked before checkEntry removes invalid groups.
            throw new KDBizException(ResManager.loadKDString("修改时，新增分录行的维度组合（不包含科目）要与原单据分录行一致。", "OffsetEntryAddnewPlugin_44", "epm-eb-formplugin"));
        }

        // 提示消息集合
        List<String> errorInfo = checkEntry(lists);
        // 期间字段
        DynamicObjectCollection periods = (DynamicObjectCollection) getModel().getValue(PERIOD);

        Map<String, String> periodCahe = getPeriodCahe();

        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());

        String pnumber;
        DynamicObject pob;
        Long periodId;
        String periodKey;

        // 最终保存的数据集合
        List<DynamicObject> saveData = new ArrayList<>(10);

        // OLAP
        List<Map<String, String>> olapData = new ArrayList<>(10);
        // Every selected period is combined with every remaining group; each balanced pair yields
        // one record and its OLAP cells, e.g. 2 periods × 3 groups give up to 6 records.
        for (DynamicObject period : periods) {
            pob = period.getDynamicObject("fbasedataid");
            pnumber = pob.getString("number");
            periodId = pob.getLong("id");
            periodKey = periodCahe.get(pnumber);
            for (List<OffsetEntryEntity> list : lists) {
                if (checkValueBalacne(list, errorInfo, periodKey, pnumber)) {
                    saveData.add(getDynamicObject(periodId, list, orCreate, periodKey));
                    olapData.addAll(getOlapDatas(list, pnumber, orCreate, periodKey));
                }
            }
        }

        // Cells that share all dimension members are merged before writing, so each cell is added
        // once.
        compareMap(olapData);

        // 开启事务
        try (TXHandle tx = TX.requiresNew("save")) {
            try {
                // The previous values are read before deleteDuplicateData deletes those records,
                // because prepareSubData converts the stored records into the cells to subtract.
                List<Map<String, String>> subOlapData = prepareSubData();

                if (saveData.size() > 0) {
                    deleteDuplicateData();
                    SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
                }

                boolean executeSub = false;
                Map<Long, List<IKDCell>> originalData = null;
                try {
                    if (olapData.size() > 0) {
                        // Old cells are subtracted first and new ones added afterwards;
                        // originalData holds the cells as they were before, for rollback.
                        originalData = subtractData(subOlapData);

                        executeSub = true;

                        addData(olapData);
                    }
                } catch (Exception e) {
                    // If adding fails after the subtraction, the OLAP cells are restored from
                    // originalData before rethrowing, and the outer catch then marks the database
                    // transaction for rollback.
                    if (executeSub && originalData != null) {
                        OffsetEntryService.getInstance().rollBackOlapData(orCreate, getBaseDataId(BUSMODEL), originalData, "save");
                    }
                    throw e;
                }

                if (!isEdit() && saveData.size() > 0) {
                    // Remembers the ids saved from this page, so that saving again replaces these
                    // records and their OLAP values instead of adding them twice.
                    List<Long> dupIds = saveData.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
                    getPageCache().put("duplicateIds", SerializationUtils.toJsonString(dupIds));
                }
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }

        if (errorInfo.size() == 0) {
            getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "OffsetEntryAddnewPlugin_5", "epm-eb-formplugin"));
            if (lists.size() > 1) {
                getView().setEnable(false, BTN_SAVE, "advcontoolbarap1", "advcontoolbarap");
            }
        } else {
            // Partial success opens the error dialog, titled with the count of records saved.
            openErrorTip(errorInfo, ResManager.loadResFormat("保存成功( %1 )条，其余失败，失败详情如下：", "OffsetEntryAddNewPluginV2_3", "epm-eb-formplugin", saveData.size()));
        }

        if (isEdit()) {
            writeLog(ResManager.loadKDString("编辑", "OffsetEntryAddNewPluginV2_13", "epm-eb-formplugin"), ResManager.loadResFormat("编辑成功( %1 )条", "OffsetEntryAddNewPluginV2_14", "epm-eb-formplugin", saveData.size()));
        } else {
            writeLog(ResManager.loadKDString("新增", "OffsetEntryAddNewPluginV2_15", "epm-eb-formplugin"), ResManager.loadResFormat("新增成功( %1 )条", "OffsetEntryAddNewPluginV2_16", "epm-eb-formplugin", saveData.size()));
        }
    }

    private List<Map<String, String>> getOlapDatas(List<OffsetEntryEntity> list, String periodNumber, IModelCacheHelper orCreate, String periodKey) {
        List<Map<String, String>> datas = new ArrayList<>(10);
        Map<String, String> map = new HashMap<>(16);
        // Builds the shared cell coordinates: header members, the range's offset-entry Entity
        // member, ICNone for InternalCompany and the period number.
        map.put("Version", getValue(VERSION, "number"));
        map.put("DataType", getValue(DATATYPE, "number"));
        map.put("AuditTrail", getValue(AUDITTRIAL, "number"));
        map.put("Currency", getValue(CURRENCY, "number"));
        map.put("ChangeType", getValue(CHANGETYPE, "number"));
        map.put("Entity", getOffsetEntryNumber());
        map.put("InternalCompany", "ICNone");
        map.put("BudgetPeriod", periodNumber);
        // 设置已选自定义维度的成员
        List<String> supDimNumbers = getSelfDimCombValue();
        // Supplementary-dimension members are read from the group's first row, since all rows of a
        // group share one combination.
        int rowIndex = list.get(0).getSeq();
        String pre = list.get(0).getEntryName();
        List<String> supDimCache = getSupDimCache();
        int i;
        for (String supDimNumber : supDimNumbers) {
            i = supDimCache.indexOf(supDimNumber) + 1;
            if (i > 0)// 当该辅助核算没取到的时候，说明选项被禁用，直接取缺省值
                map.put(supDimNumber, ((DynamicObject) getModel().getValue(pre + DIM + i, rowIndex)).getString("number"));
        }
        // Rows are grouped by account only, so sender and receiver rows with the same account are
        // summed into one cell; e.g. 100 on a sender row and 50 on a receiver row give 150.
        Map<String, List<OffsetEntryEntity>> collect = list.stream().collect(
                Collectors.groupingBy(OffsetEntryEntity::getAccount));

        for (Map.Entry<String, List<OffsetEntryEntity>> entry : collect.entrySet()) {
            BigDecimal money = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;

            Map<String, String> map1 = new HashMap<>(map);
            map1.put("Account", entry.getKey());
            List<OffsetEntryEntity> value = entry.getValue();
            map1.put(K_DATASETID, String.valueOf(value.get(0).getDataSetId()));

            // Non-preset dimensions of the account's dataset that are still unset get their none
            // member; values set earlier are kept by computeIfAbsent.
            List<Dimension> dims = orCreate.getDimensionList(value.get(0).getDataSetId()).stream().filter(d -> !d.isPreset()).collect(Collectors.toList());
            dims.forEach(d -> {
                String s = map1.computeIfAbsent(d.getNumber(), (v) -> d.getNoneNumber());
            });
            for (OffsetEntryEntity offset : value) {
                money = money.add((BigDecimal) getModel().getValue(offset.getEntryName() + "m" + periodKey, offset.getSeq()));
                amount = amount.add((BigDecimal) getModel().getValue(offset.getEntryName() + "a" + periodKey, offset.getSeq()));
            }
            // Each account yields up to two cells, one per chosen metric, differing only in Metric
            // and value.
            if (isMoney()) {
                map1.put("Metric", "Money");
                map1.put(K_VALUE, money.toString());
                datas.add(map1);
            }
            if (isAmount()) {
                Map<String, String> map2 = new HashMap<>(map1);
                map2.put("Metric", "Amount");
                map2.put(K_VALUE, amount.toString());
                datas.add(map2);
            }
        }
        return datas;

    }

    /**
     * 给单据对象赋值
     */
    private DynamicObject getDynamicObject(Long pId, List<OffsetEntryEntity> list, IModelCacheHelper orCreate, String periodKey) {
        // 重新赋值
        long user = UserUtils.getUserId();
        Date date = new Date();
        DynamicObject offset = null;
        // A new record gets a generated id, number "I-" plus that id, creator, creation time and
        // status 2; an edit reloads the stored record and fails if it has been deleted.
        if (!isEdit()) {
            offset = BusinessDataServiceHelper.newDynamicObject("eb_offsetentry");
            offset.set("id", DBServiceHelper.genGlobalLongId());
            offset.set("number", "I-" + offset.getLong("id"));
            offset.set("creator", user);
            offset.set("createtime", date);
            offset.set("status", 2);
        } else {
            offset = BusinessDataServiceHelper.loadSingle(getId(), "eb_offsetentry");
            if (offset == null) {
                throw new KDBizException(ResManager.loadKDString("当前数据可能已被删除。", "OffsetEntryAddNewPluginV2_5", "epm-eb-formplugin"));
            }
        }

        // 体系
        offset.set("model", getModelId());
        // 业务模型
        offset.set(BUSMODEL, getBaseDataId(BUSMODEL));
        // 期间
        offset.set("period", pId);
        // 版本
        offset.set(VERSION, ((DynamicObject) getModel().getValue(VERSION)).getLong("id"));
        // 数据类型
        offset.set(DATATYPE, ((DynamicObject) getModel().getValue(DATATYPE)).getLong("id"));
        // 合并范围
        offset.set(CONSOLORG, ((DynamicObject) getModel().getValue(CONSOLORG)).getLong("id"));
        // 审计
        offset.set(AUDITTRIAL, ((DynamicObject) getModel().getValue(AUDITTRIAL)).getLong("id"));
        // 货币
        offset.set(CURRENCY, ((DynamicObject) getModel().getValue(CURRENCY)).getLong("id"));
        // 变更
        offset.set(CHANGETYPE, ((DynamicObject) getModel().getValue(CHANGETYPE)).getString("id"));
        // 最后修改人
        offset.set("modifier", user);
        // 最后修改时间
        offset.set("modifytime", date);
        // 指标
        Dimension dimension = ModelCacheContext.getOrCreate(getModelId()).getDimension("Metric");
        // Metric fields hold the Money or Amount member id, or 0 when that metric is not chosen.
        offset.set("metric", isMoney() ? dimension.getMember("Money").getId() : 0l);
        offset.set(METRICQTY, isAmount() ? dimension.getMember("Amount").getId() : 0l);

        offset.set(OFFSETCATALOG, getModel().getValue(OFFSETCATALOG));

        //抵消的组织
        offset.set("offsetorg", getOffsetEntryId());

        // 接下来是自定义维度，未选择的维度取缺省成员
        Set<String> selectedDim = new HashSet<>(getSelfDimCombValue());
        int rowIndex = list.get(0).getSeq();
        String pre = list.get(0).getEntryName();
        List<String> supDimCache = getSupDimCache();
        Dimension dim = null;
        // Each cached supplementary dimension fills selfdim at its 1-based position: a selected
        // dimension takes the first row's member, which must be set; an unselected one takes the
        // dimension's none member.
        for (int i = 0; i < supDimCache.size(); i++) {
            int index = i + 1;
            if (selectedDim.contains(supDimCache.get(i))) {
                DynamicObject dimMember = (DynamicObject) getModel().getValue(pre + DIM + index, rowIndex);
                if (dimMember == null) {
                    throw new KDBizException(ResManager.loadKDString("已选择的自定义维度成员不能为空，请检查。", "OffsetEntryAddNewPluginV2_17", "epm-eb-formplugin"));
                }
                offset.set("selfdim" + index, dimMember.getLong("id"));
            } else {
                dim = orCreate.getDimension(supDimCache.get(i));
                offset.set("selfdim" + index, dim.getMember(dim.getNoneNumber()).getId());
            }
        }

        // 接下来处理分录实体
        DynamicObjectCollection entryentity = offset.getDynamicObjectCollection("entryentity");
        // Entry rows are rebuilt from scratch, which also replaces the old rows of an edited
        // record.
        entryentity.clear();
        Member member = null;
        for (OffsetEntryEntity offsetEntryEntity : list) {
            DynamicObject row = entryentity.addNew();
            String prefix = offsetEntryEntity.getEntryName();
            DynamicObject entryRow = getModel().getEntryRowEntity(prefix + ENTITY, offsetEntryEntity.getSeq());
            // Both sides are stored the same way: myorg is an Entity member and interorg an
            // InternalCompany member under ICEntity. Receiver rows already had their companies
            // swapped in convertObjectList, so the lookups use getiCompany and getMyCompany the
            // other way round.
            if (SEND.equals(prefix)) {
                row.set("source", 1);
                member = orCreate.getMember("Entity", getDimensionView("Entity"), offsetEntryEntity.getMyCompany());
                if (member == null) {
                    throw new KDBizException(ResManager.loadResFormat("发送方或接收方中编码为%1的组织未设置为内部往来组织，请检查。", "OffsetEntryAddNewPluginV2_12", "epm-eb-formplugin", offsetEntryEntity.getMyCompany()));
                }
                row.set("myorg", member.getId());

                member = orCreate.getMember("InternalCompany", getDimensionView("InternalCompany"), offsetEntryEntity.getiCompany());

                if (member == null || !"ICEntity".equals(member.getParentNumber())) {
                    throw new KDBizException(ResManager.loadResFormat("发送方或接收方中编码为%1的组织未设置为内部往来组织，请检查。", "OffsetEntryAddNewPluginV2_12", "epm-eb-formplugin", offsetEntryEntity.getiCompany()));
                }
                row.set("interorg", member.getId());
                // Sender money goes to amountd and receiver money to amountc; both sides also
                // store it in amount, and the quantity in amountqty.
                row.set("amountd", entryRow.get(prefix + "m" + periodKey));

            } else {
                row.set("source", 2);
                member = orCreate.getMember("Entity", getDimensionView("Entity"), offsetEntryEntity.getiCompany());
                if (member == null) {
                    throw new KDBizException(ResManager.loadResFormat("发送方或接收方中编码为%1的组织未设置为内部往来组织，请检查。", "OffsetEntryAddNewPluginV2_12", "epm-eb-formplugin", offsetEntryEntity.getiCompany()));
                }
                row.set("myorg", member.getId());

                member = orCreate.getMember("InternalCompany", getDimensionView("InternalCompany"), offsetEntryEntity.getMyCompany());

                if (member == null || !"ICEntity".equals(member.getParentNumber())) {
                    throw new KDBizException(ResManager.loadResFormat("发送方或接收方中编码为%1的组织未设置为内部往来组织，请检查。", "OffsetEntryAddNewPluginV2_12", "epm-eb-formplugin", offsetEntryEntity.getMyCompany()));
                }
                row.set("interorg", member.getId());
                row.set("amountc", entryRow.get(prefix + "m" + periodKey));
            }
            row.set(ACCOUNT, entryRow.getLong(prefix + ACCOUNT + ".id"));
            row.set("amount", entryRow.get(prefix + "m" + periodKey));
            row.set("amountqty", entryRow.get(prefix + "a" + periodKey));
        }
        return offset;
    }


    /**
     * 根据当前合并组织的编码，给抵消组织赋值
     */
    private Long getOffsetEntryId() {
        // 一定要找到这个成员
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        // The offset organisation is the Entity member numbered as the range number plus
        // "offsetentry", e.g. range G01 gives G01offsetentry; if it is missing, the save stops.
        Member member = orCreate.getMember("Entity", getDimensionView("Entity"), ((DynamicObject) getModel().getValue(CONSOLORG)).getString("number") + "offsetentry");
        if (member == null) {
            throw new KDBizException(ResManager.loadKDString("合并范围设置错误，请检查。", "OffsetEntryAddNewPluginV2_11", "epm-eb-formplugin"));
        }
        return member.getId();

    }

    private String getOffsetEntryNumber() {
        // 一定要找到这个成员
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        // Same lookup as getOffsetEntryId, returning the member number used as the Entity
        // coordinate of OLAP cells.
        Member member = orCreate.getMember("Entity", getDimensionView("Entity"), ((DynamicObject) getModel().getValue(CONSOLORG)).getString("number") + "offsetentry");
        if (member == null) {
            throw new KDBizException(ResManager.loadKDString("合并范围设置错误，请检查。", "OffsetEntryAddNewPluginV2_11", "epm-eb-formplugin"));
        }
        return member.getNumber();
    }

    /**
     * 删除无效分录行
     */
    private void deleteInvalidLine() {
        DynamicObjectCollection send = getModel().getEntryEntity(SEND + ENTITY);
        DynamicObjectCollection recv = getModel().getEntryEntity(REC + ENTITY);
        // A row is dropped only when its company, counterpart and account are all empty, even if
        // amounts were typed; the model's entry cache and the grids are then refreshed.
        send.removeIf(a -> (StringUtils.isEmpty(a.getString(SEND + MYCOMPANY)))
                && StringUtils.isEmpty(a.getString(SEND + ICOMPANY)) && StringUtils.isEmpty(a.getString(SEND + ACCOUNT)));
        recv.removeIf(a -> (StringUtils.isEmpty(a.getString(REC + MYCOMPANY)))
                && StringUtils.isEmpty(a.getString(REC + ICOMPANY)) && StringUtils.isEmpty(a.getString(REC + ACCOUNT)));
        getModel().updateEntryCache(send);
        getModel().updateEntryCache(recv);
        getView().updateView(SEND + ENTITY);
        getView().updateView(REC + ENTITY);
    }

    /**
     * Money nets by account direction: direction "5" adds and every other direction subtracts.
     * Quantity nets by side: sender adds, receiver subtracts. The group balances only when both
     * nets are zero, e.g. a sender row of 100 with direction "5" and a receiver row of 100 with
     * direction "6" net to 0.
     */
    private boolean checkValueBalacne(List<OffsetEntryEntity> list, List<String> errorInfo, String key, String periodNumber) {
        // 判断数据是否平衡
        boolean isMoney = isMoney();
        boolean isAmount = isAmount();
        IDataModel iDataModel = getModel();

        BigDecimal money = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal money_5 = BigDecimal.ZERO;
        BigDecimal money_6 = BigDecimal.ZERO;

        List<String> sendRow = new ArrayList<>(10);
        List<String> recRow = new ArrayList<>(10);

        BigDecimal value;
        String dit;
        for (OffsetEntryEntity offset : list) {
            String prefix = offset.getEntryName();
            int seq = offset.getSeq();
            boolean isSend = SEND.equals(prefix);
            if (isMoney) {
                String name = isSend ? SEND_NAME : REC_NAME;
                dit = ((DynamicObject) iDataModel.getValue(prefix + ACCOUNT, seq)).getString("drcrdirect");
                // Direction "0" records an error and fails the whole group at once, leaving later
                // rows unchecked.
                if ("0".equals(dit)) {
                    errorInfo.add(ResManager.loadResFormat("%1 第( %2 )所选科目不存在借贷属性。", "OffsetEntryAddNewPluginV2_1", "epm-eb-formplugin", name, seq + 1));
                    return false;
                }
                value = (BigDecimal) iDataModel.getValue(prefix + "m" + key, seq);
                if (BigDecimal.ZERO.compareTo(value) == 0) {
                    // A zero money value throws and stops the whole save, not just this group.
                    throw new KDBizException(ResManager.loadKDString("在发送方/接收方中的金额/数量列不允许为0。", "OffsetEntryAddNewPluginV2_9", "epm-eb-formplugin"));
                }
                if ("5".equals(dit)) {
                    money = money.add(value);
                    money_5 = money_5.add(value);
                } else {
                    money = money.subtract(value);
                    money_6 = money_6.add(value);
                }
            }
            if (isAmount) {
                value = (BigDecimal) iDataModel.getValue(prefix + "a" + key, seq);
                if (SEND.equals(prefix)) {
                    amount = amount.add(value);
                } else {
                    amount = amount.subtract(value);
                }
            }
            if (isSend) {
                sendRow.add((seq + 1) + "");

            } else {
                recRow.add((seq + 1) + "");
            }
        }
        // With neither metric chosen both nets stay zero, so the group always passes.
        if (money.compareTo(BigDecimal.ZERO) == 0 && amount.compareTo(BigDecimal.ZERO) == 0) {
            return true;
        }

        // Row numbers are reported 1-based, together with the direction-"5" and other-direction
        // totals.
        errorInfo.add(ResManager.loadResFormat("发送方数据( %1 )行与接收方数据( %2 )行，在期间( %3 )数据不平衡，借方科目( %4 )，贷方科目( %5 )。", "OffsetEntryAddNewPluginV2_2", "epm-eb-formplugin", String.join(",", sendRow), String.join(",", recRow), periodNumber, money_5, money_6));
        return false;
    }

    private List<String> checkEntry(List<List<OffsetEntryEntity>> lists) {
        List<String> errorInfo = new ArrayList<>(lists.size());
        // A group of one row has no counterpart on the other side; groups with a repeated account
        // on one side are dropped too, and each drop adds a message.
        lists.removeIf(l -> {
            // 当分组只有一条数据时，说明这一条数据在另一张表体里面没有，需要筛选掉
            if (l.size() == 1) {
                errorInfo.add(getSingleErrorInfo(l.get(0)));
                return true;
            }
            return checkAccount(l, errorInfo);
        });
        return errorInfo;
    }

    /**
     * 校验同一组合中，同一方是否存在相同的科目
     */
    private boolean checkAccount(List<OffsetEntryEntity> list, List<String> errorInfo) {
        // Rows are keyed by side plus account, e.g. two sender rows with one account share the key
        // "send_!" plus that account and are reported as "1,3".
        Map<String, List<OffsetEntryEntity>> collect = list.stream().collect(Collectors.groupingBy(
                l -> l.getEntryName() + "!" + l.getAccount())
        );
        boolean res = false;
        for (List<OffsetEntryEntity> value : collect.values()) {
            if (value.size() > 1) {
                String name = SEND.equals(value.get(0).getEntryName()) ? SEND_NAME : REC_NAME;
                String rows = String.join(",", value.stream().map(v -> String.valueOf(v.getSeq() + 1)).collect(Collectors.toList()));
                errorInfo.add(ResManager.loadResFormat("%1 组合数据( %2 )行，存在相同的科目。", "OffsetEntryAddNewPluginV2_0", "epm-eb-formplugin", name, rows));
                res = true;
            }
        }
        return res;
    }

    private String getSingleErrorInfo(OffsetEntryEntity offset) {
        String name = offset.getEntryName();
        StringBuilder error = new StringBuilder();
        // Converts the 0-based row index back to the 1-based number shown to the user.
        int seq = offset.getSeq() + 1;
        if (SEND.equals(name)) {
            error.append(ResManager.loadKDString("'发送方’的第 ", "OffsetEntryAddnewPlugin_16", "epm-eb-formplugin")).append("( ").append(seq).append(" )").append(ResManager.loadKDString(" 行数据,在‘接收方’不存在对应数据。", "OffsetEntryAddnewPlugin_17", "epm-eb-formplugin"));
        } else {
            error.append(ResManager.loadKDString("'接收方’的第 ", "OffsetEntryAddnewPlugin_18", "epm-eb-formplugin")).append("( ").append(seq).append(" )").append(ResManager.loadKDString(" 行数据,在‘发送方’不存在对应数据。", "OffsetEntryAddnewPlugin_19", "epm-eb-formplugin"));
        }
        return error.toString();
    }

    private void deleteDuplicateData() {
        // An edit updates its record in place; otherwise the records saved earlier from this page
        // are deleted so that they can be replaced.
        if (isEdit()) {
            return;
        }
        String duplicateIds = getPageCache().get("duplicateIds");
        if (duplicateIds != null) {
            List<Long> ids = SerializationUtils.fromJsonString(duplicateIds, List.class);
            DeleteServiceHelper.delete("eb_offsetentry", new QFilter("id", "in", ids).toArray());
        }

    }

    private List<Long> getDuplicateIds() {
        List<Long> ids = new ArrayList<>(10);

        // Returns the ids cached after the last save on this page, or an empty list in edit mode
        // or before any save.
        if (isEdit()) {
            return ids;
        }
        String duplicateIds = getPageCache().get("duplicateIds");
        if (duplicateIds != null) {
            ids = SerializationUtils.fromJsonString(duplicateIds, List.class);
        }
        return ids;
    }

    /**
     * 链接OLAP，将所有的需要操作的分录数据进行扣减
     */
    private Map<Long, List<IKDCell>> subtractData(List<Map<String, String>> lists) {
        // The service is called with false here and with true in addData; the returned original
        // cells are kept for rollback, and null comes back for an empty list so that save skips
        // the rollback.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        if (lists.size() > 0) {
            Map<Long, List<IKDCell>> originalData = OffsetEntryService.getInstance().handleOlapData(lists, orCreate, false);
            OffsetEntryService.getInstance().saveOlap(lists, orCreate, getBaseDataId(BUSMODEL), originalData, "subtractData");
            return originalData;
        }
        return null;
    }

    /**
     * Writes the new cells through the same service as subtractData.
     */
    private void addData(List<Map<String, String>> lists) {
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        if (lists.size() > 0) {
            Map<Long, List<IKDCell>> originalData = OffsetEntryService.getInstance().handleOlapData(lists, orCreate, true);
            OffsetEntryService.getInstance().saveOlap(lists, orCreate, getBaseDataId(BUSMODEL), originalData, "addData");
        }
    }

    private void openErrorTip(List<String> errorInfo, String title) {
        // Shows the messages in a modal error form, with the given title.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_errorinfo");
        formShowParameter.setCaption(ResManager.loadKDString("错误详情", "OffsetEntryAddnewPlugin_26", "epm-eb-formplugin"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("title", title);
        formShowParameter.setCustomParam("errorInfo", errorInfo);
        getView().showForm(formShowParameter);
    }

    /**
     * 修改时，取原单据的数据用于扣减；
     * 新增时，取本页面上次保存的数据用于扣减
     */
    private List<Map<String, String>> prepareSubData() {
        List<Map<String, String>> lists = new ArrayList<>(10);
        List<Long> ids;
        if (!isEdit()) {
            // 当新增和复制新增的时候
            ids = getDuplicateIds();
        } else {
            // 当修改的时候,需要把原有的数据做一次扣减
            ids = Collections.singletonList(getId());
        }
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        OffsetEntryService service = OffsetEntryService.getInstance();
        // Each record id is converted by the service into the OLAP cell maps to subtract.
        ids.forEach(d -> lists.addAll(service.convertOlapData(d, orCreate)));
        return lists;
    }

    /**
     * 将发送方和接收方的分录行按照维度组合分组
     */
    private List<List<OffsetEntryEntity>> groupByTag() {
        //转化发送方
        List<OffsetEntryEntity> lists = convertObjectList(getModel().getEntryEntity(SEND + ENTITY), true);
        // 转换接收方
        lists.addAll(convertObjectList(getModel().getEntryEntity(REC + ENTITY), false));
        // Grouping uses the tag built by OffsetEntryEntity; the order of the groups follows the
        // HashMap and is not fixed.
        Map<String, List<OffsetEntryEntity>> groupBy = lists.stream().collect(Collectors.groupingBy(l -> l.getGropyTag()));
        return new ArrayList<>(groupBy.values());
    }


    private List<OffsetEntryEntity> convertObjectList(DynamicObjectCollection collection, boolean isSend) {
        String prifex = isSend ? SEND : REC;
        return collection.stream().map(c -> {
            OffsetEntryEntity offset = new OffsetEntryEntity();
            if (isSend) {
                offset.setMyCompany(c.getString(prifex + MYCOMPANY + ".number"));
                offset.setiCompany(c.getString(prifex + ICOMPANY + ".number"));
            } else {
                // For receiver rows the company fields are swapped, so both sides carry the same
                // orientation before grouping and saving.
                offset.setMyCompany(c.getString(prifex + ICOMPANY + ".number"));
                offset.setiCompany(c.getString(prifex + MYCOMPANY + ".number"));
            }
            // Unset dimension cells become an empty string; only dim1..dim6 take part.
            offset.setSelfdim1(c.get(prifex + "dim1") == null ? "" : c.getString(prifex + "dim1.number"));
            offset.setSelfdim2(c.get(prifex + "dim2") == null ? "" : c.getString(prifex + "dim2.number"));
            offset.setSelfdim3(c.get(prifex + "dim3") == null ? "" : c.getString(prifex + "dim3.number"));
            offset.setSelfdim4(c.get(prifex + "dim4") == null ? "" : c.getString(prifex + "dim4.number"));
            offset.setSelfdim5(c.get(prifex + "dim5") == null ? "" : c.getString(prifex + "dim5.number"));
            offset.setSelfdim6(c.get(prifex + "dim6") == null ? "" : c.getString(prifex + "dim6.number"));
            // The grid's 1-based seq becomes the 0-based row index used with getValue.
            offset.setSeq(c.getInt("seq") - 1);
            offset.setEntryName(prifex);
            offset.setAccount(c.getString(prifex + ACCOUNT + ".number"));
            offset.setDataSetId(c.getLong(prifex + ACCOUNT + ".dataset.id"));
            return offset;
        }).collect(Collectors.toList());
    }


    /**
     * 将维度组合相同的数据的值合并
     */
    private void compareMap(List<Map<String, String>> olapData) {

        int size = olapData.size();

        // Compares every cell with each later one; when two have the same size and equal non-value
        // entries, the later value is added to the earlier one and the later cell is marked, e.g.
        // "100" and "-30" give "70".
        for (int i = 0; i < size; i++) {
            Map<String, String> first = olapData.get(i);

            if ("1".equals(first.get("toRemove"))) {
                continue;
            }

            for (int j = i + 1; j < size; j++) {
                Map<String, String> second = olapData.get(j);
                // A marked cell gains the toRemove key, so its size no longer matches an unmarked
                // cell and it is never merged twice.
                if (first.size() == second.size() && isEqualDimGroup(first, second)) {
                    first.put(K_VALUE, new BigDecimal(first.get(K_VALUE)).add(new BigDecimal(second.get(K_VALUE))).toString());
                    second.put("toRemove", "1");
                }
            }
        }

        olapData.removeIf(e -> "1".equals(e.get("toRemove")));
    }

    private boolean isEqualDimGroup(Map<String, String> first, Map<String, String> second) {

        // Every key of the first map except the value must match, including the dataset id.
        for (Map.Entry<String, String> entry : first.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (K_VALUE.equals(key)) {
                continue;
            }

            if (!value.equals(second.get(key))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // Runs the admin-mode check for toolbar clicks, with btn_close in the set handed to it.
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), getView(), Sets.newHashSet("btn_close"));
    }

}
