package weltaria.com;

import android.graphics.Bitmap;

/* Data class used to keep track of folder from latest 
 * media manipulation */
public class GalleryRecord {

	public String Path = "";
	/**
	 * Starts unchecked; only the thumbnail and path come from the constructor.
	 */
	public Boolean Checked = false;
	public Bitmap Thumbnails;
	
	public GalleryRecord(String Path, Bitmap Thumbnails) {
	  
	  this.Path = Path;
	  this.Thumbnails = Thumbnails;
	}
}
