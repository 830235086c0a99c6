/*
 * Keeps the state of a stepwise split over an ordered list of non-detail dimension columns: the
 * current and focused split dimension, the rows already split per dimension, sub-totals and a
 * finish flag. The column list drives navigation: getPreSplitDim and getNextSplitDim step one
 * place back or forward in it, and the current and focus dimensions default to its first entry
 * when unset. setNotDetailDimColumn must run before any navigation call, since those methods read
 * the list without a null check.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SplitRowData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Created lazily with pastByZero set to false, unlike the true default a directly created
     * SplitedDataInfo starts with.
     */
    private SplitedDataInfo splitedData;

    private Map<String, BigDecimal> subData;

    private List<String> notDetailDimColumn;

    private String currentSplitDim;

    private String currentFocusSplitDim;

    private boolean finishSplit;


    /**
     * Keyed first by dimension column, then by row id, giving the split data of each row on that
     * dimension.
     */
    private Map<String, Map<Long, SplitedDataInfo>> splitedRows;

    public SplitedDataInfo getSplitedData() {
        if (this.splitedData == null) {
            this.splitedData = new SplitedDataInfo();
            this.splitedData.setPastByZero(false);
        }
        return splitedData;
    }

    public void setSplitedData(SplitedDataInfo splitedData) {
        this.splitedData = splitedData;
    }

    /**
     * With columns [A, B, C], focus B gives A, while focus A or a name not in the list gives null;
     * a null argument falls back to the current focus dimension.
     */
    public String getPreSplitDim(String currentFocusSplitDim) {

        String preSplitDim = null;
        if (currentFocusSplitDim == null) {
            currentFocusSplitDim = getCurrentFocusSplitDim();
        }
        if (currentFocusSplitDim != null) {

            int index = this.notDetailDimColumn.indexOf(currentFocusSplitDim);
            if (index > 0) {
                preSplitDim = this.notDetailDimColumn.get(index - 1);
            }

        }

        return preSplitDim;
    }

    public Map<String, Map<Long, SplitedDataInfo>> getSplitedRows() {
        if (splitedRows == null) {
            splitedRows = new HashMap<>(16);
        }
        return splitedRows;
    }

    /**
     * With columns [A, B, C], B gives C and C gives null; a null argument uses the current split
     * dimension, so on first use it returns B.
     */
    public String getNextSplitDim(String currentSplitDim) {
        if (currentSplitDim == null) {
            currentSplitDim = getCurrentSplitDim();
        }
        int index = this.notDetailDimColumn.indexOf(currentSplitDim);
        String nextSplitDim = null;

        if (index != -1) {
            if (index < notDetailDimColumn.size() - 1) {
                nextSplitDim = notDetailDimColumn.get(index + 1);
            }

        }

        return nextSplitDim;

    }


    /**
     * Defaults once to the first column and keeps that value; with an empty list it stays null and
     * is checked again on the next call.
     */
    public String getCurrentSplitDim() {
        if (currentSplitDim == null) {
            if (this.notDetailDimColumn.size() > 0) {
                currentSplitDim = this.notDetailDimColumn.get(0);
            }
        }
        return currentSplitDim;
    }


    public void setCurrentSplitDim(String currentSplitDim) {
        this.currentSplitDim = currentSplitDim;
    }


    public void setSplitedRows(Map<String, Map<Long, SplitedDataInfo>> splitedRows) {

        this.splitedRows = splitedRows;
    }

    public Map<String, BigDecimal> getSubData() {
        return subData;
    }

    public void setSubData(Map<String, BigDecimal> subData) {
        this.subData = subData;
    }

    public List<String> getNotDetailDimColumn() {
        return notDetailDimColumn;
    }

    public void setNotDetailDimColumn(List<String> notDetailDimColumn) {
        this.notDetailDimColumn = notDetailDimColumn;
    }

    public boolean isFinishSplit() {
        return finishSplit;
    }

    public void setFinishSplit(boolean finishSplit) {
        this.finishSplit = finishSplit;
    }


    /**
     * With no previous dimension the result is a new set holding only the given id; otherwise it
     * is the live key set of the previous dimension's map, so removing from it removes rows from
     * splitedRows, and splitedRows must hold an entry for that dimension.
     */
    public Set<Long> selectPreSplitRowIdOnCurrentDim(Long currentSplitRowId) {
        Set<Long> preSplitRowIDs;

        String preSplitDim = getPreSplitDim(getCurrentFocusSplitDim());
        if (preSplitDim == null) {
            preSplitRowIDs = new HashSet<>(16);
            preSplitRowIDs.add(currentSplitRowId);
        } else {
            Map<Long, SplitedDataInfo> splitedDataInfoMap = getSplitedRows().get(preSplitDim);
            preSplitRowIDs = splitedDataInfoMap.keySet();

        }
        return preSplitRowIDs;
    }
    /**
     * Falls back to the current split dimension, and so to the first column, the first time it is
     * read while unset.
     */
    public String getCurrentFocusSplitDim() {
        if (currentFocusSplitDim == null) {
            this.currentFocusSplitDim = this.getCurrentSplitDim();

        }
        return currentFocusSplitDim;
    }


    public void setCurrentFocusSplitDim(String currentFocusSplitDim) {
        this.currentFocusSplitDim = currentFocusSplitDim;
    }



}
