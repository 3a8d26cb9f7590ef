/*
 * Binds each FolderRecord to a row showing its name, its icon, a settings button and a gallery
 * button. Rows are recycled, so each text size, icon and tag is set again for the current record
 * every time. The settings button opens FolderConfig with the record's fields and waits for a
 * result. The gallery button scans the folder's first .jpg and opens it in a viewer once the scan
 * returns a URI. When the folder has files but no .jpg, it asks for a video viewer on the folder
 * instead.
 */
package weltaria.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

/* Adapter to manage folder list for OnTap folder 
 * position */
public class ListViewAdapter extends ArrayAdapter<FolderRecord> {
	/**
	 * Same list the superclass displays; getView reads records from it by position.
	 */
	private ArrayList<FolderRecord> items;
	private Activity parentActivity;
	private Debug debugManager;
		
	public ListViewAdapter(Context context, int textViewResourceId, ArrayList<FolderRecord> items, Activity parentActivity) {	            
            
		super(context, textViewResourceId, items);
        this.items = items;
        this.parentActivity = parentActivity;
        this.debugManager = new Debug("LVAdapter", parentActivity);
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;		
        if (v == null) {
            LayoutInflater vi = (LayoutInflater)parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflates a new row only when no recycled view is offered.
            v = vi.inflate(R.layout.row, null);
        }

        FolderRecord folder = items.get(position);
        if (folder != null) {
	           	
               TextView folder_name = (TextView) v.findViewById(R.id.folder_name);
               // Names longer than 20 characters get the smaller size, so 21 characters gives 16
               // and 20 gives 22. Both branches set a size, so a recycled row never keeps the
               // previous one.
               if (folder.Name.length() > 20) {
            	   folder_name.setTextSize(16);
               } else {
            	   folder_name.setTextSize(22);
               }
               folder_name.setText(folder.Name);	        
        }

        ImageView folderIcon = (ImageView) v.findViewById(R.id.folder_icon);
        // Reset to the default icon first, because a recycled row may still show another folder's
        // icon.
        folderIcon.setImageResource(R.drawable.gallery);
        // Only an absolute path naming an existing file replaces the default; any other icon
        // value, such as "icon_path", keeps it.
        if (folder != null && folder.Icon.startsWith("/")) {
        	File icon = new File(folder.Icon);
        	if (icon.isFile()) {
        		Uri uriIcon = Uri.parse(folder.Icon);
        		folderIcon.setImageURI(uriIcon);
        	}
        }	        
        
        ImageView folderConfig = (ImageView) v.findViewById(R.id.folder_config);
        // The record travels in the view's tag, so the listener reads the row's current folder
        // rather than the one bound when the view was created.
        folderConfig.setTag(folder);
        folderConfig.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				FolderRecord folder = (FolderRecord) v.getTag();
				debugManager.Log("Running folder_config for folder "+folder.Name);
				Intent intent = new Intent(parentActivity, FolderConfig.class);
				intent.putExtra("NAME", folder.Name);
				intent.putExtra("PATH", folder.Path);
				intent.putExtra("ICON", folder.Icon);
				// An empty names string is passed; request code 0 identifies the result in the
				// activity.
				intent.putExtra("NAMES", "");
				parentActivity.startActivityForResult(intent, 0);			
			}
		});	        
        
        ImageView folderGallery = (ImageView) v.findViewById(R.id.folder_gallery);
        folderGallery.setTag(folder);
        folderGallery.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				FolderRecord folder = (FolderRecord) v.getTag();				
				debugManager.Log("Click on folder_gallery for folder "+folder.Name);				
				// Load this folder in file explorer
				File f_folder = new File(folder.Path);
				File[] allFiles = f_folder.listFiles();
				if (allFiles != null && allFiles.length > 0 ){
					boolean found = false;
					// Stops at the first .jpg in listFiles order, which is not sorted.
					for (int i=0; i < allFiles.length && !found; i++) {
						if (allFiles[i].isFile() && allFiles[i].getName().endsWith(".jpg")) {
			        		
			        		// The viewer is launched from SingleMediaScannerFinal once the scan
			        		// completes, not here.
			        		new SingleMediaScannerFinal(parentActivity, allFiles[i]);
			        		// when open a jpg file show it in gallery else show file list
	        		   		found = true;
		        		}
		        	}		        	
					// The folder has files but none end in .jpg, so its file URI is offered to
					// apps that accept video.
					if (!found) {						
							
			        	Intent intent = new Intent(Intent.ACTION_VIEW);
			        	Uri folderUri = Uri.fromFile(new File(folder.Path));
			            intent.setDataAndType(folderUri, "video/*");
			            parentActivity.startActivity(intent);  
			        }
				}else {
					// Reached when the folder is empty, missing or unreadable; listFiles returns
					// null for the last two.
					debugManager.Log("No files on "+folder.Name+" folder");
					Toast.makeText(parentActivity, parentActivity.getString(R.string.status_no_media)+" "+folder.Name, Toast.LENGTH_SHORT).show();
				}	        		
			}
		});
        
        return v;
	}
	
	/* Class for media scanner */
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
	
	/* Class for media scanner */
	public class SingleMediaScannerFinal implements MediaScannerConnection.MediaScannerConnectionClient {

	    private MediaScannerConnection mMs;
	    private File mFile;

	    public SingleMediaScannerFinal(Context context, File f) {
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
	        
	        // The scan supplies a content URI for the file. A null URI means the file was not
	        // indexed, so nothing is opened.
	        if (uri != null) {
	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setData(uri);
	            parentActivity.startActivity(intent);
	        }
			
	        // Disconnects after the viewer has been started.
	        mMs.disconnect();
	    }

	}
	
}
