package yfve.core;

/**
 * Base interface for Core managers. Notified when the connection to Core is lost.
 */
public interface CoreManagerBase {
    /**
     * Called by Core under its manager lock, just before this manager is dropped from the cache.
     */
    void onCoreDisconnected();
}
