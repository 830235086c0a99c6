/*
 * Holds the JSON key names used to read a diff-analysis spread manager, plus two integer start
 * values. The fields are protected static, so classes in this package and subclasses share one
 * spelling of each key.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer;

public class DiffAnalyzeSerialConstant {
	
	/**
	 * These five keys name root-level sections: the row, column and common dimensions, and the row
	 * and column lists of cell members.
	 */
	protected static final String ROW_DIM              = "rowDim";
    protected static final String COL_DIM              = "colDim";
    protected static final String COMMON_DIM           = "commonDim";
    protected static final String ROW_CELL_DIMMEM      = "rowCellDimMem";
    protected static final String COL_CELL_DIMMEM      = "colCellDimMem";
    /**
     * Keys inside each cell member object: dimNum and memNum are read as text, level, gnt, drill
     * and ti as ints, isLeaf and refreshed as booleans, and parent holds a nested cell member of
     * the same shape.
     */
    protected static final String DIMNUM               = "dimNum";
    protected static final String MEMS                 = "mems";
    protected static final String MEMNUM               = "memNum";
    protected static final String LEVEL                = "level";
    protected static final String GROUPNODE_TYPE       = "gnt";
    protected static final String DRILL                = "drill";
    protected static final String TI                   = "ti";
    protected static final String ISLEAF               = "isLeaf";
    protected static final String REFRESHED            = "refreshed";
    protected static final String PARENT               = "parent";
    /**
     * Keys shared by dimension and member objects. seq is read as an int and the others as text,
     * and mems holds a dimension's member array.
     */
    protected static final String NUMBER               = "number";
    protected static final String LONGNUMBER           = "longnum";
    protected static final String SHORTNUMBER          = "shortnum";
    protected static final String MEMBERMODEL          = "memmodel";
    protected static final String SEQ                  = "seq";
    protected static final String NAME                 = "name";
    /**
     * Root-level scalar settings. Each one is read only when its key is present.
     */
    protected static final String MODELID              = "modelid";
    protected static final String DATASETID            = "datasetid";
    protected static final String BUSMODELID           = "busmodelid";
    protected static final String HIDEEMPTYROWS        = "hideemptyrows";
    protected static final String DATAUNIT             = "dataunit";
    protected static final String MEMBERDISPLAYTYPE    = "memberDisplayType";
    
    protected static final int dataCellRowStart        = 2;
    protected static final int dataCellColStart        = 1;
}
