/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo;

public class Input {

    /** The fields of the input's rows (each input of the project names its own). */
    public RowMeta getRowMeta() {
        return null;
    }
}
