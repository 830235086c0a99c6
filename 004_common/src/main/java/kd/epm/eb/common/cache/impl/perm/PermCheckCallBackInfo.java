/*
 * Carries, as a string, the dimension that a callback check after an operation should remove.
 */
package kd.epm.eb.common.cache.impl.perm;

public class PermCheckCallBackInfo {

    /**
     * 回调时需要移除的维度
     */
    private String removeDim;

    public String getRemoveDim() {
        return removeDim;
    }

    public void setRemoveDim(String removeDim) {
        this.removeDim = removeDim;
    }


}
