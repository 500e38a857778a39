/*
 * Collects search filters as JSON arrays and serializes them into a query object, which is also
 * written to the debug log. Any filter that is null or empty is sent as JSON null, and subareas is
 * always null.
 */
package app.model;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

public class SearchQuery  {

    public JSONArray searchTerms;
    public JSONArray categories;
    public JSONArray areaCodes;
    public JSONArray cities;

    public SearchQuery(){
    }

    public JSONObject toJson() {
        JSONObject query = new JSONObject();
        try {
            query.put("searchterms", searchTerms!=null&&searchTerms.length()>0?searchTerms:JSONObject.NULL);
            query.put("categories", categories!=null&&categories.length()>0?categories:JSONObject.NULL);
            query.put("subareas", JSONObject.NULL);
            query.put("cities", cities!=null&&cities.length()>0? cities :JSONObject.NULL);
            query.put("areacodes", (areaCodes!=null && areaCodes.length() > 0) ?areaCodes:JSONObject.NULL);
        } catch (JSONException e) {
            if(AppUtils.debugEnabled)
                e.printStackTrace();
        }
        Log.d("SearchQuery", query.toString());
        return query;
    }

    /**
     * Replaces earlier terms rather than appending to them; a null or empty term leaves an empty
     * array, which toJson sends as null.
     */
    public void addSearchTerm(String searchTerm){
        searchTerms = new JSONArray();
        if(searchTerm!=null&&!searchTerm.isEmpty())
            searchTerms.put(searchTerm);
    }
}
