package org.galteza.pdf2;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * LinkedHashMap holding at most 500 entries, removing the eldest
 * beyond that. Used as a Least-Recently-Used cache.
 *
 */
final class LruCache extends LinkedHashMap {
  
  LruCache(int initialCapacity, float loadFactor, boolean accessOrder) {
    super(initialCapacity, loadFactor, accessOrder);
  }

  protected boolean removeEldestEntry(Map.Entry eldest) {
    // Checked after each insert. With accessOrder true the least recently accessed entry goes,
    // otherwise the oldest inserted.
    return size() > 500;
  }
}
