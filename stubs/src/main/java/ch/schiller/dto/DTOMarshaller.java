// Stand-in for the maker's DTO library (ch.schiller.dto.DTOMarshaller): writes a DTO as XML through JAXB.
package ch.schiller.dto;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public final class DTOMarshaller {

    private DTOMarshaller() {
    }

    /**
     * @throws IllegalArgumentException when JAXB cannot write the DTO
     */
    public static String marshal(final ISchillerDTO dto) {
        try {
            final Marshaller marshaller = JAXBContext.newInstance(dto.getClass()).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            final StringWriter writer = new StringWriter();
            marshaller.marshal(dto, writer);
            return writer.toString();
        } catch (final JAXBException ex) {
            throw new IllegalArgumentException("Cannot write " + dto.getClass().getName() + " as XML", ex);
        }
    }
}
