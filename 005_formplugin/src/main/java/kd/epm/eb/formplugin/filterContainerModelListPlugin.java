/*
 * Limits a list plugin to the models in "epm_model" that the current user may see. At filter init
 * it loads those models and fills the common filter column named by getModelFilterKey with one
 * combo item per model. It may also preselect one model. The loaded ids are kept in modelIdSet and
 * reused by F7 selection and setFilter, which reload them only when the set is null or empty.
 * Problems found at init are held in strErrInfo and shown in beforeBindData. Subclasses change the
 * filter keys, cache key, data-permission choice and dependent-filter map through the protected
 * methods.
 */
package kd.epm.eb.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractListPlugin;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

public class filterContainerModelListPlugin extends MainSubAbstractListPlugin {
    /**
     * The model column found at init; it is null when the list has no common filter named by
     * getModelFilterKey.
     */
    private CommonFilterColumn modeNameFilterCol;
    /**
     * Init may set this twice; when the column is missing and there are no models, the later "no
     * model" message is the one shown.
     */
    protected String strErrInfo = null;
    protected Set<Long> modelIdSet = null;

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // An error notification appears only if init recorded a message.
        if(strErrInfo!=null && strErrInfo.length() > 0)
            this.getView().showErrorNotification(strErrInfo);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        FilterContainerInitEvent filterContainerInitEvent = args.getFilterContainerInitEvent();
        List<FilterColumn> filterColumnList = filterContainerInitEvent.getCommonFilterColumns();
        //获取有权限的体系
        modelFilterContainerInit(filterColumnList);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        // The map links a filter field to dependent fields whose selections are dropped when a
        // search runs on it. The default map is empty, so the method returns here.
        Map<String, List<String>>  resetContainerFilterMap = getResetContainerFilterMap();
        if (resetContainerFilterMap == null || resetContainerFilterMap.size() == 0){
            return;
        }
        Map<String, List<Object>> currentCommonFilter = args.getCurrentCommonFilter();
        if (currentCommonFilter == null) {
            return;
        }
        // Takes the first entry of the "FieldName" list as the field just searched on.
        String fieldName = currentCommonFilter.get("FieldName").get(0).toString();
        List<String> fields = resetContainerFilterMap.get(fieldName);
        if (fields == null || fields.size() == 0) {
            return;
        } else {
            for (String field : fields) {
                Object busModelValue = args.getFilterValue(field);
                if (busModelValue != null) {
                   ((List<Map>) args.getFilterValues().get("customfilter")).removeIf(t -> ((List) t.get("FieldName")).get(0) != null && field.equals(((List)t.get("FieldName")).get(0)));
                }
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        if (args.getFieldName().equals(getModelIDFilterKey()) || args.getFieldName().equals(getModelFilterKey())){
            // F7 lookups on either model filter field offer only the permitted model ids.
            args.getQfilters().add(new QFilter("id","in",getPermModelSet()));
        }
        super.filterContainerBeforeF7Select(args);
    }

    private Set<Long> getPermModelSet(){
        // The ids are reloaded whenever the cached set is empty, so a user with no models queries
        // again on every call.
        if (modelIdSet == null || modelIdSet.size() == 0) {
            DynamicObject[] modelList = queryHasPremModel();
            modelIdSet = getPermModelIdSet(modelList);
        }
        return modelIdSet;
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
    }

    private CommonFilterColumn getFilterCol(String FilterColName,List<FilterColumn> filterColumnList) {
        for (FilterColumn filterColumn : filterColumnList) {
            // Returns the first column whose field name matches exactly, or null when none does.
            // The cast assumes it is a common filter column.
            if (filterColumn.getFieldName().equals(FilterColName)) {
                return (CommonFilterColumn)filterColumn;
            }
        }
        return null;
    }

    private void modelFilterContainerInit(List<FilterColumn> filterColumnList){
        String modelFilterKey = getModelFilterKey();
        modeNameFilterCol = getFilterCol(modelFilterKey,filterColumnList);
        if (modeNameFilterCol==null) {
            strErrInfo = ResManager.loadResFormat("常用过滤中没有名称为%1的过滤项，请查看对应页面的常用过滤项。","filterContainerModelListPlugin_0","epm-eb-formplugin",modelFilterKey);
        }

        // The models are loaded even when the column is missing, so modelIdSet is ready for
        // setFilter.
        DynamicObject[] modelList = queryHasPremModel();
        modelIdSet = getPermModelIdSet(modelList);

        if (modelList.length == 0) {
            strErrInfo = ResManager.loadKDString("没有有权限的体系，请分配或新建体系。", "filterContainerModelListPlugin_1", "epm-eb-formplugin");
        }
        setFilterContainer(modelList,modeNameFilterCol);
    }

    private void setFilterContainer(DynamicObject[] dynamicObjects, CommonFilterColumn filterCol) {
        if(filterCol == null)
            return;
        Map<Object,String> idAndName = new HashMap<>(16);
        List<Long> idList = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dynamicObjects){
            Object id =dynamicObject.getPkValue();
            // Rows without a primary key are skipped. A model without a name gets a caption such
            // as "id:123".
            if (id !=null){
                idList.add((Long) id);
                String name  = dynamicObject.getLocaleString("name").getLocaleValue();
                if (name == null) {
                    name = "id:"+id;
                }
                idAndName.put(id,name);
            }
        }
        List<ComboItem> combos = new ArrayList<>(16);
        setCombos(idList,combos,idAndName);
        filterCol.setComboItems(combos);
        setFilterContainerDefaultValue(filterCol);
    }

    private void setCombos(List<Long> filterId, List<ComboItem> combos, Map<Object, String> idAndName) {
        for (Long id : filterId) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(idAndName.get(id)));
            item.setValue(String.valueOf(id));
            combos.add(item);
        }
    }

    /**
     *  将体系过滤设置成单选框,并且默认值设置为体系列表第一个体系
     * @param filterCol
     */
    private void setFilterContainerDefaultValue(CommonFilterColumn filterCol) {
        List<ComboItem> comboItems =  filterCol.getComboItems();
        //不是多选的情况下
        if (!filterCol.isMulti()) {
            //如果是总览界面，默认选中第一个模型，如果不是总览界面不设置默认值
            if(isPandectView() && comboItems != null && comboItems.size()>0){
                // A model id carried over from creating a new model becomes the default and is
                // stored in the page cache under getModelCacheKey. Otherwise the first combo item,
                // which is the first loaded model, is the default.
                Long modelId = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);
                if (IDUtils.isNotNull(modelId)) { //获取新建体系跳转保存的model
                    getPageCache().put(getModelCacheKey(),modelId.toString());
                    filterCol.setDefaultValue(modelId.toString());
                } else {
                   filterCol.setDefaultValue(comboItems.get(0).getValue());
                }
            }
        }
    }

    /**
     * 模型体系比刷新的唯一缓存key
     * @return
     */
    protected String getModelCacheKey() {
        return "modelId";
    }

    private boolean isPandectView(){
        // The view counts as an overview unless the custom parameter "jc" equals "2"; a missing
        // parameter also counts as an overview.
        if ("2".equals(this.getView().getFormShowParameter().getCustomParam("jc"))) {
           return false;
        } else {
           return true;
        }
    }

    protected DynamicObject[] queryHasPremModel() {
        String selectField = "id,name";
        // ModelUtil supplies the filters that decide which models are permitted; only id and name
        // are loaded.
        List<QFilter> qFilters = ModelUtil.getModelFilter(this.getView());
        DynamicObject[] modelList = BusinessDataServiceHelper.load("epm_model", selectField, qFilters.toArray(new QFilter[0]));
        return modelList;
    }

    /**
     * 将列表的主维度过滤改为模型过滤
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        // With no main-org filter, the list is limited to permitted model ids. If there are none,
        // the method returns before the data-permission step below.
        if (mainOrgQFilter == null) {
            if (modelIdSet ==null || modelIdSet.size()==0){
                DynamicObject[] modelList = queryHasPremModel();
                modelIdSet = getPermModelIdSet(modelList);
            }
            if (modelIdSet ==null || modelIdSet.size()==0){
                return;
            }
            QFilter filter = new QFilter(getModelIDFilterKey(), "in", modelIdSet);
            e.getQFilters().add(filter);
        } else{
            e.getQFilters().add(mainOrgQFilter);
        }

        // Unless a subclass returns true, the data permission filters are replaced by an empty
        // list, leaving only the model or main-org restriction.
        if(!checkDataRulePerm()){
            // 清空授权
            e.setDataPermQFilters(new ArrayList<>(1));
        }
    }

    /**
     * 是否保留数据权限过滤，默认不保留
     * @return
     */
    protected Boolean checkDataRulePerm(){
        return false;
    }

    protected String  getModelIDFilterKey(){
        return "modelid.id";
    }

    protected String  getModelFilterKey(){
        return "modelid.name";
    }

    protected Set<Long> getPermModelIdSet(DynamicObject[] dyModel) {
        Set<Long> modelSet = new HashSet<>(16);
        for (DynamicObject dynamicObject : dyModel){
            Object id =dynamicObject.getPkValue();
            if (id !=null){
                // The primary key is cast to Long, and the set keeps each id once.
                modelSet.add((Long) id);
            }
        }
        return modelSet;
    }

    /** 
     * 设置控制FilterContainer联动的下级FilterContainer
     * @return
     */
    protected Map<String ,List<String>> getResetContainerFilterMap(){
        // The empty default turns off the dependent-filter reset in filterContainerSearchClick.
        return new HashMap<>(16);
    }
}
