/*
 * Rebuilds a DiffAnalyzeSpreadManager from a JSON tree. A base manager is restored from the
 * serialized "sm" string, or created empty, and any optional scalar fields present in the JSON
 * then overwrite its values. Dimension views are merged into its map, while the row, column and
 * common dimensions and the row and column cell-member lists replace what it held. The workbook is
 * read last through DiffESheetDeSerializer, which receives the DeserializationContext that
 * deserialize stores in a field at the start of each call.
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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.model.Dimension;
import kd.epm.eb.common.model.Member;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.spread.template.spreadmanager.DiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.DiffCellDimMember;
import kd.epm.eb.spread.template.spreadmanager.IDiffAnalyzeSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.book.EBook;
import kd.epm.eb.spread.template.spreadmanager.book.IEBook;
import kd.epm.eb.spread.template.spreadmanager.list.SPArrayList;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/**
 * 
 *差异分析界面携带信息
 *
 */
public class DiffAnalyzeSpreadManagerDeserializer extends JsonDeserializer<DiffAnalyzeSpreadManager> {
	
	/**
	 * Set at the start of each deserialize call and read by readBook, so readBook depends on
	 * deserialize having stored it first.
	 */
	private DeserializationContext deserializationContext;
	
	@Override
	public DiffAnalyzeSpreadManager deserialize(JsonParser jsonParser,DeserializationContext deserializationContext)
			throws IOException, JsonProcessingException {
		this.deserializationContext = deserializationContext;
		JsonNode rootNode =jsonParser.getCodec().readTree(jsonParser);
		
		DiffAnalyzeSpreadManager spreadManager=readSpreadManager(rootNode);
		// Each scalar is applied only when its key exists, so an absent key keeps the value
		// restored from "sm" or the manager's default.
		if(rootNode.get(DiffAnalyzeSerialConstant.MODELID)!=null)
			spreadManager.setModelid(rootNode.get(DiffAnalyzeSerialConstant.MODELID).asLong());
		if(rootNode.get(DiffAnalyzeSerialConstant.DATASETID)!=null)
			spreadManager.setDatasetid(rootNode.get(DiffAnalyzeSerialConstant.DATASETID).asLong());
		if(rootNode.get(DiffAnalyzeSerialConstant.BUSMODELID)!=null)
			spreadManager.setBusmodelid(rootNode.get(DiffAnalyzeSerialConstant.BUSMODELID).asLong());
		if(rootNode.get(DiffAnalyzeSerialConstant.HIDEEMPTYROWS)!=null)
			spreadManager.setHideEmptyRows(rootNode.get(DiffAnalyzeSerialConstant.HIDEEMPTYROWS).asBoolean());
		if(rootNode.get(DiffAnalyzeSerialConstant.DATAUNIT)!=null)
			spreadManager.setDataUnit(rootNode.get(DiffAnalyzeSerialConstant.DATAUNIT).asText());
		if(rootNode.get(DiffAnalyzeSerialConstant.MEMBERDISPLAYTYPE)!=null)
			spreadManager.setMemberDisplayType(rootNode.get(DiffAnalyzeSerialConstant.MEMBERDISPLAYTYPE).asInt());
		
		// putAll merges, so views already in the restored manager survive unless the JSON repeats
		// their key.
		spreadManager.getDimemsionViews().putAll(readDimensionViews(rootNode));
		
		// A missing row or column key sets null rather than keeping the restored dimension.
		spreadManager.setRowDimension(readOneDimension(rootNode,DiffAnalyzeSerialConstant.ROW_DIM));
		spreadManager.setColDimension(readOneDimension(rootNode,DiffAnalyzeSerialConstant.COL_DIM));
		spreadManager.setCommonDimension(readCommonDimension(rootNode));
		
		spreadManager.setRowCellDimMembers(readCellDimMembers(rootNode,DiffAnalyzeSerialConstant.ROW_CELL_DIMMEM));
		spreadManager.setColCellDimMembers(readCellDimMembers(rootNode,DiffAnalyzeSerialConstant.COL_CELL_DIMMEM));
		
		//读取电子表格对象(放置在最后)
		readBook(rootNode,spreadManager);
		
		return spreadManager;
	}
	
    private List<Dimension> readCommonDimension(JsonNode rootNode){
    	List<Dimension> dimensions = new LinkedList<Dimension>();
    	// Missing input gives an empty list, unlike readCellDimMembers, which gives null.
    	if(rootNode==null || rootNode.get(DiffAnalyzeSerialConstant.COMMON_DIM)==null)return dimensions;
		Iterator<JsonNode> dims = rootNode.get(DiffAnalyzeSerialConstant.COMMON_DIM).elements();
		while(dims.hasNext()){
			// A null key makes readOneDimension treat each array element itself as the dimension
			// node.
			dimensions.add(readOneDimension(dims.next(),null));
		}
    	return dimensions;
    }
	
	private Dimension readOneDimension(JsonNode rootNode,String fieldKey){
		Dimension dimension = null;
		JsonNode dimNode = null;
		// With a key, the dimension is read from a child field, and an absent child returns null;
		// without a key, the given node is the dimension.
		if(fieldKey!=null){
			dimNode = rootNode.get(fieldKey);
		}else{
			dimNode = rootNode;
		}
		if(dimNode!=null){
			dimension = new Dimension();
			
			if(dimNode.get(DiffAnalyzeSerialConstant.NUMBER)!=null)
				dimension.setNumber(dimNode.get(DiffAnalyzeSerialConstant.NUMBER).textValue());
			
			if(dimNode.get(DiffAnalyzeSerialConstant.NAME)!=null)
				dimension.setName(dimNode.get(DiffAnalyzeSerialConstant.NAME).textValue());
			
			if(dimNode.get(DiffAnalyzeSerialConstant.SHORTNUMBER)!=null)
				dimension.setShortNumber(dimNode.get(DiffAnalyzeSerialConstant.SHORTNUMBER).textValue());

			if(dimNode.get(DiffAnalyzeSerialConstant.MEMBERMODEL)!=null)
				dimension.setMemberModel(dimNode.get(DiffAnalyzeSerialConstant.MEMBERMODEL).textValue());
			
			if(dimNode.get(DiffAnalyzeSerialConstant.SEQ)!=null)
				dimension.setSeq(dimNode.get(DiffAnalyzeSerialConstant.SEQ).asInt());
			
			//成员不设置所属维度
			if(dimNode.get(DiffAnalyzeSerialConstant.MEMS)!=null){
				Iterator<JsonNode> membNodes = dimNode.get(DiffAnalyzeSerialConstant.MEMS).elements();
				Member member = null;
				while(membNodes.hasNext()){
					// A JSON null element yields a null member, which is still added to the
					// dimension.
					member = readOneDimensionMember(null,membNodes.next());
					dimension.add(member);
				}
			}
		}
		return dimension;
	}
	
	private Member readOneDimensionMember(Dimension dimension,JsonNode membNode){
		Member member = null;
		if(membNode!=null && !membNode.isNull()){
			member = new Member(dimension);
			
			if(membNode.get(DiffAnalyzeSerialConstant.NUMBER)!=null)
				member.setNumber(membNode.get(DiffAnalyzeSerialConstant.NUMBER).textValue());
			
			if(membNode.get(DiffAnalyzeSerialConstant.LONGNUMBER)!=null)
				member.setLongNumber(membNode.get(DiffAnalyzeSerialConstant.LONGNUMBER).textValue());
			
			if(membNode.get(DiffAnalyzeSerialConstant.NAME)!=null)
				member.setName(membNode.get(DiffAnalyzeSerialConstant.NAME).textValue());
			
			if(membNode.get(DiffAnalyzeSerialConstant.LEVEL)!=null)
				member.setLevel(membNode.get(DiffAnalyzeSerialConstant.LEVEL).asInt());

			if(membNode.get(DiffAnalyzeSerialConstant.ISLEAF)!=null)
				member.setLeaf(membNode.get(DiffAnalyzeSerialConstant.ISLEAF).asBoolean());
		}
		return member;
	}
	
	private List<DiffCellDimMember> readCellDimMembers(JsonNode rootNode,String fieldKey){
		List<DiffCellDimMember> membs =null;
		// An absent key returns null; otherwise an SPArrayList keeps array order, with null
		// entries for JSON nulls.
		JsonNode colPartNode = rootNode.get(fieldKey);
		JsonNode membNode = null;
		if(colPartNode!=null){
			Iterator<JsonNode> membNodes = colPartNode.elements();
			membs = new SPArrayList<DiffCellDimMember>();
			while(membNodes.hasNext()){
				membNode = membNodes.next();
				membs.add(readOneCellDimMember(membNode));
			}
		}
		return membs;
	}
	
	private DiffCellDimMember readOneCellDimMember(JsonNode membNode){
		if(membNode!=null && !membNode.isNull()){
			// The two number fields use path, so missing ones become null text, while the other
			// six keys are read with get and must be present. PARENT is read recursively, so each
			// member carries its whole parent chain, which ends at a missing or JSON-null parent.
			return new DiffCellDimMember(
					membNode.path(DiffAnalyzeSerialConstant.DIMNUM).textValue(),
					membNode.path(DiffAnalyzeSerialConstant.MEMNUM).textValue(),
					membNode.get(DiffAnalyzeSerialConstant.LEVEL).asInt(),
					membNode.get(DiffAnalyzeSerialConstant.GROUPNODE_TYPE).asInt(),
					membNode.get(DiffAnalyzeSerialConstant.DRILL).asInt(),
					membNode.get(DiffAnalyzeSerialConstant.TI).asInt(),
					membNode.get(DiffAnalyzeSerialConstant.ISLEAF).asBoolean(),
					membNode.get(DiffAnalyzeSerialConstant.REFRESHED).asBoolean(),
					readOneCellDimMember(membNode.get(DiffAnalyzeSerialConstant.PARENT)));
		}else{
			return null;
		}
	}
	
	private Map<String,Long> readDimensionViews(JsonNode rootNode){
		Map<String,Long> dimensionViews = new HashMap<String, Long>();
		JsonNode node = rootNode.get("dimemsionViews");
		if(node!=null){
			Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
			Map.Entry<String, JsonNode> field = null;
			while(fields.hasNext()){
				field = fields.next();
				if(field.getKey()==null || field.getValue()==null)continue;
				// Values must be JSON strings holding a decimal long: "1001" becomes 1001L, while
				// a numeric node has null textValue and makes parseLong throw.
				dimensionViews.put(field.getKey(), Long.parseLong(field.getValue().textValue()));
			}
		}
		return dimensionViews;
	}
	
	private DiffAnalyzeSpreadManager readSpreadManager(JsonNode node){
		if(node!=null && node.get("sm")!=null ){
			String smStr = node.get("sm").textValue();
			// A non-empty "sm" string is handed to ObjectSerialUtil and cast; an empty or absent
			// one gives a fresh manager.
			if(StringUtils.isNotEmpty(smStr)){
				return (DiffAnalyzeSpreadManager)ObjectSerialUtil.deSerializedBytes(smStr);
			}
			return new DiffAnalyzeSpreadManager();
		}
		return new DiffAnalyzeSpreadManager();
	}

	private void readBook(JsonNode node, IDiffAnalyzeSpreadManager ebSpreadManager) {

		ESheetDeSerializer eSheetDeSerializer = new DiffESheetDeSerializer(deserializationContext);
		// The book is attached to the manager before it is filled, so sheets added below appear in
		// the manager's book.
		IEBook eBook = new EBook();
		ebSpreadManager.setEbook(eBook);

		JsonNode bookenode = node.get("book");
		if (bookenode == null) {
			// Without a "book" key the manager still gets one blank sheet, whereas an empty array
			// leaves the book with no sheets.
			eBook.addSheet(new ESheet());
		} else {
			Iterator<JsonNode> sheets = bookenode.elements();
			JsonNode sheetNode = null;
			while (sheets != null && sheets.hasNext()) {
				sheetNode = sheets.next();
				if (sheetNode != null) {
					// Each element is parsed by the diff sheet reader and appended in array order.
					ISheet sheet = eSheetDeSerializer.readSheet(sheetNode);
					eBook.addSheet(sheet);
				}
			}
		}
	}
}
