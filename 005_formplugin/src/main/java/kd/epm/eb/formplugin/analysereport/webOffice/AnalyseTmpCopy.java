package kd.epm.eb.formplugin.analysereport.webOffice;

import java.util.Map;
import kd.bos.list.BillList;

public class AnalyseTmpCopy {

    public void copyData(BillList list, Map paras) {
        // GAP: body to write
    }
}
