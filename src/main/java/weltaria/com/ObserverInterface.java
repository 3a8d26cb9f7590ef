/*
 * Forwards every change notification for the content it observes to
 * cameraInterface.processNewMedia, passing the media type and location fixed at construction. The
 * Handler given to the constructor decides which thread onChange runs on.
 */
package weltaria.com;

import android.database.ContentObserver;
import android.os.Handler;

/* Observe media database to detect new media added from camera */
public class ObserverInterface extends ContentObserver {

        private CameraInterface cameraInterface;
        private String mediaType;
        private String mediaLocation;
        
        public ObserverInterface(CameraInterface cameraInterface, Handler handler, String mediaType, String mediaLocation) {
                super(handler);
                this.cameraInterface = cameraInterface;
                this.mediaType = mediaType;
                this.mediaLocation = mediaLocation;
        }

        @Override
        public void onChange(boolean selfChange) {
        	// Open camera process new media
        	this.cameraInterface.processNewMedia(mediaType, mediaLocation);
            super.onChange(selfChange);
        }
        
}
