/*
 * Builds text dumps of a sheet's cells for diagnosis: outputLogFile logs every iterated cell at
 * debug level, and testRangeMoveCorrect formats the full row and column grid into a local buffer.
 */
package kd.epm.eb.ebSpread.domain.view.builder;

import java.util.Arrays;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.ebcommon.common.util.ExcelUtils;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.view.Sheet;

public class PrintLogger {
	private static Log log = LogFactory.getLog(PrintLogger.class);
	
	public static void outputLogFile(Sheet sheet) {
		// Returns before walking any cell when debug logging is off, so no string is built.
		if(!log.isDebugEnabled()) {
			return;
		}
		
		StringBuilder sb = new StringBuilder();
		sheet.iteratorCells(cell->{
			sb.append('[').append(cell.getRow()).append(',').append(cell.getCol()).append("] hascode:").append(cell.hashCode())
				.append(' ').append(Arrays.toString(cell.toSaveFormat()))
				.append('=').append(cell.getValue())
				.append('\n');
		});
		log.debug(sb.toString());
	}
	
	public static void testRangeMoveCorrect(Sheet sheet) {
		int maxrow = sheet.getMaxRowCount();
		int maxcol = sheet.getMaxColumnCount();
		StringBuilder sb = new StringBuilder();
		StringBuilder lines = new StringBuilder();
		int mod = 0;
		for(int r = 0; r<maxrow; r++) {
			// Row numbers here are 1-based while the cell entries below print 0-based row and
			// column.
			lines.append("[r=").append(r + 1).append(" cols=").append(sheet.getCountOnRow(r)).append("],");
			for(int c = 0; c<maxcol; c++) {
				mod++;
				Cell cell = sheet.getCell(r, c);
				String pos = ExcelUtils.xy2Pos(c, r);
			
				// Pads two-character positions such as A1 to three so the tab-separated columns
				// line up.
				if(pos.length() == 2) {
					pos += " ";
				}
				
				// Prints NL when the cell is missing or has no variant, instead of reading its
				// value.
				sb.append('[').append(r).append(',').append(c).append(',').append(pos).append(']').append('=').append((cell==null||cell.getVariant()==null)?"NL":cell.getValue()).append("\t\t");
				
				
				// mod counts cells across all rows, so it hits a multiple of maxcol exactly at the
				// end of each row.
				if((mod % maxcol) == 0) {
					sb.append('\n');
				}
			}
		}
	}
	
}
