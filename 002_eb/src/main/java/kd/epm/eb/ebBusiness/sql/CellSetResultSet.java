/*
 * Pairs an OLAP reader with the query description that produced it, so MDResultSet.populate can
 * name the reader's columns and apply the null and number-only filters set here. Column names come
 * out dimensions first, then measures.
 */
package kd.epm.eb.ebBusiness.sql;

import java.util.ArrayList;
import java.util.List;

import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.SelectCommandInfo;

/**
* 用于OlapDataReader的包装
*/
public class CellSetResultSet {
	
	private SelectCommandInfo queryInfo;

	private OlapDataReader cs;
	
	private boolean isIncludeNull=false;
	
	private boolean isOnlyNumber=false;
	
	public CellSetResultSet(OlapDataReader cs, SelectCommandInfo queryInfo) {
		this.cs = cs;
		this.queryInfo = queryInfo;
	}
	
	/**
	 * A new list is built on each call, so callers may change it without touching queryInfo.
	 */
	public List<String> getMetaData() {
		List<String> metaDatas = new ArrayList<>();
		queryInfo.getDimensions().forEach(c -> metaDatas.add(c));
		queryInfo.getMeasures().forEach(m -> metaDatas.add(m));
		return metaDatas;
	}
	
	public OlapDataReader getOlapDataReader() {
		return cs;
	}
	
	/**
	 * Only the first measure is used, and List.get throws on an empty measure list.
	 */
	protected String getMeasure() {
		return queryInfo.getMeasures().get(0);
	}

	public boolean isIncludeNull() {
		return isIncludeNull;
	}

	public void setIncludeNull(boolean isIncludeNull) {
		this.isIncludeNull = isIncludeNull;
	}

	public boolean isOnlyNumber() {
		return isOnlyNumber;
	}

	public void setOnlyNumber(boolean isOnlyNumber) {
		this.isOnlyNumber = isOnlyNumber;
	}
	
}
