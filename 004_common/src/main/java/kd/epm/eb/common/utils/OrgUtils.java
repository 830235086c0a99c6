/*
 * Looks up organization-unit records of a given entity within one org view, either as
 * DynamicObjects through the cached business-data loader or as field maps through a DataSet query.
 * Filters are built with QFBuilder on "org", "org.number", "view" and "longnumber", and an empty
 * field list falls back to ORG_STRUCTURE_FIELDS. The hierarchy is read from longnumber, whose
 * segments are joined by "!": ancestors come from splitting it into numbers and loading those
 * units, and descendants come from a "like" match on the prefix plus "!". No state is kept, and
 * the id-based overloads delegate to the QFBuilder variants.
 */
package kd.epm.eb.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.epm.eb.common.model.BizOrgUnit;

/**
 * 组织相关工具类
 */
public class OrgUtils {

    /**
     * Default select list used whenever a caller passes an empty field string; it includes
     * longnumber and org.number, which the hierarchy methods read back from the loaded unit.
     */
    public static final String ORG_STRUCTURE_FIELDS = "id, org.id, org.number, org.name, longnumber, isleaf, parent";

    /**
     * 根据组织id和组织视图和返回字段
     * @param entityNumber
     * @param orgUnitType
     * @param id
     * @return
     */
    public static DynamicObject getOrgUnit(String entityNumber, String orgUnitType, Long id) {
        // Passing null fields makes the four-argument overload fall back to ORG_STRUCTURE_FIELDS.
        return getOrgUnit(entityNumber, orgUnitType, id, null);
    }

    /**
     * 根据组织id和组织视图查询返回相关组织字段字典
     * @param entityNumber
     * @param orgUnitType
     * @param id
     * @return
     */
    public static Map<String, Object> queryOrgUnitMap(String entityNumber, String orgUnitType, Long id ) {
        return queryOrgUnitMap(entityNumber, orgUnitType, id, null);
    }
    /**
     * 根据组织id和组织视图和返回字段
     * @param entityNumber
     * @param orgUnitType
     * @param id
     * @param fields
     * @return
     */
    public static DynamicObject getOrgUnit(String entityNumber, String orgUnitType, Long id, String fields) {
        // A null or zero id returns null before any query is built.
        if(id == null || id == 0L)
            return null;
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("org", QCP.equals, id));
        // The view id arrives as text and is parsed to a long, so a non-numeric value throws
        // NumberFormatException here; for example "01" parses to 1.
        builder.add(new QFilter("view", QCP.equals, Long.parseLong(orgUnitType)));
        return getOrgUnit(entityNumber, builder, fields);
    }

    /**
     * 根据组织id和组织视图查询返回相关组织字段字典
     * @param entityNumber
     * @param orgUnitType
     * @param id
     * @return
     */
    public static Map<String, Object> queryOrgUnitMap(String entityNumber, String orgUnitType, Long id, String fields) {
        // Same guard and filters as getOrgUnit, but the result is a field map read from a DataSet
        // instead of a cached DynamicObject.
        if(id == null || id == 0L)
            return null;
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("org", QCP.equals, id));
        builder.add(new QFilter("view", QCP.equals, Long.parseLong(orgUnitType)));
        return queryOrgUnitMap(entityNumber, builder, fields);
    }

    /**
     * 根据过滤条件查询组织单元
     * @param entityNumber
     * @param builder
     * @return
     */
    public static DynamicObject getOrgUnit(String entityNumber, QFBuilder builder) {
        return getOrgUnit(entityNumber, builder, null);
    }

    /**
     * 根据过滤条件查询组织单元
     * @param entityNumber
     * @param builder
     * @return
     */
    public static DynamicObject getOrgUnit(String entityNumber, QFBuilder builder, String fields) {
        // Returns null rather than an empty object when the entity name is blank or no builder is
        // given.
        if(StringUtils.isEmpty(entityNumber) || builder == null)
            return null;
        DynamicObject orgUnit = BusinessDataServiceHelper.loadSingleFromCache(entityNumber,
                StringUtils.isEmpty(fields) ? ORG_STRUCTURE_FIELDS : fields, builder.toArrays());
        return orgUnit;
    }

    /**
     * 根据过滤条件查询组织单元，返回相关组织字段字典
     * @param entityNumber
     * @param builder
     * @return
     */
    public static Map<String, Object> queryOrgUnitMap(String entityNumber, QFBuilder builder, String fields) {
        if(StringUtils.isEmpty(entityNumber) || builder == null)
            return null;
        // The last argument limits the query to one row, and try-with-resources closes the DataSet
        // on every path.
        try ( DataSet ds = QueryServiceHelper.queryDataSet("queryOrgUnitMap",entityNumber,
                StringUtils.isEmpty(fields) ? ORG_STRUCTURE_FIELDS : fields, builder.toArrays(), null, 1)){
            // With no matching row the block is skipped and the method returns null.
            if(ds != null && ds.hasNext()) {
                Map<String, Object> orgUnitMap = CommonServiceHelper.transDataMap(ds);
                return orgUnitMap;
            }
        }
        return null;
    }

    /**
     * 根据组织视图和组织编码取组织数据
     * @param entityNumber
     * @param orgUnitType
     * @param numbers
     * @return
     */
    public static DynamicObjectCollection getOrgUnitsByNumber(String entityNumber, Integer orgUnitType, Collection<String> numbers) {
        // Always returns a collection, never null; empty or null numbers skip the query.
        DynamicObjectCollection orgUnits = new DynamicObjectCollection();
        if(numbers == null || numbers.isEmpty())
            return orgUnits;
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("org.number", QCP.in, numbers));
        // The view filter is built from the Integer as given, unlike the string-parsed long used
        // by the id-based lookups.
        builder.add(new QFilter("view",QCP.equals, orgUnitType));
        orgUnits = getOrgUnits(entityNumber, builder, ORG_STRUCTURE_FIELDS);
        return orgUnits;
    }

    /**
     * 根据条件查询组织单元
     * @param entityNumber
     * @param builder
     * @return
     */
    public static DynamicObjectCollection getOrgUnits(String entityNumber, QFBuilder builder, String fields ) {
        DynamicObjectCollection orgUnits = new DynamicObjectCollection();
        if(StringUtils.isEmpty(entityNumber) || builder == null)
            return orgUnits;
        // loadFromCache returns a map keyed by primary key; only its values are copied into the
        // result collection.
        Map<Object, DynamicObject> _orgUnits = BusinessDataServiceHelper.loadFromCache(entityNumber,
                StringUtils.isEmpty(fields) ? ORG_STRUCTURE_FIELDS : fields, builder.toArrays());
        if(_orgUnits == null || _orgUnits.isEmpty())
            return orgUnits;
        orgUnits.addAll(_orgUnits.values());
        return orgUnits;
    }

    /**
     * 取编号-组织信息Map
     * @param entityNumber
     * @param orgUnitType
     * @param numbers
     * @return
     */
    public static Map<String, DynamicObject> getOrgUnitMapByNums(String entityNumber, Integer orgUnitType, Collection<String> numbers) {
        Map<String, DynamicObject> objectMap = new HashMap<String, DynamicObject>();
        // Any missing argument yields an empty map, not null.
        if(StringUtils.isEmpty(entityNumber) || orgUnitType == null || numbers == null || numbers.isEmpty())
            return objectMap;
        DynamicObjectCollection objects = getOrgUnitsByNumber(entityNumber, orgUnitType, numbers);
        for(DynamicObject object : objects) {
            // Keys are org.number, so if two returned units share a number, the later one in
            // iteration order replaces the earlier.
            objectMap.put(object.getString("org.number"), object);
        }
        return objectMap;
    }

    /**
     * 根据QFBuilder查询组织信息步返回map数据
     * @param entityNumber
     * @param builder
     * @return
     */
    public static Collection<Map<String, Object>> queryOrgUnits(String entityNumber, QFBuilder builder){
        Collection<Map<String, Object>> orgUnits = new ArrayList<>();
        // Only the builder is checked here; the entity name is passed to the query unchecked.
        if(builder == null)
            return orgUnits;
        // Rows are ordered by longnumber, so a parent such as "A!B" sorts before its children such
        // as "A!B!C" because it is their prefix.
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryOrgUnits",entityNumber, ORG_STRUCTURE_FIELDS,
                builder.toArrays(), "longnumber")){
            if(ds != null) {
                orgUnits = CommonServiceHelper.transDataSet(ds);
            }
        }
        return orgUnits;
    }

    /**
     * 获取父级组织ID
     * @param orgId
     * @param includeSelf
     * @return
     */
    public static Set<Long> getParentIds(String entityNumber, Long orgId, boolean includeSelf, OrgViewTypeEnum orgViewType){
        Set<Long> ids = new HashSet<>();
        // A zero id, blank entity or null view returns an empty set without querying.
        if(StringUtils.isEmpty(entityNumber) || orgId == 0L || orgViewType == null)
            return ids;
        // Loads the unit with the default fields and wraps it so the overload below can read its
        // longnumber.
        DynamicObject orgUnit = getOrgUnit(entityNumber, orgViewType.getViewType(), orgId);
        if(orgUnit != null) {
            BizOrgUnit bizOrgUnit = new BizOrgUnit(entityNumber, orgUnit);
            ids = getParentIds(entityNumber, bizOrgUnit, includeSelf, orgViewType);
        }
        return ids;
    }
    /**
     * 获取父级组织ID
     * @param bizOrgUnit
     * @param includeSelf
     * @return
     */
    public static Set<Long> getParentIds(String entityNumber, BizOrgUnit bizOrgUnit, boolean includeSelf, OrgViewTypeEnum orgViewType){
        Set<Long> ids = new HashSet<>();
        // Guard against missing inputs; the result is an empty set, never null.
        if(StringUtils.isEmpty(entityNumber) || bizOrgUnit == null || bizOrgUnit.getObject() == null
                || orgViewType== null)
            return ids;
        QFBuilder builder = new QFBuilder();
        DynamicObject orgUnit = null;
        // When the wrapper already carries a longnumber its object is reused; otherwise the unit
        // is reloaded by org id and view, selecting only org.number and longnumber.
        if(StringUtils.isNotEmpty(bizOrgUnit.getLongNumber())) {
            orgUnit = bizOrgUnit.getObject();
        } else {
            builder.clear();
            builder.add(new QFilter("org", QCP.equals, bizOrgUnit.getOrgId()));
            builder.add(new QFilter("view", QCP.equals, Integer.valueOf(orgViewType.getViewType())));
            orgUnit = getOrgUnit(entityNumber, builder, "org.number, longnumber");
        }
        if(orgUnit != null) {
            // Each segment is the number of one unit on the path; for example "A!B!C" gives A, B
            // and C, the last being the unit itself.
            String[] numbers = orgUnit.getString("longnumber").split("!");
            Set<String> numSets = new HashSet<>();
            if(numbers != null) {
                for(String number : numbers) {
                    numSets.add(number);
                }
                // Dropping the unit's own number keeps only ancestors, turning A, B, C into A and
                // B.
                if(!includeSelf) {
                    numSets.remove(orgUnit.getString("org.number"));
                }
            }
            builder.clear();
            // The collected numbers are resolved back to org ids by querying units of the same
            // view, selecting only org.id.
            builder.add(new QFilter("org.number", QCP.in, numSets));
            builder.add(new QFilter("view", QCP.equals, Long.parseLong(orgViewType.getViewType())));
            DynamicObjectCollection orgUnits = getOrgUnits(entityNumber, builder, "org.id");
            if(orgUnits != null) {
                for(DynamicObject parent : orgUnits) {
                    ids.add(parent.getLong("org.id"));
                }
            }
        }
        return ids;
    }

    /**
     * 查询下级组织
     * @param entityNumber
     * @param orgViewType
     * @param orgId
     * @param hasSelf
     * @return
     */
    public static List<Map<String, Object>> queryChildren(String entityNumber, OrgViewTypeEnum orgViewType, Long orgId, boolean hasSelf){
        List<Map<String, Object>> childrens = new ArrayList<>();
        // A null or zero id returns an empty list without querying.
        if(orgId == null || orgId == 0L) {
            return childrens;
        }
        // Fetched with the default fields so that longnumber is available for the descendant
        // pattern.
        Map<String, Object> orgUnit = queryOrgUnitMap(entityNumber, orgViewType.getViewType(), orgId);
        if(orgUnit != null) {
            // When requested, the unit itself goes first in the result, ahead of its descendants.
            if(hasSelf) {
                childrens.add(orgUnit);
            }
            QFBuilder builder = new QFBuilder();
            builder.add(new QFilter("view", QCP.equals, Long.parseLong(orgViewType.getViewType())));
            // The pattern is the unit's longnumber plus "!%", so "A!B" gives "A!B!%", which
            // matches descendants at any depth but neither the unit itself nor a sibling like
            // "A!BX".
            builder.add(new QFilter("longnumber", QCP.like, orgUnit.get("longnumber") + "!" + "%"));
            // The child query uses the same entity as the unit lookup.
            childrens.addAll(queryOrgUnits(entityNumber, builder));
        }
        // Descendants follow in longnumber order, as queryOrgUnits sorts them; an unknown unit
        // yields an empty list.
        return childrens;
    }
}
