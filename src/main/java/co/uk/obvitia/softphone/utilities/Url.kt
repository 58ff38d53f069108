/*
 * Builds the string URLs the softphone uses for its backend API, token and SMS endpoints, the Zoho
 * sign-in page and the socket. Endpoint methods other than getZohoCode, getSocketURL and
 * getSipDomain start from v1 or authUrl, which read the server override and host afresh on each
 * call. Setting softphone.server before a call therefore redirects it. CONFIG is fixed to SERVICE,
 * so without an override the service host and SIP domain are used.
 */
package co.uk.obvitia.softphone.utilities

import android.net.Uri

object Url {
    enum class CONFIGURATION {
        SERVICE, TESTING
    }

    private const val SCHEME = "https"
    private const val SERVICE_HOST = "service.voip.example/api"
    private const val TESTING_HOST = "testing.voip.example:8443/api"
    private const val SERVICE_SIP_DOMAIN = "sip.voip.example"
    private const val TESTING_SIP_DOMAIN = "203.0.113.10"
    private const val VERSION_1 = "v1"
    private const val AUTH = "auth"

    /**
     * Chooses between the service and testing host and SIP domain; the softphone.server override
     * takes precedence for the host only.
     */
    private val CONFIG = CONFIGURATION.SERVICE

    /**
     * The system property softphone.server (e.g. http://127.0.0.1:8080) replaces the scheme and host
     * of the API and of the socket, so that local runs and tests use a server on this machine.
     */
    private val server: Uri?
        get() = System.getProperty("softphone.server")?.let { Uri.parse(it) }

    private val host: String
        get() = server?.let { "${it.encodedAuthority}/api" } ?: if (CONFIG == CONFIGURATION.SERVICE) {
            SERVICE_HOST
        } else {
            TESTING_HOST
        }

    /**
     * Not affected by softphone.server; depends on CONFIG alone.
     */
    fun getSipDomain(): String =
        if (CONFIG == CONFIGURATION.SERVICE) {
            SERVICE_SIP_DOMAIN
        } else {
            TESTING_SIP_DOMAIN
        }

    /**
     * Shared base for login and refresh: scheme, host, then the v1 and auth segments.
     */
    private fun authUrl(): Uri.Builder {
        val uriBuilder = Uri.Builder()
        uriBuilder.scheme(server?.scheme ?: SCHEME)
            .encodedAuthority(host)
            .appendPath(VERSION_1)
            .appendPath(AUTH)
        return uriBuilder
    }

    private fun v1(): Uri.Builder {
        val uriBuilder = Uri.Builder()
        uriBuilder.scheme(server?.scheme ?: SCHEME)
            .encodedAuthority(host)
            .appendPath(VERSION_1)
        return uriBuilder
    }

    fun login(): String {
        val loginUrl = authUrl()
        loginUrl.appendPath("login")
        return loginUrl.toString()
    }

    fun profile(): String {
        return v1().apply {
            appendPath("profile")
        }.toString()
    }

    fun webphoneConfig(webphoneId: String): String {
        return v1()
            .apply {
                appendPath("extension")
                appendPath(webphoneId)
                appendPath("web_phone")
            }.toString()
    }

    fun refreshToken(): String {
        val refreshUrl = authUrl()
        refreshUrl.appendPath("refresh")
        return refreshUrl.toString()
    }

    fun addContact(): String {
        return v1()
            .apply {
                appendPath("contact")
            }.toString()
    }

    /**
     * The optional number becomes its own path segment before the query. Numbers 3 and 7 are
     * joined into one numbers parameter holding 3,7, and last_id is sent only when lastSeenId is
     * given.
     */
    fun messages(
        lastSeenId: Int? = null,
        numbers: ArrayList<Int>,
        direction: Int = -1,
        number: String? = null,
        limit: Int = 20
    ): String {
        return v1().apply {
            appendPath("sms")
            if (number != null) {
                appendPath(number)
            }
            if (lastSeenId != null)
                appendQueryParameter("last_id", lastSeenId.toString())
            appendQueryParameter("numbers", numbers.joinToString(","))
            appendQueryParameter("sort_direction", direction.toString())
            appendQueryParameter("limit", limit.toString())

        }.toString()
    }

    fun numbers(): String {
        return v1()
            .apply {
                appendPath("numbers")
            }
            .toString()
    }

    fun saveFirebaseToken(): String {
        return v1().apply {
            appendPath("token")
            appendPath("firebase")
        }.toString()
    }

    fun updateFirebaseToken(token: String): String {
        return v1().apply {
            appendPath("token")
            appendPath("firebase")
            appendPath(token)
        }.toString()
    }

    /**
     * Yields exactly the same URL as updateFirebaseToken for the same token.
     */
    fun deleteFirebaseToken(token: String): String {
        return updateFirebaseToken(token)
    }

    fun sendSms(): String {
        return v1()
            .apply {
                appendPath("sms")
                appendPath("send")
            }
            .toString()
    }

    fun setMessageRead(): String {
        return v1()
            .apply {
                appendPath("sms")
                appendPath("read")
            }
            .toString()
    }

    fun deleteContacts(id: Int): String {
        return v1()
            .apply {
                appendPath("contact")
                appendPath(id.toString())
            }.toString()
    }

    /**
     * updated_after is added only when lastUpdatedAt is given, and dividing by 1000 truncates, so
     * 5500 is sent as 5; last_id is likewise optional.
     */
    fun getContacts(
        lastSeenId: Int? = null,
        direction: Int = 1,
        lastUpdatedAt: Long? = null,
        limit: Int = 20
    ): String {
        return v1().apply {
            appendPath("contacts")
            if (lastSeenId != null)
                appendQueryParameter("last_id", lastSeenId.toString())
            if (lastUpdatedAt != null)
                appendQueryParameter("updated_after", (lastUpdatedAt / 1000).toString())
            appendQueryParameter("sort_direction", direction.toString())
            appendQueryParameter("limit", limit.toString())
        }.toString()
    }

    fun getSocketToken() = v1().apply { appendPath("socket") }.toString()

    /**
     * Version 42 gives a path ending in v1/check_app_update/android/42.
     */
    fun checkUpdate(appVersion: Int) =
        v1().apply { appendPath("check_app_update"); appendPath("android"); appendPath(appVersion.toString()) }
            .toString()

    /**
     * Like getContacts, but always sends type=1 and no sort direction.
     */
    fun getSmsTemplates(
        lastSeenId: Int? = null,
        lastUpdatedAt: Long? = null,
        limit: Int = 20
    ): String {
        return v1().apply {
            appendPath("sms_templates")
            if (lastSeenId != null)
                appendQueryParameter("last_id", lastSeenId.toString())
            if (lastUpdatedAt != null)
                appendQueryParameter("updated_after", (lastUpdatedAt / 1000).toString())
            appendQueryParameter("type", "1")
            appendQueryParameter("limit", limit.toString())
        }.toString()
    }

    fun getCallerIDS() =
        v1().apply { appendPath("caller_ids") }
            .toString()

    fun verifyZohoCode(): String {
        return v1().apply {
            appendPath("zoho").appendPath("code").appendPath("verify")
        }.toString()
    }

    fun revokeZohoToken(): String {
        return v1()
            .apply {
                appendPath("zoho").appendPath("revoke")
            }
            .toString()
    }

    /**
     * Page, code and limit are always sent as query parameters.
     */
    fun getZohoContacts(page: Int, code: String?, limit: Int): String {
        return v1().apply {
            appendPath("zoho")
            appendPath("contacts")
            appendQueryParameter("page", page.toString())
            appendQueryParameter("code", code.toString())
            appendQueryParameter("limit", limit.toString())
        }.toString()
    }

    /**
     * Always uses https and the fixed Zoho accounts host, ignoring the softphone.server override;
     * the redirect sends the returned code to the app's own URI scheme.
     */
    fun getZohoCode(): String {
        return Uri.Builder().apply {
            scheme(SCHEME)
            encodedAuthority("accounts.zoho.com")
            appendPath("oauth")
            appendPath("v2")
            appendPath("auth")
            appendQueryParameter("scope", "ZohoCRM.modules.ALL")
            appendQueryParameter("client_id", "YOUR_ZOHO_CLIENT_ID")
            appendQueryParameter("response_type", "code")
            appendQueryParameter("access_type", "offline")
            appendQueryParameter("redirect_uri", "voip-softphone://return-app/")
        }.toString()
    }

    /**
     * The override is returned whole, path included, without the /api prefix that the API host
     * adds; otherwise a fixed address on port 3100 is used.
     */
    fun getSocketURL(): String {
        return server?.toString() ?: "https://service.voip.example:3100"
    }
}
