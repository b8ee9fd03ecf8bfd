/*
 * Fetches text over HTTP GET and, for the bus list, turns a JSON array into BusInfo objects for
 * MapActivity. fetchContent does the blocking request. Both AsyncTask subclasses call it from
 * doInBackground with the first execute argument as the URL, which keeps network work off the UI
 * thread. UrlFetchTask discards the response, while BusListTask parses it in onPostExecute and
 * calls back into the activity it was given. Both are inner classes, so they are created through a
 * BusApi instance, as in api.new UrlFetchTask().
 */
package com.telnetra.ciubus.api;

import android.os.AsyncTask;
import android.util.Log;

import com.telnetra.ciubus.MapActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BusApi {
    String initialValue = "0";

    /**
     * Takes a given url and attempts to retrieve the content.
     * On error, whatever was read so far is returned.
     */
    static String fetchContent (String urlString)  {
        InputStream input = null;
        StringBuilder incomingData = new StringBuilder();

        HttpClient client = new DefaultHttpClient();
        HttpGet getbusrequest = new HttpGet(urlString);
        BufferedReader reader = null;

        try{
            HttpResponse getResponse = client.execute(getbusrequest);

            HttpEntity getResponseEntity = getResponse.getEntity();

            input = getResponseEntity.getContent();
            reader = new BufferedReader(new InputStreamReader(input));

            String line = "";
            // readLine drops line endings, so a body sent as the two lines "[1," and "2]" comes
            // back as "[1,2]"; JSON parsing is unaffected.
            while ((line = reader.readLine()) != null) {
                incomingData.append(line);
            }

        }catch(ClientProtocolException e){
            Log.d("error in clientprotocol", "error");
            Log.d("in background", "error in background");

            e.printStackTrace();
        }catch(IOException e){
            Log.d("error in IO", "error");
            Log.d("in background", "error in background");

            e.printStackTrace();
        }
        // Closes the connection, and with it the stream.
        client.getConnectionManager().shutdown();
        // If the request failed before any bytes arrived, this is the empty string, which
        // BusListTask then fails to parse.
        return incomingData.toString();
    }

    /**
     * An object-based task used to asynchronously pull content from a given URL.
     */
    public final class UrlFetchTask extends AsyncTask {

        /** The method runs in its own thread and calls fetchContent to make API call */
        private String fetchPage (final String... params) {
            return fetchContent(params[0]);
        }

        /** Runs on a background thread. */
        @Override
        protected final Object doInBackground (final Object[] params) {
            // Only the first argument is used, and it must be a String URL; calling execute with
            // no arguments would throw here.
            return fetchPage    ((String) params[0]);
        }

        /** This method is UI-thread triggered once finished processing. We do nothing */
        @Override
        protected final void onPostExecute             (final Object result) { }
        @Override
        protected final void onPreExecute              ()                    { }
        @Override
        protected final void onProgressUpdate(final Object[] values) { }
    }

    public final class BusListTask extends AsyncTask {

        /**
         * Receives either showBuses or onLoadFailed once the fetch finishes; the constructor sets
         * it.
         */
        public MapActivity activity;

        public BusListTask(MapActivity activity){
            this.activity = activity;
        }

        private String fetchPage (final String... params) {
            return fetchContent(params[0]);
        }

        @Override
        protected final Object doInBackground (final Object[] params) {
            return fetchPage((String) params[0]);
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // Runs on the UI thread, which is why the activity can be called directly.
            String res = (String) result;
            try {
                // The literal response "empty" skips both callbacks and leaves the map as it is;
                // any other response must be a JSON array.
                if (     !res.equals(null)
                        && !res.equals("empty")
                        ){
                    final ArrayList<BusInfo> buses = new ArrayList<>();
                    final JSONArray array = new JSONArray(res);

                    // A missing key in any element throws JSONException, so the list is delivered
                    // whole or not at all: showBuses is reached only after every element has
                    // parsed. The LONG key fills lng.
                    for (int i = 0; i < array.length(); ++i) {
                        final JSONObject buslocation = array.getJSONObject(i);
                        final BusInfo parsed = new BusInfo();
                        parsed.id = buslocation.getString("ID");
                        parsed.bus = buslocation.getString("BUS");
                        parsed.lat = buslocation.getString("LAT");
                        parsed.lng = buslocation.getString("LONG");
                        parsed.time = buslocation.getString("TIME");
                        parsed.color = buslocation.getString("COLOR");
                        buses.add(parsed);

                    }
                    activity.showBuses(buses);
                }
            } catch (final JSONException e) {
                e.printStackTrace();
                // An empty body from a failed fetch also lands here, since new JSONArray("")
                // throws.
                activity.onLoadFailed();
            }
        }

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final void onProgressUpdate(final Object[] values) {
            // Expects Integer values and logs only the first.
            final Integer[] progress = (Integer[]) values;
            Log.d("CIUGET", progress[0] + " item has been processed");
        }

    }

}
