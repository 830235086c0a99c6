/*
 * Holds the JSON key names that FixTemplateSerializer writes for a fixed template. It extends
 * EBserialConstant, so the keys defined there are also reachable through this class. Each
 * constant's string value, not its Java name, is the key that appears in the output.
 */
package kd.epm.eb.spread.template.afix.serializer;

import kd.epm.eb.spread.template.spreadmanager.serializer.EBserialConstant;

public class FixTemplateSerializerConstant extends EBserialConstant {
    /**
     * Keys of the three dimension-entry arrays that writeOneDimEntry produces, and of the
     * page-entry array.
     */
    public static final String HIDEDIMENTRY = "hidentry";
    public static final String VIEWPOINTMEMBENTRY = "viewentry";
    public static final String AREAVIEWPOINTMEMBENTRY = "areaviewentry";
    public static final String DIMENSIONVIEWS = "dimemsionViews";
    public static final String PAGEMEMBENTRY = "pageentry";
    public static final String MEMBER = "mem";
    public static final String TEMPLATEBASEINFO = "baseinfo";
    public static final String METRICCELLSTYLE = "metriccellstyle";
    public static final String METRICNUM = "metricnum";
    public static final String DT = "dt";
    public static final String FM = "fm";
    public static final String USERPTUNIT = "userptunit";
    public static final String UNIT = "unit";
    public static final String MUSTINPUT = "mustinput";
    public static final String ROWCOLDIMS = "rowcolDims";
    public static final String AREARANGES = "areaRanges";

    /**
     * Member-level keys inside page and row/column entries; dimmemtype and dimmemlongnum appear
     * only for a DefaultDimMember whose type is set.
     */
    public static final String DIMENSIONMEMBER_NUM = "dimmemnum";
    public static final String DIMENSIONMEMBER_LONGNUM = "dimmemlongnum";
    public static final String DIMENSIONMEMBER_TYPE = "dimmemtype";

    public static final String DIMENSION_NUM = "dimnum";
    public static final String SCOPE = "scope";

    /**
     * Keys inside the baseinfo object written by writeBgtemplate.
     */
    public static final String TEMPLATEID = "templateid";
    public static final String NAME = "name";
    public static final String NUMBER = "number";
    public static final String MODEL_ID = "model";
    public static final String DATASET_ID = "dataset";
    public static final String TEMPLATE_CATALOG = "catalog";
    public static final String DATAUNIT = "dataunit";
    public static final String TEMPLATETYPE = "templatetype";
    public static final String VARBASEFOREB = "varbaseforeb";
    public static final String SPREADTYPE = "spreadType";
    public static final String TASKID = "taskid";
    public static final String TASKDIMMAP = "taskDimMap";
    public static final String SYSDIMMAP = "sysDimMap";
    public static final String ISDIMRELATION = "isDimRelation";
    public static final String ISREADONLY = "isReadOnly";

    public static final String DIMRELATION = "dimRelation";

    /**
     * Per-area keys written for each element of areaRanges.
     */
    public static final String AREARANGE = "areaRange";

    public static final String ROWDIMS = "rowdims";
    public static final String COLDIMS = "coldims";

    public static final String ROWHEADERS = "rowheaders";
    public static final String COLHEADERS = "colheaders";

    public static final String AREASHEET = "areaSheet";
    public static final String FLOATONWHERE = "floatOnWhere";

    public static final String FLOATINFOS = "floatInfos";

    public static final String STARPOSITION = "startPosition";

    public static final String DIMPROPERTY = "DimPropertys";

    public static final String USERSTYLE = "userStyle";
    
    public static final String HASCELLHYPERLINKINFO = "hasCellHyperLinkInfo";

    /**
     * Keys inside each floatInfos object and its partition entries; isQAdd and addpnumber are
     * present only for quick-add entries.
     */
    public static final String ROW_OFFSET = "row_offset"; 
    public static final String COL_OFFSET = "col_offset";
    public static final String ROWEND_OFFSET= "rowEnd_offset";
    public static final String COLEND_OFFSET = "colEnd_offset";
    public static final String LOCKCOLS = "lockcols";
    public static final String FLOATDIM = "floatDim";
    public static final String ADDNEWPARENTNUMBER = "addpnumber";
    public static final String RANGE_TYPE = "rangeType";
    public static final String FILTER_TOPITEMS = "filterTopItems";
    public static final String RC_PARTITION = "partition";
    public static final String ISFLOAT = "isFloat";
    public static final String ISQuickAddNew = "isQAdd";
    public static final String ROWCOLDIMENTITYS = "rowColDimensionEntries";
    
    /**
     * The value here is the exact key written for the template status inside baseinfo.
     */
    public static final String STATUS  = "satatus";
    
    public static final String FORMULAMAP = "formulaMap";

    /**
     * cellHyperLink is the area-level key whose value holds the serialized hyperlink map.
     */
    public static final String CELL_HYPER_LINK = "cellHyperLink";
    public static final String CELL_HYPER_LINK_R = "r";
    public static final String CELL_HYPER_LINK_C = "c";
    public static final String CELL_HYPER_LINK_V = "v";
    public static final String CELL_HYPER_LINK_ID = "id";

	public static final String FILTERDIMS="filterDims";
	
	// 合计行排序信息
	public static final String TOTALROWSORTINFOS = "totalRowSortInfos";
    public static final String LEVELCOMBO = "levelCombo";
    public static final String SORTORDER = "sortOrder";
    public static final String ORDERBY = "orderBy";
    public static final String INDEX = "index";
    public static final String DIMNUMBER = "dimnumber";
    public static final String CUSTOM = "custom";
    
}
