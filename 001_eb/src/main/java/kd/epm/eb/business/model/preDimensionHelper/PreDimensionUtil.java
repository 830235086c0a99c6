package kd.epm.eb.business.model.preDimensionHelper;

import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.model.interfaces.IDimensionComponent;

public class PreDimensionUtil {

    public PreDimensionUtil() {
        // GAP: body to write
    }

    public PreDimensionUtil(DynamicObject model, ApplicationTypeEnum applicationTypeEnum) {
        // GAP: body to write
    }

    public List<IDimensionComponent> resolveDimemTrees() {
        // GAP: body to write
        return null;
    }

    public void afterModelSaveBGMD(List dimTrees) {
        // GAP: body to write
    }
}
