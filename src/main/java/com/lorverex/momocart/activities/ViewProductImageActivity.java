/*
 * Shows one or more product images full width in a swipeable pager, with dot tabs and previous and
 * next buttons. The list comes either from ProductImageInfo for a product token or from a single
 * file name passed in the intent, and each page loads its file from the app's image folder. The
 * adapter reads the activity's list and folder directly, so both must be ready before the adapter
 * is attached to the pager.
 */
package com.lorverex.momocart.activities;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.callbacks.BaseActivity;
import app.database.ProductImageInfo;
import app.model.StringTriple;

import com.google.android.material.tabs.TabLayout;
import com.lorverex.momocart.R;

import java.io.File;
import java.util.ArrayList;

public class ViewProductImageActivity extends BaseActivity {

    public ViewPager pager;
    /**
     * Only each triple's second value is read, as a file name inside imageDirectory.
     */
    public ArrayList<StringTriple> images = new ArrayList<>();
    public ImagePagerAdapter pagerAdapter = new ImagePagerAdapter();
    public String imageDirectory = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_product_image);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            // A token takes precedence over image_name; the single-image case wraps the name in a
            // triple with null at both ends.
            String token = extras.getString("token", null);
            String itemName = extras.getString("name", null);
            String image = extras.getString("image_name", null);
            if(token != null){
                ProductImageInfo imageInfo = ProductImageInfo.getInstance(this);
                images.addAll(imageInfo.getImages(token));
            }
            else if(image != null) {
                images.add(new StringTriple(null, image, null));
            }
            if(itemName != null)
                setTitle(itemName);
        }

        // finish() does not end this method, so the pager is still set up, with zero pages.
        if(images.isEmpty())
            finish();

        // Set before setAdapter so that pages created during layout can find the folder.
        imageDirectory = getFilesDir().getAbsoluteFile() + File.separator + getString(R.string.img_dir);
        pager = (ViewPager)findViewById(R.id.slider);
        pager.setAdapter(pagerAdapter);
        TabLayout tabLayout = (TabLayout)findViewById(R.id.tabDots);
        tabLayout.setupWithViewPager(pager, true);

        Button prevButton = (Button)findViewById(R.id.prev);
        Button nextButton = (Button)findViewById(R.id.next);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentIndex = pager.getCurrentItem();
                // The buttons move only within 0 to size minus 1; at either end a tap does
                // nothing.
                if(currentIndex > 0){
                    pager.setCurrentItem(--currentIndex);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int currentIndex = pager.getCurrentItem();
                if(currentIndex < images.size() - 1){
                    pager.setCurrentItem(++currentIndex);
                }
            }
        });

        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(ViewProductImageActivity.this);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setAdjustViewBounds(true);
            String imageName = images.get(position).second;
            File imagePath = new File(imageDirectory, imageName);
            // A missing file leaves the ImageView out of the container, so that page stays blank.
            if(imagePath.exists()){
                imageView.setImageBitmap(BitmapFactory.decodeFile(imagePath.getAbsolutePath()));
                container.addView(imageView);
            }

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ImageView)object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Forces all pages to be recreated when
            // notifyDataSetChanged is called
            return POSITION_NONE;
        }
    }
}
