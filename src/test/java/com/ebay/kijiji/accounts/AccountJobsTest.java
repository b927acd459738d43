/*
 * Runs the account and profile screens end to end against a local server, starting from home. The
 * scenarios cover sign-in and registration, with their local and server-side checks, plus social
 * sign-in through stub properties and password reset. They also cover sign-out and a session that
 * ends on 401, profile viewing, editing, pictures and rotation, following, and paged user search.
 * Each test gets a fresh server and a signed-out profile manager from `startHome`, and the
 * `@After` method clears both again. Helpers drive the screens, read views by id or visible text,
 * and reach the server directly through `AppHost.call` to check stored state or to act as other
 * users.
 */
package com.ebay.kijiji.accounts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ebay.kijiji.AppHost;
import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.camera.CameraActivity;
import com.ebay.kijiji.activity.camera.imagezoomcrop.ImageCropActivity;
import com.ebay.kijiji.activity.discover.EBayDiscoverActivity;
import com.ebay.kijiji.activity.home.HomePageActivity;
import com.ebay.kijiji.activity.profile.EditProfileActivity;
import com.ebay.kijiji.activity.profile.ProfileActivity;
import com.ebay.kijiji.activity.profile.SignInAndRegistrationActivity;
import com.ebay.kijiji.activity.search.EBayRecentSearchActivity;
import com.ebay.kijiji.activity.search.EBaySearchResultActivity;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.utils.MemoryUtils;
import com.ebay.kijiji.view.EBayProfileInputField;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static com.ebay.kijiji.AppHost.all;
import static com.ebay.kijiji.AppHost.call;
import static com.ebay.kijiji.AppHost.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Accounts and profiles, from the launcher against the API stand-in (seed users alice and ben). */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Created anew by `startHome` for every test.
     */
    private AppHost host;
    /**
     * The home screen of the current host, from which tabs and menu rows are opened.
     */
    private HomePageActivity home;

    @Test
    public void signInChecksItsFieldsAndThePasswordThenTheMenuAndBottomBarShowTheUser() throws Exception {
        startHome();
        reply("5001", "buyer@example.com"); // an unread conversation waits for alice
        SignInAndRegistrationActivity s = landing();
        // The first tap only opens the sign-in form; the button is looked up again after the short
        // run.
        s.findViewById(R.id.sign_in_btn).performClick();
        host.run(100);
        View login = s.findViewById(R.id.sign_in_btn);
        // Checks run in a fixed order: empty email, malformed email, empty password, then a wrong
        // password that only the server refuses. Each fix moves to the next check.
        login.performClick();
        assertEquals("Please enter your email", error(s, R.id.sign_in_email_address));
        type(s, R.id.sign_in_email_address, "alice@example");
        login.performClick();
        assertEquals("Please enter a valid email", error(s, R.id.sign_in_email_address));
        type(s, R.id.sign_in_email_address, "alice@example.com");
        login.performClick();
        assertEquals("Please enter your password", error(s, R.id.sign_in_email_password));
        type(s, R.id.sign_in_email_password, "wrong1");
        login.performClick();
        // The wrong password fails at the server, so the test waits for its toast instead of
        // reading a field error.
        host.until("wrong password", () -> "Sign in failed: wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(EBayProfileManager.getInstance().isLogged());

        type(s, R.id.sign_in_email_password, "alice123");
        login.performClick();
        ProfileActivity mine = host.waitFor(ProfileActivity.class, 10000);
        // Signing in opens the user's own profile with the seed data's three ads and one follower.
        host.until("own profile", () -> shows(mine, "My ads (3)") && shows(mine, "Followers (1)"));
        assertEquals("Alice Tan", AppHost.text(home.findViewById(R.id.fragment_profile_menu_name)));
        assertNotNull(row(home, "Sign out"));
        TextView bubble = (TextView) home.findViewById(R.id.MainPage_tabBtnBubble);
        // The bubble counts the unread conversation created at the start of the test.
        host.until("unread bubble", () -> bubble.isShown() && "1".contentEquals(bubble.getText()));
    }

    @Test
    public void registerRefusesAMismatchAndATakenEmailThenSignsTheNewAccountIn() throws Exception {
        startHome();
        SignInAndRegistrationActivity s = landing();
        s.findViewById(R.id.reg_btn).performClick();
        host.run(100);
        type(s, R.id.registration_name, "Carol");
        type(s, R.id.registration_email_address, "alice@example.com");
        type(s, R.id.registration_email_password, "carol123");
        type(s, R.id.registration_email_confirm_password, "carol124");
        // The password mismatch is caught on the device, so its error is read without running the
        // host.
        s.findViewById(R.id.registration_btn).performClick();
        assertEquals("The passwords do not match", error(s, R.id.registration_email_confirm_password));
        type(s, R.id.registration_email_confirm_password, "carol123");
        s.findViewById(R.id.registration_btn).performClick();
        // The taken email is reported by the server, so the error shows only after the request
        // returns.
        host.until("taken email", () -> "This email is already registered".equals(String.valueOf(error(s, R.id.registration_email_address))));

        type(s, R.id.registration_email_address, "carol@example.com");
        s.findViewById(R.id.registration_btn).performClick();
        ProfileActivity mine = host.waitFor(ProfileActivity.class, 10000);
        host.until("new profile", () -> shows(mine, "Carol") && shows(mine, "My ads (0)"));
        String id = EBayProfileManager.getInstance().getLoggedProfile().getId();
        // The new account's nickname is stored at the server, and a fresh login with its password
        // succeeds there.
        assertTrue(call("GET", "/profile.example/api/users/" + id + "/profile", null).contains("\"nickname\":\"Carol\""));
        assertTrue(call("POST", "/api.example/api/users/login", "username=carol%40example.com&password=carol123").startsWith("200"));
    }

    @Test
    public void facebookSignInLogsInTheAccountOfItsEmailWithItsNameAndPicture() throws Exception {
        startHome();
        SignInAndRegistrationActivity s = landing();
        File png = new File(home.getCacheDir(), "facebook.png");
        ImageIO.write(new BufferedImage(80, 80, BufferedImage.TYPE_INT_RGB), "png", png);
        // The stub social sign-in reads its account from these system properties, and the
        // `finally` block clears them so later tests are unaffected.
        System.setProperty("stub.facebook.email", "dave@example.com");
        try {
            // an account whose name can't be read stops the sign-in, and the loading dialog goes
            s.findViewById(R.id.facebookLogin).performClick();
            // With an email but no name, the sign-in is refused with the FbGetIDFailed text.
            host.until("refused", () -> s.getString(R.string.FbGetIDFailed).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            System.setProperty("stub.facebook.name", "Dave");
            System.setProperty("stub.facebook.picture", png.toURI().toString());
            s.findViewById(R.id.facebookLogin).performClick();
            ProfileActivity mine = host.waitFor(ProfileActivity.class, 10000);
            // The second attempt signs in the account of the stub email, using the stub name.
            assertEquals("dave@example.com", EBayProfileManager.getInstance().getLoggedProfile().getEmail());
            assertEquals("Dave", EBayProfileManager.getInstance().getLoggedProfile().getNickname());
            host.until("own profile", () -> shows(mine, "My ads (0)"));
            String id = EBayProfileManager.getInstance().getLoggedProfile().getId();
            // Both the nickname and the picture read from the file URI must reach the server.
            host.until("name and picture at the server", () -> call("GET", "/profile.example/api/users/" + id + "/profile", null).contains("\"nickname\":\"Dave\"")
                    && call("GET", "/profile.example/api/users/" + id + "/files/profilePic/small", null).startsWith("200"));
        } finally {
            System.clearProperty("stub.facebook.email");
            System.clearProperty("stub.facebook.name");
            System.clearProperty("stub.facebook.picture");
        }
    }

    @Test
    public void forgotPasswordSendsTheRequestForTheEmail() throws Exception {
        startHome();
        SignInAndRegistrationActivity s = landing();
        s.findViewById(R.id.sign_in_btn).performClick();
        host.run(100);
        type(s, R.id.sign_in_email_address, "nobody@example.com");
        s.findViewById(R.id.forgetPasswordTV).performClick();
        host.run(100);
        // The email typed on the sign-in form is carried over into the forgot-password form.
        assertEquals("nobody@example.com", AppHost.text(s.findViewById(R.id.forgot_pw_email_address)));
        s.findViewById(R.id.forgot_pw_btn).performClick();
        // An unknown email is refused by the server with a toast.
        host.until("unknown email", () -> "An account with this email was not found".equals(ShadowToast.getTextOfLatestToast()));

        type(s, R.id.forgot_pw_email_address, "ben@example.com");
        s.findViewById(R.id.forgot_pw_btn).performClick();
        // A known email returns to home and shows a confirmation dialog there.
        host.until("the dialog on home", () -> host.current() == home && ShadowDialog.getLatestDialog() != null);
        assertEquals("We have sent you an email to reset your password", AppHost.text(ShadowDialog.getLatestDialog().findViewById(R.id.signInDialogText)));
    }

    @Test
    public void signOutDropsThePushTokenAtTheServerAndClearsTheProfile() throws Exception {
        startHome();
        signIn("alice@example.com", "alice123");
        // The device's push token, saved once the app registered for pushes.
        String token = MemoryUtils.getStringData("gcm_token");
        // Each poll posts another reply and reads the pushes, since push registration finishes
        // asynchronously.
        host.until("push registered", () -> reply("5001", "buyer@example.com") && pushes(token).contains("Still available?"));

        row(home, "Sign out").performClick();
        host.run(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        assertFalse(EBayProfileManager.getInstance().isLogged());
        assertEquals("You have signed out", ShadowToast.getTextOfLatestToast());
        assertNotNull(row(home, "Sign in"));
        // Gives the token removal at the server time to finish.
        host.run(1000);
        reply("5001", "buyer@example.com");
        // `pushes` returns only what arrived since the previous look, so an empty list means the
        // reply after sign-out was not pushed.
        assertEquals("[]", pushes(token));
    }

    @Test
    public void aRequestAnsweredWith401EndsTheSession() throws Exception {
        startHome();
        signIn("alice@example.com", "alice123");
        // The new server has no record of the session, so the next authenticated request gets a
        // 401.
        AppHost.startServer(); // a fresh server knows no session
        row(home, "My profile").performClick();
        host.until("signed out", () -> !EBayProfileManager.getInstance().isLogged() && row(home, "Sign in") != null);
    }

    @Test
    public void profilesShowAdsAndFollowsAndTheOwnOneIsEditedAndSaved() throws Exception {
        startHome();
        ProfileActivity mine = signIn("alice@example.com", "alice123");
        host.until("own profile", () -> shows(mine, "Followers (1)"));
        // Opens the follower list and then a follower's profile with their ads and follow state.
        text(mine, "Followers (1)").performClick();
        host.until("ben among alice's followers", () -> text(mine, "Ben Lim") != null);
        text(mine, "Ben Lim").performClick();
        host.run(200);
        Activity ben = host.current();
        host.until("ben's profile", () -> shows(ben, "Free sofa, must collect") && shows(ben, "Ads (3)") && shows(ben, "Following (1)") && shows(ben, "Follow"));
        ben.finish();
        host.run(200);

        mine.findViewById(R.id.profile_btn_edit).performClick();
        EditProfileActivity edit = host.waitFor(EditProfileActivity.class, 5000);
        field(edit, R.id.edit_profile_nickname, "Alice T");
        field(edit, R.id.edit_profile_alias, "alice-t");
        field(edit, R.id.edit_profile_phone, "+65 9123");
        shadowOf(edit).clickMenuItem(R.id.action_form_done);
        // A plus sign makes the phone invalid; the error is set locally and nothing is sent.
        assertEquals("Use only digits and spaces for the phone number", ((EBayProfileInputField) edit.findViewById(R.id.edit_profile_phone)).getError());
        field(edit, R.id.edit_profile_phone, "9123 4567");
        shadowOf(edit).clickMenuItem(R.id.action_form_done);
        // A valid save returns to the own profile, which shows the new nickname.
        host.until("saved", () -> host.current() == mine && shows(mine, "Alice T"));
        String saved = call("GET", "/profile.example/api/users/1001/profile", null);
        // User 1001 is the signed-in seed account; the stored JSON must hold all three edited
        // values.
        assertTrue(saved, saved.contains("\"nickname\":\"Alice T\",\"alias\":\"alice-t\"") && saved.contains("\"phone\":\"9123 4567\""));
    }

    @Test
    public void aProfileTurnedAroundIsRecreatedAndStillShown() throws Exception {
        startHome();
        ProfileActivity mine = signIn("alice@example.com", "alice123");
        host.until("own profile", () -> shows(mine, "My ads (3)"));
        mine.recreate(); // the device turns: the screen is made again from its saved state
        host.run(300);
        Activity again = host.current();
        // The recreated screen is a new `ProfileActivity` instance that is not finishing.
        assertTrue(AppHost.describe(again), again instanceof ProfileActivity && again != mine && !again.isFinishing());
        host.until("the restored profile", () -> shows(again, "My ads (3)") && shows(again, "Followers (1)"));
    }

    @Test
    public void profileAndCoverPicturesArePickedCroppedUploadedAndShown() throws Exception {
        startHome();
        File jpeg = new File(home.getCacheDir(), "picked.jpg");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ProfileActivity mine = signIn("alice@example.com", "alice123");
        // No profile picture exists before the upload.
        assertTrue(call("GET", "/profile.example/api/users/1001/files/profilePic/small", null).startsWith("404"));

        // The profile picture goes through the crop screen before uploading.
        pick(mine, R.id.userImage, jpeg);
        ImageCropActivity crop = host.waitFor(ImageCropActivity.class, 5000);
        crop.findViewById(R.id.image_crop_done).performClick();
        host.until("picture uploaded", () -> call("GET", "/profile.example/api/users/1001/files/profilePic/small", null).startsWith("200"));
        // The cover picture is uploaded without waiting for a crop screen.
        pick(mine, R.id.coverImage, jpeg);
        host.until("cover uploaded", () -> call("GET", "/profile.example/api/users/1001/files/coverImage/large", null).startsWith("200"));

        row(home, "My profile").performClick();
        host.until("a new own profile", () -> host.current() != mine && host.current() instanceof ProfileActivity);
        ImageView picture = (ImageView) host.current().findViewById(R.id.userImage);
        // A freshly opened profile loads the uploaded picture; success is judged by the drawable's
        // class name.
        host.until("the uploaded picture", () -> picture.getDrawable() != null && picture.getDrawable().getClass().getName().equals("com.squareup.picasso.PicassoDrawable"));
    }

    @Test
    public void followAndUnfollowFromAProfileFoundInDiscover() throws Exception {
        startHome();
        ProfileActivity mine = signIn("alice@example.com", "alice123");
        // The signed-in seed user follows nobody at the start.
        host.until("own profile", () -> shows(mine, "Following (0)"));
        row(mine, "Discover").performClick();
        EBayDiscoverActivity discover = host.waitFor(EBayDiscoverActivity.class, 5000);
        host.until("users", () -> text(discover, "Ben Lim") != null);
        text(discover, "Ben Lim").performClick();
        host.until("ben's profile", () -> host.current() instanceof ProfileActivity && host.current() != mine && shows(host.current(), "Ben Lim"));
        TextView follow = (TextView) host.current().findViewById(R.id.profile_btn_follow);
        assertEquals("Follow", follow.getText().toString());

        follow.performClick();
        // Following writes user 1001 into user 1002's followers at the server.
        host.until("followed", () -> call("GET", "/profile.example/api/users/1002/followers", null).contains("\"userId\":\"1001\""));
        assertEquals("Following", follow.getText().toString());
        host.run(1000); // the button checks the state with the server again
        follow.performClick();
        // Unfollowing leaves user 1002 with an empty follower list.
        host.until("unfollowed", () -> call("GET", "/profile.example/api/users/1002/followers", null).contains("\"users\":[]"));
        assertEquals("Follow", follow.getText().toString());
    }

    @Test
    public void usersAreSearchedByNameAPageAtATime() throws Exception {
        startHome();
        // Registers 22 matching users straight at the server, more than one page of results.
        for (int i = 1; i <= 22; i++) {
            call("POST", "/api.example/api/users", "<user:user-registration xmlns:user=\"u\"><user:email>member" + i
                    + "@example.com</user:email><user:password>secret1</user:password></user:user-registration>");
        }
        row(home, "Search").performClick();
        EBayRecentSearchActivity search = host.waitFor(EBayRecentSearchActivity.class, 5000);
        type(search, R.id.homeSearchBar, "Member");
        host.run(100);
        search.findViewById(R.id.searchUserHeader).performClick();
        EBaySearchResultActivity result = host.waitFor(EBaySearchResultActivity.class, 5000);
        RecyclerView list = (RecyclerView) result.findViewById(R.id.resultRecycleView);
        // The header reports all 22 matches while the adapter holds 21 items, and the seed user
        // does not match the search.
        host.until("first page", () -> shows(result, "22 results for \"member\"") && list.getAdapter().getItemCount() == 21);
        assertFalse(shows(result, "Alice Tan"));
        // Scrolling to the end of the first page loads the next one.
        list.smoothScrollToPosition(20);
        host.until("second page", () -> list.getAdapter().getItemCount() == 23);
    }

    /** The signed-in profile lives in a manager that outlasts the test. */
    @After
    public void signedOutAfterwards() {
        // Closes the screens first, then clears the profile, so no screen reacts to a cleared
        // profile while still open.
        AppHost.closeAll();
        EBayProfileManager.getInstance().clearLoggedProfile();
    }

    // ---------------------------------------------------------------- driving the app

    private void startHome() throws Exception {
        // A fresh server and a signed-out manager before any screen starts.
        AppHost.startServer();
        EBayProfileManager.getInstance().clearLoggedProfile();
        host = new AppHost();
        home = host.home();
    }

    /** The sign-in screen, opened by the profile tab of the bottom bar. */
    private SignInAndRegistrationActivity landing() {
        // While signed out, the profile tab opens the sign-in screen.
        home.findViewById(R.id.MainPage_tabProfileLty).performClick();
        return host.waitFor(SignInAndRegistrationActivity.class, 5000);
    }

    private ProfileActivity signIn(String email, String password) {
        landing();
        // Waits for both the profile screen and the manager's signed-in state, since either can be
        // ready first.
        host.submitSignIn(email, password);
        ProfileActivity mine = host.waitFor(ProfileActivity.class, 10000);
        host.until("signed in", () -> EBayProfileManager.getInstance().isLogged());
        return mine;
    }

    /** Taps a picture of the own profile, says yes, and picks the file from the gallery. */
    private void pick(ProfileActivity mine, int picture, File file) {
        mine.findViewById(picture).performClick();
        host.run(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CameraActivity camera = host.waitFor(CameraActivity.class, 5000);
        camera.findViewById(R.id.camera_album_btn).performClick();
        host.run(100);
        // Answers the gallery request that the album button sent outside the app with the picked
        // file's URI.
        host.answer(host.outside.get(host.outside.size() - 1), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The done button becomes usable only once the picture has been taken in.
        host.until("picture taken in", () -> camera.findViewById(R.id.camera_done).isEnabled());
        camera.findViewById(R.id.camera_done).performClick();
        host.run(100);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void field(Activity a, int id, String value) {
        ((EBayProfileInputField) a.findViewById(id)).getEditText().setText(value);
    }

    private static CharSequence error(Activity a, int id) {
        // Returns null when the field has no error.
        return ((EditText) a.findViewById(id)).getError();
    }

    private static boolean shows(Activity a, String text) {
        return text(a, text) != null;
    }

    /** The shown TextView with this text. */
    private static View text(Activity a, String text) {
        // Searches every `TextView` under the window and needs both visibility and an exact text
        // match; the first such view wins, and null means none.
        for (TextView t : all(a.getWindow().getDecorView(), TextView.class)) if (t.isShown() && text.contentEquals(t.getText())) return t;
        return null;
    }

    // ---------------------------------------------------------------- the server, as other users and the push service see it

    /** Someone signed out writes to the owner of the ad. */
    private static boolean reply(String adId, String email) {
        // Posts a reply as a signed-out sender and reports whether the server answered 201
        // Created.
        return call("POST", "/api.example/api/replies/reply-to-ad-conversation", "<reply:reply xmlns:reply=\"r\"><reply:ad-id>" + adId
                + "</reply:ad-id><reply:reply-email>" + email + "</reply:reply-email><reply:reply-message>Still available?</reply:reply-message></reply:reply>")
                .startsWith("201");
    }

    /** The pushes that the server sent to the device's token since the last look. */
    private static String pushes(String token) {
        // The answer starts with the three-digit status and one separator character, and
        // `substring(4)` keeps only the body that follows.
        return call("GET", "/push/" + token, null).substring(4);
    }
}
