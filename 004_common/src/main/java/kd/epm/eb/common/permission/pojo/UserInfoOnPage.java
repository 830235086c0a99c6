/*
 * Adds to a user record the row it occupies in the full, unpaged data set. The four-argument
 * constructor leaves that row index at 0.
 */
package kd.epm.eb.common.permission.pojo;

public class UserInfoOnPage extends UserInfo{
    public UserInfoOnPage(Long id, String number, String name, boolean isUserGroup) {
        super(id, number, name, isUserGroup);
    }
    public UserInfoOnPage(Long id, String number, String name, boolean isUserGroup,int rowIndex) {
      super(id, number, name, isUserGroup);
        this.rowIndex = rowIndex;
    }
    /**
     * 所在页面行号，是全部数据情况下的第几行
     */
    private int rowIndex;

    public int getRowIndex() {
        return rowIndex;
    }
}
