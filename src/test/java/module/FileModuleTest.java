/*
 * Checks the file module's Android side under Robolectric: picking a document and getting it back
 * as a base64 data string, the detour through the all-files access settings, error and cancel
 * codes, opening an applet link, GPS settings and URI-to-path resolution. Each test starts from a
 * fresh Activity and module with an external storage directory. Every callback value lands in
 * received, where result() expects exactly one JSON array string holding one object.
 */
package module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.UniSDKInstance;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileModuleTest {
    /**
     * The document id "primary:Download/a.pdf", URI-encoded, resolves to pickedFile.
     */
    private static final Uri PICKED =
            Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fa.pdf");
    private final List<Object> received = new ArrayList<>();
    private final FileModule module = new FileModule();
    private Activity activity;
    private File pickedFile;

    @Before
    public void joinModuleToHost() {
        ShadowEnvironment.addExternalDir("storage");
        pickedFile = new File(Environment.getExternalStorageDirectory(), "Download/a.pdf");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        module.mUniSDKInstance = module.mWXSDKInstance = new UniSDKInstance(activity);
    }

    private IntentForResult chooseFile(String... fileTypes) {
        JSONObject options = new JSONObject();
        options.put("fileTypes", fileTypes);
        module.chooseFile(options, received::add);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** The one result that reached the callback, out of its one-element array. */
    private JSONObject result() {
        assertEquals(1, received.size());
        // remove takes the value out, so a second result() in the same test sees only later
        // callbacks.
        JSONArray results = JSONArray.parseArray((String) received.remove(0));
        assertEquals(1, results.size());
        return results.getJSONObject(0);
    }

    @Test
    public void pickedFileComesBackAsBase64() throws Exception {
        pickedFile.getParentFile().mkdirs();
        // "%PDF-1.4" is 8 bytes, which base64 encodes to the 12 characters JVBERi0xLjQ= with one
        // pad sign.
        Files.write(pickedFile.toPath(), "%PDF-1.4".getBytes());
        IntentForResult picker = chooseFile("pdf", "xml", "ofd", "doc");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertEquals(FileModule.REQUEST_CHOOSE_FILE, picker.requestCode);
        // There is one MIME type per requested type, in order, so "xml" gives text/xml and "ofd"
        // gives application/octet-stream.
        assertArrayEquals(new String[]{"application/pdf", "text/xml", "application/octet-stream", "application/pdf"},
                picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Intent chooser = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // The started Intent carries another Intent as EXTRA_INTENT, and that one offers three
        // initial Intents.
        assertEquals(3, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);

        module.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(PICKED));
        JSONObject result = result();
        assertEquals(0, result.getIntValue("code"));
        assertEquals("success", result.getString("message"));
        // The comparison is exact, so the data prefix and the trailing line break are part of what
        // callers get.
        assertEquals("data:image/png;base64,JVBERi0xLjQ=\n", result.getString("data"));
        // fileName holds the document id, not the bare file name.
        assertEquals("primary:Download/a.pdf", result.getString("fileName"));
    }

    @Test
    public void aDownloadWithoutAPathIsReadWholeThroughItsUri() {
        // This is a downloads document whose id, "42", holds no path, so only the content resolver
        // can supply its bytes.
        Uri download = Uri.parse("content://com.android.providers.downloads.documents/document/42");
        // With two chunks, a single read returns only "%PDF-". The full text in the result shows
        // the stream is read to its end.
        shadowOf(activity.getContentResolver()).registerInputStream(download, new SequenceInputStream(
                new ByteArrayInputStream("%PDF-".getBytes()), new ByteArrayInputStream("1.4".getBytes())));
        IntentForResult picker = chooseFile("pdf");
        module.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(download));
        assertEquals("data:image/png;base64,JVBERi0xLjQ=\n", result().getString("data"));
    }

    @Test
    public void withoutAllFilesAccessTheSettingsOpenAndTheirReturnIsACancel() {
        // MODE_ERRORED denies all-files access, so chooseFile opens the settings screen instead of
        // the picker.
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        IntentForResult settings = chooseFile("pdf");
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.intent.getAction());
        assertEquals(1000, settings.requestCode);

        // The return from settings carries no data Intent. The whole callback is compared, so code
        // 2 comes with only the message.
        module.onActivityResult(settings.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("{\"code\":2,\"message\":\"user canceled\"}", result().toString());
    }

    @Test
    public void missingFileIsCodeOneAndACancelIsCodeTwo() {
        IntentForResult picker = chooseFile("pdf");
        // The picked URI resolves to pickedFile, which this test never writes, so reading it
        // fails.
        module.onActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent().setData(PICKED));
        JSONObject result = result();
        assertEquals(1, result.getIntValue("code"));
        // The message is the failure's own text: the resolved path followed by " (No such file or
        // directory)".
        assertEquals(pickedFile + " (No such file or directory)", result.getString("message"));

        // The same module still answers a later result for the same request code.
        module.onActivityResult(picker.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(2, result().getIntValue("code"));
    }

    @Test
    public void unionPayAppletOpensWithTheUrlsPathAndLink() {
        JSONObject options = new JSONObject();
        // The path segment "/abc123" becomes encryptAppId and toLink is copied still encoded, so
        // the other parameter x=1 does not appear.
        options.put("url", "https://example.com/abc123?x=1&toLink=https%3A%2F%2Fshop.example.com%2Fp%3Fa%3Db");
        module.getCurrentApp(options, received::add);
        assertEquals("upwallet://applet?encryptAppId=/abc123&toLink=https%3A%2F%2Fshop.example.com%2Fp%3Fa%3Db",
                shadowOf(activity).getNextStartedActivity().getDataString());

        options.put("url", "https://example.com/abc123");
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> module.getCurrentApp(options, received::add));
    }

    @Test
    public void gpsSettingsOpen() {
        // Only the started Intent's action is checked here, not the callback.
        module.openGpsSettings(new JSONObject(), received::add);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void uri2PathResolvesFileAndExternalStorageUris() {
        // A file URI gives its path unchanged.
        assertEquals("/sdcard/a.pdf", module.Uri2Path(activity, Uri.parse("file:///sdcard/a.pdf")));
        assertEquals(pickedFile.getPath(), module.Uri2Path(activity, PICKED));
        // A downloads document id "raw:/sdcard/a.pdf", encoded, gives the path after "raw:".
        assertEquals("/sdcard/a.pdf", module.Uri2Path(activity,
                Uri.parse("content://com.android.providers.downloads.documents/document/raw%3A%2Fsdcard%2Fa.pdf")));
    }
}
