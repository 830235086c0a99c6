/*
 * Serializes a SpreadManager to JSON as two fields. The "ma" field is a binary-serialized string
 * of the manager with its book detached, and "book" is an array of sheets whose tables are written
 * cell by cell under short keys. Before the binary snapshot, every dimension member in the area
 * manager's row and column domains gets a sequential id. The cell writers later emit those ids
 * instead of full member objects, so writeAreaManager must run before writeBook, as serialize
 * does. Members that never received an id are written out in full by number and name.
 */
package kd.epm.eb.ebSpread.domain.view;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.epm.eb.common.ebcommon.common.util.ObjectSerialUtil;
import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.domain.ColumnDimDomain;
import kd.epm.eb.ebSpread.domain.RowDimDomain;
import kd.epm.eb.ebSpread.model.DimMember;
import kd.epm.eb.ebSpread.model.IDimMember;
import kd.epm.eb.ebSpread.model.IDimension;
import kd.epm.eb.ebSpread.model.dao.Tuple;

public class SpreadManagerSerializer extends JsonSerializer<SpreadManager> {
	
	/**
	 * Short output keys; any reader of this JSON has to use exactly the same strings.
	 */
	protected static final String BOOK = "book";
	
	protected static final String AREA_MANAGER = "ma";
	
	protected static final String NAME = "name";
	
	protected static final String TABLE = "table";
	
	protected static final String USEROBJECT = "o";
	
	protected static final String CELLDATA ="v";
	
	protected static final String FORMULA ="f";
	
	protected static final String ISCHANGEVAL="c";
	
	protected static final String ISMDDATADOMAIN="m";
	
	protected static final String DIMMEMBERS="d";
	
	protected static final String DIMENSION_NUMBER = "di";
	
	protected static final String DIMENSION_NAME = "din";
	
	protected static final String DIMMEMBSER_NUMBER="dm";
	
	protected static final String DIMMEMBSER_NAME="dmn";
	
	@Override
	public void serialize(SpreadManager manager, JsonGenerator jgen, SerializerProvider provider) throws IOException {
		jgen.writeStartObject();
		
		writeAreaManager(manager,jgen,provider);
		writeBook(manager.getBook(),jgen,provider);
		
		jgen.writeEndObject();
	}
	
	private void writeAreaManager(SpreadManager manager,JsonGenerator jgen,SerializerProvider provider) throws IOException {
		// The book is held here so it can be restored after the snapshot; detaching it keeps the
		// sheet contents out of the binary string, since they are written separately as JSON under
		// "book".
		Book book = manager.getBook();
		//因为directmember是从属于区域的,所以区域管理器对象可以传输memberID
		//这里向其中的Dimmember赋值
		setDimMemberId(manager.getAreaManager());
		//区域管理器管理的书先置空
		manager.setBook(null);
		//以二进制方式序列化所有区域
		jgen.writeStringField(AREA_MANAGER, ObjectSerialUtil.toByteSerialized(manager));
		
		//再设置回来
		manager.setBook(book);
	}
	
	/**
	 * Numbers members of every row and column domain consecutively from 1 in iteration order,
	 * sharing one counter across all areas. Two areas holding 3 and 2 members get ids 1..5, so an
	 * assigned id is never 0. Entries with a null row domain are skipped whole.
	 */
	private void setDimMemberId(MultiAreaPositionsManager pm){
		int id = 1;
		Iterator<Tuple<RowDimDomain, ColumnDimDomain>> it = pm.iteratorValues();
		while(it.hasNext()){
			
			Tuple<RowDimDomain, ColumnDimDomain> val = it.next();
			if(val.k==null){
				continue;
			}
			
			for(IDimension dim : val.k.getDimensions()){
				for(IDimMember dm : dim.getMembers()){
					((DimMember)dm).setId(id++);
				}
			}
			
			for(IDimension dim : val.v.getDimensions()){
				for(IDimMember dm : dim.getMembers()){
					((DimMember)dm).setId(id++);
				}
			}
		}
	}
	
	private void writeBook(Book book,JsonGenerator jgen,SerializerProvider provider) throws IOException{
		
		jgen.writeArrayFieldStart(BOOK);
		
		// Sheets are written in index order, one JSON object each.
		for(int i=0 ;i<book.getSheetCount();i++){
			writeSheets(book.getSheet(i),jgen,provider);
		}
		
		jgen.writeEndArray();
	}
	
	private void writeSheets(Sheet sheet,JsonGenerator jgen,SerializerProvider provider) throws IOException{
		jgen.writeStartObject();
		
		jgen.writeStringField(NAME, sheet.getSheetName());
		jgen.writeArrayFieldStart(TABLE);
		List<List<Cell>> rows = sheet.getTable();
		// Each row becomes a nested array, so "table" is an array of arrays of cell objects.
		for(List<Cell> row : rows){
			jgen.writeStartArray();
			for(Cell cell : row){
				writeCell(cell, jgen, provider);
			}
			jgen.writeEndArray();
		}
		jgen.writeEndArray();
		
		writeSheetUserObject(sheet,jgen, provider);
		
		jgen.writeEndObject();
	}
	
	private void writeSheetUserObject(Sheet sheet,JsonGenerator jgen,SerializerProvider provider) 
			 throws IOException{
		// A null or empty sheet user object omits the "o" field entirely.
		if(sheet.getUserObject()==null || sheet.getUserObject().isEmpty()){
			return;
		}
		Set<String> keys = sheet.getUserObject().keySet();
		//这里writeObjectFieldStart写入一个对象,那么下一行开始必须跟着writeEndObject,否则就会出现Repeat name问题
		jgen.writeObjectFieldStart(USEROBJECT);
		Object obj ;
		for(String key : keys){
			obj = sheet.getUserObject().get(key);
			// Keys whose value is null are left out of the output.
			if(obj!=null){
				provider.defaultSerializeField(key, obj, jgen);
			}
		}
		jgen.writeEndObject();
	}
	
	private void writeCell(Cell cell,JsonGenerator jgen,SerializerProvider provider) throws IOException, JsonGenerationException{
		
		jgen.writeStartObject();
		
		// A null cell still writes an empty object, so later cells keep their index within the row
		// array.
		if(cell!=null){
			
			writeCellData(cell,jgen,provider);
			
			// Optional fields are written only when present or set; "c" appears as 1 only for
			// changed cells.
			if(cell.getFormula()!=null){
				jgen.writeStringField(FORMULA, cell.getFormula());
			}
			if(cell.isChangeVal()){
				jgen.writeNumberField(ISCHANGEVAL, 1);
			}
			
			if(!cell.isMdDataDomain()){
				jgen.writeNumberField(ISMDDATADOMAIN, 1);
			}
			writeDimMember(cell,jgen);
			
			writeUserObject(cell, jgen, provider);
			
		}
		jgen.writeEndObject();
	}
	
	private void writeCellData(Cell cell,JsonGenerator jgen,SerializerProvider provider) 
			throws IOException{
		
		// A null value writes no "v" field. Otherwise "v" is either a bare number, with the value
		// cast to BigDecimal, or a two-element array of the variant type and the value's text,
		// e.g. [vt, "abc"].
		if(cell.getValue()!=null){
			//类型10为数值,直接写入BigDecimal
			if(10 == cell.getVariant().getVt()){
				jgen.writeNumberField(CELLDATA, (BigDecimal)cell.getValue());
			}
			else{
				jgen.writeArrayFieldStart(CELLDATA);
				
				jgen.writeNumber(cell.getVariant().getVt());
				
				defaultSerialize(cell.getVariant().getVt(), cell.getValue(), provider, jgen);
				
				jgen.writeEndArray();
			}
		}
		
	}
	
	private void writeDimMember(Cell cell,JsonGenerator jgen) throws IOException{
		List<IDimMember> dmList = cell.getMemberFromUserObject();
		if(dmList==null||dmList.isEmpty()){
			return;
		}
		
		jgen.writeArrayFieldStart(DIMMEMBERS);
		for(IDimMember dm : dmList){
			if(dm==null){
				continue;
			}
			// Id 0 means setDimMemberId never numbered this member, so it is written as an object
			// with dimension and member numbers, plus names when non-null. Otherwise only the
			// numeric id is written, matching a member inside the "ma" snapshot.
			if(((DimMember)dm).getId()==0){
				jgen.writeStartObject();
				jgen.writeStringField(DIMENSION_NUMBER, dm.getDimension().getNumber());
				if(dm.getDimension().getName()!=null){
					jgen.writeStringField(DIMENSION_NAME, dm.getDimension().getName());
				}
				jgen.writeStringField(DIMMEMBSER_NUMBER, dm.getNumber());
				if(dm.getName()!=null){
					jgen.writeStringField(DIMMEMBSER_NAME, dm.getName());
				}
				jgen.writeEndObject();
			}
			else{
				jgen.writeNumber(((DimMember)dm).getId());
			}
			
		}
		jgen.writeEndArray();
	}
	
	private void writeUserObject(Cell cell,JsonGenerator jgen,SerializerProvider provider) 
			 throws IOException{
		if(cell.getUserObject().isEmpty()){
			return;
		}
		// The keys are copied into a new set so the removals below leave the cell's own map
		// unchanged.
		Set<String> keys = new HashSet<String>(cell.getUserObject().keySet());
		
		//system internal use only,not necessary to keep it
		keys.remove("KEY_DIM_FLAG");
		//remove the uesrobject which is no use
		Object obj = cell.getUserObject().get("notupdata");
		// "notupdata" is kept unless its value is Boolean FALSE.
		if(obj!=null && Boolean.FALSE.equals(obj)){
			keys.remove("notupdata");
		}
		
		// If only the dropped keys were present, "o" is omitted.
		if(keys.isEmpty()){
			return;
		}
		//这里writeObjectFieldStart写入一个对象,那么下一行开始必须跟着writeEndObject,否则就会出现Repeat name问题
		jgen.writeObjectFieldStart(USEROBJECT);
		
		for(String key : keys){
			obj = cell.getUserObject().get(key);
			if(obj!=null){
				// Member values are written as their numeric id, which is 0 for members
				// setDimMemberId did not reach.
				if(obj instanceof DimMember){
					jgen.writeNumberField(key , ((DimMember)obj).getId());
				}else{
					provider.defaultSerializeField(key, 
							cell.getUserObject().get(key), 
							jgen);
				}
			}
		}
		jgen.writeEndObject();
	}
	
	/**
	 * 序列化基本数据类型,以字符串形式写入
	 * @param vt
	 * @param val
	 * @param provider
	 * @param jgen
	 * @throws IOException
	 */
	private void defaultSerialize(int vt,Object val,SerializerProvider provider,JsonGenerator jgen) throws IOException{
		// vt is not used here; every non-numeric value is written as its toString() text.
		provider.defaultSerializeValue(val.toString(), jgen);
	}
}
