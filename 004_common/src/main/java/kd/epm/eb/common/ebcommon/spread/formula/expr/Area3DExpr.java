/*
 * Sheet-qualified range node: it pairs a sheet name with an AreaExpr and writes them as
 * sheet!range, so the range text itself comes from AreaExpr.getName.
 */
package kd.epm.eb.common.ebcommon.spread.formula.expr;

import kd.epm.eb.common.ebcommon.spread.formula.ICustomerFormat;
import kd.epm.eb.common.ebcommon.spread.formula.util.CellReferenceHelper;

public class Area3DExpr extends Expression {
	private String sheetName;
	private AreaExpr area;

	public Area3DExpr() {
	}

	public Area3DExpr(String sheetName, AreaExpr area) {
		this.sheetName = sheetName;
		this.area = area;
	}

	public void output(StringBuffer buffer, ICustomerFormat c) {
		if (c != null) {
			c.beforeOutput(this, buffer);
		}
		// The sheet name goes through CellReferenceHelper.reviseSheetName before the '!'
		// separator, and the area must already be set because it is called here without a check.
		buffer.append(CellReferenceHelper.reviseSheetName(sheetName)).append('!');
		area.output(buffer, c);
		if (c != null) {
			c.afterOutput(this, buffer);
		}
	}

	public AreaExpr getArea() {
		return area;
	}

	public String getSheetName() {
		return sheetName;
	}

	public void setArea(AreaExpr area) {
		this.area = area;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}
}
