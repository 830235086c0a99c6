/*
 * Detects member references of the form MBR:[formult...]. It turns each into an MdxMemberExpr
 * whose name is the text after the first '[' up to, but not including, the last character.
 */
package kd.epm.eb.olap.impl.execute.impl.expr.proxy;

import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.olap.impl.execute.impl.expr.expr.MdxMemberExpr;

public class MemberProxy {
    public static final String MEMBER_EXPR_TAG = "^MBR:\\[formult.*?\\]$";

    public static boolean isMember(String mdxMemberStr) {
        if (StringUtils.isEmpty(mdxMemberStr)) {
            return false;
        }
        return mdxMemberStr.trim().matches(MEMBER_EXPR_TAG);
    }

    public static MdxMemberExpr parse(String mdxMemberStr) {
        return getMemberExpr(mdxMemberStr);
    }

    public static MdxMemberExpr getMemberExpr(String mdxMemberStr) {
        MdxMemberExpr expr = new MdxMemberExpr();

        String tmpMember = null;
        if (!StringUtils.isEmpty(mdxMemberStr)) {
        	//截取第一个'['之后到末尾字符之前的部分作为成员
            tmpMember = mdxMemberStr.substring(mdxMemberStr.indexOf('[') + 1, mdxMemberStr.length() - 1);
            expr.setName(tmpMember);
        }
        return expr;
    }
}
