/*
 * Image picker for FolderConfig's add-images button: lists the media store's images, newest
 * first, with thumbnails and check boxes in a grid; a tap checks or unchecks an image. The title's
 * save button returns the checked paths, joined by commas, as IMAGES with RESULT_OK, or leaves
 * with RESULT_CANCELED when nothing is checked.
 */
package weltaria.com;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class GallerySelect extends Activity {

	/**
	 * One record per image that both came back from the cursor and decoded without an IOException;
	 * the adapter, the click listener and the save button all read this same list, so a grid
	 * position indexes it directly.
	 */
	private ArrayList<GalleryRecord> images;
	private Debug debugManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The title feature has to be requested before setContentView, and setFeatureInt comes
		// after it so the custom title layout can be installed.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.gallery);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.title);
		// The title layout offers add, delete and save buttons; this screen hides the first two
		// and keeps only save.
		findViewById(R.id.title_add).setVisibility(View.INVISIBLE);
		findViewById(R.id.title_delete).setVisibility(View.INVISIBLE);

		debugManager = new Debug("GallerySelect", this);
		images = new ArrayList<GalleryRecord>();

		String[] projection = {Images.Media.DATA};
		Cursor cursor = managedQuery(Images.Media.EXTERNAL_CONTENT_URI, projection, null, null, Images.Media.DATE_TAKEN + " DESC");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// The projection names only DATA, so column 0 holds the file path.
				String path = cursor.getString(0);
				try {
					// A path whose decode throws IOException is skipped, so it gets no record and
					// never shows in the grid.
					images.add(new GalleryRecord(path, FolderConfig.decodeUri(getContentResolver(), Uri.fromFile(new File(path)))));
				} catch (IOException e) {
					debugManager.Log("Image no longer on disk: " + path);
				}
			}
		}

		GridView grid = (GridView) findViewById(R.id.gallery_grid);
		grid.setAdapter(new ArrayAdapter<GalleryRecord>(this, R.layout.gallery_item, images) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				// A recycled view still shows the previous row, so both the thumbnail and the
				// check box are set on every call.
				if (v == null) {
					v = getLayoutInflater().inflate(R.layout.gallery_item, parent, false);
				}
				GalleryRecord image = getItem(position);
				((ImageView) v.findViewById(R.id.gallery_thumb)).setImageBitmap(image.Thumbnails);
				((CheckBox) v.findViewById(R.id.gallery_check)).setChecked(image.Checked);
				return v;
			}
		});

		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				GalleryRecord image = images.get(position);
				image.Checked = !image.Checked;
				((CheckBox) v.findViewById(R.id.gallery_check)).setChecked(image.Checked);
			}
		});

		findViewById(R.id.title_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ArrayList<String> checked = new ArrayList<String>();
				for (GalleryRecord image : images) {
					if (image.Checked) {
						checked.add(image.Path);
					}
				}
				if (checked.isEmpty()) {
					setResult(RESULT_CANCELED);
				} else {
					debugManager.Log("Selected images: " + checked);
					// For example, checked paths "/a.jpg" and "/b.jpg" are returned as
					// "/a.jpg,/b.jpg".
					setResult(RESULT_OK, new Intent().putExtra("IMAGES", TextUtils.join(",", checked)));
				}
				finish();
			}
		});
	}
}
