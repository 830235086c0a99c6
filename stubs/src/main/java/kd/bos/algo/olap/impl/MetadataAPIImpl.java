/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap.impl;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class MetadataAPIImpl extends kd.bos.algo.olap.MetadataAPI {

    private List<String> disableCalcDimMembers = new ArrayList<>();

    private List<String[]> disableCalcMembers = new LinkedList<>();

    /** The dimensions (short numbers) of the member combinations below. */
    public void setDisableCalcDimMembers(List realDisableCalcDimMembers) {
        this.disableCalcDimMembers = realDisableCalcDimMembers;
    }

    /** Member combinations (of the dimensions above) whose cells are not calculated: they keep their stored values. */
    public void setDisableCalcMembers(LinkedList disableCalcMembers) {
        this.disableCalcMembers = disableCalcMembers;
    }

    public boolean isCalcDisabled(java.util.Map<String, String> cell) {
        for (String[] members : disableCalcMembers) {
            boolean all = true;
            for (int i = 0; i < members.length && all; i++) {
                all = members[i].equals(cell.get(disableCalcDimMembers.get(i)));
            }
            if (all) {
                return true;
            }
        }
        return false;
    }
}
