/*
 * Hosts AddContactFragment in a container for adding or updating a contact, and closes with
 * RESULT_OK once the fragment calls back through finished().
 */
package co.uk.obvitia.softphone.activities

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.fragments.AddContactFragment

class AddContactActivity : AppCompatActivity(), AddContactFragment.OnFragmentInteractionListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_contact)

        val toolbar = findViewById<Toolbar>(R.id.main_toolbar)
        // Any "contact" extra switches the toolbar to update mode; its value is not read here.
        if (intent.hasExtra("contact")) {
            toolbar.title = "Update Contact"
        }

        // After a configuration change the fragment manager restores the fragment on its own, so
        // adding only when the container is empty avoids a second copy.
        if (supportFragmentManager.findFragmentById(R.id.addContactsContainer) == null) {
            val fragment = AddContactFragment()
            supportFragmentManager
                .beginTransaction()
                .add(R.id.addContactsContainer, fragment)
                .commit()
        }
    }

    /**
     * Activity finishing callback from fragment
     */
    override fun finished() {
        setResult(Activity.RESULT_OK)
        finish()
    }
}
