package kd.epm.eb.common.ebComputing.datasource;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

interface IDataSource {

    /**
     * get all dimensions of a cube
     * @param cubeNumber cube number
     * @return list of  dimensions number
     */
    List<String> getAllDimension(String cubeNumber);

    /**
     * get a dimension in a cube
     * @param cubeName cube number
     * @param dimension dimension number
     * @return the dimension, or null if none is found
     */
    DynamicObject getMember(String cubeName, String dimension);

    /**
     * Entity member lookups leave out exchange-rate members; returns null when no member matches.
     */
    Collection<DynamicObject> getMemberDetail(String modelName,long memberId,long modelId,String dimension);
}
