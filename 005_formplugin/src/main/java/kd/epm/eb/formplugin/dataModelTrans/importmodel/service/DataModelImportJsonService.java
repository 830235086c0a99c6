package kd.epm.eb.formplugin.dataModelTrans.importmodel.service;

import com.alibaba.fastjson.JSONArray;
import java.util.List;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelGlobalParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public class DataModelImportJsonService {

    public DataModelImportJsonService() {
        // GAP: body to write
    }

    public DataModelImportJsonService(DataModelInnerParam innerParam) {
        // GAP: body to write
    }

    public void importDataSingleTable(DataModelGlobalParam globlaParams, JSONArray jsonCurTableAllDatas) {
        // GAP: body to write
    }

    public void doSaveBatch(String sqlDel, List valueDelLst) {
        // GAP: body to write
    }
}
