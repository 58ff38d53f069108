package co.uk.obvitia.softphone

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): runs the app under Robolectric from its launcher intent against the
 * replacement server, as a user would, and prints each screen with a screenshot. Not part of the
 * test suite; run with `mvn -q test -Dtest=StartApp`. -Dstart.login and -Dstart.password choose the
 * account (the server's seeded one by default).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {

    private fun show(host: AppHost, step: String) {
        val activity = host.activity
        val fragments = (activity as? androidx.fragment.app.FragmentActivity)?.supportFragmentManager?.fragments
            ?.filter { it.isVisible }?.joinToString { it.javaClass.simpleName }
        println("== $step: ${activity.javaClass.simpleName}${if (fragments.isNullOrEmpty()) "" else " [$fragments]"}")
        println("   shows: ${host.screenTexts().joinToString(" | ")}")
        println("   screenshot: ${host.screenshot(step)}")
    }

    @Test
    fun start() {
        val host = AppHost()
        try {
            println("== replacement API server at ${host.server.baseUrl()}")
            host.launch()
            show(host, "1-first-start")
            host.logIn(System.getProperty("start.login", "demo@example.com"), System.getProperty("start.password", "Demo-pass-1"))
            host.idleUntil { host.service<co.uk.obvitia.softphone.services.SipService>().sipStatus == co.uk.obvitia.softphone.services.SipService.SipStatus.READY }
            show(host, "2-after-login")
            host.launch()
            show(host, "3-started-again")
        } finally {
            host.stop()
        }
    }
}
