/*
 * Keeps the base single-member F7 behavior but reports eb_singlemember_rate as its form id.
 */
package kd.epm.eb.budget.formplugin.exchangeRate;

import kd.epm.eb.budget.formplugin.database.BasedataEditSingleMemberF7;

public class BasedataEditSingleMemberF7Ext extends BasedataEditSingleMemberF7 {
    @Override
    public String getFormId() {
        return "eb_singlemember_rate";
    }

}
