package kd.epm.eb.business.analysiscanvas.query.dto;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Shares one query among the items that read the same model, dataset and views.
 */
public class QueryDtoHelper {

    /**
     * The query of the list for this model, dataset and views; a new one is added to the list
     * when there is none.
     */
    public static QueryDto getQueryDto(Long modelId, Long datasetId, Map<String, Long> viewMap, List<QueryDto> dtoList) {
        for (QueryDto queryDto : dtoList) {
            if (Objects.equals(modelId, queryDto.getModelId()) && Objects.equals(datasetId, queryDto.getDatasetId())
                    && sameViews(viewMap, queryDto.getViewMap())) {
                return queryDto;
            }
        }
        QueryDto queryDto = new QueryDto(modelId, datasetId, viewMap == null ? new HashMap<>(0) : viewMap);
        queryDto.setQueryDim(new HashMap<>(16));
        dtoList.add(queryDto);
        return queryDto;
    }

    private static boolean sameViews(Map<String, Long> viewMap1, Map<String, Long> viewMap2) {
        boolean empty1 = viewMap1 == null || viewMap1.isEmpty();
        boolean empty2 = viewMap2 == null || viewMap2.isEmpty();
        if (empty1 || empty2) {
            return empty1 && empty2;
        }
        return viewMap1.equals(viewMap2);
    }

    /**
     * Adds the members of each dimension to the query.
     */
    public static void mergeQueryDim(QueryDto queryDto, Map<String, Set<String>> queryDim) {
        Map<String, Set<String>> dtoQueryDim = queryDto.getQueryDim();
        if (dtoQueryDim == null) {
            dtoQueryDim = new HashMap<>(16);
            queryDto.setQueryDim(dtoQueryDim);
        }
        for (Map.Entry<String, Set<String>> entry : queryDim.entrySet()) {
            Set<String> members = dtoQueryDim.computeIfAbsent(entry.getKey(), k -> new HashSet<>(16));
            if (entry.getValue() != null) {
                members.addAll(entry.getValue());
            }
        }
    }
}
