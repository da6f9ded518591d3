/*
 * Lets JS pick a PDF, XML or OFD file and receive its contents base64-encoded, plus two small
 * launchers for other screens. chooseFile stores the JS callback in jscallback. It then starts one
 * of two things: the all-files-access settings page (Android 11+ without that access, request
 * 1000) or a document picker (request 1). onActivityResult answers through that stored callback.
 * On a picked file it resolves the URI to a path with Uri2Path, reads either the file or the URI
 * stream, and sends code 0 with data and fileName; a read error gives code 1, and any other
 * outcome gives code 2. getCurrentApp turns a URL into a deep link, and openGpsSettings opens
 * location settings.
 */
package module;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class FileModule extends UniModule {
    public static final int REQUEST_ASK_PERMISSIONS = 2;
    /**
     * Request code of the document picker; onActivityResult uses it to recognise its own result.
     */
    public static final int REQUEST_CHOOSE_FILE = 1;
    public static final int REQUEST_DOCUMENT_TREE = 3;
    /**
     * Callback of the most recent chooseFile call, which onActivityResult reports through. A
     * second chooseFile before the first result arrives replaces the earlier caller.
     */
    public UniJSCallback jscallback;
    /**
     * Fallback reader for URIs with no file path, streaming through the content resolver into
     * memory. It returns null on IOException, which onActivityResult turns into code 1.
     */
    private String convertToBase64(Uri uri) {
        try {
            ContentResolver contentResolver = mUniSDKInstance.getContext().getContentResolver();
            InputStream inputStream = contentResolver.openInputStream(uri);
            // Read to the end, since a provider's stream may report or deliver its bytes in parts.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int count; (count = inputStream.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
            }
            inputStream.close();
            // Base64.DEFAULT wraps its output with line breaks, so the encoded text contains
            // newlines.
            return Base64.encodeToString(output.toByteArray(), Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
    /**
     * Builds a system chooser whose target is a generic GET_CONTENT for the four document types.
     * Three further intents address specific apps by explicit component and appear as extra
     * choices.
     */
    private Intent createChooserIntent() {
        List<Intent> intentList = new ArrayList<>();

        // Add generic APP file intent
        Intent genericFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // The wildcard type lets EXTRA_MIME_TYPES do the narrowing to several types at once.
        genericFileIntent.setType("*/*");
        genericFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        genericFileIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/pdf",
                "application/vnd.ofd",
                "text/xml",
                "application/ofd"
        });
        intentList.add(genericFileIntent);

        // WeChat
        Intent wxFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        wxFileIntent.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.OpenFileChooserUI");
        wxFileIntent.putExtra("com.tencent.mm.ui.tools.OpenFileChooserUI.EXTRA_ACCEPT_TYPE",
                "application/pdf,application/ofd,text/xml,application/vnd.ofd ");
        wxFileIntent.putExtra("com.tencent.mm.ui.tools.OpenFileChooserUI.EXTRA_MAX_COUNT" , 1);
        wxFileIntent.putExtra("com.tencent.mm.ui.tools.OpenFileChooserUI.EXTRA_SELECT_MODE", 0);
        wxFileIntent.addCategory(Intent.CATEGORY_DEFAULT);

        intentList.add(wxFileIntent); // WeChat File Intent

// QQ
        Intent qqFileIntentGet = new Intent(Intent.ACTION_GET_CONTENT);
        qqFileIntentGet.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        qqFileIntentGet.putExtra("file_type", 7);
        qqFileIntentGet.putExtra("need_result", true);
        qqFileIntentGet.putExtra("query_media_type", 4);
        qqFileIntentGet.putExtra("max_select_count", 1);

        intentList.add(qqFileIntentGet); // QQ File Intent

// DingTalk
        Intent dingTalkFileIntent = new Intent(Intent.ACTION_GET_CONTENT);
        dingTalkFileIntent.setClassName("com.alibaba.android.rimet", "com.alibaba.android.rimet.biz.SecmsgFilePathListActivity");
        dingTalkFileIntent.putExtra("bundle_params", "{\"FileTypeFilter\":\".pdf,.ofd,.xml\",\"maxSelectCount\":1}");

        intentList.add(dingTalkFileIntent); // DingTalk File Intent

        // Create a chooser
        Intent finalIntent = intentList.remove(0);
        Intent chooserIntent = Intent.createChooser(finalIntent, "选择文件");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Intent[intentList.size()]));

        return chooserIntent;
    }
    private String getFileName(Uri uri) {
        String result = null;
        Context context = mUniSDKInstance.getContext();

        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    result = cursor.getString(columnIndex);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        if (result == null) {
            result = uri.getLastPathSegment();
        }

        return result;
    }

    /**
     * Returns a filesystem path, or null when none can be found. File URIs yield their path
     * directly, and content URIs are handled by authority. Both "media" and the
     * com.android.providers ids are looked up in MediaStore's _data column.
     */
    public String Uri2Path(Context context, Uri uri) {
        if (uri == null) {
            return null;
        } else {
            String path = null;
            if ("file".equals(uri.getScheme())) {
                path = uri.getPath();
            }

            if ("content".equals(uri.getScheme())) {
                String authority = uri.getAuthority();
                String id = "";
                // External-storage document ids look like "primary:Download/a.pdf" or, on a
                // removable volume, "1234-ABCD:Download/a.pdf"; the part after the colon is appended
                // to that volume's root, giving e.g. "/storage/emulated/0/Download/a.pdf" or
                // "/storage/1234-ABCD/Download/a.pdf".
                if (authority.startsWith("com.android.externalstorage")) {
                    String[] parts = uri.getPath().split(":");
                    // For the path "/document/primary:Download/a.pdf", parts[0] is
                    // "/document/primary", so volume is "primary".
                    String volume = parts[0].substring(parts[0].lastIndexOf('/') + 1);
                    return ("primary".equals(volume) ? Environment.getExternalStorageDirectory().getPath() : "/storage/" + volume) + "/" + parts[1];
                }

                if (authority.equals("media")) {
                    // The id is whatever follows the last slash of the URI.
                    id = uri.toString().substring(uri.toString().lastIndexOf('/') + 1);
                } else if (authority.startsWith("com.android.providers")) {
                    // Provider document ids have the form "type:id", e.g. "document:42" gives
                    // "42"; a Downloads id may instead be "raw:<path>", or a bare number of its own
                    // that MediaStore doesn't share, so that file has no path here.
                    String documentId = DocumentsContract.getDocumentId(uri);
                    if (documentId.startsWith("raw:")) {
                        return documentId.substring("raw:".length());
                    }
                    if (!documentId.contains(":")) {
                        return null;
                    }
                    id = documentId.split(":")[1];
                }

                // Any other authority leaves id as "", which matches no MediaStore row.
                Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{"_data"}, "_id=?", new String[]{id}, null);
                int columnIndex;

                if (cursor == null) {
                    return null;
                }

                cursor.moveToFirst();

                // If the query found no row, moveToFirst leaves the cursor unpositioned and
                // reading it throws. The catch turns that into null, so onActivityResult falls
                // back to reading the URI stream.
                try {
                    columnIndex = cursor.getColumnIndex("_data");
                    path = cursor.getString(columnIndex);
                } catch (Exception e) {
                    return null;
                } finally {
                    cursor.close();
                }
            }

            return path;
        }
    }

    /**
     * Runs on the UI thread because it starts activities for result.
     */
    @UniJSMethod(uiThread = true)
    public void chooseFile(JSONObject options,UniJSCallback callback) {
        // Accept multiple mime types
        JSONArray fileTypes = options.getJSONArray("fileTypes");
        jscallback = callback;
        // android 11
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            Context context = mUniSDKInstance.getContext();
            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(uri);
            ((Activity)mUniSDKInstance.getContext()).startActivityForResult(intent, 1000);

        }
        else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.setType("*/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION |
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            // The array keeps the length of fileTypes, and every name maps to one type. "ofd"
            // becomes application/octet-stream and unknown names fall back to PDF, e.g.
            // ["pdf","doc"] gives two "application/pdf" entries.
            String[] mimeTypes = new String[fileTypes.size()];
            for (int i = 0; i < fileTypes.size(); i++) {
                String type = fileTypes.getString(i);
                if (type.equals("pdf")) {
                    mimeTypes[i] = "application/pdf";
                }
                else if (type.equals("xml")) {
                    mimeTypes[i] = "text/xml";
                }
                else if (type.equals("ofd")) {
                    mimeTypes[i] = "application/octet-stream";
                }
                else {
                    mimeTypes[i] = "application/pdf";
                }
            }
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            intent.putExtra(Intent.EXTRA_TITLE, "选择文件");
            // The chooser built by createChooserIntent is attached to the picker request as
            // EXTRA_INTENT.
            intent.putExtra(Intent.EXTRA_INTENT,createChooserIntent());
            ((Activity)mUniSDKInstance.getContext()).startActivityForResult(intent, REQUEST_CHOOSE_FILE);

        }

    }
    /**
     * Reads the whole file into a buffer sized from its length before encoding. Exceptions reach
     * onActivityResult's catch and are reported as code 1.
     */
    public String encodeBase64File(String path) throws Exception  {
        File file = new File(path);
        FileInputStream inputFile = new FileInputStream(file);
        byte[] buffer = new byte[(int)file.length()];
        inputFile.read(buffer);
        inputFile.close();
        return Base64.encodeToString(buffer, Base64.DEFAULT);
    }
    @UniJSMethod(uiThread = true)
    public void getCurrentApp(JSONObject options, UniJSCallback callback) {
        String url = options.getString("url");
        Uri uri = Uri.parse(url);
        // Everything after the first "toLink=" counts as the value, including any later
        // parameters.
        String toLink = URLEncoder.encode(URLDecoder.decode(url.split("toLink=")[1]));
        String path = uri.getPath();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("upwallet://applet?encryptAppId=" + path + "&toLink=" + toLink));
        Activity activity = (Activity) mUniSDKInstance.getContext();
        activity.startActivity(intent);
    }
    /**
     * Reads the _data column of the URI's own row. If the query returns no cursor at all, it falls
     * back to the URI's path.
     */
    public  String getPath(final Context context, final Uri uri) {

        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String filePath = cursor.getString(column_index);
            cursor.close();
            return filePath;
        } else {
            return uri.getPath();
        }
    }
    /**
     * Same lookup as getPath, but with no fallback when the query returns no cursor.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        String filePath = cursor.getString(column_index);
        cursor.close();
        return filePath;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Context context = mUniSDKInstance.getContext();
        // Any other result of the picker or of the settings screen opened by chooseFile is
        // reported as "user canceled" with code 2; other requests' results aren't this module's.
        if (requestCode == REQUEST_CHOOSE_FILE && resultCode == Activity.RESULT_OK) {
            // Handle the result
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            try {
                // Success is written first and overwritten by the catch. If the intent or its URI
                // is null, JS gets code 0 with no data or fileName.
                jsonObject.put("code",0);
                jsonObject.put("message","success");

                if (data != null) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        // A file with no path here (another app's provider, a Downloads id) is
                        // read through its URI; a failure lands in the catch as code 1.
                        String path = Uri2Path(context,uri);
                        String base64 = path != null ? encodeBase64File(path) : convertToBase64(uri);
                        if (base64 == null) {
                            throw new IOException("cannot read " + uri);
                        }
                        String fileName = getFileName(uri);
                            // The data-URL prefix is the same whatever the file is, so a picked
                            // PDF also arrives as "data:image/png;base64,...".
                            jsonObject.put("data","data:image/png;base64," + base64);
                            jsonObject.put("fileName",fileName);
                    }
                }
            }catch (Exception e) {
                jsonObject.put("code",1);
                jsonObject.put("message",e.getMessage());
            }
            // JS receives a string holding a one-element JSON array, e.g.
            // [{"code":0,"message":"success","data":"...","fileName":"a.pdf"}].
            if(jscallback != null){
                jsonArray.add(jsonObject);
                jscallback.invoke(jsonArray.toString());
            }

        }
        else if (requestCode == REQUEST_CHOOSE_FILE || requestCode == 1000) {
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code",2);
            jsonObject.put("message","user canceled");
            if(jscallback != null){
                jsonArray.add(jsonObject);
                jscallback.invoke(jsonArray.toString());
            }
        }
    }
    /**
     * Opens the system location settings as a new task. The callback is never invoked, so JS gets
     * no reply.
     */
    @UniJSMethod(uiThread = true)
    public void openGpsSettings(JSONObject options, UniJSCallback callback) {
        Intent settingsIntent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = (Activity) mUniSDKInstance.getContext();
        activity.startActivity(settingsIntent);
    }
}
