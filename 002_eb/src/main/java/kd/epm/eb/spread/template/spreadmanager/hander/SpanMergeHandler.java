/*
 * Collects the span objects of cells as a sheet is walked and writes them out as a spans array.
 * Each findAndMergeSpan call records the cell's position on its span, so after the walk each
 * span's anchor is the smallest row and column it was given.
 */
package kd.epm.eb.spread.template.spreadmanager.hander;

import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

public class SpanMergeHandler {

	private List<ESpanInfo> spanArr = new ArrayList<ESpanInfo>();

	public void findAndMergeSpan(ECell cell, int row, int col) {
		ESpanInfo span = cell.getSpanInfo();
		// Cells without a span are skipped and add nothing to the list.
		if (span == null)
			return;
		spanArr.add(span);
		span.setCol(col);
		span.setRow(row);
	}

	/**
	 * Writes a named array field, so it must be called while a JSON object is open. With no spans
	 * it writes an empty array.
	 */
	public void toJSon(JsonGenerator jsonGenerator) throws IOException{
		jsonGenerator.writeArrayFieldStart("spans");
		for(ESpanInfo info : spanArr){
			jsonGenerator.writeStartObject();
			jsonGenerator.writeNumberField("row", info.getRow());
			jsonGenerator.writeNumberField("rowCount", info.getRowcount());
			jsonGenerator.writeNumberField("col", info.getCol());
			jsonGenerator.writeNumberField("colCount", info.getColcount());
			jsonGenerator.writeEndObject();
		}
		jsonGenerator.writeEndArray();
	}
	
	public boolean isEmpty(){
		return spanArr.isEmpty();
	}
}
