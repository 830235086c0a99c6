/*
 * Turns a parent configuration and its child enum entries into one "eb_adjustbiztypeconfig"
 * record, with one entry row per child. ConfigModel creates this object when ChildConfigEnum lists
 * children for its number. Only the parent's number, name and description are copied. toDy then
 * writes those header fields and the child rows.
 */
package kd.epm.eb.ebBusiness.Config;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.config.ChildConfigEnum;

//子节点按钮启用/禁用表
public class BatchConfigModel extends ConfigModel {

    //明显结构设计的是1对N
    private List<ChildConfigMember> childConfigMembers = new ArrayList<>();

    /**
     * With a null or empty enum list the object still carries the parent's number, name and
     * description, and toDy yields a header with no entry rows.
     */
    public BatchConfigModel(ConfigModel configModel, List<ChildConfigEnum> childConfigEnums) {
        super(configModel.getNumber(), configModel.getName(), configModel.getDescription());
        if (null == childConfigEnums || childConfigEnums.isEmpty()) {
            return;
        }

        childConfigEnums.forEach(childConfigEnum -> childConfigMembers.add(new ChildConfigMember(childConfigEnum)));
    }

    //参数是任意类型的 model, 生成包含所有子节点分录的 DynamicObject
    @Override
    public DynamicObject[] toDy(Object model) {
        // The array always has exactly one element, which is why ConfigModel.toDy reads index 0.
        DynamicObject[] dynamicObjects = new DynamicObject[1];
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_adjustbiztypeconfig");
        dy.set("number", getNumber());
        dy.set("name", getName());
        dy.set("description", getDescription());
        dy.set("model", model);

        DynamicObjectCollection childConfigs = dy.getDynamicObjectCollection("entryentity");

        childConfigMembers.forEach(childConfigMember -> {
            DynamicObject dy1 = childConfigs.addNew();
            // The boolean flag is written as the string "1" or "0", the same encoding ConfigModel
            // uses for its own flags.
            dy1.set("isshow", childConfigMember.isConfig() ? "1" : "0");
            dy1.set("presetname", childConfigMember.getPresetname());
            dy1.set("showname", childConfigMember.getShowname());
            dy1.set("entrydescription", childConfigMember.getEntrydescription());
            dy1.set("businesstypevalue", childConfigMember.getBusinesstypevalue());
        });

        dynamicObjects[0] = dy;
        return dynamicObjects;
    }
}
