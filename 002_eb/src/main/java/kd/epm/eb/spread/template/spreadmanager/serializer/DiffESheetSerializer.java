/*
 * Writes a sheet's table as an array of row arrays. The first two rows keep every cell, and each
 * later row keeps only its first cell; DiffESheetDeSerializer reads it back by the same rule.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

import java.io.IOException;
import java.util.List;

import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/**
 * 前两行写出全部单元格，其余行只写出第一列
 */
public class DiffESheetSerializer extends ESheetSerializer {

	@Override
	protected void writeTable(List<List<ECell>> table )throws IOException{
		
		jsonGenerator.writeArrayFieldStart(EBserialConstant.TABLE);
		for( int i = 0, size = table.size(); i<size; i++ ) {
			try {
				jsonGenerator.writeStartArray();

				List<ECell> row = table.get( i );
				if( i < 2 ){
					// forEach takes a lambda that cannot throw IOException, so write errors are
					// wrapped in RuntimeException.
					row.forEach( c -> {
						try {
							writeCell( c );
						} catch (IOException e1) {
							throw new RuntimeException(e1);// NOSONAR
						}
					});
				}else{
					try {
						writeCell( row.get( 0 ) );
					} catch (IOException e) {
						throw new RuntimeException(e);// NOSONAR
					}
				}
				jsonGenerator.writeEndArray();
			}catch( IOException e ) {
				throw new RuntimeException(e);// NOSONAR
			}
		}
		jsonGenerator.writeEndArray();
			
	}
}
