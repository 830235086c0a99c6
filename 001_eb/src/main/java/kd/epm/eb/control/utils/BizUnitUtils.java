package kd.epm.eb.control.utils;

import kd.epm.eb.control.impl.ControlParameter;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.model.BizModel;
import kd.epm.eb.control.impl.model.BgControlData;

public class BizUnitUtils {

    public BizUnitUtils() {
        // GAP: body to write
    }

    public BizUnitUtils(ControlParameter controlParameter) {
        // GAP: body to write
    }

    public Collection<BizModel> queryModel(Date bizTime, boolean value) {
        // GAP: body to write
        return null;
    }

    public Collection<BizModel> filterModel(Collection models, BgControlData controlData) {
        // GAP: body to write
        return null;
    }

    public String getBillNumberField(String entityNumber) {
        // GAP: body to write
        return null;
    }

    public Map<Object, DynamicObject> queryBizItem(Object value, Set itemIds) {
        // GAP: body to write
        return null;
    }

    public Object getBizItemType(String entityNumber) {
        // GAP: body to write
        return null;
    }
}
