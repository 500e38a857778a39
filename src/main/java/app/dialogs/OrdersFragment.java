package app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.database.InvoiceDao;
import app.database.OrdersInfo;
import app.model.Bill;
import app.model.Order;
import app.util.AppUtils;

import com.lorverex.momocart.R;
import com.lorverex.momocart.services.SyncDataService;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the orders newest first. It refreshes them from the order store's callbacks, from a sync
 * or a reload, and filters them through the search box.
 */
public class OrdersFragment extends Fragment implements OrdersInfo.OrderCallback {


    public SwipeRefreshLayout swipeRefresh;
    public OrderAdapter adapter = new OrderAdapter();
    public LinearLayout emptyView, listFrame;
    public OrdersInfo orderStore;

    /**
     * This copy of all stored orders is filled by loadOrders off the UI thread. The search filter
     * reads from it, so results reflect the last completed load.
     */
    public ArrayList<Order> allOrders = new ArrayList<>();

    public SortedList<Order> sortedOrders = new SortedList<>(Order.class, new SortedList.Callback() {
        @Override
        public void onInserted(int i, int i1) {
            adapter.notifyItemRangeInserted(i, i1);
        }

        @Override
        public void onRemoved(int i, int i1) {
            adapter.notifyItemRangeRemoved(i, i1);
        }

        @Override
        public void onMoved(int i, int i1) {
            adapter.notifyItemMoved(i, i1);
        }

        // Orders are kept newest first because orderDate is compared second against first. An
        // order at 200 sorts before one at 100, and equal times give 0.
        @Override
        public int compare(Object o, Object o2) {
            Order order1 = (Order) o;
            Order order2 = (Order) o2;
            int compareInt = 0;

            try {
                compareInt = Long.compare(order2.orderDate, order1.orderDate);
            } catch (IllegalArgumentException e) {
            }

            return compareInt;
        }

        // The row shows the same thing only when the state, invoice, amount and order details are
        // unchanged. A null orderToken on the first never matches, not even another null.
        @Override
        public boolean areContentsTheSame(Object o, Object o2) {
            Order order1 = (Order) o;
            Order order2 = (Order) o2;

            // the order token of the existing item should not be null
            return order1.orderToken != null && order1.orderToken.equals(order2.orderToken)
                    && Objects.equals(order1.orderState, order2.orderState)
                    && Objects.equals(order1.invoiceToken, order2.invoiceToken)
                    && order1.amount == order2.amount
                    && Objects.equals(order1.orderDetails, order2.orderDetails);
        }

        @Override
        public boolean areItemsTheSame(Object o, Object o2) {
            Order order1 = (Order) o;
            Order order2 = (Order) o2;

            return order1.orderToken.equals(order2.orderToken);
        }

        @Override
        public void onChanged(int i, int i1) {
            adapter.notifyItemRangeChanged(i, i1, null);
        }
    });

    /**
     * The newly inserted order is added. A token the store cannot resolve is ignored.
     */
    @Override
    public void onOrderInserted(String orderToken) {
        Order order = orderStore.getOrder(orderToken);

        if (null != order) {
            sortedOrders.add(order);
        }
    }

    /**
     * The updated order is found by its current position. One that is not already listed is
     * ignored rather than added. A changed row is redrawn, and moved when its date changed.
     */
    @Override
    public void onOrderUpdated(String orderToken) {
        Order order = orderStore.getOrder(orderToken);

        if (null != order) {
            int oldIndex = sortedOrders.indexOf(order);

            if (oldIndex >= 0) {
                sortedOrders.updateItemAt(oldIndex, order);
            }
        }
    }

    /**
     * Only an order that is already listed is taken out.
     */
    @Override
    public void onOrderRejected(String orderToken) {
        Order order = orderStore.getOrder(orderToken);

        if (null != order && sortedOrders.indexOf(order) >= 0) {
            // exists, then remove this entry
            sortedOrders.remove(order);
        }
    }

    /**
     * With a network, a GET_ORDERS sync runs in SyncDataService and the list reloads when it
     * answers. The Handler made here delivers that answer on this thread. The swipe runs it.
     */
    public void requestSync() {
        if (AppUtils.isNetworkAvailable(getContext())) {
            Intent intent = new Intent(getContext(), SyncDataService.class);
            intent.setAction("com.lorverex.momocart.services.action.GET_ORDERS");
            // the receiver reloads the orders once the service reports back
            OrdersSyncReceiver receiver = new OrdersSyncReceiver(this, new Handler());
            intent.putExtra("Receiver", receiver);

            SyncDataService.enqueueSync(getContext(), intent);
        } else { // no network, just load the stored orders
            loadOrders();
        }
    }

    /**
     * The store's refresh callback: this reloads stored orders only. Unlike requestSync, it starts
     * no sync, since the sync itself ends with this callback.
     */
    @Override
    public void onRefresh() {
        loadOrders();
    }

    public final void loadOrders() {
        // this will load orders in background thread, and update from main thread
        Thread tLoad = new Thread() {
            @Override
            public void run() {
                // The search box copies allOrders on the main thread under the same lock.
                synchronized (allOrders) {
                    allOrders.clear();
                    allOrders.addAll(orderStore.getAllOrders());
                }
            }
        };
        
        tLoad.start();
        
        // The UI step is skipped while the fragment is detached, since getActivity() is null then.
        // The spinner is then also left as it is.
        if (isAdded() && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The shown list comes from the store directly, not from allOrders, which may
                    // still be filling.
                    sortedOrders.clear();
                    sortedOrders.addAll(orderStore.getAllOrders());

                    // Empty view and list are swapped so exactly one of them shows.
                    if (sortedOrders.size() == 0) {
                        listFrame.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        listFrame.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }

                    // The spinner stops whether the load came from a refresh, a sync or a store
                    // callback.
                    swipeRefresh.setRefreshing(false);
                }
            });
        }
        
    }

    public OrdersFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // add an observer so we will be informed of any updates in orders
        orderStore = OrdersInfo.getInstance(getContext());
        // The Handler created here binds to the main thread, where onCreate runs.
        orderStore.addListener(this, new Handler());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_orders, container, false);

        emptyView = (LinearLayout)view.findViewById(R.id.empty_view);
        RecyclerView listView = (RecyclerView)view.findViewById(R.id.list);
        listFrame = (LinearLayout)view.findViewById(R.id.list_frame);
        EditText inputSearch = (EditText)view.findViewById(R.id.search);

        // set the adapter that will deal with list
        listView.setAdapter(adapter);

        // apply swipe refresh
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this::requestSync);

        // Enabling Search Filter
        inputSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                String query = s.toString();

                // An empty query brings back every stored order.
                if (!query.isEmpty()) {
                    // keep only orders whose texts contain the query
                    String lowerQuery = query.toLowerCase();
                    sortedOrders.clear();

                    ArrayList<Order> orders;
                    synchronized (allOrders) {
                        orders = new ArrayList<>(allOrders);
                    }
                    for (int i = 0; i < orders.size(); i++) {
                        Order order = orders.get(i);
                        String status = order.orderState != null ? order.orderState.toLowerCase() : "";
                        String merchantName = order.firmName != null ? order.firmName.toLowerCase() : "";
                        String merchantEmail = order.email != null ? order.email.toLowerCase() : "";
                        String merchantMobile = order.telephone != null ? order.telephone.toLowerCase() : "";
                        String orderNo = order.orderNumber != null ? order.orderNumber.toLowerCase() : "";
                        String settings = order.orderDetails != null ? order.orderDetails.toLowerCase() : "";

                        // This is a case-insensitive substring match on six fields, and a null
                        // field never matches. The raw settings JSON is searched too, so a query
                        // equal to one of its keys, such as "items", matches every order carrying
                        // that key.
                        if (status.contains(lowerQuery) || merchantName.contains(lowerQuery) || merchantEmail.contains(lowerQuery)
                                || merchantMobile.contains(lowerQuery) || orderNo.contains(lowerQuery) || settings.contains(lowerQuery)) {
                            sortedOrders.add(order);
                        }
                    }
                } else {
                    sortedOrders.clear();
                    sortedOrders.addAll(orderStore.getAllOrders());
                }
            }
        });

        loadOrders();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // remove self from listening to store updates
        orderStore.removeListener(this);
    }

    /**
     * Rows are bound from sortedOrders. One amountFormat is shared by every row, so any change to
     * its digits during a bind must be undone before the bind returns.
     */
    public class OrderAdapter extends RecyclerView.Adapter {
        public NumberFormat amountFormat = NumberFormat.getInstance(Locale.getDefault());

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // based on view type, we have to return view holder instance
            // for now, return a OrderViewHolder always
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_item, parent, false);

            // Amounts get two decimals, rounded half up: 12.345 shows as "12.35" and 5 as "5.00".
            // Grouping and separators follow the device locale.
            amountFormat.setMinimumFractionDigits(2);
            amountFormat.setMaximumFractionDigits(2);
            amountFormat.setRoundingMode(RoundingMode.HALF_UP);

            return new OrderViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // always typecast to custom holder based on the view type, it will work
            OrderViewHolder viewHolder = (OrderViewHolder) holder;
            String orderToken;
            String orderState, currency, firmName, firmEmailId, firmMobile, invoiceToken, orderNumber, invoiceNumber;
            double orderAmount;
            Bill invoice;

            // A position at or past sortedOrders.size() binds nothing and leaves the row as it was.
            if (position >= sortedOrders.size()) {
                return;
            }

            Context context = holder.itemView.getContext();

            // get the order we have to handle
            Order order = sortedOrders.get(position);

            orderToken = order.orderToken;

            Calendar calendar = AppUtils.toCalendar(order.orderDate);
            // Date parts use Locale.US, so the month is always an English abbreviation such as
            // "Jan", whatever the device language.
            String year = new SimpleDateFormat("yyyy", Locale.US).format(calendar.getTime());
            String day = new SimpleDateFormat("dd", Locale.US).format(calendar.getTime());
            String month = (new SimpleDateFormat("MMM", Locale.US).format(calendar.getTime()));

            orderNumber = order.orderNumber;
            firmName = order.firmName;
            firmEmailId = order.email;
            firmMobile = order.telephone;
            orderAmount = order.amount;
            orderState = order.orderState;
            currency = order.getCurrency();
            invoiceToken = order.invoiceToken;
            boolean priceHidden = order.isPriceHidden();

            viewHolder.yearText.setText(year);
            viewHolder.dateText.setText(day);
            viewHolder.monthText.setText(month);

            viewHolder.orderNoText.setText(context.getString(R.string.txt_order_no, orderNumber));
            viewHolder.merchantNameText.setText(firmName);

            if (null != firmEmailId && !firmEmailId.isEmpty()) {
                viewHolder.merchantEmailText.setText(firmEmailId);
                viewHolder.merchantEmailText.setVisibility(View.VISIBLE);
            } else {
                // The text is cleared as well as hidden because holders are reused for other
                // orders.
                viewHolder.merchantEmailText.setText("");
                viewHolder.merchantEmailText.setVisibility(View.GONE);
            }   

            if (null != firmMobile && !firmMobile.isEmpty()) {
                viewHolder.merchantMobileText.setText(firmMobile);
                viewHolder.merchantMobileText.setVisibility(View.VISIBLE);
            } else {
                viewHolder.merchantMobileText.setVisibility(View.GONE);
            }

            // The invoice number shows only when the order's invoiceToken names an invoice that
            // InvoiceDao returns. Otherwise the field is emptied for the reused holder.
            if (null != invoiceToken && (invoice = InvoiceDao.getInstance(context).getInvoice(invoiceToken)) != null) {
                invoiceNumber = invoice.invoiceNo;
            } else {
                invoiceNumber = null;
            }

            if (null != invoiceNumber) {
                viewHolder.invoiceNoText.setText(context.getString(R.string.txt_order_invoice_number, invoiceNumber));
            } else {
                viewHolder.invoiceNoText.setText("");
            }

            // set the text values
            if (priceHidden) {
                // With the price hidden, the amount field shows the first item's name and a count
                // of the rest. For example, 3 items give "Tea\n&\n2 more".
                double itemCount = order.itemCount();
                StringBuilder sb = new StringBuilder();
                String primaryItem;

                if (null != order.orderDetails) {
                    JSONObject billItem = null;

                    // Settings that fail to parse, or that lack an "items" array with a first
                    // object, leave the name empty.
                    try {
                        JSONObject jsonObject = new JSONObject(order.orderDetails);
                        billItem = jsonObject.getJSONArray("items").getJSONObject(0);
                    } catch (JSONException je) {
                        // no readable first item, show an empty name
                    }

                    if (billItem != null) {
                        primaryItem = null;

                        try {
                            String productToken = billItem.isNull("producttoken") ? null : billItem.getString("producttoken");
                            primaryItem = billItem.isNull("name") ? null : billItem.getString("name");
                            Double rate = billItem.isNull("rate") ? null : billItem.getDouble("rate");
                            JSONObject adjustment = billItem.isNull("discount1") ? null : billItem.getJSONObject("discount1");
                            String unit = billItem.isNull("unit") ? null : billItem.getString("unit");
                            JSONArray tax = billItem.isNull("tax") ? null : billItem.getJSONArray("tax");
                            String desc = billItem.isNull("item_desc") ? null : billItem.getString("item_desc");
                            Boolean is_service = billItem.isNull("is_service") ? null : billItem.getBoolean("is_service");
                            String batchNumber = billItem.isNull("batchnumber") ? null : billItem.getString("batchnumber");
                            String expiry = billItem.isNull("expiry") ? null : billItem.getString("expiry");
                            Integer categoryId = billItem.isNull("categoryid") ? null : billItem.getInt("categoryid");
                        } catch (JSONException je) {
                            // keep the name read so far
                        }
                    } else {
                        primaryItem = "";
                    }
                } else {
                    primaryItem = "";
                }

                sb.append(primaryItem);

                if (itemCount > 1) {
                    // Minimum fraction digits drop to 0 so a whole count prints as "2", not
                    // "2.00". The maximum stays 2, so 2.5 prints as "2.5".
                    amountFormat.setMinimumFractionDigits(0);

                    sb.append("\n");
                    sb.append("&\n");

                    double dMore = itemCount - 1;
                    sb.append(amountFormat.format(dMore));
                    sb.append(" more");

                    // The format goes back to two digits before the next row formats a price.
                    amountFormat.setMinimumFractionDigits(2);
                }

                viewHolder.amountText.setText(sb.toString());
            } else {
                // A missing currency, or the literal text "null", gives an empty prefix. The
                // amount keeps two decimals, e.g. 1234.5 shows as "1,234.50" in an English locale.
                if (currency != null && !currency.equals("null")) {
                    viewHolder.amountText.setText(context.getString(R.string.txt_order_amount, currency, amountFormat.format(orderAmount)));
                } else {
                    viewHolder.amountText.setText(context.getString(R.string.txt_order_amount, "", amountFormat.format(orderAmount)));
                }
            }

            // show as ready, if the order state is PREPARED
            if (orderState.equals("PREPARED")) {
                viewHolder.statusText.setText(context.getString(R.string.txt_state_ready));
            } else {
                // show state in TextView
                viewHolder.statusText.setText(orderState);
            }

            // set image based on order status
            switch (orderState) {
                // A status not listed here leaves whichever image the reused holder showed before.
                case "OPEN":
                    viewHolder.statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.account_clock_outline));
                    break;
                case "ACCEPTED":
                    viewHolder.statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.check_all));
                    break;
                case "PREPARED":
                    viewHolder.statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.clipboard_check_outline));
                    break;
                case "SHIPPED":
                    viewHolder.statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.truck));
                    break;
                case "DELIVERED":
                    viewHolder.statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.truck_check));
                    break;
                case "REJECTED":
                case "CANCELLED":
                    viewHolder.statusImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.close));
                    break;
            }

            // The order's token is handed on as the token for the details screen. A new listener
            // per bind keeps each row tied to its own order.
            viewHolder.itemView.setOnClickListener(new OrderClickListener(this, context, orderToken));
        }

        @Override
        public int getItemCount() {
            return sortedOrders.size();
        }

        /**
         * Every row view is looked up once per holder so binds don't search the layout again.
         */
        public class OrderViewHolder extends RecyclerView.ViewHolder {

            public final TextView yearText, dateText, monthText, orderNoText, merchantNameText, merchantEmailText, merchantMobileText, amountText, statusText;
            public final ImageView statusImage;
            public final TextView invoiceNoText;

            public OrderViewHolder(View v) {
                super(v);
                yearText = (TextView) v.findViewById(R.id.year);
                dateText = (TextView)v.findViewById(R.id.date);
                monthText = (TextView)v.findViewById(R.id.month);
                orderNoText = (TextView)v.findViewById(R.id.order_no);
                merchantNameText = (TextView)v.findViewById(R.id.merchant_name);
                merchantEmailText = (TextView)v.findViewById(R.id.merchant_email);
                merchantMobileText = (TextView)v.findViewById(R.id.merchant_mobile);
                amountText = (TextView)v.findViewById(R.id.amount);
                statusText = (TextView)v.findViewById(R.id.status);

                statusImage = (ImageView)v.findViewById(R.id.status_img);
                invoiceNoText = (TextView)v.findViewById(R.id.invoice_no);
            }
        }
    }
}
