/*
 * Adds account attributes to a script member, matching a set of property aliases
 * case-insensitively and reading each from one field of the member's tree node; any other name
 * falls back to the base member.
 */
package kd.epm.eb.common.ebComputing.member;

import kd.epm.eb.common.ebComputing.ScriptDimension;
import kd.epm.eb.common.ebComputing.ScriptMember;

public class ScriptMemberAccountNode extends ScriptMember {
    public ScriptMemberAccountNode(String name, ScriptDimension dimension, long id) {
        super(name, dimension, id);
    }

    @Override
    public Object __getUndefinedProperty(String s) {
        // Null or empty names skip alias matching and go straight to the base member's handling.
        if(s==null || s.isEmpty()) {
            return super.__getUndefinedProperty(s);
        }
        // Each alias names its stored field and a reader: the three numeric attributes are read as
        // int and the four flags as boolean, e.g. dcDirect reads drcrdirect as an int.
        if("accountType".equalsIgnoreCase(s)){
            return getIDNumberTreeNode().loadAndConsumerProp("accounttype",dyna->dyna.getInt("accounttype"));
        }
        if("dcDirect".equalsIgnoreCase(s)){
            return getIDNumberTreeNode().loadAndConsumerProp("drcrdirect",dyna->dyna.getInt("drcrdirect"));
        }
        if("exchangeRate".equalsIgnoreCase(s)){
            return getIDNumberTreeNode().loadAndConsumerProp("exchange",dyna->dyna.getInt("exchange"));
        }
        if("isCon".equalsIgnoreCase(s)){
            return getIDNumberTreeNode().loadAndConsumerProp("isparticipmerge",dyna->dyna.getBoolean("isparticipmerge"));
        }
        if("isElim".equalsIgnoreCase(s)){
            return getIDNumberTreeNode().loadAndConsumerProp("isaccountoffset",dyna->dyna.getBoolean("isaccountoffset"));
        }
        if("isPlCarry".equalsIgnoreCase(s)){
            return getIDNumberTreeNode().loadAndConsumerProp("islosscarry",dyna->dyna.getBoolean("islosscarry"));
        }
        if("isCalc".equalsIgnoreCase(s)){
            return getIDNumberTreeNode().loadAndConsumerProp("iscaltype",dyna->dyna.getBoolean("iscaltype"));
        }
        return super.__getUndefinedProperty(s);
    }
}
