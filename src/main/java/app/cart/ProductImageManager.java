/*
 * Keeps the local product-image tables in line with the server for a given list of product tokens.
 * syncProductImages inserts missing image rows and posts the image tokens with the catalogue
 * token. It stores each returned download URL as an image entry and hands the batch to a
 * ProductImageSyncer to download. removeStaleImages compares local images with a server map and
 * calls deleteProductImage, which removes the file and the rows in three tables. catalogueToken
 * and productTokens are shared state that callers must set before either pass.
 */
package app.cart;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorverex.momocart.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.database.ImageStore;
import app.database.PreferenceInfo;
import app.database.ProdImgStatusInfo;
import app.database.ProductImageInfo;
import app.model.StringTriple;
import app.model.ImageEntry;
import app.util.AppUtils;

import common.util.PathUtils;

public class ProductImageManager {
	/**
	 * Built once per class load as the base URL, a file separator, then
	 * "getproductimagetokenlist"; no method here reads it.
	 */
	public static final String imageTokenListPath;

	/**
	 * Never set by the constructor, so callers must assign it before syncProductImages, or the
	 * server request is skipped as if logged out.
	 */
	public String catalogueToken;
	public Context context;
	public PreferenceInfo prefs;
	public ProductImageInfo productImageDao;
	public ProdImgStatusInfo imageStatusDao;
	/**
	 * Must be non-null: both syncProductImages and removeStaleImages iterate it, and a null list
	 * throws NullPointerException.
	 */
	public ArrayList<String> productTokens;

	static {
		StringBuilder builder = new StringBuilder();
		PathUtils.appendBaseUrl(builder);
		imageTokenListPath = PathUtils.appendAndBuild(builder, File.separator, "getproductimagetokenlist");
	}

	/**
	 * The triple's first value is the product token, second the image name, third the image token;
	 * each of the four removals below runs even when an earlier one found nothing.
	 */
	public final void deleteProductImage(StringTriple productImage) {
		String imageName = productImage.second;
		// Delete the file
		File img = new File(context.getFilesDir().getAbsoluteFile() + File.separator + context.getString(R.string.img_dir)
				+ File.separator + productImage.second);
		// A file that is already gone is skipped silently; only the database rows decide what gets
		// logged.
		if (img.exists())
			img.delete();

		// Delete the product image entry
		SQLiteDatabase db = productImageDao.dbHelper.getWritableDatabase();
		String whereClause = "image_name = ?";
		String[] whereArgs = new String[] { imageName };
		// Matching by name removes every row with that image name, whatever product it belongs to.
		int rowsDeleted = db.delete("product_image_info", whereClause, whereArgs);
		if (rowsDeleted > 0) {
			if (AppUtils.debugEnabled)
				Log.d("ProductImageInfo", "deleted image entry");
		} else {
			Log.e("ProductImageInfo", "unable to find image entry");
		}

		// Delete the product image status entry
		db = imageStatusDao.dbHelper.getWritableDatabase();
		// Keyed by product token, so removing any one image also removes the status row for its
		// whole product.
		whereClause = "product_token = ?";
		whereArgs = new String[] { productImage.first };
		rowsDeleted = db.delete("prod_img_status_info", whereClause, whereArgs);
		if (rowsDeleted > 0) {
			if (AppUtils.debugEnabled)
				Log.d("ProdImgStatusInfo", "deleted product image entry");
		} else {
			Log.e("ProdImgStatusInfo", "unable to find product image entry");
		}

		// Delete the image entry
		ImageStore imgStore = ImageStore.getInstance(context);
		db = imgStore.dbHelper.getWritableDatabase();
		whereClause = "image_name = ?";
		whereArgs = new String[] { imageName };
		rowsDeleted = db.delete("image_info", whereClause, whereArgs);
		if (rowsDeleted > 0) {
			if (AppUtils.debugEnabled)
				Log.d("ImageName", "deleted image entry");
			// Listeners are told only when an image_info row was actually removed.
			imgStore.notifyListeners(2, imageName);
		} else {
			Log.e("ImageName", "unable to find the image entry");
		}
	}

	/**
	 * Each triple is written to product_image_info first, so getImageName below can resolve the
	 * server's product/image token pairs back to local names.
	 */
	public final void syncProductImages(ArrayList<StringTriple> productImages) {
		for (StringTriple productImage : productImages) {
			// Save the entries
			SQLiteDatabase db = productImageDao.dbHelper.getWritableDatabase();

			ContentValues values = new ContentValues();
			values.put("product_token", productImage.first);
			values.put("image_name", productImage.second);
			values.put("image_index", productImage.third);

			String selection = "image_name = ?";
			String[] selectionArgs = new String[] { productImage.second };
			Cursor cur = db.query("product_image_info", null, selection, selectionArgs, null, null, null);

			// The existence check uses the image name only, so an existing row with a different
			// product token or index is left unchanged.
			if (cur.moveToNext()) {
				if (AppUtils.debugEnabled)
					Log.d("ProductImageInfo", "product image entry already exist");
			} else {
				long result = db.insert("product_image_info", "null", values);
				if (result < 0) {
					Log.e("ProductImageInfo", "Unable to add product image entry");
				} else {
					if (AppUtils.debugEnabled)
						Log.d("ProductImageInfo", "Inserted product image entry");
				}
			}

			cur.close();
		}
		// The network step is skipped for an empty list, but the status pass at the end still
		// runs.
		if (!productImages.isEmpty()) {
			// Fetch the download urls of the images from the server
			ProductImageSyncer syncer = new ProductImageSyncer(context, productImages);
			String catalogueToken = this.catalogueToken;
			// An app flagged for a forced upgrade makes no request.
			if (syncer.prefs.getBoolean(context.getString(R.string.pref_must_upgrade), false)) {
				Log.e("GetProductImageUrl", "App needs to be upgraded");
			} else {
				String token = AppUtils.getUserToken(syncer.context);
				if (token != null && catalogueToken != null) {
					RestUtil restUtil = RestUtil.getInstance(syncer.context);
					JSONArray imageTokens = new JSONArray();
					for (StringTriple productImage : syncer.productImages) {
						JSONObject jsonImage = new JSONObject();
						try {
							jsonImage.put("producttoken", productImage.first);
							jsonImage.put("productimagetoken", productImage.third);
							imageTokens.put(jsonImage);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					try {
						HashMap<String, String> params = new HashMap<>();
						params.put("token", token);
						params.put("cataloguetoken", catalogueToken);
						params.put("productimagetokenlist", imageTokens.toString());
						JSONArray jsonResp = restUtil.postForm(syncer.context, ProductImageSyncer.PRODUCT_IMAGE_URL, params);
						if (jsonResp != null) {
							// Element 0 carries the error code and element 1 the data; code 0 with
							// a one-element reply saves nothing and starts no download.
							int lastError = jsonResp.getJSONObject(0).getInt("last_error");
							if (lastError == 0) {
								if (jsonResp.length() > 1) {
									JSONArray jsonData = jsonResp.getJSONObject(1).getJSONArray("getproductimageurl");
									for (int i = 0; i < jsonData.length(); i++) {
										// The per-item catch lets one malformed entry be skipped
										// without losing the rest.
										try {
											JSONObject jsonImage = jsonData.getJSONObject(i);
											String productToken = jsonImage.getString("producttoken");
											String imageToken = jsonImage.getString("productimagetoken");
											String downloadUrl = jsonImage.getString("downloadurl");
											// Pairs the server returns that have no local row give
											// null and are ignored.
											String imageName = syncer.productImageDao.getImageName(productToken, imageToken);
											if (imageName != null) {
												syncer.imageStore.saveImage(
														new ImageEntry(imageName, false, null, null, downloadUrl, 0L));
											}
										} catch (JSONException e) {
											if (AppUtils.debugEnabled)
												e.printStackTrace();
										}
									}
									// Called once, after every URL in the reply has been saved.
									syncer.downloadImages();
								}
							} else if (lastError == 1001) {
								Log.e("GetProductImageUrl", "Authentication failure");
								AppUtils.resetLoginToken(syncer.context);
							} else {
								Log.e("GetProductImageUrl", "Error from server: " + lastError);
							}
						} else {
							Log.e("GetProductImageUrl", "Null response from server");
						}
					} catch (Exception e) {
						if (AppUtils.debugEnabled)
							e.printStackTrace();
					}
				} else {
					Log.e("GetProductImageUrl", "User is not logged in");
				}
			}
		}
		// Runs whatever happened above, including a failed or skipped request: any product whose
		// status is 0 is moved to 3.
		for (String productToken : productTokens) {
			if (imageStatusDao.getStatus(productToken) == 0) {
				imageStatusDao.saveStatus(productToken, 3);
			}
		}
	}

	/**
	 * imageMap maps product tokens to the image tokens the server still lists. For example, with
	 * {A:[t1]}, product A's image t2 is deleted, and a product B missing from the map loses all
	 * its images.
	 */
	public final void removeStaleImages(HashMap<String, ArrayList<String>> imageMap) {
		Set<String> imageTokens = imageMap.keySet();
		for (String productToken : productTokens) {
			ArrayList<StringTriple> images = productImageDao.getImages(productToken);
			if (!imageTokens.contains(productToken)) {
				for (StringTriple productImage : images) {
					deleteProductImage(productImage);
				}
			} else {
				ArrayList<String> imageTokenList = imageMap.get(productToken);
				for (StringTriple productImage : images) {
					String imageToken = productImage.third;
					// A key present with a null list keeps every image of that product.
					if (imageTokenList != null && !imageTokenList.contains(imageToken)) {
						deleteProductImage(productImage);
					}
				}
			}
		}
	}

	/**
	 * catalogueToken is left null here and must be set separately.
	 */
	public ProductImageManager(Context context, ArrayList<String> productTokens) {
		this.context = context;
		prefs = PreferenceInfo.getInstance(context);
		productImageDao = ProductImageInfo.getInstance(context);
		imageStatusDao = ProdImgStatusInfo.getInstance(context);
		this.productTokens = productTokens;
	}
}
