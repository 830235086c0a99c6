/*
 * Writes a FixSpreadManager as one JSON object through Jackson. serialize stores the generator and
 * provider in fields, then the private helpers append named fields in a fixed sequence: dimension
 * members, dimension views, page-view members, model and dataset ids, the show-number flag, the
 * area-manager array, the float flag, combined formulas and process info. The helpers read the
 * stored generator, so they only work inside a serialize call, and concurrent calls on one
 * instance would overwrite each other's generator. Each map section is left out when its map is
 * null or empty, while the area-manager array is written even when empty.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer.afix;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;

public class FixSpreadManagerSerializer extends JsonSerializer<FixSpreadManager> {

    private JsonGenerator jsonGenerator;
    private SerializerProvider serializerProvider;

    private FixMultiAreaManagerSerializer areaManagerSerializer;

    @Override
    public void serialize(FixSpreadManager fixSpreadManager, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        // Kept in fields so the helpers below can write without taking the generator as a
        // parameter; each call replaces the previous values.
        this.jsonGenerator = jsonGenerator;
        this.serializerProvider = serializerProvider;

        jsonGenerator.writeStartObject();
        this.writeAllDimAndMembs(fixSpreadManager.getAlldimensionWithMembers());
        this.writeDimensionViews(fixSpreadManager.getDimemsionViews());
        this.writePageViewDimMembs(fixSpreadManager.getPageViewDims());

        // 应用模型编码
        jsonGenerator.writeStringField(FixSpreadManagerSerialConstant.MODEL_NUM, fixSpreadManager.getModelobj().getNumber());
        // 应用模型
        jsonGenerator.writeNumberField(FixSpreadManagerSerialConstant.MODEL_ID, fixSpreadManager.getModelobj().getId());

        // 业务模型id
        jsonGenerator.writeNumberField(FixSpreadManagerSerialConstant.BUSMODEL_ID, fixSpreadManager.getBusModelid());
        // 数据集id
        jsonGenerator.writeNumberField(FixSpreadManagerSerialConstant.DATASET_ID, fixSpreadManager.getDatasetid());

        // This flag and the model, business model and dataset ids before it are written on every
        // call, not only when set, and the model fields call getModelobj without a null check.
        jsonGenerator.writeBooleanField(FixSpreadManagerSerialConstant.ISSHOWNUM, fixSpreadManager.isShowNumber());

        // 工作表
        this.writeAreaManager(fixSpreadManager.getMultiAreaManager());
        // 浮动维
        jsonGenerator.writeBooleanField(FixSpreadManagerSerialConstant.ISFLOAT, fixSpreadManager.isHasFloat());
        // 组合公式
        this.writeFormulaMap(fixSpreadManager.getFormulaMap());
        //流程
        writeProcess(fixSpreadManager.getReportProcessId(), fixSpreadManager.getProcessId(), fixSpreadManager.getProcessType());

        // Closes the object opened at the start; each helper ends every object and array it
        // starts, so the output stays balanced.
        jsonGenerator.writeEndObject();
    }
    
    /**
     * Writes a nested object: each outer key becomes an object whose fields are the inner map's
     * string pairs, for example {A:{x:1}} gives "formulaMap":{"A":{"x":"1"}}. A null or empty map
     * leaves the field out.
     */
    private void writeFormulaMap(Map<String, Map<String, String>> formulaMap) throws IOException {
    	if (formulaMap == null || formulaMap.isEmpty()) {
			return;
		}
    	jsonGenerator.writeObjectFieldStart("formulaMap");
    	for (Map.Entry<String, Map<String, String>> formula : formulaMap.entrySet()) {
    		jsonGenerator.writeObjectFieldStart(formula.getKey());
    		for (Map.Entry<String, String> entry  : formula.getValue().entrySet()) {
    			jsonGenerator.writeStringField(entry.getKey(), entry.getValue());
    		}
    		jsonGenerator.writeEndObject();
    	}
    	jsonGenerator.writeEndObject();
    }

    /**
     * Emits one array per dimension key, so {Entity:[E1, null]} gives "Entity":["E1","null"]: a
     * null member becomes the text null and a null set becomes an empty array.
     */
    private void writeAllDimAndMembs(Map<String, Set<String>> alldimensionWithMembers) throws IOException {
        if (alldimensionWithMembers == null || alldimensionWithMembers.isEmpty()) {
            return;
        }
        jsonGenerator.writeObjectFieldStart(FixSpreadManagerSerialConstant.ALLDIMMEMBS);
        for (Map.Entry<String, Set<String>> dimMembs : alldimensionWithMembers.entrySet()) {
            // dn: member
            jsonGenerator.writeArrayFieldStart(dimMembs.getKey());
            if (dimMembs.getValue() != null) {
                for (String membNum : dimMembs.getValue()) {
                    jsonGenerator.writeString(membNum == null ? "null" : membNum);
                }
            }
            jsonGenerator.writeEndArray();
        }
        jsonGenerator.writeEndObject();
    }

    /**
     * Each view id is written as a string through String.valueOf, so 42 becomes "42" and a null id
     * becomes the text "null".
     */
    private void writeDimensionViews(Map<String, Long> dimensionViews) throws IOException {
        if (dimensionViews == null || dimensionViews.isEmpty()) {
            return;
        }
        jsonGenerator.writeObjectFieldStart(FixSpreadManagerSerialConstant.DIMENSIONVIEWS);
        for (Map.Entry<String, Long> dimView : dimensionViews.entrySet()) {
            if (dimView != null) {
                jsonGenerator.writeStringField(dimView.getKey(), String.valueOf(dimView.getValue()));
            }
        }
        jsonGenerator.writeEndObject();
    }

    /**
     * Each entry becomes an object with only the member number and its leaf flag; other
     * PageViewDimMember state is not written.
     */
    private void writePageViewDimMembs(Map<String, PageViewDimMember> pageViewDims) throws IOException {
        if (pageViewDims == null || pageViewDims.isEmpty()) {
            return;
        }
        jsonGenerator.writeObjectFieldStart(FixSpreadManagerSerialConstant.PVDIMMEMBS);
        
        PageViewDimMember pv = null;
        for (Map.Entry<String, PageViewDimMember> dimMemb : pageViewDims.entrySet()) {
            jsonGenerator.writeObjectFieldStart(dimMemb.getKey());
            pv = dimMemb.getValue();
            jsonGenerator.writeStringField(FixSpreadManagerSerialConstant.NUMBER, pv.getNumber());
            jsonGenerator.writeBooleanField(FixSpreadManagerSerialConstant.ISLEAF, pv.isIsleaf());
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndObject();
    }

    /**
     * The array field is always opened and closed. When the list has items, one
     * FixMultiAreaManagerSerializer is created, given the same generator and provider, and reused
     * for each element in list order, so each element writes its JSON into this array.
     */
    private void writeAreaManager(List<MultiAreaManager> multiAreaManager) throws IOException {
        jsonGenerator.writeArrayFieldStart(FixSpreadManagerSerialConstant.AREAMANAGER);
        if (multiAreaManager != null && !multiAreaManager.isEmpty()) {
            areaManagerSerializer = new FixMultiAreaManagerSerializer();
            areaManagerSerializer.seteSheetSerializerInfo(jsonGenerator, serializerProvider);
            for (MultiAreaManager areaManager : multiAreaManager) {
                areaManagerSerializer.serialize(areaManager, jsonGenerator, serializerProvider);
            }
        }
        jsonGenerator.writeEndArray();
    } 
    
    /**
     * Nothing is written unless processId is set and processType is non-empty; then
     * reportProcessId is added only when not null. Ids are written as strings, so 1001 becomes
     * "1001".
     */
    private void writeProcess(Long reportProcessId, Long processId, String processType) throws IOException {
        if (processId == null || !StringUtils.isNotEmpty(processType)) return;
        if (reportProcessId != null) {
        	jsonGenerator.writeStringField(FixSpreadManagerSerialConstant.REPORTPROCESSID, reportProcessId.toString());
        }
        if (processId != null) {
        	jsonGenerator.writeStringField(FixSpreadManagerSerialConstant.PROCESSID, processId.toString());
        }
        jsonGenerator.writeStringField(FixSpreadManagerSerialConstant.PROCESSTYPE, processType);
    }
}
