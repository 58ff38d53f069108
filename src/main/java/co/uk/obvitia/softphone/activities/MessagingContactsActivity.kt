/*
 * Hosts the messaging contacts screen by inflating the activity layout and placing one
 * MessagingContactsFragment in its container.
 */
package co.uk.obvitia.softphone.activities

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.fragments.MessagingContactsFragment

class MessagingContactsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messaging_contacts)

        // After recreation the fragment manager restores the earlier fragment itself, so adding
        // only when the container is empty avoids stacking a second copy.
        if (supportFragmentManager.findFragmentById(R.id.messagingContactsContainer) == null) {
            val messagingContactsFragment: Fragment = MessagingContactsFragment()
            supportFragmentManager.beginTransaction().add(R.id.messagingContactsContainer, messagingContactsFragment)
                .commit()
        }
    }
}
