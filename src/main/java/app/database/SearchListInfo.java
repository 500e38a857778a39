/*
 * Replaces the cached search results in searchresult_info with a new list, then signals
 * SEARCH_REFRESHED to registered clients. Delivery, whether posted to a Handler or done directly,
 * only writes a debug log, because SearchCallback declares no methods.
 */
package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.util.Log;

import app.model.SearchResult;
import app.util.AppUtils;

import java.util.ArrayList;

public class SearchListInfo {

    public static SearchListInfo instance = null;
    public DatabaseHelper dbHelper;

    public SearchListInfo(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
    }

    /**
     * Deletes all rows first, so an empty list clears the table and still sends the refresh. The
     * insert results are not checked.
     */
    public void saveSearchResults(ArrayList<SearchResult> searchItems) {
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        database.delete("searchresult_info", null, null);
        database = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // One ContentValues object is reused, but all seven keys are put again for each item, so
        // no value carries over from the previous item.
        for (SearchResult s : searchItems) {
            values.put("cataloguetoken", s.catalogueToken);
            values.put("city", s.city);
            values.put("category", s.category);
            values.put("firmname", s.firmName);
            values.put("product", s.product);
            values.put("alias", s.alias);
            values.put("telephone", s.telephone);

            database.insert("searchresult_info", "null",  values);
        }
        notifyListeners(SEARCH_REFRESHED);
    }


    public ArrayList<SearchClientEntry> listeners = new ArrayList<>();

    /**
     * The only event code; both SearchNotifier.run and the direct branch of notifyListeners act
     * only on this value.
     */
    public static final int SEARCH_REFRESHED = 1;

    public interface SearchCallback {}

    /**
     * Pairs a client with an optional Handler; a null Handler makes delivery run on the thread
     * that saved the results.
     */
    public static class SearchClientEntry {
        public SearchCallback listener;
        public Handler handler;

        public SearchClientEntry(SearchCallback listener, Handler handler) {
            this.listener = listener;
            this.handler = handler;
        }
    }


    /**
     * Posted to a client's Handler, so the debug log runs on that Handler's thread.
     */
    public static class SearchNotifier implements Runnable {
        public int kind;
        public SearchCallback listener;

        public SearchNotifier(int kind, SearchCallback listener) {
            this.kind = kind;
            this.listener = listener;
        }

        @Override
        public void run() {
            if (kind == SEARCH_REFRESHED) {
                if (AppUtils.debugEnabled) {
                    Log.d("SearchFragment", "Got new list on search");
                }
            }
        }
    }


    /**
     * Clients with a null listener are skipped. With or without a Handler, each client gets only a
     * debug log entry, and no callback method is called.
     */
    private void notifyListeners(int kind) {
        for (SearchClientEntry client : listeners) {
            if (client.listener != null) {
                if (AppUtils.debugEnabled) {
                    Log.i("SearchListInfo", "Notifying client " + client.listener.toString()
                            + " for " + kind);
                }
                if (client.handler != null) {
                    client.handler.post(new SearchNotifier(kind, client.listener));
                } else {
                    if (kind == SEARCH_REFRESHED) {
                        if (AppUtils.debugEnabled) {
                            Log.d("SearchFragment", "Got new list on search");
                        }
                    }
                }
            }
        }
    }

}
