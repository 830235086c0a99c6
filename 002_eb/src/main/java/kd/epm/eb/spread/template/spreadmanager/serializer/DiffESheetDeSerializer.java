/*
 * Reads back a sheet table in the layout DiffESheetSerializer writes. The first two rows are read
 * cell by cell, and each later row gives only its first element, placed in column 0. Cell values,
 * styles and user objects are read by the inherited ESheetDeSerializer code.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;

import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class DiffESheetDeSerializer extends ESheetDeSerializer {

	public DiffESheetDeSerializer( DeserializationContext deserializationContext ) {
		super( deserializationContext );
	}

	@Override
	protected void readTable( ISheet sheet, JsonNode sheetNode ){
		Iterator<JsonNode> row_Nodes = sheetNode.get( "tb" ).elements();
		int row = 0;
		while( row_Nodes != null && row_Nodes.hasNext() ){
			JsonNode rowNode = row_Nodes.next();
			
			int col = 0;
			
			if( row < 2 ){
				Iterator<JsonNode> cellNodes = rowNode.elements();
				
				while( cellNodes != null && cellNodes.hasNext() ){
					JsonNode cellNode = cellNodes.next();
					this.readCell( cellNode, sheet, row, col++ );
				}
			}else{
				this.readCell( rowNode.get(0), sheet, row, col );
			}
			
			row++;
		}
	}
}
