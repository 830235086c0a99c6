/*
 * Loads model records by id and reads model settings, looking in both epm_model and bcm_model
 * because a model id may belong to either entity. FIELDS fixes the columns read for the BizModel
 * wrappers. The single-id lookup tries epm_model first, while the batch lookup tries bcm_model
 * first and only queries epm_model for the ids still missing. A separate routine refreshes the
 * referenced flag of data sources straight through SQL.
 */
package kd.epm.eb.common.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.model.BizModel;

public class ModelUtils {

    /**
     * Columns loaded for a model and handed to BizModel. creator.id and creator.name pull fields
     * of the referenced creator.
     */
    public final static String FIELDS = "id, "
        + "name, "
        + "number, "
        + "shownumber, "
        + "reporttype, "
        + "creator.id, "
        + "creator.name, "
        + "datasource,"
        + "version";

    public static BizModel getBizModel(Long modelId){
        return new BizModel(getModel(modelId));
    }

    public static DynamicObject getModel(Long modelId){

        // Id 0 is treated as having no model and is rejected before any query.
        if(modelId == 0){
            throw new KDBizException("model id is null.");
        }

        QFBuilder builder =new QFBuilder();
        builder.add(new QFilter("id", "=", modelId));
        QFilter[] filters =builder.toArrays();
        DynamicObject object= BusinessDataServiceHelper.loadSingleFromCache("epm_model", FIELDS, filters);
        // The bcm_model fallback passes no field list, so it loads that entity's full set of
        // fields rather than FIELDS.
        if(object == null)
            object = BusinessDataServiceHelper.loadSingleFromCache("bcm_model", filters);

        return object;
    }

    public static Map<Long, BizModel> getModel(Set<Long> modelIds){

        // A null or empty id set is rejected rather than answered with an empty map.
        if(modelIds == null || modelIds.isEmpty()){
            throw new KDBizException("model id is null.");
        }
        Map<Long, BizModel> bizModelMap = new HashMap<>();

        QFBuilder builder =new QFBuilder();
        builder.add(new QFilter("id", "in", modelIds));
        Map<Object, DynamicObject> models = BusinessDataServiceHelper.loadFromCache("bcm_model", FIELDS, builder.toArrays());
        models.values().forEach(model -> {
            bizModelMap.put(model.getLong("id"), new BizModel(model));
        });

        /**
         * bcm_model中未查到的模型，再从epm_model中查询.
         */
        if(bizModelMap.size() < modelIds.size()){
            Set<Long> tmpModelIds = new HashSet<>(modelIds.size());
            tmpModelIds.addAll(modelIds);
            // The keys of the loaded map are the primary keys found, so removing them leaves only
            // the ids still unresolved.
            tmpModelIds.removeAll(models.keySet());
            if(!tmpModelIds.isEmpty()){
                builder.clear();
                builder.add(new QFilter("id", "in", tmpModelIds));
                models = BusinessDataServiceHelper.loadFromCache("epm_model", FIELDS, builder.toArrays());
                models.values().forEach(model -> {
                    bizModelMap.put(model.getLong("id"), new BizModel(model));
                });
            }
        }
        return bizModelMap;
    }

    public static String getDetailedPeriod(Long modelid) {
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("epm_model", "id,isdetailtomonth,isdetailtoqrt,isdetailtohalfyear", new QFilter("id", "=", modelid).toArray());
        String periodType = null;
        // The first flag that is set wins, in the order month, quarter, half year. A model with
        // none set returns null. A missing model row fails when its flag is read.
        if (dynamicObject.getBoolean("isdetailtomonth")) {
            periodType = "1";
        } else if (dynamicObject.getBoolean("isdetailtoqrt")) {
            periodType = "2";
        } else if (dynamicObject.getBoolean("isdetailtohalfyear")) {
            periodType = "3";
        }
        return periodType;
    }

    public static void updateDataSourceState(){
        // 去掉未被模型关联的
        DB.execute(BgBaseConstant.epm, "update t_eb_datasource set fquote = 0 where not exists (select fdatasource from t_eb_model where fdatasource = t_eb_datasource.fid)" );
        // 取被模型关联的
        DB.execute(BgBaseConstant.epm, "update t_eb_datasource set fquote = 1 where exists (select fdatasource from t_eb_model where fdatasource = t_eb_datasource.fid)" );

    }
}
