/*
 * Shows the user's receipts as a paged list: the first page is requested when the view is created,
 * and each further page when the list is scrolled to its last row and the previous page came back
 * full. Requests go out through sendRequest and replies come back to onSocketResponse, where Gson
 * parses them and they are appended to the adapter through postToUi. The loadingMore flag, shared
 * by the scroll, response, error and retry paths, picks between the full-screen and the
 * bottom-of-list progress and error views. Every loaded page is also kept in one JSON array
 * string, so a saved instance state can rebuild the list without a new request. Tapping a row
 * opens its detail screen.
 */
package com.mivitra.taxi.client.feature.receipt;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mivitra.taxi.R;
import com.mivitra.taxi.client.core.app.PsgFragment;
import com.mivitra.taxi.client.core.app.event.RequestEvent;
import com.mivitra.taxi.client.core.database.UserInfoDB;
import com.mivitra.taxi.client.core.model.Receipt;
import com.mivitra.taxi.client.core.util.ServiceUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptFragment extends PsgFragment implements AbsListView.OnScrollListener {

    /**
     * Intent extra key under which the tapped Receipt is passed to ReceiptDetailActivity.
     */
    public static final String RECEIPT = "receipt";

    /**
     * Bundle keys for the cached receipts JSON and the offset kept across recreation.
     */
    public static final String RECEIPT_DATA = "data";
    public static final String RECEIPT_START = "start";

    private ReceiptAdapter adapter;
    /**
     * All pages received so far, joined into a single JSON array string; null until a non-empty
     * page arrives.
     */
    private String cachedReceipts;
    /**
     * Row index of the first receipt in the most recently requested page; it grows by pageSize for
     * each next page, e.g. 0, 20, 40.
     */
    private int offset = 0;
    private int pageSize = 20;
    /**
     * True from the moment a next page is requested until its rows are added or it comes back
     * empty. It decides which progress and error views are used and what a retry reloads.
     */
    private boolean loadingMore;

    @InjectView(R.id.lvReceipt)
    ListView mListViewReceipt;

    @InjectView(R.id.llProgress)
    LinearLayout llProgress;

    /**
     * pbReceipt and tvNoResult serve the first page; llProgress holds the LM-suffixed views that
     * serve later pages.
     */
    @InjectView(R.id.pbReceipt)
    View pbReceipt;

    @InjectView(R.id.pbReceiptLM)
    View pbReceiptLM;

    @InjectView(R.id.tvNoResult)
    TextView tvNoResult;

    @InjectView(R.id.tvNoResultLM)
    TextView tvNoResultLM;

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setActionBarTitle(R.string.menu_receipt);
        setupListView();

        // On restore, the list is rebuilt from the cached JSON and no request is sent. If nothing
        // had loaded (cachedReceipts null), the first page is requested again.
        if (savedInstanceState != null && savedInstanceState.getString(RECEIPT_DATA) != null) {
            pbReceipt.setVisibility(View.GONE);
            llProgress.setVisibility(View.GONE);
            cachedReceipts = savedInstanceState.getString(RECEIPT_DATA);
            // Restoring the offset keeps the next-page test in onScroll consistent with the number
            // of rows rebuilt from the cache.
            offset = savedInstanceState.getInt(RECEIPT_START);

            Gson gson = new Gson();
            List<Receipt> receipts = gson.fromJson(cachedReceipts, new TypeToken<List<Receipt>>(){}.getType());
            if (receipts != null && !receipts.isEmpty()) {
                tvNoResult.setVisibility(View.GONE);
                addReceipts(receipts);
            }
        } else {
            loadFirstPage();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(RECEIPT_DATA, cachedReceipts);
        outState.putInt(RECEIPT_START, offset);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.receipt_activity;
    }

    /**
     * Builds the list request for the stored user and fleet ids, asking for limit receipts
     * starting at offset; the reply returns to onSocketResponse under the same event name.
     */
    public void getListReceipt(int offset, int limit) {
        HashMap<String, String> userIdAndFleetId = UserInfoDB.getInstance(getActivity()).getUserIdAndFleetId();
        final JSONObject requestData = ServiceUtils.getJSONGetListReceipt(offset, userIdAndFleetId.get("userId"),
                userIdAndFleetId.get("fleetId"), 1, limit);
        sendRequest(new RequestEvent(requestData, "listTicketsByUserAndStatus", this));
    }

    /**
     * Removes the retry listener and hides the message before showing the full-screen spinner, so
     * the old error text no longer reacts while this request is pending.
     */
    private void loadFirstPage() {
        tvNoResult.setOnClickListener(null);
        tvNoResult.setVisibility(View.GONE);
        pbReceipt.setVisibility(View.VISIBLE);
        getListReceipt(offset, pageSize);
    }

    /**
     * Callers must already have advanced offset, as onScroll does, so this fetches the page after
     * the rows shown; a retry reuses the same offset.
     */
    private void loadNextPage() {
        llProgress.setVisibility(View.VISIBLE);

        tvNoResultLM.setOnClickListener(null);
        tvNoResultLM.setVisibility(View.GONE);
        pbReceiptLM.setVisibility(View.VISIBLE);

        getListReceipt(offset, pageSize);
    }

    @Override
    public void onRequestNetworkError() {
        if (!loadingMore) {
            showFirstPageError();
        } else {
            showNextPageError();
        }
    }

    /**
     * One listener serves both error texts; it re-sends whichever request failed, judged by
     * loadingMore at click time.
     */
    View.OnClickListener retryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!loadingMore) {
                loadFirstPage();
            } else {
                loadNextPage();
            }
        }
    };

    private void showFirstPageError() {
        postToUi(new Runnable() {
            @Override
            public void run() {
                // Swaps the first-page spinner for a tappable retry message.
                pbReceipt.setVisibility(View.GONE);

                tvNoResult.setVisibility(View.VISIBLE);
                tvNoResult.setText(R.string.no_connection_try_again);
                tvNoResult.setOnClickListener(retryClickListener);
            }
        });
    }

    /**
     * Unlike the first-page error, this leaves llProgress visible, so the footer error text shows
     * inside it.
     */
    private void showNextPageError() {
        postToUi(new Runnable() {
            @Override
            public void run() {
                tvNoResultLM.setVisibility(View.VISIBLE);
                tvNoResultLM.setOnClickListener(retryClickListener);
                pbReceiptLM.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onSocketResponse(String event, final Object response) {
        // Only the list event is handled; any other event is ignored.
        switch (event) {
            case "listTicketsByUserAndStatus":
                handleListResponse(response);
                break;
        }
    }

    private void handleListResponse(final Object responseObject) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                // A missing "returnCode" or "response" key makes getString or getJSONArray throw,
                // and that is only logged.
                JSONObject response = (JSONObject) responseObject;
                String returnCode;
                try {
                    returnCode = response.getString("returnCode");
                    if ("200".equals(returnCode)) {

                        Gson gson = new Gson();
                        JSONArray receiptsJSON = response.getJSONArray("response");

                        // Both spinners are hidden whichever page this reply answers.
                        pbReceipt.setVisibility(View.GONE);
                        llProgress.setVisibility(View.GONE);

                        if (receiptsJSON != null && receiptsJSON.length() > 0) {

                            String receiptsString = receiptsJSON.toString();
                            List<Receipt> receipts = gson.fromJson(receiptsString,
                                    new TypeToken<List<Receipt>>(){}.getType());
                            addReceipts(receipts);

                            // Example: cached "[{a},{b}]" and new "[{c}]" give "[{a},{b}" + "," +
                            // "{c}]" = "[{a},{b},{c}]", a single array that Gson can parse on
                            // restore.
                            if (cachedReceipts != null) {
                                // make this json array part of the json array we already have
                                cachedReceipts = cachedReceipts.substring(0, cachedReceipts.length() - 1)
                                        + "," + receiptsString.substring(1, receiptsString.length());
                            } else {
                                cachedReceipts = receiptsString;
                            }
                        } else {
                            // An empty next page only ends the list.
                            if (!loadingMore) {
                                // For the first page, an empty result shows the empty-list
                                // message.
                                tvNoResult.setVisibility(View.VISIBLE);
                                tvNoResult.setText(R.string.list_empty);
                            }
                            // After an empty next page the count is 20 and the offset 20, so
                            // onScroll sees 20 ≠ 40 and requests nothing further.
                            loadingMore = false;
                        }

                    } else {
                        onRequestNetworkError();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * For the first page the adapter is set again, which resets the list; later pages only call
     * notifyDataSetChanged, so the scroll position is kept. Clearing loadingMore here lets
     * onScroll request the page after.
     */
    private void addReceipts(final List<Receipt> receipts) {
        postToUi(new Runnable() {
            @Override
            public void run() {
                try {
                    adapter.addAll(receipts);
                    if (!loadingMore) {
                        mListViewReceipt.setAdapter(adapter);
                    }
                    loadingMore = false;
                    adapter.notifyDataSetChanged();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    private void setupListView() {
        // The adapter is created empty before any response arrives, so addReceipts and onScroll
        // always have one to use.
        adapter = new ReceiptAdapter(getActivity());
        mListViewReceipt.setOnScrollListener(this);
        mListViewReceipt.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                OnItemClick(position);
            }
        });
        mListViewReceipt.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * Opens the detail screen for the tapped row, passing its Receipt under RECEIPT.
     */
    public void OnItemClick(int position) {
        final Receipt receipt = adapter.getItem(position);
        Intent intent = new Intent(getActivity(), ReceiptDetailActivity.class);
        intent.putExtra(RECEIPT, receipt);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (adapter != null) {
            // Fires at the bottom of a list whose row count equals offset + pageSize, meaning the
            // last page came back full. With 20 rows and offset 0, offset becomes 20 and rows
            // 20–39 are requested. A short page, say 15 more for 35 ≠ 40, stops further loading.
            if (firstVisibleItem + visibleItemCount == totalItemCount && adapter.getCount() == offset + pageSize) {
                // While a page is pending, this flag stops repeated onScroll calls at the bottom
                // from advancing offset again.
                if (!loadingMore) {
                    offset += pageSize;
                    loadingMore = true;
                    loadNextPage();
                }
            }
        }
    }
}
