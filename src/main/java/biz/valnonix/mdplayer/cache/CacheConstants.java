/*
 * Package-private constants for the cache package: cache sizes, a multiplier, a kilobyte factor
 * and two thumbnail folder paths.
 */
package biz.valnonix.mdplayer.cache;

interface CacheConstants
{
    int LRU_CACHE_MAX_SIZE = 10;

    int MEMORY_MULTIPLIER = 8;

    int LARGE_LRU_CACHE_SIZE = 500;

    String THUMBNAILS_LARGE = "thumbnails/large";

    int KILOBYTES = 1024;

    String THUMBNAILS_SMALL = "thumbnails/small";

    int SMALL_LRU_CACHE_SIZE = 100;
}
