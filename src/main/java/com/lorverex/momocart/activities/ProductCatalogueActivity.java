/*
 * Shows one merchant's product catalogue as a list of category rows and product rows, with cart,
 * rating, review, call, chat, share and favourite actions for that merchant. onCreate loads the
 * merchant from the "token" extra and, when online, starts a ProductListFetcher whose result goes
 * to CatalogueResultListener. reloadCatalogue groups the products of cart by category on a worker
 * thread, swaps the new rows into displayedItems and allItems on the main thread, then sends
 * CatalogueHandler a message to refresh the list, breadcrumb and empty view. After that it queues
 * image downloads for products whose image status is unknown. Store callbacks then keep each row's
 * image, cart quantity and the cart badge in step with the image, cart and merchant stores.
 */
package com.lorverex.momocart.activities;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.AddToCartListener;
import app.callbacks.BaseActivity;
import app.callbacks.CatalogueResultListener;
import app.callbacks.CatalogueRowClickListener;
import app.callbacks.ProductIncrementClickListener;
import app.callbacks.ProductImageFetchThread;
import app.callbacks.ProductImageOpenClickListener;
import app.callbacks.ProductDecrementClickListener;
import app.cart.ProductImageManager;
import app.cart.ProductListFetcher;
import app.database.CartStore;
import app.database.CategoryDao;
import app.database.ImageStore;
import app.database.MerchantStore;
import app.database.PreferenceInfo;
import app.database.ProdImgStatusInfo;
import app.database.ProductImageInfo;
import app.dialogs.RatingDialogFragment;
import app.model.ProductList;
import app.model.CategoryEntry;
import app.model.CategoryNode;
import app.model.ItemNameComparator;
import app.model.Merchant;
import app.model.Product;
import app.model.ProductItem;
import app.model.StringTriple;
import app.util.AppUtils;
import app.util.ProductCache;
import common.phone.PhoneUtils;

import com.lorverex.momocart.R;
import com.lorverex.momocart.services.SyncDataService;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself with the image, cart and merchant stores in onCreate and unregisters in
 * onDestroy. Each store gets its own Handler made on the main thread, so the listener callbacks
 * below can touch views directly.
 */
public class ProductCatalogueActivity extends BaseActivity implements ImageStore.ImageListener, CartStore.CartListener, MerchantStore.MerchantListener {

    /**
     * Looked up from the "token" extra in onCreate. The activity finishes at once when it stays
     * null, so later handlers read it without null checks.
     */
    public Merchant merchant;
    public TextView callButton;
    /**
     * cartBadge comes from the cart menu item's action view, so it is assigned only in
     * onCreateOptionsMenu.
     */
    public TextView emptyView, cartBadge;
    public TextView rateButton, reviewButton;
    public TextView shareButton, chatButton;
    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public CategoryDao categoryDao;
    public MenuItem favoriteItem;
    public ProductImageInfo productImageInfo;
    public ImageStore imageStore;
    public ProgressDialog progressDialog;
    /**
     * Prefixed to every price and savings text in product rows. The empty default gives bare
     * numbers.
     */
    public String currencySymbol = "";
    /**
     * When true, product rows hide the final price, MRP and savings views.
     */
    public boolean hidePrices = false;
    public ProdImgStatusInfo prodImgStatusInfo;

    public ProductAdapter adapter = new ProductAdapter();
    /**
     * Backing list of the adapter. Search results and reloads replace its contents in place, and
     * the same list object is kept for the whole activity.
     */
    public ArrayList<Product> displayedItems = new ArrayList<>();
    /**
     * Copy of the rows built by the last reloadCatalogue. The search box puts these back into
     * displayedItems when the query is emptied.
     */
    public ArrayList<Product> allItems = new ArrayList<>();
    public MerchantStore merchantStore;
    /**
     * The merchant's product list. Both reloadCatalogue and the search box read its products, and
     * both sort that list in place by name.
     */
    public ProductList cart = null;
    public CartStore cartStore;
    public static final int rootCategoryId = 0;
    /**
     * A value above rootCategoryId means a category is open. Back and Up return to the root view
     * instead of closing the activity.
     */
    public int selectedCategoryId = rootCategoryId;
    public ActionBar actionBar;
    /**
     * Receives the refresh message that reloadCatalogue sends from its worker thread.
     */
    public CatalogueHandler handler;
    /**
     * firstVisiblePos and lastVisiblePos hold the fully visible range that the scroll listener
     * records. Both stay -1 until the first scroll.
     */
    public int firstVisiblePos = -1;
    public int lastVisiblePos = -1;
    /**
     * Set in onCreate to exactly one decimal with HALF_UP rounding. It formats only the average
     * rating on the review button.
     */
    public NumberFormat ratingFormat = NumberFormat.getInstance(Locale.US);
    public double minOrderAmount = -1.0;

    /**
     * Built in onCreate with the no-argument Handler constructor, so it runs on the main thread's
     * looper. The weak reference lets a queued message arrive after the activity is gone without
     * holding it in memory.
     */
    public static class CatalogueHandler extends Handler {
        public final WeakReference<ProductCatalogueActivity> activityRef;

        public CatalogueHandler (ProductCatalogueActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            ProductCatalogueActivity activity = activityRef.get();
            // A missing "result" gives -1. Only status 1 changes which of the list and the empty
            // view is shown.
            int status = data.getInt("result", -1);
            // A collected activity drops the message with no effect.
            if (activity != null) {
                if (activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
                // The rows were swapped on the main thread before this message was queued, so the
                // adapter already sees the new list here.
                activity.adapter.notifyDataSetChanged();
                // Collect the category names from the selected category up to the root
                CategoryDao dao = activity.categoryDao;
                int categoryId = activity.selectedCategoryId;
                ArrayList<String> names = new ArrayList<>();
                // At the root view no name is added for the selection itself. The root's own name
                // is appended once after the loop.
                if (categoryId > 0) {
                    names.add(dao.getCategoryName(categoryId));
                }
                // Follows parent categories until getParentCategory returns null. The loop ends
                // only there.
                while (true) {
                    // Each step replaces categoryId with the parent's id, so the names run from
                    // the selected category upwards.
                    CategoryEntry relation = dao.getParentCategory(categoryId);
                    if (relation == null) {
                        break;
                    }
                    names.add(dao.getCategoryName(relation.id));
                    categoryId = relation.id;
                }
                // The root name is always the last entry, so the backward loop below writes it
                // first.
                names.add(dao.getCategoryName(rootCategoryId));
                StringBuilder builder = new StringBuilder();
                // Walks the list backwards so the text reads from the root down to the selected
                // category. A separator is appended only after entries whose index is neither 0
                // nor the last one.
                for (int index = names.size() - 1; index >= 0; index--) {
                    builder.append(names.get(index));
                    if (index > 0 && index < names.size() - 1) {
                        builder.append(" > ");
                    }
                }
                String categoryList = builder.toString();
                String breadcrumbs = "<font>" + categoryList + "</font>";
                // Shown under toolbar_title: the action bar keeps its subtitle hidden while its
                // title display is off (onCreate turns it off for toolbar_title).
                ((TextView) activity.findViewById(R.id.breadcrumb)).setText(Html.fromHtml(breadcrumbs));
                if (status == 1) {
                   // An empty row list hides the RecyclerView and shows emptyView. Any rows at all
                   // show the list again.
                   if (activity.displayedItems.size() <= 0) {
                        activity.recyclerView.setVisibility(View.GONE);
                        activity.emptyView.setVisibility(View.VISIBLE);
                    } else {
                        activity.recyclerView.setVisibility(View.VISIBLE);
                        activity.emptyView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Counts the distinct product_token values in the cart_info table and writes that count into
     * the cart badge. It has to run after onCreateOptionsMenu has set cartBadge.
     */
    public final void updateCartBadge() {
        SQLiteDatabase db = cartStore.database.getReadableDatabase();
        // distinct is true and there is no selection, so every row of cart_info is counted
        // regardless of merchant. Two rows with the same token count once.
        Cursor cursor = db.query(true, "cart_info", new String[]{"product_token"}, null, null, null, null, null, null);
        double cartCount = cursor.getCount();
        cursor.close();
        // The count is a row count, so the cast to int loses nothing.
        cartBadge.setText(String.valueOf((int) cartCount));
    }

    /**
     * The merchant's favorite flag is what drives the favourite icon. favoriteItem is only set
     * once onCreateOptionsMenu has run.
     */
    public final void updateFavoriteIcon () {
        // A null merchant leaves the icon as it is.
        if (merchant != null) {
            if (merchant.favorite) {
                favoriteItem.setIcon(R.drawable.heart);
            } else {
                favoriteItem.setIcon(R.drawable.heart_outline_white);
            }
        }
    }

    /**
     * Only product rows (type 2) are matched, and only the first one whose productToken equals the
     * token.
     */
    public final void updateItemQuantity(String tenantToken, String productToken) {
        // Reads the current cart quantity of this merchant's product and stores it on the first
        // matching row. The row is then redrawn through the adapter.
        double quantity = cartStore.getQuantityForCatalogue(tenantToken, productToken);
        int updatedPos = -1;
        for(Product item : displayedItems) {
            if (item.type == 2 && item.productToken.equals(productToken)) {
                item.cartQuantity = quantity;
                updatedPos = displayedItems.indexOf(item);
                break;
            }
        }
        // When no displayed row shows the product, the row stays unchanged and the cart store is
        // not touched.
        if (updatedPos >= 0) {
            adapter.notifyItemChanged(updatedPos);
            // A quantity of zero or less removes the product from the cart store after the row is
            // refreshed, so the row falls back to the add-to-cart button.
            if (quantity <= 0) {
                cartStore.removeProduct(tenantToken, productToken);
            }
        }
    }

    @Override
    public void onSuccess(String imageName) {
        // Maps the image name back to a product token. An unknown name gives null and is ignored.
        String productId = productImageInfo.getProductToken(imageName);
        if (productId != null) {
            int position = -1;
            for (Product item : displayedItems) {
                if (item.type == 2 && productId.equals(item.productToken)) {
                    // Only a row that has no image yet takes the name. A row that already has one
                    // ends the search without being redrawn.
                    if (item.imageName == null) {
                        position = displayedItems.indexOf(item);
                        item.imageName = imageName;
                    }
                    break;
                }
            }
            if (position >= 0) {
                adapter.notifyItemChanged(position);
            }
        }
    }

    @Override
    public void onError(String imageName) {
        String productId = productImageInfo.getProductToken(imageName);
        if (productId != null) {
            int position = -1;
            for (Product item : displayedItems) {
                if (item.type == 2 && productId.equals(item.productToken)) {
                    // Only a row that currently has an image name is cleared and redrawn.
                    if (item.imageName != null) {
                        position = displayedItems.indexOf(item);
                        item.imageName = null;
                    }
                    break;
                }
            }
            if (position >= 0) {
                adapter.notifyItemChanged(position);
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (selectedCategoryId > 0) {
            selectedCategoryId = rootCategoryId;
            reloadCatalogue();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_catalogue);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar has to become the support action bar before getSupportActionBar can return
        // it.
        this.getDelegate().setSupportActionBar(toolbar);
        actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // One fixed decimal, so an average of 4 shows as "4.0" and 3.96 shows as "4.0".
        ratingFormat.setMaximumFractionDigits(1);
        ratingFormat.setMinimumFractionDigits(1);
        ratingFormat.setRoundingMode(RoundingMode.HALF_UP);

        // Created here on the main thread, so its handleMessage can update views.
        handler = new CatalogueHandler(this);

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.txt_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The user cannot dismiss it. It stays up until CatalogueHandler dismisses it when a
        // refresh message arrives.
        progressDialog.setCancelable(false);
        categoryDao = CategoryDao.getInstance(this);
        merchantStore = MerchantStore.getInstance(this);
        // Each store listener gets a main-thread Handler so store callbacks arrive on the UI
        // thread. All three are removed in onDestroy.
        merchantStore.addListener(this, new Handler());
        imageStore = ImageStore.getInstance(this);
        imageStore.addListener(this, new Handler());
        cartStore = CartStore.getInstance(this);
        cartStore.addListener(this, new Handler());
        productImageInfo = ProductImageInfo.getInstance(this);
        prodImgStatusInfo = ProdImgStatusInfo.getInstance(this);
        // The merchant token comes only from the "token" extra. Without extras, merchant stays
        // null and the activity closes below.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String token = extras.getString("token", null);
            if (token != null) {
                merchant = merchantStore.getMerchant(token);
            }
        }

        // The return skips the rest of setup. The listeners registered above are still removed in
        // onDestroy, which runs after finish.
        if (merchant == null) {
            finish();
            return;
        }
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);

        Bitmap imageBitmap = null;
        // The merchant image is read from the app's image directory under a file named after
        // merchant.imageName.
        if (merchant.imageName != null) {
            String imgDir = getFilesDir().getAbsoluteFile() + File.separator + getString(R.string.img_dir);
            File imagePath = new File(imgDir, merchant.imageName);
            if (imagePath.exists()) {
                imageBitmap = BitmapFactory.decodeFile(imagePath.getPath());
            }
        }

        if (imageBitmap != null) {
            Resources resources = getResources();
            // Makes a round 100x100 logo. The image is scaled to 100x100 without keeping its
            // aspect ratio, and an opaque circle of radius 50 centred at (50,50) is drawn. SRC_IN
            // then keeps the image's pixels only where the circle is, so the four corners stay
            // transparent.
            Bitmap bitmap = Bitmap.createScaledBitmap(imageBitmap, 100, 100, false);
            Bitmap output = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, 100, 100);
            paint.setAntiAlias(true);
            // Clears the new bitmap to fully transparent, which is what leaves the area outside
            // the circle empty.
            canvas.drawARGB(0, 0, 0, 0);
            // Only the alpha of this colour matters. SRC_IN takes the colour from the image and
            // the coverage from the circle.
            paint.setColor(0xff424242);
            canvas.drawCircle(50, 50, 50, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            BitmapDrawable imageDrawable = new BitmapDrawable(resources, output);
            actionBar.setLogo(imageDrawable);
        }

        if (merchant != null) {
            String firmName = merchant.getFirmName();
            if (firmName != null) {
                if (actionBar != null) {
                    // The built-in title is turned off, and the firm name goes into the custom
                    // toolbar_title view.
                    actionBar.setDisplayShowTitleEnabled(false);
                    TextView titleView = findViewById(R.id.toolbar_title);
                    titleView.setText(firmName);
                    titleView.setFocusable(true);
                    titleView.setFocusableInTouchMode(true);
                    titleView.requestFocus();
                }
            }
        }
        emptyView = findViewById(R.id.empty_item_view);
        rateButton = findViewById(R.id.rate);
        reviewButton = findViewById(R.id.review);
        callButton = findViewById(R.id.call);
        recyclerView = findViewById(R.id.list);
        shareButton = findViewById(R.id.share);
        chatButton = findViewById(R.id.chat);
        // A vertical, non-reversed list.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // Tracks which rows are fully visible. The range is sampled when the scroll state changes
        // and copied into firstVisiblePos and lastVisiblePos on the next onScrolled, so those
        // fields can lag one event behind.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public int firstPosition = -1;
            public int lastPosition = -1;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully on screen.
                firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                lastPosition = layoutManager.findLastCompletelyVisibleItemPosition();
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (firstPosition != firstVisiblePos || lastPosition != lastVisiblePos) {
                    firstVisiblePos = firstPosition;
                    lastVisiblePos = lastPosition;
                }
            }
        });
        EditText searchInput = findViewById(R.id.search);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();
                ArrayList<Product> results;
                // A non-empty query searches every product of the merchant, not just the open
                // category, and never returns category rows. For example, "tea" matches "Green
                // Tea" because both sides are lower-cased before the substring test.
                if (query != null && !query.isEmpty()) {
                    results = new ArrayList<>();
                    ProductList cart2 = cart;
                    // Sorting cart's own list changes the order that reloadCatalogue later reads
                    // as well.
                    Collections.sort(cart2.products, new ItemNameComparator(cart2));
                    for (ProductItem item : cart2.products) {
                        String itemName = item.name;
                        String itemCode = item.description;
                        if (itemName != null && itemName.toLowerCase().contains(query.toLowerCase())) {
                            double itemPrice = item.discountedPriceWithTax();
                            double mrpPrice = item.priceWithTax();
                            double discountPercent = item.discountPercent();
                            double discountAmount = item.discountAmount();
                            double taxPercent = item.taxPercent();
                            boolean service = item.service;
                            String itemId = item.productToken;
                            ArrayList<StringTriple> imgKeys = productImageInfo.getImages(itemId);
                            String imageKey;
                            // The product's first stored image key becomes its image name. A
                            // product with no keys shows the plain placeholder frame.
                            if (!imgKeys.isEmpty()) {
                                imageKey = imgKeys.get(0).second;
                            } else {
                                imageKey = null;
                            }
                            // Quantity comes from CartStore.getQuantity by product token alone,
                            // unlike updateItemQuantity, which also passes the merchant token.
                            double quantity = cartStore.getQuantity(itemId);
                            String unit = item.unit;
                            results.add(new Product(2, itemName, itemCode, itemPrice, mrpPrice, discountPercent, discountAmount, service, taxPercent, itemId, imageKey, quantity, unit));
                        }
                    }
                    // The old rows are cleared only after the results are built, just before they
                    // are copied in.
                    displayedItems.clear();
                } else {
                    displayedItems.clear();
                    // An empty query shows the rows of the last reload again. addAll copies them,
                    // so later clears of displayedItems leave allItems intact.
                    results = allItems;
                }
                displayedItems.addAll(results);
                // A full refresh is needed because the row count can change with every keystroke.
                adapter.notifyDataSetChanged();
            }
        });

        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = ProductCatalogueActivity.this;
                // The dial number is derived from merchant.telephone. An empty or null result shows a
                // toast instead of opening the dialer.
                String telephone = PhoneUtils.getDialNumber(merchant.telephone, context);
                if (telephone != null && !telephone.isEmpty()) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    callIntent.setData(Uri.parse("tel:" + telephone));
                    startActivity(callIntent);
                } else {
                    Toast toast = Toast.makeText(context, getString(R.string.txt_no_telephone_msg), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the reviews screen for this merchant. It passes the token and the firm
                // name, and REORDER_TO_FRONT reuses an open instance.
                Intent intent = new Intent(ProductCatalogueActivity.this, ViewReviewsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intent.putExtra("token", merchant.token);
                intent.putExtra("firmname", merchant.getFirmName());
                startActivity(intent);
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The rating dialog gets only the merchant token, under the "token" argument.
                String token = merchant.token;
                Bundle arguments = new Bundle();
                arguments.putString("token", token);
                RatingDialogFragment dialogFragment = new RatingDialogFragment();
                dialogFragment.setArguments(arguments);
                dialogFragment.show(ProductCatalogueActivity.this.getSupportFragmentManager(), "rate");
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // merchant.url is the catalogue link. The same text is copied to the
                // clipboard and offered through the share chooser.
                String catalogueUrl = merchant.url;
                if (catalogueUrl != null) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("catalogueurl", getString(R.string.txt_lbl_share_productlist, catalogueUrl));
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                    }
                    // The copy confirmation is shown before the chooser opens. A null url skips
                    // both and shows a different toast.
                    Toast.makeText(ProductCatalogueActivity.this, getString(R.string.txt_link_copied), Toast.LENGTH_SHORT).show();
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Share product catalogue");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.txt_lbl_share_productlist, catalogueUrl));
                    Intent shareIntent = Intent.createChooser(sendIntent, "Share product catalogue");
                    startActivity(shareIntent);
                } else {
                    Toast.makeText(ProductCatalogueActivity.this, getString(R.string.txt_no_catalogue_url), Toast.LENGTH_SHORT).show();
                }
            }
        });

        chatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = ProductCatalogueActivity.this;
                // Chat needs only the digits of the telephone. When PhoneUtils returns null, the
                // no-telephone toast is shown instead of opening the link with ACTION_VIEW.
                String whatsapp = PhoneUtils.getPhoneDigits(merchant.telephone);
                if (whatsapp != null) {
                    Uri uri = Uri.parse("https://api.whatsapp.com/send?phone=91" + whatsapp);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else {
                    Toast toast = Toast.makeText(context, getString(R.string.txt_no_telephone_msg), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

        // The call button is shown whenever merchant.telephone is non-null. Its click handler still
        // checks the formatted number separately.
        String telephone = merchant.telephone;
        int reviewCount = 0;
        // rating holds a JSON object with "count" and "average". Each value is parsed on its
        // own, so a missing key leaves only that value at 0. For example,
        // {"count":12,"average":4.25} shows "4.3" and "12" with one decimal and HALF_UP.
        if (merchant.rating != null) {
            try {
                JSONObject ratings = new JSONObject(merchant.rating);
                reviewCount = ratings.getInt("count");
            } catch (JSONException e) {
                if (AppUtils.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
        double averageRating = 0;
        if (merchant.rating != null) {
            try {
                JSONObject ratings = new JSONObject(merchant.rating);
                averageRating = ratings.getDouble("average");
            } catch (JSONException e) {
                if (AppUtils.debugEnabled) {
                    e.printStackTrace();
                }
            }
        }
        // The review button shows the formatted average and the review count together, for example
        // "4.3" and "12" for the rating in the note above.
        reviewButton.setText(getString(R.string.txt_lbl_review, ratingFormat.format(averageRating), String.valueOf(reviewCount)));
        if (telephone != null) {
            callButton.setVisibility(View.VISIBLE);
        } else {
            callButton.setVisibility(View.GONE);
        }
        // Products are fetched only when a network is available. Offline, the list stays empty,
        // the spinner is not shown and only a toast appears.
        if (AppUtils.isNetworkAvailable(this)) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            // The fetch runs for this merchant's token. Its result is handed to a
            // CatalogueResultListener built on this activity.
            ProductListFetcher fetcher = new ProductListFetcher(this, new CatalogueResultListener(this));
            fetcher.execute(merchant.token);
        } else {
            Toast.makeText(this, getString(R.string.txt_network_err_1), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent;
        // Up behaves like Back: inside a category it returns to the root view, and at the root it
        // closes the activity.
        if (id == android.R.id.home) {
            if (selectedCategoryId > 0) {
                selectedCategoryId = rootCategoryId;
                reloadCatalogue();
            } else {
                finish();
            }
        } else if (id == R.id.action_cart) {
            intent = new Intent(this, CartActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // Request code 1001 is matched in onActivityResult, where a true "result" extra closes
            // this catalogue.
            startActivityForResult(intent, 1001);
        } else if (id == R.id.action_settings) {
            intent = new Intent(this, SettingsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else if (id == R.id.action_favorite) {
            // The local store and the icon are updated
            // first. A sync is queued only when online, so an offline toggle stays local.
            boolean isFavorite = merchant.favorite;
            String token = merchant.token;
            String action;
            if (isFavorite) {
                merchantStore.removeFavorite(token);
                action = "com.lorverex.momocart.services.action.REMOVE_FAVORITE";
            } else {
                merchantStore.setFavorite(token);
                action = "com.lorverex.momocart.services.action.ADD_FAVORITE";
            }
            // The in-memory flag is flipped before updateFavoriteIcon, since the icon is drawn
            // from merchant.favorite.
            merchant.favorite = !isFavorite;
            updateFavoriteIcon();
            if (AppUtils.isNetworkAvailable(this)) {
                intent = new Intent(this, SyncDataService.class);
                intent.setAction(action);
                SyncDataService.enqueueSync(this, intent);
            }
        }
        // Every branch falls through to the superclass result. Nothing here returns true on its
        // own.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCartUpdated(String productToken, String tenantToken) {
        updateItemQuantity(tenantToken, productToken);
        updateCartBadge();
        Toast.makeText(ProductCatalogueActivity.this, getString(R.string.txt_added_to_cart), Toast.LENGTH_SHORT).show();
        vibrateOnAdd();
    }

    @Override
    public void onCartCleared(String tenantToken) {
        updateCartBadge();
    }

    @Override
    public void onProductDeleted(String productToken, String tenantToken) {
        updateItemQuantity(tenantToken, productToken);
        updateCartBadge();
    }

    @Override
    public void onQuantityChanged(String productToken, String tenantToken) {
        updateItemQuantity(tenantToken, productToken);
        updateCartBadge();
        vibrateOnAdd();
    }

    @Override
    public void onFavoriteChanged(String tenantToken) {}

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            if (data != null) {
                // A missing extra counts as false, so the catalogue stays open.
                boolean result = data.getBooleanExtra("result", false);
                if (result) {
                    finish();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_catalogue, menu);
        favoriteItem = menu.findItem(R.id.action_favorite);
        MenuItem cartItem = menu.findItem(R.id.action_cart);
        // The cart item uses a custom action view. This listener passes its clicks on to
        // onOptionsItemSelected so they reach the cart branch.
        View actionView = cartItem.getActionView();
        cartBadge = actionView.findViewById(R.id.cart_badge);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(cartItem);
            }
        });
        // Both the badge and the icon need views that exist only from this point, so they are
        // refreshed here.
        updateCartBadge();
        updateFavoriteIcon();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Without these removals the long-lived store instances would keep calling back into a
        // destroyed activity.
        imageStore.removeListener(this);
        cartStore.removeListener(this);
        merchantStore.removeListener(this);
    }

    /**
     * Every row uses the item_container layout, which holds both a product frame and a category
     * frame. Product.type picks which frame is visible: 2 for products and 1 for categories.
     */
    public class ProductAdapter extends RecyclerView.Adapter {
        public ProductCatalogueActivity activity = ProductCatalogueActivity.this;
        /**
         * Read per position to set each row's activated state. Positions not in the array count as
         * not selected.
         */
        public SparseBooleanArray selectedRows;
        /**
         * Prices always show two decimals, rounded HALF_UP, with US grouping. For example, 12.5
         * becomes "12.50" and 1234.5 becomes "1,234.50".
         */
        public NumberFormat priceFormat = NumberFormat.getInstance(Locale.US);
        /**
         * Quantities show up to three decimals with no trailing zeros. For example, 2.0 becomes
         * "2" and 1.25 becomes "1.25".
         */
        public DecimalFormat decimalFormat = new DecimalFormat("#.###");

        private ProductCatalogueActivity getOuterActivity() {
            return ProductCatalogueActivity.this;
        }

        public ProductAdapter() {
            priceFormat.setMaximumFractionDigits(2);
            priceFormat.setMinimumFractionDigits(2);
            priceFormat.setRoundingMode(RoundingMode.HALF_UP);
            selectedRows = new SparseBooleanArray();
        }

        /**
         * Each holder gets one QuantityWatcher when it is created. onBindViewHolder points that
         * watcher at whichever product the row shows.
         */
        public class ProductViewHolder extends RecyclerView.ViewHolder {
            public final TextView itemName;
            public final TextView itemDesc;
            public final TextView mrpRate;
            public final TextView finalRate;
            public final TextView categoryName;
            public final TextView savedView;
            public final ImageView productImage;
            public final LinearLayout productFrame;
            public final LinearLayout categoryFrame;
            public final LinearLayout actionFrame;
            public final EditText quantityInput;
            public final ImageButton plusButton;
            public final ImageButton minusButton;
            public final Button addToCartButton;
            public QuantityWatcher quantityWatcher;

            public ProductViewHolder(View itemView, QuantityWatcher watcher) {
                super(itemView);
                itemName = itemView.findViewById(R.id.item_name);
                itemDesc = itemView.findViewById(R.id.item_desc);
                mrpRate = itemView.findViewById(R.id.mrp_rate);
                finalRate = itemView.findViewById(R.id.final_rate);
                categoryName = itemView.findViewById(R.id.category_name);
                productFrame = itemView.findViewById(R.id.product_frame);
                categoryFrame = itemView.findViewById(R.id.category_frame);
                savedView = itemView.findViewById(R.id.saved);
                productImage = itemView.findViewById(R.id.productimage);
                quantityInput = itemView.findViewById(R.id.quantity);
                plusButton = itemView.findViewById(R.id.plus);
                minusButton = itemView.findViewById(R.id.minus);
                addToCartButton = itemView.findViewById(R.id.add_to_cart);
                actionFrame = itemView.findViewById(R.id.action_frame);
                quantityWatcher = watcher;
                quantityInput.addTextChangedListener(quantityWatcher);
            }
        }

        /**
         * Writes typed quantities into the cart store. Its holder, product and token fields are
         * set on every bind.
         */
        public class QuantityWatcher implements TextWatcher {
            public ProductViewHolder holder;
            public Product product;
            public String token;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Only typing into the focused field counts. The setText done while binding a row
                // does not have focus, so it is not written back to the cart.
                if (getCurrentFocus() == holder.quantityInput) {
                    String value = s.toString();
                    // Skips empty text and text that starts or ends with a dot, so partial input
                    // such as "2." waits for more digits.
                    if (value.length() > 0 && !value.endsWith(".") && !value.startsWith(".")) {
                        try {
                            double quantity = Double.parseDouble(value);
                            // Re-entering the current cart quantity writes nothing.
                            if (quantity != product.cartQuantity) {
                                // Zero and negative values are ignored here, so typing "0" does
                                // not remove the product from the cart.
                                if (quantity > 0) {
                                    String productToken = product.productToken;
                                    cartStore.setQuantity(token, productToken, quantity);
                                }
                            }
                        } catch (NumberFormatException e) {
                            if (AppUtils.debugEnabled) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_container, parent, false);
            QuantityWatcher watcher = new QuantityWatcher();
            return new ProductViewHolder(itemView, watcher);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ProductViewHolder viewHolder = (ProductViewHolder) holder;
            // Positions past the end of displayedItems leave the row as it was bound before.
            if (position < displayedItems.size()) {
                Product item = displayedItems.get(position);
                int type = item.type;
                String productId = item.productToken;
                String itemName = item.itemName;
                String itemDesc = item.itemDesc;
                double itemRate = item.price;
                double mrp = item.mrp;
                double discountPercent = item.discountPercent;
                double discountAmount = item.discountAmount;
                double quantity = item.cartQuantity;
                String unit = item.unit;
                String categoryName = item.name;
                int totalProducts = item.productCount;
                int categoryId = item.categoryId;
                viewHolder.itemView.setActivated(selectedRows.get(position, false));
                if (type == 2) {
                    viewHolder.productFrame.setVisibility(View.VISIBLE);
                    viewHolder.categoryFrame.setVisibility(View.GONE);
                    viewHolder.itemName.setText(itemName);
                    // The watcher is pointed at this row's product before the quantity text is
                    // set. The focus check in the watcher keeps that setText from writing back.
                    viewHolder.quantityWatcher.holder = viewHolder;
                    viewHolder.quantityWatcher.product = item;
                    viewHolder.quantityWatcher.token = getOuterActivity().merchant.token;
                    viewHolder.quantityInput.setText(decimalFormat.format(quantity));
                    // Places the cursor after the quantity so typing appends to it.
                    viewHolder.quantityInput.setSelection(viewHolder.quantityInput.getText().length());
                    // A product already in the cart shows the plus and minus controls. Otherwise
                    // only the add-to-cart button is shown.
                    if (quantity > 0) {
                        viewHolder.addToCartButton.setVisibility(View.GONE);
                        viewHolder.actionFrame.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.addToCartButton.setVisibility(View.VISIBLE);
                        viewHolder.actionFrame.setVisibility(View.GONE);
                    }
                    if (itemDesc != null && !itemDesc.isEmpty()) {
                        viewHolder.itemDesc.setText(itemDesc);
                        viewHolder.itemDesc.setVisibility((View.VISIBLE));
                    } else {
                        viewHolder.itemDesc.setText("");
                        viewHolder.itemDesc.setVisibility((View.GONE));
                    }
                    if (hidePrices) {
                        viewHolder.finalRate.setVisibility(View.GONE);
                        viewHolder.mrpRate.setVisibility(View.GONE);
                        viewHolder.savedView.setVisibility(View.GONE);
                        viewHolder.mrpRate.setVisibility(View.GONE);
                        viewHolder.savedView.setVisibility(View.GONE);
                    } else {
                        // A unit adds a suffix. For example, with symbol "$" and unit "kg", a
                        // price of 40 reads "$40.00/kg".
                        if (unit != null) {
                            viewHolder.finalRate.setText(currencySymbol.concat(priceFormat.format(itemRate)).concat("/").concat(unit));
                        } else {
                            viewHolder.finalRate.setText(currencySymbol.concat(priceFormat.format(itemRate)));
                        }
                        // Either kind of discount shows the struck-through MRP and the savings
                        // line. For example, an MRP of 120 with a 20 discount shows "120.00"
                        // struck through, with "20.00" and "16.67%" passed into txt_you_save.
                        if (discountPercent > 0 || discountAmount > 0) {
                            viewHolder.mrpRate.setText(currencySymbol.concat(priceFormat.format(mrp)));
                            viewHolder.mrpRate.setPaintFlags(viewHolder.mrpRate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                            viewHolder.savedView.setText(getString(R.string.txt_you_save, currencySymbol, priceFormat.format(discountAmount), priceFormat.format(discountPercent).concat("%")));
                            viewHolder.mrpRate.setVisibility(View.VISIBLE);
                            viewHolder.savedView.setVisibility(View.VISIBLE);
                        } else {
                            viewHolder.mrpRate.setText("");
                            viewHolder.savedView.setText("");
                            viewHolder.mrpRate.setVisibility(View.GONE);
                            viewHolder.savedView.setVisibility(View.GONE);
                        }
                    }
                    Bitmap imageBitmap = null;
                    Context context = viewHolder.itemView.getContext();
                    // The image file name is stored by onSuccess. A name whose file is
                    // missing or cannot be decoded shows the broken-image icon. No name shows the
                    // plain placeholder frame.
                    if (item.imageName != null) {
                        String imgDir = context.getFilesDir().getAbsoluteFile() + File.separator + context.getString(R.string.img_dir);
                        File imagePath = new File(imgDir, item.imageName);
                        if (imagePath.exists()) {
                            imageBitmap = BitmapFactory.decodeFile(imagePath.getPath());
                        }
                    }
                    // A recycled row must not keep the image listener of the product it showed
                    // before.
                    viewHolder.productImage.setOnClickListener(null);
                    if (item.imageName != null && imageBitmap != null) {
                        viewHolder.productImage.setImageBitmap(imageBitmap);
                        viewHolder.productImage.setOnClickListener(new ProductImageOpenClickListener(this, productId, itemName));
                    } else if (item.imageName != null) {
                        viewHolder.productImage.setImageDrawable(ContextCompat.getDrawable(ProductCatalogueActivity.this, R.drawable.image_broken_variant));
                    } else {
                        viewHolder.productImage.setImageDrawable(ContextCompat.getDrawable(ProductCatalogueActivity.this, R.drawable.image_frame));
                    }
                    // New listeners are bound on every bind so the buttons act on the product the
                    // row currently shows.
                    viewHolder.plusButton.setOnClickListener(new ProductIncrementClickListener(this, item));

                    viewHolder.minusButton.setOnClickListener(new ProductDecrementClickListener(this, item));
                    viewHolder.addToCartButton.setOnClickListener(new AddToCartListener(this, item));
                } else if (type == 1) {
                    viewHolder.productFrame.setVisibility(View.GONE);
                    viewHolder.categoryFrame.setVisibility(View.VISIBLE);
                    // A category row shows its name and the product count stored on the Product.
                    viewHolder.categoryName.setText(getString(R.string.txt_product_list_category_name, categoryName, totalProducts));
                }
                // Every row, product or category, gets a click listener that carries the row type,
                // product token and category id.
                viewHolder.itemView.setOnClickListener(new CatalogueRowClickListener(this, type, productId, categoryId));
            }
        }

        @Override
        public int getItemCount() {
            return displayedItems.size();
        }
    }

    /**
     * Rebuilds the rows for selectedCategoryId from cart on a worker thread, then hands them to
     * the main thread. It also needs cart to be set and shows the spinner that CatalogueHandler
     * later dismisses.
     */
    public final void reloadCatalogue() {
        displayedItems.clear();
        progressDialog.show();
        Thread t = new Thread() {
            @Override
            public void run() {
                super.run();
                CategoryDao categoryDao2 = ProductCatalogueActivity.this.categoryDao;
                ProductList cart2 = ProductCatalogueActivity.this.cart;
                // Sorting first makes the products within each category come out in name order.
                Collections.sort(cart2.products, new ItemNameComparator(cart2));
                ArrayList<ProductItem> products = cart2.products;
                // Group the products by their category
                SparseArray<CategoryNode> cache = new ProductCache(categoryDao2.context);
                // Each product goes into the node for its categoryId. The first product of a
                // category creates that node.
                for (ProductItem product : products) {
                    int productCategoryId = product.categoryId;
                    CategoryNode existingNode = cache.get(productCategoryId);
                    if (existingNode != null) {
                        existingNode.products.add(product);
                        existingNode.totalProducts++;
                        continue;
                    }
                    CategoryNode newNode = new CategoryNode(productCategoryId);
                    newNode.products.add(product);
                    cache.put(productCategoryId, newNode);
                }
                ArrayList<Product> categorisedList = new ArrayList<>();
                // At the root view, every node with a positive id and a counted product becomes a
                // category row, in ascending key order. Products of category 0 follow as product
                // rows. For example, with categories 3 and 7 plus uncategorised products, the list
                // is row 3, row 7, then the category-0 products.
                if (ProductCatalogueActivity.this.selectedCategoryId == rootCategoryId) {
                    for(int index = 0; index < cache.size(); index++) {
                        CategoryNode catNode = cache.get(cache.keyAt(index));
                        if (catNode != null && catNode.totalProducts > 0) {
                            if (catNode.id > 0) {
                                String catName = ProductCatalogueActivity.this.categoryDao.getCategoryName(catNode.id);
                                Product categoryRow = new Product(1, catName, catNode.totalProducts, catNode.id);
                                categorisedList.add(categoryRow);
                            }
                        }
                    }
                }
                // Inside a category, only that category's products are listed, with no category
                // rows.
                CategoryNode node = cache.get(ProductCatalogueActivity.this.selectedCategoryId);
                if (node != null) {
                    for (ProductItem item : node.products) {
                        String itemName = item.name;
                        String itemCode = item.description;
                        double itemPrice = item.discountedPriceWithTax();
                        double mrpPrice = item.priceWithTax();
                        double discountPercent = item.discountPercent();
                        double discountAmount = item.discountAmount();
                        double taxPercent = item.taxPercent();
                        boolean service = item.service;
                        String itemId = item.productToken;
                        String unit = item.unit;
                        String imageKey = null;
                        ArrayList<StringTriple> imgKeys = ProductCatalogueActivity.this.productImageInfo.getImages(itemId);
                        if (imgKeys.size() > 0) {
                            imageKey = imgKeys.get(0).second;
                        }
                        double quantity = ProductCatalogueActivity.this.cartStore.getQuantity(itemId);
                        Product addedProduct = new Product(2, itemName, itemCode, itemPrice, mrpPrice, discountPercent, discountAmount, service, taxPercent, itemId, imageKey, quantity, unit);
                        categorisedList.add(addedProduct);
                    }
                }
                // The lists the adapter and the search box read change on the main thread, ahead of
                // the refresh message below. allItems keeps a copy for the search box to restore.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProductCatalogueActivity.this.displayedItems.clear();
                        ProductCatalogueActivity.this.allItems.clear();
                        ProductCatalogueActivity.this.displayedItems.addAll(categorisedList);
                        // allItems is filled from displayedItems in the same main-thread step, so
                        // both hold the same rows.
                        ProductCatalogueActivity.this.allItems.addAll(ProductCatalogueActivity.this.displayedItems);
                    }
                });
                Message msg = new Message();
                Bundle data = new Bundle();
                // Status 1 tells CatalogueHandler to choose between the list and the empty view.
                data.putInt("result", 1);
                msg.setData(data);
                ProductCatalogueActivity.this.handler.sendMessage(msg);
                // Request images of products without a known status, in groups of 50
                ArrayList<Product> list = new ArrayList<>(categorisedList);
                int listSize = list.size();
                int groupSize = 50;

                int stop = listSize / groupSize;
                ArrayList<String> tokens;
                for (int index = 0; index < stop; index++) {
                    tokens = new ArrayList<>();
                    int endPos = (index + 1) * groupSize;
                    for(int pos = index * groupSize; pos < endPos; pos++) {
                        Product product = list.get(pos);
                        if (product.type == 2) {
                            int status = ProductCatalogueActivity.this.prodImgStatusInfo.getStatus(product.productToken);
                            if (status == -1) {
                                tokens.add(product.productToken);
                                ProductCatalogueActivity.this.prodImgStatusInfo.saveStatus(product.productToken, 0);
                            }
                        }
                    }
                    // Each group that has tokens starts its own fetch thread. A group with nothing
                    // to request starts none.
                    if (tokens.size() > 0) {
                        ProductImageManager manager = new ProductImageManager(ProductCatalogueActivity.this, tokens);
                        ProductImageFetchThread imageFetchThread = new ProductImageFetchThread(ProductCatalogueActivity.this, manager);
                        imageFetchThread.start();
                    }
                }
                // Covers the rows left over after the full groups. When the row count is an exact
                // multiple of 50, this loop finds no rows and starts no thread.
                int baseIndex = stop * groupSize;
                tokens = new ArrayList<>();
                for (int index = baseIndex; index < listSize; index++) {
                    Product product = list.get(index);
                    if (product.type == 2) {
                        int status = ProductCatalogueActivity.this.prodImgStatusInfo.getStatus(product.productToken);
                        if (status == -1) {
                            tokens.add(product.productToken);
                            ProductCatalogueActivity.this.prodImgStatusInfo.saveStatus(product.productToken, 0);
                        }
                    }
                }
                if (tokens.size() > 0) {
                    ProductImageManager manager = new ProductImageManager(ProductCatalogueActivity.this, tokens);
                    ProductImageFetchThread imageFetchThread = new ProductImageFetchThread(ProductCatalogueActivity.this, manager);
                    imageFetchThread.start();
                }
            }
        };
        t.start();
    }

    /**
     * Vibrates for 100 ms after a cart change unless the vibrate preference is off. A missing
     * preference counts as on.
     */
    public final void vibrateOnAdd() {
        PreferenceInfo prefInfo = PreferenceInfo.getInstance(this);
        boolean vibrateEnabled = prefInfo.getBoolean(getString(R.string.pref_notifications_vibrate), true);
        if (vibrateEnabled) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                // API 26 and later use a one-shot VibrationEffect at default amplitude. Older
                // versions use the plain duration call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(100);
                }
            }
        }
    }
}
