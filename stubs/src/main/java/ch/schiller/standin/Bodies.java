// Stand-in for the maker's servers (ch.schiller.standin.Bodies): how the client stand-ins and the server stand-ins
// encode bodies: Java serialization for the data model, XML (JAXB) for the REST DTOs, UTF-8 for plain text.
package ch.schiller.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public final class Bodies {

    private Bodies() {
    }

    public static byte[] serialize(final Object value) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        } catch (final IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return bytes.toByteArray();
    }

    public static Object deserialize(final byte[] body) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body))) {
            return in.readObject();
        } catch (final IOException ex) {
            throw new UncheckedIOException(ex);
        } catch (final ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** A String as UTF-8 text, anything else as XML through JAXB. */
    public static byte[] toXml(final Object value) {
        if (value instanceof String) {
            return ((String) value).getBytes(StandardCharsets.UTF_8);
        }
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            JAXBContext.newInstance(value.getClass()).createMarshaller().marshal(value, bytes);
            return bytes.toByteArray();
        } catch (final JAXBException ex) {
            throw new IllegalArgumentException("Cannot write " + value.getClass().getName() + " as XML", ex);
        }
    }

    /** The reverse of {@link #toXml(Object)}. */
    public static <T> T fromXml(final byte[] body, final Class<T> type) {
        if (type == String.class) {
            return type.cast(new String(body, StandardCharsets.UTF_8));
        }
        try {
            return type.cast(JAXBContext.newInstance(type).createUnmarshaller().unmarshal(new ByteArrayInputStream(body)));
        } catch (final JAXBException ex) {
            throw new IllegalArgumentException("Cannot read " + type.getName() + " from XML", ex);
        }
    }
}
