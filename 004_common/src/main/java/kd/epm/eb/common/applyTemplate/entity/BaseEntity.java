package kd.epm.eb.common.applyTemplate.entity;

import java.io.Serializable;

import kd.epm.eb.common.utils.UserUtils;

/**
 * Common base of the apply template config entities: the user they are saved for, the current user
 * unless set.
 */
public class BaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long userId;

    public Long getUserId() {
        if (userId == null) {
            userId = UserUtils.getUserId();
        }
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
