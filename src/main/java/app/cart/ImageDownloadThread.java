/*
 * Background thread that downloads, one after another, every image ImageStore reports as stale;
 * the MerchantProfileFetcher supplies only the context used for the store and the ImageDownloader.
 */
package app.cart;

import app.database.ImageStore;
import app.model.ImageEntry;

import java.util.ArrayList;

public class ImageDownloadThread extends Thread {

    public final MerchantProfileFetcher merchantProfileFetcher;

    public ImageDownloadThread(MerchantProfileFetcher merchantProfileFetcher) {
        this.merchantProfileFetcher = merchantProfileFetcher;
    }

    @Override
    public void run() {
        ImageStore imageStore = ImageStore.getInstance(this.merchantProfileFetcher.context);
        ArrayList<ImageEntry> imageArray = imageStore.getStaleImages();
        ImageDownloader imageDownloader = new ImageDownloader(this.merchantProfileFetcher.context);
        for (ImageEntry image : imageArray) {
            // Each image is fetched from its url and stored under its imageName; the result is not
            // checked, so a false return does not stop the loop.
            imageDownloader.downloadImage(image.url, image.imageName);
        }
    }
}
