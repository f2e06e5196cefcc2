/*
 * Feeds JSON straight to the parsers on SplayConfig.Companion and checks the fields they return,
 * with no server. The parsers share state across calls. A later parseConfiguration changes what an
 * earlier result returns, and parseInAppProduct uses the payment methods left by the last
 * configuration. The order of calls inside each test therefore matters.
 */
package com.valraren.gamesdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valraren.gamesdk.models.SplayPaymentAmount;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplayConfigTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private SplayConfig parse(String json) throws Exception {
        return SplayConfig.Companion.parseConfiguration(new JSONObject(json), context);
    }

    @Test
    public void fieldsAreReadInsideDataOrAtTheTopAndRegisterMethodsDefault() throws Exception {
        SplayConfig config = parse("{\"data\":{\"serviceId\":7},\"serviceId\":9}");
        // serviceId inside "data" wins over the top-level one: 7, not 9.
        assertEquals(7, config.getServiceId());
        // With no registerMethods given, the defaults are USERNAME and MOBILE.
        assertEquals(List.of("USERNAME", "MOBILE"), config.getRegisterMethods());
        assertEquals(List.of("EMAIL"), parse("{\"serviceId\":8,\"registerMethods\":[\"EMAIL\"]}").getRegisterMethods());
        // config still refers to the first parse, yet now reads 8. The second parse, which had no
        // "data" object, read the top-level serviceId and changed the earlier result.
        assertEquals(8, config.getServiceId());
        // An empty list also falls back to the defaults.
        assertEquals(List.of("USERNAME", "MOBILE"), parse("{\"registerMethods\":[]}").getRegisterMethods());
    }

    @Test
    public void paymentAmountsKeepPromotionsAndAParseErrorKeepsWhatWasRead() throws Exception {
        SplayConfig config = parse("{\"paymentMethods\":[{\"method\":\"CARD\",\"notice\":\"n\",\"options\":[{\"currency\":\"VND\","
                + "\"amounts\":[{\"amount\":10,\"gameCurrency\":5,\"promotion\":20},{\"amount\":20,\"gameCurrency\":10}]}]}]}");
        List<SplayPaymentAmount> amounts = config.getPaymentMethods().get(0).getPaymentOptions().get(0).getAmounts();
        assertEquals("VND", config.getPaymentMethods().get(0).getPaymentOptions().get(0).getCurrency());
        assertEquals(20.0, amounts.get(0).getPromotion(), 0);
        // A missing promotion reads as 0. gameCurrency in the JSON becomes the game currency
        // amount.
        assertEquals(0.0, amounts.get(1).getPromotion(), 0);
        assertEquals(10.0, amounts.get(1).getGameCurrencyAmount(), 0);

        // An option without amounts still keeps its currency.
        assertEquals("USD", parse("{\"paymentMethods\":[{\"options\":[{\"currency\":\"USD\"}]}]}")
                .getPaymentMethods().get(0).getPaymentOptions().get(0).getCurrency());

        config = parse("{\"showLog\":true,\"serviceId\":\"many\",\"lang\":\"km\"}");
        assertTrue(config.isShowLog());
        // serviceId "many" is not a number. showLog, read before it, stays true, while lang is not
        // set to "km".
        assertFalse("km".equals(config.getLang()));
    }

    @Test
    public void productsNeedPaymentMethods() throws Exception {
        parse("{}").setPaymentMethods(null);
        // With payment methods cleared to null, parsed products have no methods to go into.
        assertNull(SplayConfig.Companion.parseInAppProduct(new JSONObject("{\"data\":[{\"productid\":\"p\"}]}")).getPaymentMethods());

        parse("{\"paymentMethods\":[{\"method\":\"A\"},{\"method\":\"B\"}]}");
        SplayConfig config = SplayConfig.Companion.parseInAppProduct(new JSONObject(
                "{\"data\":[{\"productid\":\"p1\",\"price\":\"1\",\"gameCurrency\":3,\"promotion\":5}]}"));
        assertEquals("p1", config.getPaymentMethods().get(1).getGpItems().get(0).getProductId());
        // The single product is added to each of the two methods, with its promotion of 5 kept.
        assertEquals(5.0, config.getPaymentMethods().get(0).getGpItems().get(0).getPromotion(), 0);
    }
}
