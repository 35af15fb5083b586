/*
 * Runs a background Android service that advertises as a BLE peripheral, built from GATT profiles
 * that other installed plugin apps supply over broadcasts. Ten seconds after creation it registers
 * its receivers and broadcasts a numbered profile request. Each plugin's reply is added to an
 * AdvertiseInfo.Builder, and advertising starts once every plugin has answered or a 60-second
 * timer fires. A single BleState drives all transitions; they come from plugin, Central-app,
 * power-panel and Bluetooth-discovery broadcasts and from connect or disconnect messages posted to
 * mHandler. Value updates that arrive while advertising is not running are queued and replayed
 * once it starts.
 */
package jp.co.velralio.advop.bleservice;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jp.co.velralio.advop.bleservice.util.BleLogger;

public class BleService extends Service {
	
	private static final String LOG_TAG = "BLE:BleServ";
	/**
	 * BLEサービス状態
	 *
	 */
	public enum BleState {
		/**
		 * Transitions: startAdvertise or resumeAdvertise move STOPPING to PERIPHERAL_ADVERTISING.
		 * MESSAGE_CONNECTED moves that to PERIPHERAL_CONNECTING, and MESSAGE_DISCONNECTED moves it
		 * back. startCentral moves PERIPHERAL_ADVERTISING to CENTRAL. stopAdvertise, or the last
		 * Central app finishing, returns to STOPPING.
		 */
		STOPPING,                   /** サービス停止中 */
		PERIPHERAL_ADVERTISING,     /** サービス開始し広告送出中 */
		PERIPHERAL_CONNECTING,      /** 他端末と接続中      */
		CENTRAL,                    /** 他端末に対しCentralとして動作中 */
	}
	
	/**
	 * Delay in milliseconds between onCreate and initialize, so receivers and the first profile
	 * request start 10 seconds after creation.
	 */
	private static final int INITIALIZE_WAIT = 10*1000;
	
	private static final String ACTION_REQUEST_GATT_PROFILE = "jp.co.velralio.advop.bleservice.REQUEST_GATT_PROFILE";
	private static final String EXTRA_ID    = "ID";
	/**
	 * How long requestGattProfile waits for plugin replies before ResponseGattTask gives up on the
	 * stragglers.
	 */
	private static final int RESPONSE_GATT_TIMEOUT = 60*1000;
	
	private BroadcastReceiver mBlePluginReceiver;
	private BroadcastReceiver mCentralAppReceiver;
	private BroadcastReceiver mEcoEventReceiver;
	private BroadcastReceiver mReqStopAdvertiseReceiver;
	private BroadcastReceiver mBtDiscoveryEventReceiver;
	private BleAdvertiser mAdvertiser;
	private AdvertiseInfo.Builder mAdvertiseBuilder;

	/**
	 * Changed only through updateBleState. Every switch below treats STOPPING as "not advertising
	 * and not in Central mode".
	 */
	private BleState mCurrentBleState = BleState.STOPPING; 
	/**
	 * Holds the delayed initialization while it is still pending, so onDestroy can cancel it. It
	 * is null once it has run or been cancelled.
	 */
	private Runnable mInitializeTask = null;
	/**
	 * Packages that still owe a reply to the current profile request. requestGattProfile replaces
	 * the list on each request, and an empty list means all replies are in.
	 */
	private List<String> mResponseGattWaitingPlugins = new ArrayList<String>();
	/**
	 * Queued value updates received while advertising was not running. Every access synchronizes
	 * on this list because the Timer thread and the receivers can both reach it.
	 */
	private List<Runnable> mCachedProfileUpdateTask = new ArrayList<Runnable>();
	/**
	 * Set when the reply timer fires. Further replies are then refused, and startAdvertise may
	 * proceed with whatever profiles arrived.
	 */
	private boolean mResponseGattTimeout = false;
	private Timer mResponseGattTimer;
	/**
	 * Central apps that currently hold the radio. A set, so the same package starting twice still
	 * needs only one finish notice.
	 */
	private Set<String> mConnectingCentralApps = new HashSet<String>();
	/**
	 * Base for request ids, incremented before each request. For example, pid 1234 gives 12340000,
	 * so the first request carries id 12340001 and the next 12340002.
	 */
	private int mLastRequestedGattProfileId = android.os.Process.myPid() * 10000;
	
    /**
     * Message codes that mHandler accepts. The handler is given to BleAdvertiser in onCreate, and
     * these codes drive deviceConnected and deviceDisconnected.
     */
    static final int MESSAGE_CONNECTED = 1;
    static final int MESSAGE_DISCONNECTED = 2;
    
    /**
	 * メインスレッドでのタスク実行用
	 */
    @SuppressLint("HandlerLeak") 
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// A no-argument Handler binds to the looper of the thread that builds the service,
        	// which is the main thread. Connection messages are therefore processed there.
        	switch (msg.what) {
            case MESSAGE_CONNECTED:
                deviceConnected();
                break;
            case MESSAGE_DISCONNECTED:
                deviceDisconnected();
                break;
            default:
                Log.e(LOG_TAG, "illegal state [" + msg.what + "]");
                break;
            }
        };
    };
    
    /* 初期化タスク */
    private class InitializeTask implements Runnable {
		@Override
		public void run() {
			initialize();
			// Cleared after initialize so onDestroy no longer tries to remove a callback that has
			// already run.
			mInitializeTask = null;
		}
    	
    }
    
    /* Gatt定義取得応答待ち用タイマータスク */
    private class ResponseGattTask extends TimerTask {
		@Override
		public void run() {
			// Runs on the Timer's own thread, not the main thread. The flag is set first so late
			// replies are refused and startAdvertise's guard lets it through.
			mResponseGattTimeout = true;
			Log.i(LOG_TAG, "response timeout: waiting[" + mResponseGattWaitingPlugins.size() + "]");
			if(!mResponseGattWaitingPlugins.isEmpty()) {
				/* 未応答のPlugin有 */
				BleAppManager bleAppMng = BleAppManager.getInstance();
				// With replies still missing, the saved app list is refreshed. The waiting list is
				// then emptied so resumeAdvertise and the discovery receiver are no longer
				// blocked, and advertising starts with the profiles collected so far.
				bleAppMng.modifyBleApps(BleService.this);
				mResponseGattWaitingPlugins.clear();
				startAdvertise();
			}
		}		
    }
    
	/**
	 * 自アプリからの広告停止要求を受け取った場合、広告送信を停止する。
	 *
	 */
	public class ReqStopAdvertiseReceiver extends BroadcastReceiver {
		public static final String EXTRA_PACKAGE = "PACKAGE";
		public static final String ACTION_STOP_ADVERTISE =
				"jp.co.velralio.advop.bleservice.REQUEST_STOP_ADVERTISE";
		/* 自アプリのみが持つ送信者用パーミッション */
		public static final String PERMISSION_STOP_ADVERTISE =
				"jp.co.velralio.advop.bleservice.permission.REQUEST_STOP_ADVERTISE";
	
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.i(LOG_TAG,"RequestStopAdvertiseReceiver onReceive action[" + action + "]");
			// Delivery is limited by PERMISSION_STOP_ADVERTISE at registration, and
			// requestStopAdvertise also requires the PACKAGE extra to equal this app's package.
			if(ACTION_STOP_ADVERTISE.equals(action)) {
				requestStopAdvertise(intent);
			} else {
				/* nop */
			}
		}

		private void requestStopAdvertise(Intent intent) {
			String pkgName = intent.getStringExtra(EXTRA_PACKAGE);
			if(pkgName != null && pkgName.equals(BleService.this.getPackageName())) {
				/* 自アプリ起因の停止要求 */
				stopAdvertise();
			} else {
				/* nop */
			}
		}
	}
	
	/**
	 * BLEプラグインからのブロードキャストを受けるレシーバークラス
	 *
	 */
	public class BlePluginReceiver extends BroadcastReceiver {
		/* インテント(受信) */
		private static final String ACTION_RESPONSE_GATT_PROFILE =
				"jp.co.velralio.advop.bleservice.RESPONSE_GATT_PROFILE";
		public static final String ACTION_GATT_PROFILE_ALL_UPDATE =
				"jp.co.velralio.advop.bleservice.GATT_PROFILE_ALL_UPDATE";
		private static final String ACTION_GATT_PROFILE_VALUE_UPDATE =
				"jp.co.velralio.advop.bleservice.GATT_PROFILE_VALUE_UPDATE";

		/* EXTRA情報 (受信) */
		public static final String EXTRA_PACKAGE = "PACKAGE";
		private static final String EXTRA_USE_BLE = "USE_BLE";
		private static final String EXTRA_GATT = "GATT";
		private static final String EXTRA_SERVICE_UUID = "SERVICE_UUID";
		private static final String EXTRA_UUID = "UUID";
		private static final String EXTRA_VALUE = "VALUE";
		private static final String EXTRA_NOTIFICATION = "NOTIFICATION";
		private static final String EXTRA_CONFIRM = "CONFIRM";


		/* 共通処理結果 */
		private static final int RESULT_SUCCESS = 0;
		private static final int RESULT_FAILURE = -1;
		private static final int RESULT_REFUSAL = -2;

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.i(LOG_TAG,"BlePluginReceiver onReceive action[" + action + "]");
			if(ACTION_RESPONSE_GATT_PROFILE.equals(action)) {
				responseGattProfile(intent);
			} else if(ACTION_GATT_PROFILE_ALL_UPDATE.equals(action)) {
				gattProfileAllUpdate(context, intent);
			} else if(ACTION_GATT_PROFILE_VALUE_UPDATE.equals(action)) {
				gattProfileValueUpdate(intent);
			} else {
				/* nop */
			}
		}

		/**
		 * GATTプロファイル情報受理処理<br>
		 * 
		 * @param intent レシーバー引数
		 */
		private void responseGattProfile(Intent intent) {
			final String pkgName = intent.getStringExtra(EXTRA_PACKAGE);
			// Starts as failure. Only an accepted profile or a "no BLE" answer turns it into
			// success.
			int resultCode = RESULT_FAILURE;
			Log.i(LOG_TAG, "responseGattProfile [" + pkgName + "]");
			if(pkgName == null) {
				setResultCode(RESULT_FAILURE);
				return;
			} else if(mResponseGattTimeout) {
				Log.e(LOG_TAG, "responseGattProfile failed: timeout");
				setResultCode(RESULT_FAILURE);
				return;
			} else if(mResponseGattWaitingPlugins.contains(pkgName)){
				int requestedId = intent.getIntExtra(EXTRA_ID, 0);
				// An id of 0 means no ID extra was sent, and it is accepted. Otherwise the id must
				// match the latest request. A reply to 12340001 after 12340002 went out gets
				// REFUSAL and stays on the waiting list.
				if(requestedId != 0 && requestedId != mLastRequestedGattProfileId) {
					Log.e(LOG_TAG,
							"responseGattProfile mismatch id: request[" + mLastRequestedGattProfileId +
							"] response[" + requestedId + "]");
					setResultCode(RESULT_REFUSAL);
					return;
				} else {
					// The package is removed before its profile is checked, so a null or rejected
					// profile still counts as an answer and cannot hold up advertising.
					mResponseGattWaitingPlugins.remove(pkgName);
					boolean useBle = intent.getBooleanExtra(EXTRA_USE_BLE, false);
					if(useBle) {
						String gattProfile = intent.getStringExtra(EXTRA_GATT);
						if(gattProfile != null && mAdvertiseBuilder.addProfile(pkgName, gattProfile)) {
							resultCode = RESULT_SUCCESS;
						} else {
							Log.e(LOG_TAG, "responseGattProfile failed: illegal profile");
						}
					} else {
						Log.i(LOG_TAG, "responseGattProfile success: ble unuse");
						resultCode = RESULT_SUCCESS;
					}
				}
			} else {
				// For an unknown sender, the app list is refreshed. If modifyBleApps returns true,
				// a whole new request round starts and this reply is answered with failure.
				// Otherwise it falls through to the completion check below.
				Log.e(LOG_TAG, "responseGattProfile failed: illegal package");
				BleAppManager bleAppMng = BleAppManager.getInstance();
				if(bleAppMng.modifyBleApps(getApplicationContext())) {
					Log.i(LOG_TAG, "responseGattProfile: recovery app info");
					requestGattProfile();
					setResultCode(resultCode);
					return;
				}
			}
			/* 全応答完了 */
			if(mResponseGattWaitingPlugins.size() == 0) {
				startAdvertise();
			}
			setResultCode(resultCode);
		}

		/**
		 * GATTプロファイル情報の全更新処理<br>
		 * BLEアプリからの指示によるプロファイル一括更新
		 * 
		 * @param context Context
		 * @param intent レシーバー引数
		 */
		private void gattProfileAllUpdate(Context context, Intent intent) {
			String pkgName = intent.getStringExtra(EXTRA_PACKAGE);
			Log.i(LOG_TAG, "gattProfileAllUpdate [" + pkgName + "]");
			// Only listed plugins or this app itself may force a full reload.
			if(pkgName != null && (BleAppManager.getInstance().getBlePluginList(context).contains(pkgName) ||
					pkgName.equals(getPackageName()))) {
				// Advertising is stopped before the reload because requestGattProfile replaces the
				// builder and clears queued updates. Advertising restarts only after the new round
				// of replies completes.
				stopAdvertise();
				requestGattProfile();
			}
		}

		/**
		 * GATTプロファイル情報更新処理<br>
		 * 個別プロファイルの値を更新(広告未開始の場合は開始後に反映する)
		 * 
		 * @param intent レシーバー引数
		 */
		private void gattProfileValueUpdate(Intent intent) {
			String pkgName = intent.getStringExtra(EXTRA_PACKAGE);
			Log.i(LOG_TAG, "gattProfileValueUpdate [" + pkgName + "]");
			if(pkgName != null) {
				String strServiceUuid = intent.getStringExtra(EXTRA_SERVICE_UUID);
				String strUuid = intent.getStringExtra(EXTRA_UUID);
				final byte[] value = intent.getByteArrayExtra(EXTRA_VALUE);
				if(strServiceUuid == null || strUuid == null || value == null) {
					Log.e(LOG_TAG, "gattProfileValueUpdate failed: illegal profile");
				} else {
					BleLogger.printDebugLog(LOG_TAG, "gattValueUpdate service[" + strServiceUuid + "]");
					BleLogger.printDebugLog(LOG_TAG, "gattValueUpdate uuid[" + strUuid + "]");
					final UUID serviceUuid;
					final UUID uuid;
					// UUID.fromString throws on a malformed string. Such an update is dropped
					// without being queued.
					try {
						serviceUuid = UUID.fromString(strServiceUuid);
						uuid = UUID.fromString(strUuid);
					} catch(Exception e) {
						Log.e(LOG_TAG, "gattProfileValueUpdate failed: illegal uuid");
						return;
					}
					boolean notification = intent.getBooleanExtra(EXTRA_NOTIFICATION, false);
					boolean confirm = intent.getBooleanExtra(EXTRA_CONFIRM, false);
					// When advertising is stopped, the update is queued. While connected or in
					// Central mode, it goes straight to the advertiser.
					switch (mCurrentBleState) {
					case STOPPING:
						cacheGattUpdateTask(pkgName, serviceUuid, uuid, value, notification, confirm);
						break;
					case PERIPHERAL_ADVERTISING:
						// State can already read PERIPHERAL_ADVERTISING before the advertiser
						// reports that it is running. Updates in that gap are queued and replayed
						// by the OnAdvertiseStartListener.
						if(mAdvertiser.isAdvertising()) {
							mAdvertiser.updateValue(pkgName, serviceUuid, uuid, value, notification, confirm);
						} else {
							cacheGattUpdateTask(pkgName, serviceUuid, uuid, value, notification, confirm);
						}
						break;
					case CENTRAL:
					case PERIPHERAL_CONNECTING:
						mAdvertiser.updateValue(pkgName, serviceUuid, uuid, value, notification, confirm);
						break;
					default:
						Log.e(LOG_TAG, "deviceDisconnected: undefined state [" +
								mCurrentBleState + "]");
						break;
					}					
				}
			}
		}

		private void cacheGattUpdateTask(final String pkgName, final UUID serviceUuid,
				final UUID uuid, final byte[] value,
				final boolean notification, final boolean confirm) {
			Log.i(LOG_TAG, "addCachedProfileUpdateTask: " + uuid);
			synchronized (mCachedProfileUpdateTask) {
				mCachedProfileUpdateTask.add(new Runnable() {
					public void run() {
						// The task keeps a reference to the byte array from the intent and applies
						// it only when runCachedProfileUpdateTasks runs.
						mAdvertiser.updateValue(pkgName, serviceUuid, uuid, value, notification, confirm);
					}
				});
			}			
		}
	}
	
	/**
	 * Centralモード操作を要求するアプリからのブロードキャストを受けるレシーバークラス
	 *
	 */
	public class CentralAppReceiver extends BroadcastReceiver {
		/* インテント(受信) */
		private static final String ACTION_REQUEST_CENTRAL_MODE = "jp.co.velralio.advop.bleservice.REQUEST_CENTRAL_MODE_STARTING";
		private static final String ACTION_CENTRAL_MODE_FINISHING = "jp.co.velralio.advop.bleservice.NOTIFY_CENTRAL_MODE_FINISHING";

		/* EXTRA情報(受信) */
		private static final String EXTRA_PACKAGE = "PACKAGE";
		
		/* EXTRA情報(応答) */
		private static final String EXTRA_RESPONSE = "RESPONSE";
		private static final String EXTRA_REASON = "REASON";

		/* Central要求失敗理由 */
		private static final int REASON_SUCCESS = -1;
		private static final int REASON_PERIPHERAL_CONNECTING = 0;
		private static final int REASON_ILLEGAL_PACKAGE = 1;
		private static final int REASON_SERVICE_STOPPING = 2;
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.i(LOG_TAG,"CentralAppReceiver onReceive action[" + action + "]");
			if(ACTION_REQUEST_CENTRAL_MODE.equals(action)) {
				requestCentralAppStarting(context, intent);
			} else if(ACTION_CENTRAL_MODE_FINISHING.equals(action)) {
				centralAppFinishing(context, intent);
			} else {
				/* nop */
			}
		}

		/**
		 * Centralアプリからの開始要求受理処理
		 * 
		 * @param context レシーバー引数
		 * @param intent レシーバー引数
		 */
		private void requestCentralAppStarting(Context context, Intent intent) {
			final String pkgName = intent.getStringExtra(EXTRA_PACKAGE);
			Log.i(LOG_TAG, "requestCentralAppStart [" + pkgName + "]");
			int reason = startCentral(context, pkgName);
			// getResultExtras(true) creates the result bundle if the sender provided none. The
			// ordered-broadcast sender reads RESPONSE, and REASON on failure.
			Bundle result = getResultExtras(true);
			if(reason == REASON_SUCCESS) {
				result.putBoolean(EXTRA_RESPONSE, true);
			} else {
				result.putBoolean(EXTRA_RESPONSE, false);
				result.putInt(EXTRA_REASON, reason);
			}
		}

		/**
		 * Centralアプリからの終了通知受理処理
		 * 
		 * @param context レシーバー引数
		 * @param intent レシーバー引数
		 */
		private void centralAppFinishing(Context context, Intent intent) {
			String pkgName = intent.getStringExtra(EXTRA_PACKAGE);
			// A null package is ignored inside stopCentral.
			stopCentral(pkgName);
		}
	}
	
	/**
	 * 本体の電源状態通知のブロードキャストを受けるレシーバークラス
	 *
	 */
	public class EcoEventReceiver extends BroadcastReceiver {
		/* 電源状態通知のブロードキャストインテント(受信) */
		private static final String ACTION_PANEL_STATE_ASK = "jp.co.velralio.advop.monitorservice.PANEL_STATE_ASK";
		private static final String ACTION_PANEL_WAKEUP_INFO = "jp.co.velralio.advop.monitorservice.PANEL_WAKEUP_INFO";
		private static final String ACTION_PREPARE_NETWORK_DISCONNECT = "jp.co.velralio.advop.monitorservice.PREPARE_NETWORK_DISCONNECT";
		private static final String ACTION_NETWORK_DISCONNECT_CONFIRM = "jp.co.velralio.advop.monitorservice.NETWORK_DISCONNECT_CONFIRM";

		/* 電源状態通知のブロードキャストインテント(応答) */
		private static final String EXTRA_KEY_PANEL_STATE = "PANEL_STATE";
		private static final String EXTRA_KEY_RESPONCE_APPLI_NAME = "RESPONCE_APPLI_NAME";

		/* コンテントキーの値情報 */
		private static final int LCD_SLEEP = 2;

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.i(LOG_TAG,"PanelStateReceiver onReceive action[" + action + "]");
			if(ACTION_PANEL_STATE_ASK.equals(action)) {
				panelStateAsk(context, intent);
			} else if(ACTION_PANEL_WAKEUP_INFO.equals(action)) {
				panelWakeupInfo(intent);
			} else if(ACTION_PREPARE_NETWORK_DISCONNECT.equals(action)) {
				prepareNetworkDisconnect();
			} else if(ACTION_NETWORK_DISCONNECT_CONFIRM.equals(action)) {
				networkDisconnectConfirm(intent);
			} else {
				/* NOP */
			}
		}

		/**
		 * 電源状態問い合わせ処理
		 * 
		 * @param context レシーバー引数   
		 * @param intent レシーバー引数
		 */
		private void panelStateAsk(Context context, Intent intent) {
		    /* 問い合わせられているブロードキャストの内容を確認 */
				final Bundle extras = intent.getExtras();
				// Only a query whose PANEL_STATE equals LCD_SLEEP is checked against the BLE
				// state. Any other value is allowed at once.
				if (extras.getInt(EXTRA_KEY_PANEL_STATE) != LCD_SLEEP) {
		    	BleLogger.printDebugLog(LOG_TAG, "Panel off OK");
		    } else {
		    	switch (mCurrentBleState) {
					case STOPPING:
					case PERIPHERAL_ADVERTISING:
					case CENTRAL:
						BleLogger.printDebugLog(LOG_TAG, "Panel off OK");
						break;
					// Only an active peripheral connection vetoes the panel change. The app's
					// package name is written into the result extras and the ordered broadcast is
					// aborted, so later receivers do not see it.
					case PERIPHERAL_CONNECTING:
						Log.i(LOG_TAG, "Panel off NG");
						// 問い合わせられているブロードキャストを書き換え
		    	    final Bundle results = getResultExtras(true);
		    	    results.putString(EXTRA_KEY_RESPONCE_APPLI_NAME, context.getPackageName());
		    	    abortBroadcast();
						break;
					default:
						Log.e(LOG_TAG, "panelStateAsk: undefined state [" +
								mCurrentBleState + "]");
						break;
					}
		    }
		}

		/**
		 * Wake-Up通知受理処理
		 * 
		 * @param intent レシーバー引数
		 */
		private void panelWakeupInfo(Intent intent) {
			// Restarts advertising after wake-up, unless profile replies are still outstanding.
			resumeAdvertise();
		}

		/**
		 * 電源OFF準備通知受理処理
		 */
		private void prepareNetworkDisconnect() {
			// Advertising stops before power-off. Central mode and an already stopped state are
			// left as they are.
			stopAdvertise();
		}

		/**
		 * ネットワーク切断通知受理処理
		 * 
		 * @param intent レシーバー引数
		 */
		private void networkDisconnectConfirm(Intent intent) {
		}
	}
	
	/**
	 * Bluetoothのスキャン状態を受けるレシーバクラス
	 *
	 */
	private class BtDiscoveryEventReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			Log.i(LOG_TAG,"BtDiscoveryEventReceiver onReceive action[" + action + "]");
			// Advertising is paused while classic Bluetooth discovery runs. It resumes afterwards
			// only when the profile round is complete, because resumeAdvertise would skip anyway.
			if(BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				stopAdvertise();
			} else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				if(mResponseGattWaitingPlugins.isEmpty()) {
					resumeAdvertise();
				} else {
					/* nop */
				}
			} else {
				/* nop */
			}
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(LOG_TAG, "onCreate");
		
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter, or with Bluetooth off, the service stops itself. mAdvertiser and
		// every receiver stay null, which onDestroy handles.
		if(btAdapter == null) {
			Log.e(LOG_TAG, "BT is not supported");
			stopSelf();
		} else if(!btAdapter.isEnabled()) {
			Log.e(LOG_TAG, "BT is off");
			stopSelf();
		} else {
			mAdvertiser = new BleAdvertiser(this, mHandler);
			/* 初期化を遅らせる(10秒) */
			mInitializeTask = new InitializeTask();
			// Only the advertiser is created now. Receiver registration and the profile request
			// wait for InitializeTask on mHandler.
			mHandler.postDelayed(mInitializeTask, INITIALIZE_WAIT);			
		}
	}

	/**
	 * Registers all five receivers before sending the first profile request, so the plugin replies
	 * can be received.
	 */
	private void initialize() {
		// BLEプラグインからのブロードキャストのレシーバーを登録
		mBlePluginReceiver = new BlePluginReceiver();
		final IntentFilter blePluginFilter = new IntentFilter();
		blePluginFilter.addAction(BlePluginReceiver.ACTION_RESPONSE_GATT_PROFILE);
		blePluginFilter.addAction(BlePluginReceiver.ACTION_GATT_PROFILE_ALL_UPDATE);
		blePluginFilter.addAction(BlePluginReceiver.ACTION_GATT_PROFILE_VALUE_UPDATE);
		registerReceiver(mBlePluginReceiver, blePluginFilter);
		
		// Centralアプリからのブロードキャストのレシーバーを登録
		mCentralAppReceiver = new CentralAppReceiver();
		final IntentFilter centralAppModeFilter = new IntentFilter();
		centralAppModeFilter.addAction(CentralAppReceiver.ACTION_REQUEST_CENTRAL_MODE);
		centralAppModeFilter.addAction(CentralAppReceiver.ACTION_CENTRAL_MODE_FINISHING);
		registerReceiver(mCentralAppReceiver, centralAppModeFilter);
		
		// 本体の電源状態通知イベントのレシーバを登録
		mEcoEventReceiver = new EcoEventReceiver();
		final IntentFilter ecoEventFilter = new IntentFilter();
		ecoEventFilter.addAction(EcoEventReceiver.ACTION_PANEL_STATE_ASK);
		ecoEventFilter.addAction(EcoEventReceiver.ACTION_PANEL_WAKEUP_INFO);
		ecoEventFilter.addAction(EcoEventReceiver.ACTION_PREPARE_NETWORK_DISCONNECT);
		ecoEventFilter.addAction(EcoEventReceiver.ACTION_NETWORK_DISCONNECT_CONFIRM);
		registerReceiver(mEcoEventReceiver, ecoEventFilter);
		
		/* Plugin制御要求(stop)用のレシーバ登録*/
		mReqStopAdvertiseReceiver = new ReqStopAdvertiseReceiver();
		final IntentFilter reqStopAdvertiseFilter = new IntentFilter();
		reqStopAdvertiseFilter.addAction(ReqStopAdvertiseReceiver.ACTION_STOP_ADVERTISE);
		// The permission argument means only senders holding PERMISSION_STOP_ADVERTISE can reach
		// this receiver.
		registerReceiver(mReqStopAdvertiseReceiver, reqStopAdvertiseFilter,
				ReqStopAdvertiseReceiver.PERMISSION_STOP_ADVERTISE, null);
		
		/* Bluetoothのスキャン状態を知るためのレシーバー登録 */
		mBtDiscoveryEventReceiver = new BtDiscoveryEventReceiver();
		final IntentFilter btDiscoveryEventFilter = new IntentFilter();
		btDiscoveryEventFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		btDiscoveryEventFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mBtDiscoveryEventReceiver, btDiscoveryEventFilter); 
		
		final BleAppManager bleAppMng = BleAppManager.getInstance();
		// The app list is built only when nothing is saved yet. Otherwise the saved list decides
		// which plugins are asked.
		if(bleAppMng.isSavedAppsEmpty(this)) {
			bleAppMng.modifyBleApps(this);
		} else {
			/* nop */
		}
		/* GATTプロファイル定義の要求 */
		requestGattProfile();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		BleLogger.printDebugLog(LOG_TAG,"onStartCommand");
		// START_STICKY asks the system to recreate the service after it is killed. That repeats
		// onCreate and the delayed initialization.
		return Service.START_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(LOG_TAG, "onDestroy");
		
		// If the service ends within the first 10 seconds, the pending initialization is removed
		// so it cannot register receivers on a destroyed service.
		if(mInitializeTask != null) {
			Log.i(LOG_TAG, "Initialize task is canceled");
			mHandler.removeCallbacks(mInitializeTask);
			mInitializeTask = null;
		} else {
			/* nop */
		}
		if(mAdvertiser != null) {
			mAdvertiser.onDestroy();
		} else {
			// nop
		}
		mAdvertiser = null;
		// Each receiver is unregistered only if initialize created it.
		if(mBlePluginReceiver != null) {
			unregisterReceiver(mBlePluginReceiver);
		} else {
			/* Receiver未設定 */
		}
		if(mCentralAppReceiver != null) {
			unregisterReceiver(mCentralAppReceiver);
		} else {
			/* Receiver未設定 */
		}
		if(mEcoEventReceiver != null) { 
			unregisterReceiver(mEcoEventReceiver);
		} else {
			/* Receiver未設定 */
		}
		if(mReqStopAdvertiseReceiver != null) {
			unregisterReceiver(mReqStopAdvertiseReceiver);
		} else {
			/* Receiver未設定 */
		}
		if(mBtDiscoveryEventReceiver != null) {
			unregisterReceiver(mBtDiscoveryEventReceiver);
		} else {
			/* Receiver未設定 */
		}
		// Cancels any pending reply timeout so ResponseGattTask does not run after destruction.
		if(mResponseGattTimer != null) {
			Log.i(LOG_TAG, "timer canceled");
			mResponseGattTimer.cancel();
		} else {
			/* タイマ設定なし */
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so clients cannot bind. All interaction goes through broadcasts.
		return null;
	}

	/*
	 * 有効BLEプラグインに対しGATTプロファイル定義の取得を要求する。
	 */
	private void requestGattProfile() {
		// Each round starts from an empty builder and the current plugin list. Queued value
		// updates from the previous round are discarded.
		mAdvertiseBuilder = new AdvertiseInfo.Builder();
		mResponseGattWaitingPlugins = BleAppManager.getInstance().getBlePluginList(this);
		synchronized (mCachedProfileUpdateTask) {
			mCachedProfileUpdateTask.clear();
		}
		// The id is incremented before sending, so replies to any earlier round fail the id check
		// in responseGattProfile.
		mLastRequestedGattProfileId++;
		/* 全BLEプラグインに対しGATTプロファイル情報を問い合わせる。*/
		final Intent requestIntent = new Intent(ACTION_REQUEST_GATT_PROFILE);
		requestIntent.putExtra(EXTRA_ID, mLastRequestedGattProfileId);
		sendBroadcast(requestIntent);
		Log.i(LOG_TAG, "requestGattProfile id[" + mLastRequestedGattProfileId + "]");
		
		/* 応答待ち用タイマー開始 */
		mResponseGattTimeout = false;
		// A previous timer is cancelled so only the newest round can time out. The timeout flag is
		// reset first so replies are accepted again.
		if(mResponseGattTimer != null) {
			Log.i(LOG_TAG, "timer canceled");
			mResponseGattTimer.cancel();
		} else {
			/* タイマ未設定 */
		}
		mResponseGattTimer = new Timer();
		mResponseGattTimer.schedule(new ResponseGattTask(), RESPONSE_GATT_TIMEOUT);		
	}
	
	private void startAdvertise() {
		// Proceeds only once a request round exists and is either complete or timed out.
		if(mAdvertiseBuilder == null) {
			Log.e(LOG_TAG, "startAdvertise failed : mAdvertiseBuilder is null");
			return;
		} else if(mResponseGattTimeout || mResponseGattWaitingPlugins.isEmpty()){
			/*プラグインからの応答済み or タイムアウト発生*/
		} else {
			/*未応答プラグインあり*/
			Log.i(LOG_TAG,"startAdvertise failed: waiting response");
			return;
		}
		
		BleLogger.printDebugLog(LOG_TAG, "startAdvertise before - " + mCurrentBleState);
		
		switch (mCurrentBleState) {
		case STOPPING:
			// State changes before the advertiser is called, so value updates arriving before the
			// start callback see PERIPHERAL_ADVERTISING and are queued until it fires.
			updateBleState(BleState.PERIPHERAL_ADVERTISING);
			mAdvertiser.startAdvertise(mAdvertiseBuilder, mLastRequestedGattProfileId,
					new BleAdvertiser.OnAdvertiseStartListener() {
						public void onAdvertiseStart() {
							runCachedProfileUpdateTasks();
						}
					});
			break;
		case PERIPHERAL_ADVERTISING:
		case PERIPHERAL_CONNECTING:
		case CENTRAL:
			break;
		default:
			Log.e(LOG_TAG, "startAdvertise: undefined state [" +
					mCurrentBleState + "]");
			break;
		}
		
		BleLogger.printDebugLog(LOG_TAG, "startAdvertise after - " + mCurrentBleState);
	}

	/* 広告停止中に受けた値更新を反映する */
	private void runCachedProfileUpdateTasks() {
		// Runs each queued update once, in arrival order, then empties the queue. Holding the lock
		// keeps new updates from joining mid-replay.
		synchronized (mCachedProfileUpdateTask) {
			for(Runnable task : mCachedProfileUpdateTask) {
				Log.i(LOG_TAG, "mCachedProfileUpdateTask run");
				task.run();
			}
			mCachedProfileUpdateTask.clear();
		}
	}

	private void resumeAdvertise() {
		// Unlike startAdvertise, only the waiting list is checked. After a timeout,
		// ResponseGattTask has already emptied it.
		if(!mResponseGattWaitingPlugins.isEmpty()){
			Log.i(LOG_TAG, "resumeAdvertise skip: initialize not completed");
			return;
		} else {
			/*プラグインからの応答済み*/
		}
		
		BleLogger.printDebugLog(LOG_TAG, "resumeAdvertise before - " + mCurrentBleState);
		
		switch (mCurrentBleState) {
		case STOPPING:
			updateBleState(BleState.PERIPHERAL_ADVERTISING);
			mAdvertiser.resumeAdvertise();
			// When the advertiser already reports advertising after resuming, queued updates are
			// applied at once instead of waiting for a start callback.
			if(mAdvertiser.isAdvertising()) {
				runCachedProfileUpdateTasks();
			}
			break;
		case PERIPHERAL_ADVERTISING:
		case PERIPHERAL_CONNECTING:
		case CENTRAL:
			break;
		default:
			Log.e(LOG_TAG, "resumeAdvertise: undefined state [" +
					mCurrentBleState + "]");
			break;
		}
		
		BleLogger.printDebugLog(LOG_TAG, "resumeAdvertise after - " + mCurrentBleState);
	}

	private void stopAdvertise() {
		
		BleLogger.printDebugLog(LOG_TAG, "stopAdvertise before - " + mCurrentBleState);
		
		switch (mCurrentBleState) {
		// In CENTRAL the advertiser was already stopped by startCentral, so nothing changes here.
		case STOPPING:
		case CENTRAL:
			break;
		case PERIPHERAL_ADVERTISING:
			updateBleState(BleState.STOPPING);
			mAdvertiser.stopAdvertise();
			break;
		// A connected peripheral additionally gets clearServices after stopping.
		case PERIPHERAL_CONNECTING:
			updateBleState(BleState.STOPPING);
			mAdvertiser.stopAdvertise();
			mAdvertiser.clearServices();
			break;
		default:
			Log.e(LOG_TAG, "stopAdvertise: undefined state [" +
					mCurrentBleState + "]");
			break;
		}
		
		BleLogger.printDebugLog(LOG_TAG, "stopAdvertise after - " + mCurrentBleState);
	}
	
	/**
	 * Centralアプリ開始処理<br>
	 * 
	 * @param context Context
	 * @param pkgName Centralアプリのパッケージ名
	 * @return 要求処理結果(-1: 成功, -1以外: 失敗要因)
	 */
	private int startCentral(Context context, String pkgName) {
		BleAppManager bleAppMng = BleAppManager.getInstance();
		/* Centralアプリか確認*/
		if(pkgName == null || !bleAppMng.isBleCentralApp(context, pkgName)) {
			bleAppMng.modifyBleApps(context);
			if(!bleAppMng.isBleCentralApp(context, pkgName)) {
				Log.e(LOG_TAG, "startCentral failed: illegal package [" + pkgName + "]");				
				return CentralAppReceiver.REASON_ILLEGAL_PACKAGE;
			} else {
				/* nop */
			}
		} else {
			/* nop */
		}
		
		int reason;
		
		BleLogger.printDebugLog(LOG_TAG, "startCentral before - " + mCurrentBleState);
		switch (mCurrentBleState) {
		case STOPPING:
			reason = CentralAppReceiver.REASON_SERVICE_STOPPING;
			break;
		case PERIPHERAL_ADVERTISING:
			// Calls the advertiser directly, not stopAdvertise, so state goes straight to CENTRAL
			// instead of passing through STOPPING.
			mAdvertiser.stopAdvertise();
			mConnectingCentralApps.add(pkgName);
			updateBleState(BleState.CENTRAL);
			reason = CentralAppReceiver.REASON_SUCCESS;
			break;
		case PERIPHERAL_CONNECTING:
			reason = CentralAppReceiver.REASON_PERIPHERAL_CONNECTING;
			break;
		case CENTRAL:
			// Further Central apps can join while Central mode is active, and each must later send
			// a finish notice.
			mConnectingCentralApps.add(pkgName);
			reason = CentralAppReceiver.REASON_SUCCESS;
			break;
		default:
			Log.e(LOG_TAG, "startAdvertise: undefined state [" +
					mCurrentBleState + "]");
			reason = CentralAppReceiver.REASON_SERVICE_STOPPING;
			break;
		}
		BleLogger.printDebugLog(LOG_TAG, "startCentral after - " + mCurrentBleState);

		Log.i(LOG_TAG, "startCentral: " + pkgName + " [" + reason + "]");
		return reason;
	}

	/**
	 * Centralアプリ終了処理<br>
	 * 
	 * @param pkgName Centralアプリのパッケージ名
	 */
	private void stopCentral(String pkgName) {
		Log.i(LOG_TAG, "stopCentral [" + pkgName + "]");
		
		if(pkgName == null) {
			// nop
		} else {
			BleLogger.printDebugLog(LOG_TAG, "stopCentral before - " + mCurrentBleState);
			switch (mCurrentBleState) {
			case STOPPING:
			case PERIPHERAL_ADVERTISING:
			case PERIPHERAL_CONNECTING:
				break;
			// Central mode ends only when the last registered app finishes. State returns to
			// STOPPING so startAdvertise can restart with the existing builder.
			case CENTRAL:
				mConnectingCentralApps.remove(pkgName);
				if(mConnectingCentralApps.isEmpty()) {
					updateBleState(BleState.STOPPING);
					startAdvertise();
				} else {
					/* nop*/
				}
				break;
			default:
				Log.e(LOG_TAG, "stopCentral: undefined state [" +
						mCurrentBleState + "]");
				break;
			}
			
			BleLogger.printDebugLog(LOG_TAG, "stopCentral after - " + mCurrentBleState);
		}
	}
	
	private void deviceConnected() {

		BleLogger.printDebugLog(LOG_TAG, "deviceConnected before - " + mCurrentBleState);

		switch (mCurrentBleState) {
		case STOPPING:
		case PERIPHERAL_CONNECTING:
		case CENTRAL:
			break;
		// A connection counts only while advertising. In the other states the message leaves the
		// state unchanged.
		case PERIPHERAL_ADVERTISING:
			updateBleState(BleState.PERIPHERAL_CONNECTING);
			break;
		default:
			Log.e(LOG_TAG, "deviceConnected: undefined state [" +
					mCurrentBleState + "]");
			break;
		}

		BleLogger.printDebugLog(LOG_TAG, "deviceConnected after - " + mCurrentBleState);
	}

	private void deviceDisconnected() {

		BleLogger.printDebugLog(LOG_TAG, "deviceDisconnected before - " + mCurrentBleState);

		switch (mCurrentBleState) {
		case STOPPING:
		case PERIPHERAL_ADVERTISING:
		case CENTRAL:
			break;
		// After a peripheral disconnect, state returns to advertising without calling the
		// advertiser again.
		case PERIPHERAL_CONNECTING:
			updateBleState(BleState.PERIPHERAL_ADVERTISING);
			break;
		default:
			Log.e(LOG_TAG, "deviceDisconnected: undefined state [" +
					mCurrentBleState + "]");
			break;
		}

		BleLogger.printDebugLog(LOG_TAG, "deviceDisconnected after - " + mCurrentBleState);
	}
	
	/**
	 * The single place where mCurrentBleState changes, which logs every transition.
	 */
	private void updateBleState(BleState newState) {
		mCurrentBleState = newState;
		Log.i(LOG_TAG, "updateBleState [" + newState + "]");
	}
}
