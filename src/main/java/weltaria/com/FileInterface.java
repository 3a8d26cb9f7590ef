/*
 * Copies and moves single files between directories and creates or empties folders for an
 * activity. moveFile builds on copyFile, which names the target through getDstFileName, copies the
 * bytes, asks the media scanner to index the copy and returns its path, or an empty string on
 * failure; moveFile then compares sizes before deleting the source.
 */
package weltaria.com;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FileInterface {

	private Debug debugManager;
	private Activity parentActivity;

	public FileInterface(Activity activity_parent) {
		parentActivity = activity_parent;
		debugManager = new Debug("FileInterface",parentActivity);
	}

	/**
	 * Returns an empty string when the source and target directory are the same, the target is
	 * unwritable, the source is missing or any exception occurs; moveFile treats that as failure.
	 */
	public String copyFile(String srcFile, String dstDir, Boolean addDate) {
		String dstFile = "";
		try {
			File srcFileHandler = new File(srcFile);

			File dstDirHandler = new File(dstDir);
			// A source path with no parent makes getParentFile return null, and the exception
			// lands in the catch below.
			String strSrcDir = srcFileHandler.getParentFile().getAbsolutePath();
			String strDstDir = dstDirHandler.getAbsolutePath();
			if (strSrcDir.equals(strDstDir)) {
				debugManager.Log("Target and destination are the same, aborting. " + dstDir);
			} 
			else {
				if (!dstDirHandler.isDirectory()) {
					debugManager.Log("Not a Dir, creating new: " + dstDir);
					// mkdir creates only the last path element; if it fails, the canWrite check
					// below stops the copy.
					dstDirHandler.mkdir(); // Create destination dir.
				}
				if (!dstDirHandler.canWrite()) {
					debugManager.Log("Can't write to dir " + dstDir);
					Toast.makeText(
							parentActivity,
							"WeltaRia: Can't write to dir " + dstDir
							+ ". Please select other directory.",
							Toast.LENGTH_LONG).show();
				} 
				else {
					if (srcFileHandler.exists()) {
						dstFile = getDstFileName(srcFile, dstDir, addDate);

						File dstFileHandler = new File(dstFile);
						try (FileChannel src = new FileInputStream(srcFileHandler).getChannel();
								FileChannel dst = new FileOutputStream(dstFileHandler).getChannel()) {
							// Copies the whole file from position 0; both channels are closed
							// before the scan broadcast is sent.
							dst.transferFrom(src, 0, src.size());
						}
						// info android system for the added copy
						parentActivity.sendBroadcast(
								new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
										Uri.fromFile(new File(dstFile))));
					} 
					else {
						debugManager.Log("Source file not exist " + srcFile);
					}
				}
			}
		} catch (Exception e) {
			dstFile = "";
		}
		return dstFile;
	}

	/**
	 * Builds dstDir, a slash and the source file name; with addDate the timestamp goes before the
	 * last extension, so photo.jpg becomes photo_yyyy-MM-dd_HH-mm-ss.jpg.
	 */
	private String getDstFileName(String srcFile, String dstDir, Boolean addDate) {
		String dstFile;
		if (addDate) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"_yyyy-MM-dd_HH-mm-ss");
			Calendar cal = Calendar.getInstance();

			String time_str = dateFormat.format(cal.getTime());
			// A name with no dot gets the time at its end.
			String srcFileSplt[] = srcFile.split("/");
			String srcFileNameSplt[] = srcFileSplt[srcFileSplt.length - 1]
					.split("\\.");
			if (srcFileNameSplt.length < 2)
				dstFile = dstDir + "/" + srcFileNameSplt[0] + time_str;
			else
				dstFile = dstDir + "/"
						+ srcFileNameSplt[srcFileNameSplt.length - 2] + time_str
						+ "." + srcFileNameSplt[srcFileNameSplt.length - 1];
		} 
		else {
			String srcFileSplt[] = srcFile.split("/");
			dstFile = dstDir + "/" + srcFileSplt[srcFileSplt.length - 1];
		}
		debugManager.Log("Destination file is " + dstFile);
		return dstFile;
	}

	public String moveFile(String srcFile, String dstDir, Boolean moveNow, Boolean addDate) {
		String dstFile = copyFile(srcFile, dstDir, addDate);

		if (!dstFile.equals("")) {
			File dstFileHandler = new File(dstFile);

			File srcFileHandler = new File(srcFile);
			File srcFileParent = srcFileHandler.getParentFile();

			// The size match is the only completeness check before the source is deleted; with
			// moveNow false the call is a verified copy.
			if (dstFileHandler.exists() && (dstFileHandler.length() == srcFileHandler.length())) {
				if (moveNow) {
					srcFileHandler.delete();
				}
				// Removes the source directory once its last file is gone; listFiles returns null
				// for an unreadable path, hence the null test.
				if (moveNow && (srcFileParent.listFiles() != null) && srcFileParent.isDirectory()
						&& (srcFileParent.listFiles().length == 0)) {
					srcFileParent.delete();
				}
			} 
			else {
				debugManager.Log("Move target is not equal to source "
						+ dstFileHandler.length() + " "
						+ srcFileHandler.length());
				Toast.makeText(
						parentActivity,
						"WeltaRia: After moving photo to target folder, target is not equal to source, therefore aborting. Please contact developer if that happens again",
						Toast.LENGTH_LONG).show();
				// The copy stays in place, but the caller sees failure.
				dstFile = "";
			}
		}
		return dstFile;
	}

	public void newFolder(String dstDir) {
		File dstHandler = new File(dstDir);
		if (!dstHandler.isDirectory()) {
			debugManager.Log("Creating new Dir: " + dstDir);
			dstHandler.mkdir();
		}
	}

	public void deleteFolder(String delDir) {
		File delHandler = new File(delDir);
		if (delHandler.isDirectory()) {
			debugManager.Log("Delete Dir: " + delDir);
			// Deletes direct children only; the final delete succeeds only if every child was
			// removed.
			String[] children = delHandler.list();
			for (int i = 0; i < children.length; i++) {
				new File(delHandler, children[i]).delete();
			}
			delHandler.delete();
		}
	}

}
