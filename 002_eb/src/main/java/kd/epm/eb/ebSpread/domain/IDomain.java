/*
 * Contract for an ordered collection of dimensions: add, remove, clear, iterate, and look up by
 * equality or position.
 */
package kd.epm.eb.ebSpread.domain;

import java.util.Iterator;

import kd.epm.eb.ebSpread.model.IDimension;

public interface IDomain {
	
	void addDimension(IDimension dim);
	
	boolean removeDimension(IDimension dim);
	
	void clear();
	
	Iterator<IDimension> getDimIterator();
	
	boolean isEmpty();
	
	IDimension getDimension(IDimension dim) ;
	
	IDimension getDimension(int index);

}
