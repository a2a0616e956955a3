/*
 * Shows the bookmark rows of the DataStore.Bookmarks provider one folder level at a time, or as a
 * search over all links, and lets the user open, edit, delete, move, pin, import and export them.
 * The open folder is the top of the parent stack of folder keys; refresh() queries on a Promise
 * worker and refills the single list that the adapter holds. Long press starts multi-select, kept
 * in checked_data and shared with the adapter. Import loads the chosen file into a hidden WebView
 * whose script sends JSON to Bookmark.bookmark; export writes Netscape bookmark HTML. Back presses
 * leave multi-select, then search, then one folder level.
 */
package browser.fragment;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import browser.BrowserActivity;
import browser.adapter.BookmarkAdapter;
import browser.empty.SimpleEmpty;
import browser.utils.BackReport;
import browser.utils.FragmentUtils;
import browser.utils.Utils;
import browser.widget.ItemTouchHelper;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import moe.app.Promise;
import moe.browser.R;
import moe.utils.EncodeUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import provider.DataStore;

import utils.StringUtils;

public class BookmarkFragment extends ListFragment implements 
	BookmarkAdapter.OnItemMenuClickListener,
    PopupMenu.OnMenuItemClickListener, 
	BackReport, TextWatcher, 
	View.OnClickListener, 
	ValueCallback<SimpleEmpty>,
	AdapterView.OnItemLongClickListener
{

	/**
	 * Both patterns run with find() on one line that must start with <DT>, ignoring case; the
	 * folder pattern captures the H3 text in group 1, the link pattern captures HREF in group 1
	 * and the link text in group 2.
	 */
	private static Pattern BOOKMARK_FOLDER= Pattern.compile("(?i)^<DT>.*<H3.*?>(.*?)</H3>");
	private static Pattern BOOKMARK       = Pattern.compile("(?i)^<DT><A.*?HREF=\"(.*?)\".*>(.*?)</A>");
	
    private List<SimpleEmpty> list;
    private BookmarkAdapter mBookmarkAdapter;
    private ListView mListView;
	private String query;
	/**
	 * Keys of the folders opened from the root, taken from each folder row's url column; empty
	 * means the root, whose rows have a null parent. onItemClick pushes, onBackPressed pops, and
	 * opening a link clears it.
	 */
	private Stack<String> parent = new Stack<>(); 
	/**
	 * Multi-select state, keyed by list position with the bookmark _id as value; the adapter gets
	 * the same instance to draw checks, and an empty map ends multi-select.
	 */
	private SparseIntArray checked_data = new SparseIntArray();
	/**
	 * Copy of checked_data taken for a move, since closeMulti clears checked_data before a
	 * destination folder is chosen; onReceiveValue reads it later.
	 */
	private SparseIntArray checked;


	
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        mListView = getListView();
        // The list made here is the one the adapter keeps, so refresh must clear and refill it
        // rather than assign a new list.
        mListView.setAdapter(mBookmarkAdapter = new BookmarkAdapter(list = new ArrayList<SimpleEmpty>(), checked_data));
        mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
        
        mBookmarkAdapter.setOnItemMenuClickListener(this);

		((EditText) view.findViewById(R.id.search_key)).addTextChangedListener(this);
		view.findViewById(R.id.close_search).setOnClickListener(this);
	
		new ItemTouchHelper().attach(mListView);

		// Same four menus, in the same order, as closeMulti restores, so the toolbar looks alike
		// before and after multi-select.
		getToolbar().inflateMenu(R.menu.menu_import_export);
		getToolbar().inflateMenu(R.menu.menu_search);
		getToolbar().inflateMenu(R.menu.menu_add);
		getToolbar().inflateMenu(R.menu.menu_close);
		refresh();
    }
	
	/**
	 * Leaves multi-select: empties the selection, puts the normal toolbar back and redraws so the
	 * checks disappear.
	 */
	private void closeMulti(){
		checked_data.clear();
		mListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		getToolbar().getMenu().clear();
		getToolbar().inflateMenu(R.menu.menu_import_export);
		getToolbar().inflateMenu(R.menu.menu_search);
		getToolbar().inflateMenu(R.menu.menu_add);
		getToolbar().inflateMenu(R.menu.menu_close);
		mBookmarkAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View itemView, int position, long rowId)
	{
		// Only the first long press swaps the toolbar; items 0, 1 and 2 are handled in
		// onMenuItemClick as delete, move and select all. In multi-select, onItemClick also
		// forwards plain taps here.
		if (mListView.getChoiceMode() != AbsListView.CHOICE_MODE_MULTIPLE) {
			mListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);	
			getToolbar().getMenu().clear();
			Menu menu = getToolbar().getMenu();
			menu.add(Menu.NONE, 0, 1, "删除").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, 1, 2, "转移").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(Menu.NONE, 2, Menu.NONE, "全选").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		// Toggles one position: a long press on position 3 with id 17 stores 3 to 17, a second
		// press removes it, and if none remain the mode ends.
		int index = checked_data.indexOfKey(position);
		if (index < 0)
			checked_data.put(position, (int)rowId);
		else 
			checked_data.delete(position);
		if (checked_data.size() == 0) {
			closeMulti();
		}
		mBookmarkAdapter.notifyDataSetChanged(); 
		return true;
	}

	/**
	 * Sets the parent column of every row in the checked copy to item.text2, the key of a folder
	 * row, one update per row and then one reload; a null item changes nothing.
	 */
	@Override
	public void onReceiveValue(SimpleEmpty item)
	{
		if (item == null) return;
		ContentValues cv = new ContentValues();
		cv.put("parent", item.text2);
		for (int i = 0; i < checked.size(); i++) {
			getContext().getContentResolver().update(DataStore.Bookmarks.CONTENT_URI, cv, "_id=?", new String[] {checked.valueAt(i) + ""});
		}
		refresh();
	}

    @Override
    public int getTitle() {
        return R.string.bookmark;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Reloading each time the screen is shown again makes rows changed elsewhere meanwhile
        // appear.
        if (!hidden) {
            refresh();
        }
    }

    private void refresh() {
		// Also called, through onHiddenChanged(false), on a screen just removed, which has no
		// activity any more; the resolver is taken here, as the query runs later on another thread.
		if (getActivity() == null) return;
		final ContentResolver resolver = getActivity().getContentResolver();
        // The supplier does the query off the main thread and only builds a new list; the consumer
        // is the one place that touches the adapter's list.
        Promise.supply(new Supplier<List<SimpleEmpty>>(){
					@Override
					public List<SimpleEmpty> get() {
						ArrayList<SimpleEmpty> list = new ArrayList<SimpleEmpty>();
						Cursor cursor;
						// Browsing returns both types under the open folder, or rows with null
						// parent at the root; searching ignores the folder stack and returns only
						// type 0 links whose title or url contains the text, so "wiki" becomes the
						// pattern %wiki%.
						if (query == null) {
							cursor = resolver.query(
								DataStore.Bookmarks.CONTENT_URI, null,
								DataStore.Bookmarks.PARENT + (parent.isEmpty() ? " is null" : " = ?"),
								parent.isEmpty() ? null : new String[] {parent.peek()}, "ifnull(ordernum, time) asc");
						} else {
							String like = "%" + (query == null ? "" : query) + "%";
							cursor = resolver.query(
								DataStore.Bookmarks.CONTENT_URI, null,
								"type=0 and (title like ? or url like ?)",
								new String[] {like, like}, "ifnull(ordernum, time) asc");

						}
						// A null cursor yields an empty list, which empties the view.
						if (cursor != null) {
							while (cursor.moveToNext()) {
								SimpleEmpty bookmark = new SimpleEmpty();
								// Column mapping used throughout: text1 title, text2 url (a
								// folder's key for folders), text3 parent, arg1 time, arg2 type
								// with 1 for folder, obj the icon bytes.
								bookmark._id = cursor.getInt(cursor.getColumnIndex("_id"));
								bookmark.text1 = cursor.getString(cursor.getColumnIndex("title")); 
								bookmark.text2 = cursor.getString(cursor.getColumnIndex("url"));
								bookmark.text3 = cursor.getString(cursor.getColumnIndex("parent"));
								bookmark.arg1 = cursor.getLong(cursor.getColumnIndex("time"));
								bookmark.arg2 = cursor.getInt(cursor.getColumnIndex("type"));
								bookmark.obj = cursor.getBlob(cursor.getColumnIndex("icon"));

								list.add(bookmark);
							}
							cursor.close();
							return list;
						}
						return list;
					}
				})
							.then(new Consumer<List<SimpleEmpty>>(){
					@Override
					public void accept(List<SimpleEmpty> bookmarks) {
						BookmarkFragment.this.list.clear();
						// The query sorts by ordernum, or time where ordernum is null, ascending;
						// reversing shows the highest first, so values 1, 2, 3 appear as 3, 2, 1.
						Collections.reverse(bookmarks);
						BookmarkFragment.this.list.addAll(bookmarks);
						BookmarkFragment.this.mBookmarkAdapter.notifyDataSetInvalidated();
					}
				});
    }
	/**
	 * Request codes that pair the pickers started in onMenuItemClick with the branches below.
	 */
	private static final int IMPORT = 4676;
	private static final int EXPORT = 7976;

	@Override
	public void onActivityResult(int requestCode, final int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case IMPORT:
				if (resultCode == android.app.Activity.RESULT_OK) { 
					// The import WebView is kept as the tag of the root view, created on the first
					// import and reused afterwards; onDestroyView destroys it.
					WebView view = (WebView) getView().getTag();
					if (view != null) {
						ClipData cd = data.getClipData();
						if (cd != null && cd.getItemCount() > 0) {
							// The picked document is the first ClipData item when there is one,
							// otherwise the intent's data string.
							view.loadUrl(cd.getItemAt(0).getUri().toString());
						} else {
							view.loadUrl(data.getDataString());
						}
					} else {
						
						WebView wv = new WebView(getActivity());
						getView().setTag(wv);
						// JavaScript is on and the Bookmark object is exposed under the name moe,
						// which is how parsed data gets back into this fragment; content and file
						// access let picked content or file URIs load, while file pages get no
						// cross-origin access.
						wv.getSettings().setJavaScriptEnabled(true);
						wv.getSettings().setAllowContentAccess(true);
						wv.getSettings().setAllowFileAccess(true);
						wv.getSettings().setAllowFileAccessFromFileURLs(false);
						wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
						wv.addJavascriptInterface(new Bookmark(), "moe");
						wv.setWebChromeClient(new WebChromeClient());
						wv.setWebViewClient(new WebViewClient(){
								@Override
								public void onPageFinished(final WebView view, String url) {
									// After every finished load the raw resource parsehtml is run
									// inside the page; if reading it fails no script runs and
									// nothing is imported.
									InputStream in = view.getResources().openRawResource(R.raw.parsehtml);
									try {
										String script = StringUtils.getString(in);
										in.close();

										view.evaluateJavascript(script, null);
									} catch (IOException e) {}
								}
							});
						ClipData cd = data.getClipData();
						if (cd != null && cd.getItemCount() > 0) {
							wv.loadUrl(cd.getItemAt(0).getUri().toString());
						} else {
							wv.loadUrl(data.getDataString());
						}
					}
				}
				break;
			case EXPORT:
				if (resultCode == android.app.Activity.RESULT_OK) { 
					// Export runs on a Promise worker: it opens the created document, writes the
					// header, then the root rows newest first, sending each folder to writeFolder.
					// Text is HTML-encoded, and String.valueOf writes a null column as the word
					// null.
					Promise.async(new Runnable(){
							@Override
							public void run() {
								ParcelFileDescriptor pfd = null;
								FileWriter fw = null;
								try {
									pfd = getContext().getContentResolver().openFileDescriptor(data.getData(), "rw");
									fw = new FileWriter(pfd.getFileDescriptor());
									fw.write("<!DOCTYPE NETSCAPE-Bookmark-file-1>\r\n"
										     + "<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\r\n"
										     + "<TITLE>Bookmarks</TITLE>\r\n"
										     + "<H1>Bookmarks</H1>\r\n"
										     + "<DL>\r\n");

									Cursor cursor = getActivity().getContentResolver().query(DataStore.Bookmarks.CONTENT_URI, null, 
										DataStore.Bookmarks.PARENT + " is null", null, "time desc");
									if (cursor != null) {
										while (cursor.moveToNext()) {
											if (cursor.getInt(cursor.getColumnIndex("type")) == 1) { 
												writeFolder(fw ,cursor); 
												continue; 
											}
											fw.write(String.format("<DT><A HREF=\"%s\">%s</A>\r\n", TextUtils.htmlEncode(String.valueOf(cursor.getString(cursor.getColumnIndex("url")))), TextUtils.htmlEncode(String.valueOf(cursor.getString(cursor.getColumnIndex("title"))))));
										}
										cursor.close();
									}
									fw.write("</DL>\r\n");
									fw.flush();
									// Toasts go through post, which drops them once the view is
									// gone.
									post(new Runnable(){
										@Override
										public void run() {
											Toast.makeText(getActivity().getBaseContext(),R.string.export_success, Toast.LENGTH_SHORT).show();
										}
									});
								} catch (Exception e) {
									post(new Runnable(){
											@Override
											public void run() {
												Toast.makeText(getActivity().getBaseContext(), R.string.export_fail, Toast.LENGTH_SHORT).show();
											}
										});
								} finally {
									// The writer is closed before the descriptor it writes to.
									if (fw != null)
										try { fw.close(); } catch (IOException e) {}
									if (pfd != null)
										try { pfd.close(); } catch (IOException e) {}
								}

							}
						});

				}
		}
	}

	/**
	 * Deletes one row by _id; for a folder it first finds the rows whose parent is the folder's
	 * url key and deletes each by recursion, so a folder A holding folder B with two links removes
	 * the two links, then B, then A.
	 */
	private boolean delete(int id) {
		Cursor cursor = getContext().getContentResolver().query(DataStore.Bookmarks.CONTENT_URI, null, "_id=?", new String[] {id+""}, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (cursor.getInt(cursor.getColumnIndex("type")) == 1) {
					String[] ss = {cursor.getString(cursor.getColumnIndex("url"))};
					Cursor child = getContext().getContentResolver().query(DataStore.Bookmarks.CONTENT_URI, new String[] {"_id"}, DataStore.Bookmarks.PARENT + "=?", ss , null);
					if (child != null) {
						while(child.moveToNext()) {
							delete(child.getInt(child.getColumnIndex("_id")));
						} 
						child.close();
					}

				}
				getContext().getContentResolver().delete(DataStore.Bookmarks.CONTENT_URI, "_id=?", new String[] {String.valueOf(id)});
			}
			cursor.close();
			return true;
		}	

		return true;
	}

	/**
	 * Imports into the open folder, or the root; being called from the JavaScript interface it
	 * runs on a WebView background thread, not the main thread.
	 */
	private void parseJson(String data) throws JSONException {
		parse(new JSONArray(data), parent.isEmpty()? null : parent.peek());
		refresh();
	}

	/**
	 * An object with items is a folder, saved first so its returned key becomes the parent of its
	 * children; one with url is a link; others are skipped. A missing title throws and stops the
	 * import, keeping rows already inserted.
	 */
	private void parse(JSONObject jo, String parent) throws JSONException {
		String title = jo.getString("title");
		if (jo.has("items")) {
			String folder = saveFolder(title, parent);
			parse(jo.getJSONArray("items"), folder);
		} else if(jo.has("url")) {
			save(title, jo.getString("url"), parent);
		}
	}

	private void parse(JSONArray ja, String parent) throws JSONException {
			// Inserting from last to first gives the first element the latest time, so after
			// refresh sorts by time and reverses, an array a, b, c displays as a, b, c when the
			// times increase.
			for (int i = ja.length() - 1; i >= 0; i--) {
				parse(ja.getJSONObject(i), parent);
			}

	}

	/**
	 * Registered on the import WebView; bookmark receives a JSON array string, and a parse error
	 * is toasted on the main thread through post.
	 */
	public class Bookmark {
		@JavascriptInterface
		public void bookmark(final String data) {
			try {
				parseJson(data);
			} catch (final JSONException e) {	
				post(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(getContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	@Override
	public void onClick(View view)
	{
		switch (view.getId()) {
			case R.id.close_search:
				// The close button takes the same path as the back key, so onBackPressed hides the
				// search and clears the query.
				getActivity().onBackPressed();
				break;
		}
	}

	/**
	 * Writes a folder heading and then its children, found by parent equal to the folder's url
	 * key, newest first, inside a nested DL with subfolders written by recursion. It uses its own
	 * cursor, so the caller's cursor position is untouched.
	 */
	private void writeFolder(FileWriter fw, Cursor cursor) throws IOException {
		fw.write(String.format("<DT><H3>%s</H3>\r\n", TextUtils.htmlEncode(String.valueOf(cursor.getString(cursor.getColumnIndex("title"))))));
		Cursor children = getActivity().getContentResolver().query(DataStore.Bookmarks.CONTENT_URI, null, 
			DataStore.Bookmarks.PARENT + "=?", new String[] {cursor.getString(cursor.getColumnIndex("url"))}, "time desc");
		if (children != null) {

			fw.write("<DL>\r\n");
			while (children.moveToNext()) {
				if (children.getInt(children.getColumnIndex("type")) == 1) {
					writeFolder(fw, children);
					continue; 
				}
				fw.write(String.format("<DT><A HREF=\"%s\">%s</A></DT>\r\n", TextUtils.htmlEncode(String.valueOf(children.getString(children.getColumnIndex("url")))),
									   TextUtils.htmlEncode(String.valueOf(children.getString(children.getColumnIndex("title"))))));
			}
			fw.write("</DL>\r\n");
			children.close();
		}
		fw.write("</DT>\r\n");
	}

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
			case 0:
				// Confirms with the selection count; on OK deletes each selected id, folders with
				// their contents, then leaves multi-select and reloads.
				new AlertDialog.Builder(getActivity())
					.setTitle(R.string.delete)
					.setMessage(checked_data.size()+"个书签")
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							for (int i = 0; i < checked_data.size(); i++) {

								delete(checked_data.valueAt(i));
							}
							mListView.getCheckedItemPositions().clear();
							closeMulti();
							refresh();
						}


					}).show();
				break;
			case 1:
				// Cloned before closeMulti clears the selection; the copy goes to the folder
				// fragment and stays in checked for onReceiveValue.
				checked = checked_data.clone();
				closeMulti();
				FragmentUtils.open(getFragmentManager(), BookmarkFolderFragment.class, this).setData(checked);
				break;
			case 2:
				// Selects every position with its _id unless all are already selected, in which
				// case it clears instead: with 5 rows and 2 checked, all 5 become checked, and a
				// second press ends multi-select.
				if (checked_data.size() != list.size()) {
					for (int i = 0; i < list.size(); i++) {
						checked_data.put(i, list.get(i)._id);
					}
				} else 
				closeMulti();
				mBookmarkAdapter.notifyDataSetChanged();
				break;
			case R.id.add:
				// A new folder is created under the open folder, or the root.
				FragmentUtils.open(getFragmentManager(), BookmarkFolderEditFragment.class, this).add(!parent.isEmpty() ? parent.peek() : null);
				break;
            case R.id.edit:
                // The row-menu cases read the position that onItemMenuClick stored as the list
                // view's tag just before showing the popup.
                SimpleEmpty se = (SimpleEmpty) mListView.getItemAtPosition((int) mListView.getTag());
                if (se.arg2 == 1)
					FragmentUtils.open(getFragmentManager(), BookmarkFolderEditFragment.class, this).setData(se);
				else
					FragmentUtils.open(getFragmentManager(), BookmarkEditFragment.class, this).setData(se);
                break;
            case R.id.exit:
                getActivity().onBackPressed();
                break;
            case R.id.open_b:
                ((BrowserActivity) getActivity()).openUrlkInBackground(
					((SimpleEmpty) mBookmarkAdapter.getItem((int) mListView.getTag() -mListView.getHeaderViewsCount())).text2);
                break;
            case R.id.open_n:
                ((BrowserActivity) getActivity()).openUrlInNewTab(
					((SimpleEmpty) mBookmarkAdapter.getItem((int) mListView.getTag() - mListView.getHeaderViewsCount())).text2);
				// With the search open, one back closes it and the next leaves the bookmarks
				// screen, as in onItemClick.
				if (isShowSearchView()) 
					getActivity().onBackPressed();
                getActivity().onBackPressed();
                break;
            case R.id.add_to_home: {
                int index = (int) mListView.getTag();
                final SimpleEmpty bookmark = list.get(index);
				// The stored icon bytes are decoded off the main thread; without bytes saveHome
				// gets a null icon.
				Promise.async(new Runnable(){
						@Override
						public void run() {
							
							Bitmap icon = null;
							if(bookmark.obj != null) {
								byte[] data = (byte[]) bookmark.obj;
								icon = BitmapFactory.decodeByteArray(data, 0, data.length);
							}
							Utils.saveHome(getContext(), bookmark.text1, bookmark.text2, icon);
						}
					});
                break;
            }
            case R.id.send_to_launcher: {
                int index = (int) mListView.getTag();
                final SimpleEmpty bookmark = list.get(index);
                final ShortcutManager sm = (ShortcutManager) getContext().getSystemService(Context.SHORTCUT_SERVICE);
                // Nothing happens when the launcher cannot pin shortcuts. The icon comes from the
                // stored bytes, else the site's favicon, else a drawn first letter.
                if (sm.isRequestPinShortcutSupported()) {
					Promise.async(new Runnable(){
						@Override
						public void run() {
							// a bookmark with no title goes by its address
							String title = TextUtils.isEmpty(bookmark.text1) ? bookmark.text2 : bookmark.text1;
							Bitmap icon = null;
							byte[] data = (byte[]) bookmark.obj;
							if (data != null) 
								icon = BitmapFactory.decodeByteArray(data, 0, data.length);
							
							if (icon == null) {
								InputStream input = null;
								try {
									// Keeps scheme and host, drops the query and replaces the path
									// with favicon.ico; any IOException leaves icon null for the
									// next fallback.
									input = new URL(Uri.parse(bookmark.text2).buildUpon().clearQuery().path("favicon.ico").toString()).openStream();
									icon = BitmapFactory.decodeStream(input);

								} catch (IOException e) {

								} finally {
									if (input != null) {
										try { input.close(); } catch (IOException e) {}
									}
								}
							
								if (icon == null) {
									// Fallback icon: first letter of the title drawn on a blank bitmap
									Resources res = getResources();
									if (res != null) {
										// 32dp in pixels, e.g. 96 at density 3, with text size 48
										// drawn at x 48; the baseline is shifted by half of ascent
										// plus descent so the glyph sits centred vertically.
										int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP ,32, res.getDisplayMetrics());
										icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
										Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
										paint.setLinearText(true); 
										paint.setTextAlign(Paint.Align.CENTER);
										paint.setColor(Color.BLACK);
										paint.setTextSize(size / 2);
										Canvas canvas = new Canvas(icon);
										canvas.drawText(title, 0, 1, size / 2, (size - (paint.ascent() + paint.descent())) / 2 , paint);
									}
								}
							}
							// The context is null if the fragment was detached while this ran, and
							// then no shortcut is asked for. The url is the shortcut id, and the
							// intent is limited to this app's package.
							Context c = getContext();
							if (c != null) {
								Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(bookmark.text2)).setPackage(c.getPackageName());
								ShortcutInfo info = new ShortcutInfo.Builder(c, bookmark.text2)
									.setIcon(Icon.createWithBitmap(icon))
									.setShortLabel(title)
									.setLongLabel(bookmark.text2)
									.setIntent(intent).build();
								sm.requestPinShortcut(info, null);
							}
						}
					});

				}
                break;
            }
            case R.id.delete: {
                final int index = (int) mListView.getTag();

                final SimpleEmpty bookmark = (SimpleEmpty) mListView.getItemAtPosition(index);
                // For a folder the message warns that its contents go too; on confirm the row is
                // removed from the list in place, without a new query.
                new AlertDialog.Builder(getActivity())
					.setTitle(bookmark.text1)
					.setMessage(bookmark.arg2 == 1 ? "删除目录下面的书签会一并删除" : "确认删除?")
					.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener(){
						@Override 
						public void onClick(DialogInterface dialog, int which) {
							if (delete(bookmark._id)) {
								list.remove(index);
								mBookmarkAdapter.notifyDataSetChanged();
							}
						}
					}).show();
                break;
            }
			case R.id.search:
				((EditText) getView().findViewById(R.id.search_key)).setText(null);
				showSearchView();
				break;
			case R.id.export_:
				// The created document's result comes back under EXPORT with its URI in the data.
				Intent export = new Intent(Intent.ACTION_CREATE_DOCUMENT);
				
				export.putExtra(Intent.EXTRA_TITLE, "bookmark");
				export.setType("text/html");
				
				startActivityForResult(export, EXPORT);
				
				break;
			case R.id.import_:
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
				intent.setType("text/html");
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				// A failure to start the picker, such as no app to handle it, is ignored.
				try {
					startActivityForResult(intent, IMPORT);
				} catch (Exception e) {}

				break;


        }
        return true; 
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long rowId) {
		// In multi-select a tap toggles the row like a long press.
		if (mListView.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE) {
			onItemLongClick(adapterView, null, position, rowId);
			return;
		}
        SimpleEmpty bookmark = (SimpleEmpty) adapterView.getItemAtPosition(position);

        if (bookmark.arg2 == 0) {
			// Opening a link clears the folder stack so the next visit starts at the root.
			parent.clear();
            ((BrowserActivity) getActivity()).openUrl(bookmark.text2);
			if (isShowSearchView()) 
				getActivity().onBackPressed();
            getActivity().onBackPressed();
		} else {
			// A folder's url column holds its key, which its children store as parent.
			parent.add(bookmark.text2);
			refresh();
		}
    }

	

    @Override
    public void onItemMenuClick(int index, View v) {
        // The popup is built once per row view and cached in its tag; since row views are reused,
        // the entries are shown or hidden again on each open.
        PopupMenu pm = (PopupMenu) v.getTag();
        if (pm == null) {
            pm = new PopupMenu(getActivity(), v);
            pm.inflate(R.menu.browser_bookmark_item_menu);
            pm.setOnMenuItemClickListener(this);
            v.setTag(pm);
        }
        SimpleEmpty bookmark = (SimpleEmpty) mListView.getItemAtPosition(index);
        if (bookmark.arg2 == 1) {
            pm.getMenu().findItem(R.id.open_b).setVisible(false);
			pm.getMenu().findItem(R.id.open_n).setVisible(false);
			pm.getMenu().findItem(R.id.add_to_home).setVisible(false);
			pm.getMenu().findItem(R.id.send_to_launcher).setVisible(false);
		} else {
            pm.getMenu().findItem(R.id.open_b).setVisible(true);
			pm.getMenu().findItem(R.id.open_n).setVisible(true);
			pm.getMenu().findItem(R.id.add_to_home).setVisible(true);
			pm.getMenu().findItem(R.id.send_to_launcher).setVisible(true);
        }
        // Stored for onMenuItemClick, which runs after the user picks an entry.
        mListView.setTag(index);
        pm.show();
    }

	@Override
	public boolean onBackPressed()
	{
		// Each back press undoes one layer: multi-select, then search, then one folder level;
		// false at the root lets the caller handle back.
		if (mListView.getChoiceMode() == AbsListView.CHOICE_MODE_MULTIPLE){
			closeMulti();
			return true;
		}
        if (isShowSearchView()) {
            hideSearchView();
			// Setting query to null returns refresh to browsing the open folder.
			query = null;
			refresh();
            return true;
        }

		if (!parent.isEmpty()){
			parent.pop();
			refresh();
			return true;
		}
		return false;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	@Override
	public void afterTextChanged(Editable s) {
		// Every edit reloads; trimming turns " a " into a and a blank entry into an empty string,
		// which matches all links.
		query = s.toString().trim();
		refresh();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	/**
	 * Inserts a link row (type 0) stamped with the current time and no ordernum, so it sorts by
	 * time.
	 */
	private void save(String title, String url, String parent) {
		ContentValues cv = new ContentValues();
		cv.put("title", title);
		cv.put("url", url);
		cv.put("parent", parent);
		cv.put("type", 0);
		cv.put("time", System.currentTimeMillis());
		getContext().getContentResolver().insert(DataStore.Bookmarks.CONTENT_URI, cv);
	}

	private  String saveFolder(String title, String parentId) {
		// The key chains the parent key and the encoded title: a root folder X gets "/" plus
		// encode(X), and a folder Y inside it gets that key plus "/" plus encode(Y). The key is
		// stored in url and returned for children to use as parent.
		String key = (parentId == null ? "" : parentId) + "/" + EncodeUtils.encode(title);
		ContentValues cv = new ContentValues();
		cv.put("title",   title);
		cv.put("url",     key);
		cv.put("parent",  parentId);
		cv.put("type",    1);
		cv.put("time",    System.currentTimeMillis());
		getContext().getContentResolver().insert(DataStore.Bookmarks.CONTENT_URI, cv);
		return key;
	}

	/**
	 * Reads lines until </DL> or the end of input; a <DT> line may change parent, and a <DL> line
	 * reads the nested list by recursion with the current parent.
	 */
	private  void loadDl(BufferedReader input, String folder) throws IOException {
		String line;
		String parent = folder;
		while ((line = input.readLine()) != null) {
			if (line.startsWith("</DL>")) break;
			if (line.startsWith("<DT>")) {
				parent = loadDt(line, parent);
			} else if (line.startsWith("<DL>")) {
				loadDl(input, parent);
				parent = null; /* 结束当前目录 */
			}
		}
	}

	private  String loadDt(String line, String parent) {
		String folder = null;

		// A heading yields "/" plus the hash of its text, e.g. "/123" when the text hashes to 123,
		// with no row inserted; a link is saved under parent, and any other line returns parent
		// unchanged.
		Matcher matcher = BOOKMARK_FOLDER.matcher(line);
		if (matcher.find()) {
			folder = matcher.group(1);
		}
		if (folder != null)
			return "/" + folder.hashCode();
		
		matcher = BOOKMARK.matcher(line);
		if (matcher.find()){
			save(matcher.group(2), matcher.group(1), parent);
		}
		return parent;
		
	}

	private void load(Uri data) {
		String line;
		BufferedReader input = null;
		try {
			input = new BufferedReader(new InputStreamReader(getContext().getContentResolver().openInputStream(data)));

			// Top-level <DL> lists start with a null parent, so their first entries land at the
			// root.
			while ((line = input.readLine()) != null) {
				if (line.startsWith("<DL>")) {
					loadDl(input, null);
				} else if (line.startsWith("<DT>")) {
					loadDt(line, null);
				}
			}
			// The reload runs on this same thread; the toast goes through post.
			refresh();
			post(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(getActivity().getBaseContext(),R.string.import_success, Toast.LENGTH_SHORT).show();
					}
				});
		} catch (Exception e) {
			post(new Runnable(){
					@Override
					public void run() {
						Toast.makeText(getActivity().getBaseContext(), R.string.import_fail, Toast.LENGTH_SHORT).show();
					}
				});
		} finally {
			if (input != null)
				try { input.close(); } catch (IOException e) {}
		}	
	}

	/**
	 * Background work calls this, and posting is skipped once the view is gone, so toasts after
	 * the screen closes never run.
	 */
	private void post(Runnable run) {
		if (getView() != null)
			getView().post(run);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The import WebView, if one was made, is destroyed with the view, and the tag is cleared
		// so it is not reused.
		WebView wv = (WebView)getView().getTag();
		if (wv != null)
			wv.destroy();
		getView().setTag(null);
	}


}
