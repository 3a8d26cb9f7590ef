/*
 * Keeps the user's target folders in a list supplied by the caller and saves it as comma-separated
 * name,path,icon lines in private storage, with a public copy on external storage. The constructor
 * resolves the base media path before loading the list, because the fallback that detects folders
 * and adds defaults builds its paths from it. It then loads the moved-media record, which deletes
 * the files recorded there. Every method that changes the list ends in saveFolderList, so memory
 * and both files stay in step. processNewMedia copies or moves an incoming file into a chosen
 * folder and has the media scanner index the result.
 */
package weltaria.com;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/* Manage folder list import export add remove */
public class FolderInterface {

	/**
	 * The caller's list is held by reference and changed in place, so whoever passed it in sees
	 * every add, remove, reorder and sort.
	 */
	private ArrayList<FolderRecord> folderList;
	private Activity parentActivity;
	private FileInterface fileInterface;
	private MovedMediaHandler movedMediaHandler;
	private Debug debugManager;	
	private SharedPreferences preference;
	/**
	 * Base media path ending in a slash, as returned by getPrefMediaPath; default folder paths are
	 * built by appending a name to it.
	 */
	private String prefMediaPath;
	
	/* Manage folder list import export add remove */		
	public FolderInterface(Activity parentActivity, ArrayList<FolderRecord> folderList, SharedPreferences preference) {
		
		this.parentActivity = parentActivity;		
		this.folderList = folderList;
		this.preference = preference;		
		debugManager = new Debug("FolderInterface", parentActivity);		
		fileInterface = new FileInterface(parentActivity);	
		// Must run before loadFolderList, because the first-time fallback and folder detection
		// read prefMediaPath.
		prefMediaPath = getPrefMediaPath();		
		loadFolderList();	
		
		movedMediaHandler = new MovedMediaHandler(parentActivity);
		// Loading the moved list also deletes every file it names (see
		// MovedMediaHandler.loadMovedFile), so originals of media moved in an earlier session are
		// removed here.
		movedMediaHandler.loadMovedFile();
	}	
	
	// Load CFW folder list
	public void loadFolderList() {

		debugManager.Log("Loding folder list");
		// Cleared first so a reload never appends onto entries already in memory.
		folderList.clear();
		FileInputStream fileIn;		
		try {
			fileIn = parentActivity.openFileInput("folderList.txt");
			InputStreamReader inputreader = new InputStreamReader(fileIn);
			BufferedReader buffreader = new BufferedReader(inputreader);
			String line;
			Boolean loop = true;
			// loop turns false after a short line, which ends the read once the list has been
			// rebuilt from scratch.
			while (( line = buffreader.readLine()) != null  && loop) {				
				String[] line_splt = line.split(",");
				// Only the first three comma-separated fields are used. A line with fewer than
				// three, such as an empty line, discards everything read so far, because
				// writeFirstTimeFolderList clears the list and rebuilds it.
				if (line_splt.length > 2) {					
					folderList.add(new FolderRecord(line_splt[0], line_splt[1], line_splt[2]));					
					debugManager.Log("Loaded folder: " +line_splt[0]+" "+line_splt[1]+" "+line_splt[2]);
					} else {					
					 debugManager.Log("Error found less than 3 fields, line:"+line);
					 writeFirstTimeFolderList();
					 loop = false;
				}
			}
			fileIn.close();
		} catch (FileNotFoundException e) {			
			// No saved list yet, as on first run: build one from disk detection and defaults, and
			// save it.
			writeFirstTimeFolderList();			
		} catch (IOException e) {			
			e.printStackTrace();
		}
	}
	
	// Add new CFW folder
	public void addNewFolder(String Name, String Path, String Icon) {
		
		// Saves on every add, so adding N folders rewrites both files N times.
		folderList.add(new FolderRecord ( Name, Path, Icon));
		saveFolderList();
	}
	
	// Create default CFW folder list
	private void writeFirstTimeFolderList() {		
				
		debugManager.Log("Write first time folder list");		
		folderList.clear();
		detectCurrentFolders();
		// Detection always adds the main media folder, so fewer than 4 entries means fewer than
		// three media subfolders were found. Main plus two found gives 3, so the five defaults are
		// added for 8 entries; main plus three found gives 4, so no defaults are added.
		if (folderList.size() < 4) {
			addNewFolder(parentActivity.getString(R.string.folder_general), prefMediaPath+parentActivity.getString(R.string.folder_general), "icon_path");
			addNewFolder(parentActivity.getString(R.string.folder_family), prefMediaPath+parentActivity.getString(R.string.folder_family), "icon_path");				
			addNewFolder(parentActivity.getString(R.string.folder_work), prefMediaPath+parentActivity.getString(R.string.folder_work), "icon_path");				
			addNewFolder(parentActivity.getString(R.string.folder_documents),prefMediaPath+parentActivity.getString(R.string.folder_documents), "icon_path");				
			addNewFolder(parentActivity.getString(R.string.folder_invoices),prefMediaPath+parentActivity.getString(R.string.folder_invoices), "icon_path");
		}
		saveFolderList();
	}
	
	// Verify if standard and non standard folder exist on /media path
	private void detectCurrentFolders() {
		
		// The main path keeps its trailing slash, while subfolder paths from getAbsolutePath have
		// none. isPathExistInFolders compares exact strings, so incDetectCurrentFolders only
		// matches these entries in these same forms.
		addNewFolder(parentActivity.getString(R.string.folder_main), prefMediaPath, "icon_path");
				
		File mainFolder = new File(prefMediaPath);
		// listFiles returns null when the path is missing or is not a directory, so a missing
		// media folder leaves only the main entry.
		File[] allFiles = mainFolder.listFiles();				
		if (allFiles != null && allFiles.length > 0 ){	    	
	    	for (int i=0; i < allFiles.length; i++) {
	    		if ( allFiles[i].isDirectory() && isMediaDir(allFiles[i])) {	    			
	    			addNewFolder(allFiles[i].getName(), allFiles[i].getAbsolutePath(), "icon_path");
	    		}
	    	}	    	
		}
	}	
	
	// Function to incrementale detection of new folder on /media
	public void incDetectCurrentFolders() {

		// Unlike detectCurrentFolders, this skips anything already listed, so it can run
		// repeatedly without duplicating entries. A folder the user removed comes back if it still
		// holds media.
		if (!isPathExistInFolders(prefMediaPath)) {
			addNewFolder(parentActivity.getString(R.string.folder_main), prefMediaPath, "icon_path");
		}
		File mainFolder = new File(prefMediaPath);
		// Read all subdirs
		File[] allFiles = mainFolder.listFiles();				
		if (allFiles != null && allFiles.length > 0 ){	    	
	    	for (int i=0; i < allFiles.length; i++) {
	    		// Only direct subfolders are checked; folders nested below them are not scanned.
	    		if ( allFiles[i].isDirectory() 
	    				&& isMediaDir(allFiles[i])
	    					&& !isPathExistInFolders(allFiles[i].getAbsolutePath())){	    		
	    				// Add new folder	    			
	    				addNewFolder(allFiles[i].getName(), allFiles[i].getAbsolutePath(), "icon_path");	    				
	    				debugManager.Log("Added detected folder "+allFiles[i].getAbsolutePath());	    			
	    		}
	    	}	    	
		}		
	}	
		
	// Check if folder contain media
	private boolean isMediaDir(File dir) {
		
		// A folder counts as media if any direct file name ends in .jpg, .mpg or .mp4. The match
		// is case-sensitive, so "IMG.JPG" does not count, and the loop goes on after the first
		// hit.
		boolean result = false;
		File[] allFiles = dir.listFiles();    	
		// null means the directory could not be listed, and it is treated as holding no media.
		if (allFiles == null) {
			return false;
		}
    	for (int i=0; i < allFiles.length; i++) {
    		if ( allFiles[i].getName().endsWith(".jpg") ||
    				allFiles[i].getName().endsWith(".mpg") ||
    				allFiles[i].getName().endsWith(".mp4")) {
    			result = true;
    		}
    	}		
		return result;
	}
	
	// Save CFW folder list 
	public void saveFolderList() {

		FileOutputStream fileOut;
		
		try {
			fileOut = parentActivity.openFileOutput("folderList.txt", Context.MODE_PRIVATE);
			// The write format must match what loadFolderList parses: three fields joined by
			// commas, one record per line.
			for (int i=0; i<folderList.size(); i++ ) {
				fileOut.write((folderList.get(i).Name+",").getBytes());
				fileOut.write((folderList.get(i).Path+",").getBytes());
				fileOut.write((folderList.get(i).Icon+"\n").getBytes());				
				debugManager.Log("Saving folder: "+folderList.get(i).Name+" "+folderList.get(i).Path+" "+folderList.get(i).Icon);
			}
			fileOut.close();
		} catch (FileNotFoundException ew) {
			ew.printStackTrace();
		} catch (IOException ew) {
			ew.printStackTrace();
		}
		// Every private save is followed by the public copy, so both files hold the same list.
		savePublicFolderList();
	}
	
	// Create CFW folder list allow to export file
	private void savePublicFolderList() {
		try {
			// Only this one directory level is created. If creating it fails, opening the file
			// below throws FileNotFoundException, which is only printed.
			File outDir = new File ( Environment.getExternalStorageDirectory().toString()+"/WeltaRia/");		
			if ( !outDir.isDirectory()) {			
				outDir.mkdir();
			}
			// The file is overwritten in full on each save, in the same name,path,icon format as
			// the private file.
			File outFolder = new File(Environment.getExternalStorageDirectory().toString()+"/WeltaRia/folderlist.txt");
			FileOutputStream writer = new FileOutputStream(outFolder);
			for (int i=0; i<folderList.size(); i++ ) {
				writer.write((folderList.get(i).Name+",").getBytes());
				writer.write((folderList.get(i).Path+",").getBytes());
				writer.write((folderList.get(i).Icon+"\n").getBytes());
			}
			writer.flush();
			writer.close();			
		} catch (FileNotFoundException ew) {
			ew.printStackTrace();
		} catch (IOException ew) {
			ew.printStackTrace();
		}
	}
	
	// Find default media folder using media database or retrive from preference
	public String getPrefMediaPath() {

		//Variables
		String mediaData = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString();
		// Highest image count seen so far among acceptable folders; it starts at 0, so any folder
		// with at least one image can win.
		int mediaCount = 0;
		int prefMediaCount = 0;		
		String prefData = "";
		int dataPos = 0;
		File file;
		String filePath;
		HashMap<String, Integer> mediaMap = new HashMap<String, Integer>();
		// Read value from preference
		prefData = preference.getString("prefMediaPath", "NOT_THERE");
		// If is setted use in input
		if (!prefData.equals("NOT_THERE")) {
			// A stored preference wins outright, and the media database is not queried.
			mediaData = prefData;
		} else {
			// Query media database
			Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			String[] projection = {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Images.ImageColumns.MIME_TYPE };
			// Results are sorted by date taken; that order has no effect on the per-folder counts
			// below.
			Cursor cursor = parentActivity.managedQuery(imageUri, projection, null, null, MediaStore.Images.ImageColumns.DATE_TAKEN);
			if (cursor != null) {
		        for (int i = 0; i < cursor.getCount(); i++) {
		            cursor.moveToPosition(i);       	
		            dataPos = cursor.getColumnIndex( MediaStore.Images.Media.DATA );
		            String imageData = cursor.getString(dataPos);		            
		            file = new File(imageData);
		            // Get path without filename
		            String imagePath = file.getParent();
		            // If /Camera folder is found set default to /Camera
		            if (imagePath.contains("DCIM/Camera")) {
		            	// Subfolders of DCIM/Camera are merged into the Camera folder itself. 11
		            	// is the length of "DCIM/Camera", so ".../DCIM/Camera/Burst" becomes
		            	// ".../DCIM/Camera".
		            	imagePath = imagePath.substring(0, imagePath.indexOf("DCIM/Camera")+ 11);
		            }
		            // Filling hashmap to keep count
		            if (mediaMap.containsKey(imagePath)) {
		            	// Counts images per parent folder.
		            	mediaMap.put(imagePath, mediaMap.get(imagePath)+1);
		            } else {
		                mediaMap.put(imagePath, 1);
		            }
		        }	        	
			}
		    // Loop to find most use folder
			for (Map.Entry<String, Integer> entry : mediaMap.entrySet()) {
			    filePath = entry.getKey();
			    prefMediaCount = entry.getValue();
			    // Strict greater-than means a tie keeps the folder seen first in HashMap order,
			    // which is unspecified. With A=5, B=3, C=5 and A seen first: A wins with 5, B is
			    // skipped, and C ties and is skipped. Paths rejected by isValidPath never win. If
			    // none qualify, the Pictures directory stays.
			    if (prefMediaCount > mediaCount && filePath != null && isValidPath(filePath)) {
			    	mediaCount = prefMediaCount;
			    	mediaData = filePath;
			    }
			}
			// When found write to preference
			SharedPreferences.Editor editor = preference.edit();
			debugManager.Log("Writing Default Media Path to pref: "+mediaData);	
			// Stored without the trailing slash; the return below appends it, whether the value
			// came from here or from the preference.
			editor.putString("prefMediaPath", mediaData);
			editor.commit();
			// The cursor is released only after the map has been filled and the path chosen.
			if (cursor != null) {
				cursor.deactivate();
			}
		}
		debugManager.Log("Default Media Path: "+mediaData);	
		// Always ends in "/", so callers build subpaths by plain concatenation.
		return mediaData+"/";
	}
	
	// Return detected or setted media path
	public String getDefaultMediaPath() {
		
		// Cached at construction, so a later change to the preference is not seen until a new
		// FolderInterface is built.
		return this.prefMediaPath;
	}
	
	// Check if a path is valid using CFW folder
	private Boolean isValidPath(String path) {
		
		// A path is rejected if it equals any listed folder path or contains the fixed excluded
		// name below.
		Boolean result = true;
		for (int i=0; i<this.folderList.size(); i++) {
			// Paths from getParent carry no trailing slash; File drops one from a listed path.
			if (path.equals(new File(this.folderList.get(i).Path).getPath())) {
				result = false;
			}			
		}
		// Any path containing this fixed name is excluded, whatever its image count.
		if(path.contains("WhatsApp")){
			result = false;
		}
		return result;
	}
		
	// Process new media copy move delete
	public String processNewMedia(String Data, FolderRecord folder) {
		
		String newFilePath;
		File file;
		// The copy preference chooses copy or move; prefAddDate is passed to both file operations.
		if (this.preference.getBoolean("prefCopyMedia", false) == true) {
			debugManager.Log("Copy media to folder "+folder.Name);
			newFilePath = fileInterface.copyFile(Data, folder.Path, this.preference.getBoolean("prefAddDate", false));
			Toast.makeText(parentActivity, parentActivity.getString(R.string.status_media_copy)+" "+folder.Name, Toast.LENGTH_SHORT).show();	
		} else {
			debugManager.Log("Move media to folder "+folder.Name);
			newFilePath = fileInterface.moveFile(Data, folder.Path, false, this.preference.getBoolean("prefAddDate", false));
			Toast.makeText(parentActivity, parentActivity.getString(R.string.status_media_move)+" "+folder.Name, Toast.LENGTH_SHORT).show();
			// Only a non-empty result records the source path, so deleteMovedMedia can remove it
			// later.
			if (!newFilePath.equals(""))
				movedMediaHandler.addMovedMedia(Data);
		}
		// An empty string is treated as no new file: nothing is scanned, and "" is returned to the
		// caller.
		if (!newFilePath.equals("")) {
			file = new File(newFilePath);
			// The scanner connects in its constructor and does its work in its own callbacks, so
			// no reference to it is kept.
			new SingleMediaScanner(parentActivity, file);
			debugManager.Log("New medie "+newFilePath+" scanned");
		}
		return newFilePath;
	}	
		
	// Build single array string containing folder list
	public String getFolderNames() {
		
		String result = "";		
		for (int i=0; i<folderList.size(); i++) {
			// Each name gets its own pair of pipes, so names A and B give "|A||B|" and an empty
			// list gives "".
			result += "|"+folderList.get(i).Name+"|";
		}
		return result;
	}
	
	// Build string array list containing folder list
	public String[] getFolderLists() {
		
		// Same order as folderList, so index i here matches folder i.
		String[] result = new String[folderList.size()];		
		for (int i=0; i<folderList.size(); i++) {
			result[i] = folderList.get(i).Name;
		}
		return result;
	}
	
	// 	Return the list position of a folder given is name
	public int getFolderIndexByName(String name) {
		
		int folderNum = -1;
		for (int i=0; i<folderList.size(); i++){
			// There is no break, so with duplicate names the last match wins; -1 means no match.
			if (folderList.get(i).Name.equals(name)) {
				folderNum = i;
			}
		}
		return folderNum;
	}
	
	// Allow to rename a folder
	public void setFolderName(FolderRecord folder, String Name) {
		
		// The record is changed in place and then saved. Only records held in folderList are
		// written, so the change persists only for such a record.
		folder.Name = Name;
		saveFolderList();
	}
	
	// Allow to set a folder icon
	public void setFolderIcon(FolderRecord folder, String Icon) {
		
		folder.Icon = Icon;
		saveFolderList();	
	}
	
	// Allow to set a folder path 
	public void setFolderPath(FolderRecord folder, String Path) {
		
		folder.Path = Path;
		saveFolderList();
	}	
	
	// Remove folder using position on list
	public void removeFolder(int folderNum) {
		
		// A position outside the list throws IndexOutOfBoundsException, and nothing is saved then.
		folderList.remove(folderNum);
		saveFolderList();
	}
	
	// Delete folder from disk and from list using folder list position
	public void deleteFolder(int folderNum) {
		
		// The path is read before removal because the record leaves the list afterwards. The disk
		// delete happens only after the shortened list has been saved.
		String delPath = folderList.get(folderNum).Path;		
		removeFolder(folderNum);
		fileInterface.deleteFolder(delPath);
	}
	
	// Function to move a folder position on folder list to first
	public void moveToTop(int folderIndex) {
		
		FolderRecord tmp = folderList.get(folderIndex);
		folderList.remove(folderIndex);
		// Example: [A,B,C] with index 2 becomes [C,A,B].
		folderList.add(0, tmp);
		saveFolderList();
	}

	// Function to move a folder position on folder list on bottom
	public void moveToBottom(int folderIndex) {
		
		FolderRecord tmp = folderList.get(folderIndex);
		folderList.remove(folderIndex);
		// Example: [A,B,C] with index 0 becomes [B,C,A].
		folderList.add(tmp);
		saveFolderList();
	}	
		
	// Check if path is already on folder list
	private boolean isPathExistInFolders(String path) {
		
		boolean exist = false;
		for (int i=0; i<folderList.size();i++){
			// Exact string match, so "/x/y/" and "/x/y" count as different paths.
			if (folderList.get(i).Path.equals(path)){
				exist = true;
			}
		}		
		return exist;
	}	
	
	public void deleteMovedMedia() {
		
		// Deletes every file recorded as moved, then empties the record.
		movedMediaHandler.deleteMovedMedia();
	}	
			
	/**
	 * Class for media scanner
	 */	
	public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

	    /**
	     * The connection opens in the constructor. scanFile is only issued once
	     * onMediaScannerConnected fires, and the connection is released when the scan completes.
	     */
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
	        // Scanning waits for this callback because connect() is asynchronous.
	        mMs.scanFile(mFile.getAbsolutePath(), null);
	    }

	    public void onScanCompleted(String path, Uri uri) {
	        // Disconnects once the single file has been indexed.
	        mMs.disconnect();
	    }

	}
	
	// Sort folder list for name
	public void sortFolders() {

		Collections.sort(folderList, new Comparator<FolderRecord>() {
			public int compare(FolderRecord result1, FolderRecord result2) {
				// String.compareTo is case-sensitive by character code, so "Zoo" sorts before
				// "apple".
				return result1.Name.compareTo(result2.Name);
			}
		});
		// The sorted order is saved.
		saveFolderList();
	}
	
}
