/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;
import java.util.List;
public class AttachmentPanel extends Control {

    public void addUploadListener(UploadListener listener) {
    }

    public void addUploadListener(Object value) {
    }

    public void bindData(List attachs) {
    }

    public void setDroppable(boolean droppable) {
    }

    public void setDraggable(boolean draggable) {
    }

    public void addDownloadListener(Object bgApplyBillBasePlugin) {
    }

    public void addOperaClickListener(Object bgApplyBillBasePlugin) {
    }

    public void addAttachOperaBtn(List btns) {
    }
}
