package com.pelvenor.sdbeautypicker.subs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.pelvenor.sdbeautypicker.R;
import com.pelvenor.sdbeautypicker.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the subscription plans the store returns (weekly, monthly, yearly); a tap starts the
 * store's billing flow, and a completed purchase is acknowledged and makes the user premium.
 */
public class SubscriptionActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    private BillingClient billingClient;
    private final List<ProductDetails> plans = new ArrayList<>();
    private BaseAdapter adapter;
    private TextView billingTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);
        billingTitle = findViewById(R.id.billingTitle);
        ListView list = findViewById(R.id.listview);
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return plans.size();
            }

            @Override
            public ProductDetails getItem(int position) {
                return plans.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : LayoutInflater.from(parent.getContext()).inflate(R.layout.priceitemlist, parent, false);
                ProductDetails plan = getItem(position);
                ((TextView) row.findViewById(R.id.tvSubPlan)).setText(plan.getName());
                ((TextView) row.findViewById(R.id.tvPlanPrice)).setText(firstOffer(plan).getPricingPhases()
                        .getPricingPhaseList().get(0).getFormattedPrice());
                ((TextView) row.findViewById(R.id.productDescription)).setText(plan.getDescription());
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> launchPurchase(plans.get(position)));
        findViewById(R.id.manageSubs).setOnClickListener(view -> openStoreSubscriptions());
        findViewById(R.id.cancelSubscription).setOnClickListener(view -> openStoreSubscriptions());

        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPlans();
                } else {
                    runOnUiThread(() -> billingTitle.setText(billingResult.getDebugMessage()));
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                if (Utils.DBG) Log.d("sdbeautypicker", "[Subs] onBillingServiceDisconnected");
            }
        });
    }

    private void queryPlans() {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (int plan : new int[]{R.string.weekly, R.string.monthly, R.string.yearly}) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(getString(plan))
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());
        }
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(),
                (billingResult, productDetailsList) -> runOnUiThread(() -> {
                    plans.clear();
                    plans.addAll(productDetailsList);
                    adapter.notifyDataSetChanged();
                }));
    }

    private static ProductDetails.SubscriptionOfferDetails firstOffer(ProductDetails plan) {
        return plan.getSubscriptionOfferDetails().get(0);
    }

    private void launchPurchase(ProductDetails plan) {
        BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(plan)
                .setOfferToken(firstOffer(plan).getOfferToken())
                .build();
        billingClient.launchBillingFlow(this, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(params)).build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            Utils.isPremium = true;
            if (!purchase.isAcknowledged()) {
                billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken()).build(),
                        result -> {
                            if (Utils.DBG) Log.d("sdbeautypicker", "[Subs] acknowledge " + result.getResponseCode());
                        });
            }
        }
    }

    private void openStoreSubscriptions() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://play.google.com/store/account/subscriptions?package=" + getPackageName())));
    }

    @Override
    protected void onDestroy() {
        billingClient.endConnection();
        super.onDestroy();
    }
}
