/*
 * Base for builders that lay out a sheet from a filter view and row and column dimension domains.
 * The constructor stores these in protected fields for subclasses, and doBuild simply runs the
 * subclass's buildStruct.
 */
package kd.epm.eb.ebSpread.domain.view.builder;

import kd.epm.eb.ebSpread.domain.ColumnDimDomain;
import kd.epm.eb.ebSpread.domain.RowDimDomain;
import kd.epm.eb.ebSpread.domain.view.FilterView;
import kd.epm.eb.ebSpread.domain.view.Sheet;

public abstract class AbstractBuilder implements IBuilder {
	
	protected Sheet _sheet;
	protected FilterView _filter;
	protected RowDimDomain _rowDimDomain;
	protected ColumnDimDomain _colDimDomain;
	
	public AbstractBuilder(Sheet sheet,
            FilterView filter, 
            RowDimDomain rowDimDoman,
            ColumnDimDomain colDimDomain) {
		_sheet = sheet;
		_filter = filter;
		_colDimDomain = colDimDomain;
		_rowDimDomain = rowDimDoman;
	}
	
	@Override
	public void doBuild() {
		buildStruct();
	}

	protected abstract void buildStruct();

}
