package kd.epm.eb.olap.api.dataSource;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.olap.api.base.IKDProperties;
import kd.epm.eb.olap.api.metadata.IKDCube;
import kd.epm.eb.olap.api.metadata.IOlapData;
import kd.epm.eb.olap.api.metadata.IOlapQuery;
import kd.epm.eb.olap.api.query.IKDQueryView;

/**
 * A request to the OLAP service: what to read (olap query) or what to save (olap data) on one
 * cube, with its options.
 */
public interface IKDOlapRequest extends Serializable {

    String getId();

    /**
     * Id of the cube, that is of the model.
     */
    Long getCubeId();

    Long getBizModelId();

    Long getDatasetId();

    /**
     * Views chosen per dimension number; null when the dataset's views apply.
     */
    Map<String, Long> getViewMap();

    IOlapQuery getOlapQuery();

    IOlapData getOlapData();

    IKDProperties getProperties();

    /**
     * Member numbers per dimension number that the queries ask for.
     */
    Map<String, Set<String>> getRefMember();

    /**
     * Members referenced by calculation formulas, kept apart for formulas with a dimension sum.
     */
    Map<String, Set<String>> getRefMemberByCalc(IKDCube cube, boolean hasScope);

    void setView(IKDQueryView view);

    IKDQueryView getView();

    /**
     * A copy whose entity members are limited to the given ones.
     */
    IKDOlapRequest copy(Set<String> orgMembers);

    IKDOlapRequest copy();
}
