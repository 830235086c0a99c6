package kd.epm.eb.business.bailorg.graph;

public class ForwardLine<T, U> {

    public ForwardLine() {
        // GAP: body to write
    }

    public ForwardLine(T source, U target) {
        // GAP: body to write
    }

    public Object source;
    public Object target;

    public Object getSource() {
        // GAP: body to write
        return null;
    }

    public Object getTarget() {
        // GAP: body to write
        return null;
    }
}
