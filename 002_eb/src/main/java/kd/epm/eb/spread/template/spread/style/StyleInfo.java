/*
 * Serializable holder of two string-keyed maps, one of column widths and one of row heights, each
 * starting as an empty HashMap.
 */
package kd.epm.eb.spread.template.spread.style;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class StyleInfo implements Serializable{

    
	private Map<String, Integer> colWidths = new HashMap<>();
    private Map<String, Integer> rowHeigths = new HashMap<>();

    /**
     * A repeated key overwrites the earlier width; putRowHeigth behaves the same way for heights.
     */
    public void putColWidth(String dimnumber, Integer width) {
        colWidths.put(dimnumber, width);
    }
    
    

    public Map<String, Integer> getColWidths() {
		return colWidths;
	}



	/**
	 * Stores the given map itself, so later putColWidth calls write into the caller's map; passing
	 * null makes putColWidth throw NullPointerException.
	 */
	public void setColWidths(Map<String, Integer> colWidths) {
		this.colWidths = colWidths;
	}



	public Map<String, Integer> getRowHeigths() {
		return rowHeigths;
	}



	public void setRowHeigths(Map<String, Integer> rowHeigths) {
		this.rowHeigths = rowHeigths;
	}



	public void putRowHeigth(String dimnumber, Integer height) {
        rowHeigths.put(dimnumber, height);
    }


    
}
