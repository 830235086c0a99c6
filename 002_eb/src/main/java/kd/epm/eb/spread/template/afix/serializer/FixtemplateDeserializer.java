/*
 * Rebuilds a fixed-template report model from JSON through Jackson. deserialize reads the whole
 * input into one JsonNode tree, creates an empty FixTemplateModel and runs a fixed sequence of
 * reader methods. Each reader looks up one top-level key and fills one part of the model. Hidden
 * and viewpoint entries share one reader that picks the target list by the key it was given. Area
 * ranges are the deepest branch: each element becomes a MultiAreaSetting with its own viewpoint
 * entries, dimensions, sheet, float infos with partitions, hyperlinks, dimension properties and
 * headers. deserialize stores its context in a field first because the area-sheet reader needs it.
 */
package kd.epm.eb.spread.template.afix.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.reportprocess.entity.dto.FixReportSortDiminfoDto;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.CellHyperLinkPOJO;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.multisetting.MultiAreaSetting;
import kd.epm.eb.spread.template.arearangedim.DefaultRowColDimensionEntry;
import kd.epm.eb.spread.template.arearangedim.IRowColDimensionEntry;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.headerarea.HeaderInfo;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.partition.RowColPartition;
import kd.epm.eb.spread.template.spread.style.MetricCellStyleInfo;
import kd.epm.eb.spread.template.spreadmanager.serializer.ESheetDeSerializer;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.DefaultViewPointDimensionEntry;

/*--@描述:固定表模板报表反序列化维度、度量、度量样式/Deserialize the dimension and measure,style*/
public class FixtemplateDeserializer extends JsonDeserializer<FixTemplateModel> {
	/**
	 * Holds the context of the most recent deserialize call so readAreaRanges can build an
	 * ESheetDeSerializer with it. This is instance state, so one deserializer instance handling
	 * two calls at once would have them overwrite each other's context.
	 */
	private DeserializationContext deserializationContext;

    /**
     * The context must be stored before readAreaRanges runs, because that method reads the field.
     * The other readers only depend on rootNode and each writes to a different part of the model.
     */
    @Override
    public FixTemplateModel deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException, JsonProcessingException {
    	this.deserializationContext = deserializationContext;//供区域sheet反序列化使用/used when deserializing area sheets
        FixTemplateModel fixTemplateModel = new FixTemplateModel();
        // Reading the full tree up front lets every reader look up its key directly, so the order
        // of fields in the JSON does not matter.
        JsonNode rootNode = (JsonNode) jsonParser.getCodec().readTree(jsonParser);
        
        readHideEntry(rootNode, fixTemplateModel);
        readViewEntry(rootNode, fixTemplateModel);
        readPageEntry(rootNode, fixTemplateModel);
        readBgtemplate(rootNode, fixTemplateModel);
        readMetricCellStyle(rootNode, fixTemplateModel);
        readRowColDims(rootNode, fixTemplateModel);
        readAreaRanges(rootNode, fixTemplateModel);
        readFilterDims(rootNode, fixTemplateModel);
        // putAll merges into the maps the model already holds, so a key present in both ends up
        // with the value read from JSON.
        fixTemplateModel.getDimemsionViews().putAll(readDimensionViews(rootNode));
        fixTemplateModel.getFormulaMap().putAll(readFormulaMap(rootNode));
        return fixTemplateModel;
    }

    /**
     * Appends the text of each array element to the model's filter dimensions. Jackson's textValue
     * returns null for non-text nodes, so a numeric element adds a null entry.
     */
    private void readFilterDims(JsonNode rootNode, FixTemplateModel fixTemplateModel) {
    	if(rootNode==null||rootNode.get("filterDims")==null)
    		return;
        Iterator<JsonNode> filterNodes = rootNode.get("filterDims").elements();
        
        while(filterNodes!=null&&filterNodes.hasNext()){
        	fixTemplateModel.getFilterDims().add(filterNodes.next().textValue());
        }
    }

    /**
     * Turns a two-level JSON object into a map of maps, reading each inner value with asText. For
     * example, {"s1":{"A1":"=B1+1","A2":5}} becomes s1 → {A1 → "=B1+1", A2 → "5"}. When an outer
     * value is not an object, fields() yields nothing, so that key maps to an empty inner map.
     */
    private Map<String, Map<String, String>> readFormulaMap(JsonNode rootNode) {
        Map<String, Map<String, String>> formulaMap = new HashMap<>(16);
        JsonNode node = rootNode.get("formulaMap");
        Iterator<Map.Entry<String, JsonNode>> fields;
        if (node != null) {
            for (fields = node.fields(); fields.hasNext();){
                Map.Entry<String, JsonNode> field = fields.next();
                JsonNode fieldNode = field.getValue();
                Iterator<Map.Entry<String, JsonNode>> fieldsEntry;
                Map<String,String> formula = new HashMap<>(16);
               for(fieldsEntry = fieldNode.fields(); fieldsEntry.hasNext();){
            	   Map.Entry<String, JsonNode> field1 = fieldsEntry.next();
            	   // Values obtained from fields() are never Java null. An explicit JSON null
            	   // arrives as a NullNode, whose asText gives the text "null".
            	   formula.put(field1.getKey(), field1.getValue()!=null?field1.getValue().asText():"");
               }
               formulaMap.put(field.getKey(),formula);
            }
        }
        return formulaMap;
    }

    /**
     * Each value is read as text and then parsed as a long, so both 42 and "42" give 42L.
     * Non-numeric text throws NumberFormatException, which aborts the whole deserialize call.
     */
    private Map<String,Long> readDimensionViews(JsonNode rootNode) {
    	Map<String,Long> dimensionViews = new HashMap<>();
        JsonNode node = rootNode.get("dimemsionViews");
        Iterator<Map.Entry<String, JsonNode>> fields;
        if (node != null) {
        	for(fields = node.fields(); fields.hasNext();) {
        		Map.Entry<String, JsonNode> field = fields.next();
        		dimensionViews.put(field.getKey(), field.getValue()!=null?Long.parseLong(field.getValue().asText()):0L);
        	}
        }
        return dimensionViews;
    }

    /**
     * Builds one MultiAreaSetting per element of "areaRanges", in array order. The keys areaRange,
     * startPosition, rowdims, coldims and floatOnWhere are read without a null check, so an area
     * node missing any of them throws NullPointerException. DimPropertys are read before the
     * headers because the fallback headers are built from them.
     */
    private void readAreaRanges(JsonNode rootNode, FixTemplateModel fixTemplateModel) {
        JsonNode area_root = rootNode.get("areaRanges");
        if(area_root==null)
    		return;
        Iterator<JsonNode> areanodes = area_root.elements();
        // A single sheet deserializer, built from the stored context, is shared by every area in
        // the loop.
        ESheetDeSerializer eSheetDeSerializer = new ESheetDeSerializer(deserializationContext);
        while(areanodes!=null&&areanodes.hasNext()){
        	JsonNode areanode = areanodes.next();
        	IMultiAreaSetting multiAreaSetting = new MultiAreaSetting();
        	//多区域设置/multi-area setting
        	multiAreaSetting.setAreaRange(areanode.get("areaRange").asText());
        	
        	multiAreaSetting.setStartPosition(areanode.get("startPosition").asText());
        	// Area-level viewpoint entries come from the "areaviewentry" key inside this area
        	// node, not from the root.
        	readAreaViewEntry(areanode,multiAreaSetting);
        	Iterator<JsonNode> rowdimnodes = areanode.get("rowdims").elements();
        	while(rowdimnodes!=null&&rowdimnodes.hasNext()){
                multiAreaSetting.getRowdims().add(rowdimnodes.next().textValue());
             }
        	Iterator<JsonNode> coldimnodes = areanode.get("coldims").elements();
        	while(coldimnodes!=null&&coldimnodes.hasNext()){
                multiAreaSetting.getColdims().add(coldimnodes.next().textValue());
             }
        	
        	// asInt gives 0 when the value is not numeric.
        	multiAreaSetting.setFloatOnWhere(areanode.get("floatOnWhere").asInt());
        	readSheet(multiAreaSetting, areanode, eSheetDeSerializer);
        	
        	readFloatInfos(multiAreaSetting, areanode);
        	readCellHyperLinkInfo(multiAreaSetting, areanode.get("cellHyperLink"));
        	readDimPropertys(multiAreaSetting, areanode.get("DimPropertys"));
        	
        	if(areanode.get("userStyle")!=null) {
        		multiAreaSetting.setUserStyle(areanode.get("userStyle").asBoolean());
        	}
        	
        	// Row headers are stored as a JSON string inside the node, so asText yields that
        	// string and it is parsed again into a list of maps. When the key is absent, the
        	// headers are derived from rowdims and their properties. For example, rowdims [Entity]
        	// with properties Entity→[p1] gives Dimension:Entity followed by Property:p1 with
        	// refDimension Entity.
        	JsonNode rowheadersnode = areanode.get("rowheaders");
        	if(rowheadersnode!=null) {
        		multiAreaSetting.setRowHeaders(readHeaderInfo(SerializationUtils.fromJsonString(rowheadersnode.asText(),List.class)));
        	}else{
        		multiAreaSetting.setRowHeaders(readHeaderInfo(multiAreaSetting.getRowdims(),
        				multiAreaSetting.getDimPropertys()));
        	}
        	// Column headers follow the same rule as row headers, using coldims for the fallback.
        	JsonNode colheadersnode = areanode.get("colheaders");
        	if(colheadersnode!=null) {
        		multiAreaSetting.setColHeaders(readHeaderInfo(SerializationUtils.fromJsonString(colheadersnode.asText(),List.class)));
        	}else{
        		multiAreaSetting.setColHeaders(readHeaderInfo(multiAreaSetting.getColdims(),
        				multiAreaSetting.getDimPropertys()));
        	}
        	fixTemplateModel.getAreaRanges().add(multiAreaSetting);
        	
        }
    }
    /*--@描述:设置多区域设置的属性列/DimPropertys*/
	private void readDimPropertys(IMultiAreaSetting multiAreaSetting, JsonNode propertyNode) {
		Map<String, List<PropertyObj>> propertys = new HashMap<>();
		propertys = FixSerializerCommonUtils.getDimPropertys(propertyNode);
		multiAreaSetting.setDimPropertys(propertys);
		
	}
    /*--@描述:设置多区域设置的浮动信息/floatInfos*/
    private void readFloatInfos(IMultiAreaSetting multiAreaSetting, JsonNode areanode) {
    	JsonNode float_root = areanode.get("floatInfos");
    	if(float_root==null)
    		return;
    	Iterator<JsonNode> infos = float_root.elements();
    	while(infos!=null&&infos.hasNext()){
    		JsonNode info = infos.next();
    		MultiAreaSetting.FloatInfo floatInfo = new MultiAreaSetting.FloatInfo();
    		floatInfo.setRow_offset(info.get("row_offset").asInt());
    		floatInfo.setRowEnd_offset(info.get("rowEnd_offset").asInt());
    		floatInfo.setCol_offset(info.get("col_offset").asInt());
    		floatInfo.setColEnd_offset(info.get("colEnd_offset").asInt());
    		if(info.get("rangeType")!=null){
    			floatInfo.setRangeType(info.get("rangeType").asInt());
    		}
    		if(info.get("filterTopItems")!=null){
    			floatInfo.setFilterTopItems(info.get("filterTopItems").asBoolean());
    		}
    		if(info.get("totalRowSortInfos")!=null){
    			// Every sort info element must carry all six keys (dimnumber, custom, sortOrder,
    			// levelCombo, orderBy, index), or the get call returns null and the asXxx call
    			// throws.
    			Iterator<JsonNode> elements = info.get("totalRowSortInfos").elements();
    			List<FixReportSortDiminfoDto> sortDiminfoDtos1 = new ArrayList<>(16);
    			while(elements.hasNext()){
    				JsonNode totalRowSortInfoNode = elements.next();
    				FixReportSortDiminfoDto fixReportSortDiminfoDto1=new FixReportSortDiminfoDto();
    				fixReportSortDiminfoDto1.setDimnumber(totalRowSortInfoNode.get("dimnumber").asText());
    				fixReportSortDiminfoDto1.setCustom(totalRowSortInfoNode.get("custom").asBoolean());
    				fixReportSortDiminfoDto1.setSortOrder(totalRowSortInfoNode.get("sortOrder").asText());
    				fixReportSortDiminfoDto1.setLevelCombo(totalRowSortInfoNode.get("levelCombo").asText());
    				fixReportSortDiminfoDto1.setOrderBy(totalRowSortInfoNode.get("orderBy").asText());
    				fixReportSortDiminfoDto1.setIndex(totalRowSortInfoNode.get("index").asInt());
    				sortDiminfoDtos1.add(fixReportSortDiminfoDto1);
    			}
    			floatInfo.setTotalRowSortInfos(sortDiminfoDtos1);
    		}
    		if(info.get("lockcols")!=null){
    			// lockcols is stored as JSON text and parsed into a raw Set. The element types are
    			// whatever SerializationUtils produces for that text.
    			Set lockcols = SerializationUtils.fromJsonString(info.get("lockcols").asText(), Set.class);
    			floatInfo.setLockCols(lockcols);
    		}
    		// The partition is null when the float info has no "partition" key.
    		floatInfo.setPartition(readRCPartition(info.get("partition")));
    		multiAreaSetting.getFloatInfos().add(floatInfo);
    	}
    	
    }
    /*--@描述:设置多区域设置的单元链接/cellHyperLink*/
	private void readCellHyperLinkInfo(IMultiAreaSetting multiAreaSetting, JsonNode areanode) {
		Map<String, Set<CellHyperLinkPOJO>> cellLinks = new HashMap<>();
		cellLinks = FixSerializerCommonUtils.getCellHyperLinkMap(areanode);
		multiAreaSetting.setCellHyperLinkMap(cellLinks);
		
	}

	/**
	 * Returns null for a missing node. Otherwise "rowColDimensionEntries" must exist, and entries
	 * lacking "dimnum" are skipped because readRowColDimEntry returns null for them.
	 */
	private RowColPartition readRCPartition(JsonNode jsonNode) {
		if (jsonNode == null) {
			return null;
		}
		RowColPartition partition = new RowColPartition();

		Iterator<JsonNode> entityNodes = jsonNode.get("rowColDimensionEntries").elements();
		JsonNode node = null;
		IRowColDimensionEntry entry = null;
		while (entityNodes != null && entityNodes.hasNext()) {
			node = entityNodes.next();
			entry = readRowColDimEntry(node);
			if (entry != null) {
				partition.addOneRowColDimensionEntry(entry);
			}
		}
		return partition;
	}
	
	/**
	 * Returns null without "dimnum". addpnumber, isFloat and isQAdd are optional. Each member
	 * requires dimmemnum and scope, while dimmemtype and dimmemlongnum are copied only when
	 * present.
	 */
	private IRowColDimensionEntry readRowColDimEntry(JsonNode jsonNode) {
		if (jsonNode == null || jsonNode.get("dimnum") == null)
			return null;
		IRowColDimensionEntry pageentry = new DefaultRowColDimensionEntry();
		
		DefaultDimension dimension = new DefaultDimension();
		dimension.setNumber(jsonNode.get("dimnum").asText());
		pageentry.setDimension(dimension);
		// A missing addpnumber leaves the default parent number null.
		pageentry.setDefaultParentNum(jsonNode.get("addpnumber")==null?null:jsonNode.get("addpnumber").asText());
		JsonNode isFloat=jsonNode.get("isFloat");
		if (isFloat != null)
			pageentry.setFloat(isFloat.asBoolean());
		
		JsonNode isQuickAddNew=jsonNode.get("isQAdd");
		if (isQuickAddNew != null)
			pageentry.setQuickAddNew(isQuickAddNew.asBoolean());
		
	
		if(jsonNode.get("mem")!=null){
			Iterator<JsonNode> membernodes = jsonNode.get("mem").elements();//多成员/multimember
			while (membernodes != null && membernodes.hasNext()) {
				JsonNode membernode = membernodes.next();
				DefaultDimMember dimMember = new DefaultDimMember();
				dimMember.setNumber(membernode.get("dimmemnum").asText());
				
				if(membernode.get("dimmemtype")!=null){
					dimMember.setType(membernode.get("dimmemtype").asText());
				}
				
				if(membernode.get("dimmemlongnum")!=null){
					dimMember.setLongNumber(membernode.get("dimmemlongnum").asText());
				}
				
				dimMember.setScope(membernode.get("scope").asInt());
				pageentry.addOneMember(dimMember);
			}
		}
		return pageentry;
	}
	/*--@描述:设置多区域的sheet/areaSheet*/
    private void readSheet(IMultiAreaSetting multiAreaSetting, JsonNode areanode,ESheetDeSerializer eSheetDeSerializer) {
        if(areanode==null)
            return;
        JsonNode sheetnode = areanode.get("areaSheet");
		if(sheetnode!=null)
        {
            ISheet sheet= eSheetDeSerializer.readSheet(sheetnode);
            multiAreaSetting.setAreaSheet(sheet);
        }

    }
	/* 设置维度行列方向/rowcolDims*/
    private void readRowColDims(JsonNode rootNode, FixTemplateModel fixTemplateModel) {
    	if(rootNode==null||rootNode.get("rowcolDims")==null)
    		return;
        Iterator<JsonNode> rowcolnodes = rootNode.get("rowcolDims").elements();
        while(rowcolnodes!=null&&rowcolnodes.hasNext()){
        	fixTemplateModel.getRowcolDims().add(rowcolnodes.next().textValue());
        }
    }
/*--@描述:固定表模板设置模板基本信息/Set the template basic information*/
    private void readBgtemplate(JsonNode rootNode, FixTemplateModel fixTemplateModel) {
        if(rootNode==null)
            return;
        JsonNode baseinfonode = rootNode.get("baseinfo");
        if(baseinfonode!=null) {
            BgTemplate bgTemplate = new BgTemplate();
            bgTemplate.setId(baseinfonode.get("templateid").asLong());
            bgTemplate.setName(baseinfonode.get("name").isNull()?null:baseinfonode.get("name").asText());
            bgTemplate.setNumber(baseinfonode.get("number").isNull()?null:baseinfonode.get("number").asText());
            bgTemplate.setCatalog(baseinfonode.get("catalog").asLong());
            bgTemplate.setModelID(baseinfonode.get("model").asLong());
            bgTemplate.setDatasetID(baseinfonode.get("dataset").asLong());
            bgTemplate.setDataunit(baseinfonode.get("dataunit").isNull()?null:baseinfonode.get("dataunit").asText());
            bgTemplate.setTemplatetype(baseinfonode.get("templatetype").asInt());
            bgTemplate.setVarBase(baseinfonode.get("varbaseforeb").isNull()?null:baseinfonode.get("varbaseforeb").asText());
            bgTemplate.setSpreadType(baseinfonode.get("spreadType").isNull()?null:baseinfonode.get("spreadType").asText());
            bgTemplate.setSysDimMap(baseinfonode.get("sysDimMap").isNull()?null:baseinfonode.get("sysDimMap").asText());
            bgTemplate.setStatus(baseinfonode.get("satatus").isNull()?null:baseinfonode.get("satatus").asText());
            bgTemplate.setIsDimRelation(baseinfonode.get("isReadOnly")==null?null:baseinfonode.get("isReadOnly").asText());
            bgTemplate.setIsDimRelation(baseinfonode.get("isDimRelation")==null?null:baseinfonode.get("isDimRelation").asText());//是否设置维度关联/isDimRelation setup dimension association 
            fixTemplateModel.setTemplateBaseInfo(bgTemplate);
        }


    }
    /* --@描述:固定表报表样式度量列表/measure list*/
    private void readMetricCellStyle(JsonNode rootNode, FixTemplateModel fixTemplateModel) {
    	if(rootNode==null||rootNode.get("metriccellstyle")==null)
    		return;
        Iterator<JsonNode> stylenodes = rootNode.get("metriccellstyle").elements();
        if(stylenodes!=null){
        	List<MetricCellStyleInfo> metricCellStyleInfo = new ArrayList<MetricCellStyleInfo>();
        	while(stylenodes.hasNext()){
        		JsonNode stylenode = stylenodes.next();
        		MetricCellStyleInfo msi = new MetricCellStyleInfo();
				msi.setMetricNumber(stylenode.get("metricnum").asText());
				msi.setDatatype(stylenode.get("dt").asInt());
				msi.setFm(stylenode.get("fm").asText());
				if(stylenode.get("mustinput")!=null)
				   msi.setMustInput(stylenode.get("mustinput").asBoolean());
				if(stylenode.get("userptunit")!=null)
					msi.setUseRptunit(stylenode.get("userptunit").asBoolean());
				if(stylenode.get("unit")!=null)
					msi.setUnit(stylenode.get("unit").asText());
				metricCellStyleInfo.add(msi);
        	}
        	fixTemplateModel.setMetricCellStyleInfo(metricCellStyleInfo);
        }
    }
    /*--@描述:分页维度/pagedimension*/
    private void readPageEntry(JsonNode rootNode, FixTemplateModel fixTemplateModel) {
    	if(rootNode==null||rootNode.get("pageentry")==null)
    		return;
        Iterator<JsonNode> viewnodes = rootNode.get("pageentry").elements();
        while(viewnodes!=null&&viewnodes.hasNext()){
        	JsonNode viewnode = viewnodes.next();
        	IPageDimensionEntry pageDimensionEntry = readOnePageEntry(viewnode);
        	fixTemplateModel.addPagemembentry(pageDimensionEntry);
        }

    }
/*--@描述:设置一个分页维度IPageDimensionEntry/setPaygDimension*/
    private IPageDimensionEntry readOnePageEntry(JsonNode viewnode) {
    	IPageDimensionEntry pageentry = new DefaultPageDimensionEntry();
        DefaultDimension dimension = new DefaultDimension();
        dimension.setNumber(viewnode.get("dimnum").asText());
        pageentry.setDimension(dimension);
        JsonNode memberNode = viewnode.get("mem");
        if(memberNode==null)
        	return pageentry;
        Iterator<JsonNode> membernodes = memberNode.elements();
        while(membernodes!=null&&membernodes.hasNext()){
            JsonNode membernode = membernodes.next();
            DefaultDimMember dimMember = new DefaultDimMember();
            dimMember.setNumber(membernode.get("dimmemnum").asText());
            dimMember.setScope(membernode.get("scope").asInt());
            pageentry.addOneMember(dimMember);
        }
        return pageentry;
    }
/*--@描述:视点维度/viewpoint dimension*/
    private void readViewEntry(JsonNode rootNode, FixTemplateModel fixTemplateModel) {
        // Reads root entries under "viewentry" into the model's viewpoint entries.
        readViewEntry(rootNode, fixTemplateModel, "viewentry");//视图维度/viewdimension
    }
    private void readAreaViewEntry(JsonNode rootNode, IMultiAreaSetting multiAreaSetting) {
        // Reads this area's "areaviewentry" entries into the area's own viewpoint list.
        readAreaViewEntry(rootNode, multiAreaSetting, "areaviewentry");//多区域设置/multizone/screen
    }

    private void readHideEntry(JsonNode rootNode, FixTemplateModel fixTemplateModel) {
        // Reads root entries under "hidentry" into the model's hidden dimension entries.
        readViewEntry(rootNode, fixTemplateModel, "hidentry");//隐藏维度/hidedim/hide
    }

    /**
     * The prefix serves both as the JSON key and as the selector for the target list. "hidentry"
     * goes to hidden dimensions and "viewentry" to viewpoint entries. Entries read under any other
     * prefix are built and then dropped. Each entry requires dimmemnum and dimnum.
     */
    private void readViewEntry(JsonNode rootNode, FixTemplateModel fixTemplateModel,String prefix) {
        if(rootNode==null||rootNode.get(prefix)==null)
            return;
        Iterator<JsonNode> entrys = rootNode.get(prefix).elements();
        while(entrys!=null&&entrys.hasNext()){
            JsonNode entry = entrys.next();
            DefaultViewPointDimensionEntry viewentry = new DefaultViewPointDimensionEntry();
            DefaultDimMember member = new DefaultDimMember();
            member.setNumber(entry.get("dimmemnum").asText());

            DefaultDimension dimension = new DefaultDimension();
            dimension.setNumber(entry.get("dimnum").asText());
            viewentry.setDimension(dimension);
            viewentry.setMember(member);
            if("hidentry".equals(prefix)){
            	fixTemplateModel.addHidedimentry(viewentry);
            }else if("viewentry".equals(prefix)){
            	fixTemplateModel.addViewpointmembentry(viewentry);
            }
        }
    }
    /**
     * Mirrors the root reader but adds entries to the area setting. Only the "areaviewentry"
     * prefix is kept, and each entry requires dimmemnum and dimnum.
     */
    private void readAreaViewEntry(JsonNode rootNode, IMultiAreaSetting multiAreaSetting,String prefix) {
        if(rootNode==null||rootNode.get(prefix)==null)
            return;
        Iterator<JsonNode> entrys = rootNode.get(prefix).elements();
        while(entrys!=null&&entrys.hasNext()){
            JsonNode entry = entrys.next();
            DefaultViewPointDimensionEntry viewentry = new DefaultViewPointDimensionEntry();
            DefaultDimMember member = new DefaultDimMember();
            member.setNumber(entry.get("dimmemnum").asText());

            DefaultDimension dimension = new DefaultDimension();
            dimension.setNumber(entry.get("dimnum").asText());
            viewentry.setDimension(dimension);
            viewentry.setMember(member);
            if("areaviewentry".equals(prefix)){
                multiAreaSetting.addAreaViewpointmembentry(viewentry);
            }
        }
    }

    /**--@描述:初始化行列表头/initial rowcolheader*/
    private List<IHeaderInfo> readHeaderInfo(List<Map<String, Object>> listOfMaps){
    	if(listOfMaps != null){
    		List<IHeaderInfo> headerInfos = new ArrayList<IHeaderInfo>(listOfMaps.size());
    		for (int i = 0; i < listOfMaps.size(); i++) {
    			Map<String, Object> map = listOfMaps.get(i);
    			if (map != null) {
    				String type = map.get("type") == null ? null : String.valueOf(map.get("type"));
    				String number = map.get("number") == null ? null : String.valueOf(map.get("number"));
    				String refDimension = map.get("refDimension") == null ? null : String.valueOf(map.get("refDimension"));;
    				IHeaderInfo headerInfo = new HeaderInfo(type , number, refDimension);
    				headerInfos.add(headerInfo);
    			}
    		}
    		return headerInfos;
    	}
        return null;
    };
    
    /**
     * Derives headers when none were stored. Each dimension is followed directly by its
     * properties, each of which references that dimension. A null dimension list gives an empty
     * list, not null.
     */
    private List<IHeaderInfo> readHeaderInfo(List<String> dimNumbers, Map<String, List<PropertyObj>> dimPropertys){
    	List<IHeaderInfo> headerInfos = new ArrayList<IHeaderInfo>(16);
    	if(dimNumbers != null){
    		for (String dimNumber : dimNumbers) {
    			headerInfos.add(new HeaderInfo("Dimension", dimNumber));
    			List<PropertyObj> propertyObjs = dimPropertys == null ? null : dimPropertys.get(dimNumber);
    			if (propertyObjs != null && propertyObjs.size() > 0) {
    				for (PropertyObj propertyObj : propertyObjs) {
    					headerInfos.add(new HeaderInfo("Property", propertyObj.getNumber(), dimNumber));
    				}
    			}
    		}
    	}
    	return headerInfos;
    };
}
