/*
 * Exercises the account's payment flows: coupon and code top-ups, bank transfer reports, the
 * payment-method chooser, package purchase and the help screen. Narrow-screen tests reach
 * ActivityPay_phone or ActivityPackage from the account screen that openAccount opens. Tablet
 * tests, chosen by the TABLET qualifiers, stay on OtherSetting, whose panels take the place of
 * those screens, or start from Home's pay button. The backend fake keeps balances, packages and
 * submissions for each user, and backend.fail makes named requests fail so tests can check that
 * screens stay put and nothing is charged. The code payment has two steps: a check reply shown at
 * once, then a submit after the main looper is idled nine seconds.
 */
package com.melvizo.tvapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.Spinner;

import android.support.design.widget.NavigationView;
import com.uplay.v3.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 48 to 53: coupon, TrueMoney, bank transfer, payment chooser, packages, reseller contact. */
public class PaymentsTest extends JobTestBase {
    /**
     * A landscape 1280 by 800 dp screen, which gives the tablet layout with OtherSetting panels
     * and the accountIcon.
     */
    private static final String TABLET = "w1280dp-h800dp-land";

    /** Home, then the account screen: the drawer's Account entry on a phone, the account icon on a tablet. */
    private void openAccount(String user, String password) {
        HomeActivity home = (HomeActivity) login(user, password);
        // deviceType is the static value HomeActivity holds after login, so the branch follows the
        // layout the qualifiers chose.
        if (HomeActivity.deviceType.equals("tablet")) {
            device.tap("accountIcon");
        } else {
            ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_account, 0);
            device.settle();
        }
    }

    /**
     * Asserts the narrow-screen top-up activity, so it suits only tests without the TABLET
     * qualifiers.
     */
    private void openTopUp(String user, String password) {
        openAccount(user, password);
        device.tap("btnTopUp");
        assertTrue(device.top() instanceof ActivityPay_phone);
    }

    @Test
    public void couponTopsUpTheBalanceAndClosesTheScreen() {
        // demo starts at 500 points, so CP-100 gives 600. Success also closes the top-up screen
        // back to OtherSetting_Phone.
        openTopUp("demo", "demo1234");
        device.tap("lnPayC");
        device.type("editTextPayC", "CP-100");
        device.tap("buttonC");
        assertEquals("Your Account has Been updated", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof OtherSetting_Phone);
        assertEquals("600", backend.user("demo", "balance"));
    }

    @Test
    public void emptyCouponCodeAsksForTheCode() {
        openTopUp("demo", "demo1234");
        device.tap("lnPayC");
        // With an empty field, submit only shows a toast and the top-up screen stays.
        device.tap("buttonC");
        assertEquals("Please Your Enter Code", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof ActivityPay_phone);
    }

    @Test
    public void unknownOrUsedCouponShowsTheError() {
        openTopUp("demo", "demo1234");
        device.tap("lnPayC");
        // CP-NONE is unknown and CP-OLD is already used. Each shows its own message in txtErrC,
        // and the balance stays 500.
        device.type("editTextPayC", "CP-NONE");
        device.tap("buttonC");
        assertTrue(visible("txtErrC"));
        assertEquals("Invalid coupon code", text("txtErrC"));
        device.type("editTextPayC", "CP-OLD");
        device.tap("buttonC");
        assertEquals("This coupon has already been used", text("txtErrC"));
        assertEquals("500", backend.user("demo", "balance"));
    }

    @Test
    public void trueMoneyIsHiddenWhenTheSummaryDisallowsIt() {
        // lite's summary disallows the code payment, so lnPayTm is hidden and the coupon details
        // show at once.
        openTopUp("lite", "lite1234");
        assertFalse(visible("lnPayTm"));
        assertTrue(visible("detailPayC"));
        // the coupon form is the whole screen: back leaves it
        device.back();
        assertTrue(device.top() instanceof OtherSetting_Phone);
    }

    @Test
    public void failedPaymentRepliesKeepTheTopUpScreen() {
        openTopUp("demo", "demo1234");
        // Both submit replies fail: the coupon error shows and the screen stays, and the delayed
        // code submit shows its refusal text; the balance stays 500.
        backend.fail("coupon/submit");
        backend.fail("truemoney/submit");
        device.tap("lnPayC");
        device.type("editTextPayC", "CP-100");
        device.tap("buttonC");
        assertTrue(device.top() instanceof ActivityPay_phone);
        assertTrue(visible("txtErrC"));
        // Here back closes the coupon form but not the screen, so lnPayTm can be tapped next.
        device.back();
        device.tap("lnPayTm");
        device.type("editTextTm", "12345678901234");
        device.tap("buttonTm");
        // Nine seconds of looper time covers the eight-second wait before the submit.
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        device.settle();
        assertEquals("Sorry! : Your password cannot be used.", text("txtErrTm").trim());
        assertEquals("500", backend.user("demo", "balance"));
    }

    @Test
    public void failedSummaryKeepsThePackageAndTopUpScreens() {
        openAccount("demo", "demo1234");
        // With the summary failing, the package grid still lists three packages and the top-up
        // screen still shows lnPayTm.
        backend.fail("user/summary");
        device.tap("btnPackages");
        assertTrue(device.top() instanceof ActivityPackage);
        assertEquals(3, ((GridView) device.view("gridView")).getAdapter().getCount());
        device.back();
        device.tap("btnTopUp");
        assertTrue(device.top() instanceof ActivityPay_phone);
        assertTrue(visible("lnPayTm"));
    }

    @Test
    public void failedPurchaseKeepsThePackageScreen() {
        openAccount("demo", "demo1234");
        device.tap("btnPackages");
        // The purchase of the second package fails after button1 confirms it, so 500 points remain
        // and nothing is recorded as bought.
        backend.fail("buy/package");
        device.item("gridView", 1);
        device.tap("button1");
        assertTrue(device.top() instanceof ActivityPackage);
        assertEquals("Point : 500", text("textView3"));
        assertEquals("", backend.user("demo", "bought"));
    }

    @Test
    public void trueMoneyChecksThenSubmitsEightSecondsLater() {
        openTopUp("demo", "demo1234");
        device.tap("lnPayTm");
        device.type("editTextTm", "12345678901234");
        device.tap("buttonTm");
        // The check reply "unpaid:..." shows at once with the loader. After the delayed submit the
        // loader hides and the first submission records the code with status unpaid.
        assertEquals("unpaid:Waiting for payment", text("txtErrTm"));
        assertTrue(visible("loader"));
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        device.settle();
        assertEquals("Sorry! : Your password cannot be used.", text("txtErrTm").trim());
        assertFalse(visible("loader"));
        // submissions() lists what the fake server received, in order, as kind|user|fields.
        assertEquals("truemoney|demo|code=12345678901234|status=unpaid", backend.submissions().get(0));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void paidTrueMoneyCodeTopsUpFromTheTabletPanel() {
        openAccount("demo", "demo1234");
        // On the tablet the account screen stays OtherSetting and top-up opens as a panel there.
        // markTrueMoneyPaid makes the check reply paid, so the submit credits 100: 500 becomes
        // 600.
        assertTrue(device.top() instanceof OtherSetting);
        device.tap("btnTopUp");
        device.tap("lnPayTm");
        device.type("editTextTm", "55555555555555");
        backend.markTrueMoneyPaid("55555555555555");
        device.tap("buttonTm");
        assertEquals("paid:Paid 100 THB", text("txtErrTm"));
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        device.settle();
        assertEquals("ok :  Your Account has Been updated", text("txtErrTm").trim());
        assertEquals("600", backend.user("demo", "balance"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletPanelsStayOpenWhenPaymentRepliesFail() {
        openAccount("demo", "demo1234");
        // Three replies fail in turn: code submit, coupon submit and package purchase. The test
        // goes straight to the next panel after each, so every panel must stay reachable, and at
        // the end OtherSetting still shows 500 points with nothing bought.
        backend.fail("truemoney/submit");
        backend.fail("coupon/submit");
        backend.fail("buy/package");
        device.tap("btnTopUp");
        device.tap("lnPayTm");
        device.type("editTextTm", "12345678901234");
        device.tap("buttonTm");
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        device.settle();
        device.tap("btnTopUp");
        device.tap("lnPayC");
        device.type("editTextPayC", "CP-100");
        device.tap("buttonC");
        device.tap("btnPackages");
        device.item("gridViewPack", 1);
        device.tap("button1");
        assertTrue(device.top() instanceof OtherSetting);
        assertEquals("Point : 500", text("textPoint"));
        assertEquals("", backend.user("demo", "bought"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void payChooserOpensEachPaymentMethod() {
        login("demo", "demo1234");
        device.tap("btnPay");
        assertTrue(device.top() instanceof ActivityPay);
        // Four methods: entries 0 to 2 open the coupon, bank and code screens, and entry 3 sends a
        // VIEW intent to a web page.
        assertEquals(4, ((GridView) device.view("gridView")).getAdapter().getCount());
        device.item("gridView", 0);
        assertTrue(device.top() instanceof AccountPayCoupons);
        device.back();
        device.item("gridView", 1);
        assertTrue(device.top() instanceof AccountPayBank);
        device.back();
        device.item("gridView", 2);
        assertTrue(device.top() instanceof AccountPayTm);
        device.back();
        device.item("gridView", 3);
        Intent browser = lastOutside();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.paysite.example", browser.getDataString());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void couponFromTheChooserTopsUp() {
        login("demo", "demo1234");
        device.tap("btnPay");
        device.item("gridView", 0);
        // CP-250 gives 500 + 250 = 750. Unlike the narrow-screen form, this one returns to the
        // chooser.
        device.type("editText5", "CP-250");
        device.tap("button2");
        assertEquals("Your Account has Been updated", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof ActivityPay);
        assertEquals("750", backend.user("demo", "balance"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void bankTransferIsReportedWithPickedDateAndTime() {
        login("demo", "demo1234");
        device.tap("btnPay");
        device.item("gridView", 1);
        Spinner banks = (Spinner) device.view("bankSpinner");
        // The spinner's first entry is selected by default and is the bank sent with the report.
        assertEquals("Bangkok Bank 123-4-56789-0", banks.getSelectedItem().toString());
        device.tap("editText1");
        ((DatePickerDialog) device.dialog()).updateDate(2024, 4, 12);
        device.tap("button1");
        assertEquals("12/05/24", text("editText1"));
        device.tap("editText2");
        ((TimePickerDialog) device.dialog()).updateTime(14, 5);
        device.tap("button1");
        assertEquals("14:05", text("editText2"));
        device.type("editText3", "300");
        device.tap("button2");
        assertEquals("Your Account has Been updated", ShadowToast.getTextOfLatestToast());
        assertTrue(device.top() instanceof ActivityPay);
        // The submission carries the typed amount, the formatted date and time, and the selected
        // bank entry.
        assertEquals("bank|demo|amount=300|date=12/05/24|time=14:05|bank=Bangkok Bank 123-4-56789-0",
                backend.submissions().get(0));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void bankSubmitWithoutABankListStaysOnTheScreen() {
        // With the bank list failing, the spinner is empty, and submit must neither leave the
        // screen nor record a report.
        backend.fail("bank/lists");
        login("demo", "demo1234");
        device.tap("btnPay");
        device.item("gridView", 1);
        device.type("editText3", "300");
        device.tap("button2");
        assertTrue(device.top() instanceof AccountPayBank);
        assertTrue(backend.submissions().isEmpty());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void bankListIsFilledAfreshOnEachVisit() {
        login("demo", "demo1234");
        device.tap("btnPay");
        device.item("gridView", 1);
        device.back();
        device.item("gridView", 1);
        // Visiting the bank screen twice must give three entries, not six, so the list is rebuilt
        // on each visit rather than added to.
        assertEquals(3, ((Spinner) device.view("bankSpinner")).getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletPackagePanelRefusesWhenTheBalanceIsTooLow() {
        // lite has 50 points and the second package costs 400, so the purchase is refused with a
        // toast giving both numbers, and lite keeps only its tv package.
        openAccount("lite", "lite1234");
        device.tap("btnPackages");
        assertEquals("Point : 50", text("textPoint"));
        device.item("gridViewPack", 1);
        device.tap("button1");
        assertEquals("Not enough points: the package costs 400, your balance is 50", ShadowToast.getTextOfLatestToast());
        assertEquals("Point : 50", text("textPoint"));
        assertEquals("tv", backend.user("lite", "packages"));
    }

    @Test
    public void buyingAPackageDeductsItsPrice() {
        openAccount("demo", "demo1234");
        device.tap("btnPackages");
        assertTrue(device.top() instanceof ActivityPackage);
        assertEquals(3, ((GridView) device.view("gridView")).getAdapter().getCount());
        assertEquals("Point : 500", text("textView3"));
        // The second package, pk-vod30, costs 400: 500 becomes 100.
        device.item("gridView", 1);
        device.tap("button1");
        assertEquals("Your account has been updated", ShadowToast.getTextOfLatestToast());
        assertEquals("Point : 100", text("textView3"));
        assertEquals("pk-vod30", backend.user("demo", "bought"));
        // Waits for the pk-all30 image to be requested with an r query parameter.
        assertTrue(awaitRequest(r -> r.startsWith("/images/packages/mobile/pk-all30.png?r=")));
    }

    @Test
    public void helpShowsTheResellerContact() {
        openAccount("demo", "demo1234");
        // btnHelp on the account screen opens HelpActivity, which shows the reseller contact line.
        device.tap("btnHelp");
        assertTrue(device.top() instanceof HelpActivity);
        assertEquals("MelviZo Shop - Line @melvizo - Tel 02-000-0000", text("resellercontact"));
    }
}
