/*
 * Keeps the user out of AndroidPluginActivity until the offer wall reports 100 points, but only
 * when onCreate finds a network and a remote switch reads "open". Only on that online path does
 * onCreate build the handler, read the switch through ConfigLoader and prepare the activation
 * dialog. On each resume with the gate active, spendPoints asks AppConnect for the balance and
 * deducts 7 points per elapsed day. The balance comes back through getUpdatePoints, which either
 * opens the plugin activity or posts message 1 to show progress. Offline, or with the switch
 * closed, a tap on main2 goes straight through.
 */
package com.sysario.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import cn.waps.AppConnect;
import cn.waps.UpdatePointsNotifier;

import com.khaeon.app.AndroidPluginActivity;
import com.mt.httpservice.ConfigLoader;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ZzzmainActivity extends Activity implements UpdatePointsNotifier{
	/**
	 * Built in onCreate only when a network is present; getUpdatePoints posts message 1 to it.
	 */
	private Handler handler;
	//金币数量
	private int downPoint;
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	//是否有网
	private boolean internetFlag;
	/**
	 * Becomes true only when the config text equals "open", ignoring case; onResume and the main2
	 * click both read it.
	 */
	private boolean opened=false;
	private AlertDialog jihuo;
	private static final String getUrl="http://config.example/app/switch.txt";
	
	private void dialogInvoke(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("尊敬的用户 ,本游戏需要免费下载应用以获得100个金币才能继续游戏。");
		builder.setTitle("[请先激活游戏]");
		builder.setPositiveButton("免费激活", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				AppConnect.getInstance(ZzzmainActivity.this).showAppOffers(ZzzmainActivity.this);
			}
		});
		jihuo = builder.create();
	}
	private void initActivationDialog(){
		dialogInvoke();
	}
	/**
	 * AppConnect calls this because the activity is passed as the notifier to getPoints and
	 * spendPoints. A zero or negative balance is ignored, so downPoint keeps its last value, which
	 * starts at 0. For example, 40 posts message 1, while 120 opens the plugin activity and
	 * finishes this one.
	 */
	public void getUpdatePoints(String currencyName, int points) {
        if(points>0){
        	downPoint=points;
        	if(downPoint<100){
        		//下载列表
        		handler.sendEmptyMessage(1);
        	}else{
        		Intent intent = new Intent(ZzzmainActivity.this,AndroidPluginActivity.class);
				startActivity(intent);
				finish();
        	}
        }
    }
    
    public void getUpdatePointsFailed(String error) {
    	
    }
    /**
     * 是否有网络
     */
	public boolean haveInternet() { 
	    // Stays false if the service lookup throws, so any failure counts as offline.
	    boolean result = false; 
	    try { 
	        ConnectivityManager manger = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
	        NetworkInfo info = manger.getActiveNetworkInfo(); 
	        result = (info != null && info.isConnected()); 
	    } catch (Exception e) { 
		
	    } 
	    return result; 
	} 
	/**
	 * 按经过的天数扣除积分
	 */
	private void spendPoints(){
		// The balance is not returned here; it arrives later in getUpdatePoints.
		AppConnect.getInstance(this).getPoints(this);
		SharedPreferences sharePrefer = ZzzmainActivity.this.getSharedPreferences("score" , Context.MODE_PRIVATE);
		Date date = new Date();
		String nowDate=format.format(date);
		//上次扣除的时间
		String last=sharePrefer.getString("LastTime", null);
		// The first run only records today and deducts nothing.
		if(last==null){
			SharedPreferences.Editor editor = sharePrefer.edit();
			editor.putString("LastTime",nowDate);
			editor.commit();
		}else{
			try {
				Date lastDate = format.parse(last);
				//相差多少天
				long days=(date.getTime()-lastDate.getTime())/DateUtils.DAY_IN_MILLIS;
				// LastTime moves forward only when a deduction happens, so several resumes on the
				// same day deduct once at most.
				if(days>0){
					//每天扣除7个
					AppConnect.getInstance(this).spendPoints((int)(days*7), this);
					SharedPreferences.Editor editor = sharePrefer.edit();
					editor.putString("LastTime",nowDate);
					editor.commit();
				}
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Confirms leaving; "确定" finishes the activity and "取消" only closes the dialog.
	 */
	private void dialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您确定离开吗?");
		builder.setTitle("提示");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ZzzmainActivity.this.finish();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//去除标题
		requestWindowFeature(Window.FEATURE_NO_TITLE);			
		setContentView(R.layout.zzzmain);		
		//是否有网络
		this.internetFlag=haveInternet();
				
		View main2 = this.findViewById(R.id.main2);
		
		main2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(ZzzmainActivity.this.internetFlag){
					// The activation dialog appears only when the switch is open and the last
					// known balance is under 100. Every other case opens the plugin activity.
					if(downPoint<100&&opened){
						jihuo.show();
					}else{
						Intent intent = new Intent(ZzzmainActivity.this,AndroidPluginActivity.class);
						startActivity(intent);
						finish();
					}
				}
				else{
					Intent intent = new Intent(ZzzmainActivity.this,AndroidPluginActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
		if(this.internetFlag){
			handler=new Handler(){
				public void handleMessage(Message msg) {
					if(msg.what==1){
						// Shows how many points are still missing, e.g. a balance of 40 gives 60.
						int havePoint=100-downPoint;
						String info="您已经获得"+downPoint+"金币,您还需要获得"+havePoint+"金币,继续加油!";
						AlertDialog.Builder builder = new AlertDialog.Builder(ZzzmainActivity.this);
						builder.setMessage(info);
						builder.setTitle("提示");
						builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();	
								AppConnect.getInstance(ZzzmainActivity.this).showAppOffers(ZzzmainActivity.this);
							}
						});
						AlertDialog dialog = builder.create();
						dialog.show();
					}	
				};
				
			};
			//换量接入
			AppConnect.getInstance(this);
			AppConnect.getInstance(this).setCrashReport(false);
			//判断开关
	        try {
	        	// Any exception here leaves opened false, so the gate stays off.
	        	String openOffer = ConfigLoader.getConfig(getUrl);
				if(openOffer!=null&& "open".equalsIgnoreCase(openOffer)){
					opened=true;
				}
			} catch (Exception e) {
				opened=false;
			}
	        // jihuo is created only on this online path, and the click handler shows it only when
	        // internetFlag is true.
	        initActivationDialog();	
		}
	}
	
	@Override
	protected void onResume() {
		// Checks connectivity again here, unlike internetFlag, which is fixed at creation.
		if(haveInternet() &&opened){
			spendPoints();
		}
		super.onResume();
	}
	@Override
	protected void onDestroy() {
		//关闭AppConnect
		if(this.internetFlag){
			// Closes AppConnect only when onCreate set it up.
			AppConnect.getInstance(this).close();
		}
		super.onDestroy();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		// Only the first press opens the dialog; key repeats fall through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dialog();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
