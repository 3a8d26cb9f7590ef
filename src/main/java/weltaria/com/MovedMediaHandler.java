/*
 * Remembers the original paths of media moved into folders, one per line in a private file, and
 * deletes those files later. loadMovedFile reads the file and then calls deleteMovedMedia at once,
 * so anything recorded in an earlier session is deleted on load and the record is left empty. The
 * constructor does not load, so a caller must call loadMovedFile. addMovedMedia saves after each
 * add, so a path survives until the next load.
 */
package weltaria.com;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/* Class used to manage moved media */
public class MovedMediaHandler {
	
	private ArrayList<String> movedList;
	private Activity parentActivity;
	private Debug debugManager;	
	
	MovedMediaHandler(Activity parentActivity){		
	
		this.parentActivity = parentActivity;
		this.movedList = new ArrayList<String>();
		this.debugManager = new Debug("MovedMediaHandler", parentActivity);
	}	
	
	public void addMovedMedia(String file) {
		
		// Saved at once, so the path is kept even if the app stops before the next load.
		movedList.add(file);
		saveMovedFile();		
	}	

	public void deleteMovedMedia() {		
		
		File file;		
		// Delete moved media from memory if exist
		for (int i=0;i<movedList.size();i++) {
			file = new File(movedList.get(i));
			// Files already gone are skipped, and the list is cleared afterwards either way.
			if (file.exists()) {
				file.delete();				
				// This broadcast updates the media database after a delete.
				parentActivity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));	
				debugManager.Log("Deleting moved media: "+file.getAbsolutePath());
			}
		}
		movedList.clear();
		// Rewrites the file as empty.
		saveMovedFile();
	}
	
	private void saveMovedFile() {

		FileOutputStream fileOut;		
		try {
			fileOut = parentActivity.openFileOutput ("movedList.txt", Context.MODE_PRIVATE);
			for (int i=0; i<movedList.size(); i++ ) {
				fileOut.write((movedList.get(i)+"\n").getBytes());				
				debugManager.Log("Saving moved: "+movedList.get(i));
			}
			fileOut.close();
		} catch (FileNotFoundException ew) {
			ew.printStackTrace();
		} catch (IOException ew) {
			ew.printStackTrace();
		}		
	}	
	
	public void loadMovedFile() {

		debugManager.Log("Loding moved list");
		movedList.clear();
		FileInputStream fileIn;		
		try {
			fileIn = parentActivity.openFileInput("movedList.txt");
			InputStreamReader inputreader = new InputStreamReader(fileIn);
			BufferedReader buffreader = new BufferedReader(inputreader);
			String line;
			while (( line = buffreader.readLine()) != null) {				
				// Only the text before the first comma is kept.
				String[] line_splt = line.split(",");				
				movedList.add(line_splt[0]);					
				debugManager.Log("Loaded moved: " +line_splt[0]);
			}
			fileIn.close();
		} catch (FileNotFoundException e) {			
			// First run: creates an empty record file.
			saveMovedFile();
		} catch (IOException e) {			
			e.printStackTrace();
		}
		// Runs on every load, so recorded files are deleted each time the record is loaded.
		deleteMovedMedia();
	}
	
}
