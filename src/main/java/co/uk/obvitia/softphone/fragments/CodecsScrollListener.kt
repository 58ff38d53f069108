/*
 * On every scroll state change, resets the minimum height of the RecyclerView given at
 * construction, which need not be the one scrolling, then runs the base handling.
 */
package co.uk.obvitia.softphone.fragments

import androidx.recyclerview.widget.RecyclerView

class CodecsScrollListener(private val codecsRecyclerView: RecyclerView) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        codecsRecyclerView.minimumHeight = RecyclerView.LayoutParams.WRAP_CONTENT
        super.onScrollStateChanged(recyclerView, newState)
    }
}
