/*
 * Holds two values in final fields p1 and p2, either of which may be null. Equality and hashing
 * follow both values, so a Pair works as a map key or set element as long as its values are not
 * changed.
 */
package kd.epm.eb.common.ebcommon.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import kd.epm.eb.common.utils.ToStringHelper;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
* A simple pair of two objects.
* 
* @param <W>	the type of the first object
* @param <O>	the type of the second object
*/
public class Pair<W,O> implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public final W p1;
	public final O p2;

	public Pair(W p1,O p2){
		this.p1 = p1;
		this.p2 = p2;
	}

	/**
	 * Jackson builds a Pair from JSON properties named W and O, not p1 and p2.
	 */
	@JsonCreator
	public static <W, O> Pair<W, O> onePair(
			@JsonProperty("W") W p1, @JsonProperty("O") O p2) {
		return new Pair<W, O>(p1, p2);
	}

	@Override
	public String toString(){
		return ToStringHelper.reflectionToString(this);
	}

	/**
	 * The hash combines both fields in order, so Pair(a,b) and Pair(b,a) usually differ. Null
	 * fields are accepted.
	 */
	public int hashCode(){
		return new HashCodeBuilder()
				.append(p1)
				.append(p2)
				.toHashCode();
	}

	public boolean equals(Object o){
		if(!(o instanceof Pair)){
			return false;
		}

		// Erasure means W and O cannot be checked at runtime. Equality rests only on p1 and p2,
		// with null matching null.
		Pair<W,O> p = (Pair<W,O>)o;

		return new EqualsBuilder()
				.append(this.p1, p.p1)
				.append(this.p2, p.p2)
				.isEquals();
	}
}
