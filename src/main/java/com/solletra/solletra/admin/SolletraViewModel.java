/*
 * A ViewModel that sends a request to server + "/" + resource with a map of parameters and
 * publishes the outcome as LiveData. Callers chain setServer, setResource and the parameter
 * setters, then call refresh. refresh starts an AsyncTask that holds the LiveData objects only
 * weakly. The task sets loading true and clears the error, then an Ion callback posts either the
 * response body or the error message and sets loading back to false.
 */
package com.solletra.solletra.admin;

import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.koushikdutta.ion.Ion;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SolletraViewModel extends AndroidViewModel {
    /**
     * Read when refresh builds a task, so changes made later affect only the next refresh.
     */
    private String f_server, f_resource;
    /**
     * Each key maps to a list of values, the shape Ion takes as form body parameters.
     */
    private HashMap<String, List<String>> f_params;

    private MutableLiveData<String> mData, mError;
    private MutableLiveData<Boolean> mLoading;
    private Application mApp;

    public SolletraViewModel(Application app) {
        super(app);
        mApp = app;
        mData = new MutableLiveData<>();
        mError = new MutableLiveData<>();
        mLoading = new MutableLiveData<>();

        // Observers see false before any refresh has run.
        mLoading.setValue(false);
        f_params = new HashMap<>();
    }

    public LiveData<String> getData() {
        return mData;
    }
    public LiveData<String> getError() {
        return mError;
    }
    public LiveData<Boolean> getLoading() {
        return mLoading;
    }

    /** SETTERS */
    public SolletraViewModel setServer(String srv) {
        f_server = srv;
        return this;
    }
    public SolletraViewModel setResource(String res) {
        f_resource = res;
        return this;
    }

    public void clearParams() {
        f_params.clear();
    }
    public SolletraViewModel assignParams(@NonNull HashMap<String, List<String>> params) {
        // HashMap.clone is shallow: the map is new, but its value lists are shared with the
        // caller's map. Clearing this map later leaves the caller's map intact.
        f_params = (HashMap)params.clone();
        return this;
    }

    private void addStringParam(@NonNull String k, @NonNull String v) {
        // Replaces any earlier values for the key with a single-element list. For example,
        // setParam("uid", "7") and then setParam("uid", "8") leaves uid as ["8"].
        f_params.remove(k);
        List<String> values = new ArrayList<>();
        values.add(v);
        f_params.put(k, values);
    }

    /**
     * Adds to the current parameters and overwrites matching keys, unlike assignParams, which
     * replaces the whole map.
     */
    public SolletraViewModel setParams(@NonNull HashMap<String, String> params) {
        for (Map.Entry<String, String> p : params.entrySet()) {
            addStringParam(p.getKey(), p.getValue());
        }
        return this;
    }
    public SolletraViewModel setParam(@NonNull String key, @NonNull String val) {
        addStringParam(key, val);
        return this;
    }

    /** COMMANDS */
    public AsyncTask refresh() {
        // Each call builds a new task with the current server, resource and LiveData targets.
        SolletraAPIRefreshTask task = new SolletraAPIRefreshTask(mApp.getApplicationContext(), f_server, f_resource)
                .setLiveDataTargets(mLoading, mData, mError);
        // The live f_params map itself is handed to the task, not a copy.
        task.execute(f_params);
        return task;
    }

    public static class SolletraAPIRefreshTask extends AsyncTask<Map<String, List<String>>, Integer, Boolean> {
        /**
         * Weak references let the task drop the context and the LiveData targets if nothing else
         * holds them.
         */
        private final WeakReference<Context> task_context;
        private String task_server, task_resource;
        private WeakReference<MutableLiveData<String>> task_data, task_error;
        private WeakReference<MutableLiveData<Boolean>> task_loading;

        private SolletraAPIRefreshTask(@NonNull Context context, String server, String resource) {
            task_context = new WeakReference<>(context);
            task_server = server;
            task_resource = resource;
        }

        private SolletraAPIRefreshTask setLiveDataTargets(MutableLiveData<Boolean> loading, MutableLiveData<String> data,  MutableLiveData<String> error) {
            // A null target leaves its reference null, and postUpdate then skips that target.
            if (loading != null) {
                task_loading = new WeakReference<>(loading);
            }
            if (data != null) {
                task_data = new WeakReference<>(data);
            }
            if (error != null) {
                task_error = new WeakReference<>(error);
            }

            return this;
        }

        private void postUpdate(WeakReference r, Object o) {
            if (r != null) {
                MutableLiveData ld = (MutableLiveData)r.get();
                if (ld != null) ld.setValue(o);
            }
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the main thread, so setValue is allowed here. The error is
            // reset to "" so an old message does not linger into this request.
            postUpdate(task_loading, true);
            postUpdate(task_error, "");
        }

        @Override
        protected Boolean doInBackground(Map<String, List<String>>... params) {
            Context context = task_context.get();

            // If the context has been collected, no request is sent.
            if (context != null) {
                // Ion sends the request asynchronously, so this method returns at once and the
                // result arrives later in the callback.
                Ion.with(context).load(task_server + "/" + task_resource)
                        .setBodyParameters(params[0])
                        .asString()
                        .setCallback((Exception e, String s) -> {
                            // A null body counts as failure, and the exception's message is
                            // published as the error. Either way the loading flag ends.
                            if (s != null) {
                                postUpdate(task_data, s);
                                postUpdate(task_loading, false);
                            }
                            else {
                                postUpdate(task_error, e.getMessage());
                                postUpdate(task_loading, false);
                            }
                        });
            }

            // This value says only that the method finished, not that the request succeeded.
            // onPostExecute ignores it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isOK) {
        }

        @Override
        protected void onCancelled() {
            // A cancelled task sets loading back to false.
            postUpdate(task_loading, false);
        }

    }
}
