/*
 * Copies an image bundled in the app's assets into a folder on external storage, registers the
 * copy with the media store, and reports the outcome to a Unity game object by message.
 * saveImageToGallery drives the flow: it checks for an existing file, then calls copyAsset, which
 * creates the folder and the empty target and streams the asset bytes through copyFile, then calls
 * insertImage, which builds the media row with a type from getMIMEType.
 */
package jp.co.lorrerel.save2gallery;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

public class Save2GalleryManager {
    private static final String TAG = "Save2GalleryManager";
    /**
     * Read once when the class is initialized, so a later change of Unity's current activity is
     * not seen here.
     */
    private static final Activity activity = UnityPlayer.currentActivity;
    private static final Uri IMAGE_URI = Media.EXTERNAL_CONTENT_URI;
    public static String sdPath = Environment.getExternalStorageDirectory().getPath() ;
    private String gameObject = "";

    public Save2GalleryManager(String gObj){
        gameObject = gObj;
    }

    /**
     * Sends exactly one of imageAlreadyExists, failedSaveImage or didFinishSaveImage, each with an
     * empty argument, for the target sdPath/category/fileName.
     */
    public void saveImageToGallery(String assetPath, String fileName, String category, String description){
        String path = sdPath + "/" + category;
        File img =  new File(path, fileName);
        if (img.exists() == true) {
            UnityPlayer.UnitySendMessage(gameObject, "imageAlreadyExists", "");
            return;
        }
        
        if (copyAsset(assetPath, fileName, path) == false) {
            UnityPlayer.UnitySendMessage(gameObject, "failedSaveImage", "");
            return;
        }
        
        // A null result leaves the copied file on disk but unregistered, so a retry with the same
        // names reports imageAlreadyExists.
        if (insertImage(category, description, path, fileName) == null) {
            UnityPlayer.UnitySendMessage(gameObject, "failedSaveImage", "");
            return;
        }
        UnityPlayer.UnitySendMessage(gameObject, "didFinishSaveImage", "");
    }    
    
    public Uri insertImage(String category, String description, String path, String fileName) {
        String filePath = path + "/" + fileName;
        String mimeType = getMIMEType(filePath);
        // The capacity is only a size hint; five values are put.
        ContentValues v = new ContentValues(7);
        v.put(Media.TITLE, description);
        v.put(Media.DISPLAY_NAME, fileName);
        v.put(Media.DATE_TAKEN, System.currentTimeMillis());
        v.put(Media.MIME_TYPE, mimeType);
        // Gives the media store the absolute path of the copied file.
        v.put(Media.DATA, filePath);
        return activity.getContentResolver().insert(IMAGE_URI, v);
    }
    
    private boolean copyAsset(String assetPath, String fileName, String path) {
        File pathObject = null;
        File fileObject = null;
        try {
            pathObject = new File(path);
            if (pathObject.exists() == false) {
                pathObject.mkdirs();               
                Log.d(TAG, pathObject.toString() + " create");
            }
            fileObject = new File(path, fileName);
            if (fileObject.exists() == true) {
                return false;
            }
            // Creating the target before copying lets the later catch delete a partial file.
            if (fileObject.createNewFile() == false) {
                return false;
            }
        } catch (FileNotFoundException error) {
            Log.w(TAG, error);
            return false;
        } catch (IOException error) {
            Log.w(TAG, error);
            return false;
        }
        
        try {
            // The asset name is assetPath joined with fileName, so "img" and "a.png" open
            // "img/a.png".
            File assetFile = new File(assetPath, fileName);
            try (InputStream inputStream = activity.getResources().getAssets().open(assetFile.toString());
                    OutputStream outputStream = new FileOutputStream(fileObject)) {
                copyFile(inputStream, outputStream);
                outputStream.flush();
            }
            return true;
        } catch (IOException error) {
            Log.w(TAG, error);
            fileObject.delete();
            return false;
        }
    }

    private void copyFile(InputStream inputStream, OutputStream outputStream) throws IOException {
        final int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];
        int read;
        // Read returns -1 at end of stream; only the bytes actually read are written.
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }

    private String getMIMEType(String name) {
        String encodeName;
        try {
            encodeName = URLEncoder.encode(name, "UTF-8");
        } catch (Exception error) {
            Log.w(TAG, error);
            return "";
        }
        // For a name ending in "a.PNG", the extension "PNG" is lowercased to "png", which maps to
        // "image/png".
        String extension = MimeTypeMap.getFileExtensionFromUrl(encodeName);
        extension = extension.toLowerCase();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // An unknown extension yields null, which insertImage stores as the MIME type.
        return mimeTypeMap.getMimeTypeFromExtension(extension);
    }
}
