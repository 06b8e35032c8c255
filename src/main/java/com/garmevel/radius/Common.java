package com.garmevel.radius;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

/**
 * Platform specific functions to allow for Java access.
 */
class Common {

    /**
     * All non-analytics keys, including the install ID, share this preferences file. The analytics
     * methods take their file name from the caller instead.
     */
    private String mSharedPrefLocation = "GARMEVEL-Core-data";
    private Context mContext;

    /**
     * Default Constructor.
     *
     * @param context The application context.
     */
    Common(Context context) {
        mContext = context;
    }

    /**
     * Checks if phone is on mobile data or wireless.
     *
     * @return True if phone is on mobile data.
     */
    boolean isMobileConnection() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // no active network means not on mobile data
        return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Checks if app has permission to access microphone.
     *
     * @return True if app has permission to access microphone.
     */
    boolean hasMicrophonePermission() {
        return mContext.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Gets a unique identifier for the device, derived from the Android ID.
     *
     * @return The unique device ID.
     */
    String getUniqueDeviceId() {
        @SuppressLint("HardwareIds") final String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A name-based UUID from the Android ID bytes in the platform default charset. The same
        // Android ID always yields the same string, and unlike getInstallId nothing is stored.
        UUID androidUUID = UUID.nameUUIDFromBytes(androidId.getBytes());
        return androidUUID.toString();
    }

    /**
     * Gets the Android Release version.
     *
     * @return The Android Release version.
     */
    String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Gets the Android model.
     *
     * @return The Android model.
     */
    String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Gets the Android manufacture.
     *
     * @return The Android manufacture.
     */
    String getDeviceManufacture() {
        return Build.MANUFACTURER;
    }

    /**
     * Gets the current installation ID.
     *
     * @return The installation ID.
     */
    String getInstallId() {
        String INSTALL_ID_KEY = "systeminfo.installID";
        String installId = getStringFromSharedPrefs(INSTALL_ID_KEY);
        // An empty string stands for a missing key, since getStringFromSharedPrefs defaults to it.
        // A stored empty value would also be replaced.
        if (installId.isEmpty()) {
            installId = UUID.randomUUID().toString();
            // apply() updates the in-memory copy at once and writes to disk in the background, so
            // later calls in this process see the same ID. Clearing app data or uninstalling
            // produces a new one.
            putStringIntoSharedPrefs(INSTALL_ID_KEY, installId);
        }
        return installId;
    }

    /**
     * Store a string into shared preferences.
     *
     * @param key     Key of the shared preferences pair
     * @param variant Variant of the shared preferences pair
     */
    void putStringIntoSharedPrefs(String key, String variant) {
        SharedPreferences pref = mContext.getSharedPreferences(mSharedPrefLocation, Context.MODE_PRIVATE);
        pref.edit().putString(key, variant).apply();
    }

    /**
     * Get a string from shared preferences.
     *
     * @param key Key to search shared prefs.
     * @return The value associated with key.
     */
    String getStringFromSharedPrefs(String key) {
        SharedPreferences pref = mContext.getSharedPreferences(mSharedPrefLocation, Context.MODE_PRIVATE);
        // A missing key returns an empty string, so absence and a stored empty value look the
        // same.
        return pref.getString(key, "");
    }

    /**
     * Store a boolean into shared preferences using the same shared preferences object for
     * app installs.
     *
     * @param key   Key of the shared preferences pair
     * @param value Value of the shared preferences pair
     */
    void putBoolIntoSharedPrefs(String key, boolean value) {
        SharedPreferences pref = mContext.getSharedPreferences(mSharedPrefLocation, Context.MODE_PRIVATE);
        pref.edit().putBoolean(key, value).apply();
    }

    /**
     * Get a boolean from shared preferences.
     *
     * @param key Key to search shared prefs.
     * @return The value associated with key.
     */
    boolean getBoolFromSharedPrefs(String key) {
        SharedPreferences pref = mContext.getSharedPreferences(mSharedPrefLocation, Context.MODE_PRIVATE);
        // A missing key reads as false, indistinguishable from a stored false.
        return pref.getBoolean(key, false);
    }

    /**
     * Removes the value from shared preferences with the specified key.
     *
     * @param key The key used to search the shared preferences object.
     */
    void removePreference(String key) {
        SharedPreferences pref = mContext.getSharedPreferences(mSharedPrefLocation, Context.MODE_PRIVATE);
        pref.edit().remove(key).apply();
    }

    /**
     * Get the preference keys from the shared preferences.
     *
     * @return A list of all the keys
     */
    String[] getSharedPrefKeys() {
        SharedPreferences pref = mContext.getSharedPreferences(mSharedPrefLocation, Context.MODE_PRIVATE);
        Map<String, ?> allPrefs = pref.getAll();
        // copyOf with String[].class turns the Object[] of keys into a String[]. An empty file
        // gives an empty array.
        return Arrays.copyOf(allPrefs.keySet().toArray(), allPrefs.keySet().toArray().length, String[].class);
    }

    /**
     * Get all values stored within the shared preferences.
     *
     * @return A list of all the values
     */
    Map<String, ?> getAllSharedPrefs() {
        SharedPreferences pref = mContext.getSharedPreferences(mSharedPrefLocation, Context.MODE_PRIVATE);
        return pref.getAll();
    }

    /**
     * Store analytic data into shared preferences.
     *
     * @param key               Key of the shared preferences pair
     * @param variant           Value of the shared preferences pair
     * @param sharedPrefLocation The shared preference name where the variant will be stored
     */
    void putAnalyticsStringIntoSharedPrefs(String key, String variant, String sharedPrefLocation) {
        // sharedPrefLocation names a separate preferences file, independent of
        // mSharedPrefLocation.
        SharedPreferences pref = mContext.getSharedPreferences(sharedPrefLocation, Context.MODE_PRIVATE);
        pref.edit().putString(key, variant).apply();
    }

    /**
     * Get Garmevel analytic data from shared preferences.
     *
     * @param key     Key to search shared prefs.
     * @param sharedPrefLocation The name of the shared preference
     * @return The value associated with key.
     */
    String getAnalyticsStringFromSharedPrefs(String key, String sharedPrefLocation) {
        SharedPreferences pref = mContext.getSharedPreferences(sharedPrefLocation, Context.MODE_PRIVATE);
        // Same empty-string default for a missing key as getStringFromSharedPrefs.
        return pref.getString(key, "");
    }

    /**
     * Removes Garmevel analytic data with the specified key.
     *
     * @param key               The key used to search the shared preferences object.
     * @param sharedPrefLocation The shared preference name
     */
    void removeAnalyticsPreference(String key, String sharedPrefLocation) {
        SharedPreferences pref = mContext.getSharedPreferences(sharedPrefLocation, Context.MODE_PRIVATE);
        pref.edit().remove(key).apply();
    }

    /**
     * Get Garmevel analytic keys from shared prefs and return list of keys.
     * @param sharedPrefLocation The shared preference name
     * @return List of keys as string[]
     */
    String[] getAnalyticsSharedPrefKeys(String sharedPrefLocation) {
        SharedPreferences pref = mContext.getSharedPreferences(sharedPrefLocation, Context.MODE_PRIVATE);
        Map<String, ?> allPrefs = pref.getAll();
        return Arrays.copyOf(allPrefs.keySet().toArray(), allPrefs.keySet().toArray().length, String[].class);
    }

    /**
     * Get the version string of the SDK.
     *
     * @return The version string
     */
    static native String getVersion();

    /**
     * Gets the platform version string.
     *
     * @return The platform version string
     */
    String getPlatformSdkVersion() {
        // Hard-coded; Radius.getVersion returns the same literal, so change both together.
        return "1.2.0";
    }

    /**
     * Gets the maximum payload size for a particular profile.
     *
     * @param profile The GARMEVEL protocol profile
     * @return The max size in bytes that the profile supports.
     */
    static native int getMaxPayloadSizeBytes(String profile);

    /**
     * Check if SDK is initialized, i.e., if nativeCreate has been called.
     *
     * @return True if SDK has been initialized.
     */
    native boolean isInitialized();

    /**
     * Clears the pending transmission tones.
     */
    native void clearPendingTx();
}
