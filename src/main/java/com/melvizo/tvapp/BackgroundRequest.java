package com.melvizo.tvapp;

import android.os.AsyncTask;

/**
 * Sends one request off the main thread, where a device refuses network use, then runs what
 * follows it on the main thread, whatever the reply.
 */
public class BackgroundRequest extends AsyncTask<String, Void, String> {
    /**
     * Runs after every request, even an empty or failed one. The reply is never passed to it.
     */
    private final Runnable then;

    public BackgroundRequest(Runnable then) {
        this.then = then;
    }

    @Override
    protected String doInBackground(String... url) {
        // Only the first URL is fetched; any others are ignored.
        return new XmlApiClient().fetchXml(url[0]);
    }

    @Override
    protected void onPostExecute(String reply) {
        then.run();
    }
}
