/*
 * Holds a workbook as an ordered list of sheets and turns it into spreadsheet JSON. The
 * constructor creates one blank ESheet per given name. After that, sheets can be added, removed,
 * looked up by position or name, and iterated in list order. Both JSON methods write a top-level
 * object with a fixed version string, the sheet count and a "sheets" object, and each sheet
 * supplies its own content. One method does this through a streaming Jackson generator and the
 * other by string concatenation.
 */
package kd.epm.eb.spread.template.spreadmanager.book;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.io.SegmentedStringWriter;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class EBook implements IEBook {

	private static final long serialVersionUID = 1L;
	/**
	 * List order is the order used by index lookups, iteration and both JSON outputs.
	 */
	private List<ISheet> book;

	/**
	 * With no names the book starts empty; names are not checked for duplicates.
	 */
	public EBook(String... sheetName) {
		book = new ArrayList<ISheet>();
		buildBlankSheets(sheetName);
	}
	
	private void buildBlankSheets(String... sheetName) {
		for (String name : sheetName)addSheet(name);
	}
	
	private void addSheet(String sheetName){
		this.book.add(new ESheet(sheetName));
	}

	/**
	 * 获取指定序号的sheet对象
	 * 
	 * @param idx
	 *            =0,1,2,3...
	 * 
	 * @return ISheet
	 */
	@Override
	public ISheet getSheet(int idx) {
		// An index at or past the end yields null instead of throwing.
		if (idx >= book.size())
			return null;
		return book.get(idx);
	}
	
	/**
	 * 增加一个新的sheet
	 */
	@Override
	public void addSheet(ISheet sheet){
		book.add(sheet);
	}

	/**
	 * 获取指定名字的sheet对象
	 * 
	 * @param sheetName
	 * 
	 * @return ISheet
	 */
	@Override
	public ISheet getSheet(String sheetName) {
		// The first match in list order wins, so a later sheet with the same name cannot be
		// reached by name.
		for (ISheet sheet : book) {
			if (sheetName.equals(sheet.getSheetName()))
				return sheet;
		}
		return null;
	}

	@Override
	public int getSheetCount() {
		return book.size();
	}

	@Override
	public void removeSheet(int idx) {
		book.remove(idx);
	}

	@Override
	public String toJsonWithRealRowCol() throws IOException {
		JsonGenerator jsonGenerator = null;
		// close records that the body already closed the generator, so the finally block closes it
		// only when the body did not get that far.
		boolean close = false;
		SegmentedStringWriter sw = null;
		try {
			ObjectMapper objectMapper = new ObjectMapper();
			JsonFactory jsonFactory = objectMapper.getJsonFactory();
			sw = new SegmentedStringWriter(jsonFactory._getBufferRecycler());
			jsonGenerator = jsonFactory.createJsonGenerator(sw);
			jsonGenerator.writeStartObject();
			jsonGenerator.writeStringField("version", "12.0.0");
			jsonGenerator.writeNumberField("sheetCount", book.size());
			// Each sheet writes into the open "sheets" object, so getSpreadJson must emit a field
			// name and value pair, not a bare value.
			jsonGenerator.writeObjectFieldStart("sheets");
			for (ISheet sheet : book) {
				sheet.getSpreadJson(jsonGenerator);
			}
			jsonGenerator.writeEndObject();
			jsonGenerator.writeEndObject();
			if (jsonGenerator != null) {
				jsonGenerator.close();
				close = true;
			}
		} catch (Exception e) {
			close = false;
			if (e instanceof IOException)
				throw (IOException) e;
			// Non-IO failures are wrapped so callers only handle IOException.
			throw new IOException(e);
		} finally {
			if (!close && jsonGenerator != null)
				jsonGenerator.close();
		}
		// getAndClear returns the text the generator buffered into the writer.
		return sw == null ? null : sw.getAndClear();
	}

	@Override
	public String getEmptyJson(){
		StringBuilder json = new StringBuilder();
		json.append("{\"version\":\"12.0.0\",");
		json.append("\"sheetCount\":").append(book.size()).append(",");
		json.append("\"sheets\":{");
		// For example, two sheets give "sheets":{A,B} once the last comma is dropped; with none
		// the result is "sheets":{}.
		for(ISheet sheet : book){
			json.append(sheet.getEmptySheetJson());
			json.append(",");
		}
		// drop the trailing comma after the last sheet
		if (!book.isEmpty())
			json.deleteCharAt(json.length()-1);
		json.append("}}");
		return json.toString();
	}
	
	@Override
	public Iterator<ISheet> iterator(){
		return book.iterator();
	}
}
