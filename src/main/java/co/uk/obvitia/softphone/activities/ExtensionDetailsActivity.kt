/*
 * Detail screen for one extension: name, intercom number and email arrive as string extras and are
 * shown as they are. The status button turns green when a uri extra is present. Two icons act on
 * those values: one reopens MainActivity with the intercom number passed as "number", the other
 * opens a mail composer addressed to the email.
 */
package co.uk.obvitia.softphone.activities

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import co.uk.obvitia.softphone.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

class ExtensionDetailsActivity : AppCompatActivity() {

    var nameTextView: TextView? = null
    var intercomTextView: TextView? = null
    var emailIdTextView: TextView? = null
    var extensionStatusFloatingActionButton: FloatingActionButton? = null
    var extensionEmailImageView: ImageView? = null
    var callIntercomImageView: ImageView? = null
    /**
     * Copies of the intent extras; any of them is null when its extra is absent, which leaves the
     * matching text view empty.
     */
    var name: String? = null
    var intercom: String? = null
    var email: String? = null
    var uri: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Fetch the contents received from activity
        setContentView(R.layout.activity_extension_details)
        name = intent.getStringExtra("name")
        intercom = intent.getStringExtra("intercom")
        email = intent.getStringExtra("email")
        uri = intent.getStringExtra("uri")

        nameTextView = findViewById(R.id.extensionNameTextView)
        intercomTextView = findViewById(R.id.extensionIntercomTextView)
        emailIdTextView = findViewById(R.id.extensionEmailIdTextView)
        extensionStatusFloatingActionButton = findViewById(R.id.extensionStatusFloatingActionButton)
        extensionEmailImageView = findViewById(R.id.extensionEmailImageView)
        callIntercomImageView = findViewById(R.id.callIntercomImageView)

        nameTextView?.text = name
        intercomTextView?.text = intercom
        emailIdTextView?.text = email

        // A missing uri or the literal text "null" keeps the layout's default tint; any other
        // value marks the extension green.
        if(uri != null && !uri.equals("null")){
            extensionStatusFloatingActionButton?.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(applicationContext,R.color.green))
        }

        // Handling intercom call button press
        callIntercomImageView?.setOnClickListener{
            val intent = Intent(applicationContext, MainActivity::class.java)
            intent.putExtra("number", intercom)
            // Clearing the task makes the new MainActivity the only screen, so this screen and
            // everything below it are gone afterwards.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)

        }

        // Handling compose Email activity external intent with user's email address as recipient
        extensionEmailImageView?.setOnClickListener{
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.setType("plain/text")
            // EXTRA_EMAIL takes an array of recipients; here it holds the single address, or null
            // if no email extra was given.
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
            // Restricting the intent to one package limits the chooser to that app.
            emailIntent.setPackage("com.google.android.gm")
            startActivity  (Intent.createChooser(emailIntent, "Send mail"))
        }
    }


    /**
     * Toolbar home acts as back; every item, handled or not, is reported as consumed by returning
     * true.
     */
    override fun onOptionsItemSelected(item: MenuItem):Boolean{
        when(item.itemId){
            android.R.id.home -> onBackPressed()
        }
        return true
    }

}
