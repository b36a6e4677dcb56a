package ch.schiller.services;

import ch.schiller.semaserver.util.ServerConnectionUtil;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link KeepAliveService} periodically sends a KeepAlive request to the sema server.
 */
public class KeepAliveService
{
	private static final int DEFAULT_INTERVAL = 5;
	private static final TimeUnit DEFAULT_INTERVAL_UNIT = TimeUnit.MINUTES;
	private static final Logger LOG = LoggerFactory.getLogger(KeepAliveService.class);
	private final int intervalLength;
	private final TimeUnit intervalTimeUnit;
	private final SemaServerServices services = new SemaServerServices();
	private ScheduledFuture<?> keepAliveTask;

	/**
	 * Will send a keep alive request to the sema server every 5 minutes.
	 */
	public KeepAliveService()
	{
		this(DEFAULT_INTERVAL, DEFAULT_INTERVAL_UNIT);
	}

	/**
	 * @param intervalLength The time in timeUnit between two keep alive calls.
	 * @param intervalTimeUnit The unit of the delay
	 */
	public KeepAliveService(int intervalLength, TimeUnit intervalTimeUnit)
	{
		this.intervalLength = intervalLength;
		this.intervalTimeUnit = intervalTimeUnit;
	}

	private void keepAlive()
	{
		// Offline ticks are skipped silently rather than queued, so no burst of keep alives
		// follows a reconnect.
		if (!ServerConnectionUtil.isServerReachable()) {
			LOG.debug("Keepalive not sent, station is offline");
			return;
		}

		LOG.debug("Sending Keep Alive to server");
		services.sendKeepAlive();
	}

	/**
	 * Starts the keepAlive task if it has not been started yet.
	 */
	public synchronized void start()
	{
		if (keepAliveTask == null) {
			// Initial delay equals the period, so the first keep alive is sent one interval after
			// start, not immediately; with the defaults that is after 5 minutes.
			keepAliveTask = TaskScheduler.getInstance().scheduleAtFixedRate(() -> keepAlive(), intervalLength,
					intervalLength, intervalTimeUnit);
			LOG.info("Keep alive service started");
		}
	}

	/**
	 * Stops the keepAlive task and prevents it from being executed next time.
	 */
	public synchronized void stop()
	{
		if (keepAliveTask != null) {
			// Cancelling with interrupt may abort a keep alive already in flight; clearing the
			// field afterwards lets start schedule a fresh task.
			keepAliveTask.cancel(true);
			keepAliveTask = null;
			LOG.info("Keep alive service stopped");
		}
	}
}
