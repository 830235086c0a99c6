/*
 * Holds the JSON field names used when a fixed spread manager is written out, adding to those
 * inherited from EBserialConstant. FixSpreadManagerSerializer passes these constants to the
 * generator as object keys. Each value is the literal key text in the output, so changing a value
 * changes the JSON format, not just the Java code.
 */
package kd.epm.eb.spread.template.spreadmanager.serializer.afix;

import kd.epm.eb.spread.template.spreadmanager.serializer.EBserialConstant;

public class FixSpreadManagerSerialConstant extends EBserialConstant {
    public static final String NAME = "name";
    public static final String NUMBER = "number";

    public static final String MODEL_NUM = "modelNum";
    public static final String MODEL_ID = "modelid";
    public static final String BUSMODEL_ID = "busModelid";
    public static final String DATASET_ID = "datasetid";

    public static final String AREARANGE = "areaRange";
    public static final String STARTPOINT = "startpoint";
    public static final String AREAINDEX = "areaIndex";

    public static final String ROWDIMS = "rowdims";
    public static final String COLDIMS = "coldims";
    public static final String COLMEMBS = "colMembs";
    public static final String ROWMEMBS = "rowMembs";

    public static final String FLOATONWHERE = "floatOnWhere";
    public static final String ISFLOAT = "isFloat";
    /**
     * Stored under the key leaf, not isLeaf; the serializer writes each page-view member's leaf
     * flag with it.
     */
    public static final String ISLEAF = "leaf";
    public static final String ISMETRIC = "isMetric";

    public static final String METRIC_DATATYPE = "datatype";
    public static final String METRIC_DECIMALNUM = "decimalnum";
    public static final String METRIC_SIGN = "sign";

    public static final String POS_SX = "pos_sx";
    public static final String POS_SY = "pos_sy";
    public static final String POS_EX = "pos_ex";
    public static final String POS_EY = "pos_ey";

    public static final String AREAMANAGER = "areaManager";
    public static final String ALLDIMMEMBS = "allDimMembs";
    /**
     * The output key is exactly this string, so keep it as written when editing.
     */
    public static final String DIMENSIONVIEWS = "dimemsionViews";
    /**
     * Key of the object that holds one entry per page-view dimension, each with a member number
     * and a leaf flag.
     */
    public static final String PVDIMMEMBS = "PVDimMembs";
    public static final String APVDIMMEMBS = "APVDimMembs";
    public static final String ISSHOWNUM = "isShowNum";

    // 工作表数据存放
    public static final String AREADATA = "areaData";
    public static final String DELDATA = "delData";
    public static final String UPTDATA = "uptData";

    public static final String ISPROPERTY = "isProperty";

    /**
     * 流程ID
     */
    public static final String REPORTPROCESSID = "reportprocessId";
    /**
     * Written together with processType, and only when both are present.
     */
    public static final String PROCESSID = "processId";
    public static final String PROCESSTYPE = "processType";

    public static final String ROWHEADERS = "rowheaders";
    public static final String COLHEADERS = "colheaders";

}
