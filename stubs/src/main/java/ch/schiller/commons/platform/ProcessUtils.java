// Stand-in for the maker's commons library (ch.schiller.commons.platform.ProcessUtils): runs a program and hands back
// its output.
package ch.schiller.commons.platform;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class ProcessUtils {

    private ProcessUtils() {
    }

    /**
     * Runs the command with the arguments and waits for it to end.
     *
     * @return the lines the command wrote to its standard output
     * @throws IOException when the command cannot be started or ends with a non-zero exit code
     */
    public static List<String> forkAndWait(final Path command, final String... arguments) throws IOException {
        final List<String> commandLine = new ArrayList<>();
        commandLine.add(command.toString());
        commandLine.addAll(Arrays.asList(arguments));
        final Process process = new ProcessBuilder(commandLine).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        final String output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
        final int exitCode;
        try {
            exitCode = process.waitFor();
        } catch (final InterruptedException ex) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while waiting for " + command);
        }
        if (exitCode != 0) {
            throw new IOException(String.format("%s %s ended with exit code %d", command, commandLine.subList(1,
                    commandLine.size()), exitCode));
        }
        return output.isEmpty() ? new ArrayList<>() : new ArrayList<>(output.lines().toList());
    }
}
