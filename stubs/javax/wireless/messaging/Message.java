/*
 * Stand-in for the JSR-120 (WMA) API, compile-only: no registry here serves it. At run time
 * MicroEmulator has no sms:// connection, so Connector.open fails and the SMS purchase answers
 * unpaid.
 */
package javax.wireless.messaging;

public interface Message {
}
