/*
 * Keeps an in-memory LRU layer in front of an optional L2Cache. An insert serializes the value,
 * writes the bytes to L2 when one is present, then puts the live object into the LRU map. A lookup
 * tries memory first and falls back to L2, deserializing the bytes and promoting the result back
 * into memory; expired or undecodable entries are removed from both levels. The two factory
 * methods pair each value type with its converters and its size measure: Java serialization with
 * item counts for DataItem, and unchanged arrays with byte counts for byte[].
 */
package com.google.tv.mediabrowser.service.newcache;

import android.util.LruCache;

import com.google.common.base.Function;
import com.google.common.base.Functions;
import com.google.tv.mediabrowser.MyLog;
import com.google.tv.mediabrowser.service.DataItem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

/**
 * Implements the L1 cache.
 */
public class L1CacheImpl<K> implements L1Cache<K> {
  private static final String TAG = L1CacheImpl.class.getSimpleName();

  /**
   * The capacity unit depends on the sizeOf override supplied by the factory method: data items
   * for the DataItem cache, bytes for the byte-array cache.
   */
  private final LruCache<String, CachedValue<K>> mLruCache;
  /**
   * May be null, in which case every operation works on memory only.
   */
  private final L2Cache mL2Cache;
  /**
   * Produces the bytes handed to L2. It runs on every insert, even when mL2Cache is null.
   */
  private final Function<K, byte[]> mSerializer;
  /**
   * Must return null for bytes it cannot decode, because lookupInternal treats null as a broken
   * entry and removes it.
   */
  private final Function<byte[], K> mDeserializer;

  /**
   * Private, so each instance comes from a factory that keeps the converters matched to the LRU
   * value type.
   */
  private L1CacheImpl(LruCache<String, CachedValue<K>> mLruCache,
      Function<K, byte[]> serializer,
      Function<byte[], K> deserializer,
      L2Cache l2cache) {
    this.mLruCache = mLruCache;
    this.mSerializer = serializer;
    this.mDeserializer = deserializer;
    mL2Cache = l2cache;
  }

  /**
   * Creates an L1 cache which stores DataItems. Takes a L2 cache for storing the cached values on
   * disk as well.
   *
   * @param size max size of the cache (number of data items)
   * @param l2cache L2 cache instance (can be shared between multiple L1 caches if they are more
   *        than one type they have to have special cache instances)
   * @return the created cache
   */
  public static L1CacheImpl<DataItem> newDataItemCache(int size, L2Cache l2cache) {
    // Each entry costs one unit plus one per child. A DataItem with 4 children uses 5 of the size
    // units, and one whose children are null uses 1.
    LruCache<String, CachedValue<DataItem>> mLruCache =
        new LruCache<String, CachedValue<DataItem>>(size) {
          @Override
          protected int sizeOf(String key, CachedValue<DataItem> value) {
            DataItem dataItem = value.data;
            return dataItem.getChildren() == null ? 1 : dataItem.getChildren().length + 1;
          }
        };
    // An IOException becomes a RuntimeException. Because insertInternal serializes first, a
    // failure leaves both levels unchanged.
    Function<DataItem, byte[]> serializer = new Function<DataItem, byte[]>() {
      @Override
      public byte[] apply(DataItem data) {
        try {
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          final ObjectOutputStream out = new ObjectOutputStream(bos);
          out.writeObject(data);
          out.close();
          return bos.toByteArray();
        } catch (IOException e) {
          throw new RuntimeException("Unable to serialized data item", e);
        }
      }
    };
    // Every read failure is logged and turned into null, which lookupInternal answers by removing
    // the entry from both levels.
    Function<byte[], DataItem> deserializer = new Function<byte[], DataItem>() {
      @Override
      public DataItem apply(byte[] data) {
        try {
          ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
          return (DataItem) in.readObject();
        } catch (StreamCorruptedException e) {
          MyLog.e(TAG, "Unable to deserialize data item", e);
        } catch (IOException e) {
          MyLog.e(TAG, "Unable to deserialize data item", e);
        } catch (ClassNotFoundException e) {
          MyLog.e(TAG, "Unable to deserialize data item", e);
        }
        return null;
      }
    };
    return new L1CacheImpl<DataItem>(mLruCache, serializer, deserializer, l2cache);
  }

  /**
   * Creates an L1 cache which stores byte arrays. Takes an L2 cache for storing the cached values
   * on disk as well.
   *
   * @param size max size of the cache (number of bytes)
   * @param l2cache L2 cache instance (can be shared between multiple L1 caches if they are more
   *        than one type they have to have special cache instances)
   * @return the created cache
   */
  public static L1CacheImpl<byte[]> newByteArrayCache(int size, L2Cache l2cache) {
    // Size is measured in bytes, so a 1024-byte array takes 1024 of the capacity.
    LruCache<String, CachedValue<byte[]>> mLruCache =
        new LruCache<String, CachedValue<byte[]>>(size) {
          @Override
          protected int sizeOf(String key, CachedValue<byte[]> value) {
            return value.data.length;
          }
        };
    // Byte arrays pass through unchanged in both directions, so this deserializer returns null
    // only when the stored data itself is null.
    Function<byte[], byte[]> identity = Functions.identity();
    return new L1CacheImpl<byte[]>(mLruCache, identity, identity, l2cache);
  }

  @Override
  public void insert(String uuid, K data, long expirationTimeMillis,
      String etag) {
    // The argument here is a time to live, not a timestamp. With now = 1000 and 500 passed in, the
    // entry expires at 1500.
    long now = System.currentTimeMillis();
    insertInternal(uuid, data, now, now + expirationTimeMillis, etag);
  }

  /**
   * Takes explicit timestamps instead of reading the clock. data must not be null, since its
   * runtime class name is sent to L2 as the item type. L2 is written before memory, so a failure
   * in serialization or in L2 leaves the LRU map untouched.
   */
  void insertInternal(String uuid, K data, long updateTime, long expirationTimeMillis,
      String etag) {
    byte[] serializedData = mSerializer.apply(data);
    if (mL2Cache != null) {
      mL2Cache.insert(uuid, serializedData, data.getClass().getSimpleName(), updateTime,
          expirationTimeMillis, etag);
    }
    CachedValue<K> cachedValue = new CachedValue<K>(uuid, data, updateTime, expirationTimeMillis,
        etag);
    mLruCache.put(uuid, cachedValue);
  }

  @Override
  public CachedValue<K> lookup(String uuid) {
    long now = System.currentTimeMillis();
    return lookupInternal(uuid, now);
  }

  /**
   * The expiry test is strict: an entry whose expirationTime equals now is still returned. An
   * expired memory entry is removed from both levels instead of falling through to L2.
   */
  CachedValue<K> lookupInternal(String uuid, long now) {
    // Lookup if entry is in LRU cache
    CachedValue<K> cachedValue = mLruCache.get(uuid);
    if (cachedValue != null) {
      if (cachedValue.expirationTime < now) {
        remove(uuid);
        return null;
      }
      return cachedValue;
    }
    if (mL2Cache == null) {
      return null;
    }
    // Try to get data from disk
    CachedValue<byte[]> byteCachedValue = mL2Cache.lookup(uuid, now);
    if (byteCachedValue == null) {
      // Well, item is neither on disk nor is in LRU Cache...
      return null;
    }
    K deserializedData = mDeserializer.apply(byteCachedValue.data);
    if (deserializedData == null) {
      // Item was broken or had invalid type
      remove(uuid);
      return null;
    }
    // Add to LRU Cache for faster future access
    cachedValue = new CachedValue<K>(uuid, deserializedData, byteCachedValue.updateTime,
        byteCachedValue.expirationTime, byteCachedValue.etag);
    mLruCache.put(uuid, cachedValue);
    return cachedValue;
  }

  @Override
  public void clearAll() {
    // Empties memory first, then L2.
    mLruCache.evictAll();
    if (mL2Cache != null) {
      mL2Cache.clearAll();
    }
  }

  @Override
  public void shutdown() {
    // Only L2 is shut down; the LRU map keeps its entries.
    if (mL2Cache != null) {
      mL2Cache.shutdown();
    }
  }

  @Override
  public void remove(String uuid) {
    // Drops the entry from both levels. This is also the path used for expired and undecodable
    // entries.
    mLruCache.remove(uuid);
    if (mL2Cache != null) {
      mL2Cache.remove(uuid);
    }
  }

  @Override
  public void updateTime(String uuid) {
    long now = System.currentTimeMillis();
    updateAddTimeInternal(uuid, now);
  }

  /**
   * CachedValue fields are final, so a new instance replaces the old one, keeping data, expiration
   * and etag. L2 is updated even when the entry is not in memory, and the get also marks the entry
   * as recently used.
   */
  public void updateAddTimeInternal(String uuid, long updateTime) {
    CachedValue<K> cachedValue = mLruCache.get(uuid);
    if (cachedValue != null) {
      cachedValue =
          new CachedValue<K>(uuid, cachedValue.data, updateTime, cachedValue.expirationTime,
              cachedValue.etag);
      mLruCache.put(uuid, cachedValue);
    }
    if (mL2Cache != null) {
      mL2Cache.updateTime(uuid, updateTime);
    }
  }
}
