package kd.epm.eb.business.examinev2.domain;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The cells to query from one dataset for a check: the members per dimension.
 */
public class ExamineDataQuery {

    private Long datasetId;

    private Map<String, Set<String>> queryScopes = new LinkedHashMap<>(16);

    public ExamineDataQuery() {
    }

    public ExamineDataQuery(Long datasetId) {
        this.datasetId = datasetId;
    }

    /**
     * Adds a range of members to the dimension; a null range adds nothing.
     */
    public void addScope(String dimNumber, Set<String> memberNumbers) {
        if (memberNumbers == null) {
            return;
        }
        queryScopes.computeIfAbsent(dimNumber, v -> new HashSet<>(16)).addAll(memberNumbers);
    }

    public void addMember(String dimNumber, String memberNumber) {
        if (memberNumber == null) {
            return;
        }
        queryScopes.computeIfAbsent(dimNumber, v -> new HashSet<>(16)).add(memberNumber);
    }

    public Map<String, Set<String>> getQueryScopes() {
        return queryScopes;
    }

    public Long getDatasetId() {
        return datasetId;
    }
}
