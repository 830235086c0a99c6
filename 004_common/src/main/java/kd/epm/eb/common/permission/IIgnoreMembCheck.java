/*
 * Lets callers decide whether a member skips member-permission checks.
 */
package kd.epm.eb.common.permission;

import kd.epm.eb.common.cache.impl.Member;

/**
 * 判断是否忽略成员校验
 */
public interface IIgnoreMembCheck {

    boolean ignore(Member dimMember);
}
