package kd.epm.eb.business.analysiscanvas.query.dto;

import java.util.List;
import java.util.Map;

public class QueryDtoHelper {

    public static QueryDto getQueryDto(Long modelId, Long datasetId, Map viewMap, List dtoList) {
        // GAP: body to write
        return null;
    }

    public static void mergeQueryDim(QueryDto queryDto, Map queryDim) {
        // GAP: body to write
    }
}
