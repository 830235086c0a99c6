/** Stand-in for the host platform's class of this name: only the members the project calls. */
package kd.bos.fileservice;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return null;
    }
}
