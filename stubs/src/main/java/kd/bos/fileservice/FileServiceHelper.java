/*
 * Stand-in of the platform's file service: files are written under target/files and the path is
 * their URL.
 */
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public final class FileServiceHelper {

    private static final File ROOT = new File("target/files");

    private FileServiceHelper() {
    }

    /** Stores the content under the name; returns its URL. */
    public static String upload(String name, byte[] content) {
        File file = new File(ROOT, name);
        try {
            Files.createDirectories(ROOT.toPath());
            Files.write(file.toPath(), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "target/files/" + name;
    }

    public static void delete(String url) {
        new File(url).delete();
    }
}
