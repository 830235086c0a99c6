/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.spread;

public class F7ItemFillBackArgs {

    public int getR() {
        return 0;
    }

    public int getC() {
        return 0;
    }

    public String getName() {
        return null;
    }

    public String getNumber() {
        return null;
    }

    public Long getId() {
        return null;
    }
}
