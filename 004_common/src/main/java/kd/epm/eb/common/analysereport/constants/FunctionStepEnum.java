/*
 * Defines the configuration steps of a report function, each with a localized name and a form key
 * string. Declaration order sets step order, which after and getStepIndex compute by scanning
 * values().
 */
package kd.epm.eb.common.analysereport.constants;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum FunctionStepEnum {

    MEMBERFILTER(new MultiLangEnumBridge("成员过滤", "FunctionEnum_1", "epm-eb-common"),
            "eb_rptfunction_membfilter"),
    SORTWAY(new MultiLangEnumBridge("排序方式", "FunctionStepEnum_2", "epm-eb-common"),
            "eb_rptfunction_sortway"),
    SHOWSETTING(new MultiLangEnumBridge("显示编辑", "FunctionStepEnum_3", "epm-eb-common"),
            "eb_rptfunction_showset");

    private MultiLangEnumBridge nameBridge;

    private String formKey;

    FunctionStepEnum(MultiLangEnumBridge name, String formKey) {
        this.formKey = formKey;
        this.nameBridge = name;
    }

    public String getFormKey() {
        return formKey;
    }

    public String getName() {
        return nameBridge.loadKDString();
    }

    /**
     * Returns true when this constant is declared later than the argument. For
     * SHOWSETTING.after(MEMBERFILTER), afterIndex becomes 2 and thisIndex 0, giving true; equal
     * steps or a null argument give false.
     */
    public boolean after(FunctionStepEnum functionStepEnum) {
        if (functionStepEnum == null) {
            return false;
        }
        int index = 0;
        int thisIndex = 0;
        int afterIndex = 0;
        for (FunctionStepEnum stepEnum : FunctionStepEnum.values()) {
            if (this == stepEnum) {
                afterIndex = index;
            }
            if (functionStepEnum == stepEnum) {
                thisIndex = index;
            }
            index++;
        }
        return afterIndex > thisIndex;
    }

    /**
     * Counts positions in values() until it reaches this constant, giving 0, 1 or 2. Every
     * constant appears in values(), so the return after the loop is never reached.
     */
    public int getStepIndex(){
        int index = 0;
        for (FunctionStepEnum stepEnum : FunctionStepEnum.values()) {
            if (stepEnum == this) {
                return index;
            }
            index++;
        }
        return index;
    }
}
