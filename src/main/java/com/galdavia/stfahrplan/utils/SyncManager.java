/*
 * Runnable that pulls changed nodes from the web service into the local SQLite database. It keeps
 * two preference values: the time of the last run, which limits runs to one per five minutes, and
 * the highest change stamp seen, which is sent as the lower bound of the next request. Fetched
 * nodes are upserted in one transaction. Both values are saved only after that transaction
 * succeeds or after the response fails to parse.
 */
package com.galdavia.stfahrplan.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galdavia.stfahrplan.database.DBManager;
import com.galdavia.stfahrplan.entities.Node;
import com.galdavia.stfahrplan.repository.NodeRepository;
import com.galdavia.stfahrplan.webservice.NodeWS;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager implements Runnable {
    /**
     * Static, so each new instance replaces the context that every instance uses.
     */
    private static Context context;

    public SharedPreferences preferences;
    public SharedPreferences.Editor editor;

    /**
     * Floor for the change stamp sent to the server; stored values below it are raised to it.
     */
    private static final long LastChangedDefaultValue = 1506816000000L;  // 1st October 2017

    public SyncManager(Context context) {
        SyncManager.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    public void run() {
        SQLiteDatabase db = DBManager.getInstance(context).getWritableDatabase();

        editor = preferences.edit();

        try {
            long lastSync = preferences.getLong("LastSync", 0);
            long lastMax = preferences.getLong("MaxLastChange", LastChangedDefaultValue);
            if (lastMax < LastChangedDefaultValue) {
                lastMax = LastChangedDefaultValue;
            }

            // A run within five minutes of the stored sync time returns at once; the finally block
            // still runs but finds no open transaction.
            if (System.currentTimeMillis() < (lastSync + 5 * 60 * 1000)) {
                return;
            }

            String jsonString = NodeWS.get(lastMax);

            try {
                JSONObject jObject = new JSONObject(jsonString);

                JSONArray arr = jObject.getJSONArray("nodes");

                if (arr.length() > 0) {
                    JSONObject obj = arr.getJSONObject(arr.length() - 1);
                    // The change stamp of the array's last node becomes the lower bound for the
                    // next request.
                    lastMax = obj.getLong("lcs");

                    ArrayList<Node> nodes = Node.deserializeArray(arr);
                    db.beginTransaction();
                    for (Node node : nodes){
                        // Upsert: an update that touches zero rows means the node is new, so it is
                        // inserted.
                        if (NodeRepository.update(db, node) == 0) {
                            NodeRepository.insert(db, node);
                        }
                    }

                    // The writes commit only when endTransaction runs in the finally block; an
                    // exception in the loop skips this line and the writes roll back.
                    db.setTransactionSuccessful();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Also reached after a JSONException, which stores a fresh sync time with the old
            // change stamp, so the next attempt waits five minutes.
            editor.putLong("LastSync", System.currentTimeMillis());
            editor.putLong("MaxLastChange", lastMax);
            editor.apply();
        } catch (Exception e) {
            // Any other failure, including one from the upsert loop, is only logged and leaves
            // both preference values unchanged.
            Log.e("stfahrplan", "Exception: " + e.getLocalizedMessage());
        } finally {
            if (db.inTransaction()){
                db.endTransaction();
            }
        }
    }
}
