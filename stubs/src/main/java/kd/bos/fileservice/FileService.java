/*
 * Stand-in of the platform's file service: files live under target/files; a URL is the path of
 * the file (relative to the working directory, or absolute).
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileService {

    public InputStream getInputStream(String url) {
        try {
            return new FileInputStream(url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Stores the item's content under target/files/&lt;its path&gt;; returns that as its URL. */
    public String upload(FileItem item) {
        File file = new File("target/files", item.getPath());
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.copy(item.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "target/files/" + item.getPath();
    }
}
