/*
 * Gathers hits into three stores: a plain list, an extra list and a multimap indexed by integer
 * key. A shared set records the MAC address of every hit added by any path. size() counts those
 * distinct addresses, not hits, so two hits from one address count once. absorb() appends
 * everything from another collection, while mergeFrom() fills only the parts that are still empty.
 */
package com.fenbetia.wps.cache;

import com.fenbetia.spi.wifi.MacAddress;
import com.fenbetia.util.ListMultiMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HitCollection implements Countable {
  private final List<Hit> hits = new ArrayList<>();
  private final List<Hit> extraHits = new ArrayList<>();
  private final ListMultiMap<Integer, Hit> hitsByKey = new ListMultiMap<>();
  /**
   * Kept in step by every add and merge method; adding to the lists returned by the getters
   * bypasses it.
   */
  private final Set<MacAddress> keys = new HashSet<>();

  public List<Hit> getHits() {
    return hits;
  }

  public void addIndexedHit(Hit hit, int mapKey) {
    // Null hits are skipped, so neither the index nor the key set sees them.
    if (hit != null) {
      hitsByKey.addValue(mapKey, hit);
      keys.add(hit.getCell());
    }
  }

  public void addHit(Hit hit) {
    if (hit != null) {
      hits.add(hit);
      keys.add(hit.getCell());
    }
  }

  public void addAll(Collection<HitCollection> collections) {
    for (HitCollection collection : collections) {
      absorb(collection);
    }
  }

  public void absorb(HitCollection other) {
    // Repeated hits stay in the lists; only the key set collapses repeated addresses.
    hits.addAll(other.hits);
    extraHits.addAll(other.extraHits);
    hitsByKey.addAllFrom(other.hitsByKey);
    keys.addAll(other.keys);
  }

  public List<Hit> getExtraHits() {
    return extraHits;
  }

  /**
   * Completes this HitCollection with hits provided by another
   * HitCollection.
   *
   * @param other collection
   */
  public void mergeFrom(HitCollection other) {
    if (hits.isEmpty()) {
      for (Hit hit : other.hits) {
        hits.add(hit);
        keys.add(hit.getCell());
      }
    }
    if (extraHits.isEmpty()) {
      for (Hit hit : other.extraHits) {
        extraHits.add(hit);
        keys.add(hit.getCell());
      }
    }
    for (Map.Entry<Integer, List<Hit>> entry : other.hitsByKey.entrySet()) {
      // This local shadows the hits field and holds the list already stored under the key.
      List<Hit> hits = hitsByKey.get(entry.getKey());
      // Keys that already have hits here keep them; an absent or empty key 3 takes the other
      // collection's list for key 3.
      if (hits == null || hits.isEmpty()) {
        List<Hit> replacement = entry.getValue();
        hitsByKey.put(entry.getKey(), entry.getValue());
        for (Hit hit : replacement) {
          keys.add(hit.getCell());
        }
      }
    }
  }

  public void addExtraHit(Hit hit) {
    if (hit != null) {
      extraHits.add(hit);
      keys.add(hit.getCell());
    }
  }

  public ListMultiMap<Integer, Hit> getHitsByKey() {
    return hitsByKey;
  }

  public Set<MacAddress> getKeys() {
    return keys;
  }

  public int size() {
    return keys.size();
  }
}
