/*
 * Static helpers for the dimension and member data of a model. They query dimensions, views,
 * datasets and member trees through ORM filters or raw SQL, build new member records in memory and
 * save leaf flags. Member trees are navigated through two links on each record: the parent id, and
 * the longnumber path, which appends each level's number after a "!" separator, so a LIKE on path
 * + "!%" finds all descendants. The builders (createICEntity, both createOffsetEntry variants)
 * call getDSeq to place the new record after its siblings and return unsaved objects.
 * getOrNewICBaseMember, the isleaf updaters and afterCreateDim save what they change.
 */
package kd.epm.eb.business.servicehelper;

import com.google.common.collect.Sets;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.enums.OffsetEntrySourceEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.serviceHelper.TemplateServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no state; every member is static, so the helpers can be called in any order.
 */
@SuppressWarnings("AlibabaRemoveCommentedCode")
public class DimensionServiceHelper {

    /**
     * Column list used by getDimension and getDimensionByModel for the dimension rows they pass to
     * Dimension.loadFromDynamicobject.
     */
    public static final String FIELDS = "id, name, number, shortnumber, dseq, fieldmapped, model.id, membermodel";

    //初始化creator,createtime,modifier,modifytime,status, enable
    public static void initDimensionDyObject(DynamicObject dy) {
        // Sets the fixed status and enable values for a new record, then fills audit fields with
        // the current user and time.
        dy.set("status", "C");
        dy.set("enable", "1");
        initCommonDyObject(dy);
    }

    /**
     * Same as above, but takes the creating user and time from the caller; either may be null and
     * then falls back to the current one.
     */
    public static void initDimensionDyObject(DynamicObject dy, DynamicObject user, Date createTime) {
        dy.set("status", "C");
        dy.set("enable", "1");
        initCommonDyObject(dy, user, createTime);
    }

    /**
     * Equivalent to passing null for both user and time, so the current user and time are used.
     */
    public static void initCommonDyObject(DynamicObject dy) {
        initCommonDyObject(dy, null, null);
    }

    public static void initCommonDyObject(DynamicObject dy, DynamicObject user, Date createTime) {
        // A null time becomes the current time, and the same value goes to both createtime and
        // modifytime, so a new record starts with equal create and modify times.
        if (createTime == null) {
            createTime = getCurrentDate();
        }
        dy.set("createtime", createTime);
        dy.set("modifytime", createTime);
        // A null user is replaced by a new bos_user object that carries only the current user's
        // id, serving as a reference; the same object fills creator and modifier.
        if (user == null) {
            user = BusinessDataServiceHelper.newDynamicObject("bos_user");
            user.set("id", UserUtils.getUserId());
        }
        dy.set("creator", user);
        dy.set("modifier", user);
    }

    //init dimension and model
    public static void initDimensionAndModel(DynamicObject dy,
                                             long modelid,
                                             long dimensionId) {
        // Model and dimension are set as new objects holding only an id, acting as references
        // rather than loaded records.
        DynamicObject model = BusinessDataServiceHelper.newDynamicObject("epm_model");
        model.set("id", modelid);

        DynamicObject dimension = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
        dimension.set("id", dimensionId);

        dy.set("model", model);
        dy.set("dimension", dimension);
    }

    private static Date getCurrentDate() {
        // Takes the local time in the system zone and converts it back to an instant, which yields
        // a Date for the present moment.
        LocalDateTime localDateTime = LocalDateTime.now();
        ZoneId zone = ZoneId.systemDefault();
        Instant instant = localDateTime.atZone(zone).toInstant();
        return Date.from(instant);
    }

    //获取父节点下新增子节点的序号（最大序号+1）
    public static int getDSeq(long memberId, String entityNumber) {
        // Example: children with dseq 1, 2 and 5 give a max of 5 and so 6; a parent with no
        // children gives 1.
        return getMaxDSeq(memberId, entityNumber) + 1;
    }

    //获取父节点下子节点的最大序号, 没有子节点时为0
    public static int getMaxDSeq(long memberId, String entityNumber) {
        QFBuilder builder = new QFBuilder();
        builder.add("parent", QCP.equals, memberId);
        int seq = 0;
        // Sorts by dseq descending with a limit of 1, so the single row read holds the largest
        // sequence; an empty result keeps 0.
        try (DataSet ds = QueryServiceHelper.queryDataSet("getMaxDSeq", entityNumber,
                "dseq", builder.toArrays(), "dseq desc", 1)) {
            if (ds != null && ds.hasNext()) {
                seq = ds.next().getInteger("dseq");
            }
        }
        return seq;
    }

    /**
     *
     * @param modelId Model id
     * @return expected dimension seq
     */
    public static int getDimSeq(long modelId) {
        QFilter qFilter = new QFilter("model", QCP.equals, modelId);
        QFilter[] qFilters = {qFilter};
        // Rows are sorted by dseq ascending, so the last row holds the largest; e.g. 1, 2, 7 gives
        // 8. A null or empty result means the model has no dimension yet and yields 1.
        DynamicObjectCollection dcs = QueryServiceHelper.query("epm_dimension", "dseq", qFilters, "dseq");

        if (dcs == null) {
            return 1;
        }

        if (dcs.size() == 0) {
            return 1;
        } else {
            return dcs.get(dcs.size() - 1).getInt("dseq") + 1;
        }
    }

    /**
     *
     * @param modelId Model id
     * @return mapping table field
     */
    public static String getMappedSeq(long modelId) {
        // Collects the mapped column of every non-system dimension of the model by direct SQL on
        // the dimension table.
        Set<String> mapSet = new HashSet<>(16);
        String sql = "select ffieldmapped from t_eb_dimension where fmodelid = ? and fissysdimension = '0'";
        try (DataSet ds = DB.queryDataSet("queryFieldMapped", BgBaseConstant.epm, sql, new Object[]{modelId})) {
            if (ds != null) {
                for (Row row : ds) {
                    mapSet.add(row.getString("ffieldmapped"));
                }
            }
        }

        //取第一个未被占用的dim字段
        String fieldmapped = "dim1";
        // Tries dim1 to dim49 in order and takes the first name not in use; e.g. with dim1 and
        // dim3 taken, dim2 is returned.
        for (int i = 1; i < 50; i++) {
            String dimField = "dim" + i;
            if (!mapSet.contains(dimField)) {
                fieldmapped = dimField;
                break;
            }
        }
        return fieldmapped;
    }

    //根据模型和维度编码获取维度对象
    public static DynamicObject queryDimensionByNumber(Long modelid, String selectFields, String dimsionNumber) {
        // Loads the record through BusinessDataServiceHelper with the given fields, unlike the
        // queryDimensionBy methods below, which return query rows.
        QFilter filter1 = new QFilter("model", QCP.equals, modelid);
        QFilter[] filters = new QFilter[]{filter1, new QFilter("number", QCP.equals, dimsionNumber)};
        return BusinessDataServiceHelper.loadSingle("epm_dimension", selectFields, filters);
    }

    //根据id获取一个维度对象
    public static DynamicObject queryDimensionById(Long modelid, Long dimensionId, String selectFields) {
        // Filters on both model and id, so an id that belongs to another model yields null.
        QFilter fmodelid = new QFilter("model", QCP.equals, modelid);
        QFilter fmodelid2 = new QFilter("id", QCP.equals, dimensionId);

        QFilter[] filters =  new QFilter[]{fmodelid, fmodelid2};
        return QueryServiceHelper.queryOne("epm_dimension", selectFields, filters);
    }

    //根据id获取一组维度对象
    public static DynamicObjectCollection queryDimensionByIds(Long modelid, Long[] dimensionIds, String selectFields) {
        // Array form; rows come back in no set order, while the List overload below sorts them by
        // dseq.
        QFilter fmodelid = new QFilter("model", QCP.equals, modelid);
        QFilter fmodelid2 = new QFilter("id", QCP.in, dimensionIds);

        QFilter[] filters =  new QFilter[]{fmodelid, fmodelid2};
        return QueryServiceHelper.query("epm_dimension", selectFields, filters);
    }

    //根据id获取一组维度对象
    public static DynamicObjectCollection queryDimensionByIds(Long modelid, List<Long> dimensionIds, String selectFields) {
        QFilter fmodelid = new QFilter("model", QCP.equals, modelid);
        QFilter fmodelid2 = new QFilter("id", QCP.in, dimensionIds);

        QFilter[] filters =  new QFilter[]{fmodelid, fmodelid2};
        return QueryServiceHelper.query("epm_dimension", selectFields, filters,"dseq");
    }

    //根据序号获取一个维度对象
    public static DynamicObject queryDimensionBySeq(int seq, Long modelId, String selectFields) {
        // Returns the dimension at one position in the model's dseq ordering, or null when no
        // dimension has that seq.
        QFilter fmodelid = new QFilter("model", QCP.equals, modelId);
        QFilter fmodelid2 = new QFilter("dseq", QCP.equals, seq);

        QFilter[] filters =  new QFilter[]{fmodelid, fmodelid2};
        return QueryServiceHelper.queryOne("epm_dimension", selectFields, filters);
    }

    //根据模型获取该模型下所有的用户自定义维度
    public static DynamicObjectCollection queryAllUserDefineDimension(Long modelId, String selectFields) {
        QFilter qfModel = new QFilter("model", QCP.equals, modelId);
        // issysdimension is compared with the character '0', which keeps only user-defined
        // dimensions.
        QFilter  qfIsSys = new QFilter("issysdimension", QCP.equals, '0');
        return QueryServiceHelper.query("epm_dimension", selectFields, new QFilter[]{qfModel, qfIsSys});
    }

    //get member by number from member tree
    public static DynamicObject queryMemberByNumber(String memberKey, long modelId, String memberNumber, String selectFields) {
        // memberKey names the member entity to search; the number match is scoped to the model.
        QFilter qf = new QFilter("model", QCP.equals, modelId);
        QFilter qf2 = new QFilter("number", QCP.equals, memberNumber);

        return QueryServiceHelper.queryOne(memberKey, selectFields, new QFilter[]{qf, qf2});
    }

    //get member by number from member tree
    public static DynamicObject queryMemberByNumber(String memberKey, long modelId, long viewId, String memberNumber, String selectFields) {
        QFilter qm = new QFilter("model", QCP.equals, modelId);
        // The view filter is joined only when viewId holds an id, so without a view the search
        // spans all views of the model.
        if (IDUtils.isNotNull(viewId)) {
            qm.and("view", QCP.equals, viewId);
        }
        QFilter qn = new QFilter("number", QCP.equals, memberNumber);

        return QueryServiceHelper.queryOne(memberKey, selectFields, new QFilter[]{qm, qn});
    }

    public static List<DynamicObject> queryAllDim(Long modelid, String selectFields) {
        // Rows are sorted by dseq and copied into a modifiable list that the caller may change.
        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", selectFields, new QFBuilder().add("model", QCP.equals, modelid).toArrays(),"dseq");
        List<DynamicObject> allDim = new ArrayList<>(50);
        allDim.addAll(dims);
        return allDim;
    }

    public static List<DynamicObject> queryAllView(Long modelid,Long dimensionid, String selectField) {
        // Views with source "1" are left out; the rest are sorted by level and then dseq.
        QFBuilder qf = new QFBuilder("model", "=", modelid);
        qf.add("dimension", "=", dimensionid);
        qf.add("source", "!=", "1");
        DynamicObjectCollection views = QueryServiceHelper.query("eb_dimensionview", selectField, qf.toArrays(),"level,dseq");
        List<DynamicObject> allviews = new ArrayList<>(views.size());
        allviews.addAll(views);
        return allviews;
    }

    //get member by number from member tree
    public static DynamicObject queryMemberIdByNumber(String entityName, long modelId, String dimNumber) {
        // Returns only id and number for the matched member, or null when none match.
        QFilter qf = new QFilter("model", QCP.equals, modelId);
        QFilter qf2 = new QFilter("number", QCP.equals, dimNumber);

        return QueryServiceHelper.queryOne(entityName, "id,number", new QFilter[]{qf, qf2});
    }

    //get member by number from member tree
    public static DynamicObject queryMemberNameByNumber(String entityName, long modelId, String dimNumber) {
        // Same lookup as above, but selects only the name.
        QFilter qf = new QFilter("model", QCP.equals, modelId);
        QFilter qf2 = new QFilter("number", QCP.equals, dimNumber);

        return QueryServiceHelper.queryOne(entityName, "name", new QFilter[]{qf, qf2});
    }


    //根据id获取所有子节点id
    public static Set<Long> getAllChildrenId(String entityNumber, Long modelId, Long dimensionId, Long memberId, boolean self) {
        // The account member tree also needs the member's dataset, because its descendants are
        // limited to the same dataset below.
        String field = "id, longnumber";
        boolean hasAccount = SysDimensionEnum.Account.getMemberTreemodel().equals(entityNumber);
        if (hasAccount) {
            field += ",dataset.id";
        }

        // A missing member gives an empty set even when self is true.
        DynamicObject member = QueryServiceHelper.queryOne(entityNumber, field, new QFilter[]{new QFilter("id", QCP.equals, memberId)});
        if (member == null) {
            return Collections.emptySet();
        }

        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        // longnumber joins ancestor numbers with "!", so the LIKE on path + "!%" matches
        // descendants at every depth; e.g. "Entity!A" matches "Entity!A!B" and "Entity!A!B!C" but
        // not "Entity!AB".
        builder.add("longnumber", QCP.like, member.get("longnumber") + "!%");

        if (hasAccount) {
            builder.add("dataset", QCP.equals, member.get("dataset.id"));
        }

        // A LinkedHashSet keeps the member itself first when self is true and drops repeated ids.
        Set<Long> children = Sets.newLinkedHashSet();
        if (self) {
            children.add(memberId);
        }

        try (DataSet ds = QueryServiceHelper.queryDataSet("queryChild", entityNumber, "id", builder.toArrays(), null)) {
            if (ds != null) {
                for (Row row : ds) {
                    children.add(row.getLong("id"));
                }
            }
        }
        return children;
    }

    public static List<Long> getAllViewChildrenId(String entityNumber, Long modelId, Long dimensionId, Long memberId, boolean self) {
        // Reads the member's view and path first; if no member matches, the result is an empty
        // list.
        Map<String, Object> member = null;
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryChild", entityNumber, "id, view.id, longnumber",
                new QFilter[]{new QFilter("id", QCP.equals, memberId)}, null, 1)) {
            if (ds != null && ds.hasNext()) {
                member = CommonServiceHelper.transDataMap(ds);
            }
        }

        if (member == null) {
            return Collections.emptyList();
        }

        List<Long> children = new LinkedList<>();
        if (self) {
            children.add(memberId);
        }

        QFBuilder builder = new QFBuilder();
        builder.add("model", "=", modelId);
        builder.add("dimension", "=", dimensionId);
        // Descendants are limited to the member's own view. Unlike getAllChildrenId, there is no
        // dataset filter, and the list keeps duplicates.
        builder.add("view", "=", member.get("view.id"));
        builder.add("longnumber", QCP.like, member.get("longnumber") + "!%");

        try (DataSet ds = QueryServiceHelper.queryDataSet("queryChild", entityNumber, "id", builder.toArray(), null)) {
            if (ds != null) {
                for (Row row : ds) {
                    children.add(row.getLong("id"));
                }
            }
        }
        return children;
    }

    //根据id获取所有子节点的指定的内容
    public static List<Map<String, Object>> getAllChildrenObject(String entityNumber,
                                                                 Long model, Long dimension,
                                                                 Long memberId, String selectFields, boolean self) {
        // The member lookup needs longnumber, and dataset.id for the account tree, so they are
        // appended when missing; the check is a plain substring search on the field list.
        String fields = selectFields;
        if (fields.indexOf("longnumber") == -1) {
            fields += ",longnumber";
        }
        boolean hasAccount = SysDimensionEnum.Account.getMemberTreemodel().equals(entityNumber);
        if (hasAccount) {
            if (fields.indexOf("dataset.id") == -1) {
                fields += ",dataset.id";
            }
        }

        Map<String, Object> member = null;
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryChild", entityNumber, fields,
                new QFilter[]{new QFilter("id", QCP.equals, memberId)}, null, 1)) {
            if (ds != null && ds.hasNext()) {
                member = CommonServiceHelper.transDataMap(ds);
            }
        }

        if (member == null) {
            return Collections.emptyList();
        }

        List<Map<String, Object>> children = new LinkedList<>();
        if (self) {
            // The self entry is the map read with the widened field list, so it may hold
            // longnumber or dataset.id columns that the descendant maps lack, since those are read
            // with selectFields alone.
            children.add(member);
        }

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", model));
        builder.add(new QFilter("dimension", "=", dimension));
        // Same path match as in getAllChildrenId: every descendant whose longnumber starts with
        // the member's path followed by "!".
        builder.add(new QFilter("longnumber", QCP.like, member.get("longnumber") + "!%"));

        if (hasAccount) {
            builder.add(new QFilter("dataset", "=", member.get("dataset.id")));
        }

        try (DataSet ds = QueryServiceHelper.queryDataSet("queryChild", entityNumber, selectFields, builder.toArray(), null)) {
            if (ds != null) {
                children.addAll(CommonServiceHelper.transDataSet(ds));
            }
        }
        return children;
    }
    //根据id获取所有的parentId
    public static List<Long> getAllParentId(String entityform, Long model, Long id, boolean self) {
        // Loads id and parent of every member of the model into memory once, then climbs from the
        // given id without further queries.
        QFilter qFModel = new QFilter("model", QCP.equals, model);
        Long rootId = 0L;
        //存放所有节点
        Map<Long, Long> allMembers = new HashMap<>(16);

        DynamicObjectCollection query = QueryServiceHelper.query(entityform, "id,parent.id,number", new QFilter[]{qFModel});
        for(DynamicObject  object:query){
            // The member whose parent id reads "0" is taken as the root; if several match, the
            // last one read wins.
            if("0".equals(object.getString("parent.id"))) {
                rootId = object.getLong("id");
            }
            allMembers.put(object.getLong("id"), object.getLong("parent.id"));
        }
        //查询到的目标节点id都放在这个列表中
        List<Long> ids = new ArrayList<>(16);
        // With self true, the given id comes first, followed by ancestors from nearest to
        // farthest; the root itself is not added.
        if(self) {
            ids.add(id);
        }
        queryParent(allMembers, id, ids, rootId);

        return ids;
    }

    /**
     * Climbs parent links until it reaches the root or an id missing from the map; e.g. with root
     * R, A under R and B under A, starting from B adds A and then stops at R.
     */
    private static void queryParent(Map<Long,Long> allMembers, Long id, List<Long> ids, Long rootId){
        Long curId = id;
        //遍历target的所有父结点的id，并添加进列表ids
        while (allMembers.get(curId) != null) {
            Long parentId = allMembers.get(curId);

            if(parentId.equals(rootId)){
                break;
            } else {
                ids.add(parentId);
                curId = parentId;
            }
        }
    }

    public static String getMemberKeyByDimNum(String dimNum) {
        // Matches the lowercased dimension number; any number not listed, such as a user-defined
        // dimension's number, maps to the shared user-defined member tree.
        switch (dimNum.toLowerCase(Locale.getDefault())){
            case "entity" : return "epm_entitymembertree";
            case "account" :  return "epm_accountmembertree";
            case "year" :  return "epm_yearmembertree";
            case "period" :  return "epm_periodmembertree";
            case "currency" :  return "epm_currencymembertree";
            case "audittrail" :  return "epm_audittrialmembertree";
            case "changetype" :  return "epm_changetypemembertree";
            case "internalcompany" :  return "epm_icmembertree";
            case "datatype" :  return "epm_datatypemembertree";
            case "version" :  return "epm_versionmembertree";
            case "metric" :  return "epm_metricmembertree";
            case "budgetperiod" :  return "epm_bperiodmembertree";
            default: return "epm_userdefinedmembertree";
        }
    }

    //查询模型下的所有数据集
    public static DynamicObjectCollection queryDataSet(long modelId, String fields) {
        // Returns every dataset of the model with the fields the caller asks for.
        QFilter qf = new QFilter("model", QCP.equals, modelId);
        return QueryServiceHelper.query("eb_dataset", fields, new QFilter[]{qf});
    }

    // 查询模型下的所有数据集
    public static DynamicObjectCollection queryDataSet(long modelId) {
        // Shortcut that selects id, number and name.
        QFilter qf = new QFilter("model", QCP.equals, modelId);
        return QueryServiceHelper.query("eb_dataset", "id,number,name", new QFilter[]{qf});
    }

    //get offset entry member
    public static DynamicObject getOffsetEntity(long parentId, long modelId) {
        // Finds the child of parentId in the entity member tree that is flagged as an offset
        // entry, together with its offset source; null when there is none.
        QFilter qFilter = new QFilter("parent", QCP.equals, parentId);
        QFilter qFilter1 = new QFilter("isoffsetentry", QCP.equals, true);
        QFilter qf2 = new QFilter("model", QCP.equals, modelId);
        return QueryServiceHelper.queryOne("epm_entitymembertree", "id,number,offsetsource", new QFilter[]{qFilter, qFilter1, qf2});
    }

    public static boolean existMember(long memberId, long modelId) {
        // Checks whether the member appears in the model's view member table, in any view.
        QFilter qFilter1 = new QFilter("memberid", QCP.equals, memberId);
        QFilter qf2 = new QFilter("model", QCP.equals, modelId);
        return QueryServiceHelper.exists("eb_viewmember", new QFilter[]{qFilter1, qf2});
    }

    //根据维表的number获取id
    public static long getIdByNumber(long model, String entityform, String number) {
        String selectFields = "id";
        QFilter filter1 = new QFilter("number", QCP.equals, number);
        QFilter filter2 = new QFilter("model.id", QCP.equals, model);
        QFilter filters[] = new QFilter[]{filter1, filter2};
        // Returns 0 when no member matches, so callers must treat 0 as not found.
        DynamicObject dcs = QueryServiceHelper.queryOne(entityform, selectFields, filters);
        if (dcs != null) {
            return dcs.getLong("id");
        } else {
            return 0L;
        }
    }

    //根据实体的number获取id
    public static long getChangeTypeMemberIdByNumber(long model, String number, long view) {
        QFilter filter1 = new QFilter("number", QCP.equals, number);
        QFilter filter2 = new QFilter("model.id", QCP.equals, model);
        QFilter filter3 = new QFilter("view.id", QCP.equals, view);
        QFilter filters[] = new QFilter[]{filter1, filter2, filter3};
        // The match also requires the given view; 0 means not found.
        DynamicObject dcs = QueryServiceHelper.queryOne("epm_changetypemembertree", "id", filters);
        if(dcs != null) {
            return dcs.getLong("id");
        }
        return 0;
    }

    //根据组织成员生成往来组织成员
    public static DynamicObject createICEntity(DynamicObject entity, DynamicObject parent) {
        // Builds an unsaved internal-company member placed under the given parent, copying the
        // entity member's number, name, aggregation and description.
        DynamicObject ICEntity = BusinessDataServiceHelper.newDynamicObject("epm_icmembertree");
        ICEntity.set("status", "C");
        ICEntity.set("enable", "1");

        // Create and modify times both take the entity's modify time, and creator and modifier
        // both take its modifier id, so the copy carries the source's audit data.
        Date modifytime = entity.getDate("modifytime");
        ICEntity.set("createtime", modifytime);
        ICEntity.set("modifytime", modifytime);

        long modifier = entity.getLong("modifier.id");
        ICEntity.set("creator", modifier);
        ICEntity.set("modifier", modifier);

        ICEntity.set("model", entity.getLong("model.id"));
        ICEntity.set("dimension", parent.get("dimension"));

        String number = entity.getString("number");
        ICEntity.set("number", number);
        ICEntity.set("name", entity.getString("name"));
        // The path is the parent's path, then "!", then the number, the layout the descendant
        // queries rely on; e.g. parent path "P!ICEntity" with number E1 gives "P!ICEntity!E1".
        ICEntity.set("longnumber", parent.getString("longnumber") + "!" + number);

        long parentid = parent.getLong("id");
        ICEntity.set("parent", parentid);
        // dseq comes from the parent's children already in the database, so members built under
        // one parent before any of them is saved get the same value.
        ICEntity.set("dseq", getDSeq(parentid, "epm_icmembertree"));

        ICEntity.set("aggoprt", entity.getString("aggoprt"));
        ICEntity.set("description", entity.get("description"));
        ICEntity.set("membersource", MemberSourceEnum.ADD.getIndex());
        // The new member is always a leaf at level 4.
        ICEntity.set("isleaf", 1);
        ICEntity.set("level", 4);
        // If reading disable from the entity throws, the copy falls back to not disabled.
        try {
            ICEntity.set("disable",entity.get("disable"));
        } catch (Exception e) {
            ICEntity.set("disable",false);
        }

        return ICEntity;
    }

    public static Long getOrNewICBaseMember(String number, Long modelId) {
        // First looks for an existing internal-company member with this number in the model; only
        // when none is found is one created.
        Long membId = (Long) CommonServiceHelper.getValueFromDB(SysDimensionEnum.InternalCompany.getMemberTreemodel(),
                "id", "model,number", new Object[]{modelId, number});
        if (membId == null) {
            //先从组织成员中取，若取不到，则报错；
            //然后再从往来成员中，创建这个成员
            String parentNumber = "ICEntity";
            // qParent also filters on number: it finds the member numbered ICEntity that becomes
            // the parent.
            QFilter qModel = new QFilter("model", QCP.equals, modelId);
            QFilter qNumber = new QFilter("number", QCP.equals, number);
            QFilter qParent = new QFilter("number", QCP.equals, parentNumber);

            DynamicObject baseEntityMember = QueryServiceHelper.queryOne(SysDimensionEnum.Entity.getMemberTreemodel(),
                    "model.id,number,name,aggoprt,description,modifytime,modifier.id",
                    new QFilter[]{qModel, qNumber});
            // The source entity member must exist; otherwise a business exception names the
            // missing number.
            if (baseEntityMember == null) {
                throw new KDBizException(ResManager.loadResFormat("未能获取组织成员%1", "DimensionServiceHelper_0", "epm-eb-business", number));
            }

            DynamicObject parentICMember = QueryServiceHelper.queryOne(SysDimensionEnum.InternalCompany.getMemberTreemodel(),
                    "id,dimension,longnumber", new QFilter[]{qModel, qParent});
            // Likewise, the ICEntity parent must exist in the internal-company tree.
            if (parentICMember == null) {
                throw new KDBizException(ResManager.loadResFormat("未能获取父级往来组织成员%1", "DimensionServiceHelper_1", "epm-eb-business", parentNumber));
            }

            DynamicObject newICmember = DimensionServiceHelper.createICEntity(baseEntityMember, parentICMember);
            // Replaces the enable value "1" set by createICEntity with 0 before saving.
            newICmember.set("enable", 0);

            // Saved right away, so the returned id is that of the saved member.
            SaveServiceHelper.save(new DynamicObject[]{newICmember});
            membId = newICmember.getLong("id");
        }
        return membId;
    }

    //根据给予的实体,生成：抵消分录
    public static DynamicObject createOffsetEntry(DynamicObject object) {
        // Builds an unsaved offset-entry child of the given entity member; the object must carry
        // model, currency, dimension, level, longnumber, number, id and namechangerds.
        DynamicObject model = object.getDynamicObject("model");

        Long id = object.getLong("id");
        DynamicObject offsetEntry = BusinessDataServiceHelper.newDynamicObject("epm_entitymembertree");
        // Number and shownumber are both the parent's number with "offsetentry" appended.
        String number = object.getString("number") + "offsetentry";
        offsetEntry.set("number", number);
        offsetEntry.set("shownumber", number);
        offsetEntry.set("name", ResManager.loadKDString("抵消分录", "DimensionServiceHelper_2", "epm-eb-business"));
        offsetEntry.set("aggoprt", "1");
        offsetEntry.set("currency", object.getDynamicObject("currency"));
        offsetEntry.set("isinnerorg", false);
        offsetEntry.set("isouterorg", false);
        offsetEntry.set("isleaf", true);
        offsetEntry.set("isoffsetentry", true);

        offsetEntry.set("dimension", object.getDynamicObject("dimension"));
        offsetEntry.set("model", model);
        // Placed one level below the parent and after the parent's existing children.
        offsetEntry.set("level", object.getInt("level") + 1);

        offsetEntry.set("parent", id);
        offsetEntry.set("longnumber", object.getString("longnumber") + "!" + number);
        offsetEntry.set("dseq", getDSeq(id, "epm_entitymembertree"));

        long user = UserUtils.getUserId();
        Date newdate = new Date();
        offsetEntry.set("creator", user);
        offsetEntry.set("modifier", user);
        offsetEntry.set("createtime", newdate);
        offsetEntry.set("modifytime", newdate);
        offsetEntry.set("status", "C");
        offsetEntry.set("enable", "1");
        // offsetsource is "1" here and "2" in createOffsetEntryByViewMember; apart from the
        // disable copy, that is the only difference between the two methods.
        offsetEntry.set("offsetsource", "1");
        offsetEntry.set("membersource", MemberSourceEnum.ADD.getIndex());
        //create时,状态为disable的跟随父节点变更//
        offsetEntry.set("disable",object.get("disable"));

        // Adds one name-change row. Its effective date copies that of the parent's last
        // name-change row, or is the current time when the parent has no such rows.
        DynamicObjectCollection namechangerds = (DynamicObjectCollection) offsetEntry.get("namechangerds");
        DynamicObject nameChange = namechangerds.addNew();
        nameChange.set("namerds", ResManager.loadKDString("抵消分录", "DimensionServiceHelper_2", "epm-eb-business"));
        DynamicObjectCollection parentNameChange = object.getDynamicObjectCollection("namechangerds");

        if (parentNameChange != null && parentNameChange.size() > 0) {
            nameChange.set("nameeffdate", parentNameChange.get(parentNameChange.size() - 1).getDate("nameeffdate"));
        } else {
            nameChange.set("nameeffdate", newdate);
        }
        nameChange.set("namemodifier", user);
        nameChange.set("namemodifytime", newdate);
        return offsetEntry;
    }

    //根据给予的实体,生成：抵消分录
    public static DynamicObject createOffsetEntryByViewMember(DynamicObject object) {
        // Same as createOffsetEntry, except that offsetsource is "2" and disable is not copied
        // from the parent.
        DynamicObject model = object.getDynamicObject("model");

        Long id = object.getLong("id");
        DynamicObject offsetEntry = BusinessDataServiceHelper.newDynamicObject("epm_entitymembertree");
        String number = object.getString("number") + "offsetentry";
        offsetEntry.set("number", number);
        offsetEntry.set("shownumber", number);
        offsetEntry.set("name", ResManager.loadKDString("抵消分录", "DimensionServiceHelper_2", "epm-eb-business"));
        offsetEntry.set("aggoprt", "1");
        offsetEntry.set("currency", object.getDynamicObject("currency"));
        offsetEntry.set("isinnerorg", false);
        offsetEntry.set("isouterorg", false);
        offsetEntry.set("isleaf", true);
        offsetEntry.set("isoffsetentry", true);

        offsetEntry.set("dimension", object.getDynamicObject("dimension"));
        offsetEntry.set("model", model);
        offsetEntry.set("level", object.getInt("level") + 1);

        offsetEntry.set("parent", id);
        offsetEntry.set("longnumber", object.getString("longnumber") + "!" + number);
        offsetEntry.set("dseq", getDSeq(id, "epm_entitymembertree"));

        long user = UserUtils.getUserId();
        Date newdate = new Date();
        offsetEntry.set("creator", user);
        offsetEntry.set("modifier", user);
        offsetEntry.set("createtime", newdate);
        offsetEntry.set("modifytime", newdate);
        offsetEntry.set("status", "C");
        offsetEntry.set("enable", "1");
        offsetEntry.set("offsetsource", "2");
        offsetEntry.set("membersource", MemberSourceEnum.ADD.getIndex());

        DynamicObjectCollection namechangerds = (DynamicObjectCollection) offsetEntry.get("namechangerds");
        DynamicObject nameChange = namechangerds.addNew();
        nameChange.set("namerds", ResManager.loadKDString("抵消分录", "DimensionServiceHelper_2", "epm-eb-business"));
        DynamicObjectCollection parentNameChange = object.getDynamicObjectCollection("namechangerds");

        if (parentNameChange != null && parentNameChange.size() > 0) {
            nameChange.set("nameeffdate", parentNameChange.get(parentNameChange.size() - 1).getDate("nameeffdate"));
        } else {
            nameChange.set("nameeffdate", newdate);
        }
        nameChange.set("namemodifier", user);
        nameChange.set("namemodifytime", newdate);
        return offsetEntry;
    }

    public static DynamicObject createCurrencyMember(Long model, Long dimension,
                                                     String number, String name, Long parent, MemberSourceEnum source,
                                                     int dseq) {
        // Builds an unsaved currency member whose status, enable and audit data are filled by
        // initDimensionDyObject; the caller supplies parent and dseq.
        DynamicObject currencyTree = BusinessDataServiceHelper.newDynamicObject("epm_currencymembertree");
        DimensionServiceHelper.initDimensionDyObject(currencyTree);

        DynamicObject modelOb = BusinessDataServiceHelper.newDynamicObject("epm_model");
        modelOb.set("id", model);
        DynamicObject dimensionOb = BusinessDataServiceHelper.newDynamicObject("epm_dimension");
        dimensionOb.set("id", dimension);

        currencyTree.set("number", number);
        currencyTree.set("name", name);

        currencyTree.set("aggoprt", 5);
        currencyTree.set("isleaf", 1);
        currencyTree.set("level", 2);

        // The path is the Currency dimension number, then "!", then the number, which places the
        // member directly below the root, in line with level 2.
        currencyTree.set("longnumber", SysDimensionEnum.Currency.getNumber() + "!" + number);
        currencyTree.set("parent", parent);
        currencyTree.set("dseq", dseq);

        currencyTree.set("model", modelOb);
        currencyTree.set("dimension", dimensionOb);

        currencyTree.set("membersource", source.getIndex());
        return currencyTree;
    }

    public static Map<String, String> getUserDefineDimensionNumAndNameByModel(long modelId, boolean needSeq) {
        Map<String, String> dimNumAndName = new HashMap<>(16);

        Collection<DynamicObject> dims = BusinessDataServiceHelper.loadFromCache("epm_dimension", "number,name",
                        new QFBuilder().add("model", QCP.equals, modelId)
                                .add("issysdimension", QCP.equals, false).toArray(), "dseq").
                values();

        // seq counts from 1 in the order the collection yields the dimensions, which are requested
        // by dseq. With needSeq, e.g. Product then Channel give "Product.1" and "Channel.2". The
        // map itself does not keep that order.
        int seq = 1;
        for (DynamicObject dim : dims) {
            if (needSeq) {
                dimNumAndName.put(dim.getString("number"), dim.getString("name") + "." + seq);
            } else {
                dimNumAndName.put(dim.getString("number"), dim.getString("name"));
            }
            seq++;
        }

        return dimNumAndName;
    }

    public static Dimension getDimension(Long modelId, String dimNumber) {
        // A null model or an empty number returns null without querying.
        if (modelId != null && !StringUtils.isEmpty(dimNumber)) {
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("model", QCP.equals, modelId));
            builder.add(new QFilter("number", QCP.equals, dimNumber));

            DynamicObject object = QueryServiceHelper.queryOne("epm_dimension", FIELDS, builder.toArrays());
            return Dimension.loadFromDynamicobject(object);
        }

        return null;
    }

    public static List<Dimension> getDimensionByModel(Long modelId) {
        List<Dimension> dimensions = new ArrayList<>(16);
        // A null model gives an empty list rather than null.
        if (modelId == null) {
            return dimensions;
        }

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", QCP.equals, modelId));

        DynamicObjectCollection dims = QueryServiceHelper.query("epm_dimension", FIELDS, builder.toArrays(), "dseq");
        // Each Dimension gets the model id set directly from the argument.
        dims.forEach(dim -> {
            Dimension dimension = Dimension.loadFromDynamicobject(dim);
            dimension.setModelId(modelId);
            dimensions.add(dimension);
        });

        return dimensions;
    }

    /**
     * 获取视图成员中的成员id（最多100个）
     */
    public static List<Long> getViewMemberIds(Long modelId, Long viewid) {
        // Reads at most 100 member ids, deepest level first because of the level desc order.
        QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, modelId);
        qfBuilder.add("view", QCP.equals, viewid);
        List<Long> ids = new ArrayList<>(100);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("DimensionServiceHelper.getViewIds", "eb_viewmember",
                "memberid", qfBuilder.toArray(), "level desc", 100)) {
            for (Row row : dataSet) {
                ids.add(row.getLong("memberid"));
            }
        }
        return ids;
    }

    public static DynamicObject getDimViewById(long viewId, String selectfiled, boolean editViewOnly) {
        QFBuilder qfBuilder = new QFBuilder("id", QCP.equals, viewId);
        // When editViewOnly is true, only a view with usage "0" matches, so a view with any other
        // usage yields null.
        if (editViewOnly) {
            qfBuilder.add("usage", QCP.equals, "0");//编辑视图
        }
        return QueryServiceHelper.queryOne("eb_dimensionview", selectfiled, qfBuilder.toArray());
    }

    public static DynamicObject getDimViewById(long viewId, String selectfiled) {
        // Defaults to the edit-view-only lookup.
        return getDimViewById(viewId, selectfiled, true);
    }

    public static void updateIsLeafByParentId(Long memberId, Long modelId, Long dimensionId, String entityNumber) {
        updateIsLeafByParentId(new Long[] {memberId}, modelId, dimensionId, entityNumber);
    }

    public static void updateIsLeafByParentId(Collection<Long> memberIds, Long modelId, Long dimensionId, String entityNumber) {
        updateIsLeafByParentId(memberIds.toArray(new Long[0]), modelId, dimensionId, entityNumber);
    }

    public static void updateIsLeafByParentId(Long[] memberIds, @NotNull Long modelId, @NotNull Long dimensionId, @NotNull String entityNumber) {
        // Null or empty input does nothing, so no query is run.
        if (memberIds == null || memberIds.length == 0) {
            return;
        }

        // The table is the member tree table of a system dimension, the table alias of
        // eb_viewmember, or else the user-defined structure table.
        String table = "t_eb_structofdefined";
        SysDimensionEnum sde = SysDimensionEnum.getEnumByMemberTreemodel(entityNumber);
        if (sde != null) {
            table = sde.getMemberTreetable();
        } else if ("eb_viewmember".equals(entityNumber)) {
            table = BusinessDataServiceHelper.newDynamicObject(entityNumber).getDynamicObjectType().getAlias();
        }

        SqlBuilder sql = new SqlBuilder();
        // Finds which of the given members appear as parent of some row in the same model and
        // dimension, that is, which still have children.
        sql.append("select distinct fparentid from ").append(table).append(" where fmodelid = ? ", modelId);
        sql.append(" and fdimensionid = ?", dimensionId);
        sql.append(" and ").appendIn("fparentid", memberIds);

        Set<Long> hasChildren = Sets.newHashSetWithExpectedSize(memberIds.length);
        try (DataSet ds = DB.queryDataSet("queryParentSize", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                for (Row row : ds) {
                    hasChildren.add(row.getLong(0));
                }
            }
        }

        // Loads only id and isleaf for the given members, filtered by id alone.
        DynamicObject[] loads = BusinessDataServiceHelper.load(entityNumber, "id, isleaf", new QFilter[]{
                new QFilter("id", QCP.in, memberIds)
        });

        // A member with children gets 0 and one without gets 1; e.g. ids 10 and 11, where only 10
        // is a parent, become 0 and 1.
        for (DynamicObject load : loads) {
            if (hasChildren.contains(load.getLong("id"))) {
                load.set("isleaf", 0);
            } else {
                load.set("isleaf", 1);
            }
        }

        SaveServiceHelper.save(loads);
    }

    //更新往来组织“上级往来组织”的叶子节点状态
    public static void updateParentIsleafOfIC(long modelId){
        //update endentity parentic isleaf
        QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, modelId);
        // Loads the two internal-company group members numbered ICEntity and ICOEntity of the
        // model.
        QFilter innerOrg = new QFilter("number", QCP.equals, "ICEntity");
        QFilter outerOrg = new QFilter("number", QCP.equals, "ICOEntity");
        qfBuilder.add(innerOrg.or(outerOrg));

        Map<Object,DynamicObject> inOutOrgObjects = BusinessDataServiceHelper.loadFromCache("epm_icmembertree","id,number,isleaf",qfBuilder.toArrays());
        if (inOutOrgObjects == null){
            return;
        }
        // An id stays 0 when its node is absent, and the map lookup below then finds no object.
        long innerOrgId = 0;
        long outerOrgId = 0;

        for (Map.Entry<Object, DynamicObject> entry:inOutOrgObjects.entrySet()){
            DynamicObject value = entry.getValue();
            String orgNumber = value.getString("number");
            if("ICEntity".equals(orgNumber)){
                innerOrgId = value.getLong("id");
            }else if("ICOEntity".equals(orgNumber)){
                outerOrgId = value.getLong("id");
            }
        }

        // Any child row under the node, enabled or not, marks it as not a leaf.
        boolean existInnerOrgChild = QueryServiceHelper.exists("epm_icmembertree",new QFilter("model",QCP.equals,modelId)
                .and(new QFilter("parent",QCP.equals,innerOrgId)).toArray());

        DynamicObject innerOrgObject = inOutOrgObjects.get(innerOrgId);
        if (innerOrgObject != null){
            innerOrgObject.set("isleaf",existInnerOrgChild?0:1);
        }

        boolean existOuterOrgChild = QueryServiceHelper.exists("epm_icmembertree",new QFilter("model",QCP.equals,modelId)
                .and(new QFilter("parent",QCP.equals,outerOrgId)).toArray());
        DynamicObject outerOrgObject = inOutOrgObjects.get(outerOrgId);
        if (outerOrgObject != null) {
            outerOrgObject.set("isleaf", existOuterOrgChild ? 0 : 1);
        }
        SaveServiceHelper.save(new DynamicObject[]{innerOrgObject, outerOrgObject});

    }
    /**
     * Returns the numbers of leaf members of one dimension in memberKey's tree, or an empty list.
     */
    @SuppressWarnings("AlibabaUndefineMagicConstant")
    public static List<String> getMemberByMemKey(Long modelId, String memberKey, Long dimensionId) {
        List<String> memList = new ArrayList<>(16);
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add(new QFilter("isleaf", QCP.equals, true));
        qfBuilder.add(new QFilter("dimension", QCP.equals, dimensionId));

        // For the entity tree only, offset entries whose source is the view-member value are left
        // out.
        if (SysDimensionEnum.Entity.getMemberTreemodel().equals(memberKey)) {
            qfBuilder.add(new QFilter("offsetsource", "!=", OffsetEntrySourceEnum.VIEW_MEMBER.getIndex()));
        }
        DynamicObjectCollection dcs = QueryServiceHelper.query(memberKey, "number", qfBuilder.toArray());
        if (dcs == null || dcs.size() == 0) {
            return memList;
        }

        for (DynamicObject dc : dcs) {
            memList.add(dc.getString("number"));
        }
        return memList;
    }

    /**
     * Defaults to leaf accounts only.
     */
    public static List<String> getAccountByDataset(@NotNull Long modelId, @NotNull Long datasetId) {
        return getAccountByDataset(modelId, datasetId, false);
    }

    public static List<String> getAccountByDataset(@NotNull Long modelId,
                                                   @NotNull Long datasetId, boolean isIncludeNotLeaf) {
        List<String> memList = new LinkedList<>();
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", QCP.equals, modelId));
        builder.add(new QFilter("dataset", QCP.equals, datasetId));
        // Unless isIncludeNotLeaf is set, only rows with isleaf '1' are kept.
        if (!isIncludeNotLeaf) {
            builder.add(new QFilter("isleaf", QCP.equals, '1'));
        }

        DynamicObjectCollection dcs = QueryServiceHelper.query("epm_accountmembertree",
                "number", builder.toArray());
        if (dcs == null || dcs.isEmpty()) {
            return memList;
        }

        for (DynamicObject dc : dcs) {
            memList.add(dc.getString("number"));
        }
        return memList;
    }

    public static DynamicObject updateIcEntityParentIsLeaf(long parentId) {
        // Only enabled children count, so a parent whose children are all disabled becomes a leaf.
        QFilter qfParent = new QFilter("parent" , QCP.equals, parentId);
        QFilter qfEnable = new QFilter("enable", "=", "1");
        DynamicObjectCollection query = QueryServiceHelper.query("epm_icmembertree", "id",
                new QFilter[]{qfParent,qfEnable});
        // Loads the full parent record, sets isleaf from the child count, saves it and returns the
        // saved object.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(parentId, "epm_icmembertree");
        if (query.size() > 0){
            object.set("isleaf","0");
        } else {
            object.set("isleaf","1");
        }
        SaveServiceHelper.save(new DynamicObject[]{object});
        return object;
    }
    /**
     * The root is the member at level 1 of the dimension; null when there is none.
     */
    public static Long queryMemberRootId(long modelId, long dimensionId, String memberKey) {
        QFBuilder qfBuilder = new QFBuilder("model", QCP.equals, modelId);
        qfBuilder.add("dimension", QCP.equals, dimensionId);
        qfBuilder.add("level", QCP.equals, 1);
        DynamicObject object = QueryServiceHelper.queryOne(memberKey, "id", qfBuilder.toArray());
        return object==null?null:object.getLong("id");
    }

    public static List<DynamicObject> queryChildren(String selectFields, long parentId, String entityNumber) {
        QFBuilder builder = new QFBuilder();
        builder.add("parent", QCP.equals, parentId);
        // Direct children only. Except in the view member table, members whose source is the
        // analyze-view value are skipped.
        if (!"eb_viewmember".equals(entityNumber)) {
            builder.add("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        }
        DynamicObjectCollection query = QueryServiceHelper.query(entityNumber, selectFields, builder.toArray());
        return new ArrayList<>(query);
    }

    public static List<DynamicObject> queryAccountChildren(String selectFields, long parentId, long datasetId) {
        QFBuilder builder = new QFBuilder();
        builder.add("parent", QCP.equals, parentId);
        builder.add("dataset", QCP.equals, datasetId);
        // Direct account children, limited to one dataset and likewise skipping analyze-view
        // members.
        builder.add("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        DynamicObjectCollection query = QueryServiceHelper.query(SysDimensionEnum.Account.getMemberTreemodel(), selectFields, builder.toArray());
        return new ArrayList<>(query);
    }

    /**
     * Builds trees of the dimension's share members and groups the top nodes by their parent id;
     * e.g. S1 under P and S2 under S1 give {P: [S1 with child S2]}.
     */
    public static Map<String, List<TreeNode>> queryShareMemberGroupByParentId(Long modelid, Long dmensionid, String selectFields) {
        QFBuilder qf = new QFBuilder("model", QCP.equals, modelid);
        qf.add("dimension", QCP.equals, dmensionid);

        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimsharemember", selectFields, qf.toArray());
        Map<String, TreeNode> map = new HashMap<>(query.size());

        // 按id建立所有节点
        if (query.size() > 0){
            // Every property of the row type becomes a node property, read from the first row
            // because all rows share one type.
            String[] fields = query.get(0).getDynamicObjectType().getProperties().stream().map(IMetadata::getName).toArray(String[]::new);
            for (DynamicObject object : query){
                map.put(object.getString("id"), TreeNodeUtils.createTreeNodeByObject(object, object.getString("number"), fields));
            }
        }
        Set<String> ids = new HashSet<>(16);
        // Links each node to its parent when that parent is also a share member in the result, and
        // records the linked ids; the order of children follows HashMap iteration.
        for (Map.Entry<String, TreeNode> entry : map.entrySet()){
            TreeNode node = entry.getValue();
            Long parentId = (Long) TreeNodeUtils.getNodeProperties("parent", node);
            TreeNode parent = map.get(String.valueOf(parentId));
            if (parent != null) {
                List<TreeNode> children = parent.getChildren();
                if (children == null) {
                    children = new ArrayList<>(10);
                    parent.setChildren(children);
                }
                children.add(node);
                ids.add(node.getId());
            }
        }

        // Removing linked nodes leaves only those whose parent is not a share member; nested nodes
        // stay reachable through getChildren.
        for (String id : ids){
            map.remove(id);
        }
        return map.values().stream().collect(Collectors.groupingBy(TreeNode::getParentid));
    }

    /**
     * Flat version: share members under any of pids, grouped by parent id without nesting.
     */
    public static Map<String, List<TreeNode>> queryShareMemberByParentIds(Long modelid, Long dmensionid, String selectFields, Collection<Long> pids) {
        QFBuilder qf = new QFBuilder("model", QCP.equals, modelid);
        qf.add("dimension", QCP.equals, dmensionid);
        qf.add("parent", QCP.in, pids);
        DynamicObjectCollection query = QueryServiceHelper.query("eb_dimsharemember", selectFields, qf.toArray());
        Map<String, List<TreeNode>> map = new HashMap<>(16);

        if (query.size() > 0){
            String[] fields = query.get(0).getDynamicObjectType().getProperties().stream().map(IMetadata::getName).toArray(String[]::new);
            for (DynamicObject object : query) {
                TreeNode node = TreeNodeUtils.createTreeNodeByObject(object, object.getString("number"), fields);
                List<TreeNode> treeNodes = map.computeIfAbsent(node.getParentid(), v -> new ArrayList<>(10));
                treeNodes.add(node);
            }
        }
        return map;
    }

    @SuppressWarnings("AlibabaUndefineMagicConstant")
    public static void afterCreateDim(long modelId, long dimId, long memberId) {

        // For every budget template of the model, appends one viewpoint row that holds the new
        // dimension and member.
        QFilter fmodelid = new QFilter("model", QCP.equals, modelId);
        DynamicObjectCollection dcs = QueryServiceHelper.query("eb_templateentity_bg", "id", new QFilter[]{fmodelid});
        List<Long> ids = new ArrayList<>();
        for (DynamicObject dd : dcs) {
            ids.add(dd.getLong("id"));
        }
        DynamicObject[] oo = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType("eb_templateentity_bg"));
        for (DynamicObject obj : oo) {
            DynamicObjectCollection dcss = obj.getDynamicObjectCollection("viewpointmembentry");
            DynamicObject item = new DynamicObject(dcss.getDynamicObjectType());
            item.set("viewdimension", dimId);
            item.set("viewmembid", memberId);
            // seq continues after the existing rows; e.g. a template with 3 rows gets seq 4.
            item.set("seq", dcss.size() + 1);
            dcss.add(item);
        }
        // Templates are saved first and only then removed from the template cache by id.
        SaveServiceHelper.save(oo);
        Long[] ids1 = Arrays.stream(oo).map(o -> o.getLong("id")).toArray(Long[]::new);
        TemplateServiceHelper.removeTemplateModelCacheByIds(modelId,ids1);
    }

    /**
     * Same load as getUserDefineDimensionNumAndNameByModel, but returns the id, number and name
     * records as a list.
     */
    public static List<DynamicObject> getUserDefineDimensionList(long modelId, boolean needSeq) {
        List<DynamicObject> userDefineDimList = new ArrayList<>(16);
        Collection<DynamicObject> dims = BusinessDataServiceHelper.loadFromCache("epm_dimension", "id,number,name",
                new QFBuilder().add("model", QCP.equals, modelId)
                        .add("issysdimension", QCP.equals, false).toArray(), "dseq").
                values();
        userDefineDimList.addAll(dims);
        return userDefineDimList;
    }
}
