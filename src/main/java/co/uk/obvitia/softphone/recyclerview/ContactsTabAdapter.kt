/*
 * Supplies the fragments for the contact tabs of a view pager. Positions 0 to 2 map to fixed
 * fragments and any higher position gives the cloud contacts fragment. getItem builds a new
 * fragment on each call. The tab count comes from the constructor, so a count of 3 shows no cloud
 * tab.
 */
package co.uk.obvitia.softphone.recyclerview

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import co.uk.obvitia.softphone.fragments.CloudContactsFragment
import co.uk.obvitia.softphone.fragments.ExtensionsFragment
import co.uk.obvitia.softphone.fragments.PhoneContactsFragment
import co.uk.obvitia.softphone.fragments.SavedContactsFragment

//The adapter for the view pager used in the tabs
class ContactsTabAdapter(private val context: Context, fm: FragmentManager, private var totalTabs: Int) :
    FragmentStatePagerAdapter(fm) {

    // this is for fragment tabs
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                SavedContactsFragment()
            }
            1 -> {
                ExtensionsFragment()
            }
            2 -> {
                PhoneContactsFragment()
            }
            else -> {
                // Any position of 3 or more lands here.
                CloudContactsFragment()
            }
        }
    }

    // this counts total number of tabs
    override fun getCount(): Int {
        return totalTabs
    }

    override fun getItemPosition(`object`: Any): Int {
        // Marks every fragment as changed, so notifyDataSetChanged makes the pager rebuild all
        // tabs.
        return POSITION_NONE
    }
}
