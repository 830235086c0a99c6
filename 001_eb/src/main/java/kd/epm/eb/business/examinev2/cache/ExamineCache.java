/*
 * Indexes one model's checks, as returned by listExamineFromRedis, into two maps built once in the
 * constructor: by check id, and by each template a check is bound to. Lookups never reload, so a
 * new instance is needed to see changes.
 */
package kd.epm.eb.business.examinev2.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.business.examinev2.service.ExamineServiceImpl;
import kd.epm.eb.common.examine.domain.ExamineDto;

/**
 * The enabled checks of one model, by id and by the templates they are bound to.
 */
public class ExamineCache {

    private final Long modelId;

    private final Map<Long, ExamineDto> examineMap = new HashMap<>(16);

    private final Map<Long, Set<ExamineDto>> templateExamineMap = new HashMap<>(16);

    public ExamineCache(Long modelId) {
        this.modelId = modelId;
        List<ExamineDto> examineDtos = ExamineServiceImpl.getInstance().listExamineFromRedis(modelId);
        // A null list leaves both maps empty, so lookups return null or an empty set.
        if (examineDtos == null) {
            return;
        }
        for (ExamineDto examineDto : examineDtos) {
            examineMap.put(examineDto.getId(), examineDto);
            if (examineDto.getDisTempIds() != null) {
                for (Long tempId : examineDto.getDisTempIds()) {
                    // A check bound to templates 1 and 2 goes into both sets; LinkedHashSet keeps
                    // the order in which the checks were listed.
                    templateExamineMap.computeIfAbsent(tempId, v -> new LinkedHashSet<>(16)).add(examineDto);
                }
            }
        }
    }

    public Long getModelId() {
        return modelId;
    }

    /**
     * The checks bound to the template; an empty set when there are none.
     */
    public Set<ExamineDto> getExamineByTempId(Long templateId) {
        Set<ExamineDto> examineDtos = templateExamineMap.get(templateId);
        // The empty set cannot be modified, but a non-empty result is the cache's own set, so
        // changing it changes the cache.
        return examineDtos == null ? Collections.emptySet() : examineDtos;
    }

    public ExamineDto getExamineById(Long examineId) {
        // Returns null for an id that is not in the list.
        return examineMap.get(examineId);
    }
}
