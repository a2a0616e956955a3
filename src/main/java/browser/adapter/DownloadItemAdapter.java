/*
 * Binds a list of download tasks to ListView rows, each showing the task name, a size or progress
 * line coloured by state, and a checkbox. The checkbox carries the row position as its plain tag
 * and a CheckListener under the stateCheck key. getView detaches that listener while it sets the
 * checked state and reattaches it afterwards, so setting the state from code does not reach the
 * Callback. Rows whose position is a key in selected are shaded while the list is in
 * multiple-choice mode.
 */
package browser.adapter;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import moe.zendezo.Downloader;
import moe.zendezo.R;
import moe.zendezo.entity.Item;
import moe.zendezo.entity.TaskInfo;
import utils.FlowUtil;

public class DownloadItemAdapter extends BaseAdapter {

	
	/**
	 * The list is indexed by task state code, so the add order must match the codes in getView's
	 * switch: 0 completed, 1 error, 6 no space, 7 paused, 8 pausing, 9 transcoding.
	 */
	private List<String> stateLabels=new ArrayList<>();
	private void initStates(){
		stateLabels.add("完成");
		stateLabels.add("错误");
		stateLabels.add("下载中");
		stateLabels.add("创建临时文件");
		stateLabels.add("合并文件");
		stateLabels.add("队列中");
        stateLabels.add("空间不足");
        stateLabels.add("已暂停");
		stateLabels.add("正在暂停");
		stateLabels.add("正在转码");
		stateLabels.add("测试");
	}
	
	private List<TaskInfo> list;
	private Callback mCallback;
	/**
	 * Keys are row positions, and only whether a key is present is read, to pick the row shading.
	 */
	private SparseIntArray selected;
	public DownloadItemAdapter(List<TaskInfo> list,Callback callback,SparseIntArray selected){
		initStates();
		this.list=list;
		this.mCallback=callback;
		this.selected=selected;
	}
	
	
	public static interface Callback{
		public void onCheckedChange(int position, CompoundButton buttonView, boolean isChecked);
		public Downloader getDownloader();
	}
	
	
	class CheckListener implements CompoundButton.OnCheckedChangeListener{

		CheckListener(){}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(mCallback!=null){
				// The tag is the position last set in getView, so the callback gets the row this
				// recycled view currently shows.
				mCallback.onCheckedChange((int)buttonView.getTag(), buttonView, isChecked);
			}

		}
		
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return list.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView==null){
			convertView=LayoutInflater.from(parent.getContext()).inflate(R.layout.download_item_view, parent,false);
			View v=convertView.findViewById(R.id.stateCheck); // checkbox
            // The listener is kept under a keyed tag so that the plain tag stays free for the
            // position, and the same listener is reused each time this view is recycled.
            v.setTag(R.id.stateCheck,new CheckListener());
		}

        convertView.findViewById(R.id.stateCheck).setTag(position);

		// 初始化
		TaskInfo item=list.get(position);
		// The state code indexes stateLabels directly, so a state outside 0 to 10 throws here.
		SpannableStringBuilder desp=new SpannableStringBuilder(stateLabels.get(item.getState()));
		((TextView)convertView.findViewById(R.id.title)).setText(item.getName());

        if(item.getState()==0){
            desp.clear(); // 完成，只显示文件大小
            desp.append(FlowUtil.getSize(item.getLength()));
        }else{
            List<Item> subs=item.getItems();
            long downloaded=item.getFinished();
            int finishedParts=0;

			if(subs!=null)
			for(Item s:subs){
				if(s.isFinished()){
				    finishedParts++;
				}
			}

            // The span covers only the state label; text inserted in front of it afterwards keeps
            // the default colour, because an exclusive span does not widen at its start.
            desp.setSpan(new ForegroundColorSpan(0xff66ccff),0,desp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
            if(item.isM3u()){
                // For a playlist task the prefix shows finished parts over total parts, then the
                // downloaded size; with 3 of 10 parts done it begins "3/10|".
                desp.insert(0,finishedParts + "/" + item.getItems().size() + "|" + FlowUtil.getSize(downloaded) + "|");
            }else{
                desp.insert(0,FlowUtil.getSize(downloaded) + "/" + FlowUtil.getSize(item.getLength()) + "|");
            }
        }


        // 显示状态
		CheckBox check=(CheckBox)convertView.findViewById(R.id.stateCheck);// checkbox
		// Cleared first so that the setChecked calls below do not fire onCheckedChange.
		check.setOnCheckedChangeListener(null);
        check.setVisibility(View.VISIBLE);

		switch(item.getState()){
		    case 0: //完成
                check.setVisibility(View.INVISIBLE);
                if(!new File(item.getPath()).exists()){
                    desp.append("文件已删除");
                    // The last 5 characters are the note just appended, so only the note is
                    // coloured.
                    desp.setSpan(new ForegroundColorSpan(0xff66ccff),desp.length()-5,desp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                break;
		    case 1: //错误
            case 6:// 空间不足
            case 7:// 已暂停
            case 8:// 正在暂停
            case 10: //测试
		        check.setChecked(false);
		        break;

		    case 4://合并文件
            case 9://正在转码
                // Any exception while reading the progress is swallowed so the row still renders.
                // There is no break, so these states fall through to default and show as checked.
                try {
                    //get the percent of item, get the downloader
                    desp.append(mCallback.getDownloader().getProgress(item.getDid()) + "%");
                }catch (Exception e){}

			default:
		        check.setChecked(true);
		}

		check.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener)check.getTag(R.id.stateCheck));
		
		// The cast requires the parent to be a ListView; its choice mode decides whether selection
		// shading applies.
		ListView lv=(ListView)parent;
		

		if(lv.getChoiceMode()==ListView.CHOICE_MODE_MULTIPLE){ //多选模式
			if(selected.indexOfKey(position)>=0){
				convertView.setBackgroundColor(0x30000000);
			}else{
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
		}else{
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		
		((TextView)convertView.findViewById(R.id.size)).setText(desp);
		return convertView;
	}
	
	
}
