/*
 * Shows the about screen with the installed app's version name filled into a single text view.
 */
package co.uk.obvitia.softphone.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import co.uk.obvitia.softphone.R

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val versionTextView = findViewById<TextView>(R.id.versionTextView)
        // The label is "Version " followed by the versionName of this app's own installed package;
        // flag 0 asks for no extra package detail.
        versionTextView.text = "Version ${packageManager.getPackageInfo(packageName, 0).versionName}"
    }
}
