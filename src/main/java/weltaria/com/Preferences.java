package weltaria.com;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/* Edits the settings that FolderInterface reads: prefMediaPath, prefCopyMedia, prefAddDate */
public class Preferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
