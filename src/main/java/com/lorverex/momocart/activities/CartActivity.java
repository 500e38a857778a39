/*
 * Shows the shopping cart as one scrolling list grouped by store, with a summary of totals and a
 * place-order button. Each store's rows are a header (kind 2) with the store name and order value,
 * product rows (kind 1) with price, discount and an editable quantity, and a footer (kind 3) for
 * choosing pickup or delivery. Plus, minus, remove and typed quantities are sent to the shared
 * CartStore. The store callbacks onQuantityChanged, onProductDeleted and onCartCleared edit
 * cartItems in place, notify the adapter for the affected positions and call updateTotals to
 * refresh the summary. The listener is added in onCreate and removed in onDestroy, and
 * CartLoaderThread is started last, after the views, adapter and listener are set up.
 */
package com.lorverex.momocart.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.callbacks.BaseActivity;
import app.callbacks.CartLoaderThread;
import app.database.CartStore;
import app.database.MerchantStore;
import app.database.ProductImageInfo;
import app.dialogs.PlaceOrderDialog;
import app.model.CartItem;
import app.util.AppUtils;

import com.lorverex.momocart.R;

import java.io.File;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Acts as the CartStore listener and as the host that PlaceOrderDialog reaches through its host
 * field.
 */
public class CartActivity extends app.callbacks.BaseActivity implements CartStore.CartListener, PlaceOrderDialog.PlaceOrderHost {
    /**
     * Flat list backing the adapter, where each row's kind picks its layout and token holds the
     * store token that is passed to CartStore. Positions in this list are the adapter positions
     * used in every notify call.
     */
    public ArrayList<CartItem> cartItems = new ArrayList<>();
    public CartAdapter cartAdapter = new CartAdapter();
    /**
     * Set in onCreate to exactly two decimals with HALF_UP rounding and US grouping, so 1234.5
     * prints as "1,234.50" and 0.125 as "0.13".
     */
    public NumberFormat currencyFormat = NumberFormat.getInstance(Locale.US);
    /**
     * Prints up to three decimals and no trailing zeros, so 3.0 prints as "3" and 2.5 as "2.5".
     */
    public DecimalFormat quantityFormat = new DecimalFormat("#.###");
    public TextView totalProducts, totalQuantities, totalSavings, totalTax, totalValue, totalOrders;
    public LinearLayout emptyView;
    public RecyclerView cartList;
    public CartStore cartManager;
    public ProgressDialog progressDialog;
    public String selectedToken = null;
    public String selectedName = null;
    public String orderNotes = null;
    public String deliveryAddress = null;
    public ProductImageInfo productImageInfo;
    public MerchantStore merchantStore;

    /**
     * Does nothing, so this event changes neither the rows nor the totals.
     */
    @Override
    public void onCartUpdated(String productToken, String catalogueToken) {
    }

    @Override
    public void onQuantityChanged(String productToken, String catalogueToken) {
        // Products are matched on productToken alone and the loop stops at the first match. Only a header
        // for this catalogue that comes before that product row is refreshed.
        for (CartItem item : cartItems) {
            if (item.kind == 1) {
                if (!item.productToken.equals(productToken)) {
                    continue;
                }
                // indexOf finds the row's current position so the adapter redraws only that row.
                int index = cartItems.indexOf(item);
                // The store call takes (catalogueToken, productToken), the reverse of this
                // callback's order.
                double qty = cartManager.getQuantityForCatalogue(catalogueToken, productToken);
                item.quantity = qty;
                cartAdapter.notifyItemChanged(index);
                // Totals are recomputed only after a product row changes. A header refresh alone
                // does not change any summary figure.
                updateTotals();
                break;
            } else if (item.kind == 2) {
                if (item.token.equals(catalogueToken)) {
                    // The header total comes from the store through getCartTotal rather than from
                    // summing the rows here.
                    double total = cartManager.getCartTotal(catalogueToken);
                    int i = cartItems.indexOf(item);
                    item.total = total;
                    cartAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Finds the deleted product's row, refreshes and records the matching store header, and
     * records the footer. It removes the product row, then asks the database whether the store
     * still has items, and if it has none it removes the header and footer too. The activity
     * closes when no rows are left.
     */
    @Override
    public void onProductDeleted(String productToken, String catalogueToken) {
        CartItem product = null, header = null, footer = null;
        for (CartItem item : cartItems) {
            switch (item.kind) {
                case 1:
                    if (item.productToken.equals(productToken)) {
                        product = item;
                    }
                    break;
                case 2:
                    if (item.token.equals(catalogueToken)) {
                        double total = cartManager.getCartTotal(catalogueToken);
                        int i = cartItems.indexOf(item);
                        item.total = total;
                        cartAdapter.notifyItemChanged(i);
                        header = item;
                    }
                    break;
                case 3:
                    if (item.token.equals(catalogueToken)) {
                        footer = item;
                    }
                    break;
            }
            // Scanning ends at the matching footer, so rows after it are never examined.
            if (footer != null) {
                break;
            }
        }
        // If no product row matched, product stays null and no row is removed here. The header and
        // footer check below still runs.
        if (product != null) {
            int i = cartItems.indexOf(product);
            if (i >= 0) {
                cartItems.remove(product);
                cartAdapter.notifyItemRemoved(i);
                updateTotals();
            }
        }

        // Remove header and footer if no more products from the store
        SQLiteDatabase db = cartManager.database.getReadableDatabase();
        // Counts the cart_info rows that remain for this catalogue, read directly from the
        // database rather than from cartItems.
        Cursor cursor = db.query("cart_info",
                null,
                "catalogue_token = ?",
                new String[]{catalogueToken},
                null, null, null
        );
        int count = cursor.getCount();
        cursor.close();
        if (count == 0) {
            // When no header was found, header is null and indexOf returns -1, so the removal is
            // skipped.
            int i = cartItems.indexOf(header);
            if (i >= 0) {
                cartItems.remove(i);
                cartAdapter.notifyItemRemoved(i);
            }

            // The footer's index is looked up again after the header is removed, because that
            // removal shifts it. For example, a header at 4 and a footer at 5 leave the footer at
            // 4.
            i = cartItems.indexOf(footer);
            if (i >= 0) {
                cartItems.remove(i);
                cartAdapter.notifyItemRemoved(i);
            }
        }
        // Once the last row is gone, the screen closes instead of showing an empty list.
        if (cartItems.isEmpty()) {
            finish();
        }
    }

    @Override
    public void onCartCleared(String token) {
        // Every row whose token equals the cleared store is removed, covering its header, products
        // and footer.
        Iterator<CartItem> iterator = cartItems.iterator();
        while (iterator.hasNext()) {
            CartItem item = iterator.next();
            if (item.token.equals(token)) {
                // The index is taken before iterator.remove, and each removal is notified at once,
                // so it matches the adapter's view. Three rows at 2, 3 and 4 are each removed at
                // index 2 in turn.
                int i = cartItems.indexOf(item);
                iterator.remove();
                cartAdapter.notifyItemRemoved(i);
            }
        }
        // Totals are recomputed once, after all of the store's rows are gone.
        updateTotals();
        if (cartItems.isEmpty()) {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        // Formatting rules for every amount on this screen, set before any row is bound.
        currencyFormat.setMaximumFractionDigits(2);
        currencyFormat.setMinimumFractionDigits(2);
        currencyFormat.setRoundingMode(RoundingMode.HALF_UP);

        ActionBar appBar = getSupportActionBar();
        if (appBar != null) {
            appBar.setDisplayHomeAsUpEnabled(true);
        }

        // An indeterminate spinner, which dismissProgress closes only if it is showing.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.txt_please_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        merchantStore = MerchantStore.getInstance(this);
        cartManager = CartStore.getInstance(this);
        // The listener added here is removed in onDestroy. The Handler is created on the thread
        // running onCreate.
        cartManager.addListener(this, new Handler());
        productImageInfo = ProductImageInfo.getInstance(this);

        totalProducts = findViewById(R.id.total_products);
        totalQuantities = findViewById(R.id.total_quantities);
        totalSavings = findViewById(R.id.total_savings);
        totalTax = findViewById(R.id.total_tax);
        totalValue = findViewById(R.id.total_value);
        totalOrders = findViewById(R.id.total_orders);

        emptyView = findViewById(R.id.empty_view);
        Button placeOrderButton = findViewById(R.id.place_order);
        cartList = findViewById(R.id.list);

        cartList.setAdapter(cartAdapter);

        // Checks the cart before opening the order dialog.
        placeOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean ok = true;
                // An empty cart cannot be ordered, and the user sees the txt_no_order message.
                if (cartItems.isEmpty()) {
                    ok = false;
                } else {
                    for (CartItem item : cartItems) {
                        // Only footer rows carry the pickup or delivery state that is checked.
                        if (item.kind != 3) {
                            continue;
                        }
                        String firm = item.token;
                        // The first footer whose isEditable() returns false stops the check, and a
                        // toast names that store's firm from MerchantStore.
                        if (!item.isEditable()) {
                            Toast.makeText(CartActivity.this, getString(R.string.txt_no_delivery_option_err, merchantStore.getMerchant(firm).getFirmName()), Toast.LENGTH_LONG).show();
                            ok = false;
                            break;
                        }
                    }
                }
                if (ok) {
                    // The dialog gets an empty argument bundle, and its host field is set directly
                    // so it can call back into this activity.
                    Bundle dialogArgs = new Bundle();
                    PlaceOrderDialog dialog = new PlaceOrderDialog();
                    dialog.setArguments(dialogArgs);
                    dialog.host = CartActivity.this;
                    dialog.show(getSupportFragmentManager(), "order_place");

                } else {
                    // On failure the spinner is closed. The empty-cart toast shows only when the
                    // list is empty, because the footer case already showed its own message.
                    dismissProgress();
                    if (cartItems.isEmpty()) {
                        Toast.makeText(CartActivity.this, getString(R.string.txt_no_order), Toast.LENGTH_SHORT).show();
                    }
                }


            }
        });

        // Started with this activity once the views, adapter and listener are ready.
        new CartLoaderThread(this).start();
    }

    /**
     * Safe to call when the dialog is not showing.
     */
    public final void dismissProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops store callbacks from reaching this activity after it is destroyed.
        cartManager.removeListener(this);
    }

    /**
     * The up arrow behaves like back, and returning true marks the navigation as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Recomputes all six summary fields from cartItems on every call rather than adjusting them
     * step by step.
     */
    public final void updateTotals() {
        String currency = "";
        double quantities = 0, items = 0, savings = 0, tax = 0, total = 0;
        List<String> stores = new ArrayList<>();
        // Rows with hidePrice set are left out of every total, and only product rows (kind 1) are
        // counted. Each amount is the field times quantity: price 10 with quantity 2.5 adds 25 to
        // total.
        for (CartItem item : cartItems) {
            if (item.hidePrice) {
                continue;
            }
            // Products are grouped into orders by this store token.
            String firm = item.token;
            if (item.kind == 1) {
                items += 1;
                quantities += item.quantity;
                savings += item.discountAmount * item.quantity;
                tax += item.tax * item.quantity;
                total += item.price * item.quantity;
                // The currency symbol comes from the first counted product. With no counted
                // product it stays empty and amounts show bare, such as "0.00".
                if (currency.isEmpty()) {
                    currency = item.currency;
                }
                // Each distinct store counts as one order. Two products from store A and one from
                // store B give 3 products and 2 orders.
                if (!stores.contains(firm)) {
                    stores.add(firm);
                }
            }
        }
        int orders = stores.size();
        // items is kept as a double and cast to int for display.
        totalProducts.setText(String.valueOf((int) items));
        totalQuantities.setText(quantityFormat.format(quantities));
        // The currency is prepended with no space, so "$" and 25 give "$25.00".
        totalSavings.setText(currency.concat(currencyFormat.format(savings)));
        totalTax.setText(currency.concat(currencyFormat.format(tax)));
        totalValue.setText(currency.concat(currencyFormat.format(total)));
        totalOrders.setText(String.valueOf(orders));
    }

    /**
     * Renders cartItems by kind: 2 is a header, 3 is a footer, and anything else uses the product
     * layout.
     */
    public class CartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemViewType(int position) {
            // The view type is the row's kind, so holders are reused only between rows of the same
            // kind.
            return cartItems.get(position).kind;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            // Any kind other than 2 or 3 gets the product layout. Each product holder gets its own
            // QuantityWatcher, which is kept for the holder's lifetime.
            if (viewType == 2) {
                View headerView = inflater.inflate(R.layout.cart_header_item, parent, false);
                holder = new HeaderHolder(headerView);
            } else if (viewType == 3) {
                View footerView = inflater.inflate(R.layout.cart_footer_item, parent, false);
                holder = new FooterHolder(footerView);
            } else {
                View itemView = inflater.inflate(R.layout.cart_item, parent, false);
                QuantityWatcher tw = new QuantityWatcher();
                holder = new ItemHolder(itemView, tw);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Skips a bind for a position that no longer exists in cartItems.
            if (position >= cartItems.size()) {
                return;
            }
            int type = cartItems.get(position).kind;
            if (type == 1) {
                ItemHolder itemHolder = (ItemHolder) holder;
                final CartItem item = cartItems.get(position);
                // store and unit are captured for the button listeners below. These listeners are
                // replaced on every bind, so they always act on the row now shown.
                final String store = item.token;
                final String unit = item.productToken;
                final Bitmap bitmap;
                // Images are read from img_dir under the app's files directory and named by
                // imageName. If there is no image name or no such file, bitmap stays null.
                if (item.imageName != null) {
                    String path = getFilesDir().getAbsoluteFile() + File.separator + getString(R.string.img_dir);
                    File file = new File(path, item.imageName);
                    if (file.exists()) {
                        bitmap = BitmapFactory.decodeFile(file.getPath());
                    } else {
                        bitmap = null;
                    }
                } else {
                    bitmap = null;
                }
                final String name = item.name;
                final double price = item.price;
                final double mrp = item.mrp;
                final double discountAmount = item.discountAmount;
                final double discountPercent = item.discountPercent;
                final double qty = item.quantity;
                final boolean hidePrice = item.hidePrice;
                final String currency = item.currency;

                // Tapping a real image opens ViewProductImageActivity with the product token and
                // name. REORDER_TO_FRONT brings an existing instance forward instead of stacking a
                // new one.
                if (bitmap != null) {
                    itemHolder.productImage.setImageBitmap(bitmap);
                    itemHolder.productImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(CartActivity.this, ViewProductImageActivity.class);
                            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            i.putExtra("token", unit);
                            i.putExtra("name", name);
                            startActivity(i);
                        }
                    });
                } else {
                    // Without an image, a frame drawable is shown and no click listener is set
                    // here.
                    itemHolder.productImage.setImageDrawable(ContextCompat.getDrawable(CartActivity.this, R.drawable.image_frame));
                }
                itemHolder.productName.setText(name.trim());

                // For a row with hidden prices the rates and savings are hidden rather than filled.
                if (hidePrice) {
                    itemHolder.finalRate.setVisibility(View.GONE);
                    itemHolder.mrpRate.setVisibility(View.GONE);
                    itemHolder.savingsView.setVisibility(View.GONE);
                } else {
                    itemHolder.finalRate.setVisibility(View.VISIBLE);
                    itemHolder.mrpRate.setVisibility(View.VISIBLE);
                    itemHolder.savingsView.setVisibility(View.VISIBLE);
                    itemHolder.finalRate.setText(getString(R.string.txt_amount, currency, currencyFormat.format(price)));
                    // The struck-through rate and the savings line show only when a discount is
                    // positive. Otherwise both are cleared, so a reused holder does not keep the
                    // previous row's text.
                    if (discountAmount > 0 || discountPercent > 0) {
                        // The rate that is shown struck through is the item's mrp.
                        itemHolder.mrpRate.setText(getString(R.string.txt_amount, currency, currencyFormat.format(mrp)));
                        itemHolder.mrpRate.setPaintFlags(itemHolder.mrpRate.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                        itemHolder.savingsView.setText(getString(R.string.txt_savings, currency, currencyFormat.format(discountAmount), currencyFormat.format(discountPercent)));
                    } else {
                        itemHolder.mrpRate.setText("");
                        itemHolder.savingsView.setText("");
                    }
                }

                // The shared watcher is pointed at this row before setText, so the change event it
                // fires refers to the new row and not to the holder's previous one.
                itemHolder.quantityWatcher.cartItem = item;
                itemHolder.quantityWatcher.itemHolder = itemHolder;
                itemHolder.quantityField.setText(quantityFormat.format(qty));
                // Places the cursor after the last digit for editing.
                itemHolder.quantityField.setSelection(itemHolder.quantityField.getText().length());

                itemHolder.minusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // qty is the value captured at this bind, and minus does nothing at or
                        // below 1. A row at 1.5 is decremented, while a row at 1 is not.
                        if (qty > 1) {
                            cartManager.decrementQuantity(store, unit);
                        }
                    }
                });
                itemHolder.plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only asks the store to change. The row here is not edited directly.
                        cartManager.incrementQuantity(store, unit);
                    }
                });
                itemHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row is not removed here. Removal happens in the onProductDeleted
                        // callback.
                        cartManager.removeProduct(store, unit);
                    }
                });
            } else if (type == 2) {
                HeaderHolder headerHolder = (HeaderHolder) holder;
                CartItem item = cartItems.get(position);
                String firm = item.firmName;
                double total = item.total;
                String currency = item.currency;
                boolean hidePrice = item.hidePrice;

                // The header shows the store's firm name taken from the row.
                headerHolder.firmNameView.setText(firm);
                // A header with hidden prices shows the store name only, without an order value.
                if (hidePrice) {
                    headerHolder.orderValueView.setText("");
                    headerHolder.orderValueView.setVisibility(View.GONE);
                } else {
                    // The currency is prepended with no space, for example "$" with 25 gives
                    // "$25.00".
                    String orderValue = currency.concat(currencyFormat.format(total));
                    headerHolder.orderValueView.setText(orderValue);
                    headerHolder.orderValueView.setVisibility(View.VISIBLE);
                }
            } else if (type == 3) {
                FooterHolder footerHolder = (FooterHolder) holder;
                final CartItem item = cartItems.get(position);
                // A recycled holder may have been hidden for a store with neither option.
                footerHolder.itemView.setVisibility(View.VISIBLE);
                boolean delivery = item.delivery;
                boolean pickup = item.pickup;
                // When both delivery and pickup are offered, the user chooses. selectedIndex 1 marks
                // pickup, 2 marks delivery, and any other value marks neither.
                if (delivery && pickup) {
                    footerHolder.pickupView.setEnabled(true);
                    footerHolder.deliveryView.setEnabled(true);

                    footerHolder.pickupView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            item.selectedIndex = 1;
                            // Rebinding this footer moves the check mark to the choice just
                            // tapped.
                            cartAdapter.notifyItemChanged(footerHolder.getAdapterPosition());
                        }
                    });
                    footerHolder.deliveryView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            item.selectedIndex = 2;
                            cartAdapter.notifyItemChanged(footerHolder.getAdapterPosition());
                        }
                    });

                    if (item.selectedIndex == 1) {
                        footerHolder.pickupView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_circle_green, 0);
                        footerHolder.deliveryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    } else if (item.selectedIndex == 2) {
                        footerHolder.pickupView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        footerHolder.deliveryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_circle_green, 0);
                    } else {
                        footerHolder.pickupView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        footerHolder.deliveryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    }
                } else {
                    // Otherwise the choice is forced and stored on the row. delivery alone selects
                    // delivery (2) and pickup alone selects pickup (1). With neither set, both
                    // options are disabled and selectedIndex becomes 0.
                    int selected = 0;
                    if (delivery) {
                        footerHolder.pickupView.setEnabled(false);
                        footerHolder.deliveryView.setEnabled(true);
                        footerHolder.pickupView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        footerHolder.deliveryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_circle_green, 0);
                        selected = 2;
                    } else if (pickup) {
                        footerHolder.pickupView.setEnabled(true);
                        footerHolder.deliveryView.setEnabled(false);
                        footerHolder.pickupView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.check_circle_green, 0);
                        footerHolder.deliveryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        selected = 1;
                    } else {
                        footerHolder.pickupView.setEnabled(false);
                        footerHolder.deliveryView.setEnabled(false);
                        footerHolder.pickupView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        footerHolder.deliveryView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        // A store with neither option has its footer hidden completely.
                        footerHolder.itemView.setVisibility(View.GONE);
                    }
                    // The forced choice is written back to the row, so its state matches what is
                    // displayed.
                    item.selectedIndex = selected;
                }
            }
        }

        @Override
        public int getItemCount() {
            return cartItems.size();
        }

        /**
         * Holds the store name and order value views of a header row.
         */
        public class HeaderHolder extends RecyclerView.ViewHolder {
            public TextView firmNameView, orderValueView;

            public HeaderHolder(View v) {
                super(v);
                firmNameView = v.findViewById(R.id.firmname);
                orderValueView = v.findViewById(R.id.total_order_value);
            }
        }

        /**
         * Holds the pickup and delivery option views of a footer row.
         */
        public class FooterHolder extends RecyclerView.ViewHolder {
            public TextView pickupView, deliveryView;

            public FooterHolder(View v) {
                super(v);
                pickupView = v.findViewById(R.id.pickup);
                deliveryView = v.findViewById(R.id.delivery);
            }
        }

        /**
         * Caches a product row's views. The quantity watcher stays with the holder and is
         * repointed on each bind.
         */
        public class ItemHolder extends RecyclerView.ViewHolder {
            public final ImageView productImage;
            public final TextView productName;
            public final TextView finalRate;
            public final TextView mrpRate;
            public final TextView savingsView;
            public final ImageButton minusButton;
            public final ImageButton plusButton;
            public final Button removeButton;
            public final EditText quantityField;
            public QuantityWatcher quantityWatcher;

            public ItemHolder(View v, QuantityWatcher watcher) {
                super(v);
                productImage = v.findViewById(R.id.product_image);
                productName = v.findViewById(R.id.product_name);
                finalRate = v.findViewById(R.id.final_rate);
                mrpRate = v.findViewById(R.id.mrp_rate);
                savingsView = v.findViewById(R.id.savings);
                minusButton = v.findViewById(R.id.minus);
                plusButton = v.findViewById(R.id.plus);
                removeButton = v.findViewById(R.id.remove);
                quantityField = v.findViewById(R.id.quantity);
                quantityWatcher = watcher;
                // The watcher is attached once, here, so rebinding never stacks extra listeners on
                // the field.
                quantityField.addTextChangedListener(watcher);
            }
        }

        /**
         * Turns typed quantities into CartStore updates for the row most recently bound to its
         * holder.
         */
        public class QuantityWatcher implements TextWatcher {
            public CartItem cartItem;
            public ItemHolder itemHolder;

            @Override
            public void afterTextChanged(Editable s) {
                // Only edits made while this field has focus are acted on. The setText during bind
                // does nothing unless the field is focused, and even then the equal-quantity check
                // drops it.
                if (getCurrentFocus() == itemHolder.quantityField) {
                    String qtyStr = s.toString();
                    String store = cartItem.token;
                    String unit = cartItem.productToken;
                    // Partial input is ignored while the user types. "2." and ".5" are skipped,
                    // while "2.5" and "0.5" are parsed.
                    if (qtyStr.length() > 0 && !qtyStr.endsWith(".") && !qtyStr.startsWith(".")) {
                        try {
                            double quantity = Double.parseDouble(qtyStr);
                            // Only a positive value that differs from the row's current quantity
                            // reaches the store. "0" and a repeat of the shown value are dropped.
                            if (quantity != cartItem.quantity && quantity > 0) {
                                cartManager.setQuantity(store, unit, quantity);
                            }
                        } catch (NumberFormatException e) {
                            if (AppUtils.debugEnabled) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            /**
             * Required by TextWatcher. Nothing happens before a change.
             */
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            /**
             * Required by TextWatcher. All handling is in afterTextChanged.
             */
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        }
    }

}
