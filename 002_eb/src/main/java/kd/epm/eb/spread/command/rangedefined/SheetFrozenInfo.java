/*
 * Holds a frozen-pane setting for a sheet in short-named fields. r and c take the start row and
 * column, tr and tc the end row and column, flc a line color, and si a sheet number. Every
 * constructor takes rows before columns: row start, row end, column start, column end. That
 * differs from the field order, so callers must pass both row values first.
 */
package kd.epm.eb.spread.command.rangedefined;

import java.io.Serializable;

public class SheetFrozenInfo implements Serializable{
	
	private Integer r;
	private Integer c;
	private Integer tr;
	private Integer tc;
	private String flc;
	private Integer si;
	
	/**
	 * Only this constructor sets si; the other two leave it null.
	 */
	public SheetFrozenInfo(Integer rowstart, Integer rowend, Integer colstart, Integer colend, String line_color,Integer sheetnumber){
		this.r=rowstart;
		this.c=colstart;
		this.tr=rowend;
		this.tc=colend;
		this.flc=line_color;
		this.si=sheetnumber;
	}

	public SheetFrozenInfo(Integer rowstart, Integer rowend, Integer colstart, Integer colend, String line_color){
		this.r=rowstart;
		this.c=colstart;
		this.tr=rowend;
		this.tc=colend;
		this.flc=line_color;
		
	}

	/**
	 * This constructor also leaves flc null, so only the four range fields are set.
	 */
	public SheetFrozenInfo(Integer rowstart, Integer rowend, Integer colstart, Integer colend) {
		this.r=rowstart;
		this.c=colstart;
		this.tr=rowend;
		this.tc=colend;
	}

	public Integer getR() {
		return r;
	}

	public void setR(Integer r) {
		this.r = r;
	}

	public Integer getC() {
		return c;
	}

	public void setC(Integer c) {
		this.c = c;
	}

	public Integer getTr() {
		return tr;
	}

	public void setTr(Integer tr) {
		this.tr = tr;
	}

	public Integer getTc() {
		return tc;
	}

	public void setTc(Integer tc) {
		this.tc = tc;
	}

	public String getFlc() {
		return flc;
	}

	public void setFlc(String flc) {
		this.flc = flc;
	}

	public Integer getSi() {
		return si;
	}

	public void setSi(Integer si) {
		this.si = si;
	}

}
