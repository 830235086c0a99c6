/*
 * Adds user-defined dimension members under given parent members and, when the parents are view
 * members, mirrors the new members into the view tree. batchAddMembers drives the work. It first
 * calls batchAddDefineMember, which creates epm_userdefinedmembertree records for codes not yet in
 * the dimension, marks their parents as non-leaf, updates the dimension versions and pushes the
 * members to the OLAP store. For eb_viewmember keys, batchAddMembers then creates eb_viewmember
 * children and eb_membersaveselect records. Finally it checks the dimensions, updates the
 * permission version and posts a FactoryChangeEvent asynchronously. Each map value lists [number,
 * name] arrays, which the returned map extends to [number, name, member id].
 */
package kd.epm.eb.business.utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.DimMembPermVerHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.Model;
import kd.epm.eb.common.eventbus.EventBusUtil;
import kd.epm.eb.common.eventbus.event.FactoryChangeEvent;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.domain.ShrekConfig;
import kd.epm.eb.common.shrek.service.ShrekConfigServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

public class MemberAddServiceHelper {
    private MemberAddServiceHelper() {
    }

    /**
     * Shared singleton. Apart from threadLocalId, all working state lives in local variables.
     */
    private static final MemberAddServiceHelper instance = new MemberAddServiceHelper();

    /**
     * 获取实例，默认单例
     *
     * @return
     */
    public static MemberAddServiceHelper getInstance() {
        return instance;
    }

    /**
     * Holds the ids of the members created by the most recent batchAddDefineMember call on the
     * current thread; each call replaces the list.
     */
    public static ThreadLocal<List<Long>> threadLocalId=new ThreadLocal();

    public void batchAddMembers(Map<DynamicObject, List<String[]>> members,Long modelId){
        // A null or empty map does nothing: nothing is saved and no event is posted.
        if (members==null||members.size()==0){
            return;
        }
        // Filled by batchAddDefineMember with each distinct dimension id touched, then used for
        // the checks, versions and permission update below.
        List<Long> dimIds=new ArrayList();
        Map<DynamicObject, List<String[]>> viewMembers = batchAddDefineMember(modelId, members, dimIds);


        // Only the first key is inspected. Its entity type decides whether the view path runs, and
        // its dimension_id is the one the event carries, so a batch is expected to hold one kind
        // of parent.
        DynamicObject object = members.keySet().iterator().next();
        String name = object.getDynamicObjectType().getName();
        boolean hasView="eb_viewmember".equals(name);
        //视图成员时同时添加到视图的树形结构
        if(hasView) {
            // The view path uses the model id read from the first key rather than the modelId
            // argument.
            List<DynamicObject> addMembers = batchAddViewMember(object.getLong("model.id"), viewMembers);
            batchAddViewMemberSelected(addMembers);
        }
        CubeUtils.get().checkDimension(modelId, dimIds.toArray(new Long[0]));
        DimMembPermVerHelper.updateVer4BatDimension(dimIds,modelId,false);//更新 维度成员权限版本
        Long dimensionId = object.getLong("dimension_id");
        Long userId = UserUtils.getUserId();
        String traceId = RequestContext.get().getTraceId();
        Set<Long> memberIds;
        // The event's member ids are those of the parent keys: memberid for view members, id
        // otherwise.
        if (hasView) {
            memberIds = members.keySet().stream().map(d -> d.getLong("memberid")).collect(Collectors.toSet());
        }else{
            memberIds = members.keySet().stream().map(d -> d.getLong("id")).collect(Collectors.toSet());
        }
        EventBusUtil.asyncPost(new FactoryChangeEvent(modelId,dimensionId,memberIds,userId,traceId));

    }
    /**
     * 批量添加界面自定义的视图成员
     */
    private List<DynamicObject> batchAddViewMember(Long modelId,Map<DynamicObject, List<String[]>> nodeInfo){
        List<DynamicObject> dynamicObjectList=new ArrayList<>(16);
        // A null model id or map returns an empty list without saving anything.
        if (modelId==null||nodeInfo==null){
            return dynamicObjectList;
        }
        Long userId = UserUtils.getUserId();
        Date createTime= TimeServiceHelper.now();
        Set<Long> dimIds=new HashSet<>(16);
        Map<String,Long> viewIds=new HashMap<>(16);
        Map<String,List<DynamicObject>> dim2Member=new HashMap<>(16);
        for(Map.Entry<DynamicObject,List<String[]>> entry:nodeInfo.entrySet()){
            DynamicObject parent=entry.getKey();
            List<String[]> childs=entry.getValue();
            Long dimensionId = parent.getLong("dimension.id");
            String dimensionNumber = parent.getString("dimension.number");
            dimIds.add(dimensionId);
            List<DynamicObject> dynamicObjects = dim2Member.computeIfAbsent(dimensionNumber, v -> new ArrayList<>(16));

            Long viewId = parent.getLong("view.id");
            // One view id is kept per dimension number; a later parent in the same dimension
            // overwrites an earlier one.
            if (IDUtils.isNotNull(viewId)){
                viewIds.put(dimensionNumber,viewId);
            }

            //取父成员下已存在孩子成员的最大dseq
            int dseq=getMemberMaxDseq(parent.getLong("id"));//查询存在子成员的最大值
            for (String[] child:childs){
                String number=child[0];
                String name=child[1];
                // child[2] must hold a numeric member id, as batchAddDefineMember returns it;
                // Long.valueOf throws on anything else.
                String memberId=child[2];
                DynamicObject member = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
                member.set("parent",(Long)parent.getLong("id"));
                // Long number is the parent's long number joined with "!", e.g. "A!B" plus "C"
                // gives "A!B!C".
                member.set("longnumber",parent.getString("longnumber")+"!"+number);
                member.set("name",name);
                member.set("number",number);
                member.set("aggoprt","1");
                member.set("enable","1");
                member.set("status","C");
                member.set("memberid",Long.valueOf(memberId));
                member.set("isleaf",(Boolean)true);
                dseq++;
                member.set("dseq",(Integer)dseq);
                member.set("level",(Integer)(parent.getInt("level")+1));
                member.set("membersource","0");
                member.set("model",modelId);
                member.set("dimension",dimensionId);
                member.set("view",(Long)parent.getLong("view.id"));
                member.set("modifier",userId);
                member.set("modifydate",createTime);
                member.set("mergernode","0");
                member.set("isinnerorg","0");
                member.set("isouterorg","0");
                dynamicObjectList.add(member);
                dynamicObjects.add(member);
            }
        }
        // The copy is taken before the parent objects are appended below, so only the new children
        // are returned and later get selection records.
        List<DynamicObject> returnData=new ArrayList(16);
        returnData.addAll(dynamicObjectList);
        // 父成员标记非叶子
        Map<Long, List<DynamicObject>> collect = dynamicObjectList.stream().collect(Collectors.groupingBy(c -> c.getLong("parent")));
        DynamicObject[] load = BusinessDataServiceHelper.load(collect.keySet().toArray(new Object[0]), BusinessDataServiceHelper.newDynamicObject("eb_viewmember").getDynamicObjectType());
        if (load!=null&&load.length>0){
            for (DynamicObject object:load){
                object.set("isleaf",(Boolean)false);
                // Updated parents join the same save batch as the new children.
                dynamicObjectList.add(object);
            }
        }
        if (dynamicObjectList.size()>0){
            SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[0]));
        }

        if(!dimIds.isEmpty()) {
            dimIds.forEach(_dimensionId -> {
                // 更新维度版本号
                CubeUtils.updateDimensionVersion(modelId, _dimensionId);
            });
        }
        for (Map.Entry<String, List<DynamicObject>> entry : dim2Member.entrySet()) {
            // Each dimension is synchronized with its recorded view id, so datasets are looked up
            // by view when one exists.
            syncOlapData(modelId,entry.getKey(),entry.getValue(),viewIds.get(entry.getKey()));
        }

        return returnData;
    }
    /**
     * 批量添加视图成员所在树形结构 的选择按钮状态
     */
    private void batchAddViewMemberSelected(List<DynamicObject> addMembers) {
        // A null list returns; an empty list builds nothing, and the size check skips the save.
        if (addMembers==null){
            return;
        }
        List<DynamicObject> list=new ArrayList<>(addMembers.size());
        DynamicObject selectMember =null;
        for (DynamicObject addMember:addMembers) {
            selectMember = BusinessDataServiceHelper.newDynamicObject("eb_membersaveselect");
            // Each record copies the member id, dimension, view and level of a new view member,
            // with range and source set to "0".
            selectMember.set("memberid", addMember.getString("memberid"));
            selectMember.set("dimension", addMember.getString("dimension"));
            selectMember.set("range", "0");
            selectMember.set("levelcount", "");
            selectMember.set("curlevel",(Integer) addMember.getInt("level"));
            selectMember.set("source", "0");
            selectMember.set("view", addMember.getString("view"));
            list.add(selectMember);
        }

        if (list.size()>0){
            SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 查询维度成员最大的dseq
     * @param parentId
     * @return
     */
    private int getMemberMaxDseq(Long parentId){
        QFilter qFilter=new QFilter("parent", "=", parentId);
        // Sorting by dseq descending with a limit of one row returns the largest child dseq, or 0
        // when the parent has no children.
        DynamicObjectCollection maxDseq = QueryServiceHelper.query("eb_viewmember", "dseq", new QFilter[]{qFilter}, "dseq desc", 1);
        if (maxDseq!=null&&maxDseq.size()>0){
            return maxDseq.get(0).getInt("dseq");
        }
        return 0;
    }


    /**
     * 批量添加自定义成员
     * map:key父节点，(成员编码、名称)
     * @param modelId
     * @param members
     * @return key父节点，(成员编码、名称，成员id)
     */
    public Map<DynamicObject,List<String[]>> batchAddDefineMember(Long modelId,Map<DynamicObject,List<String[]>> members,List<Long> dimIds){
        // Results are keyed by the original map key, even when a view member was swapped for its
        // user-defined member below.
        Map<DynamicObject,List<String[]>> returnData=new HashMap<>(members.size());
        List<DynamicObject> saveData=new ArrayList<>(10);
        Map<String,List<DynamicObject>> dim2Member=new HashMap<>(16);
        ArrayList<Long> ids = new ArrayList<>();
        for (Map.Entry<DynamicObject,List<String[]>> entry:members.entrySet()){
            List<String[]> childen=new ArrayList<>(10);
            DynamicObject parent=entry.getKey();
            // A view-member key is replaced by the user-defined member its memberid points to, so
            // new members are created under that member.
            if ("eb_viewmember".equals(parent.getDataEntityType().getName())){
                parent=BusinessDataServiceHelper.loadSingle(parent.getString("memberid"),"epm_userdefinedmembertree");
            }
            Long parentid= (Long)parent.getLong("id");
            Long modelid= (Long)parent.getLong("model.id");
            Long dimensionId = parent.getLong("dimension.id");
            String dimensionNumber = parent.getString("dimension.number");
            // The contains check keeps dimIds free of duplicates across parents of the same
            // dimension.
            if(!dimIds.contains(dimensionId)) {
                dimIds.add(dimensionId);
            }

            List<DynamicObject> dynamicObjects = dim2Member.computeIfAbsent(dimensionNumber, v -> new ArrayList<>(16));
            // 上级节点 父成员
            String longnumber= parent.getString("longnumber");
            int level=parent.getInt("level")+1;
            // The value from getDSeq is assigned before it is incremented, so it is used as is.
            // For example, a returned 4 gives the new children 4, 5 …, unlike the view path, which
            // starts after the maximum.
            int maxDseq=DimensionServiceHelper.getDSeq(parentid,"epm_userdefinedmembertree");//取父成员下的最大dseq值
            //查询存在的成员编码(存在返回数据)
            Map<String, List<String>> existNumbers=queryExistMembers(modelid,dimensionId,entry.getValue());
            for (String[] addChild:entry.getValue()){
                String number=addChild[0];//编码
                String name=addChild[1];//名称
                List<String> exist = existNumbers.get(number);
                // An existing code is never saved again. When it sits under the same parent, it is
                // returned with its existing id so the view path can still add it. When it sits
                // under another parent, it is dropped from the result.
                if (exist!=null){//添加的数据在结构中存在
                    if (exist.get(1).equals(parentid.toString())){//父节点相同
                        childen.add(new String[]{number, name, exist.get(0)});//成员编码 成员名称 成员ID
                    }
                    continue;//保存下一条数据
                }
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject("epm_userdefinedmembertree");
                // The global id is generated here so it can be returned to the caller and recorded
                // in threadLocalId.
                Long id = DBServiceHelper.genGlobalLongId();
                dimMemberCommonProperties(object);
                object.set("id",id);
                object.set("number",number);
                object.set("name",name);
                object.set("parent",parentid);
                object.set("model",modelid);
                object.set("dimension",dimensionId);
                object.set("longnumber",longnumber+"!"+number);
                object.set("datatype","0");
                object.set("level",level);
                object.set("dseq",maxDseq);
                ids.add(id);
                maxDseq++;
                childen.add(new String[]{number, name, id.toString()});
                dynamicObjects.add(object);
                saveData.add(object);
            }
            returnData.put(entry.getKey(),childen);//上级成员  成员编码、名称
        }
        threadLocalId.set(ids);
        // 父成员标记非叶子
        Map<Long, List<DynamicObject>> collect = saveData.stream().collect(Collectors.groupingBy(c -> c.getLong("parent")));
        // Only the isleaf field of each parent is loaded; it is then set to "0".
        DynamicObject[] load = BusinessDataServiceHelper.load("epm_userdefinedmembertree", "isleaf", new QFilter[]{new QFilter("id", "in", collect.keySet())});
        if (load != null && load.length > 0) {
            for (DynamicObject object : load) {
                object.set("isleaf", "0");
            }
        }
        // New members are saved first, then the updated parents.
        SaveServiceHelper.save(saveData.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(load);
        if(!dimIds.isEmpty()) {
            dimIds.forEach(_dimensionId -> {
                // 更新维度版本号
                CubeUtils.updateDimensionVersion(modelId, _dimensionId);
            });
        }
        for (Map.Entry<String, List<DynamicObject>> entry : dim2Member.entrySet()) {
            // No view id is passed, so datasets are looked up by dimension number.
            syncOlapData(modelId,entry.getKey(),entry.getValue(),null);
        }

        return returnData;
    }

    private void syncOlapData(long modelId,String dimensionNumber,List<DynamicObject> objs,Long viewId) {
        // The model comes from the cache and is needed for dataset lookup and the OLAP
        // configuration.
        DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache(modelId, "epm_model");

        // Synchronization happens only when the OLAP engine is started. It is skipped when no
        // dataset uses the view or dimension.
        if (ShrekOlapServiceHelper.isStartShrek()) {
            List<Dataset> datasets;
            if(IDUtils.isNotNull(viewId)) {
                datasets = DatasetServiceHelper.getDatasets(model, viewId);
            }else{
                datasets = DatasetServiceHelper.getDatasets(model, dimensionNumber);
            }
            if (datasets.size()==0){
               return;
            }
            ShrekConfig config = ShrekConfigServiceHelper.getDefaultConfig(model);
            ShrekOlapServiceHelper.addCubeMembers(Model.of(model), datasets,dimensionNumber, Member.of(objs,false), config);
        }
    }

    /**
     * 公共属性
     */
    private void dimMemberCommonProperties(DynamicObject object){
        // Creator and modifier are the current user, with one shared timestamp. New members start
        // as enabled leaves with member source "4".
        Long userId = UserUtils.getUserId();
        Date now= TimeServiceHelper.now();
        object.set("modifier",userId);
        object.set("modifytime",now);
        object.set("status","C");
        object.set("creator",userId);
        object.set("createtime",now);
        object.set("enable","1");
        object.set("membersource","4");
        object.set("isleaf","1");
        object.set("aggoprt","1");
    }

    /**
     * 查询添加成员已存在成员编码返回
     * @param modelId 模型
     * @param dimensionId 维度
     * @param addChilden 待添加的成员
     * @return key成员编码，value成员id、父成员
     */
    private Map<String,List<String>> queryExistMembers(Long modelId,Long dimensionId,List<String[]> addChilden){
        // Only the codes of the pending children are searched, scoped to the model and dimension.
        List<String> numbers = new ArrayList<>(10);
        for (String[] addChild:addChilden){
            numbers.add(addChild[0]);
        }
        List<QFilter> qFilters=new ArrayList<>(10);
        qFilters.add(new QFilter("model","=",modelId));
        qFilters.add(new QFilter("dimension","=",dimensionId));
        qFilters.add(new QFilter("number","in",numbers));
        DynamicObjectCollection query = QueryServiceHelper.query("epm_userdefinedmembertree", "id,parent,number", qFilters.toArray(new QFilter[0]));
        Map<String,List<String>>  map=new HashMap<>(10);
        for (DynamicObject object:query){
            List<String> properties=new ArrayList<>(4);
            properties.add(object.getString("id"));
            properties.add(object.getString("parent"));
            // Each value is [id, parent id] as strings; if a code appears more than once, the last
            // row read wins.
            map.put(object.getString("number"),properties);
        }
        return map;
    }

    /**
     * 创建通用属性维度成员
     * @param modelId
     * @param dimensionId
     * @param memberKey 成员的实体标识
     * @return
     */
    public DynamicObject createCommonMemberObject(Long modelId,Long dimensionId,String memberKey){
        // Returns an unsaved object of the given entity type with model, dimension and the common
        // member properties set.
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(memberKey);
        object.set("model",modelId);
        object.set("dimension",dimensionId);
        dimMemberCommonProperties(object);
        return object;
    }

}
