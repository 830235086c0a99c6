/*
 * Sheet-qualified single-cell node that writes the revised sheet name, '!', then the ReferenceExpr
 * text inside this node's formatter hooks; the inner reference fires its own hooks too.
 */
package kd.epm.eb.common.ebcommon.spread.formula.expr;

import kd.epm.eb.common.ebcommon.spread.formula.ICustomerFormat;
import kd.epm.eb.common.ebcommon.spread.formula.util.CellReferenceHelper;

public class Ref3DExpr extends Expression {
	private String sheetName;
	private ReferenceExpr ref;

	public String getSheetName() {
		return sheetName;
	}

	public void setSheetName(String sheetName) {
		this.sheetName = sheetName;
	}

	public ReferenceExpr getRef() {
		return ref;
	}

	public void setRef(ReferenceExpr ref) {
		this.ref = ref;
	}

	public void output(StringBuffer buffer, ICustomerFormat c) {
		if (c != null) {
			c.beforeOutput(this, buffer);
		}
		// The ref must be set before output, since it is called without a check.
		buffer.append(CellReferenceHelper.reviseSheetName(this.sheetName)).append('!');
		this.ref.output(buffer, c);
		if (c != null) {
			c.afterOutput(this, buffer);
		}
	}
}
