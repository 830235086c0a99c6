package kd.epm.eb.model.serviceHelper;

import kd.bos.dataentity.entity.DynamicObject;

public class InitModelServiceHelper {

    public static void preSetModelPerm(DynamicObject model) {
        // GAP: body to write
    }
}
