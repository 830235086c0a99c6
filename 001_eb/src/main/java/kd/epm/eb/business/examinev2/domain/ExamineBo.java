package kd.epm.eb.business.examinev2.domain;

import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.epm.eb.business.expr.face.IExpress;
import kd.epm.eb.common.examine.bo.ExamineItem;
import kd.epm.eb.common.examine.domain.ExamineDto;

public class ExamineBo {

    public ExamineBo() {
        // GAP: body to write
    }

    public ExamineBo(ExamineDto examineDto, Long busModelId, Map varValues) {
        // GAP: body to write
    }

    public ExamineDto getExamineDto() {
        // GAP: body to write
        return null;
    }

    public List<String> getUsedDimNumbers() {
        // GAP: body to write
        return null;
    }

    public Map<String, Set<String>> getScopes() {
        // GAP: body to write
        return null;
    }

    public List<ExamineItem> getExamineItemList() {
        // GAP: body to write
        return null;
    }

    public Map<Long, Map<String, Set<String>>> getExprRefMembers() {
        // GAP: body to write
        return null;
    }

    public IExpress getExpr() {
        // GAP: body to write
        return null;
    }

    public Map<String, Set<String>> getMemberKeyUsedDimMap() {
        // GAP: body to write
        return null;
    }

    public Map<String, ExamineItem> getExamineItemMap() {
        // GAP: body to write
        return null;
    }
}
