package kd.epm.eb.business.bailorg.graph;

/**
 * A directed line from a source node to a target node.
 */
public class ForwardLine<T, U> {

    T source;

    U target;

    public ForwardLine() {
    }

    public ForwardLine(T source, U target) {
        this.source = source;
        this.target = target;
    }

    public T getSource() {
        return source;
    }

    public U getTarget() {
        return target;
    }
}
