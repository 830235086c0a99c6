/*
 * Wraps an OLAP data writer so budget cells are checked and normalised before being written, then
 * flushes and releases everything on close. addValue skips data-locked cells, converts values by
 * the metric's data type, bounds decimals, and counts writes and null removals. close flushes,
 * clears the save-data context, closes the writer and connection, and logs the counts plus any
 * recorded removals. Use it in try-with-resources so close runs after the last addValue.
 */
package kd.epm.eb.common.olapdao;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.epm.eb.common.bgmddatalock.IBgmdDataLockCache;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.constant.BgConstant;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @description: OLAP writer
 */
public final class BgmdOlapWriter implements AutoCloseable {

    private static final Log log = LogFactory.getLog(BgmdOlapWriter.class);

    private OlapConnection conn;
    private OlapDataWriter writer;
    private List<String> writeDims;
    private IBgmdDataLockCache dataLockCache;
    private IModelCacheHelper modelCache;

    private static final BigDecimal MAX_VALUE = BgConstant.MAX_VALUE;
    private static final BigDecimal MIN_VALUE = BgConstant.MIN_VALUE;
    private static final int OLAP_DATA_SCALA = 15;

    private static final int REMOVE_LOG_SIZE = 5;

    private long updateSize = 0;

    private long removeSize = 0;

    /**
     * REMOVE_LOG_SIZE is only the initial capacity; the list grows by one for every null cell
     * while the operation-log parameter is on.
     */
    private List<BGCell> removes = Lists.newArrayListWithExpectedSize(REMOVE_LOG_SIZE);

    public BgmdOlapWriter(OlapConnection conn, OlapDataWriter writer, List<String> writeDims,IModelCacheHelper modelCache,IBgmdDataLockCache dataLockCache) {
        this.conn = conn;
        this.writer = writer;
        this.writeDims = writeDims;
        this.dataLockCache = dataLockCache;
        this.modelCache = modelCache;
    }

    /**
     * 添加值
     *
     * @param cell
     * @return true 成功
     */
    public boolean addValue(BGCell cell) {
        Object measureValue = cell.getValue();
        //钩子
        if (dataLockCache != null && dataLockCache.isDataLock(cell.getMemberMap())){
            return false;
        }

        if(measureValue != null) {
            String metricNumber = cell.getMemberMap().get(SysDimensionEnum.Metric.getNumber());
            // The metric member is looked up by the cell's Metric dimension number, and its data
            // type decides between numeric and text handling.
            Member metric = modelCache.getMember(SysDimensionEnum.Metric.getNumber(), metricNumber);

            if (MetricUtils.isNumeric(metric.getDatatype())) {
                if (!(measureValue instanceof Number)) {
                    cell.setValue(ConvertUtils.toDecimal(measureValue));
                }
            } else {
                String strVal;
                if (measureValue instanceof String) {
                    strVal = (String) measureValue;
                } else {
                    strVal = measureValue.toString();
                }
                // Text longer than 600 characters aborts the call with a business exception
                // instead of being truncated.
                if (strVal.length() > 600) {
                    throw new KDBizException(ResManager.loadKDString("最大允许输入600个字符，请重新输入。","CubeData_11","epm-eb-olap"));
                } else {
                    cell.setValue(strVal);
                }
            }
        }
        // This tests the value read on entry, so a value just converted from a non-Number is not
        // rescaled or bounded here. For example, 1.1234567890123456789 is rounded half-up to 15
        // decimal places. A value above MAX_VALUE is replaced by MAX_VALUE, which also overrides
        // that rounding.
        if (measureValue instanceof BigDecimal) {
            BigDecimal _measureValue = (BigDecimal) measureValue;
            if (_measureValue.scale() > OLAP_DATA_SCALA) {
                cell.setValue(_measureValue.setScale(OLAP_DATA_SCALA, BigDecimal.ROUND_HALF_UP));
            }

            if (_measureValue.compareTo(MAX_VALUE) > 0) {
                cell.setValue(MAX_VALUE);
            } else if (_measureValue.compareTo(MIN_VALUE) < 0) {
                cell.setValue(MIN_VALUE);
            }
        }

        // A null value is still written below, which marks a removal, so it counts in both
        // removeSize and updateSize.
        if (measureValue == null) {
            removeSize += 1;
            if (BgParamUtils.isWriteDataOperationLog()) {
                removes.add(cell);
            }
        }

        writer.setValues(BGCells.toArray(cell, writeDims));
        updateSize += 1;

        return true;
    }


    @Override
    public void close() {
        // The finally block releases the writer and connection even if flush throws, but in that
        // case the statistics below are not logged.
        try {
            writer.flush();
        } finally {
            OlapContext.clearSaveDataContext();
            ShrekOlapUtils.close(writer, conn);
        }
        LogStats stats = new LogStats("budget-shrek-log : ");
        String logUserName = "saveData.user:" + UserUtils.getUserName() + "; userId:"+UserUtils.getUserId();
        stats.addInfo(logUserName);
        stats.addInfo("all-update-size=" + updateSize);
        stats.addInfo("remove-size=" + removeSize);
        if (CollectionUtils.isNotEmpty(removes)){
            // Removed cells reach the delete log only if addValue recorded them.
            DeleteOlapDataLog.getInstance().log(modelCache, removes);
        }
        log.info(stats.toString());
    }

}
