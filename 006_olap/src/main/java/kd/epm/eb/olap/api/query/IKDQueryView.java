package kd.epm.eb.olap.api.query;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.olap.api.metadata.IKDCell;

/**
 * Result of a query: the cells read. The list can be added to.
 */
public interface IKDQueryView extends Serializable {

    List<IKDCell> getCells();
}
