/*
 * Describes one configuration setting and converts it into records for saving. The six-argument
 * constructor also asks ChildConfigEnum for child entries under the same number and, if there are
 * any, builds a BatchConfigModel from this object. toDy returns a two-slot array: the
 * "eb_configsetting" record comes first and the child record second, or null in that slot when
 * there are no children. The three-argument constructor, which BatchConfigModel uses, never looks
 * up children and leaves form null, config false and isenable true.
 */
package kd.epm.eb.ebBusiness.Config;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.config.ChildConfigEnum;
import kd.epm.eb.common.utils.UserUtils;

//ConfigModel 要么有子节点batchConfigModel，要么没有
public class ConfigModel {
    private String number;
    private String name;
    private String description;
    //默认没开启没配置
    private boolean config = false;
    // form 值
    private String form;
    // 是否启用 1|0
    private boolean isenable = true;
    // 子按钮开关
    private BatchConfigModel batchConfigModel;

    public ConfigModel(String number, String name, String description) {
        this.number = number;
        this.name = name;
        this.description = description;
    }

    public ConfigModel(String number, String name, String description, boolean config,
                       String form, boolean isenable) {
        this.number = number;
        this.name = name;
        this.description = description;
        this.config = config;
        this.form = form;
        this.isenable = isenable;

        List<ChildConfigEnum> childConfigEnums = ChildConfigEnum.getValuesByConfigNumber(number);
        if (null == childConfigEnums || childConfigEnums.isEmpty()) {
            return;
        }
        //把数据传入子节点属性
        batchConfigModel = new BatchConfigModel(this, childConfigEnums);
    }

    //生成DynamicObject[] dynamicObjects
    public DynamicObject[] toDy(Object model) {
        // Slot 1 stays null unless hasChildConfig() is true, so callers must check index 1 before
        // using it.
        DynamicObject[] dynamicObjects = new DynamicObject[2];
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_configsetting");
        DynamicObjectType dynamicObjectType = dy.getDynamicObjectType();
        dy.set("number", number);
        dy.set("name", name);
        dy.set("description", description);
        dy.set("model", model);
        dy.set("form", form);
        dy.set("config", config ? "1" : "0");

        // isenable is written only when the entity type declares that property, so this code also
        // runs against types that lack the field.
        if (!ObjectUtils.isEmpty(dynamicObjectType.getProperty("isenable"))) {
            dy.set("isenable", isenable ? "1" : "0");
        }

        dy.set("modifier", UserUtils.getUserId());
        // createtime and modifytime come from two separate now() calls and so can differ slightly.
        dy.set("createtime", TimeServiceHelper.now());
        dy.set("modifytime", TimeServiceHelper.now());
        dynamicObjects[0] = dy;

        if (this.hasChildConfig()){
            dynamicObjects[1] = batchConfigModel.toDy(model)[0];
        }

        return dynamicObjects;
    }

    public boolean hasChildConfig(){
        return null != batchConfigModel;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isConfig() {
        return config;
    }

    public String getForm() {
        return form;
    }

    public boolean isIsenable() {
        return isenable;
    }
}
