/*
 * Schedules syncTimeWithServer every five minutes after a 30-second initial delay, and stop
 * cancels the job without interrupting a running sync. Each sync returns early unless an EMR
 * integration is set, a network interface service reports connected, and the server is reachable
 * with a valid version. It then fetches the server time through the looked-up IDateTimeService. If
 * the round trip took more than five seconds, the answer is discarded; otherwise the zone derived
 * from the server's offset is applied, followed by the local time.
 */
package ch.schiller.services.regional;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.services.TaskScheduler;
import ch.schiller.services.spi.net.EEmrIntegration;
import ch.schiller.services.spi.net.INetworkInterfaces;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.ObjectProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SyncWithServerTimeService is responsible to sync date and time on the device
 * from the server.
 *
 * The service retrieves the time and date from the server every 5 minutes,
 * so the difference between device and server is max 5 minutes
 *
 */
public final class SyncWithServerTimeService {
    private static final Logger LOG = LoggerFactory.getLogger(SyncWithServerTimeService.class);

    private static final long INTERVAL_IN_MINUTES = 5L;
    /**
     * Bounds the delay between the server reading its clock and the device applying it: a reply
     * that takes 6 seconds is discarded.
     */
    private static final int MAX_SECONDS_FOR_SERVERANSWER = 5;

    private final ObjectProperty<EEmrIntegration> emrSetting;
    private ScheduledFuture<?> syncTask;

    public SyncWithServerTimeService(final ObjectProperty<EEmrIntegration> emrSetting) {
        this.emrSetting = emrSetting;
    }

    public void start() {
        if (syncTask == null) {
            syncTask = TaskScheduler.getInstance().scheduleWithFixedDelay(() ->
                            syncTimeWithServer(),
                    30, INTERVAL_IN_MINUTES * 60, TimeUnit.SECONDS);
        }
    }

    public void stop() {
        if (syncTask != null) {
            syncTask.cancel(false);
            syncTask = null;
        }
    }

    public void syncTimeWithServer() {
        if (!isEmrIntegrationConfigured()) {
            // skip if SPI not configured
            return;
        }

        if (!isNetworkConnected()) {
            // skip if there is no network
            return;
        }

        if (!ServerConnectionUtil.isServerReachableAndVersionValid()) {
            // skip if server connection cannot be established
            return;
        }

        final IDateTimeService timeService = ServiceLookup.lookup(IDateTimeService.class);

        final LocalDateTime startTime = LocalDateTime.now();
        final ZonedDateTime serverTime = timeService.getServerTime();
        // ChronoUnit.SECONDS.between truncates, so a 5.9-second round trip still counts as 5
        // seconds and is accepted.
        if (ChronoUnit.SECONDS.between(startTime, LocalDateTime.now()) > MAX_SECONDS_FOR_SERVERANSWER) {
            LOG.warn("Sync time with emr system was too slow, time package discarded");
            return;
        }

        if (serverTime == null) {
            LOG.debug("getServerTime returned null");
        } else {
            LOG.debug("Synced time with server: {}", serverTime);
            // Only the offset is carried over from the server time, so the zone id comes from
            // getTimeZoneId, and the wall-clock time is passed without an offset via
            // toLocalDateTime.
            timeService.updateTimeZone(timeService.getTimeZoneId(serverTime.getOffset()));
            timeService.setUpdateTime(serverTime.toLocalDateTime());
        }
    }

    private boolean isEmrIntegrationConfigured() {
        return emrSetting.get() != EEmrIntegration.None;
    }

    private boolean isNetworkConnected() {
        // A missing network interface service counts as disconnected.
        return ServiceLookup.lookupOptional(INetworkInterfaces.class)
                .map(iface -> iface.connectedProperty().get())
                .orElse(Boolean.FALSE);
    }
}
