package kd.epm.eb.olap.api.metadata;

import java.io.Serializable;

/**
 * Coordinates of one cell: a member number per dimension, in the dimension order of the request.
 */
public interface IKDCellMeta extends Serializable {

    String[] getNumber();

    /**
     * The member numbers joined into one text, usable as a map key.
     */
    String getKey();
}
