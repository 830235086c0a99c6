/*
 * Reads a model's dimension records from the epm_dimension entity and member rows from a
 * caller-named entity, through plain queries and cache-backed loading.
 */
package kd.epm.eb.common.ebComputing.datasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.ebcommon.common.util.QFBuilder;

class DataSource implements IDataSource {

    /**
     * cubeNumber is matched against model.number; returns each dimension number found, or an empty
     * list when none match.
     */
    @Override
    public List<String> getAllDimension(String cubeNumber){

        List<String> dimNums = new ArrayList<>();
        QFBuilder qf = new QFBuilder();
        qf.add("model.number", "=", (Object)cubeNumber);
        DynamicObjectCollection coll = QueryServiceHelper.query("epm_dimension", "number", qf.toArray());
        coll.forEach(e -> dimNums.add(e.getString("number")));
        return dimNums;

    }

    /**
     * Matches both dimension number and model number; when several rows match, returns whichever
     * entry the map yields first, and null when none match.
     */
    @Override
    public DynamicObject getMember(String cubeName, String dimension){
        QFilter qcd = new QFilter("number", "=", (Object)dimension);
        QFilter qcf = new QFilter("model.number", "=", (Object)cubeName);
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("epm_dimension", "id,model,membermodel", new QFilter[] { qcd, qcf });
        if (result != null && !result.isEmpty()) {
            return result.values().iterator().next();
        }
        return null;

    }

    @Override
    public Collection<DynamicObject> getMemberDetail(String modelForm, long dimensionId, long modelId, String dimension) {


        QFilter[] qcfs = null;
        QFilter qcd = new QFilter("dimension", "=", dimensionId);
        QFilter qcf = new QFilter("model", "=", (Object)modelId);
        // Only the dimension literally named Entity also filters out exchange-rate members.
        if ("Entity".equals(dimension)) {
            QFilter qcIs = new QFilter("isexchangerate", "=", Boolean.valueOf(false));
            qcfs = new QFilter[] { qcd, qcf, qcIs };
        } else
            qcfs = new QFilter[] { qcd, qcf };
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(modelForm, "id,number,aggoprt,dseq,level,parent,dimension.number,storagetype,isshare,isleaf,model.id", qcfs);
        // Returns null rather than an empty collection when nothing matches, so callers must check
        // for null.
        if (result != null && !result.isEmpty())
            return result.values();
        return null;

    }

}
