/*
 * Lists codec payload types, each row showing name, clock rate and an enabled checkbox. Ticking
 * the box updates the JSON entry at the same index, saves the whole array to Storage and enables
 * or disables the payload itself. This needs payloadTypesArray and payloadsJsonArray in the same
 * order. It also needs payloadTypesArray to be non-null, or counting and binding throw.
 */
package co.uk.obvitia.softphone.recyclerview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import androidx.recyclerview.widget.RecyclerView

import co.uk.obvitia.softphone.R
import co.uk.obvitia.softphone.utilities.Storage

import org.json.JSONArray
import org.json.JSONObject
import org.linphone.core.PayloadType

class CodecRecyclerViewAdapter(val context: Context, val payloadTypesArray : Array<PayloadType>?, val payloadsJsonArray: JSONArray): RecyclerView.Adapter<CodecsViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CodecsViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.recyclerview_codec_settings, parent, false)
        return CodecsViewHolder(view)
    }

    override fun getItemCount(): Int {
        return payloadTypesArray!!.size
    }

    override fun onBindViewHolder(holder: CodecsViewHolder, position: Int) {
        // Holders are never reused, so each listener stays tied to one position.
        holder.setIsRecyclable(false);

        val payload = payloadTypesArray!![position]
        holder.codecName.text = payload.mimeType

        //Displaying mpeg4-generic as AAC-ELD
        if (payload.mimeType == "mpeg4-generic") {
            holder.codecName.text = "AAC-ELD"
        }
        // For example, a clock rate of 8000 shows as "8000Hz".
        holder.clockRateTextView.text = "${payload.clockRate}Hz"
        if (payload.enabled()) {
            // The checked state is set before the listener is attached, so binding does not
            // trigger a save.
            holder.payloadCheckBox.isChecked = true
        } else {
            holder.payloadCheckBox.isChecked = false
        }
        holder.payloadCheckBox.setOnCheckedChangeListener(object: CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                // The entry is parsed from its string into a new object and written back at the
                // same index.
                val payloadObject = JSONObject(payloadsJsonArray.get(position).toString())
                payloadObject.put("enabled",isChecked)
                payloadsJsonArray.put(position,payloadObject)
                Storage.setString("SettingsFragment:Codecs",payloadsJsonArray.toString())
                payload.enable(isChecked)
            }
        })
    }
}
