/*
 * Collects the merged-cell spans of cells as they are visited and writes them out as a "spans"
 * JSON array fragment. findAndMergeSpan is called per cell with its position, then toJSon
 * serialises the collected set.
 */
package kd.epm.eb.ebSpread.util;

import java.util.HashSet;
import java.util.Set;

import kd.epm.eb.ebSpread.domain.Cell;
import kd.epm.eb.ebSpread.model.SpanInfo;

public class SpanMergeHandler {
	/**
	 * Whether two spans count as one depends on SpanInfo's equals and hashCode.
	 */
	private Set<SpanInfo> spanArr = new HashSet<>();

	public void findAndMergeSpan(Cell cell, int row, int col) {
		final SpanInfo span = cell.getSpanInfo();
		if (span == null)
			return;

		// In both branches the span object from the cell gets the row and column passed in, so
		// later calls overwrite earlier positions.
		if (spanArr.contains(span)) {
			final SpanInfo existSpan = span;
			existSpan.setCol(col);
			existSpan.setRow(row);
		} else {
			spanArr.add(span);
			span.setCol(col);
			span.setRow(row);
		}
	}

	/**
	 * Returns a bare property with no surrounding braces, or "" when nothing was collected, so
	 * callers check isEmpty before adding a separator. Entries follow HashSet iteration order, not
	 * call order.
	 */
	public String toJSon() {
		if (spanArr.isEmpty())
			return "";

		StringBuilder json = new StringBuilder();
		json.append("\"spans\": [");
		for (SpanInfo info : spanArr) {
			json.append('{').append("\"row\":").append(info.getRow()).append(',');
			json.append("\"rowCount\":").append(info.getRowcount()).append(',');
			json.append("\"col\":").append(info.getCol()).append(',');
			json.append("\"colCount\":").append(info.getColcount()).append("},");
		}
		// Removes the comma after the last object; the set is non-empty here, so there is always
		// one.
		json.deleteCharAt(json.length() - 1);
		json.append(']');
		return json.toString();
	}

	public boolean isEmpty() {
		return spanArr.isEmpty();
	}
}
