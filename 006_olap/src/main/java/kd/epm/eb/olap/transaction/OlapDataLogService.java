package kd.epm.eb.olap.transaction;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.applybill.Count;
import kd.epm.eb.common.constant.BgFormConstant;
import kd.epm.eb.common.model.Pair;
import kd.epm.eb.common.spread.util.GZIPUtils;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.Counter;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.LogHelper;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.api.base.IKDValue;
import kd.epm.eb.olap.api.dataSource.IKDOlapRequest;
import kd.epm.eb.olap.impl.data.CubeDataResult;

/**
 * Olap data log service
 */
public class OlapDataLogService {
    /**
     * Each row stores one gzip plus Base64 backup for one cube under a transaction. All three
     * statements key on ftransactionid.
     */
    private final static String insertSql = "insert into t_eb_olaptransaction_log(fid,fmodelid,ftransactionid,fcubeid,fcreatedate,fcreater,folapdata) values(?,?,?,?,?,?,?)";
    private final static String delSql = "delete from t_eb_olaptransaction_log where ftransactionid = ?";
    private final static String selSql = "select fmodelid,ftransactionid,fcubeid,fcreatedate,folapdata from t_eb_olaptransaction_log where ftransactionid = ?";

//    -------------------- Constants related to data storage ---------------------
    /**Date data type flag*/
    private final static char dateValSign = 'D';
    /**Number data type flag*/
    private final static char numberValSign = 'N';
    /**String data type flag*/
    private final static char stringValSign = 'S';
    /**The starting symbol of a string (determine the beginning of a piece of data information)*/
    private final static char cellStartSign = '{';
    /**The end symbol of a string (determine the end of a piece of data information)*/
    private final static char cellEndSign = '}';
    /**Member data separator*/
    private final static char memberEndSign = '!';
    /**Separator between the member numbers of a cell*/
    private final static String memberSplitSign = ",";
    /**Escape character, used when the string is serialized*/
    private static final char specialSign = '\\';

    private static final Log log = LogFactory.getLog(OlapDataLogService.class);

    /**
     * Delete Olap data in the transaction
     *
     * @param trxId Transaction ID
     * @param rollbackCubeIds Specify the dataset to be rolled back
     */
    public static void delLogByTrxId(Long trxId, Set<Long> rollbackCubeIds) {
        // A null set deletes every cube of the transaction. An empty set deletes nothing.
        if (IDUtils.isNotNull(trxId) && (rollbackCubeIds == null || rollbackCubeIds.size() > 0)) {
            String sql = delSql;
            if (rollbackCubeIds != null) {
//                Delete the data only for the specified dataset
                sql += (" and fcubeid in (" + rollbackCubeIds.stream().map(Objects::toString).collect(Collectors.joining(",")) + ")");
            }
//            Outside the current transaction
            try (TXHandle tx = TX.notSupported("saveLog4Transaction")) {
                try {
                    DB.execute(BgFormConstant.DBROUTE, sql, new Object[]{trxId});
                } catch (Exception e) {
                    log.error("OlapTrx-delLogByTrxIds", e);
                }
            }
        }
    }

    /**
     * Back up the original data before the data is modified.
     *
     * @param olapRequest Olap Request information
     * @param cubeDataResult Cell meta and old data information before data modification
     */
    public static void saveLog4Transaction(IKDOlapRequest olapRequest, CubeDataResult cubeDataResult) {
        // Does nothing unless an Olap transaction is enabled on this thread.
        Long trxId = OlapTX.getEnableTrxId();
        if (IDUtils.isNotNull(trxId)) {
            final LogHelper logHelper = new LogHelper(log);
            Object[] values = new Object[7];
//            Generate distributed IDS
            values[0] = GlobalIdUtil.genGlobalLongId();
            values[1] = olapRequest.getCubeId();
            values[2] = trxId;
            values[3] = olapRequest.getOlapData().getDatasetId();
            values[4] = TimeServiceHelper.now();
            values[5] = UserUtils.getUserId();
            String serialStr;
//            Serialize Olap data
            try {
                // If serialization fails, the backup is skipped entirely and nothing is inserted.
                serialStr = serializationOlapData(cubeDataResult);
            } catch (Exception e) {
                log.error("OlapTrx-saveLog4Transaction", e);
                return;
            }
            values[6] = serialStr;
            logHelper.addInfoLog(String.format("OlapTrx-backOlapData-serializa-{trxId:%s,cellCount:%s,strLength:%s}", trxId, cubeDataResult.getCells().size(),serialStr.length()));
//            Backup the old data of the dataset to be modified
            try (TXHandle tx = TX.notSupported("saveLog4Transaction")) {
                try {
//                    Insert Olap data before modification
                    DB.execute(BgFormConstant.DBROUTE, insertSql, values);
                } catch (Exception e) {
                    log.error("OlapTrx-saveLog4Transaction", e);
                }
            }
            logHelper.addInfoLog(String.format("OlapTrx-backOlapData-end-{trxId:%s}", trxId));
        }
    }

    /**
     * Serialize original Olap data
     *
     * @param cubeDataResult Cell information
     * @return Serialized cell information
     */
    private static String serializationOlapData(CubeDataResult cubeDataResult) {
        // With no cells, the stored text is the compressed empty string.
        StringBuilder sb = new StringBuilder();
        if (CollectionUtils.isNotEmpty(cubeDataResult.getCells())) {
//            Serialize cell one by one
            cubeDataResult.getCells().forEach(cell -> {
                sb.append(cellStartSign);
                for (String memberNum : cell.getMeta().getNumber()) {
                    sb.append(memberNum).append(memberSplitSign);
                }
                // Replaces the trailing ',' after the last member with '!'.
                sb.setCharAt(sb.length() - 1, memberEndSign);
//                If the original value is null, it is an added row, do not save the original value
                final IKDValue oldValue = cell.getOldValue();
                // With no old value, the cell ends right after '!', as in "{A,B!}". When read back
                // it gets a null value.
                if (oldValue != null && oldValue.getValue() != null) {
                    if (oldValue.isString()) {
//                        如果是字符串，那么标记类型位S，然后把字符进行特殊化处理
                        final String valStr = oldValue.getString();
                        sb.append(stringValSign);
                        for (int index = 0; index < valStr.length(); index++) {
                            char c = valStr.charAt(index);
                            // '}' and '\' are escaped with '\', so the reader can tell them apart
                            // from the cell end. Example: x}y is written as "Sx\}y".
                            if (c == cellEndSign || c == specialSign) {
//                                如果有特殊符号，那么在上面加上一个标记
                                sb.append(specialSign);
                            }
                            sb.append(c);
                        }
                    } else {
                        if (oldValue.isDate()) {
//                            Date type, add type tag
                            sb.append(dateValSign);
                        } else {
//                            Number type, add type flag
                            sb.append(numberValSign);
                        }
//                        Save original information
                        sb.append(cell.getOldValue());
                    }
                }
                sb.append(cellEndSign);
            });
        }
//        Compress and encode strings to store
        return GZIPUtils.zipAndBase64(sb.toString());
    }

    /**
     * Read Olap row data information of transactions
     *
     * @param trxId Transaction ID
     * @return Transaction data information
     */
    public static List<OlapDataInfo> getOlapDataLogByTransaction(Long trxId){
        final LogHelper logHelper = new LogHelper(log);
//        Olap dataset information
        List<OlapDataInfo> result = new ArrayList<>(16);
//        Key by key, dataset id
        Map<Long,List<Pair<String,Date>>> dataLogMap = new HashMap<>(16);
//        Dataset id : model id
        Map<Long,Long> datasetModelMap = new HashMap<>(16);
        int logCount = 0;
//        Query Olap data
        try(DataSet dataset = DB.queryDataSet("getOlapDataLogByTransaction", BgFormConstant.DBROUTE, selSql, new Object[]{trxId})){
            for (Row row : dataset) {
                Long modelId = row.getLong("fmodelid");
                Long datasetId = row.getLong("fcubeid");
                // If rows of one dataset differ in model, the last one read wins.
                datasetModelMap.put(datasetId,modelId);
//                Integrate data logs by dataset
                dataLogMap.computeIfAbsent(datasetId, key -> new ArrayList<>(16))
                        .add(new Pair<>(row.getString("folapdata"), row.getDate("fcreatedate")));
                logCount++;
            }
        }
        logHelper.addInfoLog(String.format("OlapTrx-getOlapDataLog-query-{trxId:%s,logCount:%s}:",trxId,logCount));

//        Deserialize
        Count cellCount = new Count();
        // Datasets come out in HashMap order, not in creation order.
        if(dataLogMap.size() > 0){
            dataLogMap.forEach((datasetId,dataLog) -> {
//                Sort by creation time ascending; deserialization keeps the first value of each cell, so the earliest value wins
                dataLog.sort(Map.Entry.comparingByValue());
                List<String> dataLogList = dataLog.stream().map(Pair::getKey).collect(Collectors.toList());
//                Deserialize
                Long modelId = datasetModelMap.get(datasetId);
                List<OlapCellData> cellDataList = deSerializeOlapData(dataLogList);
                cellCount.add(cellDataList.size());
//                OlapDataInfo
                result.add(new OlapDataInfo(datasetId,modelId,cellDataList));
            });
        }
        logHelper.addInfoLog(String.format("OlapTrx-getOlapDataLog-deSerialize-{trxId:%s,cellCount:%s}:",trxId,cellCount.getCount()));
        return result;
    }

    /**
     * Deserialize Olap data
     *
     * @param olapDataStrs Cell data to be deserialized
     * @return Deserialized cell data
     */
    public static List<OlapCellData> deSerializeOlapData(Collection<String> olapDataStrs){
        // cellsIndex maps a joined member string to its position in cells. A cell seen again in a
        // later string is ignored.
        List<OlapCellData> cells = new ArrayList<>(16);
        Map<String,Integer> cellsIndex = new HashMap<>(16);
        Counter cellSign = new Counter();
//        Deserialize data
        for (String olapDataStr : olapDataStrs) {
//            Decompression
            olapDataStr = GZIPUtils.unZipAndBase64(olapDataStr);
            // An empty decompressed payload adds no cells.
            if(StringUtils.isNotEmpty(olapDataStr)){
                int length = olapDataStr.length();
                StringBuilder sb = new StringBuilder();
                StringInfo stringInfo = new StringInfo();
                stringInfo.setCurrentIndex(0);
                while (stringInfo.getCurrentIndex() < length){
                    // Skips the '{' that opens each cell.
                    stringInfo.setCurrentIndex(stringInfo.getCurrentIndex() + 1);
//                    Read member number string information of interval
                    readStr(olapDataStr,memberEndSign,stringInfo,sb);
//                    Get member number string
                    String memberNumStr = stringInfo.getStrVal();
//                    For the same set of member number information, only the first value information is retained
                    readStr(olapDataStr,cellEndSign,stringInfo,sb);
                    // A new key gets the current size as its index, so an index equal to the size
                    // means the cell is seen for the first time.
                    int cellIndex = cellsIndex.computeIfAbsent(memberNumStr, key -> cellSign.getSize()).intValue();
                    if(cellIndex == cellSign.getSize()){
                        final Object cellVal;
                        String valueStr = stringInfo.getStrVal();
                        // An empty value, as in "{A,B!}", gives null.
                        if(valueStr != null && valueStr.length() > 0){
                            if(stringInfo.getTypeSign() == stringValSign){
//                                String type
                                cellVal = valueStr;
                            }else if(stringInfo.getTypeSign() == dateValSign){
//                                The date type is restored
                                cellVal = DataType.DateType.convertValue(valueStr);
                            }else{
//                                Number type
                                cellVal = new BigDecimal(valueStr);
                            }
                        }else{
                            cellVal = null;
                        }
                        // Splitting on ',' restores the member array in its written order.
                        cells.add(new OlapCellData(memberNumStr.split(memberSplitSign),cellVal));
                        cellSign.setSize(cellSign.getSize() + 1);
                    }
                }
            }
        }
        return cells;
    }

    /**
     * Read string information from a string
     *
     * @param dataStr The string that needs to be processed
     * @param endChar Termination character
     * @param stringInfo String information
     * @param sb String splicing information
     */
    private static void readStr(String dataStr,char endChar,StringInfo stringInfo,StringBuilder sb){
        // Reads from currentIndex up to an unescaped endChar and leaves currentIndex just past it.
        // Example: from "Sx\}y}", with endChar '}', the type is S and the value is "x}y".
        sb.setLength(0);
        int length = dataStr.length();
        int beginIndex = stringInfo.getCurrentIndex();
        // Only the value part starts with a type flag. A '}' at once means an empty value, so the
        // type is set to N.
        if(endChar == cellEndSign && beginIndex < length){
//            Data needs to be read
            final char c = dataStr.charAt(beginIndex);
            if(c == cellEndSign){
//                No value, mark it as number type
                stringInfo.setTypeSign(numberValSign);
            }else{
                stringInfo.setTypeSign(dataStr.charAt(beginIndex));
                beginIndex ++;
            }
        }else{
//            String type
            stringInfo.setTypeSign(stringValSign);
        }
        boolean matchSign = false;
        while (beginIndex < length) {
            char c = dataStr.charAt(beginIndex);
            beginIndex++;
            // A '\' escapes the next character. Two '\' in a row give one literal '\'.
            if(c == specialSign){
//                如果是特殊字符，那么开启特殊字符状态
                if(!matchSign){
                    matchSign = true;
                    continue;
                }else{
//                    Process special characters
                    matchSign = false;
                }
            }else if(c == endChar && !matchSign){
                break;
            }
            sb.append(c);
            matchSign = false;
        }
        // If no end character is found, reading stops at the end of the string.
        stringInfo.setCurrentIndex(beginIndex);
        stringInfo.setStrVal(sb.toString());
    }
}
