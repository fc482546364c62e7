/*
 * Each test runs a billing script through Phone.answer, which returns the JSON the script hands to
 * ANSWER, and compares it with expected values. One test stores an access token for the viewer's
 * own project and launches the viewer, whose requests go to the store. The others start a separate
 * project from project(), where requestProduct takes its products from the test list in the
 * request. The last test opens the checkout screen, taps pay, and reads the result the screen
 * stores in data.res.
 */
package kr.co.ralnodor.devil.bill;

import static host.Phone.ANSWER;
import static host.Phone.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Phone;
import kr.co.ralnodor.devil.core.DevilActivity;

/** Billing run from screen scripts: Play Billing through DevilBill, and the Toss checkout. */
@RunWith(RobolectricTestRunner.class)
public class BillingJobsTest {

    /** A project whose one screen shows data.message. */
    static String project() throws Exception {
        // One text layer bound to message; the screen's on-create script sets data.message.
        JSONObject cloud = new JSONObject("{'name':'splash','_class':'group','frame':{'x':0,'y':0,'w':360,'h':640},'backgroundColor':'#FFFFFF','layers':["
                + "{'name':'message','_class':'text','frame':{'x':0,'y':300,'w':360,'h':200},'textSpec':{'text':'message','textColor':'#222222','textSize':12,'alignment':17},'textContent':'message'}]}");
        return Phone.project("Shop project", "splash", cloud, "data.message = 'shop'");
    }

    @Test
    public void theStoreListsTheQueriedProductsButAPurchaseNeverCompletes() throws Exception {
        Phone.server();
        // The token is stored under a key that ends in the viewer's project id before launch, and
        // that project's screens use the store.
        Phone.app().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString("x-access-token_1605234988599", "t").commit();
        // The viewer's own screens (project 1605234988599) go to the store; other projects take the test mode.
        Activity home = Phone.launch(Phone.launcher());

        // Of three skus, none_such is unknown, so the list has two entries, with the subscription
        // first.
        JSONArray list = new JSONObject(answer(home, "JevilBill.requestProduct({skus: ['coin_100', 'premium_monthly', 'none_such']}, " + ANSWER + ")")).getJSONArray("list");
        assertEquals(2, list.length());
        JSONObject premium = list.getJSONObject(0), coins = list.getJSONObject(1);
        // The fields are joined into one string so that a single assertion shows them all.
        assertEquals("subscribe premium_monthly 4900.0 30 ₩4,900 Free 7일", premium.getString("type") + " " + premium.getString("sku") + " " + premium.getDouble("price")
                + " " + premium.getInt("date") + " " + premium.getString("price_text") + " " + premium.getJSONObject("additional_info").getString("text"));
        // The one-time product carries no valid field, so has("valid") is false.
        assertEquals("normal coin_100 1200.0 ₩1,200 false", coins.getString("type") + " " + coins.getString("sku") + " " + coins.getDouble("price")
                + " " + coins.getString("price_text") + " " + coins.has("valid"));

        // A known product's purchase ends with the cancel code; an unknown sku gets the generic
        // error message instead.
        assertEquals("{\"r\":false,\"code\":\"cancel\"}", answer(home, "JevilBill.purchase({sku: 'coin_100'}, " + ANSWER + ")"));
        assertEquals("알 수 없는 오류가 발생하였습니다. 잠시 후 다시 시도해주세요", new JSONObject(answer(home, "JevilBill.purchase({sku: 'none_such'}, " + ANSWER + ")")).getString("msg"));
        // Nothing is owned, so there is nothing to consume.
        assertEquals("{\"r\":false,\"msg\":\"구입하지 않은 항목입니다\"}", answer(home, "JevilBill.consume({sku: 'coin_100'}, " + ANSWER + ")"));
    }

    @Test
    public void otherProjectsInTheViewerTakeTheTestModeWithoutTheStore() throws Exception {
        Activity shop = Phone.startProject("1910000000001", project());
        String test = "{skus: ['coin_100', 'premium_monthly'], test: [{type: 'normal', title: 'Coins'}, {type: 'subscribe', price: '4900'}]}";
        JSONArray list = new JSONObject(answer(shop, "JevilBill.requestProduct(" + test + ", " + ANSWER + ")")).getJSONArray("list");
        // The first test product gives only a title, yet answers with price "1000" and valid
        // false.
        assertEquals("Coins 1000 false", list.getJSONObject(0).getString("title") + " " + list.getJSONObject(0).getString("price") + " " + list.getJSONObject(0).getBoolean("valid"));

        JSONObject bought = new JSONObject(answer(shop, "JevilBill.purchase({sku: 'premium_monthly'}, " + ANSWER + ")"));
        // The purchase succeeds without the store, and its order id starts with devil_order_.
        assertEquals("true premium_monthly true", bought.getBoolean("r") + " " + bought.getString("sku") + " " + bought.getString("order_id").startsWith("devil_order_"));
        // A test subscription bought in the last five minutes counts as valid.
        list = new JSONObject(answer(shop, "JevilBill.requestProduct(" + test + ", " + ANSWER + ")")).getJSONArray("list");
        assertEquals(true, list.getJSONObject(1).getBoolean("valid"));
        assertEquals("{\"r\":true}", answer(shop, "JevilBill.consume({sku: 'coin_100'}, " + ANSWER + ")"));
    }

    @Test
    public void aTossOrderIsShownButNotPaid() throws Exception {
        Activity shop = Phone.startProject("1910000000001", project());
        // An order_id of two characters is refused with the six-character message before any
        // screen opens.
        assertEquals("{\"r\":false,\"msg\":\"Toss order_id가 올바르지 않습니다(6자리 이상)\"}", answer(shop, "JevilToss.order({order_id: 'a1'}, " + ANSWER + ")"));

        // A valid order opens the checkout screen, and Phone.current returns it.
        answer(shop, "JevilToss.order({order_id: 'order-0001', order_name: 'Coins', amount: 15000, customer_id: 'c1'}, " + ANSWER + ")");
        Activity checkout = Phone.current();
        assertEquals(DevilTossPaymentsActivity.class, checkout.getClass());
        // The first line of the first text shows the amount grouped by thousands: 15000 becomes
        // "15,000 KRW".
        assertEquals("15,000 KRW", Phone.texts(checkout).get(0).split("\n")[0]);
        checkout.findViewById(R.id.payment).performClick();
        // After the pay tap, control returns to the shop screen. The result there is r false with
        // PAY_PROCESS_CANCELED.
        assertSame(shop, Phone.settle());
        JSONObject r = new JSONObject(String.valueOf(((DevilActivity) shop).data.get("res")));
        assertEquals("false PAY_PROCESS_CANCELED", r.getBoolean("r") + " " + r.getString("error_code"));
    }
}
