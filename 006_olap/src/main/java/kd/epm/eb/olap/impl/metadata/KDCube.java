/*
 * Describes one cube: a fixed id and server, a number and alias that can change, and a property
 * set that is created with the cube and returned as the same object each time.
 */
package kd.epm.eb.olap.impl.metadata;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.dataSource.IKDOlapServer;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.impl.base.KDProperties;

/**
 * Default {@link IKDCube}; the id is the model id as text.
 */
public class KDCube implements IKDCube {

    private static final long serialVersionUID = -4183349071431917093L;

    private final String id;
    private final IKDOlapServer server;
    private String number;
    private String alias;
    /**
     * Built once per cube and never replaced, so properties set through the getter stay with this
     * cube.
     */
    private final IKDProperties properties = new KDProperties();

    public KDCube(String id, IKDOlapServer server) {
        this.id = id;
        this.server = server;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getNumber() {
        return number;
    }

    @Override
    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public IModelCacheHelper getModelCache() {
        // The id is parsed as a long on every call, so it must be numeric text; a null or
        // non-numeric id throws NumberFormatException here rather than in the constructor.
        return ModelCacheContext.getOrCreate(Long.valueOf(id));
    }

    @Override
    public IKDProperties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "KDCube{id='" + id + "', number='" + number + "', server=" + server + '}';
    }
}
