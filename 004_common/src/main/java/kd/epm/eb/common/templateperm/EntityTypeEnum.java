/*
 * Maps the two entity codes stored for template permissions to enum constants, each with a
 * localized display name.
 */
package kd.epm.eb.common.templateperm;

import kd.epm.eb.common.enums.MultiLangEnumBridge;

public enum EntityTypeEnum {

	ENTITY("epm_entitymembertree", EntityTypeEnum.getEntity()),
    DEFINED_PROPERTY("eb_custompropertyvalue", EntityTypeEnum.getDefinedProperty());

	private final String code;
	private final MultiLangEnumBridge desc;
	

	EntityTypeEnum(String code, MultiLangEnumBridge desc) {
		this.desc = desc;
		this.code = code;
	}

	public  String getCode(){
		return code;
	}

	public String getDesc(){
		// Looks up the localized text on every call through the bridge, so the result follows the
		// current language.
		return desc.loadKDString();
	}

	private static MultiLangEnumBridge getEntity() {
		return new MultiLangEnumBridge("成员", "EntityTypeEnum_0", "epm-eb-common");
	}

	private static MultiLangEnumBridge getDefinedProperty() {
		return new MultiLangEnumBridge("属性", "EntityTypeEnum_1", "epm-eb-common");
	}


	/**
	 * Scans the constants in order and returns null for an unknown code; a null code also yields
	 * null.
	 */
	public static EntityTypeEnum getEnumByCode(String code){
		for(EntityTypeEnum entityTypeEnum : EntityTypeEnum.values()){
			if(entityTypeEnum.getCode().equals(code)){
				return entityTypeEnum;
			}
		}
		return null;
	}

}
