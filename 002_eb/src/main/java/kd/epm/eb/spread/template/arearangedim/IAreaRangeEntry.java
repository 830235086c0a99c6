package kd.epm.eb.spread.template.arearangedim;

import java.io.Serializable;
import java.util.List;

import kd.epm.eb.spread.template.dimension.IDimension;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;

/**
 * Serializable, so each implementation's fields must stay serializable too.
 */
public interface IAreaRangeEntry extends Serializable {

    /**
     * Whether the measure is displayed in a row。
     * 
     * @return the true will put the measure in the row
     */
    Boolean isMetricInRow();

    /**
     * if put the measure in the row 
     * 
     * @param metricInRow whether display measure in the row
     */
    void setMetricInRow(Boolean metricInRow);

    /**
     * Get a list of row dimensions 
     * 
     * @return List
     */
    List<IDimension> getRowdimensions();

    /**
     * Gets a list of column dimensions
     * 
     * @return List
     */
    List<IDimension> getColdimensions();
	
	/**
     * Get row header information collection
     * @return List<IHeaderInfo>
     */
    List<IHeaderInfo> getRowHeaders();
	
	/**
     * Set row header information collection
     * @param rowHeaders List<IHeaderInfo>
     */
    void setRowHeaders(List<IHeaderInfo> rowHeaders);
	
	/**
     * Get the column header information collection
     * @return List<IHeaderInfo>
     */
    List<IHeaderInfo> getColHeaders();
	
	/**
     * Set column header information collection
     * @param colHeaders List<IHeaderInfo>
     */
    void setColHeaders(List<IHeaderInfo> colHeaders);

    /**
     * Set List of row dimensions
     * 
     * @param rowdimensions the list to be set
     */
    void setRowdimensions(List<IDimension> rowdimensions);

    /**
     * Set list of column dimensions.
     */
    void setColdimensions(List<IDimension> coldimensions);

    /**
     * Add a dimension to a list
     * 
     * @param dimension Add dimension
     * @return true if success
     */
    boolean addColdimension(IDimension dimension);

    /**
     * Add a dimension to the row dimension list.
     */
    boolean addRowdimension(IDimension dimension);
}
