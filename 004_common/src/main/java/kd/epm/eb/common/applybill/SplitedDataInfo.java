/*
 * Serializable holder for one split's cell values, kept by key in two maps that separate data
 * already saved from data not yet saved, plus a pastByZero flag.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SplitedDataInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Starts true for directly created instances; SplitRowData.getSplitedData sets it to false on
     * the instance it creates.
     */
    private boolean pastByZero = true;

    public static long getSerialVersionUID() {
        return serialVersionUID;
    }

    public boolean isPastByZero() {
        return pastByZero;
    }

    public void setPastByZero(boolean pastByZero) {
        this.pastByZero = pastByZero;
    }

    /**
     * 已保存的分解数据
     */
    private Map<String, CellValueObj> hadSaveData = new HashMap<>(16);
    /**
     * 未保存的分解数据
     */
    private Map<String, CellValueObj> notSaveData = new HashMap<>(16);

    public Map<String, CellValueObj> getHadSaveData() {
        return hadSaveData;
    }

    public void setHadSaveData(Map<String, CellValueObj> hadSaveData) {
        this.hadSaveData = hadSaveData;
    }

    public Map<String, CellValueObj> getNotSaveData() {
        return notSaveData;
    }

    /**
     * Replaces the whole map, so the default empty map lasts only until a setter swaps it, and a
     * null passed here is returned as is.
     */
    public void setNotSaveData(Map<String, CellValueObj> notSaveData) {
        this.notSaveData = notSaveData;
    }



}
