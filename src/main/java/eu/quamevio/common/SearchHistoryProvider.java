/*
 * Serves search suggestions from a server autocomplete service through the platform search
 * framework. `query` rejects selection, selection arguments and sort order. It then takes the
 * lowercased last path segment as the keyword and hands it to `getSuggestions`. That method posts
 * the keyword, reads the whole reply and turns the strings in its `autocomplete` array into cursor
 * rows. Failures yield an empty or partly filled cursor instead of an exception. The provider is
 * read-only, and `getType` maps the two matched URI shapes to the search MIME types.
 */
package eu.quamevio.common;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import eu.quamevio.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

public class SearchHistoryProvider extends ContentProvider {

    public static String AUTHORITY = "dictionary";
    /**
     * `AUTHORITY` is declared above, so it is assigned before `buildUriMatcher` reads it during
     * class initialisation. The two match codes are compile-time constants, so their later
     * declaration does not matter.
     */
    private static final UriMatcher sURIMatcher = buildUriMatcher();

    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher =  new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(AUTHORITY, "search_suggest_query", SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, "search_suggest_query/*", SEARCH_SUGGEST);
        matcher.addURI(AUTHORITY, "search_suggest_shortcut", SHORTCUT_REFRESH);
        matcher.addURI(AUTHORITY, "search_suggest_shortcut/*", SHORTCUT_REFRESH);
        return matcher;
    }
    /**
     * The order here must match the array built by `columnValues`: id, display text, intent data.
     */
    private static final String[] COLUMNS = {
            "_id",
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_INTENT_DATA};
    private static final int SEARCH_SUGGEST = 0;
    private static final int SHORTCUT_REFRESH = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // reject the method params that are not supported
        if (!TextUtils.isEmpty(selection)) {
            throw new IllegalArgumentException("selection not allowed for " + uri);
        }
        if (selectionArgs != null && selectionArgs.length != 0) {
            throw new IllegalArgumentException("selectionArgs not allowed for " + uri);
        }
        if (!TextUtils.isEmpty(sortOrder)) {
            throw new IllegalArgumentException("sortOrder not allowed for " + uri);
        }
        String query = null;
        // With the bare path `search_suggest_query` there is one segment and `query` stays null.
        // `search_suggest_query/Pizza` has two segments and gives "pizza", lowercased in the
        // default locale.
        if (uri.getPathSegments().size() > 1) {
            query = uri.getLastPathSegment().toLowerCase();
        }

        return getSuggestions(query, projection);
    }
    
    //get suggestions
    private Cursor getSuggestions(String query, String[] projection){
    	
    	// This same cursor is returned on every path, so callers never receive null.
    	MatrixCursor cursor = new MatrixCursor(COLUMNS);
    	
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost(getContext().getString(R.string.url)+"/places/mobile_autocomplete.json");

	    // Add your data
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    	// `query` can be null here when the URI had no keyword segment.
    	nameValuePairs.add(new BasicNameValuePair("keywords", query));
        try {
			// UTF-8, so the diacritics in the keywords reach the server intact. The encoding failure
			// is ignored, and the request is then sent without a body.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e) {
		}

	    // execute http post
        
        StringBuffer buffer = new StringBuffer();
		try {
	      HttpResponse response;
			// Blocks the calling thread until the server answers.
			response = httpclient.execute(httppost);
	        InputStreamReader r;
			HttpEntity entity = response.getEntity();
			InputStream data = entity.getContent();
	        try {
	            r = new InputStreamReader(data);
	            Reader in = new BufferedReader(r);
	            int ch;
	            while ((ch = in.read()) > -1) {
	                buffer.append((char) ch);
	            }
	            in.close();
	        } catch (Exception e) {
	        	// A read failure returns the still-empty cursor; the finally block below still
	        	// shuts the client down.
	        	return cursor;
	        }
		} catch (Exception e) {
			return cursor;
		} finally {
			// Shutdown happens before parsing, which is fine because the full body is already in
			// the buffer.
			httpclient.getConnectionManager().shutdown();
		}
		
		try {
			// send back to UI
			JSONObject r = new JSONObject(buffer.toString());
			// Expects an object such as `{"autocomplete":["pizza","pub"]}`, which yields rows (0,
			// "pizza", "pizza") and (1, "pub", "pub").
			JSONArray result = r.getJSONArray("autocomplete");
			for(
					Integer n = result.length(), 
					i = 0; 
					i < n; 
					i++){
				// Rows added before an exception stay in the cursor, so a bad element at index 2
				// still returns rows 0 and 1.
				cursor.addRow(
						columnValues(
								i,
								result.getString(i)));
			}
			return cursor;
		} catch (Exception e) {
			return cursor;
		}
    }
    
    // A helper method to provide the 3 column values
    private Object[] columnValues(long id, String text){
        // The row index serves as `_id`, and the same text is both shown and delivered as the
        // intent data.
        return new Object[]{id, text, text};
    }

	@Override
	public String getType(Uri uri) {
        switch (sURIMatcher.match(uri)) {
        case SEARCH_SUGGEST:
            return SearchManager.SUGGEST_MIME_TYPE;
        case SHORTCUT_REFRESH:
            return SearchManager.SHORTCUT_MIME_TYPE;
        default:
            // Any URI outside the four registered patterns fails here.
            throw new IllegalArgumentException("Unknown URL " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The provider is query-only; each write operation throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

}
