/*
 * Parses a userscript's metadata block into a map of header values and lists, keeps its full
 * source, and decides from its patterns whether it runs on a given URL and at which load stage.
 * The constructor reads the header. setPath must follow before any id- or file-based method,
 * because it fixes the id and the sibling files that hold the disabled flag, the install URL, the
 * saved permission bits and the cached icon. setPath also starts background tasks that load those
 * files, compile the runtime and fetch the icon. Permission bits start from the header grants, are
 * replaced by the saved bits once loaded, and are written back on each grant or revoke.
 */
package javascript;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Base64;

import image.WrapperDrawable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import moe.app.Promise;
import moe.browser.R;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import utils.OkHttp;
import utils.Output;
import utils.TimeUtil;

public class ScriptSource
{
    /**
     * Load stages in the index order that checkRunAt expects, from 0 (document-start) to 4
     * (context-menu).
     */
    private static String[] RUNAT = {
            "document-start",
            "document-body",
            "document-end",
            "document-idle",
            "context-menu"
    };
    /**
     * Sibling paths derived in setPath from the script file's path; they stay null when only the
     * stream constructor ran, so isDisable, the loaders and commitPermission need setPath first.
     */
    private File resDir, disable, urlFile, perm_file, icon_file;
    /**
     * Install URL, read from the first line of the .url file by FileStateLoader; null until that
     * runs, or when the file is absent.
     */
    private String url;
    /**
     * Bitmask of Permission values: the constructor ORs in the bits for known grants,
     * FileStateLoader then replaces it with the saved int, and grant and revoke change and persist
     * it.
     */
    private int permission = 0;
    /**
     * Resolved text per resource name, filled by getResourceURL only for http and data resources.
     */
    private Map<String, String> resCache = new HashMap<>();
    private WrapperDrawable icon = null;
    /**
     * Map serialized by getInfo; it holds the script map by reference, so later puts such as the
     * uuid appear in the JSON.
     */
    private HashMap<String, Object> info = new HashMap<>();
    /**
     * Parsed header: the list keys (includes, excludes, matches, require, grant, resources,
     * connect, excludeMatches) map to lists, and every other key maps to its last value as a
     * String.
     */
    private HashMap<String, Object> script = new HashMap<>();
    private File path;
    private String uuid;
    private String scriptSource;
    /**
     * Built once by compileScript, from the background loader or the first getRuntime call,
     * whichever comes first.
     */
    private String compiledScript;
    private ScriptManager sm;

    public ScriptSource(InputStream is, ScriptManager sm) throws IOException, IllegalAccessException {

        this.sm = sm;
        // The default icon is put in a wrapper here, so getIconDrawable has a drawable at once and
        // IconApplier can swap the loaded bitmap in later.
        this.icon = new WrapperDrawable(sm.getContext().getResources().getDrawable(R.drawable.script_text, sm.getContext().getTheme()));

        //默认信息
        info.put("scriptHandler", "samplehandler:moe");
        info.put("version", "1.0");
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        StringBuilder scriptSource = new StringBuilder();
        info.put("script", script);
        boolean isScript = false;
        String metaData;
        ArrayList<String> include = new ArrayList<>(),
                exclude = new ArrayList<>(),
                match = new ArrayList<>(),
                require = new ArrayList<>(),
                grant = new ArrayList<>();
        ArrayList<HashMap<String, String>> resource = new ArrayList<>();
        ArrayList<String> connect = new ArrayList<>();
        ArrayList<String> exclude_match=new ArrayList<>();
        script.put("includes", include);
        script.put("excludes", exclude);
        script.put("matches", match);
        script.put("require", require);
        script.put("grant", grant);
        script.put("resources", resource);
        script.put("connect", connect);
        script.put("excludeMatches",exclude_match);
        while ((line = br.readLine()) != null)
        {
            // Each header line is kept trimmed, so the stored header loses leading and trailing
            // blanks; tabs become spaces only in the copy that is parsed.
            scriptSource.append(line = line.trim()).append("\n");
            line = line.replaceAll("\t", " ");
            // Blank lines are skipped before the header check, so they may precede the opening
            // marker.
            if (line.isEmpty()) continue;
            if (line.startsWith("//"))
            {
                metaData = line.substring(2).trim();
                if (metaData.equals("==UserScript=="))
                {
                    isScript = true;
                    continue;
                }
                else if (metaData.equals("==/UserScript=="))
                {
                    break;
                }
                else
                {
                    // pos is the first blank; a line such as "// @noframes" has none and is
                    // ignored, since only key-value lines are parsed.
                    int pos = indexOfBlank(metaData);
                    if (pos == -1) continue;
                    String key = metaData.substring(1, pos).trim();
                    switch (key)
                    {
                        case "exclude-match":
                            exclude_match.add(metaData.substring(pos+1).trim());
                            break;
                        case "include":
                            include.add(metaData.substring(pos + 1).trim());
                            break;
                        case "exclude":
                            exclude.add(metaData.substring(pos + 1).trim());
                            break;
                        case "match":
                            match.add(metaData.substring(pos + 1).trim());
                            break;
                        case "require":
                            require.add(metaData.substring(pos + 1).trim());
                            break;
                        case "resource":
                            metaData = metaData.substring(pos + 1).trim();
                            pos = indexOfBlank(metaData);
                            if (pos == -1) break;
                            HashMap<String, String> res = new HashMap<>();
                            res.put("name", metaData.substring(0, pos));
                            res.put("url", metaData.substring(pos).trim());
                            resource.add(res);
                            break;
                        case "connect":
                            connect.add(metaData.substring(pos + 1).trim());
                            break;
                        case "grant":
                            metaData = metaData.substring(pos + 1).trim();
                            grant.add(metaData);
                            // Known grant names set their bit at parse time, and FileStateLoader
                            // may later override it with saved bits; unknown names stay only in
                            // the grant list.
                            switch (metaData) {
                                case "GM_xmlhttpRequest":
                                case "GM.xmlHttpRequest":
                                    permission |= Permission.XHR.intValue();
                                    break;
                                case "GM.setClipboard":
                                case "GM_setClipboard":
                                    permission |= Permission.COPY.intValue();
                                    break;
                                case "GM.download":
                                case "GM_download":
                                    permission |= Permission.DOWNLOAD.intValue();
                                    break;
                                case "GM.openInTab":
                                case "GM_openInTab":
                                    permission |= Permission.OPENINTAB.intValue();
                                    break;
                                case "GM_notification":
                                case "GM.notification":
                                    permission |= Permission.NOTIFICATION.intValue();
                                    break;
                            }
                            break;
                        case "run-at":
                            // Falling through stores the value under both "runAt" and "run-at";
                            // getRunAt reads "run-at".
                            script.put("runAt", metaData.substring(pos + 1).trim());
                            // falls through: also stored under its own key
                        default:
                            // Any other key, including localized ones such as "name:zh-CN", keeps
                            // only the last value seen.
                            script.put(key, metaData.substring(pos + 1).trim());
                    }
                }
            }
            // This runs after every non-empty line other than the opening marker, so the first
            // such line must be "// ==UserScript==" or the stream is closed and rejected.
            if (!isScript)
            {
                br.close();
                throw new IllegalAccessException("不是油猴脚本");
            }
        }
        // Holds the trimmed text up to and including the closing marker, or the whole file when no
        // closing marker appears.
        info.put("scriptMetaStr", scriptSource.toString());
        char[] buff = new char[512];
        int length;
        // Whatever follows the closing marker is copied raw in 512-char chunks, so the body keeps
        // its original indentation and tabs.
        while ((length = br.read(buff)) != -1)
        {
            scriptSource.append(buff, 0, length);
        }
        this.scriptSource = scriptSource.toString();
        info.put("scriptSource", scriptSource.toString());
        br.close();
    }

    /**
     * Opens the file and then calls setPath, so scripts built this way get their id, sibling files
     * and background loading at once.
     */
    public ScriptSource(String path, ScriptManager sm) throws FileNotFoundException, IOException, IllegalAccessException {
        this(new FileInputStream(path), sm);
        setPath(path);
    }

    /**
     * Returns the index of the first space or tab, or -1 when there is none.
     */
    private int indexOfBlank(String line) {
        for (int i = 0; i < line.length(); i++)
        {
            if (line.charAt(i) == ' ' || line.charAt(i) == '\t') return i;
        }
        return -1;
    }

    public String getUpdateTime() {
        // Uses the script file's modification time, so any rewrite of the file counts here.
        return TimeUtil.format(path.lastModified());
    }

    public String getInstallUrl() {
        return url;
    }

    public String getUpdateUrl() {
        String url = getMeta("updateURL");
        // The header value is percent-decoded; null when the key is absent.
        return url == null ? null : Uri.decode(url);
    }

    public String getDownloadUrl() {
        String url = getMeta("downloadURL");
        return url == null ? null : Uri.decode(url);
    }

    public boolean isDisable() {
        // A script counts as disabled while a sibling file ending in ".disable" exists, so
        // toggling it means creating or deleting that file.
        return disable.exists();
    }

    /**
     * Sibling names come from appending suffixes: for "a.user.js" they are "a.user.js.res" (a
     * directory, made here if missing), ".disable", ".url" and ".perm", plus icon.ico inside the
     * directory. The state loader and icon pipeline start without waiting, so url, permission and
     * the icon may still hold earlier values when this returns.
     */
    public void setPath(String path) {
        this.path = new File(path);
        resDir = new File(path + ".res");
        if (!resDir.exists()) resDir.mkdir();
        disable = new File(path + ".disable");
        urlFile = new File(path + ".url");
        perm_file = new File(path + ".perm");
        icon_file = new File(resDir, "icon.ico");
        // getId caches the name on its first call, so calling setPath again with another name
        // keeps the earlier id.
        info.put("uuid", getId());
        script.put("uuid", getId());
        Promise.async(new FileStateLoader());
        Promise.supply(new IconLoader())
                .then(new IconApplier());
    }

    public String getPath() {
        return path.getAbsolutePath();
    }

    public boolean hasUpdate() {
        return false;
    }

    public String getUpdate() {
        // Prefers the header's downloadURL and falls back to the install URL, which is null until
        // FileStateLoader has read it.
        String update = getDownloadUrl();
        return update == null ? getInstallUrl() : update;
    }

    /**
     * The JSON includes the uuid, the trimmed header text, the whole source and the parsed script
     * map.
     */
    public String getInfo() {
        return new JSONObject(info).toString();
    }

    public boolean checkRunAt(int state) {
        return state >= 0 &&
                state < RUNAT.length &&
                RUNAT[state].equalsIgnoreCase(getRunAt());
    }

    public String getRunAt() {
        String runat = getMeta("run-at");
        if (runat == null) runat = "document-end";
        return runat;
    }

    public String getMeta(String name) {
        return (String) script.get(name);
    }

    /**
     * Meant for list keys: a key holding a String fails the cast, and an absent key gives null.
     */
    public String[] getMetaList(String name) {
        ArrayList<String> list = (ArrayList<String>) script.get(name);
        if (list != null)
        {
            return list.toArray(new String[0]);
        }
        else
        {
            return null;
        }
    }

    public String getScriptSource() {
        return scriptSource;
    }

    /**
     * Double-checked so the build runs once even when the background loader and getRuntime race.
     * The lock is the class itself, so builds of different scripts also wait for one another.
     */
    private void compileScript(Callback call) {
        if (compiledScript == null)
        {
            synchronized (ScriptSource.class)
            {
                if (compiledScript == null)
                    compiledScript = buildRuntime(call);
            }
        }
    }

    public String getRequire(String id, String url) {
        return sm.getRequire(id, url);
    }

    public String[] getRequires() {
        return getMetaList("require");
    }

    /**
     * The script runs inside with() on its own MoeScript instance stored at window[id], so
     * unqualified names resolve to that instance's members before globals. An error thrown by the
     * script is caught inside the IIFE, logged with the title plus "X", and printed.
     * JSONObject.quote escapes the title into a valid string literal.
     */
    private String buildRuntime(Callback callback) {
        StringBuilder sb = new StringBuilder();
        // the page-side API (MoeScript) comes first, so the runtime also works where it is run alone
        sb.append(sm.getApi())
                .append("console.time();")
                .append("!function(){")
                .append("try{")
                .append("window['")
                .append(getId())
                .append("']=new MoeScript('")
                .append(getId())
                .append("');")
                .append("with(window['").append(getId()).append("']){")
                .append(getSource())
                .append("}")
                .append("moe.log(").append(JSONObject.quote(getTitle() + "✓")).append(");")
                .append("}catch(e){")
                .append("moe.log(").append(JSONObject.quote(getTitle() + "X")).append(");")
                .append("console.error(e);")
                .append("}}();console.timeEnd();");
        return sb.toString();
    }

    /**
     * Each required library is fetched through the manager by id and URL, in header order. Each
     * ends with ";\n" so a library lacking a final semicolon cannot merge with the next piece, and
     * the script body comes last.
     */
    public String getSource() {
        StringBuilder sb = new StringBuilder();
        for (String s : getRequires())
            sb.append(sm.getRequire(getId(), s)).append(";\n");
        sb.append(getScriptSource()).append("\n");
        return sb.toString();
    }

    /**
     * Compiles on the caller's thread when the background compile has not run yet.
     */
    public String getRuntime() {
        compileScript(sm);
        return compiledScript;
    }

    public String getId() {
        // The id is the script file's name; before setPath the path is null and this throws a
        // NullPointerException.
        if (uuid != null) return uuid;
        else return uuid = path.getName();
    }

    public String getNameSpace() {
        return getMeta("namespace");
    }

    /**
     * Prefers the zh-CN name, then zh, then the plain name; null when none was declared.
     */
    public String getTitle() {
        String name = getMeta("name:zh-CN");
        if (name == null) name = getMeta("name:zh");
        if (name == null) name = getMeta("name");
        return name;
    }

    public String getDescription() {
        String desc = getMeta("description:zh-CN");
        if (desc == null) desc = getMeta("description:zh");
        return desc != null ? desc : getMeta("description");
    }

    public String getVersion() {
        return getMeta("version");
    }

    public String getResourceURL(String name) {
        if (resCache.containsKey(name)) return resCache.get(name);
        String url = getResourceValue(name);
        if (url == null) return null;
        if (url.startsWith("http"))
        {
            String data = sm.getResource(getId(), url, true);
            resCache.put(name, data);
            return data;
        }
        else if (url.startsWith("data"))
        {
            resCache.put(name, url);
        }
        return url;
    }

    public String getResourceText(String name) {
        String res = getResourceURL(name);
        if (res != null)
        {
            if (res.startsWith("data:"))
            {
                // The payload follows the first comma: Base64 when ";base64" ends the part before
                // it, else percent-encoded text.
                int comma = res.indexOf(",");
                // Example: "data:text/css;base64,..." has its comma at 20, and the seven chars
                // from 13 are ";base64". With no comma, indexOf gives -1, offset -8 fails the
                // test, and substring(0) decodes the whole URL.
                if (res.startsWith(";base64", comma - 7))
                    return new String(Base64.decode(res.substring(comma + 1), Base64.DEFAULT));
                return Uri.decode(res.substring(comma + 1));
            }
            return res;
        }
        // An unknown resource yields an empty string, not null.
        return "";
    }

    /**
     * The URLs of all resources in header order, without their names.
     */
    public String[] getResource() {
        List<String> resource = new ArrayList<>();
        for (Map<String, String> r : (List<Map<String, String>>) script.get("resources"))
        {
            resource.add(r.get("url"));
        }
        return resource.toArray(new String[resource.size()]);
    }

    /**
     * When names repeat, the first resource declared with the name wins.
     */
    public String getResourceValue(String name) {
        for (HashMap<String, String> r : (ArrayList<HashMap<String, String>>) script.get("resources"))
        {
            if (name.equals(r.get("name"))) return r.get("url");
        }
        return null;
    }

    public String getIcon() {
        return getMeta("icon");
    }

    public Drawable getIconDrawable() {
        return icon;
    }

    /**
     * A disabled script never runs. Otherwise excludes and exclude-matches are checked first and
     * act as a veto, then matches, then includes. A URL that hits neither list, or a script
     * declaring neither, gives false.
     */
    public boolean check(String url) {
        if (isDisable())
        {
            return false;
        }
        else
        {
            String[] exclude = getMetaList("excludes");
            if (exclude != null)
            {
                for (String e : exclude)
                {
                    if (match(e, url)) return false;
                }
            }
            String[] excludeMatches = getMetaList("excludeMatches");
            if (excludeMatches != null)
            {
                for (String e : excludeMatches)
                {
                    if (match(e, url)) return false;
                }
            }
            String[] match = getMetaList("matches");
            if (match != null && match.length > 0)
            {
                for (String e : match)
                {
                    if (match(e, url)) return true;
                }
            }
            String[] include = getMetaList("includes");
            if (include != null)
            {
                for (String e : include)
                {
                    if (match(e, url)) return true;
                }
            }
            return false;
        }
    }

    /**
     * Patterns wrapped in slashes are regular expressions that need to match only part of the URL,
     * via find. One that fails to compile falls through to the glob rules with its slashes kept.
     */
    private boolean match(String pattern, String source) {
        if (pattern.startsWith("/") && pattern.endsWith("/"))
        {
            try
            {
                Pattern p = Pattern.compile(pattern.substring(1, pattern.length() - 1));
                Matcher m = p.matcher(source);
                return m.find();
            }
            catch (Exception e)
            {
            }
        }
        // The whole URL must match: it starts with the first part and ends with the last, which
        // are empty where the pattern starts or ends with *.
        String[] parts = pattern.split("\\*", -1);
        if (!source.startsWith(parts[0])) return false;
        int index = 0;
        for (String p : parts)
        {
            index = source.indexOf(p, index);
            if (index == -1) return false;
            // the next part is looked for after this one, not inside it
            index += p.length();
        }
        // A pattern without * gives one part and needs index to reach the end, which together with
        // the prefix check means equality. A lone "*" splits into two empty parts and matches any
        // URL.
        return parts.length > 1 ? source.endsWith(parts[parts.length - 1]) : index == source.length();
    }

    @Override
    public String toString() {
        return scriptSource;
    }

    /**
     * Built from the declared grant list on every call, not from the current bits, so it lists
     * what the script asks for whether granted or revoked. The LinkedHashSet drops duplicates from
     * the GM_ and GM. spellings of one grant and keeps first-seen order.
     */
    public Permission[] getPermission()
    {
        ArrayList<String> grants = (ArrayList<String>) script.get("grant");
        Set<Permission> perm = new LinkedHashSet<>();
        for (String grant : grants)
        {
            switch (grant)
            {
                case "GM_xmlhttpRequest":
                case "GM.xmlHttpRequest":
                    perm.add(Permission.XHR);
                    break;
                case "GM.setClipboard":
                case "GM_setClipboard":
                    perm.add(Permission.COPY);
                    break;
                case "GM.download":
                case "GM_download":
                    perm.add(Permission.DOWNLOAD);
                    break;
                case "GM.openInTab":
                case "GM_openInTab":
                    perm.add(Permission.OPENINTAB);
                    break;
                case "GM_notification":
                case "GM.notification":
                    perm.add(Permission.NOTIFICATION);
                    break;

            }
        }
        return perm.toArray(new Permission[perm.size()]);
    }

    public boolean checkPermission(Permission p)
    {
        // Each Permission holds a single bit, so this tests whether that one grant is currently
        // set.
        return (permission & p.intValue()) != 0;
    }

    public void grant(Permission p)
    {
        // The change takes effect in memory at once and is saved to the .perm file for
        // FileStateLoader to read back; this needs setPath first, since perm_file is set there.
        permission |= p.intValue();
        commitPermission();
    }

    public void revoke(Permission p)
    {
        permission &= ~p.intValue();
        commitPermission();
    }

    private void commitPermission()
    {
        // The saved value must be readable by ObjectInputStream.readInt in FileStateLoader;
        // otherwise the next load silently keeps the header-derived bits.
        Output.obtain(perm_file).write(permission).commit();
    }

    /**
     * ScriptManager is passed where this type is expected, so it implements getRequire.
     */
    public static interface Callback {
        String getRequire(String id, String url);
    }

    public static enum Permission {
        /**
         * Values are distinct powers of two so they combine in one int: XHR plus COPY is 3, and
         * all five give 31. desc holds a user-facing label.
         */
        XHR(1, "网络请求"),
        COPY(2, "复制"),
        DOWNLOAD(4, "下载"),
        OPENINTAB(8, "打开页面"),
        NOTIFICATION(16, "通知");
        private int value;
        private String desc;

        Permission(int value, String desc) {
            this.value = value;
            this.desc = desc;
        }

        public final int intValue() {
            return value;
        }

        public final String desc() {
            return desc;
        }
    }

    /**
     * 异步加载设置信息
     **/
    class FileStateLoader implements Runnable {

        @Override
        public void run() {
            // Only the first line of the .url file is read as the install URL; if the file is
            // missing or unreadable, url keeps its earlier value.
            if (urlFile.isFile())
            {
                BufferedReader br = null;
                try
                {
                    br = new BufferedReader(new FileReader(urlFile));
                    url = br.readLine();
                }
                catch (Exception e)
                {
                }
                finally
                {
                    if (br != null) try
                    {
                        br.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
            if (perm_file.isFile())
            {
                ObjectInputStream ois = null;
                try
                {
                    ois = new ObjectInputStream(new FileInputStream(perm_file));
                    // The saved int replaces the bits set from header grants, so revokes survive
                    // reloads; if the file is missing or unreadable, the parse-time bits stay.
                    permission = ois.readInt();
                }
                catch (IOException e)
                {
                }
                finally
                {
                    if (ois != null) try
                    {
                        ois.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
            // Compiling here, off the caller's thread, usually lets getRuntime return the cached
            // text at once.
            compileScript(sm);
        }
    }

    /**
     * 异步加载图标
     **/
    class IconLoader implements Supplier<Bitmap> {

        @Override
        public Bitmap get() {
            // icon.ico in the .res directory acts as a cache: once it exists, it is decoded
            // directly and the header icon is not fetched again.
            if (icon_file.exists())
            {
                return BitmapFactory.decodeFile(icon_file.getAbsolutePath());
            }
            else
            {
                String iconUrl = getIcon();
                if (iconUrl != null)
                {
                    if (iconUrl.startsWith("data:"))
                    {
                        byte[] data = Base64.decode(iconUrl.substring(iconUrl.indexOf(",")), Base64.DEFAULT);
                        FileOutputStream fos = null;
                        try
                        {
                            // The bytes are written to the cache file before decoding, so the next
                            // load reads the file; a write failure still lets the bitmap be
                            // returned.
                            fos = new FileOutputStream(icon_file);
                            fos.write(data);
                            fos.flush();
                        }
                        catch (Exception e)
                        {}
                        finally
                        {
                            if (fos != null) try
                            {
                                fos.close();
                            }
                            catch (IOException e)
                            {}
                        }
                        return BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                    else
                    {
                        Response res = null;
                        try
                        {
                            // A remote icon is fetched synchronously within this background
                            // supplier. An IOException leads to null, which leaves the default
                            // icon, and the response is closed in every case.
                            res = OkHttp.call(new Request.Builder().url(iconUrl).build()).execute();
                            byte[] data = res.body().bytes();
                            FileOutputStream fos = null;
                            try
                            {
                                fos = new FileOutputStream(icon_file);
                                fos.write(data);
                                fos.flush();
                            }
                            catch (Exception e)
                            {}
                            finally
                            {
                                if (fos != null) try
                                {
                                    fos.close();
                                }
                                catch (IOException e)
                                {}
                            }
                            return BitmapFactory.decodeByteArray(data, 0, data.length);
                        }
                        catch (IOException e)
                        {}
                        finally
                        {
                            if (res != null) res.close();
                        }
                    }
                }
            }
            // null when no icon is declared or loading failed; IconApplier then keeps the current
            // drawable.
            return null;
        }

    }

    /**
     * 图标设置
     **/
    class IconApplier implements Consumer<Bitmap> {

        @Override
        public void accept(Bitmap bitmap) {
            // The bitmap goes into the existing wrapper instead of replacing the field, so the
            // object returned by getIconDrawable stays the same.
            if (bitmap != null && icon != null)
                icon.setDrawable(new BitmapDrawable(bitmap));
        }
    }
}
