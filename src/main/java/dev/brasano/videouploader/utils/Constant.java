/*
 * Shared constants: preference keys and a preference file name, integer request codes, an alarm
 * request code, and three mode strings.
 */
package dev.brasano.videouploader.utils;

public class Constant {

    public static final String PREF_MY_CHANNEL_ID = "channel_id";
    public static final String PREF_NOTIFY_NEW_SUB = "notify_new_sub";

    public static final String PREF_ACCOUNT_NAME = "accountName";
    public static final String PREF_ACCESS_TOKEN = "access_token";


    public static final int REQUEST_GOTO_VIDEO = 4000;


    public static final String PREF_ACCOUNT_THUMB_URL = "pref_account_thumb_url";



    /**
     * MY_PREF names a preference file that is separate from the default preferences PreferenceUtil
     * reads and writes.
     */
    public final static String MY_PREF ="my_pref";

    public static final int ALARM_DAILY_UPDATE_CODE = 100;


    public static final String MODE_PUBLIC = "public";
    public static final String MODE_PRIVATE = "private";
    public static final String MODE_UNLISTED = "unlisted";


    public static final int REQUEST_EDIT_PLAYLIST = 5000;

}
