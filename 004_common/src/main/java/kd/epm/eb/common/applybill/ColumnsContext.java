/*
 * Bundles the main columns, the business columns and an entity sequence number for one entity. The
 * constructor stores the lists as given without copying them, and there are no setters, so only
 * the contents of the lists can change.
 */
package kd.epm.eb.common.applybill;

import java.util.List;

import kd.epm.eb.common.applytemplatecolumn.BaseColumn;

public class ColumnsContext {
    private List<BaseColumn> mainColumns;
    private List<BaseColumn> bizColumns;
    private int entitySeq;

    public ColumnsContext(List<BaseColumn> mainColumns, List<BaseColumn> bizColumns, int entitySeq){
        this.mainColumns = mainColumns;
        this.bizColumns = bizColumns;
        this.entitySeq = entitySeq;
    }

    public List<BaseColumn> getMainColumns() {
        return mainColumns;
    }

    public List<BaseColumn> getBizColumns() {
        return bizColumns;
    }

    public int getEntitySeq() {
        return entitySeq;
    }
}
