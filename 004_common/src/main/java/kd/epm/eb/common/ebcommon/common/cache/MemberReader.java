/*
 * Builds per-model trees of dimension members from the platform's business data, caches them, and
 * answers lookups by id, number, long number or predicate. getAllNode reads the rows for one
 * entity and model, makes one IDNumberTreeNode per row and links each node to its parent.
 * GlobalCacheServiceHelper then holds the resulting id-to-node map under the model number and
 * entity number. Most single-member lookups that miss clear that entry, reload it once and then
 * fall back to IDNumberTreeNode.NotFoundTreeNode. The account variant keeps, in the thread cache,
 * a pruned clone of the tree holding only the members whose business change records cover a
 * period's end date.
 */
package kd.epm.eb.common.ebcommon.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.cache.GlobalCacheServiceHelper;
import kd.epm.eb.common.ebcommon.common.Pair;
import kd.epm.eb.common.ebcommon.common.cache.prop.DimPropList;
import kd.epm.eb.common.ebcommon.common.enums.AggOprtEnum;
import kd.epm.eb.common.ebcommon.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;
import kd.epm.eb.common.ebcommon.common.enums.StorageTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.PeriodUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;

/**
 * 缓存保存的维度成员的节点
 */
public class MemberReader {

    /**
     * 取树
     *
     * @param entityNumber
     * @param modelNum
     * @return
     */
    public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entityNumber, String modelNum) {
        // The loader passed to GlobalCacheServiceHelper builds the whole id-to-node map for this
        // model and entity in one pass through getAllNode.
        return GlobalCacheServiceHelper.getOrLoadAboutDim(modelNum, entityNumber, () -> {
            return getAllNode(entityNumber, modelNum);
        });
    }

    /**
     * 根据维度编码获取维度成员，如果是用户定义明细维度
     * 则只返回该维度的成员
     *
     * @param dimNum   维度编码
     * @param modelNum
     * @return
     */
    public static Collection<IDNumberTreeNode> getAllNodeByDimNum(String dimNum, String modelNum) {
        String entityNumber = getEntityNumberByDim(modelNum, dimNum);
        // This entity's map can hold members of other dimensions, so its values are filtered by
        // dimension number. For every other entity, the map's values are returned without
        // filtering.
        if ("epm_userdefinedmembertree".equals(entityNumber)) {
            List<IDNumberTreeNode> nodes = new ArrayList<>();
            getAllNodeFromCache(entityNumber, modelNum).values().forEach(n -> {
                if (dimNum.equals(n.getDimNumber())) {
                    nodes.add(n);
                }
            });
            return nodes;
        } else {
            // Returns the values view of the cached map rather than a new list.
            return getAllNodeFromCache(entityNumber, modelNum).values();
        }
    }

    /**
     * 取缓存的有效的科目维度树
     *
     * @param modelNum
     * @param fy
     * @param period
     * @return
     */
    public static Map<Long, IDNumberTreeNode> getAccountAllNodeFromCache(String modelNum, String fy, String period) {
        // The thread-cache key joins the three strings with no separator. For example, model "MA",
        // year "FY1" and period "P2" give "MAFY1P2", so the pruned tree is built once per thread
        // for each such key.
        String key = modelNum + fy + period;
        return (Map<Long, IDNumberTreeNode>) ThreadCache.get(key, () -> {
            //step 1
            Map<Long, IDNumberTreeNode> nodes = getAllNodeFromCache(DimEntityNumEnum.ACCOUNT.getEntityNum(), modelNum);
            //step 2
            HashMap<Long, IDNumberTreeNode> effectiveNodes = new HashMap<>(16);
            //step 3
            DynamicObject[] bizchangerdsArray = BusinessDataServiceHelper.load("epm_accountmembertree", "id, bizchangerds.changetype, bizchangerds.bizeffdate, bizchangerds.bizexpdate", new QFilter[]{new QFilter("model.number", "=", modelNum)});
            // Only accounts with at least one change record are put in this map. Accounts missing
            // from it pass every effectiveness check below.
            Map<Long, DynamicObjectCollection> bizchangerdsMap = new HashMap<>(16);
            for (DynamicObject dyn : bizchangerdsArray) {
                if (dyn.getDynamicObjectCollection("bizchangerds").size() > 0) {
                    bizchangerdsMap.put(dyn.getLong("id"), dyn.getDynamicObjectCollection("bizchangerds"));
                }
            }
            // Element 1 of the array from calcStartAndEndDate is taken as the last day of the
            // period, which isEffective compares against.
            Date expPeriodDate = PeriodUtils.calcStartAndEndDate(findModelIdByNum(modelNum), fy, period)[1];
            //step 4
            for (Map.Entry<Long, IDNumberTreeNode> entry : nodes.entrySet()) {
                DynamicObjectCollection bizchangerds = bizchangerdsMap.get(entry.getKey());
                // The map is flat, so every member is checked here, not only the roots. A member
                // with change records is skipped when none of them covers the period end.
                if (null != bizchangerds && !isEffective(expPeriodDate, bizchangerds)) {
                    continue;
                }
                // Pruning works on a clone of the cached node. setEffectiveChildrenNode then gives
                // that clone a new child list.
                IDNumberTreeNode treeNodeClone = entry.getValue().clone();
                setEffectiveChildrenNode(treeNodeClone, expPeriodDate, bizchangerdsMap);
                // Children are cloned again during recursion. A child reachable under this entry
                // is therefore a different object from the map entry stored under that child's own
                // id.
                effectiveNodes.put(entry.getKey(), treeNodeClone);
            }
            return effectiveNodes;
        });
    }

    /**
     * Builds a new child list from clones of the effective children and recurses into each clone.
     * When a child fails the check, its whole subtree is dropped along with it. A node with no
     * children is left unchanged.
     */
    private static void setEffectiveChildrenNode(final IDNumberTreeNode treeNode, Date expPeriodDate, Map<Long, DynamicObjectCollection> bizchangerdsMap) {
        if (treeNode.getChildren().size() == 0) {
            return;
        }
        List<IDNumberTreeNode> trueChildren = new ArrayList<>(10);
        for (IDNumberTreeNode node : treeNode.getChildren()) {
            DynamicObjectCollection bizchangerds = bizchangerdsMap.get(node.getId());
            if (null != bizchangerds && !isEffective(expPeriodDate, bizchangerds)) {
                continue;
            }
            IDNumberTreeNode nodeclone = node.clone();
            trueChildren.add(nodeclone);
            setEffectiveChildrenNode(nodeclone, expPeriodDate, bizchangerdsMap);
        }
        treeNode.setChildren(trueChildren);
    }

    /**
     * 校验科目是否有效
     *
     * @param expPeriodDate 期间最后一天
     * @param bizchangerds  bizchangerds对象
     */
    public static boolean isEffective(Date expPeriodDate, DynamicObjectCollection bizchangerds) {
        // A record counts when it starts on or before the period end and has no expiry, or expires
        // on or after the period end, so both bounds are inclusive. For example, with the period
        // ending on day 10, a record running from day 5 to day 10 passes, one ending on day 9
        // fails and one starting on day 11 fails. An empty collection returns false.
        for (DynamicObject dyn : bizchangerds) {
            // 按每一份业务变更记录检验期间最后一天是否在生效期内，有一份在生效期内则返回有效。
            Date effdate = dyn.getDate("bizeffdate");
            Date expdate = dyn.getDate("bizexpdate");
            if (!effdate.after(expPeriodDate) && (expdate == null || !expdate.before(expPeriodDate))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 取树
     *
     * @param entityNumber
     * @param modelId
     * @return
     */
    public static Map<Long, IDNumberTreeNode> getAllNodeFromCache(String entityNumber, Object modelId) {
        // For eb_definedpropertyvalue the model id is not resolved at all, and getAllNode applies
        // no model filter to that entity.
        String modelNum = "eb_definedpropertyvalue".equals(entityNumber) ? "" : findModelNumberById(modelId);
        return GlobalCacheServiceHelper.getOrLoadAboutDim(modelNum, entityNumber, () -> {
            return getAllNode(entityNumber, modelNum);
        });
    }

    /**
     * 根据维度成员Id取IDNumberTreeNode，如果取不到，会从DB中再取一次，如果还是null， 返回
     * IDNumberTreeNode.NotFoundTreeNode这个节点
     *
     * @return IDNumberTreeNode
     */
    public static IDNumberTreeNode findMemberById(String modelNum, String entityNumber, Long membId) {
        // A miss clears the cached tree for this model and entity and reloads it once. Each lookup
        // of an id that is absent from the data therefore rebuilds the whole tree.
        IDNumberTreeNode member = getAllNodeFromCache(entityNumber, modelNum).get(membId);
        if (member == null) {
            GlobalCacheServiceHelper.invalidateAllAboutDim(modelNum, entityNumber);
            member = getAllNodeFromCache(entityNumber, modelNum).get(membId);
            if (member == null) {
                // The result is never null: callers get the NotFoundTreeNode constant instead.
                member = IDNumberTreeNode.NotFoundTreeNode;
            }
        }
        return member;
    }

    /**
     * 根据维度成员Id取IDNumberTreeNode，如果取不到，会从DB中再取一次，如果还是null， 返回
     * IDNumberTreeNode.NotFoundTreeNode这个节点
     *
     * @return IDNumberTreeNode
     */
    public static IDNumberTreeNode findMemberById(long modelId, String entityNumber, Long membId) {
        // This overload resolves the model number from the id, which goes through the common
        // cache, and then follows the same miss, invalidate and retry path as the string overload.
        IDNumberTreeNode member = getAllNodeFromCache(entityNumber, findModelNumberById(modelId)).get(membId);
        if (member == null) {
            GlobalCacheServiceHelper.invalidateAllAboutDim(findModelNumberById(modelId), entityNumber);
            member = getAllNodeFromCache(entityNumber, findModelNumberById(modelId)).get(membId);
            if (member == null) {
                member = IDNumberTreeNode.NotFoundTreeNode;
            }
        }
        return member;
    }


    /**
     * 根据维度成员编码取IDNumberTreeNode
     * 取不到，会从DB中再取一次
     * 还是null， 返回IDNumberTreeNode.NotFoundTreeNode这个节点
     *
     * @param number num 成员编码
     * @param dimNum 维度编码
     * @return IDNumberTreeNode
     */
    public static IDNumberTreeNode findMemberByNumber(String modelNum, String dimNum, String number) {
        String entityNumber = getEntityNumberByDim(modelNum, dimNum);
        // The entity is resolved from the dimension first, because the cache is keyed by entity
        // rather than by dimension.
        IDNumberTreeNode m = searchMemberByNumber(modelNum, entityNumber, dimNum, number);
        if (m == null) {
            GlobalCacheServiceHelper.invalidateAllAboutDim(modelNum, entityNumber);
            m = searchMemberByNumber(modelNum, entityNumber, dimNum, number);
            if (m == null) {
                m = IDNumberTreeNode.NotFoundTreeNode;
            }
        }
        return m;
    }

    private static IDNumberTreeNode searchMemberByNumber(String modelNum, String entityNumber, String dimNum, String number) {
        IDNumberTreeNode m;
        for (IDNumberTreeNode n : getAllNodeFromCache(entityNumber, modelNum).values()) {
            // Nodes with a nonzero copy-from id are skipped, so only members built with copy-from
            // 0 can match. Custom property nodes are always built with 0. When several nodes
            // match, the first one in the HashMap's iteration order is returned.
            if (n.getNumber().equals(number) && n.getDimNumber().equals(dimNum) && n.getCopyfromId() == 0) {
                m = n;
                return m;
            }
        }
        return null;
    }

    /**
     * 由模型ID取NUMBER
     *
     * @param id
     * @return
     */
    public static String findModelNumberById(Object id) {
        // The key uses id.toString(), so a Long 5 and a String "5" share one entry. The id must
        // parse as a long before the model row is loaded.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("model_id_2_number_" + id.toString(), () -> {
            DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(id.toString()), "epm_model",
                    "number");
            return dyna.getString("number");
        });
    }

    /**
     * 根据模型编码取Id
     *
     * @param number 模型编码
     * @return Id
     */
    public static Long findModelIdByNum(String number) {
        // Loads the model row by a number filter and caches its id under a key built from the
        // number.
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("model_id_2_number_" + number, () -> {
            DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache("epm_model", "id",
                    QFilter.of("number=?", number).toArray());
            return dyna.getLong("id");
        });
    }

    /**
     * 取年维度成员的树节点
     *
     * @param modelNum
     * @param membId
     */
    public static IDNumberTreeNode findFyMemberById(String modelNum, Long membId) {
        // The year, period, scenario and currency helpers only fix the entity number and delegate
        // to findMemberById, keeping its retry and NotFoundTreeNode behaviour.
        return findMemberById(modelNum, "epm_yearmembertree", membId);
    }

    /**
     * 取期间维度成员的树节点
     *
     * @param modelNum
     * @param membId
     */
    public static IDNumberTreeNode findPeriodMemberById(String modelNum, Long membId) {
        return findMemberById(modelNum, "epm_periodmembertree", membId);
    }

    /**
     * 取情景维度成员的树节点
     *
     * @param modelNum
     * @param membId
     */
    public static IDNumberTreeNode findScenaMemberById(String modelNum, Long membId) {
        return findMemberById(modelNum, "epm_scenemembertree", membId);
    }

    /**
     * 取币种维度成员的树节点
     *
     * @param modelNum
     * @param membId
     */
    public static IDNumberTreeNode findCurrencyMemberById(String modelNum, Long membId) {
        return findMemberById(modelNum, "epm_currencymembertree", membId);
    }

    /**
     * 通过维度长编码找树上的节点
     *
     * @param modelNum
     * @param dimNum
     * @param longNumber
     * @return
     */
    public static IDNumberTreeNode findMemberByLongNumber(String modelNum, String dimNum, String longNumber) {
        // A miss is turned into NotFoundTreeNode here, but unlike findMemberById the cache is not
        // cleared and reloaded. Nodes whose long number is null never match.
        IDNumberTreeNode node = findMemberByPredicate(modelNum, dimNum, m -> longNumber.equals(m.getLongNumber()));
        return node == null ? IDNumberTreeNode.NotFoundTreeNode : node;
    }

    /**
     * 找树上的节点符合条件 pre 的节点之一
     *
     * @param modelNum
     * @param dimNum
     * @param pre
     * @return
     */
    public static IDNumberTreeNode findMemberByPredicate(String modelNum, String dimNum, Predicate<IDNumberTreeNode> pre) {
        // The predicate is tested over the entity's whole map, which for the user-defined entity
        // includes other dimensions. The first hit in iteration order is returned, and null is
        // returned when nothing matches.
        String entityNumber = getEntityNumberByDim(modelNum, dimNum);
        for (IDNumberTreeNode m : getAllNodeFromCache(entityNumber, modelNum).values()) {
            if (pre.test(m)) {
                return m;
            }
        }
        return null;
    }

    /**
     * 判定维度中是否存在某成员
     *
     * @param modelNum 模型编码
     * @param dimNum   维度编码
     * @param member   成员编码
     * @return 是否存在
     */
    public static boolean isExistMember(String modelNum, String dimNum, String member) {
        // The dimension number is also checked because the entity's map may contain members of
        // several dimensions. A miss here does not trigger a reload.
        return findMemberByPredicate(modelNum, dimNum, p -> {
            return dimNum.equals(p.getDimNumber()) && member.equals(p.getNumber());
        }) != null;
    }

    /**
     * 获取维度简写编码 - 维度编码 Map
     *
     * @param modelNum 模型编码
     */
    public static Map<String, String> getDimensionShortNumber2NumberMap(String modelNum) {
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("dim-number-short-" + modelNum, () -> {
            Map<String, String> cacheMap = new HashMap<>(16);
            // When two dimensions share a short number, the one put later in iteration order wins.
            // The finished map is wrapped as unmodifiable before it is cached.
            BusinessDataServiceHelper.loadFromCache(
                            "epm_dimension",
                            "number,shortnumber",
                            new QFilter("model.number", "=", modelNum).toArray()
                    )
                    .values()
                    .forEach(e -> cacheMap.put(e.getString("shortnumber"), e.getString("number")));

            return Collections.unmodifiableMap(cacheMap);
        });
    }

    /**
     * 获取维度成员属性列表
     *
     * @param modelNum 模型编码
     * @param dimNum   维度编码
     * @return 维度成员属性列表
     */
    public static List<String> getDimensionProp(String modelNum, String dimNum) {

        // The dimension id is cached under "Dimension-id" joined with the model and dimension
        // numbers, then used to read the property list from DimPropList.
        long dimensionId = GlobalCacheServiceHelper.getOrLoadNode(
                "Dimension-id" + modelNum + dimNum, () ->
                        BusinessDataServiceHelper.loadSingleFromCache(
                                "epm_dimension",
                                "id",
                                new QFilter("model.number", "=", modelNum).and("number", "=", dimNum).toArray()
                        ).getLong("id"));
        return DimPropList.getDimPropList(dimensionId).getPropList();
    }

    /**
     * 获取维度编码
     *
     * @param dimId
     * @return
     */
    public static String getDimensionNumById(long dimId) {
        return GlobalCacheServiceHelper.getOrLoadFromCommonCache("getDimensionNum-id:" + dimId, () -> {
            DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(dimId, "epm_dimension", "number");
            // When no dimension row is loaded, an empty string is returned and cached instead of
            // null.
            return dy != null ? dy.getString("number") : "";
        });
    }

    /**
     * 根据共享成员取基础成员
     *
     * @param entity
     * @param ids
     * @return
     */
    public static Set<Long> change2BaseMember(String entity, Set<Long> ids) {
        // Null or empty input returns a new empty set. Anything else is passed on with model id 0.
        if (ids == null || ids.isEmpty()) {
            return new HashSet<>(0);
        }
        return change2BaseMember(0, entity, ids);
    }

    /**
     * 组织维度的共享成员转换为基础成员，其他维度原样返回
     *
     * @param modelId
     * @param entity
     * @param ids
     * @return
     */
    public static Set<Long> change2BaseMember(long modelId, String entity, Set<Long> ids) {
        // Only the entity dimension's tree is converted, and any other entity gets back the same
        // set instance. Each id found in eb_dimsharemember is replaced by that row's memberid, and
        // all other ids are kept. For example, {10, 20}, where 10 is a share row pointing to
        // member 7, gives {7, 20}. Ids that end up the same collapse into one element.
        if (entity.equals(SysDimensionEnum.Entity.getMemberTreemodel())) {
            Set<Long> baseIds = new HashSet<>();
            Map<Object, DynamicObject> shareMemb = BusinessDataServiceHelper.loadFromCache(ids.toArray(), "eb_dimsharemember");
            for (Long id : ids) {
                DynamicObject m = shareMemb.get(id);
                if (m != null) {
                    baseIds.add(m.getLong("memberid"));
                } else {
                    baseIds.add(id);
                }
            }
            ids = baseIds;
        }

        return ids;
    }

    /**
     * 加载维度成员到树
     *
     * @param entityname
     * @param modelNum
     * @return
     */
    private static Map<Long, IDNumberTreeNode> getAllNode(String entityname, String modelNum) {
        // For eb_definedpropertyvalue no filter is used and the parent field is parentid. Other
        // entities are filtered to this model number and to status not equal to "A", and they link
        // parents through the parent field.
        QFilter qf = null;

        boolean isCust = "eb_definedpropertyvalue".equals(entityname);

        boolean isEntity = "epm_entitymembertree".equals(entityname);
        if (!isCust) {
            qf = new QFilter("model.number", "=", modelNum).and(new QFilter("status", "!=", "A"));
        }
        String parent = isCust ? "parentid" : "parent";

        // Traced for epm_entitymembertree, the selected fields become the common list plus
        // ",parent,copyfrom.id,aggoprt,dseq,storagetype,isleaf,longnumber,currency.number,simplename".
        // For eb_definedpropertyvalue, only ",parentid" is appended.
        String copyFromId = isCust ? "" : ",copyfrom.id,aggoprt,dseq,storagetype,isleaf";
        String longNumberSeletor = isEntity ? ",longnumber,currency.number" : "";

        String simpleName = isCust ? "" : ",simplename";


        Map<Object, DynamicObject> dcs = BusinessDataServiceHelper.loadFromCache(entityname, getSelectFields() + "," + parent + copyFromId + longNumberSeletor + simpleName,
                qf == null ? null : qf.toArray(), null);
        Map<Long, IDNumberTreeNode> nodes = new HashMap<>(10);

        Pair<Long, String> model = null;
        Map<String, Pair<Long, String>> dimMap = new HashMap<>(10);
        IDNumberTreeNode node = null;
        for (Map.Entry<Object, DynamicObject> entry : dcs.entrySet()) {
            DynamicObject dyna = entry.getValue();
            // The model pair is taken from the first row read and the same pair instance is reused
            // for every node.
            if (model == null) {
                model = Pair.onePair(dyna.getLong("model.id"), modelNum);
            }
            if (isCust) {
                // compute creates the id and number pair the first time a dimension number is seen
                // and returns the existing pair after that, so nodes of one dimension share one
                // pair. Custom nodes get an empty aggregate operator, dseq 0, default storage,
                // leaf true, copy-from 0 and no simple name.
                node = new IDNumberTreeNode(dyna.getLong("id"), dyna.getString("number"), "", 0, dyna.getInt("level"),
                        dimMap.compute(dyna.getString("dimension.number"), (k, v) -> v == null ? Pair.onePair(entry.getValue().getLong("dimension.id"), k) : v), StorageTypeEnum.DEFAULT, true, model, 0L, dyna.getString("name"), null);
            } else {
                // A blank aggregate sign, or one that trims to "0", becomes an empty string. Any
                // other sign is looked up in AggOprtEnum and its name is stored.
                String aggOprt = StringUtils.isEmpty(dyna.getString("aggoprt")) || "0".equals(dyna.getString("aggoprt").trim()) ? "" : AggOprtEnum.getAggOprtEnumBySign(dyna.getString("aggoprt")).getName();
                node = new IDNumberTreeNode(dyna.getLong("id"), dyna.getString("number"), aggOprt, dyna.getInt("dseq"), dyna.getInt("level"),
                        dimMap.compute(dyna.getString("dimension.number"), (k, v) -> v == null ? Pair.onePair(entry.getValue().getLong("dimension.id"), k) : v), StorageTypeEnum.stringToStorageType(dyna.getString("storagetype")),
                        dyna.getBoolean("isleaf"), model, dyna.getLong("copyfrom.id"), dyna.getString("name"), dyna.getString("simplename"));
                node.setLongNumber(dyna.getString("longnumber"));
                if (isEntity) {
                    node.setCurrency(dyna.getString("currency.number"));
                }
            }
            // Nodes are keyed by the loader's primary key cast to Long, and the linking pass below
            // reads that same key from "id".
            nodes.put((Long) entry.getKey(), node);
        }
        // Links are made in a second pass, after every node exists, so a parent that comes later
        // in iteration order is still found. A node whose parent id is not in the map, for example
        // one filtered out by status, stays a root.
        for (DynamicObject obj : dcs.values()) {
            node = nodes.get(obj.getLong("id"));
            IDNumberTreeNode pNode = nodes.get(obj.getLong(parent + "_id"));
            if (pNode != null) {
                node.setParent(pNode);
                pNode.addChild(node);
            }
        }
        return nodes;
    }

    /**
     * 需要读的字段
     */
    public static String getSelectFields() {
        // These fields are read for every entity. getAllNode appends the parent field and any
        // entity-specific fields after a comma.
        return "id,number,longnumber,name,dimension.number,dimension.id,model.id,level";
    }

    /**
     * 根据维度和模型取对应的表名
     *
     * @param modelNum
     * @param dimensionNumber
     * @return
     */
    public static String getEntityNumberByDim(String modelNum, String dimensionNumber) {
        // Dimensions other than Version are resolved directly from DimEntityNumEnum on every call,
        // without caching.
        String entityNumByNumber = DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber);
        if (dimensionNumber.equals("Version")) {
            // The Version entity is cached under a key that includes the model number, so each
            // model resolves its own result.
            entityNumByNumber = GlobalCacheServiceHelper.getOrLoadNode("Version-entity" + modelNum, () -> {
                String entityNumByNumbernew = DimEntityNumEnum.getEntieyNumByNumber(dimensionNumber);

                // The enum result is kept when the model row is missing or its reporttype fails
                // the ApplicationTypeEnum check. Otherwise, epm_versionmembertree is used.
                DynamicObject doj = QueryServiceHelper.queryOne("epm_model", "reporttype", new QFilter("number", "=", modelNum).toArray());
                if (doj != null && ApplicationTypeEnum.isEBOrBGMDOrBGBDOrBGM(doj.getString("reporttype"))) {
                    entityNumByNumbernew = "epm_versionmembertree";
                }
                return entityNumByNumbernew;
            });

        }
        return entityNumByNumber;
    }
}
