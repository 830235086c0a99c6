package kd.epm.eb.spread.template.afix.multisetting;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.spread.template.headerarea.IHeaderInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

/**
 * Settings of one fixed area: its range text, float direction, per-float offsets, row and column
 * dimensions and headers, viewpoint entries, properties and cell links.
 */
public interface IMultiAreaSetting extends Serializable {

    /**
     * get
     *
     * @return String
     */
    String getAreaRange();

    /**
     * 取得左上角区域
     *
     * @return String
     */
    String getAreaRangeStart();

    /**
     * set
     *
     * @param areaRange areaRange
     */
    void setAreaRange(String areaRange);

    /**
     * get
     *
     * @return String
     */
    String getStartPosition();

    /**
     * set
     *
     * @param startPosition startPosition
     */
    void setStartPosition(String startPosition);

    /**
     * get
     *
     * @return int
     */
    int getFloatOnWhere();

    /**
     * set
     *
     * @param floatOnWhere floatOnWhere
     */
    void setFloatOnWhere(int floatOnWhere);


    /**
     * The list is the one held by the setting, so callers that add to it change the setting
     * directly.
     */
    List<MultiAreaSetting.FloatInfo> getFloatInfos();


    void setFloatInfos(List<MultiAreaSetting.FloatInfo> floatInfos);

    /**
     * List<String>
     */
    List<String> getRowdims();

    /**
     * rowdims
     *
     * @param rowdims List<String>
     */
    void setRowdims(List<String> rowdims);

    /**
     * List<String>
     */
    List<String> getColdims();

    /**
     * coldims
     *
     * @param coldims List<String>
     */
    void setColdims(List<String> coldims);

    /**
     * get
     *
     * @return List<IHeaderInfo>
     */
    List<IHeaderInfo> getRowHeaders();

    /**
     * set
     *
     * @param rowHeaders List<IHeaderInfo>
     */
    void setRowHeaders(List<IHeaderInfo> rowHeaders);

    /**
     * get
     *
     * @return List<IHeaderInfo>
     */
    List<IHeaderInfo> getColHeaders();

    /**
     * set
     *
     * @param colHeaders List<IHeaderInfo>
     */
    void setColHeaders(List<IHeaderInfo> colHeaders);

    /**
     * get
     *
     * @return ISheet
     */
    ISheet getAreaSheet();

    /**
     * set
     *
     * @param areaSheet ISheet
     */
    void setAreaSheet(ISheet areaSheet);

    /**
     * get
     *
     * @return List<IViewPointDimensionEntry>
     */
    List<IViewPointDimensionEntry> getAreaViewpointmembentry();

    /**
     * areaViewpointmembentry
     *
     * @param viewpointmembentry IViewPointDimensionEntry
     */
    void addAreaViewpointmembentry(IViewPointDimensionEntry viewpointmembentry);

    /**
     * areaViewpointmembentry
     *
     * @param viewpointmembentrys List<IViewPointDimensionEntry>
     */
    void addAreaViewpointmembentry(List<IViewPointDimensionEntry> viewpointmembentrys);

    /**
     * get
     *
     * @return Map<String, List < PropertyObj>>
     */
    Map<String, List<PropertyObj>> getDimPropertys();

    /**
     * set
     *
     * @param dimPropertys Map<String, List<PropertyObj>>
     */
    void setDimPropertys(Map<String, List<PropertyObj>> dimPropertys);

    /**
     * get
     *
     * @return boolean
     */
    boolean isUserStyle();

    /**
     * set
     *
     * @param userStyle userStyle
     */
    void setUserStyle(boolean userStyle);

    /**
     * get
     *
     * @return Map<String, Set < CellHyperLinkPOJO>>
     */
    Map<String, Set<CellHyperLinkPOJO>> getCellHyperLinkMap();

    /**
     * set
     *
     * @param obj Map<String, Set<CellHyperLinkPOJO>>
     */
    void setCellHyperLinkMap(Map<String, Set<CellHyperLinkPOJO>> obj);

}
