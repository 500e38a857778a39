/*
 * Downloads every image ImageStore reports as stale. When a download succeeds and ProductImageInfo
 * maps the image name to a product token, it records status 2 for that product in
 * ProdImgStatusInfo. The constructor gets the stores for the given context and keeps the
 * productImages list. PRODUCT_IMAGE_URL is built at class load from the base URL and the endpoint
 * name.
 */
package app.cart;

import android.content.Context;
import android.util.Log;

import app.database.ImageStore;
import app.database.ProdImgStatusInfo;
import app.database.PreferenceInfo;
import app.database.ProductImageInfo;
import app.model.StringTriple;
import app.model.ImageEntry;

import common.util.PathUtils;

import java.io.File;
import java.util.ArrayList;

public class ProductImageSyncer {

    public Context context;
    public PreferenceInfo prefs;
    public ProductImageInfo productImageDao;
    public ImageStore imageStore;
    public ArrayList<StringTriple> productImages;

    public static final String PRODUCT_IMAGE_URL;

    static {
        StringBuilder builder = new StringBuilder();
        PathUtils.appendBaseUrl(builder);
        PRODUCT_IMAGE_URL = PathUtils.appendAndBuild(builder, File.separator, "getproductimageurl");
    }

    public ProductImageSyncer(Context context, ArrayList<StringTriple> productImages) {
        this.context = context;
        prefs = PreferenceInfo.getInstance(this.context);
        productImageDao = ProductImageInfo.getInstance(this.context);
        imageStore = app.database.ImageStore.getInstance(this.context);

        this.productImages = productImages;
    }

    /**
     * Downloads run one after another on the calling thread, which waits for all of them.
     */
    public final void downloadImages() {
        ArrayList<ImageEntry> imageArray = imageStore.getStaleImages();
        ProdImgStatusInfo prodImgStatusInfo = ProdImgStatusInfo.getInstance(this.context);
        ImageDownloader imageDownloader = new ImageDownloader(this.context);
        for (ImageEntry image : imageArray) {
            if (imageDownloader.downloadImage(image.url, image.imageName)) {
                // Failed downloads and images with no product token leave no status.
                String prodToken = productImageDao.getProductToken(image.imageName);
                if (prodToken != null) {
                    Log.d("GetProductImageUrl", "Image downloaded");

                    // Save download status
                    prodImgStatusInfo.saveStatus(prodToken, 2);
                }
            }
        }
    }
}
