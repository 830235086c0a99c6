/*
 * Bundles the objects that one import step passes along: the import parameter, the result being
 * filled and the row in progress. Each of these is null until set. The set of error ids starts
 * empty.
 */
package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.HashSet;
import java.util.Set;

/**
 * 模型导入过程中的参数：导入参数、结果、当前行，以及当前表单主表中出错的记录 id
 */
public class DataModelInnerParam {

    private DataModelImportParam importParam;

    private DataModelImportResult result;

    private DataModelCurrentLine currentLine;

    /**
     * As a HashSet, it stores a repeated id once and keeps no order; the setter swaps in the
     * caller's set.
     */
    private Set<Long> curMainTableErrIds = new HashSet<>(16);

    public DataModelImportParam getImportParam() {
        return importParam;
    }

    public void setImportParam(DataModelImportParam importParam) {
        this.importParam = importParam;
    }

    public DataModelImportResult getResult() {
        return result;
    }

    public void setResult(DataModelImportResult result) {
        this.result = result;
    }

    public DataModelCurrentLine getCurrentLine() {
        return currentLine;
    }

    public void setCurrentLine(DataModelCurrentLine currentLine) {
        this.currentLine = currentLine;
    }

    public Set<Long> getCurMainTableErrIds() {
        return curMainTableErrIds;
    }

    public void setCurMainTableErrIds(Set<Long> curMainTableErrIds) {
        this.curMainTableErrIds = curMainTableErrIds;
    }
}
