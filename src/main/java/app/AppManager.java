/*
 * Runs a singleton background thread that keeps an in-memory list of app descriptors, read from
 * the info.json inside each directory under the external "app" directory, and installs and removes
 * zip packages there. Every change runs on this thread's looper through message codes: 0 rescans
 * the directory, 1 drops a package from the list, 2 installs from a Uri, 3 deletes a package
 * directory and then queues 1, and 4 adds one package from disk. The public readers block on the
 * instance monitor until the first rescan has set inited. install returns a Promise that the
 * handler thread resolves with a result object holding "msg", and also "success" and "info" when
 * the install succeeds.
 */
package app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import browser.utils.FileUtils;
import browser.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import moe.app.Promise;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.MLog;
import utils.StringUtils;

/**
 * Acting as its own Comparator lets the rescan sort package directories newest-first.
 */
public class AppManager extends HandlerThread implements Handler.Callback, Comparator<File> {
    /**
     * Descriptors, each with "path" and "href" added; kept newest-first, with new installs placed
     * at index 0; read and written only while holding this object's monitor.
     */
    private List<JSONObject> data = new ArrayList<>();
    private static AppManager mAppManager;
    private Context mContext;
    /**
     * Stays false until the first rescan ends; the readers wait on it.
     */
    private boolean inited;
    private Handler mHandler;
    private File appsDir;

    /**
     * start() must run before getLooper(), which returns null for a thread that was never started.
     * Because message 0 is queued here before any caller can obtain the instance, the rescan runs
     * before any install or uninstall.
     */
    private AppManager(Context context) {
        super("AppMnager");
        mContext = context;
        appsDir = context.getExternalFilesDir("app");
        start();
        mHandler = new Handler(this.getLooper(), this);
        mHandler.sendEmptyMessage(0);
    }

    /**
     * Double-checked creation: only the context from the first call is kept, and later contexts
     * are ignored.
     */
    public static AppManager getInstance(Context context) {
        if (mAppManager == null) {
            synchronized (AppManager.class) {
                if (mAppManager == null) {
                    mAppManager = new AppManager(context);
                }
            }
        }
        return mAppManager;
    }

    /**
     * The Uri travels in the promise's context field, and the promise is resolved later on the
     * handler thread.
     */
    public Promise<JSONObject> install(Uri uri) {
        Promise<JSONObject> p = new Promise<>();
        p.context = uri;
        mHandler.obtainMessage(2, p).sendToTarget();
        return p;
    }

    /**
     * Returns true at once; the directory is deleted later, on the handler thread.
     */
    public boolean uninstall(String url) {
        mHandler.obtainMessage(3, url).sendToTarget();
        return true;
    }

    public JSONArray getApps() {
        synchronized (this) {
            // The loop re-checks the flag after every wake-up, and an interrupt is swallowed, so
            // the call keeps waiting until the rescan is done.
            while (!inited) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            JSONArray ja = new JSONArray();
            for (JSONObject o : data) {
                ja.put(o);
            }
            return ja;
        }
    }

    /**
     * Same wait as getApps, but keeps only descriptors that have a "player" key.
     */
    public JSONArray getPlayer() {
        synchronized (this) {
            while (!inited) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            JSONArray ja = new JSONArray();
            for (JSONObject o : data) {
                if (o.has("player")) {
                    ja.put(o);
                }
            }
            return ja;
        }
    }

    /**
     * Returns the first descriptor whose "package" matches, skipping entries that lack the key, or
     * null if none matches. installPackage also calls it on the handler thread.
     */
    public JSONObject getApp(String packageName) {
        synchronized (this) {
            while (!inited) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
            for (Iterator<JSONObject> i = data.iterator(); i.hasNext(); ) {
                JSONObject o = i.next();
                try {
                    if (!o.getString("package").equals(packageName)) {
                        continue;
                    }
                    return o;
                } catch (JSONException e) {
                }
            }
            return null;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The whole switch runs under the monitor, so readers never see a list that is half
        // rebuilt.
        synchronized (this) {
            switch (msg.what) {
                case 0: {
                    // Rebuilds the list from disk. For example, directories a (modified at 200)
                    // and b (modified at 100) become the order a, b. Plain files and directories
                    // without info.json are skipped, and a descriptor that fails to parse is
                    // logged and left out.
                    data.clear();
                    File[] files = appsDir.listFiles();
                    // listFiles gives null when the directory is missing or unreadable; waiters
                    // are still released, with an empty list.
                    if (files == null) {
                        inited = true;
                        notifyAll();
                        break;
                    }
                    Arrays.sort(files, this);
                    for (File file : files) {
                        if (!file.isFile()) {
                            File info = new File(file, "info.json");
                            if (info.exists()) {
                                try {
                                    JSONObject appInfo = new JSONObject(StringUtils.getString(new FileInputStream(info)));
                                    appInfo.put("path", file.getAbsolutePath());
                                    appInfo.put("href", "moe://" + file.getName());
                                    data.add(appInfo);
                                } catch (Exception e) {
                                    MLog.log(e);
                                }
                            }
                        }
                    }
                    inited = true;
                    notifyAll();
                    break;
                }
                // Removes every entry with the package from the list only; the files on disk are
                // untouched.
                case 1: {
                    String packageName = msg.obj.toString();
                    for (Iterator<JSONObject> i = data.iterator(); i.hasNext(); ) {
                        JSONObject object = i.next();
                        try {
                            if (object.getString("package").equals(packageName)) {
                                i.remove();
                            }
                        } catch (JSONException e) {
                        }
                    }
                    break;
                }
                case 2: {
                    Promise<JSONObject> p = (Promise<JSONObject>) msg.obj;
                    Uri uri = (Uri) p.context;
                    JSONObject result = installPackage(uri);
                    // "info" is present only when installPackage finished extracting.
                    if (result.has("info")) {
                        try {
                            JSONObject info = result.getJSONObject("info");
                            String packageName = info.getString("package");
                            // The path is built from the package name, which matches what a rescan
                            // would produce, because installPackage extracts into appsDir/package.
                            info.put("path", new File(appsDir, packageName).getAbsolutePath());
                            info.put("href", "moe://" + packageName);
                            boolean found = false;
                            int index = -1;
                            for (int i = 0; i < data.size(); i++) {
                                JSONObject object = data.get(i);
                                try {
                                    if (!object.getString("package").equals(packageName)) {
                                        continue;
                                    }
                                    found = true;
                                    index = i;
                                    break;
                                } catch (JSONException e) {
                                }
                            }
                            // An upgrade keeps its old position, while a new package goes first to
                            // match the newest-first order.
                            if (found) {
                                data.set(index, info);
                            } else {
                                data.add(0, info);
                            }
                        } catch (JSONException e) {
                        }
                    }
                    // Resolved even when the install fails; the caller reads "msg" to learn why.
                    p.resolve(result);
                    break;
                }
                case 3: {
                    // Takes "moe://<package>" or the bare package name the moe bridge passes.
                    String packageName = Uri.parse(msg.obj.toString()).getHost();
                    if (packageName == null) packageName = msg.obj.toString();
                    File file = new File(appsDir, packageName);
                    // isInside stops names such as ".." from deleting appsDir's parent.
                    if (file.exists() && isInside(appsDir, file)) {
                        FileUtils.deleteDir(file, true);
                    }
                    // Queued rather than done inline; it runs after this message on the same
                    // thread, and even when nothing was deleted.
                    mHandler.obtainMessage(1, packageName).sendToTarget();
                    break;
                }
                // Loads a single package from disk and puts it first if it is not already listed;
                // a descriptor that fails to parse is ignored without logging.
                case 4: {
                    String packageName = msg.obj.toString();
                    boolean listed = false;
                    for (Iterator<JSONObject> i = data.iterator(); i.hasNext(); ) {
                        JSONObject object = i.next();
                        try {
                            if (object.getString("package").equals(packageName)) {
                                listed = true;
                                break;
                            }
                        } catch (JSONException e) {
                        }
                    }
                    if (!listed) {
                        File file = new File(appsDir, packageName);
                        File info = new File(file, "info.json");
                        if (info.exists()) {
                            try {
                                JSONObject appInfo = new JSONObject(StringUtils.getString(new FileInputStream(info)));
                                appInfo.put("path", file.getAbsolutePath());
                                appInfo.put("href", "moe://" + file.getName());
                                data.add(0, appInfo);
                            } catch (Exception e) {
                            }
                        }
                    }
                    break;
                }
            }
        }
        return true;
    }

    /**
     * The arguments are reversed to sort descending: o1 at 200 and o2 at 100 give
     * Long.compare(100, 200) = -1, so o1 comes first.
     */
    public int compare(File o1, File o2) {
        return Long.compare(o2.lastModified(), o1.lastModified());
    }

    private static boolean isInside(File base, File f) {
        try {
            // Canonical paths resolve ".." and symbolic links. The added separator stops prefix
            // matches on siblings, such as /x/app2/f against base /x/app, and also rejects base
            // itself.
            return f.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the zip twice, opening the Uri twice, because ZipInputStream only moves forward. The
     * first pass finds info.json, which must sit at the archive root. The version, minSdk and
     * package-directory checks follow, and only then is the second pass extracted. Each failure
     * returns a result that holds only "msg".
     */
    private JSONObject installPackage(Uri uri) {
        JSONObject result = new JSONObject();
        ZipInputStream zis = null;
        JSONObject info = null;
        // Starts as appsDir and is later reassigned to the package's own directory.
        File app = appsDir;
        if (!app.exists()) {
            app.mkdirs();
        }
        try {
            zis = new ZipInputStream(mContext.getContentResolver().openInputStream(uri));
            // The update clause closes each entry; the break stops at the first info.json, and the
            // finally block then closes the stream.
            for (ZipEntry ze; (ze = zis.getNextEntry()) != null; zis.closeEntry()) {
                if (ze.getName().equals("info.json")) {
                    try {
                        info = new JSONObject(StringUtils.getStringNoClose(zis));
                    } catch (IOException | JSONException e) {
                    }
                    break;
                }
            }
        } catch (IOException e) {
            try {
                result.put("msg", "压缩包损坏或者有密码");
            } catch (JSONException ex) {
            }
            return result;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                }
            }
        }
        if (info == null) {
            try {
                result.put("msg", "描述文件错误");
            } catch (JSONException e) {
            }
            return result;
        }
        // The installed copy of the same package, looked up by the package the zip names.
        // getApp re-enters this lock and cannot block, because message 0 was queued first and
        // already set inited. With no installed copy, installedVersion stays 0, so any package version
        // passes the version check.
        JSONObject old = getApp(info.optString("package"));
        int installedVersion = old == null ? 0 : old.optInt("version");
        try {
            // Only a strictly lower version is rejected: with installed version 3, version 3
            // passes and version 2 fails. A "version" that is not an int throws, and the exception
            // skips the check.
            if (info.has("version") && info.getInt("version") < installedVersion) {
                result.put("msg", "只能向高版本升级，当前版本：" + installedVersion + "，待安装版本：" + info.getInt("version"));
                return result;
            }
        } catch (JSONException e) {
        }
        if (info.has("minSdk")) {
            try {
                int hostVersionCode = Utils.getVersionCode(mContext);
                int minSdk = info.getInt("minSdk");
                // For example, minSdk 120 against a host version code of 110 is rejected.
                if (hostVersionCode < minSdk) {
                    result.put("msg", "App版本号过低，最小需要：" + minSdk + "\n当前：" + hostVersionCode);
                    return result;
                }
            } catch (JSONException e) {
            }
        }
        try {
            // A missing "package" key throws here, and the outer catch reports it.
            File dir = new File(app, info.getString("package"));
            if (!isInside(app, dir)) {
                result.put("msg", "包名获取失败");
                return result;
            }
            app = dir;
            if (!app.exists()) {
                app.mkdirs();
            }
            // Second pass, which writes every entry into the package directory.
            zis = null;
            byte[] buff = new byte[512];
            try {
                zis = new ZipInputStream(mContext.getContentResolver().openInputStream(uri));
                String root = app.getCanonicalPath() + File.separator;
                // No closeEntry is needed for directory entries, since getNextEntry closes the
                // current entry before advancing.
                for (ZipEntry ze; (ze = zis.getNextEntry()) != null; ) {
                    if (ze.isDirectory()) {
                        File f = new File(app, ze.getName());
                        // skip entries that would land outside the package directory
                        if (!f.getCanonicalPath().startsWith(root)) {
                            continue;
                        }
                        // A plain file that stands where a directory is needed is deleted so that
                        // mkdirs can succeed.
                        if (f.isFile()) {
                            f.delete();
                        }
                        if (!f.exists()) {
                            f.mkdirs();
                        }
                    } else {
                        File f = new File(app, ze.getName());
                        // skip entries that would land outside the package directory
                        if (!f.getCanonicalPath().startsWith(root)) {
                            continue;
                        }
                        File parent = f.getParentFile();
                        if (parent.isFile()) {
                            parent.delete();
                        }
                        if (!parent.exists()) {
                            parent.mkdirs();
                        }
                        // Existing files are overwritten, and files from an earlier install that
                        // the zip does not contain stay in place.
                        try (FileOutputStream fos = new FileOutputStream(f)) {
                            int len;
                            // read returns -1 at the end of the current entry, not at the end of
                            // the archive.
                            while ((len = zis.read(buff)) != -1) {
                                fos.write(buff, 0, len);
                            }
                            fos.flush();
                        }
                        zis.closeEntry();
                    }
                }
                // A missing "title" throws before "success" is set, so the outer catch reports a
                // failure while the extracted files remain.
                String title = info.getString("title");
                result.put("success", true);
                result.put("info", info);
                result.put("msg", title + "安装成功");
            } catch (IOException e) {
                // Files already extracted before the error stay on disk.
                result.put("msg", "解压失败：" + e.getMessage());
            } finally {
                if (zis != null) {
                    try {
                        zis.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (JSONException e) {
            try {
                result.put("msg", "包名获取失败");
            } catch (JSONException ex) {
            }
        }
        return result;
    }

    /**
     * Quitting the looper discards pending messages, and clearing the field makes the next
     * getInstance start a new thread and a fresh rescan.
     */
    public static void release() {
        if (mAppManager == null) {
            return;
        }
        mAppManager.mContext = null;
        mAppManager.getLooper().quit();
        mAppManager.data.clear();
        mAppManager = null;
    }
}
