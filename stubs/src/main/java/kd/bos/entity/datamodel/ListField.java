/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.datamodel;

public class ListField {

    public String getFieldName() {
        return null;
    }

    public void setSortType(Object sortType) {
    }
}
