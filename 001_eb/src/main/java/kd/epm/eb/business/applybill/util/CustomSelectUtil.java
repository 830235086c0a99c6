package kd.epm.eb.business.applybill.util;

import java.util.List;
import kd.bos.form.FormShowParameter;
import kd.epm.eb.common.centralapproval.CustomShowParam;

public class CustomSelectUtil {

    public static CustomSelectUtil getInstance() {
        // GAP: body to write
        return null;
    }

    public CustomShowParam createCustomShowParam(List groups, String value, Object value2, int value3) {
        // GAP: body to write
        return null;
    }

    public FormShowParameter getCustomPageParameter(CustomShowParam customShowParam) {
        // GAP: body to write
        return null;
    }
}
