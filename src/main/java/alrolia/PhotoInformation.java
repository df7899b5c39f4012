/*
 * Keeps a process-wide store of employee records and shows their photos in views. Each EmpInfo
 * holds an id, a photo revision, the URI of a photo file and optional details; getEmpInfos loads
 * the whole map once from shared preferences as Gson JSON and every change rewrites it. Adding an
 * unknown id with revision "-1" starts FetcherServiceV2, whose results come back through
 * setEmpPhoto, which writes the photo file, records the revision and reloads every view registered
 * for that id. setEmpPhotoToHolder loads the stored photo into an ImageView with Glide and
 * registers the view per id, using a hash-code map to skip loads that are stale because the view
 * was reused. The rest are URI, file and bitmap helpers.
 */
package alrolia;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.Gson;
import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Helper.HexLog;
import com.valtavel.hextools.Storage.HexSharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;

public class PhotoInformation {
    /**
     * Set to the activity passed to setEmpPhotoToHolder each time a view is registered.
     */
    public static Activity activity;
    /**
     * Maps a view's hashCode to the id last requested for that view; loads for any other id are
     * treated as stale.
     */
    public static HashMap<Integer, String> hashCodeToEmpID;

    /**
     * Employee id to (view to record) of the views that setEmpPhoto reloads when a new photo
     * arrives; guarded by the class lock.
     */
    public static HashMap<String, HashMap<Object, HolderWQuality>> holderWQualityList;
    /**
     * Cached map; once set, getEmpInfos returns it without reading preferences, and all callers
     * share this one instance.
     */
    public static EmpHashMap locEmpHashmap;
    /**
     * Shared-preferences location for every key used here, and the prefix of photo file names.
     */
    public static String locationString = "UserDetails";

    /**
     * Matches by fully qualified class name against each entry from ActivityManager's
     * running-service list.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ignores null, empty, "-1", non-numeric and already known ids. A new record is saved with
     * revision "-1" and the full map is rewritten, then the fetcher is started if not already
     * running. Synchronized on the class, like getEmpInfos and setEmpInfo.
     */
    public static synchronized void addEmpID(Context context, String EmpID) {
        if (EmpID == null || EmpID.equalsIgnoreCase("-1") || EmpID.length() == 0) {
            return;
        }
        EmpHashMap infos = getEmpInfos(context);
        try {
            Integer.parseInt(EmpID);
        } catch (Exception e) {
            return;
        }
        if (infos.getHashMap().get(EmpID) != null) {
            return;
        }
        EmpInfo locInfo = new EmpInfo();
        locInfo.setEmpID(EmpID);
        // Placeholder revision sent with the id until setEmpPhoto stores the server's version.
        locInfo.setRevNo("-1");
        locInfo.setEmpPhoto("");
        infos.addEmpInfo(locInfo);
        HexSharedPreferences.saveString(context, "EmpInfo", new Gson().toJson(infos), locationString);
        if (!isMyServiceRunning(context, FetcherServiceV2.class)) {
            Intent intent = new Intent(context, FetcherServiceV2.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startService(intent);
        }
    }

    /**
     * ISO-8859-1 maps each char from 0 to 255 to one byte, so a string holding raw bytes one per
     * char is written back unchanged. The file imageDir/<photoName>.jpg is overwritten; returns
     * null if the write fails.
     */
    public static Uri getImageUri(Context c, String photo, String photoName) {
        ContextWrapper cw = new ContextWrapper(c);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        File mypath = new File(directory, photoName + ".jpg");
        try {
            FileUtils.writeByteArrayToFile(mypath, photo.getBytes("ISO-8859-1"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return Uri.fromFile(mypath);
    }

    /**
     * Recursively deletes the cache directory and its contents; failures are only logged.
     */
    public static void deleteCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteDir(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first; returns false at the first child that cannot be deleted, leaving the remaining
     * children, and false for null or a path that is neither file nor directory.
     */
    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }


    /**
     * Called by FetcherServiceV2 for each downloaded photo. An unknown id is added first, and
     * since addEmpID writes into the same cached map instance, the second lookup sees the new
     * record.
     */
    public static void setEmpPhoto(Context context, String EmpID, String photo, String RevNo) {
        deleteCache(context);
        EmpHashMap infos = getEmpInfos(context);
        EmpInfo info = infos.getEmpInfo(EmpID);
        if (info == null && EmpID.length() != 0) {
            addEmpID(context, EmpID);
            info = infos.getEmpInfo(EmpID);
        }
        // With an empty photo the old file path stays, but the revision is still updated, so the
        // next query sends the new version.
        if (photo != null && photo.length() != 0) {
            Uri newPhoto = getImageUri(context, photo, locationString + "_EmpPhoto_" + EmpID);
            // Returning here skips the revision update, so the next query asks for this photo
            // again.
            if (newPhoto == null) return;
            info.setPhotoUriPath(newPhoto.toString());
            HexLog.e("newphoto", info.PhotoUriPath);
        }
        info.setRevNo(RevNo);
        setEmpInfo(context, info);
        try {
            // Same lock as the registration in setEmpPhotoToHolder, so the view map is not changed
            // while it is walked.
            synchronized (PhotoInformation.class) {
                if (holderWQualityList != null)
                    if (holderWQualityList.get(EmpID) != null)
                        for (final HolderWQuality holderWQuality : holderWQualityList.get(EmpID).values()) {
                            try {
                                // Reloads on the view's UI thread with addToStack false, so it is
                                // not registered again, and newlyDownloaded true, so it is skipped
                                // if the view now shows another id.
                                holderWQuality.context.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            if (holderWQuality.holder instanceof ImageView)
                                                setEmpPhotoToHolder(holderWQuality.context, EmpID, holderWQuality.holder, holderWQuality.size, false, true, holderWQuality.addOnClick);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * addToStack true, newlyDownloaded false.
     */
    public static void setEmpPhotoToHolder(final Context context, final String EmpID, final Object Holder, int size, boolean addOnClick) {
        setEmpPhotoToHolder(context, EmpID, Holder, size, true, false, addOnClick);
    }

    /**
     * Same as the overload above with addOnClick true.
     */
    public static void setEmpPhotoToHolder(final Context context, final String EmpID, final Object Holder, int size) {
        setEmpPhotoToHolder(context, EmpID, Holder, size, true, false, true);

    }


    /**
     * Returns null when the id is unknown or has no photo file yet; an unknown id is added, which
     * queues a download.
     */
    public static Uri getEmpPhotoUri(final Context context, String EmpID) {

        EmpHashMap infos = getEmpInfos(context);
        if (infos.getEmpInfo(EmpID) != null) {
            return infos.getEmpInfo(EmpID).getPhotoUri();

        } else {
            addEmpID(context, EmpID);
            return null;
        }
    }

    public static void setOrgPhotoUpdateID(Context context, String text) {
        HexSharedPreferences.saveString(context, "OrgPhotoUpdateID", text, locationString);

    }

    public static String getOrgPhotoUpdateID(Context context) {
        // Defaults to "0" when no version has been stored.
        return HexSharedPreferences.getString(context, "OrgPhotoUpdateID", "0", locationString);

    }

    /**
     * animate defaults to true.
     */
    public static void setEmpPhotoToHolder(final Context context, final String EmpID, final Object Holder, final int size, boolean addToStack, boolean newlyDownloaded, final boolean addOnClick) {
        setEmpPhotoToHolder(context, EmpID, Holder, size, addToStack, newlyDownloaded, addOnClick, true);
    }


    /**
     * Context must be an Activity when addToStack is true, since it is cast outside any try.
     */
    public static void setEmpPhotoToHolder(final Context context, final String EmpID, final Object Holder, final int size, boolean addToStack, boolean newlyDownloaded, final boolean addOnClick, boolean animate) {
        final Uri photoUri = getEmpPhotoUri(context, EmpID);
        if (hashCodeToEmpID == null) {
            hashCodeToEmpID = new HashMap<>();
        }
        if (newlyDownloaded) {
            // A refresh applies only if the view's last requested id still equals EmpID
            // (case-insensitive): a view shown for "12" and then rebound to "40" skips the refresh
            // for "12".
            if (hashCodeToEmpID.get(Holder.hashCode()) == null || !hashCodeToEmpID.get(Holder.hashCode()).equalsIgnoreCase(EmpID))
                return;
        }
        hashCodeToEmpID.put(Holder.hashCode(), EmpID);
        if (addToStack) {
            synchronized (PhotoInformation.class) {
                PhotoInformation.activity = (Activity) context;

                if (holderWQualityList == null) {
                    holderWQualityList = new HashMap<>();
                }
                // Views of destroyed screens are dropped, so the registry does not keep them.
                for (HashMap<Object, HolderWQuality> holders : holderWQualityList.values()) {
                    holders.values().removeIf(h -> h.context.isDestroyed());
                }
                if (holderWQualityList.get(EmpID) == null) {
                    holderWQualityList.put(EmpID, new HashMap<Object, HolderWQuality>());
                }
                HolderWQuality holderWQuality = new HolderWQuality();
                holderWQuality.holder = Holder;
                holderWQuality.size = size;
                holderWQuality.addOnClick = addOnClick;
                holderWQuality.context = activity;
                holderWQualityList.get(EmpID).put(Holder, holderWQuality);
            }
        } else {
            addToStack = false;
        }
        final boolean finalAddToStack = addToStack;
        final EmpHashMap infos = getEmpInfos(context);

        // On API 23 and above a ripple foreground is set; the empty click listener makes the view
        // clickable. Errors, such as a Holder that is not a View, are ignored.
        if (addOnClick) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    ((View) Holder).setForeground(context.getResources().getDrawable(com.valtavel.hextools.R.drawable.genral_btn_ripple));
                }
                if (animate)
                    ((View) Holder).setTransitionName("Profile");
                ((View) Holder).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            } catch (Exception ec) {

            }
        }

        if (photoUri != null) {
            RequestOptions options1;
            // Id "0" is shown without the circular crop.
            if (!EmpID.equalsIgnoreCase("0"))
                options1 = new RequestOptions().placeholder(com.valtavel.trackhr.face.R.drawable.employee).circleCrop();
            else
                options1 = new RequestOptions().placeholder(com.valtavel.trackhr.face.R.drawable.employee);
            // A size of -1 keeps Glide's default sizing.
            if (size != -1) {
                options1.override(size, size);
            }
            try {
                // The signature is the record's revision, so Glide's cached copy of the same file
                // URI is discarded once a new revision is saved.
                Glide.with(context).load(photoUri).apply(options1).format(DecodeFormat.PREFER_RGB_565).signature(new ObjectKey(infos.getEmpInfo(EmpID).RevNo)).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        scheduleStartPostponedTransition((Activity) context, (View) Holder);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // If the view was rebound while loading, the photo for its latest id is
                        // loaded instead, at default size.
                        if (!hashCodeToEmpID.get(Holder.hashCode()).equalsIgnoreCase(EmpID))
                            setEmpPhotoToHolder(context, hashCodeToEmpID.get((Holder.hashCode())), Holder, -1, finalAddToStack, newlyDownloaded, addOnClick);
                        // Both outcomes start the activity's postponed enter transition after the
                        // next draw.
                        scheduleStartPostponedTransition((Activity) context, (View) Holder);

                        return false;
                    }
                }).into((ImageView) Holder);
            } catch (Exception e) {

            }
        } else {
            try {
                scheduleStartPostponedTransition((Activity) context, (View) Holder);
                // No photo file yet: the placeholder drawable is shown.
                Glide.with(context).load(com.valtavel.trackhr.face.R.drawable.employee).into((ImageView) Holder);
            } catch (Exception e) {

            }
        }
        if (infos.getEmpInfo(EmpID) != null) {
            addEmpID(context, EmpID);
        }

    }

    /**
     * The one-shot pre-draw listener removes itself, then starts the postponed transition once the
     * view is about to draw; exceptions are ignored.
     */
    static void scheduleStartPostponedTransition(final Activity activity, final View sharedElement) {
        try {
            sharedElement.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            sharedElement.getViewTreeObserver().removeOnPreDrawListener(this);
                            activity.startPostponedEnterTransition();
                            return true;
                        }
                    });
        } catch (Exception e) {

        }
    }

    /**
     * Returns null for invalid Base64; BitmapFactory also returns null for bytes it cannot decode.
     */
    public static Bitmap getBitmap(String photo) {
        try {
            byte[] decodedString = Base64.decode(photo, Base64.DEFAULT);
            Bitmap thumbImage = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            return thumbImage;
        } catch (Exception e) {

            return null;
        }

    }


    /**
     * The document id must be numeric, or Long.valueOf throws; the path is the DATA column of the
     * first row of the downloads provider.
     */
    public static String getPDFPath(Context context, Uri uri) {

        String id = DocumentsContract.getDocumentId(uri);
        Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
        String[] projection = {MediaStore.Files.FileColumns.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
        cursor.moveToFirst();
        String path = cursor.getString(column_index);
        cursor.close();
        return path;

    }

    /**
     * Falls back to uri.getPath() when there is no cursor or the DATA column is null or empty.
     */
    public static String getPath(Context context, Uri uri) {
        String result;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
        if (cursor == null) {
            result = uri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndexOrThrow(proj[0]);
            result = cursor.getString(idx);
            cursor.close();
        }
        if (result == null || result.isEmpty()) {
            result = uri.getPath();
        }
        return result;
    }

    /**
     * Copies in 1 KB chunks and overwrites destinationFile; try-with-resources closes both
     * streams.
     */
    public static void copyUriToDestination(Context context, Uri uri, File destinationFile) throws IOException {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(destinationFile)) {
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
        }
    }

    /**
     * Reads DISPLAY_NAME from the first row; a null cursor throws.
     */
    public static String getNameFromURI(Context context, Uri uri) {
        String result;
        Cursor c = context.getContentResolver().query(uri, null, null, null, null);
        c.moveToFirst();
        int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        result = c.getString(idx);
        c.close();
        return result;
    }

    /**
     * Reads the whole file at the given path; returns null on an IO error.
     */
    public static byte[] getPDFByteArrayString(Context context, String image) {
        File output = new File(image);
        try {
            return FileUtils.readFileToByteArray(output);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the DATA column of the first row, or the URI's path when the query gives no cursor.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = context.getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = cursor.getString(idx);
            cursor.close();
            return path;
        }
    }

    /**
     * Parses the string as a URI, resolves it to a file path, then reads the whole file.
     */
    public static byte[] getByteArrayString(Context context, String image) {
        String path = getRealPathFromURI(context, Uri.parse(image));
        File output = new File(path);
        try {
            return FileUtils.readFileToByteArray(output);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * openFileInput opens a file in the app's private files directory, so path must be a plain
     * file name.
     */
    public static Bitmap getBitmapFromPath(Context context, String path) {
        try {
            FileInputStream is = context.openFileInput(path);
            Bitmap b = BitmapFactory.decodeStream(is);
            is.close();
            HexLog.w("img", "bmp");
            return b;
        } catch (Exception e) {
            e.printStackTrace();
            HexLog.w("img", "null");
        }
        return null;
    }


    /**
     * Replaces any record with the same id, rewrites the whole map as JSON and keeps it as the
     * cache.
     */
    public static synchronized void setEmpInfo(Context context, EmpInfo info) {
        EmpHashMap infos = getEmpInfos(context);
        infos.getHashMap().put(info.getEmpID(), info);
        HexSharedPreferences.saveString(context, "EmpInfo", new Gson().toJson(infos), locationString);
        locEmpHashmap = infos;
    }

    public static EmpInfo getEmpInfo(Context context, String EmpID) {
        EmpHashMap infos = getEmpInfos(context);
        return infos.getHashMap().get(EmpID);
    }

    /**
     * Returns null for an unknown id.
     */
    public static LinkedHashMap<String, ColumnWiseResultHashMap> getEmpDetails(Context context, String EmpID) {
        EmpInfo locInfo = getEmpInfo(context, EmpID);
        if (locInfo != null) {
            return locInfo.getEmpDetails();
        }
        return null;
    }

    /**
     * addEmpID ignores invalid ids, so for those the lookup below returns null.
     */
    public static void setEmpDetails(Context context, String EmpID, LinkedHashMap<String, ColumnWiseResultHashMap> employees) {
        addEmpID(context, EmpID);
        EmpInfo locInfo = getEmpInfo(context, EmpID);
        locInfo.setEmpDetails(employees);
        setEmpInfo(context, locInfo);
    }







    /**
     * Reads preferences only on the first call; blank or unparsable JSON gives an empty map, since
     * Gson returns null for empty input.
     */
    public static synchronized EmpHashMap getEmpInfos(Context context) {
        if (locEmpHashmap != null) return locEmpHashmap;
        Gson gson = new Gson();
        String json = HexSharedPreferences.getString(context, "EmpInfo", "", locationString);
        EmpHashMap infos;

        try {
            infos = gson.fromJson(json, EmpHashMap.class);
        } catch (Exception e) {
            infos = null;
        }
        if (infos != null) {
            locEmpHashmap = infos;
            return locEmpHashmap;
        } else {
            locEmpHashmap = new EmpHashMap();
            return locEmpHashmap;
        }
    }

    public static class EmpHashMap {

        /**
         * The JSON is keyed by this field name, so renaming it leaves saved data unreadable.
         */
        ConcurrentHashMap<String, EmpInfo> empInfoHashMapMap = new ConcurrentHashMap<>();

        public void addEmpInfo(EmpInfo info) {
            // ConcurrentHashMap rejects null keys, so a record without an id throws here.
            empInfoHashMapMap.put(info.EmpID, info);
        }

        public EmpInfo getEmpInfo(String EmpID) {
            return empInfoHashMapMap.get(EmpID);
        }

        public ConcurrentHashMap<String, EmpInfo> getHashMap() {
            return empInfoHashMapMap;
        }
    }

    /**
     * One registered view: the requested size and click flag for reloads, and the activity used
     * for the UI thread and for pruning destroyed screens.
     */
    public static class HolderWQuality {
        public Object holder;
        public int size;
        Activity context;
        boolean addOnClick = false;
    }

    /**
     * Stored through Gson by field name; the photo itself is a file at PhotoUriPath.
     */
    public static class EmpInfo {
        public String PhotoUriPath;
        String EmpID;
        String RevNo;
        String EmpPhoto;
        LinkedHashMap<String, ColumnWiseResultHashMap> EmpDetails;

        public Uri getPhotoUri() {
            // No photo file has been written for this record yet.
            if (PhotoUriPath == null) return null;
            return Uri.parse(PhotoUriPath);
        }

        public void setPhotoUriPath(String photoUriPath) {
            PhotoUriPath = photoUriPath;
        }

        public LinkedHashMap<String, ColumnWiseResultHashMap> getEmpDetails() {
            return EmpDetails;
        }

        public void setEmpDetails(LinkedHashMap<String, ColumnWiseResultHashMap> empDetails) {
            EmpDetails = empDetails;
        }

        public String getEmpID() {
            return EmpID;
        }

        public void setEmpID(String empID) {
            EmpID = empID;
        }

        public String getRevNo() {
            return RevNo;
        }

        public void setRevNo(String revNo) {
            RevNo = revNo;
        }

        public String getEmpPhoto() {
            return EmpPhoto;
        }

        public void setEmpPhoto(String empPhoto) {
            EmpPhoto = empPhoto;
        }
    }
}
