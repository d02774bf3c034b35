/*
 * Robolectric tests that drive AccountAccessor against the cloud service through Replies.run. Each
 * callback's arguments come back as an array, read here as [0] for the error string (null on
 * success) and [1] onwards for the results. The first test takes a new account through register,
 * login, tags, payment lookups, offer creation and logout. The second checks the error codes of
 * failing calls and how credentials and the session behave after them.
 */
package com.zentaro.megracloud;

import static com.zentaro.megracloud.Replies.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.zentaro.ipcviewer.common.ApplicationEx;
import com.zentaro.ipcviewer.common.Branding;
import com.zentaro.ipcviewer.common.ErrorHelper;
import com.zentaro.ipcviewer.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AccountAccessorTest {
    /**
     * Every accessor call is given this main-looper handler for its callback.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    private String register(AccountAccessor account) throws Exception {
        // nanoTime makes a new user name on each run, so registration does not clash with an
        // earlier one; a null error means it succeeded.
        String user = "user" + System.nanoTime();
        assertNull(run(r -> account.register("megracloud", user, "secret-password", user + "@mail.example", "en", false, _handler, e -> r.set(e)))[0]);
        return user;
    }

    @Test
    public void registerLoginTagsPaymentsLogout() throws Exception {
        AccountAccessor account = ApplicationEx.getApplication().getMcAccount();
        String user = register(account);

        account.setCredentials(user, "wrong-password");
        String error = (String) run(r -> account.login(_handler, e -> r.set(e)))[0];
        // ErrorHelper.translateError turns the wrong-password error into the Error_McMas002 text.
        assertEquals(Branding.getString(R.string.Error_McMas002), ErrorHelper.translateError(error));

        account.setCredentials(user, "secret-password");
        assertNull(run(r -> account.login(_handler, e -> r.set(e)))[0]);

        // Setting "camera"/"front" twice keeps the last value, so the camera group has front=3 and
        // back=2 in that order; "widget"/"front" is a separate tag.
        assertNull(run(r -> account.tagSet("camera", "front", "1", _handler, e -> r.set(e)))[0]);
        assertNull(run(r -> account.tagSet("camera", "back", "2", _handler, e -> r.set(e)))[0]);
        assertNull(run(r -> account.tagSet("camera", "front", "3", _handler, e -> r.set(e)))[0]);
        assertNull(run(r -> account.tagSet("widget", "front", "4", _handler, e -> r.set(e)))[0]);
        ArrayList<AccountTagItem> tags = (ArrayList<AccountTagItem>) run(r -> account.tagGet("camera", null, _handler, (e, list) -> r.set(e, list)))[1];
        assertEquals(2, tags.size());
        assertEquals("front=3", tags.get(0).getName() + "=" + tags.get(0).getValue());
        assertEquals("back=2", tags.get(1).getName() + "=" + tags.get(1).getValue());
        assertNull(run(r -> account.tagDelete("camera", "front", _handler, e -> r.set(e)))[0]);
        // A null group with the name "front" searches across groups; after camera/front is
        // deleted, only the widget tag remains.
        tags = (ArrayList<AccountTagItem>) run(r -> account.tagGet(null, "front", _handler, (e, list) -> r.set(e, list)))[1];
        assertEquals(1, tags.size());
        assertEquals("widget", tags.get(0).getGroup());

        ArrayList<AccountPaymentItemItem> items = (ArrayList<AccountPaymentItemItem>) run(r -> account.paymentItemGet(_handler, (e, list) -> r.set(e, list)))[1];
        ArrayList<AccountPaymentCurrencyItem> currencies = (ArrayList<AccountPaymentCurrencyItem>) run(r -> account.paymentCurrencyGet(_handler, (e, list) -> r.set(e, list)))[1];
        // At least two items and two currencies are required, and the second of each is used; the
        // price list for that pair has one entry that echoes both.
        assertTrue(items.size() > 1 && currencies.size() > 1);
        String item = items.get(1).getItemIdentifier();
        String currency = currencies.get(1).getSymbol();
        ArrayList<AccountPaymentPriceItem> prices = (ArrayList<AccountPaymentPriceItem>) run(r -> account.paymentPriceGet(item, currency, _handler, (e, list) -> r.set(e, list)))[1];
        assertEquals(1, prices.size());
        AccountPaymentPriceItem price = prices.get(0);
        assertEquals(item + currency, price.getItemIdentifier() + price.getCurrencySymbol());

        // The offer reuses the price's length and renewal; created[1] is the offer id as an
        // Integer.
        Object[] created = run(r -> account.paymentOfferCreate(item, currency, price.getLengthQuantity(), price.getLengthUnit(), price.getRenewalQuantity(), price.getRenewalUnit(), _handler, (e, id) -> r.set(e, id)));
        assertNull(created[0]);
        ArrayList<AccountPaymentOfferItem> offers = (ArrayList<AccountPaymentOfferItem>) run(r -> account.paymentOfferGet((Integer) created[1], null, null, _handler, (e, list) -> r.set(e, list)))[1];
        assertEquals(1, offers.size());
        // A new offer has status 0 and no orders.
        assertEquals(0, offers.get(0).getStatus()); // unpaid
        ArrayList<AccountPaymentOrderItem> orders = (ArrayList<AccountPaymentOrderItem>) run(r -> account.paymentOrderGet((Integer) created[1], _handler, (e, list) -> r.set(e, list)))[1];
        assertTrue(orders.isEmpty());

        assertNull(run(r -> account.logout(_handler, e -> r.set(e)))[0]);
    }

    @Test
    public void failuresReportTheServiceError() throws Exception {
        AccountAccessor account = ApplicationEx.getApplication().getMcAccount();

        // no credentials: a context without a session
        Object[] reply = run(r -> account.tagGet(null, null, _handler, (e, list) -> r.set(e, list)));
        // With no credentials, tagGet fails with MC-MAS-003 and a null list.
        assertTrue(((String) reply[0]).contains("MC-MAS-003"));
        assertNull(reply[1]);

        String user = register(account);
        // Registering the same user name again translates to Error_McMas004.
        String error = (String) run(r -> account.register("megracloud", user, "secret-password", "a@b.example", "en", false, _handler, e -> r.set(e)))[0];
        assertEquals(Branding.getString(R.string.Error_McMas004), ErrorHelper.translateError(error));

        // a refused login drops the context: every request logs in again and fails
        account.setCredentials(user, "wrong-password");
        assertTrue(((String) run(r -> account.tagSet("g", "n", "v", _handler, e -> r.set(e)))[0]).contains("MC-MAS-002"));
        // changed credentials are used by the next request without a login call
        account.setCredentials(user, "secret-password");
        assertNull(run(r -> account.tagSet("g", "n", "v", _handler, e -> r.set(e)))[0]);

        // a failed call keeps the session
        assertTrue(((String) run(r -> account.tagDelete("g", "missing", _handler, e -> r.set(e)))[0]).contains("MC-TAG-001"));
        // A cancel of offer -1 fails with MC-PAY-002, and creating an offer for an unknown item
        // returns id 0.
        assertTrue(((String) run(r -> account.paymentOfferCancel(-1, _handler, e -> r.set(e)))[0]).contains("MC-PAY-002"));
        reply = run(r -> account.paymentOfferCreate("no-such-item", "EUR", 1, 2, 1, 2, _handler, (e, id) -> r.set(e, id)));
        assertEquals(0, reply[1]);
        // Deleting an existing tag still succeeds after these failures.
        assertNull(run(r -> account.tagDelete("g", "n", _handler, e -> r.set(e)))[0]);
    }
}
