/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity.filter;

public class FilterResult {

    public kd.bos.orm.query.QFilter getQFilter() {
        return null;
    }

    public String[] getFilterGroup() {
        return new String[]{""};
    }
}
