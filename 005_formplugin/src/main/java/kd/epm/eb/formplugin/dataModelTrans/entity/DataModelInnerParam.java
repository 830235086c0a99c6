package kd.epm.eb.formplugin.dataModelTrans.entity;

import java.util.HashSet;
import java.util.Set;

public class DataModelInnerParam {

    public Set<Long> getCurMainTableErrIds() {
        // GAP: body to write
        return null;
    }

    public void setCurrentLine(Object currentLine) {
        // GAP: body to write
    }

    public DataModelImportResult getResult() {
        // GAP: body to write
        return null;
    }

    public void setImportParam(DataModelImportParam importParam) {
        // GAP: body to write
    }

    public void setResult(Object result) {
        // GAP: body to write
    }

    public void setCurMainTableErrIds(HashSet curMainTableErrIds) {
        // GAP: body to write
    }

    public DataModelCurrentLine getCurrentLine() {
        // GAP: body to write
        return null;
    }

    public DataModelImportParam getImportParam() {
        // GAP: body to write
        return null;
    }
}
