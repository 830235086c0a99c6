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
     * filters keep, in its order (none given: by the sort its list fields were given), an empty text field read as ""
     * (as the host's list query reads it), an entry's field also under entry.field (its first row's). */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        String order = orderBy != null && !orderBy.trim().isEmpty() || listFields == null ? orderBy : listFields.stream()
                .filter(f -> f.getSortType() != null).map(f -> f.getFieldName() + " " + f.getSortType()).collect(java.util.stream.Collectors.joining(","));
        List<kd.bos.dataentity.entity.DynamicObject> found = entityName == null ? List.of() : kd.bos.orm.ORM.find(entityName, filters, order, -1);
        for (int i = start; i < found.size() && (limit < 0 || i < start + limit); i++) {
            for (Object p : kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName).getProperties().toArray()) {
                if (p instanceof kd.bos.entity.property.TextProp && found.get(i).get(((kd.bos.entity.property.TextProp) p).getName()) == null) {
                    found.get(i).set(((kd.bos.entity.property.TextProp) p).getName(), "");
                }
                // an entry's field is the list's column entry.field, its first entry row's value
                Object entry = p instanceof kd.bos.entity.property.EntryProp ? found.get(i).get(((kd.bos.entity.property.EntryProp) p).getName()) : null;
                if (entry instanceof DynamicObjectCollection && !((DynamicObjectCollection) entry).isEmpty()) {
                    kd.bos.dataentity.entity.DynamicObject first = ((DynamicObjectCollection) entry).get(0);
                    for (Object f : first.getDynamicObjectType().getProperties().toArray()) {
                        if (f instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicProperty && !((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) f).isCollection()) {
                            String name = ((kd.bos.dataentity.metadata.dynamicobject.DynamicProperty) f).getName();
                            found.get(i).set(((kd.bos.entity.property.EntryProp) p).getName() + "." + name, first.get(name));
                        }
                    }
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

    /** The order of the rows, as the list sets it before it reads them. */
    public void setOrderByExpr(String orderByExpr) {
        this.orderBy = orderByExpr;
    }

    public List<ListField> getKeyFields() {
        return null;
    }

    /** The number of the saved records of its entity that its filters keep. */
    public int getBillDataCount() {
        return entityName == null ? 0 : kd.bos.orm.ORM.find(entityName, filters, null, -1).size();
    }

    private final kd.bos.entity.list.QueryResult queryResult = new kd.bos.entity.list.QueryResult();

    public kd.bos.entity.list.QueryResult getQueryResult() {
        return queryResult;
    }

    private List<ListField> listFields;

    /** The list's fields: those its entity declares, each a column of the list. */
    public List<ListField> getListFields() {
        if (listFields == null) {
            listFields = new java.util.ArrayList<>();
            for (Object p : kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName).getProperties().toArray()) {
                if (p instanceof kd.bos.dataentity.metadata.IDataEntityProperty) {
                    listFields.add(new ListField(((kd.bos.dataentity.metadata.IDataEntityProperty) p).getName()));
                }
            }
        }
        return listFields;
    }
}
