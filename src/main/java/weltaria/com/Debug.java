package weltaria.com;

import android.app.Activity;

/* Debug log writer, tagged per class; writes to Android's log while BuildConfig.DEBUG */
public class Debug {

	private String tag;

	public Debug(String tag, Activity activity) {
		this.tag = tag;
	}

	public void Log(String msg) {
		if (BuildConfig.DEBUG) {
			android.util.Log.d(tag, msg);
		}
	}
}
