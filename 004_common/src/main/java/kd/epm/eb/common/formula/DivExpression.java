/*
 * Binary node for '/': the divisor is evaluated first, and the left side is evaluated only when
 * the divisor is non-zero.
 */
package kd.epm.eb.common.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DivExpression extends Expression{
    public DivExpression(Iexpression leftExpr, Iexpression rightExpr) {
        super(leftExpr, rightExpr, "/");
    }

    @Override
    protected BigDecimal getResult() {
        BigDecimal rigthResult = this.getRightExpr().calculate();
        // A zero divisor at any scale, such as 0.00, yields 0 instead of an ArithmeticException.
        if(rigthResult.compareTo(BigDecimal.ZERO)==0){
            return BigDecimal.ZERO;
        }else{
            // Keeps the dividend's scale: 10/3 gives 3, 2/3 rounds half up to 1, and 10.00/3 gives
            // 3.33.
            return this.getLeftExpr().calculate().divide(rigthResult, RoundingMode.HALF_UP);
        }

    }
}
