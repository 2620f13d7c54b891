/*
 * Stand-in for the Wireless Messaging API (JSR 120), which the phone supplies and no registry serves:
 * the base of every message, with no member the game calls.
 */
package javax.wireless.messaging;

/**
 * Unlike JSR 120's Message, this declares no methods such as getAddress or setAddress.
 */
public interface Message {
}
