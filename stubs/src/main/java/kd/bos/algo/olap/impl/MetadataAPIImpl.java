/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.algo.olap.impl;

import java.util.LinkedList;
import java.util.List;

public class MetadataAPIImpl extends kd.bos.algo.olap.MetadataAPI {

    public void setDisableCalcDimMembers(List realDisableCalcDimMembers) {
    }

    public void setDisableCalcMembers(LinkedList disableCalcMembers) {
    }
}
