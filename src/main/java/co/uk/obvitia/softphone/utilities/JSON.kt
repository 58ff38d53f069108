/*
 * Collects the integer "id" of each object in a JSON array, in array order; an element that is not
 * an object or has no integer id throws JSONException.
 */
package co.uk.obvitia.softphone.utilities

import org.json.JSONArray

object JSON {

    fun idsFromJsonArray(jsonArray: JSONArray): ArrayList<Int> {
        val ids: ArrayList<Int> = ArrayList()
        for (i in 0 until jsonArray.length()) {
            val jsonObject = jsonArray.getJSONObject(i)
            ids.add(jsonObject.getInt("id"))
        }
        return ids
    }
}
