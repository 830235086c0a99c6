/*
 * Keeps the ordered column list of a result set together with a name-to-position index, so a Row
 * can turn a column name into the position of its value.
 */
package kd.epm.eb.ebBusiness.sql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MDResultSetMetaData {

	private List<MDColumn> colMetaDatas;

	private Map<String, Integer> snapshot;

	public MDResultSetMetaData() {
		this.colMetaDatas = new ArrayList<>();
		this.snapshot = new HashMap<>();

	}

	public boolean addColumnMeta(String colName) {
		// The position is the size before adding, so columns are numbered 0, 1, 2 in call order; a
		// repeated name gets a second column, the index then points at the newer one, and
		// getColumnMeta still finds the first.
		snapshot.put(colName, this.colMetaDatas.size());
		return this.colMetaDatas.add(new MDColumn(colName,this.colMetaDatas.size()));
	}

	public MDColumn getColumnMeta(String colName){
		for(MDColumn md:this.colMetaDatas){
			if(colName.equals(md.getMdName())){
				return md;
			}
		}
		throw new RuntimeException("not found column "+colName);
	}
	
	public int getColIndex(String colName) {
		// Unknown names give -1 rather than an exception.
		return this.snapshot.containsKey(colName) ? this.snapshot.get(colName) : -1;
	}
	
	public String getColName(int index) {
		return this.colMetaDatas.get(index).getMdName();
	}

	public List<MDColumn> getMetaDatas() {
		return this.colMetaDatas;
	}

	public int getColumCount() {
		return this.colMetaDatas.size();
	}

	@Override
	public String toString() {
		return Arrays.toString(this.colMetaDatas.toArray());
	}
}
