/*
 * Base of the formula tree: each node renders itself into a StringBuffer, and toString renders
 * with no formatter. The value and encode passes key their substitutions by getUUID.
 */
package kd.epm.eb.common.ebcommon.spread.formula.expr;

import java.util.UUID;

import kd.epm.eb.common.ebcommon.spread.formula.ICodeSupplier;
import kd.epm.eb.common.ebcommon.spread.formula.ICustomerFormat;
import kd.epm.eb.common.ebcommon.spread.formula.IValueSupplier;

public abstract class Expression {
	protected String uuId;

	public abstract void output(StringBuffer buffer, ICustomerFormat c);

	public void output(StringBuffer buffer) {
		output(buffer, null);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		output(sb);
		return sb.toString();
	}

	public void outputCalcuteExpr(StringBuffer buffer, IValueSupplier<String,?> s) {
		// A null supplier or a missing key falls back to the node's plain text.
		if ((s == null) || (!s.containsKey(getUUID()))) {
			buffer.append(toString());
		} else {
			buffer.append(s.get(getUUID()));
		}
	}

	public void outputEncodeExpr(StringBuffer buffer, ICodeSupplier s) {
		String code;
		// Functional nodes take the supplier's code and keep it as their id, so later getUUID
		// calls return that code.
		if (((this instanceof Functional))) {
			code = s.getCode(this);
			this.uuId = code;
		} else {
			code = toString();
		}
		buffer.append(code);
	}

	public String getUUID() {
		// The id is a random UUID made on first request and then kept, so one node keeps the same
		// key across calls.
		if (this.uuId == null) {
			this.uuId = UUID.randomUUID().toString();
		}
		return this.uuId;
	}

	public void setUUID(String uuid) {
		this.uuId = uuid;
	}
}
