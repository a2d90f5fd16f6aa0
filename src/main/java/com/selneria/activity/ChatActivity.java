package com.selneria.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.selneria.R;
import com.selneria.adapter.FilterableArrayAdapter;
import com.selneria.adapter.PhraseExpandableAdapter;
import com.selneria.adapter.ChatMessageAdapter;
import com.selneria.bean.Region;
import com.selneria.bean.StationRecord;
import com.selneria.bean.UserProfile;
import com.selneria.bean.ChatMessage;
import com.selneria.bean.Envelope;
import com.selneria.bean.AppPrefs;
import com.selneria.bean.TreeNode;
import com.selneria.bean.NamedItem;
import com.selneria.jdbc.PhraseDao;
import com.selneria.jdbc.FriendDao;
import com.selneria.jdbc.ChatHistoryDao;
import com.selneria.jdbc.SessionDao;
import com.selneria.ui.ChatListView;
import com.selneria.ui.PullDownListView;
import com.selneria.util.HashUtil;
import com.selneria.util.DialogUtil;
import com.selneria.util.VoiceRecorder;
import com.selneria.util.HtmlImageGetter;
import com.selneria.util.AppUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements PullDownListView.OnPullDownListener, View.OnClickListener,
		View.OnTouchListener {
	public static final int NONE = 0;
	public static final int PHOTOGRAPH = 1;// 拍照
	public static final int PHOTOCHOOSE = 2;// 相册选择
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * This is the paging cursor for history. It starts at server time so the first page ends at
	 * now.
	 */
	private Long historyEndTime = 0L;
	private Button backButton;
	private UserProfile currentUser;
	private ImageButton chatInfoButton;
	private MainApplication app = null;
	private List<ChatMessage> chatList = new ArrayList<ChatMessage>();
	private StationRecord peerUser;
	private PullDownListView pullListView;
	private ChatListView messageListView;
	private ChatMessageAdapter chatAdapter;
	private Handler uiHandler = null;
	private Integer inputMode = 0;// 0:语音,1:文本,2:录音
	private Button sendButton;
	private ImageView sendEmotIcon, sendMoreIcon;
	private AutoCompleteTextView inputEdit;
	private Boolean moreVisible = false;
	private GridView emotGridView = null;// 表情
	private GridView otherGridView = null;// 功能扩展
	private RelativeLayout bottomOtherLayout;
	private Context activityContext;
	private Integer panelType = 0;// 0:表情,1:更多
	private RelativeLayout predictMsgLayout;
	private Integer selectedService = -1;
	private ImageView volumeIcon;

	private VoiceRecorder voiceRecorder;
	private int recordState = 1;
	private String audioFileName;
	private long recordStartTime;
	private long recordEndTime;

	private Handler handler = new Handler();
	private View rcChatPopup;
	private LinearLayout voiceRecordingLayout;
	private LinearLayout voiceLoadingLayout;
	private LinearLayout voiceTooShortLayout;

	private boolean recordTooShort = false;// 标志手指离开的时候，录音是不是已经太短了

	private Boolean phraseDialogCreated = false;
	private AlertDialog phraseDialog = null;
	/**
	 * Starting at creation time means a send within the first second already counts toward the
	 * burst.
	 */
	private Long lastSendTime = System.currentTimeMillis();
	private Integer sendBurstCount = 0;// 1秒以内连续发送的消息数
	private Boolean sendBlocked = false;

	private FilterableArrayAdapter<TreeNode> phraseAdapter;

	// 录音处理
	private Runnable stopRecordRunnable = new Runnable() {
		@Override
		public void run() {
			stopRecording();
		}
	};

	private Runnable amplitudeRunnable = new Runnable() {
		@Override
		public void run() {
			double amp = voiceRecorder.getAmplitude();
			updateDisplay(amp);
			handler.postDelayed(amplitudeRunnable, POLL_INTERVAL);
			// The self-post above comes first so polling continues. finishVoiceRecord then calls
			// stopRecording, which removes that pending post. (int)(elapsed/1000) > 90 is first
			// true at 91 s. Polling every 300 ms, the stop lands at most one interval after that.
			if ((int) ((app.getServerTime() - recordStartTime) / 1000) > 90) {
				finishVoiceRecord();
			}
		}
	};

	// 加载常用短语
	Runnable loadPhrasesRunnable = new Runnable() {
		@Override
		public void run() {
			PhraseDao phraseDao = new PhraseDao(activityContext);
			List<TreeNode> records = phraseDao.findSubPhrases(currentUser.getMemberId());
			phraseAdapter.setObjects(records);
			phraseAdapter.notifyDataSetChanged();
		}
	};

	// 图片或语音上传失败时告知
	Runnable sendFailedRunnable = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(activityContext, "消息发送失败,请检查网络是否正常.", Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	public void onMessageReceived(Envelope message) {
		Object content = message.getContent();
		Region type = message.getRegion();
		switch (type) {
		case FRIEND_MESSAGE:
			appendMessage((ChatMessage) content);
			// A newly arrived friend message clears the bar; an empty string renders as no text.
			showPredictMessage("");// 清空消息预知的消息
			break;
		case ONLINE_STATE:
			onOnlineChanged((Boolean) content);
			break;
		case SYSTEM_MESSAGE:
			addSystemMessage((String) content);
			break;
		case SELF_STATE_CHANGED:// 刷新朋友名称
			refreshSubName();
			break;
		case VISITOR_OFFLINE_ALERT:
			String offText = peerUser.getTitle() + "已经离线！";
			addSystemMessage(offText);
			// Only peers whose key is longer than 32 characters get onOnlineChanged(false) here.
			if (peerUser.getKey().length() > 32) {
				onOnlineChanged(false);
			}
			refreshSubName();
			break;
		case VISITOR_TRANSFER:
			addSystemMessage((String) content);
			refreshSubName();// 刷新朋友名称
			break;
		case TYPING_HINT:
			showTypingHint((String) content);
			break;
		case PREDICT_MESSAGE:// 提供消息预知
			showPredictMessage((String) content);
			break;
		}
	}

	View.OnKeyListener keyListener = new View.OnKeyListener() {
		// 点击虚拟键盘的回车按钮
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled = false;
			if (keyCode == KeyEvent.KEYCODE_ENTER) {
				send();// 发送
				handled = true;
			}
			return handled;
		}
	};

	Runnable restoreSubNameRunnable = new Runnable() {
		@Override
		public void run() {
			subNameText.setText(AppUtils.getStatusText(app.getCurrentUser().getUserStateType(), 0));
		}
	};

	/**
	 * Message text is rendered as HTML, with inline images loaded by HtmlImageGetter into the same
	 * view.
	 */
	public void showPredictMessage(String message) {
		predictMsgText.setText(Html.fromHtml(message, new HtmlImageGetter(activityContext, predictMsgText), null));
	}

	private TextView subNameText;
	private TextView chatNameText;// 当前chat的标题
	private TextView predictMsgText;
	private Boolean predictEnabled = true;

	public void refreshSubName() {
		if (peerUser != null) {
			subNameText.setText(AppUtils.getStatusText(peerUser.getUserStateType(), 0));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_layout);
		activityContext = this;
		app = (MainApplication) getApplicationContext();
		// Registered here and removed in onDestroy. The chatting flag is set and cleared in the
		// same pair.
		app.getActivities().add(this);
		AppPrefs appPrefs = new AppPrefs(app);
		appPrefs.setChating(true);
		uiHandler = new Handler();
		currentUser = app.getSettings();
		peerUser = app.getCurrentUser();
		historyEndTime = app.getServerTime();
		// 初始化
		pullListView = (PullDownListView) findViewById(R.id.listview);
		pullListView.setOnPullDownListener(this);
		messageListView = pullListView.getListView();
		sendButton = (Button) findViewById(R.id.chat_send);
		subNameText = (TextView) findViewById(R.id.chat_sub_name);
		refreshSubName();
		// 消息预知
		predictMsgLayout = (RelativeLayout) findViewById(R.id.rl_predict_msg);
		predictMsgText = (TextView) findViewById(R.id.tv_predict_msg);
		// The predict bar and the four extra menu items are enabled only when the peer's key is
		// longer than 32 characters and does not start with "COM_". Otherwise the bar is collapsed
		// to height 0.
		if (peerUser.getKey().length() > 32 && !peerUser.getKey().startsWith("COM_")) {
			predictEnabled = true;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) predictMsgLayout.getLayoutParams();
			AppPrefs appPrefs2 = new AppPrefs(app);
			if (appPrefs2.getPridictState()) {
				// The bar is shown or hidden by layout height, 80 or 0 px, rather than by
				// visibility. The saved predict state decides the starting height.
				lp.height = 80;
			} else {
				lp.height = 0;
			}
			predictMsgLayout.setLayoutParams(lp);
		} else {// 关闭消息预知功能
			predictEnabled = false;
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) predictMsgLayout.getLayoutParams();
			lp.height = 0;
			predictMsgLayout.setLayoutParams(lp);
		}
		backButton = (Button) findViewById(R.id.chat_back);
		backButton.setOnClickListener(this);
		chatNameText = (TextView) findViewById(R.id.chat_name);
		chatNameText.setText(peerUser.getTitle());
		inputEdit = (AutoCompleteTextView) findViewById(R.id.chat_editmessage);
		inputEdit.setOnKeyListener(keyListener);// 监听输入框上的回车按钮
		// 表情与更多按钮
		sendEmotIcon = (ImageView) findViewById(R.id.iv_sendEmot);
		sendMoreIcon = (ImageView) findViewById(R.id.iv_sendMore);
		bottomOtherLayout = (RelativeLayout) findViewById(R.id.rl_bottoms_other);
		emotGridView = (GridView) findViewById(R.id.chat_emot_gv);
		createGridView(emotGridView);
		otherGridView = (GridView) findViewById(R.id.chat_other_button_gv);
		// 聊天留言栏上的信息按钮
		chatInfoButton = (ImageButton) findViewById(R.id.chat_info_btn);
		chatInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 查看联系人信息
				Intent intent = new Intent(activityContext, InfoActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activityContext.startActivity(intent);
				overridePendingTransition(R.anim.in_froms_right, R.anim.out_to_left);
			}
		});

		ArrayList<HashMap<String, Object>> moreItems = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> photoItem = new HashMap<String, Object>();
		photoItem.put("ItemImage", R.drawable.photo);
		photoItem.put("ItemText", "照片");
		moreItems.add(photoItem);
		HashMap<String, Object> cameraItem = new HashMap<String, Object>();
		cameraItem.put("ItemImage", R.drawable.camera);
		cameraItem.put("ItemText", "拍照");
		moreItems.add(cameraItem);

		HashMap<String, Object> phraseItem = new HashMap<String, Object>();
		phraseItem.put("ItemImage", R.drawable.phrase);
		phraseItem.put("ItemText", "短语");
		moreItems.add(phraseItem);

		// 消息预知的选项
		if (predictEnabled) {
			HashMap<String, Object> predictItem = new HashMap<String, Object>();
			predictItem.put("ItemImage", R.drawable.predict);
			predictItem.put("ItemText", "消息预知");
			moreItems.add(predictItem);

			HashMap<String, Object> transferItem = new HashMap<String, Object>();
			transferItem.put("ItemImage", R.drawable.transfer);
			transferItem.put("ItemText", "访客转接");
			moreItems.add(transferItem);

			HashMap<String, Object> assistItem = new HashMap<String, Object>();
			assistItem.put("ItemImage", R.drawable.assist);
			assistItem.put("ItemText", "协助对话");
			moreItems.add(assistItem);

			HashMap<String, Object> endTalkItem = new HashMap<String, Object>();
			endTalkItem.put("ItemImage", R.drawable.endtalk);
			endTalkItem.put("ItemText", "结束对话");
			moreItems.add(endTalkItem);
		}

		HashMap<String, Object> clearItem = new HashMap<String, Object>();
		clearItem.put("ItemImage", R.drawable.clear);
		clearItem.put("ItemText", "清空对话");
		moreItems.add(clearItem);

		SimpleAdapter moreAdapter = new SimpleAdapter(this, moreItems, R.layout.img_text_bt, // ImageText的布局
				new String[] { "ItemImage", "ItemText" }, new int[] { R.id.imgview, R.id.textview });// 填入imgview和textview两个视图中

		otherGridView.setAdapter(moreAdapter);
		otherGridView.setNumColumns(4);
		otherGridView.setHorizontalSpacing(1);
		otherGridView.setVerticalSpacing(10);
		otherGridView.setGravity(Gravity.CENTER);
		otherGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {// 其它功能点击事件
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Actions are chosen by the item's label, so a label above and its string
						// here must change together.
						HashMap<String, Object> item = (HashMap<String, Object>) parent.getItemAtPosition(position);// 获取点击项的HashMap
						String itemName = (String) item.get("ItemText");
						if ("照片".equals(itemName)) {
							// 图库
							Intent intent = new Intent(Intent.ACTION_PICK, null);
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_UNSPECIFIED);
							startActivityForResult(intent, PHOTOCHOOSE);
						} else if ("拍照".equals(itemName)) {
							// 照相
							Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
							startActivityForResult(cameraIntent, PHOTOGRAPH);
						} else if ("消息预知".equals(itemName)) {
							// 消息预知功能
							RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) predictMsgLayout
									.getLayoutParams();
							AppPrefs appPrefs = new AppPrefs(app);
							if (!appPrefs.getPridictState()) {
								lp.height = 80;
								appPrefs.setPridictState(true);
							} else {
								lp.height = 0;
								appPrefs.setPridictState(false);
							}
							predictMsgLayout.setLayoutParams(lp);
						} else if ("访客转接".equals(itemName)) {
							// 访客转接
							final List<String> items = new ArrayList<String>();
							FriendDao friendDao = new FriendDao(activityContext);
							final List<StationRecord> recordList = friendDao.findFriends(app.getSettings()
									.getMemberId(), 1);
							// agents is filled in step with items, so a dialog index maps directly
							// to the chosen record. Only records whose key is exactly 32
							// characters are listed.
							final List<StationRecord> agents = new ArrayList<StationRecord>();// 与 items 一一对应
							for (int i = 0; i < recordList.size(); i++) {
								StationRecord record = recordList.get(i);
								if (record.getKey().length() == 32) {
									StringBuffer sb = new StringBuffer();
									sb.append(record.getTitle()).append("(").append(record.getSubtitle()).append(")-")
											.append(AppUtils.getStatusText(record.getUserStateType(), 0));
									items.add(sb.toString());
									agents.add(record);
								}
							}
							String[] itemArray = new String[items.size()];
							AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
							builder.setIcon(R.drawable.icon_notice);
							builder.setTitle("选择客服人员");
							// selectedService is a field, so the last choice is preselected the
							// next time the dialog opens. The initial -1 checks nothing, and OK
							// then sends nothing.
							builder.setSingleChoiceItems(items.toArray(itemArray), selectedService,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											selectedService = which;
										}
									});
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {// 响应事件
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// 未选择时不转接
													StationRecord serviceUser = selectedService >= 0 ? agents
															.get(selectedService) : null;
													if (serviceUser != null) {
														try {
															JSONObject json = new JSONObject();
															json.put("method", "turnVisitor");
															json.put("visitorId", app.getCurrentUser().getKey());
															json.put("friendId", serviceUser.getKey());
															app.getWebSocket().sendTextMessage(json.toString());// 访客转接
														} catch (Exception e) {
														}
													}
												}
											});
							builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {

								}
							});
							builder.create().show();
						} else if ("协助对话".equals(itemName)) {
							// 协助对话
							final List<String> items = new ArrayList<String>();
							final List<Boolean> states = new ArrayList<Boolean>();
							FriendDao friendDao = new FriendDao(activityContext);
							final List<StationRecord> recordList = friendDao.findFriends(app.getSettings()
									.getMemberId(), 1);
							final List<StationRecord> agents = new ArrayList<StationRecord>();// 与 items 一一对应
							for (int i = 0; i < recordList.size(); i++) {
								StationRecord record = recordList.get(i);
								if (record.getKey().length() == 32) {
									StringBuffer sb = new StringBuffer();
									sb.append(record.getTitle()).append("(").append(record.getSubtitle()).append(")-")
											.append(AppUtils.getStatusText(record.getUserStateType(), 0));
									items.add(sb.toString());
									agents.add(record);
									states.add(false);
								}
							}
							String[] itemArray = new String[items.size()];
							final Boolean[] stateArray = new Boolean[items.size()];
							states.toArray(stateArray);
							AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
							builder.setIcon(R.drawable.icon_notice);
							builder.setTitle("选择客服人员");
							// A null checked array starts every row unchecked, matching the false
							// values in stateArray.
							builder.setMultiChoiceItems(items.toArray(itemArray), null,
									new DialogInterface.OnMultiChoiceClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which, boolean isChecked) {
											if (isChecked) {
												stateArray[which] = true;
											} else {
												stateArray[which] = false;
											}
										}
									});
							builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {// 响应事件
												@Override
												public void onClick(DialogInterface dialog, int which) {
													StringBuffer userIds = new StringBuffer();
													for (int i = 0; i < stateArray.length; i++) {
														Boolean state = stateArray[i];
														if (state) {
															StationRecord serviceUser = agents.get(i);
															if (serviceUser != null) {
																userIds.append(serviceUser.getKey()).append(",");
															}
														}
													}
													if (userIds.length() > 0) {
														// Drops the trailing comma, e.g. "a,b," becomes
														// "a,b".
														String allIds = userIds.substring(0, userIds.length() - 1);
														try {
															JSONObject json = new JSONObject();
															json.put("method", "addToMultiChat");
															json.put("visitorId", app.getCurrentUser().getKey());
															json.put("friendId", app.getSettings().getUserId());
															json.put("userIds", allIds);
															app.getWebSocket().sendTextMessage(json.toString());// 协助对话
														} catch (Exception e) {
														}
													}
												}
											});
							builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							});
							builder.create().show();
						} else if ("清空对话".equals(itemName)) {
							new AlertDialog.Builder(activityContext)
									.setTitle("清空聊天记录")
									.setMessage("确认要清空当前对话的聊天记录吗?")
									.setIcon(android.R.drawable.ic_dialog_info)
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											ChatHistoryDao chatHistoryDao = new ChatHistoryDao(activityContext);
											chatHistoryDao.deleteByUserAndFriend(currentUser.getUserId(), peerUser
													.getKey());
											// 清除SESSION表的消息数量
											SessionDao sessionDao = new SessionDao(activityContext);
											sessionDao.clearMsgNum(currentUser.getMemberId(), peerUser.getKey());
											// 设置聊天中的页面控件
											Envelope envelope = new Envelope(Region.CLEAR_CHAT);
											envelope.setContent(peerUser.getKey());
											Intent intent = new Intent();
											intent.setAction("com.selneria.message");
											intent.putExtra("message", envelope);
											sendBroadcast(intent);
											chatList.clear();
											chatAdapter.notifyDataSetChanged();
										}
									}).setNegativeButton("返回", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).show();
						} else if ("结束对话".equals(itemName)) {
							new AlertDialog.Builder(activityContext)
									.setTitle("结束对话")
									.setMessage("确认要结束对话吗?")
									.setIcon(android.R.drawable.ic_dialog_info)
									.setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											try {
												JSONObject json = new JSONObject();
												json.put("method", "deleteVisitorConn");
												json.put("friendId", app.getCurrentUser().getKey());
												app.getWebSocket().sendTextMessage(json.toString());// 结束与客服的对话
											} catch (Exception e) {
											}
										}
									}).setNegativeButton("返回", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									}).show();
						} else if ("短语".equals(itemName)) {// 常用短语
							// The phrase dialog is built once and then only shown and hidden.
							// syncPhrases cancels it and clears this flag, so the next open
							// rebuilds it from the database.
							if (!phraseDialogCreated) {// 首次打开时创建对话框
								PhraseDao phraseDao = new PhraseDao(activityContext);
								final List<TreeNode> groups = phraseDao.findPhrasesByParent(currentUser.getMemberId(), 0);
								for (int i = 0; i < groups.size(); i++) {
									TreeNode node = groups.get(i);
									List<TreeNode> childList = phraseDao.findPhrasesByParent(currentUser.getMemberId(),
											node.getPhraseId());
									node.setChildren(childList);
								}
								LinearLayout linearLayoutMain = new LinearLayout(activityContext);
								linearLayoutMain.setLayoutParams(new RelativeLayout.LayoutParams(
										RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
								View phraseView = LinearLayout.inflate(activityContext, R.layout.phrase_layout, null);
								ExpandableListView phraseListView = (ExpandableListView) phraseView
										.findViewById(R.id.phrase_list_view);
								phraseListView.setGroupIndicator(null);
								phraseListView.setDivider(null);
								ExpandableListAdapter adapter = new PhraseExpandableAdapter(activityContext, groups);
								phraseListView.setAdapter(adapter);

								phraseListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
									@Override
									public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
											int childPosition, long id) {
										TreeNode node = groups.get(groupPosition);
										TreeNode phraseNode = node.getChildren().get(childPosition);
										if (phraseNode != null) {
											sendMessage(phraseNode.getMessage(), 1, 0);
											// hide keeps the dialog for reuse; dismissing it would
											// break the next show in the else branch.
											phraseDialog.hide();
										}
										return false;
									}
								});
								phraseDialog = new AlertDialog.Builder(activityContext).setTitle("常用短语")
										.setView(phraseView)
										.setPositiveButton("更新", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												new AlertDialog.Builder(activityContext)
														.setTitle("更新短语")
														.setMessage(
																"如果您在服务器端修改过常用短语请点击\"确定\"进行同步,否则点击\"返回\"取消同步!")
														.setIcon(android.R.drawable.ic_dialog_info)
														.setPositiveButton("确定",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(DialogInterface dialog, int which) {
																		syncPhrases();
																	}
																}).setNegativeButton("返回", new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
															}
														}).show();
											}
										}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												phraseDialog.hide();
											}
										}).create();
								phraseDialog.setCanceledOnTouchOutside(false);
								phraseDialog.show();
								// 获取屏幕对话框的宽度和高度
								int width = AppUtils.getScreenWidth(activityContext);
								int height = AppUtils.getScreenHeight(activityContext);
								// The window size is set after show, which fills the screen with
								// the dialog.
								phraseDialog.getWindow().setLayout(width, height);
								phraseDialogCreated = true;
								phraseListView.expandGroup(0);
							} else {
								phraseDialog.show();
								phraseDialog.show();
							}
						}
					}
				});

		// 更多按钮
		sendMoreIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				final InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				// Each button closes the panel only when its own panel is open. Otherwise it opens
				// the 266 px panel and switches it to its own grid.
				if (moreVisible && panelType == 1) {// 已展开更多
					// 隐藏
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomOtherLayout.getLayoutParams();
					lp.height = 0;
					bottomOtherLayout.setLayoutParams(lp);
					moreVisible = false;
				} else {
					// 展示
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomOtherLayout.getLayoutParams();
					lp.height = 266;
					bottomOtherLayout.setLayoutParams(lp);
					moreVisible = true;
					otherGridView.setVisibility(View.VISIBLE);
					emotGridView.setVisibility(View.GONE);
					panelType = 1;// 更多面板
				}
				messageListView.setSelection(messageListView.getCount() - 1);
			}
		});

		// 发送表情按钮
		sendEmotIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
				if (moreVisible && panelType == 0) {// 表情控件展开
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomOtherLayout.getLayoutParams();
					lp.height = 0;
					bottomOtherLayout.setLayoutParams(lp);
					moreVisible = false;
				} else {
					// 表情
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomOtherLayout.getLayoutParams();
					lp.height = 266;
					bottomOtherLayout.setLayoutParams(lp);
					moreVisible = true;
					otherGridView.setVisibility(View.GONE);
					emotGridView.setVisibility(View.VISIBLE);
					panelType = 0;// 0:表情面板
				}
				messageListView.setSelection(messageListView.getCount() - 1);
			}
		});

		// 常用短语列表
		PhraseDao phraseDao = new PhraseDao(activityContext);
		List<TreeNode> phrases = phraseDao.findSubPhrases(app.getSettings().getMemberId());
		phraseAdapter = new FilterableArrayAdapter<TreeNode>(this, R.layout.phrase_listitem, phrases);
		inputEdit.setAdapter(phraseAdapter);
		inputEdit.setThreshold(1);
		inputEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				TextView tv = (TextView) view.findViewById(R.id.phrase_message);
				inputEdit.setText(tv.getText().toString() + " ");
				inputEdit.setText(Html.fromHtml(tv.getText().toString(), new HtmlImageGetter(activityContext, inputEdit), null));
				// Puts the cursor after the inserted phrase.
				inputEdit.setSelection(inputEdit.getText().toString().length());
			}
		});

		inputEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// 点击文本框时，另底栏隐藏
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomOtherLayout.getLayoutParams();
				lp.height = 0;
				bottomOtherLayout.setLayoutParams(lp);
				moreVisible = false;
			}
		});

		inputEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// inputMode is 0 for voice button, 1 for text send and 2 while the record button
				// is shown. The watcher leaves mode 2 alone, so typing cannot replace the record
				// button.
				if (inputMode == 0 || inputMode == 1) {
					String content = inputEdit.getText().toString();
					if (content.length() == 0) {
						sendButton.setBackgroundResource(R.drawable.send_voice_model);
						sendButton.setText("");
						inputMode = 0;
					} else {
						sendButton.setBackgroundResource(R.drawable.send_message_model);
						inputMode = 1;
						sendButton.setText("发送");
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean focus) {
				if (focus) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(view, 0);
				} else {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(view.getWindowToken(), 0); // 强制隐藏键盘
				}
			}
		});

		rcChatPopup = this.findViewById(R.id.rcChat_popup);
		voiceRecordingLayout = (LinearLayout) this.findViewById(R.id.voice_rcd_hint_rcding);
		voiceLoadingLayout = (LinearLayout) this.findViewById(R.id.voice_rcd_hint_loading);
		voiceTooShortLayout = (LinearLayout) this.findViewById(R.id.voice_rcd_hint_tooshort);
		voiceRecorder = new VoiceRecorder();
		volumeIcon = (ImageView) this.findViewById(R.id.volume);
		recordButton = (Button) findViewById(R.id.chat_record);
		recordButton.setOnTouchListener(this);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button cycles through the modes: 0 goes to 2 (record), 1 sends and returns
				// to 0, and 2 goes back to 0 or 1 depending on whether text is waiting.
				if (inputMode == 0) {// 语音
					recordButton.setVisibility(View.VISIBLE);
					inputEdit.setVisibility(View.GONE);
					sendButton.setBackgroundResource(R.drawable.send_keyboard_model);
					sendButton.setText("");
					inputMode = 2;
				} else if (inputMode == 1) {// 文本
					send();// 发送文本
					sendButton.setBackgroundResource(R.drawable.send_voice_model);
					sendButton.setText("");
					inputMode = 0;
				} else if (inputMode == 2) {// 键盘
					recordButton.setVisibility(View.GONE);
					inputEdit.setVisibility(View.VISIBLE);
					String content = inputEdit.getText().toString();
					if (content.length() == 0) {
						sendButton.setBackgroundResource(R.drawable.send_voice_model);
						inputMode = 0;
						sendButton.setText("");
					} else {
						sendButton.setBackgroundResource(R.drawable.send_message_model);
						sendButton.setText("发送");
						inputMode = 1;
					}
					inputEdit.setFocusable(true);
					inputEdit.requestFocus();

					// 隐藏扩展框
					RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) bottomOtherLayout.getLayoutParams();
					lp.height = 0;
					bottomOtherLayout.setLayoutParams(lp);
					moreVisible = false;
				}
			}
		});

		// 打开对话框的时候，也应该清除消息数量，并设置聊天中的friend
		SessionDao sessionDao = new SessionDao(this);
		// The unread count is cleared before getTotalUnread, so the total broadcast and shown on
		// the back button leaves out this conversation.
		sessionDao.clearMsgNum(app.getSettings().getMemberId(), peerUser.getKey());

		// 设置聊天中的页面控件
		Envelope envelope = new Envelope(Region.OPEN_CHAT);
		envelope.setContent(peerUser.getKey());
		Intent intent = new Intent();
		intent.setAction("com.selneria.message");
		intent.putExtra("message", envelope);
		sendBroadcast(intent);

		int unreadAmount = sessionDao.getTotalUnread(app.getSettings().getMemberId());

		Envelope unreadCountEnvelope = new Envelope(Region.UNREAD_COUNT);
		unreadCountEnvelope.setContent(unreadAmount);
		Intent unreadCountIntent = new Intent();
		unreadCountIntent.setAction("com.selneria.message");
		unreadCountIntent.putExtra("message", unreadCountEnvelope);
		app.sendBroadcast(unreadCountIntent);

		StationRecord friend = app.getFriendById(peerUser.getKey());
		if (friend != null) {
			friend.setUnread(0);// 未读数清零
		}

		// 栏目栏的通知，重置数量
		Envelope peerSessionEnvelope = new Envelope(Region.PEER_SESSION);
		peerSessionEnvelope.setContent(peerUser);
		Intent peerSessionIntent = new Intent();
		peerSessionIntent.setAction("com.selneria.message");
		peerSessionIntent.putExtra("message", peerSessionEnvelope);
		sendBroadcast(peerSessionIntent);
		updateOnlineTitle(unreadAmount);
		initData();
	}

	public void updateOnlineTitle(int unreadMsgNum) {
		StringBuffer text = new StringBuffer();
		AppPrefs appPrefs = new AppPrefs(app);
		if (appPrefs.getSessionToChatIf()) {
			text.append(" 消息");
		} else {
			text.append(" 联系人");
		}
		// The count shows only when positive, e.g. " 消息(3) ". Zero leaves just the label.
		if (unreadMsgNum > 0) {
			text.append("(" + unreadMsgNum + ") ");
		} else {
			text.append(" ");
		}
		backButton.setText(text.toString());
	}

	@Override
	protected void onDestroy() {
		app.getActivities().remove(this);
		AppPrefs appPrefs = new AppPrefs(app);
		appPrefs.setChating(false);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {// 相册与拍照的回调函数
		// NONE is 0, the same value as Activity.RESULT_CANCELED, so a cancelled pick or capture
		// sends nothing.
		if (resultCode == NONE)
			return;
		Bitmap bitmap = null;
		// The name is the md5 of "<ep>-<server time>" plus ".jpg". The cache file is named by the
		// md5 of the full httpPath.
		final String fileName = HashUtil.md5(currentUser.getEp() + "-" + app.getServerTime()) + ".jpg";
		AppPrefs appPrefs = new AppPrefs(app);
		String httpPath = appPrefs.getAssetHost() + "/" + fileName;
		String fileKey = HashUtil.md5(httpPath);
		String sdcardPath = AppUtils.getSdCardPath();
		// The extension comes from the text after the last dot in httpPath. fileName always ends
		// in ".jpg" and an md5 hex string has no dots, so this is always "jpg".
		String expName = httpPath.split("\\.")[httpPath.split("\\.").length - 1];
		final String cachePath = sdcardPath + "/" + getPackageName() + "/" + currentUser.getEp() + "/images/"
				+ fileKey + "." + expName;
		if (requestCode == PHOTOCHOOSE) {// 相册
			Uri pickedImageUri = data.getData();
			if (pickedImageUri != null) {
				try {
					bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), pickedImageUri);
					// The bitmap is passed through scaleBitmap with 800 by 800 limits before
					// caching. It is recycled after saving and must not be used again.
					bitmap = AppUtils.scaleBitmap(bitmap, 800, 800);
					AppUtils.saveBitmap(bitmap, cachePath);
					bitmap.recycle();
				} catch (Exception e) {
					e.printStackTrace();
					// An image that cannot be decoded returns before anything is sent or uploaded.
					return;// 图片读不出,不发送
				}
			}
		} else if (requestCode == PHOTOGRAPH) {// 拍照
			Bundle extras = data.getExtras();
			if (extras != null) {
				bitmap = extras.getParcelable("data");
				bitmap = AppUtils.scaleBitmap(bitmap, 800, 800);
				AppUtils.saveBitmap(bitmap, cachePath);
				bitmap.recycle();
			}
		}
		if ((requestCode == PHOTOGRAPH) || (requestCode == PHOTOCHOOSE)) {
			// 发送
			sendMessage("<img src='" + httpPath + "'>", 0, 2);

			// 网络传输文件
			try {
				JSONObject json = new JSONObject();
				// This notice goes over the socket before the upload starts. The message carrying
				// the real URL follows from the thread once the server returns fileUrl.
				json.put("method", "sendBinaryData");
				json.put("friendId", peerUser.getKey());
				json.put("fileName", fileName);
				json.put("fileType", "jpg");
				app.getWebSocket().sendTextMessage(json.toString());
				new Thread(new Runnable() {
					public void run() {
						try {
							AppPrefs appPrefs2 = new AppPrefs(app);
							String url = appPrefs2.getWebServer() + "/mobile/postData.800?fn=" + fileName
									+ "&tokenId=" + app.getSettings().getTokenId();
							String resultJsonStr = AppUtils.uploadFile(cachePath, url);
							// The upload reply must be JSON with a "fileUrl" string. Anything else
							// throws and shows the send-failed toast.
							JSONObject jsonObj = new JSONObject(resultJsonStr);
							String targetUrl = jsonObj.getString("fileUrl");
							JSONObject json = new JSONObject();
							json.put("method", "sendMessage");
							json.put("friendId", peerUser.getKey());
							json.put("message", "<img src='" + targetUrl + "'/>");
							app.getWebSocket().sendTextMessage(json.toString());
						} catch (Exception je) {
							runOnUiThread(sendFailedRunnable);
						}
					}
				}).start();
			} catch (Exception e) {
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void createGridView(GridView emotGridView) {
		// Forty emoticons are looked up by reflection as R.drawable.emot_64_0 to emot_64_39. A
		// missing field leaves id 0 but still adds the cell, so grid positions stay aligned with
		// the file names used on click.
		int[] emotIds = new int[40];
		List<Map<String, Object>> emotItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < emotIds.length; i++) {
			try {
				Field field = R.drawable.class.getDeclaredField("emot_64_" + i);
				emotIds[i] = Integer.parseInt(field.get(null).toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", emotIds[i]);
			emotItems.add(map);
		}
		SimpleAdapter emotAdapter = new SimpleAdapter(this, emotItems, R.layout.emot_cell_layout, new String[] { "image" },
				new int[] { R.id.image });
		emotGridView.setAdapter(emotAdapter);
		emotGridView.setNumColumns(6);
		emotGridView.setHorizontalSpacing(1);
		emotGridView.setVerticalSpacing(1);
		emotGridView.setGravity(Gravity.CENTER);
		// 事件处理
		emotGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid position selects the server file directly, e.g. position 7 sends
				// ".../assets/emot/blue/emot_64_7.png".
				String emotName = "emot_64_" + position + ".png";
				AppPrefs appPrefs = new AppPrefs(app);
				String url = appPrefs.getWebServer() + "/assets/emot/blue/" + emotName;
				sendMessage("<img src='" + url + "'/>", 1, 2);
			}
		});
	}

	@Override
	public void onStart() {
		AppPrefs appPrefs = new AppPrefs(app);
		// The active flag follows onStart and onStop, unlike the chatting flag, which covers the
		// whole lifetime.
		appPrefs.setChatingActive(true);
		super.onStart();
	}

	@Override
	protected void onStop() {
		AppPrefs appPrefs = new AppPrefs(app);
		appPrefs.setChatingActive(false);
		super.onStop();
	}

	private Button recordButton;

	public void beginVoiceInput() {
	}

	public void initData() {
		ChatHistoryDao chatHistoryDao = new ChatHistoryDao(this);
		List<ChatMessage> records = null;
		Long timeLimit = 0L;
		if (!app.getSettings().isM_vip()) {
			// Users without isM_vip only page back 24 hours: 24*3600*1000 = 86,400,000 ms before
			// server time. VIP users use limit 0.
			timeLimit = app.getServerTime() - 24 * 3600 * 1000L;
		}
		// This loads at most 20 rows, bounded by the historyEndTime cursor and timeLimit.
		records = chatHistoryDao.listMessages(currentUser, peerUser, 20, historyEndTime, timeLimit);
		for (int i = 0; i < records.size(); i++) {
			ChatMessage message = records.get(i);
			// The last row's timestamp becomes the cursor, so the next pull in onRefresh continues
			// from there. An empty result leaves the cursor unchanged.
			if (i == (records.size() - 1)) {// 保存最后一项的时间戳
				historyEndTime = message.getTimestamp();
			}
			if (message.getMsgType() == 1) {// 对方发送的
				// An empty or missing senderId uses the peer's icon. A sender not found among
				// friends also falls back to the peer.
				if (message.getSenderId() == null || "".equals(message.getSenderId())) {
					message.setIcon(AppUtils.getUserIcon(peerUser.getSex(), peerUser.getUserStateType(), peerUser.getKey()));
				} else {
					StationRecord record = app.getFriendById(message.getSenderId());// 发送者的key
					if (record != null) {
						message.setIcon(AppUtils.getUserIcon(record.getSex(), record.getUserStateType(), record.getKey()));
					} else {
						message.setIcon(AppUtils.getUserIcon(peerUser.getSex(), peerUser.getUserStateType(), peerUser.getKey()));
					}
				}
			} else {// 用户自己发送的
				message.setIcon(AppUtils.getUserIcon(currentUser.getGender(), currentUser.getUserStateType(),
						currentUser.getUserId()));
			}
			chatList.add(message);
		}
		// chatList is still empty when onCreate reaches initData, so only the loaded page is
		// reversed for display.
		Collections.reverse(chatList);
		chatAdapter = new ChatMessageAdapter(this, chatList);
		pullListView.setHideFooter();

		messageListView.footerText.setText("拉取历史记录");
		messageListView.footerText.setTextSize(14.0f);
		messageListView.footerVisible = false;
		messageListView.setDividerHeight(0);
		messageListView.setAdapter(chatAdapter);
		// Scrolls to the newest message. With an empty list this is -1.
		messageListView.setSelection(chatAdapter.getCount() - 1);
	}

	@Override
	public void onRefresh() {
		Long timeLimit = 0L;
		if (!app.getSettings().isM_vip()) {
			timeLimit = app.getServerTime() - 24 * 3600 * 1000L;
		}
		ChatHistoryDao chatHistoryDao = new ChatHistoryDao(this);

		List<ChatMessage> historys = chatHistoryDao.listMessages(currentUser, peerUser, 20, historyEndTime, timeLimit);
		for (int i = 0; i < historys.size(); i++) {
			ChatMessage message = historys.get(i);
			if (i == (historys.size() - 1)) {// 保存最后一项的时间戳
				historyEndTime = message.getTimestamp();
			}
			if (message.getMsgType() == 1) {// 对方发送的
				if (message.getSenderId() == null || "".equals(message.getSenderId())) {
					message.setIcon(AppUtils.getUserIcon(peerUser.getSex(), peerUser.getUserStateType(), peerUser.getKey()));
				} else {
					StationRecord record = app.getFriendById(message.getSenderId());// 发送者的key
					if (record != null) {
						message.setIcon(AppUtils.getUserIcon(record.getSex(), record.getUserStateType(), record.getKey()));
					} else {
						message.setIcon(AppUtils.getUserIcon(peerUser.getSex(), peerUser.getUserStateType(), peerUser.getKey()));
					}
				}
			} else {// 用户自己发送的
				message.setIcon(AppUtils.getUserIcon(currentUser.getGender(), currentUser.getUserStateType(),
						currentUser.getUserId()));
			}
			// Inserting each row at index 0 produces the same order that initData gets by
			// reversing, with older pages kept above the loaded ones.
			chatList.add(0, message);
		}
		chatAdapter.notifyDataSetChanged();
		pullListView.RefreshComplete();
	}

	@Override
	public void onMore() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chat_back:// 返回
			final InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			Intent intent = new Intent(activityContext, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activityContext.startActivity(intent);
			overridePendingTransition(R.anim.in_froms_left, R.anim.out_to_right);
			break;
		case R.id.chat_send:// 发送
			send();
			break;
		case R.id.chat_record:// 长按"按住说话"
			beginVoiceInput();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens MainTabActivity with the same animation as the chat_back button.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			Intent intent = new Intent(this, MainTabActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.in_froms_left, R.anim.out_to_right);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	// 处理收到的"对方正在输入中..."
	public void showTypingHint(String fromId) {
		if (peerUser.getKey().equals(fromId)) {
			subNameText.setText("对方正在输入...");
			// TimerTask runs on the Timer's own thread, so the restore is posted to the UI
			// handler. cancel ends that thread after its single run. Each hint starts a new timer,
			// and an earlier one can restore the status before the newest 3 s are up.
			final Timer typingTimer = new Timer();
			typingTimer.schedule(new TimerTask() {
				public void run() {
					uiHandler.post(restoreSubNameRunnable);
					typingTimer.cancel();
				}
			}, 3000L);
		}
	}

	public void appendMessage(ChatMessage message) {
		// 聊天框中添加一条消息
		chatList.add(message);
		chatAdapter.notifyDataSetChanged();
		messageListView.setSelection(messageListView.getCount() - 1);
	}

	public void onOnlineChanged(Boolean online) {

	}

	public void addSystemMessage(String content) {
		ChatMessage entity = new ChatMessage();
		entity.setMessage(content);
		entity.setTs(1);
		entity.setFriendId(peerUser.getKey());
		entity.setUserId(currentUser.getUserId());
		chatList.add(entity);
		chatAdapter.notifyDataSetChanged();
		inputEdit.setText("");
		messageListView.setSelection(messageListView.getCount() - 1);
		ChatHistoryDao chatHistoryDao = new ChatHistoryDao(this);
		// System notices are saved to history as well as shown.
		chatHistoryDao.insertMessage(entity);
	}

	// 发送消息
	public void sendMessage(String content, Integer sendNow, Integer msgType) {
		// When the socket is down nothing is shown, stored or broadcast. The caller cannot tell,
		// because this method returns nothing.
		if (!app.getWebSocket().isConnected()) {
			Toast.makeText(activityContext, "消息发送失败,请检查网络是否正常.", Toast.LENGTH_SHORT).show();
			return;
		} else {
			if (sendBlocked) {
				Toast.makeText(activityContext, "您说话太快，请休息一下！", Toast.LENGTH_SHORT).show();
				return;
			}else{
				// The throttle measures the gap to the last accepted send, not a sliding window.
				// Each send within 1000 ms of the previous accepted one adds to sendBurstCount,
				// and a longer gap resets it to 0. With five sends each less than a second apart,
				// sends one to four go through (count 0,1,2,3) and the fifth makes the count 4,
				// which is over 3. That fifth send is dropped and sending is locked for 3 s.
				Long currTime = System.currentTimeMillis();
				if (currTime - lastSendTime < 1000) {//1000ms
					sendBurstCount++;
					if (sendBurstCount > 3) {
						sendBlocked = true;
						Toast.makeText(activityContext, "您说话太快，请休息一下！", Toast.LENGTH_SHORT).show();
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								sendBlocked = false;// 重置发送状态
							}
						}, 3000);// 3秒后解锁
						// A rejected send returns before lastSendTime is updated. After the 3 s
						// lock the next gap is always over 1000 ms, so sendBurstCount drops back
						// to 0 on the first send after unlocking.
						return;
					}
				}else{
					sendBurstCount = 0;
				}
				lastSendTime = currTime;
			}
		}// 加入判断是否已经建立socket连接
		ChatMessage entity = new ChatMessage();
		entity.setNickname("我");
		entity.setUserId(currentUser.getUserId());
		entity.setTimestamp(app.getServerTime());
		entity.setMessage(content);
		entity.setIcon(AppUtils.getUserIcon(currentUser.getGender(), 1, currentUser.getUserId()));
		entity.setMsgType(0);
		entity.setFriendId(peerUser.getKey());

		NamedItem session = new NamedItem();
		session.setFriendId(peerUser.getKey());
		// msgType as passed by the callers here: 0 for text and phrases, 1 for voice, 2 for photos
		// and emoticons.
		session.setMsgType(msgType);// 0:普通文本消息
		session.setMsg(content);
		session.setMemberId(app.getSettings().getMemberId());
		session.setTimestamp(app.getServerTime());
		session.setUserName(peerUser.getTitle());
		session.setIcon(AppUtils.getUserIcon(peerUser.getSex(), peerUser.getUserStateType(), peerUser.getKey()));
		SessionDao sessionDao = new SessionDao(app);
		// Messages this user sends add no unread count to their own session row.
		session.setMsgNum(0);
		sessionDao.insertSession(session);

		// 发送给friendActivity
		Envelope envelope = new Envelope(Region.SEND_MESSAGE);
		envelope.setContent(session);
		Intent intent = new Intent();
		intent.setAction("com.selneria.message");
		intent.putExtra("message", envelope);
		sendBroadcast(intent);

		chatList.add(entity);
		chatAdapter.notifyDataSetChanged();
		inputEdit.setText("");
		messageListView.setSelection(messageListView.getCount() - 1);
		// Text, phrases and emoticons pass sendNow 1 and go out over the socket at once. Photos
		// and voice pass 0, because their socket message is sent later from the upload thread with
		// the server's fileUrl. The local entity keeps the local form.
		if (sendNow == 1) {
			app.getWebSocket().sendTextMessage(entity.toString());// sendNow为1时直接通过socket发送
		}
		ChatHistoryDao chatHistoryDao = new ChatHistoryDao(this);
		// Own messages are written to history only after being shown, and with sendNow 1 also
		// after being sent.
		chatHistoryDao.insertMessage(entity);
	}

	// 按钮发送:类型为文本
	private void send() {
		// Only an empty box is ignored; text of spaces alone is still sent.
		String content = inputEdit.getText().toString();
		if (content.length() > 0) {
			sendMessage(content, 1, 0);
		}
	}

	/**
	 * 按住录音按钮开始录音,松开结束录音并发送
	 **/
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		boolean handled = false;
		if (!Environment.getExternalStorageDirectory().exists()) {
			Toast.makeText(this, "No SDCard", Toast.LENGTH_LONG).show();
		} else {
			// 录音按钮在窗口内的位置
			int[] location = new int[2];
			recordButton.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标
			// recordState 1 is idle and 2 is recording. A second ACTION_DOWN during a recording is
			// ignored. An ACTION_UP after the 90 s auto-stop is also ignored, because
			// finishVoiceRecord has already set the state back to 1.
			if (event.getAction() == MotionEvent.ACTION_DOWN && recordState == 1) {
				// 按下
				if (!Environment.getExternalStorageDirectory().exists()) {
					Toast.makeText(this, "No SDCard", Toast.LENGTH_LONG).show();
					return handled;
				}

				recordStartTime = app.getServerTime();
				// 第一：按钮状态
				recordButton.setBackgroundResource(R.drawable.voice_rcd_btn_pressed);

				// 第二：层级显示：flag指示说话对话框显示
				rcChatPopup.setVisibility(View.VISIBLE);
				voiceLoadingLayout.setVisibility(View.VISIBLE);
				voiceRecordingLayout.setVisibility(View.GONE);
				voiceTooShortLayout.setVisibility(View.GONE);

				// 第三：启动录音
				String fileKey = HashUtil.md5(currentUser.getUserId() + app.getServerTime());
				audioFileName = fileKey + ".m4a";
				startRecording(audioFileName);
				recordState = 2;

				// 第四：start for 300ms 定时器
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!recordTooShort) {
							voiceLoadingLayout.setVisibility(View.GONE);
							voiceRecordingLayout.setVisibility(View.VISIBLE);
						}
					}
				}, 300);

			} else if (event.getAction() == MotionEvent.ACTION_UP && recordState == 2) {
				finishVoiceRecord();
			}
			// Whatever the press state, the result is the activity's own onTouchEvent for this
			// event.
			handled = super.onTouchEvent(event);
		}
		return handled;
	}

	// 完成声音录制,并发送
	private void finishVoiceRecord() {
		recordButton.setBackgroundResource(R.drawable.voice_rcd_btn_nor);
		voiceRecordingLayout.setVisibility(View.GONE);
		stopRecording();
		recordEndTime = app.getServerTime();
		recordState = 1;
		// Integer division truncates, so 999 ms gives 0 and counts as too short, while 1999 ms
		// gives 1 and is sent as one second.
		final int soundLength = (int) ((recordEndTime - recordStartTime) / 1000);
		// recordTooShort stops the 300 ms timer from onTouch from bringing back the recording
		// layout. The 500 ms runnable clears it again.
		if (soundLength < 1) {
			recordTooShort = true;
			voiceLoadingLayout.setVisibility(View.GONE);
			voiceRecordingLayout.setVisibility(View.GONE);
			voiceTooShortLayout.setVisibility(View.VISIBLE);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					voiceTooShortLayout.setVisibility(View.GONE);
					rcChatPopup.setVisibility(View.GONE);
					recordTooShort = false;
				}
			}, 500);// 500毫秒后隐藏提示
		} else {
			ChatMessage entity = new ChatMessage();
			entity.setTimestamp(app.getServerTime());
			entity.setNickname("我");
			entity.setMsgType(0);
			sendMessage(soundLength + "@@" + audioFileName, 0, 1);// 发给对方的是语音留言
			rcChatPopup.setVisibility(View.GONE);
			// 开始上传文件
			String sdcardPath = AppUtils.getSdCardPath();
			// The upload reads from this path, so it has to match the location VoiceRecorder.start
			// used for the same audioFileName.
			final String soundPath = sdcardPath + "/" + getPackageName() + "/" + currentUser.getEp() + "/sounds/"
					+ audioFileName;
			new Thread(new Runnable() {
				public void run() {
					try {
						AppPrefs appPrefs = new AppPrefs(app);
						String url = appPrefs.getWebServer() + "/mobile/postData.800?fn=" + audioFileName + "&tokenId="
								+ app.getSettings().getTokenId();
						String resultJsonStr = AppUtils.uploadFile(soundPath, url);
						JSONObject jsonObj = new JSONObject(resultJsonStr);
						String targetUrl = jsonObj.getString("fileUrl");
						JSONObject json = new JSONObject();
						json.put("method", "sendMessage");
						json.put("friendId", peerUser.getKey());
						json.put("msgType", "sound");
						JSONObject jo = new JSONObject();
						jo.put("soundLen", soundLength);
						jo.put("soundUrl", targetUrl);
						// The voice payload is nested: "message" holds a JSON string with soundLen
						// in seconds and the server soundUrl.
						json.put("message", jo.toString());
						app.getWebSocket().sendTextMessage(json.toString());
					} catch (Exception je) {
						System.out.println(je.getMessage());
						runOnUiThread(sendFailedRunnable);
					}
				}
			}).start();
		}
	}

	private void startRecording(String name) {
		voiceRecorder.start(this, name);
		handler.postDelayed(amplitudeRunnable, POLL_INTERVAL);
	}

	private void stopRecording() {
		handler.removeCallbacks(stopRecordRunnable);
		handler.removeCallbacks(amplitudeRunnable);
		voiceRecorder.stop();
		volumeIcon.setImageResource(R.drawable.amp1);
	}

	private static final int POLL_INTERVAL = 300;

	private void updateDisplay(double amplitude) {
		// The amplitude is truncated to an int. 0–1 shows amp1, each later pair steps up one image
		// up to 10–11 for amp6, and 12 or more shows amp7. Negative values also fall to the
		// default amp7.
		switch ((int) amplitude) {
		case 0:
		case 1:
			volumeIcon.setImageResource(R.drawable.amp1);
			break;
		case 2:
		case 3:
			volumeIcon.setImageResource(R.drawable.amp2);
			break;

		case 4:
		case 5:
			volumeIcon.setImageResource(R.drawable.amp3);
			break;
		case 6:
		case 7:
			volumeIcon.setImageResource(R.drawable.amp4);
			break;
		case 8:
		case 9:
			volumeIcon.setImageResource(R.drawable.amp5);
			break;
		case 10:
		case 11:
			volumeIcon.setImageResource(R.drawable.amp6);
			break;
		default:
			volumeIcon.setImageResource(R.drawable.amp7);
			break;
		}
	}

	private Dialog progressDialog = null;

	/**
	 * Any earlier progress dialog is dismissed first, so only one is ever tracked in
	 * progressDialog.
	 */
	private void showProgress(String msg) {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialog = DialogUtil.creatRequestDialog(this, msg);
		progressDialog.show();
	}

	private void syncPhrases() {
		showProgress("同步中,请稍后...");
		RequestQueue requestQueue = app.getRequestQueue();
		AppPrefs appPrefs = new AppPrefs(app);
		String requestUrl = appPrefs.getWebServer() + "/mobile/ajaxPhraseList.800";
		StringRequest stringRequest = new StringRequest(Request.Method.POST, requestUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					JSONArray groupArray = new JSONArray(response);
					PhraseDao phraseDao = new PhraseDao(activityContext);
					List<TreeNode> treeNodes = new ArrayList<TreeNode>();
					for (int i = 0; i < groupArray.length(); i++) {
						JSONObject groupJo = groupArray.getJSONObject(i);
						JSONArray subList = groupJo.getJSONArray("subList");
						Integer groupId = groupJo.getInt("id");
						String groupName = groupJo.getString("t");
						Integer groupSort = groupJo.getInt("s");
						TreeNode node = new TreeNode();
						node.setMemberId(app.getSettings().getMemberId());
						node.setParentId(0);
						node.setPhraseId(groupId);
						node.setTitle(groupName);
						node.setSort(groupSort);
						treeNodes.add(node);
						for (int j = 0; j < subList.length(); j++) {
							JSONObject phraseJo = subList.getJSONObject(j);
							Integer pid = phraseJo.getInt("pid");
							Integer id = phraseJo.getInt("id");
							Integer phraseSort = phraseJo.getInt("s");
							String title = phraseJo.getString("t");
							String message = phraseJo.getString("m");
							node = new TreeNode();
							node.setMemberId(app.getSettings().getMemberId());
							node.setParentId(pid);
							node.setPhraseId(id);
							node.setTitle(title);
							node.setSort(phraseSort);
							node.setMessage(message);
							treeNodes.add(node);
						}
					}
					// Old phrases are deleted only after the whole reply has parsed. A malformed
					// reply jumps to the catch with the stored phrases unchanged.
					phraseDao.deleteByMemberId(app.getSettings().getMemberId());// 全部读完才换掉旧短语
					phraseDao.insertPhrases(treeNodes);
					if (phraseDialog != null) {
						phraseDialog.cancel();
					}
					phraseDialogCreated = false;
					AppPrefs appPrefs = new AppPrefs(app);
					appPrefs.setInitPhrase(false);
					Toast.makeText(activityContext, "常用短语同步完毕.", Toast.LENGTH_SHORT).show();
					// Reloads the input box's autocomplete list from the newly stored phrases.
					uiHandler.post(loadPhrasesRunnable);
					// 关闭等待
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception je) {
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}) {
			@Override
			protected Map<String, String> getParams() {
				// The token goes in the POST body for this request, unlike the upload URLs, which
				// carry it in the query string.
				Map<String, String> params = new HashMap<String, String>();
				params.put("tokenId", app.getSettings().getTokenId());
				return params;
			}
		};
		requestQueue.add(stringRequest);
	}
}
