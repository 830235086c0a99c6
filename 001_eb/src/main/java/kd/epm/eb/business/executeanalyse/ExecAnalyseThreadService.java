/*
 * Splits a run of report rows into chunks of 5000 and submits one task per chunk to the shared
 * pool from CentralAppThreadManager. Each task gets the same CountDownLatch, its start and end
 * indexes and its chunk number. The three methods share one loop shape and differ only in the task
 * type and in where the row count comes from. A single eager instance is exposed through
 * getInstance, and the class keeps no mutable state.
 */
package kd.epm.eb.business.executeanalyse;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import kd.bos.form.IFormView;
import kd.bos.report.IReportView;
import kd.epm.eb.business.centralapproval.CentralAppThreadManager;
import kd.epm.eb.business.executeanalyse.runtask.FillRowValueTask;
import kd.epm.eb.business.executeanalyse.runtask.UpdateRowShowTypeTask;
import kd.epm.eb.business.executeanalyse.runtask.UpdateRowUnitTask;
import kd.epm.eb.common.applybill.MemberShowType;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dimension.property.PropertyObj;
import kd.epm.eb.common.execanalyse.FillRowValueParameter;
import kd.epm.eb.common.execanalyse.UpdateRowUnitParameter;

/**
 * @Description: 执行分析填充成员，处理线程
 */
public class ExecAnalyseThreadService {

    private static final ExecAnalyseThreadService instance = new ExecAnalyseThreadService();

    public static ExecAnalyseThreadService getInstance() {
        return instance;
    }

    /**
     * Rows per chunk: chunk i covers indexes i*5000 up to (i+1)*5000, and the last chunk is cut at
     * the row count.
     */
    private final static int GROUP_NUM = 5000;

    /**
     * The row count is the size of the parameter's insert entry keys. With 12000 keys and
     * groupSize 2 this submits chunks 0–5000, 5000–10000 and 10000–12000. With zero keys it
     * submits nothing.
     */
    public void createFillRowValueProcessThread(IReportView formView, FillRowValueParameter fillRowValueParameter, CountDownLatch countDownLatch, int groupSize, int baseLevel) {
        ExecutorService fillRowValueProPool = CentralAppThreadManager.getCentralAppProPool();
        for (int i = 0; i <= groupSize; i++) {
            int startIndex = i * GROUP_NUM;
            int endIndex = (i + 1) * GROUP_NUM;
            int size = fillRowValueParameter.getInsertEntryKeys().size();
            // Returning ends the whole method, because every later i would start even further past
            // the end.
            if (startIndex >= size) {
                return;
            }

            if (endIndex >= size) {
                endIndex = size;
            }
            fillRowValueProPool.submit(new FillRowValueTask(formView, fillRowValueParameter, countDownLatch, startIndex, endIndex, i, baseLevel));
        }
    }

    public void createUpdateRowShowTypeProcessThread(IReportView formView, IModelCacheHelper modelCacheHelper,
                                                     CountDownLatch countDownLatch, Map<String, String> rowDimKeyMap,
                                                     Map<String, List<PropertyObj>> dimProperties, MemberShowType curShowType,
                                                     MemberShowType showType, int rowCount, int groupSize, int threadExecute) {
        ExecutorService updateRowShowTypeProPool = CentralAppThreadManager.getCentralAppProPool();
        // Every row gets a task only if groupSize is at least ceil(rowCount/5000)-1, since i never
        // goes past groupSize.
        for (int i = 0; i <= groupSize; i++) {
            int startIndex = i * GROUP_NUM;
            int endIndex = (i + 1) * GROUP_NUM;
            if (startIndex >= rowCount) {
                return;
            }

            if (endIndex >= rowCount) {
                endIndex = rowCount;
            }
            updateRowShowTypeProPool.submit(new UpdateRowShowTypeTask(formView, modelCacheHelper, countDownLatch, rowDimKeyMap,
                    dimProperties, curShowType, showType, startIndex, endIndex, i));
        }
    }

    public void createUpdateRowUnitProcessThread(IFormView formView, CountDownLatch countDownLatch,
                                                 UpdateRowUnitParameter updateRowUnitParameter, int rowCount, int groupSize) {
        ExecutorService updateRowUnitProPool = CentralAppThreadManager.getCentralAppProPool();
        for (int i = 0; i <= groupSize; i++) {
            int startIndex = i * GROUP_NUM;
            int endIndex = (i + 1) * GROUP_NUM;
            if (startIndex >= rowCount) {
                return;
            }
            if (endIndex >= rowCount) {
                endIndex = rowCount;
            }
            updateRowUnitProPool.submit(new UpdateRowUnitTask(formView, countDownLatch, updateRowUnitParameter, startIndex, endIndex, i));
        }
    }
}
