/*
 * Row-axis dimension domain that sizes its rows by the product of member counts and gives one
 * column per dimension.
 */
package kd.epm.eb.ebSpread.domain;

import java.util.Iterator;

import kd.epm.eb.ebSpread.model.IDimension;
import kd.epm.eb.ebSpread.model.SpanInfo;

/**
 * 行维度
 */
public class RowDimDomain extends Domain implements ExtendOprt {

	private static final long serialVersionUID = 1L;
	private SpanInfo spanInfo = new SpanInfo();

	@Override
	public void extendStructure() {
		if (isEmpty()) {
			throw new IllegalArgumentException("Dimension is isEmpty!");
		}

		int rows = 1;
		Iterator<IDimension> it = getDimIterator();
		while (it.hasNext()) {
			// E.g. dimensions with 2 and 3 members give 6 rows and 2 columns; an empty domain
			// throws before counting, and a memberless dimension makes rows 0.
			rows *= it.next().getMembers().size();
		}
		spanInfo.setRowcount(rows);
		spanInfo.setColcount(getDimSize());
	}

	public SpanInfo getSpanInfo() {
		return spanInfo;
	}

	public void setSpanInfo(SpanInfo spanInfo) {
		this.spanInfo = spanInfo;
	}
}
