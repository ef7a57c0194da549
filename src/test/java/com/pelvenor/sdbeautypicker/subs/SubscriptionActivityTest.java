/*
 * Opens SubscriptionActivity through MainActivity's billing tab on a Robolectric device with no
 * billing service. It checks the unavailable message and the premium switch. setUp pauses
 * MainActivity before building the subscription screen, so a later resume of the same controller
 * picks up Utils.isPremium. The tests change that field by passing purchases straight to
 * onPurchasesUpdated.
 */
package com.pelvenor.sdbeautypicker.subs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.pelvenor.sdbeautypicker.MainActivity;
import com.pelvenor.sdbeautypicker.R;
import com.pelvenor.sdbeautypicker.Utils;
import com.pelvenor.sdbeautypicker.stubs.Start;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {
    private ActivityController<MainActivity> main;
    private SubscriptionActivity subscription;

    @Before
    public void setUp() throws Exception {
        Start.startServer();
        // isPremium is static, so it is reset to keep one test's purchase from starting another as
        // premium.
        Utils.isPremium = false;
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) main.get().findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.tab_billing);
        // Pausing matches leaving MainActivity for the subscription screen, so main.resume() later
        // runs its resume path.
        main.pause();
        subscription = Robolectric.buildActivity(SubscriptionActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a Purchase from raw JSON in which only purchaseState varies; the tests pass 4 for the
     * pending case and 0 for the completed one.
     */
    private static Purchase purchase(int state) throws Exception {
        return new Purchase("{\"productId\":\"monthly\",\"purchaseToken\":\"token\",\"purchaseState\":" + state
                + ",\"acknowledged\":false}", "signature");
    }

    @Test
    public void withNoStoreTheScreenSaysSoAndStaysUnpaid() {
        // With no store the title says so, the product list stays empty and premium stays off.
        assertEquals("Billing service unavailable on device.", ((TextView) subscription.findViewById(R.id.billingTitle)).getText().toString());
        assertEquals(0, ((ListView) subscription.findViewById(R.id.listview)).getAdapter().getCount());
        assertFalse(Utils.isPremium);
    }

    @Test
    public void aCompletedPurchaseMakesThePremiumButtonAndAPendingOneDoesNot() throws Exception {
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // The pending purchase leaves premium off; only the completed one turns it on.
        subscription.onPurchasesUpdated(ok, Collections.singletonList(purchase(4)));
        assertFalse(Utils.isPremium);
        subscription.onPurchasesUpdated(ok, Collections.singletonList(purchase(0)));
        assertTrue(Utils.isPremium);
        // Resuming MainActivity must relabel the Generate button for a premium user.
        main.resume();
        assertEquals("Generate Pro", ((Button) main.get().findViewById(R.id.btnGenerate)).getText().toString());
    }
}
