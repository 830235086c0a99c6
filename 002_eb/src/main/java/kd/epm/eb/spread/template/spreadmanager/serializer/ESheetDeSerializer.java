/*
 * Rebuilds a sheet from a Jackson JSON tree. readSheet creates an ESheet from its name and real
 * row and column counts, copies the area starts and flags, then readTable walks the table rows and
 * passes each cell node with its row and column index to readCell. readCell sets the float and
 * style attributes first, then fills in the value, user object and formula in that order.
 * readUserObject depends on isFloatCell, so the float flag must already be set when it runs. The
 * DeserializationContext given to the constructor is used only to build calendar values.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.common.variant.Variant;
import kd.epm.eb.ebSpread.model.CellData;
import kd.epm.eb.ebSpread.model.UserObject;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.StyleCell;

public class ESheetDeSerializer {
	protected DeserializationContext deserializationContext;
	
	public ESheetDeSerializer( DeserializationContext deserializationContext ) {
		this.deserializationContext = deserializationContext;
	}
	
	public ISheet readSheet( JsonNode sheetNode ) {
		// The sheet name, real max rows and real max cols keys must be present, because get
		// returns null for a missing key and the chained asText or asInt call would then fail.
		ISheet sheet = new ESheet(sheetNode.get(EBserialConstant.SHEET_NAME).asText(), sheetNode.get(EBserialConstant.REALMAXROWS).asInt(), sheetNode.get(EBserialConstant.REALMAXCOLS).asInt());
		
		sheet.setValueAreaRowStart( sheetNode.get(EBserialConstant.VALUEAREAROWSTART).asInt() );
		sheet.setValueAreaColStart( sheetNode.get(EBserialConstant.VALUEAREACOLSTART).asInt() );

		// The dim starts are optional, so when they are absent the sheet keeps whatever ESheet
		// sets by default.
		if( sheetNode.get( EBserialConstant.DIMROWSTART )!= null ){
			sheet.setDimRowStart( sheetNode.get( EBserialConstant.DIMROWSTART).asInt() );
		}
		if( sheetNode.get( EBserialConstant.DIMCOLSTART)!=null ){
			sheet.setDimColStart( sheetNode.get( EBserialConstant.DIMCOLSTART).asInt() );
		}
		
		sheet.setIsdatachanged(sheetNode.get(EBserialConstant.ISDATACHANGED).asBoolean());
		// A missing style-cell flag counts as false.
		sheet.setStyleCell(sheetNode.get(EBserialConstant.ISSTYLECELL)==null?false:sheetNode.get(EBserialConstant.ISSTYLECELL).asBoolean());
		
        if(sheetNode.get(EBserialConstant.DEFAULTS) != null){
        	Object colWidth = sheetNode.get(EBserialConstant.DEFAULTS).get("colWidth");
			// Only a textual colWidth is kept. A numeric width and every other defaults entry are
			// dropped.
			if(colWidth instanceof TextNode){
				Map<String, Object> sheetDefaults = new HashMap<>(1);
				sheetDefaults.put("colWidth", ((TextNode) colWidth).textValue());
				sheet.setSheetDefaults(sheetDefaults);
			}
		}
		readTable( sheet, sheetNode );
		
		return sheet;
		
	}

	protected void readTable( ISheet sheet, JsonNode sheetNode ){
		Iterator<JsonNode> row_Nodes = sheetNode.get(EBserialConstant.TABLE).elements();
		int row = 0;
		// The row index follows array position, so an empty row array still moves the following
		// rows down by one.
		while( row_Nodes != null && row_Nodes.hasNext() ){
			JsonNode rowNode = row_Nodes.next();
			
			Iterator<JsonNode> cellNodes = rowNode.elements();
			int col = 0;
			
			while( cellNodes != null && cellNodes.hasNext() ){
				JsonNode cellNode = cellNodes.next();
				// col advances even for cells that readCell skips, so a cell's position in the
				// JSON array always matches its sheet column.
				this.readCell( cellNode, sheet, row, col++ );
			}
			row++;
		}
	}
	
	protected void readCell(JsonNode cellNode, ISheet sheet, int row, int col ) {
		// A null cell or an empty object such as {} is skipped without touching the sheet cell.
		if( cellNode == null || !cellNode.elements().hasNext())return;	// NOSONAR
		JsonNode floatcell = cellNode.get(EBserialConstant.ISFLOATCELL);
		
			ECell cell = sheet.getECell(row, col);
			// The key's presence alone marks a float cell, whatever its value. This has to happen
			// before readUserObject runs.
			if (floatcell != null) {
				cell.setFloatCell(true);
			}
			if (cell instanceof StyleCell) {
				if (cellNode.get(EBserialConstant.TI) != null) {
					((StyleCell) cell).setTextIndent(cellNode.get(EBserialConstant.TI).asInt());
				}
				if (cellNode.get(EBserialConstant.FM) != null) {
					((StyleCell) cell).setFormatter(cellNode.get(EBserialConstant.FM).asText());
				}
				if (cellNode.get(EBserialConstant.FT) != null) {
					((StyleCell) cell).setFont(cellNode.get(EBserialConstant.FT).asText());
				}

			}
			// 值
			this.readCellValue(cell, cellNode);
			
			this.readUserObject( cell, cellNode );
			
			this.readCellFormula( cell, cellNode );

	}
	
	protected void readCellFormula( ECell cell, JsonNode cellNode ){
		JsonNode formulaNode = cellNode.get(EBserialConstant.FORMULA);
		if( formulaNode != null ){
			cell.setFormula(formulaNode.asText());
		}
	}
	
	protected void readUserObject( ECell cell, JsonNode cellNode ){
		JsonNode userobjnode = cellNode.get(EBserialConstant.USEROBJECT);
		
		if (userobjnode != null) {
			// A float cell stores its whole user object as one serialized string. Other cells
			// store a JSON object whose fields are copied one by one, keeping their int, long,
			// boolean or decimal type.
			if(cell.isFloatCell()) {
				cell.setUserObject((UserObject)ObjectSerialUtil.deSerializedBytes(userobjnode.asText()));
			}else {
				Iterator<Map.Entry<String, JsonNode>> objIt = userobjnode.fields();
				while (objIt.hasNext()) {
					Map.Entry<String, JsonNode> entry = objIt.next();
					JsonNode value = entry.getValue();
					if (value.isInt()) {
						cell.setUserObject(entry.getKey(), value.asInt());
					} else if (value.isLong()) {
						cell.setUserObject(entry.getKey(), value.asLong());
					} else if (value.isBoolean()) {
						cell.setUserObject(entry.getKey(), value.asBoolean());
					} else if (value.isBigDecimal()) {
						cell.setUserObject(entry.getKey(), value.decimalValue());
					} else {
						// Text equal to "null" in any letter case is dropped, so it is not stored
						// as a string entry.
						if (!"null".equalsIgnoreCase(value.asText())) {
							cell.setUserObject(entry.getKey(), value.asText());
						}
					}
				}
			}
		}
		
	}
	
	protected void readCellValue( ECell cell, JsonNode cellNode ){
		JsonNode valueNode = cellNode.get(EBserialConstant.VALUE);
		if (valueNode != null) {
			CellData cellData = null;
			if (valueNode.isArray()) {
				ArrayNode val = (ArrayNode) valueNode;
				Iterator<JsonNode> vals = val.elements();
				// The array form is [type, value]. For example, [3, 42] becomes an int Variant
				// tagged 3. An empty array leaves cellData null, and that null is still set on the
				// cell.
				if( vals.hasNext() ){
					cellData = new CellData();
					// 第一个元素为值类型，第二个元素为值
					int vt = vals.next().intValue();
					JsonNode valNode = vals.next();
					Variant v;
					switch (vt) {
					case 3 :
						v = new Variant(valNode.asInt(), vt);
						break; 
					case 9 :
						v = new Variant(valNode.asLong(), vt);
						break; 
					case 10 :
						// Type 10 reads the decimal from a JSON string such as "12.50", which
						// keeps its exact digits.
						v = new Variant(new BigDecimal(valNode.textValue()), vt);
						break; 
					case 8 :
						v = new Variant(valNode.asBoolean(), vt);
						break;
					case 12 :
						// Types 12 and 13 both read epoch milliseconds. Type 13 is then wrapped in
						// a Calendar built by the deserialization context.
						v = new Variant(new Date(valNode.asLong()), vt);
						break;
					case 13 :
						v = new Variant(deserializationContext.constructCalendar(new Date(valNode.asLong())), vt);
						break;
					default :
						v = new Variant(valNode.textValue(), vt);
					}

					cellData.setData(v);
				}
			}else {
				// A value that is not an array is treated as a bare number and stored as a decimal
				// tagged 10.
				cellData = new CellData();
				cellData.setData(new Variant(valueNode.decimalValue(), 10));
			}
			cell.setCellData(cellData);
		}
	}
}
