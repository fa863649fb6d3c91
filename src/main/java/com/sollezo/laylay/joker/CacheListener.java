package com.sollezo.laylay.joker;

/**
 * Marks the audio cache service as the place where cache records are kept; the activities hold it
 * under this type.
 */
public interface CacheListener {
}
