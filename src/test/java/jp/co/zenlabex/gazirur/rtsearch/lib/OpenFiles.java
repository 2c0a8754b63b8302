/*
 * Counts this process's open descriptors on a file by reading each /proc/self/fd link and
 * comparing it with the file's real path. This works only on Linux, and a file that does not exist
 * makes toRealPath throw.
 */
package jp.co.zenlabex.gazirur.rtsearch.lib;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

// How many of this process's file descriptors are open on a file (Linux /proc).
public final class OpenFiles {
    private OpenFiles() {}

    public static int on(File file) throws IOException {
        Path target = file.toPath().toRealPath();
        int count = 0;
        try (DirectoryStream<Path> fds = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : fds) {
                try {
                    // A descriptor that closes between listing and reading makes the read throw;
                    // it is skipped, not counted.
                    if (Files.readSymbolicLink(fd).equals(target)) {
                        count++;
                    }
                } catch (IOException closed) {
                    // closed while listing
                }
            }
        }
        return count;
    }
}
