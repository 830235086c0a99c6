/*
 * Marks a member as a currency node; it only passes its name, dimension and id to the base member.
 */
package kd.epm.eb.common.ebComputing.member;

import kd.epm.eb.common.ebComputing.ScriptDimension;
import kd.epm.eb.common.ebComputing.ScriptMember;

public class ScriptMemberCurrencyNode extends ScriptMember {
    public ScriptMemberCurrencyNode(String name, ScriptDimension dimension, long id) {
        super(name, dimension, id);
    }
}
