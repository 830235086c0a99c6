/*
 * Holds three values in final fields p1, p2 and p3, each of which may be null. Equality and
 * hashing follow all three in order, matching Pair but with one more slot.
 */
package kd.epm.eb.common.ebcommon.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import kd.epm.eb.common.utils.ToStringHelper;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Tuple<W,O,P> implements Serializable {

	private static final long serialVersionUID = 1L;

	public final W p1;
	public final O p2;
	public final P p3;
	
	/**
	 * The constructor is private, so create is the only way to build a Tuple. Jackson also uses
	 * create, through the JSON properties W, O and P.
	 */
	private Tuple(W p1,O p2, P p3){
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
	}

	@JsonCreator
	public static <W, O, P> Tuple<W, O, P> create(
			@JsonProperty("W") W p1, @JsonProperty("O") O p2, @JsonProperty("P") P p3) {
		return new Tuple<W, O, P>(p1, p2, p3);
	}

	@Override
	public String toString()   {
		return ToStringHelper.reflectionToString(this);
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(p1).append(p2).append(p3).toHashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Tuple)) {
			return false;
		}

		// Erasure means the type parameters cannot be checked at runtime. Equality compares only
		// p1, p2 and p3 with equals.
		Tuple<W, O, P> p = (Tuple<W, O, P>) o;

		return new EqualsBuilder().append(p1, p.p1).append(p2, p.p2).append(p3,p.p3)
				.isEquals();
	}
}
