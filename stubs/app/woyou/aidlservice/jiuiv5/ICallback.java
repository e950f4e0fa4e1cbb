/*
 * Stand-in for the Sunmi printer service's callback type; the app passes null for it.
 */
package woyou.aidlservice.jiuiv5;

public interface ICallback {
}
