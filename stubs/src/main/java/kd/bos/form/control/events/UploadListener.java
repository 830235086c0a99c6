/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.form.control.events;

public interface UploadListener {

    default void upload(UploadEvent event) {
    }

    default void afterUpload(UploadEvent event) {
    }

    default void remove(UploadEvent event) {
    }

    default void afterRemove(UploadEvent event) {
    }
}
