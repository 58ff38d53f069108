/*
 * On click, opens a single-choice dialog of theme names with the current night mode preselected.
 * Picking an entry stores its index under APP_THEME, applies the matching AppCompat night mode,
 * shows the chosen name in the fragment and closes the dialog. List position 0 means light, 1 dark
 * and any other follow-system.
 */
package co.uk.obvitia.softphone.fragments

import android.view.View

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate

import co.uk.obvitia.softphone.utilities.Storage

class ThemeClickListener(
    private val fragment: SettingsFragment,
    private val themeArray: ArrayList<String>
) : View.OnClickListener {
    override fun onClick(view: View) {
        // Turns the mode into a list index: MODE_NIGHT_NO (1) gives 0, MODE_NIGHT_YES (2) gives 1
        // and MODE_NIGHT_AUTO_BATTERY (3) gives 2.
        var checkedItem: Int = AppCompatDelegate.getDefaultNightMode() - 1

        // Follow-system mode (-1) is the third entry in the theme list
        if (checkedItem == -2) {
            checkedItem = 2
        }
        val builder = AlertDialog.Builder(fragment.activity!!)
        builder.setTitle("Select Theme")
        builder.setSingleChoiceItems(themeArray.toTypedArray(), checkedItem
            

        ) { di, which ->
            Storage.setInt("APP_THEME", which, fragment.context)

            when (which) {
                0 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                1 -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }

            // The label shown is whatever name sits at index which in themeArray.
            fragment.currrentThemeTextView!!.text = themeArray[which]

            di.dismiss()
        }
        builder.show()
    }


}
