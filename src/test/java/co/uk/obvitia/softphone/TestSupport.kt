package co.uk.obvitia.softphone

import android.content.ContentProvider
import android.content.Context
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import co.uk.obvitia.softphone.models.Contact
import co.uk.obvitia.softphone.models.Extension
import co.uk.obvitia.softphone.models.Message
import co.uk.obvitia.softphone.models.Number
import co.uk.obvitia.softphone.models.Profile
import co.uk.obvitia.softphone.models.SmsTemplates
import co.uk.obvitia.softphone.models.WebphoneConfiguration
import co.uk.obvitia.softphone.models.ZohoContact
import co.uk.obvitia.softphone.utilities.DatabaseHandler
import co.uk.obvitia.softphone.utilities.Storage
import co.uk.obvitia.softphone.utilities.VolleyRequest
import com.google.firebase.FirebaseApp
import org.robolectric.Robolectric

/** Test helpers: a fresh application state for each test, as a new process would have. */
object TestSupport {

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /**
     * The app keeps process-wide singletons, while Robolectric gives each test a new application;
     * and Android creates the manifest's content providers (FirebaseInitProvider) at process start,
     * which Robolectric leaves to its host. The models' in-flight flags and listeners start empty.
     */
    fun freshApp(): Context {
        val field = DatabaseHandler::class.java.getDeclaredField("mInstance").apply { isAccessible = true }
        (field.get(null) as DatabaseHandler?)?.close()
        field.set(null, null)
        Storage.applicationContext = null
        VolleyRequest.deleteRequestQueue()
        Message.handleLogout(); Number.handleLogout(); Contact.handleLogout(); Profile.handleLogout()
        ZohoContact.handleLogout(); WebphoneConfiguration.handleLogout(); Extension.handleLogout(); SmsTemplates.handleLogout()
        FirebaseApp.clearInstancesForTest()
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
        }
        Storage.applicationContext = context
        return context
    }
}
