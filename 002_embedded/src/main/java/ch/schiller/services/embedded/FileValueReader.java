/*
 * Reads a small value from a file by rereading the whole file from offset zero on each call and
 * handing the bytes to a converter for booleans, integers, strings or a caller's type. The channel
 * is opened on the first read and kept open between reads, dropped after an IOException so the
 * next read reopens it, and released by close; the synchronized methods share it.
 * readOptionalValue wraps readValue, turning a missing file or a no-data error into an empty
 * result.
 */
package ch.schiller.services.embedded;

import ch.schiller.commons.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Objects;
import java.util.Optional;

public class FileValueReader<T> implements Closeable {
    
    private final Path pathToValueFile;
    private final int maxLength;
    private final IConverter<T> converter;
    /**
     * Null until the first read, and again after close or a failed read.
     */
    private SeekableByteChannel byteChannel;
    
    FileValueReader(Path pathToValueFile, int maxLength, IConverter<T> converter) {
        this.pathToValueFile = Objects.requireNonNull(pathToValueFile);
        this.maxLength = maxLength;
        this.converter = converter;
    }
    
    public static FileValueReader<Boolean> newBooleanReader(Path path) {
        // Eight bytes leave room for "true" or "false" with a newline, below the limit; see readValue.
        return new FileValueReader<>(path, 8, FileValueReader::parseBoolean);
    }
    
    public static FileValueReader<Integer> newIntegerReader(Path path) {
        // Sixteen bytes allow at most fifteen bytes of text, enough for any int with a sign and a
        // newline.
        return new FileValueReader<>(path, 16, FileValueReader::parseInteger);
    }
    
    public static FileValueReader<String> newStringReader(Path path, int maxLength) {
        return new FileValueReader<>(path, maxLength, FileValueReader::parseString);
    }
    
    public static <T> FileValueReader<T> newReader(Path path, int maxLength, IConverter<T> converter) {
        return new FileValueReader<>(path, maxLength, converter);
    }
    
    public Path getPath() {
        return pathToValueFile;
    }
    
    public synchronized Optional<T> readOptionalValue() throws IOException {
        if (!Files.exists(pathToValueFile)) {
            return Optional.empty();
        }
        try {
            // A converter returning null also yields an empty Optional.
            return Optional.ofNullable(readValue());
        } catch (final IOException ex) {
            // The error text is matched as a string, so only an IOException whose message contains
            // it becomes empty; any other IOException is rethrown.
            if (ex.getMessage().contains("No data available")) {
                return Optional.empty();
            } else {
                throw ex;
            }
        }
    }
    
    public synchronized T readValue() throws IOException {
        if (byteChannel == null) {
            byteChannel = Files.newByteChannel(pathToValueFile, StandardOpenOption.READ);
        }
        try {
            byteChannel.position(0);
            final ByteBuffer bytes = ByteBuffer.allocate(maxLength);
            // One read call fills what it can; at end of file it returns -1, which Math.max below
            // turns into length 0, so an empty file is parsed as zero bytes.
            final int readCount = byteChannel.read(bytes);
            
            // A full buffer cannot be told apart from a longer file, so content must be strictly
            // shorter than maxLength.
            if (bytes.remaining() == 0) {
                throw new UnsupportedOperationException(String.format("A maximum of %d bytes is supported", maxLength));
            }
            return converter.parseValue(bytes.array(), Math.max(0, readCount));
        } catch (final IOException ex) {
            IOUtils.closeQuietly(byteChannel);
            byteChannel = null;
            throw ex;
        }
    }
    
    @Override
    public synchronized void close() throws IOException {
        if (byteChannel != null) {
            byteChannel.close();
            byteChannel = null;
        }
    }
    
    private static Boolean parseBoolean(byte[] data, int length) {
        final String string = parseString(data, length);
        // Matches the trimmed text exactly: "1" or "true" give true; "TRUE", "0", empty or
        // anything else gives false.
        return Objects.equals("1", string) || Objects.equals("true", string);
    }
    
    private static Integer parseInteger(byte[] data, int length) {
        // Keeps only ASCII digits and a leading minus sign, so "-12\n" yields -12; long inputs
        // overflow silently.
        int number = 0;
        boolean negative = false;
        for (int idx = 0; idx < length; ++idx) {
            final byte currentChar = data[idx];
            if (currentChar >= 0x30 && currentChar <= 0x39) {
                number = number * 10 + (currentChar - 0x30);
            } else if (currentChar == '-' && number == 0) {
                negative = true;
            }
        }
        return negative ? -number : number;
    }
    
    private static String parseString(byte[] data, int length) {
        // Decodes with the platform default charset and trims whitespace, dropping a trailing
        // newline.
        return new String(data, 0, length).trim();
    }
    
    @FunctionalInterface
    public interface IConverter<T> {
        T parseValue(byte[] data, int length);
    }
}
