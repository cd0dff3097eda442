/*
 * Runs Google Play one-time in-app purchases for the Cocos activity and reports finished ones to
 * the JavaScript side. startPurchase and queryPurchases each build a fresh BillingClient with this
 * object as listener, connect, then either open the purchase screen for one product or list
 * purchases already owned. Both paths feed handlePurchase, which consumes each purchased,
 * unacknowledged item and, after a successful consume, runs a script on the GL thread. setActivity
 * must be called first, and handlePurchase consumes through whichever client was built last.
 */
package app.billing;

import android.util.Log;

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
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class GooglePayManager implements PurchasesUpdatedListener {

    /**
     * Replaced on every startPurchase or queryPurchases call; the nested callbacks and
     * handlePurchase read this field, not a local, so they use the latest client.
     */
    private BillingClient billingClient;
    private AppActivity activity;

    public void setActivity(AppActivity activity) {
        this.activity = activity;
    }

    public void startPurchase(final String productId){
        Log.i("GooglePay","01—开启谷歌支付 : "+productId);
        // Each call builds and connects a new client; the earlier one is not ended here.
        BillingClient.Builder clientBuilder = BillingClient.newBuilder(activity);
        // Pending purchases are enabled, so handlePurchase can receive items in state 2.
        clientBuilder.enablePendingPurchases();
        clientBuilder.setListener(this);
        billingClient = clientBuilder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.i("GooglePay","建立连接失败回调");
            }
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                Log.i("GooglePay","建立连接回调 getResponseCode() ："+responseCode );
                // 0 is BillingResponseCode.OK; any other setup result ends the flow after the log
                // line above.
                if (responseCode == 0) {
                    QueryProductDetailsParams.Builder paramsBuilder = QueryProductDetailsParams.newBuilder();
                    QueryProductDetailsParams.Product.Builder productBuilder = QueryProductDetailsParams.Product.newBuilder();
                    productBuilder.setProductId(productId);
                    // "inapp" matches BillingClient.ProductType.INAPP, so only one-time products
                    // are looked up, not subscriptions.
                    productBuilder.setProductType("inapp");
                    paramsBuilder.setProductList(ImmutableList.of(productBuilder.build()));
                    QueryProductDetailsParams pd = paramsBuilder.build();
                    billingClient.queryProductDetailsAsync(pd, new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> list) {
                            int responseCode = billingResult.getResponseCode();
                            Log.i("GooglePay","开启谷歌支付 getResponseCode():"+responseCode);
                            // A failed lookup returns without telling the game; an empty list also
                            // opens no purchase screen.
                            if (responseCode != 0) return;
                            Log.i("GooglePay","开启谷歌支付 获取商品列表"+list.toString());
                            // One billing flow is launched per returned product; since the query
                            // names a single productId, this normally runs once.
                            for (ProductDetails p: list){
                                BillingFlowParams.ProductDetailsParams.Builder detailsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder();
                                detailsBuilder.setProductDetails(p);
                                detailsBuilder.setOfferToken("");
                                ImmutableList<BillingFlowParams.ProductDetailsParams> ls = ImmutableList.of(detailsBuilder.build());
                                BillingFlowParams.Builder flowBuilder = BillingFlowParams.newBuilder();
                                flowBuilder.setProductDetailsParamsList(ls);
                                BillingFlowParams build = flowBuilder.build();
                                // The outcome arrives later in onPurchasesUpdated, not here.
                                billingClient.launchBillingFlow(activity, build);
                            }
                        }
                    });
                }
            }
        });

    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        Log.i("GooglePay","02-支付操作回调");
        // Success needs both code 0 and a non-null list; each purchase in it goes to
        // handlePurchase.
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            Log.i("GooglePay","支付成功");
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == 1) {
            Log.i("GooglePay","取消支付");
        } else {
            Log.i("GooglePay","支付操作回调 .getResponseCode()："+billingResult.getResponseCode());
        }
    }

    void handlePurchase(Purchase purchase) {
        Log.i("GooglePay","03-物品处理");
        // Holds just the log text for the branches that do not consume.
        String message = "";
        // 1 = purchased, 2 = pending
        if (purchase.getPurchaseState() == 1) {
            if (!purchase.isAcknowledged()) {

                String orderId = purchase.getOrderId();
                String purchaseToken = purchase.getPurchaseToken();
                String developerPayload = purchase.getDeveloperPayload();
                String productId = null;
                List<String> plist =  purchase.getProducts();
                // Only the first product of a purchase is reported; a purchase with no products
                // returns without any log line.
                if (plist != null && !plist.isEmpty())
                {
                    productId = plist.get(0);
                } else {
                    return;
                }
                // The four values are inserted as-is, so a null orderId or payload appears as the
                // text null, and the JSON is then wrapped in single quotes as the argument of the
                // JS call.
                final String jsonStr = String.format("{\"orderId\":\"%s\",\"purchaseToken\":\"%s\",\"developerPayload\":\"%s\",\"productId\":\"%s\"}",
                        orderId, purchaseToken, developerPayload, productId);
                final String script = String.format("cc.LL.nativeApi.onSaveHistoryPurchase('%s')", jsonStr);
                ConsumeParams.Builder consumeBuilder = ConsumeParams.newBuilder();
                consumeBuilder.setPurchaseToken(purchase.getPurchaseToken());
                ConsumeParams build = consumeBuilder.build();
                // Consuming lets the product be bought again; the script runs only after a
                // successful consume, so a failed consume leaves the purchase owned and
                // queryPurchases will return it again.
                billingClient.consumeAsync(build, new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                        Log.i("GooglePay","消耗品 Token:"+purchaseToken);
                        if(billingResult.getResponseCode() == 0)
                        {
                            // The script is posted to the Cocos GL thread instead of being
                            // evaluated from this billing callback.
                            Cocos2dxHelper.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A script exception is only printed; by then the purchase has
                                    // already been consumed.
                                    try {
                                        Cocos2dxJavascriptJavaBridge.evalString(script);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                });
                // Skips the final log line; the consume outcome is logged in its callback instead.
                return;
            }
            // Reached for purchased items already acknowledged; they are neither consumed nor
            // reported.
            message = "已确认过物品";
        } else if (purchase.getPurchaseState() == 2) {
            message = "未完成支付";
        } else {
            message = "物品处理 getPurchaseState:" + purchase.getPurchaseState();
        }
        Log.i("GooglePay",message);
    }

    /**
     * Recovers owned one-time purchases, such as ones bought but not consumed before the app
     * closed, by running each through handlePurchase.
     */
    public void queryPurchases(){
        BillingClient.Builder clientBuilder = BillingClient.newBuilder(activity);
        clientBuilder.enablePendingPurchases();
        clientBuilder.setListener(this);
        billingClient = clientBuilder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.i("GooglePay","建立连接失败回调");
            }
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A non-OK setup result ends the query without a log line.
                if (billingResult.getResponseCode() != 0) return;
                QueryPurchasesParams.Builder queryBuilder = QueryPurchasesParams.newBuilder();
                queryBuilder.setProductType("inapp");
                billingClient.queryPurchasesAsync(queryBuilder.build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
                        // Every returned purchase is passed on without a response-code check;
                        // handlePurchase then chooses by purchase state.
                        Log.i("GooglePay","queryPurchase 获取商品列表"+list);
                        for (Purchase p: list ) {
                            handlePurchase(p);
                        }
                    }
                });
            }
        });
    }
}
