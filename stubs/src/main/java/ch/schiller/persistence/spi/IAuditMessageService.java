// Stand-in for the maker's persistence SPI (ch.schiller.persistence.spi.IAuditMessageService): the stored audit trail.
package ch.schiller.persistence.spi;

import ch.schiller.commons.service.IService;
import ch.schiller.ecg.pdms.model.AuditMessage;
import ch.schiller.persistence.spi.criteria.Query;

import java.util.List;

public interface IAuditMessageService extends IService {

    void storeAuditMessage(AuditMessage auditMessage);

    List<AuditMessage> getAuditMessageList(Query<AuditMessage> query);
}
