// Stand-in for the maker's commons library (ch.schiller.commons.io.IOUtils): file and stream helpers.
package ch.schiller.commons.io;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class IOUtils {

    private IOUtils() {
    }

    /** Closes the resource, if any, and ignores a failure. */
    public static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (final IOException ex) {
                // ignored, as the name says
            }
        }
    }

    /** Deletes everything inside the directory and keeps the directory. */
    public static void cleanDirectory(final Path directory) throws IOException {
        try (Stream<Path> children = Files.list(directory)) {
            for (final Path child : children.collect(Collectors.toList())) {
                deleteDirectory(child);
            }
        }
    }

    /** Deletes the directory (or file) with everything inside it. */
    public static void deleteDirectory(final Path directory) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }
        final List<Path> paths;
        try (Stream<Path> walk = Files.walk(directory)) {
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (final Path path : paths) {
            Files.delete(path);
        }
    }
}
