/*
 * Stand-in for the Wireless Messaging API (JSR 120): a message that carries text.
 */
package javax.wireless.messaging;

/**
 * JSR 120's TextMessage also has getPayloadText, which this lacks.
 */
public interface TextMessage extends Message {

    void setPayloadText(String data);
}
