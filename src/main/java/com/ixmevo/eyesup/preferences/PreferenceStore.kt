package com.ixmevo.eyesup.preferences

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.ixmevo.eyesup.utils.StringCipher

/**
 * The app's key-value settings and small caches, in one SharedPreferences file. Lists are kept as
 * JSON under their key. Encrypted strings go through utils.StringCipher (AES, its key stored here
 * under "signup_description_name", itself wrapped by StringCipher2).
 */
object PreferenceStore {

    private const val FILE = "eyesup_preferences"
    private val gson = Gson()
    private val nearbyKeys = listOf("nearby_distance", "nearby_visible", "nearby_retrieved", "nearby_location", "nearby_distance_changed")

    private fun prefs(context: Context): SharedPreferences =
            context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun getBoolean(context: Context, key: String, default: Boolean): Boolean = prefs(context).getBoolean(key, default)

    fun putBoolean(context: Context, key: String, value: Boolean) = prefs(context).edit().putBoolean(key, value).apply()

    fun getInt(context: Context, key: String, default: Int): Int = prefs(context).getInt(key, default)

    fun putInt(context: Context, key: String, value: Int) = prefs(context).edit().putInt(key, value).apply()

    fun getFloat(context: Context, key: String, default: Float): Float = prefs(context).getFloat(key, default)

    fun putFloat(context: Context, key: String, value: Float) = prefs(context).edit().putFloat(key, value).apply()

    /** The decrypted value (the callers read keys written by putEncryptedString). */
    fun getString(context: Context, key: String, default: String): String = getDecryptedString(context, key, default)

    /** The stored text as is; StringCipher reads its key with this. */
    fun getString2(context: Context, key: String, default: String): String = prefs(context).getString(key, default) ?: default

    fun putString(context: Context, key: String, value: String?) = prefs(context).edit().putString(key, value).apply()

    fun putEncryptedString(context: Context, key: String, value: String?) =
            putString(context, key, StringCipher.instance.encrypt(context, value ?: ""))

    /** The decrypted value, or default when nothing is stored under key. */
    fun getDecryptedString(context: Context, key: String, default: String): String =
            prefs(context).getString(key, null)?.let { StringCipher.instance.decrypt(context, it) } ?: default

    /** The list saved under key, empty when there is none or it no longer reads. */
    fun <T> getList(context: Context, type: Class<T>, key: String): MutableList<T> {
        val json = prefs(context).getString(key, null) ?: return ArrayList()
        return try {
            gson.fromJson<MutableList<T>>(json, TypeToken.getParameterized(ArrayList::class.java, type).type) ?: ArrayList()
        } catch (e: RuntimeException) {
            ArrayList()
        }
    }

    fun <T> saveList(context: Context, type: Class<T>, list: List<T>, key: String) =
            putString(context, key, gson.toJson(list, TypeToken.getParameterized(List::class.java, type).type))

    /** saveList that logs a list which can't be written instead of throwing. */
    fun <T> saveListReporting(context: Context, type: Class<T>, list: List<T>, key: String) {
        try {
            saveList(context, type, list, key)
        } catch (e: RuntimeException) {
            Log.e("PreferenceStore", "saving $key failed", e)
        }
    }

    fun removePreference(context: Context, key: String) = prefs(context).edit().remove(key).apply()

    fun clearPreference(context: Context, key: String) = removePreference(context, key)

    /** Forgets the nearby distance, visibility and location, so Nearby starts from its defaults. */
    fun resetNearbyDefaults(context: Context) {
        val editor = prefs(context).edit()
        nearbyKeys.forEach { editor.remove(it) }
        editor.apply()
    }

    /**
     * Forgets the signup form's fields once signup is over (InviteFriendsActivity); the session and
     * the other settings stay, so the user is still signed in.
     */
    fun clearUserData(context: Context) {
        val editor = prefs(context).edit()
        listOf("name", "midle_name", "last_name", "gender", "gender_position", "country", "country_position", "date_of_birth",
                "date_of_birth_long", "validate_profile_step_two", "mobile", "username").forEach { editor.remove("signup_$it") }
        editor.apply()
    }
}
