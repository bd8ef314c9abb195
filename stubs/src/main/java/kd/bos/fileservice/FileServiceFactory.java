/* Stand-in of the host platform, for running the module here. */
package kd.bos.fileservice;

/** The file servers of the run. */
public class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService();

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
