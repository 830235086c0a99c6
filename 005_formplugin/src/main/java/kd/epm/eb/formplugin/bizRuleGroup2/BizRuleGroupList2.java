package kd.epm.eb.formplugin.bizRuleGroup2;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.base.BaseShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.pojo.ExecuteRuleCasePojo;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRuleCaseUtils;
import kd.epm.eb.formplugin.rulemanage.utils.RuleUtils;
import kd.epm.eb.olap.impl.bizrule.RuleCacheService;

/**
 * Base of the business rule list of a model: the rules (eb_bizruleset) of one business model,
 * filtered by the search of the filter container, and the pages opened from the list. The model
 * and the chosen business model are kept in the page cache.
 */
public abstract class BizRuleGroupList2 extends AbstractListPlugin implements ClickListener {

    private static final String BILL_LIST = "billlistap";

    private static final String KEY_MODEL_ID = "KEY_MODEL_ID";

    private static final String KEY_BIZ_MODEL_ID = "bizModelIdLong";

    private static final String KEY_SEARCH_FILTERS = "searchFilters";

    /** The plugin itself, set by the subclass before it initializes. */
    public Object formPlugin;

    /** The data model of the page, set by the subclass before it initializes. */
    public Object dataModel;

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        this.addClickListeners("bizmodelselect", "searchbeforedepend", "searchnextdepend", "searchbeforedata", "searchnextdata");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Long modelId = this.getModelId();
        if (IDUtils.isNull(modelId)) {
            return;
        }
        Long bizModelId = this.getBizModelId();
        if (IDUtils.isNull(bizModelId)) {
            bizModelId = UserSelectUtils.getUserSelectBusinessModelId(this.getView(), modelId);
        }
        if (IDUtils.isNull(bizModelId)) {
            DynamicObject first = QueryServiceHelper.queryOne("eb_businessmodel", "id",
                    new QFilter("model", "=", modelId).toArray());
            bizModelId = first == null ? 0L : first.getLong("id");
        }
        if (IDUtils.isNotNull(bizModelId)) {
            this.setBizModelCache(String.valueOf(bizModelId));
        }
        this.updateBizModelLabels();
        this.refreshAll();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent mbce) {
        super.confirmCallBack(mbce);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        super.hyperLinkClick(hyperLinkClickEvent);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    /**
     * The model: from the page cache, else the parameter the list was opened with ("model"),
     * else the user's last model.
     */
    @Override
    public Long getModelId() {
        Long modelId = IDUtils.toLong(this.getPageCache().get(KEY_MODEL_ID));
        if (IDUtils.isNull(modelId)) {
            modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
            if (IDUtils.isNull(modelId)) {
                modelId = UserSelectUtils.getUserSelectModelId(this.getView());
            }
            if (IDUtils.isNotNull(modelId)) {
                this.getPageCache().put(KEY_MODEL_ID, String.valueOf(modelId));
            }
        }
        return modelId;
    }

    public Long getBizModelId() {
        return IDUtils.toLong(this.getPageCache().get(KEY_BIZ_MODEL_ID));
    }

    public void setBizModelCache(String bizModelId) {
        this.getPageCache().put(KEY_BIZ_MODEL_ID, bizModelId);
    }

    /**
     * Shows the rules of the model and business model that match the cached search.
     */
    @SuppressWarnings("unchecked")
    public void refreshBillList() {
        BillList billList = this.getControl(BILL_LIST);
        if (billList == null) {
            return;
        }
        QFilter filter = new QFilter("model", "=", this.getModelId());
        Long bizModelId = this.getBizModelId();
        if (IDUtils.isNotNull(bizModelId)) {
            filter.and("bizctrlrange", "=", bizModelId);
        }
        String searchFilters = this.getPageCache().get(KEY_SEARCH_FILTERS);
        if (StringUtils.isNotEmpty(searchFilters)) {
            List<QFilter> qFilters = SerializationUtils.deSerializeFromBase64(searchFilters);
            if (qFilters != null) {
                for (QFilter qFilter : qFilters) {
                    filter.and(qFilter);
                }
            }
        }
        billList.setFilter(filter);
        billList.setClearSelection(true);
        billList.refresh();
    }

    /**
     * Drops the search and shows all rules again.
     */
    public void resetFilter() {
        this.getPageCache().remove(KEY_SEARCH_FILTERS);
        this.refreshBillList();
    }

    /**
     * Brings old rules up to date: the model cache is rebuilt so the rules are read against the
     * current dimensions.
     */
    public void updateOld() {
        RuleUtils.addDimensionNone(this.getModelId());
    }

    /**
     * Saves again which members the rules of the model refer to.
     */
    public void updateRules() {
        RuleUtils.createMemberReference(this.getModelId());
        RuleCacheService.getInstance().clearCache(this.getBizModelId());
    }

    /** The change log of the rule graph of the model. */
    public void showGraphLog() {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("eb_rule_graph_change_log", false);
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("model", "=", this.getModelId()));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    public void executeCase() {
        ExecuteRuleCaseUtils.open(this.getView(), this.getExecuteRuleCasePojo(), null);
    }

    public void executeCaseOld() {
        ExecuteRuleCaseUtils.openOld(this.getView(), this.getExecuteRuleCasePojo(), null);
    }

    private ExecuteRuleCasePojo getExecuteRuleCasePojo() {
        ExecuteRuleCasePojo executeRuleCasePojo = new ExecuteRuleCasePojo();
        executeRuleCasePojo.setModelIdLong(this.getModelId());
        executeRuleCasePojo.setBusinessModelIdLong(this.getBizModelId());
        return executeRuleCasePojo;
    }

    /** The rule instances executed in the model. */
    public void showInstanLog() {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("eb_rule_instance", false);
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("model", "=", this.getModelId()));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    /** The values of the rule variables of the model. */
    public void showVariableSetFrom() {
        Long modelId = this.getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId).and("type", "=", "2");
        DynamicObject variable = QueryServiceHelper.queryOne("eb_rule_varible", "id", qFilter.toArray());
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId("eb_rule_varible");
        parameter.setCustomParam("model", modelId);
        parameter.setCustomParam("type", "2");
        if (variable != null) {
            parameter.setPkId(String.valueOf(variable.getLong("id")));
        }
        parameter.setCaption(ResManager.loadKDString("变量赋值", "ExamineListPlugin_39", "epm-eb-formplugin"));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "showvariableset"));
        this.getView().showForm(parameter);
    }

    public void refreshAll() {
        this.clearTreeCache();
        this.refreshBillList();
    }

    /**
     * The selected rules by id, with their names (or numbers when no name is shown).
     */
    public Map<Long, String> getSelectRuleIdAndName(BillList list) {
        Map<Long, String> rules = new LinkedHashMap<>(16);
        ListSelectedRowCollection rows = list == null ? null : list.getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            Object focus = list == null ? null : list.getFocusRowPkId();
            if (focus != null) {
                rules.put(IDUtils.toLong(focus), "");
            }
            return rules;
        }
        for (ListSelectedRow row : rows) {
            String name = StringUtils.isNotEmpty(row.getName()) ? row.getName() : row.getNumber();
            rules.put(IDUtils.toLong(row.getPrimaryKeyValue()), name);
        }
        return rules;
    }

    /** Shows the business model the list is on. */
    public void updateBizModelLabels() {
        Label label = this.getControl("bizmodellabel");
        if (label == null) {
            return;
        }
        Long bizModelId = this.getBizModelId();
        String name = "";
        if (IDUtils.isNotNull(bizModelId)) {
            DynamicObject bizModel = QueryServiceHelper.queryOne("eb_businessmodel", "name",
                    new QFilter("id", "=", bizModelId).toArray());
            name = bizModel == null ? "" : bizModel.getString("name");
        }
        label.setText(name);
    }

    /** Drops the cached trees of the rule catalogs. */
    public void clearTreeCache() {
        List<String> keys = new ArrayList<>(2);
        keys.add(this.getControlNameString("bizrulecatalog", "depend"));
        keys.add(this.getControlNameString("bizrulecatalog", "data"));
        for (String key : keys) {
            this.getPageCache().remove(key);
        }
    }

    /** The business models of the model to choose from; the choice comes back as "bizmodelclick". */
    public void showBizModelForm() {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("eb_businessmodel", false);
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("model", "=", this.getModelId()));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "bizmodelclick"));
        this.getView().showForm(showParameter);
    }

    /**
     * The key of a control of the page for one kind of rules, e.g. the catalog tree of the
     * dependency rules: key + "_" + kind.
     */
    public String getControlNameString(String key, String kind) {
        return key + "_" + kind;
    }
}
