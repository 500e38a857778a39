/*
 * Builds a merchant list entry from raw stored values. The constructor copies the ids, flag and
 * coordinates, then parses the firm JSON into a display name and a joined address, and parses the
 * rating JSON into a count and an average. Parse failures are swallowed, so a partly filled object
 * is always produced. loadImage reads the logo from the app's private image directory. equals and
 * hashCode both rely on firmId alone, so sets and maps hold one entry per firm.
 */
package app.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lorverex.momocart.R;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

/**
 * Merchant row. Name and address come from firmJson, and rating data from userRatingJson.
 */
public class MerchantSummary {
    public String firmId;
    public String imageName;
    public String firmName;
    public String address;
    public boolean favorite;
    public long latitude;
    public long longitude;
    /**
     * distance, averageRating and ratingCount keep their 0 defaults when nothing is parsed into
     * them, and the constructor never sets distance.
     */
    public double distance = 0;
    public double averageRating = 0;
    public int ratingCount = 0; //No. of ratings

    public MerchantSummary(String firmId, String imageName, String firmJson, boolean favorite, long latitude, long longitude, String userRatingJson){
        this.firmId = firmId;
        this.imageName = imageName;
        this.favorite = favorite;
        this.latitude = latitude;
        this.longitude = longitude;

        //Parsing firm json
        try {
            // firmJson is a JSON array and only its first element is used. "firmname" is required:
            // if it is missing, the exception skips the address too, leaving both firmName and
            // address null.
            JSONArray jsonArray = new JSONArray(firmJson);
            JSONObject jsonObject = jsonArray.getJSONObject(0);
            this.firmName = jsonObject.getString("firmname");

            // A part stays null when its key is absent or JSON null, and a null part is skipped
            // below along with its separator.
            String addr1=null, addr2=null, city=null, state=null, pincode=null;

            if(!jsonObject.isNull("address1")) {
                 addr1 = jsonObject.getString("address1");
            }

            if(!jsonObject.isNull("address2")) {
                 addr2 = jsonObject.getString("address2");
            }
            if(!jsonObject.isNull("city")) {
                 city = jsonObject.getString("city");
            }
            if(!jsonObject.isNull("state")) {
                state = jsonObject.getString("state");
            }
            if(!jsonObject.isNull("pincode")) {
                pincode = jsonObject.getString("pincode");
            }

            //Formatting address string
            StringBuilder sb = new StringBuilder();
            // Example: addr1 "1 Hill Rd", city "Town" and pincode "500", with the others null,
            // give "1 Hill Rd, Town - 500".
            if(addr1!=null) {
                sb.append(addr1);
            }
            if(addr2!=null) {
                if(sb.length() > 0){
                    sb.append(", ");
                }
                sb.append(addr2);
            }
            if(city!=null) {
                if(sb.length() > 0){
                    sb.append(", ");
                }
                sb.append(city);
            }
            if(state!=null) {
                if(sb.length() > 0){
                    sb.append(", ");
                }
                sb.append(state);
            }
            if(pincode!=null) {
                if(sb.length() > 0){
                    // The pincode uses " - " rather than ", ".
                    sb.append(" - ");
                }
                sb.append(pincode);
            }
            // If every part is null, the address becomes an empty string, not null.
            this.address = sb.toString();
        } catch (JSONException e) {
            if(AppUtils.debugEnabled)
                e.printStackTrace();
        }

        // count is read before average, so if "average" fails, ratingCount is kept and
        // averageRating stays 0.
        if (userRatingJson != null) {
            try {
                // A null userRatingJson skips parsing and keeps both rating fields at 0. Malformed
                // text or a JSON array throws here and also keeps both at 0.
                JSONObject ratingsJson = new JSONObject(userRatingJson);
                ratingCount = ratingsJson.getInt("count");
                averageRating = ratingsJson.getDouble("average");
            } catch (JSONException e) {
                if (AppUtils.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when imageName is null, the file is absent, or BitmapFactory cannot decode it.
     */
    public Bitmap loadImage(Context context){
        if(this.imageName != null) {
            // The path is the app's internal files directory plus the img_dir string resource, so
            // the image must already be saved under that subdirectory under this exact name.
            String filePath = context.getFilesDir().getAbsoluteFile() + File.separator + context.getString(R.string.img_dir);
            File imgFile = new File(filePath, this.imageName);
            if (imgFile.exists()) {
                // decodeFile loads the full-size bitmap on the calling thread, with no sampling.
                return BitmapFactory.decodeFile(imgFile.getPath());
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // Only an exact MerchantSummary class matches; subclasses are never equal.
        if ((obj == null) || (obj.getClass() != MerchantSummary.class))
            return false;

        MerchantSummary merchant2 = (MerchantSummary)obj;
        // Identity is firmId alone; every other field is ignored.
        if(this.firmId.equals(merchant2.firmId))
            return true;
        else
            return false;
    }

    @Override
    public int hashCode() {
        // This matches equals. A null firmId makes both methods throw NullPointerException.
        return firmId.hashCode();
    }
}
