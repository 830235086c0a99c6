/*
 * Column-axis dimension domain that lays its dimensions out as header rows and sizes its columns
 * by the member-count product.
 */
package kd.epm.eb.ebSpread.domain;

import java.util.Iterator;

import kd.epm.eb.ebSpread.model.IDimension;
import kd.epm.eb.ebSpread.model.SpanInfo;

/**
 * 列维度
 */
public class ColumnDimDomain extends Domain implements ExtendOprt{

	private static final long serialVersionUID = 1L;
	private SpanInfo spanInfo = new SpanInfo();

	@Override
	public void extendStructure() {
		if (isEmpty()) {
			throw new IllegalArgumentException("Dimension is isEmpty!");
		}

		int columns = 1;
		Iterator<IDimension> it = getDimIterator();
		while (it.hasNext()) {
			// Column count is the product of member counts, e.g. dimensions with 2 and 3 members
			// give 1 row per dimension (2 rows) and 6 columns; a dimension with no members makes
			// it 0.
			columns *= it.next().getMembers().size();
		}
		spanInfo.setRowcount(getDimSize());
		spanInfo.setColcount(columns);
	}

	public SpanInfo getSpanInfo() {
		return spanInfo;
	}

	public void setSpanInfo(SpanInfo spanInfo) {
		this.spanInfo = spanInfo;
	}

}
