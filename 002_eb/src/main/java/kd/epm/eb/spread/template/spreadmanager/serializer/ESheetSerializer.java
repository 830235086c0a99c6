/*
 * Writes one sheet's layout numbers, default settings and cell grid as fields into a JSON object
 * that the caller has already opened and will close. A Jackson JsonGenerator and
 * SerializerProvider must both be set before serialize is called. serialize passes straight to
 * writeSheets, which writes the scalar fields, then an optional "defaults" object, and then calls
 * writeTable. writeTable emits "tb" as an array of row arrays, and each cell becomes an object
 * through writeCell, which uses writeCellData and writeUserObject.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

/**
 * 转序列化对象到json流
 */
public class ESheetSerializer {

    /**
     * Null until setJsonGenerator is called, and every write method below uses it, so it must be
     * set before serialize.
     */
    protected JsonGenerator jsonGenerator;
    /**
     * Read only by writeUserObject for non-floating cells, where Jackson picks the serializer that
     * fits each value's type.
     */
    protected SerializerProvider serializerProvider;

    public void setJsonGenerator(JsonGenerator jsonGenerator){
        this.jsonGenerator = jsonGenerator;
    }

    public void setSerializerProvider(SerializerProvider serializerProvider) {
        this.serializerProvider = serializerProvider;
    }

    public void serialize(ISheet sheet) throws IOException, JsonProcessingException{
        writeSheets(sheet);
    }

    // 写出单个工作表的字段，外层对象由调用方开启和关闭
    protected void writeSheets(ISheet sheet) throws IOException{
        jsonGenerator.writeStringField("sheetname", sheet.getSheetName());
        jsonGenerator.writeNumberField("vars", sheet.getValueAreaRowStart());
        jsonGenerator.writeNumberField("vacs", sheet.getValueAreaColStart());
        jsonGenerator.writeNumberField("drs", sheet.getDimRowStart());
        jsonGenerator.writeNumberField("dcs", sheet.getDimColStart());
        jsonGenerator.writeNumberField("rmrs", sheet.getRealMaxRows());
        jsonGenerator.writeNumberField("rmcs", sheet.getRealMaxCols());
        jsonGenerator.writeBooleanField("change", sheet.isIsdatachanged());
        jsonGenerator.writeBooleanField("stylecell", sheet.isStyleCell());
        //ESheetDefaults
        if(sheet.getSheetDefaults() != null){
            jsonGenerator.writeObjectFieldStart("defaults");
            // Each value is turned into a string with String.valueOf, and entries with a null key
            // or a null value are skipped. The IOException is wrapped because a BiConsumer cannot
            // throw checked exceptions, so a write failure leaves serialize as a RuntimeException.
            sheet.getSheetDefaults().forEach((k, v)-> {
                if(k != null && v != null){
                    try{
                        jsonGenerator.writeStringField(k, String.valueOf(v));
                    }catch (IOException e){
                        throw new RuntimeException(e);
                    }
                }
            });
            jsonGenerator.writeEndObject();
        }

        // The table goes last and must not be null.
        writeTable(sheet.getTable());
    }

    /*
        "tb": [
           [
              {
              "floatcell" : 1,
              "v" : "",
              "ub" : "",
              "f" : "",
              "ti" : 0,
              "fm" : "",
              "ft" : ""
              }
           ]
         ],
    */
    protected void writeTable(List<List<ECell>> table) throws IOException{
        jsonGenerator.writeArrayFieldStart("tb");
        // 行
        table.forEach(row-> {
            try{
                jsonGenerator.writeStartArray();
                // 列
                row.forEach(cell-> {
                    try{
                        writeCell(cell);
                    }catch (IOException e){
                        throw new RuntimeException(e);
                    }
                });
                jsonGenerator.writeEndArray();
            }catch (IOException e){
                throw new RuntimeException(e);
            }
        });
        jsonGenerator.writeEndArray();
    }

    protected void writeCell(ECell cell) throws IOException{
        // The object is opened even for a null cell, so a null cell is written as {} and later
        // cells in the row keep their positions.
        jsonGenerator.writeStartObject();
        if(cell != null){
            // "floatcell" appears only when the cell floats; readers treat a missing key as
            // non-floating.
            if(cell.isFloatCell()){ //浮动单元格
                jsonGenerator.writeNumberField("floatcell", 1); // 1代表浮动
            }
            //单元格数据
            if(cell.getValue() != null){
                writeCellData(cell);
            }
            //自定义对象
            if(cell.getUserObject() != null && cell.getUserObject().size() > 0){
                writeUserObject(cell);
            }
            //公式
            if(cell.getFormula() != null){
                jsonGenerator.writeStringField("f", cell.getFormula());
            }

            // 以下信息仅在StyleCell中存在
            if(cell instanceof StyleCell){
                jsonGenerator.writeNumberField("ti", ((StyleCell)cell).getTextIndent());
                if(((StyleCell)cell).getFormatter() != null){
                    jsonGenerator.writeStringField("fm", ((StyleCell)cell).getFormatter());
                }
                if(((StyleCell)cell).getFont() != null){
                    jsonGenerator.writeStringField("ft", ((StyleCell)cell).getFont());
                }
            }
        }
        jsonGenerator.writeEndObject();
    }

    protected void writeUserObject(ECell cell)throws IOException{
        // The check is repeated so the method writes nothing for a null or empty map even when it
        // is called directly.
        if(cell.getUserObject() != null && cell.getUserObject().size() != 0){
            if(cell.isFloatCell()){ //浮动单元格
                // A floating cell stores its whole user-object map as a single string from
                // ObjectSerialUtil, but other cells write it as a nested object. A reader must
                // check "floatcell" to know which form "ub" has.
                jsonGenerator.writeStringField("ub", ObjectSerialUtil.toByteSerialized(cell.getUserObject()));
            }else{
                jsonGenerator.writeObjectFieldStart("ub");
                cell.getUserObject().forEach((key, value)-> {
                    try{
                        // Writes the key, then the value using the provider's serializer for that
                        // value's type.
                        serializerProvider.defaultSerializeField(key, value, jsonGenerator);
                    }catch (IOException e){
                        throw new RuntimeException(e);
                    }
                });
                jsonGenerator.writeEndObject();
            }
        }
    }

    protected void writeCellData(ECell cell) throws IOException{
        if(cell.getValue() != null){
            // 类型9的值按数字写出，其他类型写成[类型, 文本]
            if(9 == cell.getVariant().getVt()){
                jsonGenerator.writeNumberField("v", (BigDecimal)cell.getValue());
            }else{
                jsonGenerator.writeArrayFieldStart("v");
                jsonGenerator.writeNumber(cell.getVariant().getVt());
                jsonGenerator.writeString(cell.getVariant().toString());
                jsonGenerator.writeEndArray();
            }
        }
    }
}
