/*
 * Stands in for DateTimeService on a desktop: it reads the server time and zone the same way, from
 * the service chosen by the EMR integration setting, but each write is a no-op that at most logs a
 * message. Available zones come from the JVM's own id list instead of the file system, and no
 * update time is ever recorded.
 */
package ch.schiller.services.embedded;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.schillerlink.client.SchillerLinkServices;
import ch.schiller.services.SemaServerServices;
import ch.schiller.services.regional.IDateTimeService;
import ch.schiller.services.spi.net.EEmrIntegration;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import javafx.beans.property.ObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DummyTimeService implements IDateTimeService {
    
    private static final String GMT_TIMEZONE = "Etc/GMT";
    
    private static final Logger LOG = LoggerFactory.getLogger(DummyTimeService.class);
    private final ObjectProperty<EEmrIntegration> emrIntegrationSetting;
    
    public DummyTimeService(ObjectProperty<EEmrIntegration> emrIntegrationSettings) {
        this.emrIntegrationSetting = emrIntegrationSettings;
    }
    
    @Override
    public ZonedDateTime getServerTime() {
        // Same dispatch as in DateTimeService: a null setting throws NullPointerException and a
        // setting without a server throws UnsupportedOperationException.
        switch (emrIntegrationSetting.get()) {
            case SchillerLink:
                final SchillerLinkServices linkServices = ServiceLookup.lookup(SchillerLinkServices.class);
                return linkServices.getServerDateTime();
                
            case SchillerServer:
                final SemaServerServices server = ServiceLookup.lookup(SemaServerServices.class);
                return server.getServerDateTime();
                
            default:
                throw new UnsupportedOperationException("Device is not configured to be connected to a server");
        }
    }
    
    @Override
    public String getServerTimeZoneId() {
        switch (emrIntegrationSetting.get()) {
            case SchillerLink:
                final SchillerLinkServices linkServices = ServiceLookup.lookup(SchillerLinkServices.class);
                return linkServices.getServerTimeZone().getId();
                
            case SchillerServer:
                final SemaServerServices server = ServiceLookup.lookup(SemaServerServices.class);
                return server.getServerTimeZone().getId();
                
            default:
                throw new UnsupportedOperationException("Device is not configured to be connected to a server");
        }
    }
    
    @Override
    public void setUpdateTime(LocalDateTime newDateTime) {
    }
    
    @Override
    public void updateDateTime() {
        // Only logs at info level; the system clock is left unchanged and nothing is stored, so
        // getLastUpdateDateTime stays null.
        LOG.info("Error updating time, this is a read only time service which cannot change times and should only be used for a desktop simulation");
    }
    
    @Override
    public void updateTimeZone(String zoneId) {
        LOG.info("Error updating time zone, this is a read only time service which cannot change times and should only be used for a desktop simulation");
    }
    
    @Override
    public String getTimeZoneId(ZoneOffset offset) {
        // Same mapping as DateTimeService: offset -03:00 gives Etc/GMT+3 and +02:00 gives
        // Etc/GMT-2, with minutes dropped by integer division.
        if (offset.getTotalSeconds() == 0) {
            return GMT_TIMEZONE;
        } else if (offset.getTotalSeconds() < 0) {
            return String.format("%s+%d", GMT_TIMEZONE, Math.abs(offset.getTotalSeconds() / 3600));
        } else {
            return String.format("%s-%d", GMT_TIMEZONE, Math.abs(offset.getTotalSeconds() / 3600));
        }
    }
    
    @Override
    public LocalDateTime getLastUpdateDateTime() {
        // Always null, the value callers see when no update has been recorded.
        return null;
    }
    
    @Override
    public List<TimeZone> getAvailableTimeZones() {
        final List<TimeZone> timeZones = new ArrayList<>();
        
        // Each id here is known to the JVM, so unlike the file-system listing no entry falls back
        // to GMT.
        for (String zoneId : TimeZone.getAvailableIDs()) {
            timeZones.add(TimeZone.getTimeZone(zoneId));
        }
        return timeZones;
    }
}
