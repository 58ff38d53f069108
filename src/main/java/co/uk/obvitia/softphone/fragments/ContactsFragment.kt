/*
 * Shows a set of contact tabs and switches a ViewPager page to match the chosen tab. Three tabs
 * are always added, and a fourth is added only when Storage holds a particular device-token key.
 * The adapter is told the tab count, so it is built after all tabs exist. Two listeners keep the
 * selected tab and the visible page in step in both directions.
 */
package co.uk.obvitia.softphone.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.recyclerview.ContactsTabAdapter
import co.uk.obvitia.softphone.utilities.Storage

import com.google.android.material.tabs.TabLayout

class ContactsFragment : Fragment() {

    companion object {
        const val TAG = "ContactsFragment"
    }

    var tabLayout: TabLayout? = null
    var viewPager: ViewPager? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_contacts, container, false)
        tabLayout = view.findViewById(R.id.tabLayout)
        viewPager = view.findViewById(R.id.viewPager)
        tabLayout!!.addTab(tabLayout!!.newTab().setText("Obvitia"))
        tabLayout!!.addTab(tabLayout!!.newTab().setText("Intercom"))
        tabLayout!!.addTab(tabLayout!!.newTab().setText("Phone"))
        if (Storage.containsKey("ZohoDeviceToken"))
            tabLayout!!.addTab(tabLayout!!.newTab().setText("Cloud"))
        // The tab count is read after the conditional tab is added, so the adapter is told 3 or 4
        // pages, matching the tabs one for one.
        val adapter = ContactsTabAdapter(this.requireContext(), childFragmentManager, tabLayout!!.tabCount)
        viewPager!!.adapter = adapter

        // A tab tap moves the pager to the page at the same index; this relies on tab order
        // matching the adapter's page order.
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                viewPager!!.currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }
        })

        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // A swipe selects the tab at the new page index, which mirrors the tab listener above.
            override fun onPageSelected(position: Int) {
                tabLayout!!.getTabAt(position)!!.select()
            }
        })

        return view
    }


}
