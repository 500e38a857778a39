package app.cart;

import android.content.Context;
import android.util.Log;

import app.database.ImageStore;
import app.database.PreferenceInfo;
import app.util.AppUtils;

import com.lorverex.momocart.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Fetches an image and writes it to the image folder under the app's private files directory.
 */
public class ImageDownloader {
    private Context context;
    private PreferenceInfo prefs;

    //constructor
    public ImageDownloader(Context givenContext) {
        context = givenContext;
        prefs = PreferenceInfo.getInstance(context);
    }

    //downloadImage: download an image by url and save it into local directory
    public boolean downloadImage(String imageUrl, String outputFileName) {
        // The forced-upgrade flag blocks downloads as well as API calls.
        if (prefs.getBoolean(context.getString(R.string.pref_must_upgrade), false)) {
            Log.e("DownloadImage", "App needs to be upgraded");
            return false;
        }
        try {
            ImageStore imageStore = ImageStore.getInstance(context);
            RestUtil restUtil = RestUtil.getInstance(context);
            RestUtil.Response response = restUtil.fetchStream(imageUrl);
            if (response.ok) {
                if (response.stream != null) {
                    String destPath = saveImage(response.stream, outputFileName);
                    if (destPath != null) {
                        imageStore.markDownloaded(outputFileName);
                        return true;
                    }
                    // The file was not written, so the entry stays pending for the next try.
                    return false;
                }
                imageStore.markDownloaded(outputFileName);
                return true;
            } else {
                Log.e("DownloadImage", "encoded image came empty from server");
                return false;
            }
        } catch (Exception ex) {
            if (AppUtils.debugEnabled) ex.printStackTrace();
            Log.d("DownloadImage", "fetchImage passed invalid URL: " + imageUrl);
            return false;
        }
    }

    //saveImage: reads data from a stream and stores into a local file in the image directory
    private String saveImage(InputStream stream, String outputFileName) {
        // The folder is the files directory plus the img_dir string resource, and it is created on
        // first use.
        String fullPath = context.getFilesDir().getAbsoluteFile() + File.separator + context.getString(R.string.img_dir);
        //get a handle to this directory
        File imgDir = new File(fullPath);
        if (!imgDir.exists()){
            // mkdirs also creates missing parents; its result is not checked, so a failure only
            // appears when the file is opened.
            imgDir.mkdirs();
        }
        //get a handle to the output file
        File imgFile = new File(fullPath, outputFileName);
        //open a stream to this file
        FileOutputStream outStream = null;
        String destFileName = null;
        try {
            outStream = new FileOutputStream(imgFile);
            //read from inputstream and write to outputstream sequentially
            byte[] buffer = new byte[1024];
            int numRead = 0;
            while ((numRead = stream.read(buffer)) != -1) {
                outStream.write(buffer, 0, numRead);
            }
            // Set only after the full copy, so null means the copy did not complete.
            destFileName = imgFile.getAbsolutePath();
        } catch (Exception ex) {
            if (AppUtils.debugEnabled) ex.printStackTrace();
        } finally {
            // Only the output stream is closed here; the input stream is left to the caller.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception ex) {
                    if (AppUtils.debugEnabled) ex.printStackTrace();
                }
            }
        }
        return destFileName;
    }
}
