/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel {

    public void addUploadListener(UploadListener listener) {
    }
}
