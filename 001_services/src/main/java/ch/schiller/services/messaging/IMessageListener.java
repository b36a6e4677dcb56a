package ch.schiller.services.messaging;

/**
 * Generic listener for {@link Message} objects
 * @param <T> Payload type
 */
public interface IMessageListener<T> {
    /**
     * Called before messageReceived on every publish; returning false skips delivery for this
     * listener only.
     */
    boolean acceptMessage(Message<T> message);
    void messageReceived(Message<T> message);
}
