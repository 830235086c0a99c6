/*
 * Serializable holder for a set of strings and a map from string to string sets, whose setters
 * store and getters return the given collections themselves, without copying.
 */
package kd.epm.eb.common.centralapproval;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

public class CentralAppChain implements Serializable {

	private Set<String> headElements;

	/**
	 * Nothing here ties this map's keys or values to headElements.
	 */
	private Map<String, Set<String>> elementRelation;

	public Set<String> getHeadElements() {
		return headElements;
	}

	public void setHeadElements(Set<String> headElements) {
		this.headElements = headElements;
	}

	public Map<String, Set<String>> getElementRelation() {
		return elementRelation;
	}

	public void setElementRelation(Map<String, Set<String>> elementRelation) {
		this.elementRelation = elementRelation;
	}
}
