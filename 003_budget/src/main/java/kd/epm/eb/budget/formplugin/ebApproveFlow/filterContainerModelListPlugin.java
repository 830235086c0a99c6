/*
 * Limits a list page and its common filter to the budget models the current user may use. On
 * filter container init it loads the permitted models, fills the common filter column named by
 * modelFilterKey with one combo item per model, and may preselect the first. The permitted model
 * IDs are kept in modelIdSet. That set narrows F7 lookups on model fields and is added as a
 * condition to the list query; setFilter reloads it when it is empty. strErrInfo keeps the last
 * localized problem text.
 */
package kd.epm.eb.budget.formplugin.ebApproveFlow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.budget.formplugin.AbstractBaseListPlugin;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.BcmFunPermissionHelper;
import kd.epm.eb.ebBusiness.serviceHelper.MemberPermHelper;

/**
 * @Description 过滤容器，体系后台服务类
 */
public class filterContainerModelListPlugin extends AbstractBaseListPlugin {


    /**
     * Combo column whose field name equals modelFilterKey; null when no common filter column
     * matches.
     */
    private CommonFilterColumn modeNameFilterCol;
    /**
     * Compared by exact string equality with each common filter column's field name in
     * getFilterCol.
     */
    protected String modelFilterKey;
    /**
     * Each new message replaces the old one, so a missing-column text is overwritten by the
     * no-model text when both occur in one init.
     */
    protected String strErrInfo = null;
    /**
     * Null until init or setFilter fills it; read by the F7 hook and by setFilter.
     */
    protected Set<Long> modelIdSet = null;

    private static Log log = LogFactory.getLog(filterContainerModelListPlugin.class);
    protected static String CON_LOG_REFIX = "approveBillFilter:";


    /**
     * Prefix, text and current user name are joined with no separator, e.g. "approveBillFilter:" +
     * "load" + "admin".
     */
    protected void doLog(String strInfo) {
        log.info(CON_LOG_REFIX+strInfo + RequestContext.get().getUserName());
    }


    /**
     * Only the common filter columns are handed on; other columns of the event are left untouched.
     */
    public void filterContainerInit(FilterContainerInitArgs args) {

        FilterContainerInitEvent filterContainerInitEvent = args.getFilterContainerInitEvent();
        //常用过滤项
        List<FilterColumn> filterColumnList = filterContainerInitEvent.getCommonFilterColumns();
        modelFilterContainerInit(filterColumnList);




    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);


    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // For model id or name fields the lookup list is restricted to the permitted model IDs
        // gathered at init, and this condition is added before the parent handler runs.
        if (args.getFieldName().equals("modelid.id") || args.getFieldName().equals("modelid.name")) {


            args.getQfilters().add(new QFilter("id", "in", modelIdSet));
        }

        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
    }


    /**
     * Returns the first column whose field name equals the key, cast to CommonFilterColumn, or
     * null when none matches.
     */
    private CommonFilterColumn getFilterCol(String FilterColName, List<FilterColumn> filterColumnList) {
        for (FilterColumn filterColumn : filterColumnList) {
            if (filterColumn.getFieldName().equals(FilterColName)) {
                return (CommonFilterColumn) filterColumn;
            }
        }
        return null;
    }


    private void modelFilterContainerInit(List<FilterColumn> filterColumnList) {

        // When this is null only the error text is recorded and execution goes on; the
        // empty-model branch below then skips the combo.
        modeNameFilterCol = getFilterCol(modelFilterKey, filterColumnList);
        if (modeNameFilterCol == null) {
            //常用过滤中没有名称为%1的过滤项，请查看对应页面的常用过滤项。
            strErrInfo = ResManager.loadResFormat("常用过滤中没有名称为%1的过滤项，请查看对应页面的常用过滤项。",
                    "filterContainerModelListPlugin_0",
                    "epm-eb-budget", modelFilterKey
            );
        }

        DynamicObject[] modelList = queryHasPremModel();
        // On this branch modelIdSet keeps its earlier value, which is null if nothing set it
        // before; setFilter then queries the models again.
        if (modelList == null || modelList.length == 0) {
            if (modeNameFilterCol != null) {
                modeNameFilterCol.setComboItems(new ArrayList<>());
                modeNameFilterCol.setDefaultValue(null);
            }
            //请分配或新建体系。
            strErrInfo = ResManager.loadKDString("请分配或新建体系。", "filterContainerModelListPlugin_1", "epm-eb-budget");

        } else {
            // The ID set is filled before the combo is built so that F7 and setFilter can rely on
            // it once init has run.
            modelIdSet = getPermModelIdSet(modelList);
            setFilterContainer(modelList, modeNameFilterCol);


        }
    }


    /**
     * Records with a null primary key are skipped, and a missing name becomes "id:" plus the key,
     * e.g. key 42 shows "id:42". Combo order follows the query result order.
     */
    private void setFilterContainer(DynamicObject[] dynamicObjects, CommonFilterColumn FilterCol) {
        Map<Object, String> idAndName = new HashMap<>();
        List<Long> idList = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            Object id = dynamicObject.getPkValue();
            if (id != null) {
                idList.add((Long) id);
                String name = dynamicObject.getLocaleString("name").getLocaleValue();
                if (name == null) {
                    name = "id:" + id;
                }
                idAndName.put(id, name);
            }
        }

        List<ComboItem> combos = new ArrayList<>();
        setCombos(idList, combos, idAndName);

        FilterCol.setComboItems(combos);
        setFilterContainerDefaultValue(FilterCol);


    }

    /**
     * The combo value is the ID as a string and the caption is its name from the map, so a later
     * selection carries that string ID.
     */
    private void setCombos(List<Long> filterId, List<ComboItem> combos, Map<Object, String> idAndName) {
        for (Long id : filterId) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(idAndName.get(id)));
            item.setValue(String.valueOf(id));
            combos.add(item);
        }
    }


    /**
     * A default is set only when the column is single-select and the page counts as an overview;
     * it then takes the first combo's value.
     */
    private void setFilterContainerDefaultValue(CommonFilterColumn filterCol) {

        List<ComboItem> comboItems = filterCol.getComboItems();

        if (!filterCol.isMulti() && isPandectView()) {
            if (comboItems != null && comboItems.size() > 0) {
                filterCol.setDefaultValue(comboItems.get(0).getValue());
            }
        }

    }

    /**
     * Any other value of the "jc" parameter, including an absent one, counts as the overview page.
     */
    private boolean isPandectView() {
        //页面参数jc为2时不视为总览页面，不默认选中体系
        if ("2".equals(this.getView().getFormShowParameter().getCustomParam("jc"))) {
            return false;
        }
        return true;
    }

    /**
     * Returns models whose reporttype is the EB index and whose id is either in the user's limited
     * model set or in the union of the form-effective permission models and the user's role models
     * for this list's bill form.
     */
    protected DynamicObject[] queryHasPremModel() {
        String selectField = "id,name";
        List<QFilter> modelQFilters = new ArrayList<>();
        Set<Long> limitedModelListByUser = MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.EB);
        QFilter superid = new QFilter("id", "in", limitedModelListByUser);
        String formID = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        Set<Long> effectiveByPermModel = BcmFunPermissionHelper.getEffectiveByPermModel(formID, ApplicationTypeEnum.EB);
        Set<Long> perRoleids = BcmFunPermissionHelper.getRoleModel(UserUtils.getUserId(),"epm_model",ApplicationTypeEnum.EB,formID, "47150e89000000ac");
        // addAll changes the set returned by the helper itself, so the role models are merged into
        // it in place.
        effectiveByPermModel.addAll(perRoleids);
        QFilter haspermid = new QFilter("id", "in", effectiveByPermModel);

        QFilter qcf = new QFilter("reporttype", "=", ApplicationTypeEnum.EB.index);
        modelQFilters.add(qcf);
        modelQFilters.add(superid.or(haspermid));

        // Copies the list into an array because load takes its filters as an array.
        QFilter[] qFilter = new QFilter[modelQFilters.size()];
        for (int i = 0; i < modelQFilters.size(); i++) {
            qFilter[i] = modelQFilters.get(i);
        }

        return BusinessDataServiceHelper.load("epm_model", selectField, qFilter);
    }

    /**
     * The parent filter runs first, and the model condition is then appended to the same filter
     * list.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (modelIdSet == null || modelIdSet.size() == 0) {
            DynamicObject[] modelList = queryHasPremModel();
            modelIdSet = getPermModelIdSet(modelList);
        }
        if (modelIdSet == null || modelIdSet.size() == 0) {
            // With no permitted model the list query is limited to an empty model set.
            e.getQFilters().add(new QFilter("modelid.id", "in", new HashSet<Long>()));
            return;
        }
        QFilter filter = new QFilter("modelid.id", "in", modelIdSet);
        e.getQFilters().add(filter);

    }


    /**
     * Null keys are skipped and duplicates collapse; an empty array gives an empty set.
     */
    protected Set<Long> getPermModelIdSet(DynamicObject[] dyModel) {
        Set<Long> modelSet = new HashSet<>();
        for (DynamicObject dynamicObject : dyModel) {
            Object id = dynamicObject.getPkValue();
            if (id != null) {
                modelSet.add((Long) id);
            }
        }
        return modelSet;
    }


}
