package kd.epm.eb.olap.api.dataSource;

import java.io.Serializable;

/**
 * The OLAP server a cube is loaded from.
 */
public interface IKDOlapServer extends Serializable {
}
