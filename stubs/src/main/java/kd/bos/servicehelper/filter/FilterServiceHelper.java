/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.servicehelper.filter;

import java.util.List;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.orm.query.QFilter;

public class FilterServiceHelper {

    public static List<FilterScheme> getSchemeList(String key) {
        // no user has saved a filter scheme in the stand-in
        return new java.util.ArrayList<>();
    }

    public static QFilter getQFilterByFilterScheme(FilterScheme filterScheme, String entityNumber, Object value2) {
        return null;
    }
}
