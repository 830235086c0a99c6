/*
 * Declares a container of dimensions that can be added, removed, cleared, iterated and looked up
 * either by a dimension or by a number.
 */
package kd.epm.eb.spread.domain;

import java.util.Iterator;

import kd.epm.eb.spread.template.dimension.IDimension;

public interface IDomain {
	
	void addDimension(IDimension dim);
	
	boolean removeDimension(IDimension dim);
	
	void clear();
	
	Iterator<IDimension> getDimIterator();
	
	boolean isEmpty();
	
	IDimension getDimension(IDimension dim);
	
	IDimension getDimension(int dimNumber);

}
