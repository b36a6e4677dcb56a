package ch.schiller.services.messaging;

import java.util.Objects;

/**
 * Generic message object
 * @param <T> Payload type
 */
public final class Message<T> {
    private final EMessageType type;
    private final T payload;

    /**
     * Package-private so messages are built through MessageFactory; a null type throws at once, a
     * null payload is allowed.
     */
    Message(EMessageType type, T payload) {
        this.type = Objects.requireNonNull(type);
        this.payload = payload;
    }

    /**
     * @return Message type
     */
    public EMessageType getType() {
        return type;
    }

    /**
     * @return Payload object
     */
    public T getPayload() {
        return payload;
    }
}
