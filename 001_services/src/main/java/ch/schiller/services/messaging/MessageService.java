/*
 * Keeps two registries of subscribers, one for listeners that see every message and filter it with
 * acceptMessage, and one keyed by message type, and delivers each published message on the JavaFX
 * application thread to the first registry and then to the second. Both registries hold
 * subscribers as weak keys, so a subscriber no longer referenced elsewhere may be dropped without
 * removeListener.
 */
package ch.schiller.services.messaging;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * Basic implementation of message service
 */
public class MessageService implements IMessageService {
    private final WeakHashMap<IMessageListener<?>, Void> listeners;

    private final EnumMap<EMessageType, WeakHashMap<Consumer, Void>> messageTypeListeners;

    public MessageService() {
        listeners = new WeakHashMap<>();
        messageTypeListeners = new EnumMap<>(EMessageType.class);
    }

    @Override
    public void addListener(IMessageListener<?> listener) {
        listeners.put(listener, null);
    }

    @Override
    public void removeListener(IMessageListener<?> listener) {
        listeners.remove(listener);
    }

    @Override
    public <T> void addListener(EMessageType messageType, Consumer<Message<T>> messageConsumer) {
        // The per-type map is created on first registration; adding the same consumer twice keeps
        // one entry, so it is still called once per message.
        final WeakHashMap<Consumer, Void> typeListeners = messageTypeListeners.computeIfAbsent(messageType,
                t -> new WeakHashMap<>());
        typeListeners.put(messageConsumer, null);
    }

    @Override
    public <T> void removeListener(EMessageType messageType, Consumer<Message<T>> messageConsumer) {
        final WeakHashMap<Consumer, Void> typeListeners = messageTypeListeners.get(messageType);
        if (typeListeners != null) {
            typeListeners.remove(messageConsumer);
        }
    }

    @Override
    public void publish(Message<?> message) {
        // A call from any other thread re-posts itself via runLater, and the re-run passes this
        // check and delivers, so callers off the JavaFX thread return before any listener runs.
        if (!Platform.isFxApplicationThread()) {
            // Start sending messages on the next cycle of the message loop (not guaranteed)
            Platform.runLater(() -> publish(message));
            return;
        }
        publishToGlobalListeners(message);
        publishToTypeListeners(message);
    }

    private void publishToGlobalListeners(Message<?> message) {
        // Iterates a copy, so a listener may add or remove listeners during delivery.
        for (IMessageListener listener : new ArrayList<>(listeners.keySet())) {
            if (listener.acceptMessage(message)) {
                listener.messageReceived(message);
            }
        }
    }

    private void publishToTypeListeners(Message<?> message) {
        final WeakHashMap<Consumer, Void> typeListeners = messageTypeListeners.get(message.getType());
        if (typeListeners == null) {
            return; // No listeners at all
        }
        // Consumers are raw, so each receives every message of its type whatever payload type it
        // was registered with; an exception from one listener stops delivery to the listeners
        // after it.
        for (final Consumer listener : new ArrayList<>(typeListeners.keySet())) {
            listener.accept(message);
        }
    }
}
