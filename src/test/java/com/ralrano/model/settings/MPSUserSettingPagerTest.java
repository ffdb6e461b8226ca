/*
 * Robolectric tests of the user profile screen against the stub server. @Before resets the static
 * click guard, keeps the server-side account object that signIn returns, seeds the profile
 * preferences and waits until the department field shows the server's value. Tests work through
 * dialogs: fill types into the latest dialog's fields and taps its positive button, and
 * waitForAlert waits for a shown dialog with a given message. Server writes are checked on the
 * account object, local ones on Preferences. The tests cover email and phone changes, email
 * checks, password change, avatar pick, crop and upload, a crop result delivered to a recreated
 * screen, and the certificate flow.
 */
package com.ralrano.model.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ralrano.listeners.OnHeadChangeListener;
import com.ralrano.model.admin.create.SuperCreateHtmlSeePager;
import com.ralrano.model.main.TabMineCRTCFragment;
import com.ralrano.phone.crtc.R;
import com.ralrano.testing.StubServerTest;
import com.ralrano.utils.GKUtils;
import com.ralrano.utils.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MPSUserSettingPagerTest extends StubServerTest {

    /**
     * The server's record of the signed-in account; tests read it to see what the screen sent.
     */
    private JsonObject account;
    private MPSUserSettingPager pager;

    @Before
    public void open() throws Exception {
        Field last = GKUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        last.setLong(null, -1);
        account = signIn("zhangwei");
        // Keys and values alternate, so the loop below steps by two.
        String[] prefs = {"email", "zhangwei@example.com", "phone", "13800001001", "account_name", "zhangwei",
                "real_name", "张伟", "name", "张伟", "password", "crtc2026"};
        for (int i = 0; i < prefs.length; i += 2) {
            Preferences.putString(prefs[i], prefs[i + 1]);
        }
        pager = Robolectric.buildActivity(MPSUserSettingPager.class).setup().get();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The department comes only from the server, so waiting for it ensures the profile
                // has loaded before any test acts.
                return text(pager.findViewById(R.id.setting_department)).equals("工程部");
            }
        });
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    private static void tap(View v) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        v.performClick();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types into the latest dialog's fields (id, text, ...) and taps its positive button. */
    private static Dialog fill(Object... fields) {
        Dialog d = dialog();
        // Arguments alternate between a view id and its text; an odd count throws, and fill() with
        // no arguments only taps the button.
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        tap(d.findViewById(R.id.mps_dialog_positive));
        return d;
    }

    private void waitForAlert(final int message) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The latest dialog may have no message view, so the null check keeps the wait
                // from throwing; the text is compared with the resource string.
                View m = dialog().findViewById(R.id.mps_dialog_message);
                return dialog().isShowing() && m != null && text(m).equals(pager.getString(message));
            }
        });
    }

    @Test
    public void profileShowsTheServerDataAndChangesEmailAndPhone() throws Exception {
        assertEquals("zhangwei", text(pager.findViewById(R.id.setting_account)));
        assertEquals("********", text(pager.findViewById(R.id.setting_password)));
        LinearLayout attrs = (LinearLayout) pager.findViewById(R.id.user_attr_append_layout);
        // The appended attribute layout holds two children, and the second shows the combined
        // roles.
        assertEquals(2, attrs.getChildCount());
        assertEquals("讲师+班主任", text(attrs.getChildAt(1).findViewById(R.id.setting_append_content)));

        tap(pager.findViewById(R.id.setting_email_layout));
        fill(R.id.change_user_name, "zw@example.com");
        waitForAlert(R.string.change_email_success);
        assertEquals("zw@example.com", text(pager.findViewById(R.id.setting_email)));
        // A successful email change updates both the shown field and the server's account.
        assertEquals("zw@example.com", account.get("email").getAsString());

        tap(pager.findViewById(R.id.setting_mobile_layout));
        fill(R.id.change_user_name, "13912345678");
        waitForAlert(R.string.change_phone_success);
        assertEquals("13912345678", Preferences.getString("phone", ""));
        assertEquals("13912345678", account.get("phone").getAsString());

        // The phone is changed a second time to show the dialog works again after a success.
        tap(pager.findViewById(R.id.setting_mobile_layout));
        fill(R.id.change_user_name, "19912345678");
        waitForAlert(R.string.change_phone_success);
        assertEquals("19912345678", account.get("phone").getAsString());
    }

    @Test
    public void anEmailWithoutAtIsRefusedAndOneInUseIsTold() throws Exception {
        tap(pager.findViewById(R.id.setting_email_layout));
        Dialog d = fill(R.id.change_user_name, "zw.example.com");
        // An email without an @ is refused locally with a toast, and the dialog stays open, so the
        // next fill reuses it.
        assertEquals(pager.getString(R.string.edit_user_email_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());

        // The address is already taken by another account; the server refuses it and the account's
        // email stays unchanged.
        fill(R.id.change_user_name, "lina@example.com");
        waitForAlert(R.string.edit_user_email_exist);
        assertEquals("zhangwei@example.com", account.get("email").getAsString());
    }

    @Test
    public void passwordChangeIsCheckedByTheServer() throws Exception {
        tap(pager.findViewById(R.id.setting_password_layout));
        // A wrong old password is refused by the server, not by the dialog.
        fill(R.id.old_pwd, "wrong", R.id.new_pwd, "newpass1", R.id.re_pwd, "newpass1");
        waitForAlert(R.string.change_password_failed);

        tap(pager.findViewById(R.id.setting_password_layout));
        fill(R.id.old_pwd, "crtc2026", R.id.new_pwd, "newpass1", R.id.re_pwd, "newpass1");
        waitForAlert(R.string.change_password_success);
        assertEquals("newpass1", account.get("password").getAsString());
        // The server stores the new password while the local preference keeps only a mask.
        assertEquals("********", Preferences.getString("password", ""));
    }

    @Test
    public void avatarFromTheGalleryIsUploadedAndTheMineTabFollows() throws Exception {
        final List<String> heads = new ArrayList<String>();
        // The listener list is static, so the listener is removed at the end of the test.
        TabMineCRTCFragment.listeners.addListener(new OnHeadChangeListener() {
            @Override
            public void onHeadChanged(String iconUrl) {
                heads.add(iconUrl);
            }
        });
        tap(pager.findViewById(R.id.setting_head_layout));
        // The gallery choice starts an ACTION_PICK activity for result.
        tap(dialog().findViewById(R.id.from_gallery_btn));
        ShadowActivity shadow = shadowOf(pager);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // Registers IndexedImages under the media authority, so the screen's lookups of the picked
        // picture find row 7.
        Robolectric.setupContentProvider(IndexedImages.class, "media");
        File picked = new File(Environment.getExternalStorageDirectory(), "picked.jpg");
        FileOutputStream out = new FileOutputStream(picked);
        out.write(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        out.close();
        // Returning the picked file starts a crop activity whose output extra names the file the
        // crop should write.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        File cropped = new File(((Uri) crop.intent.getParcelableExtra("output")).getPath());
        // Moving the picked file to the crop's output path plays the part of the crop app.
        assertTrue(picked.renameTo(cropped));
        // The crop result carries no data; the screen reads the output file and uploads it.
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, null);

        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !heads.isEmpty();
            }
        });
        // The stub server hands back icon URLs under its qiniu/ path; the same URL reaches the
        // preference, the server account and the listener.
        assertTrue(heads.get(0).startsWith(server.baseUrl() + "qiniu/"));
        assertEquals(heads.get(0), Preferences.getString("icon", ""));
        assertEquals(heads.get(0), account.get("icon").getAsString());
        TabMineCRTCFragment.listeners.removeAllListeners();
    }

    @Test
    public void aCropEndingAfterTheScreenWasRecreatedIsStillUploaded() throws Exception {
        ActivityController<MPSUserSettingPager> screen = Robolectric.buildActivity(MPSUserSettingPager.class).setup();
        // The crop is started directly with the content Uri of the indexed row 7.
        screen.get().startPhotoZoom(Uri.parse("content://media/external/images/media/7"));
        Intent crop = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
        FileOutputStream out = new FileOutputStream(((Uri) crop.getParcelableExtra("output")).getPath());
        out.write(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        out.close();
        // The result arrives under request code 2 at a new instance made by recreate, so the
        // upload still happens although the instance that asked for the crop is gone.
        shadowOf(screen.recreate().get()).callOnActivityResult(2, Activity.RESULT_OK, null);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Preferences.getString("icon", "").startsWith(server.baseUrl() + "qiniu/");
            }
        });
        assertEquals(Preferences.getString("icon", ""), account.get("icon").getAsString());
    }

    /** The device's media store, where the picked picture is already indexed (row 7). */
    public static class IndexedImages extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // Every query returns one row with _ID 7, whatever Uri, selection or arguments are
            // passed; the other methods change nothing.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
            c.addRow(new Object[]{7});
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void certificateNameIsConfirmedThenViewedOnlineAndSentByEmail() throws Exception {
        tap(pager.findViewById(R.id.zs_layout));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The first certificate dialog is the name confirmation, with the ID number
                // already filled in from the server.
                return dialog().isShowing() && dialog().findViewById(R.id.num_user_input) != null;
            }
        });
        assertEquals("110101199001011234", text(dialog().findViewById(R.id.num_user_input)));
        // Confirming the name updates the real-name field and opens a choice dialog that reuses
        // the gallery and camera button ids for viewing online and sending by email.
        fill(R.id.name_input, "张小伟");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog().isShowing() && dialog().findViewById(R.id.from_gallery_btn) != null;
            }
        });
        assertEquals("张小伟", text(pager.findViewById(R.id.setting_realname)));

        tap(dialog().findViewById(R.id.from_gallery_btn));
        Intent online = shadowOf(pager).getNextStartedActivity();
        assertEquals(SuperCreateHtmlSeePager.class.getName(), online.getComponent().getClassName());
        // The online view is opened as shareable HTML.
        assertTrue(online.getBooleanExtra("html_shareable", false));

        tap(pager.findViewById(R.id.zs_layout));
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return dialog().isShowing() && dialog().findViewById(R.id.from_camare_btn) != null;
            }
        });
        tap(dialog().findViewById(R.id.from_camare_btn));
        // The email dialog comes filled with the account's email, so fill() with no fields only
        // confirms it.
        assertEquals("zhangwei@example.com", text(dialog().findViewById(R.id.name_input)));
        fill();
        waitForAlert(R.string.check_certificate_email_success);
        // The server records exactly one certificate mail request.
        assertEquals(1, server.data("settings").getAsJsonArray("certificate_mails").size());
    }
}
