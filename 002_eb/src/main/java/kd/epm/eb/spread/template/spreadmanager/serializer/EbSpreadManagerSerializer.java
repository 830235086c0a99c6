/*
 * Jackson serializer that turns an EbSpreadManager into one JSON object. It writes the optional
 * metric indexes, the display type, and the dimension-view map. It then stores the manager itself
 * as a byte-serialized string in "sm", with its workbook taken off for that step. Finally it
 * writes the workbook as a "book" array with one object per sheet. A single ESheetSerializer is
 * reused, and its generator and provider are replaced at the start of each serialize call.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.Map;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;

/**
 * 序列化得到的数据结构
 * {
 *     "metricColIndex": 0,
 *     "metricRowIndex": 0,
 *     "mdt": 0,
 *     "dimemsionViews": {},
 *     "sm":"",
 *     "book": [

 *      ]
 * }
 */
public class EbSpreadManagerSerializer extends JsonSerializer<EbSpreadManager> {

    /**
     * Set at the start of each serialize call and read by the private helpers.
     */
    private JsonGenerator jsonGenerator;
    private ESheetSerializer eSheetSerializer = new ESheetSerializer();

    @Override
    public void serialize(EbSpreadManager ebSpreadManager, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException, JsonProcessingException {
        this.jsonGenerator = jsonGenerator;
        this.eSheetSerializer.setJsonGenerator(jsonGenerator);
        this.eSheetSerializer.setSerializerProvider(serializerProvider);
        jsonGenerator.writeStartObject();
        // 视图设置
        Integer metricColIndex = ebSpreadManager.getMetricColIndex();
        // Null indexes are left out instead of being written as JSON null.
        if(metricColIndex != null){
            jsonGenerator.writeNumberField("metricColIndex", metricColIndex.intValue());
        }
        Integer metricRowIndex = ebSpreadManager.getMetricRowIndex();
        if(metricRowIndex != null){
            jsonGenerator.writeNumberField("metricRowIndex", metricRowIndex.intValue());
        }
        jsonGenerator.writeNumberField("mdt", ebSpreadManager.getDimMemDefaultDisplayType());

        // Map<String,Long>集合，手写序列化
        writeDimensionViews(ebSpreadManager.getDimemsionViews());
        // 序列化成Byte，然后转String，存入一个字段
        writeSpreadManager(ebSpreadManager);
        // Runs after writeSpreadManager has put the workbook back, so getEbook returns it again
        // here.
        writeBook(ebSpreadManager.getEbook());

        jsonGenerator.writeEndObject();
    }

    private void writeBook(IEBook ebook) throws IOException{
        jsonGenerator.writeArrayFieldStart("book");
        // The sheet count is read once. Each sheet gets its own object here because
        // ESheetSerializer writes only fields.
        for(int i=0,j=ebook.getSheetCount(); i<j; i++){
            jsonGenerator.writeStartObject();
            eSheetSerializer.serialize(ebook.getSheet(i));// 逐个工作表
            jsonGenerator.writeEndObject();
        }
        jsonGenerator.writeEndArray();
    }

    private void writeDimensionViews(Map<String,Long> dimensionViews) throws IOException{
        // A null or empty map leaves out the "dimemsionViews" field entirely.
        if(dimensionViews == null || dimensionViews.isEmpty()){
            return;
        }
        jsonGenerator.writeObjectFieldStart("dimemsionViews");
        for(Map.Entry<String,Long> dimView : dimensionViews.entrySet()){
            if(dimView != null){
                // Long values are written as strings, so 42 becomes "42" and a null value becomes
                // "null".
                jsonGenerator.writeStringField(dimView.getKey(),String.valueOf(dimView.getValue()));
            }
        }

        jsonGenerator.writeEndObject();
    }

    // 序列化时暂时去掉工作簿，写出后再放回
    private void writeSpreadManager(IEbSpreadManager ebSpreadManager)throws IOException{
        IEBook book = ebSpreadManager.getEbook();
        // Taking the workbook off keeps it out of "sm", so it is written only in "book". Setting
        // it back afterward leaves the caller's manager as it was.
        ebSpreadManager.setEbook(null);
        jsonGenerator.writeStringField("sm", ObjectSerialUtil.toByteSerialized(ebSpreadManager));
        ebSpreadManager.setEbook(book);
    }
}
