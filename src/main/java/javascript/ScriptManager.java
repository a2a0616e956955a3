/*
 * Keeps a registry of user scripts stored as files under the app's external "script" directory,
 * each keyed by an id, and answers which scripts apply to a page. Construction loads the existing
 * script files in the background, oldest first. installMonkey asks the user to confirm, then
 * installScript fetches the script's @require and @resource files and writes everything into a
 * cache/ staging directory before moving it into place. Side files share the id as prefix:
 * ".disable" marks a disabled script, ".url" holds the install url, and ".res" holds fetched
 * files, each stored as a content type followed by the raw bytes. The map is guarded by lock,
 * which the loading task and the lookup methods take.
 */
package javascript;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.util.Base64;

import browser.utils.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import moe.app.Promise;
import moe.velsania.Settings;

import okhttp3.Request;
import okhttp3.Response;

import utils.MLog;
import utils.Md5Utils;
import utils.OkHttp;
import utils.StringUtils;

public class ScriptManager implements ScriptSource.Callback {
    /**
     * Insertion order is kept, so getRuntime and checkContextMenu report scripts in load order; an
     * installed or updated script is removed and re-added, so it moves to the end.
     */
    private LinkedHashMap<String, ScriptSource> map = new LinkedHashMap<>();
    private Object lock = new Object();

    private File path;
    private Context mContext;
    private String api;
    /**
     * Created lazily by getInstance and dropped by release.
     */
    private static ScriptManager sm;

    private ScriptManager(final Context context) {
        mContext = context;
        path = context.getExternalFilesDir("script");
        // A plain file with the directory's name is deleted so mkdirs can create the directory.
        if (path.isFile()) {
            path.delete();
        }
        if (!path.exists()) {
            path.mkdirs();
        }
        // The staging area from an interrupted install is emptied on every start.
        FileUtils.deleteDir(new File(path, "cache"), true);
        if (!path.exists()) {
            path.mkdir();
        }
        // The scan runs in the background while holding lock, so lookups that take lock wait until
        // every stored script is loaded.
        Promise.async(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    File[] files = path.listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            // Only plain files whose name is exactly 32 characters count as
                            // scripts; side files such as "<id>.url" or "<id>.disable" have longer
                            // names and are skipped.
                            return pathname.isFile() && pathname.getName().length() == 32;
                        }
                    });
                    if (files == null) return;
                    // Sorted by modification time so older scripts are added first and the map
                    // order follows install order.
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {
                            return Long.compare(o1.lastModified(), o2.lastModified());
                        }
                    });
                    for (File f : files) {
                        // A file that fails to load is logged and skipped; the remaining scripts
                        // still load.
                        try {
                            ScriptSource ss = new ScriptSource(f.getAbsolutePath(), ScriptManager.this);
                            addScript(ss);
                        } catch (Exception e) {
                            MLog.log(e);
                        }
                    }
                }
            }
        });
    }

    public void installMonkey(final String url, final ScriptSource data, final Message msg) {
        Promise.async(new Runnable() {
            @Override
            public void run() {
                try {
                    final ScriptManager sm = getInstance(getContext());
                    String updateUrl = data.getDownloadUrl();
                    // The id is the md5 of the script's download url, or of url when it has none,
                    // so the same script reached from another page maps to the same id and is
                    // offered as an update.
                    final String uuid = Md5Utils.md5(updateUrl == null ? url : updateUrl);
                    Promise.post(new Runnable() {
                        @Override
                        public void run() {
                            // A known id shows a dialog comparing the old and new version;
                            // otherwise the description is shown. Either positive button calls
                            // install with the same id, url and message.
                            if (sm.has(uuid)) {
                                ScriptSource old = ScriptManager.this.getScript(uuid);
                                new AlertDialog.Builder(ScriptManager.this.getContext())
                                        .setTitle(data.getTitle())
                                        .setMessage(old.getVersion() + ">>" + data.getVersion())
                                        .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                sm.install(data, uuid, url, msg);
                                            }
                                        })
                                        .show();
                            } else {
                                new AlertDialog.Builder(ScriptManager.this.getContext())
                                        .setTitle(data.getTitle())
                                        .setMessage(data.getDescription())
                                        .setPositiveButton("安装", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                sm.install(data, uuid, url, msg);
                                            }
                                        })
                                        .show();
                            }
                        }
                    });


                } catch (Exception e) {
                }
            }
        });
    }

    public Context getContext() {
        return mContext;
    }

    public String getSource(String id) {
        // Returns null for an unknown id.
        ScriptSource ss = getScript(id);
        if (ss != null)
            return ss.getSource();
        else
            return null;
    }

    /**
     * find installed script
     * check if url is install url(uuid+".url",url) or download url(ScriptSource.getDownloadUrl)
     *
     * @param url url to installed script
     * @return script source
     */
    public ScriptSource findScript(String url) {
        // url must not be null, since equals is called on it; the first script in map order whose
        // download or install url matches wins.
        for (ScriptSource s : getAllScript()) {
            if (url.equals(s.getDownloadUrl()) || url.equals(s.getInstallUrl()))
                return s;
        }
        return null;
    }

    public void enable(String id) {
        // Enabling and disabling only touch the marker file; the ScriptSource held in the map is
        // not changed.
        new File(getPath(), id + ".disable").delete();
    }

    public void disable(String id) {
        try {
            // createNewFile returns false when the marker already exists, so disabling twice has
            // no further effect; I/O errors are ignored.
            new File(getPath(), id + ".disable").createNewFile();
        } catch (IOException e) {
        }
    }

    public File getPath() {
        return path;
    }

    /**
     * An update replaces the stored copy only once the new one is complete, so a failed update
     * keeps the old script and its values.
     */
    public void install(ScriptSource ss, String uuid, String url, Message call) {
        installScript(ss, uuid, url, call);
    }

    public void uninstallWithoutData(String id) {
        // Unlike uninstall, this keeps the ".url" file and the values held by Settings, which is
        // why installScript uses it to clear an old copy before moving the new one in.
        removeScript(id);

        new File(path, id).delete();
        new File(path, id + ".disable").delete();
        FileUtils.deleteDir(new File(path, id + ".res"), true);
    }

    public void uninstall(String id) {
        removeScript(id);

        new File(path, id).delete();
        new File(path, id + ".disable").delete();
        new File(path, id + ".url").delete();
        FileUtils.deleteDir(new File(path, id + ".res"), true);
        // A full uninstall also deletes the ".url" file and clears the script's stored values.
        Settings.clearMonkey(id);
    }

    /**
     * Fetches url into dir, checking its #md5= or #sha256-/#sha384-/#sha512- hash if it has one.
     */
    private boolean cache(File dir, String url) {
        // Only urls starting with "http" are fetched; any other url returns false, which makes
        // installScript abort the whole install.
        if (!url.startsWith("http")) return false;
        // The file name is the md5 of the full url, fragment included, the same key getCacheString
        // and getCacheData compute from the url they are given.
        String name = Md5Utils.md5(url);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, name);
        Response response = null;
        ObjectOutputStream oos = null;
        InputStream is = null;
        int hashPos = url.indexOf("#");
        byte[] expectedHash = null;
        MessageDigest digest = null;
        if (hashPos != -1) {
            // The algorithm name ends at the first '-' after '#', or else at '='. For
            // "#sha256-abc=" the name is "sha256" and "abc=" is decoded as Base64; "#md5=..." has
            // no '-', so '=' ends the name and the rest is read as hex.
            int sep = url.indexOf("-", hashPos + 1);
            if (sep == -1)
                sep = url.indexOf("=", hashPos + 1);
            switch (url.substring(hashPos + 1, sep)) {
                case "md5":
                    try {
                        digest = MessageDigest.getInstance("MD5");
                    } catch (NoSuchAlgorithmException e) {
                    }
                    expectedHash = StringUtils.hex2Byte(url.substring(sep + 1));
                    break;
                case "sha256":
                    try {
                        digest = MessageDigest.getInstance("SHA-256");
                    } catch (NoSuchAlgorithmException e) {
                    }
                    expectedHash = Base64.decode(url.substring(sep + 1), Base64.DEFAULT);
                    break;
                case "sha384":
                    try {
                        digest = MessageDigest.getInstance("SHA-384");
                    } catch (NoSuchAlgorithmException e) {
                    }
                    expectedHash = Base64.decode(url.substring(sep + 1), Base64.DEFAULT);
                    break;
                case "sha512":
                    try {
                        digest = MessageDigest.getInstance("SHA-512");
                    } catch (NoSuchAlgorithmException e) {
                    }
                    expectedHash = Base64.decode(url.substring(sep + 1), Base64.DEFAULT);
                    break;
            }
            // An unrecognised algorithm name leaves digest null, so the url is rejected rather
            // than fetched unchecked.
            if (digest == null) return false;
            // The fragment is stripped before the request is built.
            url = url.substring(0, hashPos);
        }
        try {
            Request request = new Request.Builder().url(url).build();
            response = OkHttp.execute(request);
            if (!response.isSuccessful()) {
                throw new IOException(response.toString());
            }
            // The ObjectOutputStream writes its stream header, then the content type as UTF, then
            // the body bytes; the readers below open an ObjectInputStream and read in the same
            // order.
            oos = new ObjectOutputStream(new FileOutputStream(file));
            String contenttype = response.header("Content-Type", "");
            int end = contenttype.indexOf(";");
            // Parameters after ';' are dropped, so "text/javascript; charset=utf-8" is stored as
            // "text/javascript".
            contenttype = contenttype.substring(0, end == -1 ? contenttype.length() : end);
            oos.writeUTF(contenttype);
            byte[] buff = new byte[512];
            is = response.body().byteStream();
            int len;
            // Each chunk is hashed as it is written, so the check covers exactly the stored body.
            while ((len = is.read(buff)) != -1) {
                oos.write(buff, 0, len);
                if (digest != null)
                    digest.update(buff, 0, len);
            }
            oos.flush();
            is.close();
            // On a hash mismatch the stored file is deleted and the fetch reports failure.
            if (digest != null && !Arrays.equals(expectedHash, digest.digest())) {
                file.delete();
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                }
            if (oos != null)
                try {
                    oos.close();
                } catch (IOException e) {
                }
            if (response != null) try {
                response.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the cached body as text, or null when the file is missing or cannot be read.
     */
    private String getCacheString(String id, String url) {
        String name = Md5Utils.md5(url);
        File file = new File(path, id + ".res/" + name);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream ois = null;
        String data = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            // skip the stored content type
            ois.readUTF();
            // decoded as a whole: a character must not be split between reads
            data = new String(StringUtils.getByte(ois), StandardCharsets.UTF_8);
        } catch (IOException e) {
        } finally {
            if (ois != null)
                try {
                    ois.close();
                } catch (IOException e) {
                }
        }
        return data;
    }

    private String getCacheData(String id, String url) {
        String name = Md5Utils.md5(url);
        File file = new File(path, id + ".res/" + name);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream ois = null;
        String contenttype = null, data = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            contenttype = ois.readUTF();
            // Android's Base64.DEFAULT inserts line breaks into long output.
            data = Base64.encodeToString(StringUtils.getByte(ois), Base64.DEFAULT);
        } catch (IOException e) {
        } finally {
            if (ois != null)
                try {
                    ois.close();
                } catch (IOException e) {
                }
        }
        // Builds a data url; for a cached "image/png" body this gives "data:image/png;base64,"
        // followed by the encoded bytes.
        return "data:" + contenttype + ";base64," + data;
    }

    public String getResource(String id, String url, boolean isBase64) {
        return getCacheData(id, url);
    }

    @Override
    public String getRequire(String id, String url) {
        // Returns the text of the @require file that url names, as cached for script id.
        return getCacheString(id, url);
    }

    /**
     * The page-side API the compiled runtimes call (MoeScript, the GM_* and GM.* functions on the
     * moe bridge), read once from assets/moe_script.js.
     */
    public String getApi() {
        // Read from assets once; if it cannot be read the error is logged and api is set to a
        // non-null value, so the asset is not read again.
        if (api == null) {
            try {
                api = StringUtils.getString(mContext.getAssets().open("moe_script.js"));
            } catch (IOException e) {
                MLog.log(e);
                api = "";
            }
        }
        return api;
    }

    public Collection<ScriptSource> getAllScript() {
        // A live view of the map values: later addScript and removeScript calls change it.
        return map.values();
    }

    public static ScriptManager getInstance(Context context) {
        // Double-checked creation; only the context passed on the first call is kept, and later
        // contexts are ignored.
        if (sm == null) {
            synchronized (ScriptManager.class) {
                if (sm == null) {
                    sm = new ScriptManager(context);
                }
            }
        }
        return sm;
    }

    public void release() {
        // The next getInstance call builds a new manager, which scans the directory again.
        map.clear();
        sm = null;
    }

    /**
     * The script and its @require/@resource files are first written to cache/ and moved into
     * place at the end; a failure leaves the installed copy (if any) as it was.
     */
    private void installScript(final ScriptSource ss, final String uuid, final String url, final Message call) {
        // Checked on the calling thread before the async work, from whether a stored copy already
        // exists; it decides the cleanup on failure.
        final boolean update = new File(path, uuid).exists();
        Promise.async(new Runnable() {
            @Override
            public void run() {
                File file = new File(path, "cache/" + uuid);
                File resDir = new File(path, "cache/" + uuid + ".res");
                File target = new File(path, uuid);
                try {
                    // Leftovers from an earlier attempt for the same id are cleared before
                    // fetching.
                    FileUtils.deleteDir(resDir, true);
                    file.getParentFile().mkdirs();
                    // The first @require or @resource that cannot be fetched aborts the install
                    // with an IOException naming that url.
                    for (String req : ss.getRequires()) {
                        if (!ScriptManager.this.cache(resDir, req))
                            throw new IOException(req + "缓存失败");
                    }
                    for (String res : ss.getResource()) {
                        if (!ScriptManager.this.cache(resDir, res))
                            throw new IOException(res + "缓存失败");
                    }
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(file);
                        // The text of ss is what is stored; at start-up the constructor rebuilds
                        // the script from this file.
                        fos.write(ss.toString().getBytes());
                        fos.close();
                    } catch (IOException e) {
                        throw e;
                    } finally {
                        if (fos != null)
                            try {
                                fos.close();
                            } catch (IOException e) {
                            }
                    }
                    // The old copy is removed only after every file has been fetched and written
                    // to staging; its ".url" file and stored values stay.
                    uninstallWithoutData(uuid);
                    resDir.renameTo(new File(path, uuid + ".res"));
                    // The staged script is moved over the target; if the move fails, the catch
                    // block runs.
                    if (!file.renameTo(target))
                        throw new IOException(target + "");
                    // With a null url, nothing is written here, so a ".url" file kept from an
                    // earlier install stays.
                    if (url != null) {
                        File urlFile = new File(path, uuid + ".url");
                        try {
                            fos = new FileOutputStream(urlFile);
                            fos.write(url.getBytes());
                            fos.close();
                        } catch (IOException e) {
                            throw e;
                        } finally {
                            if (fos != null)
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                }
                        }
                    }
                    // The script now points at its final file and is re-added, so it sits last in
                    // the map order.
                    ss.setPath(target.getAbsolutePath());
                    addScript(ss);
                    // Success and failure are both reported through call, whose obj carries the
                    // text for the handler.
                    if (call != null) {
                        call.obj = ss.getTitle() + "安装成功";
                        call.sendToTarget();
                    }
                } catch (Exception e) {
                    // Staging files are always removed; for a first install, uninstall also
                    // removes anything already moved into place and any stored values for the id.
                    FileUtils.deleteDir(resDir, true);
                    file.delete();
                    if (!update)
                        uninstall(uuid);
                    if (call != null) {
                        call.obj = e.getMessage() + Arrays.toString(e.getStackTrace());
                        call.sendToTarget();
                    }
                }
            }
        });
    }

    public void addScript(ScriptSource ss) {
        synchronized (lock) {
            // put replaces an entry with the same id.
            map.put(ss.getId(), ss);
        }
    }

    public void removeScript(String id) {
        synchronized (lock) {
            map.remove(id);
        }
    }

    public ScriptSource getScript(String id) {
        synchronized (lock) {
            return map.get(id);
        }
    }

    public boolean has(String uuid) {
        synchronized (lock) {
            return map.containsKey(uuid);
        }
    }

    public ScriptSource getScriptWithId(int id) {
        for (String uuid : map.keySet()) {
            // Matches by String.hashCode of the id; if two ids share a hash, the first in map
            // order is returned.
            if (uuid.hashCode() == id) {
                return getScript(uuid);
            }
        }
        return null;
    }

    public String[] checkContextMenu(String url) {
        List<String> matched = new ArrayList<String>();
        synchronized (lock) {
            // The values are copied to an array under lock before matching; only scripts whose
            // run-at is "context-menu" and that match url are reported, by id.
            for (ScriptSource ss : map.values().toArray(new ScriptSource[0])) {
                if ("context-menu".equals(ss.getRunAt()) && ss.check(url)) {
                    matched.add(ss.getId());
                }
            }
        }
        return matched.toArray(new String[matched.size()]);
    }

    public String[] getRuntime(String url, int state) {
        List<String> matched = new ArrayList<String>();
        synchronized (lock) {
            for (ScriptSource ss : map.values().toArray(new ScriptSource[0])) {
                // Collects the runtime code of each script matching both url and the page state,
                // in map order.
                if (ss.check(url) && ss.checkRunAt(state))
                    matched.add(ss.getRuntime());
            }
        }
        return matched.toArray(new String[matched.size()]);
    }
}
