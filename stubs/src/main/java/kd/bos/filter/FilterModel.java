/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.filter;

import java.util.List;
import kd.bos.entity.filter.FilterScheme;

public class FilterModel {

    public void setFormId(Object formId) {
    }

    public List<FilterScheme> getAllSchemeList() {
        return null;
    }

    public void updateScheme(Object value, boolean value2, StringBuilder stringBuilder) {
    }

    public List<FilterScheme> getSchemeList() {
        return null;
    }

    public List<FilterScheme> getSharedSchemeList() {
        return null;
    }

    public void deleteScheme(Object id, StringBuilder errMessage) {
    }
}
