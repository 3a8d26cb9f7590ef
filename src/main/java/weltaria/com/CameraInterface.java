/*
 * Launches the still-image camera for one folder and, while it runs, listens on four MediaStore
 * content observers (image and video, external and internal) for newly captured files, passing
 * each accepted file path and the folder to FolderInterface.processNewMedia. Each
 * ObserverInterface calls back into processNewMedia with its type and location strings. The
 * required order is startCamera, which registers the observers, stores the registration time and
 * remembers the folder, then unregisterMediaObserver once the activity gets a result. The
 * registration time also screens out media taken before the camera was started.
 */
package weltaria.com;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.widget.Toast;

import java.util.Calendar;

public class CameraInterface {

    private Activity parentActivity;
    private FolderInterface folderInterface;
    private Debug debugManager;
    /**
     * Set by startCamera and read by processNewMedia; null until the first startCamera.
     */
    private FolderRecord folder;
    private ObserverInterface obsImageExternal;
    private ObserverInterface obsImageInternal;
    private ObserverInterface obsVideoExternal;
    private ObserverInterface obsVideoInternal;
    /**
     * File name of the last accepted capture, used to ignore repeated notifications for the same
     * file.
     */
    private String lastMediaFile= "xxxxxxxxxxxxx"; //to avoid conflicts
    /**
     * Wall-clock time in milliseconds when observers were last registered; 0 until then.
     */
    private long observerRegisterDate = 0;

    public CameraInterface(Activity parentActivity, FolderInterface folderInterface){
        this.parentActivity = parentActivity;
        this.folderInterface = folderInterface;
        debugManager = new Debug("CameraInterface", parentActivity);

        // The "IMAGE"/"VIDEO" and "INTERNAL"/"EXTERNAL" strings are exactly what processNewMedia
        // compares against, so they must match there.
        obsImageExternal = new ObserverInterface(this, new Handler(), "IMAGE", "EXTERNAL");
        obsImageInternal = new ObserverInterface(this, new Handler(), "IMAGE", "INTERNAL");
        obsVideoExternal = new ObserverInterface(this, new Handler(), "VIDEO", "EXTERNAL");
        obsVideoInternal = new ObserverInterface(this, new Handler(), "VIDEO", "INTERNAL");
    }

    public void startCamera(FolderRecord folder){
        Intent intent = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);

        // Observers go on before the camera starts so its first insert is not missed.
        registerMediaObserver();
        debugManager.Log("Starting Camera with folder "+folder.Name);

        this.folder = folder;

        try{
            // Request code 999 returns to the activity's onActivityResult, which then unregisters
            // the observers.
            parentActivity.startActivityForResult(intent, 999);
        } catch (NullPointerException | ActivityNotFoundException e){
            Toast.makeText(parentActivity, "Can't start camera, looks like you don't have one...", Toast.LENGTH_LONG).show();
            debugManager.Log(e.getClass().getSimpleName() + ": Can't start camera activity");
            // No result will come back to unregister the observers, so they go now.
            observerRegisterDate = 0;
            unregisterMediaObserver();
        }
    }

    public void registerMediaObserver(){
        /* always turn on observer before starting camera/video with intent*/
        debugManager.Log("Register observers "+Calendar.getInstance().getTimeInMillis()+" ++");
        // notifyForDescendants is true, so inserts under individual item URIs also fire the
        // observer.
        parentActivity.getContentResolver().registerContentObserver(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, obsImageExternal);
        parentActivity.getContentResolver().registerContentObserver(
            MediaStore.Images.Media.INTERNAL_CONTENT_URI, true, obsImageInternal);
        parentActivity.getContentResolver().registerContentObserver(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, obsVideoExternal);
        parentActivity.getContentResolver().registerContentObserver(
            MediaStore.Video.Media.INTERNAL_CONTENT_URI, true, obsVideoInternal);

        // Timestamp taken after all four registrations; both the unregister guard and the date
        // filter read it.
        observerRegisterDate = Calendar.getInstance().getTimeInMillis();
    }

    public void unregisterMediaObserver(){
        /* always turn off observers after return from camera / video intent*/
        Calendar calendar = Calendar.getInstance();
        // Unregistering is skipped if called within 50 ms of registration: registered at 1000 and
        // called at 1030 gives 30, not above 50, so the observers stay on.
        if (calendar.getTimeInMillis()-observerRegisterDate > 50){ //just to be safe
            debugManager.Log("Unregister observers accepted "+observerRegisterDate);
            parentActivity.getContentResolver().unregisterContentObserver(obsImageExternal);
            parentActivity.getContentResolver().unregisterContentObserver(obsImageInternal);
            parentActivity.getContentResolver().unregisterContentObserver(obsVideoExternal);
            parentActivity.getContentResolver().unregisterContentObserver(obsVideoInternal);
        } else
            debugManager.Log("Unregister observers rejected "+observerRegisterDate);
    }

    public void processNewMedia(String mediaType, String mediaLoc){
        Cursor cursor;

        // Any mediaType other than IMAGE or VIDEO does nothing; any mediaLoc other than INTERNAL
        // queries external storage.
        if (mediaType.equals("IMAGE")){
            String[] projection = {
                    Images.Media._ID,
                    Images.Media.DATA,
                    Images.Media.BUCKET_DISPLAY_NAME,
                    Images.Media.DATE_TAKEN,
                    Images.Media.MIME_TYPE
            };

            //query of the lates files inserted in the media store
            if (mediaLoc.equals("INTERNAL"))
                cursor = parentActivity.managedQuery(Images.Media.INTERNAL_CONTENT_URI,
                     projection, null, null, Images.Media.DATE_TAKEN + " DESC");
            else
                cursor = parentActivity.managedQuery(Images.Media.EXTERNAL_CONTENT_URI,
                     projection, null, null, Images.Media.DATE_TAKEN + " DESC");

            //sometimes this function is called multiple times and it reads same file multiple times
            if (cursor.moveToFirst()) {
                // Indices follow the projection order: 1 is DATA (file path), 3 is DATE_TAKEN.
                String newMediaData = cursor.getString(1);
                long   newMediaDate = cursor.getLong(3);

                // The file name is the last path segment: "/sdcard/DCIM/IMG_1.jpg" gives
                // "IMG_1.jpg".
                String[] newMediaSplt = newMediaData.split("/");
                String newMediaFile = newMediaSplt[newMediaSplt.length-1];

                // Only the newest row is checked, and only if taken after registration; with
                // registration at 5000 ms, a row dated 4990 is rejected.
                if (newMediaDate > observerRegisterDate){
                    // A substring test: a name that contains the previous accepted name, such as
                    // "IMG_1.jpg" again, is rejected.
                    if(!newMediaFile.contains(lastMediaFile)){
                        debugManager.Log("Accepted: "+newMediaData+" folder "+folder.Name+" last is "+lastMediaFile);
                        lastMediaFile = newMediaFile;
                        folderInterface.processNewMedia(newMediaData, folder);
                    } else
                        debugManager.Log("Rejected new media "+newMediaFile+" contains last "+lastMediaFile);
                } else
                    debugManager.Log("Rejected");
            }

        }  else if (mediaType.equals("VIDEO")){
            // Same flow as the image branch, except a date rejection is not logged.
            String[] projection = {
                    Video.Media._ID,
                    Video.Media.DATA,
                    Video.Media.DURATION,
                    Video.Media.DATE_TAKEN,
                    Video.Media.MIME_TYPE
            };

            //query of the lates files inserted in the media store
            if (mediaLoc.equals("INTERNAL"))
                cursor = parentActivity.managedQuery(Video.Media.INTERNAL_CONTENT_URI,
                     projection, null, null, Video.Media.DATE_TAKEN + " DESC");
            else
                cursor = parentActivity.managedQuery(Video.Media.EXTERNAL_CONTENT_URI,
                     projection, null, null, Video.Media.DATE_TAKEN + " DESC");

            //sometimes this function is called multiple times and it reads same file multiple times
            if (cursor.moveToFirst()) {
                String newMediaData = cursor.getString(1);
                long   newMediaDate = cursor.getLong(3);
                // The MIME type is used only in the log line.
                String newMediaType = cursor.getString(4);

                String[] newMediaSplt = newMediaData.split("/");
                String newMediaFile = newMediaSplt[newMediaSplt.length-1];

                if (newMediaDate > observerRegisterDate){
                    if(!newMediaFile.contains(lastMediaFile)){
                        debugManager.Log("New file: "+newMediaType+" detected: "+newMediaData+"folder "+folder.Name);
                        lastMediaFile = newMediaFile;
                        folderInterface.processNewMedia(newMediaData, folder);
                    } else
                        debugManager.Log("New media "+newMediaFile+" contains last "+lastMediaFile);
                }
            }
        }
    }

}
