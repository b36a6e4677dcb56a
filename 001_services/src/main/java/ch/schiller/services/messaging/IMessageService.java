package ch.schiller.services.messaging;

import java.util.function.Consumer;

/**
 * Message Service (publish / subscribe).
 * Messages are delivered on the JavaFX application thread, so subscribers should expect receiving
 * messages from a different thread than the publisher's.
 */
public interface IMessageService {
    /**
     * Register a listener which wants to receive messages
     * @param listener Listener
     */
    void addListener(IMessageListener<?> listener);

    /**
     * Remove a listener from the message service
     * @param listener Listener
     */
    void removeListener(IMessageListener<?> listener);

    /**
     * Register a listener for a special message type with a generic consumer
     * @param messageType Message type
     * @param messageConsumer Consumer which is informed when a message was sent
     * @param <T> Type of the message
     */
    <T> void addListener(EMessageType messageType, Consumer<Message<T>> messageConsumer);

    /**
     * Remove a listener from the internal data structure
     * @param messageType Message type
     * @param messageConsumer Consumer to unregister
     * @param <T> Type of the message
     */
    <T> void removeListener(EMessageType messageType, Consumer<Message<T>> messageConsumer);

    /**
     * Publish a message to its listeners
     * @param message Message to publish
     */
    void publish(Message<?> message);
}
