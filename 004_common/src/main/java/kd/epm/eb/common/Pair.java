package kd.epm.eb.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A simple pair of two objects, the same as {@link kd.epm.eb.common.ebcommon.common.Pair} under the
 * package name most callers import.
 *
 * @param <W> the type of the first object
 * @param <O> the type of the second object
 */
public class Pair<W, O> extends kd.epm.eb.common.ebcommon.common.Pair<W, O> {

    private static final long serialVersionUID = 1L;

    public Pair(W p1, O p2) {
        super(p1, p2);
    }

    /**
     * Jackson builds pairs through this factory from JSON properties "W" and "O", as for the
     * parent class.
     */
    @JsonCreator
    public static <W, O> Pair<W, O> onePair(@JsonProperty("W") W p1, @JsonProperty("O") O p2) {
        return new Pair<W, O>(p1, p2);
    }
}
