/*
 * Looks up the change type member of a business model by number, here the fixed numbers
 * "Occupation" and "Execute". Each lookup comes back either as a field map through the query data
 * set or as a DynamicObject through queryOne. The map is read from the change type dimension's
 * member entity, and loadChangeType turns such a map into a Member with its Dimension. The
 * overloads that take a nested map memoize results per model id and per change type number in that
 * caller-owned map.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;

public class ChangeTypeServiceHelper {

    /**
     * These fields provide the dimension keys that loadChangeType reads.
     */
    public static final String FIELDS = "id, number, name, isleaf, dimension.id, dimension.name, dimension.number," +
            " dimension.shortnumber, dimension.dseq, dimension.fieldmapped";

    /**
     * Builds a Member from a map shaped like queryChangeType's result. The casts need id values as
     * Long, text values as String and isleaf as Boolean, otherwise a ClassCastException follows.
     */
    public static Member loadChangeType(Map<String, Object> object){
        if(object==null){
            return null;
        }

        Member changeType = new Member((Long) object.get("id"));
        changeType.setNumber((String) object.get("number"));
        changeType.setName((String) object.get("name"));
        changeType.setLongNumber((String) object.get("longnumber"));
        changeType.setLeaf((Boolean) object.get("isleaf"));
        Dimension dimension = new Dimension((Long) object.get("dimension.id"));
        dimension.setNumber((String) object.get("dimension.number"));
        dimension.setName((String) object.get("dimension.name"));
        changeType.setDimension(dimension);
        return changeType;
    }
    /**
     * 查询变动类型-预算占用
     */
    public static Map<String, Object> getOccupy(BizModel model) {
        return queryChangeType(model, "Occupation", FIELDS);
    }



    public static Map<String, Object> getExecuted(BizModel model) {
        return queryChangeType(model, "Execute", FIELDS);
    }

    public static DynamicObject getOccupyObj(BizModel model){
        return queryChangeTypeObj(model, "Occupation", FIELDS);
    }

    public static DynamicObject getExecutedObj(BizModel model){
        return queryChangeTypeObj(model, "Execute", FIELDS);
    }

    /**
     * 查询变动类型
     */
    public static Map<String, Object> queryChangeType(BizModel model, String number, String fields) {
        if(model == null || StringUtils.isEmpty(number)){
            return null;
        }

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", model.getId()));
        builder.add(new QFilter("number", "=", number));
        Map<String, Object> changeType = null;
        // The member entity defaults to the enum's tree model and is replaced by the dimension's
        // own model when the business model has a change type dimension. The query is limited to
        // one row.
        String memberModel = SysDimensionEnum.ChangeType.getMemberTreemodel();
        Dimension dimension = model.getDimension(SysDimensionEnum.ChangeType.getNumber());
        if(dimension!=null){
            memberModel = dimension.getMemberModel();
        }
        try (DataSet ds = QueryServiceHelper.queryDataSet("queryChangeType", memberModel,
                StringUtils.isEmpty(fields) ? FIELDS : fields, builder.toArrays(), null, 1)) {
            changeType = CommonServiceHelper.transDataMap(ds);
        }

        return changeType;
    }

    /**
     * Unlike queryChangeType, this returns null when the business model has no change type
     * dimension instead of falling back to the default entity.
     */
    public static DynamicObject queryChangeTypeObj(BizModel model, String number, String fields) {
        if(model == null || model.getId() == null || StringUtils.isEmpty(number)){
            return null;
        }

        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", model.getId()));
        builder.add(new QFilter("number", "=", number));
        Dimension dimension = model.getDimension(SysDimensionEnum.ChangeType.getNumber());
        if(dimension!=null) {
            return QueryServiceHelper.queryOne(dimension.getMemberModel(),
                    StringUtils.isEmpty(fields) ? FIELDS : fields, builder.toArrays());
        }
        return null;
    }

    /**
     * 查询变动类型-预算占用
     */
    public static Map<String, Object> getOccupation(BizModel model,
                                                    Map<Long, Map<String, Map<String, Object>>> changeTypes) {
        if(model == null || model.getId()==null){
            return null;
        }
        Map<String, Object> changeType = null;
        if (changeTypes != null) {
            // HashMap.computeIfAbsent does not store a null result, so a change type that is not
            // found is queried again on every call.
            Map<String, Map<String, Object>> types = changeTypes.computeIfAbsent(model.getId(),
                    key->new HashMap<>());

            changeType = types.computeIfAbsent("Occupation",
                    key->getOccupy(model));
        } else {
            changeType = getOccupy(model);
        }

        return changeType;
    }

    /**
     * 查询变动类型-预算执行
     */
    public static Map<String, Object> getExecuted(BizModel model,
                                                  Map<Long, Map<String, Map<String, Object>>> changeTypes) {
        if(model == null || model.getId()==null){
            return null;
        }
        Map<String, Object> changeType = null;
        if (changeTypes != null) {
            Map<String, Map<String, Object>> types = changeTypes.computeIfAbsent(model.getId(),
                    key->new HashMap<>());

            changeType = types.computeIfAbsent("Execute",
                    key->getExecuted(model));
        } else {
            changeType = getExecuted(model);
        }
        return changeType;
    }
}
