/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import java.util.List;
import kd.bos.entity.datamodel.ListField;
/**
 * In this stub getData, getKeyFields and getListFields give null and the counts 0, unlike the host
 * platform's provider, which queries the list's records.
 */
public class ListDataProvider {

    public DynamicObjectCollection getData(int start, int limit) {
        return null;
    }

    public int getRealCount() {
        return 0;
    }

    public void setOrderByExpr(String orderByExpr) {
    }

    public List<ListField> getKeyFields() {
        return null;
    }

    public int getBillDataCount() {
        return 0;
    }

    private final kd.bos.entity.list.QueryResult queryResult = new kd.bos.entity.list.QueryResult();

    public kd.bos.entity.list.QueryResult getQueryResult() {
        return queryResult;
    }

    public List<ListField> getListFields() {
        return null;
    }
}
