package weltaria.com;

/* Data class used to keep track of folder name, icon, path */
public class FolderRecord {

	/* Data class used to keep track of folder name, icon, path */
	public String Name = "";
	/**
	 * The constructor overwrites these defaults, so a null argument leaves the field null.
	 */
	public String Path = "";
	public String Icon = "";
	
	public FolderRecord(String Name, String Path, String Icon) {
	  
	  this.Name = Name;
	  this.Path = Path;
	  this.Icon = Icon;
	 }
}
