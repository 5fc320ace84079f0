/*
 * Gates entry to the app. It starts the app manager and the playback service, then runs a
 * background self-check that decides whether to open the radio screen. onStart posts
 * MSG_START_SYSCHECK through MoefmHandler, which wakes the Syschecker thread. The thread checks
 * the network and waits on the volatile flags handleover, checknetresult and checkoauthresult,
 * which dialog buttons set; it then tests the stored login against the user-detail API. Dialogs
 * and most screen changes go back through the handler to the main thread, and onDestroy tears down
 * the app, thread, receiver and service.
 */
package oz.mfm.appcomponent;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import oz.mfm.R;
import oz.mfm.core.MoefmAppManager;
import oz.mfm.core.MoefouUser;
import oz.mfm.core.datax.MoefouUserdbx;
import oz.mfm.core.exception.MFMHttpClientException;
import oz.mfm.core.exception.MFMNoContainerException;

public class MoefmActivity extends Activity {
	/***************正常执行**AcitivityPart********/
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        //启动mfmAPP,后台服务.
        MoefmAppManager.startMoefmApp(this);
        
        // Started here and stopped in onDestroy with an equal intent, so the service's start and
        // stop follow this activity's create and destroy.
        Intent it = new Intent(MoefmActivity.this,MoefmPlaybackService.class);
        startService(it);
        
        //初始化handler
   	 	mMoefmhandler = new MoefmHandler();	
   	 	//初始化接收器
   	 	mReceiver = new MoefmActivityReceiver();
   	 	// Only broadcasts with this action reach MoefmActivityReceiver, so the service must send
   	 	// exactly this string.
   	 	IntentFilter filter = new IntentFilter();
   	 	filter.addAction("playbackservice_broadcast");
   	 	registerReceiver(mReceiver,filter);
   	 	
   	 	
   	 	//初始化检查线程.
   	 	mSyschecker = new Syschecker();	
   	 	
    }
	@Override
	protected void onStart() {
		// Runs each time the activity becomes visible, including when the user comes back from a
		// screen it opened, so each return starts a fresh check round.
		super.onStart();
		//开始检查
		mMoefmhandler.sendEmptyMessage(MSG_START_SYSCHECK);
		
	}
	@Override
	protected void onRestart() {
		super.onRestart();

	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	/**
	 * Interrupting mSyschecker ends it while it waits or while it sleeps in the dialog poll loop;
	 * a round already past those points finishes, then exits at its next wait.
	 */
	@Override
	protected void onDestroy() {
		//结束mfmApp
		MoefmAppManager.endMoefmApp(this);
		//结束检查线程
		mSyschecker.interrupt();
		//注销接收器
		unregisterReceiver(mReceiver);
		
		Intent it = new Intent(MoefmActivity.this,MoefmPlaybackService.class);
        //再停止playbackservice.
        stopService(it);
		
		super.onDestroy();
	}
	@Override
	protected void onNewIntent(Intent intent) {
		
	}
	
	/***************正常执行**HandlerPart**********/
	final static int MSG_SHOW_DLGNETANP = 3;
	/**
	 * Message codes for MoefmHandler; they need only differ from each other, and the check thread
	 * and dialog buttons send them from either thread.
	 */
	final static int MSG_SHOW_DLGNETINVALID = 4;
	final static int MSG_OFF_PROGRESSDLG = 5;
	final static int MSG_START_SYSCHECK = 6;
	final static int MSG_ON_PROGRESSDLG = 7;
	final static int MSG_GOTO_OAUTHROIZE = 8;
	final static int MSG_SHOW_TOGOOAUTHDLG = 9;
	final static int MSG_SHOW_MOEFMINVALID = 10;
	
	MoefmHandler mMoefmhandler;
	
		
	/**
	 * Created in onCreate with the default Looper, so it runs on the main thread and turns the
	 * check thread's requests into dialogs and screen changes.
	 */
	class MoefmHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case MSG_SHOW_DLGNETANP:
					showDialog(DLG_NET_ANP);
					break;
				case MSG_SHOW_DLGNETINVALID:
					showDialog(DLG_NET_INVAILABLE);
					break;
				case MSG_OFF_PROGRESSDLG:
					// The thread posts MSG_ON_PROGRESSDLG before this message and the handler
					// processes messages in order, so the progress dialog is already shown when it
					// is dismissed.
					dismissDialog(DLG_PROGRESS_SYSCHECK);
					break;
				case MSG_START_SYSCHECK:
					// If a round is still running, requested stays true and the thread starts
					// another round as soon as it finishes, instead of dropping the request.
					synchronized(mSyschecker){
						mSyschecker.requested = true;
						mSyschecker.notify();
					}
					break;
				case MSG_ON_PROGRESSDLG:
					showDialog(DLG_PROGRESS_SYSCHECK);
					break;
				case MSG_GOTO_OAUTHROIZE:
					// Opens the user list screen; when this activity becomes visible again,
					// onStart runs a fresh check.
					Intent it = new Intent(MoefmActivity.this,MoefuUserListActivity.class);
					startActivity(it);
					break;
				case MSG_SHOW_TOGOOAUTHDLG:
					//这里==需要获得一个用户权限
					showDialog(DLG_NEED_OAUTH);
					break;
				case MSG_SHOW_MOEFMINVALID:
					showDialog(DLG_MOEFM_INVAILD);
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}
  
	 }
	
	/***************正常执行**RecerverPart**********/
	MoefmActivityReceiver mReceiver;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it acts only while this activity
	 * exists.
	 */
	class MoefmActivityReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent data) {
			// eExit means the playback service asks the app to quit. Other values, and a missing
			// extra (-1), are ignored.
			int bcazty = data.getIntExtra("bcaztype", -1);
			switch(bcazty) {
			//播放服务通知退出
			case MoefmPlaybackService.MSG_WHAT_BCAZREQ.eExit:
				MoefmActivity.this.finish();
				break;
			}
		}
	}
	/***************正常执行**System Self-check.**/
	final static int DLG_PROGRESS_SYSCHECK=0;
	/**
	 * Dialog ids for showDialog; onCreateDialog builds each once and onPrepareDialog adjusts it
	 * before every show.
	 */
	final static int DLG_NET_ANP=1;
	final static int DLG_NET_INVAILABLE=2;
	final static int DLG_MOEFM_INVAILD=3;
	final static int DLG_NEED_OAUTH=20;
	/**系统自检:释出线程*/
	volatile boolean handleover = false;
	/**网络自检字段**/
	volatile boolean checknetresult = false;
	/**Oauth自检字段**/
	volatile boolean checkoauthresult = false;
	
	Syschecker mSyschecker;
	
	/**
	 * The thread starts itself in its constructor and waits until MSG_START_SYSCHECK notifies it.
	 * Each wakeup runs one whole round, then it waits again. onDestroy interrupts it, which ends
	 * it while it waits. All UI work is posted through mMoefmhandler, because dialogs may only be
	 * shown on the main thread.
	 */
	class Syschecker extends Thread{
		// Set with the notify, so a round asked for before the thread waits is not lost.
		boolean requested = false;
		public Syschecker(){
			this.start();
		}
		@Override
		public void run() {
			while(true){
				synchronized(this){
					try {
						while(!requested) this.wait();
						requested = false;
					} catch (InterruptedException e) {return;}//等待.
				}
				/***启动****/
				handleover = false;
				// All three flags are reset at the start of each round, so a previous round's
				// results cannot skip the wait below or open the radio screen.
				checknetresult = false;
				checkoauthresult = false;
				
				ConnectivityManager connmanager = (ConnectivityManager)
				MoefmActivity.this.getSystemService(
						Context.CONNECTIVITY_SERVICE);
				// Null means no active network; the dialog shown then only closes the activity and
				// never sets handleover, so the loop below polls until onDestroy interrupts it.
				NetworkInfo netinfo = connmanager.getActiveNetworkInfo();
				//检查网络状况
				if (netinfo!=null){
					//移动网络需要用户确认
					if (netinfo.getTypeName().toUpperCase(
							).equals("MOBILE")){
						// A type name such as "mobile" matches after toUpperCase and needs the
						// user's consent; "WIFI" goes to the else branch and passes at once.
						mMoefmhandler.sendEmptyMessage(MSG_SHOW_DLGNETANP);
					}
					else{
						checknetresult=true;
						handleover=true;
					}	
				}
				else{
					mMoefmhandler.sendEmptyMessage(MSG_SHOW_DLGNETINVALID);
					
				}
				//等待对话框处理完毕
				while( handleover==false){
					// The dialog buttons only write the volatile flags and never notify this
					// thread, so it rechecks handleover every 400 ms.
					try {
						sleep(400);
					} catch (InterruptedException e) {
						return;
					}
				}
				//检查Oauth
				if(checknetresult ){
					//如果登录了，发起登录验证.
						if(MoefmAppManager.getLoginUser()!=null){
							// The progress dialog stays up during the blocking user-detail request
							// and MSG_OFF_PROGRESSDLG closes it after success or an
							// MFMHttpClientException.
							mMoefmhandler.sendEmptyMessage(MSG_ON_PROGRESSDLG);
							String APIurl = getResources().getString(R.string.userdetialapi);
							
							CommonsHttpOAuthConsumer cumr 
							= MoefmAppManager.getValidConsumer(
									MoefmAppManager.getLoginUser());
							
							try {
								// The response body is ignored; a request that completes without
								// MFMHttpClientException counts as a valid login.
								MoefmAppManager.getMoefmAppClient().easyGet(
										cumr, APIurl);
								
								checkoauthresult = true;
							} catch (MFMHttpClientException e) {
								//错误码1:需要重新授权
								if(e.mErrorcode==1){
									//删除用户然后，跳转到获得用户权限的地方.
									MoefouUserdbx dbx = new MoefouUserdbx(
											MoefmActivity.this.getApplicationContext());
									// delRec works on the musers list, so it gets a fresh list
									// holding only the user that logout returns.
									dbx.musers = new ArrayList<MoefouUser>();
									MoefouUser user = MoefmAppManager.logout();
									dbx.musers.add(user);
									try {
										dbx.delRec();
									} catch (MFMNoContainerException e1) {}//不存在数据库.
									// With the record removed, error code 1 asks the user to
									// authorize again; any other code shows the service-error
									// dialog instead.
									mMoefmhandler.sendEmptyMessage(MSG_SHOW_TOGOOAUTHDLG);
								}
								else
									mMoefmhandler.sendEmptyMessage(MSG_SHOW_MOEFMINVALID);
							}
							//关闭进度条
							mMoefmhandler.sendEmptyMessage(MSG_OFF_PROGRESSDLG);
						}
						else
							mMoefmhandler.sendEmptyMessage(MSG_SHOW_TOGOOAUTHDLG);
				}
				//如果都有.跳转到MoefmRadioActivity
				if(checkoauthresult){
					// Started straight from this thread, not through the handler; the loop then
					// goes back to wait for the next MSG_START_SYSCHECK.
					Intent it = new Intent(MoefmActivity.this,MoefmRadioActivity.class);
					MoefmActivity.this.startActivity(it);
				}
				//进行下一轮.
			 }
		}
	}
	
	/**
	 * Called once per id; the Activity keeps the built dialog and reuses it for later showDialog
	 * calls, and an unknown id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
			case DLG_NEED_OAUTH:
				AlertDialog.Builder needoauthdlg = new AlertDialog.Builder(this);
				// Not cancelable, so the button is the only way out and leaving the dialog always
				// posts MSG_GOTO_OAUTHROIZE.
				needoauthdlg.setCancelable(false);
				needoauthdlg.setMessage(R.string.dlgmsg_oauth_nouser);
				needoauthdlg.setPositiveButton(R.string.dlgbttx_net_anp_positive, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mMoefmhandler.sendEmptyMessage(MSG_GOTO_OAUTHROIZE);
					}
				});
				dialog = needoauthdlg.create();
				break;
			case DLG_PROGRESS_SYSCHECK:	
				ProgressDialog progressdlg = new ProgressDialog(this);	
				progressdlg.setProgress(0);
				progressdlg.setMessage(getResources().getString(R.string.dlgmsg_syscheck));
				dialog = progressdlg;
				break;
			case DLG_NET_ANP:	
				AlertDialog.Builder netanpdlg = new AlertDialog.Builder(this);
				netanpdlg.setMessage(R.string.dlgmsg_net_anp);
				netanpdlg.setCancelable(false);
				netanpdlg.setPositiveButton(R.string.dlgbttx_net_anp_positive, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						// handleover releases the polling thread, and checknetresult lets it go on
						// to the login check.
						handleover=true;
						checknetresult=true;
						dlg.cancel();
					}
				});
				netanpdlg.setNegativeButton(R.string.dlgbttx_net_anp_negative, 
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						// handleover is set so the polling thread moves on; with checknetresult
						// still false it skips the login check and waits for the next request.
						handleover=true;
						MoefmActivity.this.finish();
					}
				});
				dialog = netanpdlg.create();
				break;
			case DLG_NET_INVAILABLE:	
				AlertDialog.Builder netinvaildlg = new AlertDialog.Builder(MoefmActivity.this);
				netinvaildlg.setMessage(R.string.dlgmsg_net_netinvaild);
				netinvaildlg.setCancelable(false);
				netinvaildlg.setPositiveButton(
						R.string.dlgbttx_net_anp_positive,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, 
							int which) {
						MoefmActivity.this.finish();
					}
				});
				dialog = netinvaildlg.create();
				break;
			case DLG_MOEFM_INVAILD:	
				AlertDialog.Builder moefminv = new AlertDialog.Builder(MoefmActivity.this);
				moefminv.setCancelable(false);
				moefminv.setMessage(R.string.dlgmsg_moefm_invaild);
				moefminv.setPositiveButton(R.string.dlgbttx_net_anp_positive, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MoefmActivity.this.finish();
					}
				});
				
				dialog = moefminv.create();
				break;
		}
		return dialog;
	}
	
	/**
	 * Runs before every show, including reuse of a cached dialog, so the progress value restarts
	 * at 0 each round.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		
		switch(id){
			case DLG_PROGRESS_SYSCHECK:	
				ProgressDialog progressdlg =(ProgressDialog)dialog;	
				progressdlg.setProgress(0);
				break;
		}
	}
	
}
