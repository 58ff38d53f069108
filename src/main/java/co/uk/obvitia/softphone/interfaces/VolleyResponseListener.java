package co.uk.obvitia.softphone.interfaces;

import com.android.volley.VolleyError;

/**
 * Declared in Java so that Kotlin implementations may take the arguments as nullable or not.
 */
public interface VolleyResponseListener {
    void onResponse(String response);
    void onError(VolleyError error);
}
