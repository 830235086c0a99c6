/*
 * Implements arithmetic and logical operators for a Variant whose left operand holds a Boolean.
 * Arithmetic first turns the left value into an int with Util.booleanToInt. When the right operand
 * is also a Boolean (code 8), the int result is computed directly; otherwise add, subtract,
 * multiply and divide hand off to a temporary int Variant, while mod switches on the right type
 * itself. and, or and xor reduce the right side to a boolean and store a boolean result; right
 * type codes of 512 or more leave result untouched.
 */
package kd.epm.eb.ebSpread.common.variant;

import java.math.BigInteger;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;

class VarBoolean extends VarBase {
	protected void add(Variant left,Variant right, Variant result) throws SyntaxErrorException
	{
		int leftval = Util.booleanToInt (((Boolean)left.getValue()).booleanValue());
		if (!(right.getVt()<512)) return;
        if (right.getVt() == 8) {
        	boolean rightval = ((Boolean)right.getValue()).booleanValue();
        	// The sum of two Booleans is stored with setInt, so the result is an integer, not a
        	// Boolean.
        	result.setInt(leftval + Util.booleanToInt(rightval));
        }else{
        	// For any other right type the left int is placed in a fresh Variant, and that
        	// Variant's own add does the type mixing, so the right operand follows the integer
        	// rules.
        	Variant temp = new Variant();
        	temp.setInt(leftval);
        	temp.add(right,result);
        }
	}

	protected void subtract(Variant left,Variant right, Variant result) throws SyntaxErrorException
	{
		int leftval = Util.booleanToInt (((Boolean)left.getValue()).booleanValue());
		if (!(right.getVt()<512)) return;
        if (right.getVt() == 8) {
        	boolean rightval = ((Boolean)right.getValue()).booleanValue();
        	result.setInt(leftval - Util.booleanToInt(rightval));
        }else{
        	Variant temp = new Variant();
        	temp.setInt(leftval);
        	temp.subtract(right,result);
        }
	}
	protected void multiply(Variant left,Variant right, Variant result) throws SyntaxErrorException
	{
		if (!(right.getVt()<512)) return;
		int leftval = Util.booleanToInt (((Boolean)left.getValue()).booleanValue());
        if (right.getVt() == 8) {
        	boolean rightval = ((Boolean)right.getValue()).booleanValue();
        	result.setInt(leftval * Util.booleanToInt(rightval));
        }else{
        	Variant temp = new Variant();
        	temp.setInt(leftval);
        	temp.multiply(right,result);
        }
	}
	protected void divide(Variant left,Variant right, Variant result) throws SyntaxErrorException {
		int leftval = Util.booleanToInt (((Boolean)left.getValue()).booleanValue());

		if (!(right.getVt()<512)) return;
        if (right.getVt() == 8) {
        	int rightval = Util.booleanToInt (((Boolean)right.getValue()).booleanValue());
        	if (rightval != 0) {
        		// Plain Java int division; a zero divisor reports error 2 instead of dividing.
        		result.setInt(leftval / rightval);
        	} else {
        		ExprErr.goError(2L,null);
        	}
        }else{
        	Variant temp = new Variant();
        	temp.setInt(leftval);
        	temp.divide(right,result);
        }
	}

	protected void mod(Variant left,Variant right, Variant result) throws SyntaxErrorException
	{
		int leftval = Util.booleanToInt (((Boolean)left.getValue()).booleanValue());
		if (!(right.getVt()<512)) return;
		switch (right.getVt()) {
        case 7:
			// A Character divisor is used by its char code, for example 'A' counts as 65.
			Util.mod(leftval, ((Character)right.getValue()).charValue(), result);
			break;
		case 8:
			{
				int rightval = Util.booleanToInt (((Boolean)right.getValue()).booleanValue());
				Util.mod(leftval, rightval, result);
				break;
			}
        case 9:
        	// The left value is taken as a BigInteger; its remainder by the right operand.
        	result.setObject(BigInteger.valueOf(leftval).remainder((BigInteger)right.getValue()), 9);
        	break;
        case 10:
			// Codes 10 and 13 are both read through right.doubleValue() and use the double form of
			// Util.mod.
			Util.mod(leftval, right.doubleValue(), result);
			break;
        case 11:
        	{
        		Variant vright = new Variant();
        		// When right.isNumeric(vright) returns true, mod runs again with vright as the
        		// right operand; otherwise error 64 is reported.
        		if(right.isNumeric(vright))
        			mod(left, vright, result);
        		else
        			ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread"));
        		break;
        	}
        case 12:
        	// A Date divisor is taken as its millisecond time from getTime(), a long.
        	Util.mod(leftval, ((Date)right.getValue()).getTime(), result);
        	break;
        case 13:
			Util.mod(leftval, right.doubleValue(), result);
			break;
        case 15:
        	// Code 15 holds a nested Variant as its value; the operation goes back through
        	// left.mod with that inner Variant, so the inner value's type decides the path.
        	left.mod((Variant)right.getValue(), result);
			break;
        default:
        	ExprErr.goError(64L, ResManager.loadKDString("不支持该数据类型的运算", "Variant_0", "epm-eb-spread"));
        	break;
		}
	}

    protected void and(Variant left,Variant right, Variant result) throws SyntaxErrorException
    {
		boolean leftval = ((Boolean)left.getValue()).booleanValue();
		boolean rightval;
		if (!(right.getVt()<512)) return;
		if (right.getVt() == 8) {
        	rightval = ((Boolean)right.getValue()).booleanValue();
        } else {
        	// A right operand that is not a Boolean is reduced with booleanValue(); both sides are
        	// already evaluated, so && here skips no work.
        	rightval = right.booleanValue();
        }
        result.setBoolean(leftval && rightval);
    }
    protected void or(Variant left,Variant right, Variant result) throws SyntaxErrorException
    {
		boolean leftval = ((Boolean)left.getValue()).booleanValue();
		boolean rightval;
		if (!(right.getVt()<512)) return;
		if (right.getVt() == 8) {
        	rightval = ((Boolean)right.getValue()).booleanValue();
        } else {
        	rightval = right.booleanValue();
        }
        result.setBoolean(leftval || rightval);
    }
    protected void xor(Variant left,Variant right, Variant result) throws SyntaxErrorException
    {
		boolean leftval = ((Boolean)left.getValue()).booleanValue();
		boolean rightval;
		if (!(right.getVt()<512)) return;
		if (right.getVt() == 8) {
        	rightval = ((Boolean)right.getValue()).booleanValue();
        } else {
        	rightval = right.booleanValue();
        }
        // True only when exactly one side is true, so true xor true gives false.
        result.setBoolean(leftval ^ rightval);
    }
}
