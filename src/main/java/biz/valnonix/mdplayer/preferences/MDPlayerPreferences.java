/*
 * Stores the app's settings and one-time flags as static getters and setters over the
 * application's default SharedPreferences. Every accessor fetches that store afresh through
 * getSharedPreferences, reads with a fixed default when the key is absent, and writes with
 * apply(), which updates memory at once and saves to disk in the background. Keys are the names of
 * the FieldKeys constants, and the two option enums are stored as their ordinals, so renaming a
 * key constant or reordering an enum changes which saved value is read. Two getters also write:
 * getFirstLaunch clears its flag and getRateDialogShownMillis seeds a timestamp.
 */
package biz.valnonix.mdplayer.preferences;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import biz.valnonix.mdplayer.MDPlayerApplication;

public class MDPlayerPreferences {

    /**
     * Resolves the default preferences of the application instance on each call with nothing
     * cached here, so every accessor depends on MDPlayerApplication.getInstance() returning a
     * usable context.
     */
    private static SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(MDPlayerApplication.getInstance());
    }

    /**
     * Read-and-clear flag: returns true only when the key was absent or still true, then stores
     * false, so a second call in the same launch already returns false.
     */
    public static boolean getFirstLaunch() {
        boolean value = getSharedPreferences().getBoolean(FieldKeys.FIRST_LAUNCH.name(), true);
        // Writes only while the flag is still set, so later calls do no edit at all.
        if (value)
            getSharedPreferences().edit().putBoolean(FieldKeys.FIRST_LAUNCH.name(), false).apply();
        return value;
    }

    public static boolean isUserAgreementAnswerReceived() {
        return getSharedPreferences().getBoolean(FieldKeys.AGREEMENT_ANSWER_RECEIVED.name(), false);
    }

    public static void setUserAgreementAnswerReceived() {
        getSharedPreferences().edit().putBoolean(FieldKeys.AGREEMENT_ANSWER_RECEIVED.name(), true).apply();
    }

    public static boolean isAnalyticsEnabled() {
        return getSharedPreferences().getBoolean(FieldKeys.ANALITYCS_ENABLED.name(), false);
    }

    public static void setAnalyticsEnabled(boolean b) {
        getSharedPreferences().edit().putBoolean(FieldKeys.ANALITYCS_ENABLED.name(), b).apply();
    }

    public static boolean getFirstScanFinished() {
        return getSharedPreferences().getBoolean(FieldKeys.FIRST_SCAN.name(), false);
    }

    public static void saveFirstScanFinished(boolean value) {
        getSharedPreferences().edit().putBoolean(FieldKeys.FIRST_SCAN.name(), value).apply();
    }

    public static boolean getDriveModeTipsShown() {
        return getSharedPreferences().getBoolean(FieldKeys.DRIVE_MODE_TIPS_SHOWN.name(), false);
    }

    public static void saveDriveModeTipsShown(boolean value) {
        getSharedPreferences().edit().putBoolean(FieldKeys.DRIVE_MODE_TIPS_SHOWN.name(), value).apply();
    }

    public static void saveMaxTextureSize(int maxTextureSize) {
        getSharedPreferences().edit().putInt(FieldKeys.MAX_TEXTURE_SIZE.name(), maxTextureSize).apply();
    }

    public static int getMaxTextureSize() {
        // 512 is returned until saveMaxTextureSize has stored a measured value.
        return getSharedPreferences().getInt(FieldKeys.MAX_TEXTURE_SIZE.name(), 512);
    }

    public static void saveLibraryViewMode(int viewMode) {
        getSharedPreferences().edit().putInt(FieldKeys.LIBRARY_VIEW_MODE.name(), viewMode).apply();
    }

    public static int getLibraryViewMode() {
        // 0 is the view mode used before any choice is saved; what each int means is decided by
        // the callers.
        return getSharedPreferences().getInt(FieldKeys.LIBRARY_VIEW_MODE.name(), 0);
    }

    public static boolean getMusicCustomSourcesEnabled() {
        return getSharedPreferences().getBoolean(FieldKeys.LIBRARY_MUSIC_CUSTOM_SOURCES.name(), false);
    }

    public static void saveMusicCustomSourcesEnabled(boolean enabled) {
        getSharedPreferences().edit().putBoolean(FieldKeys.LIBRARY_MUSIC_CUSTOM_SOURCES.name(), enabled).apply();
    }

    /**
     * Stored by ordinal, title as 0 and filename as 1, so new constants must go at the end to keep
     * saved values meaning the same.
     */
    public enum TrackDisplayOption {title, filename}

    public static void saveTrackDisplayOption(TrackDisplayOption trackDisplayOption) {
        getSharedPreferences().edit().putInt(FieldKeys.TRACK_DISPLAY_OPTION.name(), trackDisplayOption.ordinal()).apply();
    }

    public static TrackDisplayOption getTrackDisplayOption() {
        // Maps the stored int back through values(); with nothing stored it yields title, and a
        // stored int outside 0..1 would throw ArrayIndexOutOfBoundsException.
        return TrackDisplayOption.values()[getSharedPreferences().getInt(FieldKeys.TRACK_DISPLAY_OPTION.name(), TrackDisplayOption.title.ordinal())];
    }

    /**
     * Also stored by ordinal, NONE as 0 and RESUME as 1.
     */
    public enum HeadphonesPlugInAction {NONE, RESUME}

    public static void saveHeadphonesPlugInAction(HeadphonesPlugInAction headphonesPlugInAction) {
        getSharedPreferences().edit().putInt(FieldKeys.HEADPHONES_PLUG_IN.name(), headphonesPlugInAction.ordinal()).apply();
    }

    public static HeadphonesPlugInAction getHeadphonesPlugInAction() {
        // Defaults to NONE; the same values() lookup and range rule as getTrackDisplayOption
        // apply.
        return HeadphonesPlugInAction.values()[getSharedPreferences().getInt(FieldKeys.HEADPHONES_PLUG_IN.name(), HeadphonesPlugInAction.NONE.ordinal())];
    }

    public static boolean getEqualizerOn() {
        return getSharedPreferences().getBoolean(FieldKeys.EQUALIZER_ON.name(), false);
    }

    public static void saveEqualizerOn(boolean on) {
        getSharedPreferences().edit().putBoolean(FieldKeys.EQUALIZER_ON.name(), on).apply();
    }

    public static String getEqualizerCurrentSettings() {
        // Returns null when no equalizer settings were saved, so callers must handle the absent
        // case; the string's format is defined by the caller that saves it.
        return getSharedPreferences().getString(FieldKeys.EQUALIZER_CURRENT_SETTINGS.name(), null);
    }

    public static void saveEqualizerCurrentSettings(String value) {
        getSharedPreferences().edit().putString(FieldKeys.EQUALIZER_CURRENT_SETTINGS.name(), value).apply();
    }

    public static String getEqualizerCustomSettings() {
        return getSharedPreferences().getString(FieldKeys.EQUALIZER_CUSTOM_SETTINGS.name(), null);
    }

    public static void saveEqualizerCustomSettings(String value) {
        getSharedPreferences().edit().putString(FieldKeys.EQUALIZER_CUSTOM_SETTINGS.name(), value).apply();
    }

    public static boolean getTuneOn() {
        return getSharedPreferences().getBoolean(FieldKeys.TUNE_ON.name(), false);
    }

    public static void saveTuneOn(boolean on) {
        getSharedPreferences().edit().putBoolean(FieldKeys.TUNE_ON.name(), on).apply();
    }

    public static String getBassBoostSettings() {
        // Null means nothing has been saved yet, as with the equalizer strings.
        return getSharedPreferences().getString(FieldKeys.BASS_BOOST_SETTINGS.name(), null);
    }

    public static void saveBassBoostSettings(String value) {
        getSharedPreferences().edit().putString(FieldKeys.BASS_BOOST_SETTINGS.name(), value).apply();
    }

    public static String getVirtualizerSettings() {
        return getSharedPreferences().getString(FieldKeys.VIRTUALIZER_SETTINGS.name(), null);
    }

    public static void saveVirtualizerSettings(String value) {
        getSharedPreferences().edit().putString(FieldKeys.VIRTUALIZER_SETTINGS.name(), value).apply();
    }

    public static boolean getDriveModeOn() {
        return getSharedPreferences().getBoolean(FieldKeys.DRIVE_MODE_ON.name(), false);
    }

    public static void saveDriveModeOn(boolean driveModeOn) {
        getSharedPreferences().edit().putBoolean(FieldKeys.DRIVE_MODE_ON.name(), driveModeOn).apply();
    }

    public static boolean getDriveModeKeepScreenOn() {
        return getSharedPreferences().getBoolean(FieldKeys.DRIVE_MODE_KEEP_SCREEN_ON.name(), false);
    }

    public static void saveDriveModeeepScreenOn(boolean driveModeKeepScreenOn) {
        getSharedPreferences().edit().putBoolean(FieldKeys.DRIVE_MODE_KEEP_SCREEN_ON.name(), driveModeKeepScreenOn).apply();
    }

    public static void saveRateDialogShownMillis(long millis) {
        getSharedPreferences().edit().putLong(FieldKeys.RATE_DIALOG_SHOWN_MILLIS.name(), millis).apply();
    }

    public static long getRateDialogShownMillis() {
        // The first call seeds the key with the current time, so the rate dialog interval is
        // measured from that first query rather than from zero.
        if(!getSharedPreferences().contains(FieldKeys.RATE_DIALOG_SHOWN_MILLIS.name()))
            saveRateDialogShownMillis(System.currentTimeMillis());
        // apply() makes the seeded value visible in memory at once, so this read returns that
        // timestamp and the 0 default is not reached after seeding.
        return getSharedPreferences().getLong(FieldKeys.RATE_DIALOG_SHOWN_MILLIS.name(), 0);
    }

    public static boolean getRateDialogAskLater() {
        // Defaults to true, unlike the other flags apart from FIRST_LAUNCH, so asking later is
        // assumed until saveRateDialogAskLater(false) is called.
        return getSharedPreferences().getBoolean(FieldKeys.RATE_DIALOG_ASK_LATER.name(), true);
    }

    public static void saveRateDialogAskLater(boolean value) {
        getSharedPreferences().edit().putBoolean(FieldKeys.RATE_DIALOG_ASK_LATER.name(), value).apply();
    }

    public static boolean getCp1251PatchEnabled() {
        return getSharedPreferences().getBoolean(FieldKeys.CP1251_PATCH_ENABLED.name(), false);
    }

    public static void saveCp1251PatchEnabled(boolean enabled) {
        getSharedPreferences().edit().putBoolean(FieldKeys.CP1251_PATCH_ENABLED.name(), enabled).apply();
    }

    public static boolean getPermissionDenied() {
        return getSharedPreferences().getBoolean(FieldKeys.PERMISSION_DENIED.name(), false);
    }

    public static void savePermissionDenied(boolean denied) {
        getSharedPreferences().edit().putBoolean(FieldKeys.PERMISSION_DENIED.name(), denied).apply();
    }

    public static boolean getShuffleEnabled() {
        return getSharedPreferences().getBoolean(FieldKeys.SHUFFLE_ENABLED.name(), false);
    }

    public static void saveShuffleEnabled(boolean enabled) {
        getSharedPreferences().edit().putBoolean(FieldKeys.SHUFFLE_ENABLED.name(), enabled).apply();
    }

    public static Uri getTreeUri() {
        // Any exception thrown while reading or parsing the stored string is logged as a warning
        // and reported as null, so callers get null instead of an exception.
        try {
            return Uri.parse(getSharedPreferences().getString(FieldKeys.TREE_URI.name(), null));
        } catch (Exception e) {
            Log.w(MDPlayerPreferences.class.getCanonicalName(), "Cannot parse tree uri");
            return null;
        }
    }

    public static void saveTreeUri(Uri uri) {
        // A null URI removes the key rather than storing a string, clearing the saved tree.
        if(uri == null) {
            getSharedPreferences().edit().remove(FieldKeys.TREE_URI.name()).apply();
        } else {
            getSharedPreferences().edit().putString(FieldKeys.TREE_URI.name(), uri.toString()).apply();
        }
    }

    /**
     * Each constant's name() is the stored key, so renaming a constant orphans its saved value;
     * ordinals are not used for keys, so the order here may change.
     */
    private enum FieldKeys {
        FIRST_LAUNCH,
        FIRST_START,
        FIRST_SCAN,
        DRIVE_MODE_TIPS_SHOWN,
        LIBRARY_VIEW_MODE,
        LIBRARY_MUSIC_CUSTOM_SOURCES,
        TRACK_DISPLAY_OPTION,
        HEADPHONES_PLUG_IN,
        MAX_TEXTURE_SIZE,
        EQUALIZER_ON,
        EQUALIZER_CURRENT_SETTINGS,
        EQUALIZER_CUSTOM_SETTINGS,
        BASS_BOOST_SETTINGS,
        VIRTUALIZER_SETTINGS,
        TUNE_ON,
        DRIVE_MODE_ON,
        DRIVE_MODE_KEEP_SCREEN_ON,
        PERMISSION_DENIED,
        RATE_DIALOG_SHOWN_MILLIS,
        RATE_DIALOG_ASK_LATER,
        CP1251_PATCH_ENABLED,
        SHUFFLE_ENABLED,
        TREE_URI,
        ANALITYCS_ENABLED,
        AGREEMENT_ANSWER_RECEIVED
    }

}
