/*
 * Declares a forward-only cursor over multidimensional rows: next moves onto a row, the getters
 * read the current row by column name, and beforeFirst rewinds. populate fills the set from an
 * OLAP reader, asMap turns the rows into a dictionary, and the merger methods combine two sets.
 */
package kd.epm.eb.ebBusiness.sql;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface IMDResultSet{
	
	/**
	 * 移动到下一条数据并返回是否成功
	 * @return
	 */
	boolean next();
	
	/**
	 * 恢复到初始无数据状态
	 */
	void beforeFirst();
	
	/**
	 * 将CellSetResultSet中的数据填充到IMDResultSet中
	 * @param rs
	 */
	void populate(CellSetResultSet rs);
	
	int getFetchSize();
	
	String getString(String colName);
	
	Date getDate(String colName);
	
	BigDecimal getBigDecimal(String colName);

	int getInt(String colName);

	Object getOriginalValue(String colName);

	Row getRow();

	void close();
	
	MDResultSetMetaData getMetaData();
	
	boolean isEmpty();
	
	Map<String, Object> asMap();
	
	/**
	 * 根据指定的维，创建字典
	 * @param joinSign
	 * @param selectDims
	 * @return
	 */
	Map<String, Object> asMap(String joinSign,List<String> selectDims);
	/**
	 * 合并数据
	 * @param rs
	 */
	void merger(IMDResultSet rs);
	
	void mergerReduce(IMDResultSet rs);
	
}
