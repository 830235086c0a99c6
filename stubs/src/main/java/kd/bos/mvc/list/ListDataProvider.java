/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import java.util.List;
import kd.bos.entity.datamodel.ListField;
public class ListDataProvider {

    private String entityName;
    private kd.bos.orm.query.QFilter[] filters;
    private String orderBy;

    /** What the list queries, as its list sets it before it reads its rows: its entity, the filters of its rows and their order. */
    public void setQuery(String entityName, kd.bos.orm.query.QFilter[] filters, String orderBy) {
        this.entityName = entityName;
        this.filters = filters;
        this.orderBy = orderBy;
    }

    /** The list's rows from start on, limit of them (a negative limit: all): the saved records of its entity that its
     * filters keep, in its order, an empty text field read as "" (as the host's list query reads it). */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        List<kd.bos.dataentity.entity.DynamicObject> found = entityName == null ? List.of() : kd.bos.orm.ORM.find(entityName, filters, orderBy, -1);
        for (int i = start; i < found.size() && (limit < 0 || i < start + limit); i++) {
            for (Object p : kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName).getProperties().toArray()) {
                if (p instanceof kd.bos.entity.property.TextProp && found.get(i).get(((kd.bos.entity.property.TextProp) p).getName()) == null) {
                    found.get(i).set(((kd.bos.entity.property.TextProp) p).getName(), "");
                }
            }
            rows.add(found.get(i));
        }
        queryResult.setDataCount(found.size());
        return rows;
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
