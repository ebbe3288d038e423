package app.ble;

import android.app.Activity;
import android.os.Handler;

public class HandlerActivity extends Activity
{
	static public void attachHandler(Handler h)
	{
	}
}
