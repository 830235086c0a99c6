/*
 * Pairs a dimension with one of its members as a serializable view-point entry, read and written
 * through getter and setter pairs.
 */
package kd.epm.eb.spread.template.viewpointdim;

import java.io.Serializable;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;

public interface IViewPointDimensionEntry extends Serializable {
	IDimensionMember getMember();
	void setMember(IDimensionMember member);
	IDimension getDimension();
	void setDimension(IDimension dim);
}
