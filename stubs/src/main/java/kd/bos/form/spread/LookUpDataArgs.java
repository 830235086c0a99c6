/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.spread;

public class LookUpDataArgs {

    public void setR(int r) {
    }

    public void setC(int c) {
    }

    public Object getValue() {
        return null;
    }

    public int getR() {
        return 0;
    }

    public int getC() {
        return 0;
    }

    public Object getLeft() {
        return null;
    }

    public Object getRight() {
        return null;
    }

    public int getCountEnd() {
        return 0;
    }

    public int getCountStart() {
        return 0;
    }

    public void setValue(String value) {
    }
}
