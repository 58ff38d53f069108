/*
 * Reads the payload of a JWT and decides whether its exp claim is still current, allowing ten
 * seconds of grace after expiry; the signature is never checked.
 */
package co.uk.obvitia.softphone.utilities

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.sql.Time
import org.json.JSONObject

object Jwt {

    const val TAG = "utilities.Jwt"

    fun decoded(JWTEncoded: String): String {
        val split = JWTEncoded.split(".")
        // Index 1 is the payload segment, so a token without a dot throws
        // IndexOutOfBoundsException.
        return getJson(split[1])
    }

    private fun getJson(strEncoded: String): String {
        val decodedBytes: ByteArray = Base64.decode(strEncoded, Base64.URL_SAFE)
        return String(decodedBytes, StandardCharsets.UTF_8)
    }

    private fun expiryTimeFrom(token: String): Time? {
        return try {
            val json = decoded(token) ?: return null
            val obj = JSONObject(json)
            val exp = obj.getString("exp").toLong()
            Time(exp)
        }
        catch(e: Exception) {
            Logger.error(TAG, "Error getting expiry time from Jwt token.", e)
            return null
        }
    }

    fun isValid(token: String): Boolean {
        val expiresAt = expiryTimeFrom(token)
        // Both sides are seconds wrapped as Time, so a token with exp 1000 stays valid until the
        // clock reaches 1010 s, and a null expiry gives false.
        return expiresAt?.after(Time((System.currentTimeMillis() / 1000) - 10)) ?: false
    }
}
