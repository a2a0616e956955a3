/*
 * Downloads one file in byte ranges with several workers that share one RandomAccessFile channel.
 * Public calls and worker callbacks post messages, and handleMessage processes them in order on
 * this class's own HandlerThread, where the run and failed lists are updated. START creates the
 * file and falls into QUERY, which starts one worker per message, taking a failed worker first or
 * else an unfinished item, while under the thread limit. FINISHED and ERROR move workers out of
 * run. When every item has a worker, a freed slot splits the largest remaining range in two.
 */
package moe.zendezo.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigDecimal;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import moe.zendezo.content.ProgressProcess;
import moe.zendezo.entity.Download;
import moe.zendezo.entity.DownloadItem;
import moe.zendezo.entity.Item;
import moe.zendezo.entity.RangeItem;
import moe.zendezo.error.MultiThreadRejectException;
import moe.zendezo.thread.DownloadRange;

import okhttp3.OkHttpClient;

public class RangeDownloader extends HandlerThread implements Downloader, Handler.Callback, DownloadT.Callback {
	
	private static final int START=0; //初始化，创建文件等
	private static final int STOP=1; // 停止下载，并清理资源
	private static final int QUERY=2;
	private static final int ERROR=3;
	private static final int SUCCESS=4;
	private static final int FINISHED=5;
	private static final int NOTIFICATION=6;
    private static final int PROGRESS=7;
    
    // 状态，false 表示已经停止下载
    private boolean running=false;
    // 下载对象
    private Download download;
    
    // 当前下载的任务
    private List<DownloadT> run=new ArrayList<>();
    
    // 错误的下载任务
    private Queue<DownloadT> failed=new ArrayDeque<>();
    
    private Downloader.Callback callback;
	
	private Handler mHandler;
	private RandomAccessFile file;

	private ExecutorService executor;
	private ProgressProcess progressProcess;
	public RangeDownloader(Download download,Downloader.Callback callback){
		super("RangeDownloader");
		
		this.download=download;
		this.callback=callback;
		// The pool size is fixed here; a later drop in the thread count on 503 only lowers how
		// many workers QUERY will keep in run.
		executor = Executors.newFixedThreadPool(download.getThread());
		progressProcess=new ProgressProcess(callback.getContext(), download);
		super.start();
		// A HandlerThread's looper exists only after the thread starts, so the handler is built
		// after super.start().
		mHandler=new Handler(super.getLooper(), this);
	}
	
	@Override
	public String toString() {
		return new StringBuilder(download.toString()).append(run).toString();
	}
	
	@Override
	public int getProgress(){
		long size=0;
		for(Item item: download.getItems()){
			size+=item.getFinished();
		}
		
		// The ratio is rounded to four decimals, then scaled: 1234 of 5000 bytes gives 0.2468, so
		// 24. A zero length makes divide throw ArithmeticException.
		return (int)(new BigDecimal(size).divide(new BigDecimal(download.getLength()),4,BigDecimal.ROUND_HALF_UP).floatValue()*100);
	}
	
	@Override
	public long getLength(){
		return 0;
    }


	@Override
	public void onProgressChanged(DownloadT downloadT) {
        progressProcess.update();
    }

	@Override
	public Download getDownload(){
		return download;
	}
	
	@Override
	public void release() {
		running=false; //运行标志已经为否
		for(DownloadT downloadT:run){
			downloadT.pause();
		}

		// 关闭文件
		try{
			if(file != null) {
                file.close();
            }
		}catch(IOException e){
        }
		// Quitting the looper drops the queued messages, so no handler case runs after this.
		mHandler.getLooper().quit(); //消息停止
		executor.shutdown();
		progressProcess.destory();
	}

	@Override
	public void start() {
		// Ignored while already running, or while a pause is still in progress (state 8, which
		// STOP turns into 7).
		if(!running && download.getState()!= 8) { // 8: 正在暂停
			running=true;
			mHandler.sendEmptyMessage(START);
			progressProcess.start();
		}
	}

	@Override
	public void pause() {
		running=false;
		// State 8 stays until the STOP message is handled, and start refuses to run in between.
		download.setState(8); // 正在暂停
		mHandler.sendEmptyMessage(STOP);
		progressProcess.pause();

	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
			case START: // 初始化
				try {
					file=createFile();
				} catch (IOException e) {
					download.setError(e.toString());
					download.setState(1); // 错误
					running=false;
					callback.onDone(this, false);
					break;
				}

				// pause can run on the caller's thread while createFile works on this one, so the
				// flag is checked again.
				if(!running){ // 文件初始时，用户点击了暂停
					break;
				}


                download.setState(2); // 下载中
                // No break: START falls into QUERY, and an arg1 of 1 satisfies QUERY's nonzero
                // check, so a first worker starts.
                msg.arg1=1;
				// 查询新链接
			case QUERY:
				// A message object, when present, is taken as a new URL for the download.
				if(msg.obj!=null){
					download.setUrl(msg.obj.toString());
				}
				
				if(msg.arg1!=0 && running && run.size() < download.getThread()) {
					if(failed.isEmpty()){

						DownloadT downloadT;
						// The break after the first unfinished item without a worker means each
						// QUERY starts at most one new worker.
						for(Item item:download.getItems()){
							if(!item.isFinished() && findTask(item)==null) {
                                downloadT = new DownloadRange(download, (RangeItem) item, file.getChannel(), executor, this);
								run.add(downloadT);
								downloadT.start(mHandler.obtainMessage(QUERY));
								break;
							}
						}
							
						// No worker was started and none is waiting, so every item is finished.
						if(run.isEmpty() && failed.isEmpty()) {
							mHandler.sendEmptyMessage(SUCCESS);
						}

					}else{
						DownloadT downloadT = failed.poll();
						if(downloadT!=null) {
							run.add(downloadT);
							downloadT.start(mHandler.obtainMessage(QUERY));
						}

					}
					
				}
				break;

			/*
				STOP , 停止，更新所有任务状态
			 */
			case STOP:

				// Paused workers move to failed, so the next START, through QUERY, resumes them
				// before creating new ones.
				Iterator<DownloadT> iter=run.iterator();
				DownloadT downloadT;
				while(iter.hasNext()) {
					downloadT = iter.next();
					downloadT.pause();
					failed.add(downloadT);
					iter.remove();
				}

				download.setState(7); //已暂停
	
				break;

			/*
				ERROR,处理错误任务
			 */
			case ERROR: 
				// arg1 503 marks a MultiThreadRejectException from onError, and each one lowers
				// the thread limit by one.
				if(msg.arg1==503){ //服务器不支持多线程
					//减少线程数
					download.setThread(download.getThread()-1);
					
				}

				downloadT=(DownloadT)msg.obj;
				
				run.remove(downloadT); //删除队列中当前线程
				failed.add(downloadT); // 添加到错误线程
				
				// Failure is declared only when no worker is left running; otherwise the worker
				// waits in failed until a FINISHED message restarts it.
				if(run.isEmpty()){ // 全部错误
					running=false; //运行标志为否
					download.setState(1); //下载失败
					callback.onDone(this, false);
					progressProcess.error();
					
				}

				
				break;
				// 成功,查找下一个没有完成的task
			case SUCCESS:
				if(run.isEmpty() && failed.isEmpty()){
					mHandler.removeMessages(NOTIFICATION);
					progressProcess.cancel();
					download.setState(0); // 完成
					callback.onDone(this, true);
				}else{ // 仍有运行中或错误的任务
					mHandler.sendEmptyMessage(QUERY);
				}
				
				break;
			case FINISHED:
                downloadT=(DownloadT)msg.obj;
				run.remove(downloadT); //当前线程完成
				// When paused, the finished worker is dropped and no new one starts.
				if(!running){ // 中途暂停
					break;
				}

				if(failed.isEmpty()) {
					// 查找没有完成的task
					for(Item sub:download.getItems()){
						if(!sub.isFinished() && findTask(sub)==null){ 
							
							// 没有完成，且没有运行
							downloadT=new DownloadRange(download,(RangeItem)sub,file.getChannel(),executor,this);
                            downloadT.start(mHandler.obtainMessage(QUERY));
                            run.add(downloadT);
							return true;
						}
					}
					
					// 最坏情况，寻找剩余比例最大区域
					Item max=null;
					for(DownloadT task:run){
						Item item=task.getItem();
						if(max!=null){ //不为空了
							max=max.getRemain()>item.getRemain()?max:item;
						}else if(item.getRemain()>1024*1024){
							max=item;
						}

					}

					Item task=null;
					if(max!=null){
						task=splitTask(max);
						downloadT=new DownloadRange(download,(RangeItem)task,file.getChannel(),executor,this);
						downloadT.start(mHandler.obtainMessage(QUERY));
						run.add(downloadT);
					}
					
					if(run.isEmpty() && failed.isEmpty()){
						mHandler.sendEmptyMessage(SUCCESS);
					}

				} else { // 有错误的任务，从错误任务中获取
                    downloadT = failed.poll();
					
					if(downloadT!=null) {
						run.add(downloadT);
                        downloadT.start(mHandler.obtainMessage(QUERY));
					}
				}
				break;
        case PROGRESS:
            download.getProvider().updateProgress(download);
            break;
		}
		return true;
	}

	/*
	 * 在当前运行的任务中查找
	 */
	private DownloadT findTask(Item sub){
		for(DownloadT task:run){
			// Items are matched by identity, so the worker must hold the same Item object found in
			// download's list.
			if(task.getItem()==sub){
				return task;
			}
		}
		
		return null;
	}
	
	/**
	 * 分割子任务
	 */
	private RangeItem splitTask(Item item){
        // 查找任务
        DownloadT task=findTask(item);
        if(task!=null){
            // The running worker is paused while its end moves, then restarted with a null message
            // instead of a QUERY one.
            task.waitPause();
        }
        
        long oldEnd=item.getEnd(); //保存任务结束位置
		// The item keeps half of what is left: with a 10 MB range and 4 MB finished, len is 3 MB,
		// the end moves to start plus 7 MB, and the new item covers the rest up to the old end.
		long len=(item.getRange()-item.getFinished())/2;
		
		((RangeItem) item).changeEnd(item.getStart() + item.getFinished() + len);
        
        if(task!=null){
            task.start((Message) null);
        }

		// 创建新的任务
		long start=item.getEnd() + 1;
		// The new item is stored through the provider at index items.size() and then added to the
		// in-memory list that getProgress sums.
		DownloadItem newItem = download.getProvider().insertNewItem(item.getTag(), download.getItems().size(), start, oldEnd);
		
		if(newItem==null){
			throw new RuntimeException("数据插入后未找到");
		}

		download.getItems().add(newItem);
		
		return newItem;
	}
	
	/**
	 * 创建文件
	 * @return 文件
	 */
	private RandomAccessFile createFile() throws FileNotFoundException, IOException {
		
		File target=new File(download.getPath());
		File parentDir=target.getParentFile();
		if(!parentDir.exists()){ //路径不存在
			parentDir.mkdirs();
		}


        RandomAccessFile  raf= new RandomAccessFile(target, "rw");
		// 文件为空时，初始化文件
		if(raf.length()==0){
			download.setState(3); // 创建临时文件
			try{
                raf.setLength(download.getLength());
			}catch(IOException e){
				// The file is closed before rethrowing, because the START error path never
				// receives the handle.
				raf.close();
				throw e;
			}
		}
		return raf;
	}

	@Override
	public void onError(DownloadT downloadT, Exception e) {
		
		if(e instanceof MultiThreadRejectException){
			// The 503 in arg1 carries the multi-thread rejection to ERROR; other errors first
			// record their text on the download.
			mHandler.obtainMessage(ERROR,503,0,downloadT).sendToTarget();
		}else{
			download.setError(e.toString());
			mHandler.obtainMessage(ERROR,downloadT).sendToTarget();
		}
	}

	@Override
	public void onSuccess(DownloadT downloadT) {
		mHandler.obtainMessage(FINISHED, downloadT).sendToTarget();
	}

    @Override
    public OkHttpClient getClient() {
        return callback.getClient();
    }
}
