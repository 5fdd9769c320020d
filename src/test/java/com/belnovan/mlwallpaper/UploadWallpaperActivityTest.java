/*
 * Launches the app's launcher activity under Robolectric and drives the upload screen through its
 * views, then checks the results on disk, where the Firebase stubs keep storage objects and the
 * database tree. Picking goes through a registered content provider that serves a real PNG, and a
 * MediaStore shadow decodes it, so the preview and the upload read real bytes. Each test launches,
 * may pick, then clicks upload and idles the main looper, because the stubbed upload only copies
 * in a posted task and the app's listeners run after that. Results are read back from the files
 * folder, the latest toast and the latest dialog.
 */
package com.belnovan.mlwallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;

/** Drives the launcher activity as the app starts it, and the Firebase stand-ins behind it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UploadWallpaperActivityTest.DecodingMedia.class)
public class UploadWallpaperActivityTest {

    /** The host fakes every bitmap without reading it; this decodes the content as a device does. */
    @Implements(MediaStore.Images.Media.class)
    public static class DecodingMedia {
        @Implementation
        protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
            // Opening goes through ImageProvider; for a name with no cache file it throws
            // FileNotFoundException naming that file, which the unreadable-image test expects the
            // app to toast.
            try (InputStream in = resolver.openInputStream(uri)) {
                return BitmapFactory.decodeStream(in);
            }
        }
    }

    /** Serves files of the cache folder as content URIs of type image/png, as a gallery does. */
    public static class ImageProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Its authority matches the provider registered in setUp, and its last segment names the cache
     * file written there.
     */
    private final Uri picture = Uri.parse("content://test.images/wall.png");
    /**
     * The app's files folder, where the storage stub puts objects under firebase-storage and the
     * database stub keeps firebase-database.json; the tests rely on it starting empty.
     */
    private File files;
    /**
     * The exact source bytes, compared with the stored copy to prove the upload copies without
     * re-encoding.
     */
    private byte[] png;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(ImageProvider.class, "test.images");
        files = RuntimeEnvironment.getApplication().getFilesDir();
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "wall.png");
        // A real 4 by 3 PNG, so BitmapFactory can decode it into a preview.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", image);
        png = Files.readAllBytes(image.toPath());
    }

    /** Starts the activity that the manifest names as the launcher, as the host does. */
    private AppCompatActivity launch() throws Exception {
        // Taken from the package manager, so the test follows whatever activity the manifest marks
        // as launcher.
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> type = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
        // The cast holds only for an AppCompatActivity, which opensUploadScreen needs for the
        // support action bar.
        return (AppCompatActivity) Robolectric.buildActivity(type, start).setup().get();
    }

    private void pick(Activity activity, int resultCode, Uri uri) {
        activity.findViewById(R.id.image_upload).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // The app must wrap its request in a chooser started for result; request code 5 is what
        // routes the answer back to it.
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(5, chooser.requestCode);
        Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        // Delivers the answer as if the user chose in the chooser; a cancel carries a null data
        // Uri.
        shadow.receiveResult(chooser.intent, resultCode, new Intent().setData(uri));
    }

    private void upload(Activity activity) {
        activity.findViewById(R.id.btn_upload).performClick();
        // idle() also runs tasks posted meanwhile, so the stub's copy and the listeners chained on
        // it have all run before this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject backgrounds() throws Exception {
        File database = new File(files, "firebase-database.json");
        // Throws when the file is missing, so tests that expect no record check the file's
        // existence instead.
        return new JSONObject(new String(Files.readAllBytes(database.toPath()), "UTF-8")).getJSONObject("Backgrounds");
    }

    @Test
    public void opensUploadScreen() throws Exception {
        AppCompatActivity activity = launch();

        ActionBar bar = activity.getSupportActionBar();
        assertNotNull(bar);
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        Spinner spinner = activity.findViewById(R.id.category_upload);
        ArrayAdapter<?> adapter = (ArrayAdapter<?>) spinner.getAdapter();
        // The first and last entries are pinned by text, so adding, removing or reordering
        // categories fails here.
        assertEquals(74, adapter.getCount());
        assertEquals("Fanny", adapter.getItem(0));
        assertEquals("New 2", adapter.getItem(73));
        // ArrayAdapter keeps its drop-down layout only in this private field, so it is read by
        // reflection.
        Field dropDown = ArrayAdapter.class.getDeclaredField("mDropDownResource");
        dropDown.setAccessible(true);
        assertEquals(R.layout.support_simple_spinner_dropdown_item, dropDown.getInt(adapter));
    }

    @Test
    public void pickedImageBecomesPreviewAndCancelKeepsIt() throws Exception {
        Activity activity = launch();
        ImageView image = activity.findViewById(R.id.image_upload);

        pick(activity, Activity.RESULT_OK, picture);
        Drawable preview = image.getDrawable();
        assertNotNull(preview);
        pick(activity, Activity.RESULT_CANCELED, null);
        // The same instance, so a cancelled pick must leave the preview untouched, not reload it.
        assertSame(preview, image.getDrawable());

        upload(activity);
        // The upload still uses the first pick, so exactly one record appears.
        assertEquals(1, backgrounds().length());
    }

    @Test
    public void uploadStoresImageAndRecordsItUnderSelectedCategory() throws Exception {
        Activity activity = launch();
        pick(activity, Activity.RESULT_OK, picture);
        ((Spinner) activity.findViewById(R.id.category_upload)).setSelection(4);

        upload(activity);

        File[] stored = new File(files, "firebase-storage/All_Image_Uploads").listFiles();
        assertEquals(1, stored.length);
        assertTrue(stored[0].getName().matches("\\d{13}\\.png"));
        assertArrayEquals(png, Files.readAllBytes(stored[0].toPath()));
        JSONObject records = backgrounds();
        assertEquals(1, records.length());
        JSONObject record = records.getJSONObject(records.keys().next());
        // The storage stub's download URL is the file URI of the stored copy, so the record must
        // hold exactly that.
        assertEquals(Uri.fromFile(stored[0]).toString(), record.getString("imageUrl"));
        assertEquals("05", record.getString("category"));
        assertTrue(record.getString("date").matches("\\d{17}"));
        assertTrue(Long.parseLong(record.getString("date")) < 99999999999999999L);
        assertEquals(0, record.getLong("count"));
        assertEquals("upload successfully", ShadowToast.getTextOfLatestToast());
        // A dialog was shown during the upload (it is not null) and must be dismissed on success.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(activity.isFinishing());

        // The second upload merges into the same database file under a new push key, so exactly
        // two distinct records remain.
        Activity again = launch();
        pick(again, Activity.RESULT_OK, picture);
        upload(again);
        Iterator<String> keys = backgrounds().keys();
        String first = keys.next();
        assertFalse(first.equals(keys.next()));
        assertFalse(keys.hasNext());
    }

    @Test
    public void failedDownloadUrlToastsItsErrorAndRecordsNothing() throws Exception {
        Activity activity = launch();
        pick(activity, Activity.RESULT_OK, picture);
        // Clicks without idling, so the stub's copy is only posted and the steps below can run it
        // on its own.
        activity.findViewById(R.id.btn_upload).performClick();
        // An upload that never lands, or a callback that never returns, would hold the host's main
        // thread, and with it the whole run.
        Timer watchdog = new Timer(true);
        watchdog.schedule(new TimerTask() {
            @Override public void run() {
                System.err.println("The upload never settled");
                Runtime.getRuntime().halt(1);
            }
        }, 30000);
        // The upload lands, then the object is gone before its download URL is asked for.
        File folder = new File(files, "firebase-storage/All_Image_Uploads");
        // Runs one task at a time until the copy has created the folder; the app's success
        // listener, which asks for the download URL, runs in a later task.
        while (!folder.exists()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        for (File stored : folder.listFiles()) {
            // Removes the object between the copy and the download-URL request, so getDownloadUrl
            // fails with the stub's FileNotFoundException.
            stored.delete();
        }

        shadowOf(Looper.getMainLooper()).idle();
        watchdog.cancel();

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Object does not exist"));
        assertFalse(new File(files, "firebase-database.json").exists());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void uploadWithoutImageOnlyToasts() throws Exception {
        Activity activity = launch();

        upload(activity);

        assertEquals("ERROE UPLOAD", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(new File(files, "firebase-storage").exists());
        assertFalse(new File(files, "firebase-database.json").exists());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unreadableImageToastsItsErrorAndFailsTheUpload() throws Exception {
        Activity activity = launch();
        // No cache file has this name, so decoding already fails at pick time, and the app toasts
        // that error.
        pick(activity, Activity.RESULT_OK, Uri.parse("content://test.images/missing.png"));
        String error = ShadowToast.getTextOfLatestToast();
        assertTrue(error.contains("missing.png"));
        // Clears the toast so the check after upload proves that the upload toasted again.
        ShadowToast.reset();

        upload(activity);

        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The stub's copy opens the same missing URI and fails with the same message, which the
        // app toasts as the upload failure.
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertFalse(new File(files, "firebase-database.json").exists());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelAndUpArrowCloseTheScreen() throws Exception {
        Activity activity = launch();
        activity.findViewById(R.id.btn_cancel_upload).performClick();
        assertTrue(activity.isFinishing());

        activity = launch();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton child, which is how the toolbar shows its up button.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}
