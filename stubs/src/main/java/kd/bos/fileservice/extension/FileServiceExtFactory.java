/* Stand-in of the host platform, for running the module here. */
package kd.bos.fileservice.extension;

/** Maps a file's path as a url gives it to where the file server keeps it: the stand-in keeps files where their urls say. */
public class FileServiceExtFactory {
    public interface FileServiceExt {
        String getRealPath(String path);
    }

    public static FileServiceExt getAttachFileServiceExt() {
        return path -> path;
    }
}
