package kd.epm.eb.common.ebcommon.common.util;

import java.io.Serializable;

/**
 * 表格中的一个位置：x 为列，y 为行（均从 0 开始）
 */
public class Point implements Serializable {

    private static final long serialVersionUID = 1L;

    public int x;
    public int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * @return {x, y}
     */
    public int[] toArray() {
        return new int[]{x, y};
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Point)) {
            return false;
        }
        Point point = (Point) o;
        return x == point.x && y == point.y;
    }

    @Override
    public int hashCode() {
        return 31 * x + y;
    }

    /**
     * The position in A1 style, such as "B3" for x 1 and y 2; a negative coordinate gives "(x,y)".
     */
    @Override
    public String toString() {
        if (x < 0 || y < 0) {
            return "(" + x + "," + y + ")";
        }
        return ExcelUtils.xy2Pos(x, y);
    }
}
