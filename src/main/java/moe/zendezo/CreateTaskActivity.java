/*
 * Builds a download task from an incoming intent: it gathers request headers and a URL from the
 * extras, probes the resource through a background query object, and receives the outcome as a
 * Message in handleMessage. The three message codes QUERY, M3U8 and SOURCE drive the UI, which
 * shows size and content type, a thread count, the playlist variants or a mirror choice. The field
 * result holds the last accepted probe and is read later by the menu code and by DownloadTask.
 * Choosing start resolves a unique file name and runs DownloadTask off the UI thread. That task
 * writes data: URLs straight to disk, or records segment or byte-range rows plus one task row in
 * DownloadProvider, then starts DownloadService. mMenu stays null until the options menu is
 * created, so each menu update checks it first.
 */
package moe.zendezo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import browser.empty.Media;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import m3u.M3u8;
import m3u.Tag;
import m3u.TagInf;

import moe.zendezo.adapter.M3u8Adapter;
import moe.zendezo.content.DownloadProvider;
import moe.zendezo.content.FileNameFilter;
import moe.zendezo.content.Settings;
import moe.zendezo.net.NetQuery;
import moe.zendezo.net.Query;
import moe.zendezo.net.SourceQuery;
import utils.FlowUtil;
import utils.Md5Utils;
import moe.zendezo.util.SortedItem;
import moe.zendezo.util.SortedList;

import org.json.JSONObject;

/**
 * One instance serves as the handler callback, the URL text watcher, the spinner, seek bar and
 * check listeners, and the progress dialog's cancel listener, so every callback shares the fields
 * below.
 */
public class CreateTaskActivity extends Activity implements View.OnClickListener, TextWatcher
        , AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener,
        Handler.Callback, DialogInterface.OnCancelListener {
    /**
     * Message codes, passed as msg.what, that tell handleMessage which kind of query produced
     * msg.obj.
     */
    private static final int QUERY = 0;
    private static final int M3U8 = 1;
    private static final int SOURCE = 2;
    private TextView url;
    private TextView referer;
    private TextView tips;
    private TextView size;
    private CompoundButton mUseSeq;
    private CompoundButton removeAd;
    private TextView fileName;
    private TextView threadTips;
    private View threadLayout;
    private View m3u8Layout;
    private SeekBar threadSeekbar;
    private Spinner spinner;
    private NetQuery mQuery;
    private NetQuery.Result result;
    private Menu mMenu;
    private ProgressDialog progress;
    /**
     * Created while the activity is constructed, so the Handler binds to that thread's looper and
     * query results are handled where views can be touched.
     */
    private Handler mHandler = new Handler(this);
    /**
     * Mirror names delivered by the SOURCE query; null until that query succeeds, and changeSource
     * does nothing while it is null.
     */
    private String[] sourceData;
    /**
     * Subdomain of the current mirror host, e.g. "master" for "master.dl.sourceforge.net"; used to
     * preselect the mirror dialog and to rebuild the URL authority.
     */
    private String source = null;
    private String project = null;
    private String sourceFileName = null;
    private boolean sourceforge;
    /**
     * Mutable header map sent with every probe and later serialized to JSON on the task row, so
     * Referer and Origin written here persist into the task.
     */
    private Map<String, String> header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_main);
        url = findViewById(R.id.url);
        fileName = findViewById(R.id.filename);
        fileName.setFilters(new InputFilter[]{new FileNameFilter()});
        referer = findViewById(R.id.referer);
        tips = findViewById(R.id.tips);
        size = findViewById(R.id.size);
        removeAd = findViewById(R.id.remove_ad);
        fileName.addTextChangedListener(new FileNameChanged());
        findViewById(R.id.copy).setOnClickListener(this);
        threadLayout = findViewById(R.id.threads_layout);
        m3u8Layout = findViewById(R.id.m3u8_layout);
        threadSeekbar = threadLayout.findViewById(R.id.threads);
        threadTips = threadLayout.findViewById(R.id.threadstips);
        mUseSeq = findViewById(R.id.use_seq);
        threadSeekbar.setOnSeekBarChangeListener(this);
        // The seek bar is zero-based, so the shown thread count is always progress + 1.
        threadTips.setText((threadSeekbar.getProgress() + 1) + "");
        spinner = m3u8Layout.findViewById(R.id.m3u8Resolution);
        spinner.setOnItemSelectedListener(this);
        removeAd.setChecked(Settings.getAsBoolean(this, "remove_ads", false));
        progress = new ProgressDialog(this);
        progress.setCancelable(true);
        progress.setCanceledOnTouchOutside(false);
        progress.setOnCancelListener(this);

        // The extra is cast unchecked to a String map; without it an empty map is used so later
        // puts never meet null.
        if (getIntent().hasExtra("headers")) {
            header = (Map<String, String>) getIntent().getSerializableExtra("headers");
        } else {
            header = new HashMap<>();
        }
        // Both spellings are removed because map keys are case-sensitive; a captured Range would
        // otherwise be replayed on the probe and on every split request.
        header.remove("Range");
        header.remove("range");
        if (getIntent().hasExtra("Origin")) {
            header.put("Origin", getIntent().getStringExtra("Origin"));
        }
        // An explicit Referer extra takes precedence over one found inside the headers map.
        if (getIntent().hasExtra("Referer")) {
            referer.setText(getIntent().getStringExtra("Referer"));
        } else if (header.containsKey("Referer")) {
            referer.setText(header.get("Referer"));
        }
        if (getIntent().hasExtra("User-Agent")) {
            header.put("User-Agent", getIntent().getStringExtra("User-Agent"));
        }
        // Falls back to the WebView default agent only when neither the map nor an extra supplied
        // one.
        if (!header.containsKey("User-Agent")) {
            header.put("User-Agent", WebSettings.getDefaultUserAgent(getApplicationContext()));
        }
        if (getIntent().hasExtra("Cookie")) {
            header.put("Cookie", getIntent().getStringExtra("Cookie"));
        }
        Uri uri = getIntent().getData();
        url.setText(getIntent().getDataString());
        // Attached after the initial text is set, so only later edits reset the probe state in
        // afterTextChanged.
        url.addTextChangedListener(this);
        fileName.setText(getIntent().getStringExtra("name"));
        // data: URLs need no probe; result stays null, which DownloadTask uses to route to data(),
        // and the URL fields are locked so the payload cannot be altered.
        if (getIntent().getDataString() != null && getIntent().getDataString().startsWith("data:")) {
            tips.setText("请起个名字");
            url.setEnabled(false);
            referer.setEnabled(false);
        } else if (getIntent().hasExtra("m3u8")) {
            progress.setMessage("解析m3u8文件");
            progress.show();
            Bundle bundle = getIntent().getBundleExtra("m3u8");
            try {
                Media media = Media.Stub.asInterface(bundle.getBinder("data"));
                NetQuery.Result result = new NetQuery.Result();
                result.m3u = media.getM3u();
                result.contenttype = media.getContentType();
                result.length = media.length();
                result.url = media.getUrl();
                mHandler.obtainMessage(QUERY, result).sendToTarget();
            } catch (RemoteException e) {
            }
        } else {
            // 19 is the length of ".dl.sourceforge.net", so "master.dl.sourceforge.net" yields
            // source "master". A path "/project/foo/bar/x.zip" yields project "foo" and
            // sourceFileName "bar/x.zip".
            if (uri.getHost().endsWith(".dl.sourceforge.net")) {
                sourceforge = true;
                source = uri.getHost().substring(0, uri.getHost().length() - 19);
                String path = uri.getPath().substring("/project/".length());
                int index = path.indexOf("/");
                project = path.substring(0, index);
                sourceFileName = path.substring(index + 1);
                querySource();
            } else {
                connect();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Cancelling rather than dismissing fires onCancel, which stops the running query.
        if (progress.isShowing()) {
            progress.cancel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Stops the in-flight query and offers connect again, since no result arrived.
        if (mQuery != null) {
            mQuery.cancel();
        }
        if (mMenu != null) {
            mMenu.findItem(R.id.connect).setVisible(true);
            mMenu.setGroupVisible(R.id.download, false);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case QUERY:
                // Shows the full stack trace in the tips area so the failure cause stays visible
                // after the dialog closes.
                if (msg.obj instanceof Exception) {
                    tips.setText(Log.getStackTraceString((Exception) msg.obj));
                    progress.dismiss();
                } else if (msg.obj instanceof NetQuery.Result) {
                    this.result = ((NetQuery.Result) msg.obj);
                    progress.dismiss();
                    M3u8 m3u = this.result.m3u;
                    // The probed name replaces the user's only when the field is empty or has no
                    // dot, so a typed name with an extension survives.
                    if (TextUtils.isEmpty(fileName.getText())
                            || fileName.getText().toString().indexOf(".") == -1) {
                        fileName.setText(this.result.fileName);
                    }
                    // A master playlist lists variants instead of segments, so the download group
                    // stays hidden until a variant is fetched through the spinner.
                    if (m3u != null) {
                        if (m3u.isMaster()) {
                            m3u8Layout.setVisibility(View.VISIBLE);
                            spinner.setAdapter(new M3u8Adapter(m3u.getList()));
                            if (mMenu != null) {
                                mMenu.findItem(R.id.connect).setVisible(true);
                                mMenu.setGroupVisible(R.id.download, false);
                            }
                        } else {
                            // Here result refers to the field just assigned, so the media playlist
                            // is handled directly.
                            m3u(result);
                        }
                    } else {
                        // A 206 reply means byte ranges work, so the thread choice appears;
                        // roughly one thread per MiB is preset, e.g. 10.5 MiB gives progress 9 (10
                        // threads), at least 32 MiB gives 31 (32 threads), and under 2 MiB gives 0
                        // (1 thread).
                        if (this.result.code == HttpURLConnection.HTTP_PARTIAL) {
                            threadLayout.setVisibility(View.VISIBLE);
                            if (this.result.length >= 32 * 1024 * 1024L) {
                                threadSeekbar.setProgress(31);
                            } else {
                                threadSeekbar.setProgress(Math.max(0, (int) (this.result.length / (1024 * 1024f)) - 1));
                            }
                        }
                        size.setText(FlowUtil.getSize(this.result.length));
                        if (this.result.contenttype != null) {
                            size.append("|");
                            size.append(this.result.contenttype);
                        }
                        if (mMenu != null) {
                            mMenu.findItem(R.id.connect).setVisible(false);
                            mMenu.setGroupVisible(R.id.download, true);
                        }
                        // A non-null id from checkName means a task with this name already exists,
                        // which enables the update item that rewrites that task's URL instead of
                        // starting a new one.
                        boolean update = DownloadProvider.getInstance(getApplicationContext())
                                .checkName(fileName.getText().toString()) != null;
                        if (mMenu != null) {
                            mMenu.findItem(R.id.update).setVisible(update);
                        }
                        if (update) {
                            tips.setText("文件名重复");
                        }
                    }
                }
                break;
            // Result of fetching one variant chosen in the spinner; on failure the connect item
            // returns so the user can retry.
            case M3U8:
                if (msg.obj instanceof Exception) {
                    tips.setText(((Exception) msg.obj).getMessage());
                    progress.dismiss();
                    Toast.makeText(getApplicationContext(), "解析失败", Toast.LENGTH_SHORT).show();
                    if (mMenu != null) {
                        mMenu.findItem(R.id.connect).setVisible(true);
                        mMenu.setGroupVisible(R.id.download, false);
                    }
                } else if (msg.obj instanceof NetQuery.Result) {
                    NetQuery.Result result = (NetQuery.Result) msg.obj;
                    if (result.m3u == null) {
                        Toast.makeText(getApplicationContext(), "解析失败", Toast.LENGTH_SHORT).show();
                    } else {
                        m3u(result);
                    }
                    progress.dismiss();
                }
                break;
            // The SOURCE query returns the mirror names as a String array, which opens the mirror
            // dialog at once.
            case SOURCE:
                if (msg.obj instanceof Exception) {
                    tips.setText(((Exception) msg.obj).getMessage());
                    progress.dismiss();
                } else if (msg.obj instanceof String[]) {
                    progress.dismiss();
                    sourceData = (String[]) msg.obj;
                    changeSource();
                }
                break;
        }
        // Cleared after any handled message, so onCancel and onDestroy do not cancel a query that
        // has already finished.
        mQuery = null;
        return true;
    }

    /**
     * Returns -1 when the current mirror is not in the list, which leaves the single-choice dialog
     * with nothing checked.
     */
    private int indexSource(String[] data, String source) {
        for (int i = 0; i < data.length; i++) {
            if (data[i].equals(source)) {
                return i;
            }
        }
        return -1;
    }

    private void changeSource() {
        if (sourceData != null) {
            new AlertDialog.Builder(this)
                    .setTitle("选择源")
                    .setSingleChoiceItems(sourceData, indexSource(sourceData, source)
                            , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Rewrites only the authority of the current URL to the chosen mirror;
                            // setText fires afterTextChanged, which resets the UI before connect
                            // probes again.
                            CreateTaskActivity.this.source = sourceData[which];
                            CreateTaskActivity.this.url.setText(Uri.parse(CreateTaskActivity.this.url.getText().toString()).buildUpon()
                                    .authority(CreateTaskActivity.this.source + ".dl.sourceforge.net").build().toString());
                            connect();
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The adapter items are playlist tags, and the chosen variant's URL is queried with its
        // reply routed to M3U8.
        Tag variant = (Tag) parent.getAdapter().getItem(position);
        progress.setMessage("解析m3u8文件");
        progress.show();
        mQuery = new Query(variant.getUrl(), true, header, referer.getText().toString().trim(), mHandler.obtainMessage(M3U8));
    }

    private void m3u(NetQuery.Result result) {
        // Live playlists keep growing, so they are refused here and the download group is hidden.
        boolean live = result.m3u.isLive();
        if (!live) {
            if (mMenu != null) {
                mMenu.findItem(R.id.connect).setVisible(false);
                mMenu.setGroupVisible(R.id.download, true);
            }
            tips.setText(result.m3u.isEncrypt() ? "视频已加密，可继续下载" : "");
            this.result = result;
            threadLayout.setVisibility(View.VISIBLE);
            // Shows the size followed by the number of segments, then the count of tags flagged as
            // ads; the remove-ad row appears only when that count is above zero.
            size.setText(FlowUtil.getSize(this.result.length) + String.format("(%d个切片)", result.m3u.getList().size()));
            int adCount = 0;
            for (Tag t : result.m3u.getList()) {
                if (t instanceof TagInf && ((TagInf) t).isAd()) {
                    adCount++;
                }
            }
            size.append(String.format("%dAD", adCount));
            ((View) removeAd.getParent()).setVisibility(adCount > 0 ? View.VISIBLE : View.GONE);
            // Playlists always preset 32 threads, since segments are separate requests and need no
            // range support.
            threadSeekbar.setProgress(31);
            boolean update = DownloadProvider.getInstance(getApplicationContext())
                    .checkName(fileName.getText().toString()) != null;
            if (update) {
                tips.setText("文件名重复");
            }
        } else {
            tips.setText("这是直播无法下载");
            if (mMenu != null) {
                mMenu.findItem(R.id.connect).setVisible(false);
                mMenu.setGroupVisible(R.id.download, false);
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Warns only when a probe is known and exceeds 1 MiB; resetting the URL text then fires
        // afterTextChanged, forcing a fresh connect.
        if (isChecked && this.result != null && this.result.length > 1024 * 1024) {
            Toast.makeText(this, "文件过大，内存可能溢出，你确定这是m3u8？", Toast.LENGTH_LONG).show();
        }
        url.setText(getIntent().getDataString());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.copy) {
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the trimmed URL, matching what connect sends.
            cm.setPrimaryClip(ClipData.newPlainText("moe", url.getText().toString().trim()));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu can be created after the probe has already finished, so visibility is rebuilt
        // below from the current result and URL.
        mMenu = menu;
        getMenuInflater().inflate(R.menu.menu, menu);
        menu.setGroupVisible(R.id.download, false);
        menu.findItem(R.id.change_source).setVisible(sourceforge);
        // data: URLs skip connecting entirely, so download is offered at once and update never
        // applies.
        if (getIntent().getDataString() != null && getIntent().getDataString().startsWith("data:")) {
            mMenu.findItem(R.id.connect).setVisible(false);
            mMenu.findItem(R.id.update).setVisible(false);
            mMenu.setGroupVisible(R.id.download, true);
        }
        // Mirrors handleMessage: a finished plain probe shows the download group, a master
        // playlist asks for connect again, and a live playlist hides download.
        if (!progress.isShowing() && result != null) {
            mMenu.findItem(R.id.connect).setVisible(false);
            menu.setGroupVisible(R.id.download, true);
            if (this.result.m3u != null) {
                if (this.result.m3u.isMaster()) {
                    mMenu.findItem(R.id.connect).setVisible(true);
                    mMenu.setGroupVisible(R.id.download, false);
                } else if (this.result.m3u.isLive()) {
                    menu.setGroupVisible(R.id.download, false);
                }
            }
        }
        return true;
    }

    /**
     * Tries "(1)", "(2)" and onward until checkName reports the name free; e.g. taken "a.mp4"
     * becomes "a(1).mp4", or "a(2).mp4" if that is also taken.
     */
    private String checkName(String name, String suffix) {
        int seq = 0;
        while (checkName(name + String.format("(%d).", ++seq) + suffix)) {
        }
        return name + String.format("(%d).", seq) + suffix;
    }

    /**
     * A name counts as taken if a file with it exists in Downloads/MDM or the provider already has
     * a task with that name.
     */
    private boolean checkName(String name) {
        File file = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MDM"), name);
        if (file.exists()) {
            return true;
        }
        if (DownloadProvider.getInstance(getApplicationContext()).checkName(name) != null) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.connect) {
            // With variants showing, connect re-fetches the selected variant rather than probing
            // the master URL again.
            if (m3u8Layout.getVisibility() == View.VISIBLE) {
                this.onItemSelected(spinner, null, spinner.getSelectedItemPosition(), spinner.getSelectedItemId());
            } else {
                connect();
            }
        } else if (item.getItemId() == R.id.start) {
            // Strips characters the regex lists before any length or collision check, so
            // "a:b?.mp4" becomes "ab.mp4".
            String name = fileName.getText().toString().trim()
                    .replaceAll("(\\||\\?|\"|<|>|:|/|~|!|\\*)", "");
            if (TextUtils.isEmpty(name)) {
                tips.setText("名称不能为空");
                return true;
            }
            if (name.length() > 250) {
                tips.setText("文件名过长");
                return true;
            }
            // Disabled before the background task starts so a second tap cannot create a duplicate
            // task; only the data() failure path enables it again.
            mMenu.findItem(R.id.start).setEnabled(false);
            if (checkName(name)) {
                int index = name.lastIndexOf(".");
                // A taken name with no extension gets "bin", e.g. "clip" becomes "clip(1).bin".
                if (index == -1) {
                    name = checkName(name, "bin");
                } else {
                    name = checkName(name.substring(0, index), name.substring(index + 1));
                }
            }
            // Runs on the common ForkJoin pool, so the disk and provider work in DownloadTask
            // stays off the UI thread.
            CompletableFuture.runAsync(new DownloadTask(name));
        } else if (item.getItemId() == R.id.update) {
            String name = fileName.getText().toString().trim();
            // Looks up the existing task by name; without one the update item does nothing.
            String did = DownloadProvider.getInstance(this).checkName(name);
            if (did == null) {
                return true;
            }
            ContentValues cv = new ContentValues();
            // Stores the freshly probed URL and headers on the existing row, then asks
            // DownloadService through its update action to pick up the change for that id.
            cv.put("url", result.url);
            if (result.referer != null) {
                header.put("Referer", result.referer);
            }
            cv.put("header", new JSONObject(header).toString());
            DownloadProvider.getInstance(getApplicationContext()).update(cv, did);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, DownloadService.class).setAction("moe.zendezo.updateurl").putExtra(Intent.EXTRA_TITLE, did));
            } else {
                startService(new Intent(this, DownloadService.class).setAction("moe.zendezo.updateurl").putExtra(Intent.EXTRA_TITLE, did));
            }
            finish();
        }else if (item.getItemId() == R.id.change_source) {
            changeSource();
        }
        return true;
    }

    private void querySource() {
        progress.setMessage("查询镜像源");
        progress.show();
        // Asks for the list of mirrors for the parsed project and file; the reply arrives as
        // SOURCE.
        mQuery = new SourceQuery(source, project, sourceFileName, mHandler.obtainMessage(SOURCE));
    }

    private void connect() {
        tips.setText(null);
        progress.setMessage("连接资源");
        progress.show();
        // Replaces mQuery with a probe of the trimmed URL, using the shared headers and the typed
        // referer; the reply arrives as QUERY.
        mQuery = new Query(url.getText().toString().trim(), false, header, referer.getText().toString().trim(), mHandler.obtainMessage(QUERY));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any in-flight query so it does not post back to a destroyed activity.
        if (mQuery != null) {
            mQuery.cancel();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Edits before the menu exists are the initial setup, so there is nothing to reset yet.
        if (mMenu == null) {
            return;
        }
        // Any URL change invalidates the last probe: download is hidden and the variant and thread
        // rows disappear until connect runs again.
        mMenu.findItem(R.id.connect).setVisible(true);
        mMenu.setGroupVisible(R.id.download, false);
        m3u8Layout.setVisibility(View.GONE);
        threadLayout.setVisibility(View.GONE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Keeps the label at progress + 1, matching the thread count stored on the task.
        threadTips.setText((progress + 1) + "");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Expects "data:<type>;<encoding>,<payload>" and writes a file only for base64. Any other
     * encoding writes nothing and records no task. A failed write is shown in the tips, start is
     * enabled again, and false is returned.
     */
    private boolean data(File path) {
        String url = getIntent().getDataString();
        // The encoding is the text between the first ';' and the next ','; e.g.
        // "data:text/plain;base64,<payload>" yields "base64".
        int index = url.indexOf(";");
        int end = url.indexOf(",", index + 1);
        switch (url.substring(index + 1, end).toLowerCase()) {
            case "base64":
                FileOutputStream fos = null;
                try {
                    // Creates Downloads/MDM when missing, since FileOutputStream does not create
                    // parent directories.
                    path.getParentFile().mkdirs();
                    fos = new FileOutputStream(path);
                    fos.write(Base64.decode(url.substring(end + 1), Base64.DEFAULT));
                    fos.flush();
                } catch (IOException e) {
                    // This runs on the background thread, so the error display and re-enabling
                    // start are posted to the UI thread.
                    runOnUiThread(() -> {
                        tips.setText(e.toString());
                        mMenu.findItem(R.id.start).setEnabled(true);
                    });
                    return false;
                } finally {
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception e) {

                        }
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    private String getAd(List<Tag> list) {
        Map<String, Integer> prefixCounts = new HashMap<>();
        for (Tag item : list) {
            String prefix = item.getUrl().substring(0, item.getUrl().lastIndexOf("/") + 1);
            if (prefixCounts.containsKey(prefix)) {
                prefixCounts.put(prefix, prefixCounts.get(prefix) + 1);
            } else {
                prefixCounts.put(prefix, 1);
            }
        }
        SortedList<SortedItem<String>> sorted = new SortedList<>();
        for (Map.Entry<String, Integer> entry : prefixCounts.entrySet()) {
            sorted.add(new SortedItem<>(entry.getKey(), entry.getValue()));
        }
        if (sorted.size() > 1) {
            SortedItem<String> item = sorted.first();
            if (item.getIndex() < 20) {
                return item.get();
            }
        }
        return null;
    }

    private boolean m3u(String did, File path) {
        M3u8 playlist = result.m3u;
        // Guards against a stale result; only a finished media playlist can be turned into rows.
        if (playlist.isMaster() || playlist.isLive()) {
            tips.setText(playlist.isLive() ? "禁止下载直播" : "播放列表，请解析后下载");
            return false;
        }
        List<Tag> tags = playlist.getList();
        // Drops tags flagged as ads before numbering, so the stored indexes stay contiguous.
        if (removeAd.isChecked()) {
            Iterator<Tag> i = tags.iterator();
            while (i.hasNext()) {
                Tag t = i.next();
                if (t instanceof TagInf) {
                    TagInf ti = (TagInf) t;
                    if (ti.isAd()) {
                        i.remove();
                    }
                }
            }
        }
        // Every remaining tag is cast to TagInf; each becomes one row with its position as index,
        // and its end is inclusive, e.g. offset 1000 and length 500 give 1000-1499, while length 0
        // gives -1 for the whole segment.
        for (int i = 0; i < tags.size(); i++) {
            TagInf segment = (TagInf) tags.get(i);
            DownloadProvider.getInstance(getApplicationContext()).insertItem(did, segment.getUrl(), i,
                    segment.getOffset(), segment.getLength() == 0 ? -1 : segment.getOffset() + segment.getLength() - 1,
                    segment.getKey(), segment.getIv(), segment.getDuration(), segment.isDiscontinuity());
        }
        return true;
    }

    /**
     * Bodies of at most 1 MiB (1,048,576 bytes) always use one piece whatever thread count was
     * chosen.
     */
    private int checkFragment(long length, int thread) {
        if (length <= 1024 * 1024L) {
            return 1;
        }
        return thread;
    }

    /**
     * Splits the body into ranges of pieceSize = length/pieces bytes with inclusive ends; the last range
     * takes the remainder; e.g. 10,000,003 bytes on 4 threads gives pieceSize 2,500,000, ranges
     * 0-2,499,999 up to 7,500,000-10,000,002. Without a 206 reply there is one piece, with end -1
     * when the length is unknown.
     */
    private void normal(String did, File path) {
        if (result.code == HttpURLConnection.HTTP_PARTIAL && result.length > 0) {
            // The piece count uses the same progress + 1 thread count that DownloadTask stores on
            // the task row.
            int pieces = checkFragment(result.length, threadSeekbar.getProgress() + 1);
            long pieceSize = result.length / pieces;
            int index = 0;
            // All pieces except the last get exactly pieceSize bytes; index tracks i so rows are
            // numbered from 0.
            for (int i = 0; i < pieces - 1; i++) {
                long start = i * pieceSize;
                long end = start + pieceSize - 1;
                DownloadProvider.getInstance(getApplicationContext()).insertItem(did, index, start,
                        end);
                index++;
            }
            long start = (pieces - 1) * pieceSize;
            long end = result.length - 1;
            DownloadProvider.getInstance(getApplicationContext()).insertItem(did, index, start,
                    end);
        } else {
            // Servers without range support get one row starting at 0, downloaded in a single
            // request.
            DownloadProvider.getInstance(getApplicationContext()).insertItem(did, 0, 0,
                    result.length > 0 ? result.length - 1 : -1);
        }
    }

    class FileNameChanged implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs on every name edit, and only after a probe and the menu both exist.
            if (CreateTaskActivity.this.result == null || CreateTaskActivity.this.mMenu == null) {
                return;
            }
            // Update is offered only for plain files whose name matches an existing task, never
            // for playlists.
            CreateTaskActivity.this.mMenu.findItem(R.id.update).setVisible(CreateTaskActivity.this.result.m3u == null && DownloadProvider.getInstance(getApplicationContext()).checkName(s.toString().trim()) != null);
        }
    }

    class DownloadTask implements Runnable {
        /**
         * Final file name already cleaned and made unique by onOptionsItemSelected.
         */
        private String name;

        private DownloadTask(String name) {
            this.name = name;
        }

        @Override
        public void run() {
            // Always under Downloads/MDM; data() writes this file directly, while the other paths
            // store only its parent directory on the task row.
            File path = new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "MDM"), name);
            String headers = null;
            // A null result means a data: URL, which never probes; a failed write returns early
            // and keeps the activity open.
            if (result == null) {
                if (!data(path)) {
                    return;
                }
            } else {
                // A fresh random id links the segment or range rows inserted next to the task row
                // inserted below.
                String did = Md5Utils.md5(Md5Utils.uuid());
                if (result.m3u != null) {
                    if (!m3u(did, path)) {
                        return;
                    }
                } else {
                    normal(did, path);
                }
                if (header != null) {
                    // For playlists an explicit Referer extra wins over the probed referer, and
                    // Origin is re-applied; plain files use only the probed referer.
                    if (result.m3u != null) {
                        if (getIntent().hasExtra("Referer")) {
                            header.put("Referer", getIntent().getStringExtra("Referer"));
                        } else if (result.referer != null) {
                            header.put("Referer", result.referer);
                        }
                        if (getIntent().hasExtra("Origin")) {
                            header.put("Origin", getIntent().getStringExtra("Origin"));
                        }
                    } else if (result.referer != null) {
                        header.put("Referer", result.referer);
                    }
                    headers = new JSONObject(header).toString();
                }
                // The stored thread count is 1 unless the server answered 206 or the task is a
                // playlist; the last two flags record whether it is a playlist and whether ranges
                // were supported.
                DownloadProvider.getInstance(getApplicationContext()).insert(did, name, path.getParent(),
                        result.code != HttpURLConnection.HTTP_PARTIAL && result.m3u == null ? 1 : threadSeekbar.getProgress() + 1,
                        5, System.currentTimeMillis(), headers, result.contenttype, result.length,
                        result.fileName, result.md5, url.getText().toString().trim(),
                        result.m3u != null, mUseSeq.isChecked(), result.code == HttpURLConnection.HTTP_PARTIAL);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(new Intent(CreateTaskActivity.this, DownloadService.class));
                } else {
                    startService(new Intent(CreateTaskActivity.this, DownloadService.class));
                }

            }
            // Closes the screen after the task is stored or the data file is written; the early
            // returns above leave it open.
            finish();
        }
    }
}
