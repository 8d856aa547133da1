/*
 * Collects static helpers used across the app: lenient integer parsing, a time-based integer,
 * copying between flat JSON and string maps, network and camera checks, soft-keyboard handling
 * tied to focus, and an AsyncTask that parses JSON off the main thread and reports through
 * callbacks. The class is abstract and has only static members and a nested task, so it is used
 * without instances. The JSON helpers report a parse failure only by printing the stack trace, and
 * any partial output stays in place.
 */
package com.solletra.solletra;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.AndroidException;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.koushikdutta.async.future.FailCallback;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.SuccessCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class UtilFunc {
    /**
     * Returns opt for null or for any text Integer.parseInt rejects; e.g. "42" gives 42, while
     * "4.2", "" or a number beyond int range give opt.
     */
    public static int parseIntOpt(String numberStr, int opt) {
        if (numberStr == null) {
            return opt;
        }

        try {
            return Integer.parseInt(numberStr);
        } catch (NumberFormatException e) {
            return opt;
        }
    }

    public static int generateUniqueInt() {
        Random r = new Random();
        // nextInt(61) yields 0 to 60, so after adding 20 the offset is 20 to 80.
        int seed = r.nextInt(61);
        seed += 20;
        // Dividing milliseconds by 1000 gives whole seconds; e.g. 123456789 ms becomes 123456, and
        // with an offset of 35 the method returns 123491.
        long currentTime = new Date().getTime() / 1000;
        currentTime %= Integer.MAX_VALUE;
        return (int) currentTime + seed;
    }

    public static void mapSimpleJSONObject(JSONObject jsonObject, HashMap<String, String> opt) {
        // The target map is cleared first, so it ends up holding only this object's pairs, or
        // nothing when jsonObject is null.
        opt.clear();
        if (jsonObject != null) {
            try {
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // If getString throws, the loop stops and the map keeps only the pairs copied
                    // before that key.
                    opt.put(key, jsonObject.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void mapSimpleJSONArray(JSONArray jsonArray, ArrayList<HashMap<String, String>> arr) {
        // Cleared first, then filled with one map per array element, in array order.
        arr.clear();

        if (jsonArray != null) {
            try {
                for (int i = 0; i < jsonArray.length(); i++) {
                    HashMap<String, String> map = new HashMap<>();
                    // getJSONObject throws when an element is not an object, which ends the loop
                    // and leaves in arr only the maps built before it.
                    mapSimpleJSONObject(jsonArray.getJSONObject(i), map);
                    arr.add(map);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a new JSONObject with each map entry put as a string value; the input map is only
     * read.
     */
    public static JSONObject packageSimpleJSONObject(HashMap<String, String> inputMap) {
        JSONObject jsonObject = new JSONObject();
        try {
            for (String key : inputMap.keySet()) {
                jsonObject.put(key, inputMap.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Throws AndroidException when the connectivity service is unavailable; otherwise returns true
     * only if an active network exists and is connected or connecting, and false when there is no
     * active network.
     */
    public static boolean isOnline(Context context) throws AndroidException {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            throw new AndroidException("App requires permission to test Internet connection.");
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    public static boolean isDeviceSupportsCamera(Context context){
        // FEATURE_CAMERA_ANY counts a camera facing any direction, or an external one.
        return context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    public static View makeViewShowSoftKeyboardOnFocus(View view) {
        // The show request is kept as one Runnable in the view's tag, so the focus listener can
        // post it and later remove that same instance.
        Runnable runnable = () -> {
            InputMethodManager mgr = (InputMethodManager) view.getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (mgr != null) {
                mgr.showSoftInput(view, 0);
            }
        };
        view.setTag(R.string.smarterAboutSoftKeyboardTag, runnable);

        // Setting this listener replaces any focus listener the view already had.
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Posting defers showSoftInput to the view's message queue, so it runs after the
                // focus change has finished.
                v.post((Runnable) v.getTag(R.string.smarterAboutSoftKeyboardTag));
            } else {
                // Removing the queued Runnable stops a pending show from running after focus has
                // already left; the keyboard is then hidden for this view's window.
                v.removeCallbacks((Runnable) v.getTag(R.string.smarterAboutSoftKeyboardTag));
                InputMethodManager mgr = (InputMethodManager) v.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (mgr != null) {
                    mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        });

        // Returns the same view, so the call can wrap a findViewById result directly.
        return view;
    }

    /**
     * Parses the first string argument into a JSONObject on a background thread, then reports the
     * outcome on the main thread. Callbacks are set through the chained setters before execute is
     * called.
     */
    public static class JSONObjectBuilderTask extends AsyncTask<String, Void, Void> {
        /**
         * After doInBackground, exactly one of jsonObject and jsonException is non-null.
         */
        private JSONObject jsonObject;
        private JSONException jsonException;
        private FutureCallback<JSONObject> onJSONReadyListener;
        private SuccessCallback<JSONObject> onJSONSuccessListener;
        private FailCallback onJSONFailListener;

        public JSONObjectBuilderTask setCallback(FutureCallback<JSONObject> futureCallback) {
            this.onJSONReadyListener = futureCallback;
            return this;
        }

        public JSONObjectBuilderTask success(SuccessCallback<JSONObject> successCallback) {
            this.onJSONSuccessListener = successCallback;
            return this;
        }

        @SuppressWarnings("UnusedReturnValue")
        public JSONObjectBuilderTask fail(FailCallback failCallback) {
            this.onJSONFailListener = failCallback;
            return this;
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                jsonObject = new JSONObject(strings[0]);
            } catch (JSONException e) {
                jsonException = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The FutureCallback is called for both outcomes with the exception and the result,
            // one of them null; unlike the two calls below, an exception it throws is not caught
            // here.
            if (onJSONReadyListener != null) {
                onJSONReadyListener.onCompleted(jsonException, jsonObject);
            }
            // Exactly one of success or fail follows, chosen by whether parsing failed; an
            // exception from either is printed and swallowed.
            if (jsonException == null) {
                if (onJSONSuccessListener != null) {
                    try {
                        onJSONSuccessListener.success(jsonObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (onJSONFailListener != null) {
                    try {
                        onJSONFailListener.fail(jsonException);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
