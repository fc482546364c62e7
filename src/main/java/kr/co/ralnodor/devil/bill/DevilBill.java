/*
 * Wraps the Play Billing client in an app-wide singleton that lists products, starts purchases and
 * consumes them, reporting each outcome to a DevilBillCallback as a JSONObject whose "r" flag
 * marks success. The static context must be set through init before getInstance, because building
 * the client reads it. requestProduct connects the client, fetches purchases (subscriptions, then
 * in-app), acknowledges any purchased but unacknowledged ones, then fetches product details and
 * merges both into one list. purchase launches the billing flow, and the outcome arrives later in
 * the PurchasesUpdatedListener, which routes it through the one-shot purchaseCallback field. When
 * isDevilAppTest holds, each entry point instead returns synthetic data built from request
 * parameters and SharedPreferences.
 */
package kr.co.ralnodor.devil.bill;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONArray;
import org.json.JSONObject;

public class DevilBill {
    private static String TAG = "DevilBill" ;

    /**
     * Shared by every instance method that builds the client or opens SharedPreferences; null
     * until init is called.
     */
    private static Context context;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static DevilBill instance;
    private BillingClient billingClient;
    /**
     * Test-mode product entries keyed by sku, filled by requestProduct from its "test" array;
     * purchase reads an entry's "type" to decide whether to record a test subscription.
     */
    private Map<String, JSONObject> fallbackInfo = new HashMap<>() ;

    /**
     * The first call creates the instance and immediately builds its BillingClient, so init must
     * already have supplied the context; later calls return the same object.
     */
    public static DevilBill getInstance(){
        if(instance == null){
            instance = new DevilBill() ;
            instance.initBillingClient();
        }

        return instance;
    }

    public static void init(Context _context){
        context = _context ;
    }

    /**
     * Builds a fresh BillingClient and replaces the field; getSkuInfo also calls this after a
     * failed query, so earlier listeners keep their old client reference. The listener is where
     * launchBillingFlow results arrive, so it carries the whole purchase outcome path.
     */
    public void initBillingClient(){
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases() .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                        Log.i(TAG, "onPurchasesUpdated " + billingResult.getResponseCode()) ;
                        try {
                            // Only the first purchase in the update is examined. A null list here
                            // throws, which the outer catch passes to DevilExceptionHandler.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list.size() > 0) {
                                purchaseList = list;
                                if(purchaseCallback != null){
                                    Purchase purchase = purchaseList.get(0);
                                    // A purchase that is not yet PURCHASED (for example pending
                                    // payment) is reported as code "pending" without being
                                    // acknowledged.
                                    if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED){
                                        callPurchaseCallback(new JSONObject().put("r", false)
                                                .put("code", "pending"));
                                        return ;
                                    }
                                    // The purchase is acknowledged first, and success with order
                                    // id, first sku and token is reported only when
                                    // acknowledgement returns code 0; any other code is reported
                                    // as its number in "msg".
                                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchaseList.get(0).getPurchaseToken()).build(), new AcknowledgePurchaseResponseListener() {
                                        @Override
                                        public void onAcknowledgePurchaseResponse(BillingResult result) {
                                            try {
                                                if (result.getResponseCode() == 0) {
                                                    callPurchaseCallback(new JSONObject().put("r", true)
                                                            .put("order_id", purchase.getOrderId())
                                                            .put("sku", purchase.getSkus().get(0))
                                                            .put("receipt", purchase.getPurchaseToken())
                                                    );
                                                } else {
                                                    callPurchaseCallback(new JSONObject().put("r", false)
                                                            .put("msg", result.getResponseCode() + ""));
                                                }
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            }
                                        }
                                    });
                                }
                            } else if (billingResult.getResponseCode() == 7) {
                                callPurchaseCallback(new JSONObject().put("r", false)
                                        .put("msg", "이미 구입한 항목입니다"));
                            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                                callPurchaseCallback(new JSONObject().put("r", false)
                                        .put("code", "cancel"));
                            } else {
                                // Any other response code, including OK with an empty list, is
                                // reported as its numeric string in "msg".
                                callPurchaseCallback(new JSONObject().put("r", false)
                                        .put("msg", billingResult.getResponseCode() + ""));
                            }
                        }catch (Exception ex){
                            DevilExceptionHandler.handle(ex);
                        }
                    }
                })
                .enablePendingPurchases()
                .build();
    }

    /**
     * True only when the running package matches one fixed package name and the PROJECT_ID stored
     * in Jevil differs from one fixed value; every public entry point checks this to switch to
     * synthetic results.
     */
    boolean isDevilAppTest(){
        String pid = Jevil.get("PROJECT_ID") ;
        return context.getPackageName().equals("kr.co.ralnodor.cloudjsonviewer") && !pid.equals("1605234988599") ;
    }

    /**
     * Consumes the owned purchase whose first sku equals param "sku", so a one-time product can be
     * bought again; the result goes to the callback on the main thread.
     */
    public void consume(JSONObject param, DevilBillCallback callback){
        String sku = param.optString("sku");

        // In test mode nothing is consumed and success is reported immediately.
        if(isDevilAppTest()){
            try {
                callDevilBillCallback(callback, new JSONObject().put("r", true));
            }catch (Exception ex){
                DevilExceptionHandler.handle(ex);
            }
            return ;
        }

        getPurchaseInfo(billingClient, new DevilBillPurchaseCallback() {
            @Override
            public void onComplete(boolean success, List<Purchase> purchases) {
                Purchase targetPurchase = null ;
                // Scans purchases in the order getPurchaseInfo returns them (subscriptions first,
                // then in-app), skips anything not PURCHASED and stops at the first match.
                for(Purchase purchase : purchases){
                    if(purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED){
                        continue;
                    }

                    // only the first sku of the purchase is compared
                    Iterator<String> skuIterator = purchase.getSkus().iterator();
                    if(skuIterator.hasNext() && skuIterator.next().equals(sku)){
                        targetPurchase = purchase ;
                    }

                    if(targetPurchase != null){
                        break;
                    }
                }

                // Two failure messages: when the query succeeded but no matching purchase was
                // found, a not-purchased message; when either purchase query failed, a generic
                // retry-later message.
                if(success && targetPurchase != null) {
                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(targetPurchase.getPurchaseToken())
                                    .build();

                    // The purchase token is what identifies the item to consume; success is code
                    // 0, and otherwise the library's debug message is passed back in "msg".
                    billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String s) {
                            Log.i(TAG, s) ;
                            try {
                                if (billingResult.getResponseCode() == 0) {
                                    callDevilBillCallback(callback, new JSONObject().put("r", true));
                                } else {
                                    callDevilBillCallback(callback, new JSONObject().put("r", false)
                                            .put("msg", billingResult.getDebugMessage()));
                                }
                            }catch (Exception ex){
                                DevilExceptionHandler.handle(ex);
                            }
                        }
                    });
                } else {
                    try {
                        callDevilBillCallback(callback, new JSONObject().put("r", false)
                                .put("msg", success ? "구입하지 않은 항목입니다" : "알 수 없는 오류가 발생하였습니다. 잠시 후 다시 시도해주세요"));
                    }catch (Exception ex){
                        DevilExceptionHandler.handle(ex);
                    }
                }
            }
        });
    }

    /**
     * Posts to the main looper so the callback always runs on the main thread, whichever thread
     * delivered the billing result.
     */
    public void callDevilBillCallback(DevilBillCallback callback, JSONObject res){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(res);
            }
        });
    }

    /**
     * Records the current time under a per-sku key so test mode can treat the subscription as
     * active for a short window afterwards.
     */
    public void saveTestPurchaseSubscribe(String sku){
        SharedPreferences pref = context.getSharedPreferences("pref", 0) ;
        pref.edit().putLong("DEVIL_PURCHASE_" + sku, System.currentTimeMillis()).commit();
    }

    /**
     * Returns true only if a test purchase for the sku was saved less than five minutes ago; a
     * missing key reads as -1 and returns false.
     */
    public boolean loadTestPurchaseSubscribe(String sku){
        SharedPreferences pref = context.getSharedPreferences("pref", 0) ;
        long millisecond = pref.getLong("DEVIL_PURCHASE_" + sku, -1) ;
        if(millisecond == -1){
            return false ;
        }

        // 60 * 5 * 1000 = 300000 ms; a purchase saved 299999 ms ago is still valid, one saved
        // 300000 ms ago is not.
        long _5min = 60 * 5 * 1000 ;
        if(System.currentTimeMillis() - millisecond < _5min){
            return true ;
        }

        return false ;
    }

    /**
     * Starts a purchase for param "sku"; the callback fires once, either here on early failure or
     * later from onPurchasesUpdated.
     */
    public void purchase(JSONObject param, DevilBillCallback _callback){
        String sku = param.optString("sku");
        // Stored before anything else so both test mode and the update listener can reach it; a
        // second purchase call before the first finishes overwrites it.
        purchaseCallback = _callback ;

        if(isDevilAppTest()) {
            try {
                // Only skus that requestProduct registered with type "subscribe" are saved for the
                // five-minute validity check; the fake order id and receipt get fresh random UUIDs
                // on each call.
                if(fallbackInfo.get(sku) != null && fallbackInfo.get(sku).optString("type").equals("subscribe")){
                    saveTestPurchaseSubscribe(sku);
                }

                callPurchaseCallback(new JSONObject().put("r", true)
                        .put("order_id", "devil_order_" + UUID.randomUUID().toString())
                        .put("sku", sku)
                        .put("receipt", "devil_receipt_" + UUID.randomUUID().toString())
                );
            }catch (Exception ex){
                DevilExceptionHandler.handle(ex);
            }
            return ;
        }

        // Product details are looked up as both subscription and in-app types, and the first entry
        // returned is bought.
        getSkuInfo(billingClient, Arrays.asList(sku), new DevilBillSkuCallback() {
            @Override
            public void onComplete(boolean success, List<ProductDetails> productDetailsList) {
                try {
                    //구매창 오픈
                    if (success && productDetailsList.size() > 0) {
                        ProductDetails productDetail = productDetailsList.get(0);
                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList;

                        BillingFlowParams.ProductDetailsParams.Builder builder = BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(productDetail);

                        // Subscription products need an offer token, so the first offer's token is
                        // used; one-time products have no offer details and skip this.
                        if(productDetail.getSubscriptionOfferDetails() != null){
                            builder.setOfferToken(productDetail.getSubscriptionOfferDetails().get(0).getOfferToken());
                        }

                        BillingFlowParams.ProductDetailsParams productDetailsParams = builder.build();
                        productDetailsParamsList = Arrays.asList(productDetailsParams);

                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(productDetailsParamsList)
                                .build();

                        // Launch the billing flow
                        BillingResult launchBillingResult = billingClient.launchBillingFlow(JevilInstance.getCurrentInstance().getActivity(), billingFlowParams);

                        // The launch result is only logged; success, cancel or error is reported
                        // through onPurchasesUpdated.
                        Log.i(TAG, launchBillingResult.toString());
                    } else {
                        // Reached when the detail query failed or returned no product for the sku.
                        callPurchaseCallback(new JSONObject().put("r", false)
                                .put("msg", "알 수 없는 오류가 발생하였습니다. 잠시 후 다시 시도해주세요"));
                    }
                }catch (Exception ex){
                    DevilExceptionHandler.handle(ex);
                }
            }
        });
    }
    /**
     * One-shot callback for the purchase in progress; callPurchaseCallback clears it after its
     * first delivery.
     */
    DevilBillCallback purchaseCallback ;

    /**
     * Does nothing when no purchase callback is set; otherwise delivers on the main thread and
     * then sets the field to null so later updates are not reported twice.
     */
    public void callPurchaseCallback(JSONObject res){
        if(purchaseCallback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    purchaseCallback.onComplete(res);
                    purchaseCallback = null ;
                }
            });
        }
    }

    /**
     * Replaced by each successful purchase update.
     */
    List<Purchase> purchaseList = new ArrayList<>() ;

    /**
     * Chains two asynchronous queries, subscriptions then in-app, so both lists are available
     * before the callback runs.
     */
    public void getPurchaseInfo(BillingClient billingClient, DevilBillPurchaseCallback callback) {
        List<Purchase> result = new ArrayList<>() ;

        //step 1 구독 상품 가져오기
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                .setProductType("subs")
                .build()
                , new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        //step 2 일회성 상품 가져오기
                        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                .setProductType("inapp")
                                .build()
                                , new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(BillingResult billingResult2, List<Purchase> list2) {
                                        // The combined list keeps subscription purchases ahead of
                                        // in-app ones, which decides which match consume finds
                                        // first.
                                        for(Purchase target : list){
                                            result.add(target);
                                        }

                                        for(Purchase target : list2) {
                                            result.add(target);
                                        }

                                        // Success requires both queries to return code 0, but the
                                        // merged purchases are passed even on failure.
                                        callback.onComplete(billingResult.getResponseCode() == 0 && billingResult2.getResponseCode() == 0, result) ;
                                    }
                                });
                    }
                });
    }

    /**
     * Builds one query holding every sku with the same product type, since each query here asks
     * for a single type.
     */
    private QueryProductDetailsParams createProductDetailParam(List<String> skuList, String type){
        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for(String sku : skuList){
            QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(sku)
                    .setProductType(type) // BillingClient.ProductType.SUBS or BillingClient.ProductType.INAPP
                    .build();

            productList.add(product);
        }

        return QueryProductDetailsParams.newBuilder()
                .setProductList(productList).build();
    }

    /**
     * Queries subscription details first and in-app details second, appending both into one list
     * so callers need not know each sku's type.
     */
    public void getSkuInfo(BillingClient billingClient, List<String> skuList, DevilBillSkuCallback callback){
        QueryProductDetailsParams queryProductDetailParam = createProductDetailParam(skuList, BillingClient.ProductType.SUBS);

        List<ProductDetails> responseList = new ArrayList<>() ;
        billingClient.queryProductDetailsAsync(queryProductDetailParam, new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                // On a failed or null response the client is rebuilt and failure is reported with
                // whatever details were gathered so far (empty at this step).
                if(billingResult.getResponseCode() != 0 || list == null){
                    initBillingClient() ;
                    callback.onComplete(false, responseList);
                    return ;
                }

                for(ProductDetails productDetails : list){
                    responseList.add(productDetails) ;
                }

                // The second query reuses the same sku list, so each sku matches in at most the
                // type it was registered as.
                QueryProductDetailsParams queryProductDetailParam = createProductDetailParam(skuList, BillingClient.ProductType.INAPP);

                billingClient.queryProductDetailsAsync(queryProductDetailParam, new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                        if(billingResult.getResponseCode() != 0 || list == null){
                            initBillingClient() ;
                            callback.onComplete(false, responseList);
                            return ;
                        }

                        for(ProductDetails productDetails : list){
                            responseList.add(productDetails) ;
                        }

                        // Success only after both queries succeed; the list holds subscription
                        // details followed by in-app details.
                        callback.onComplete(true, responseList);
                    }
                });
            }
        });
    }

    /**
     * Returns the product list for param "skus"; each item has type, names, price, period in days,
     * price text and, when owned, valid, receipt and order id.
     */
    public void requestProduct(JSONObject param, DevilBillCallback callback){
        if(isDevilAppTest()) {
            try {
                JSONArray arr = param.optJSONArray("skus");
                JSONArray test = param.optJSONArray("test");
                JSONArray productRes = new JSONArray() ;
                for(int i=0;i<arr.length();i++){
                    String sku = arr.optString(i) ;

                    // Without a "test" array each item holds only its sku.
                    if(test == null){
                        productRes.put(new JSONObject().put("sku", sku));
                    }else {
                        // The "test" array is read by index in parallel with "skus", so entry i
                        // describes sku i; missing fields fall back to the sku or a fixed price.
                        JSONObject target = test.optJSONObject(i);
                        fallbackInfo.put(sku, target) ;
                        productRes.put(new JSONObject()
                                .put("sku", sku)
                                .put("type", target.optString("type"))
                                .put("title", target.optString("title", sku))
                                .put("name", target.optString("name", sku))
                                .put("desc", target.optString("desc", sku))
                                .put("price", target.optString("price", "1000"))
                                .put("price_text", target.optString("price_text", "1000원"))
                                .put("valid", loadTestPurchaseSubscribe(sku))
                                .put("order_id", "devil_order_" + UUID.randomUUID().toString())
                                .put("receipt", "devil_receipt_" + UUID.randomUUID().toString())
                                .put("additional_info", target.optJSONObject("additional_info")));
                    }
                }
                // Unlike the other paths, test mode calls back directly on the calling thread
                // rather than posting to the main looper.
                callback.onComplete(new JSONObject().put("r", true).put("list", productRes));
            } catch (Exception ex) {
                DevilExceptionHandler.handle(ex);
            }

            return ;
        }

        // Connecting is the first step, and all later queries run inside its setup callback; the
        // setup result code is not checked here, so a failed connection shows up as failed
        // queries.
        try {
            //1. 구글 플레이 스토어와 연결
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    //2. 클라이언트에서 SKU 상품 목록 가져오기 (구독)
                    JSONArray arr = param.optJSONArray("skus");
                    // A missing "skus" array makes arr null and throws inside this callback.
                    List<String> skuList = new ArrayList<>();
                    for (int i = 0; i < arr.length(); i++) {
                        skuList.add(arr.optString(i));
                    }

                    getPurchaseInfo(billingClient, new DevilBillPurchaseCallback() {
                        @Override
                        public void onComplete(boolean purchasesSuccess, List<Purchase> purchases) {
                            // Purchased but unacknowledged purchases are acknowledged here,
                            // without waiting for the result, before product details are
                            // requested.
                            acknowledgePurchase(purchases);

                            getSkuInfo(billingClient, skuList, new DevilBillSkuCallback() {
                                @Override
                                public void onComplete(boolean success, List<ProductDetails> list) {
                                    try {
                                        JSONArray productRes = new JSONArray();
                                        //3. 상품 목록 가져오기 성공
                                        if (success && purchasesSuccess) {
                                            // Items are built only when both the purchase and
                                            // detail queries succeeded; otherwise one generic
                                            // failure message is sent.
                                            for (ProductDetails productDetails : list) {
                                                String formattedPrice;
                                                double price;
                                                String currency;
                                                String type;
                                                JSONObject additionalInfo = new JSONObject();
                                                int date = 0;

                                                // Subscriptions take their price from the first paid
                                                // pricing phase and their length from its billing
                                                // period; one-time products keep date 0 and an empty
                                                // additional_info.
                                                if(productDetails.getProductType().equals("subs")){
                                                    type = "subscribe";
                                                    ProductDetails.PricingPhase pricingPhase = getTargetPrice(productDetails);
                                                    formattedPrice = pricingPhase.getFormattedPrice();
                                                    // Prices arrive in micros, so 1,200,000,000 micros
                                                    // becomes 1200.0.
                                                    price = (double) pricingPhase.getPriceAmountMicros() / 1000000;
                                                    currency = pricingPhase.getPriceCurrencyCode();
                                                    // For example a billing period of "P1M" gives date
                                                    // 30 and "P1Y" gives 365.
                                                    date = getTotalDays(pricingPhase.getBillingPeriod());

                                                    additionalInfo = generateAdditionalInfo(productDetails);
                                                }else{
                                                    // Any product type other than "subs" is labeled
                                                    // "normal" and priced from its one-time offer.
                                                    type = "normal" ;
                                                    ProductDetails.OneTimePurchaseOfferDetails pricingPhase = productDetails.getOneTimePurchaseOfferDetails();
                                                    formattedPrice = pricingPhase.getFormattedPrice();
                                                    price = (double) pricingPhase.getPriceAmountMicros() / 1000000;
                                                    currency = pricingPhase.getPriceCurrencyCode();
                                                }

                                                JSONObject item = new JSONObject()
                                                        .put("type", type)
                                                        .put("sku", productDetails.getProductId())
                                                        .put("title", productDetails.getName())
                                                        .put("title2", productDetails.getTitle())
                                                        .put("desc", productDetails.getDescription())
                                                        .put("price", price)
                                                        .put("date", date)
                                                        .put("currency", currency)
                                                        .put("price_text", formattedPrice)
                                                        .put("additional_info", additionalInfo);

                                                // Any purchased purchase listing this product id
                                                // marks the item valid and attaches its token and
                                                // order id; if several match, the last one wins.
                                                for (Purchase purchase : purchases) {
                                                    for (String skuL : purchase.getSkus()) {
                                                        if (skuL.equals(productDetails.getProductId()) && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                                            item.put("valid", true);
                                                            item.put("receipt", purchase.getPurchaseToken());
                                                            item.put("order_id", purchase.getOrderId());
                                                        }
                                                    }
                                                }

                                                productRes.put(item);
                                            }

                                            // Posted to the main looper so the list reaches the
                                            // callback on the main thread.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    try {
                                                        callback.onComplete(new JSONObject().put("r", true)
                                                                .put("list", productRes)
                                                        );
                                                    }catch (Exception ex){
                                                        DevilExceptionHandler.handle(ex);
                                                    }
                                                }
                                            });
                                        } else {
                                            // Sent when either the purchase query or the detail
                                            // query failed.
                                            callDevilBillCallback(callback, new JSONObject().put("r", false)
                                                    .put("msg", "알 수 없는 오류가 발생하였습니다. 잠시 후 다시 시도해주세요"));
                                        }
                                    } catch (Exception ex) {
                                        DevilExceptionHandler.handle(ex);
                                    }
                                }
                            });
                        }

                    });
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // Only logged; nothing reconnects automatically, and the next requestProduct
                    // call starts a new connection.
                    Log.i(TAG, "onBillingServiceDisconnected");
                }
            });
        } catch (Exception ex) {
            DevilExceptionHandler.handle(ex);
        }
    }

    /**
     * Sends an acknowledgement for each purchase that is PURCHASED and not yet acknowledged;
     * responses are ignored, and an exception for one purchase does not stop the others.
     */
    public void acknowledgePurchase(List<Purchase> purchases){
        purchases.forEach(new Consumer<Purchase>() {
            @Override
            public void accept(Purchase purchase) {
                try {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken()).build(), new AcknowledgePurchaseResponseListener() {
                            @Override
                            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            }
                        });
                    }
                }catch (Exception ex){
                    DevilExceptionHandler.handle(ex);
                }
            }
        });
    }

    /**
     * Converts an ISO 8601 period of years, months, weeks and days into an approximate day count,
     * using 365 days per year and 30 per month.
     */
    public static int getTotalDays(String period){
        int totalDays = 0;
        try{
            // Each unit is optional but the order is fixed, so "P2W" matches while "P1D1W" or a
            // time part like "PT1H" does not.
            Pattern pattern = Pattern.compile("P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)W)?(?:(\\d+)D)?");
            Matcher matcher = pattern.matcher(period);

            if (matcher.matches()) {
                int years = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) : 0;
                int months = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : 0;
                int weeks = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : 0;
                int days = matcher.group(4) != null ? Integer.parseInt(matcher.group(4)) : 0;

                // Worked example: "P1Y2W" gives 1 * 365 + 0 * 30 + 2 * 7 + 0 = 379.
                totalDays = years * 365 + months * 30 + weeks * 7 + days;
            } else {
                // The throw is caught just below, so a malformed or null period only prints a
                // stack trace and returns 0.
                throw new IllegalArgumentException("Invalid ISO 8601 period format: " + period);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return totalDays;
    }


    /**
     * Walks offers in their listed order, and the phases within each offer in order, returning the
     * first phase with a nonzero price; returns null when there are no subscription offers or
     * every phase is free.
     */
    public ProductDetails.PricingPhase getTargetPrice(ProductDetails productDetail) throws Exception {
        if(productDetail.getSubscriptionOfferDetails() != null) {
            List<ProductDetails.SubscriptionOfferDetails> list = productDetail.getSubscriptionOfferDetails();
            for (ProductDetails.SubscriptionOfferDetails detail : list) {
                List<ProductDetails.PricingPhase> detailList = detail.getPricingPhases().getPricingPhaseList();
                for (ProductDetails.PricingPhase pricingPhase : detailList) {
                    // Free trial phases have 0 micros and are skipped, so a free week followed by
                    // a paid month yields the monthly phase.
                    if (pricingPhase.getPriceAmountMicros() > 0) {
                        return pricingPhase;
                    }
                }
            }
        }

        return null ;
    }

    /**
     * Builds a summary of every pricing phase across every subscription offer plus a "text"
     * describing a free phase; both stay empty for products without subscription offers.
     */
    public JSONObject generateAdditionalInfo(ProductDetails productDetail) throws Exception {
        JSONObject additionalInfoJson = new JSONObject();
        JSONArray list = new JSONArray() ;
        additionalInfoJson.put("list", list) ;

        String text = "" ;
        if(productDetail.getSubscriptionOfferDetails() != null) {
            for (ProductDetails.SubscriptionOfferDetails detail : productDetail.getSubscriptionOfferDetails()) {
                List<ProductDetails.PricingPhase> detailList = detail.getPricingPhases().getPricingPhaseList();
                for (ProductDetails.PricingPhase pricingPhase : detailList) {
                    // For a free phase, text becomes its formatted price followed by its length in
                    // days and a Korean day suffix; if several phases are free, the last one
                    // scanned wins.
                    if (pricingPhase.getPriceAmountMicros() == 0) {
                        text = pricingPhase.getFormattedPrice() ;
                        String period = pricingPhase.getBillingPeriod() ;
                        int days = getTotalDays(period) ;
                        text += " " + days + "일" ;
                    }

                    // Every phase, free or paid, is added with its offer id, price fields and day
                    // count from getTotalDays.
                    list.put(new JSONObject()
                            .put("date", getTotalDays(pricingPhase.getBillingPeriod()))
                            .put("offerId", detail.getOfferId())
                            .put("formattedPrice", pricingPhase.getFormattedPrice())
                            .put("billingPeriod", pricingPhase.getBillingPeriod())
                            .put("priceAmountMicros", pricingPhase.getPriceAmountMicros())
                            .put("priceCurrencyCode", pricingPhase.getPriceCurrencyCode())
                    );
                }
            }
        }
        // Empty when no free phase exists.
        additionalInfoJson.put("text", text) ;
        return additionalInfoJson ;
    }

    /**
     * Receives the final JSON result of a bill operation, with "r" true or false and either data
     * or "msg"/"code".
     */
    public interface DevilBillCallback{
        void onComplete(JSONObject bridgeData);
    }

    /**
     * Receives the merged subscription and in-app purchases and whether both queries succeeded.
     */
    public interface DevilBillPurchaseCallback{
        void onComplete(boolean success, List<Purchase> purchaseItemList);
    }

    /**
     * Receives product details for both types and whether both detail queries succeeded.
     */
    public interface DevilBillSkuCallback{
        void onComplete(boolean success, List<ProductDetails> list);
    }
}
