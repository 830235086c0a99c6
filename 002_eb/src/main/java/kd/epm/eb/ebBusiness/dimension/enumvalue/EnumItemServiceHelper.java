/*
 * Reads enumeration items and values through QueryServiceHelper and joins them to the dimension
 * members of a model. getAllEnumDimensionMember is the main path. It loads the members that carry
 * an enumeration item from four member-tree entities and builds the item-to-values map with
 * getEnumItemMapVlaues. setMemEnumItem then turns each member whose item is known into a
 * MemberEnum, keyed by dimension number and member number. The methods keep no state, and each
 * call queries the data again.
 */
package kd.epm.eb.ebBusiness.dimension.enumvalue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.DataTypeEnum;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;

public class EnumItemServiceHelper {

    public static DynamicObjectCollection queryDimensionEnumItem(long modelId, long dimensionId) {
        // 加载属性
        QFBuilder filters = new QFBuilder();
        // A nonzero modelId takes priority and dimensionId is ignored; only when modelId is 0 does
        // the query filter by dimension.
        if (modelId != 0L) {
            filters.add("model", "=", modelId);
        } else {
            filters.add("dimension", "=", dimensionId);
        }
        DynamicObjectCollection dcs = QueryServiceHelper.query("eb_enumitem", "id,name,datatype,dimension", filters.toArray());
        return dcs;
    }

    public static DynamicObjectCollection queryEnumValue(Set<Long> ids) {
        QFBuilder filters = new QFBuilder();
        filters.add("enumitemid", "in", ids);

        DynamicObjectCollection dcs = QueryServiceHelper.query("eb_enumvalue",
                "id,enumvalue,masterid,enumitemid,name,datatype,dimension", filters.toArray());
        return dcs;
    }

    public static Map<Long, EnumItem> getEnumItemMapVlaues(long modelId) {
        // Passing 0 as dimensionId does nothing here, because a nonzero modelId takes the model
        // branch.
        DynamicObjectCollection dcs = queryDimensionEnumItem(modelId, 0L);
        Set<Long> ids = new HashSet<>();
        for (DynamicObject dc : dcs) {
            ids.add(dc.getLong("id"));
        }
        DynamicObjectCollection doc = queryEnumValue(ids);
        Map<Long, EnumItem> maps = new HashMap<>();
        // Groups the value rows by enumitemid. An item appears in the map only if it has at least
        // one value. Its dimension, data type and name come from the first value row seen, not
        // from the eb_enumitem row.
        for (DynamicObject dc : doc) {
            long enumitemid = dc.getLong("enumitemid");
            if (maps.containsKey(enumitemid) == false) {
                EnumItem enumItem = new EnumItem(enumitemid, dc.getLong("dimension"),
                        DataTypeEnum.valueOfBy(dc.getString("datatype")), dc.getString("name"));
                List<Enumvalue> enumvalues = new ArrayList<>();
                enumvalues.add(new Enumvalue(dc.getLong("id"), dc.getString("masterid"), dc.getString("enumvalue"),
                        enumitemid));
                enumItem.setEnumvalues(enumvalues);
                maps.put(enumitemid, enumItem);
            } else {
                Enumvalue enumvalue = new Enumvalue(dc.getLong("id"), dc.getString("masterid"), dc.getString("enumvalue"),
                        enumitemid);
                maps.get(enumitemid).getEnumvalues().add(enumvalue);
            }
        }
        return maps;
    }


    public static Map<String, MemberEnum> getAllEnumDimensionMember(long modelId) {
        QFBuilder filters = new QFBuilder();
        filters.add("model", "=", modelId);
        // Keeps only members that have an enumeration item set; the same filter array is reused
        // for all four queries.
        filters.add("enumitem", "!=", 0);

        DynamicObjectCollection scenes = QueryServiceHelper.query("epm_scenemembertree",
                "id,number,dimension.id,dimension.number,enumitem",
                filters.toArray());

        DynamicObjectCollection accounts = QueryServiceHelper.query("epm_accountmembertree",
                "id,number,dimension.id,dimension.number,enumitem",
                filters.toArray());

        DynamicObjectCollection changeTypes = QueryServiceHelper.query("epm_changetypemembertree",
                "id,number,dimension.id,dimension.number,enumitem",
                filters.toArray());

        DynamicObjectCollection definedMems = QueryServiceHelper.query("epm_userdefinedmembertree",
                "id,number,dimension.id,dimension.number,dimension,enumitem",
                filters.toArray());

        Map<Long, EnumItem> item2Values = getEnumItemMapVlaues(modelId);
        Map<String, MemberEnum> maps = new HashMap<>();
        // All four collections write into one map, so when two members produce the same key, the
        // one processed later replaces the earlier entry. For example, a user-defined member
        // replaces a scene member with the same key.
        setMemEnumItem(scenes, item2Values, maps);
        setMemEnumItem(accounts, item2Values, maps);
        setMemEnumItem(changeTypes, item2Values, maps);
        setMemEnumItem(definedMems, item2Values, maps);

        return maps;
    }

    private static void setMemEnumItem(DynamicObjectCollection accounts, Map<Long, EnumItem> item2Values, Map<String, MemberEnum> maps) {
        for (DynamicObject a : accounts) {
            long id = a.getLong("id");
            long dimId = a.getLong("dimension.id");

            // A member whose item has no values is missing from item2Values and is skipped without
            // notice.
            EnumItem enumItem = item2Values.get(a.getLong("enumitem"));

            if (enumItem != null) {
                DataTypeEnum dataTypeEnum = enumItem.getDataType();
                String dimNum = a.getString("dimension.number");
                String number = a.getString("number");
                MemberEnum memberEnum = new MemberEnum(id, number, dimId, dimNum, dataTypeEnum, enumItem);
                // The key joins the dimension number and the member number with a bar; dimension
                // Account and member A01 give Account|A01.
                maps.put(dimNum + "|" + number, memberEnum);
            }
        }
    }

}
