/* Stand-in of the host platform, for running the module here. */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A file server: files by path, in memory. */
public class FileService {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public String upload(String path, InputStream in) {
        try {
            files.put(path, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    public InputStream getInputStream(String path) {
        byte[] bytes = files.get(path);
        if (bytes == null) {
            throw new IllegalArgumentException("no file at " + path);
        }
        return new ByteArrayInputStream(bytes);
    }
}
