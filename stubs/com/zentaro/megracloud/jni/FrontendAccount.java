/*
 * Stand-in for the native account client of the cloud SDK (sign-in service, tag store and billing),
 * a library of the camera maker that cannot be had here. One in-memory service: accounts made by
 * CtrlRegister, sign-in checks the password, tags are kept per account, the billing catalogue is
 * two products in two currencies, and offers stay UNPAID, so no orders ever exist.
 */
package com.zentaro.megracloud.jni;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FrontendAccount {
    /** offer status: never paid (billing stand-ins answer unpaid) */
    public static final int OFFER_UNPAID = 0;
    /** length and renewal unit: month */
    private static final int UNIT_MONTH = 2;
    private static final Object[][] ITEMS = {{"cloud-month", "Cloud recording, one month", 1}, {"cloud-year", "Cloud recording, one year", 12}};
    /** symbol, name, price of one month in cents */
    private static final Object[][] CURRENCIES = {{"EUR", "Euro", 299}, {"USD", "US dollar", 349}};
    private static final long CATALOGUE_TIME = System.currentTimeMillis() / 1000;

    private static final Map<String, User> _users = new HashMap<>();
    private static final List<Offer> _offers = new ArrayList<>();
    private static final Map<Long, Ctx> _ctxs = new HashMap<>();
    private static long _nextHandle = 1;
    private static int _nextOffer = 1;

    private static class User {
        String password;
        Map<String, Tag> tags = new LinkedHashMap<>();
    }

    private static class Tag {
        String group, name, value;
        long ctime, atime;
    }

    private static class Ctx {
        String user;
        String error = "";
    }

    private static class Offer {
        int id;
        String user;
        Object[] price;
        String tokenCharge;
        long ctime;
    }

    public static synchronized long CtrlInit(boolean production) {
        _ctxs.put(_nextHandle, new Ctx());
        return _nextHandle++;
    }

    public static synchronized void CtrlDestroy(long ctx) {
        _ctxs.remove(ctx);
    }

    public static synchronized String CtrlError(long ctx) {
        Ctx c = _ctxs.get(ctx);
        return c == null ? null : c.error;
    }

    public static synchronized boolean CtrlLogin(long ctx, String username, String password) {
        Ctx c = _ctxs.get(ctx);
        if (c == null) return false;
        User user = _users.get(username);
        if (user == null || !user.password.equals(password)) return fail(c, "MC-MAS-002 wrong user name or password");
        c.user = username;
        return true;
    }

    public static synchronized boolean CtrlRegister(long ctx, String brand, String username, String password, String mail, String language, boolean newsletter) {
        Ctx c = _ctxs.get(ctx);
        if (c == null) return false;
        if (!username.matches("[A-Za-z0-9._-]{3,}")) return fail(c, "MC-MAS-005 user name not valid");
        if (_users.containsKey(username)) return fail(c, "MC-MAS-004 user name taken");
        if (password.length() < 8) return fail(c, "MC-MAS-013 password too weak");
        if (!mail.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return fail(c, "MC-MAS-017 mail address not valid");
        User user = new User();
        user.password = password;
        _users.put(username, user);
        return true;
    }

    public static synchronized boolean CtrlTagSet(long ctx, String group, String name, String value) {
        User user = signedIn(ctx);
        if (user == null) return false;
        Tag tag = user.tags.get(group + "\n" + name);
        if (tag == null) {
            tag = new Tag();
            tag.group = group;
            tag.name = name;
            tag.ctime = System.currentTimeMillis() / 1000;
            user.tags.put(group + "\n" + name, tag);
        }
        tag.value = value;
        tag.atime = System.currentTimeMillis() / 1000;
        return true;
    }

    public static synchronized boolean CtrlTagGet(long ctx, String filterByGroup, String filterByName, FrontendAccountCtrlTagGetCb cb) {
        User user = signedIn(ctx);
        if (user == null) return false;
        for (Tag t : user.tags.values()) {
            if ((filterByGroup == null || filterByGroup.equals(t.group)) && (filterByName == null || filterByName.equals(t.name))) {
                cb.onCtrlTagGet(t.group, t.name, t.value, t.ctime, t.atime);
            }
        }
        return true;
    }

    public static synchronized boolean CtrlTagDelete(long ctx, String group, String name) {
        User user = signedIn(ctx);
        if (user == null) return false;
        if (user.tags.remove(group + "\n" + name) == null) return fail(_ctxs.get(ctx), "MC-TAG-001 no such tag");
        return true;
    }

    public static synchronized boolean CtrlPaymentItemGet(long ctx, FrontendAccountCtrlPaymentItemGetCb cb) {
        if (!_ctxs.containsKey(ctx)) return false;
        for (Object[] item : ITEMS) cb.onCtrlPaymentItemGet((String) item[0], (String) item[1], (Integer) item[2]);
        return true;
    }

    public static synchronized boolean CtrlPaymentCurrencyGet(long ctx, FrontendAccountCtrlPaymentCurrencyGetCb cb) {
        if (!_ctxs.containsKey(ctx)) return false;
        for (Object[] currency : CURRENCIES) cb.onCtrlPaymentCurrencyGet((String) currency[0], (String) currency[1]);
        return true;
    }

    public static synchronized boolean CtrlPaymentPriceGet(long ctx, String filterByItemIdentifier, String filterByCurrencySymbol, FrontendAccountCtrlPaymentPriceGetCb cb) {
        if (!_ctxs.containsKey(ctx)) return false;
        for (Object[] p : prices()) {
            if ((filterByItemIdentifier == null || filterByItemIdentifier.equals(p[0])) && (filterByCurrencySymbol == null || filterByCurrencySymbol.equals(p[1]))) {
                cb.onCtrlPaymentPriceGet((String) p[0], (String) p[1], (Integer) p[2], UNIT_MONTH, (Integer) p[2], UNIT_MONTH, (Integer) p[3], CATALOGUE_TIME, CATALOGUE_TIME);
            }
        }
        return true;
    }

    public static synchronized boolean CtrlPaymentOfferCreate(long ctx, String itemIdentifier, String currencySymbol, int lengthQuantity, int lengthUnit, int renewalQuantity, int renewalUnit, FrontendAccountCtrlPaymentOfferCreateCb cb) {
        if (signedIn(ctx) == null) return false;
        for (Object[] p : prices()) {
            if (p[0].equals(itemIdentifier) && p[1].equals(currencySymbol) && p[2].equals(lengthQuantity) && lengthUnit == UNIT_MONTH
                    && p[2].equals(renewalQuantity) && renewalUnit == UNIT_MONTH) {
                Offer offer = new Offer();
                offer.id = _nextOffer++;
                offer.user = _ctxs.get(ctx).user;
                offer.price = p;
                offer.tokenCharge = UUID.randomUUID().toString();
                offer.ctime = System.currentTimeMillis() / 1000;
                _offers.add(offer);
                cb.onCtrlPaymentOfferCreate(offer.id);
                return true;
            }
        }
        return fail(_ctxs.get(ctx), "MC-PAY-001 no such price");
    }

    public static synchronized boolean CtrlPaymentOfferCancel(long ctx, int offerId) {
        if (signedIn(ctx) == null) return false;
        for (Offer offer : _offers) {
            if (offer.id == offerId && offer.user.equals(_ctxs.get(ctx).user)) {
                _offers.remove(offer);
                return true;
            }
        }
        return fail(_ctxs.get(ctx), "MC-PAY-002 no such offer");
    }

    public static synchronized boolean CtrlPaymentOfferGet(long ctx, Integer filterById, String filterByTokenCharge, String filterByTokenPayment, FrontendAccountCtrlPaymentOfferGetCb cb) {
        if (signedIn(ctx) == null) return false;
        for (Offer o : _offers) {
            // an unpaid offer has no payment token
            if (o.user.equals(_ctxs.get(ctx).user) && (filterById == null || filterById == o.id)
                    && (filterByTokenCharge == null || filterByTokenCharge.equals(o.tokenCharge)) && (filterByTokenPayment == null || filterByTokenPayment.isEmpty())) {
                int quantity = (Integer) o.price[2];
                cb.onCtrlPaymentOfferGet(o.id, (String) o.price[0], (String) o.price[1], quantity, UNIT_MONTH, quantity, UNIT_MONTH, (Integer) o.price[3], o.tokenCharge, "", OFFER_UNPAID, o.ctime);
            }
        }
        return true;
    }

    public static synchronized boolean CtrlPaymentOrderGet(long ctx, Integer filterByOfferId, FrontendAccountCtrlPaymentOrderGetCb cb) {
        // orders come from payments; offers stay unpaid here, so there is none to report
        return signedIn(ctx) != null;
    }

    /** item, currency, months, price in cents: every product in every currency */
    private static List<Object[]> prices() {
        List<Object[]> prices = new ArrayList<>();
        for (Object[] item : ITEMS) {
            for (Object[] currency : CURRENCIES) {
                prices.add(new Object[] {item[0], currency[0], item[2], (Integer) item[2] * (Integer) currency[2]});
            }
        }
        return prices;
    }

    private static User signedIn(long ctx) {
        Ctx c = _ctxs.get(ctx);
        if (c == null) return null;
        if (c.user == null) {
            fail(c, "MC-MAS-003 not signed in");
            return null;
        }
        return _users.get(c.user);
    }

    private static boolean fail(Ctx c, String error) {
        c.error = error;
        return false;
    }
}
