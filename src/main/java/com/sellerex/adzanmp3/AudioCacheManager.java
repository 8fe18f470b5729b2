package com.sellerex.adzanmp3;

/**
 * The role of AudioCacheService as the screens see it. The screens only hold a reference of this
 * type (pendingLoader) and call the service itself, so the interface declares nothing.
 */
public interface AudioCacheManager {
}
