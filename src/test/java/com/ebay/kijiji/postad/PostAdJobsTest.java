/*
 * Robolectric end-to-end tests that drive the ad-posting flow through the app's real screens:
 * signing in, taking and picking photos, choosing a category and attributes, picking a date and
 * location, and submitting. Each test then reads the result back through the app's managers
 * against the stub server. Every test gets a fresh server start, a signed-out profile, a
 * registered back camera and a new AppHost from setUp, and closeAll tears the screens down
 * afterwards. Manager calls answer through callbacks, so the helpers put the answer in a one-slot
 * array and poll it with await while host.run lets the app proceed.
 */
package com.ebay.kijiji.postad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ebay.kijiji.AppHost;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.camera.CameraActivity;
import com.ebay.kijiji.activity.home.HomePageActivity;
import com.ebay.kijiji.activity.postad.PostAdActivity;
import com.ebay.kijiji.activity.postad.stacklist.EBayStackListRow;
import com.ebay.kijiji.activity.profile.ProfileActivity;
import com.ebay.kijiji.activity.vip.EBayVIPViewPagerActivity;
import com.ebay.kijiji.manager.ad.EBayAdManager;
import com.ebay.kijiji.manager.ad.EBayAdsDataFlowManager;
import com.ebay.kijiji.manager.apiRequest.EBayAPIRequestManager;
import com.ebay.kijiji.manager.category.EBayCategoryManager;
import com.ebay.kijiji.manager.category.EBayCategorySuggestionManager;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.EBayPage;
import com.ebay.kijiji.model.ad.EBayAd;
import com.ebay.kijiji.model.ad.EBayAdAttributeForDisplay;
import com.ebay.kijiji.model.ad.EBayFeature;
import com.ebay.kijiji.model.ad.EBayFeatureForPostAd;
import com.ebay.kijiji.model.ad.EBayPicture;
import com.ebay.kijiji.model.network.EBayNetworkCache;
import com.ebay.kijiji.model.search.EBaySearchQuery;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.view.EBayImageSliderView;
import com.ebay.kijiji.view.EBayMorePageRowItem;
import com.ebay.kijiji.view.EBayPostAdField;
import com.ebay.kijiji.view.EBayPostAdInput;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static com.ebay.kijiji.AppHost.all;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The DeviceCamera class is installed as a shadow for every test here, next to the ShadowCamera
 * info that setUp registers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCamera.class)
public class PostAdJobsTest {

    /**
     * Closes every screen a test opened so that no activity or dialog carries over into the next
     * test's lookups such as getLatestDialog.
     */
    @After
    public void closeScreens() {
        AppHost.closeAll();
    }

    /**
     * The palette that colour() snaps sampled pixels to. jpeg() encodes a freshly created
     * BufferedImage, whose pixels are all zero, so every gallery or camera picture made here
     * should read back as BLACK.
     */
    private static final int BLACK = 0x000000, SEED_DARK = 0x455A64, SEED_LIGHT = 0x90A4AE;
    private AppHost host;

    /**
     * Order matters: the server must be up before the profile and host are used. A back-facing
     * camera is registered at index 0 so that the camera screen has a camera to open.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.startServer();
        EBayProfileManager.getInstance().clearLoggedProfile();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        host = new AppHost();
    }

    @Test
    public void signedOutThePostAdRowSignsInFirstAndThePostedAdIsFoundBySearchAndOnVip() throws Exception {
        HomePageActivity home = host.home();
        // Seeds the recent-category list; the check that "Mobile Phones" shows in
        // recent_category_list depends on this entry.
        EBayCategorySuggestionManager.getInstance().addRecentCategory(EBayCategoryManager.getInstance().getCategoryById("75"));
        // While signed out, the click leads to sign-in first, and the form only appears after
        // submitSignIn.
        view(home, EBayMorePageRowItem.class, "Post an ad").performClick();
        host.submitSignIn("alice@example.com", "alice123");
        PostAdActivity form = host.waitFor(PostAdActivity.class, 10000);
        // The camera opens without a click on the photos row, so on a new ad the form starts it by
        // itself.
        CameraActivity camera = host.waitFor(CameraActivity.class, 5000);
        shoot(camera);
        shoot(camera);
        camera.findViewById(R.id.camera_done).performClick();
        host.run(300);
        assertEquals("2 photos selected", AppHost.text(form.findViewById(R.id.post_ad_photos)));

        view(form, EBayPostAdField.class, "Choose a category").performClick();
        host.run(300);
        assertTrue(view(form.findViewById(R.id.recent_category_list), TextView.class, "Mobile Phones").isShown());
        view(form, EBayStackListRow.class, "Electronics").performClick();
        host.run(300);
        view(form, EBayStackListRow.class, "Mobile Phones").performClick();
        host.run(1000);
        type(form, "Title", "Galaxy S21 like new");
        type(form, "Description", "Barely used, with charger.");
        type(form, "Price", "380");
        choose(form, "Brand", "Samsung");
        choose(form, "Model", "Galaxy S21");
        view(form, EBayPostAdField.class, "Bought on").performClick();
        // Robolectric keeps the most recently shown dialog, so this is the picker opened by the
        // click above.
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 4 is stored as "/05/", which the attribute
        // check below expects.
        date.updateDate(2023, 4, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        view(form, EBayPostAdField.class, "Location").performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Types into the location dialog's only EditText. Confirming it starts a lookup whose
        // results come back as a list dialog, and the first item is taken.
        AppHost.find(ask.getWindow().getDecorView(), EditText.class).setText("Tampines");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(1000);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Done on the form; reaching ProfileActivity within 15 s is what proves the ad was
        // accepted.
        shadowOf(form).clickMenuItem(R.id.action_form_done);
        host.waitFor(ProfileActivity.class, 15000);

        EBaySearchQuery query = new EBaySearchQuery();
        query.setKeyword("galaxy s21");
        List<EBayAd> found = search(query);
        assertEquals(1, found.size());
        EBayAd ad = found.get(0);
        assertEquals(2, ad.getPictureList().size());
        assertEquals("380", ad.getAmount());
        // attributes() sorts by name through a TreeMap, so this string does not depend on the
        // order the server returns attributes in.
        assertEquals("{mobile_brand=samsung, mobile_model=galaxy_s21, purchase_date=2023/05/20}", attributes(ad));
        // The VIP pager reads its ads from the data-flow manager, and the extra selects position 0
        // of that list.
        EBayAdsDataFlowManager.getInstance().setAds(new ArrayList<EBayAd>(found));
        Activity page = host.start(new Intent(home, EBayVIPViewPagerActivity.class).putExtra("EBAYPOSITION", 0));
        // Polls up to 100 × 100 ms = 10 s until the title renders, then checks the price is
        // formatted and the description is shown.
        for (int i = 0; i < 100 && !AppHost.describe(page).contains("Galaxy S21 like new"); i++) host.run(100);
        String vip = AppHost.describe(page);
        assertTrue(vip, vip.contains("Galaxy S21 like new") && vip.contains("$380.00") && vip.contains("Barely used, with charger."));
    }

    @Test
    public void signedOutTheSellTabSignsInFirstThenOpensTheForm() {
        host.home().findViewById(R.id.MainPage_tabPostAdLty).performClick();
        host.submitSignIn("alice@example.com", "alice123");
        host.waitFor(PostAdActivity.class, 10000);
    }

    @Test
    public void photosTakenPickedDraggedAndRemovedUploadDespiteABusyServerAndTheAdKeepsTheirOrder() throws Exception {
        signIn();
        PostAdActivity form = edit("5001");
        // When an ad is being edited, the photos row opens the camera screen.
        form.findViewById(R.id.post_ad_photos).performClick();
        CameraActivity camera = host.waitFor(CameraActivity.class, 5000);
        shoot(camera);
        // The album button launches an outside intent. The picked URI's bytes are registered with
        // the content resolver before the result is answered, so the app can read them.
        camera.findViewById(R.id.camera_album_btn).performClick();
        host.run(100);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg()));
        host.answer(host.outside.get(0), Activity.RESULT_OK, new Intent().setData(picked));
        host.run(1000);
        EBayImageSliderView slider = (EBayImageSliderView) camera.findViewById(R.id.camera_image_slider);
        // 4 = the ad's 2 pictures + 1 shot + 1 picked picture.
        assertEquals(4, slider.getItemCount());
        // The shot (third, after the ad's two pictures) is dragged to the front, then the ad's first picture removed.
        View shot = slider.getItemAt(2);
        // A long press starts the drag. Two moves of one item width each carry the shot from index
        // 2 to index 0, and the release lands at the same -2 widths.
        touch(shot, MotionEvent.ACTION_DOWN, 0);
        host.run(ViewConfiguration.getLongPressTimeout() + 100);
        for (int i = 1; i <= 2; i++) {
            touch(shot, MotionEvent.ACTION_MOVE, -i * shot.getWidth());
            host.run(100);
        }
        touch(shot, MotionEvent.ACTION_UP, -2 * shot.getWidth());
        assertEquals(shot, slider.getItemAt(0));
        View dark = slider.getItemAt(1);
        // A tap on the item at index 1 comes before its trash button is clicked, and the item
        // count drops from 4 to 3.
        touch(dark, MotionEvent.ACTION_DOWN, 0);
        touch(dark, MotionEvent.ACTION_UP, 0);
        dark.findViewById(R.id.ItemImageSlider_trash).performClick();
        assertEquals(3, slider.getItemCount());
        // Tells the stub server to be busy on uploads. call() returns a string that starts with
        // the status, and 204 confirms the server took the setting. The submit below must still
        // get through.
        assertEquals("204", AppHost.call("PUT", "/stub/busy-uploads", "1").substring(0, 3));
        camera.findViewById(R.id.camera_done).performClick();
        host.run(300);
        submit(form);
        // The form only closes after the uploads and the save succeed, within the 300 × 50 ms that
        // submit() waits.
        assertTrue(form.isDestroyed());

        List<Integer> colours = new ArrayList<Integer>();
        // The server's picture order is read through each extra-large URL, so the expected order
        // is the shot, the ad picture that stayed, and then the picked picture.
        for (EBayPicture picture : load("5001").getPictureList()) colours.add(colour(picture.getExtraLarge()));
        // The picked picture comes out black too: Robolectric's bitmaps keep no pixels through scaling.
        assertEquals("[" + BLACK + ", " + SEED_LIGHT + ", " + BLACK + "]", colours.toString());
    }

    @Test
    public void pickingMorePhotosThanTheFreeSlotsStopsAtTheLimitAndSaysSo() throws Exception {
        signIn();
        PostAdActivity form = edit("5001");
        form.findViewById(R.id.post_ad_photos).performClick();
        CameraActivity camera = host.waitFor(CameraActivity.class, 5000);
        camera.findViewById(R.id.camera_album_btn).performClick();
        host.run(100);
        // 12 gallery pictures picked at once beside the ad's 2, with room for 10 in all
        Intent picked = new Intent();
        for (int i = 1; i <= 12; i++) {
            Uri uri = Uri.parse("content://media/external/images/media/" + i);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg()));
            if (i == 1) picked.setClipData(ClipData.newRawUri("", uri)); else picked.getClipData().addItem(new ClipData.Item(uri));
        }
        host.answer(host.outside.get(0), Activity.RESULT_OK, picked);
        // All 12 pictures are decoded before the slider fills: 2 existing + 8 accepted = 10, and 4
        // are dropped.
        host.run(2000);
        assertEquals(10, ((EBayImageSliderView) camera.findViewById(R.id.camera_image_slider)).getItemCount());
        // the slider has no slot past the limit: what tells the user the rest were left out is the message
        assertEquals(camera.getString(R.string.MaxPhotos), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theCategorysPaidOptionsComeWithTheAnswerAndTheAdStaysWithoutThem() throws Exception {
        signIn();
        // Holds either the saved ad or the exception; await only waits for the slot to become
        // non-null.
        final Object[] saved = {null};
        EBayAdManager.getInstance().updateAd(load("5002"), new ObjectResponseHandler<EBayAd>() {
            public void onSuccess(EBayAd ad) { saved[0] = ad; }
            public void onFailure(EBayResponseException e) { saved[0] = e; }
        }, requests(), "SAVE");
        await(saved);
        // Nothing in the app reads the options it is offered (no purchase flow): read where the parser keeps them.
        java.lang.reflect.Field field = EBayAd.class.getDeclaredField("featureForPostAdList");
        // The field is private, so access has to be forced before it can be read.
        field.setAccessible(true);
        StringBuilder offered = new StringBuilder();
        for (EBayFeatureForPostAd feature : (List<EBayFeatureForPostAd>) field.get(saved[0])) {
            offered.append(feature.getFeatureName()).append(feature.getFeatureOptionList().size()).append(' ');
        }
        // Each entry is the feature name followed by its option count and a space: the first
        // feature has 1 option and the second has 2.
        assertEquals("AD_URGENT1 AD_GP_TOP_AD2 ", offered.toString());
        EBayAd ad = load("5002");
        // Reloading from the server shows that saving gave the ad none of the feature types, so
        // only being offered them buys nothing.
        for (EBayFeature.FeatureAdType type : EBayFeature.FeatureAdType.values()) assertFalse(type.toString(), ad.hasFeature(type));
    }

    @Test
    public void myAdsListTheUsersAdsAndEditMarkAsSoldAndDeleteReachTheServer() throws Exception {
        signIn();
        HomePageActivity home = host.home();
        home.findViewById(R.id.MainPage_tabProfileLty).performClick();
        ProfileActivity profile = host.waitFor(ProfileActivity.class, 5000);
        // Time for the profile to fetch and render the user's ads. The count of 3 and the missing
        // listing show which of the user's ads the list holds.
        host.run(1500);
        String shown = AppHost.describe(profile);
        assertTrue(shown, shown.contains("My ads (3)") && shown.contains("iPhone 12 128GB, good condition") && !shown.contains("Free sofa"));

        // myAdOption counts only the visible edit buttons, in view-tree order, so index 0 is the
        // first ad shown.
        myAdOption(profile, 0, "Edit");
        PostAdActivity form = host.waitFor(PostAdActivity.class, 5000);
        host.run(1000);
        shown = AppHost.describe(form);
        // The form loaded the existing ad: the edit marker, both photos, the location and the
        // brand are all shown.
        assertTrue(shown, shown.contains("[Edit]") && shown.contains("2 photos selected") && shown.contains("Tampines Central") && shown.contains("Apple"));
        type(form, "Title", "iPhone 12 128GB, price drop");
        submit(form);
        host.run(1000);
        shown = AppHost.describe(host.current());
        // After an edit the app returns to the same ProfileActivity instance, and that instance
        // shows the new title.
        assertTrue(shown, host.current() == profile && shown.contains("iPhone 12 128GB, price drop"));
        // Editing without touching the photos keeps the picture count at 2.
        assertEquals(2, load("5001").getPictureList().size());

        myAdOption(profile, 1, "Mark as sold");
        host.run(1000);
        assertTrue(load("5002").isSoldOut());
        myAdOption(profile, 0, "Delete");
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(1000);
        // load() returns null once the server fails to find the ad, and the list count drops to 2.
        assertNull(load("5001"));
        shown = AppHost.describe(profile);
        assertTrue(shown, shown.contains("My ads (2)") && !shown.contains("price drop"));
    }

    @Test
    public void anEditSendsAnUntouchedDateAsTheAdHadItAndThePickerOpensOnIt() throws Exception {
        signIn();
        PostAdActivity form = edit("5001");
        view(form, EBayPostAdField.class, "Bought on").performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Month index 2 is stored as "/03/".
        date.updateDate(2024, 2, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        submit(form);
        assertTrue(attributes(load("5001")).contains("purchase_date=2024/03/15"));

        form = edit("5001");
        view(form, EBayPostAdField.class, "Bought on").performClick();
        date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker reopens on the stored date and shows the zero-based month 2 again.
        assertEquals("2024 2 15", date.getDatePicker().getYear() + " " + date.getDatePicker().getMonth() + " " + date.getDatePicker().getDayOfMonth());
        // Cancelling leaves the date untouched, and the second submit must send it back unchanged.
        date.cancel();
        submit(form);
        assertTrue(attributes(load("5001")).contains("purchase_date=2024/03/15"));
    }

    @Test
    public void anEmptyRequiredFieldStopsTheFormAndTheServersRefusalOfAModelShowsOnItsRow() throws Exception {
        signIn();
        PostAdActivity form = edit("5001");
        type(form, "Title", "");
        // With an empty required field the form stays open and the error shows on that input.
        shadowOf(form).clickMenuItem(R.id.action_form_done);
        host.run(500);
        assertEquals("Please fill in this field", view(form, EBayPostAdInput.class, "Title").getError());
        assertFalse(form.isFinishing());

        type(form, "Title", "iPhone 12 128GB");
        // Typing a value clears the error without another submit.
        assertNull(view(form, EBayPostAdInput.class, "Title").getError());
        view(form, EBayPostAdField.class, "Model").performClick();
        ListAdapter models = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        // Exactly two models are offered for the ad's current brand.
        assertEquals("iPhone 12, iPhone 13", models.getItem(0) + ", " + models.getItem(1));
        assertEquals(2, models.getCount());
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        // Switching the brand after a model is chosen lets the client send a pair that the server
        // refuses.
        choose(form, "Brand", "Samsung");
        shadowOf(form).clickMenuItem(R.id.action_form_done);
        host.run(1500);
        // The server's refusal is shown on the Model row, and the ad on the server keeps its old
        // attributes.
        assertEquals("Not offered for this brand", view(form, EBayPostAdField.class, "Model").getError());
        assertEquals("{condition=used, mobile_brand=apple}", attributes(load("5001")));
    }

    // ---------------------------------------------------------------- the user's and the device's part

    private void signIn() {
        // Signs in directly through the profile manager, without the UI, for tests that start
        // already signed in.
        final Object[] done = {null};
        EBayProfileManager.getInstance().login(new ObjectResponseHandler<com.ebay.kijiji.model.profile.EBayProfile>() {
            public void onSuccess(com.ebay.kijiji.model.profile.EBayProfile profile) { done[0] = profile; }
            public void onFailure(EBayResponseException e) { done[0] = e; }
        }, "alice@example.com", "alice123", requests(), "LOGIN");
        await(done);
        assertTrue(EBayProfileManager.getInstance().isLogged());
    }

    /** The form for one of the user's ads, opened as My ads opens it. */
    private PostAdActivity edit(String adId) {
        // Opens the form with the same extras that the My ads screen uses, then waits 1.5 s for
        // the ad to load into it.
        host.start(new Intent(RuntimeEnvironment.getApplication(), PostAdActivity.class)
                .putExtra("POSTAD_FORM_TYPE", 1).putExtra("POSTAD_FORM_ADID", adId).putExtra("END_ACTIVITY_BY_OWN", true));
        PostAdActivity form = host.waitFor(PostAdActivity.class, 5000);
        host.run(1500);
        return form;
    }

    /** Done on the form: it closes once the photos are uploaded and the server has the ad. */
    private void submit(PostAdActivity form) {
        shadowOf(form).clickMenuItem(R.id.action_form_done);
        // Waits up to 300 × 50 ms = 15 s and does not fail on its own; callers assert on the
        // outcome.
        for (int i = 0; i < 300 && !form.isDestroyed(); i++) host.run(50);
    }

    private void shoot(CameraActivity camera) {
        SurfaceView preview = (SurfaceView) camera.findViewById(R.id.camera_preview_view);
        // Robolectric's fake surface never reports being created, so the callbacks are fired by
        // hand so the preview can start before the capture.
        for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(preview.getHolder());
        camera.findViewById(R.id.camera_capture_image_button).performClick();
        host.run(500);
    }

    private void choose(Activity form, String row, String value) {
        view(form, EBayPostAdField.class, row).performClick();
        AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < list.getListView().getAdapter().getCount(); i++) {
            // Clicks every item whose text equals the value. When nothing matches, nothing is
            // clicked, and the failure only shows in the caller's later asserts.
            if (value.equals(list.getListView().getAdapter().getItem(i))) shadowOf(list).clickOnItem(i);
        }
    }

    private void myAdOption(ProfileActivity profile, int ad, String option) {
        List<View> buttons = new ArrayList<View>();
        // Collects the shown edit buttons in the order all() walks the tree; get(ad) throws if
        // fewer ads are shown than the index.
        for (View v : all(profile.getWindow().getDecorView(), View.class)) if (v.getId() == R.id.eBayAdGridViewEdit && v.isShown()) buttons.add(v);
        buttons.get(ad).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < options.getListView().getAdapter().getCount(); i++) {
            if (option.equals(options.getListView().getAdapter().getItem(i))) shadowOf(options).clickOnItem(i);
        }
    }

    private static void touch(View v, int action, float dx) {
        long now = SystemClock.uptimeMillis();
        // The point is (10 + dx, 10) in the view's coordinates, with the same down and event
        // times. For example, dx = -2 × width moves the finger two item widths to the left.
        MotionEvent e = MotionEvent.obtain(now, now, action, 10 + dx, 10, 0);
        v.dispatchTouchEvent(e);
        // Returns the event to the MotionEvent pool once it has been dispatched.
        e.recycle();
    }

    private static void type(Activity a, String hint, String text) {
        // Finds the input by its hint or text and sets the EditText inside it.
        AppHost.find(view(a, EBayPostAdInput.class, hint), EditText.class).setText(text);
    }

    // ---------------------------------------------------------------- reading back

    private List<EBayAd> search(EBaySearchQuery query) {
        final Object[] got = {null};
        // Asks for page 0 with 20 results. A failure leaves the exception in the slot, and the
        // cast on return then throws.
        EBayAdManager.getInstance().search(new com.ebay.kijiji.manager.ad.handler.AdResponseHandler<EBayPage<EBayAd>>() {
            public void onSuccess(EBayPage<EBayAd> page) { got[0] = page.getList(); }
            public void onFailure(EBayResponseException e) { got[0] = e; }
        }, query, 0, 20, false, new EBayNetworkCache(false), requests(), "SEARCH");
        await(got);
        return (List<EBayAd>) got[0];
    }

    /** The ad as the server has it now, or null when it has none. */
    private EBayAd load(String adId) {
        final Object[] got = {null};
        EBayAdManager.getInstance().getAdById(new ObjectResponseHandler<EBayAd>() {
            public void onSuccess(EBayAd ad) { got[0] = ad; }
            public void onFailure(EBayResponseException e) { got[0] = e; }
        }, adId, new EBayNetworkCache(false), requests(), "LOAD");
        await(got);
        // Any failure, including an ad that no longer exists, becomes null, which the delete test
        // relies on.
        return got[0] instanceof EBayAd ? (EBayAd) got[0] : null;
    }

    /** Runs the app until the server's answer is in the box. */
    private void await(Object[] answer) {
        // Polls up to 200 × 50 ms = 10 s, then fails with a message if no callback has filled the
        // slot.
        for (int i = 0; i < 200 && answer[0] == null; i++) host.run(50);
        assertNotNull("no answer from the server", answer[0]);
    }

    private static String attributes(EBayAd ad) {
        // Sorted by attribute name, so that toString gives a stable "{a=x, b=y}". A repeated name
        // keeps the last value.
        java.util.TreeMap<String, String> values = new java.util.TreeMap<String, String>();
        for (EBayAdAttributeForDisplay a : ad.getAttributeList()) values.put(a.getName(), a.getSearchValue());
        return values.toString();
    }

    private static EBayAPIRequestManager requests() {
        // Each call builds a new request manager on the application context.
        return new EBayAPIRequestManager(RuntimeEnvironment.getApplication());
    }

    /** A picture in the gallery. */
    private static byte[] jpeg() throws Exception {
        // A new TYPE_INT_RGB image has only zero pixels, so the JPEG is a 64×48 black picture.
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Which of the test's colours the picture at the URL shows (JPEG shifts them a little). */
    private static int colour(String url) throws Exception {
        BufferedImage img = ImageIO.read(new URL(url));
        // Samples the centre pixel with alpha masked off and snaps it to the nearest palette
        // colour, because JPEG shifts colours slightly. For example, 0x010203 is at distance 6
        // from BLACK. The strict < keeps the earlier colour on a tie.
        int rgb = img.getRGB(img.getWidth() / 2, img.getHeight() / 2) & 0xFFFFFF, best = -1;
        for (int c : new int[]{BLACK, SEED_DARK, SEED_LIGHT}) {
            if (best < 0 || distance(c, rgb) < distance(best, rgb)) best = c;
        }
        return best;
    }

    private static int distance(int a, int b) {
        // Sum of the absolute differences of the red, green and blue channels. a >> 16 needs no
        // mask because both inputs are 24-bit values. Example: distance(0x000000, 0x010203) = 1 +
        // 2 + 3 = 6.
        return Math.abs((a >> 16) - (b >> 16)) + Math.abs((a >> 8 & 0xFF) - (b >> 8 & 0xFF)) + Math.abs((a & 0xFF) - (b & 0xFF));
    }

    private static <T extends View> T view(Activity a, Class<T> type, String text) {
        // Fails with a dump of the screen from AppHost.describe, so a missing row shows what was
        // on screen instead.
        T v = view(a.getWindow().getDecorView(), type, text);
        assertNotNull("no " + type.getSimpleName() + " with " + text + " in " + AppHost.describe(a), v);
        return v;
    }

    /** The first view of the type that holds (or is) a TextView with this text or hint. */
    private static <T extends View> T view(View root, Class<T> type, String text) {
        // Returns the first view of the type, in all() order, that has a TextView inside it (or is
        // one) whose text or hint matches exactly.
        for (T v : all(root, type)) {
            for (TextView t : all(v, TextView.class)) if (text.equals(t.getText().toString()) || text.equals(String.valueOf(t.getHint()))) return v;
        }
        return null;
    }
}
