package kd.epm.eb.common.utils;

/**
 * 表格中的一个位置：x 为列，y 为行（均从 0 开始），与 {@link kd.epm.eb.common.ebcommon.common.util.Point} 相同。
 */
public class Point extends kd.epm.eb.common.ebcommon.common.util.Point {

    private static final long serialVersionUID = 1L;

    public Point() {
    }

    public Point(int x, int y) {
        super(x, y);
    }
}
