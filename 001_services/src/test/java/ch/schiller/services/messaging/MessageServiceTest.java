/*
 * Checks how the message service delivers messages on the JavaFX thread. Subscribers bound to a
 * type get only that type, global listeners see each message before typed ones and can decline it
 * through acceptMessage, and a removed listener gets nothing published after its removal. After
 * each batch of publishes, an empty FxToolkit.run comes before the assertions, so that deliveries
 * queued on the FX thread are done before the shared received list is read.
 */
package ch.schiller.services.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.services.FxToolkit;

class MessageServiceTest {

    /**
     * One instance per test: the first test reaches it through ServiceLookup, and the second calls
     * it directly.
     */
    private final MessageService registered = new MessageService();
    /**
     * Copy-on-write because listeners append on the FX thread while the test thread reads the
     * list.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void startFx() {
        FxToolkit.start();
    }

    /**
     * ServiceLookup is shared by all tests, so the instance the first test adds must be taken out
     * again after each test.
     */
    @AfterEach
    void unregister() {
        ServiceLookup.remove(registered);
    }

    @Test
    void subscriberOfATypeGetsItsMessagesOnTheFxThreadUntilUnsubscribed() throws Exception {
        ServiceLookup.add(registered);
        // Expected to find the instance added just above.
        final IMessageService messageService = ServiceLookup.lookup(IMessageService.class);
        final Throwable failure = new IOException("disk full");
        // Checks that the payload is the very same exception instance, then records the type and
        // whether delivery ran on the FX thread, e.g. "RecordingStoreFailed on FX".
        final Consumer<Message<Throwable>> subscriber = message -> {
            assertSame(failure, message.getPayload());
            received.add(message.getType() + (Platform.isFxApplicationThread() ? " on FX" : " off FX"));
        };
        messageService.addListener(EMessageType.RecordingStoreFailed, subscriber);

        messageService.publish(MessageFactory.createRecordingStoreFailedMessage(failure));
        // A message of another type, with a null payload, must not reach the subscriber, so the
        // list ends with one entry.
        messageService.publish(MessageFactory.createRecordingTransmittedMessage(null));
        FxToolkit.run(() -> { });
        assertEquals(List.of("RecordingStoreFailed on FX"), received);

        // After removal, republishing the same type leaves the list at the one earlier entry.
        messageService.removeListener(EMessageType.RecordingStoreFailed, subscriber);
        messageService.publish(MessageFactory.createRecordingStoreFailedMessage(failure));
        FxToolkit.run(() -> { });
        assertEquals(1, received.size());
    }

    @Test
    void globalListenersSeeEveryMessageFirstAndMayDeclineIt() throws Exception {
        // Declines only PatientDeleted, so that message never reaches messageReceived.
        final IMessageListener<Object> global = new IMessageListener<>() {
            @Override
            public boolean acceptMessage(final Message<Object> message) {
                return message.getType() != EMessageType.PatientDeleted;
            }

            @Override
            public void messageReceived(final Message<Object> message) {
                received.add("global " + message.getType());
            }
        };
        final Consumer<Message<Object>> typed = message -> received.add("typed " + message.getType());
        registered.addListener(global);
        registered.addListener(EMessageType.WorkItemCancelled, typed);

        registered.publish(MessageFactory.createWorkItemCancelledMessage(null));
        registered.publish(MessageFactory.createPatientDeletedMessage(null));
        FxToolkit.run(() -> { });
        // For one message, the global entry comes before the typed one; the declined
        // PatientDeleted left nothing because it has no typed subscriber either.
        assertEquals(List.of("global WorkItemCancelled", "typed WorkItemCancelled"), received);

        registered.removeListener(global);
        registered.publish(MessageFactory.createWorkItemCancelledMessage(null));
        FxToolkit.run(() -> { });
        // With the global listener gone, the third entry is the typed one alone.
        assertEquals("typed WorkItemCancelled", received.get(2));
        assertEquals(3, received.size());

        // listeners that unsubscribe themselves while a message is delivered: each still gets it
        final List<IMessageListener<Object>> oneShots = new ArrayList<>();
        // Each listener removes itself from inside messageReceived; the assertion expects removing
        // the first during delivery not to make the second miss the message. containsAll does not
        // check order.
        for (final String name : List.of("first", "second")) {
            oneShots.add(new IMessageListener<>() {
                @Override
                public boolean acceptMessage(final Message<Object> message) {
                    return true;
                }

                @Override
                public void messageReceived(final Message<Object> message) {
                    received.add(name);
                    registered.removeListener(this);
                }
            });
        }
        oneShots.forEach(registered::addListener);
        registered.publish(MessageFactory.createPatientDeletedMessage(null));
        FxToolkit.run(() -> { });
        assertTrue(received.containsAll(List.of("first", "second")), received::toString);
    }
}
