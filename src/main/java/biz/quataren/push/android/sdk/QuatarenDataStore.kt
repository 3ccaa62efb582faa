/*
 * Persists the push SDK's local state in one private SharedPreferences file: an encrypted push
 * token, user properties serialized as a JSON array, a raw copy of that array as a snapshot, the
 * app status by enum name, the current reactivation key name and the push on/off flag. Every write
 * goes through the core-ktx edit block, which applies changes asynchronously by default. A single
 * store is shared through getInstance.
 */
package biz.quataren.push.android.sdk

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import biz.quataren.push.android.sdk.models.AppStatus
import biz.quataren.push.android.sdk.models.UserProperty
import biz.quataren.push.android.sdk.serialization.UserPropertySerializer
import biz.quataren.push.android.sdk.utils.EncryptionHelper
import biz.quataren.push.android.sdk.utils.Logger
import org.json.JSONArray
import org.json.JSONException

private const val PUSH_TOKEN = "push_token"

private const val USER_PROPERTIES = "user_properties"

private const val USER_PROPERTIES_SNAPSHOT = "user_properties_snapshot"

private const val CURRENT_REACTIVATION_KEY_NAME = "current_reactivation_key_name"

private const val APP_STATUS = "app_status"

private const val PUSH_STATUS = "push_status"

internal class QuatarenDataStore private constructor(context: Context) {

    private val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("quataren_push", Context.MODE_PRIVATE)

    private val encryptionHelper = EncryptionHelper(sharedPreferences)

    fun savePushToken(value: String) {
        sharedPreferences.edit {
            // Only the encrypted form is stored, and getPushToken runs it back through decrypt.
            putString(PUSH_TOKEN, encryptionHelper.encrypt(value))
        }
    }

    fun getPushToken(): String {
        // A missing token still sends the default through decrypt. Only a null result from decrypt
        // becomes an empty string.
        return sharedPreferences.getString(PUSH_TOKEN, "")?.let { encryptionHelper.decrypt(it) } ?: ""
    }

    fun saveUserProperties(properties: List<UserProperty>) {
        sharedPreferences.edit {
            putString(USER_PROPERTIES, serializeProperties(properties))
        }
    }

    fun getUserProperties(): List<UserProperty> {
        val userProperties = sharedPreferences.getString(USER_PROPERTIES, null)
        // Null and blank strings both short-circuit to an empty list without parsing.
        return if (userProperties.isNullOrBlank()) {
            emptyList()
        } else {
            deserializeProperties(userProperties)
        }
    }


    private fun serializeProperties(properties: List<UserProperty>): String {
        val jsonArray = JSONArray()
        properties.forEach { prop ->
            jsonArray.put(UserPropertySerializer.serialize(prop))
        }
        return jsonArray.toString()
    }

    private fun deserializeProperties(propertiesString: String): List<UserProperty> {
        return try {
            val jsonArray = JSONArray(propertiesString)
            val list = mutableListOf<UserProperty>()
            for (i in 0 until jsonArray.length()) {
                // Elements the serializer maps to null are skipped, so three stored objects with
                // one rejected yield a two-item list.
                UserPropertySerializer.deserialize(jsonArray.getJSONObject(i))?.let { prop ->
                    list.add(prop)
                }
            }
            list
        } catch (e: JSONException) {
            Logger.warn("Deserialization failed.", e)
            emptyList()
        }
    }

    fun getUserPropertiesSnapshot(): List<UserProperty>? {
        val userProperties = sharedPreferences.getString(USER_PROPERTIES_SNAPSHOT, null)
        // null means no snapshot key exists. This also happens when the snapshot was taken while
        // no properties were stored, because putString with null removes the key.
        return if (userProperties != null) deserializeProperties(userProperties) else null
    }

    fun createUserPropertiesSnapshot() {
        val userProperties = sharedPreferences.getString(USER_PROPERTIES, null)
        sharedPreferences.edit { putString(USER_PROPERTIES_SNAPSHOT, userProperties) }
    }

    fun saveAppStatus(status: AppStatus) {
        sharedPreferences.edit {
            putString(APP_STATUS, status.name)
        }
    }

    fun getAppStatus(): AppStatus {
        val status = sharedPreferences.getString(APP_STATUS, null)
        // An absent status reads as OK.
        return status?.let { AppStatus.valueOf(it) } ?: AppStatus.OK
    }

    fun getReactivationKeyName(): String? {
        return sharedPreferences.getString(CURRENT_REACTIVATION_KEY_NAME, null)
    }

    /**
     * The key names double as preference keys. With old "a" and new "b", key "a" is removed, the
     * current name becomes "b" and key "b" is set to true.
     */
    fun updateReactivationKeyName(old: String?, new: String) {
        sharedPreferences.edit {
            remove(old)
            putString(CURRENT_REACTIVATION_KEY_NAME, new)
            // saveAppStatus opens its own editor and applies on return, before this outer block's
            // changes are applied.
            saveAppStatus(AppStatus.OK)
            putBoolean(new, true)
        }
    }

    fun savePushStatus(enabled: Boolean) {
        sharedPreferences.edit {
            putBoolean(PUSH_STATUS, enabled)
        }
    }

    fun getPushStatus(): Boolean {
        // Push counts as enabled until false is saved.
        return sharedPreferences.getBoolean(PUSH_STATUS, true)
    }

    companion object {
        private var instance: QuatarenDataStore? = null

        private val lock = Any()

        fun getInstance(context: Context): QuatarenDataStore {
            return instance ?: synchronized(lock) {
                instance ?: QuatarenDataStore(context).also { instance = it }
            }
        }
    }
}
