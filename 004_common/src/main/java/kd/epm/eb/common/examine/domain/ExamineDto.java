package kd.epm.eb.common.examine.domain;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import kd.epm.eb.common.enums.ExamineBehaviorEnum;
import kd.epm.eb.common.enums.ExamineCheckTypeEnum;

public class ExamineDto {

    public void setId(Long id) {
        // GAP: body to write
    }

    public void setName(String name) {
        // GAP: body to write
    }

    public void setNumber(String number) {
        // GAP: body to write
    }

    public void setDatasetId(Long datasetId) {
        // GAP: body to write
    }

    public void setModelId(Long modelId) {
        // GAP: body to write
    }

    public void setMainDimension(String number) {
        // GAP: body to write
    }

    public void setFormulaStr(String formulaStr) {
        // GAP: body to write
    }

    public void setScopes(Map scopes) {
        // GAP: body to write
    }

    public void setExamineCheckTypeEnum(ExamineCheckTypeEnum examineCheckTypeEnum) {
        // GAP: body to write
    }

    public void setTolerance(BigDecimal tolerance) {
        // GAP: body to write
    }

    public void setExamineBehaviorEnum(ExamineBehaviorEnum examineBehaviorEnum) {
        // GAP: body to write
    }

    public void setDisTempIds(List disTempIds) {
        // GAP: body to write
    }

    public Object getMainDimension() {
        // GAP: body to write
        return null;
    }

    public String getNumber() {
        // GAP: body to write
        return null;
    }

    public Collection<?> getDisTempIds() {
        // GAP: body to write
        return null;
    }

    public Object getVarConditions() {
        // GAP: body to write
        return null;
    }

    public Object getFormulaVar() {
        // GAP: body to write
        return null;
    }

    public void setExplain(String explain) {
        // GAP: body to write
    }

    public String getFormulaStr() {
        // GAP: body to write
        return null;
    }

    public void setFormulaVar(Map dimMapMembNums) {
        // GAP: body to write
    }

    public void setVarConditions(Map varScope) {
        // GAP: body to write
    }

    public Long getId() {
        // GAP: body to write
        return null;
    }

    public ExamineCheckTypeEnum getExamineCheckTypeEnum() {
        // GAP: body to write
        return null;
    }

    public BigDecimal getTolerance() {
        // GAP: body to write
        return null;
    }

    public ExamineBehaviorEnum getExamineBehaviorEnum() {
        // GAP: body to write
        return null;
    }

    public Object getName() {
        // GAP: body to write
        return null;
    }

    public Object getScopes() {
        // GAP: body to write
        return null;
    }

    public String getExplain() {
        // GAP: body to write
        return null;
    }
}
