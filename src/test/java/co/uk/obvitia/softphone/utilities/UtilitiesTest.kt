/*
 * Robolectric tests of the utility objects: T9 contact search, input validation, duration and date
 * formatting, JWT expiry and URL building. Each test starts from TestSupport.freshApp(). tearDown
 * clears the softphone.server system property, which the last test sets to redirect Url to another
 * base address.
 */
package co.uk.obvitia.softphone.utilities

import android.util.Base64
import co.uk.obvitia.softphone.TestSupport
import co.uk.obvitia.softphone.models.Contact
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {

    @Before
    fun setUp() {
        TestSupport.freshApp()
    }

    @After
    fun tearDown() {
        System.clearProperty("softphone.server")
    }

    private fun contact(first: String, number: String) = Contact(1, 1, number, first)

    @Test
    fun t9SearchNarrowsByKeypadDigitsAndWidensOnPop() {
        val ann = contact("Ann", "07700900001")
        val bob = contact("Bob", "07700900002")
        val search = T9Search(arrayListOf(ann, bob))

        // Ann and Bob both start with a letter on key 2, so both match; 2-6-6 then spells A-N-N,
        // which leaves only Ann, while Bob is 2-6-2.
        assertEquals(listOf(ann, bob), search.addDigit("2"))
        search.addDigit("6")
        assertEquals(listOf(ann), search.addDigit("6"))
        // A character that is not a keypad digit leaves the matches unchanged.
        assertEquals(listOf(ann), search.addDigit("x"))
        // Popping gives both contacts back, so the "x" was not kept in the query: removing the
        // last 6 leaves 2-6, which fits A-N and B-O.
        assertEquals(listOf(ann, bob), search.popDigit())
        search.getOriginal()
        // After getOriginal(), the digits 0900002 are typed one at a time. They occur inside Bob's
        // number but not at its start, and the last result is expected to be Bob alone.
        assertEquals(listOf(bob), "0900002".map { search.addDigit("$it") }.last())
    }

    @Test
    fun inputValidatorRules() {
        assertTrue(InputValidator.isValidEmail("ann@example.com"))
        assertFalse(InputValidator.isValidEmail("ann@example"))
        assertTrue(InputValidator.isValidPassword("secret1", 6, 20))
        assertFalse(InputValidator.isValidPassword("has space", 6, 20))
        // "short" has 5 characters, below the minimum of 6.
        assertFalse(InputValidator.isValidPassword("short", 6, 20))
        assertTrue(InputValidator.isValidName("Ann", 2, 20, false))
        assertFalse(InputValidator.isValidName("Ann2", 2, 20, false))
        assertTrue(InputValidator.isValidName("St. Ann-Marie", 2, 20, true))
        // The name is 25 characters long, over the maximum of 20, even though its characters are
        // allowed.
        assertFalse(InputValidator.isValidName("Maximilianalexander Smith", 2, 20, true))
        assertTrue(InputValidator.isValidUrl("https://www.example.com"))
        assertFalse(InputValidator.isValidUrl(null))
    }

    @Test
    fun formatterAndDateRules() {
        assertEquals("01:05", Formatter.millisecondsToHuman(65_000))
        // 3,776,000 ms is 3,776 s, which is 1 h 2 min 56 s; with no hours, 65,000 ms shows only
        // minutes and seconds unless skipHourIfZero is false.
        assertEquals("1:02:56", Formatter.millisecondsToHuman(3_776_000))
        assertEquals("0:01:05", Formatter.millisecondsToHuman(65_000, skipHourIfZero = false))
        val now = System.currentTimeMillis()
        assertEquals("Yesterday", Formatter.getContextAwareDateTimeFromMillis(now - 24 * 3600 * 1000L))
        assertEquals("today", Formatter.getContextAwareDateTimeFromMillis(now, todayString = "today"))
        // The later date is given first and the result is still a positive 30.
        assertEquals(30, Date.daysBetweenDates(now, now - 30 * 24 * 3600 * 1000L))
        assertTrue(Date.dateCompare(Date.dateToEpoch("2026-12-17"), Date.dateToEpoch("2026-12-17") + 3600_000))
        assertEquals("2026-12-17", Date.epochToDateFormat(Date.dateToEpoch("2026-12-17")))
    }

    /**
     * The exp claim is written as a JSON string, not a number, and the payload is URL-safe base64
     * without line wrapping. Only the middle segment carries data; the header and signature are
     * literal words.
     */
    private fun jwt(exp: Long): String {
        val payload = Base64.encodeToString("""{"exp":"$exp"}""".toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP)
        return "header.$payload.signature"
    }

    @Test
    fun jwtIsValidUntilTenSecondsAfterExpiry() {
        val now = System.currentTimeMillis() / 1000
        assertTrue(Jwt.isValid(jwt(now + 3600)))
        // A token that expired five seconds ago still passes, and one that expired a minute ago
        // fails; the test name puts the cut-off at ten seconds.
        assertTrue(Jwt.isValid(jwt(now - 5)))
        assertFalse(Jwt.isValid(jwt(now - 60)))
        assertFalse(Jwt.isValid("not-a-token"))
    }

    @Test
    fun urlsAreBuiltWithTheirQueryAndFollowTheServerSetting() {
        // The id list [1, 2] is joined with a comma that is percent-encoded as %2C, and limit 20
        // appears although it is not passed.
        assertEquals("https://service.voip.example/api/v1/sms/07700900001?last_id=5&numbers=1%2C2&sort_direction=-1&limit=20",
            Url.messages(5, arrayListOf(1, 2), number = "07700900001"))
        // lastUpdatedAt 12345 becomes updated_after=12, so milliseconds are divided by 1000 with
        // the remainder dropped.
        assertEquals("https://service.voip.example/api/v1/contacts?updated_after=12&sort_direction=1&limit=100",
            Url.getContacts(lastUpdatedAt = 12345, limit = 100))
        assertEquals("https://service.voip.example:3100", Url.getSocketURL())

        // With the property set, every URL uses this base, and the socket URL is the base itself,
        // without the 3100 port.
        System.setProperty("softphone.server", "http://127.0.0.1:8080")
        assertEquals("http://127.0.0.1:8080/api/v1/auth/login", Url.login())
        assertEquals("http://127.0.0.1:8080/api/v1/check_app_update/android/27", Url.checkUpdate(27))
        assertEquals("http://127.0.0.1:8080", Url.getSocketURL())
    }
}
