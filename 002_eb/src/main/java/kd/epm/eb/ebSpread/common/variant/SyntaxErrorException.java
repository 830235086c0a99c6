/*
 * Unchecked exception that carries an ExprErr code plus optional extra data, and also serves as an
 * error value that can be compared and sorted. Its message is ExprErr's text for the code,
 * followed by the extra data when there is any.
 */
package kd.epm.eb.ebSpread.common.variant;

import kd.epm.eb.ebSpread.common.util.StringUtil;

public class SyntaxErrorException extends RuntimeException implements
        Comparable<Object> {
    private static final long serialVersionUID = 1347299259451100706L;

    /**
     * Shared instances. BAD_QUERY reuses the BadFunction code with its own text, and CALC_LAST
     * uses a code that has no ExprErr text.
     */
    public static final SyntaxErrorException BAD_QUERY = new SyntaxErrorException(
        ExprErr.BadFunction, "#BAD QUERY");

    public static final SyntaxErrorException CALC_LAST = new SyntaxErrorException(
        ExprErr.CalcLast, "Calc Last");

    private long _errCode;

    private Object _extErrData;

    public SyntaxErrorException(long errCode) {
        _errCode = errCode;
    }

    public SyntaxErrorException(long errCode, Object extErrData) {
        super(extErrData == null ? "" : extErrData.toString());
        _errCode = errCode;
        _extErrData = extErrData;
    }

    /**
     * 获得错误代码
     *
     * @return
     */
    public long getErrorCode() {
        return _errCode;
    }

    /**
     * 获得附加信息
     *
     * @return
     */
    public Object getExtData() {
        return _extErrData;
    }

    /**
     * 设置附加信息
     *
     * @param errData
     */
    public void setExtData(Object errData) {
        _extErrData = errData;
    }

    /**
     * 得到错误信息
     *
     * @return
     */
    public String getMessage() {
        // For code Div0 with extra data "A1" this yields "#DIV/0! :A1". When the extra data is
        // null, the superclass message is used instead.
        StringBuilder sb = new StringBuilder(ExprErr.getString(_errCode));
        String info;
        if (_extErrData != null)
            info = _extErrData.toString();
        else
            info = super.getMessage();

        if (!StringUtil.isEmptyString(info)) {
            sb.append(" :");
            sb.append(info);
        }
        return sb.toString();
    }

    /**
     * 返回显示信息
     */
    public String toString() {
        return getMessage();
    }

    /**
     * 判断两个错误是否相同
     */
    public boolean equals(Object obj) {
        // Equal only when the codes match and the extra data are both null or equal by equals; the
        // message text plays no part.
        if (obj instanceof SyntaxErrorException) {
            SyntaxErrorException e = (SyntaxErrorException) obj;
            if (_errCode == e.getErrorCode()) {
                Object extData = e.getExtData();
                if (_extErrData == null)
                    return extData == null;
                else
                    return _extErrData.equals(e.getExtData());
            }
        }
        return false;
    }

    /**
     * 比较
     *
     * @param obj
     * @return
     */
    public int compareTo(Object obj) {
        if (this == obj)
            return 0;

        // This compares as less than any argument that is not a SyntaxErrorException, including
        // null. Otherwise the codes decide first; for example, Div0 (2) against OverFlow (4) gives
        // -1.
        int cmp = -1;
        if (obj instanceof SyntaxErrorException) {
            SyntaxErrorException in = (SyntaxErrorException) obj;
            cmp = _errCode == in._errCode ? 0 : (_errCode > in._errCode ? 1
                : -1);

            // With equal codes, null extra data sorts first. Otherwise this extra data must be
            // Comparable and accept the other's, or the cast or compareTo throws.
            if (cmp == 0) {
                cmp = (_extErrData == null) ? (in._extErrData == null ? 0 : -1)
                    : (in._extErrData == null ? 1 : ((Comparable) _extErrData).compareTo(in._extErrData));
            }
        }
        return cmp;
    }
}
