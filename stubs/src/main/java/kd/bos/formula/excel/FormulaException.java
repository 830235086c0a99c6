/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.formula.excel;

public class FormulaException extends RuntimeException {

    public FormulaException() {
    }

    public FormulaException(String message) {
        super(message);
    }
}
