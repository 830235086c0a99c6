/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {

    public void setTriggerType(String triggerType) {
    }

    public void setType(String type) {
    }

    public void setIsConfirm(boolean isConfirm) {
    }

    public void setShowIcon(boolean showIcon) {
    }

    public void setContent(LocaleString content) {
    }

    public void setPlace(String place) {
    }

    public void setTitle(LocaleString title) {
    }
}
