/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.formula.excel;

/** A name in a formula (a variable); it reads as the name. */
public class CompoundId extends Expr {

    private final String name;

    public CompoundId(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
