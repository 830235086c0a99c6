/*
 * Serializable record of one dimension member selected in a view, holding its ids, its dimension
 * and view ids, range, level count, current level and source. The constructor fills every field
 * except number and name, which stay null until setNumber and setName are called. memberId has no
 * setter, so it is fixed once the object is built.
 */
package kd.epm.eb.common.dimension.view;

import java.io.Serializable;

public class ViewMemberSelectedPojo implements Serializable {

    /**
     * Fixed serialization id; changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -3346101037331318601L;

    private String id;
    private String memberId;
    private String number;
    private String name;
    private long dimensionId;
    private String range;
    /**
     * Kept as a String, unlike curLevel, which is an int.
     */
    private String levelCount;
    private int curLevel;
    private String source;
    private long viewId;

    /**
     * Each argument maps onto the field of the same name; number and name are not among them.
     */
    public ViewMemberSelectedPojo(String id,
                                  String memberId,
                                  long dimensionId,
                                  String range,
                                  String levelCount,
                                  int curLevel,
                                  String source,
                                  long viewId) {
        this.id = id;
        this.memberId = memberId;
        this.dimensionId = dimensionId;
        this.range = range;
        this.levelCount = levelCount;
        this.curLevel = curLevel;
        this.source = source;
        this.viewId = viewId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Read-only: unlike the other fields, memberId can only be set through the constructor.
     */
    public String getMemberId() {
        return memberId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(long dimensionId) {
        this.dimensionId = dimensionId;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getLevelCount() {
        return levelCount;
    }

    public void setLevelCount(String levelCount) {
        this.levelCount = levelCount;
    }

    public int getCurLevel() {
        return curLevel;
    }

    public void setCurLevel(int curLevel) {
        this.curLevel = curLevel;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public long getViewId() {
        return viewId;
    }

    public void setViewId(long viewId) {
        this.viewId = viewId;
    }
}
