/*
 * Returns the ids of every user group the user belongs to, through UserDistributeSpreadLogic.
 */
package kd.epm.eb.ebBusiness.serviceHelper;

import java.util.Set;

public class UserDistributeServiceHelper {
    public static Set<Long> queryAllGroupByUserId(long userId) {
        UserDistributeSpreadLogic udsl = new UserDistributeSpreadLogic();
        Set<Long> queryAllGroupByUserId = udsl.queryAllGroupByUserId(userId);
        return queryAllGroupByUserId;
    }
}
