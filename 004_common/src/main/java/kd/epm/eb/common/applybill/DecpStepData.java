/*
 * Names one allocation step by name and number and holds its rows in a package-visible list;
 * getRowDataList returns that live list, so callers add rows through it.
 */
package kd.epm.eb.common.applybill;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DecpStepData implements Serializable {
    private static final long serialVersionUID = 1L;
    private String name;

    public String getName() {
        return name;
    }

    public List<DecpRowData> getRowDataList() {
        return rowDataList;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }


    List<DecpRowData> rowDataList = new ArrayList<>( 16 );
    private String number;
    public DecpStepData() {}
    /**
     * Only this constructor sets number, which DecpStepManager uses as the step's key.
     */
    public DecpStepData(String name, String number) {
        this.name = name;
        this.number = number;
    }


}
