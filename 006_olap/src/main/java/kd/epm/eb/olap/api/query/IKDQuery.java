package kd.epm.eb.olap.api.query;

import java.io.Serializable;
import java.util.List;

import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.epm.eb.common.model.Dimension;

/**
 * One named query of a request: the dimensions to read, each with the members asked for.
 */
public interface IKDQuery extends Serializable {

    String getName();

    List<Dimension> getDimension();

    /**
     * The select command the query was built from.
     */
    SelectCommandInfo getCommandInfo();
}
