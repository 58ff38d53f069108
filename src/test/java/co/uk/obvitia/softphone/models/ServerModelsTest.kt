/*
 * Runs the network-backed model calls against the test host's server. setUp starts a process and
 * stores a fresh access token, and each model call sends its request and passes the reply to a
 * listener or to local tables. Tests then poll with host.idleUntil until the callback fires or the
 * stored rows reach the expected count. The last test adds 101 contacts through the server API so
 * a sync spans more than one page, then makes a page fail by removing the token during the sync.
 */
package co.uk.obvitia.softphone.models

import co.uk.obvitia.softphone.AppHost
import co.uk.obvitia.softphone.TestSupport
import co.uk.obvitia.softphone.utilities.DatabaseHandler
import co.uk.obvitia.softphone.utilities.Storage
import com.android.volley.AuthFailureError
import com.android.volley.VolleyError
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL

/** The models get their data from the replacement server through the softphone.server setting. */
@RunWith(RobolectricTestRunner::class)
class ServerModelsTest {

    private val host = AppHost()
    private val context = TestSupport.context

    @Before
    fun setUp() {
        host.startProcess()
        Storage.setAccessToken(host.server.issueToken())
    }

    @After
    fun tearDown() = host.stop()

    @Test
    fun profileCarriesTheActiveExtension() {
        var profile: Profile? = null
        Profile.fetch(context, object : ProfileFetchResponseListener {
            override fun success(response: Profile) { profile = response }
            override fun error(error: VolleyError?) {}
        })
        assertTrue(host.idleUntil { profile != null })
        assertEquals("70010201", profile!!.active_extension_id)
    }

    @Test
    fun requestsWithoutTheTokenAreRefused() {
        Storage.removeAccessToken()
        var failure: VolleyError? = null
        Profile.fetch(context, object : ProfileFetchResponseListener {
            override fun success(response: Profile) {}
            // A null error is replaced by a plain VolleyError so the wait still ends. The check
            // below then requires an AuthFailureError.
            override fun error(error: VolleyError?) { failure = error ?: VolleyError() }
        })
        assertTrue(host.idleUntil { failure != null })
        assertTrue(failure is AuthFailureError)
    }

    @Test
    fun contactsNumbersAndTemplatesAreStoredLocally() {
        val shared = DatabaseHandler.getInstance(context).writableDatabase
        Contact.fetch(context)
        assertTrue("the first fetch empties the table and leaves the shared database open", shared.isOpen)
        Number.fetchAll(context)
        SmsTemplates.fetch(context)
        assertTrue(host.idleUntil {
            Contact.get(null, context)?.size == 4 && Number.get(context).size == 2 && SmsTemplates.get(context).size == 3
        })
        // Only one of the two stored numbers is SMS-capable.
        assertEquals(1, Number.get(context, smsOnly = true).size)

        // A sync 30 or more days old fetches every template again.
        Storage.setLong("sms_templates_last_updated_at", System.currentTimeMillis() - 31 * 24 * 3600_000L)
        SmsTemplates.fetch(context)
        // The refetch must leave exactly three templates, the same as the first sync.
        assertTrue(host.idleUntil { SmsTemplates.get(context).size == 3 })
    }

    /** A page of a sync fails (here refused once the token is gone); the next sync still brings what it lost. */
    @Test
    fun contactsLostWithAFailedPageComeWithTheNextSync() {
        val contacts = { Contact.get(null, context)?.size }
        Contact.fetch(context)
        assertTrue(host.idleUntil { contacts() == 4 })
        val token = host.server.issueToken()
        // These 101 contacts plus the 4 already synced give the 105 expected after a complete
        // sync.
        repeat(101) {
            val c = URL(host.server.baseUrl() + "/api/v1/contact").openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.setRequestProperty("Authorization", "Bearer $token")
            c.apply { doOutput = true }.outputStream.use { o -> o.write("firstname=C$it&primary_number=447700${100000 + it}".toByteArray()) }
            assertEquals(200, c.responseCode)
        }
        Thread.sleep(1_100)
        var failed = false
        val secondPageFails = object : Contact.LifeCycleListener {
            // Removing the token once contacts are fetched makes the next page request be refused,
            // which reports through contactsFetchError.
            override fun contactsFetched() = Storage.removeAccessToken()
            override fun contactsFetchError(error: VolleyError?) { failed = true }
        }
        // Both the incremental fetch and resetAndRefetch are made to fail. After each, a new token
        // and a plain fetch must bring the total to 105.
        for (sync in listOf({ Contact.fetch(context) }, { Contact.resetAndRefetch(context) })) {
            failed = false
            sync()
            Contact.registerListener(secondPageFails)
            assertTrue(host.idleUntil { failed })
            // Removed before the recovery fetch so that fetch keeps its new token.
            Contact.unregisterListener(secondPageFails)
            Storage.setAccessToken(host.server.issueToken())
            Contact.fetch(context)
            assertTrue(host.idleUntil { contacts() == 105 })
        }
    }
}
