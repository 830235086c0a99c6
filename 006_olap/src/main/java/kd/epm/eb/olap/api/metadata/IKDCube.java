package kd.epm.eb.olap.api.metadata;

import java.io.Serializable;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.olap.api.base.IKDProperties;

/**
 * A budget cube: one model, addressed by the model id.
 */
public interface IKDCube extends Serializable {

    String getId();

    String getNumber();

    void setNumber(String number);

    String getAlias();

    void setAlias(String alias);

    /**
     * The model cache of the model the cube belongs to.
     */
    IModelCacheHelper getModelCache();

    IKDProperties getProperties();
}
