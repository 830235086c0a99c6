/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.db.tx;

public class TXContext {

    private final Long id;

    public TXContext() {
        this(null);
    }

    public TXContext(Long id) {
        this.id = id;
    }

    public Long id() {
        return id;
    }
}
