/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.filter;

import java.util.List;
import kd.bos.entity.filter.FilterScheme;

public class FilterModel {

    public void setFormId(Object formId) {
    }

    public List<FilterScheme> getAllSchemeList() {
        // no filter scheme is saved in the stand-in
        return new java.util.ArrayList<>();
    }

    public void updateScheme(Object schemeId, boolean value2, StringBuilder stringBuilder) {
    }

    public List<FilterScheme> getSchemeList() {
        // no filter scheme is saved in the stand-in
        return new java.util.ArrayList<>();
    }

    public List<FilterScheme> getSharedSchemeList() {
        // no filter scheme is saved in the stand-in
        return new java.util.ArrayList<>();
    }

    public void deleteScheme(Object id, StringBuilder errMessage) {
    }
}
