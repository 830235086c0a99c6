/*
 * Single-member F7 editor that keeps all behaviour of BasedataEditSingleMemberF7 but opens the
 * eb_singlemember_noleaf form.
 */
package kd.epm.eb.budget.formplugin.adjust.report;

import kd.epm.eb.budget.formplugin.database.BasedataEditSingleMemberF7;

public class BasedataEditSingleMemberF74NoLeaf   extends BasedataEditSingleMemberF7 {
    @Override
    public String getFormId() {
        return "eb_singlemember_noleaf";
    }
}
