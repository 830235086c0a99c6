/*
 * Carries the state of one OLAP request and makes copies of it, optionally narrowed to a set of
 * entity members. Dataset and user fall back to the attached data object when they are not set
 * directly, so a request that holds only data can take both from it. copy() builds a fresh
 * instance of the runtime subclass through its no-argument constructor, so every concrete subclass
 * needs one. copy(Set) starts from copy() and then replaces the query with a rebuilt one whose
 * entity dimension is trimmed.
 */
package kd.epm.eb.olap.impl.dataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.query.IKDQuery;
import kd.epm.eb.olap.impl.base.KDProperties;
import kd.epm.eb.olap.impl.query.KDQuery;
import kd.epm.eb.olap.impl.query.OlapQuery;

/**
 * Holds what every request carries: its id, the cube, business model and dataset, the views, the
 * query or the data, and the options. Copies are made as instances of the concrete class.
 */
public abstract class AbstractKDOlapRequest implements IKDOlapRequest {

    private static final long serialVersionUID = -4920040785146311563L;

    /**
     * Each instance, including each copy, gets a random UUID when it is constructed, so a copy
     * never shares the id of its source.
     */
    private String id = UUID.randomUUID().toString();
    private Long cubeId;
    private Long bizModelId;
    private Long datasetId;
    private Long userId;
    private Map<String, Long> viewMap;
    private IOlapQuery olapQuery;
    private IOlapData olapData;
    /**
     * Starts as an empty property set; copy() gives the clone its own copy, so changing options on
     * a clone does not change the source.
     */
    private KDProperties properties = new KDProperties();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Long getCubeId() {
        return cubeId;
    }

    public void setCubeId(Long cubeId) {
        this.cubeId = cubeId;
    }

    @Override
    public Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    @Override
    public Long getDatasetId() {
        // An explicitly set dataset wins; only when it is null is the data object's dataset
        // returned, and when both are null the result is null.
        if (datasetId == null && olapData != null) {
            return olapData.getDatasetId();
        }
        return datasetId;
    }

    public void setDatasetId(Long datasetId) {
        this.datasetId = datasetId;
    }

    /**
     * The user the request runs for; null means the current user.
     */
    public Long getUserId() {
        // Same fallback as getDatasetId. AbstractKDOlapSession.filterMemberPermission turns a null
        // result into the current user.
        if (userId == null && olapData != null) {
            return olapData.getUserId();
        }
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    @Override
    public Map<String, Long> getViewMap() {
        return viewMap;
    }

    public void setViewMap(Map<String, Long> viewMap) {
        this.viewMap = viewMap;
    }

    @Override
    public IOlapQuery getOlapQuery() {
        return olapQuery;
    }

    public void setOlapQuery(IOlapQuery olapQuery) {
        this.olapQuery = olapQuery;
    }

    @Override
    public IOlapData getOlapData() {
        return olapData;
    }

    public void setOlapData(IOlapData olapData) {
        this.olapData = olapData;
    }

    @Override
    public IKDProperties getProperties() {
        return properties;
    }

    /**
     * Copy limited to the given entity members: every query's entity dimension keeps only those
     * members. A query without an entity dimension is copied as it is.
     */
    @Override
    public IKDOlapRequest copy(Set<String> orgMembers) {
        // When orgMembers is null or there is no query, nothing below runs, so copy(null) gives
        // the same result as copy().
        AbstractKDOlapRequest clone = (AbstractKDOlapRequest) copy();
        if (orgMembers != null && olapQuery != null) {
            // The rebuilt query shares useDimension and the dimension map with the source; among
            // the dimensions, only the entity one is copied, and the others are the same objects
            // as in the source query.
            OlapQuery query = new OlapQuery();
            query.setUseDimension(olapQuery.getUseDimension());
            query.setDimensionMap(olapQuery.getDimensionMap());
            for (IKDQuery kdQuery : olapQuery.getQueries()) {
                List<Dimension> dimensions = new ArrayList<>(kdQuery.getDimension().size());
                for (Dimension dimension : kdQuery.getDimension()) {
                    // The entity dimension is found by its number. Example: members A, B, C with
                    // orgMembers {B, D} leave only B; an empty orgMembers leaves the dimension in
                    // place with an empty member list.
                    if (SysDimensionEnum.Entity.getNumber().equals(dimension.getNumber())) {
                        // Copied before setMembers so the source query's entity dimension keeps
                        // its full member list.
                        Dimension entity = dimension.copy();
                        List<Member> members = new ArrayList<>();
                        for (Member member : entity.getMembers()) {
                            if (orgMembers.contains(member.getNumber())) {
                                members.add(member);
                            }
                        }
                        entity.setMembers(members);
                        dimensions.add(entity);
                    } else {
                        dimensions.add(dimension);
                    }
                }
                query.addQuery(new KDQuery(kdQuery.getName(), kdQuery.getCommandInfo(), dimensions));
            }
            clone.olapQuery = query;
        }
        return clone;
    }

    /**
     * A new request of the same class with a new id, the same query and data, and its own copy of
     * the options.
     */
    @Override
    public IKDOlapRequest copy() {
        AbstractKDOlapRequest clone;
        try {
            // Needs an accessible no-argument constructor on the runtime class; a reflection
            // failure is rethrown as KDBizException carrying only the message.
            clone = getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDBizException("copy olap request error: " + e.getMessage());
        }
        clone.cubeId = cubeId;
        clone.bizModelId = bizModelId;
        clone.datasetId = datasetId;
        clone.userId = userId;
        // viewMap and olapData are passed to the clone by reference, not copied.
        clone.viewMap = viewMap;
        // Only an OlapQuery is copied; any other IOlapQuery implementation is passed to the clone
        // by reference.
        clone.olapQuery = olapQuery instanceof OlapQuery ? ((OlapQuery) olapQuery).copy() : olapQuery;
        clone.olapData = olapData;
        clone.properties = properties.copy();
        return clone;
    }

    @Override
    public String toString() {
        // Goes through getDatasetId(), so the dataset shown may come from the data object.
        return getClass().getSimpleName() + "{id='" + id + "', cubeId=" + cubeId + ", datasetId=" + getDatasetId() + '}';
    }
}
