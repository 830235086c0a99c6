/*
 * Maps the stored show-way codes "1", "2" and "3" to the three ways a permission view can be
 * grouped, each with a localized label.
 */
package kd.epm.eb.common.templateperm;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum ShowWayEnum {

	/**
	 * Declaration order is not code order: ENTITY_SHOW holds "3" and USER_SHOW holds "2", so use
	 * getCode rather than ordinal() when storing a value.
	 */
	TEMPLATE_SHOW(ShowWayEnum.getTemplateShowDesc(), "1"), 
    ENTITY_SHOW(ShowWayEnum.getEntityShowDesc(), "3"),
    USER_SHOW(ShowWayEnum.getUserShowDesc(), "2");

	private final MultiLangEnumBridge desc;
	private final String code;
	
	
	ShowWayEnum(MultiLangEnumBridge desc, String code) {
		this.desc = desc;
		this.code = code;
	}
	
	public String getDesc(){
		return desc.loadKDString();
	}
	
	public  String getCode(){
		return code;
	}
	
	private static MultiLangEnumBridge getTemplateShowDesc()
    {
        return new MultiLangEnumBridge("按模板展示", "ShowWayEnum_0", "epm-eb-formplugin");
    }
	
	private static MultiLangEnumBridge getUserShowDesc()
    {
        return new MultiLangEnumBridge("按用户展示", "ShowWayEnum_1", "epm-eb-formplugin");
    }

    private static MultiLangEnumBridge getEntityShowDesc()
    {
        return new MultiLangEnumBridge("按组织展示", "ShowWayEnum_2", "epm-eb-formplugin");
    }
    
    /**
     * A linear match on the string code, so "2" gives USER_SHOW; unknown or null codes give null.
     */
    public static ShowWayEnum getShowWayEnumByCode(String code){
    	for(ShowWayEnum showWayEnum : ShowWayEnum.values()){
    		if(showWayEnum.getCode().equals(code)){
    			return showWayEnum;
    		}
    	}
    	return null;
    }
}
