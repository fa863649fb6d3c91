/*
 * One-method callback interface, so an anonymous class can implement it.
 */
package com.sollezo.laylay.joker;

/**
 * Told about every change of a cache record, with the record's URI and its state.
 */
public interface Listener {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
