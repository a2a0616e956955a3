/*
 * Lets the user change browsing preferences and export or import the browser's data as a zip
 * archive. Clicks on the list items open sub-screens, dialogs or document pickers, and the chosen
 * document comes back through onActivityResult under one of two request codes. A backup walks the
 * external files folders with zip and turns several content-provider tables into JSON through
 * cursor2json. A restore reverses that and writes files and rows back. Both kinds of work run
 * through Promise.async and report progress to a ProgressDialog by posting integer codes to
 * mHandler.
 */
package browser.settings;

import adblock.AdBlockManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.util.Base64;
import android.widget.EditText;

import browser.BrowserActivity;
import browser.fragment.AnimePreferenceFragment;
import browser.utils.FragmentUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javascript.ScriptManager;

import moe.app.Promise;
import moe.browser.R;
import moe.velsania.Settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import provider.DataStore;

import utils.MLog;
import utils.StringUtils;

/**
 * Acts as the change listener for tag_layout, static_cache and cache_infinite, so their values
 * reach Settings through onPreferenceChange rather than only through the preference framework.
 */
public class OtherFragment extends AnimePreferenceFragment implements Preference.OnPreferenceChangeListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.other);
        Preference search=findPreference("search_engine");
        // The default is the first entry of the resource array, so the order of that array decides
        // which search engine or homepage a fresh install starts with.
        search.setDefaultValue(getActivity().getResources().getStringArray(R.array.search_engine_list)[0]);
        search.setPersistent(true);
        Preference homepage=findPreference("homepage");
        homepage.setDefaultValue(getActivity().getResources().getStringArray(R.array.home_page_v)[0]);
        homepage.setPersistent(true);
        ListPreference tag_layout=(ListPreference) findPreference("tag_layout");
        // The stored integer is used directly as the list index, so it must stay within the entry
        // count of the tag_layout list; the default 0 selects the first entry.
        tag_layout.setValueIndex(Settings.getInt(getActivity().getContentResolver(),"tag_layout",0));
        tag_layout.setOnPreferenceChangeListener(this);
        // With persistence off, the framework keeps no copy of its own, and onPreferenceChange is
        // the only place this value gets saved.
        tag_layout.setPersistent(false);
        SwitchPreference static_cache=(SwitchPreference)findPreference("static_cache");
        // Both switches read their start state from Settings, not from the preference store, which
        // keeps the screen in line with what the change handler writes.
        static_cache.setChecked(Settings.getBoolean("static_cache"));
        static_cache.setOnPreferenceChangeListener(this);
        SwitchPreference cache_infinite=(SwitchPreference)findPreference("cache_infinite");
        cache_infinite.setChecked(Settings.getBoolean("cache_infinite"));
        cache_infinite.setOnPreferenceChangeListener(this);
    }
    @Override
    public int getTitle() {
        return R.string.other;
    }
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        switch (preference.getKey()){
            case "static_cache":
                break;
            case "search_engine":
                FragmentUtils.open(getFragmentManager(),SearchEngineFragment.class,this);
                break;
            case "import":
                // The request code has to match the import case in onActivityResult; the picker is
                // limited to openable zip documents.
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("application/zip")
                        .addCategory(Intent.CATEGORY_OPENABLE),9361);
                break;
            case "export":
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.setType("application/zip");
                // The suggested file name gets a date suffix such as "-2024-05-01", so each day's
                // export gets a different default name.
                intent.putExtra(Intent.EXTRA_TITLE, "mdm备份" + new SimpleDateFormat("-yyyy-MM-dd").format(Calendar.getInstance()));
                // If no app on the device can create documents, the exception is dropped and the
                // click just does nothing.
                try {
                    startActivityForResult(intent, 6971);
                } catch (Exception ignored) {}
                break;
            case "homepage":
                int oldidx;
                final String[] list=getActivity().getResources().getStringArray(R.array.home_page_v);
                // Reads the current homepage with the first array entry as the fallback, so a
                // missing setting counts as the first choice.
                final String current=Settings.getString(getActivity().getContentResolver(),"homepage",list[0]);
                // Linear search for the current value; if nothing matches, the loop ends with
                // oldidx equal to list.length.
                for (oldidx=0;oldidx<list.length;oldidx++){
                    if(list[oldidx].equals(current)){
                        break;
                    }
                }
                // With no match, the selection moves to the last entry, which the click handler
                // treats as the custom option; for a 4-entry list holding a custom URL, oldidx
                // goes from 4 to 3.
                if(oldidx==list.length){--oldidx;}
                new AlertDialog.Builder(getActivity(),R.style.Theme_Dialog)
                        .setTitle(R.string.home_page)
                        .setSingleChoiceItems(R.array.home_page, oldidx, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // The last position opens a text field for a custom address; any
                                // other position stores the matching value from home_page_v.
                                if(which==list.length-1){
                                    final EditText custom=new EditText(getActivity());
                                    // The field starts out holding the current homepage, so OK
                                    // with no edits stores the same value again.
                                    custom.setText(current);
                                    new AlertDialog.Builder(getActivity(),R.style.Theme_Dialog)
                                            .setTitle(R.string.custom)
                                            .setView(custom)
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // The custom address is trimmed before saving, so
                                                    // leading or trailing spaces typed by the user are
                                                    // not stored.
                                                    Settings.put("homepage",custom.getText().toString().trim());
                                                }
                                            })
                                            .setNegativeButton(android.R.string.cancel,null)
                                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                @Override
                                                public void onDismiss(DialogInterface dialog) {
                                                    dialog.cancel();
                                                }
                                            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface d) {
                                            d.cancel();
                                        }
                                    }).show();
                                }else{
                                    Settings.put("homepage",list[which]);
                                }
                                // Closes the choice list right after a selection; the custom
                                // dialog, when shown, stays open on its own.
                                dialog.cancel();
                            }
                        }).show();
                break;
            case "open_outer_apps":
                break;
            case "tag_layout":
                break;
        }
        return true;
    }
    @Override
    public boolean onPreferenceChange(Preference pr, Object newValue) {
        switch (pr.getKey()){
            case "tag_layout":
                // The list value is stored as a string, while onCreate reads it back with
                // Settings.getInt.
                Settings.put("tag_layout",newValue.toString());
                break;
            case "static_cache":
            case "serviceworker":
            case "cache_infinite":
                // The three switch keys share one path that stores the Boolean under the
                // preference's own key; newValue must be a Boolean, or the cast throws.
                Settings.put(null,pr.getKey(),(boolean)newValue);
                break;
            case "search_engine":
                // An empty value marks the custom entry, which opens a text field instead of
                // saving the empty string.
                if(newValue.toString().length()==0){
                    final EditText custom=new EditText(getActivity());
                    new AlertDialog.Builder(getActivity(),R.style.Theme_Dialog)
                            .setTitle(R.string.custom)
                            .setView(custom)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Settings.put("search_engine",custom.getText().toString());
                                }
                            })
                            .setNegativeButton(android.R.string.cancel,null)
                            .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    dialog.cancel();
                                }
                            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface d) {
                            d.cancel();
                        }
                    }).show();
                    // Rejects the empty value, so the list keeps its old selection until the user
                    // confirms the custom text, which is then saved straight to Settings.
                    return false;
                }
        }
        // Every other key, including a non-empty search engine value, is accepted as is.
        return true;
    }
    /**
     * Receives progress codes from the background backup and restore work, with the target dialog
     * in msg.obj. The no-argument Handler binds to the looper of the thread that builds the
     * fragment, which lets the background work update the dialog through it.
     */
    private Handler mHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            ProgressDialog pd=(ProgressDialog) msg.obj;
            switch (msg.what){
                // Restore completion: tells the activity first, then falls through into case 0
                // because there is no break, so the dialog also shows full progress and the
                // completion title.
                case -2:
                    ((BrowserActivity)getActivity()).onBackupRestore();
                // Success: the bar is forced to 100 whatever value was reached before.
                case 0:	
                    pd.setProgress(100);
                    pd.setTitle("成功");
                    break;
                // Failure: the bar switches to indeterminate, so it no longer shows how far the
                // work got.
                case -1:
                    pd.setTitle("失败");
                    pd.setIndeterminate(true);
                    break;
                // Any other code is taken as a progress value; backup sends 1 through 80 in steps,
                // and restore sends its current value plus 5.
                default:
                    pd.setProgress(msg.what);
                    break;
                    }
        }
    };
    /**
     * Builds a dialog that back or an outside tap cannot dismiss, so it stays up until the user
     * presses its single button, which has no listener and only closes it.
     */
    private ProgressDialog initProgress() {
        ProgressDialog pg=new ProgressDialog(getActivity());
        pg.setCanceledOnTouchOutside(false);
        pg.setCancelable(false);
        pg.setIndeterminate(false);
        pg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pg.setButton(DialogInterface.BUTTON_POSITIVE,"关闭",(DialogInterface.OnClickListener)null);
        return pg;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==Activity.RESULT_OK){
            switch(requestCode){
                case 6971:
                    final ProgressDialog backupProgress=initProgress();
                    backupProgress.setTitle("正在备份");
                    backupProgress.show();
                    // The backup runs through Promise.async and talks back only through mHandler
                    // messages, since the dialog is changed by the handler and not by this
                    // runnable.
                    Promise.async(new Runnable() {
                        @Override
                        public void run() {
                            Context context=getContext();
                            ZipOutputStream zops=null;
                            try{
                                // Opens the chosen document in "rw" mode and wraps it so every
                                // later entry goes into the same archive.
                                zops=new ZipOutputStream(context.getContentResolver().openOutputStream(data.getData(),"rw"));
                                JSONArray array;

                                // Folders go in first under fixed top-level names; a folder that
                                // does not exist adds no entries, because zip writes nothing for a
                                // path that is neither a directory nor a file.
                                zip(zops,"wallpaper",new File(context.getExternalFilesDir(null),"wallpaper"));
                                mHandler.obtainMessage(1,backupProgress).sendToTarget();
                                zip(zops,"adblock",context.getExternalFilesDir("adblock"));
                                mHandler.obtainMessage(2,backupProgress).sendToTarget();
                                zip(zops,"script",context.getExternalFilesDir("script"));
                                mHandler.obtainMessage(3,backupProgress).sendToTarget();
                                zip(zops,"app",context.getExternalFilesDir("app"));
                                mHandler.obtainMessage(4,backupProgress).sendToTarget();
                                zip(zops,"tags",context.getExternalFilesDir("tags"));
                                mHandler.obtainMessage(5,backupProgress).sendToTarget();
                                zip(zops,"history",new File(context.getExternalFilesDir(null),"history"));
                                // The progress values run 1 to 5 for the folders, then 10, then
                                // steps of ten for each table, and end with 0, which the handler
                                // turns into 100.
                                mHandler.obtainMessage(10,backupProgress).sendToTarget();
                                // Only the listed columns are exported, with bookmarks sorted
                                // oldest first by time, so a restore inserts them again in that
                                // order.
                                array=cursor2json(context.getContentResolver().query(DataStore.Bookmarks.CONTENT_URI,
                                        new String[]{"ordernum","parent","time","title","type","url"},
                                        null,null,"time asc"));
                                // Each table becomes one entry under databases/, and the restore
                                // matches on these exact names; the bytes use the platform default
                                // charset.
                                zops.putNextEntry(new ZipEntry("databases/bookmarks.json"));
                                zops.write(array.toString().getBytes());
                                zops.flush();
                                zops.closeEntry();
                                mHandler.obtainMessage(20,backupProgress).sendToTarget();
                                array=cursor2json(context.getContentResolver().query(DataStore.AD.CONTENT_URI,new String[]{"pattern","type"},null,null,null));
                                zops.putNextEntry(new ZipEntry("databases/adblock.json"));
                                zops.write(array.toString().getBytes());
                                zops.flush();
                                zops.closeEntry();
                                mHandler.obtainMessage(30,backupProgress).sendToTarget();
                                array=cursor2json(context.getContentResolver().query(DataStore.ADONLINE.CONTENT_URI,new String[]{"url","enabled","path","title","updated_time","version"},null,null,null));
                                zops.putNextEntry(new ZipEntry("databases/adonline.json"));
                                zops.write(array.toString().getBytes());
                                zops.flush();
                                zops.closeEntry();
                                mHandler.obtainMessage(40,backupProgress).sendToTarget();
                                array=cursor2json(context.getContentResolver().query(DataStore.Home.CONTENT_URI,new String[]{"icon","name","uri"},null,null,"time asc"));
                                zops.putNextEntry(new ZipEntry("databases/home.json"));
                                zops.write(array.toString().getBytes());
                                zops.flush();
                                zops.closeEntry();
                                mHandler.obtainMessage(50,backupProgress).sendToTarget();
                                array=cursor2json(context.getContentResolver().query(DataStore.UserAgents.CONTENT_URI,new String[]{"time","title","useragent"},null,null,null));
                                zops.putNextEntry(new ZipEntry("databases/useragent.json"));
                                zops.write(array.toString().getBytes());
                                zops.flush();
                                zops.closeEntry();
                                mHandler.obtainMessage(60,backupProgress).sendToTarget();
                                array=cursor2json(context.getContentResolver().query(DataStore.SearchEngine.CONTENT_URI,new String[]{"name","uri"},null,null,null));
                                zops.putNextEntry(new ZipEntry("databases/engines.json"));
                                zops.write(array.toString().getBytes());
                                zops.flush();
                                zops.closeEntry();
                                mHandler.obtainMessage(70,backupProgress).sendToTarget();
                                array=cursor2json(context.getContentResolver().query(DataStore.JavaScript.CONTENT_URI,new String[]{"area","js","name","script_id"},null,null,null));
                                zops.putNextEntry(new ZipEntry("databases/javascripts.json"));
                                zops.write(array.toString().getBytes());
                                zops.flush();
                                zops.closeEntry();
                                mHandler.obtainMessage(80,backupProgress).sendToTarget();
                                // Settings rows come from Settings.queryAll and become
                                // databases/settings.json; a restore expects each object in that
                                // file to have key and value fields.
                                array=cursor2json(Settings.queryAll());
                                zops.putNextEntry(new ZipEntry("databases/settings.json"));
                                zops.write(array.toString().getBytes());
                                zops.flush();
                                zops.closeEntry();
                                // Writes the archive's central directory; this has to happen
                                // before the success message, or the document might not yet be a
                                // complete zip.
                                zops.finish();
                                mHandler.obtainMessage(0,backupProgress).sendToTarget();
                            }catch (IOException ioe){
                                MLog.log(ioe);
                                mHandler.obtainMessage(-1,backupProgress).sendToTarget();
                            }finally {
                                if(zops!=null){
                                    try{zops.close();}catch(IOException ignored){}
                                }
                            }
                        }
                    });
                    break;
                case 9361:
                    final ProgressDialog restoreProgress=initProgress();
                    restoreProgress.setTitle("正在导入");
                    restoreProgress.show();
                    // The restore runs through Promise.async and reads entries one at a time in
                    // archive order, so it does not depend on the order the backup wrote them.
                    Promise.async(new Runnable() {
                                      @Override
                                      public void run() {
                                          Context context = getContext();
                                          // One 512-byte buffer is reused to copy every plain file
                                          // entry.
                                          byte[] buff = new byte[512];
                                          ZipInputStream zips = null;
                                          try {
                                              zips = new ZipInputStream(context.getContentResolver().openInputStream(data.getData()));
                                              ZipEntry ze;
                                              // getNextEntry returns null once no entries remain,
                                              // which ends the loop and leads to the completion
                                              // code.
                                              while ((ze = zips.getNextEntry()) != null) {
                                                  // Each entry adds 5 to the bar's current value; an
                                                  // archive with 14 entries would ask for 70 after the
                                                  // last one.
                                                  mHandler.obtainMessage(restoreProgress.getProgress() + 5, restoreProgress).sendToTarget();
                                                  String name = ze.getName();
                                                  if (name.startsWith("databases/")) {
                                                      Uri uri;
                                                      // "databases/" is 10 characters long, so
                                                      // substring(10) leaves the bare file name, e.g.
                                                      // "databases/home.json" becomes "home.json".
                                                      switch (name.substring(10)) {
                                                          case "settings.json":
                                                              try {
                                                                  // The whole entry is read as text, and the zip
                                                                  // stream has to stay open afterwards because the
                                                                  // loop goes on to later entries.
                                                                  JSONArray array = new JSONArray(StringUtils.getStringNoClose(zips));
                                                                  JSONObject jo;
                                                                  // Rows are applied last to first, so when a key
                                                                  // appears twice, the earlier object in the array is
                                                                  // written last and wins.
                                                                  for (int i = array.length() - 1; i >= 0; --i) {
                                                                      jo = array.getJSONObject(i);
                                                                      Settings.put(jo.getString("key"), jo.getString("value"));
                                                                  }
                                                              } catch (IOException | JSONException ioe) {
                                                              }
                                                              // The settings file is fully handled above, so uri
                                                              // stays null to skip the generic row insert below.
                                                              uri = null;
                                                              break;
                                                          case "bookmarks.json":
                                                              uri = DataStore.Bookmarks.CONTENT_URI;
                                                              break;
                                                          case "useragent.json":
                                                              uri = DataStore.UserAgents.CONTENT_URI;
                                                              break;
                                                          case "engines.json":
                                                              uri = DataStore.SearchEngine.CONTENT_URI;
                                                              break;
                                                          case "adblock.json":
                                                              uri = DataStore.AD.CONTENT_URI;
                                                              break;
                                                          case "adonline.json":
                                                              uri = DataStore.ADONLINE.CONTENT_URI;
                                                              break;
                                                          case "javascripts.json":
                                                              uri = DataStore.JavaScript.CONTENT_URI;
                                                              break;
                                                          case "home.json":
                                                              uri = DataStore.Home.CONTENT_URI;
                                                              break;
                                                          // Unknown names under databases/ are skipped without
                                                          // reading their contents.
                                                          default:
                                                              uri = null;
                                                              break;
                                                      }
                                                      // Each JSON object becomes one ContentValues row
                                                      // inserted into the matching table. Existing rows
                                                      // are not removed first, so restoring into a
                                                      // non-empty table adds rows next to the old ones.
                                                      if (uri != null) {
                                                          try {
                                                              JSONArray array = new JSONArray(StringUtils.getStringNoClose(zips));
                                                              JSONObject jo;
                                                              Iterator<String> iterator;
                                                              String key;
                                                              Object value;
                                                              ContentValues content;
                                                              // A JSONException on any row stops the loop, so rows
                                                              // before the bad one are kept and the rest of the
                                                              // entry is skipped.
                                                              for (int i = 0; i < array.length(); ++i) {
                                                                  jo = array.getJSONObject(i);
                                                                  iterator = jo.keys();
                                                                  content = new ContentValues();
                                                                  while (iterator.hasNext()) {
                                                                      key = iterator.next();
                                                                      value = jo.get(key);
                                                                      // "icon" holds Base64 text, because cursor2json
                                                                      // encodes blob columns that way, so it is decoded
                                                                      // back to bytes before the insert.
                                                                      if ("icon".equals(key)) {
                                                                          content.put(key, Base64.decode(value.toString(), Base64.DEFAULT));
                                                                      } else if (value instanceof String) {
                                                                          content.put(key, value.toString());
                                                                      } else if (value instanceof Long) {
                                                                          content.put(key, (Long) value);
                                                                      } else if (value instanceof Integer) {
                                                                          content.put(key, (Integer) value);
                                                                      } else if (value instanceof Double) {
                                                                          content.put(key, (Double) value);
                                                                      } else if (value instanceof Float) {
                                                                          content.put(key, (Float) value);
                                                                      }
                                                                  }
                                                                  // Values of other types, such as Boolean or JSON
                                                                  // null, match none of the branches above and are
                                                                  // left out of the row.
                                                                  context.getContentResolver().insert(uri, content);
                                                              }
                                                          } catch (IOException | JSONException ioe) {
                                                          }
                                                      }
                                                  } else {
                                                      // Plain entries are written under the app's external
                                                      // files folder using the entry name as a relative
                                                      // path. Because of the canonical-path check below,
                                                      // "script/a.js" is written, while "../x" resolves to
                                                      // the parent of the files folder and fails the
                                                      // prefix test.
                                                      File dir = context.getExternalFilesDir(null);
                                                      File file = new File(dir, name);
                                                      // entries pointing outside the files directory are skipped
                                                      if (dir != null && file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                                                          // Creates any missing parent folders, so nested
                                                          // entries like "script/sub/a.js" can be written even
                                                          // when the folders are absent.
                                                          if (!file.getParentFile().exists()) {
                                                              file.getParentFile().mkdirs();
                                                          }
                                                          // An existing file at this path is overwritten, not
                                                          // appended to.
                                                          FileOutputStream output = new FileOutputStream(file);
                                                          int len;
                                                          while ((len = zips.read(buff)) != -1) {
                                                              output.write(buff, 0, len);
                                                          }
                                                          output.flush();
                                                          output.close();
                                                      }
                                                  }
                                                  // A failed closeEntry ends the restore with the
                                                  // failure code; the finally block below still closes
                                                  // the stream and refreshes ad blocking.
                                                  try {
                                                      zips.closeEntry();
                                                  } catch (IOException ioe) {
                                                      MLog.log(ioe.toString());
                                                      mHandler.obtainMessage(-1, restoreProgress).sendToTarget();
                                                      return;
                                                  }
                                              }
                                              // After every entry is handled, the script manager
                                              // is released so later use picks up the restored
                                              // scripts and data.
                                              ScriptManager.getInstance(context).release();
                                              // -2 makes the handler notify the activity and then
                                              // show completion.
                                              mHandler.obtainMessage(-2, restoreProgress).sendToTarget();
                                          } catch (IOException ioe) {
                                              MLog.log(ioe.toString());
                                              mHandler.obtainMessage(-1, restoreProgress).sendToTarget();
                                          } finally {
                                              if (zips != null) {
                                                  try {
                                                      zips.close();
                                                  } catch (IOException ioe) {
                                                  }
                                              }
                                              // Runs after success, failure or an early return, so
                                              // ad blocking reloads from whatever state the
                                              // restore left.
                                              AdBlockManager.getInstance(context).refresh();
                                          }
                                      }
                                  });
                    break;
            }
        }
    }
    /**
     * Recursively adds a file or folder to the archive, building each entry name by adding "/" and
     * the child name to dirname; zip(stream,"script",dir) with a child a/b.js writes
     * "script/a/b.js". Empty folders add nothing, and a path that does not exist adds nothing and
     * throws nothing.
     */
    public void zip(ZipOutputStream stream,String dirname,File file) throws IOException {
        if(file.isDirectory()){
            // listFiles can return null when the folder cannot be read, and that case is skipped
            // instead of being looped over.
            File[] files=file.listFiles();
            if(files!=null){
                for(File item:files){
                    zip(stream,dirname+"/"+item.getName(),item);
                }
            }
        }else if(file.isFile()) {
            // Each file is copied in 512-byte chunks into its own entry; if reading throws, the
            // IOException goes up to the caller without closing the input.
            stream.putNextEntry(new ZipEntry(dirname));
            FileInputStream input = new FileInputStream(file);
            byte[] buff = new byte[512];
            int len;
            while ((len = input.read(buff)) != -1) {
                stream.write(buff, 0, len);
            }
            stream.flush();
            input.close();
            stream.closeEntry();
        }
    }
    /**
     * Turns every remaining cursor row into one JSON object keyed by column name and returns them
     * in cursor order. A null cursor gives an empty array, which serializes as "[]".
     */
    public JSONArray cursor2json(Cursor cursor) {
        JSONArray array=new JSONArray();
        if(cursor!=null){
            JSONObject jo;
            while(cursor.moveToNext()){
                jo=new JSONObject();
                // The column type is checked per row, so the same column can map to different JSON
                // types from row to row.
                for(int i=0;i<cursor.getColumnCount();i++){
                    switch (cursor.getType(i)){
                        case Cursor.FIELD_TYPE_STRING:
                            try{
                                jo.put(cursor.getColumnName(i),cursor.getString(i));
                            }catch(JSONException ignored){
                            }
                            break;
                        // Integer columns are read as long, so values outside the int range, such
                        // as millisecond timestamps, come through unchanged.
                        case Cursor.FIELD_TYPE_INTEGER:
                            try{
                                jo.put(cursor.getColumnName(i),cursor.getLong(i));
                            }catch(JSONException ignored){
                            }
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            try{
                                jo.put(cursor.getColumnName(i),cursor.getDouble(i));
                            }catch(JSONException ignored){
                            }
                            break;
                        // Putting null into a JSONObject removes the key, so null columns are
                        // missing from the output, and a restore leaves them out of the inserted
                        // row.
                        case Cursor.FIELD_TYPE_NULL:
                            try{
                                jo.put(cursor.getColumnName(i),null);
                            }catch(JSONException ignored){
                            }
                            break;
                        // Blobs are written as Base64 text; the restore decodes them only for the
                        // "icon" column.
                        case Cursor.FIELD_TYPE_BLOB:
                            try{
                                jo.put(cursor.getColumnName(i), Base64.encodeToString(cursor.getBlob(i),Base64.DEFAULT));
                            }catch(JSONException ignored){
                            }
                            break;
                    }
                }
                array.put(jo);
            }
            // The cursor is closed here, so callers must not use it after passing it in.
            cursor.close();
        }
        return array;
    }
    /**
     * Applies the same code-to-dialog mapping as mHandler, including the fall-through from -2 into
     * 0, but reaches the activity through a captured reference to the outer fragment.
     */
    class ProgressHandler extends Handler{
        /**
         * Holds the outer fragment instance, so the handler keeps it reachable while messages for
         * it are queued.
         */
        private final OtherFragment fragment=OtherFragment.this;
        public void handleMessage(Message msg){
            ProgressDialog pd=(ProgressDialog) msg.obj;
            switch (msg.what){
                // No break: the activity is notified, then the dialog gets the completion state
                // from case 0.
                case -2:
                    ((BrowserActivity)fragment.getActivity()).onBackupRestore();
                case 0:
                    pd.setProgress(100);
                    pd.setTitle("成功");
                    break;
                case -1:
                    pd.setTitle("失败");
                    pd.setIndeterminate(true);
                    break;
                default:
                    pd.setProgress(msg.what);
                    break;
            }
        }
    }
    /**
     * Writes the same archive layout as the backup in onActivityResult, with the target document
     * taken from data and progress reported against the given dialog.
     */
    class BackupRunnable implements Runnable{
        private final OtherFragment fragment=OtherFragment.this;
        private final Intent data;
        private final ProgressDialog progress;
        BackupRunnable(final Intent data,final ProgressDialog progress){
            this.data=data;
            this.progress=progress;
        }
        public void run(){
            // Uses the outer fragment's context, so the fragment has to be attached when this
            // runs, or getContext returns null and the next call throws.
            Context context=fragment.getContext();
            ZipOutputStream zops=null;
            try{
                zops=new ZipOutputStream(context.getContentResolver().openOutputStream(data.getData(),"rw"));
                fragment.zip(zops,"wallpaper",new File(context.getExternalFilesDir(null),"wallpaper"));
                fragment.mHandler.obtainMessage(1,progress).sendToTarget();
                fragment.zip(zops,"adblock",context.getExternalFilesDir("adblock"));
                fragment.mHandler.obtainMessage(2,progress).sendToTarget();
                fragment.zip(zops,"script",context.getExternalFilesDir("script"));
                fragment.mHandler.obtainMessage(3,progress).sendToTarget();
                fragment.zip(zops,"app",context.getExternalFilesDir("app"));
                fragment.mHandler.obtainMessage(4,progress).sendToTarget();
                fragment.zip(zops,"tags",context.getExternalFilesDir("tags"));
                fragment.mHandler.obtainMessage(5,progress).sendToTarget();
                fragment.zip(zops,"history",new File(context.getExternalFilesDir(null),"history"));
                fragment.mHandler.obtainMessage(10,progress).sendToTarget();
                // Unlike the inline backup, the bookmark and home queries here give no sort order,
                // so rows come out in whatever order the provider returns them.
                JSONArray array=fragment.cursor2json(context.getContentResolver().query(DataStore.Bookmarks.CONTENT_URI,
                        new String[]{"ordernum","parent","time","title","type","url"},
                        null,null,null));
                zops.putNextEntry(new ZipEntry("databases/bookmarks.json"));
                zops.write(array.toString().getBytes());
                zops.flush();
                zops.closeEntry();
                fragment.mHandler.obtainMessage(20,progress).sendToTarget();
                array=fragment.cursor2json(context.getContentResolver().query(DataStore.AD.CONTENT_URI,new String[]{"pattern","type"},null,null,null));
                zops.putNextEntry(new ZipEntry("databases/adblock.json"));
                zops.write(array.toString().getBytes());
                zops.flush();
                zops.closeEntry();
                fragment.mHandler.obtainMessage(30,progress).sendToTarget();
                array=fragment.cursor2json(context.getContentResolver().query(DataStore.ADONLINE.CONTENT_URI,
                        new String[]{"url","enabled","path","title","updated_time","version"},
                        null,null,null));
                zops.putNextEntry(new ZipEntry("databases/adonline.json"));
                zops.write(array.toString().getBytes());
                zops.flush();
                zops.closeEntry();
                fragment.mHandler.obtainMessage(40,progress).sendToTarget();
                array=fragment.cursor2json(context.getContentResolver().query(DataStore.Home.CONTENT_URI,new String[]{"icon","name","uri"},null,null,null));
                zops.putNextEntry(new ZipEntry("databases/home.json"));
                zops.write(array.toString().getBytes());
                zops.flush();
                zops.closeEntry();
                fragment.mHandler.obtainMessage(50,progress).sendToTarget();
                array=fragment.cursor2json(context.getContentResolver().query(DataStore.UserAgents.CONTENT_URI,new String[]{"time","title","useragent"},null,null,null));
                zops.putNextEntry(new ZipEntry("databases/useragent.json"));
                zops.write(array.toString().getBytes());
                zops.flush();
                zops.closeEntry();
                fragment.mHandler.obtainMessage(60,progress).sendToTarget();
                array=fragment.cursor2json(context.getContentResolver().query(DataStore.SearchEngine.CONTENT_URI,new String[]{"name","uri"},null,null,null));
                zops.putNextEntry(new ZipEntry("databases/engines.json"));
                zops.write(array.toString().getBytes());
                zops.flush();
                zops.closeEntry();
                fragment.mHandler.obtainMessage(70,progress).sendToTarget();
                array=fragment.cursor2json(context.getContentResolver().query(DataStore.JavaScript.CONTENT_URI,new String[]{"area","js","name","script_id"},null,null,null));
                zops.putNextEntry(new ZipEntry("databases/javascripts.json"));
                zops.write(array.toString().getBytes());
                zops.flush();
                zops.closeEntry();
                fragment.mHandler.obtainMessage(80,progress).sendToTarget();
                array=fragment.cursor2json(Settings.queryAll());
                zops.putNextEntry(new ZipEntry("databases/settings.json"));
                zops.write(array.toString().getBytes());
                zops.flush();
                zops.closeEntry();
                zops.finish();
                // Completion goes through the fragment's mHandler, not a ProgressHandler, so the 0
                // code ends with the bar at 100.
                fragment.mHandler.obtainMessage(0,progress).sendToTarget();
            }catch (IOException ioe){
                MLog.log(ioe);
                // Only IOException becomes the failure code; the finally block still closes the
                // archive stream.
                fragment.mHandler.obtainMessage(-1,progress).sendToTarget();
            }finally {
                if(zops!=null){
                    try{zops.close();}catch(IOException ignored){}
                }
            }
        }
    }

}
