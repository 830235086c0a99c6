/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.spread;

public class LookUpDataArgs {

    private int r;
    private int c;
    private String value;
    private String left = "%";
    private String right = "%";

    public void setR(int r) {
        this.r = r;
    }

    public void setC(int c) {
        this.c = c;
    }

    public String getValue() {
        return value;
    }

    public int getR() {
        return r;
    }

    public int getC() {
        return c;
    }

    public String getLeft() {
        return left;
    }

    public String getRight() {
        return right;
    }

    public int getCountEnd() {
        return 0;
    }

    public int getCountStart() {
        return 0;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
