package ch.schiller.services;

import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.WebServiceCallAbortedException;

import java.time.Duration;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import javax.annotation.concurrent.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches the connection state by requesting a server status in intervals.
 * <br>Use {@link #startPolling()} to begin observing and {@link #stopPolling()} to stop observing.
 * <br> Observe the state via the {@link #serverUnavailableProperty()} property, which gets updated asynchronously from a
 * worker thread on the application thread.
 * <br> Manual refresh can be done by {@link #refresh()} while observing.
 */
@ThreadSafe
public class ObservableServerConnectionState
{
	private final static Logger LOG = LoggerFactory.getLogger(ObservableServerConnectionState.class);
	private final static Duration DEFAULT_INTERVAL = Duration.ofSeconds(2);
	/**
	 * Starts as unavailable so observers assume no server until the first poll reports otherwise.
	 */
	private final BooleanProperty serverUnavailable = new SimpleBooleanProperty(true);
	private final Duration interval;
	/**
	 * Read by the worker thread and by refresh without the lock, which only start and stop take;
	 * volatile, so they see its latest value.
	 */
	private volatile boolean isPolling = false;
	private ScheduledFuture<?> stateUpdater;

	public ObservableServerConnectionState()
	{
		this(DEFAULT_INTERVAL);
	}

	public ObservableServerConnectionState(Duration interval)
	{
		this.interval = interval;
	}

	/**
	 * Will request a status from the server. If the connection does not exist if will be established.
	 * The long running task from worker thread must be synchronized with the application thread. This is
	 * the reason why the update check for "isPolling" has been placed into the Runnable and below in the platform
	 * run later.
	 */
	private void updateState()
	{
		try {
			boolean available = ServerConnectionUtil.isServerReachableAndVersionValid();

			// The reachability call can take long; if polling was stopped meanwhile, the stale
			// result is dropped instead of overwriting the property.
			if (!isPolling) {
				return; // Server observing was stopped
			}

			// JavaFX properties must be set on the application thread, so a worker result is
			// handed over with runLater while a refresh from that thread sets it directly.
			if (Platform.isFxApplicationThread()) {
				serverUnavailable.set(!available);
			} else {
				Platform.runLater(() -> serverUnavailable.set(!available));
			}
		} catch (WebServiceCallAbortedException ex) {
			LOG.debug("Update state failed: Server reachable call was interrupted");
		}
	}

	/**
	 * If the polling was not already started, it will be started and the {@link #serverUnavailable} state will be
	 * updated asynchronously every {@link #interval}. A status check is done on the worker thread and
	 * synchronized with the application thread, updating the JavaFX property. The observer should retrieve
	 * the property at start time using {@link #serverUnavailableProperty()}.
	 */
	public synchronized void startPolling()
	{
		if (!isPolling) {
			// Zero initial delay gives observers a real state right after start instead of the
			// initial unavailable default; the default interval polls every 2000 ms. The flag is
			// set first, so the immediate first run does not drop its result.
			isPolling = true;
			stateUpdater = TaskScheduler.getInstance().scheduleAtFixedRate(this::updateState, 0,
					interval.toMillis(), TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * If polling was started, the state update is stopped. If no polling is active stopPolling will have no effect.
	 */
	public synchronized void stopPolling()
	{
		if (isPolling) {
			// Interrupting may abort a running check, which then ends in the aborted-call branch
			// and changes nothing.
			stateUpdater.cancel(true);
			isPolling = false;
		}
	}

	/**
	 * @return The property which will be updated on JavaFX Thread if the server is available or not. A polling must
	 * have been started before the call, otherwise the returned read only property won't be updated.
	 */
	public ReadOnlyBooleanProperty serverUnavailableProperty()
	{
		return serverUnavailable;
	}

	/**
	 * Refreshes the server state.
	 * <br> A new result of the refresh will be asynchronously set into to the {@link #serverUnavailable} property.
	 *
	 * @throws IllegalStateException if the state observer has not been started.
	 */
	public void refresh()
	{
		if (!isPolling) {
			throw new IllegalStateException(
					"Refresh is not allowed when not polling. The connection observer has to be started first");
		}
		LOG.debug("Refresh of connection state called");
		// Runs on the caller's thread, so a refresh from the application thread blocks it until
		// the server answers.
		updateState(); // Execute the long running task synchronously, there is not worker thread and Task available
	}
}
