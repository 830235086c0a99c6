/*
 * Holds the rows of an OLAP query in memory and walks them with a one-based cursor. populate reads
 * each record from a CellSetResultSet, drops records whose measure is null or not a number as its
 * flags ask, and stores dimension values first and the measure last. All rows share one metadata
 * object and one pool of member values. merger and mergerReduce append rows from another set, and
 * asMap builds a key-to-measure map, rewinding the cursor before and after.
 */
package kd.epm.eb.ebBusiness.sql;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.ebcommon.common.PresetConstant;
import kd.epm.eb.ebBusiness.sql.exception.MDQueryException;

public class MDResultSet implements IMDResultSet {
	
	/**
	 * 0 is before the first row, 1 to numRows point at rows[cursorPos - 1], and numRows + 1 is
	 * after the last row.
	 */
	private int cursorPos = 0;

	/** 记录数量 */
	private int numRows = 0;
	
	/** 实际数据行 */
	private Row[] rows;
	
	private MDResultSetMetaData metaData;
	
	private String measure;
	
	/**
	 * Pool shared by all rows of this set.
	 */
	private Map<MemberMeta, MemberMeta> memberMetaDic = new HashMap<>();
	
	@Override
	public boolean next() {
		if (this.cursorPos < 0 || this.cursorPos > this.numRows + 1) {
			throw new MDQueryException("Invalid Cursor position"); 
		}
		return this.internalNext();
	}

	protected boolean internalNext() {
		boolean flag = false;
		// Trace with 3 rows: from 0, 1 and 2 the cursor steps forward and returns true; from 3 it
		// moves to 4 and returns false; from 4 it stays and returns false.
		if (this.cursorPos < this.numRows) {
			this.cursorPos++;
			flag = true;
		} else if (this.cursorPos == this.numRows) {
			++this.cursorPos;
			flag = false;
		}
		return flag;
	}

	@Override
	public void beforeFirst() {
		this.cursorPos = 0;
	}

	@Override
	public void populate(CellSetResultSet rs) {
		List<String> list = rs.getMetaData();
		this.metaData = new MDResultSetMetaData();
		list.forEach(c -> metaData.addColumnMeta(c));
		this.measure=rs.getMeasure();
		List<Row> rows = new ArrayList<>(10);
		Object[] values = new Object[rs.getMetaData().size()];
		while (rs.getOlapDataReader().next()) {
			rs.getOlapDataReader().getValues(values);
			// The reader gives the measure at index 0; null measures are skipped unless
			// includeNull is set.
			if(values[0]==null && !rs.isIncludeNull()){
				continue;
			}
			Object v=values[0];
			// With onlyNumber set, a non-null measure that is not a Number, such as a String,
			// drops the record.
			if(v!=null&&rs.isOnlyNumber()){
				if(!this.isNumber(v)){
					continue;
				}
			}
			Row row = new Row(this.metaData,memberMetaDic);
			int size = values.length;
			//i=0是度量值，放在最后一位，和getMetaData方法一致
			//维度
			for(int i=1;i<size;i++){
				row.addColumnValue(values[i]);
			}
			//度量值
			row.addMeasureValue(values[0]);
			rows.add(row);
		}
		this.rows = rows.toArray(new Row[0]);
		this.numRows = rows.size();
	}

	private boolean isNumber(Object v){
		if(v==null){
			return false;
		}
		if(v instanceof Number){
			return true;
		}
		return false;
	}
	
	@Override
	public void merger(IMDResultSet rs){
		if(rs==null||rs.isEmpty()){
			return;
		}
		// The new array is sized by getFetchSize, so walking rs from the start must give exactly
		// that many rows.
		int rsSize=rs.getFetchSize();
		if(this.rows==null){
			this.rows=new Row[0];
		}
		int size=this.rows.length+rsSize;
		Row[] mergerRows=new Row[size];
		System.arraycopy(this.rows, 0, mergerRows, 0, this.rows.length);
		int from=this.rows.length;
		rs.beforeFirst();
		while(rs.next()){
			Row row=rs.getRow();
			mergerRows[from++]=row;
		}
		this.rows=mergerRows;
		this.numRows=this.rows.length;
	}
	
	@Override
	public void mergerReduce(IMDResultSet rs){
		// Both maps key rows by their non-measure values joined with "|", so only keys missing
		// here survive; self {A|X} and other {A|X, B|Y} add just B|Y.
		Map<String,Object> selfMap=this.asMap();
		Map<String,Object> otherMap=rs.asMap();
		otherMap.keySet().removeAll(selfMap.keySet());
		if(otherMap.isEmpty()){
			return;
		}
		int size=this.rows.length+otherMap.size();
		Row[] mergerRows=new Row[size];
		System.arraycopy(this.rows, 0, mergerRows, 0, this.rows.length);
		int from=this.rows.length;
		for(Map.Entry<String,Object> entry:otherMap.entrySet()){
			Row row=new Row(this.metaData,memberMetaDic);
			// Members come back as Strings split on "|" in column order, with the measure last as
			// in populate.
			String[] members=entry.getKey().split("\\|");
			for(String memb:members){
				row.addColumnValue(memb);
			}
			row.addMeasureValue(entry.getValue());
			mergerRows[from++]=row;
		}
		this.rows=mergerRows;
		this.numRows=this.rows.length;
		//恢复游标
		rs.beforeFirst();
	}
	
	@Override
	public Map<String,Object> asMap(){
		Map<String,Object> kvMap=new HashMap<>(16);
		this.beforeFirst();
		List<String> keys=new ArrayList<>(this.metaData.getMetaDatas().size());
		while(this.next()){
			keys.clear();
			this.metaData.getMetaDatas().forEach(m->{
				if(!m.getMdName().equals(this.measure)){
					keys.add(this.getCurrRow().getString(m.getMdName()));
				}
			});
			// Rows with the same key overwrite each other: (A, X, 10) then (A, X, 20) gives
			// {"A|X": 20}.
			kvMap.put(String.join("|", keys), this.getCurrRow().getOriginalValue(measure));
		}
		//恢复游标
		this.beforeFirst();
		return kvMap;
	}
	
	@Override
	public Map<String,Object> asMap(String joinSign,List<String> selectDims){
		Map<String,Object> kvMap=new HashMap<>(16);
		this.beforeFirst();
		List<String> keys=new ArrayList<>(selectDims.size());
		while(this.next()){
			keys.clear();
			selectDims.forEach(s->{
				keys.add(this.getCurrRow().getString(s));
			});
			kvMap.put(String.join(joinSign, keys), this.getCurrRow().getOriginalValue(measure));
		}
		//恢复游标
		this.beforeFirst();
		return kvMap;
	}
	
	/**
	 * 处理实体维度虚拟节点
	 */
	public void transVirtrual2RealEntity(){
		int index=this.metaData.getColIndex(PresetConstant.ENTITY_DIM);
		if(index==-1){
			return;
		}
		MDColumn colum=this.metaData.getColumnMeta(PresetConstant.ENTITY_DIM);
		String entity=null;
		for(Row row:this.rows){
			entity=row.getString(colum.getMdName());
			// Values with "_" keep only the text after the first "_": "v_E01" becomes "E01", and
			// "a_b_c" becomes "b".
			if(entity.contains("_")){
				row.replaceColumnValue(colum.getColIndex(), entity.split("_")[1]);
			}
		}
	}
	
	@Override
	public int getFetchSize() {
		return this.rows == null ? 0 : this.rows.length;
	}

	@Override
	public String getString(String colName) {
		this.checkCursor();
		return getCurrRow().getString(colName);
	}

	@Override
	public Object getOriginalValue(String colName) {
		this.checkCursor();
		return getCurrRow().getOriginalValue(colName);
	}
	
	@Override
	public Date getDate(String colName) {
		this.checkCursor();
		return getCurrRow().getDate(colName);
	}

	@Override
	public BigDecimal getBigDecimal(String colName) {
		this.checkCursor();
		return getCurrRow().getBigDecimal(colName);
	}

	@Override
	public int getInt(String colName) {
		checkCursor();
		return getCurrRow().getInt(colName);
	}

	/**
	 * Reading is refused before the first row or after the last, but only when the set has rows.
	 */
	protected void checkCursor() {
		if (this.isAfterLast())
			throw new MDQueryException("Invalid cursor position");
		if (this.isBeforeFirst()) {
			throw new MDQueryException("Invalid cursor position");
		}
		return;
	}

	private Row getCurrRow() {
		return rows[this.cursorPos - 1];
	}

	private boolean isAfterLast() {
		return this.cursorPos == this.numRows + 1 && numRows > 0;
	}

	private boolean isBeforeFirst() {
		return this.cursorPos == 0 && numRows > 0;
	}

	@Override
	public Row getRow() {
		return this.getCurrRow();
	}
	
	public int getCount() {
		return this.numRows;
	}

	@Override
	public MDResultSetMetaData getMetaData() {
		return this.metaData;
	}
	
	@Override
	public void close() {
		this.rows=null;
	}
	
	@Override
	public boolean isEmpty(){
		return this.rows==null||this.rows.length==0;
	}
	
	
	/**
	 * Equality and hashing go by the value's text, so null equals the empty string and the Integer
	 * 1 equals the String "1".
	 */
	public static class MemberMeta{
		
		private Object val;
		
		MemberMeta(Object v){
			this.val=v;
		}
		
		Object get(){
			return this.val;
		}
		
		@Override
		public int hashCode(){
			return this.toString().hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			if(obj instanceof MemberMeta){
				MemberMeta oth=(MemberMeta)obj;
				return oth.toString().equals(this.toString());
			}
			// Against other types only identity counts.
			return super.equals(obj);
		}
		
		@Override
		public String toString(){
			return this.val==null?"":this.val.toString();
		}
		
	}
	
}
