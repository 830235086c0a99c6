/*
 * Pairs a user id with the organisation and account member codes assigned to that user; the
 * no-argument form starts with empty sets and a null id.
 */
package kd.epm.eb.business.rejectbill.entity;

import java.util.HashSet;
import java.util.Set;

/**
 * 拒绝配置的用户及其组织、科目范围（成员编码）
 */
public class RejectUser {

    private Long userId;

    private Set<String> entitySet = new HashSet<>(16);

    private Set<String> accountSet = new HashSet<>(16);

    public RejectUser() {
    }

    /**
     * Stores the given sets as they are, so passing null leaves a null set, and later changes made
     * by the caller show through here.
     */
    public RejectUser(Long userId, Set<String> entitySet, Set<String> accountSet) {
        this.userId = userId;
        this.entitySet = entitySet;
        this.accountSet = accountSet;
    }

    public Long getUserId() {
        return userId;
    }

    public Set<String> getEntitySet() {
        return entitySet;
    }

    public Set<String> getAccountSet() {
        return accountSet;
    }
}
