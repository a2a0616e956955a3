/*
 * Shows the stored download tasks in a list and lets the user open, pause, start, rename, delete
 * or re-download them through a bound Downloader service. A Handler callback runs every action:
 * dialog buttons post messages carrying the chosen tasks, and handleMessage performs the remote
 * calls. REFRESH_DATA rebuilds the whole list from DownloadProvider, while REFRESH_ITEMS repeats
 * every 1500 ms while the fragment is resumed, reading fresh rows for unfinished tasks off the
 * handler thread and merging them back through ONDATA. The selected map and the edit-mode menu
 * groups are shared between the toolbar handler, the click listeners and onBackPressed.
 */
package browser.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.Toolbar;

import browser.PlayerActivity;
import browser.adapter.DownloadItemAdapter;
import browser.utils.BackReport;
import browser.utils.MimeTypes;

import download.adapter.DownloadInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import moe.app.Promise;
import moe.zendezo.DownloadService;
import moe.zendezo.Downloader;
import moe.zendezo.InstallService;
import moe.zendezo.NewTaskActivity;
import moe.zendezo.R;
import moe.zendezo.SettingActivity;
import moe.zendezo.content.DownloadProvider;
import moe.zendezo.content.FileNameFilter;
import moe.zendezo.entity.Download;
import moe.zendezo.entity.TaskInfo;
import moe.norrero.FileProvider;

import utils.MLog;

public class DownloadFragment extends ListFragment implements ServiceConnection, Handler.Callback, 
DownloadItemAdapter.Callback,
AdapterView.OnItemLongClickListener,PopupMenu.OnMenuItemClickListener,BackReport,IBinder.DeathRecipient {
	/**
	 * Message codes for handleMessage; each code's obj is null, a TaskInfo, a TaskInfo array or a
	 * List, as the matching case casts it.
	 */
	private static final int REFRESH_DATA=0;
	private static final int PAUSE=1;
	private static final int FORCEPAUSE=2;
	private static final int DELETE=3;
    private static final int DELETEWITHFILE=4;
    private static final int REDOWNLOAD=5;
    private static final int REFRESH_ITEMS=6;
    private static final int ONDATA=7;
	private DownloadItemAdapter mAdapter;
	/**
	 * Built with this fragment as its callback, so every message and dialog button below is
	 * processed by handleMessage on the thread that created the fragment.
	 */
	private Handler mHandler=new Handler(this);
	private Downloader mDownloader;
	private NotificationManager nm;
	private Menu mMenu;
	/**
	 * The task the last long-press popup refers to; openFile also stores the APK task here while
	 * install permission is requested, so onActivityResult can resume it.
	 */
	private TaskInfo download;
	/**
	 * Maps list position to task id for rows ticked in multi-choice mode; the adapter receives the
	 * same map to draw the checks.
	 */
	private SparseIntArray selected=new SparseIntArray();
	/**
	 * Null until onViewCreated creates it, which is why the REFRESH_DATA case checks it first.
	 */
	private List<TaskInfo> list;
	@Override
	public int getTitle() {
		return R.string.download_manager;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		nm=(NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
		// Queues the first full load from the provider instead of reading it directly here.
		mHandler.sendEmptyMessage(REFRESH_DATA);
	}
	/**
	 * Handles the toolbar menu; item ids from both inflated menus arrive here.
	 */
	class OptionsClick implements Toolbar.OnMenuItemClickListener{
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			int item_id=item.getItemId();
			// Edit mode shows the editMode group and hides the normal group; onBackPressed
			// reverses both and clears the selection.
			if(item_id == R.id.edit) {
				getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
				mMenu.setGroupVisible(R.id.editMode, true);
				mMenu.setGroupVisible(R.id.normal, false);
			} else if (item_id == R.id.selectAll) {
				// Flips each row's selection rather than setting it: with three rows and only row
				// 1 selected, the result is rows 0 and 2.
				for(int i=0;i < list.size();i++) {
					int index=selected.indexOfKey(i);
					if(index >= 0)
					  selected.removeAt(index);
					else
					  selected.put(i,list.get(i).getId());
				}
				mAdapter.notifyDataSetChanged();
			} else if (item_id== R.id.delete) {
				// Drops a pending full reload so the positions in selected still point at the same
				// rows while the task array is built.
				mHandler.removeMessages(REFRESH_DATA);
				ArrayList<TaskInfo> tasks=new ArrayList<>();
				// Task objects are resolved now, so the DELETE or DELETEWITHFILE message still
				// carries them even after the list is rebuilt.
				for(int i=0;i < selected.size();i++) {
					tasks.add(list.get(selected.keyAt(i)));
				}
				AlertDialog ad=new AlertDialog.Builder(getActivity())
				  .setTitle("删除")
				  .setMessage(selected.size() + "个任务")
				  .create();
				// Each button is given a prepared Message; the dialog sends it to mHandler when
				// that button is pressed.
				ad.setButton(DialogInterface.BUTTON_POSITIVE,ad.getContext().getString(android.R.string.ok),mHandler.obtainMessage(DELETE,tasks.toArray(new TaskInfo[tasks.size()])));
				ad.setButton(DialogInterface.BUTTON_NEGATIVE,"一同删除文件",mHandler.obtainMessage(DELETEWITHFILE,tasks.toArray(new TaskInfo[tasks.size()])));
				// On close the list is reloaded from the provider and onBackPressed leaves edit
				// mode.
				ad.setOnDismissListener(new DialogInterface.OnDismissListener(){
						@Override
						public void onDismiss(DialogInterface dialog) {
							mHandler.sendEmptyMessage(REFRESH_DATA);
							onBackPressed();
						}
					});
				ad.show();
			} else if(item_id== R.id.setting) {
			   startActivity(new Intent(getContext(),SettingActivity.class));
			} else if(item_id== R.id.exit) {
				getActivity().onBackPressed();
			} else if(item_id == R.id.new_task) {
				startActivity(new Intent(getContext(),NewTaskActivity.class));
			} else if(item_id== R.id.play_all) {
			    // Both bulk actions are skipped without a bound service; a failed remote call is
			    // only logged.
			    if(mDownloader != null)
				   try {
					 mDownloader.playAll();
				  } catch (RemoteException e) {
					  MLog.log(e);
				  }
			} else if(item_id== R.id.pause_all) {
			    if(mDownloader != null)
				   try {
					 mDownloader.pauseAll();
				  } catch (RemoteException e) {
					  MLog.log(e);
				  }
			}
			// Returns true for every item, including ids that none of the branches matched.
			return true;
		}
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getToolbar().inflateMenu(R.menu.manager_menu);
		getToolbar().inflateMenu(R.menu.menu_close);
		getToolbar().setOnMenuItemClickListener(new OptionsClick());
		mMenu=getToolbar().getMenu();
		// Converts 1 dp to pixels and truncates: at density 2.0 the divider is 2 px, at 0.75 it
		// becomes 0 px.
		getListView().setDividerHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
		getListView().setOnItemLongClickListener(this);
		// The adapter gets the same list and selection map this fragment changes later, so
		// notifyDataSetChanged is enough to redraw.
		getListView().setAdapter(mAdapter = new DownloadItemAdapter(list=new CopyOnWriteArrayList<>(),this,selected));
		// From Android 8.0 the service is started with startForegroundService; earlier versions
		// use startService.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			getActivity().startForegroundService(new Intent(getContext(), DownloadService.class));
		} else
			getActivity().startService(new Intent(getContext(), DownloadService.class));
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode) {
			// If no grant result exists or the first permission was refused, nothing is started.
			case 361:
				if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					return;
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					getActivity().startForegroundService(new Intent(getContext(), DownloadService.class));
				} else
					getActivity().startService(new Intent(getContext(), DownloadService.class));
				break;
			case 9631:
			// Resumes the APK kept in download; from Android 9 InstallService receives its id,
			// name and path, otherwise a viewer is opened on a FileProvider content Uri.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && download != null) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					   getActivity().startService(new Intent(getContext(),InstallService.class).setAction("Install")
					   .putExtra(Intent.EXTRA_UID,download.getId())
					   .putExtra(Intent.EXTRA_TITLE,download.getName())
				       .putExtra(Intent.EXTRA_TEXT,download.getFinallyPath()));
					} else {
						Intent i=new Intent(Intent.ACTION_VIEW);
						i.setDataAndType(FileProvider.getUriForFile(getContext(),FileProvider.AUTHORITY,new File(download.getFinallyPath())),MimeTypes.getTypeFromPath(download.getFinallyPath()));
						i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						try {
							startActivity(i);
						} catch(Exception e1) {
							Toast.makeText(getContext(), "没有可用应用", Toast.LENGTH_SHORT).show();
						}
					}
			}
			break;
		}
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Return from the unknown-sources settings screen opened by openFile; only RESULT_OK with
		// a stored task continues the install the same way as the 9631 permission case.
		if (requestCode == 9631 && resultCode == Activity.RESULT_OK && download != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				getActivity().startService(new Intent(getContext(),InstallService.class).setAction("Install")
				   .putExtra(Intent.EXTRA_UID,download.getId())
				   .putExtra(Intent.EXTRA_TITLE,download.getName())
				   .putExtra(Intent.EXTRA_TEXT,download.getFinallyPath()));
			   } else {
				Intent i=new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(FileProvider.getUriForFile(getContext(),FileProvider.AUTHORITY,new File(download.getFinallyPath())),MimeTypes.getTypeFromPath(download.getFinallyPath()));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				try {
					startActivity(i);
				} catch(Exception e1) {
					Toast.makeText(getContext(), "没有可用应用", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/**
	 * Chooses how to open a task by file presence, APK suffix, platform version and MIME type; a
	 * missing file leads to a dialog instead.
	 */
	private void openFile(final TaskInfo download) {
		File file=new File(download.getFinallyPath());
		if(file.exists()) {
			// On Android 8.0+ without permission to request installs, the task is kept and the
			// settings screen is opened with request code 9631; the install continues in
			// onActivityResult.
			if (download.getName().endsWith(".apk") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O&& !getContext().getPackageManager().canRequestPackageInstalls()) {
				this.download = download;
				final Intent i=new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,Uri.parse("package:" + getContext().getPackageName()));
				startActivityForResult(i, 9631);
				return;
			}
			// From Android 9 APKs go to InstallService with the task id, name and final path as
			// extras.
			if (download.getName().endsWith(".apk") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				getActivity().startService(new Intent(getContext(),InstallService.class).setAction("Install")
				   .putExtra(Intent.EXTRA_UID,download.getId())
				   .putExtra(Intent.EXTRA_TITLE,download.getName())
				   .putExtra(Intent.EXTRA_TEXT,download.getFinallyPath()));
			} else {
				// The MIME type comes from the task name, not the final path; a null type skips
				// the player branch even for .m3u8 names.
				final String type = MimeTypes.getTypeFromPath(download.getName());
				// Video types and playlists open in the in-app PlayerActivity with a file Uri and
				// return early.
				if(type != null &&(type.startsWith("video/") || download.getName().endsWith(".m3u8") || download.getName().endsWith(".m3u"))) {
					startActivity(new Intent(getContext(),PlayerActivity.class).setData(Uri.fromFile(new File(download.getFinallyPath()))));
					return;
				}
				Intent i=new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(file),type);
				i.putExtra(Intent.EXTRA_TITLE,download.getName());
				i.putExtra(Intent.EXTRA_TEXT,download.getFinallyPath());
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				try {
					startActivity(i);
				} catch(Exception e) {
					i.setDataAndType(FileProvider.getUriForFile(getContext(),FileProvider.AUTHORITY,new File(download.getFinallyPath())),type);
					try {
						startActivity(i);
					} catch(Exception e1) {
						Toast.makeText(getContext(), "没有可用应用", Toast.LENGTH_SHORT).show();
					}
				}
			}

		} else {
			// Stops the full reload while the dialog is open; the dismiss listener below queues it
			// again.
			mHandler.removeMessages(REFRESH_DATA);
			AlertDialog dialog = new AlertDialog.Builder(getContext()).setTitle("文件已删除")
				.setMessage(download.getUrl() == null ? "是否删除任务": "是否重新下载")
				.create();
			// Without a URL only deletion is offered; with one, OK sends REDOWNLOAD and the
			// neutral button sends DELETE.
			if(download.getUrl() == null) {
			   dialog.setButton(DialogInterface.BUTTON_POSITIVE,dialog.getContext().getString(R.string.delete), mHandler.obtainMessage(DELETE, new TaskInfo[]{download}));
			} else {
				dialog.setButton(DialogInterface.BUTTON_POSITIVE,dialog.getContext().getString(android.R.string.ok), mHandler.obtainMessage(REDOWNLOAD, download));
				dialog.setButton(DialogInterface.BUTTON_NEUTRAL,dialog.getContext().getString(R.string.delete), mHandler.obtainMessage(DELETE, new TaskInfo[]{download}));
			}
			// Cancel carries no listener or message, so it only closes the dialog.
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE,dialog.getContext().getString(android.R.string.cancel),(DialogInterface.OnClickListener)null);
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
					@Override
					public void onDismiss(DialogInterface dialog) {
						mHandler.sendEmptyMessage(REFRESH_DATA);
					}
				});
			dialog.show();
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// In multi-choice mode a tap toggles the row in selected, storing the adapter's row id as
		// value.
		if(((ListView)parent).getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			int index=selected.indexOfKey(position);
			if(index >= 0)
			   selected.removeAt(index);
			else
			   selected.put(position,(int)id);
			mAdapter.notifyDataSetChanged();
		} else {
			TaskInfo download = list.get(position);
			// Cancels the notification posted under the task's id before acting on the row.
			nm.cancel(download.getId());
			// State 0 opens the file; any other state shows the detail dialog.
			if(download.getState() == 0) {
				openFile(download);
			} else {
				info(download);
			}
		}
	}
	@Override
	public Downloader getDownloader() {
		return mDownloader;
	}
	/**
	 * Single-task version of the toolbar delete: both buttons send an array with one task, and the
	 * dismiss listener reloads the list.
	 */
	private void delete(final TaskInfo task) {
        mHandler.removeMessages(REFRESH_DATA);
		AlertDialog ad=new AlertDialog.Builder(getActivity()).setTitle("删除").setMessage(task.getName()).create();
		ad.setButton(DialogInterface.BUTTON_POSITIVE,ad.getContext().getString(android.R.string.ok),mHandler.obtainMessage(DELETE, new TaskInfo[]{task}));
		ad.setButton(DialogInterface.BUTTON_NEGATIVE,"一同删除文件",mHandler.obtainMessage(DELETEWITHFILE,new TaskInfo[]{task}));
	   	ad.setOnDismissListener(new DialogInterface.OnDismissListener(){
				@Override
				public void onDismiss(DialogInterface dialog) {
					mHandler.sendEmptyMessage(REFRESH_DATA);
				}
			});
		ad.show();
	}
	/**
	 * Asks for a replacement link and passes the trimmed text to the service; a RemoteException is
	 * ignored and nothing is updated locally.
	 */
	private void update(final TaskInfo download) {
		final EditText edit=new EditText(getActivity());
		edit.setHint("请确保链接有效并且属于该文件");
		new AlertDialog.Builder(getActivity()).setTitle("更新链接").setView(edit).
			setPositiveButton("更新", new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					try {
						if(mDownloader != null) {
							mDownloader.update(download.getDid(), edit.getText().toString().trim());
						}
					} catch (RemoteException e) {}
				}
			})
			.show();
	}
	/**
	 * Shows the service's detail text for the task, falling back to the task's toString when the
	 * service is missing, fails or returns null or empty text.
	 */
	private void info(final TaskInfo download) {
		String detail = null;
		try
		{
			if (mDownloader != null)
				detail = mDownloader.getDetail(download.getDid());
		}
		catch (RemoteException e)
		{}
		if(TextUtils.isEmpty(detail))
			detail = download.toString();
		// The message TextView exists only after show(), so it is looked up afterwards and made
		// selectable for copying.
		TextView view = (TextView) new AlertDialog.Builder(getActivity()).setMessage(detail).show().findViewById(android.R.id.message);
		if (view != null)
		{
			view.setTextIsSelectable(true);
		}
	}
	/**
	 * Renames the file in its current directory through the service, then updates the row only
	 * after the remote call succeeded.
	 */
	private void rename(final TaskInfo download) {
		final EditText name=new EditText(getContext());
		name.setSingleLine(true);
		// FileNameFilter restricts what can be typed into the name field.
		name.setFilters(new InputFilter[]{new FileNameFilter()});
		name.setText(download.getName());
		new AlertDialog.Builder(getContext())
			.setTitle("重命名")
			.setView(name)
			.setPositiveButton(R.string.save, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String new_name=name.getText().toString().trim();
					if(TextUtils.isEmpty(new_name)) {
						Toast.makeText(getContext(),"名称不能为空",Toast.LENGTH_SHORT).show();
						return;
					}
					File oldFile=new File(download.getFinallyPath());
					// The new file keeps the old parent directory: a final path of
					// /sdcard/Download/a.mp4 renamed to b.mp4 becomes /sdcard/Download/b.mp4.
					File newFile=new File(oldFile.getParentFile(),new_name);
					if(newFile.exists()) {
						Toast.makeText(getContext(),"同名文件冲突",Toast.LENGTH_SHORT).show();
						return;
					}
					// A name already known to DownloadProvider counts as a conflict even when no
					// such file exists on disk.
					if(DownloadProvider.getInstance(getContext()).checkName(new_name) != null) {
						Toast.makeText(getContext(),"同名文件冲突",Toast.LENGTH_SHORT).show();
						return;
					}
					// Without a bound service the dialog closes and nothing is renamed.
					if(mDownloader == null)
						 return;
					try {
						mDownloader.rename(download.getDid(),download.getFinallyPath(),newFile.getAbsolutePath(),new_name);
					} catch (RemoteException e) {
						return;
					}
					download.setName(new_name);
					mAdapter.notifyDataSetChanged();
				}
			})
			.setNegativeButton(R.string.cancel,null)
			.show();
	}
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// download is set by onItemLongClick; without it every popup item is ignored.
		if(download == null) {
			return true;
		}
		int item_id=item.getItemId();
		if(item_id == R.id.delete) {
			delete(download);
		} else if(item_id== R.id.copy) {
			ClipboardManager cm=(ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			// Copies the task's URL as plain text; the copy item is only visible when the URL is
			// non-null.
			cm.setPrimaryClip(ClipData.newPlainText("moe", download.getUrl()));
		} else if(item_id== R.id.update) {
			update(download);
		} else if(item_id== R.id.merge) {
			if(mDownloader != null) {
			  try {
				mDownloader.merge(download.getDid());
			  } catch(RemoteException e) {}
			}
		} else if(item_id== R.id.info) {
			TextView view = (TextView) new AlertDialog.Builder(getActivity()).setMessage(download.toString()).show().findViewById(android.R.id.message);
			if (view != null)
			{
				view.setTextIsSelectable(true);
			}
		} else if(item_id== R.id.close) {
			getActivity().onBackPressed();
		} else if(item_id== R.id.rename) {
			rename(download);
		} else if(item_id== R.id.ffmpeg) {
			if(mDownloader != null) {
			  try {
				mDownloader.ffmpeg(download.getDid());
				// The row shows state 9, which the service has given the task, until the refresh
				// reads the task's end.
				download.setState(9);
				mAdapter.notifyDataSetChanged();
			  } catch(RemoteException e) {}
			}
		}
		return true;
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		if(getListView().getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			int index=selected.indexOfKey(position);
			if(index >= 0)
			   selected.removeAt(index);
			else
			   selected.put(position,(int)id);
			mAdapter.notifyDataSetChanged();
		} else {
			// Stores the pressed task in download so onMenuItemClick acts on it after the popup
			// closes.
			download =list.get(position);
			if(download == null)
				return true;
			// Reuses a popup stored in the row's tips tag when present; otherwise a new one is
			// inflated with this fragment as listener.
			PopupMenu pm=(PopupMenu) view.getTag(R.id.tips);
		    if (pm == null)
		    {
		    	pm = new PopupMenu(getActivity(), view);
		    	pm.inflate(R.menu.context_menu);
		    	pm.setOnMenuItemClickListener(this);
				pm.setGravity(Gravity.END | Gravity.BOTTOM);
			}
			// Item visibility follows the task: update needs state 1, merge needs an m3u task in
			// state 1, ffmpeg needs an m3u task in state 0 whose name ends in .m3u8.
			pm.getMenu().findItem(R.id.update).setVisible(download.getState() == 1);
			pm.getMenu().findItem(R.id.merge).setVisible(download.isM3u() && download.getState() == 1);
		    pm.getMenu().findItem(R.id.copy).setVisible(download.getUrl() != null);
			pm.getMenu().findItem(R.id.ffmpeg).setVisible(download.isM3u() && download.getState() == 0 && download.getName().endsWith(".m3u8"));
		    pm.show();
		}
		return true;
	}
	/**
	 * Called by the adapter when a row's switch changes; on any refusal the switch is set back
	 * without firing its listener.
	 */
	@Override
	public void onCheckedChange(int pos, CompoundButton check, boolean state)  {
		// With no service bound the change is undone at once, since no start or pause can be sent.
		if(mDownloader == null) {
			check.setOnCheckedChangeListener(null);
			check.setChecked(!state);
			check.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) check.getTag(R.id.stateCheck));
			return;
		}

		TaskInfo task=list.get(pos);
		try
		{
			if (state)
			{
				// Only states 7, 1 and 10 are sent to the service as start requests.
				if (task.getState() == 7 || task.getState() == 1 || task.getState() == 10)
					mDownloader.start(task.getDid());
				else
				{
					// task cannot be started: revert the switch without triggering the listener
					check.setOnCheckedChangeListener(null);
					check.setChecked(!state);
					check.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) check.getTag(R.id.stateCheck));
				}
			}
			else
			{
				// Tasks that can resume, and m3u tasks, are paused directly and shown as state 8
				// right away; others need confirmation, whose button sends FORCEPAUSE.
				if (task.isResume() || task.isM3u())
				{
					task.setState(8);
					mDownloader.pause(task.getDid());
					mAdapter.notifyDataSetChanged();
				}
				else
				{
					AlertDialog dialog=new AlertDialog.Builder(getActivity()).setTitle("警告").
						setMessage("你正在暂停一个不可恢复的任务，该任务暂停后下次只能从头下载，这确定需要暂停？")
						.create();
					dialog.setButton(DialogInterface.BUTTON_POSITIVE, "暂停",mHandler.obtainMessage(FORCEPAUSE,task));
					dialog.show();
				}
			}
		}
		catch (RemoteException e)
		{
			MLog.log(e);
		}
	}
	/**
	 * Each start reloads the list and checks that the cached binder still reports running; a false
	 * answer or RemoteException drops it so the service is bound again.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		mHandler.sendEmptyMessage(REFRESH_DATA);
		if(mDownloader != null)
			try
			{
				if (!mDownloader.isRunning())
					mDownloader = null;
			}
			catch (RemoteException e)
			{
				mDownloader = null;
			}
		if(mDownloader == null)
			getActivity().bindService(new Intent(getContext(), DownloadService.class), this, Context.BIND_AUTO_CREATE);
	}
	@Override
	public void onStop()
	{
		super.onStop();
	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Unbinds the connection registered in onStart through this fragment.
		getActivity().unbindService(this);
	}
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// Wraps the binder so the remote methods can be called through mDownloader.
		mDownloader = Downloader.Stub.asInterface(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mDownloader=null;
	}
	@Override
	public void binderDied() {
		mDownloader = null;
	}
	/**
	 * Starts the 1500 ms polling loop; onPause removes the queued tick so polling stops while
	 * paused.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mHandler.sendEmptyMessage(REFRESH_ITEMS);
	}
	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeMessages(REFRESH_ITEMS);
	}
	@Override
	public boolean handleMessage(Message msg) {
		TaskInfo d;
		switch(msg.what) {
			case REFRESH_DATA:
				// Rebuilds the whole list from the provider, wrapping each stored Download in a
				// DownloadInfo.
				if(list != null) {
					list.clear();
					for (Download download:DownloadProvider.getInstance(getContext()).queryAll())
						list.add(new DownloadInfo(download));
					mAdapter.notifyDataSetChanged();
				}
				break;
			case PAUSE:
				d=(TaskInfo) msg.obj;
				try
				{
					Downloader downloader = getDownloader();
					if(downloader != null)
						downloader.pause(d.getDid());
				}
				catch (RemoteException e)
				{}
				break;
			case FORCEPAUSE:
				d=(TaskInfo) msg.obj;
				try
				{
					Downloader downloader = getDownloader();
					if(downloader != null)
						downloader.forcePause(d.getDid());
				}
				catch (RemoteException e)
				{}
				break;
			// Each task is deleted through the service separately; a RemoteException skips only
			// that task.
			case DELETE:
				TaskInfo[] tasks=(TaskInfo[]) msg.obj;
				for(TaskInfo task:tasks)
				{
					try
					{
						Downloader downloader=getDownloader();
						if(downloader != null)
							downloader.delete(task.getDid());
					}
					catch (RemoteException e)
					{}
				}
				break;
			// Deletes the task, its final file, and for m3u tasks the temp path plus .key file and
			// the m3u8 temp data; all of it is skipped when no service is bound.
			case DELETEWITHFILE:{
					tasks=(TaskInfo[]) msg.obj;
					for(TaskInfo task:tasks)
					{
						try
						{
							Downloader downloader=getDownloader();
							if(downloader != null) {
								downloader.delete(task.getDid());
							    new File(task.getFinallyPath()).delete();
								if (task.isM3u())
								{
									new File(task.getTempPath() + ".key").delete();
									task.deleteM3u8Tmp(false);
								}
							}
						}
						catch (RemoteException e)
						{}
					}
				}
				break;
			case REDOWNLOAD:
				TaskInfo task=(TaskInfo) msg.obj;
				Downloader downloader=getDownloader();
				if(downloader != null)
					try
					{
						downloader.reDownload(task.getDid());
					}
					catch (RemoteException e)
					{}
				break;
			case REFRESH_ITEMS:
				// refreshItems runs through Promise.async, and its result comes back as an ONDATA
				// message so the rows are changed on the handler's thread.
				Promise.async(new Runnable(){
					@Override
					public void run()
					{
						mHandler.obtainMessage(ONDATA,refreshItems(getContext())).sendToTarget();
					}
				});
				// Queues the next tick 1500 ms later, making the refresh repeat until onPause
				// removes it.
				mHandler.sendEmptyMessageDelayed(REFRESH_ITEMS,1500);
				break;
			case ONDATA:
				List<TaskInfo> data=(List<TaskInfo>) msg.obj;
				// An empty result means no unfinished task was found, so nothing is redrawn.
				if(data.isEmpty())
					return true;
				for(TaskInfo info:data) {
					DownloadInfo item =(DownloadInfo) findById(info);
					if(item == null)
						continue;
					item.setNewInfo(info);
					mAdapter.notifyDataSetChanged();
				}
				break;
		}
		return true;
	}
	/**
	 * Linear search by getId; returns the first row with the same id, or null for a null input or
	 * no match.
	 */
	private TaskInfo findById(TaskInfo info) {
		if(info == null)
			return null;
		for(TaskInfo item:list) {
			if(item.getId() == info.getId())
				return item;
		}
		return null;
	}
	/**
	 * Collects fresh provider rows for every task not in state 0; tasks the provider no longer
	 * finds are left out.
	 */
	private List<TaskInfo> refreshItems(Context context) {
		List<TaskInfo> data=new ArrayList<>();
		// list is a CopyOnWriteArrayList, so this loop iterates over a snapshot while REFRESH_DATA
		// may clear and refill the list.
		for(TaskInfo item:list) {
			if(item.getState() == 0)
				continue;
			TaskInfo latest=DownloadProvider.getInstance(context).query(item.getDid());
			if(latest != null)
				data.add(latest);
		}
		return data;
	}

	@Override
	public boolean onBackPressed() {
		ListView listview=getListView();
		// Back first leaves multi-choice mode and restores the normal menu group, returning true;
		// otherwise it returns false.
		if(listview != null && listview.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
			selected.clear();
			listview.setChoiceMode(ListView.CHOICE_MODE_NONE);
			mAdapter.notifyDataSetChanged();
			mMenu.setGroupVisible(R.id.editMode, false);
			mMenu.setGroupVisible(R.id.normal, true);
			return true;
		}
		return false;
	}

}
