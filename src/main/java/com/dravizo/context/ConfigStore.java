/*
 * Keeps accelerator settings as strings in a Preferences store, reached through one lazily created
 * instance. Every read and write opens the store with the accelerator. prefix, does its work and
 * closes it again. When open returns false, writes are dropped and reads return their default. The
 * stored config string is parsed once and the parsed map is cached until the string is replaced or
 * cleared.
 */
package com.dravizo.context;

import com.fenbetia.spi.ContextHolder;
import com.fenbetia.spi.Timestamp;
import com.fenbetia.spi.prefs.Preferences;

import java.util.Map;

class ConfigStore {
    private static ConfigStore instance;

    private Preferences store;
    /**
     * Parsed form of the stored config; null means the next getConfig parses it again.
     */
    private Map configCache;

    private ConfigStore(ContextHolder holder) {
        store = Preferences.getInstance(holder);
    }

    synchronized static ConfigStore getInstance(ContextHolder holder) {
        if (instance == null) {
            instance = new ConfigStore(holder);
        }
        return instance;
    }

    private synchronized void put(String key, String value) {
        if (!isEnabled()) {
            return;
        }
        store.put(key, value);
        flush();
    }

    /**
     * Returns dflt both when the store cannot be opened and when the key is absent; the close
     * happens only on the opened path.
     */
    private synchronized String get(String key, String dflt) {
        if (!isEnabled()) {
            return dflt;
        }
        String value = store.getString(key);
        flush();
        return value != null ? value : dflt;
    }

    private static Map parseConfig(String raw) {
        return new MapStringParser().parseParams(raw);
    }

    private synchronized boolean isEnabled() {
        return store.open("accelerator.");
    }

    private synchronized void flush() {
        store.close();
    }

    String getKey() {
        return get("key", "");
    }

    void setConfigAge(Timestamp age) {
        // Stores the absolute time the timestamp refers to, not its age: at now 100000 with 5000
        // ms elapsed it saves "95000", and getConfigAge turns that back into an elapsed span.
        put("config_age", age == null ? null : String.valueOf(System.currentTimeMillis() - age.elapsed()));
    }

    void setKey(String key) {
        put("key", key == null ? "" : key);
    }

    void setOptedIn(boolean optedIn) {
        put("opted_in", Boolean.toString(optedIn));
    }

    String getClientId() {
        return get("client_id", null);
    }

    void setClientId(String clientId) {
        assert clientId != null;
        put("client_id", clientId);
    }

    void setConfigChanged(boolean changed) {
        put("config_changed", String.valueOf(changed));
    }

    String getUserUuid() {
        return get("user_uuid", "");
    }

    void setUserUuid(String userUuid) {
        put("user_uuid", userUuid == null ? "" : userUuid);
    }

    /**
     * Tri-state: null when never set, otherwise true only for the stored text true, ignoring case.
     */
    Boolean getOptedIn() {
        String optedIn = get("opted_in", null);
        if (optedIn == null) {
            return null;
        } else {
            return Boolean.parseBoolean(optedIn);
        }
    }

    synchronized void setConfig(String config) {
        // The cache is cleared before the write, so the next getConfig parses whatever is stored
        // afterwards.
        configCache = null;
        put("config", config);
    }

    synchronized Map getConfig() {
        if (configCache == null) {
            configCache = parseConfig(get("config", null));
        }
        return configCache;
    }

    void setConfigHash(String configHash) {
        put("config_hash", configHash);
    }

    synchronized void clearConfig() {
        // The store is opened once for all four removals and closed once; the cache is only
        // cleared when the store opens.
        if (!isEnabled()) {
            return;
        }
        configCache = null;
        store.remove("config");
        store.remove("config_hash");
        store.remove("config_changed");
        store.remove("config_age");
        flush();
    }

    String getConfigHash() {
        return get("config_hash", null);
    }

    Boolean getConfigChanged() {
        String changed = get("config_changed", null);
        if (changed == null) {
            return null;
        } else {
            return Boolean.parseBoolean(changed);
        }
    }

    Timestamp getConfigAge() {
        String age = get("config_age", null);
        if (age == null) {
            return null;
        } else {
            // With "95000" stored and now 102000, this passes 7000 ms to Timestamp.before.
            return Timestamp.before(System.currentTimeMillis() - Long.parseLong(age));
        }
    }
}
