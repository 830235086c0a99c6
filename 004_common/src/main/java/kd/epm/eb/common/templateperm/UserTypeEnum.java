/*
 * Maps the two stored principal codes to enum constants with localized names. An unknown code is a
 * business error rather than a null result.
 */
package kd.epm.eb.common.templateperm;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.enums.MultiLangEnumBridge;

/**
 * @desc 用户类型
 */

public enum  UserTypeEnum {
    USER(UserTypeEnum.getUserDesc(), "bos_user"),
    USERGROUP(UserTypeEnum.getUserGroupDesc(), "bos_usergroup");

    /**
     * Not final, but no setter exists, so the values fixed by the constructor never change.
     */
    private MultiLangEnumBridge desc;
    private String code;

    UserTypeEnum(MultiLangEnumBridge desc, String type) {
        this.desc = desc;
        this.code = type;
    }

    public String getDesc(){
        return desc.loadKDString();
    }
    
    public String getCode(){
        return code;
    }

    /**
     * Unlike a null-returning lookup, an unknown code throws KDBizException with the bad code
     * inserted into the message; a null code also throws, since equals on a null argument is false
     * for both constants.
     */
    public static UserTypeEnum getUserTypeByCode(String code){
        for(UserTypeEnum userType : UserTypeEnum.values()){
            if(userType.getCode().equals(code)){
                return userType;
            }
        }
        throw new KDBizException(ResManager.loadResFormat("错误的用户类型：%1", "UserTypeEnum_2", "epm-eb-business", code));
    }
    
    private static MultiLangEnumBridge getUserDesc()
    {
        return new MultiLangEnumBridge("用户", "UserTypeEnum_0", "epm-eb-business");
    }

    private static MultiLangEnumBridge getUserGroupDesc()
    {
        return new MultiLangEnumBridge("用户组", "UserTypeEnum_1", "epm-eb-business");
    }
}
