/*
 * Builds a device's candidate usernames and stores username lists per realm in preferences.
 * generateUsernames fills a caller's list with up to three entries, in this order: the platform
 * device ID, a hashed telephony ID and a hashed string read from the Wi-Fi adapter. It also
 * reports whether the telephony ID was missing on a device that supports telephony. loadUsernames
 * and saveUsernames share one key scheme: the preferences name comes from the realm, and the key
 * comes from the namespace and the username. decodeKey is static and separate; it unpacks a
 * compressed, tab-separated key string.
 */
package com.fenbetia.wps;

import com.fenbetia.spi.Base64Decoder;
import com.fenbetia.spi.ContextSource;
import com.fenbetia.spi.DeviceInfo;
import com.fenbetia.spi.app.PermissionCheck;
import com.fenbetia.spi.telephony.DeviceIdSource;
import com.fenbetia.spi.telephony.RilUnavailableException;
import com.fenbetia.spi.telephony.TelephonyException;
import com.fenbetia.spi.prefs.Preferences;
import com.fenbetia.spi.report.Logger;
import com.fenbetia.spi.wifi.WifiAdapter;
import com.fenbetia.spi.wifi.WifiException;
import com.fenbetia.util.CollectionUtils;
import com.fenbetia.util.Md5Hash;
import com.fenbetia.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.InflaterInputStream;

public class UsernameGenerator
{
    private final Logger          log = Logger.getLogger(getClass());

    /**
     * A decoded key is accepted only when its first tab-separated token equals this value.
     */
    private static String         version = "1";
    private final String          namespace;

    private static final String   AUTH_KEY = "auth:";
    private static final String   SEPARATOR = ":";

    private final ContextSource context;

    /**
     * A null namespace is stored as "" so authKey never embeds "null"; for example, a null
     * namespace and username "u" give the key "auth::u".
     */
    public UsernameGenerator(ContextSource context, String namespace) {
        this.context = context;
        if (namespace == null) {
            this.namespace = "";
        }
        else {
            this.namespace = namespace;
        }
    }

    /**
     * Converts the URL-safe text to standard Base64, decodes it and inflates it with zlib. It then
     * splits the result on tabs and returns the third token, but only when there are exactly three
     * tokens and the first equals version. Empty output, a wrong token count or a version mismatch
     * gives null. Any exception, including bad Base64 or a bad zlib stream, is logged and also
     * gives null.
     */
    public static String decodeKey(String encoded)
    {
        try {
            Base64Decoder decoder = Base64Decoder.create();
            byte[] decoded = decoder.decode(toStandardBase64(encoded).getBytes());
            byte[] tmp = new byte[512];
            InputStream is = new InflaterInputStream(new ByteArrayInputStream(decoded));
            int bytesRead;
            try {
                // Only the bytes this single read returns, at most 512, are parsed; -1 means the
                // inflated stream was empty.
                bytesRead = is.read(tmp);
            } finally {
                is.close();
            }
            if (bytesRead == -1) {
                return null;
            }
            String[] decodedTokens = new String(tmp, 0, bytesRead).split("\t");
            if (decodedTokens.length != 3) {
                return null;
            }
            if (!decodedTokens[0].equals(version)) {
                return null;
            }
            return decodedTokens[2];
        } catch (Exception e) {
            Logger.getLogger(UsernameGenerator.class).error("failed to decode key", e);
        }
        return null;
    }

    /**
     * Each realm gets its own preferences name; for example, realm "r" opens "r:".
     */
    private static String preferencesName(String name)
    {
        return name + SEPARATOR;
    }

    /**
     * Both username and realm must be non-null and non-empty; a null auth is simply invalid.
     */
    public static boolean isValidAuthentication(WPSAuthentication auth)
    {
        return ((auth != null) &&
                (auth.getUsername() != null) &&
                (auth.getUsername().length() > 0) &&
                (auth.getRealm() != null) &&
                (auth.getRealm().length() > 0));
    }

    /**
     * Returns null both without a context and when the platform reports a null or empty ID, so
     * callers only need to test for null.
     */
    private String getDeviceId()
    {
        if (context == null) {
            log.info("no device ID in JDK environment");
            return null;
        }
        
        DeviceInfo deviceInfo = DeviceInfo.getInstance();
        String deviceId = deviceInfo.getDeviceId(context);
        if ((deviceId == null) || (deviceId.length() == 0)) {
            if (log.isDebugEnabled()) {
                log.debug("bad device ID: " + deviceId);
            }
            return null;
        }

        return deviceId;
    }

    private String authKey(String username) {
        return AUTH_KEY + namespace + SEPARATOR + username;
    }
    
    /**
     * Returns the formatted ID, or null, paired with a telephony-supported flag taken from
     * getTelephonyInfo. That flag is what generateUsernames uses to report a missing ID.
     */
    private Pair getImei()
    {
        // read the IMEI, if the phone state permission was granted
        Pair telephonyInfo = getTelephonyInfo();
        String imei = (String) telephonyInfo.first;

        // see if the device supports telephony
        boolean deviceSupportsTelephony = (Boolean) telephonyInfo.second;

        if (imei == null) {
            if (log.isDebugEnabled()) {
                log.debug("IMEI is null (telephony device supported: " + deviceSupportsTelephony + ")");
            }

            return Pair.of(null, deviceSupportsTelephony);
        }

        // IMEIs shorter than 12 characters are treated as invalid
        if (imei.length() < 12) {
            if (log.isDebugEnabled()) {
                log.debug("IMEI is invalid: " + imei);
            }
            // The flag is forced to false here, so a too-short ID never makes generateUsernames
            // report a missing one.
            return Pair.of(null, false);
        }

        // the IMEI is not used as is but encoded as a combination of an MD5 hash and a CRC16

        return Pair.of(formatImeiId(imei), deviceSupportsTelephony);
    }

    /**
     * The result is the MD5 hash of the raw string, a hyphen, then the CRC16 as four hex digits.
     * %04x prints a short as unsigned, so -1 appears as ffff.
     */
    private String formatImeiId(String imei)
    {
        return Md5Hash.hash(imei) + "-" + String.format("%04x", crc16(imei));
    }

    /**
     * Values under 12 characters are rejected in the same way as short telephony IDs, then hashed
     * by the same formatImeiId.
     */
    private String getMacId()
    {
        String mac = getMac();
        if ((mac == null) || (mac.length() < 12)) {
            if (log.isDebugEnabled()) {
                log.debug("bad hardware MAC: " + mac);
            }
            return null;
        }

        // the MAC is not used as is but encoded the same way as the IMEI
        return formatImeiId(mac);
    }

    /**
     * Bit-by-bit CRC using 0x8408, the reflected form of polynomial 0x1021. It starts from 0xffff
     * and complements the result, which is then narrowed to 16 bits.
     */
    private static short crc16(String s) {
        byte[] bytes = s.getBytes();
        int crc = 0xffff;
        for (byte b : bytes) {
            crc = crc ^ b;
            for (int i = 7; i >= 0; i--) {
                // -(crc & 1) is all ones when the low bit is set and zero otherwise, so the
                // polynomial is XORed in only after shifting out a 1 bit.
                crc = (crc >>> 1) ^ (-(crc & 1) & 0x8408);
            }
        }
        return (short) (~crc);
    }

    /**
     * A WifiException is logged and turned into null, which getMacId and getMacPrefix both treat
     * as having no value.
     */
    private String getMac()
    {
        try {
            WifiAdapter adapter = WifiAdapter.create(context);
            return adapter.getConnectedSsid();
        }
        catch(WifiException e) {
            log.warning("WifiManager", e);
            return null;
        }
    }

    /**
     * Maps '-' to '+' and '_' to '/', then pads to a multiple of four; for example, a 6-character
     * input gets "==" and an 8-character input gets none.
     */
    private static String toStandardBase64(String s) {
        return
            s.replace('-', '+').replace('_', '/') +
            "====".substring(0, (4 - s.length() % 4) % 4);
    }

    /**
     * Returns the ID paired with whether telephony is usable. Missing permission,
     * RilUnavailableException and SecurityException all give (null, false). A TelephonyException
     * gives (null, true), so only that failure counts as an ID missing on a telephony device.
     */
    private Pair getTelephonyInfo()
    {
        if (!PermissionCheck.get(context).hasPhoneStatePermission()) {
            log.debug("caller does not have permission to access phone state");
            return Pair.of(null, false);
        }

        try {
            DeviceIdSource deviceIdSource = DeviceIdSource.create(context);
            return Pair.of(deviceIdSource.getDeviceId(), true);
        } catch (RilUnavailableException e) {
            log.warning("TelephonyManager", e);
            return Pair.of(null, false);
        } catch (TelephonyException e) {
            log.warning("TelephonyManager", e);
            return Pair.of(null, true);
        } catch (SecurityException e) {
            log.warning("TelephonyManager", e);
            return Pair.of(null, false);
        }
    }

    /**
     * Returns the first 8 characters, or null when the value is missing or shorter than 8.
     */
    String getMacPrefix() {
        String mac = getMac();
        
        if (mac == null || mac.length() < 8) {
            log.warn("could not extract MAC prefix");
            return null;
        }
        
        return mac.substring(0, 8);
    }
    
    /**
     * Returns null when the realm's preferences can't be opened, an empty list when no value is
     * stored, and otherwise the stored value split on commas.
     */
    List loadUsernames(WPSAuthentication auth)
    {
        Preferences prefs = Preferences.getInstance(context);
        String url = auth.getRealm();
        if (!prefs.open(preferencesName(url))) {
            if (log.isWarnEnabled()) {
                log.warn("failed to open preferences(" + url + " for reading");
            }
            return null;
        }
        String username = auth.getUsername();
        String key = authKey(username);
        String value = prefs.getString(key);
        prefs.close();
        if(log.isInfoEnabled()) {
            log.info(key + " = " + value);
        }
        if (value == null) {
            return new ArrayList();
        }
        else {
            // Arrays.asList gives a fixed-size list, so callers can't add to or remove from the
            // result.
            return Arrays.asList(value.split(","));
        }
    }

    /**
     * Stores the list joined with commas under the same key loadUsernames reads. Closing happens
     * in finally, so the preferences are released even if put throws.
     */
    boolean saveUsernames(WPSAuthentication auth, List usernames)
    {
        Preferences prefs = Preferences.getInstance(context);
        String url = auth.getRealm();
        if (!prefs.open(preferencesName(url))) {
            if (log.isWarnEnabled()) {
                log.warn("failed to open preferences(" + url + " for writing");
            }
            return false;
        }
        try {
            String username = auth.getUsername();
            String key = authKey(username);
            String value = CollectionUtils.join(usernames, ",");
            return prefs.put(key, value);
        } finally {
            prefs.close();
        }
    }

    /**
     * Generate the potential usernames for this device.
     * 
     * @param usernames
     *            list filled with the potential usernames
     * @return true if no IMEI could be read although the device supports
     *         telephony, false otherwise
     */
    public boolean generateUsernames(List usernames)
    {
        // start from an empty list
        usernames.clear();

        // add device id to list of usernames, if we have one
        String deviceId = getDeviceId();
        if (deviceId != null) {
            usernames.add(deviceId);
        }
        
        // add IMEI to list of usernames, if we have one
        Pair imeiPair = getImei();
        String imeiId = (String) imeiPair.first;
        if (imeiId != null) {
            usernames.add(imeiId);
        }

        // do we have a MAC address to submit?
        String macId = getMacId();
        if (macId != null) {
            usernames.add(macId);
        }

        if (log.isInfoEnabled()) {
            log.info("generated usernames: " + usernames);
        }

        // True only when no telephony ID was produced although getTelephonyInfo reported telephony
        // as usable.
        return imeiPair.first == null && (Boolean) imeiPair.second;
    }

    String getNamespace() {
        return namespace;
    }
}
