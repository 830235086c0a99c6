package kd.epm.eb.business.examinev2.domain;

import java.util.Map;
import java.util.Set;

public class ExamineDataQuery {

    public ExamineDataQuery() {
        // GAP: body to write
    }

    public ExamineDataQuery(Long value) {
        // GAP: body to write
    }

    public void addScope(String value, Set set) {
        // GAP: body to write
    }

    public void addMember(String value, String value2) {
        // GAP: body to write
    }

    public Map<String, Set<String>> getQueryScopes() {
        // GAP: body to write
        return null;
    }

    public Long getDatasetId() {
        // GAP: body to write
        return null;
    }
}
