/*
 * Jackson deserializer that rebuilds a FixSpreadManager from JSON. It reads the whole input as a
 * tree, then fills the manager's model, ids, dimension maps, page-view members, areas and formulas
 * through small private readers. Each node under areaManager goes to a new
 * FixMulAreaManagerDeserializer, and the finished area is linked back to this FixSpreadManager.
 * The DeserializationContext is kept in a field for that per-area step and is set first in
 * deserialize.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer.afix;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.spread.template.BaseEntry;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;

public class FixSpreadManagerDeserializer extends JsonDeserializer<FixSpreadManager> {

    private DeserializationContext deserializationContext;

    @Override
    public FixSpreadManager deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
        this.deserializationContext = deserializationContext;
        FixSpreadManager fixSpreadManager = new FixSpreadManager();

        // The parser's codec reads the full JSON object into a tree, so fields can then be looked
        // up by name in any order.
        JsonNode rootNode = jsonParser.getCodec().readTree(jsonParser);

        fixSpreadManager.setModelobj(readModelObj(rootNode));
        // busModelid, datasetid, isShowNum, modelNum and modelid are read without null checks, so
        // the JSON must contain them; a missing key makes get return null and the call throw
        // NullPointerException.
        fixSpreadManager.setBusModelid(rootNode.get("busModelid").asLong());
        fixSpreadManager.setDatasetid(rootNode.get("datasetid").asLong());
        fixSpreadManager.getAlldimensionWithMembers().putAll(readAllDimMembs(rootNode));
        fixSpreadManager.getDimemsionViews().putAll(readDimensionViews(rootNode));
        fixSpreadManager.getPageViewDims().putAll(readPVDims(rootNode));
        fixSpreadManager.setShowNumber(rootNode.get("isShowNum").asBoolean());
        // Each area is given a back reference to this manager after it is deserialized, and the
        // areas keep the order of the JSON array.
        fixSpreadManager.getMultiAreaManager().addAll(readMultAreaManager(rootNode, fixSpreadManager));
        fixSpreadManager.getFormulaMap().putAll(readFormulaMap(rootNode));
        // When reportprocessId is missing, the report process id defaults to 0, the process id to
        // 0 and the process type to an empty string.
        fixSpreadManager.setReportProcessId(rootNode.get("reportprocessId") == null ? 0L:rootNode.get("reportprocessId").asLong());
        fixSpreadManager.setProcessId(rootNode.get("reportprocessId") == null ? 0 : rootNode.get("processId").asLong());
        fixSpreadManager.setProcessType(rootNode.get("reportprocessId") == null ? "" :rootNode.get("processType").asText());
        return fixSpreadManager;
    }

    /**
     * 读公式
     */
    private Map<String, Map<String,String>> readFormulaMap(JsonNode rootNode) {
        // Builds a two-level map in which each top-level key maps to its object's fields, stored
        // as text. For example, {"S1":{"A1":"=B1"}} gives S1 -> {A1 -> =B1}. A missing formulaMap
        // gives an empty map.
        Map<String, Map<String,String>> formulaMap = new HashMap<>(16);
        JsonNode node = rootNode.get("formulaMap");
        if(node == null){
            return formulaMap;
        }
        Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> field = fields.next();
            JsonNode fieldNode = field.getValue();
            Iterator<Map.Entry<String, JsonNode>> fieldsEntry = fieldNode.fields();
            Map<String,String> formula = new HashMap<>(16);
            while(fieldsEntry.hasNext()){
                Map.Entry<String, JsonNode> field1 = fieldsEntry.next(); //key,value
                formula.put(field1.getKey(), field1.getValue() != null ? field1.getValue().asText() : "");
            }
            formulaMap.put(field.getKey(), formula);

        }
        return formulaMap;
    }
    

    /**
     * Each dimension key maps to a HashSet of its member numbers, so duplicate numbers in the JSON
     * array collapse into one. A new set is made for each key so that no two keys share a set.
     */
    private Map<String, Set<String>> readAllDimMembs(JsonNode rootNode) {
        Map<String, Set<String>> allDimMembs = new HashMap<String, Set<String>> ();
        JsonNode node = rootNode.get("allDimMembs");
        Set<String> membNums = null;
        if (node!=null){
            Iterator<Map.Entry<String, JsonNode>> map = node.fields();
            while(map.hasNext()) {
                membNums = new HashSet<>();
                Map.Entry<String, JsonNode> field=map.next();
                if(field.getValue() != null) {
                    Iterator<JsonNode> membsIte =field.getValue().elements();
                    while (membsIte.hasNext()) {
                        membNums.add(membsIte.next().asText());
                    }
                }
                allDimMembs.put(field.getKey(), membNums);
            }
        }
        return allDimMembs;
    }

    /**
     * Each view id is parsed from its text with Long.parseLong, so both a JSON number and a
     * numeric string work, while non-numeric text throws NumberFormatException.
     */
    private Map<String, Long> readDimensionViews(JsonNode rootNode) {
        Map<String, Long> dimensionViews = new HashMap<String, Long>();
        JsonNode node = rootNode.get("dimemsionViews");
        if (node!=null){
            Iterator<Map.Entry<String, JsonNode>> map = node.fields();
            while(map.hasNext()) {
                Map.Entry<String, JsonNode> field = map.next();
                dimensionViews.put(field.getKey(),
                        field.getValue() != null ? Long.parseLong(field.getValue().asText()) : 0l);
            }
        }
        return dimensionViews;
    }

    /**
     * Same reading as the area page-view reader, but taken from PVDimMembs. Each name maps to a
     * PageViewDimMember built from number and leaf, and a missing key gives an empty map.
     */
    private Map<String, PageViewDimMember> readPVDims(JsonNode rootNode) {
        Map<String, PageViewDimMember> pvDims = new HashMap<String, PageViewDimMember> ();
        JsonNode node = rootNode.get("PVDimMembs");
        Set<String> membNums = null;
        if (node!=null){
            Iterator<Map.Entry<String, JsonNode>> map = node.fields();
            PageViewDimMember dimMember = null;
            while(map.hasNext()) {
                Map.Entry<String, JsonNode> field= map.next();
                JsonNode memb = field.getValue();
                if(memb != null && !memb.isNull()) {
                    dimMember = new PageViewDimMember(memb.get("number").asText(), memb.get("leaf").asBoolean());
                }
                pvDims.put(field.getKey(), dimMember);
            }
        }
        return pvDims;
    }

    /**
     * The model entry is built from modelid and modelNum, with an empty string as the third
     * BaseEntry argument.
     */
    private IBaseEntry readModelObj(JsonNode rootNode) {
        String modelNum=rootNode.get("modelNum").asText();
        Long modelid=rootNode.get("modelid").asLong();
        IBaseEntry modelEntry=new BaseEntry(modelid,modelNum,"");
        return modelEntry;
    }

    /**
     * A new FixMulAreaManagerDeserializer is created for each element because each instance keeps
     * the context in a field. A missing areaManager gives an empty list.
     */
    private List<MultiAreaManager>  readMultAreaManager(JsonNode rootNode,FixSpreadManager fixSpreadManager) throws IOException {
        List<MultiAreaManager> multiAreaManagers=new ArrayList<>();
        MultiAreaManager manager=null;
        JsonNode areaManagerNode=rootNode.get("areaManager");
        if (areaManagerNode!=null){
            Iterator<JsonNode> managersIte=areaManagerNode.elements();
            while (managersIte.hasNext()){
                FixMulAreaManagerDeserializer areaManagerDeserializer=new FixMulAreaManagerDeserializer();
                JsonNode node=managersIte.next();
                manager=areaManagerDeserializer.deserialize(node, deserializationContext);
                manager.setEbSpreadManager(fixSpreadManager);
                multiAreaManagers.add(manager);
            }
        }
        return multiAreaManagers;
    }
}
