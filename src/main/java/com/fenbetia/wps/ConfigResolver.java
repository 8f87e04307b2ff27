package com.fenbetia.wps;

import com.fenbetia.config.Config;
import com.fenbetia.config.Tunables;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.SystemPropertyReader;
import com.fenbetia.spi.app.FilesDirectory;
import com.fenbetia.spi.app.StringResources;
import com.fenbetia.spi.prefs.Preferences;
import com.fenbetia.util.MathUtil;

import java.util.Properties;

/**
 * Resolves typed settings from an ordered chain of sources; the first source that yields a string
 * wins, and the default is used only when all of them come up empty.
 */
public class ConfigResolver {

    /**
     * Interface used to convert a string to a specific type. This is used with the {@link
     * #convert(String, Object, ValueParser)} method.
     */
    private static interface ValueParser {

        /**
         * The conversion method.
         *
         * @param valueString the string containing a value of a specific type
         *
         * @return the value in the string, if it could be converted to the desired type
         *
         * @throws NumberFormatException if the value could not be converted to the desired type
         */
        public Object parse(String valueString);
    }

    // the prefix related to this service
    private static final String keyPrefix = Config.get("prefix", "");

    /**
     * This class is used to convert a value in a string to a long
     */
    private static final ValueParser longParser = new ValueParser() {

        // Long.valueOf throws NumberFormatException on text like "12a" or "", which convert turns
        // into the default.
        @Override
        public Object parse(String valueString) {
            return Long.valueOf(valueString);
        }
    };

    /**
     * This class is used to convert a value in a string to an int
     */
    private static final ValueParser intParser = new ValueParser() {

        @Override
        public Object parse(String valueString) {
            // Integer.valueOf rejects surrounding spaces and values past the int range, so " 5" or
            // "3000000000" yields the default.
            return Integer.valueOf(valueString);
        }
    };

    /**
     * This class is used to convert a value in a string to a float
     */
    private static final ValueParser floatParser = new ValueParser() {

        @Override
        public Object parse(String valueString) {
            return Float.valueOf(valueString);
        }
    };

    /**
     * This class is used to convert a value in a string to a double
     */
    private static final ValueParser doubleParser = new ValueParser() {

        @Override
        public Object parse(String valueString) {
            return Double.valueOf(valueString);
        }
    };

    /**
     * This class is used to convert a value in a string to a boolean
     */
    private static final ValueParser boolParser = new ValueParser() {

        @Override
        public Object parse(String valueString) {
            // Boolean.valueOf never throws, so a malformed boolean such as "yes" resolves to false
            // rather than to the default.
            return Boolean.valueOf(valueString);
        }
    };

    /**
     * This class is used to convert a value in a string to a string
     */
    private static final ValueParser stringParser = new ValueParser() {

        @Override
        public Object parse(String valueString) {
            return valueString;
        }
    };

    /**
     * Every source is set in the synchronized init but read by getters without the lock, so the
     * fields are volatile.
     */
    private volatile StringResources stringSource;
    private volatile FilesDirectory numberSource;

    /**
     * Stays null if opening the bin fails; every lookup then skips the override step, and a later
     * init call tries again.
     */
    private volatile Preferences overrideSource;

    private volatile Properties properties;

    private volatile SystemPropertyReader persistentStore;

    /**
     * @param name the name of the bin we should open
     *
     * @param context the Context
     */
    public synchronized void init(ContextSource context, String name) {
        // Each source is created only while still null, so repeated init calls keep sources that
        // already exist.
        if (this.overrideSource == null) {
            final Preferences pref = Preferences.getInstance(context);
            if (pref.open(name)) {
                this.overrideSource = pref;
            }
        }

        if (this.stringSource == null) {
            this.stringSource = StringResources.get(context);
        }

        if (this.numberSource == null) {
            this.numberSource = FilesDirectory.get(context);
        }

        // The Tunables flags are read at each init, so a source left out earlier is created by a
        // later init once its flag is on.
        if (this.persistentStore == null && Tunables.prefUseSystemProp) {
            this.persistentStore = SystemPropertyReader.create();
        }

        if (this.properties == null && Tunables.prefUseFileProp) {
            properties = new Properties();
        }
    }

    public double getDoubleInRange(String key, double defaultValue, double minValue,
            double maxValue) {
        // first see if we're dealing with an override double
        final Double overrideVal = this.fetchDouble(key);
        // A typed override is returned unclamped: an override of 5.0 with a range of 0 to 1 still
        // returns 5.0.
        if (overrideVal != null) {
            return overrideVal;
        }
        // use the double parser, and then clamp the result
        final double resultVal = ((Double) this.resolve(key, defaultValue, doubleParser));
        return MathUtil.clamp(resultVal, minValue, maxValue);
    }

    public float getFloatInRange(String key, float defaultValue, float minValue, float maxValue) {
        // first see if we're dealing with an override float
        final Float overrideVal = this.fetchFloat(key);
        // As with doubles, only values from the string chain are clamped, never the override.
        if (overrideVal != null) {
            return overrideVal;
        }
        // use the float parser, and then clamp the result
        final float resultVal = ((Float) this.resolve(key, defaultValue, floatParser));
        return MathUtil.clamp(resultVal, minValue, maxValue);
    }

    public int getInt(String key, int defaultValue) {
        // first see if we're dealing with an override integer
        final Integer overrideVal = this.fetchInteger(key);
        if (overrideVal != null) {
            return overrideVal;
        }

        // use the int parser
        return (Integer) this.resolve(key, defaultValue, intParser);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return this.getBooleanFrom(key, "", defaultValue);
    }

    /**
     * The clamp wraps getInt, so here override values are clamped too, unlike in getDoubleInRange.
     */
    public int getIntInRange(String key, int defaultValue, int minValue, int maxValue) {
        return MathUtil.clamp(getInt(key, defaultValue), minValue, maxValue);
    }

    public long getLong(String key, long defaultValue) {
        // first see if we're dealing with an override long
        final Long overrideVal = this.fetchLong(key);
        if (overrideVal != null) {
            return overrideVal;
        }

        // use the long parser
        return (Long) this.resolve(key, defaultValue, longParser);
    }

    public long getLongInRange(String key, long defaultValue, long minValue, long maxValue) {
        return MathUtil.clamp(getLong(key, defaultValue), minValue, maxValue);
    }

    public String getString(String key, String defaultValue) {
        return this.getStringFrom(key, "", defaultValue);
    }

    /**
     * A non-empty category replaces the whole system-property key, prefix included; the other
     * sources still look up the bare key.
     */
    public String getStringFrom(String key, String category, String defaultValue) {
        // use the string parser
        return (String) this.resolveScoped(key, category, defaultValue, stringParser);
    }

    public boolean getBooleanFrom(String key, String category, boolean defaultValue) {
        // check if we should override the boolean by checking an override setting
        final Boolean overrideVal = this.fetchBoolean(key);
        // The override is looked up by key alone; the category plays no part in it.
        if (overrideVal != null) {
            return overrideVal;
        }

        // use the boolean parser
        return ((Boolean) this.resolveScoped(key, category, defaultValue, boolParser)).booleanValue();
    }

    /**
     * Checks if there is an override for the integer with this key, and if so, returns it as an int.
     * This will return null if the override preferences haven't been opened, or if there is no value
     * for this key.
     *
     * @param key the key of the int we're looking for
     *
     * @return a null if there's no value, the overriden integer if there is one
     */
    private Integer fetchInteger(String key) {
        if (this.overrideSource == null) {
            return null;
        }
        return this.overrideSource.getInt(key);
    }

    /**
     * Checks if there is an override for the long with this key, and if so, returns it as a long.
     * This will return null if the override preferences haven't been opened, or if there is no value
     * for this key.
     *
     * @param key the key of the long we're looking for
     *
     * @return a null if there's no value, the overriden long if there is one
     */
    private Long fetchLong(String key) {
        if (this.overrideSource == null) {
            return null;
        }
        return this.overrideSource.getLong(key);
    }

    /**
     * Checks if there is an override for the boolean with this key, and if so, returns it as a boolean.
     * This will return null if the override preferences haven't been opened, or if there is no value
     * for this key.
     *
     * @param key the key of the boolean we're looking for
     *
     * @return a null if there's no value, the overriden boolean if there is one
     */
    private Boolean fetchBoolean(String key) {
        if (this.overrideSource == null) {
            return null;
        }
        return this.overrideSource.getBoolean(key);
    }

    /**
     * Checks if there is an override for the float with this key, and if so, returns it as a float.
     * This will return null if the override preferences haven't been opened, or if there is no value
     * for this key.
     *
     * @param key the key of the float we're looking for
     *
     * @return a null if there's no value, the overriden float if there is one
     */
    private Float fetchFloat(String key) {
        if (this.overrideSource == null) {
            return null;
        }
        return this.overrideSource.getFloat(key);
    }

    /**
     * Checks if there is an override for the double with this key, and if so, returns it as a double.
     * This will return null if the override preferences haven't been opened, or if there is no value
     * for this key.
     *
     * @param key the key of the double we're looking for
     *
     * @return a null if there's no value, the overriden double if there is one
     */
    private Double fetchDouble(String key) {
        if (this.overrideSource == null) {
            return null;
        }
        return this.overrideSource.getDouble(key);
    }

    /**
     * Attempts to get a value for a given key from the override preferences, the system properties,
     * the properties, the {@link StringResources}, and then the static {@link Config}. The last search
     * is done using the key "tunable.key", and then the explicit key. If none of these return a valid
     * value, it will return the default that can be passed through.
     *
     * @param key the key of the value we want
     * @param defaultValue the default value we want returned if none of the methods can resolve the
     *            key
     * @param parser an interface which will convert the string to an object of the wanted type
     *
     * @return an object of the correct type for the key
     */
    private Object resolve(String key, Object defaultValue, ValueParser parser) {
        // Callers pass a boxed default of the same type the parser produces, so the cast on the
        // result holds for both paths.
        return this.resolveScoped(key, "", defaultValue, parser);
    }

    private Object resolveScoped(String key,
            String category,
            Object defaultValue,
            ValueParser parser) {
        final String result = this.lookupString(key, category);
        return convert(result, defaultValue, parser);
    }

    /**
     * Helper method to run a parser on a string
     *
     * @param s The string holding the value
     * @param defaultValue the default value to return if the string is null or can't be parsed
     * @param parser the value parsing methodology
     *
     * @return the new value represented by the string, or the default value
     */
    private static Object convert(String s, Object defaultValue, ValueParser parser) {
        if (s == null) {
            return defaultValue;
        }

        // Only NumberFormatException is caught; any other exception from a parser reaches the
        // caller.
        try {
            return parser.parse(s);
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Order: override preferences, system properties, Properties, string resources, Config
     * "tunable."+key, then Config key. An empty string counts as found everywhere except in the
     * system properties.
     */
    private String lookupString(String key, String category) {
        // try the override preferences
        if (this.overrideSource != null) {
            final String value = this.overrideSource.getString(key);
            if (value != null) {
                return value;
            }
        }

        if (this.persistentStore != null) {
            final String propKey;
            // keyPrefix is read once from Config at class load and applies only to the
            // system-property and string-resource keys.
            if (!category.isEmpty()) {
                propKey = category;
            } else {
                propKey = keyPrefix + key;
            }
            // Check the plain property first
            String value = this.persistentStore.getProperty(propKey);
            // An empty plain value falls through to "persist."+propKey; if that is empty too, the
            // search moves on to the Properties.
            if (value == null || value.isEmpty()) {
                // Then check persist.<property>
                value = this.persistentStore.getProperty("persist." + propKey);
            }
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }

        if (this.properties != null) {
            // The Properties are searched with the bare key, without keyPrefix.
            final String value = this.properties.getProperty(key);
            if (value != null) {
                return value;
            }
        }

        // try the string resources
        if (this.stringSource != null) {
            final String value = this.stringSource.getString(keyPrefix + key);
            if (value != null) {
                return value;
            }
        }
        // try Config with tunable.key
        String value = Config.get("tunable." + key, null);
        if (value != null) {
            return value;
        }

        // try Config with key
        value = Config.get(key, null);

        // leave by returning the value; will be null if all these places came up empty
        return value;
    }
}
