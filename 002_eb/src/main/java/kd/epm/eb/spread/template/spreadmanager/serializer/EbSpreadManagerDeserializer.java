/*
 * Rebuilds an EbSpreadManager from the JSON written by EbSpreadManagerSerializer. The manager is
 * first restored from the byte-serialized "sm" string, or created empty. The optional plain fields
 * metricColIndex, metricRowIndex and mdt then override it, the book is rebuilt sheet by sheet
 * through ESheetDeSerializer, and the "dimemsionViews" entries are merged in. The deserialization
 * context is kept in a field because readBook passes it on to the sheet reader.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.spreadmanager.EbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class EbSpreadManagerDeserializer extends JsonDeserializer<EbSpreadManager> {

    /**
     * Each deserialize call sets this at its start. readBook reads it, so readBook must run after
     * that assignment.
     */
    private DeserializationContext deserializationContext;

    @Override
    public EbSpreadManager deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        this.deserializationContext = deserializationContext;
        final JsonNode rootNode = jsonParser.getCodec().readTree(jsonParser);
        EbSpreadManager ebSpreadManager = readSpreadManager(rootNode);
        // 找不到的字段默认处理
        JsonNode colJsonNode = rootNode.get("metricColIndex");
        if(colJsonNode != null){
            // When a field is absent, the value restored from "sm" or the constructor default is
            // left as it is.
            ebSpreadManager.setMetricColIndex(colJsonNode.asInt());
        }
        JsonNode rowJsonNode = rootNode.get("metricRowIndex");
        if(rowJsonNode != null){
            ebSpreadManager.setMetricRowIndex(rowJsonNode.asInt());
        }
        // 成员默认显示类型
        JsonNode memberDisplayType = rootNode.get("mdt");
        if(memberDisplayType != null){
            ebSpreadManager.setDimMemDefaultDisplayType(memberDisplayType.asInt());
        }
        // A new EBook always replaces any book in the restored manager. The "sm" string is written
        // with the book removed, so the sheets come only from the "book" array.
        readBook(rootNode, ebSpreadManager);
        // 成员视图列表
        ebSpreadManager.getDimemsionViews().putAll(readDimensionViews(rootNode));
        return ebSpreadManager;
    }

    private void readBook(JsonNode rootNode, IEbSpreadManager ebSpreadManager){
        ESheetDeSerializer eSheetDeSerializer = new ESheetDeSerializer(deserializationContext);
        IEBook eBook = new EBook();
        ebSpreadManager.setEbook(eBook);
        final JsonNode bookenode = rootNode.get("book");
        if(bookenode == null){  // 初始化一个新的工作表
            eBook.addSheet(new ESheet());
        }else{
            // Null array elements are skipped, so the book can end up with fewer sheets than the
            // array has elements.
            for (Iterator<JsonNode> sheets = bookenode.elements(); sheets != null && sheets.hasNext();) {
                JsonNode sheetNode = sheets.next();
                if(sheetNode != null){
                    ISheet sheet = eSheetDeSerializer.readSheet(sheetNode);
                    eBook.addSheet(sheet);
                }
            }
        }

    }

    private EbSpreadManager readSpreadManager(final JsonNode node){
        // A missing root, or a missing or empty "sm", yields a fresh manager with default
        // settings.
        if(node == null || node.get("sm") == null){
            return new EbSpreadManager();
        }
        String smStr = node.get("sm").asText();
        if(StringUtils.isNotEmpty(smStr)){
            return (EbSpreadManager) ObjectSerialUtil.deSerializedBytes(smStr);
        }else{
            return new EbSpreadManager();
        }
    }

    private Map<String,Long> readDimensionViews(final JsonNode rootNode){
        Map<String,Long> dimensionViews = new HashMap<>();
        final JsonNode  node = rootNode.get("dimemsionViews");
        if(node != null){
            for (Iterator<Map.Entry<String, JsonNode>> fields = node.fields(); fields.hasNext(); ){
                Map.Entry<String, JsonNode> field = fields.next();
                // Each value is read as text and parsed with Long.parseLong, matching the
                // serializer, which writes view ids as strings. For example, "D1":"123" becomes
                // 123L.
                dimensionViews.put(field.getKey(),field.getValue()!= null? Long.parseLong(field.getValue().asText()):0L);
            }

        }
        return dimensionViews;
    }
}
