/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.filter;

import java.util.HashMap;
import java.util.List;

public class FilterSchemeUIProxy {

    public FilterSchemeUIProxy() {
    }

    public FilterSchemeUIProxy(Object view, FilterModel filterModel, String entityId, String controlKey, HashMap hashMap, String value2) {
    }

    public void loadSchemeList(List filterSchemes, List sharedSchemes, boolean value, Object codeType) {
    }
}
