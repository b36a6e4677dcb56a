/*
 * Reads the server's time and zone from whichever server service the EMR integration setting
 * selects, and changes the Linux system clock and time zone. A requested time is held as an offset
 * from the local clock by setUpdateTime and applied through /bin/date by a later updateDateTime,
 * which then records the applied time in a properties file that getLastUpdateDateTime reads back.
 * Zone changes relink /etc/localtime, set the JVM default zone and store the id in the time zone
 * setting; the available zones are listed from the posix zoneinfo tree.
 */
package ch.schiller.services.embedded;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.commons.platform.ProcessUtils;
import ch.schiller.schillerlink.client.SchillerLinkServices;
import ch.schiller.services.SemaServerServices;
import ch.schiller.services.regional.IDateTimeService;
import ch.schiller.services.spi.net.EEmrIntegration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateTimeService implements IDateTimeService {
    
    private static final String GMT_TIMEZONE = "Etc/GMT";
    
    private static final String DATE_BINARY = "/bin/date";
    private static final String PROP_LAST_UPDATE_DATETIME = "datetimeservice.last_update_datetime";
    private static final Logger LOG = LoggerFactory.getLogger(DateTimeService.class);
    private final ObjectProperty<EEmrIntegration> emrIntegrationSetting;
    private final ObjectProperty<String> timeZoneSetting;
    private final Path pathToTimePropertyFile;
    /**
     * Shared by the date argument and the stored property, so a stored value parses back with the
     * same pattern; changing it makes earlier stored values unreadable.
     */
    private final DateTimeFormatter dateTimeFormat = DateTimeFormatter.ofPattern("yyyy.MM.dd-HH:mm:ss");
    /**
     * Local clock minus requested time at the moment setUpdateTime ran; null until then, and
     * updateDateTime does nothing while it is null. It is never reset, so each later
     * updateDateTime reapplies the same offset.
     */
    private Duration updateTimeCorrection = null;
    
    public DateTimeService(ObjectProperty<EEmrIntegration> emrIntegrationSettings,
                           ObjectProperty<String> timeZoneSetting,
                           Path pathToTimePropertyFile) {
        this.emrIntegrationSetting = emrIntegrationSettings;
        this.timeZoneSetting = timeZoneSetting;
        this.pathToTimePropertyFile = pathToTimePropertyFile;
    }
    
    @Override
    public ZonedDateTime getServerTime() {
        // Here and in getServerTimeZoneId, switching on a null setting throws NullPointerException
        // and any setting other than the two server kinds throws UnsupportedOperationException, so
        // callers should only ask when a server is configured.
        switch (emrIntegrationSetting.get()) {
            case SchillerLink:
                SchillerLinkServices linkServices = ServiceLookup.lookup(SchillerLinkServices.class);
                return linkServices.getServerDateTime();
                
            case SchillerServer:
                SemaServerServices server = ServiceLookup.lookup(SemaServerServices.class);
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
        // Storing an offset rather than the time keeps the time that passes until updateDateTime:
        // asked for 10:00 while the clock reads 10:05, the correction is 5 minutes, and an update
        // at 10:07 sets 10:02.
        this.updateTimeCorrection = Duration.between(newDateTime, LocalDateTime.now());
        LOG.debug("Set time to {} (correct current time by {})", newDateTime, updateTimeCorrection);
    }
    
    @Override
    public void updateDateTime() {
        if (updateTimeCorrection == null) {
            return;
        }
        
        final LocalDateTime newTime = LocalDateTime.now().minus(updateTimeCorrection);
        
        try {
            LOG.info("Update system time to {}", newTime);
            // Waits for date to end; a failure, including a non-zero exit status, throws.
            ProcessUtils.forkAndWait(Paths.get(DATE_BINARY), newTime.format(dateTimeFormat));
            // Recorded only if date succeeded.
            storeLastUpdateDateTime(newTime);
        } catch (final Exception e) {
            LOG.error("Failed to update linux time", e);
        }
    }
    
    @Override
    public void updateTimeZone(String zoneId) {
        final Path timeZoneLink = Paths.get("/etc/localtime");
        final Path timeZoneFile = Paths.get("/usr/share/zoneinfo/posix").resolve(zoneId);
        
        LOG.debug("Changing timezone to {}", zoneId);
        try {
            // The link is replaced only when it does not already resolve to the zone file; a
            // regular file, a dangling link or a check error all count as not linked, so the path
            // is deleted and recreated.
            if (!isLinkTo(timeZoneLink, timeZoneFile)) {
                Files.deleteIfExists(timeZoneLink);
                Files.createSymbolicLink(timeZoneLink, timeZoneFile);
            }
            final TimeZone previousTimeZone = TimeZone.getDefault();
            
            // ZoneId.of throws for an id it cannot parse, which lands in the catch and leaves the
            // setting unchanged.
            TimeZone.setDefault(TimeZone.getTimeZone(ZoneId.of(zoneId)));
            if (!previousTimeZone.equals(TimeZone.getDefault())) {
                LOG.info("TimeZone set to {}", TimeZone.getDefault());
            }
            //store value only if successfully changed
            Platform.runLater(() -> timeZoneSetting.setValue(zoneId));
        } catch (final Exception e) {
            LOG.error("Failed to update linux timezone to {}", zoneId, e);
        }
    }
    
    /**
     * Checks with NOFOLLOW_LINKS first so a dangling link still counts as existing and reaches the
     * isSymbolicLink test; isSameFile then compares the link's stored target with the expected
     * file, and any IOException is logged and reported as false.
     */
    private boolean isLinkTo(Path link, Path expectedTarget) {
        try {
            if (!Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
                return false;
            } else if (!Files.isSymbolicLink(link)) {
                return false;
            } else {
                Path sourceLinkTarget = Files.readSymbolicLink(link);
                return Files.isSameFile(sourceLinkTarget, expectedTarget);
            }
        } catch (final IOException ex) {
            LOG.error("Error while checking link {}", link, ex);
            return false;
        }
    }
    
    @Override
    public String getTimeZoneId(ZoneOffset offset) {
        // Etc/GMT ids carry the inverted POSIX sign, so an offset behind UTC gets a plus: -05:00
        // is -18000 s, -18000 / 3600 = -5, giving Etc/GMT+5. Integer division drops minutes, so
        // +05:30 (19800 s) gives Etc/GMT-5 and +00:30 gives Etc/GMT-0.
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
        // Null stands for no recorded update: missing file, missing or empty key, or an
        // IOException while loading. A value not matching dateTimeFormat throws
        // DateTimeParseException, which is not caught here.
        if (!Files.exists(pathToTimePropertyFile)) {
            return null;
        }
        
        try (InputStream input = Files.newInputStream(pathToTimePropertyFile)) {
            Properties prop = new Properties();
            prop.load(input);
            
            final String lastUpdate = prop.getProperty(PROP_LAST_UPDATE_DATETIME);
            return lastUpdate != null && !lastUpdate.isEmpty() ? LocalDateTime.parse(lastUpdate, dateTimeFormat) : null;
        } catch (final IOException ioe) {
            LOG.error("Error while loading last update datetime", ioe);
            return null;
        }
    }
    
    @Override
    public List<TimeZone> getAvailableTimeZones() {
        final long start = System.currentTimeMillis();
        final Path timezonefolder = Paths.get("/usr/share/zoneinfo/posix");
        final List<TimeZone> timeZones = new ArrayList<>();
        
        try {
            // Every file below the posix folder becomes a zone, with its relative path as the id;
            // ids unknown to the JVM fall back to GMT in TimeZone.getTimeZone(). Links are followed,
            // as the posix folder may consist of links to the region folders.
            Files.walkFileTree(timezonefolder, EnumSet.of(FileVisitOption.FOLLOW_LINKS), Integer.MAX_VALUE, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // Strips the folder prefix from the absolute path, so
                    // /usr/share/zoneinfo/posix/Europe/Zurich becomes Europe/Zurich.
                    final String zoneId = file.toAbsolutePath().toString().replace("/usr/share/zoneinfo/posix/", "");
                    
                    timeZones.add(TimeZone.getTimeZone(zoneId));
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (final IOException ioe) {
            // The error is only logged, so the zones collected before it are returned, in walk
            // order and possibly with several GMT fallbacks.
            LOG.error("Error reading available linux timezones", ioe);
        }
        
        LOG.debug("Reading {} time zones took {} ms", timeZones.size(), System.currentTimeMillis() - start);
        return timeZones;
    }
    
    private void storeLastUpdateDateTime(LocalDateTime newDateTime) {
        // newOutputStream truncates the file, so it ends up holding only this one property; a
        // write failure is logged but does not undo the clock change already made by
        // updateDateTime.
        try (OutputStream output = Files.newOutputStream(pathToTimePropertyFile)) {
            Properties prop = new Properties();
            prop.setProperty(PROP_LAST_UPDATE_DATETIME, newDateTime.format(dateTimeFormat));
            prop.store(output, null);
        } catch (final IOException ioe) {
            LOG.error("Error while storing last update datetime", ioe);
        }
    }
}
