/*
 * Builds the settings screen: it reads the current user's profile from the application object,
 * shows account, version and VIP state, and wires each row, switch and button to an action. A
 * switch change posts the new 0/1 state with the session token to the server, writes it to the
 * in-memory profile and stores it through UserDetailDao. Most rows open SettingInnerActivity with
 * a title and a key, while clearing data and logging out go through a confirmation dialog first.
 * The activity joins the application's activity list on create and leaves it on destroy, and full
 * exit finishes every screen in that list.
 */
package com.selneria.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selneria.R;
import com.selneria.bean.Region;
import com.selneria.bean.UserProfile;
import com.selneria.bean.Envelope;
import com.selneria.bean.AppPrefs;
import com.selneria.jdbc.UserDetailDao;
import com.selneria.jdbc.FriendDao;
import com.selneria.jdbc.ChatHistoryDao;
import com.selneria.jdbc.SessionDao;
import com.selneria.ui.SwitchButton;
import com.selneria.util.TransitionUtil;
import com.selneria.util.DialogUtil;
import com.selneria.util.AppUtils;
import com.selneria.util.UpdateChecker;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingActivity extends Activity{

	/**
	 * Logs the user out and opens the login screen, but leaves the process running, unlike
	 * appLogoutButton.
	 */
	private Button logoutButton = null; //注销，退出显示登录界面
	private MainApplication application = null;
	/**
	 * Holds the activity itself, because inside the anonymous listeners below "this" refers to the
	 * listener, not the activity.
	 */
	private Context context = null;
	private LinearLayout checkUpdateLayout = null;
    private LinearLayout aboutLayout = null;
    private LinearLayout feedbackLayout = null;
    private LinearLayout soundLayout = null;
    private LinearLayout vibrateLayout = null;
    private LinearLayout clearChatLayout = null;
    private LinearLayout clearOfflineLayout = null; //清空离线访客
    private LinearLayout visitorMonitorLayout = null; //访客监控
    private LinearLayout vipLayout = null; //vip
    private TextView accountText = null;
    private TextView versionText = null;
    private SwitchButton molestSwitch = null;
    private SwitchButton noticeSwitch = null; //通知开关
    private SwitchButton mobileMsgSwitch = null; //手机消息接收
    /**
     * Full exit: finishes every registered activity and then kills the process.
     */
    private Button appLogoutButton = null; //注销退出
    /**
     * Fetched once in onCreate; the switch listeners read application.getSettings() again on each
     * change, while the account label and both clear handlers use this captured reference.
     */
    private UserProfile userInfo = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_layout);
		
		this.context = this;
		application = (MainApplication)getApplicationContext();		
		// This registration pairs with the removal in onDestroy; the exit handler walks this list
		// to finish open screens.
		application.getActivities().add(this);
		userInfo = application.getSettings();

		// The VIP badge is only made visible here for VIP users; otherwise the layout's own
		// visibility stands.
		if(userInfo.isM_vip()) {
			ImageView vipView = (ImageView)findViewById(R.id.iv_vip);
            vipView.setVisibility(ImageView.VISIBLE);
		}
		
		accountText = (TextView)findViewById(R.id.tv_setting_account);
		versionText = (TextView)findViewById(R.id.tv_setting_version);
		// Shows "V" followed by the version name, so a version name of 1.2 is displayed as V1.2.
		versionText.setText("V"+UpdateChecker.getVersionName(this));
		logoutButton = (Button)findViewById(R.id.seting_logout);
		checkUpdateLayout = (LinearLayout)this.findViewById(R.id.ll_checkupdate);
	    aboutLayout = (LinearLayout)this.findViewById(R.id.ll_setting_about);
	    feedbackLayout = (LinearLayout)this.findViewById(R.id.ll_setting_feedback);
	    soundLayout = (LinearLayout)this.findViewById(R.id.ll_soundTs);
	    vibrateLayout = (LinearLayout)this.findViewById(R.id.ll_vibrateTs);
	    visitorMonitorLayout = (LinearLayout)this.findViewById(R.id.ll_visitor_monitor);
	    clearChatLayout = (LinearLayout)this.findViewById(R.id.ll_setting_clean_chathistory);
	    clearOfflineLayout = (LinearLayout)this.findViewById(R.id.ll_setting_clean_offlinevisitor);
	    vipLayout = (LinearLayout)this.findViewById(R.id.ll_setting_vip);
	    appLogoutButton = (Button)this.findViewById(R.id.app_logout_btn);
	    //开关切换
        noticeSwitch = (SwitchButton)findViewById(R.id.notice_switchbtn);
        // Only a stored value of exactly 1 turns the switch on; any other value leaves it as the
        // layout set it.
        if(userInfo.getNoticeIf() == 1) noticeSwitch.setChecked(true);
        noticeSwitch.setVisibility(SwitchButton.VISIBLE);
        noticeSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener(){
			@Override
			public void checkedChange(boolean isChecked) {
				Map<String, String> params = new HashMap<String, String>();
				// Maps the boolean to the 0/1 form used by the server and the database: checked
				// gives state 1, which is sent as the string "1".
				Integer state = 0;
				if(isChecked) state = 1;
				params.put("tokenId", application.getSettings().getTokenId());
				params.put("state", "" + state);
				// No result of the request is read here; the in-memory profile and the stored
				// field are updated right after it either way.
				AppUtils.sendPostRequest(context, "/mobile/updateNoticeIf.800", params);
				application.getSettings().setNoticeIf(state);
				UserDetailDao userDao = new UserDetailDao(context);
				// Writes the same 0/1 value under the named column, so the stored profile matches
				// the in-memory one.
				userDao.updateIntField("noticeIf", state);
			}
        });
        //全局免打扰设置
        molestSwitch = (SwitchButton)findViewById(R.id.molest_switchbtn);
        // Global do-not-disturb follows the same post, memory and database path, stored under
        // molestIf.
        if(userInfo.getMolestIf() == 1) molestSwitch.setChecked(true);
        molestSwitch.setVisibility(SwitchButton.VISIBLE);
        molestSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener(){
			@Override
			public void checkedChange(boolean isChecked) {
				Map<String, String> params = new HashMap<String, String>();
				Integer state = 0;
				if(isChecked) state = 1;
				params.put("tokenId", application.getSettings().getTokenId());
				params.put("state", "" + state);
				AppUtils.sendPostRequest(context, "/mobile/updateMolestIf.800", params);
				application.getSettings().setMolestIf(state);
				UserDetailDao userDao = new UserDetailDao(context);
				userDao.updateIntField("molestIf", state);
			}
        });
        //手机消息接收
        mobileMsgSwitch = (SwitchButton)findViewById(R.id.mobilemsg_switchbtn);
        if(userInfo.getMobileMsg() == 1) mobileMsgSwitch.setChecked(true);
        mobileMsgSwitch.setVisibility(SwitchButton.VISIBLE);
        mobileMsgSwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener(){
			@Override
			public void checkedChange(boolean isChecked) {
				Integer state = 0;
				if(isChecked) state = 1;
				// Turning this on is VIP-only: a non-VIP user trying to enable it gets a notice
				// and the switch is set back to off, and nothing is sent or stored for that
				// attempt. Turning it off always follows the normal post-and-store path.
				if(state == 1 && !application.getSettings().isM_vip()) {
					DialogUtil.ToastDialog(getParent(), "手机消息设置", "设置失败,免费用户无权在PC登录时手机同时接收消息.");
					mobileMsgSwitch.setChecked(false);
				} else {
					Map<String, String> params = new HashMap<String, String>();
					params.put("tokenId", application.getSettings().getTokenId());
					params.put("state", "" + state);
					AppUtils.sendPostRequest(context, "/mobile/updateMobileMsg.800", params);
					application.getSettings().setMobileMsg(state);
					UserDetailDao userDao = new UserDetailDao(context);
    				userDao.updateIntField("mobileMsg", state);
				}
			}
        });
        //注销
        appLogoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context).setTitle("退出登录").setMessage("确认退出登录吗?").setIcon(
				android.R.drawable.ic_dialog_info).setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The background socket service is stopped first; when debug logging
							// is on, whether it still reports running is written to the debug log.
							Intent service = new Intent(context, SocketService.class);
							stopService(service);
					        if(new AppPrefs(application).getDebugIf()) {
					        	AppUtils.writeDebugLog(application, "exist service state = " + AppUtils.isServiceRunning(context));
					        }
							
							// The web socket is closed and the application shut down before any
							// screen is finished.
							application.getWebSocket().disconnect();
							application.shutdown();
							if(new AppPrefs(application).getDebugIf()) {
					        	AppUtils.writeDebugLog(context, " logout..click.....");
					        }
							// Finishes each registered activity, skipping null entries, and then
							// kills this process, so the app ends completely rather than returning
							// to another screen.
							List<Activity> activities = application.getActivities();
							for(Activity act : activities) {								
								if(act != null) act.finish();
							}
							
							android.os.Process.killProcess(android.os.Process.myPid());
						}
				}).setNegativeButton("返回",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
				}).show();
				
			}
		});
        
        
		accountText.setText(userInfo.getRealName()+"("+userInfo.getEp()+")");
		
		logoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike the exit button, this path disconnects, opens LoginActivity, shuts the
				// application down and then stops the socket service; it finishes no activities
				// itself.
				new AlertDialog.Builder(context).setTitle("退出登录").setMessage("确认注销该用户吗?").setIcon(
                android.R.drawable.ic_dialog_info).setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if(new AppPrefs(application).getDebugIf()) {
                                	AppUtils.writeDebugLog(context, " logout..click .exit....");
                                }
                                application.getWebSocket().disconnect();
                                Intent intent = new Intent();
                                intent.setClass(context, LoginActivity.class);
                            	startActivity(intent);
                            	application.shutdown();
                            	
                            	Intent service = new Intent(context, SocketService.class);
                    			stopService(service);
                                if(new AppPrefs(application).getDebugIf()) {
                                	AppUtils.writeDebugLog(application, "exist service state = " + AppUtils.isServiceRunning(context));
                                }
                            }
                }).setNegativeButton("返回",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                }).show();
			}
		});
		
		checkUpdateLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Runs an update check, then records the application's server time as the last
				// check time; that time is stored whatever the check finds.
				UpdateChecker updateChecker = new UpdateChecker(context);
				updateChecker.checkForUpdate(1);
				AppPrefs appPrefs = new AppPrefs(application);
				appPrefs.setLastCheckTime(application.getServerTime());
			}
			
	    });
		
		aboutLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each detail row uses this launch pattern: SET_TITLE and SET_KEY pass a title and
				// a key, here "about", to the target activity, and the transition animation is set
				// before startActivity so it applies to this launch.
				Intent intent = new Intent(context, SettingInnerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("SET_TITLE", "关于");
				intent.putExtra("SET_KEY", "about");
				TransitionUtil.set(R.anim.in_froms_right, R.anim.out_to_left);
				context.startActivity(intent);
			}
			
	    });
		
		vipLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Same launch pattern as the about row, with the key "vip".
				Intent intent = new Intent(context, SettingInnerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("SET_TITLE", "手机版VIP特权说明");
				intent.putExtra("SET_KEY", "vip");
				TransitionUtil.set(R.anim.in_froms_right, R.anim.out_to_left);
				context.startActivity(intent);
			}
			
	    });
		
		feedbackLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SettingInnerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("SET_TITLE", "反馈建议");
				intent.putExtra("SET_KEY", "feedback");
				TransitionUtil.set(R.anim.in_froms_right, R.anim.out_to_left);
				context.startActivity(intent);
			}
			
	    });
		
		soundLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SettingInnerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("SET_TITLE", "声音提示");
				// Same launch pattern with the key "soundSet"; the vibration and visitor monitor
				// rows below differ only in title and key.
				intent.putExtra("SET_KEY", "soundSet");
				TransitionUtil.set(R.anim.in_froms_right, R.anim.out_to_left);
				context.startActivity(intent);
			}
			
	    });
		
		vibrateLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SettingInnerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("SET_TITLE", "震动提示");
				intent.putExtra("SET_KEY", "vibrateSet");
				TransitionUtil.set(R.anim.in_froms_right, R.anim.out_to_left);
				context.startActivity(intent);
			}
			
	    });
		
		visitorMonitorLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, SettingInnerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("SET_TITLE", "浏览访客监控选项");
				intent.putExtra("SET_KEY", "monitorVisitor");
				TransitionUtil.set(R.anim.in_froms_right, R.anim.out_to_left);
				context.startActivity(intent);
			}
			
	    });
		
		//清空某用户的聊天记录
		clearChatLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context).setTitle("清空聊天记录").setMessage("清空后无法恢复,确认执行该操作码?").setIcon(
				android.R.drawable.ic_dialog_info).setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Chat history is deleted by the user id, but sessions by the member
							// id; both come from the same current profile.
							ChatHistoryDao chatDao = new ChatHistoryDao(context);
							chatDao.deleteByUser(userInfo.getUserId());
							SessionDao sessionDao = new SessionDao(context);
							sessionDao.deleteByMember(userInfo.getMemberId());
							
							// The media root is the external storage root, then the package name,
							// then the user's ep value; for an ep of abc the folders cleared are
							// <root>/<package>/abc/sounds and <root>/<package>/abc/images.
							String sdPath = Environment.getExternalStorageDirectory() + File.separator + application.getPackageName() + File.separator + userInfo.getEp();
							
							//删除该用户的所有聊天声音或图片
							AppUtils.deleteDirectory(sdPath+File.separator+"sounds"); 
							AppUtils.deleteDirectory(sdPath+File.separator+"images");
							
							//创建声音和图片文件夹
							new File(sdPath+File.separator+"sounds").mkdirs();
							new File(sdPath+File.separator+"images").mkdirs();
							
							
							// The success toast is shown without checking whether the deletes or
							// the folder creation succeeded.
							Toast.makeText(context, "聊天记录已清空!", Toast.LENGTH_SHORT).show();
						}
				}).setNegativeButton("返回",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
				}).show();
			}
		});
		
		//清空离线访客
		clearOfflineLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context).setTitle("清空离线访客").setMessage("清空后无法恢复,确认执行该操作码?").setIcon(
				android.R.drawable.ic_dialog_info).setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							//发出广播
							Envelope envelope = new Envelope(Region.CLEAR_VISITORS);
							Intent intent = new Intent();
							intent.setAction("com.selneria.message");
						    intent.putExtra("message", envelope);
							sendBroadcast(intent);
							
							FriendDao friendDao = new FriendDao(context);
							friendDao.deleteOfflineVisitors(userInfo.getMemberId());
						}
				}).setNegativeButton("返回",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
				}).show();
			}
		});
	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Returning true consumes the back key, so pressing back on this screen does nothing;
	    // every other key gets the default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;				
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
    protected void onDestroy() {
       // Removes this instance from the shared list so later exit loops do not try to finish a
       // destroyed screen.
       application.getActivities().remove(this); 
       super.onDestroy();
    }
}
