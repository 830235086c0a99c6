/*
 * Prepares a list dialog for picking members of one dimension. getBaseDataInfoByBusModel resolves
 * the model, dimension, view and member entity from a business model into a BaseDataInfo.
 * setListShowParameterByF7 then builds the list filters (status, enable, leaf, member source,
 * model, dimension, read permission), adds account dataset filters and passes both parameter
 * objects to the form. setGetLookUpList should be called first, because its flag decides whether
 * the keep-tree leaf filters and the dataset filter are added. Preselection turns stored member
 * ids into row keys, which are view-member ids unless the view is a base view.
 */
package kd.epm.eb.common.utils.MemberF7;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.entity.memberF7.BaseDataInfo;
import kd.epm.eb.common.entity.memberF7.BaseF7Parameter;
import kd.epm.eb.common.entity.memberF7.LeftTreeF7Parameter;
import kd.epm.eb.common.enums.DataPermTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.QFBuilder;

/**
 *
 * 成员F7 辅助类
 */
public class MemberF7ServiceHelper {
    /**
     * Lookup-list flag, written only by setGetLookUpList and read by setBaseDataQfilters and
     * handleAccountDataSet; each instance from getInstance starts with it false.
     */
    private boolean isGetLookUpList = false;

    public static MemberF7ServiceHelper getInstance(){
        return new MemberF7ServiceHelper();
    }

    public void setGetLookUpList(String sourceMethod) {
        // Only the exact name "getLookUpList" sets the flag; null or any other source name resets
        // it to false.
        this.isGetLookUpList = "getLookUpList".equals(sourceMethod);
    }

    /**
     * 对话框入口  设置标题和列表显示的参数
     */
    public void setListShowParameterByF7(ListShowParameter parameter, BaseDataInfo baseInfo, BaseF7Parameter f7Parameter, boolean changeQFilter) {

        //处理列表过滤条件
        this.setBaseDataQfilters(parameter,baseInfo,f7Parameter,changeQFilter);
        //科目维&多场景的特别设置
        this.handleAccountDataSet(parameter,baseInfo,f7Parameter);

        // The form id is the same for both parameter kinds, so the type check only decides whether
        // the bill form id carries the member entity key.
        String formId="epm_lefttreerightlistf7";
        if(f7Parameter instanceof LeftTreeF7Parameter){
            formId = "epm_lefttreerightlistf7";
            //传到 创建参数的时候  隐藏按钮会用于过滤树  这里要把成员key传过去
            parameter.setBillFormId(baseInfo.getMemberKey());
        }
        parameter.setFormId(formId);
        // Filters and dataset handling run before this, so the serialized baseInfo and f7Parameter
        // reflect the state those steps left.
        parameter.setCustomParam("baseDataInfo", SerializationUtils.serializeToBase64(baseInfo));
        parameter.setCustomParam("f7Parameter",SerializationUtils.serializeToBase64(f7Parameter));
        parameter.setCaption(ResManager.loadResFormat("%1成员列表","MemberF7ServiceHelper_0","epm-eb-common",baseInfo.getDimName()));
    }

    /**
     * 获取BaseDataInfo   参数 维度 与 模型
     * */
    public BaseDataInfo getBaseDataInfoByBusModel(long busModelId,String dimNum,BaseF7Parameter f7Parameter) {

        BaseDataInfo baseDataInfo = new BaseDataInfo();
        baseDataInfo.setBusModelId(busModelId);

        // A null result means the business model id was not found and ends in the exception at the
        // bottom of the method.
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel",
                "model,viewentry.dimension,viewentry.view",
                new QFilter[]{new QFilter("id", "=", busModelId)});

        if(object!=null){
            baseDataInfo.setModelId(object.getLong("model.id"));

            DynamicObjectCollection entryentity = object.getDynamicObjectCollection("viewentry");

            // Keeps view entries whose dimension number equals dimNum; a null dimNum matches none
            // and raises the not-found exception, and only the first match is used.
            List<DynamicObject> collect = entryentity.stream()
                    .filter(e -> dimNum != null && dimNum.equals(e.getString("dimension.number")))
                    .collect(Collectors.toList());

            if(collect.size()==0){
                throw new KDBizException(ResManager.loadKDString("在所选业务模型中，未找到相应的维度。","MemberF7ServiceHelper_1","epm-eb-common"));
            }
            DynamicObject dynamicObject =collect.get(0);

            DynamicObject dimension = dynamicObject.getDynamicObject("dimension");

            String dimNumber=dimension.getString("number");

            baseDataInfo.setDimId(dimension.getLong("id"));
            baseDataInfo.setDimName(dimension.getString("name"));
            baseDataInfo.setDimNumber(dimNumber);
            //视图

            DynamicObject view = dynamicObject.getDynamicObject("view");
            // A null view id is read as 0, meaning no view was chosen by the caller.
            long viewId = f7Parameter.getViewId() == null ? 0 : f7Parameter.getViewId();

            //如果外面设置了 获取外面的 不用从业务模型拿
            if(viewId!=0){
                // A caller-supplied view replaces the view stored on the business model entry; an
                // unknown id raises an exception.
                view = BusinessDataServiceHelper.loadSingleFromCache(viewId, "eb_dimensionview");
                if(view==null){
                    throw new KDBizException(ResManager.loadResFormat("未找到所传递视图，id = %1","MemberF7ServiceHelper_2","epm-eb-common",viewId));
                }
            }


            // ChangeType is always treated as a base view, and without a caller view its base view
            // id is queried by model and dimension, ignoring the entry view.
            if("ChangeType".equals(dimNumber)){
                baseDataInfo.setBaseView(true);
                if(viewId == 0){
                    viewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(baseDataInfo.getModelId(),baseDataInfo.getDimId());
                }
            }else{
                // Otherwise the view id comes from the caller or entry view, and the view counts
                // as base when its source is "1"; with no view at all, viewId stays 0.
                if(view !=null) {
                    viewId = view.getLong("id");
                    baseDataInfo.setBaseView("1".equals(view.getString("source")));
                }
            }

            baseDataInfo.setViewId(viewId);
            // Base views list members from the dimension's own member model entity, other views
            // list rows of eb_viewmember.
            if(baseDataInfo.isBaseView()){
                baseDataInfo.setMemberKey(dimension.getString("membermodel"));
            }else{
                baseDataInfo.setMemberKey("eb_viewmember");
            }

            // Later used to add the business model filter for account datasets and to resolve the
            // ChangeType view during preselection.
            baseDataInfo.setExistBusModel(true);

            return baseDataInfo;
        }
        throw new KDBizException(ResManager.loadKDString("未找到所选择的数据集。","MemberF7ServiceHelper_3","epm-eb-common"));

    }

    /**
     * 主要设置listShow的过滤条件
     * 内容包括 左树的过滤
     * */
    public void setBaseDataQfilters(ListShowParameter parameter, BaseDataInfo info, BaseF7Parameter f7Parameter,boolean changeQFilter){
        // The dialog's own filter list is edited in place, so every step below adds to or removes
        // from what the form will use.
        List<QFilter> qFilters = parameter.getListFilterParameter().getQFilters();



        //存在左右联动树的情况(可能不存在筛选级次)
        if(f7Parameter.isKeepTree()){
            // Keep-tree mode discards all earlier filters, including those carried by f7Parameter,
            // and rebuilds from status C and enable 1.
            qFilters.clear();
            f7Parameter.getqFilters().clear();
            qFilters.add(new QFilter("status","=","C"));

            qFilters.add(new QFilter("enable","=","1"));

            if(isGetLookUpList()) {
                if (changeQFilter){
                    // With changeQFilter the plain enable filter is swapped for enable 1 OR number
                    // BudgetOccupation, so that member is listed even when disabled.
                    qFilters.removeIf(q -> "enable".equalsIgnoreCase(q.getProperty()));
                    qFilters.add(new QFilter("enable","=","1").or("number","=","BudgetOccupation"));
               }

                // Only one of these applies, in priority order: only leaf, only non-leaf, then an
                // explicit number list.
                if (f7Parameter.isOnlyLeaf()) {
                    qFilters.add(new QFilter("isleaf", "=", "1"));
                } else if (f7Parameter.isNotLeaf()) {
                    qFilters.add(new QFilter("isleaf", "=", "0"));
                } else if (f7Parameter.getOptionalNumber() != null) {
                    qFilters.add(new QFilter("number", "in", f7Parameter.getOptionalNumber()));
                }
            }
        }else {
            // Outside keep-tree mode the filters are rebuilt only when opened by button; otherwise
            // the existing list filters are kept untouched, and the f7Parameter filters are
            // appended after the base ones.
            if(f7Parameter.isOpenByButto()){
                qFilters.clear();
                if (changeQFilter){
                    qFilters.add(new QFilter("enable","=","1").or("number","=","BudgetOccupation"));
                }else{
                    qFilters.add(new QFilter("enable","=","1"));
                }
                qFilters.add(new QFilter("status","=","C"));//正式可用的成员
                qFilters.addAll(f7Parameter.getqFilters());
            }
        }


        //审批流页面的 多选科目 &多场景科目  只选择基础视图/审批流视图的成员   不显示分析视图的成员
        if(info.isBaseView()){
            // Base views hide members that come from analysis views.
            qFilters.add(new QFilter("membersource","!=", MemberSourceEnum.ANALYZE_VIEW.getIndex()));
        }

        //多维度分摊 要 &操作审计轨迹 同样适用的逻辑

        if(SysDimensionEnum.AuditTrail.getNumber().equals(info.getDimNumber())
                && !f7Parameter.isQueryDecompose()){
            // For the AuditTrail dimension, members with use 40 are hidden unless the query is for
            // decomposition.
            qFilters.add(new QFilter("use","!=","40"));
        }

        qFilters.add(new QFilter("model", "=", info.getModelId()));
        qFilters.add(new QFilter("dimension", "=", info.getDimId()));
        //过滤权限
        if(f7Parameter.isCheckPerm()) {
            // A null permission set means no restriction, so the method returns with the model and
            // dimension filters already in place.
            Set<Long> readPermMembIds = DimMembPermHelper.getPermMembIds(info.getDimNumber(), info.getModelId(),info.getBusModelId(),
                    DataPermTypeEnum.READ,true);

            if(readPermMembIds==null){
                //不过滤权限
                return ;
            }


            IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(info.getModelId());
            List<Member> members = orCreate.getDimension(info.getDimId())
                    .getMemberByIds(readPermMembIds);

            Set<String> numbers = members==null?new HashSet<>(16):
                    members.stream().map(m->m.getNumber()).collect(Collectors.toSet());

            // The model cache context taken at the line above is removed once the permitted
            // numbers are collected.
            ModelCacheContext.remove();

            // Existing plain number-in filters are taken out and intersected with the permitted
            // numbers so only one number filter remains; permitted {A,B,C} and an earlier filter
            // {B,D} give number in {B}, and an empty permitted set yields number in an empty set.
            Set<String> numbersQfilter = getNumbersQfilter(qFilters);
            if(numbersQfilter.size()>0) {
                numbers.retainAll(numbersQfilter);
            }
            qFilters.add(new QFilter("number", "in", numbers));
        }

    }

    /**
     * 多场景和科目等问题都在这里处理
     * */
    public void handleAccountDataSet(ListShowParameter parameter,BaseDataInfo baseDataInfo,BaseF7Parameter f7Parameter){
        //向导模式 不需要处理场景
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(baseDataInfo.getModelId());
        // Models flagged isModelByEB skip all dataset handling.
        Model model = modelCache.getModelobj();
        if(model.isModelByEB()){
            return;
        }


        if("Account".equals(baseDataInfo.getDimNumber())){
            // 初始化场景和业务模型
            List<Long> dataSetIds = f7Parameter.getDataSetIds();
            // When the caller gave no datasets, all datasets of the model (and of the business
            // model, if one is set) are added, with those numbered "default" (any case) first;
            // each group's order comes from an unordered set.
            if(dataSetIds.size()==0){
                List<QFilter> qFilters = new ArrayList<>(4);
                qFilters.add(new QFilter("model","=",baseDataInfo.getModelId()));


                if(baseDataInfo.isExistBusModel()){
                    qFilters.add(new QFilter("businessmodel","=",baseDataInfo.getBusModelId()));
                }

                Map<Object,DynamicObject> query = BusinessDataServiceHelper.loadFromCache("eb_dataset", "id,number",
                        qFilters.toArray(new QFilter[0]));

                dataSetIds.addAll(
                        query.values().stream()
                                .filter(dynamicObject -> "default".equalsIgnoreCase(dynamicObject.getString("number")))
                                .map(dynamicObject -> dynamicObject.getLong("id"))
                                .collect(Collectors.toSet()));
                dataSetIds.addAll(
                        query.values().stream()
                                .filter(dynamicObject -> !"default".equalsIgnoreCase(dynamicObject.getString("number")))
                                .map(dynamicObject -> dynamicObject.getLong("id"))
                                .collect(Collectors.toSet()));

            }
            //只有在获取列表的情况 才加科目成员的数据集过滤
            if(this.isGetLookUpList()) {
                // The dataset filter is added only for the lookup-list call, while the collected
                // ids are added to f7Parameter in either case.
                parameter.getListFilterParameter().getQFilters().add(new QFilter("dataset", "in", dataSetIds));
            }
        }



    }


    /**
     * 科目维 设置特殊的插件
     * */
    public void setPlugin(BaseDataInfo baseInfo,ListShowParameter parameter){
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(baseInfo.getModelId());
        Model model = modelCache.getModelobj();
        // Models flagged isModelByEB keep the default form plugins.
        if(model.isModelByEB()){
            return;
        }

        FormConfig formConfig = FormMetadataCache.getFormConfig("epm_lefttreerightlistf7");
        if("Account".equals(baseInfo.getDimNumber())){
            // For Account, the plugins on the fetched form config are cleared before it is set on
            // the dialog, and the account left-tree plugin is added as a custom plugin.
            formConfig.getPlugins().clear();
            parameter.setFormConfig(formConfig);
            parameter.addCustPlugin("kd.epm.eb.formplugin.memberf7.memberF7New.dimensionCata.LeftTreeF7OfAccount");
        }
    }

    //初始赋值
    public void setDisplayForTextButton(ListShowParameter parameter, List<Object> echoIds, BaseDataInfo baseInfo){
        //获取值 设置选择
        this.setListSelectedRowCollection(echoIds,parameter,baseInfo);
    }

    /**
     * 根据 value（本身存的就是成员真实id） 获取显示成员 并添加到 选择结果
     * */
    private void setListSelectedRowCollection(Object value,ListShowParameter parameter,BaseDataInfo baseInfo){

        //获取成员的真实id
        List<Object> viewMemberids = this.getViewMemberids(value,baseInfo);
        //添加原始的成员选择记录
        ListSelectedRowCollection listSelectedRowCollection = parameter.getListSelectedRowCollection();
        // Rows already selected on the dialog are resolved the same way and appended after the ids
        // from value.
        if(listSelectedRowCollection.size()>0){
            viewMemberids.addAll(this.getViewMemberids(listSelectedRowCollection,baseInfo));
        }

        // The collection is cleared and refilled, so earlier rows are replaced by their resolved
        // ids; duplicates are not removed.
        listSelectedRowCollection.clear();

        if(viewMemberids.size() == 0){
            return;
        }
        // Single-select dialogs keep only the first resolved id.
        if(!parameter.isMultiSelect()){
            listSelectedRowCollection.add(new ListSelectedRow(viewMemberids.get(0)));
        }else{
            for(Object memberid:viewMemberids) {
                listSelectedRowCollection.add(new ListSelectedRow(memberid));
            }
        }

    }

    /**
     * 根据各种地方的format  获取本身存的就是成员的 真实id
     *
     * */
    private List<Object> getViewMemberids(Object value,BaseDataInfo baseInfo){


        //value参数 有多种情况 可能是成员的真实id  也有可能是工作流中的信息
        List<Object> ids = new ArrayList<>(10);

        if(value == null){
            return ids;
        }


        // Accepted shapes are a single object (its id), a collection (each fbasedataid_id),
        // selected rows (each primary key) or a plain list of ids; anything else gives no ids.
        if (value instanceof DynamicObject) {
            DynamicObject member = (DynamicObject) value;
            ids.add(member.get("id"));
        } else if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection baseData = (DynamicObjectCollection) value;
            for (DynamicObject base : baseData) {
                //取基础维的成员
                ids.add(base.get("fbasedataid_id"));
            }
        } else if (value instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectRows = (ListSelectedRowCollection) value;
            for (ListSelectedRow row : selectRows) {
                Object primaryKeyValue = row.getPrimaryKeyValue();
                ids.add(primaryKeyValue);
            }
        } else if (value instanceof List) {
            //取哑变量添加的值
            ids.addAll((List<Object>) value);
        }

        // With no ids, no view lookup or query is made.
        if(ids.size()==0){
            return ids;
        }



        // For ChangeType on a business model, the tree records of the given ids supply the view;
        // the first non-zero view that differs from the current one replaces baseInfo's view id.
        if(baseInfo.isExistBusModel() && "ChangeType".equals(baseInfo.getDimNumber())){
            //对于内部单据 需要先找到视图
            //已赋值的视图与查询到的视图不相等时，才重新赋值

            try (DataSet queryDataSet = QueryServiceHelper.queryDataSet("queryViewId", "epm_changetypemembertree", "view.id",
                    new QFilter[]{new QFilter("id", "in", ids)}, null)) {

                if(queryDataSet !=null) {
                    for (Row row : queryDataSet) {
                        long viewId = row.getLong("view.id");
                        if(viewId==0){
                            continue;
                        }
                        if(baseInfo.getViewId()!=0 &&baseInfo.getViewId() == viewId){
                            continue;
                        }
                        baseInfo.setViewId(viewId);
                        //理论上 只会有一个viewid  否则内部单据树视图数据错误
                        break;
                    }
                }
            }

        }

        // For base views the member ids are already the list row keys and are returned as they
        // are.
        if(baseInfo.isBaseView()){
            return ids;
        }



        //此维度所选视图的id
        QFBuilder qf = new QFBuilder("model","=",baseInfo.getModelId());
        qf.add("dimension","=",baseInfo.getDimId());
        qf.add("view","=",baseInfo.getViewId());
        qf.add("memberid","in",ids);

        // Otherwise each member id is mapped to its eb_viewmember row for this model, dimension
        // and view; ids with no such row are dropped and the result follows the map's key order.
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("eb_viewmember", "id", qf.toArray());

        return new ArrayList<>(map.keySet());

    }

    public boolean isGetLookUpList() {
        return isGetLookUpList;
    }


    /**
     *
     * 取出并移除 number in 的过滤条件，返回其中的编码
     * */
    private Set<String> getNumbersQfilter(List<QFilter> qFilters) {


        // Only number-in filters with no nested conditions and at least one value are removed;
        // their values are deduplicated and converted to strings, and any other filter stays in
        // the list.
        Set<String> numbers = new HashSet<>(16);
        qFilters.removeIf(q->{
            if("number".equals(q.getProperty())
                    && "in".equals(q.getCP())){
                List<QFilter.QFilterNest> nests = q.getNests(false);

                if(nests!=null&& nests.size()!=0){
                    return false;
                }
                Object[] ob = QFilterUtil.getWithoutDuplicateInValues(q.getValue());
                if(ob!=null&&ob.length>0){
                    for(Object o:ob){
                        numbers.add(o.toString());
                    }
                    return true;
                }else{
                    return false;
                }
            }
            return false;
        });
        return numbers;
    }
}
