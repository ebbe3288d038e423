/*
 * Relays a search query to the page. attachHandler stores a static Handler, and each launch of the
 * activity posts the query to it under the key voiceCommand. The activity then finishes at once,
 * whether or not a handler or query was present.
 */
package app.ble;

import android.app.Activity;
import android.app.SearchManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class HandlerActivity extends Activity
{
	private static Handler handler;

	static public void attachHandler(Handler h)
	{
		handler = h;
	}

	// Started by a voice search for the app: hands the spoken text to the page
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String query = getIntent().getStringExtra(SearchManager.QUERY);
		if (handler != null && query != null)
		{
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("voiceCommand", query);
			msg.setData(b);
			handler.sendMessage(msg);
		}
		finish();
	}
}
