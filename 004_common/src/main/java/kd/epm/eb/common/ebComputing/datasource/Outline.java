/*
 * Answers outline queries for one planning model, whose number is the OLAP connection's initial
 * catalog. It turns member references, written as dimension.member or dimension@member, into
 * OutlineNode objects and navigates or tests the member tree. Node lookups go through
 * GlobalCacheServiceHelper under keys of the form model.dimension.member. When building a node,
 * the code either loads the member through TreeStructureServiceHelper or converts a given row or
 * cached tree node, and every node built here gets its DimensionInfo from a per-instance map. Tree
 * searches walk the nodes' own parent and child links, while the relationship and property checks
 * query the member entity directly, taking the scope's first filter value as the current member.
 */
package kd.epm.eb.common.ebComputing.datasource;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapConnectionStringBuilder;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.GlobalCacheServiceHelper;
import kd.epm.eb.common.ebComputing.ComputingContext;
import kd.epm.eb.common.ebComputing.ScopeInfo;
import kd.epm.eb.common.ebComputing.ScriptAnalyzeException;
import kd.epm.eb.common.ebComputing.util.TreeStructureServiceHelper;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.cache.IDNumberTreeNode;
import kd.epm.eb.common.ebcommon.common.enums.AggOprtEnum;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.DataEntityUtils;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;

public class Outline implements IOutline {
    /**
     * Parsed from the OLAP connection string; its initial catalog serves everywhere as the model
     * number, both in cache keys and in model.number query filters.
     */
    private final OlapConnectionStringBuilder conBuilder;
    /**
     * Per-instance map of DimensionInfo by dimension number, filled lazily by getDimensionInfo, so
     * every node of one dimension built by this outline points to the same DimensionInfo object.
     */
    private Map<String, DimensionInfo> dimensionInfos;

    /**
     * Set and read only through the computing-context accessors at the end of the class.
     */
    private ComputingContext ctx;

    /**
     * Only the connection string is kept; nodes and dimension infos are created later, on demand.
     */
    public Outline(OlapConnection olapConnection, IDataSource datasource) {
        this.conBuilder = new OlapConnectionStringBuilder(olapConnection.getConnectionString());
        this.dimensionInfos = new HashMap<>();
    }

    public Outline(OlapConnection olapConnection) {
        this(olapConnection, new DataSource());
    }

    @Override
    public OutlineNode getAggNode(String dimensionNumber, String memberNumber) {
        // The loader looks the member up by number in the dimension's entity within the model; for
        // example model M1, dimension Entity and member E001 give the key M1.Entity.E001.
        String cacheKey = this.genCacheKey(dimensionNumber, memberNumber);
        return GlobalCacheServiceHelper.getOrLoadNode(cacheKey, () -> this.createOutlineNodeByNumber(memberNumber,
                DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber),
                this.conBuilder.getInitialCatalog())
        );
    }

    /**
     * The top node of a dimension is the member whose number equals the dimension number, so its
     * cache key repeats the dimension, as in M1.Entity.Entity.
     */
    public OutlineNode getAggRootNode(String dimensionNumber) {
        // 若是版本,则根据模型的应用类型选定版本维度实体(epm_versionmembertree)
        String entityNumByNumber = DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber);
        // The entity chosen for the Version dimension depends on the model's report type. It is
        // cached under a key that includes the model, so each model decides its own entity.
        if ("Version".equals(dimensionNumber)) {
            entityNumByNumber = GlobalCacheServiceHelper.getOrLoadNode(this.conBuilder.getInitialCatalog() + ".Version-entity",
                    () -> {
                        String init = this.conBuilder.getInitialCatalog();
                        String entityNumByNumbernew = DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber);
                        // With no model number, the default Version entity from DimEntityNumEnum
                        // is kept without querying epm_model.
                        if (null != init && init.length() > 0) {
                            DynamicObject doj = QueryServiceHelper.queryOne("epm_model", "reporttype", new QFilter("number", "=", init).toArray());
                            // A model missing from epm_model, or one whose report type
                            // isEBOrBGMDOrBGBDOrBGM rejects, also keeps the default entity.
                            if (doj != null && ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGM(doj.getString("reporttype"))) {
                                entityNumByNumbernew = "epm_versionmembertree";
                            }
                        }
                        return entityNumByNumbernew;
                    }
            );
        }

        // Copied into an effectively final local because entityNumByNumber is reassigned above,
        // and a lambda may only capture effectively final variables.
        String finalEntieyNumByNumber = entityNumByNumber;
        String cacheKey = this.genCacheKey(dimensionNumber, dimensionNumber);
        return GlobalCacheServiceHelper.getOrLoadNode(cacheKey, () -> this.createOutlineNodeByNumber(dimensionNumber,
                finalEntieyNumByNumber,
                this.conBuilder.getInitialCatalog())
        );
    }

    @Override
    public OutlineNode tryGetNode(String nodeNumber) {
        List<String> nameArray;
        if(nodeNumber.contains("@")){
            nameArray=Lists.newArrayList(nodeNumber.split("@"));
        }else{
            nameArray=Lists.newArrayList(nodeNumber.split("\\."));
        }
        // One part is a bare dimension and yields its root node; String.split drops trailing empty
        // strings, so Entity. also lands here and is passed on whole, dot included.
        if (nameArray.size() <= 1) {
            return this.getAggRootNode(nodeNumber);
        } else if(nameArray.size() >= 3){
            throw new ScriptAnalyzeException(ResManager.loadResFormat("维度或维度成员的格式不正确：%1", "Outline_0",
                    "epm-eb-common", nodeNumber));
        }else{
            return this.getAggNode(nameArray.get(0), nameArray.get(1));
        }
    }

    /**
     * 根据树形结构的DynamicObject 对象获取节点对象。同时会在dimensionInfos的集合里维护一份关于该节点对应的维度信息
     */
    @Override
    public OutlineNode getOrCreateOutlineNode(DynamicObject obj) {
        // Uses the same model.dimension.member key shape as getAggNode, but goes through
        // getOrLoadAboutDim with the model number and converts the given row instead of querying.
        String cacheKey = this.genCacheKey(obj.getString("dimension.number"), obj.getString("number"));
        return GlobalCacheServiceHelper.getOrLoadAboutDim(conBuilder.getInitialCatalog(),
                cacheKey, () -> trans2OutlineNode(obj)
        );
    }

    /**
     * Same as the row overload, taking the dimension and member number from an already cached tree
     * node.
     */
    public OutlineNode getOrCreateOutlineNode(IDNumberTreeNode obj) {
        String cacheKey = this.genCacheKey(obj.getDimNumber(), obj.getNumber());
        return GlobalCacheServiceHelper.getOrLoadAboutDim(conBuilder.getInitialCatalog(),
                cacheKey, () -> trans2OutlineNode(obj)
        );
    }

    public String genCacheKey(String dimKey, String membKey) {
        return this.conBuilder.getInitialCatalog() + '.' + dimKey + '.' + membKey;
    }

    /**
     * 按维度编码获取并缓存维度结构信息
     */
    public DimensionInfo getDimensionInfo(String dimensionNumber) {
        // Created once per dimension and reused; the entity number comes straight from
        // DimEntityNumEnum, and this outline is passed to the new DimensionInfo.
        DimensionInfo dimensionInfo = this.dimensionInfos.get(dimensionNumber);
        if (dimensionInfo == null) {
            String entityNumber = DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber);
            dimensionInfo = new DimensionInfo(dimensionNumber, entityNumber, this);
            this.dimensionInfos.put(dimensionNumber, dimensionInfo);
        }
        return dimensionInfo;
    }


    private OutlineNode createOutlineNodeByNumber(String memberNumber, String entityNumber, String modelNumber) {
        // Reads exactly the columns from getSelectFields, which trans2OutlineNode then reads back;
        // the member is matched by number within the given entity and model.
        DynamicObject obj = TreeStructureServiceHelper.getSelfByNumber(entityNumber, memberNumber, modelNumber, getSelectFields());
        return trans2OutlineNode(obj);
    }

    /**
     * An empty aggoprt becomes an empty string; otherwise the stored sign is translated to the
     * AggOprtEnum name. The share flag is not read from the row but derived from the storage type.
     * The row must carry every column in getSelectFields, including dimension.number, which picks
     * the DimensionInfo.
     */
    public OutlineNode trans2OutlineNode(DynamicObject obj) {
        String aggOprt = StringUtils.isEmpty(obj.getString("aggoprt")) ? "" : AggOprtEnum.getAggOprtEnumBySign(obj.getString("aggoprt")).getName();
        StorageTypeEnum storageType = StorageTypeEnum.stringToStorageType(obj.getString("storagetype"));
        return new OutlineNode(
                obj.getLong("id"),
                obj.getString("number"),
                aggOprt,
                obj.getInt("dseq"),
                obj.getInt("level"),
                this.getDimensionInfo(obj.getString("dimension.number")),
                storageType,
                obj.getBoolean("isleaf"),
                StorageTypeEnum.isShare(storageType),
                obj.getLong("model.id")
        );

    }
    /**
     * Unlike the row overload, the aggregation text and share flag are taken as the cached node
     * stores them rather than derived here.
     */
    public OutlineNode trans2OutlineNode(IDNumberTreeNode cache) {
        return new OutlineNode(
                cache.getId(),
                cache.getNumber(),
                cache.getAggOprt(),
                cache.getdSeq(),
                cache.getLevel(),
                this.getDimensionInfo(cache.getDimNumber()),
                cache.getStorageType(),
                cache.isLeaf(),
                cache.isShare(),
                cache.getModelId()
        );

    }

    /**
     * Column list shared by the node loaders and searchAttribute; a new field read in
     * trans2OutlineNode must be added here too, or the loaded rows will lack it.
     */
    public static String getSelectFields() {
        return "id,number,aggoprt,dseq,level,dimension.number,storagetype,isleaf,model.id";
    }

    @Override
    public OutlineNode searchParent(String dimension, String name) {
        // Parent links come from the node itself, not from a query, so the result depends on how
        // the cached node was linked.
        OutlineNode node = this.getAggNode(dimension, name);
        return node.getParent();
    }

    @Override
    public TreeMap<Integer, OutlineNode> searchChildren(String dimension, String name) {
        OutlineNode node = this.getAggNode(dimension, name);
        // A missing member is reported with a localized message naming both the dimension and the
        // member.
        if (node == null) {
            throw new NullPointerException(ResManager.loadResFormat("获取的成员节点对象为空，维度为: %1，成员节点为: %2",
                    "Outline_1", "epm-eb-common",dimension,name));
        }
        return node.getChildren();
    }

    @Override
    public List<OutlineNode> searchAncestors(String dimension, String name) {
        List<OutlineNode> ancestors = new ArrayList<>();
        OutlineNode node = this.getAggNode(dimension, name);
        // Collects from the nearest parent up to the root, excluding the member itself; for
        // example E001 under E00 under Entity gives [E00, Entity].
        while (node.getParent() != null) {
            ancestors.add(node.getParent());
            node = node.getParent();
        }
        return ancestors;
    }

    /**
     * 获取成员下的所有后代节点
     */
    @Override
    public List<OutlineNode> searchDescendants(String dimension, String name) {
        List<OutlineNode> descendants = new ArrayList<>();
        // Resolved through tryGetNode rather than getAggNode, so the dot and @ parsing rules apply
        // to the joined dimension and name.
        OutlineNode node = tryGetNode(dimension + '.' + name);
        // Children are expanded in full once, before the walk, so the recursion below sees the
        // complete subtree through getDirectChildren.
        if(!node.hasExtend()){
            node.extendAllChildren();
        }
        this.addChildren2List(node, descendants);
        return descendants;
    }

    /**
     * Adds all direct children of a node before descending into each one, so root R with children
     * A and B and grandchild A1 under A gives [A, B, A1], and a further B1 under B gives [A, B,
     * A1, B1].
     */
    private void addChildren2List(OutlineNode node, List<OutlineNode> descendants) {
        List<OutlineNode> directChildren = node.getDirectChildren();
        if(!directChildren.isEmpty()){
            descendants.addAll(directChildren);
            for(OutlineNode directChild:directChildren){
                this.addChildren2List(directChild,descendants);
            }
        }
    }

    /**
     * 获取成员下的所有后代节点及成员自身
     */
    @Override
    public List<OutlineNode> searchIdesc(String dimension, String name) {
        List<OutlineNode> descendants = this.searchDescendants(dimension,name);
        // The member itself is appended last, after all descendants, and is resolved a second time
        // through tryGetNode.
        descendants.add(tryGetNode(dimension + '.' + name));
        return descendants;
    }

    @Override
    public List<OutlineNode> searchRemove(Object scope, Object removeScope) {
        // When scope is a List it is used as is, so removeAll changes the caller's list in place
        // and the returned list is that same object.
        List<OutlineNode> scopeList = analyticFunction(scope);
        List<OutlineNode> removeScopeList = analyticFunction(removeScope);
        // Matching relies on OutlineNode equality, and every occurrence of a matching node is
        // removed.
        scopeList.removeAll(removeScopeList);
        return scopeList;
    }

    /**
     * A List is cast without copying or checking element types; a String becomes one node; a
     * ScopeInfo contributes only its first filter, one node per value written as filter.value; any
     * other type, including null, yields an empty list.
     */
    private List<OutlineNode> analyticFunction(Object scope){
        List<OutlineNode> scopeList=new ArrayList<>();
        if(scope instanceof List){
            scopeList=(List<OutlineNode>)scope;
        }else if(scope instanceof String){
            scopeList.add(tryGetNode((String) scope));
        }else if(scope instanceof ScopeInfo){
            // The ScopeInfo must carry at least one filter, since next() is called without a
            // hasNext() check.
            DimensionFilterItem filter = ((ScopeInfo)scope).getFilters().iterator().next();
            List<String> values = filter.getValues();
            for(String value:values){
                scopeList.add(tryGetNode(filter.getName()+'.'+value));
            }
        }
        return scopeList;
    }

    @Override
    public List<OutlineNode> searchAttribute(String dimension, String attributeCode, String attributeMemCodeame) {
        List<OutlineNode> descendants = new ArrayList<>();
        String entityname= DimEntityNumEnum.getEntieyNumByNumber(dimension);
        // Only the whole string is trimmed: a, b splits into a and a code with a leading space, so
        // spaces after commas stay part of the code.
        String[] attributeMemCodeames = attributeMemCodeame.trim().split(",");
        QFBuilder attributeCodeFilter = getQFilterByattributeCode(attributeCode, attributeMemCodeames);
        //增加维度标识，避免其他维度相同的dcode也会被过滤出来，增加脏数据及数量
        if ("epm_userdefinedmembertree".equals(entityname)) {
            attributeCodeFilter.and("dimension.number", QCP.equals, dimension);
        }
        // Rows are selected by the attribute filter alone, not limited to a subtree, and are
        // converted directly without going through the node cache.
        DynamicObjectCollection codes = QueryServiceHelper.query(entityname,
                getSelectFields(),
                attributeCodeFilter.toArray()
        );
        codes.forEach(p->{
            OutlineNode node = this.trans2OutlineNode(p);
            if(node!=null){
                descendants.add(node);
            }
        });
        return descendants;
    }

    /**
     * Attribute slots 2 to 10; slot 1 starts the filter and these are or-ed onto it, so a member
     * matches when any of its ten slots holds the attribute with one of the listed values.
     */
    private static final String[] D_PROPS = { "dpropertyid2", "dpropertyid3", "dpropertyid4", "dpropertyid5", "dpropertyid6",
            "dpropertyid7", "dpropertyid8", "dpropertyid9", "dpropertyid10" };
    // 获取其企业维度自定义属性过滤条件
    private QFBuilder getQFilterByattributeCode(String attributeCode, String[] attributeMemCodeames) {
        String[] dpropertys = D_PROPS;
        QFBuilder qfBuilder = new QFBuilder();
        // Each slot condition pairs the property number with the member values; for example slot
        // dpropertyid3 with code Region and values [North] matches dpropertyid3.propertyid.number
        // = Region and dpropertyid3.number in (North).
        qfBuilder.add(new QFilter("dpropertyid1.propertyid.number", QCP.equals, attributeCode).and("dpropertyid1.number", QCP.in, attributeMemCodeames));
        Stream.of(dpropertys).forEach(p->{
            qfBuilder.or(new QFilter(p + ".propertyid.number", QCP.equals, attributeCode).and(p + ".number", QCP.in, attributeMemCodeames));
        });
        // The model condition keeps matches inside the current model; how it groups with the or-ed
        // slot conditions is up to QFBuilder.
        qfBuilder.and(new QFilter("model.number", QCP.equals, this.conBuilder.getInitialCatalog()));
        dpropertys = null;
        return qfBuilder;
    }

    @Override
    public List<OutlineNode> searchGeneration(String dimension, int generation) {
        // The root comes from the bare dimension number, so the requested generation is compared
        // with the level of the dimension's top node.
        OutlineNode root = tryGetNode(dimension);
        List<OutlineNode> parents = new ArrayList();
        parents.add(root);
        // If the requested generation is the root's own level, the result is just the root. A
        // generation below the root's level has no members, so the result is empty.
        if(generation==root.getLevel()){
            return parents;
        }
        if(generation<root.getLevel()){
            return new ArrayList<>();
        }
        return this.collectMatchLevelNode(parents,generation,root.getLevel());
    }

    /**
     * Each call steps one level down, replacing the node list with all children of the current
     * list, until nextLevel equals generation. Example: root at level 1 and generation 3 collect
     * level-2 children on the first call and grandchildren on the second. Callers must pass
     * generation greater than level, or the recursion never ends; a level without children just
     * carries an empty list down.
     */
    public List<OutlineNode> collectMatchLevelNode(List<OutlineNode> parents, int generation,int level) {
        int nextLevel=level+1;
        List<OutlineNode> nextParents=new ArrayList<>();
        for(OutlineNode parent:parents){
            // The children come in the TreeMap's key order, which sets the order of the result.
            Collection<OutlineNode> children = parent.getChildren().values();
            if(!children.isEmpty()){
                nextParents.addAll(children);
            }
        }
        if(nextLevel==generation){
            return nextParents;
        }
        return this.collectMatchLevelNode(nextParents,generation,nextLevel);
    }

    @Override
    public List<OutlineNode> searchSiblings(String dimension, int sibling) {
        OutlineNode root = this.tryGetNode(dimension);
        List<OutlineNode> nodesOfOneSibling=new ArrayList<>();
        this.collectMatchSiblingsNode(root,sibling,nodesOfOneSibling);
        return nodesOfOneSibling;
    }

    /**
     * Depth-first search for nodes whose getSibling value equals the target. A matching node is
     * added and its subtree is not searched; a node whose value is below the target cuts off its
     * whole subtree; only a larger value descends into the children.
     */
    private void collectMatchSiblingsNode(OutlineNode node,int sibling,List<OutlineNode> nodesOfOneSibling) {
        if(node.getSibling()!=sibling) {
            if(node.getSibling()<sibling){
                return;
            }
            node.getChildren().values().forEach(selectNode->{
                this.collectMatchSiblingsNode(selectNode,sibling,nodesOfOneSibling);
            });
        }else{
            nodesOfOneSibling.add(node);
        }
        return;
    }

    @Override
    public String getModelNum() {
        // The initial catalog doubles as the model number used in every query filter here.
        return this.conBuilder.getInitialCatalog();
    }

    @Override
    public Boolean isMember(Object object, ScopeInfo scopeInfo) {

        // A String is a member reference; it counts only if the scope's filter on the same
        // dimension has that member as its first value. Example: Entity.E001 against a scope
        // filter Entity=[E001, E002] is true, while Entity.E002 is false.
        if(object instanceof String){
            Pair<String,String> dimensionMemberPair = parseDimensionMember((String)object);
            if(dimensionMemberPair==null){
                // References that do not parse into exactly two parts, such as a bare dimension,
                // are never members.
                return Boolean.FALSE;
            }
            for(DimensionFilterItem filter:scopeInfo.getFilters()){
                if(filter.getName().equals(dimensionMemberPair.p1)){
                    return dimensionMemberPair.p2.equals(filter.getValues().get(0));
                }
            }
            return Boolean.FALSE;
        }else if(object instanceof ScopeInfo){
            Collection<DimensionFilterItem> filters = ((ScopeInfo)object).getFilters();
            // Only a single-filter ScopeInfo is compared; it holds when its values contain the
            // first value of the scope's filter with the same name, and any other filter count
            // gives false.
            if(filters.size()==1){
                for(DimensionFilterItem filter:filters){
                    for(DimensionFilterItem dimensionFilterItem:scopeInfo.getFilters()){
                        if(dimensionFilterItem.getName().equals(filter.getName())){
                            return filter.getValues().contains(dimensionFilterItem.getValues().get(0));
                        }
                    }
                }
                return Boolean.FALSE;
            }
            return Boolean.FALSE;
        }else if(object instanceof List){
            // Numbers are grouped by dimension; the first dimension in map iteration order that
            // the scope filters on decides the result. The list must not be empty, since its first
            // element picks this branch.
            if(((List<?>) object).get(0) instanceof OutlineNode){
                Map<String,List<String>> map=new HashMap<>();
                for(Object node:(List<?>) object){
                    String dimensionNumber = ((OutlineNode)node).getDimension();
                    List<String> members= map.computeIfAbsent(dimensionNumber, k -> new ArrayList<>());
                    members.add(((OutlineNode)node).getNumber());
                }
                for(Map.Entry<String,List<String>> entry : map.entrySet()){
                    for(DimensionFilterItem dimensionFilterItem:scopeInfo.getFilters()){
                        if(dimensionFilterItem.getName().equals(entry.getKey())){
                            return entry.getValue().contains(dimensionFilterItem.getValues().get(0));
                        }
                    }
                }
                return Boolean.FALSE;
            }
            return Boolean.FALSE;
        }else{
            // A null object also reaches this branch and fails when its class is read.
            throw new RuntimeException(ResManager.loadResFormat("无法识别的类型：%1","Outline_3",
                    "epm-eb-common",object.getClass()));
        }
    }

    @Override
    public String searchProperties(String dimension, String level, String properity, ScopeInfo scopeInfo) {
        String number = null;
        // The scope's first value for the dimension is taken as the current member; without a
        // filter on that dimension there is nothing to look up.
        for(DimensionFilterItem dimensionFilterItem:scopeInfo.getFilters()){
            if(dimensionFilterItem.getName().equals(dimension)){
                number=dimensionFilterItem.getValues().get(0);
                break;
            }
        }
        if(number==null){
            return null;
        }
        String entityname=DimEntityNumEnum.getEntieyNumByNumber(dimension);
        // PE switches to the member's parent before reading the property, keeping the member's own
        // number if its row is missing; CE reads the member itself; any other level is rejected.
        if ("PE".equals(level)) {
            QFBuilder qfBuilder1 =new QFBuilder();
            qfBuilder1.add("model.number", QCP.equals,conBuilder.getInitialCatalog());
            qfBuilder1.add("number", QCP.equals,number);
            //增加维度标识，避免其他维度相同的dcode也会被过滤出来，增加脏数据及数量
            if ("epm_userdefinedmembertree".equals(entityname)) {
                qfBuilder1.and("dimension.number", QCP.equals,dimension);
            }
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityname,
                    "parent.number",
                    qfBuilder1.toArray());
            if(dynamicObject!=null){
                number = dynamicObject.getString("parent.number");
            }
        }else if(!"CE".equals(level)){
            throw new IllegalArgumentException(ResManager.loadResFormat("参数有误：%1","Outline_4",
                    "epm-eb-common",level));
        }

        QFBuilder qfBuilder =new QFBuilder();
        qfBuilder.add("model.number", QCP.equals,
                conBuilder.getInitialCatalog());
        qfBuilder.add("number", QCP.equals,number);
        //增加维度标识，避免其他维度相同的dcode也会被过滤出来，增加脏数据及数量
        if ("epm_userdefinedmembertree".equals(entityname)) {
            qfBuilder.and("dimension.number", QCP.equals, dimension);
        }
        // 先判断该维度是否有该属性，没有就不用去查了，用户自定义属性需要单独拿出来处理。

        Boolean isExistInherentAttribute = DataEntityUtils.checkExistInherentAttribute(entityname,properity);
        // Inherent fields are loaded by name: a text field returns its value, a reference field
        // its referenced object's number, and any other value type or a missing row returns null.
        if (isExistInherentAttribute) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityname,
                    properity, qfBuilder.toArray());
            if(dynamicObject!=null){
                Object properityObj = dynamicObject.get(properity);
                if(properityObj instanceof String){
                    return (String)properityObj;
                }else if(properityObj instanceof DynamicObject){
                    return ((DynamicObject)properityObj).getString("number");
                }
            }
            return null;
        } else {
            return queryUserDefineProperty(entityname,properity,qfBuilder);

        }
    }

    /**
     * Reads all ten attribute slots of the matched member and returns the value number of the
     * lowest-numbered slot whose property number equals properity. For example, if slot 4 holds
     * property Region with value North, asking for Region returns North; no row or no such slot
     * gives null.
     */
    private String queryUserDefineProperty(String entityname,String properity, QFBuilder qfBuilder) {
        DynamicObject dimensionMember = QueryServiceHelper.queryOne(entityname,
                "dpropertyid1.propertyid.number,dpropertyid1.number," +
                        "dpropertyid2.propertyid.number,dpropertyid2.number," +
                        "dpropertyid3.propertyid.number,dpropertyid3.number," +
                        "dpropertyid4.propertyid.number,dpropertyid4.number," +
                        "dpropertyid5.propertyid.number,dpropertyid5.number," +
                        "dpropertyid6.propertyid.number,dpropertyid6.number," +
                        "dpropertyid7.propertyid.number,dpropertyid7.number," +
                        "dpropertyid8.propertyid.number,dpropertyid8.number," +
                        "dpropertyid9.propertyid.number,dpropertyid9.number," +
                        "dpropertyid10.propertyid.number,dpropertyid10.number",
                qfBuilder.toArray());
        if(dimensionMember==null){
            return null;
        }
        for (int i = 1; i <= 10; i++) {
            if(properity.equals(dimensionMember.getString("dpropertyid" + i + ".propertyid.number"))){
                return dimensionMember.getString("dpropertyid" + i + ".number");
            }
        }
        return null;
    }

    @Override
    public Boolean isParent(String member, ScopeInfo scopeInfo) {
        return isParent(member,scopeInfo,Boolean.FALSE);
    }

    @Override
    public Boolean isIparent(String member, ScopeInfo scopeInfo) {
        return isParent(member,scopeInfo,Boolean.TRUE);
    }

    /**
     * Asks whether the scope's current member of the same dimension is the parent of the
     * referenced member; with equalSelf the two being equal also counts. Example: member
     * Entity.E001, whose parent is E00, with scope Entity=E00 gives true.
     */
    private Boolean isParent(String member, ScopeInfo scopeInfo, Boolean equalSelf) {
        Pair<String,String> dimensionMemberPair = parseDimensionMember(member);
        if(dimensionMemberPair==null){
            return Boolean.FALSE;
        }
        Pair<String,String> filterPair=this.getScopeInfoFilter(scopeInfo,dimensionMemberPair.p1);
        if(filterPair==null){
            return Boolean.FALSE;
        }
        if(equalSelf && Objects.equals(filterPair.p2, dimensionMemberPair.p2)){
            return Boolean.TRUE;
        }
        String parentNumber=queryMemberParentNumber(dimensionMemberPair.p1,dimensionMemberPair.p2);
        return Objects.equals(filterPair.p2,parentNumber);

    }

    /**
     * One database load per call; null when no row matches, so callers walking a chain issue one
     * query per level and stop on null.
     */
    private String queryMemberParentNumber(String dimension , String number){
        String entityname=DimEntityNumEnum.getEntieyNumByNumber(dimension);

        QFBuilder qfBuilder =new QFBuilder();
        qfBuilder.add("model.number", QCP.equals,
                conBuilder.getInitialCatalog());
        qfBuilder.add("number", QCP.equals,number);

        if ("epm_userdefinedmembertree".equals(entityname)) {
            qfBuilder.and("dimension.number", QCP.equals, dimension);
        }
        String parentNumber = null;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityname,"parent.number", qfBuilder.toArray());
        if(dynamicObject!=null) {
            parentNumber = dynamicObject.getString("parent.number");
        }
        return parentNumber;
    }

    @Override
    public Boolean isAncest(String member, ScopeInfo scopeInfo) {
        return this.isAncest(member,scopeInfo,Boolean.FALSE);
    }

    @Override
    public Boolean isIancest(String member, ScopeInfo scopeInfo) {
        return this.isAncest(member,scopeInfo,Boolean.TRUE);
    }

    /**
     * Walks up from the referenced member, one parent query per level, until a parent equals the
     * scope member or a lookup returns null. Example: E001 under E00 under Total, with scope
     * Total, first finds E00 (no match), then Total (match) and returns true.
     */
    private Boolean isAncest(String member, ScopeInfo scopeInfo, Boolean equalSelf) {
        Pair<String,String> dimensionMemberPair = parseDimensionMember(member);
        if(dimensionMemberPair==null){
            return Boolean.FALSE;
        }
        Pair<String,String> filterPair=this.getScopeInfoFilter(scopeInfo,dimensionMemberPair.p1);
        if(filterPair==null){
            return Boolean.FALSE;
        }
        if(equalSelf && Objects.equals(filterPair.p2, dimensionMemberPair.p2)){
            return Boolean.TRUE;
        }

        String parentNumber=queryMemberParentNumber(dimensionMemberPair.p1,dimensionMemberPair.p2);

        while(!Objects.equals(filterPair.p2, parentNumber)){
            if(parentNumber == null){
                return Boolean.FALSE;
            }
            parentNumber=queryMemberParentNumber(dimensionMemberPair.p1,parentNumber);
        }
        return Boolean.TRUE;
    }

    /**
     * Tries @ first and falls back to dots only when @ does not give exactly two parts; any other
     * count yields null. Example: Entity.E001 gives (Entity, E001), while Entity.E.001 gives null.
     */
    private Pair<String,String> parseDimensionMember(String s){
        String[] arr = s.split("@");
        if(arr.length!=2){
            arr=s.split("\\.");
        }
        if(arr.length==2){
            return Pair.onePair(arr[0],arr[1]);
        }
        return null;
    }

    /**
     * Only the first filter with the given name counts, and only its first value; later values are
     * ignored.
     */
    private Pair<String,String> getScopeInfoFilter(ScopeInfo scopeInfo,String filterName){
        for(DimensionFilterItem filter:scopeInfo.getFilters()){
            if(filter.getName().equals(filterName)){
                return Pair.onePair(filter.getName(),filter.getValues().get(0));
            }
        }
        return null;
    }

    @Override
    public Boolean isChild(String member, ScopeInfo scopeInfo) {
        return this.isChild(member,scopeInfo,Boolean.FALSE);
    }

    @Override
    public Boolean isIchild(String member, ScopeInfo scopeInfo) {
        return this.isChild(member,scopeInfo,Boolean.TRUE);
    }

    /**
     * Runs the opposite way from isParent: the scope member's parent is looked up and compared
     * with the referenced member, so true means the scope member is a child of the reference.
     * Example: member Entity.E00 with scope Entity=E001, whose parent is E00, gives true.
     */
    private Boolean isChild(String member, ScopeInfo scopeInfo, Boolean equalSelf) {
        Pair<String,String> dimensionMemberPair = parseDimensionMember(member);
        if(dimensionMemberPair==null){
            return Boolean.FALSE;
        }
        Pair<String,String> filterPair=this.getScopeInfoFilter(scopeInfo,dimensionMemberPair.p1);
        if(filterPair==null){
            return Boolean.FALSE;
        }
        if(equalSelf && Objects.equals(filterPair.p2, dimensionMemberPair.p2)){
            return Boolean.TRUE;
        }
        String parentNumber=queryMemberParentNumber(filterPair.p1,filterPair.p2);
        return Objects.equals(dimensionMemberPair.p2, parentNumber);
    }

    @Override
    public Boolean isDescendants(String member, ScopeInfo scopeInfo) {
        return this.isDescendants(member,scopeInfo,Boolean.FALSE);
    }

    @Override
    public Boolean isIdescendant(String member, ScopeInfo scopeInfo) {
        return this.isDescendants(member,scopeInfo,Boolean.TRUE);
    }

    /**
     * Runs the opposite way from isAncest: it starts at the scope member and climbs its parent
     * chain until it reaches the referenced member, so true means the scope member lies below the
     * reference.
     */
    private Boolean isDescendants(String member, ScopeInfo scopeInfo, Boolean equalSelf) {
        Pair<String,String> dimensionMemberPair = parseDimensionMember(member);
        if(dimensionMemberPair==null){
            return Boolean.FALSE;
        }
        Pair<String,String> filterPair=this.getScopeInfoFilter(scopeInfo,dimensionMemberPair.p1);
        if(filterPair==null){
            return Boolean.FALSE;
        }
        if(equalSelf && Objects.equals(filterPair.p2, dimensionMemberPair.p2)){
            return Boolean.TRUE;
        }
        String parentNumber=queryMemberParentNumber(filterPair.p1,filterPair.p2);
        while(!Objects.equals(dimensionMemberPair.p2, parentNumber)){
            if(parentNumber == null){
                return Boolean.FALSE;
            }
            parentNumber=queryMemberParentNumber(filterPair.p1,parentNumber);
        }
        return Boolean.TRUE;
    }

    @Override
    public Boolean isSibling(String member, ScopeInfo scopeInfo) {
        return this.isSibling(member,scopeInfo,Boolean.FALSE);
    }

    @Override
    public Boolean isIsibling(String member, ScopeInfo scopeInfo) {
        return this.isSibling(member,scopeInfo,Boolean.TRUE);
    }

    /**
     * Without equalSelf, the scope member itself is excluded; otherwise the two parents are
     * compared, and two lookups that both find no row compare equal because both parents are null.
     */
    private Boolean isSibling(String member, ScopeInfo scopeInfo, Boolean equalSelf) {
        Pair<String,String> dimensionMemberPair = parseDimensionMember(member);
        if(dimensionMemberPair==null){
            return Boolean.FALSE;
        }
        Pair<String,String> filterPair=this.getScopeInfoFilter(scopeInfo,dimensionMemberPair.p1);
        if(filterPair==null){
            return Boolean.FALSE;
        }
        if(!equalSelf && Objects.equals(dimensionMemberPair.p2, filterPair.p2)){
            return Boolean.FALSE;
        }
        String parentNumber=queryMemberParentNumber(dimensionMemberPair.p1,dimensionMemberPair.p2);
        String parentNumber2=queryMemberParentNumber(filterPair.p1,filterPair.p2);
        return Objects.equals(parentNumber, parentNumber2);
    }

    /**
     * Reads the property the same way as searchProperties, for the scope's current member with no
     * PE or CE step, and compares it with value; for a user-defined property, an absent property
     * and a null value compare equal.
     */
    @Override
    public Boolean isProperties(String dimension, String properity, String value, ScopeInfo scopeInfo) {
        String number = null;
        for(DimensionFilterItem dimensionFilterItem:scopeInfo.getFilters()){
            if(dimensionFilterItem.getName().equals(dimension)){
                number=dimensionFilterItem.getValues().get(0);
                break;
            }
        }
        if(number==null){
            return Boolean.FALSE;
        }
        String entityname=DimEntityNumEnum.getEntieyNumByNumber(dimension);
        QFBuilder qfBuilder =new QFBuilder();
        qfBuilder.add("model.number", QCP.equals,conBuilder.getInitialCatalog());
        qfBuilder.add("number", QCP.equals,number);
        //增加维度标识，避免其他维度相同的dcode也会被过滤出来，增加脏数据及数量
        if ("epm_userdefinedmembertree".equals(entityname)) {
            qfBuilder.and("dimension.number", QCP.equals, dimension);
        }
        // 先判断该维度是否有该固有属性，没有则按用户自定义属性查询

        Boolean isExistInherentAttribute = DataEntityUtils.checkExistInherentAttribute(entityname,properity);
        if(isExistInherentAttribute){
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityname,
                    properity, qfBuilder.toArray());
            if(dynamicObject!=null){
                Object properityObj = dynamicObject.get(properity);
                if(properityObj instanceof String){
                    // A text field compares its value and a reference field its referenced number;
                    // any other value type or a missing row gives false.
                    return Objects.equals(properityObj, value);
                }else if(properityObj instanceof DynamicObject){
                    return Objects.equals(((DynamicObject)properityObj).getString("number"), value);
                }
            }
            return Boolean.FALSE;
        } else {
            String propertyValue = queryUserDefineProperty(entityname,properity,qfBuilder);
            return Objects.equals(propertyValue, value);
        }
    }

    @Override
    public ComputingContext getComputingContext() {
        return this.ctx;
    }

    @Override
    public void setComputingContext(ComputingContext ctx) {
        this.ctx=ctx;
    }
}
