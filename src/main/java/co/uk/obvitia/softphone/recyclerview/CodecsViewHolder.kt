/*
 * Holds the name, clock rate and checkbox views of one codec row, looked up once when the holder
 * is built.
 */
package co.uk.obvitia.softphone.recyclerview

import android.view.View
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.uk.obvitia.softphone.R

class CodecsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val codecName: TextView = view.findViewById(R.id.codecNameTextView)
    val clockRateTextView: TextView = view.findViewById(R.id.clockRateTextView)
    val payloadCheckBox: CheckBox = view.findViewById(R.id.payloadCheckBox)
}
