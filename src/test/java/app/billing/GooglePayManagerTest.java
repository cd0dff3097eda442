/*
 * Runs the purchase manager against BillingClient, whose next billing flow outcome each test sets
 * with setNextPurchaseState. Each test checks two effects: the script reporting a purchase to the
 * game, and the store's list of owned purchases. A purchase counts as settled when its token is
 * reported and it is no longer owned, because consuming it removes it from that list.
 */
package app.billing;

import static app.AppTestSupport.logs;
import static app.AppTestSupport.scripts;
import static app.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.javascript.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GooglePayManagerTest {

    /**
     * Ignores the setup outcome for clients the test opens itself; queryPurchasesAsync returns the
     * owned list only after startConnection.
     */
    private static final BillingClientStateListener NO_STATE_CHECK = new BillingClientStateListener() {
        @Override
        public void onBillingServiceDisconnected() {
        }

        @Override
        public void onBillingSetupFinished(BillingResult billingResult) {
        }
    };

    private AppActivity activity;

    @Before
    public void setUp() {
        activity = start();
    }

    @Test
    public void unpaidPurchaseIsOnlyLogged() {
        // No state was set, so the flow ends cancelled: the manager should only log, and hand
        // nothing to the script side.
        AppActivity.googlePayManager.startPurchase("coins_100");
        assertTrue(logs("GooglePay").contains("取消支付"));
        assertTrue(scripts().isEmpty());
    }

    @Test
    public void paidPurchaseIsConsumedAndReported() {
        // State 1 makes the next flow end purchased; the client resets the state to unpaid after
        // that one flow.
        BillingClient.setNextPurchaseState(1);
        AppActivity.googlePayManager.startPurchase("coins_100");
        assertEquals(1, scripts().size());
        String token = reportedToken(scripts().get(0), "coins_100");
        // Consuming removes the purchase from the owned list, so the reported token must be gone
        // from it.
        assertTrue(owned().stream().noneMatch(p -> p.getPurchaseToken().equals(token)));
    }

    @Test
    public void pendingPurchaseIsNeitherConsumedNorReported() {
        BillingClient.setNextPurchaseState(2);
        AppActivity.googlePayManager.startPurchase("coins_100");
        assertTrue(logs("GooglePay").contains("未完成支付"));
        assertTrue(scripts().isEmpty());
        // The pending purchase stays owned with state 2, since it is never consumed.
        assertEquals(2, owned().get(owned().size() - 1).getPurchaseState());
    }

    @Test
    public void queryPurchasesSettlesAPurchaseStillOwned() {
        // Bought while the app was not there to consume it.
        BillingClient store = BillingClient.newBuilder(activity).setListener((result, purchases) -> { }).build();
        // A second client, not the manager's, buys gems_5, so the purchase stays in the shared
        // owned list until the manager's queryPurchases finds it.
        store.startConnection(NO_STATE_CHECK);
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId("gems_5").setProductType("inapp").build();
        store.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(ImmutableList.of(product)).build(),
                (result, details) -> {
                    BillingClient.setNextPurchaseState(1);
                    store.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(ImmutableList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details.get(0)).build())).build());
                });
        // The client calls its listeners before returning, so the new purchase is already the last
        // owned one here.
        Purchase bought = owned().get(owned().size() - 1);

        AppActivity.googlePayManager.queryPurchases();
        assertEquals(bought.getPurchaseToken(), reportedToken(scripts().get(0), "gems_5"));
        assertFalse(owned().contains(bought));
    }

    // The purchase token of the purchase that the script reports for the product.
    private static String reportedToken(String script, String productId) {
        // The whole script must match: any non-empty orderId, an empty developerPayload, and
        // exactly the given product id.
        Matcher m = Pattern.compile("cc\\.LL\\.nativeApi\\.onSaveHistoryPurchase\\('\\{\"orderId\":\"[^\"]+\","
                + "\"purchaseToken\":\"([^\"]+)\",\"developerPayload\":\"\",\"productId\":\"" + productId + "\"\\}'\\)").matcher(script);
        assertTrue(script, m.matches());
        return m.group(1);
    }

    private List<Purchase> owned() {
        List<Purchase> owned = new ArrayList<>();
        // This client has no purchases listener; it is used only to read the owned list.
        BillingClient store = BillingClient.newBuilder(activity).build();
        store.startConnection(NO_STATE_CHECK);
        store.queryPurchasesAsync(QueryPurchasesParams.newBuilder().build(),
                (result, purchases) -> owned.addAll(purchases));
        return owned;
    }
}
