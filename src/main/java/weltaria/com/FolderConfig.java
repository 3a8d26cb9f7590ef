/*
 * Activity screen that edits one media folder's name, path and icon and reports the outcome to the
 * activity that started it. onCreate reads NAME, NAMES, PATH and ICON from the launch extras,
 * wires the buttons and starts helper screens; their answers come back to onActivityResult by
 * request code (1 icon image, 2 images to add, 5 new path, 6 attach an existing directory). Saving
 * checks for a duplicate name and, when an existing folder's path changed, offers to move its
 * files through FileInterface. finishConfig then writes the values back into the launch intent and
 * closes the screen.
 */
package weltaria.com;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Edits one folder record: name, path and icon, and returns the result to the caller via setResult
 * codes 1 (new), 2 (edited), 3 (remove) and 4 (delete).
 */
public class FolderConfig extends Activity {
	EditText Name;
	EditText Path;
	ImageView Icon;
	ImageButton save;
	Intent intent;
	String prevName;
	/**
	 * Path received at launch: the reference for detecting a path change, the source directory of
	 * moveMedia and the target for added images, while the Path field holds the edited value.
	 */
	String strPath;
	String iconPath = "icon";
	/**
	 * Names of existing folders; any '|' in it marks this screen as creating a new folder, and
	 * entries are matched as |name|.
	 */
	String currFolderNames;
	Debug debugManager;
	FileInterface fileIF;
	Boolean newFolder = false;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.config);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title);

		findViewById(R.id.title_add).setVisibility(View.INVISIBLE);

		debugManager = new Debug("FolderConfig",null);
		// FileInterface needs this activity for its Toast and scan broadcast.
		fileIF = new FileInterface(this);

		Name = (EditText)findViewById(R.id.config_name);
		Path = (EditText)findViewById(R.id.config_path);

		save = (ImageButton)findViewById(R.id.title_save);
		ImageButton remove = (ImageButton)findViewById(R.id.title_delete);

		Button attach = (Button)findViewById(R.id.config_attach);
		Button addimages = (Button)findViewById(R.id.config_addimages);

		ImageButton PathBtn = (ImageButton)findViewById(R.id.config_path_btn);
		Icon = (ImageView)findViewById(R.id.config_icon);
		intent = this.getIntent();

		Bundle extras = this.getIntent().getExtras();
		prevName = extras.getString("NAME");
		currFolderNames = extras.getString("NAMES");
		Name.setText(extras.getString("NAME"));
		// Because the duplicate check in save looks for |name|, it can only match when this branch
		// is taken.
		if (currFolderNames.contains("|")) {
			newFolder = true;
			debugManager.Log("New Folder...");
			// New folders start at the launch path plus "New Folder"; the name watcher replaces
			// that suffix as the user types.
			Path.setText(extras.getString("PATH") + "New Folder");
		} 
		else {
			newFolder = false;
			Path.setText(extras.getString("PATH"));
		}

		strPath = extras.getString("PATH");

		iconPath = extras.getString("ICON");


		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				debugManager.Log("Apply config: "
						+ Name.getText().toString() + " "
						+ Path.getText().toString() +" "
						+ Path.getText().toString());
				String folderNameWithPipe = "|" + Name.getText().toString() + "|";

				// Case-insensitive: with NAMES |Photos|Work|, typing work is rejected.
				if (currFolderNames.toLowerCase().contains(folderNameWithPipe.toLowerCase())) {
					AlertDialog alertDialog = new AlertDialog.Builder(FolderConfig.this).create();
					alertDialog.setTitle(getString(R.string.config_f_name));
					alertDialog.setMessage(getString(R.string.config_f_name) + Name.getText().toString() + getString(R.string.config_f_name_exist));
					alertDialog.setButton(getString(R.string.general_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							return;
						}
					});
					alertDialog.show();
				} 
				else {
					// Only an existing folder whose path field differs from the launch path gets
					// the move question; new folders and unchanged paths finish directly.
					if (!newFolder && !Path.getText().toString().equals(strPath)) {
						// A missing old directory also counts as empty; an empty one is deleted
						// here before finishing.
						if (isEmptyDir(strPath,true)) {
							// old dir was empty and has been deleted, nothing to move
							finishConfig();
						} 
						else {
							AlertDialog alertDialog = new AlertDialog.Builder(FolderConfig.this).create();
							alertDialog.setTitle(getString(R.string.config_f_path));
							alertDialog.setMessage(getString(R.string.config_f_path_changed));

							alertDialog.setButton2(getString(R.string.general_yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									// Files are moved before finishConfig closes the screen, so
									// the caller receives the new path after they are in place.
									moveMedia();
									finishConfig();
								}
							});

							alertDialog.setButton(getString(R.string.general_no), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finishConfig();
								}
							});

							alertDialog.show();
						}
					} 
					else {
						finishConfig();
					}
				}
			}
		});

		Icon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);

				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, 1);
			}

		});

		// Only an absolute path is loaded; otherwise the view is not changed here. A path starting
		// with / that has no file shows the pick-icon hint image.
		if (iconPath.startsWith("/")) {
			debugManager.Log("Loading image from: " + iconPath);
			File icon = new File(iconPath);
			if (icon.isFile()) {
				Uri uriIcon = Uri.parse(iconPath);
				Icon.setImageURI(uriIcon);
			} 
			else {
				Icon.setImageResource(R.drawable.click_to_select_icon);
			}
		}


		Name.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (newFolder) {
					// Keeps a new folder's path as launch path plus name: with strPath
					// /sdcard/Pics/ and the name Cats, the path field becomes /sdcard/Pics/Cats.
					Path.setText(strPath+Name.getText().toString());
				}
			}

			// no need to override these
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

		});

		remove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				debugManager.Log("Remove : " + Name.getText().toString());
				AlertDialog alertDialog = new AlertDialog.Builder(FolderConfig.this).create();
				alertDialog.setTitle(getString(R.string.cfg_btn_remove));
				alertDialog.setCancelable(true);
				alertDialog.setMessage(getString(R.string.config_remove_or_delete));
				// Remove returns code 3 at once; Delete needs the second confirmation below before
				// returning code 4; Cancel keeps the screen open.
				alertDialog.setButton3(getString(R.string.general_remove), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finishConfig(3);
						return;
					}
				});

				alertDialog.setButton2(getString(R.string.general_delete), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Second confirmation..
						AlertDialog alertDialog = new AlertDialog.Builder(FolderConfig.this).create();
						alertDialog.setTitle(getString(R.string.cfg_btn_remove));
						alertDialog.setCancelable(true);
						alertDialog.setMessage(getString(R.string.config_delete_verify));

						alertDialog.setButton2(getString(R.string.general_delete), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								finishConfig(4);
								return;
							}
						});

						alertDialog.setButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								return;
							}
						});
						alertDialog.show();
					}
				});

				alertDialog.setButton(getString(R.string.general_cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						return;
					}
				});
				alertDialog.show();

			}
		});


		PathBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), DirectoryChooser.class);
				// Both chooser launches start from the launch path, not the edited one; code 5
				// only fills the path field, while code 6 also sets the name and saves.
				intent.putExtra("PATH", strPath);
				startActivityForResult(intent, 5);
			}
		});

		attach.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), DirectoryChooser.class);
				intent.putExtra("PATH", strPath);
				startActivityForResult(intent, 6);
			}
		});

		addimages.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				debugManager.Log("Add images to folder:");
				Intent intent = new Intent(getApplicationContext(), GallerySelect.class);
				intent.putExtra("PATH", strPath);
				startActivityForResult(intent, 2);
			}
		});

		// Google Ad //

		// Look up the AdView as a resource and load a request.
		AdView mAdView = (AdView) this.findViewById(R.id.adView);
		// The emulator and the listed ID are registered as test devices, so they receive test ads.
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		.addTestDevice("TEST_DEVICE_ID")
		.build();
		mAdView.loadAd(adRequest);		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				debugManager.Log("Got image from gallery");
				Uri selectedImage = imageReturnedIntent.getData();
				try {

					// decodeUri returns a downsampled bitmap or null; null leaves the current icon
					// untouched.
					Bitmap bmpImage = decodeUri(getContentResolver(), selectedImage);
					if (bmpImage == null) break;

					Icon.setImageBitmap(bmpImage);
					// The icon goes into the directory in the path field, which may not exist yet;
					// mkdir creates only its last level.
					String newIconPath = Path.getText().toString() + "/folder_icon.png";
					File file = new File(newIconPath);
					file.getParentFile().mkdir();
					file.createNewFile();
					FileOutputStream out = new FileOutputStream(file);
					bmpImage.compress(Bitmap.CompressFormat.PNG, 90, out);
					out.flush();
					out.close();
					// Only a written file becomes the folder's icon.
					iconPath = newIconPath;

					debugManager.Log("Icon updated:" + iconPath);

				} 
				catch (FileNotFoundException e) {
					debugManager.Log("File not found exception");
					e.printStackTrace();
				} 
				catch (IOException e) {
					debugManager.Log("Write file exception");
					e.printStackTrace();
				}
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				String images = imageReturnedIntent.getStringExtra("IMAGES");
				debugManager.Log("Got images to move: " + images);
				// IMAGES is a comma-separated list of file paths; each is moved into the launch
				// path with the source deleted and no date added, then given its own scanner.
				String[] images_splt = images.split(",");
				for (int i=0; i<images_splt.length; i++) {
					String newFilePath = fileIF.moveFile(images_splt[i], strPath, true, false);
					File file = new File(newFilePath);
					new SingleMediaScanner(this, file);
				}
				Toast.makeText(getApplicationContext(), images_splt.length + " " + getString(R.string.gallery_moved) + " " + Name.getText(), Toast.LENGTH_LONG).show();
				// Before API level 19, a media-mounted broadcast makes the system rescan external
				// storage.
				if (Build.VERSION.SDK_INT < 19) getApplicationContext().sendBroadcast (new Intent (Intent.ACTION_MEDIA_MOUNTED, Uri.parse ("file://" + Environment.getExternalStorageDirectory())));
			}
			break;
		case 5:
			if (resultCode == RESULT_OK) {
				String dir = imageReturnedIntent.getStringExtra("DIR");
				debugManager.Log("Got dir: " + dir);
				Path.setText(dir);
			}
			break;
		case 6:
			if (resultCode == RESULT_OK) {
				String dir = imageReturnedIntent.getStringExtra("DIR");
				debugManager.Log("Got attach dir: " + dir);
				Path.setText(dir);
				// For /sdcard/Cats the split gives "", sdcard and Cats, so the name becomes Cats;
				// a path yielding one part or none changes only the path field.
				String path_splt[] = dir.split("/");
				if (path_splt.length > 1) {
					Name.setText(path_splt[path_splt.length-1]);
					// Set again after the name: the name's watcher rewrites a new folder's path.
					Path.setText(dir);
					// Runs the save handler as if tapped, so the duplicate check and the finish
					// apply to the attached directory.
					save.performClick();
				}
			}
			break;

		default:
		}
	}


	/**
	 * Each entry of the launch directory is passed to moveFile with the edited path as target;
	 * moveFile deletes the old directory once it becomes empty.
	 */
	private void moveMedia() {
		debugManager.Log("Move images to changed path");
		File hDir = new File(strPath);
		File[] allFiles = hDir.listFiles();
		// listFiles returns null for a missing or unreadable path, so nothing is moved then.
		if ((allFiles == null) || (!hDir.isDirectory())) {
			debugManager.Log("Unexpected error, dir is not exist: " + strPath);
		} 
		else {
			for (int i=0; i<allFiles.length; i++) {
				String newFilePath = fileIF.moveFile(allFiles[i].getAbsolutePath(), Path.getText().toString(), true, false);
				File file = new File(newFilePath);
				new SingleMediaScanner ( getApplicationContext(), file ); 
			}
		}

		// notify system again after all is changed
		if (Build.VERSION.SDK_INT < 19) getApplicationContext().sendBroadcast (new Intent (Intent.ACTION_MEDIA_MOUNTED, Uri.parse ("file://" + Environment.getExternalStorageDirectory())));
	}

	/**
	 * Decodes the image downsampled by powers of two towards the required size.
	 */
	static Bitmap decodeUri(ContentResolver resolver, Uri selectedImage) throws IOException {

		// Decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels; the stream is opened
		// again below because this pass consumes it.
		o.inJustDecodeBounds = true;
		try (InputStream in = resolver.openInputStream(selectedImage)) {
			BitmapFactory.decodeStream(in, null, o);
		}

		// The new size we want to scale to
		final int REQUIRED_SIZE = 140;
		// Find the correct scale value
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		// Halves while both halves stay at least 140: for 1000x800, the step to 500x400 gives
		// scale 2 and 250x200 gives scale 4; 125 is below 140, so decoding uses inSampleSize 4 and
		// yields about 250x200.
		while (true) {
			if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;

		try (InputStream in = resolver.openInputStream(selectedImage)) {
			return BitmapFactory.decodeStream(in, null, o2);
		}

	}

	/**
	 * Scans one file per instance: the constructor connects, the connected callback requests the
	 * scan and the completion callback disconnects, all after the constructor returns.
	 */
	public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

		private MediaScannerConnection mMs;
		private File mFile;

		public SingleMediaScanner(Context context, File f) {
			mFile = f;
			if (mMs != null) {
				mMs.disconnect();
			}
			mMs = new MediaScannerConnection(context, this);
			mMs.connect();
		}

		public void onMediaScannerConnected() {
			mMs.scanFile(mFile.getAbsolutePath(), null);
		}

		public void onScanCompleted(String path, Uri uri) {
			mMs.disconnect();
		}

	}

	/**
	 * Returns code 1 for a new folder and 2 for an edit, with the launch name in PREV_NAME beside
	 * the edited values so the caller can find the old record.
	 */
	private void finishConfig() {
		intent.putExtra("PREV_NAME", prevName);
		intent.putExtra("NAME", Name.getText().toString());
		intent.putExtra("PATH", Path.getText().toString());
		intent.putExtra("ICON", iconPath);
		if (newFolder) {
			setResult(1,intent);
		} 
		else {
			setResult(2,intent);
		}
		finish();
	}

	/**
	 * Same extras as finishConfig(), but the caller picks the code: 3 for remove, 4 for delete.
	 */
	private void finishConfig(int returnVal) {
		intent.putExtra("PREV_NAME", prevName);
		intent.putExtra("NAME", Name.getText().toString());
		intent.putExtra("PATH", Path.getText().toString());
		intent.putExtra("ICON", iconPath);
		setResult(returnVal, intent);
		finish();
	}

	/**
	 * Returns false only for an existing directory that has entries; a missing path, a
	 * non-directory or one that cannot be listed counts as empty. With delete set, only a
	 * directory with no entries is removed.
	 */
	private boolean isEmptyDir(String dir, Boolean delete) {
		boolean isEmpty = true;
		File hDir = new File(dir);
		File[] allFiles = hDir.listFiles();
		if ((allFiles != null) && hDir.isDirectory()) {
			if (allFiles.length == 0) {
				if (delete) {
					hDir.delete();
				}
			} 
			else {
				isEmpty = false;
			}
		}
		return isEmpty;
	}
}
