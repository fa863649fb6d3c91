/*
 * Loads one instance's saved cache map on the IntentService worker thread and registers it with
 * AudioCacheService. It then announces the outcome with a local broadcast whose action ends in
 * LOADED, FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is copied back from the request and defaults
 * to false.
 */
package com.sollezo.laylay.joker;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved under FILENAME in the app's files into a new map and registers it
 * under that id before LOADED goes out. Every result carries FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String instanceId = intent.getStringExtra("com.sollezo.laylay.joker.extra.FILENAME");
        String result;
        try {
            // registerCacheMap runs only after load returns, so on any failure nothing is
            // registered under the id.
            AudioCacheService.registerCacheMap(instanceId, AudioCacheMap.load(this, instanceId));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so catching it first is what
            // keeps a missing file apart from a read or parse error.
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException e) {
            result = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.sollezo.laylay.joker.AudioCacheLoader.broadcast." + result)
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.sollezo.laylay.joker.extra.FILENAME", instanceId)
                .putExtra("com.sollezo.laylay.joker.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.sollezo.laylay.joker.extra.MERGE_AND_DELETE", false)));
    }
}
