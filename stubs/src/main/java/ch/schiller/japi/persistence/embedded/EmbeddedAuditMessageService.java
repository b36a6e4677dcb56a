// Stand-in for the maker's local database (ch.schiller.japi.persistence.embedded): the audit trail stored on the
// device.
package ch.schiller.japi.persistence.embedded;

import ch.schiller.commons.service.EServiceType;
import ch.schiller.ecg.pdms.model.AuditMessage;
import ch.schiller.persistence.spi.IAuditMessageService;
import ch.schiller.persistence.spi.criteria.Query;

import java.util.List;

public class EmbeddedAuditMessageService implements IAuditMessageService {

    @Override
    public EServiceType getServiceType() {
        return EServiceType.Local;
    }

    @Override
    public void storeAuditMessage(final AuditMessage auditMessage) {
        EmbeddedDatabase.AUDIT_MESSAGES.store(auditMessage);
    }

    @Override
    public List<AuditMessage> getAuditMessageList(final Query<AuditMessage> query) {
        return EmbeddedDatabase.AUDIT_MESSAGES.select(query);
    }
}
