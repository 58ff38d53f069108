package co.uk.obvitia.softphone

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import co.uk.obvitia.softphone.stubserver.StubServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.nio.file.Path

/**
 * The host of the app under Robolectric, doing what Android does and nothing of the app's own: the
 * replacement API server, the process start, the launcher intent, the activities the app starts and
 * the services it starts or binds, each with the app's own classes.
 */
class AppHost {

    val server: StubServer = StubServer.start(0, Path.of("stubs/server/data.json"))
    private val context = TestSupport.context
    private val activities = ArrayList<ActivityController<out Activity>>()
    private val services = HashMap<String, ServiceController<out Service>>()

    init {
        System.setProperty("softphone.server", server.baseUrl())
    }

    /** The activity on top: the last one started and not finished. */
    val activity: Activity get() = activities.last { !it.get().isFinishing }.get()

    /** A new process: fresh singletons and the manifest's content providers, as at process start. */
    fun startProcess() {
        activities.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        activities.clear()
        // The old process ends, and its services' threads with it.
        services.values.forEach { runCatching { it.destroy() } }
        services.clear()
        TestSupport.freshApp()
        grantPermissions()
        bindServicesOnDemand()
    }

    /** The user's answers: the permissions the app asks for are granted, as at the first start. */
    fun grantPermissions() {
        val info = context.packageManager.getPackageInfo(context.packageName, android.content.pm.PackageManager.GET_PERMISSIONS)
        shadowOf(context as android.app.Application).grantPermissions(*info.requestedPermissions.orEmpty())
    }

    /** Types the login id, then the password, as a user does on the login screen. */
    fun logIn(loginId: String = "demo@example.com", password: String = "Demo-pass-1") {
        val login = activity
        login.findViewById<EditText>(R.id.loginIdEditText).setText(loginId)
        login.findViewById<View>(R.id.nextTextView).performClick()
        login.findViewById<EditText>(R.id.passwordEditText).setText(password)
        login.findViewById<View>(R.id.submitTextView).performClick()
        idleUntil { activity !== login || org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
    }

    /** The launcher's MAIN/LAUNCHER intent of the manifest, then every activity the app starts. */
    fun launch(): Activity {
        startProcess()
        return start(context.packageManager.getLaunchIntentForPackage(context.packageName)!!)
    }

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        activities.add(Robolectric.buildActivity(type, intent).setup())
        idle()
        return activity
    }

    /** The user leaves the app (Home): the activity on top is paused and stopped. */
    fun home() {
        activities.last { !it.get().isFinishing }.pause().stop()
        idle()
    }

    /**
     * Android's return from finished activities: they are destroyed, and the activity beneath, stopped
     * while they covered it, comes to the front again (restart, start, resume).
     */
    fun returnFromFinished() {
        val beneath = activities.last { !it.get().isFinishing }
        activities.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
        beneath.pause().stop().restart().start().resume()
        idle()
    }

    /**
     * Runs the main looper and delivers what the app started meanwhile (activities, service start
     * commands) until [done] holds or the time is up.
     */
    fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idle()
            if (done()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
        }
    }

    fun idle() {
        val app = shadowOf(TestSupport.context as android.app.Application)
        do {
            shadowOf(Looper.getMainLooper()).idle()
            val service = app.nextStartedService
            if (service != null) serviceFor(service.component!!).withIntent(service).startCommand(0, 1)
            val started = app.nextStartedActivity
            if (started != null && started.component == null) otherApps += started
            else if (started != null) startFor(started, activities.lastOrNull { !it.get().isFinishing }?.get())
            deliverResults()
        } while (service != null || started != null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Activities started for a result, each with its caller and the intent that started it. */
    private val resultCallers = HashMap<Activity, Pair<Activity, Intent>>()

    /** Intents for other apps' activities (no component), which the host records instead of starting. */
    val otherApps = ArrayList<Intent>()

    private fun startFor(intent: Intent, caller: Activity?) {
        val forResult = caller != null &&
            generateSequence { shadowOf(caller).nextStartedActivityForResult }.any { it.intent.filterEquals(intent) }
        val index = activities.size
        start(intent)
        if (forResult) resultCallers[activities[index].get()] = caller!! to intent
    }

    /** As Android does, a finished activity's result goes to the activity that started it for one. */
    private fun deliverResults() {
        for ((done, call) in resultCallers.filterKeys { it.isFinishing }) {
            resultCallers.remove(done)
            shadowOf(call.first).receiveResult(call.second, shadowOf(done).resultCode, shadowOf(done).resultIntent)
        }
    }

    /** Android creates a bound service on the first bind: the app's services get their binders so. */
    private fun bindServicesOnDemand() {
        val app = shadowOf(context as android.app.Application)
        val info = context.packageManager.getPackageInfo(context.packageName, android.content.pm.PackageManager.GET_SERVICES)
        for (service in info.services.orEmpty().filter { it.name.startsWith(context.packageName) && !it.name.endsWith("FcmMessagesService") }) {
            val name = ComponentName(context.packageName, service.name)
            app.setComponentNameAndServiceForBindService(name, serviceFor(name).get().onBind(Intent().setComponent(name)))
        }
    }

    fun serviceFor(name: ComponentName): ServiceController<out Service> = services.getOrPut(name.className) {
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildService(Class.forName(name.className) as Class<Service>, Intent().setComponent(name)).create()
    }

    inline fun <reified T : Service> service(): T =
        serviceFor(ComponentName(TestSupport.context, T::class.java)).get() as T

    fun stop() {
        activities.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        services.values.forEach { it.destroy() }
        server.stop()
        System.clearProperty("softphone.server")
    }

    /** The visible texts of the top activity's window, in layout order. */
    fun screenTexts(root: View = activity.window.decorView): List<String> {
        if (!root.isShown) return emptyList()
        val own = (root as? TextView)?.let { listOfNotNull(it.text?.toString()?.ifBlank { null } ?: (it as? EditText)?.hint?.toString()) }.orEmpty()
        return own + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { screenTexts(group.getChildAt(it)) } }.orEmpty())
    }

    /** Draws the top activity's window into a PNG (real pixels in Robolectric's native graphics mode). */
    fun screenshot(name: String): File {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
