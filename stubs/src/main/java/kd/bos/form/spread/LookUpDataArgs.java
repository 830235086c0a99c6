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
}
