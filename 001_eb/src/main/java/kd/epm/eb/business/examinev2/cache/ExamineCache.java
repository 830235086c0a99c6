package kd.epm.eb.business.examinev2.cache;

import java.util.Set;
import kd.epm.eb.common.examine.domain.ExamineDto;

public class ExamineCache {

    public Set<ExamineDto> getExamineByTempId(Long value) {
        // GAP: body to write
        return null;
    }

    public ExamineDto getExamineById(Long examineId) {
        // GAP: body to write
        return null;
    }
}
