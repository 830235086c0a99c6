/*
 * Copies one ChildConfigEnum constant into a read-only holder: preset name, display name,
 * description, business type value and show flag. BatchConfigModel.toDy reads these getters to
 * fill one entry row.
 */
package kd.epm.eb.ebBusiness.Config;

import kd.epm.eb.common.ebcommon.common.enums.config.ChildConfigEnum;

class ChildConfigMember {
    //声明了私有成员变量，包括 presetname、showname、entrydescription、businesstypevalue 和 config。
    private String presetname;
    private String showname;
    // 备注
    private String entrydescription;
    // 业务类型
    private String businesstypevalue;
    // 配置是否显示 1|0
    private boolean config = false;

    //构造函数，从枚举初始化
    ChildConfigMember(ChildConfigEnum childConfigEnum) {
        presetname = childConfigEnum.getPresetname();
        businesstypevalue = childConfigEnum.getBusinesstypevalue();
        // The false initialiser on config is always replaced here by the enum's own flag.
        config = childConfigEnum.isConfig();
        entrydescription = childConfigEnum.getEntrydescription();
        showname = childConfigEnum.getShowname();
    }

    //获取getPresetname() presetname值
    public String getPresetname() {
        return presetname;
    }

    public String getShowname() {
        return showname;
    }

    public String getEntrydescription() {
        return entrydescription;
    }

    public String getBusinesstypevalue() {
        return businesstypevalue;
    }

    public boolean isConfig() {
        return config;
    }
}
