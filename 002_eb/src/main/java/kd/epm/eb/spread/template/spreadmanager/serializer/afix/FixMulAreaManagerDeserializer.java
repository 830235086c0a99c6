/*
 * Rebuilds one area of a fixed spreadsheet template, a MultiAreaManager, from a Jackson JsonNode
 * tree. deserialize reads the known fields of the node one after another and stores each result in
 * the manager. Private helpers handle the partition members, the page-view dimensions, the headers
 * and the area's sheet data. When an optional field is missing, the manager keeps its own default.
 * The DeserializationContext given to deserialize is kept in a field so that readAreaDataInfo can
 * pass it to ESheetDeSerializer, which means deserialize must set it before the sheet data is
 * read.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer.afix;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.utils.RangeModel;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.afix.serializer.FixSerializerCommonUtils;
import kd.epm.eb.spread.template.dimension.PageViewDimMember;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.MetricCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.list.SPArrayList;
import kd.epm.eb.spread.template.spreadmanager.serializer.ESheetDeSerializer;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class FixMulAreaManagerDeserializer {

	/**
	 * Set at the start of deserialize and used only when the area's sheet data is read.
	 */
	private DeserializationContext deserializationContext;


	public MultiAreaManager deserialize(JsonNode rootNode, DeserializationContext deserializationContext)
			throws IOException {
		// Stored before any reading starts because readAreaDataInfo, called later in this method,
		// builds its sheet deserializer from this context.
		this.deserializationContext = deserializationContext;
		MultiAreaManager multiAreaManager = new MultiAreaManager();
        //区域range
        multiAreaManager.setAreaRange(readRangeModel(rootNode));
        //区域偏移起点
        JsonNode jsonNode = null;
        // Each optional scalar is guarded by a null check on get, so a missing key leaves the
        // manager's default, while asText, asInt or asBoolean converts whatever node is present.
        if((jsonNode = rootNode.get("startpoint")) != null) {
        	multiAreaManager.setStartpoint(jsonNode.asText());
        }
        //区域索引
        if((jsonNode = rootNode.get("areaIndex")) != null) {
            multiAreaManager.setAreaIndex(jsonNode.asText());
        }
        //底层pageview维度
        multiAreaManager.getAreaPageViewDims().putAll(readAPVDims(rootNode));
        //column partition
        multiAreaManager.getColpartitionDimMems().addAll(readPartitionDimMembs(rootNode,"colMembs"));
        //row partition
        multiAreaManager.getRowpartitionDimMems().addAll(readPartitionDimMembs(rootNode, "rowMembs"));
        //rowdims
        multiAreaManager.getRowpartitionDims().addAll(readStringCollection(rootNode, "rowdims", false));
        //coldims
        multiAreaManager.getColpartitionDims().addAll(readStringCollection(rootNode, "coldims", false));
        //rowheaders
        if((jsonNode = rootNode.get("rowheaders")) != null) {
            // The headers arrive as a JSON string inside the node, so the text is parsed again
            // into a List of maps before readHeaderInfo turns each map into a HeaderInfo.
            multiAreaManager.setRowHeaders(readHeaderInfo(SerializationUtils.fromJsonString(jsonNode.asText(),List.class)));
        }
        //colheaders
        if((jsonNode = rootNode.get("colheaders")) != null) {
            multiAreaManager.setColHeaders(readHeaderInfo(SerializationUtils.fromJsonString(jsonNode.asText(),List.class)));
        }
        //删除data
        multiAreaManager.getToDeleteData().addAll(readStringCollection(rootNode, "delData", true));
        //修改data
        multiAreaManager.getUpdatedData().addAll(readStringCollection(rootNode, "uptData", true));
        //浮动区域是否超过底层透视数据范围
        if((jsonNode = rootNode.get("floatOnWhere")) != null) {
            multiAreaManager.setFloatonWhere(jsonNode.asInt());
        }
        //区域数据
        multiAreaManager.setData(readAreaDataInfo(rootNode, multiAreaManager));
        //区域数据
        multiAreaManager.setData(readAreaDataInfo(rootNode, multiAreaManager));
        //单元格级别的属性
        setDimPropertys(multiAreaManager, rootNode.get("DimPropertys"));
        if((jsonNode = rootNode.get("userStyle")) != null) {
        	multiAreaManager.setUserStyle(jsonNode.asBoolean());
        }
        
        if((jsonNode = rootNode.get("hasCellHyperLinkInfo")) != null) {
        	multiAreaManager.setHasCellHyperLinkInfo(jsonNode.asBoolean());
        }
		return multiAreaManager;
	}

	/**
	 * When DimPropertys is absent the node passed here is null, and how that case is treated is up
	 * to FixSerializerCommonUtils.getDimPropertys. The empty HashMap created first is replaced by
	 * the helper's result.
	 */
	private void setDimPropertys(final MultiAreaManager multiAreaManager, JsonNode propertyNode) {
		Map<String, List<PropertyObj>> propertys = new HashMap<String, List<PropertyObj>>();
		propertys = FixSerializerCommonUtils.getDimPropertys(propertyNode);
		multiAreaManager.setDimPropertys(propertys);
	}

	/**
	 * Returns null when areaData is missing. Otherwise the node is read as a sheet by
	 * ESheetDeSerializer using the stored context and wrapped in an AreaDataInfo.
	 */
	private MultiAreaManager.AreaDataInfo readAreaDataInfo(JsonNode rootNode, MultiAreaManager multiAreaManager) {
		MultiAreaManager.AreaDataInfo dataInfo = null;
		JsonNode dataInfoNode = rootNode.get("areaData");
		if(dataInfoNode != null) {
			ESheetDeSerializer eSheetDeSerializer=new ESheetDeSerializer(deserializationContext);
			ISheet eSheet=eSheetDeSerializer.readSheet(dataInfoNode);
			// AreaDataInfo is a non-static inner class, so it is created through the owning
			// manager instance and is bound to it.
			dataInfo=multiAreaManager. new AreaDataInfo(eSheet);
			
		}
		return dataInfo;
	}

	/**
	 * Returns null when areaRange is absent. Otherwise it reads pos_sx, pos_ex, pos_sy and pos_ey
	 * in that order and passes the four integers to RangeModel in the same order.
	 */
	public RangeModel readRangeModel(JsonNode rootNode){
        JsonNode rangeNode=rootNode.get("areaRange");
        RangeModel rangeModel=null;
        if (rangeNode!=null){
            int s_x=rangeNode.get("pos_sx").asInt();
            int s_y=rangeNode.get("pos_ex").asInt();
            int e_x=rangeNode.get("pos_sy").asInt();
            int e_y=rangeNode.get("pos_ey").asInt();
            rangeModel=new RangeModel(s_x,s_y,e_x,e_y);
        }
        return rangeModel;
    }

   /**
    * Reads a two-level array under fieldKey, where each inner array becomes one list of members in
    * the same order. For example, [[{number:"A",...},{}],[...]] gives two lists, and the first
    * holds a CellDimMember for A followed by a null. A missing fieldKey gives an empty list.
    */
   public List<List<CellDimMember>> readPartitionDimMembs(JsonNode rootNode, String fieldKey){
    	List<List<CellDimMember>> dimMembs = new SPArrayList<> ();
    	List<CellDimMember> membs = null;
        JsonNode colPartNode = rootNode.get(fieldKey);
        CellDimMember cellMemb = null;
        if (colPartNode!=null){
            Iterator<JsonNode> listNodes = colPartNode.elements();
            while (listNodes.hasNext()) {
                JsonNode listNode = listNodes.next();

                membs = new SPArrayList<> ();
                Iterator<JsonNode> membNodes =  listNode.elements();
                while (membNodes.hasNext()) {
                    JsonNode membNode = membNodes.next();
                    //如果是空点，为null占位
                    if (membNode.get("number") == null || StringUtils.isEmpty(membNode.get("number").asText())) {
                        membs.add(null);
                        continue;
                    }
                    //指标点
                    if (membNode.get("isMetric").asBoolean()) {
                        cellMemb = new MetricCellDimMember(membNode.get("leaf").asBoolean()
                                , membNode.get("number").asText());
                        ((MetricCellDimMember) cellMemb).setMetric(true);
                        // datatype, decimalnum and sign are optional. A missing key leaves the
                        // value null, and for decimalnum and sign a JSON null does the same.
                        JsonNode node = membNode.get("datatype");
                        ((MetricCellDimMember) cellMemb).setDatatype(node == null ? null : node.asInt());
                        node = membNode.get("decimalnum");
                        ((MetricCellDimMember) cellMemb).setDecimalnum(node==null||node instanceof NullNode? null:node.asText());
                        node = membNode.get("sign");
                        ((MetricCellDimMember) cellMemb).setSign(node==null||node instanceof NullNode?null:node.asText());
                    }
                    else {
                        cellMemb = new CellDimMember(membNode.get("leaf").asBoolean()
                                , membNode.get("number").asText());
                    }
                    cellMemb.setProperty(membNode.get("isProperty").asBoolean());

                    membs.add(cellMemb);
                }

                dimMembs.add(membs);
            }
        }
        return dimMembs;
    }

    /**
     * isSet picks a HashSet, which drops duplicates and order, for delData and uptData. Otherwise
     * it picks an SPArrayList, which keeps order and duplicates, for the dimension lists.
     * textValue gives null for non-text elements, so a number in the array is added as null.
     */
    public  Collection<String> readStringCollection(JsonNode rootNode, String  fieldKey,boolean isSet){
        JsonNode node=rootNode.get(fieldKey);
        Collection<String> collection= isSet?new HashSet<>():new SPArrayList<>();
        if (node!=null){
            Iterator<JsonNode> list=node.elements();
            while (list.hasNext()){
                collection.add(list.next().textValue());
            }
        }
        return collection;
    }

	/**
	 * Maps each field name under APVDimMembs to a PageViewDimMember built from its number and
	 * leaf. An absent APVDimMembs key gives an empty map.
	 */
	private Map<String, PageViewDimMember> readAPVDims(JsonNode rootNode) {
		Map<String, PageViewDimMember> pvDims = new HashMap<String, PageViewDimMember> ();
		JsonNode node = rootNode.get("APVDimMembs");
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
	 * Returns null, not an empty list, when the parsed list is null. Null maps are skipped, so the
	 * result can be shorter than the input. type, number and refDimension each become their
	 * String.valueOf text, or null when the key is absent.
	 */
	private List<IHeaderInfo>  readHeaderInfo(List<Map<String,Object>> listOfMaps) {
    	if(listOfMaps != null){
			List<IHeaderInfo> headerInfos = new ArrayList<>(listOfMaps.size());
			for(int i=0;i<listOfMaps.size();i++){
		      Map<String,Object> map = listOfMaps.get(i);
		      if(map!=null){
		      	String type = map.get("type")==null?null:String.valueOf(map.get("type"));
		      	String number = map.get("number")==null?null:String.valueOf(map.get("number"));
		      	String refDimension = map.get("refDimension")==null?null:String.valueOf(map.get("refDimension"));
				IHeaderInfo headerInfo = new HeaderInfo(type,number,refDimension);
				headerInfos.add(headerInfo);
				}
			}
			return headerInfos;
		}
        return null;
	}

}
