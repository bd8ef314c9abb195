/* Stand-in of the host platform, for running the module here. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Files kept for a while under a download url, in memory. */
public class TempFileCache {
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Keeps the file and gives the url it downloads from; the stand-in keeps it for the run. */
    public String saveAsFullUrl(String name, InputStream in, int timeoutSeconds) {
        String url = "tempfile/download.do?configKey=tempfile&id=" + UUID.randomUUID() + "&name=" + name;
        try {
            files.put(url, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    public InputStream getInputStream(String url) {
        byte[] bytes = files.get(url);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }
}
