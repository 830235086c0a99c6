/*
 * Abstract base for the settings of one analysis-function step. Jackson writes a type-name
 * property and reads it back to rebuild MemberFilter, ShowLayout or SortWay. Each subclass reports
 * its step kind, collects the ids it references through selectQuote and adds validation errors in
 * check.
 */
package kd.epm.eb.common.analysereport.pojo.functions.steps;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import kd.bos.exception.KDBizException;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.functions.CheckResult;
import kd.epm.eb.common.analysereport.pojo.quote.IVarQuote;

/**
 * 步骤参数
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({
        @JsonSubTypes.Type(name = "MemberFilter", value = MemberFilter.class),
        @JsonSubTypes.Type(name = "ShowLayout", value = ShowLayout.class),
        @JsonSubTypes.Type(name = "SortWay", value = SortWay.class)})
public abstract class FunctionStepData implements Serializable, IVarQuote {

    private static final long serialVersionUID = 1L;

    // Excluded from fastjson output and input, so the step kind is never stored as a property.
    @JSONField(serialize = false, deserialize = false)
    public FunctionStepEnum getStepType() {
        // Each shown subclass overrides this. StepDataContainer.setStepData keys on the result, so
        // this throws for a subclass that does not override it.
        throw new KDBizException("no type");
    }

    public abstract void check(CheckResult checkResult);

}
