/*
 * Serializable pair of start and end position strings that bound a header area; the strings are
 * stored as given and their format is not checked.
 */
package kd.epm.eb.spread.template.headerarea;

import java.io.Serializable;

/**
 * 表头信息类。
 *
 */
public class HeaderAreaInfo implements Serializable {
    private String startPostion;
    private String endPostion;

    /**
     * Leaves both positions null until the setters are called.
     */
    public HeaderAreaInfo(){}

    public HeaderAreaInfo(String startPostion, String endPostion){
        this.startPostion = startPostion;
        this.endPostion = endPostion;
    }

    public String getStartPostion() {
        return startPostion;
    }

    public String getEndPostion() {
        return endPostion;
    }

    public void setStartPostion(String startPostion) {
        this.startPostion = startPostion;
    }

    public void setEndPostion(String endPostion) {
        this.endPostion = endPostion;
    }
}
