/*
 * Stand-in for the SMS billing service behind "sms://", which MicroEmulator's Connector finds by this name.
 * It answers unpaid: send() throws an IOException, unless a test's own call to setAccepting(true) has set
 * it to accept, and then it keeps the address and the text of the message for that test to read.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    private static boolean accepting;
    private static String sentAddress;
    private static String sentText;

    public static void setAccepting(boolean accept) {
        accepting = accept;
        sentAddress = null;
        sentText = null;
    }

    public static String getSentAddress() {
        return sentAddress;
    }

    public static String getSentText() {
        return sentText;
    }

    public javax.microedition.io.Connection open(final String name) throws IOException {
        return new MessageConnection() {

            // The type is ignored and a text message always comes back, whereas JSR 120 gives
            // other message types or refuses unknown ones.
            public Message newMessage(String type) {
                return new Text();
            }

            public void send(Message msg) throws IOException {
                if (!accepting) {
                    throw new IOException("SMS billing refused: unpaid");
                }
                // The address kept is the one passed to open, not one read from the message.
                sentAddress = name;
                sentText = ((Text) msg).text;
            }

            // Does nothing, so later sends still work, unlike JSR 120, where a closed connection
            // throws IOException.
            public void close() {
            }
        };
    }

    private static class Text implements TextMessage {

        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
