package kd.epm.eb.model.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSetServiceHelper {

    public static DynamicObject loadDefault(Long modelId) {
        // GAP: body to write
        return null;
    }
}
