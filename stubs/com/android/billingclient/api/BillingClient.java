/* Stand-in for Google Play Billing (not served by any registry here): only the members this app calls. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The store answers unpaid: connecting succeeds, the user owns nothing, and a billing flow ends
 * with USER_CANCELED. It sells the products of catalogue.json. Only a test's own call changes
 * that, through the static methods at the end; callbacks arrive on the main looper.
 */
public class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
    }

    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static int setupResponse;
    private static int flowResponse;
    private static boolean nextFlowPays;

    static {
        reset();
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored in this stub, unlike Play Billing, which uses it to bind to the Play
     * Store service.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without any check, unlike Play Billing, whose build throws when no listener was
         * set or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "Billing response " + responseCode);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * No service is bound, so onBillingServiceDisconnected is never called here, unlike Play
     * Billing, which calls it when the connection to the Play Store drops.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = setupResponse == BillingResponseCode.OK;
            listener.onBillingSetupFinished(result(setupResponse));
        });
    }

    /**
     * The feature argument is ignored: once connected, every feature counts as supported, whereas
     * Play Billing answers for each feature.
     */
    public BillingResult isFeatureSupported(String feature) {
        return result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED);
    }

    /**
     * The owned purchases whose product is of that type; null while not connected.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(null);
        }
        List<Purchase> purchases = new ArrayList<>();
        synchronized (owned) {
            for (Purchase purchase : owned.values()) {
                SkuDetails product = catalogue.get(purchase.getSku());
                if (skuType.equals(product == null ? SkuType.SUBS : product.getType())) {
                    purchases.add(purchase);
                }
            }
        }
        return new Purchase.PurchasesResult(purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skusList) {
            SkuDetails product = catalogue.get(sku);
            if (product != null && product.getType().equals(params.skuType)) {
                found.add(product);
            }
        }
        boolean connected = ready;
        mainHandler.post(() -> listener.onSkuDetailsResponse(
                result(connected ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED),
                connected ? found : null));
    }

    /**
     * Refused with the flow response a test set; otherwise the flow ends as the user leaves it:
     * canceled, or bought when a test said the next flow pays.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and no purchase screen is shown, unlike Play Billing, which
        // opens the Play Store's purchase UI over it.
        if (!ready || flowResponse != BillingResponseCode.OK) {
            return result(ready ? flowResponse : BillingResponseCode.SERVICE_DISCONNECTED);
        }
        String sku = params.skuDetails.getSku();
        Purchase purchase = null;
        if (nextFlowPays) {
            nextFlowPays = false;
            if (params.oldSku != null) {
                synchronized (owned) {
                    owned.remove(params.oldSku);
                }
            }
            purchase = addOwnedPurchase(sku, System.currentTimeMillis());
        }
        List<Purchase> bought = purchase == null ? null : List.of(purchase);
        mainHandler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                result(bought == null ? BillingResponseCode.USER_CANCELED : BillingResponseCode.OK), bought));
        return result(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        boolean consumed;
        synchronized (owned) {
            consumed = owned.values().removeIf(p -> p.getPurchaseToken().equals(params.purchaseToken));
        }
        mainHandler.post(() -> listener.onConsumeResponse(
                result(consumed ? BillingResponseCode.OK : BillingResponseCode.ITEM_UNAVAILABLE), params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        int response = BillingResponseCode.ITEM_UNAVAILABLE;
        synchronized (owned) {
            for (Map.Entry<String, Purchase> entry : owned.entrySet()) {
                if (entry.getValue().getPurchaseToken().equals(params.purchaseToken)) {
                    entry.setValue(purchase(entry.getValue().getOriginalJson(), true));
                    response = BillingResponseCode.OK;
                }
            }
        }
        int answer = response;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result(answer)));
    }

    private static Purchase purchase(String json, boolean acknowledged) {
        try {
            return new Purchase(new JSONObject(json).put("acknowledged", acknowledged).toString(), "");
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // What only a test's own call may change.

    /**
     * The user now owns a purchase of the sku, made at purchaseTime; it is returned.
     */
    public static Purchase addOwnedPurchase(String sku, long purchaseTime) {
        try {
            String token = UUID.randomUUID().toString();
            Purchase purchase = purchase(new JSONObject().put("productId", sku)
                    .put("orderId", "GPA." + token.substring(0, 8)).put("purchaseTime", purchaseTime)
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED).put("purchaseToken", token).toString(), false);
            synchronized (owned) {
                owned.put(sku, purchase);
            }
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The next billing flow that the store accepts ends in a purchase of its sku.
     */
    public static void payNextFlow() {
        nextFlowPays = true;
    }

    public static void addProduct(String sku, String price, String introductoryPricePeriod) {
        try {
            catalogue.put(sku, new SkuDetails(new JSONObject().put("productId", sku).put("type", SkuType.SUBS)
                    .put("price", price).put("introductoryPricePeriod", introductoryPricePeriod).toString()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setSetupResponse(int responseCode) {
        setupResponse = responseCode;
    }

    public static void setFlowResponse(int responseCode) {
        flowResponse = responseCode;
    }

    /**
     * Back to the unpaid store selling its catalogue.
     */
    public static void reset() {
        setupResponse = BillingResponseCode.OK;
        flowResponse = BillingResponseCode.OK;
        nextFlowPays = false;
        synchronized (owned) {
            owned.clear();
        }
        catalogue.clear();
        try (InputStream in = BillingClient.class.getResourceAsStream("catalogue.json")) {
            JSONArray products = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < products.length(); i++) {
                SkuDetails product = new SkuDetails(products.getJSONObject(i).toString());
                catalogue.put(product.getSku(), product);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Unreadable billing catalogue", e);
        }
    }
}
