/*
 * Drives the data validation screen for version copy. The user picks a model and a business model,
 * the code finds the current data validation copy scheme, shows the entity tree with each entity's
 * copy records, and starts a copy run for chosen entities. Creating the form, the refresh button,
 * changing the model or business model, and a finished run all rebuild the tree through initTree,
 * or clear it when no business model is set. initTree stores the serialized tree root and scheme
 * in the page cache under cacheRoot and scheme. The search box, the up and down search buttons and
 * lazy child loading each deserialize that cached root into a new LazyTreeContainer. Execute opens
 * an entity F7 that returns to closedCallBack with action id org, which trims, expands and matches
 * the selection, then opens the eb_executeversioncopy modal.
 */
package kd.epm.eb.formplugin.versioncopy;

import com.google.common.collect.Sets;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.enums.SchemeTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.lazytree.LazyTreeContainer;
import kd.epm.eb.common.lazytree.versionCopy.VersionCopyLazyTreeHandler;
import kd.epm.eb.common.lazytree.versionCopy.VersionCopyTreeNode;
import kd.epm.eb.common.lazytree.versionCopy.VersionCopyUtils;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.model.utils.ModelUtil;

/**
 * 版本复制的校验界面
 */
public class VersionDataValidationPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, TreeNodeQueryListener {

    /**
     * Used only by getTime to record a failed date parse.
     */
    private static final Log log = LogFactory.getLog(VersionDataValidationPlugin.class);
    /**
     * Fields loaded for the copy scheme, including its entry rows. The loaded scheme is serialized
     * into the page cache and later passed to the copy page by id.
     */
    private static final String SELECT_FILEDS = "id,schemetype,schemename,businessmodel,srcversion,tarversion,schemenum,"
            + "model,ent_srctrial,ent_srctrial.srctrial,ent_tartrial,ent_tartrial.tartrial,ent_period,ent_period.period,"
            + "ent_datatype,ent_datatype.datatype,orgview";
    /**
     * Key of the tree entry grid that shows entities and their copy records.
     */
    private static final String ENTRY_ENTITY = "treeentryentity";
    private static final String MODEL = "model";
    /**
     * Field key of the business model picker. getBizCtrlRangeKey returns the same literal.
     */
    private static final String BUSINESSMODEL = "bussinessmodel";
    private static final String EXECUTE_BTN = "execute";
    private static final String REFRESH_BTN = "refresh";
    /**
     * 组织
     */
    private static final String ORG = "org";
    /**
     * Organization view field. initTree fills it from the scheme, and it scopes the entity F7 and
     * the eb_viewmember queries, with 0 used when it is empty.
     */
    private static final String ORGVIEW = "orgview";
    //执行记录心跳超时时间（秒）
    private static final int HEART_RATE = 1200;

    /**
     * Hooks the model and business model F7s, grid cell and hyperlink clicks, toolbar items and
     * the two search arrow buttons to this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        registerBeforeF7SelectListener(MODEL, BUSINESSMODEL);
        TreeEntryGrid entry = this.getControl(ENTRY_ENTITY);
        //添加点击监听事件
        entry.addCellClickListener(this);
        entry.addHyperClickListener(this);
        this.addItemClickListeners("toolbarap");//传参是工具条标识.按钮超链接点击事件，根据按钮标识进行过滤
        this.addClickListeners("orgimageup","orgimagedown");//按钮监听
        Search searchap = (Search) this.getControl("searchap");
        // Each search request rebuilds the container from the base64 root in the page cache,
        // because no tree object survives between requests. If initTree has not cached a root, a
        // no-data tip is shown instead.
        searchap.addEnterListener(event -> {
            VersionCopyTreeNode treeRoot = (VersionCopyTreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cacheRoot"));
            if(treeRoot != null){
                new LazyTreeContainer(this.getModel(), this.getView(), new VersionCopyLazyTreeHandler(this.getModel()), treeRoot).search(event);
            }else{
                this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "EbDataPermPlugin_28",
                        "epm-eb-formplugin", new Object[0]));
            }
        });
    }



    /**
     * Execute opens a multi-select entity F7, and the picked rows come back to closedCallBack
     * under action id org. Refresh simply rebuilds the tree.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (itemKey.equals(EXECUTE_BTN)) {
            // initTree writes scheme only when a current scheme was found, so an empty value here
            // means there is nothing to run.
            String scheme = this.getPageCache().get("scheme");
            if (StringUtils.isEmpty(scheme)) {
                getView().showTipNotification(ResManager.loadKDString("无可执行方案", "VersionDataValidationPlugin_5",
                        "epm-eb-formplugin", new Object[0]));
                return;
            }
            CloseCallBack closeCallBack = new CloseCallBack(this, ORG);
            Long modelId = getModelId();
            // Write permission limits the F7 to entities the user may change, scoped to the
            // current business model.
            MemberF7Parameter f7Param = NewF7Utils.multipleF7 (modelId,NewF7Utils.getDimension(modelId, SysDimensionEnum.Entity.getNumber()), ListSelectedRow.class.getName());
            f7Param.setBusModelId(getBusinessModelId());
            f7Param.setPermType(DimMembPermType.WRITE);
            // When an organization view is set, the F7 lists that view's members.
            DynamicObject orgViewDyn = (DynamicObject) this.getModel().getValue(ORGVIEW);
            if((orgViewDyn) != null) {
                f7Param.setViewId(orgViewDyn.getLong("id"));
            }
            // The root cannot be picked, and members whose number ends in offsetentry are filtered
            // out.
            f7Param.setCanSelectRoot(false);
            f7Param.addCustomFilter(new QFilter("number", "not like", "%offsetentry"));
            NewF7Utils.openF7(this.getView(),f7Param,closeCallBack);
        }else if(itemKey.equals(REFRESH_BTN)){
            initTree();
        }
    }

    /**
     * 如果正在执行版本复制，是不可以再次执行的
     * @return true执行中，false未在执行
     */
    private boolean checkVersionCopyRunning(){
        // Reads only the newest copy record of the model, ordered by executetime descending with a
        // limit of 1. It reports a running task only when that record's status is EXECUTING and
        // its lasttime heartbeat is under HEART_RATE (1200) seconds old. For example, a heartbeat
        // 900 seconds ago gives true, while one 1500 seconds ago gives false and the record is
        // treated as stale. A null lasttime also gives false.
        DynamicObjectCollection ds = QueryServiceHelper.query("query_top1", "eb_versioncopyrecord", "id,lasttime,status",
                new QFilter[]{new QFilter("model", "=", this.getModelId())},
                "executetime desc", 1);
        if(ds != null && ds.size() > 0){
            DynamicObject d = ds.get(0);
            if(CopyDataEnum.EXECUTING.getIndex().equals(d.getString("status"))){
                Date now = TimeServiceHelper.now();
                if (d.getDate("lasttime") == null){
                    return false;
                }
                Date begin = d.getDate("lasttime");
                // The millisecond difference is divided by 1000 with integer division, so partial
                // seconds are dropped.
                long second =(now.getTime()-begin.getTime())/1000;
                if (second < HEART_RATE){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles the previous and next search arrows. Like the search box, both need a cached root
     * from initTree.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (evt.getSource() instanceof Button) {
            switch (key) {
                case "orgimageup"://搜索上一个
                    VersionCopyTreeNode treeRoot = (VersionCopyTreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cacheRoot"));
                    if(treeRoot != null) {
                        new LazyTreeContainer(this.getModel(), this.getView(), new VersionCopyLazyTreeHandler(this.getModel()), treeRoot).searchBefore();
                    }else{
                        this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "EbDataPermPlugin_28",
                                "epm-eb-formplugin", new Object[0]));
                    }
                    break;
                case "orgimagedown"://搜索下一个
                    VersionCopyTreeNode treeRoot1 = (VersionCopyTreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cacheRoot"));
                    if(treeRoot1 != null) {
                        new LazyTreeContainer(this.getModel(), this.getView(), new VersionCopyLazyTreeHandler(this.getModel()), treeRoot1).searchNext();
                    }else{
                        this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据", "EbDataPermPlugin_28",
                                "epm-eb-formplugin", new Object[0]));
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Adds list filters before the model and business model pickers open.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        switch (key) {
            case MODEL:
            	setFilter(e, MODEL);
                break;
            case BUSINESSMODEL:
                Long modelId = this.getModelId();
                // Without a model the business model picker is cancelled with an error. setFilter
                // still runs afterwards.
                if (IDUtils.isEmptyLong(modelId)) {
                    getView().showErrorNotification(ResManager.loadKDString("请先选择体系", "VersionDataValidationPlugin_2", "epm-eb-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                setFilter(e, key);
                break;
            default:
                break;
        }
    }


    /**
     * Only changes to the model or business model rebuild the header values and the tree.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (MODEL.equals(name) || BUSINESSMODEL.equals(name)){
            this.propertyChangedTitie(e);
        }
    }


    /**
     * Restores the user's last selected model and that model's preset business model. It then
     * locks the organization view, hides it for new forms or BG models, and builds the tree.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Long modelId = UserSelectUtils.getUserSelectModelId(this.getView());
        if (IDUtils.isNotEmptyLong(modelId)) {
            this.getModel().setValue(MODEL, modelId);
            DynamicObject bizmodel = BusinessModelServiceHelper.getInstance().getPresetBizModelByModelId(modelId);
            if (bizmodel != null) {
                this.getModel().setValue(BUSINESSMODEL, bizmodel.get("id"));
            }
        }
        getView().setEnable(false, "orgview");
        if (isNewEbForm() || ModelUtil.isBGModel(this.getModelId())) {
            getView().setVisible(false, "orgview");
        }
        initTree();
    }

    /**
     * Returns 0 rather than null when no model is chosen.
     */
    @Override
    public Long getModelId() {
        Object obj = this.getModel().getValue(MODEL);
        if (obj instanceof DynamicObject) {
            return ((DynamicObject)obj).getLong("id");
        }
        return 0L;
    }

    /**
     * Lazily loads a node's children. It relies on the root that initTree cached.
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {
        VersionCopyTreeNode treeRoot = (VersionCopyTreeNode) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("cacheRoot"));
        new LazyTreeContainer(this.getModel(), this.getView(), new VersionCopyLazyTreeHandler(this.getModel()), treeRoot).queryTreeNodeChildren(treeNodeEvent);
    }


    /**
     * Handles two callbacks. execute arrives when the copy page closes and reports its message.
     * org arrives when the entity F7 closes with a selection.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(actionId.equals("execute")){
            //执行复制展示提示信息
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                String returnMsg = returnData.toString();
                // The copy page signals success with the literal executesuccess, and any other
                // text is shown as an error message.
                if ("executesuccess".equals(returnMsg)) {
                    getView().showSuccessNotification(ResManager.loadKDString("数据生效执行成功", "VersionDataValidationPlugin_6", "epm-eb-formplugin", new Object[0]), 5000);
                } else {
                    getView().showErrorNotification(returnMsg);
                }

            }
            //刷新树-初始化树
            this.initTree();
        }else if(actionId.equals(ORG) && closedCallBackEvent.getReturnData() != null){
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            // An empty selection stops here before the running-task check.
            if (returnData.size() == 0){
                getView().showTipNotification(ResManager.loadKDString("请先选择需要执行的组织", "VersionDataValidationPlugin_0", "epm-eb-formplugin", new Object[0]));
                return;
            }
            //检验当前体系是否有正在执行的版本复制任务
            if(checkVersionCopyRunning()){
                getView().showTipNotification(ResManager.loadKDString("当前组织存在正在执行的版本复制任务，请稍后重试", "VersionCopyExecutePlugin_14", "epm-eb-formplugin", new Object[0]));
                return;
            }
            // Keeps only the topmost selected members, then adds each kept member's descendants
            // right after it. For example, picking R!A and R!A!X keeps R!A and then adds every
            // member under R!A, so X appears once.
            List<Map<String, Object>> parentMap = this.getMinEntityList(returnData);
            List<Map<String, Object>> objs = new ArrayList<>(16);
            for (Map<String, Object> map : parentMap) {
                objs.add(map);
                objs.addAll(this.getEntityAndChildren(map));
            }
            String scheme = this.getPageCache().get("scheme");
            // The copy page opens only when a scheme was cached by initTree. That scheme is
            // deserialized and rechecked in openCopyPage.
            if (objs != null && scheme != null) {
                DynamicObject seheme = (DynamicObject) SerializationUtils.deSerializeFromBase64(scheme);
                Map<String,List<Member>> memberMap = this.getMemberList(seheme,objs);
                this.openCopyPage(seheme, "execute", memberMap);
            }
        }
    }

    /**
     * Reduces the F7 selection to members that have no selected ancestor. A single selection is
     * returned as is. Otherwise each selected id gets its level and longnumber from eb_viewmember
     * for this model and view, and the list is sorted by ascending level so ancestors are kept
     * before their descendants are tested.
     */
    private List<Map<String, Object>> getMinEntityList(ListSelectedRowCollection returnData){
        List<Map<String, Object>> collect = returnData.stream().map(x -> x.getDataMap()).collect(Collectors.toList());
        if (collect.size() == 1) {
            return collect;
        }
        List<Object> ids = collect.stream().map(x -> x.get("id")).collect(Collectors.toList());
        QFilter qFilter = new QFilter(MODEL, "=", this.getModelId());
        QFilter qFilter2 = new QFilter("memberid", "in", ids);
        DynamicObject orgViewDyn = (DynamicObject) this.getModel().getValue(ORGVIEW);
        QFilter qFilter3 = new QFilter("view", "=", orgViewDyn == null ? 0L : orgViewDyn.getLong("id"));
        // The sort below parses level from every map, so each selected id must match a row in this
        // query.
        DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember","id,memberid,level,longnumber,number",new QFilter[]{ qFilter.and(qFilter2).and(qFilter3) });
        for(DynamicObject dynamicObject:query){
            for(Map<String, Object> map:collect){
                // Both sides unbox to long, so the comparison is by numeric value and not by
                // reference.
                if(dynamicObject.getLong("memberid") == (Long) map.get("id")){
                    map.put("level",dynamicObject.get("level"));
                    map.put("longnumber",dynamicObject.get("longnumber"));
                    map.put("numbet",dynamicObject.get("number"));
                }
            }
        }
        // For example, levels 3, 2, 2 for R!A!X, R!A and R!B sort to R!A, R!B, R!A!X. R!A!X is
        // then dropped as a descendant of R!A.
        collect.sort(Comparator.comparing(t->Integer.parseInt(t.get("level").toString())));
        List<Map<String, Object>> parentMap = new ArrayList<>(16);
        for (Map<String, Object> map : collect) {
            if (parentMap.size() > 0){
                boolean isInclude = false;
                for (Map<String, Object> objectMap : parentMap) {
                    Object child = map.get("longnumber");
                    Object par = objectMap.get("longnumber");
                    // A longnumber that starts with an already-kept longnumber followed by "!" is a
                    // descendant of it, so it is dropped. Only the topmost selected members survive,
                    // and their subtrees are added later by getEntityAndChildren.
                    if (child != null && par != null && child.toString().startsWith(par.toString() + "!")){
                        isInclude = true;
                        break;
                    }
                }
                if (!isInclude){
                    parentMap.add(map);
                }
            }else {
                parentMap.add(map);
            }
        }
        return parentMap;
    }




    /**
     * Clears both page cache entries first, so a failed lookup cannot leave an old tree or scheme
     * behind. It then loads the current scheme, builds the entity tree for the scheme's
     * organization view, attaches copy records and caches the new root and scheme.
     */
    public void initTree() {
        if (this.getModelId() == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择体系", "VersionDataValidationPlugin_2", "epm-eb-formplugin", new Object[0]));
            return;
        }
        this.getPageCache().put("cacheRoot",null);
        this.getPageCache().put("scheme", null);
        DynamicObject dynamicObject = getVersionCopyScheme();
        if(dynamicObject!=null){
            DynamicObject orgViewDyn = dynamicObject.getDynamicObject(ORGVIEW);
            Long orgviewId = 0L;
            if(orgViewDyn != null) {
                orgviewId = orgViewDyn.getLong("id");
            }
            DynamicObject orgviewDyn = dynamicObject.getDynamicObject(ORGVIEW);
            if (orgviewDyn != null) {
                this.getModel().setValue("orgview", orgviewDyn.getLong("id"));
            }
            Member rootMember = VersionCopyUtils.getRootMember(this.getModelId(), getBusinessModelId(), orgviewId);
            // With no root member the method returns after the cache was cleared, so execute later
            // reports that no scheme is available.
            if(rootMember==null){
                return;
            }
            // The member tree is built from a clone of the root member.
            Member memberTree = VersionCopyUtils.getMemberTree((Member)rootMember.clone(),this.getModelId(), this.getBusinessModelId());
            DynamicObjectCollection versionCopuReocrdList = getVersionCopyReocrdList(dynamicObject);
            if (versionCopuReocrdList.size() > 0){
                // Records are grouped by entity id so each tree node can find its own records.
                // Each list keeps the query's newest-first order.
                Map<Long, List<DynamicObject>> collect = versionCopuReocrdList.parallelStream()
                        .collect(Collectors.groupingBy(x -> x.getLong("ent_entity.entity")));
                VersionCopyTreeNode versionCopyTreeNode = VersionCopyUtils.buildTree(memberTree, this.getModelId(), this.getBusinessModelId(), dynamicObject, collect);
                new LazyTreeContainer(this.getModel(), this.getView(), new VersionCopyLazyTreeHandler(this.getModel()), versionCopyTreeNode).initTree();
                this.getPageCache().put("cacheRoot",SerializationUtils.serializeToBase64(versionCopyTreeNode));
                this.getPageCache().put("scheme", SerializationUtils.serializeToBase64(dynamicObject));
            }else {
                VersionCopyTreeNode versionCopyTreeNode = VersionCopyUtils.buildTree(memberTree, this.getModelId(), this.getBusinessModelId(), dynamicObject,null);
                new LazyTreeContainer(this.getModel(), this.getView(), new VersionCopyLazyTreeHandler(this.getModel()), versionCopyTreeNode).initTree();
                this.getPageCache().put("cacheRoot",SerializationUtils.serializeToBase64(versionCopyTreeNode));
                this.getPageCache().put("scheme", SerializationUtils.serializeToBase64(dynamicObject));
            }
        }else {
            // With no current scheme an empty tree is shown and only the root is cached. scheme
            // stays null, and the organization view is cleared.
            VersionCopyTreeNode versionCopyTreeNode = VersionCopyUtils.buildTree(null, this.getModelId(), this.getBusinessModelId(), null,null);
            new LazyTreeContainer(this.getModel(), this.getView(), new VersionCopyLazyTreeHandler(this.getModel()), versionCopyTreeNode).initTree();
            this.getPageCache().put("cacheRoot",SerializationUtils.serializeToBase64(versionCopyTreeNode));
            this.getModel().setValue("orgview", null);
        }
    }

    /**
     * Used when no business model is set. No root is passed, and the page cache is left as it is.
     */
    public void clearTree(){
        new LazyTreeContainer(this.getModel(), this.getView(), new VersionCopyLazyTreeHandler(this.getModel()), null).clearTree();
    }

    /**
     * 方案通过，组装对应的实体
     */
    private Map<String, List<Member>> getMemberList(DynamicObject scheme, List<Map<String, Object>> objs) {
        // Matches the expanded selection to entity dimension members of the current organization
        // view by number. All matches go under the single key of the entity dimension number, and
        // an empty selection gives an empty map.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        DynamicObject orgViewDy = (DynamicObject) this.getModel().getValue(ORGVIEW);
        Long viewId = orgViewDy == null ? 0L : orgViewDy.getLong("id");
        Map<String, List<Member>> result = new HashMap<>(16);
        List<Member> dimMembers = modelCache.getMembers(viewId, SysDimensionEnum.Entity.getNumber());
        List<Member> selectMember = new ArrayList<>(16);
        for (Map<String, Object> obj : objs) {
            for (Member member : dimMembers) {
                // A member is added once per matching selected map, so a number listed twice is
                // added twice.
                if (member.getNumber().equals(obj.get("number"))) {
                    selectMember.add(member);
                }
            }
            result.put(SysDimensionEnum.Entity.getNumber(),selectMember);
        }
        return result;
    }

    /**
     * 打开版本复制执行页面
     */
    private void openCopyPage(DynamicObject scheme, String key, Map<String, List<Member>> memberMap) {
        // Reloads the current scheme and compares its id with the cached one. If the scheme
        // changed or none is current, an error is shown and the tree is rebuilt instead of opening
        // the copy page.
        DynamicObject versionCopyScheme = this.getVersionCopyScheme();
        if(versionCopyScheme == null || scheme.getLong("id") != versionCopyScheme.getLong("id")){
            getView().showErrorNotification(ResManager.loadKDString("当前方案已发生变化请检查方案设置", "VersionDataValidationPlugin_7", "epm-eb-formplugin", new Object[0]));
            this.initTree();
        }else{
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("eb_executeversioncopy");
            //设置为模态窗口
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            //设置窗口标题
            showParameter.setCaption(ResManager.loadKDString("版本复制中", "VersionDataValidationPlugin_3",
                    "epm-eb-formplugin", new Object[0]));
            // The copy page gets the scheme id, the base64 member map and the model id as a
            // string.
            showParameter.setCustomParam("pkid", scheme.getLong("id"));
            showParameter.setCustomParam("memberMap", SerializationUtils.serializeToBase64(memberMap));
            // The key (execute) routes the copy page's close back to closedCallBack's execute
            // branch.
            CloseCallBack closeCallBack = new CloseCallBack(this, key);

            showParameter.setCustomParam("model", String.valueOf(getModelId()));
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setShowTitle(true);
            StyleCss css = new StyleCss();
            // Fixed 400 by 150 pixel modal.
            css.setWidth("400px");
            css.setHeight("150px");
            showParameter.getOpenStyle().setInlineStyleCss(css);
            getView().showForm(showParameter);
        }
    }


    /**
     * Returns the strict descendants of one member in the current view. The pattern longnumber
     * plus "!%" does not match the member itself, which the caller adds separately. Each result
     * map holds the eb_viewmember row id and the member number, and getMemberList uses only the
     * number.
     */
    private List<Map<String, Object>> getEntityAndChildren(Map<String, Object> map) {
        QFilter qFilter = new QFilter(MODEL, "=", this.getModelId());
        QFilter qFilter2 = new QFilter("longnumber", "like", map.get("longnumber") + "!%");
        DynamicObject orgViewDyn = (DynamicObject) this.getModel().getValue(ORGVIEW);
        QFilter qFilter3 = new QFilter("view", "=", orgViewDyn == null ? 0L : orgViewDyn.getLong("id"));
        DynamicObjectCollection query = QueryServiceHelper.query("eb_viewmember","id,number",new QFilter[]{ qFilter.and(qFilter3).and(qFilter2) });
        List<Map<String, Object>> result = new ArrayList<>(query.size());
        for(DynamicObject dynamicObject:query) {
            Map<String, Object> temp = new HashMap<>(2);
            temp.put("id", dynamicObject.getLong("id"));
            temp.put("number", dynamicObject.getString("number"));
            result.add(temp);
        }
        return result;
    }

    /**
     * 注册f7选择前监听
     */
    private void registerBeforeF7SelectListener(String... f7keys) {
        // Each key must name a BasedataEdit control, or the cast fails.
        for (String f7key : f7keys) {
            BasedataEdit basedataEdit = (BasedataEdit) getControl(f7key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 属性发生变化 刷新标头上的数据
     */
    private void propertyChangedTitie(PropertyChangedArgs e) {
        // Syncs the header after a model or business model change, then rebuilds or clears the
        // tree. A null new model shows an error and only leaves the switch, so the tree is still
        // cleared or rebuilt below.
        String name = e.getProperty().getName();
        Long businessModelId = this.getBusinessModelId();
        Long modelId = this.getModelId();
        switch (name) {
            case MODEL:
                Object newValue = e.getChangeSet()[0].getNewValue();
                if (newValue == null) {
                    getView().showErrorNotification(ResManager.loadKDString("请先选择体系", "VersionDataValidationPlugin_2", "epm-eb-formplugin", new Object[0]));
                    break;
                }
                this.getModel().setValue(MODEL, newValue);
                DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue(MODEL);
                modelId = dynamicObject.getLong("id");
                // Saves the chosen model as the user's preference, then looks up the business
                // model last chosen for it.
                UserSelectUtils.saveUserSelectModelId(getView(), modelId);
                businessModelId = UserSelectUtils.getUserSelectBusinessModelId(getView(), modelId);
                // beginInit and endInit wrap the business model update so it does not fire
                // propertyChanged again. updateView then refreshes the field on screen.
                this.getModel().beginInit();
                boolean isBGModel = ModelUtil.isBGModel(this.getModelId());
				// BG models take the business model found by queryOne on eb_businessmodel for the
				// model. Other models use the saved choice, or clear the field when there is none.
				if (isBGModel) {
					QFilter qFilter = new QFilter(MODEL, "=", this.getModelId());
					DynamicObject bizModelRecord = QueryServiceHelper.queryOne("eb_businessmodel", "id", qFilter.toArray());
					if(bizModelRecord != null) {
						this.getModel().setValue(BUSINESSMODEL, bizModelRecord.getLong("id"));
					}
				}else if (IDUtils.isEmptyLong(businessModelId)) {
                    this.getModel().setValue(BUSINESSMODEL, null);
                } else {
                    this.getModel().setValue(BUSINESSMODEL, businessModelId);
                }
                this.getModel().endInit();
                this.getView().updateView(BUSINESSMODEL);
                break;
            case BUSINESSMODEL:
                // Stores the new business model against the current model. Both ids were read at
                // the top, after the change was applied.
                if (this.getModelId() != null) {
                    UserSelectUtils.saveUserSelectBusinessModelId(getView(), modelId, businessModelId);
                }
                break;
        }

        // The tree is rebuilt only when a business model id is nonzero. Otherwise it is cleared.
        if (this.getModelId() != null && this.getBusinessModelId() != 0) {
            this.initTree();
        } else {
            this.clearTree();
        }
    }

    /**
     * Loads copy records for the model, business model and scheme number, newest first.
     * ent_entity.entity is the entity id that initTree groups by.
     */
    private DynamicObjectCollection getVersionCopyReocrdList(DynamicObject versionCopyScheme) {
        QFilter qFilter = new QFilter(MODEL, "=", this.getModelId());
        qFilter.and(new QFilter("businessmodel", "=", this.getBusinessModelId()));
        qFilter.and(new QFilter("schemenum", "=", versionCopyScheme.getString("schemenum")));
        DynamicObjectCollection recordList = QueryServiceHelper.query("eb_versioncopyrecord", "id,executor,executetime,status,msg,executeparam,entitytext,entitynum,ent_entity.entity",
                qFilter.toArray(),"executetime desc");
        return recordList;
    }

    /**
     * 获取与执行时间最近的复制方案
     */
    private DynamicObject getVersionCopyScheme() {
        // Finds data validation schemes that take effect by the end of today and have an
        // expiration date later than now. Exactly one match is returned directly. With zero or
        // several matches, the first scheme without an expiration date wins. If there is none, the
        // first dated match is used, or null when there is no match. For example, two dated
        // schemes plus one open-ended scheme give the open-ended one.
        QFilter qFilter = new QFilter(MODEL, "=", this.getModelId());
        qFilter.and("businessmodel", "=", this.getBusinessModelId());
        qFilter.and("schemetype", "=", SchemeTypeEnum.DATA_VALIDATION.getValue());
        // Comparing with today at 23:59:59 makes a scheme that starts at any time today count as
        // effective.
        qFilter.and("effectivedate", "<=", getTime("23:59:59"));
        qFilter.and("expirationdate", ">", new Date());
        qFilter.and("expirationdate", "is not null", "");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("eb_versioncopyscheme",
                SELECT_FILEDS,
                qFilter.toArray());
        if(dynamicObjects.length != 1){
            DynamicObject[] schemeExpirationDate = getSchemeExpirationDate();
            if(schemeExpirationDate.length > 0){
                DynamicObject dynamicObject = schemeExpirationDate[0];
                return dynamicObject;
            }
        }
        if (dynamicObjects.length > 0) {
            DynamicObject dynamicObject = dynamicObjects[0];
            return dynamicObject;
        }
        return null;
    }

    /**
     * 获取失效日期为空的复制方案
     */
    private DynamicObject[] getSchemeExpirationDate() {
        // Same filters as getVersionCopyScheme, but only schemes whose expiration date is null.
        QFilter qFilter = new QFilter(MODEL, "=", this.getModelId());
        qFilter.and("businessmodel", "=", this.getBusinessModelId());
        qFilter.and("schemetype", "=", SchemeTypeEnum.DATA_VALIDATION.getValue());
        qFilter.and("effectivedate", "<=", getTime("23:59:59"));
        qFilter.and("expirationdate", "is null", "");
        return BusinessDataServiceHelper.load("eb_versioncopyscheme",
                SELECT_FILEDS,
                qFilter.toArray());
    }

    /**
     * 获取当天指定时分秒的时间
     * @return 当天指定时分秒的时间
     */
    private Date getTime(String end) {
        // Formats today as yyyy-MM-dd, appends the given time such as 23:59:59, and parses the
        // result back into a Date. A parse failure is logged and shown, and null is returned.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String format = dateFormat.format(new Date());
        String newDate = format + " " + end;
        DateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return dateFormat1.parse(newDate);
        } catch (ParseException e) {
            log.error(e);
            getView().showErrorNotification(ResManager.loadKDString("日期转换错误", "VersionDataValidationPlugin_4", "epm-eb-formplugin", new Object[0]));
            return null;
        }
    }

    /**
     * 体系和业务模型的f7过滤条件
     */
    private void setFilter(BeforeF7SelectEvent e, String key) {
        // Starts from the filters already set on the model field's control, adds the key-specific
        // filters, and installs the list as the picker's list filter.
        if (getControl(key) != null) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL)).getQFilters();
            if (qFilterList == null) {
                qFilterList = new ArrayList<>();
            }
            qFilterList.addAll(getFilterByKey(key));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }
    }

    /**
     * The model picker uses ModelUtil's model filter. The business model picker uses its control's
     * filters plus model.id equal to the current model. Other keys add nothing.
     */
    private List<QFilter> getFilterByKey(String key) {
        switch(key){
            case MODEL:
                return ModelUtil.getModelFilter(this.getView());
            case BUSINESSMODEL:
                List<QFilter> filters = ((BasedataEdit)this.getControl(BUSINESSMODEL)).getQFilters();
                if (filters == null) {
                    filters = new ArrayList<>(16);
                }
                filters.add(new QFilter("model.id", "=", this.getModelId()));
                return filters;
            default:
                return Collections.emptyList();
        }
    }

    /**
     * 获取业务模型挂件值
     */
    private long getBusinessModelId() {
        // Returns 0 rather than null when empty. initTree and propertyChangedTitie check this
        // value.
        Object businessmodel = this.getModel().getValue(BUSINESSMODEL);
        if (businessmodel instanceof DynamicObject) {
            return ((DynamicObject)businessmodel).getLong("id");
        }
        return 0L;
    }

    /**
     * 指定业务模型范围
     */
    public String getBizCtrlRangeKey()
    {
        // Names the business model field that defines the business control range.
        return "bussinessmodel";
    }
    /**
     * 管理员模式拦截基础列表的单据
     * */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Passes the event, model id, view and the key set holding exit to AdminModelUtil before
        // the toolbar item is handled.
        super.beforeItemClick(evt);
        AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), this.getView(), Sets.newHashSet("exit"));
    }
}
