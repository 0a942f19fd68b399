/*
 * Drives the identity and authorization screens end to end, from the home activity through the
 * auth list, the identity form, the city picker and photo capture, checking toasts, labels and the
 * credit limit that comes back. A Media content provider, registered under the media authority,
 * answers media-store queries. It shares its static file with pickPhoto, so the provider, the
 * camera or gallery answer and the app all see the same JPEG. Whether locating succeeds depends on
 * the loan.location system property, which is cleared after each test so the next one starts
 * without a location.
 */
package cn.telvotro.android.loan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.telvotro.android.loan.fragment.IdentifyInfoFragment;
import cn.telvotro.android.loan.fragment.web.WebFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs the app: the ID photos are decoded natively
public class AuthTest extends AppTestBase {

    @After
    public void noLocation() {
        // Without this, a location set by one test would leak into the next, and
        // identityInfoSaysWhatIsMissingOrWrong needs locating to fail.
        System.clearProperty("loan.location");
    }

    /**
     * Children of a flow layout alternate items and separators, so items sit at even indices: 0, 2
     * and 4 in the required row.
     */
    private static TextView label(ViewGroup flow, int i) {
        return flow.getChildAt(i).findViewById(R.id.tv);
    }

    /**
     * Returns only once the required-items flow layout has children, since they appear after the
     * page has been followed rather than at once.
     */
    private static SubPageAct myAuth(LoanAct home) {
        click(home, R.id.promoteBtn);
        SubPageAct auth = follow(home);
        waitFor(() -> ((ViewGroup) auth.findViewById(R.id.flowLayout)).getChildCount() > 0);
        return auth;
    }

    @Test
    public void myAuthShowsItemsInRowsAndOpensTheirLinks() {
        loggedInUser();
        SubPageAct auth = myAuth(Robolectric.buildActivity(LoanAct.class).setup().get());
        ViewGroup req = auth.findViewById(R.id.flowLayout), opt = auth.findViewById(R.id.flowLayout1);
        assertEquals("必填认证（0/3）", text(auth, R.id.baseInfoTv));
        assertEquals("完成全部必填认证即可获得信用额度", text(auth, R.id.noteTv));
        // three items with an arrow between them; two optional items with a separator
        assertEquals(5, req.getChildCount());
        assertEquals(3, opt.getChildCount());
        assertEquals("紧急联系人", label(req, 2).getText().toString());
        // The first item's label color while nothing has been completed yet.
        assertEquals(0xFF999999, label(req, 0).getCurrentTextColor());
        // Equal tops for the first and last child mean all five children fit on one row.
        assertEquals(req.getChildAt(0).getTop(), req.getChildAt(4).getTop());
        req.getChildAt(0).performClick();
        assertEquals(IdentifyInfoFragment.class.getName(), startedPage(auth));
        // Drops the identity page that was just started, so the next startedPage sees only what
        // the optional items start.
        shadowOf(auth).clearNextStartedActivities();
        opt.getChildAt(0).performClick();
        // The first optional item opens no page; only the one after the separator does.
        assertNull(startedPage(auth));
        opt.getChildAt(2).performClick();
        assertEquals(WebFragment.class.getName(), startedPage(auth));
    }

    /** The media store: one image item, backed by a file (scanned, or the one the gallery offers). */
    public static class Media extends ContentProvider {
        /**
         * Backing file of the single item, shared by the provider and pickPhoto: call sets it,
         * pickPhoto sets it for the gallery, and query reads it.
         */
        static File file;
        /**
         * The only item there is; its authority matches the one photos registers the provider
         * under.
         */
        static final Uri ITEM = Uri.parse("content://media/external/images/media/7");

        public boolean onCreate() {
            return true;
        }

        /**
         * The method name is ignored: the path always becomes the backing file and the answer
         * always carries ITEM as its stream, so every caller gets the same item.
         */
        public Bundle call(String method, String path, Bundle extras) {
            file = new File(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, ITEM);
            return out;
        }

        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // One row holding only the file path, whatever columns were asked for. The projection
            // must therefore name exactly one column, and file must already be set.
            MatrixCursor c = new MatrixCursor(p);
            c.addRow(new Object[]{file.getPath()});
            return c;
        }

        public String getType(Uri u) {
            return null;
        }

        public Uri insert(Uri u, ContentValues v) {
            return null;
        }

        public int delete(Uri u, String s, String[] a) {
            return 0;
        }

        public int update(Uri u, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    /** Taps the photo, then the dialog's button; the camera (or gallery) started for it answers with a photo. */
    private static void pickPhoto(SubPageAct page, int photoView, int button) throws Exception {
        click(page, photoView);
        // The dialog is taken as the latest one shown, so the photo tap just before must be what
        // opened it.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        // Consumes the started request, so the next pickPhoto sees its own.
        Intent asked = shadowOf(page).getNextStartedActivityForResult().intent;
        boolean camera = MediaStore.ACTION_IMAGE_CAPTURE.equals(asked.getAction());
        // The gallery gets no output item to write to, so the picked picture gets its own cache
        // file.
        if (!camera) {
            Media.file = new File(page.getCacheDir(), "gallery.jpg");
        }
        // the camera writes to the media item it was given (backed by the scanned file)
        assertEquals(camera ? Media.ITEM : null, asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // An 80 by 50 JPEG at quality 90 is written before the result is delivered, so the app
        // finds real image data when it reads the item.
        try (OutputStream out = new FileOutputStream(Media.file)) {
            Bitmap.createBitmap(80, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The camera answers with no data, because the picture is already at EXTRA_OUTPUT; the
        // gallery answers with the item's Uri.
        shadowOf(page).receiveResult(asked, Activity.RESULT_OK, camera ? null : new Intent().setData(Media.ITEM));
    }

    /** The front photo from the camera, the one in hand from the gallery; waits for both uploads. */
    private static void photos(SubPageAct page) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registration must come before pickPhoto, whose camera branch writes to whatever file the
        // provider last recorded.
        Robolectric.setupContentProvider(Media.class, "media");
        pickPhoto(page, R.id.frontPhotoIv, R.id.btn_take_photo);
        pickPhoto(page, R.id.handPhotoIv, R.id.btn_pick_photo);
        // The identity form is the fragment in the sub page container; its two path fields are
        // polled until both uploads have set them.
        Object f = page.getFragmentManager().findFragmentById(R.id.sub_page_container);
        waitFor(() -> field(f, "frontSubpath") != null && field(f, "handSubpath") != null);
    }

    /**
     * Reads a field declared on IdentifyInfoFragment itself, not an inherited one; a missing field
     * fails the test with an AssertionError carrying the cause.
     */
    private static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = IdentifyInfoFragment.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static SubPageAct rows(SubPageAct page) {
        // Waits for the form's six rows, since fill and cityTv index straight into them.
        waitFor(() -> ((ViewGroup) page.findViewById(R.id.identifyItemsLayout)).getChildCount() == 6);
        return page;
    }

    private static TextView cityTv(SubPageAct page) {
        // Row 2 is the city row, chosen through the city page rather than typed, which is why
        // callers of fill pass null at index 2.
        return ((ViewGroup) page.findViewById(R.id.identifyItemsLayout)).getChildAt(2).findViewById(R.id.identifyItemCityTv);
    }

    /**
     * Sets the text field of row i to values[i]; a null leaves that row as it is, so a short call
     * changes only the first rows.
     */
    private static void fill(SubPageAct page, String... values) {
        ViewGroup items = page.findViewById(R.id.identifyItemsLayout);
        for (int i = 0; i < values.length; i++) {
            if (values[i] != null) {
                ((TextView) items.getChildAt(i).findViewById(R.id.identifyItemEdt)).setText(values[i]);
            }
        }
    }

    @Test
    public void identityInfoWithCityAndPhotosGivesTheLimit() throws Exception {
        loggedInUser();
        // Latitude, longitude and city, comma-separated, give the city page a located current
        // city.
        System.setProperty("loan.location", "22.5431,114.0579,深圳市");
        LoanAct home = Robolectric.buildActivity(LoanAct.class).setup().get();
        SubPageAct auth = myAuth(home);
        ((ViewGroup) auth.findViewById(R.id.flowLayout)).getChildAt(0).performClick();
        SubPageAct page = rows(follow(auth));
        fill(page, "张三", "44030119900101123X", null, "深圳市南山区科技园1号", "某某科技有限公司", "5000");

        cityTv(page).performClick();
        SubPageAct city = follow(page);
        // The tag is set once the located city is shown; waiting for it keeps the click from
        // landing before that.
        waitFor(() -> city.findViewById(R.id.currCity).getTag() != null);
        click(city, R.id.currCity);
        returnResult(city, page);
        assertEquals("深圳市", cityTv(page).getText().toString());

        type(page, R.id.contactNameEdt, "李四");
        type(page, R.id.contactMobileEdt, "13800138000");
        type(page, R.id.contactRelationEdt, "父亲");
        photos(page);
        click(page, R.id.identifySubmitBtn);
        // The identity page finishes once the submission has been accepted.
        waitFor(page::isFinishing);
        assertEquals("认证成功，获得信用额度10000元", toast());

        returnResult(page, auth);
        // The amount is refreshed only after the result reaches the auth page, hence the wait.
        waitFor(() -> text(auth, R.id.amountTv).equals("10000.00"));
        ViewGroup req = auth.findViewById(R.id.flowLayout);
        assertEquals(5, req.getChildCount());
        // The last required item's label now carries this color.
        assertEquals(0xFF2DB36A, label(req, 4).getCurrentTextColor());
        // not returnResult: its intent now also names the fragment that started the later pages
        shadowOf(home).callOnActivityResult(0, shadowOf(auth).getResultCode(), null);
        waitFor(() -> text(home, R.id.limitTv).contains("10,000"));
    }

    @Test
    public void aGalleryAnswerWithoutAPictureSaysTheUploadFailed() {
        loggedInUser();
        SubPageAct page = rows(openPage(IdentifyInfoFragment.class));
        click(page, R.id.handPhotoIv);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_pick_photo).performClick();
        Intent asked = shadowOf(page).getNextStartedActivityForResult().intent;
        // An OK answer with an empty intent carries no picture Uri, so the upload cannot proceed.
        shadowOf(page).receiveResult(asked, Activity.RESULT_OK, new Intent());
        assertEquals("照片上传失败，请重试", toast());
    }

    @Test
    public void identityInfoSaysWhatIsMissingOrWrong() throws Exception {
        loggedInUser();
        SubPageAct page = rows(openPage(IdentifyInfoFragment.class));
        // The ID number is too short, but the missing city is checked first and reported at once.
        fill(page, "张三", "4403011990", null, "深圳市南山区", "某某公司", "5000");
        click(page, R.id.identifySubmitBtn);
        assertEquals("请填写所在城市", toast());

        cityTv(page).performClick();
        SubPageAct city = follow(page);
        // No location property is set here, so locating fails and a city must be picked from the
        // list.
        waitFor(() -> text(city, R.id.currCity).equals("定位失败"));
        assertEquals("定位失败，请检查定位权限", toast());
        android.widget.ListView list = city.findViewById(R.id.list);
        waitFor(() -> list.getCount() > 0);
        // Position 1 of the list is the city asserted below.
        list.performItemClick(null, 1, 1);
        returnResult(city, page);
        assertEquals("上海市", cityTv(page).getText().toString());

        click(page, R.id.identifySubmitBtn);
        // With a city chosen, the next missing piece reported is the front photo.
        assertEquals("请上传身份证正面照", toast());
        photos(page);
        click(page, R.id.identifySubmitBtn);
        // The format error is awaited rather than asserted at once, as it does not appear straight
        // after the click.
        waitFor(() -> "身份证号格式不正确".equals(toast()));
        // Only the ID row is replaced; the other rows keep their earlier text.
        fill(page, null, "44030119900101123X");
        click(page, R.id.identifySubmitBtn);
        waitFor(page::isFinishing);
        // Without a contact, the submission still saves and finishes, naming what is left.
        assertEquals("资料已保存，还需完善：紧急联系人", toast());
        // saved items and photos come back; the contact completes it
        SubPageAct again = rows(openPage(IdentifyInfoFragment.class));
        assertEquals("上海市", cityTv(again).getText().toString());
        type(again, R.id.contactNameEdt, "李四");
        type(again, R.id.contactMobileEdt, "13800138000");
        type(again, R.id.contactRelationEdt, "父亲");
        click(again, R.id.identifySubmitBtn);
        waitFor(() -> toast().startsWith("认证成功"));
        // A third opening shows the contact name stored by the successful submission.
        assertEquals("李四", text(rows(openPage(IdentifyInfoFragment.class)), R.id.contactNameEdt));
    }
}
