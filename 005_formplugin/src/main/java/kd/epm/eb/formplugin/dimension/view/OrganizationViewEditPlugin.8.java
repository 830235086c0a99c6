package kd.epm.eb.formplugin.dimension.view;
import com.google.common.collect.Maps;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CubeUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.cube.dimension.ImportAndExport.MemberEntity;
import kd.epm.eb.formplugin.sonmodel.MainSubAbstractFormPlugin;
import kd.epm.eb.formplugin.utils.PluginUtils;
import kd.epm.eb.model.utils.EntityVersioningUtil;

/**
 * @Desc：编辑保存节点
 */
public class OrganizationViewEditPlugin extends MainSubAbstractFormPlugin implements DimensionViewConstant, TreeNodeClickListener {

    /**
     * 获取生效日期
     */
    private Date beginDate = null;
    /**
     * 获取外币中的本位币id
     */
    private String CNYID = null;

    private static final Log log = LogFactory.getLog(OrganizationViewEditPlugin.class);

    private IModelCacheHelper modelCache = null;

    /**
     * 保存右树成员到视图
     */
    private void saveViewMember(String viewId) {
        if (getPageCache().get("righttreeview") == null) {
            throw new KDBizException(ResManager.loadKDString("获取已选数据失败", "OrganizationViewEditPlugin_36", "epm-eb-formplugin"));
        }
        // An empty argument falls back to the view id held in the page cache. Either source must
        // parse as a Long, or this throws NumberFormatException before anything is deleted.
        Long _viewId = StringUtils.isEmpty(viewId) ? Long.valueOf(getPageCache().get("viewId")) : Long.valueOf(viewId);
        TreeNode rightRoot = getCacheTree("righttreeview");
        List<TreeNode> treeNodes = new LinkedList<>();
        List<String> needUpdate = new ArrayList<>();
        getAllNode(rightRoot, treeNodes);

        List<DynamicObject> saves = new ArrayList<>();

        String dimensionNumber = getDimensionNumber();
        if (SysDimensionEnum.Entity.getNumber().equals(dimensionNumber) && getPageCache().get("rightmember") != null) {
            DynamicObjectCollection members = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64(getPageCache().get("rightmember"));
            saves.addAll(packageViewMember(treeNodes, rightRoot, getPropertyMap(members)));
        } else {
            saves.addAll(packageViewMember(treeNodes, rightRoot,null));
        }

        if (needUpdate.size() > 0) {
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(needUpdate.toArray(new String[0]), BusinessDataServiceHelper.newDynamicObject("eb_viewmember").getDynamicObjectType());
            for (DynamicObject dynamicObject : dynamicObjects) {
                dynamicObject.set("isleaf", false);
                saves.add(dynamicObject);
            }
        }

        // Delete and insert run inside one try block, so any failure is logged and rethrown as a
        // KDBizException that carries only the original message. The view's rows are replaced
        // wholesale rather than merged, so the saves list must hold the complete tree.
        try {
            //先删除后插入吧
            DeleteServiceHelper.delete("eb_viewmember", new QFilter[]{new QFilter("view", "=", _viewId)});
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
        } catch (Exception ex) {
            log.error("save view member error:", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 获取数据库的节点
     */
    private Set<String> getDBData(Long _viewId) {
        Long modelId = getModelId();
        QFilter qFilter = new QFilter("model", "=", modelId);
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_viewmember", "number", new QFilter[]{qFilter, new QFilter("view", "=", _viewId)});
        Set<String> set = new HashSet<>(dynamicObjects.size());
        dynamicObjects.forEach(e -> set.add(e.getString("number")));
        return set;
    }

    /**
     * 获取需要删除的节点
     */
    private Set<String> getDeleteData(Long _viewId, Set<String> dbData) {
        Set<String> set = new HashSet<>(16);
        Set<String> newData = getDBData(_viewId);
        dbData.forEach(e -> {
            if (!newData.contains(e)) {
                set.add(e);
            }
        });
        return set;
    }

    /**
     * 获取右树的viewmember
     */
    private List<DynamicObject> packageViewMember(List<TreeNode> nodes, TreeNode rightRoot, Map<String, Map<String, String>> properMap) {
        List<DynamicObject> dynamicObjectList = new ArrayList<>(nodes.size());
        Long modelId = getModelId();
        Long dimensionId = getDimensionId();
        Long userId = UserUtils.getUserId();
        Long viewId = IDUtils.toLong(getPageCache().get("viewId"));
        Date modifyDate = TimeServiceHelper.now();
        String dimNumber = getDimensionNumber();
        QFBuilder qfBuilder = new QFBuilder("id", "=", dimensionId);
        DynamicObject queryOne = QueryServiceHelper.queryOne("epm_dimension", "id,number,shortnumber,issysdimension", qfBuilder.toArray());
        if (queryOne == null) {
            throw new KDBizException(ResManager.loadResFormat("未找到维度%1", "OrganizationViewEditPlugin_39", "epm-eb-formplugin", dimensionId));
        }
        // These numbers are never created as real dimension members: the dimension root itself
        // and, for non-system dimensions, the shortnumber followed by "None". For a shortnumber
        // "P", that is "PNone".
        Set<String> numbers = new LinkedHashSet<>(2);
        numbers.add(dimNumber);
        if (!queryOne.getBoolean("issysdimension")) {
            numbers.add(queryOne.getString("shortnumber") + "None");
        }
        // Only a copy gets fresh primary keys. Otherwise the tree node id is reused as the row id,
        // so node ids must parse as longs.
        long[] pkIds = null;
        //如果是复制则生成主键
        if(isCopy()){
            pkIds = DB.genGlobalLongIds(nodes.size());
        }
        //如果是公司维度，单独在处理一些字段
        if (SysDimensionEnum.Entity.getNumber().equals(queryOne.getString("number"))) {
            beginDate = EntityVersioningUtil.getModelBeginDate(modelId);
            QFilter qfNumber = new QFilter("number", "=", "CNY");
            QFilter qfModel = new QFilter("model", "=", modelId);
            QFilter[] qFilters = {qfNumber, qfModel};
            DynamicObject object = QueryServiceHelper.queryOne("epm_currencymembertree", "id", qFilters);
            if (object == null) {
                CNYID = "0";
            } else {
                CNYID = object.getString("id");
            }
        }
        Map<Long,Long> idMap = Maps.newHashMapWithExpectedSize(nodes.size());
        Map<String,DynamicObject> objectMap = Maps.newHashMapWithExpectedSize(nodes.size());
        for(int i = 0; i < nodes.size(); i++) {
            TreeNode node = nodes.get(i);
            DynamicObject member = BusinessDataServiceHelper.newDynamicObject("eb_viewmember");
            long pkId = Long.parseLong(node.getId());
            // In copy mode, idMap records old node id to new key so that children can be
            // re-pointed. This works only because parents are processed before their children.
            if(pkIds != null){
                pkId = pkIds[i];
                idMap.put(Long.parseLong(node.getId()), pkId);
            }
            member.set("id", pkId);
            Map<String, String> memberMap = (Map<String, String>) node.getData();
            if (StringUtils.isEmpty(node.getParentid())) {
            	// Root rows get parent "0", level 1, and a longnumber equal to their own number.
            	member.set("parent", "0");	
                member.set("longnumber", memberMap.get("number"));
                member.set("level", 1);
            } else {
                String parentId = node.getParentid();
                // A parent that is not in idMap keeps its old id. In a copy, that can point a row
                // at a member of the source view.
                if(isCopy()){
                    Long parentId_new = idMap.get(Long.parseLong(parentId));
                    if(parentId_new != null){
                        parentId = parentId_new.toString();
                    }
                }
                member.set("parent", parentId);
                DynamicObject parent = objectMap.get(parentId);
                if(parent != null){
                    // The longnumber joins the parent's longnumber with '!'. Example: a parent
                    // "A!B" and number "C" give "A!B!C" at level parent+1.
                    member.set("longnumber", parent.getString("longnumber") + '!' + memberMap.get("number"));
                    member.set("level", parent.getInt("level") + 1);
                }
            }
            String number = memberMap.get("number");
            member.set("name", memberMap.get("name"));
            member.set("number", number);
            member.set("aggoprt", memberMap.get("aggoprt"));
            member.set("enable", memberMap.get("enable"));
            member.set("status", memberMap.get("status"));
            String memberid = memberMap.get("memberid");
            member.set("memberid", memberid);
            // The leaf flag comes from the tree shape only: any child makes the row a non-leaf.
            if (node.getChildren() != null && node.getChildren().size() > 0) {
                member.set("isleaf", "0");
            } else {
                member.set("isleaf", "1");
            }
            member.set("dseq", memberMap.get("dseq"));
            Map<String, String> data = (Map<String, String>) node.getData();
            String membersource = data.get("membersource");
            if ("1".equals(membersource)) {

            }
            member.set("membersource", "0");
            String viewNumber = data.get("number");
            // A node marked membersource "1" whose number is not a reserved root number is backed
            // by a real dimension member. If that member exists, it is renamed and retagged with
            // the analyze-view source. Otherwise, a new member is created under the dimension
            // root. Each such node costs one query and one save inside this loop.
            if ("1".equals(membersource) && !numbers.contains(viewNumber)) {
                member.set("membersource", "1");
                DynamicObject dynamicObject = null;
                QFilter qfId = new QFilter("id", "=", IDUtils.toLong(memberid));
                qfId.and(new QFilter("model", "=", getModelId()));
                //如果是公司
                if (getMemberTreeModel().equals(SysDimensionEnum.Entity.getMemberTreemodel())) {
                    dynamicObject = BusinessDataServiceHelper.loadSingle("epm_entitymembertree", "id,number,name,modifier,modifytime,membersource", qfId.toArray());
                } else if (getMemberTreeModel().equals(SysDimensionEnum.Project.getMemberTreemodel())) {
                    dynamicObject = BusinessDataServiceHelper.loadSingle("epm_userdefinedmembertree", "id,number,name,modifier,modifytime,membersource", qfId.toArray());
                }
                //成员已存在则直接更新，否则新增
                if(dynamicObject != null) {
                    dynamicObject.set("name",data.get("name"));
                    dynamicObject.set("modifier",userId);
                    dynamicObject.set("modifytime",modifyDate);
                    dynamicObject.set("membersource", MemberSourceEnum.ANALYZE_VIEW.getIndex());
                    SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                }else {
                    saveJuneDimensionMember(memberid, data);
                }
            }
            member.set("model", modelId);
            member.set("dimension", dimensionId);
            member.set("view", viewId);
            member.set("modifier", userId);
            member.set("modifydate", modifyDate);
            member.set("disable", Boolean.valueOf(memberMap.get("disable")));
            //如果是公司维度还需要增加一些内容
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)&& properMap != null) {
                Map<String, String> map = properMap.get(number);
                if (map != null) {
                    member.set("mergernode", map.get("mergernode"));
                    member.set("isinnerorg", map.get("isinnerorg"));
                    member.set("isouterorg", map.get("isouterorg"));
                    // 合并节点需增加抵销成员
                    if ("1".equals(map.get("mergernode")) || "true".equals(map.get("mergernode"))) {
                        DynamicObject offsetEntry = createOffsetEntry(member);
                        dynamicObjectList.add(offsetEntry);
                    }
                }
            } else {
                member.set("mergernode", "0");
                member.set("isinnerorg", "0");
                member.set("isouterorg", "0");
            }
            // 如果是公司或者其他的支持简称
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber)|| !SysDimensionEnum.include(dimNumber,true)) {
                member.set("simplename", memberMap.get("simplename"));
            }
            dynamicObjectList.add(member);
            objectMap.put(member.getString("id"),member);
        }
        return dynamicObjectList;
    }

    /**
     * 将维度成员插入到对应的维度中
     */
    private void saveJuneDimensionMember(String memberid, Map<String, String> data) {
        Map<String, MemberEntity> sysMember = getStructOfMember();
        MemberEntity tempEntity = new MemberEntity();
        String number = data.get("number");
        tempEntity.setNumber(number);
        tempEntity.setId(Long.parseLong(memberid));
        tempEntity.setName(data.get("name"));
        String dimensionNumber = getDimensionNumber();
        MemberEntity parent = sysMember.get(dimensionNumber);
        tempEntity.setParentnumber(dimensionNumber);
        tempEntity.setLongnumber(parent.getLongnumber() + "!" + number);
        tempEntity.setLevel(parent.getLevel() + 1);
        // The dseq is computed before tempEntity joins the parent's children, so it does not count
        // itself.
        tempEntity.setDseq(getDseq(parent));

        tempEntity.setParent(parent);
        tempEntity.setIsleaf(false);
        parent.getChildren().add(tempEntity);
        Map<String, Object> orgCata = tempEntity.getData();
        //业务已经设置为元数据的公司类别
        if (getMemberTreeModel().equals(SysDimensionEnum.Entity.getMemberTreemodel())) {
            // Entity members are created with org category "0", which saveSelfData maps to neither
            // inner nor outer org.
            orgCata.put("orgCata", "0");
        } else if (getMemberTreeModel().equals(SysDimensionEnum.Project.getMemberTreemodel())) {
            orgCata.put("datatype", "0");
        }
        // Row index 3 is fixed for every member created here.
        tempEntity.setRowIndex(3);
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(getDimMemberKey());
        DimensionServiceHelper.initDimensionDyObject(object);
        DimensionServiceHelper.initDimensionAndModel(object, getModelId(), getDimensionId());
        saveCommonData(object, tempEntity);
        saveSelfData(object, orgCata);
        SaveServiceHelper.save(new DynamicObject[]{object});
    }

    /**
     * 保存自定义属性
     */
    protected void saveSelfData(DynamicObject object, Map<String, Object> data) {
        //业务已经设置为元数据的公司类别
        if (getMemberTreeModel().equals(SysDimensionEnum.Entity.getMemberTreemodel())) {
            // For Entity this depends on CNYID and beginDate, which packageViewMember set. Calling
            // it on its own leaves both null. A missing "orgCata" key throws a
            // NullPointerException.
            String orgCata = data.get("orgCata").toString();
            if ("1".equals(orgCata)) {
                object.set("isinnerorg", true);
                object.set("isouterorg", false);
            } else {
                object.set("isinnerorg", false);
                object.set("isouterorg", false);
            }
            object.set("isoffsetentry", false);
            object.set("mergernode", false);
            object.set("currency", CNYID);
            DynamicObjectCollection namechangerds = object.getDynamicObjectCollection("namechangerds");
            // A single name-history row is written with seq 1, effective from the model's begin
            // date.
            DynamicObject entryEntity = namechangerds.addNew();
            entryEntity.set("namerds", object.getString("name"));
            entryEntity.set("seq", 1);
            entryEntity.set("simplenamerds", object.getString("simplename"));
            entryEntity.set("nameeffdate", beginDate);
            entryEntity.set("namemodifier", object.getString("modifier.id"));
            entryEntity.set("namemodifytime", object.getDate("modifytime"));
        } else if (getMemberTreeModel().equals(SysDimensionEnum.Project.getMemberTreemodel())) {
            object.set("datatype", data.get("datatype"));
        }
        // The custom property map is always empty here. As a result, saveCustomPropertyValues
        // clears propertyentry and adds nothing.
        Map<String, Long> customPropertyValues = new LinkedHashMap<>(16);
        data.put("customProperty", customPropertyValues);
        saveCustomPropertyValues(data, object);
    }

    /**
     * 添加自定义属性值
     */
    protected void saveCustomPropertyValues(Map<String, Object> data, DynamicObject object) {
        Map<String, Long> customPropertyValues = (Map<String, Long>) data.get("customProperty");
        // Only types that declare propertyentry are touched. Existing entries are cleared first,
        // and the new ones get seq 1, 2, 3 and so on in map iteration order.
        if (object.getDataEntityType().getProperties().containsKey("propertyentry")) {
            DynamicObjectCollection propertyentry = object.getDynamicObjectCollection("propertyentry");
            propertyentry.clear();
            int dseq = 1;
            for (Long customPropertyValue : customPropertyValues.values()) {
                DynamicObject propertyValue = propertyentry.addNew();
                propertyValue.set("seq", dseq);
                propertyValue.set("propertyvalue", customPropertyValue);
                dseq++;
            }
        }
    }

    /**
     * 保存公共属性
     */
    protected void saveCommonData(DynamicObject object, MemberEntity value) {
        object.set("id", value.getId());
        object.set("masterid", value.getId());
        object.set("number", value.getNumber());
        object.set("name", value.getName());
        // The parent must be non-null here, or this throws a NullPointerException.
        object.set("parent", value.getParent().getId());
        object.set("longnumber", value.getLongnumber());
        object.set("level", value.getLevel());
        object.set("dseq", value.getDseq());
        object.set("isleaf", value.isIsleaf());
        object.set("membersource", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        object.set("aggoprt", "1");
    }

    /**
     * 获取父节点下一个可用的dseq
     */
    protected int getDseq(MemberEntity parent) {
        List<MemberEntity> children = parent.getChildren();
        if (children.size() < 1) {
            return 1;
        }
        int temp = 2;
        for (MemberEntity memberEntity : children) {
            int dseq = memberEntity.getDseq();
            if (dseq >= temp) {
                temp = dseq + 1;
            }
        }
        return temp;
    }

    /**
     * 获取成员的结构
     */
    protected Map<String, MemberEntity> getStructOfMember() {
        Map<String, MemberEntity> map = packageCommonProperties();
        try {
            for (Map.Entry<String, MemberEntity> entry : map.entrySet()) {
                MemberEntity memberEntity = entry.getValue();
                String parentNumber = memberEntity.getParentnumber();
                if (StringUtils.isNotEmpty(parentNumber)) {
                    MemberEntity parent = map.get(parentNumber);
                    if (parent != null) {
                        memberEntity.setParent(parent);
                        parent.getChildren().add(memberEntity);
                    }
                }
            }
        } catch (Exception e) {
            throw new KDBizException(ResManager.loadKDString("系统已经存在的数据存在脏数据，构造树形结构失败", "OrganizationViewEditPlugin_37", "epm-eb-formplugin"));
        }
        return map;
    }

    /**
     * 将业务属性都包装成元数据的属性
     */
    protected Map<String, MemberEntity> packageCommonProperties() {
        DynamicObjectCollection members = getDimMembers();
        // The map is keyed by number, so a duplicated number keeps only the last row read.
        Map<String, MemberEntity> temp = new HashMap<>(16);
        for (DynamicObject member : members) {
            MemberEntity entity = new MemberEntity();
            entity.setId(member.getLong("id"));
            String number = member.getString("number");
            entity.setNumber(number);
            entity.setName(member.getString("name"));
            entity.setLongnumber(member.getString("longnumber"));
            entity.setLevel(member.getInt("level"));
            entity.setIsleaf(member.getBoolean("isleaf"));
            entity.setDseq(member.getInt("dseq"));
            entity.setParentnumber(member.getString("parent.number"));
            entity.setAggoprt(member.getString("aggoprt"));
            temp.put(number, entity);
        }
        return temp;
    }

    protected DynamicObjectCollection getDimMembers() {
        QFilter qfModel = new QFilter("model", "=", getModelId());
        QFilter qfDimension = new QFilter("dimension", "=", getDimensionId());
        // Rows are ordered by level, which puts parents ahead of children, although the linking
        // above does not rely on that order.
        return QueryServiceHelper.query(getDimMemberKey(), getSelectFields(), new QFilter[]{qfModel, qfDimension}, "level");
    }

    protected String getDimMemberKey() {
        return getMemberTreeModel();
    }

    protected String getSelectFields() {
        return "id,name,number,longnumber,parent.number,dseq,isleaf,level,aggoprt";
    }

    /**
     * Saves the tree as the view's members. For an existing view on an OLAP-enabled model with
     * datasets, it returns the members cached before the delete. Otherwise it returns null.
     * Parsing viewId here fails for a new view with an empty id.
     */
    private Map<String, Member> saveViewMember(TreeNode tree) {
        if (tree == null) {
            throw new KDBizException(ResManager.loadKDString("获取已选数据失败", "OrganizationViewEditPlugin_36", "epm-eb-formplugin"));
        }
        String viewId = getPageCache().get("viewId");
        Long _viewId = Long.parseLong(viewId);
        List<TreeNode> treeNodes = new LinkedList<>();
        getAllNode(tree, treeNodes);

        List<DynamicObject> saves = new LinkedList<>();
        //保存互转的数据,段取新建视图的数据保存在互转视图里面
        List<DynamicObject> saveRefICEntities = new LinkedList<>();
        //记录互转视图里面的父节点主键
        List<Long> updateParentIds = new LinkedList<>();
        //如果是公司维度，则需要获取原数据中的属性
        if (SysDimensionEnum.Entity.getNumber().equals(getDimensionNumber()) && !StringUtils.isEmpty(viewId)) {
            DynamicObjectCollection members = getViewExistDimMembers(_viewId, false);
            boolean copy = isCopy();
            if(copy){
                // A copy reads entity properties from the source view when copyViewId is given.
                // Otherwise it reads them from the current view.
                Object copyView = getView().getFormShowParameter().getCustomParam("copyViewId");
                if(copyView !=  null){
                    Long copyViewId = IDUtils.toLong(copyView);
                    members = getViewExistDimMembers(copyViewId, false);
                }
            }
            saves.addAll(packageViewMember(treeNodes, getPropertyMap(members)));
            //如果是复制互转视图需要保存一份
            if (copy) {
                // The interconversion rows are built from the entity rows that were just packaged,
                // and the parent ids to refresh are collected in updateParentIds.
                saveRefICEntities.addAll(packageRefICViewMember(saves, updateParentIds));
            }
        } else {
            saves.addAll(packageViewMember(treeNodes, null));
        }

        //获取原有的数据
        Map<String, Member> oldMembers = null;
        try {
            Object dimensionId = PluginUtils.getCustomParams(this.getView(), "dimensionId");
            Long _dimensionId = (Long) dimensionId;
            String dimNumber = ((DynamicObject) getModel().getValue("dimension")).getString("number");
            Long modelId = getModelId();
            DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
            //如果是修改才需要删除原有的
            if (StringUtils.isNotEmpty(viewId)) {
                //如果支持olap需要获取原有成员
                if (StringUtils.isNotEmpty(viewId) && ShrekOlapServiceHelper.needDMLOlap(model)) {
                    List<Dataset> datasets = DatasetServiceHelper.getDatasets(model, viewId);
                    if (!datasets.isEmpty()) {
                        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
                        oldMembers = modelCache.getMemberMap(_viewId, dimNumber);
                    }
                }
                // 删除原有视图成员
                QFilter qFilter = new QFilter("model", "=", modelId);
                DeleteServiceHelper.delete("eb_viewmember",new QFilter[]{qFilter, new QFilter("view", "=", _viewId) });
            }
            // For a new view, nothing is deleted and the rows are only inserted.
            SaveServiceHelper.save(saves.toArray(new DynamicObject[0]));
            //校验视图成员
            CubeUtils.get().checkView(modelId,_dimensionId,_viewId);
            //保存互转的视图，与当前的视图类似
            if(saveRefICEntities.size() != 0){
                // Interconversion rows are saved only after the main view rows. Then each recorded
                // parent gets its leaf flag recomputed.
                SaveServiceHelper.save(saveRefICEntities.toArray(new DynamicObject[0]));
                updateParentIds.forEach(e -> CommonServiceHelper.updateParentIsLeaf("eb_viewmember",e));
                //同一个视图，只要同步一次就可以
                DynamicObject refICViewMember = saveRefICEntities.get(0);
                //同步互转的视图
                long iCViewId = refICViewMember.getLong("view");
                long iCDimensionId = refICViewMember.getLong("dimension");
                CubeUtils.get().checkView(modelId, iCDimensionId, iCViewId);
                syncOlapDataIcEntity(iCViewId);
            }
            return oldMembers;
        } catch (Exception ex) {
            log.error("save view member error:", ex);
            throw new KDBizException(ex.getMessage());
        }
    }

}
