/*
 * Wraps a native download engine from the FileDownloader library and gives it a queue, network
 * awareness and per-url callbacks. Requests from the three-argument startDownload go into
 * mTaskList, and a background handler thread starts them one at a time, eight seconds apart.
 * Engine events arrive in onP2PEngineEvent and are reposted to that thread. There, a finished
 * download notifies its callback and saves its url-to-save-path pair in the bt_source_dir_pref
 * preferences. Saved pairs are read back at construction and restarted fifteen seconds apart while
 * the network is Wi-Fi or Ethernet, and all engine tasks are stopped when that network is lost.
 */
package com.alvilin.backend.downloader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most public methods wrap one native call and turn any thrown Exception or Error (including
 * UnsatisfiedLinkError) into a printed stack trace and a -1 result, or an empty string for
 * getError.
 */
public class P2pDownloadServer extends BtDownloadServer {

	// event download start
	private static final int ACTION_DOWNLOAD_EVENT_START = 0x3001;
	// event download end.
	private static final int ACTION_DOWNLOAD_EVENT_END = 0x3002;
	// event download error
	private static final int ACTION_DOWNLOAD_EVENT_ERROR = 0x3003;

	/**
	 * Internal actions handled only on the task handler thread, alongside the three event actions
	 * above.
	 */
	private static final int ACTION_START_LOCAL_BT_TASKS = 0x3004;
	private static final int ACTION_STOP_ALL_BT_TASK = 0x3005;
	private static final int ACTION_START_DOWNLOAD = 0x3006;

	/**
	 * Engine msg codes as received by onP2PEngineEvent; only MSG_DOWNLOAD_STATUS and
	 * MSG_ENGINE_STATUS lead to any action, and the rest are only logged.
	 */
	private static final int MSG_ERROR = 0;
	private static final int MSG_DOWNLOAD_STATUS = 1;
	private static final int MSG_DOWNLOAD_PERCENTAGE = 2;
	private static final int MSG_TX_RATE = 3;
	private static final int MSG_RX_RATE = 4;
	private static final int MSG_ENGINE_STATUS = 5;

	/**
	 * Values of ext1 for a download-status event; any negative ext1 is treated as an error
	 * instead.
	 */
	private static final int DOWNLOAD_STATUS_END = 0;
	private static final int DOWNLOAD_STATUS_START = 1;
	private static final String P_TAG = "P2pDownloadServer";
	/**
	 * Sent to every registered callback as the msg argument of onDownloadFailed when Wi-Fi or
	 * Ethernet goes away.
	 */
	private static final int ERROR_INVALID_NETWORK = -5;

	private static final String KEY_URL = "url";
	private static final String KEY_SAVEPATH = "savePath";

	private static final int NO_ERROR = 0;
	// delay between starting queued tasks
	private static final int INTERVAL_TIME_BETWEEN_TASKS = 8 * 1000;
	/**
	 * Delay between restarting saved tasks, one per step of startLocalBtTask.
	 */
	private static final int INTERVAL_TIME_BETWEEN_LOCAL_TASKS = 15 * 1000;

	static {
		// Runs once when the class is loaded; if the library cannot be found, class initialization
		// fails before any instance exists.
		System.loadLibrary("FileDownloader");
	}

	/**
	 * Set true only when create() finds the download_by_p2p flag already stored by an earlier
	 * create(), and cleared by release().
	 */
	private boolean mAvailable;
	private Context mContext;
	private Handler mHandler;
	/**
	 * url to callback, filled only for requests made with a non-null callback; a repeated url
	 * replaces the earlier callback.
	 */
	private Map<String, IDownloadCallback> mTaskMap;
	/**
	 * url to save path for each engine start, kept so that a success event can save the pair to
	 * preferences.
	 */
	private Map<String, String> mBtMap;
	/**
	 * Pending starts, each a map holding the KEY_URL and KEY_SAVEPATH entries; the handler takes
	 * them from the head.
	 */
	private List<Map<String, String>> mTaskList = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	/**
	 * Saved keys (magnet links or torrent file paths) still to be restarted; startLocalBtTask
	 * takes them from the head.
	 */
	private List<String> mLocalTaskList = new ArrayList<String>();
	private SharedPreferences mBtPref;
	private BroadcastReceiver mReceiver;
	/**
	 * True while the active network is Wi-Fi or Ethernet; the receiver acts only when this value
	 * changes.
	 */
	private boolean mIsWifiOrEthernet;

	public P2pDownloadServer(Context ctxt) {
		super(ctxt);

		mAvailable = false;
		mContext = ctxt;
		mTaskMap = new ConcurrentHashMap<String, IDownloadCallback>();
		mBtMap = Collections.synchronizedMap(new HashMap<String, String>());
		mBtPref = ctxt.getSharedPreferences("bt_source_dir_pref",
			Context.MODE_PRIVATE);
		// Keys were saved by handleEventDownloadEnd, with the save directory as each value.
		mLocalTaskList.addAll(mBtPref.getAll().keySet());
		
		Log.i(P_TAG, "create P2pDownloader >>>>>>>>>>>>>>>>> " + this);
		
		// Sets the network flag before the receiver is registered. A broadcast for a Wi-Fi or
		// Ethernet network that is already up then reaches the "already valid" branch instead of
		// starting tasks a second time.
		initNetworkInfo();
		registerReceiver();
	}
	
	private void registerReceiver(){
		mReceiver = new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				try{
					String action = intent.getAction();
					Log.i(P_TAG, "action >>> " + action);
					if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)){
						ConnectivityManager connectivity = 
								(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo activeNet = connectivity.getActiveNetworkInfo();
						if(activeNet != null){
							int netType = activeNet.getType();
							Log.i(P_TAG, "connect type : " + netType);
							if((ConnectivityManager.TYPE_ETHERNET == netType) || 
									(ConnectivityManager.TYPE_WIFI == netType)){
								// Only a change from no valid network to Wi-Fi or Ethernet starts
								// work: saved tasks at once, then the request queue.
								if(!mIsWifiOrEthernet){
									mIsWifiOrEthernet = true;
									// network ready start local bt task.
									handleTaskMessage(ACTION_START_LOCAL_BT_TASKS, 0);
									// Skips re-sending while a queue step is already scheduled,
									// because handleTaskMessage(int, int) would cancel it and push
									// its delay back to zero from now.
									if (!getTaskHandler().hasMessages(ACTION_START_DOWNLOAD)) {
										handleTaskMessage(ACTION_START_DOWNLOAD, 0);
									}
									Log.i(P_TAG, "network is ready start local bt tasks >>>> " );
								}else{
									Log.i(P_TAG, "already is valid network need do nothing >>>>>");
								}
								
							}else{
								// Any other network type, such as mobile data, counts as losing
								// the network.
								if(mIsWifiOrEthernet){
									handleTaskMessage(ACTION_STOP_ALL_BT_TASK, 0);
									mIsWifiOrEthernet = false;
									Log.i(P_TAG, "wifi or ethernet disconnect message  stop all bt task >>>>");
								}
								
							}
						}else{
							// No active network at all is treated the same as a non-Wi-Fi,
							// non-Ethernet one.
							if(mIsWifiOrEthernet){
								handleTaskMessage(ACTION_STOP_ALL_BT_TASK, 0);
								mIsWifiOrEthernet = false;
								Log.i(P_TAG, "wifi or ethernet disconnect message  stop all bt task >>>>");
							}
							
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		IntentFilter iFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mContext.registerReceiver(mReceiver, iFilter);
	}
	
	/**
	 * Sets only the starting value of the flag; no task messages are sent from here.
	 */
	private void initNetworkInfo(){
		ConnectivityManager connectivity = (ConnectivityManager)
				mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNet = connectivity.getActiveNetworkInfo();
		if(null != activeNet){
			int netType = activeNet.getType();
			Log.i(P_TAG, "connect type : " + netType);
			if((ConnectivityManager.TYPE_ETHERNET == netType) || 
					(ConnectivityManager.TYPE_WIFI == netType)){
				mIsWifiOrEthernet = true;
			}else{
				mIsWifiOrEthernet = false;
			}
		}else{
			mIsWifiOrEthernet = false;
		}
	}
	
	private void unregisterReceiver(){
		// release() is the only caller; a second release() finds the receiver gone, and Android
		// throws IllegalArgumentException, which release() catches and turns into -1.
		mContext.unregisterReceiver(mReceiver);
	}
	
	/**
	 * Copy of one engine callback's arguments, carried as Message.obj to the handler thread; ext3
	 * holds the url.
	 */
	class P2PEngineEvent {
		int msg;
		int ext1;
		float ext2;
		String ext3;

		public P2PEngineEvent(int msg, int ext1, float ext2, String ext3) {
			this.msg = msg;
			this.ext1 = ext1;
			this.ext2 = ext2;
			this.ext3 = ext3;
		}
	}

	/**
	 * Runs on the caller's thread and only filters and reposts, so the callbacks below run on the
	 * handler thread. A status event needs a non-null url in ext3. For example, msg 1 with ext1 0
	 * becomes a download end, ext1 1 a start, and ext1 -2 an error. An engine-status event with
	 * negative ext1 is also an error.
	 */
	public void onP2PEngineEvent(int msg, int ext1, float ext2, String ext3) {
		Log.i(P_TAG, "java msg = " + msg + "  ext1  = " + ext1 + "  ext2 = " + ext2 + " ext3 = " + ext3);
		if (MSG_DOWNLOAD_STATUS == msg && ext3 != null) {
			if (ext1 == DOWNLOAD_STATUS_END) {
				Message message = getTaskHandler()
					.obtainMessage(ACTION_DOWNLOAD_EVENT_END, new P2PEngineEvent(msg, ext1, ext2, ext3));
				// Uses the Message overload, which does not remove earlier messages with the same
				// action.
				handleTaskMessage(message, 0);
			} else if (ext1 == DOWNLOAD_STATUS_START) {
				Message message = getTaskHandler()
					.obtainMessage(ACTION_DOWNLOAD_EVENT_START,new P2PEngineEvent(msg, ext1, ext2, ext3));
				handleTaskMessage(message, 0);
			} else if (ext1 < 0) {
				// error callback.
				Message message = getTaskHandler()
					.obtainMessage(ACTION_DOWNLOAD_EVENT_ERROR, new P2PEngineEvent(msg, ext1, ext2, ext3));
				handleTaskMessage(message, 0);
			} 
		}else if(MSG_ENGINE_STATUS == msg && ext1 < 0 && ext3 != null){
			Message message = getTaskHandler()
				.obtainMessage(ACTION_DOWNLOAD_EVENT_ERROR, new P2PEngineEvent(msg, ext1, ext2, ext3));
			handleTaskMessage(message, 0);
		}
	}

	/**
	 * Returns -1 for a null or empty url, otherwise 0 at once; the engine start happens later on
	 * the handler thread. The same url requested twice is queued twice.
	 */
	public int startDownload(String url, String savePath,IDownloadCallback callback) {
		if (isEmptyString(url)) {
			return -1;
		}
		if (callback != null) {
			mTaskMap.put(url, callback);
		}
		
		Map<String, String> task = new HashMap<String, String>();
		task.put(KEY_URL, url);
		task.put(KEY_SAVEPATH, savePath);
		mTaskList.add(task);
		// If the queue was empty and no step is pending, this starts at once. Otherwise the new
		// entry waits for the pending step. For example, three calls in a row start at 0s, 8s and
		// 16s.
		if (!getTaskHandler().hasMessages(ACTION_START_DOWNLOAD)) {
			handleTaskMessage(ACTION_START_DOWNLOAD, 0);
		}
		return NO_ERROR;
	}
	
	/**
	 * Stops any running task for the url first, so Start always begins from a fresh state. The
	 * save path is recorded before Start so that a later success event can save it. Returns the
	 * engine's code, or -1 if a call throws.
	 */
	public int startDownload(String url, String savePath) {
		Log.i(P_TAG, "start down load  url == " + url + " savepath == " + savePath);
		try {
			mBtMap.put(url, savePath);
			Stop(url);
			return Start(url, savePath);
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Returns the engine's code for the url, or -1 if the native call throws.
	 */
	public int continueDownload(String url) {
		try {
			return Resume(url);
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int pauseDownload(String url) {
		try {
			return Pause(url);
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * Clears the callback, the queued start, the pending save path and the persisted entry, so the
	 * task is not restarted from the queue or from saved state.
	 */
	public int removeTask(String url) {
		try {
			mTaskMap.remove(url);
			synchronized (mTaskList) {
				for (Iterator<Map<String, String>> it = mTaskList.iterator(); it.hasNext();) {
					// The list is synchronized, but its iterator is not, so iteration and removal
					// are done while holding the list's lock.
					if (it.next().get(KEY_URL).equals(url)) {
						it.remove();
					}
				}
			}
			mBtMap.remove(url);
			String filePath = mBtPref.getString(url, "");
			if (!isEmptyString(filePath)) {
				mBtPref.edit().remove(url).commit();
			}
			// Stops the engine task last; its return code is what the caller gets.
			return Stop(url);
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int continueAllDownloadTasks() {
		try {
			return ResumeAll();
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int pauseAllDownloadTasks() {
		try {
			return PauseAll();
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * On the very first call the flag is only stored, so mAvailable stays false until a later
	 * create(). After the engine is created, saved tasks are scheduled at once if the network is
	 * already valid; queued requests are not started from here.
	 */
	public int create() {
		try {
			final SharedPreferences pref = mContext.getSharedPreferences(
				"download_config", Context.MODE_PRIVATE);
			boolean hasDownloadByP2p = pref.getBoolean("download_by_p2p",
				false);
			if (hasDownloadByP2p) {
				mAvailable = true;
			} else {
				pref.edit().putBoolean("download_by_p2p", true).commit();
			}
			int result = Create();
			if(mIsWifiOrEthernet){
				Log.i(P_TAG, "is wifi or ethernet message start local bt task >>>>> ");
				handleTaskMessage(ACTION_START_LOCAL_BT_TASKS, 0);
			}else{
				Log.i(P_TAG, "is not wifi or ethernet do not start bt task >>>> ");
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int release() {
		try {
			if (!mTaskMap.isEmpty()) {
				for (IDownloadCallback callback : mTaskMap.values()) {
					// Callbacks are told before the handler and engine are torn down.
					callback.onDownloadServerRelease();
				}
			}

			if (mHandler != null) {
				mHandler.removeCallbacksAndMessages(null);
				Looper looper = mHandler.getLooper();
				// The handler always runs on its own HandlerThread, so this ends that thread; the
				// main looper is excluded because it cannot be quit.
				if (looper != null && !looper.equals(Looper.getMainLooper())) {
					looper.quit();
				}
			}
			mAvailable = false;
			unregisterReceiver();
			return Release();
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int setStringProp(String key, String val) {
		try {
			return SetStringProp(key, val);
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int setDoubleProp(String key, double val) {
		try {
			return SetDoubleProp(key, val);
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int setIntProp(String key, int val) {
		try {
			return SetIntProp(key, val);
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
		return -1;
	}

	public String getError() {
		try {
			return GetError();
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Returns -1 as a float if the native call throws.
	 */
	public synchronized float getProgress(String url) {
		try {
			return GetProgress(url);
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Stops every engine task; also used by handleNetworkInvalid when the network is lost.
	 */
	public int stop() {
		try {
			return StopAll();
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int getUploadRate(String url) {
		try {
			return GetUploadRate(url);
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
		return -1;
	}

	public int getDownloadRate(String url) {
		try {
			return GetDownloadRate(url);
		} catch (Exception e) {
			e.printStackTrace();
		}catch (Error e) {
			e.printStackTrace();
		}
		return -1;
	}

	public boolean isAvailable() {
		return mAvailable;
	}

	/**
	 * Catches Error before Exception, unlike the other wrappers; the result is the same, -1.
	 */
	public int getDownloadTaskCount() {
		try {
			return GetTorrentCount();
		}catch (Error e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Engine events are all queued: each carries its own url, so none replaces another that the
	 * handler has not yet processed.
	 */
	private void handleTaskMessage(Message msg, int delay) {
		getTaskHandler().sendMessageDelayed(msg, delay);
		Log.i(P_TAG, "handle message : " + getActionName(msg.what) + " delay :" + delay);
	}

	/**
	 * Removes any pending message with the same what before sending, so at most one is queued per
	 * action. Calling this re-arms the delay from now instead of adding a second timer.
	 */
	private void handleTaskMessage(int what, int delay) {
		getTaskHandler().removeMessages(what);
		getTaskHandler().sendEmptyMessageDelayed(what, delay);
		Log.i(P_TAG, "handle message : " + getActionName(what) + " delay :" + delay);
	}
	
	/**
	 * Lazily starts the single event thread on first use; synchronized so that concurrent first
	 * calls cannot create two threads.
	 */
	private synchronized Handler getTaskHandler() {
		if (mHandler == null) {
			HandlerThread thread = new HandlerThread("p2p_downloadservice_event_thread");
			thread.start();
			mHandler = new Handler(thread.getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case ACTION_DOWNLOAD_EVENT_START:
						// ignore now.
						break;

					case ACTION_DOWNLOAD_EVENT_END:
						if (msg.obj instanceof P2PEngineEvent) {
							handleEventDownloadEnd((P2PEngineEvent) msg.obj);
						}
						break;

					case ACTION_DOWNLOAD_EVENT_ERROR:
						if (msg.obj instanceof P2PEngineEvent) {
							handleEventDownloadError((P2PEngineEvent) msg.obj);
						}
						break;
					case ACTION_START_LOCAL_BT_TASKS:
						startLocalBtTask();
						break;
					case ACTION_STOP_ALL_BT_TASK:
						handleNetworkInvalid();
						break;
					// Each step starts the head of the queue and schedules the next step 8 seconds
					// later. A step that finds the queue empty schedules nothing, and the chain
					// stays idle until startDownload or a network return sends a new step.
					case ACTION_START_DOWNLOAD:
						// removeTask may take the last entry from another thread.
						synchronized (mTaskList) {
							if(!mTaskList.isEmpty()){
								Map<String, String> task = mTaskList.remove(0);
								String url = task.get(KEY_URL);
								String savePath = task.get(KEY_SAVEPATH);
								startDownload(url, savePath);
								handleTaskMessage(ACTION_START_DOWNLOAD, INTERVAL_TIME_BETWEEN_TASKS);
							}
						}
						break;
					default:
						break;
					}
				}
			};
		}
		return mHandler;
	}

	private void handleEventDownloadEnd(P2PEngineEvent event) {
		try {
			// Success is reported first; then the url and save path are saved so that the next
			// construction restarts or cleans up the task.
			if (mTaskMap.containsKey(event.ext3)) {
				mTaskMap.get(event.ext3).onDownloadSuccess(event.ext3);
			}
			if (mBtMap.containsKey(event.ext3)) {
				mBtPref.edit()
						.putString(event.ext3, mBtMap.get(event.ext3)).commit();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void handleEventDownloadError(P2PEngineEvent event) {
		try {
			// The engine's msg, ext1, ext2 and url are passed through unchanged.
			if (mTaskMap.containsKey(event.ext3)) {
				mTaskMap.get(event.ext3).onDownloadFailed(event.msg,
						event.ext1, event.ext2, event.ext3);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops every engine task and reports ERROR_INVALID_NETWORK (-5) to each registered callback,
	 * with the url as the last argument. Pending queued and local starts wait for the network.
	 */
	private void handleNetworkInvalid() {
		getTaskHandler().removeMessages(ACTION_START_DOWNLOAD);
		getTaskHandler().removeMessages(ACTION_START_LOCAL_BT_TASKS);
		stop();
		// Iterates over a ConcurrentHashMap key set, so a callback that removes its own task does
		// not cause a ConcurrentModificationException.
		for (String key : mTaskMap.keySet()) {
			mTaskMap.get(key).onDownloadFailed(ERROR_INVALID_NETWORK, 0, 0, key);
		}
	}
	
	/**
	 * Gives log text only; unknown values map to MSG_UNKNOWN.
	 */
	private String getActionName(int action){
		String info;
		switch (action) {
		case ACTION_DOWNLOAD_EVENT_START:
			info = "ACTION_DOWNLOAD_EVENT_START";
			break;
		case ACTION_DOWNLOAD_EVENT_END:
			info = "ACTION_DOWNLOAD_EVENT_END";
			break;
		case ACTION_DOWNLOAD_EVENT_ERROR:
			info = "ACTION_DOWNLOAD_EVENT_ERROR";
			break;
		case ACTION_START_LOCAL_BT_TASKS:
			info = "ACTION_START_LOCAL_BT_TASKS";
			break;
		case ACTION_STOP_ALL_BT_TASK:
			info = "ACTION_STOP_ALL_BT_TASK";
			break;
		case ACTION_START_DOWNLOAD:
			info = "ACTION_START_DOWNLOAD";
			break;
		default:
			info = "MSG_UNKNOWN";
			break;
		}
		return info;
	}

	/**
	 * Treats null and "" alike.
	 */
	private boolean isEmptyString(String url) {
		return null == url || url.length() == 0;
	}
	
	/**
	 * Native entry points resolved from the library loaded in the static block. A missing or
	 * mismatched symbol throws UnsatisfiedLinkError at call time, which the public wrappers catch.
	 */
	private native int Create();

	private native int Start(String url, String dir);

	private native int Pause(String url);

	private native int Resume(String url);

	private native int Stop(String url);

	private native int SetStringProp(String name, String val);

	private native String GetStringProp(String name);

	private native double GetDoubleProp(String name);

	private native int SetIntProp(String name, int val);

	private native int GetIntProp(String name);

	private native int SetDoubleProp(String name, double val);

	private native float GetProgress(String url);

	private native int GetUploadRate(String url);

	private native int GetDownloadRate(String url);

	private native int GetTorrentCount();

	private native int PauseAll();

	private native int ResumeAll();

	private native int StopAll();

	private native int Release();

	private native String GetError();
	
	
	/**
	 * Handles one saved key per call. A magnet link restarts only if its saved directory still
	 * exists; otherwise its entry is dropped. A torrent file restarts when it exists and has a
	 * save path. If the torrent file is gone, its downloaded data is deleted and its entry
	 * dropped. Keys started here bypass startDownload, so they are not added to mBtMap.
	 */
	private void startLocalBtTask(){
		try {
			if(!mLocalTaskList.isEmpty()){
				String key = mLocalTaskList.remove(0);
				// The next step is scheduled before this key is started, so a throw from Start
				// does not end the chain. For example, keys A, B and C start at 0s, 15s and 30s.
				if(!mLocalTaskList.isEmpty()){
					handleTaskMessage(ACTION_START_LOCAL_BT_TASKS,INTERVAL_TIME_BETWEEN_LOCAL_TASKS);
				}
				try {
					if(key.startsWith("magnet:")){
						String value = mBtPref.getString(key, "");
						if(!isEmptyString(value)){
							File downloadedFile = new File(value);
							if(downloadedFile.exists()){
								Start(key, value);
								Log.i(P_TAG, "start magnet .. : " + key + "  dir :" + value);
							}else{
								mBtPref.edit().remove(key).commit();
								Log.i(P_TAG, "magnet downloaded file not exists removetask :  " + key);
							}
						}else{
							mBtPref.edit().remove(key).commit();
							Log.i(P_TAG, "magnet downloaded file save path is empty remove task :  " + key);
						}
					}else{
						File btSourceFile = new File(key);
						String value = mBtPref.getString(key, "");
						if(btSourceFile.exists()){
							if(!isEmptyString(value)){
								Start(key, value);
								Log.i(P_TAG, "start bt .. : " + btSourceFile + "  dir :" + value);
							}
						}else{
							if(!isEmptyString(value)){
								File downloadedFile = new File(value);
								if(downloadedFile.exists()){
									deleteDirsAndFiles(downloadedFile);
								}
							}
							mBtPref.edit().remove(key).commit();
							Log.i(P_TAG, "remove local bt task : >> " + key);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}catch (Error e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * The boolean result of delete is not checked.
	 */
	private void deleteFile(File file){
		if(null != file){
			try {
				file.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Deletes depth-first, because File.delete fails on a directory that still has entries. An
	 * empty or unlistable directory (listFiles null) is deleted directly.
	 */
	private void deleteDirsAndFiles(File f){
		if(null != f && f.exists()){
			if(f.isFile()){
				deleteFile(f);
			}else if(f.isDirectory()){
				File[] childs = f.listFiles();
				if(null != childs && childs.length != 0){
					for(File c : childs){
						deleteDirsAndFiles(c);
					}
					deleteFile(f);
				}else{
					deleteFile(f);
				}
			}
		}
	}
	
}
