/*
 * Contract for a serializable workbook of ISheet objects, with lookup by index or name, adding and
 * removing sheets, and JSON output.
 */
package kd.epm.eb.spread.template.spreadmanager.book;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;

import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public interface IEBook extends Serializable{
	
	ISheet getSheet(int idx);
	
	void addSheet(ISheet sheet);
	
	ISheet getSheet(String sheetName);
	
	int getSheetCount();
	
	void removeSheet(int idx);
	
	String toJsonWithRealRowCol() throws IOException;
	
	String getEmptyJson();
	
	Iterator<ISheet> iterator();
}
