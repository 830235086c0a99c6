/*
 * Adds entity attributes to a script member: currency aliases query the entity member tree for its
 * own or its parent's currency number, flag aliases read boolean fields from the tree node,
 * controlOrg resolves a linked member, and getVirtualEntity joins the parent and own numbers.
 */
package kd.epm.eb.common.ebComputing.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.ebComputing.ScriptDimension;
import kd.epm.eb.common.ebComputing.ScriptMember;
import kd.epm.eb.common.ebcommon.common.cache.IDNumberTreeNode;
import kd.epm.eb.common.ebcommon.common.enums.DimEntityNumEnum;

@KSObject
public class ScriptMemberEntityNode extends ScriptMember {
    public ScriptMemberEntityNode(String name, ScriptDimension dimension, long id) {
        super(name, dimension, id);
    }

    @Override
    public Object __getUndefinedProperty(String s) {
        if(s==null || s.isEmpty()) {
            return super.__getUndefinedProperty(s);
        }
        // PC uses the parent node's id and EC the node's own id; both return a currency number
        // string.
        if("PC".equalsIgnoreCase(s)){
            return getCurrency(getIDNumberTreeNode().getParent().getId());
        }
        if("EC".equalsIgnoreCase(s)){
            return getCurrency(getIDNumberTreeNode().getId());
        }
        if("IsIC".equalsIgnoreCase(s)){
            return getIDNumberTreeNode().loadAndConsumerProp("isinnerorg",dyna->dyna.getBoolean("isinnerorg"));
        }
        if("isDependent".equalsIgnoreCase(s)){
            return getIDNumberTreeNode().loadAndConsumerProp("isindependentorg",dyna->dyna.getBoolean("isindependentorg"));
        }
        // An id of 0 means no control org and yields null; otherwise the node is looked up in the
        // same model under this dimension's entity number and wrapped as a member of this
        // dimension.
        if("controlOrg".equalsIgnoreCase(s)){
            Long id = getIDNumberTreeNode().loadAndConsumerProp("ctrlorg.id", dyna -> dyna.getLong("ctrlorg.id"));
            if(id!=0){
                IDNumberTreeNode node = getIDNumberTreeNode(getOutline().getModelNum(), DimEntityNumEnum.getEntieyNumByNumber(this.getDimension().getNumber()), id);
                return ScriptMember.create(node.getNumber(),this.getDimension(),id);
            }else{
                return null;
            }
        }
        return super.__getUndefinedProperty(s);
    }

    /**
     * Joins parent and own numbers with an underscore, e.g. parent P01 and member E05 give
     * P01_E05; a node without a parent gives null.
     */
    @KSMethod
    public String getVirtualEntity(){
        IDNumberTreeNode parent = getIDNumberTreeNode().getParent();
        if(parent!=null){
            return parent.getNumber()+"_"+this.number;
        }
        return null;
    }


    /**
     * Loads the single epm_entitymembertree row with the given id and returns its currency.number
     * field.
     */
    private String getCurrency(Long id) {
        QFilter qf=new QFilter("id", "=", id);
        DynamicObject dcs = BusinessDataServiceHelper.loadSingle("epm_entitymembertree", "currency.number", qf.toArray());
        return dcs.getString("currency.number");
    }
}
