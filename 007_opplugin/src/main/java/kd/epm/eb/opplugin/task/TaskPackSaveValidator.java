/*
 * Validator for task pack saves against eb_tasklist that runs only the number check: a missing
 * number is filled with a time-based value, the rule always passes, and only existence is tested.
 */
package kd.epm.eb.opplugin.task;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.common.utils.StringUtils;

public class TaskPackSaveValidator extends AbstractBgValidator {

    @Override
    public void validate(){
        setEntityInfo();
        if(isCheckNumber())
        {checkNumber();}
    }


    @Override
    protected void setEntityInfo() {
        setEntityNumber("eb_tasklist");
    }

    @Override
    protected String checkNumberRule(DynamicObject obj) {
        //如果编码为空，设置编码
        if(obj != null){
            if(StringUtils.isEmpty(obj.getString("number"))){
                obj.set("number", "BgTaskPack"+"-"+ System.currentTimeMillis());
            }
        }

        return "";
    }


}
