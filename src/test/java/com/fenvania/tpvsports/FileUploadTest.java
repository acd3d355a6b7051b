/*
 * Plays the page's file input against Main's WebChromeClient and answers the chooser Main starts,
 * checking which URIs reach the page's callback. choose() records the callback's argument in
 * received and sets answered, then returns the chooser intent. The chooser's main intent picks
 * multiple files, and its first initial intent takes a photo. The cases covered are a single data
 * URI, clip data with several items, a null result that stands for the camera photo, and a cancel
 * that hands the page null.
 */
package com.fenvania.tpvsports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class FileUploadTest extends LaunchedApp {
    static final Uri PHOTO = Uri.parse("content://com.example.files/document/foto.jpg");
    static final Uri PDF = Uri.parse("content://com.example.files/document/rebut.pdf");

    /**
     * Set by the callback of the latest choose(); answered tells a null answer apart from no
     * answer at all.
     */
    Uri[] received;
    boolean answered;

    /** The page's file input opens the chooser; returns the chooser that Main started. */
    Intent choose() {
        answered = false;
        // Returning true means Main keeps the callback and answers it when the chooser's result
        // arrives.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> {
            received = uris;
            answered = true;
        }, null));
        // Receiving a result against this same intent later routes it back to Main.
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    static Intent camera(Intent chooser) {
        // The camera intent is the first initial intent; the cast is needed because the extra
        // comes back as Parcelable[].
        return (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    }

    @Test
    public void theChosenFilesOrThePhotoGoBackToThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Installed before launch so an app for image capture exists when Main builds the chooser.
        install("com.example.camera", new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE) {{
            addCategory(Intent.CATEGORY_DEFAULT);
        }});
        launch();

        Intent chooser = choose();
        Intent files = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, files.getAction());
        assertTrue(files.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera(chooser).getAction());

        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(PDF));
        assertArrayEquals(new Uri[]{PDF}, received);

        Intent several = new Intent();
        several.setClipData(new ClipData("files", new String[]{"*/*"}, new ClipData.Item(PHOTO)));
        several.getClipData().addItem(new ClipData.Item(PDF));
        shadowOf(main).receiveResult(choose(), Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{PHOTO, PDF}, received);

        Intent forPhoto = choose();
        // A null data intent with RESULT_OK is taken as the photo: the page receives the output
        // URI that Main put on the camera intent.
        shadowOf(main).receiveResult(forPhoto, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{camera(forPhoto).getParcelableExtra(MediaStore.EXTRA_OUTPUT)}, received);

        // A cancel still answers the page, with null, so the callback is not left pending.
        shadowOf(main).receiveResult(choose(), Activity.RESULT_CANCELED, null);
        assertTrue(answered);
        assertNull(received);
    }

    @Test
    public void withoutTheCameraPermissionTheUploadIsRefused() throws Exception {
        launch();
        // Without the camera permission, Main returns false, toasts, requests a set that includes
        // the camera permission and never calls the callback.
        assertFalse(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> answered = true, null));
        assertEquals(main.getString(R.string.nopermissionfileupload), ShadowToast.getTextOfLatestToast());
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
        assertFalse(answered);
    }
}
