package kd.epm.eb.common.enums;

import java.io.Serializable;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds the text of an enum constant together with the resource id and project used to translate
 * it, so the text can be loaded in the current language whenever it is shown.
 */
public class MultiLangEnumBridge implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 原文（中文）
     */
    private String description;

    /**
     * 多语言资源id
     */
    private String resourceID;

    /**
     * 资源所属项目，如 epm-eb-common
     */
    private String systemType;

    public MultiLangEnumBridge() {
    }

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    /**
     * The text in the current language; without a resource id the description is returned as it
     * is.
     */
    public String loadKDString() {
        if (resourceID == null || resourceID.isEmpty()) {
            return description;
        }
        return ResManager.loadKDString(description, resourceID, systemType);
    }

    /**
     * The text as written, not translated.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getResourceID() {
        return resourceID;
    }

    public void setResourceID(String resourceID) {
        this.resourceID = resourceID;
    }

    public String getSystemType() {
        return systemType;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }

    @Override
    public String toString() {
        return loadKDString();
    }
}
