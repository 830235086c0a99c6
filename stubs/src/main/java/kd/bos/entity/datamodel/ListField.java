/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel;

/** A field of a list: a column, and the sort given it (none, or SortType's). */
public class ListField {

    private final String fieldName;
    private Object sortType;

    public ListField(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setSortType(Object sortType) {
        this.sortType = sortType;
    }

    public Object getSortType() {
        return sortType;
    }
}
