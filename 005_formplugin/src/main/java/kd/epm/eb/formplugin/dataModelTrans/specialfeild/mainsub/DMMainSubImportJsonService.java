package kd.epm.eb.formplugin.dataModelTrans.specialfeild.mainsub;

import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

public class DMMainSubImportJsonService {

    public DMMainSubImportJsonService() {
        // GAP: body to write
    }

    public DMMainSubImportJsonService(DataModelInnerParam innerParam) {
        // GAP: body to write
    }
}
