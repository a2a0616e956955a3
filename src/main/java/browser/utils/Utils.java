/*
 * Static helpers for a browser: reading the app's version code, pretty-printing XML, formatting
 * numbers and durations, blurring bitmaps with RenderScript, and storing bookmarks and home
 * entries through a content resolver. Bookmarks form a tree in one table. Rows of type 1 are
 * folders whose URL column holds a path-like key, and other rows name that key in their parent
 * column. getBookmarks walks the tree from the rows without a parent, recursing through
 * writeFolder to build Netscape bookmark HTML. saveBookmarks goes the other way, turning a JSON
 * array into folder and link rows through parse, saveFolder and save.
 */
package browser.utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.stream.StreamResult;

import moe.app.Promise;
import moe.utils.EncodeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

import provider.DataStore;

/**
 * 工具类
 */
public class Utils {
    // 获取version code
    public static int getVersionCode(Context context) {
        // Stays 0 if the package manager cannot find this app's own package, so callers get 0
        // rather than an exception.
        int verCode = 0;
        try {
            verCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return verCode;
    }

    /**
     * 格式化xml文本
     *
     * @param xml xml text
     * @return formatted xml string
     */
    public static String formatXml(String xml) {
        // Any failure while configuring, parsing or transforming is caught below, and the
        // exception message is returned in place of formatted text.
        try {
            Transformer serializer = SAXTransformerFactory.newInstance().newTransformer();
            serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            // The output method is html with indenting on, and the Apache indent-amount property
            // sets four spaces per nesting level.
            serializer.setOutputProperty(OutputKeys.METHOD, "html");
            serializer.setOutputProperty(OutputKeys.INDENT, "yes");
            serializer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
            // The input is turned into bytes with the platform default charset and parsed into a
            // DOM before it is serialized again.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes()));
            StreamResult res = new StreamResult(new ByteArrayOutputStream());
            serializer.transform(new DOMSource(doc), res);
            // res wraps the ByteArrayOutputStream created above, so this cast holds; the bytes are
            // decoded with the default charset.
            return new String(((ByteArrayOutputStream) res.getOutputStream()).toByteArray());
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    /**
     * Saves at the top level by passing a null parent, which getBookmarks later selects with
     * "parent is null".
     */
    public static void saveBookmark(final Context context, final String title, final String url, final Bitmap favicon) {
        saveBookmark(context, title, url, null, favicon);
    }

    /**
     * 保存到bookmark
     *
     * @param context  context
     * @param parent   保存在哪个文件夹里面
     * @param title    title
     * @param url      url
     * @param favicon  favicon
     */
    public static void saveBookmark(final Context context, final String title, final String url, final String parent,
                                    final Bitmap favicon) {
        // The row is built and written inside a Runnable handed to Promise.async, and nothing is
        // returned to the caller.
        Promise.async(new Runnable() {

            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("url", url);
                cv.put("title", title);
                cv.put("time", System.currentTimeMillis());
                // A non-null parent has to equal the URL column of a folder row, because
                // writeFolder finds a folder's children by that value.
                cv.put("parent", parent);
                if (null != favicon) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The icon is stored as WEBP bytes at quality 99; closing a
                    // ByteArrayOutputStream has no effect, so the empty catch loses nothing.
                    favicon.compress(Bitmap.CompressFormat.WEBP, 99, baos);
                    cv.put("icon", baos.toByteArray());
                    try {
                        baos.close();
                    } catch (IOException e) {
                    }
                }
                Uri uri = context.getContentResolver().insert(DataStore.Bookmarks.CONTENT_URI, cv);
                // When insert yields no Uri, the rows whose URL equals url are updated with the
                // same values, so saving a page again refreshes its title, time, parent and icon.
                if (null == uri) {
                    context.getContentResolver().update(DataStore.Bookmarks.CONTENT_URI, cv,
                            DataStore.Bookmarks.URL + "=?", new String[] { url });
                }
            }
        });
    }

    /**
     * 保存到home
     *
     * @param context context
     * @param title   title
     * @param url     url
     * @param bitmap  favicon
     */
    public static void saveHome(final Context context, final String title, final String url, final Bitmap bitmap) {
        Promise.async(new Runnable() {

            @Override
            public void run() {
                ContentValues cv = new ContentValues();
                cv.put("name", title);
                cv.put("uri", url);
                cv.put("time", System.currentTimeMillis());
                // With no bitmap given, the code tries to fetch favicon.ico from the root of the
                // page's host.
                Bitmap icon = bitmap;
                if (null == icon) {
                    InputStream input = null;
                    try {
                        // The query is cleared and the whole path is replaced, so scheme and host
                        // stay. Any IOException, or data that decodeStream cannot read, leaves
                        // icon null and the row is saved without one.
                        input = new URL(Uri.parse(url).buildUpon().clearQuery().path("favicon.ico").toString()).openStream();
                        icon = BitmapFactory.decodeStream(input);
                    } catch (IOException e) {
                    } finally {
                        if (null != input) {
                            try {
                                input.close();
                            } catch (IOException e1) {
                            }
                        }
                    }
                }
                if (null != icon) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    icon.compress(Bitmap.CompressFormat.WEBP, 99, baos);
                    cv.put("icon", baos.toByteArray());
                    try {
                        baos.close();
                    } catch (IOException e) {
                    }
                }
                // Unlike saveBookmark, this has no update fallback, and the insert result is
                // ignored.
                context.getContentResolver().insert(DataStore.Home.CONTENT_URI, cv);
            }
        });
    }

    public static String formatFloat(float val) {
        // Always two decimals, formatted with the default locale, so the decimal separator can be
        // a comma.
        return String.format("%.2f", val);
    }

    /**
     * Formats a duration in milliseconds as mm:ss, or as hh:mm:ss from one hour on, after dropping
     * the sign. Example: 3725000 gives 3725 seconds, so seconds 5 and 62 total minutes, which is 1
     * hour and 2 minutes, giving "01:02:05".
     */
    public static String getTime(long time) {
        long millis = Math.abs(time);
        // 0 maps to "00:00" here; values from 1 to 999 fall through to totalSeconds 0 and also
        // give "00:00".
        if (millis == 0L) {
            return "00:00";
        } else {
            long totalSeconds = millis / 1000;
            // Under a minute only the seconds vary, so 42000 gives "00:42".
            if (totalSeconds < 60) {
                return "00:".concat(getFormat(totalSeconds));
            } else {
                long seconds = totalSeconds % 60;
                long totalMinutes = totalSeconds / 60;
                if (totalMinutes < 60) {
                    return getFormat(totalMinutes).concat(":").concat(getFormat(seconds));
                } else {
                    long minutes = totalMinutes % 60;
                    return getFormat(totalMinutes / 60).concat(":").concat(getFormat(minutes)).concat(":")
                            .concat(getFormat(seconds));
                }
            }
        }
    }

    /**
     * Pads a single digit to two; longer values are kept whole, so 100 hours gives "100".
     */
    private static String getFormat(long time) {
        String text = String.valueOf(time);
        if (text.length() == 1) {
            text = "0" + text;
        }
        return text;
    }

    /**
     * Returns a new ARGB_8888 bitmap the same size as source. radius goes straight to
     * ScriptIntrinsicBlur, which only accepts values above 0 and up to 25.
     */
    @SuppressWarnings("deprecation")
    public static Bitmap blur(Context context, final Bitmap source, final int radius) {
        // 原图片高宽
        int w = source.getWidth();
        int h = source.getHeight();
        // 同尺寸的输出图片
        Bitmap outputBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // 创建RenderScript内核对象
        final RenderScript renderScript = RenderScript.create(context);
        // 创建一个模糊效果的RenderScript的工具对象
        final ScriptIntrinsicBlur scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript,
                Element.U8_4(renderScript));

        // 由于RenderScript并没有使用VM来分配内存,所以需要使用Allocation类来创建和分配内存空间
        final Allocation input = Allocation.createFromBitmap(renderScript, source);
        // The output allocation copies the input's type, so its size and element match and copyTo
        // can fill outputBmp.
        final Allocation output = Allocation.createTyped(renderScript, input.getType());
        // 设定模糊度
        scriptIntrinsicBlur.setInput(input);
        scriptIntrinsicBlur.setRadius(radius);
        // 进行模糊处理
        scriptIntrinsicBlur.forEach(output);
        // 将数据copy到bitmap中
        output.copyTo(outputBmp);

        // 释放资源
        renderScript.destroy();
        scriptIntrinsicBlur.destroy();
        output.destroy();
        input.destroy();
        return outputBmp;
    }

    /**
     * Besides null and whitespace-only text, the exact strings "undefined" and "null" count as
     * empty; the check is case-sensitive, so "NULL" is not empty.
     */
    public static boolean isEmpty(String data) {
        return null == data || data.trim().length() == 0 || "undefined".equals(data) || "null".equals(data);
    }

    /**
     * 将书签导出为Netscape HTML格式
     *
     * @param context context
     * @return 书签HTML，出错时为null
     */
    public static String getBookmarks(Context context) {
        // Any exception, including one from writeFolder, makes the whole export return null
        // instead of partial HTML.
        StringBuilder html;
        try {
            html = new StringBuilder();
            html.append("<!DOCTYPE NETSCAPE-Bookmark-file-1>\r\n" + "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\r\n"
                    + "<TITLE>Bookmarks</TITLE>\r\n" + "<H1>Bookmarks</H1>\r\n" + "<DL>\r\n");
            // Only top-level rows are read here, newest first; writeFolder fetches deeper rows.
            Cursor cursor = context.getContentResolver().query(DataStore.Bookmarks.CONTENT_URI, null,
                    "parent is null", null, "time desc");
            if (null != cursor) {
                while (cursor.moveToNext()) {
                    // Rows of type 1 are folders and recurse. Other rows become links, where
                    // String.valueOf turns a null column into the text "null" before HTML
                    // escaping.
                    if (cursor.getInt(cursor.getColumnIndex("type")) == 1) {
                        writeFolder(context, html, cursor);
                    } else {
                        html.append(
                                String.format("<DT><A HREF=\"%s\">%s</A>\r\n",
                                        TextUtils.htmlEncode(String.valueOf(cursor.getString(cursor.getColumnIndex(DataStore.Bookmarks.URL)))),
                                        TextUtils.htmlEncode(String.valueOf(cursor.getString(cursor.getColumnIndex("title"))))));
                    }
                }
                cursor.close();
            }
            html.append("</DL>\r\n");
        } catch (Exception e) {
            return null;
        }
        return html.toString();
    }

    /**
     * Writes the folder heading, then queries rows whose parent equals this folder's URL column,
     * which holds its key, and nests them in their own DL. The recursion depth follows the folder
     * nesting.
     */
    private static void writeFolder(Context context, StringBuilder html, Cursor cursor) throws IOException {
        html.append(String.format("<DT><H3>%s</H3>\r\n",
                TextUtils.htmlEncode(String.valueOf(cursor.getString(cursor.getColumnIndex("title"))))));
        Cursor children = context.getContentResolver().query(DataStore.Bookmarks.CONTENT_URI, null,
                "parent=?", new String[] { cursor.getString(cursor.getColumnIndex(DataStore.Bookmarks.URL)) },
                "time desc");
        if (null != children) {
            html.append("<DL>\r\n");
            while (children.moveToNext()) {
                if (children.getInt(children.getColumnIndex("type")) == 1) {
                    writeFolder(context, html, children);
                } else {
                    html.append(
                            String.format("<DT><A HREF=\"%s\">%s</A></DT>\r\n",
                                    TextUtils.htmlEncode(String.valueOf(children.getString(children.getColumnIndex(DataStore.Bookmarks.URL)))),
                                    TextUtils.htmlEncode(String.valueOf(children.getString(children.getColumnIndex("title"))))));
                }
            }
            html.append("</DL>\r\n");
            children.close();
        }
        html.append("</DT>\r\n");
    }

    /**
     * Expects a JSON array of objects. Malformed JSON or a missing title throws JSONException, and
     * rows inserted before the failure stay stored.
     */
    public static void saveBookmarks(Context context, String json) throws JSONException {
        parse(context, new JSONArray(json), null);
    }

    private static void parse(Context context, JSONObject jo, String parent) throws JSONException {
        String title = jo.getString("title");
        // An object with "items" becomes a folder whose key is the parent for its children.
        // Otherwise one with "url" becomes a link, and an object with neither is skipped.
        if (jo.has("items")) {
            String folder = saveFolder(context, title, parent);
            parse(context, jo.getJSONArray("items"), folder);
        } else if (jo.has("url")) {
            save(context, title, jo.getString("url"), parent);
        }
    }

    private static void parse(Context context, JSONArray ja, String parent) throws JSONException {
        // Items are saved from last to first, so the first item gets the equal or latest time and
        // sorts first under the "time desc" order used by getBookmarks.
        for (int i = ja.length() - 1; i >= 0; i--) {
            parse(context, ja.getJSONObject(i), parent);
        }
    }

    private static void save(Context context, String title, String url, String parent) {
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put(DataStore.Bookmarks.URL, url);
        cv.put("parent", parent);
        // Type 0 marks a link; getBookmarks treats any type other than 1 as a link.
        cv.put("type", 0);
        cv.put("time", System.currentTimeMillis());
        context.getContentResolver().insert(DataStore.Bookmarks.CONTENT_URI, cv);
    }

    private static String saveFolder(Context context, String title, String parent) {
        // A folder's key is its parent's key (none at the top) plus "/" and the encoded title,
        // stored in the URL column. Children store this key as "parent", so folders of the same
        // name in different places keep their own children.
        String key = (parent == null ? "" : parent) + "/" + EncodeUtils.encode(title);
        ContentValues cv = new ContentValues();
        cv.put("title", title);
        cv.put(DataStore.Bookmarks.URL, key);
        // Example: a folder inner inside top-level outer gets the key "/" + encode(outer) + "/" +
        // encode(inner), and its parent column holds "/" + encode(outer).
        cv.put("parent", parent);
        cv.put("type", 1);
        cv.put("time", System.currentTimeMillis());
        context.getContentResolver().insert(DataStore.Bookmarks.CONTENT_URI, cv);
        // The caller passes this key as the parent when saving the folder's items.
        return key;
    }
}
