/*
 * Fetches a JSON object from the ip-api.com public endpoint on an AsyncTask background thread and
 * returns it as the task result. doInBackground opens a GET connection, reads the whole body, and
 * parses it. Any failure along the way is printed and leaves the result null.
 */
package com.sylara.androidplugins;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class GetUserLocationInfo  extends AsyncTask < Void, Void, JSONObject> {


    @Override
    protected JSONObject doInBackground(Void... params) {
        String result = "";
        JSONObject json_data = null;

        HttpURLConnection urlConnection = null;
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;

        try {
            URL url = new URL("http://ip-api.com/json");
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            inputStreamReader = new InputStreamReader(urlConnection.getInputStream());
            bufferedReader = new BufferedReader(inputStreamReader);
            StringBuffer buffer = new StringBuffer();
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                // readLine strips line terminators, so each line gets a '\r' back. JSONObject
                // treats it as whitespace between tokens.
                buffer.append(line).append('\r');
            }

            result = buffer.toString();
            bufferedReader.close();
            inputStreamReader.close();
            json_data = new JSONObject(result);
    }catch (Exception e){
        e.printStackTrace();
    }finally{
        // Runs on both the success and failure paths, so the connection and readers are released
        // even when parsing throws.
        try {
            if (urlConnection!=null) urlConnection.disconnect();
            if (bufferedReader!=null) bufferedReader.close();
            if (inputStreamReader!=null) inputStreamReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
        Log.i("myLog","RECIEVED");
    // This is null when the request, the read or the JSON parse failed.
    return json_data;
    }
}
