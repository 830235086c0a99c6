/*
 * Immutable holder pairing a dimension's id, number and name with the member entry key used for
 * its view.
 */
package kd.epm.eb.common.permission.pojo;

public class DimensionAndView {
    private Long dimId;
    private String dimNum;
    private String dimName;
    //切换视图后成员分录key
    private String membEntryKey;

    public DimensionAndView(Long dimId, String dimNum, String dimName, String membEntryKey) {
        this.dimId = dimId;
        this.dimNum = dimNum;
        this.dimName = dimName;
        this.membEntryKey = membEntryKey;
    }

    public Long getDimId() {
        return dimId;
    }

    public String getDimNum() {
        return dimNum;
    }

    public String getDimName() {
        return dimName;
    }

    public String getMembEntryKey() {
        return membEntryKey;
    }
}
