/*
 * Exercises the TaskScheduler singleton: a delayed command, a fixed-rate command, five sequential
 * commands and the shutdown. It then checks that a failing periodic command keeps running and that
 * a failing callable yields null instead of an exception. The JavaFX toolkit is started once for
 * the class. After each test, a shut-down singleton is cleared by reflection so the next
 * getInstance builds a running one.
 */
package ch.schiller.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TaskSchedulerTest {

    /** stopScheduler stops the executors through JavaFX tasks, which need the toolkit as in the application. */
    @BeforeAll
    static void startFx() {
        FxToolkit.start();
    }

    /** The scheduler is a singleton; a stopped one is dropped so later tests get a running one. */
    @AfterEach
    void dropStoppedScheduler() throws Exception {
        if (TaskScheduler.getInstance().isShutdown()) {
            // Resets the private static field "taskScheduler" by name; renaming that field makes
            // this cleanup throw NoSuchFieldException.
            final var field = TaskScheduler.class.getDeclaredField("taskScheduler");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    @Test
    void runsDelayedPeriodicAndSequentialCommandsUntilStopped() throws Exception {
        final TaskScheduler scheduler = TaskScheduler.getInstance();
        final CountDownLatch delayed = new CountDownLatch(1);
        // Three ticks at a 10 ms rate show the command repeats, not just runs once.
        final CountDownLatch ticks = new CountDownLatch(3);
        final List<Integer> order = new CopyOnWriteArrayList<>();
        final CountDownLatch sequentialDone = new CountDownLatch(5);

        scheduler.schedule(delayed::countDown, 20, TimeUnit.MILLISECONDS);
        final ScheduledFuture<?> periodic = scheduler.scheduleAtFixedRate(ticks::countDown, 0, 10, TimeUnit.MILLISECONDS);
        for (int i = 0; i < 5; i++) {
            final int number = i;
            // Submitted in order 0 to 4; the copy-on-write list records them safely from whichever
            // thread runs them.
            scheduler.submitSequentialTask(() -> {
                order.add(number);
                sequentialDone.countDown();
            });
        }

        assertTrue(delayed.await(10, TimeUnit.SECONDS));
        assertTrue(ticks.await(10, TimeUnit.SECONDS));
        assertTrue(sequentialDone.await(10, TimeUnit.SECONDS));
        // The equal list shows the sequential commands ran one after another in submission order.
        assertEquals(List.of(0, 1, 2, 3, 4), order);

        // After stopping, the scheduler reports shutdown and the periodic future is done, so
        // stopping also ends repeating work.
        scheduler.stopScheduler(5);
        assertTrue(scheduler.isShutdown());
        assertTrue(periodic.isDone());
    }

    @Test
    void failingCommandsAreLoggedNotRethrown() throws Exception {
        final AtomicInteger runs = new AtomicInteger();
        final CountDownLatch ticks = new CountDownLatch(3);
        final ScheduledFuture<?> periodic = TaskScheduler.getInstance().scheduleWithFixedDelay(() -> {
            ticks.countDown();
            // Only the first run throws; the count still reaching three shows the failure did not
            // end the schedule.
            if (runs.incrementAndGet() == 1) {
                throw new IllegalStateException("first tick fails");
            }
        }, 0, 10, TimeUnit.MILLISECONDS);
        try {
            assertTrue(ticks.await(10, TimeUnit.SECONDS));
        } finally {
            // Cancelled in finally, so the command stops even when the wait fails.
            periodic.cancel(false);
        }

        final ScheduledFuture<String> failing = TaskScheduler.getInstance().schedule(() -> {
            throw new IllegalStateException("callable fails");
        }, 0, TimeUnit.MILLISECONDS);
        // The callable's exception does not reach get; the future completes with null.
        assertNull(failing.get(10, TimeUnit.SECONDS));
    }
}
