package kd.epm.eb.formplugin.dataModelTrans.exportmodel.service;

import kd.bos.db.SqlBuilder;

public class DataModelExportJsonService {
    public Object dmParam;

    protected boolean isNeedAllTransForm(String formid) {
        // GAP: body to write
        return false;
    }

    protected void getTableFilter(String tableName, SqlBuilder sqlWhere) {
        // GAP: body to write
    }

    protected String getSpecialFilter(String table) {
        // GAP: body to write
        return null;
    }

    protected boolean isNoNeedQuery(String table, String ormFieldName) {
        // GAP: body to write
        return false;
    }
}
