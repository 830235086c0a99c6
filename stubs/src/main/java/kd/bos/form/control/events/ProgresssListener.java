/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

import kd.bos.entity.datamodel.events.BizDataEventArgs;
public interface ProgresssListener {

    default void onProgress(ProgressEvent e) {
    }




}
