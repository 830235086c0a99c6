/*
 * Base for operator nodes: it stores the OperationType code and maps it to the symbol written into
 * formulas.
 */
package kd.epm.eb.common.ebcommon.spread.formula.expr;

public abstract class OperationExpr extends Expression {
	private int operationType;

	public int getOperationType() {
		return operationType;
	}

	public void setOperationType(int operationType) {
		this.operationType = operationType;
	}

	public String getOperation() {
		String op = null;
		// Unary and binary codes share symbols: 1 and 7 both give +, 2 and 8 both give -. Any
		// other code, including the unset default 0, throws RuntimeException.
		switch (this.operationType) {
		case 7:
			op = "+";
			break;
		case 8:
			op = "-";
			break;
		case 9:
			op = "&";
			break;
		case 10:
			op = "=";
			break;
		case 11:
			op = ">=";
			break;
		case 12:
			op = ">";
			break;
		case 13:
			op = "<=";
			break;
		case 14:
			op = "<";
			break;
		case 15:
			op = "<>";
			break;
		case 1:
			op = "+";
			break;
		case 2:
			op = "-";
			break;
		case 3:
			op = "%";
			break;
		case 4:
			op = "^";
			break;
		case 5:
			op = "*";
			break;
		case 6:
			op = "/";
			break;
		default:
			throw new RuntimeException("Unknow binary operation : " + this.operationType);
		}
		return op;
	}
}
