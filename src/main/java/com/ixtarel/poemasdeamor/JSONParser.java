/*
 * Fetches a URL with a plain GET and parses the whole response body as one JSON array. It returns
 * null on a non-200 status, an I/O error or malformed JSON, so callers check only for null.
 */
package com.ixtarel.poemasdeamor;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONParser {

	//GET the url and parse its body as a JSON array; null when it can't get one.
	public JSONArray getJSONFromUrl(String url)
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			try
			{
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;

				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
				StringBuilder body = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null)
				{
					// Lines are joined with newlines only to rebuild the body; JSON ignores the
					// whitespace between tokens.
					body.append(line).append('\n');
				}
				return new JSONArray(body.toString());
			}
			finally
			{
				// Runs on every path, including the early null return and a parse failure, before
				// the catch logs the error.
				conn.disconnect();
			}
		}
		catch (IOException | JSONException e)
		{
			Log.v("JSONParser", e.toString());
		}
		return null;
	}
}
