package ch.schiller.services;

import ch.schiller.commons.concurrent.NamedThreadFactory;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.concurrent.Task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A singleton provider of ScheduledExecutorService's {@link #executionService}.
 * The whole application can use this to schedule commands.
 */
public final class TaskScheduler
{
	private static final Logger LOG = LoggerFactory.getLogger(TaskScheduler.class);
	private static TaskScheduler taskScheduler;
	/**
	 * Two shared threads serve all scheduled work in the application, so long running commands
	 * delay the others.
	 */
	private final ScheduledExecutorService executionService = Executors.newScheduledThreadPool(2,
			new NamedThreadFactory("task-scheduler", true));
	/**
	 * A single thread executes submitted sequential tasks strictly in submission order.
	 */
	private final ExecutorService sequentialExecutor = Executors.newFixedThreadPool(1);
	private volatile boolean shutdown = false;

	private TaskScheduler()
	{
	}

	/**
	 * Synchronized lazy creation guarantees exactly one scheduler even with concurrent first
	 * calls.
	 */
	public synchronized static TaskScheduler getInstance()
	{
		if (taskScheduler == null) {
			taskScheduler = new TaskScheduler();
		}
		return taskScheduler;
	}

	public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit)
	{
		return executionService.schedule(() -> {runCommand(command);}, delay, unit);
	}

	public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit)
	{
		return executionService.schedule(() -> runCallable(callable), delay, unit);
	}

	public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit)
	{
		// Wrapping matters here: an exception escaping a periodic task would silently cancel all
		// its future runs.
		return executionService.scheduleAtFixedRate(() -> runCommand(command), initialDelay, period, unit);
	}

	public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit)
	{
		return executionService.scheduleWithFixedDelay(() -> runCommand(command), initialDelay, delay, unit);
	}

	/**
	 * Enqueue a {@link Task}. All Tasks will be executed FIFO.
	 *
	 * @param task The task to be enqueued
	 */
	public void submitSequentialTask(Runnable task)
	{
		sequentialExecutor.execute(task);
	}

	/**
	 * Executes the command. In the case of an exception, the exception text will be logs and the exception will not be
	 * re-thrown to the caller of the runnable (possibly a ScheduledExecutorService#scheduleAtFixedRate).
	 *
	 * @param command The command which shall be executed.
	 */
	private void runCommand(Runnable command)
	{
		try {
			command.run();
		} catch (Exception ex) {
			LOG.error("Unexpected exception during scheduled command", ex);
		}
	}

	/**
	 * Executes the callable. In the case of an exception, the exception text will be logs and the exception will not be
	 * re-thrown to the caller of the runnable (i.e. possible a ScheduledExecutorService#scheduleAtFixedRate).
	 *
	 * @param callable The callable itself.
	 * @return The value provided by the callable. If an exception occurred null will be returned.
	 */
	private <V> V runCallable(Callable<V> callable)
	{
		try {
			return callable.call();
		} catch (Exception ex) {
			LOG.error("Unexpected exception during scheduled callable", ex);
		}
		// Callers cannot distinguish a failure from a callable that legitimately returned null.
		return null;
	}

	/**
	 * Stops the scheduler and will shut down all executors Threads (is a result of newScheduledThreadPool).
	 * The scheduler should ensure that all clients try to stop their scheduled {@link Runnable}
	 * or {@link Callable}. But the internal timeout ensures, that the threads gets cleaned up.
	 *
	 * @param maxWaitTimeInSeconds The wait for all executing threads to terminate. The maximum
	 * time this call can be block is therefore 2 * maxWaitTimeInSeconds
	 * @throws InterruptedException If the current thread was interrupted.
	 */
	public void stopScheduler(int maxWaitTimeInSeconds) throws InterruptedException
	{
		// Set before the executors stop so callers checking isShutdown see it during the wait.
		shutdown = true;

		Task<Void> seqStopTask = new Task<Void>()
		{
			@Override
			protected Void call() throws Exception
			{
				sequentialExecutor.shutdown();
				if (!sequentialExecutor.awaitTermination(maxWaitTimeInSeconds, TimeUnit.SECONDS)) {
					LOG.error("SequentialExecutor did not stop in time");
				}
				return null;
			}
		};

		Task<Void> exeStopTask = new Task<Void>()
		{
			@Override
			protected Void call() throws Exception
			{
				executionService.shutdown();
				if (!executionService.awaitTermination(maxWaitTimeInSeconds, TimeUnit.SECONDS)) {
					LOG.error("Execution services did not stop in time");
				}
				return null;
			}
		};

		// Both stopper can be run in parallel
		Thread seqStopper = new Thread(seqStopTask);
		Thread exeStopper = new Thread(exeStopTask);
		seqStopper.start();
		exeStopper.start();
		seqStopper.join();
		exeStopper.join();
	}

	public boolean isShutdown()
	{
		return shutdown;
	}
}
