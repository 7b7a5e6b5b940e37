package com.ralnoro.mkt.mobile.sdk.tasks;

import com.ralnoro.mkt.mobile.sdk.InternalSingleton;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.UUID;

/**
 * Runnable task which downloads the bytes of an image from a remote
 * server into the app's local cache.  When the download completes, 
 * the {@link Callback#downloadComplete(String)} callback will 
 * be executed with the path to the file.
 * 
 */
public class DownloadRemoteImageTask extends
        BaseSASCollectorTask {
    
    private static final String TAG = "DownloadRemoteImageTask";
    private static Object lock = new Object();

    private String url = null;
    private String localFilePath = null;
    private Callback callback = null;
    
    public DownloadRemoteImageTask(String url, Callback callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run() {
        
        // verify inputs
        if ( null == url || url.length() == 0 ) {
            String message = "Invalid input URL: " + url;
            SLog.e(TAG, message);
            
            if ( null != callback ) {
                callback.downloadFailure(message);
            }
            
            return;
        }
        
        FileOutputStream fos = null;
        InputStream is = null;
        File localFile = null;
        
        try {
        	
        	// make sure a local directory exists for remote files
            File remoteFileDir = InternalSingleton.get().getRemoteFilesDir();
        	// A return inside the try still runs the finally block; localFilePath is null there,
        	// so only downloadFailure is reported.
        	if ( false == remoteFileDir.exists() ) {
        		if ( false == remoteFileDir.mkdirs() ) {
        			String message = "Failed to create remote image dir structure at " + remoteFileDir.getAbsolutePath();
        			SLog.e(TAG, message);
        			if ( null != callback ) {
        				callback.downloadFailure(message);
        			}
        			return;
        		}
        	}
        	
            // create a local file to copy the results
            String randomFilename = UUID.randomUUID().toString();
            // Each download gets a new random name, so earlier downloaded files are not
            // overwritten.
            localFile = new File(remoteFileDir, randomFilename);
            // The file exists from here on. Success is signalled only by localFilePath being set,
            // not by the file being present; a failed download's file is deleted at the end.
            fos = new FileOutputStream(localFile);
            
            // validate the URL
            URL urlObj = new URL(url);
            // A malformed URL has already thrown by this point and is reported through the catch
            // below.
            SLog.d(TAG, "Downloading %s", urlObj);
            
            int totalSize = 0;
            
            URLConnection conn = urlObj.openConnection();
            if ( conn instanceof HttpURLConnection ) {
	            HttpURLConnection httpConn = (HttpURLConnection)conn;
	            // getResponseCode sends the request. Only status 200 is treated as success; any
	            // other status, including other 2xx codes, calls downloadFailure.
	            int status = httpConn.getResponseCode();
	            
	            if ( status == 200 ) {
	                byte[] buffer = new byte[1024];
	                int read = 0;
	                
	                // save remote contents to local file
	                is = conn.getInputStream();
	                // read returns -1 at end of stream, which ends the copy.
	                while ( (read = is.read(buffer)) > 0 ) {
	                    totalSize += read;
	                    fos.write(buffer, 0, read);
	                }
	                SLog.d(TAG, "Download complete %d bytes", totalSize);
	                
	                // save the new path
	                localFilePath = localFile.getAbsolutePath();
	            }
	            else {
	                String message = "Unexpected HTTP response: " + httpConn.getResponseCode();
                    SLog.e(TAG, message);
	                if ( null != callback ) {
	                    callback.downloadFailure(message);
	                }
	            }
            }
            else {
                String message = "Unexpected URLConnection type: " + conn.getClass().getName();
                SLog.e(TAG, message);
                
                if ( null != callback ) {
                    callback.downloadFailure(message);
                }
            }
            
        } catch (Throwable e) {
            SLog.e(e, TAG, "Exception while downloading remote image.");
            if ( null != callback ) {
                callback.downloadFailure("Exception while downloading remote image: " + e.getClass().getName());
            }
        }
        finally {
            // Close failures are only logged and do not change the outcome reported to the
            // callback.
            try {
	            if ( null != fos ) {
	                fos.close();
	            }
	            
	            if ( null != is ) {
	                is.close();
	            }
            } catch (Exception ex) {
                SLog.e(ex, TAG, "Error closing remote download resources: " + ex.getMessage());
            }
            if ( null == localFilePath && null != localFile ) {
                localFile.delete();
            }
            
            // downloadComplete runs after the output stream is closed, so the file is fully
            // written when the callback reads it. localFilePath is set only after a complete 200
            // download.
            if ( null != callback && null != localFilePath ) {
                try {
                    callback.downloadComplete(localFilePath);
                } catch (Exception ex) {
                    SLog.e(ex, TAG, "Error executing download callback: %s", ex.getMessage());
                }
            }
        }
    }

    
    /**
     * <p>
     *  Interface defining a set of callback methods after a remote image has been downloaded.
     * </p>
     * 
     */
    public interface Callback {
        
        /**
         * Receives the absolute path of the downloaded file. Each run calls at most one of these
         * two methods.
         */
        public void downloadComplete(String localFilePath);
        
        public void downloadFailure(String message);
        
    }
}
