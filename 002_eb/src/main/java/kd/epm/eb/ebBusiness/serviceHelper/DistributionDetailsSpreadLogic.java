/*
 * Resolves distribution scopes (integer range codes stored on distribution rows as memrangdecombo)
 * into the members of a dimension tree. It also tests the reverse: whether one organisation member
 * falls inside a scope. Distribution rows come from queryDistributeCollectionByTemplate, are
 * grouped by template and range, and are expanded against a cached IDNumberTreeNode tree;
 * getTemplateIdSet instead runs each row through the predicate chooseMethodByRange to find the
 * templates covering one member. Scopes are resolved in three ways: in-memory tree walks returning
 * ids or numbers, database filters built by the buildQuery methods, and a list form that rebuilds
 * a local TreeNode tree to keep dseq order. The only shared state is the static logger and the
 * per-thread cache used by the number variant.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.cache.IDNumberTreeNode;
import kd.epm.eb.common.ebcommon.common.cache.MemberReader;
import kd.epm.eb.common.ebcommon.common.enums.DetailTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimTypesEnum;
import kd.epm.eb.common.ebcommon.common.log.BcmLogFactory;
import kd.epm.eb.common.ebcommon.common.log.WatchLogger;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.ebBusiness.exchangeRate.ExchageRateServiceHelper;

/**
 * 分配明细传递的逻辑处理
 *
 */
public class DistributionDetailsSpreadLogic {
    /**
     * Static, yet the constructor assigns it on every instantiation, so all instances share
     * whichever logger was set last.
     */
    protected static WatchLogger log;

    /**
     * Field list for loading a member in change2ShareMember: its id, its storage type and the id
     * of the member it refers to.
     */
    private static final String[] selectFields1 = new String[]{"id", "storagetype", "member.id"};
    private static final String[] selectFields2 = new String[]{"propertyid", "propertyid.name", "propertyid.number", "propertyid.propertyn"};
    private static final String[] selectFields3 = new String[]{"id", "number", "longnumber", "parentid", "propertyid.propertyn"};
    private static final String[] selectFields4 = new String[]{"id", "number", "longnumber", "parentid"};

    public DistributionDetailsSpreadLogic() {
        this.log = BcmLogFactory.getWatchLogInstance(this.getClass());
    }

    /**
     * Builds the filters for loading descendants of one member, with one condition per flag: the
     * model id, a long-number prefix read from the member itself, an exchange-rate or
     * actual-version exclusion depending on the entity, and a leaf test. A null modelid or iDetail
     * skips that condition, so with every flag off the list can be empty.
     */
    public List<QFilter> buildQueryAllChildFilter(String entity, Object entityid, String modelid, Integer iDetail, boolean needQueryLongNumber, boolean needAddDelExchangeRatePlanFilter, boolean includeSelf) {
        List<QFilter> filterList = new ArrayList<>();

        // 模型
        if (modelid != null) {
            filterList.add(new QFilter("model", "=", IDUtils.toLong(modelid)));
        }
        // 成员长编码
        if (needQueryLongNumber) {
            // The pattern puts '!' before '%', so for a member with long number "A!B" the pattern
            // "A!B!%" matches "A!B!C" and deeper rows, but neither "A!B" itself nor a sibling such
            // as "A!BC".
            Object longNumber = getOrgMemLongNumber(entity, entityid);
            filterList.add(new QFilter("longnumber", "like", longNumber + String.valueOf('!') + "%"));
        }
        // 过滤汇率方案
        if (needAddDelExchangeRatePlanFilter) {
            // Only the entity and version member trees get a row exclusion; for any other entity
            // name the flag adds nothing.
            if ("epm_entitymembertree".equals(entity)) {
                filterList.add(new QFilter("isexchangerate", "=", false));
            } else if ("epm_versionmembertree".equals(entity)) {
                filterList.add(new QFilter("isactual", "!=", "1"));
            }
        }
        // 是否明细
        if (iDetail != null) {
            // iDetail 1 keeps leaves only; any other non-null value, for example 0, keeps non-leaf
            // rows only.
            filterList.add(new QFilter("isleaf", "=", iDetail == 1 ? true : false));
        }
        return filterList;
    }

    /**
     * Returns the member's long number from the cache, or null when no row with that id exists.
     */
    protected Object getOrgMemLongNumber(String entity, Object entityid) {
        DynamicObject orgmen = BusinessDataServiceHelper.loadSingleFromCache(entityid, entity, "longnumber");

        return orgmen != null ? orgmen.get("longnumber") : null;
    }

    /**
     * Loads the member's descendants, narrowed to leaves or non-leaves by iDetail, with only id,
     * number, name and copyfrom; the deprecated set-based resolver uses it for scopes 90 and 110.
     */
    List<DynamicObject> queryAllChild(String entity, Long entityid, String modelid, Integer iDetail) {
        List<QFilter> filters = buildQueryAllChildFilter(entity, entityid, modelid, iDetail, true, true, true);

        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(entity, "id,number,name, copyfrom", filters.toArray(new QFilter[0])).values());
    }

    // 查询所有的下级
    List<DynamicObject> queryAllChild(String entity, Long entityid, String modelid) {
        List<QFilter> filters = buildQueryAllChildFilter(entity, entityid, modelid, null, true, true, true);

        // The extra fields parent, level and isleaf, and the dseq order, are what
        // getMemberListByLevelAndDseq needs to rebuild the subtree in display order.
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(entity, "id,number,name,isleaf,copyfrom,parent,level,dseq", filters.toArray(new QFilter[0]), "dseq").values());
    }

    /**
     * Loads the member by id, restricted to the given model; the result anchors every tree scope
     * in chooseMethodColByRange.
     */
    DynamicObject querySelf(String entity, Long entityid, String modelid) {
        QFilter filter = new QFilter("model", "=", IDUtils.toLong(modelid));
        QFilter filter1 = new QFilter("id", "=", entityid);

        return BusinessDataServiceHelper.loadSingleFromCache(entity, "id,number,name,isleaf,copyfrom,parent,level,dseq",
                new QFilter[] {filter, filter1});
    }

    /**
     * parent names the column holding the parent id, such as "parentid" or "parent"; rows whose
     * parent column is one of entityIds are kept. When parent is null no parent condition is
     * added, so only the exchange-rate exclusion, if requested, remains.
     */
    public List<QFilter> buildQueryDirectChild(String entity, Collection<?> entityIds, String parent, boolean needAddDelExchangeRatePlanFilter) {
        List<QFilter> filterList = new ArrayList<>();

        if (parent != null) {
            filterList.add(new QFilter(parent, "in", IDUtils.toLongs(entityIds.toArray())));
        }

        // 过滤汇率方案
        if (needAddDelExchangeRatePlanFilter) {
            if ("epm_entitymembertree".equals(entity)) {
                filterList.add(new QFilter("isexchangerate", "=", false));
            } else if ("epm_versionmembertree".equals(entity)) {
                filterList.add(new QFilter("isactual", "!=", "1"));
            }
        }
        return filterList;
    }

    /**
     * Direct children of one member, with the exchange-rate exclusion always on, ordered by dseq.
     */
    private List<DynamicObject> queryDirectChild(String entity, Long entityid, String parent) {
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(entity, "id, number, name, isleaf, copyfrom",
                buildQueryDirectChild(entity, Collections.singletonList(entityid), parent, true).toArray(new QFilter[0]), "dseq").values());
    }

    /**
     * Resolves siblings in two steps. A first query reads the parent value of each given member;
     * the filters then keep rows of the model whose parent is among those values. The given
     * members share their own parent, so they are part of the result, and callers drop them where
     * a scope excludes self. The model filter goes through
     * ExchageRateServiceHelper.delExchangeRatePlanFilter for this entity before it is added.
     */
    protected List<QFilter> buildQueryAllBrothersFilters(String entity, Collection<?> entityIds, String modelid, String parent) {
        QFilter filter = new QFilter("id", "in", IDUtils.toLongs(entityIds.toArray()));
        Set<Object> parentIds = new HashSet<>();

        for (DynamicObject dyn : QueryServiceHelper.query(entity, parent, filter.toArray())) {
            parentIds.add(dyn.get(parent));
        }

        List<QFilter> filterList = new ArrayList<>();

        filter = new QFilter("model", "=", IDUtils.toLong(modelid));
        ExchageRateServiceHelper.delExchangeRatePlanFilter(filter, entity);
        filterList.add(filter);

        filterList.add(new QFilter(parent, "in", IDUtils.toLongs(parentIds)));

        // 排除实体维度的根成员
        filterList.add(new QFilter("number", "!=", DimTypesEnum.ENTITY.getNumber()));
        return filterList;
    }

    /**
     * Siblings of one member, the member itself included, ordered by dseq.
     */
    private List<DynamicObject> queryAllBrothers(String entity, Long entityId, String modelid, String parent) {
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(entity, "id, number, name, isleaf, copyfrom",
                buildQueryAllBrothersFilters(entity, Collections.singletonList(entityId), modelid, parent).toArray(new QFilter[0]), "dseq").values());
    }

    /**
     * Loads distribution rows of the model from eb_distributionentity with their template, entity
     * and range code. A null tempalteIds loads the rows of every template in the model.
     */
    public DynamicObject[] queryDistributeCollectionByTemplate(Collection<Long> tempalteIds, Object modelid) {
        String selectFields = "id, template, entity, memrangdecombo, definedproperty, definedpropertyvalue";

        QFilter filter1 = new QFilter("model", "=", Convert.toLong(modelid));

        if (tempalteIds != null) {
            filter1.and(new QFilter("template", "in", tempalteIds));
        }
        return (BusinessDataServiceHelper.loadFromCache("eb_distributionentity",
                selectFields, filter1.toArray()).values()).toArray(new DynamicObject[0]);
    }

    /**
     * Same query with no template restriction, so every distribution row of the model is returned.
     */
    @Deprecated
    public DynamicObject[] queryDistributeCollectionByModelId(Object modelId) {
        return queryDistributeCollectionByTemplate(null, modelId);
    }

    /**
     * 根据分配模板id集合得到模板对应的实体成员集合
     */
    Map<Long, Set<Long>> getDistributionDetailsByTemplate(Collection<Long> tempalteIds, Object modelid,boolean isCheckPerm) {
        // Maps each template id to the union of entity member ids its rows cover once their ranges
        // are expanded; isCheckPerm is not read here.
        Map<Long, Set<Long>> resultOrgMap = new HashMap<>();
        // Intermediate grouping: template id, then range code, then the entity ids configured with
        // that range.
        Map<Long, Map<Integer, Set<Long>>> rangOrgMap = new HashMap<>();

        for (DynamicObject dd : queryDistributeCollectionByTemplate(tempalteIds, modelid)) {
            Long templateId = dd.getLong("template.id");
            int range = dd.getInt("memrangdecombo");
            Long entity;

            // Skips rows with no entity (id 0). Each entity is grouped by template and range, and
            // chooseMethodByRange below expands those ranges into entity sets.
            if ((entity = dd.getLong("entity_id")) != 0) {
                Map<Integer, Set<Long>> orgRangSet = rangOrgMap.computeIfAbsent(templateId, k -> new HashMap<>());
                orgRangSet.computeIfAbsent(range, k -> new HashSet<>()).add(entity);
            }
        }

        // Each template's range map is expanded against the entity member tree with TEMPLATEDIS,
        // so self-including scopes drop the root entity member. Example: template 5 with range 20
        // on entity 100 and range 10 on entity 200 yields the children of 100 plus 200 itself.
        for (Map.Entry<Long, Map<Integer, Set<Long>>> en : rangOrgMap.entrySet()) {
            Set<Long> entitySet = resultOrgMap.computeIfAbsent(en.getKey(), k -> new HashSet<>());

            entitySet.addAll(chooseMethodByRange("epm_entitymembertree", modelid, en.getValue(), DetailTypeEnum.TEMPLATEDIS));
        }
        return resultOrgMap;
    }

    /**
     * Returns the id of the member in the same dimension that has the same number and whose
     * storagetype isn't "3".
     */
    Long getBaseMemberId(Long mid, String membermodel) {
        DynamicObject member = BusinessDataServiceHelper.loadSingleFromCache(mid, membermodel, "member,dimension.id,number");

        // The first load selects member, dimension.id and number; the filter reads "number" from
        // it.
        QFilter filter = new QFilter("dimension", "=", member.get("dimension.id"))
                .and(new QFilter("number", "=", member.getString("number")))
                .and(new QFilter("storagetype", "!=", "3"));
        member = BusinessDataServiceHelper.loadSingleFromCache(membermodel, "id", filter.toArray());
        return member.getLong("id");
    }

    /**
     * 根据属性id查询成员
     */
    List<DynamicObject> queryMemberIdsByProperty(String entity, String colname, Set<Long> mids) {
        // colname is the property column matched against mids; only id, number and name are
        // loaded.
        QFilter filter = new QFilter(colname, "in", mids);

        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(entity, "id,number,name", filter.toArray()).values());
    }

    /**
     * 根据成员id获取同成员的共享id
     */
    Set<Object> change2ShareMember(Object mid) {
        // The given id is always in the result, and at most one more id is added.
        Set<Object> mids = new HashSet<>();
        mids.add(mid);

        DynamicObjectType dtType = EntityMetadataCache.getSubDataEntityType("epm_entitymembertree",
                Arrays.asList(selectFields1));
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(mid, dtType);

        // For a member whose storagetype isn't "3", the row sharing its member.id with storagetype
        // "3" is looked up and its id added. A member already of type "3", or one with no such
        // partner, yields just itself.
        if (!"3".equals(obj.getString("storagetype"))) {
            QFilter filter1 = new QFilter("member.id", "=", obj.getLong("member.id"));
            QFilter filter2 = new QFilter("storagetype", "=", "3");
            DynamicObject basemember = BusinessDataServiceHelper.loadSingleFromCache("epm_entitymembertree", "id", new QFilter[] {filter1, filter2});

            if (basemember != null) {
                mids.add(basemember.getLong("id"));
            }
        }
        return mids;
    }

    /**
     * 将指定的成员转换为对应的基础去重
     */
    Set<Long> change2BaseMember(Set<Long> mids) {
        // Delegates to MemberReader on the entity member tree.
        return MemberReader.change2BaseMember("epm_entitymembertree", mids);
    }

    /**
     * @param scheme  分配范围
     * @param member1 待判断的组织成员
     * @param orgTemp 分配范围中配置的组织成员
     */
    public boolean chooseMethodByRange(int scheme, DynamicObject member1, DynamicObject orgTemp, String parent) {
        // Predicate form of the scopes: tells whether member1 lies in scope scheme anchored at
        // orgTemp. parent names the parent-id field; the forms used here are "parentid" and
        // "parent.id" (from getTemplateIdSet). Both objects must carry the fields the chosen scope
        // reads: id, the parent field, longnumber, isleaf, number and isexchangerate. Unless
        // parent is "parentid", an anchor flagged isexchangerate matches nothing.
        if (!"parentid".equals(parent) && orgTemp.getBoolean("isexchangerate")) {
            return false;
        }

        switch (scheme) {
            case 10:
                // Scope 10 is identity; outside the "parentid" form, an anchor that is the root
                // entity member matches nothing.
                return ("parentid".equals(parent) || !DimTypesEnum.ENTITY.getNumber().equals(orgTemp.getString("number")))
                        && member1.getLong("id") == orgTemp.getLong("id");
            case 20:
                // 20 means member1 is a direct child of the anchor; 30 also admits the anchor
                // itself.
                return orgTemp.getLong("id") == member1.getLong(parent);
            case 30:
                return orgTemp.getLong("id") == member1.getLong(parent) || orgTemp.getLong("id") == member1.getLong("id");
            case 40:
                // Descendant tests check that member1's long number starts with the target's. Both
                // are compared with a trailing '!' boundary, so "A!B" does not match "A!BC".
                return (member1.getString("longnumber") + "!").indexOf(orgTemp.getString("longnumber") + "!") == 0 && orgTemp.getLong("id") != member1.getLong("id");
            case 50:
                // 50 is the descendant test of 40 without excluding the anchor itself.
                return (member1.getString("longnumber") + "!").indexOf(orgTemp.getString("longnumber") + "!") == 0;
            case 60:
                // 60 and 70 compare parent ids, that is siblings, with 60 excluding the anchor and
                // 70 keeping it. Example: anchor id 7 with parent 5 and member1 id 8 with parent 5
                // gives true for both; member1 id 7 is true only for 70.
                return orgTemp.getLong(parent) == member1.getLong(parent) && orgTemp.getLong("id") != member1.getLong("id");
            case 70:
                return orgTemp.getLong(parent) == member1.getLong(parent);
            case 90:
                // 90 keeps strict descendants flagged isleaf; 110 keeps the anchor and its
                // descendants that are not flagged isleaf.
                return (member1.getString("longnumber") + "!").indexOf(orgTemp.getString("longnumber") + "!") == 0 && orgTemp.getLong("id") != member1.getLong("id") && member1.getBoolean("isleaf");
            case 110:
                return (member1.getString("longnumber") + "!").indexOf(orgTemp.getString("longnumber") + "!") == 0 && !member1.getBoolean("isleaf");
        }
        // Any other code, including 80, matches nothing.
        return false;
    }

    /**
     * 根据分配口径，选择对应维度下的范围
     * <p>
     * 现在9种提取成员的方法 获取list 是因为后期需要成员的级次以及成员的dseq排序
     *
     * @param scheme 分配口径
     * @param entityid,entity所指定的id
     */
    public List<DynamicObject> chooseMethodColByRange(String entity, int scheme, Long entityid, String modelid, String parent, DetailTypeEnum type) {
        // Returns a scope's members as loaded objects rather than ids, so order and levels are
        // preserved. Scopes 40, 50, 90 and 110 load self plus all descendants and rebuild the
        // tree; 20 and 30 use direct children in dseq order; 60 and 70 use siblings. The root
        // entity check applies only when type is TEMPLATEDIS.
        List<DynamicObject> result = new ArrayList<>();
        List<DynamicObject> temp = new ArrayList<>();
        DynamicObject self = querySelf(entity, entityid, modelid);

        switch (scheme) {
            case 10:
                // Under TEMPLATEDIS, the root entity member gives an empty list for scope 10.
                if (!isOrgRootMember(entityid, type)) {
                    result.add(self);
                }
                break;
            case 20:
                result.addAll(queryDirectChild(entity, entityid, parent));
                break;
            // 自己+直接下级
            case 30:
                if (!isOrgRootMember(entityid, type)) {
                    result.add(self);
                }
                result.addAll(queryDirectChild(entity, entityid, parent));
                break;
            case 40:
                temp.add(self);
                temp.addAll(queryAllChild(entity, entityid, modelid));
                // The anchor's parent id becomes rootId for getTree, so the tree root is the row
                // whose parent equals it. Among temp that is only self, since the other rows are
                // its descendants.
                String parentId = (self != null && self.getDynamicObject("parent") != null) ? self.getDynamicObject("parent").getString("id") : "";
                // 根据级次和dseq 构造树后遍历
                getMemberListByLevelAndDseq(result, temp, parentId, 40);
                break;
            case 50:
                temp.add(self);
                temp.addAll(queryAllChild(entity, entityid, modelid));// 此时的temp已经是dseq排序了
                // Scope 50 falls back to "0" rather than "" when self has no parent; in either
                // case a row without a parent is also accepted as root.
                getMemberListByLevelAndDseq(result, temp, self != null && self.getDynamicObject("parent") != null ? self.getDynamicObject("parent").getString("id") : "0", 50);
                break;
            case 60:
                // The sibling query returns self too, so removeSelf drops the first row with this
                // id.
                result.addAll(queryAllBrothers(entity, entityid, modelid, parent));
                // 去除自己
                removeSelf(result, entityid);
                break;
            case 70:
                result.addAll(queryAllBrothers(entity, entityid, modelid, parent));
                break;
            case 90:
                temp.add(self);
                temp.addAll(queryAllChild(entity, entityid, modelid));
                String parentId1 = (self != null && self.getDynamicObject("parent") != null) ? self.getDynamicObject("parent").getString("id") : "";
                getMemberListByLevelAndDseq(result, temp, parentId1, 90);
                break;
            case 110:
                temp.add(self);
                temp.addAll(queryAllChild(entity, entityid, modelid));
                String parentId2 = (self != null && self.getDynamicObject("parent") != null) ? self.getDynamicObject("parent").getString("id") : "";
                getMemberListByLevelAndDseq(result, temp, parentId2, 110);
                break;
            // Scope 80 has no case body, so it returns an empty list, as do codes that are not
            // listed.
            case 80:
        }
        return result;
    }

    /**
     * 从选中指定维度下一到多个成员范围
     *
     * @param entityName       指定的维度
     * @param modelid          模型ID
     * @param lookupSourceMap  传入的查询数据
     */
    public Set<Long> chooseMethodByRange(String entityName, Object modelid, Map<Integer, Set<Long>> lookupSourceMap, DetailTypeEnum type) {
        // Expands many anchors at once: the model's dimension tree is fetched once, each (range,
        // id) pair is resolved against it, and the results are merged into a set so overlaps count
        // once.
        Map<Long, IDNumberTreeNode> entityTree = TreeStructureServiceHelper.getAllNode(entityName, modelid);
        Set<Long> resultList = new HashSet<>();

        for (Map.Entry<Integer, Set<Long>> en : lookupSourceMap.entrySet()) {
            for (Long entityId : en.getValue()) {
                resultList.addAll(chooseMethodByRange(entityTree, en.getKey(), entityId, type));
            }
        }
        return resultList;
    }

    /**
     * Resolves one scope against an in-memory tree of IDNumberTreeNode keyed by member id. An id
     * missing from the tree contributes no relatives; only scopes that add self (10, 30, 50, 110)
     * and scope 70 still yield the id. Unknown codes, including 80, give an empty set.
     */
    public Set<Long> chooseMethodByRange(Map<Long, IDNumberTreeNode> entityTree, int scheme, Long entityId, DetailTypeEnum type) {
        Set<Long> resultList = new HashSet<>();
        IDNumberTreeNode treeNodeBuf;
        boolean addSelf = false;

        // 9种提取成员的方法
        switch (scheme) {
            case 10:
                addSelf = true;
                break;
            case 20:
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getChildren()));
                }
                break;
            case 30:
                addSelf = true;
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getChildren()));
                }
                break;
            case 40:
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getAllChildren()));
                }
                break;
            case 50:
                addSelf = true;
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getAllChildren()));
                }
                break;
            case 60:
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getBrother()));
                }
                break;
            case 70:
                // Scope 70 adds the id directly, bypassing the root check applied below to the
                // other self-including scopes.
                resultList.add(entityId);
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getBrother()));
                }
                break;
            case 90:
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    // 90 and 110 pass 2 and 1 to getAllChildren to select a subset of descendants;
                    // 110 also adds self.
                    resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getAllChildren(2)));
                }
                break;
            case 110:
                addSelf = true;
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getIds(treeNodeBuf.getAllChildren(1)));
                }
                break;
        }
        // 自己树根的时候-不需要自己
        if (addSelf && !TreeStructureServiceHelper.isRootEntityNodeId(entityId, type)) {
            // Example: scope 50 on a non-root id 100 with descendants 101 and 102 gives {100, 101,
            // 102}; if 100 is the root for this type, the result is only {101, 102}.
            resultList.add(entityId);
        }
        return resultList;
    }

    /**
     * 从选中指定维度下的某一成员的范围
     *
     * @param entity   指定的维度
     * @param scheme   分配口径、范围
     * @param entityid 指定的成员
     */
    @Deprecated
    public Set<Long> chooseMethodByRange(String entity, int scheme, Long entityid, String modelid, String parent, DetailTypeEnum type) {
        // Query-based version of the id resolver: each scope runs database filters instead of
        // walking a cached tree. Here 90 means descendants flagged as leaf and 110 means self plus
        // descendants not flagged as leaf, and the root check goes through isOrgRootMember.
        Set<Long> templateSet = new HashSet<>();

        // 9种提取成员的方法
        switch (scheme) {
            case 10:
                // 根节点时，排除自己
                if (!isOrgRootMember(entityid, type)) {
                    templateSet.add(entityid);
                }
                break;
            case 20:
                for (DynamicObject mem : queryDirectChild(entity, entityid, parent)) {
                    templateSet.add(mem.getLong("id"));
                }
                break;
            // 自己+直接下级
            case 30:
                // 根节点时，排除自己
                if (!isOrgRootMember(entityid, type)) {
                    templateSet.add(entityid);
                }
                for (DynamicObject mem : queryDirectChild(entity, entityid, parent)) {
                    templateSet.add(mem.getLong("id"));
                }
                break;
            case 40:
                for (DynamicObject mem : queryAllChild(entity, entityid, modelid)) {
                    templateSet.add(mem.getLong("id"));
                }
                break;
            case 50:
                // 根节点时，排除自己
                if (!isOrgRootMember(entityid, type)) {
                    templateSet.add(entityid);
                }
                for (DynamicObject mem : queryAllChild(entity, entityid, modelid)) {
                    templateSet.add(mem.getLong("id"));
                }
                break;
            case 60:
                for (DynamicObject mem : queryAllBrothers(entity, entityid, modelid, parent)) {
                    templateSet.add(mem.getLong("id"));
                }
                // The sibling query includes the anchor, so it is removed by id afterwards.
                templateSet.remove(entityid);
                break;
            case 70:
                for (DynamicObject mem : queryAllBrothers(entity, entityid, modelid, parent)) {
                    templateSet.add(mem.getLong("id"));
                }
                break;
            case 90:
                for (DynamicObject mem : queryAllChild(entity, entityid, modelid, 1)) {
                    templateSet.add(mem.getLong("id"));
                }
                break;
            case 110:
                // 根节点时，排除自己
                if (!isOrgRootMember(entityid, type)) {
                    templateSet.add(entityid);
                }
                for (DynamicObject mem : queryAllChild(entity, entityid, modelid, 0)) {
                    templateSet.add(mem.getLong("id"));
                }
                break;
        }
        return templateSet;
    }

    /**
     * 从选中指定维度下的某一成员的范围,返回number
     */
    public Set<String> chooseMethodByRange4Number(String entity, int scheme, Long entityId, String number, String modelid, String parent, DetailTypeEnum type) {
        // Results are cached per thread under this key. number and parent are not part of the key,
        // so a later call in the same thread with the same entity, scheme, id, model and type gets
        // the first call's set back, whatever number it passes.
        String key = entity+"|"+scheme+"|"+entityId+"|"+modelid+"|"+type;
        Set<String> resultList = (Set<String>) ThreadCache.get(key);
        if( resultList == null){
            resultList = new HashSet<>();
            // The empty set is stored before it is filled and is then filled in place, so the
            // cached object becomes the finished result. Callers receive that cached instance, and
            // changes they make to it show up in later calls.
            ThreadCache.put(key, resultList);
        }else{
            return resultList;
        }
        // Same tree lookups as the id resolver, but collecting member numbers through getNumbers.
        // Self is represented by the number the caller supplies, not one read from the tree.
        Map<Long, IDNumberTreeNode> entityTree = TreeStructureServiceHelper.getAllNode(entity, modelid);
        IDNumberTreeNode treeNodeBuf;
        boolean addSelf = false;
        // 9种提取成员的方法
        switch (scheme) {
            case 10:
                addSelf = true;
                break;
            case 20:
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getChildren()));
                }
                break;
            // In this number variant, scopes 30 and 50 add the member's own number and its direct
            // children or all descendants, as in the id variant.
            case 30:
                addSelf = true;
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getChildren()));
                }
                break;
            case 40:
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getAllChildren()));
                }
                break;
            case 50:
                addSelf = true;
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getAllChildren()));
                }
                break;
            case 60:
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getBrother()));
                }
                break;
            case 70:
                // Scope 70 adds the member's own number and its siblings, with no root check.
                resultList.add(number);
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getBrother()));
                }
                break;
            case 90:
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getAllChildren(2)));
                }
                break;
            case 110:
                addSelf = true;
                if ((treeNodeBuf = entityTree.get(entityId)) != null) {
                    resultList.addAll(TreeStructureServiceHelper.getNumbers(treeNodeBuf.getAllChildren(1)));
                }
                break;
        }
        // 自己树根的时候-不需要自己
        if (addSelf && !TreeStructureServiceHelper.isRootEntityNodeId(entityId, type)) {
            resultList.add(number);
        }
        return resultList;
    }

    /**
     * Reverse direction: returns the templates whose distribution rows cover orgId. Every row of
     * the model is loaded, the configured entities are fetched in one query, and each row's range
     * is tested with the predicate, using orgId as the candidate and the row's entity as the
     * anchor. Rows whose entity or template id is 0 are skipped.
     */
    Set<Long> getTemplateIdSet(Object modelid, Long orgId, boolean isCheckPerm) {
        Set<Long> templateIds = new HashSet<>();

        DynamicObject[] distColl = queryDistributeCollectionByTemplate(null, modelid);
        Set<Long> entityIds = new HashSet<>();

        for (DynamicObject dd : distColl) {
            Long valueId;

            if ((valueId = dd.getLong("entity.id")) != 0) {
                entityIds.add(valueId);
            }
        }

        Map<Long, DynamicObject> entitys = new HashMap<>();
        // The candidate is loaded with all its fields; the predicate reads its id, parent.id,
        // longnumber and isleaf.
        DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(orgId, "epm_entitymembertree");

        if (!entityIds.isEmpty()) {
            for (DynamicObject entity : BusinessDataServiceHelper.loadFromCache("epm_entitymembertree",
                    "id,number,longnumber,parent,isleaf,isexchangerate", new QFilter("id", "in", entityIds).toArray()).values()) {
                entitys.put(entity.getLong("id"), entity);
            }
        }

        for (DynamicObject dd : distColl) {
            int range = dd.getInt("memrangdecombo");
            Long valueId;

            // "parent.id" selects the predicate form that rejects exchange-rate anchors, and for
            // scope 10 also the root entity anchor.
            if ((valueId = dd.getLong("entity.id")) != 0
                    && chooseMethodByRange(range, org, entitys.get(valueId), "parent.id")
                    && dd.getLong("template.id") != 0) {
                templateIds.add(dd.getLong("template.id"));
            }
        }
        return templateIds;
    }

    /**
     * Only template distribution (TEMPLATEDIS) treats the root specially, by checking for an
     * entity member tree row with this id and the root entity number. For any other type it
     * returns false without a query, so the root stays in.
     */
    private boolean isOrgRootMember(Long entityid, DetailTypeEnum type) {
        // 模板分配时，判断是否为组织维度的根成员
        if (DetailTypeEnum.TEMPLATEDIS == type) {
            QFilter filter = new QFilter("id", "=", entityid);
            QFilter filter2 = new QFilter("number", "=", DimTypesEnum.ENTITY.getNumber());

            return QueryServiceHelper.exists("epm_entitymembertree", new QFilter[] {filter, filter2});
        }
        return false;
    }

    /**
     * Removes the first row whose id equals id. Leaving the loop right after the removal keeps the
     * for-each iterator from advancing over the changed list, which would throw
     * ConcurrentModificationException.
     */
    private void removeSelf(List<DynamicObject> result, Long id) {
        for (DynamicObject dot : result) {
            if (id.equals(dot.getLong("id"))) {
                result.remove(dot);
                break;
            }
        }
    }

    /**
     * Rebuilds the subtree from dots and appends its members to result in pre-order, which puts
     * each parent before its children and keeps siblings in list order, that is dseq. scope picks
     * the walk: 40 takes all but the root, 50 takes all, 90 takes nodes without children and 110
     * takes nodes with children; any other value adds nothing.
     */
    private void getMemberListByLevelAndDseq(List<DynamicObject> result, List<DynamicObject> dots, String rootId,
                                             int scope) {
        // Placeholder with no data, returned by getTree when no row qualifies as root.
        TreeNode root = new TreeNode("root", null);

        root = getTree(dots, root, rootId);

        if (40 == scope) {
            scan(root, result);
            // The first pre-order entry is the tree root, which is the anchor that scope 40
            // excludes.
            result.remove(0);
        } else if (50 == scope) {
            scan(root, result);
        } else if (90 == scope) {
            scanOnlyLeaf(root, result, true);
        } else if (110 == scope) {
            scanOnlyLeaf(root, result, false);
        }
    }

    private void scan(TreeNode node, List<DynamicObject> result) {
        result.add(node.getData());

        for (TreeNode child : node.getChildren()) {
            scan(child, result);
        }
    }

    /**
     * Leafness here comes from the rebuilt tree, not the isleaf field: a node counts as a leaf
     * when none of the loaded rows name it as parent. For scope 90, an anchor with no loaded
     * descendants is therefore returned itself.
     */
    private void scanOnlyLeaf(TreeNode node, List<DynamicObject> result, boolean onlyLeaf) {
        if (onlyLeaf) {
            if (node.getChildren().isEmpty()) {
                result.add(node.getData());
            }
        } else {
            if (!node.getChildren().isEmpty()) {
                result.add(node.getData());
            }
        }
        for (TreeNode child : node.getChildren()) {
            scanOnlyLeaf(child, result, onlyLeaf);
        }
    }

    /**
     * Minimal tree node holding a member row, its id string, a parent link and its children in
     * insertion order.
     */
    static class TreeNode {
        private String id;
        private TreeNode parent;
        private List<TreeNode> children;
        private DynamicObject data;

        public TreeNode(String id, DynamicObject dot) {
            children = new ArrayList<>();
            this.id = id;
            this.data = dot;
        }

        public String getId() {
            return id;
        }

        public TreeNode getParent() {
            return parent;
        }

        public void setParent(TreeNode parent) {
            this.parent = parent;
        }

        public List<TreeNode> getChildren() {
            return children;
        }

        /**
         * Also sets the back link from the child to this node.
         */
        public void addChild(TreeNode child) {
            children.add(child);
            child.setParent(this);
        }

        public DynamicObject getData() {
            return data;
        }
    }

    /**
     * Starts getDimensionTreeRoot in root-search mode and returns the root it found, or the passed
     * node when no row matches.
     */
    public TreeNode getTree(List<DynamicObject> rootNodeList, TreeNode root, String parentId) {
        return getDimensionTreeRoot(false, rootNodeList, root, parentId);
    }

    /**
     * Works in two modes. With ishaveroot false it scans for root rows (no parent, or parent id
     * equal to parentId); each match becomes a new root and is filled, and the last match is
     * returned. With ishaveroot true it appends, in list order, every row whose parent id equals
     * the current node's id and recurses into it. Each level rescans the whole list, so the cost
     * grows with rows times nodes.
     */
    private TreeNode getDimensionTreeRoot(boolean ishaveroot, List<DynamicObject> rootNodeList, TreeNode parent, String parentId) {
        Iterator<DynamicObject> iter = rootNodeList.iterator();

        while (iter.hasNext()) {
            DynamicObject map = iter.next();
            if (!ishaveroot) {
                if (map.getDynamicObject("parent") == null ||
                        map.getDynamicObject("parent").getString("id").equals(parentId)) {
                    // 说明找到根节点
                    parent = new TreeNode(map.getString("id"), map);
                    parent.setParent(null);

                    getDimensionTreeRoot(true, rootNodeList, parent, parentId);
                }
            } else {
                if (map != null && map.getDynamicObject("parent") != null
                        && (map.getDynamicObject("parent")).getString("id").equals(parent.getId())) {
                    TreeNode child = new TreeNode(map.getString("id"), map);
                    child.setParent(parent);
                    parent.addChild(child);
                    getDimensionTreeRoot(true, rootNodeList, child, parentId);
                }
            }
        }
        return parent;
    }
}
