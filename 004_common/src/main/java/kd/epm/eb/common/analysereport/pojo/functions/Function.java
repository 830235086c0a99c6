/*
 * Models a configurable function: its name, number, description, model and business model ids, and
 * per-step settings held in a StepDataContainer. Step data is read, added and removed through the
 * container, which getStepDataContainer creates on first use, so these helpers never see it null.
 * Step settings also travel as JSON text: setStepData(String) parses them and getStepDataStr
 * writes them with Jackson. getInstance picks the concrete class for a function type, and the
 * Jackson type annotations let an OrderFunction be restored by its name.
 */
package kd.epm.eb.common.analysereport.pojo.functions;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.analysereport.constants.FunctionEnum;
import kd.epm.eb.common.analysereport.constants.FunctionStepEnum;
import kd.epm.eb.common.analysereport.pojo.functions.steps.FunctionStepData;
import kd.epm.eb.common.analysereport.pojo.functions.steps.StepDataContainer;
import kd.epm.eb.common.utils.StringUtils;

/**
 * 功能模块的功能基类，提供 功能 名称/编码/描述/步骤 + 其他功能基本项
 * 禁止向该类中添加具体功能的实体
 * */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,include = JsonTypeInfo.As.PROPERTY)
@JsonSubTypes({@JsonSubTypes.Type(name = "OrderFunction",value = OrderFunction.class)})
public class Function implements Serializable {
    /**
     * 功能的类型枚举值
     * */
    private FunctionEnum functionType;

    /**
     * 功能的每部配置的设置
     * */
    private StepDataContainer stepData;

    /**
     * 功能名称
     * */
    private String name;
    /**
     * 功能编码
     * */
    private String number;
    /**
     * 所属模型
     * */
    private Long modelId;
    /**
     * 所属业务模型
     * */
    private Long busModelId;
    /**
     * 功能描述
     * */
    private String description;

    private Long id;


    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBusModelId() {
        return busModelId;
    }

    public void setBusModelId(Long busModelId) {
        this.busModelId = busModelId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    // Fastjson neither writes nor reads these step accessors, so they add no extra properties when
    // a Function is converted with fastjson.
    @JSONField(serialize = false,deserialize = false)
    public <T extends FunctionStepData> T getStepData(String stepKey) {
        // Goes through the lazy getter, so a Function with no step data yet gets an empty
        // container here instead of a NullPointerException.
        return getStepDataContainer().getStepData(stepKey);
    }

    @JSONField(serialize = false,deserialize = false)
    public <T extends FunctionStepData> T getStepData(FunctionStepEnum stepEnum) {
        // The enum constant's name is the step key, so a constant named X looks up the entry
        // stored under "X".
        return getStepData(stepEnum.name());
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public FunctionEnum getFunctionType() {
        return functionType;
    }

    public void setFunctionType(FunctionEnum functionType) {
        this.functionType = functionType;
    }

    public StepDataContainer getStepDataContainer() {
        // Lazy creation keeps the container non-null for every accessor that reads or writes
        // steps.
        if(this.stepData == null){
            this.stepData = new StepDataContainer();
        }
        return stepData;
    }

    public void setStepData(StepDataContainer stepData) {
        this.stepData = stepData;
    }
    public void setStepData(String stepDataStr) {

        // Empty text and the literal "null" (what getStepDataStr produces for an unset container)
        // are ignored and leave the current container untouched.
        if(StringUtils.isNotEmpty(stepDataStr)&&!"null".equals(stepDataStr)){
            this.stepData = SerializationUtils.fromJsonString(stepDataStr, StepDataContainer.class);
        }

    }

    @JSONField(serialize = false,deserialize = false)
    public void setStepData(FunctionStepData stepData) {
        getStepDataContainer().setStepData(stepData);
    }

    public void removeStepData(String stepKey) {
        getStepDataContainer().removeStepData(stepKey);
    }

    public String getName() {
        return name;
    }

    public static Function getInstance(FunctionEnum functionType) {
        Function function;
        // Only ORDER gets the OrderFunction subclass; every other type, including null, gets a
        // plain Function.
        if(functionType == FunctionEnum.ORDER){
            function = new OrderFunction();
        } else {
            function = new Function();
        }
        function.setFunctionType(functionType);
        return function;
    }

    @JSONField(serialize = false,deserialize = false)
    public String getStepDataStr() {
        String dataStr="";
        try {
            // Reads the field directly rather than through the lazy getter, so an unset container
            // is written as the JSON text null.
            dataStr=new ObjectMapper().writerFor(new TypeReference<Map<String,FunctionStepData>>() {}).writeValueAsString(stepData);
        } catch (JsonProcessingException e) {
            // The checked Jackson exception is wrapped so callers need not declare it.
            throw new RuntimeException(e);
        }

        return dataStr;
    }
}
