/*
 * Home screen activity. onCreate injects the views, checks for an app update, registers for push
 * when a user id is stored, and sets up the toolbar and drawer. After a 100 ms delay it shows the
 * refresh spinner and loads the home data. loadUserData fetches the "user" form, and
 * updateHomePage fills the credit progress bar, the labels, the two-column auth grid, the banner
 * and the drawer menu, then stores several fields in preferences, including the guide URL that
 * menuItem3 later opens. A reload happens on pull-to-refresh, on onResume while needRefresh is
 * set, and on login results in onActivityResult. Clicks from the page and from the drawer menu
 * share one dispatch method.
 */
package cn.telvotro.android.loan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.d;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.af;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.telvotro.android.loan.adapter.AuthMenuAdapter;
import cn.telvotro.android.loan.callback.ApiClient;
import cn.telvotro.android.loan.callback.EntityProgressCallback;
import cn.telvotro.android.loan.callback.WebHelper;
import cn.telvotro.android.loan.util.AppUtils;
import cn.telvotro.android.loan.util.DeviceUtil;
import cn.telvotro.android.loan.util.Logger;
import cn.telvotro.android.loan.util.PrefsUtil;
import cn.telvotro.android.loan.entity.Banner;
import cn.telvotro.android.loan.entity.BaseEntity;
import cn.telvotro.android.loan.entity.HomePageEntity;
import cn.telvotro.android.loan.entity.Rate;
import cn.telvotro.android.loan.entity.UpdateEntity;
import cn.telvotro.android.loan.fragment.LoanFragment;
import cn.telvotro.android.loan.fragment.LoginFragment;
import cn.telvotro.android.loan.fragment.MenuFrag;
import cn.telvotro.android.loan.fragment.MessageListFrag;
import cn.telvotro.android.loan.fragment.MyAuthFragment;
import cn.telvotro.android.loan.fragment.OrderListFragment;
import cn.telvotro.android.loan.fragment.RefundListFragment;
import cn.telvotro.android.loan.fragment.SettingFragment;
import cn.telvotro.android.loan.fragment.UserInfoFragment;
import cn.telvotro.android.loan.view.BannerImageViewHolder;
import cn.telvotro.android.loan.view.ConfirmDialog;
import cn.telvotro.android.loan.view.GridDividerDecoration;
import cn.telvotro.android.loan.view.RateDialog;
import cn.telvotro.android.loan.widgets.CircleProgressBar;
import cn.telvotro.android.loan.widgets.ToastUtil;

import com.jushou8.cbanner.ConvenientBanner;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.TreeMap;

import opt.android.sdks.upgapp.DownloadConfig;
import opt.android.sdks.upgapp.FileDownloadService;
import opt.android.storage.StorageUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_main)
public class LoanAct extends d
		implements AuthMenuAdapter.OnItemClickListener, MenuFrag.OnMenuItemClickListener {

	@ViewInject(R.id.drawer_layout)
	private DrawerLayout drawerLayout;
	private MenuFrag menuFragment;

	@ViewInject(R.id.bar0)
	private CircleProgressBar creditProgressBar;
	@ViewInject(R.id.limitTv)
	private TextView limitText;
	@ViewInject(R.id.promoteBtn)
	private TextView promoteButton;
	@ViewInject(R.id.middleLabel0)
	private TextView firstMiddleLabel;
	@ViewInject(R.id.middleLabel1)
	private TextView secondMiddleLabel;
	@ViewInject(R.id.middleLabel2)
	private TextView thirdMiddleLabel;
	@ViewInject(R.id.swiperefresh)
	private SwipeRefreshLayout refreshLayout;
	@ViewInject(R.id.recyclerView)
	private RecyclerView recyclerView;
	@ViewInject(R.id.convenientBanner)
	private ConvenientBanner banner;
	@ViewInject(R.id.msgPoint)
	private View messagePoint;

	private List<Banner> banners;
	private AuthMenuAdapter adapter;
	/**
	 * Grid gap in dp. The same value feeds the divider decoration in initDrawer and the height
	 * calculation in updateHomePage, so changing it here keeps the two in step.
	 */
	float itemSpacing = 0.8f;
	/**
	 * Created once in registerPush and filled and sent by whichever registration callback fires.
	 */
	Message pushMessage = null;
	private int state = 0;

	/**
	 * Public and static, so it can be set from outside this activity. onResume reloads when it is
	 * set, and loadUserData's onFinished clears it.
	 */
	public static boolean needRefresh;
	/**
	 * Time of the last back press that only showed the exit hint; 0 means none yet, so the first
	 * press always shows the hint.
	 */
	private long lastBackPressTime = 0;

	private void updateHomePage(HomePageEntity entity) {

		// Kept for the rate dialog; onBtnClick skips the dialog while this is still null, which is
		// the case before the first load completes.
		rates = entity.periods;// 期限
		firstMiddleLabel.setText(AppUtils.formatThousands(entity.rate_month));
		secondMiddleLabel.setText(entity.max_period + "");
		thirdMiddleLabel.setText(entity.credit_rating + "");// 信用评级
		promoteButton.setText(entity.usable_credit_limit == 0 ? "获取额度" : "提升额度"); // 提升额度
		creditProgressBar.setMaxValue(entity.credit_limit); // 进度条 总的信用额度
		creditProgressBar.setProgress((int) entity.usable_credit_limit); // 进度条
		// 可用信用额度
		limitText.setText(AppUtils.formatResource(R.string.format_credit_limit_by_salary,
				AppUtils.formatThousands(entity.credit_limit)));
		// Two icons per row, rounded up: 5 config items give (5 + 1) / 2 = 3 rows, and 4 items
		// give 2 rows.
		int rowCount = (entity.config.size() + 1) / 2; // 认证图标的rowCount
		ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
		// The height is the rows times 66 dp plus one gap between each pair of rows; for example,
		// 3 rows give 198 dp plus 2 × 0.8 dp.
		layoutParams.height = rowCount * AppUtils.dpToPx(66)
				+ AppUtils.dpToPx((rowCount - 1) * itemSpacing);// 设置认证角标的显示高度
		adapter.setItems(entity.config);
		banners = entity.banners; // 绑定banner数据
		// Must come after the banners assignment, because initBanner reads that field both to bind
		// the pages and to decide visibility.
		initBanner();
		menuFragment.bindHomeData(entity);
		PrefsUtil.putString("bank_card", entity.bank_card); // 银行卡姓名
		PrefsUtil.putBoolean("is_set_pay_password", entity.is_set_pay_password); // 是否有交易密码
		PrefsUtil.putBoolean("is_login", entity.is_login); // 是否已经登录
		PrefsUtil.putString("auth_status", entity.auth_status); // 认证状态
		PrefsUtil.putString("green_hands_guide_url", entity.green_hands_guid_url); // 新手引导

	}

	/**
	 * On OK, downloads the file at entity.url into the "telvotro/download" storage directory
	 * through the download service, with a notification icon and title, then marks the first
	 * upgrade. On cancel, closes the activity when the update is forced; otherwise it stores the
	 * version as ignored, so checkUpdate stops offering it.
	 */
	private void showUpdateDialog(final UpdateEntity entity) {
		int iconResId = R.mipmap.alert_icon;
		String msg = getString(R.string.has_new_version);
		String okTxt = "确定";
		String cnlTxt ="取消";
		ConfirmDialog dialog = new ConfirmDialog(this, iconResId, msg, okTxt, cnlTxt,
				new ConfirmDialog.ConfirmListener() {

					@Override
					public void onOkClick() {
						String downUrl = entity.url;
						File storageFile =
								StorageUtils.getStorageFile(LoanAct.this, "telvotro/download");
						DownloadConfig cfg = new DownloadConfig(storageFile.getAbsolutePath(),
								downUrl);
						cfg.setNotificationSmallIconResId(R.mipmap.ic_launcher);
						cfg.setNotificationTitle(getString(R.string.downloading));
						// The completion broadcast is given as a plain action string; any receiver
						// for it must register for exactly this action.
						cfg.setCustomBroadCast("opt.android.sdks.upgapp.FileDownloadService.ACTION_DOWNLOAD_COMPLETE");
						FileDownloadService.startDownload(LoanAct.this, cfg);
						PrefsUtil.markFirstUpgrade(LoanAct.this);
					}

					@Override
					public void onCancel() {
						if (entity.getForceUpdate()) {
							finish();
						} else {
							PrefsUtil.putString("IgnoredVersion", entity.version);
						}
					}
				});
		dialog.show();
	}

	/**
	 * Must run after view injection, because it configures the injected refreshLayout and
	 * recyclerView.
	 */
	private void initDrawer() {

		drawerLayout = findViewById(R.id.drawer_layout);// 滑动Drawer
		drawerLayout.setDrawerListener(new DrawerLayout.f() {
			@Override
			public void a(View view, float v) {

			}

			@Override
			public void a(int i) {

			}

			// Opening and closing the drawer pair an analytics page start and end for "menuFrag"
			// with starting and stopping the menu fragment's banner, so that banner only turns
			// while the drawer is open.
			@Override
			public void onDrawerOpened(View view) {//页面滑出
				com.umeng.analytics.b.a("menuFrag");
				Logger.logLong("##统计页面### >>>menuFrag");
				// 滑出的时候 轮播图开始轮播
				menuFragment.startBannerTurning();
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onDrawerClosed(View view) {
				com.umeng.analytics.b.b("menuFrag");
				menuFragment.stopBannerTurning();
			}
		});


		// The menu fragment comes from the layout. Its click listener is this activity, so menu
		// taps arrive in onMenuClick and reuse onBtnClick.
		menuFragment = (MenuFrag) f().a(R.id.menuFrag);
		menuFragment.setClickListener(this);

		refreshLayout.setColorSchemeResources(R.color.green, android.R.color.holo_red_light,
				android.R.color.holo_orange_light, android.R.color.holo_green_light);
		// Pull-to-refresh reloads the home data; loadUserData's onFinished turns the spinner off
		// again.
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.a() {
			@Override
			public void a() {
				loadUserData();
			}
		});

		adapter = new AuthMenuAdapter(this);
		// Two-column grid. The divider's span count of 2 and the "/ 2" row count in updateHomePage
		// must match this value.
		recyclerView.setLayoutManager(new af(this, 2));
		recyclerView.setAdapter(adapter);
		recyclerView.a( new GridDividerDecoration(AppUtils.dpToPx(itemSpacing), 2));
		adapter.setOnItemClickListener(this);
	}

	private void initToolbar() {

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("");
		a(toolbar);
		// The message list opens only for logged-in users; opening it hides the unread dot that
		// MsgReceiver shows.
		toolbar.findViewById(R.id.toolbar_right).setOnClickListener(new View.OnClickListener() {//消息列表
			@Override
			public void onClick(View v) {
				if (LoanApp.checkLogin(LoanAct.this)) {
					SubPageAct.start(LoanAct.this, MessageListFrag.class.getName());//进入消息界面
					messagePoint.setVisibility(View.GONE);
				}
			}
		});
		toolbar.setNavigationIcon(R.mipmap.ic_user);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleDrawer();
			}
		});
	}

	/**
	 * Called from the toolbar's navigation icon; it branches on drawerLayout.g(Gravity.START) to
	 * choose between e and d on the start edge.
	 */
	private void toggleDrawer() {
		if (drawerLayout.g(Gravity.START)) {
			drawerLayout.e(Gravity.START);
		} else {
			drawerLayout.d(Gravity.START);//打开抽屉
		}
	}

	/**
	 * Does nothing when no userId is stored, so msgReceiver stays null. onActivityResult relies on
	 * that null to register later, and onDestroy relies on it to skip unregistering.
	 */
	private void registerPush() {
		String userId = PrefsUtil.getString("userId");
		if (!AppUtils.isEmpty(userId)) {
			XGPushConfig.enableDebug(this, Logger.enabled);
			msgReceiver = new MsgReceiver();
			final IntentFilter filter = new IntentFilter();
			// The receiver ignores the intent's contents and only shows the unread dot.
			filter.addAction("com.qq.xgdemo.activity.UPDATE_LISTVIEW");

			registerReceiver(msgReceiver, filter);
			// Targets a handler that keeps only a weak reference to this activity; each callback
			// writes its outcome text into obj and sends the message.
			pushMessage = new PushHandler(this).obtainMessage();
			XGPushManager.registerPush(getApplicationContext(), userId, "ticket",
					1, null, new XGIOperateCallback() {
						@Override
						public void onSuccess(Object data, int flag) {
							Log.w("TPush", "+++ register push sucess. token:" + data);
							pushMessage.obj = "+++ register push sucess. token:" + data;
							pushMessage.sendToTarget();
						}

						@Override
						public void onFail(Object data, int errCode, String msg) {
							Log.w("TPush",
									"+++ register push fail. token:" + data + ", errCode:" + errCode
											+ ",msg:" + msg);
							pushMessage.obj =
									"+++ register push fail. token:" + data + ", errCode:" + errCode
											+ ",msg:" + msg;
							pushMessage.sendToTarget();
						}
					});
		}


	}

	/**
	 * Only logs the message text under the "TPush" tag and never uses the activity it looks up;
	 * msg.obj must be non-null because toString is called on it.
	 */
	private static class PushHandler extends Handler {

		WeakReference<LoanAct> activityRef;

		PushHandler(LoanAct activity) {
			activityRef = new WeakReference<LoanAct>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			LoanAct activity = activityRef.get();
			if (activity == null) {
				activity = new LoanAct();
			}
			if (msg != null) {
				Log.w("TPush", msg.obj.toString());
			}

		}
	}

	/**
	 * Sets the height to 25/108 of the screen width, multiplying before dividing so integer
	 * division drops only the final remainder; for example, 1080 px gives 250 px. It binds the
	 * pages with one holder each and is called again on every refresh. It shows the banner only
	 * when at least one entry exists and hides it otherwise.
	 */
	private void initBanner() {
		banner.getLayoutParams().height = DeviceUtil.getScreenWidth() * 25 / 108;
		banner.a(new com.jushou8.cbanner.d() {
			@Override
			public Object b() {
				return createHolder();
			}

			public BannerImageViewHolder createHolder() {
				return new BannerImageViewHolder();
			}
		}, banners).a(new int[]{R.mipmap.ic_page_indicator, R.mipmap.ic_page_indicator_focused})
				.a(ConvenientBanner.Transformer.DefaultTransformer);
		if (banners != null && banners.size() > 0) {
			// 开始自动翻页
			if (!banner.a()) {
				banner.a(4000);
			}
			banner.setVisibility(View.VISIBLE);
		} else {
			banner.setVisibility(View.GONE);
		}
	}

	List<Rate> rates;

	/**
	 * Every click first calls drawerLayout.e(Gravity.START), then dispatches by view id. Profile,
	 * promote or menuItem0, orders and refunds require LoanApp.checkLogin to pass; borrow, guide
	 * and settings open without it.
	 */
	@Event({R.id.menuItem0, R.id.menuItem1, R.id.menuItem2, R.id.menuItem3, R.id.menuItem4, R.id.userInfo,
			R.id.bottomBtn0, R.id.rateLayout, R.id.promoteBtn})
	private void onBtnClick(View v) {
		drawerLayout.e(Gravity.START);
		switch (v.getId()) {
			case R.id.rateLayout:  //点击 看利率
				if (rates != null) {
					new RateDialog(this, rates).show();
				}
				return;

			case R.id.userInfo://侧边栏 用户 头像

				if (LoanApp.checkLogin(this)) {
					SubPageAct.start(this, UserInfoFragment.class.getName());

				}
				return;

			case R.id.menuItem0://首页提额
			case R.id.promoteBtn:
				if (LoanApp.checkLogin(this)) {
					SubPageAct.start(this, MyAuthFragment.class.getName());
				}
				return;

			case R.id.menuItem1://借款详情
				if (LoanApp.checkLogin(this)) {
					SubPageAct.start(this, OrderListFragment.class.getName());

				}
				return;

			case R.id.menuItem2://还款详情
				if (LoanApp.checkLogin(this)) {
					SubPageAct.start(this, RefundListFragment.class.getName());

				}

				return;

			case R.id.bottomBtn0:  //免费借款
				SubPageAct.start(this, LoanFragment.class.getName());
				return;

			case R.id.menuItem3://新手引导
				// Reads the URL stored by updateHomePage; it stays empty until the first
				// successful load, and then nothing opens.
				String url = PrefsUtil.getString("green_hands_guide_url");
				if (AppUtils.isNotEmpty(url)) {
					WebHelper.openUrl(this, url);//跳转
				}
				return;

			case R.id.menuItem4:
				SubPageAct.start(this, SettingFragment.class.getName());

				return;
		}

	}

	private MsgReceiver msgReceiver;

	public class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, android.content.Intent intent) {
			messagePoint.setVisibility(View.VISIBLE);//设置小红点
		}
	}

	private void loadUserData() {

		// doFailure is empty, so a failed request only ends the spinner and clears needRefresh. A
		// successful but null result shows the unknown-error toast instead.
		ApiClient.getForm("user", null, new EntityProgressCallback<HomePageEntity>() {
			@Override
			public void doSuccess(HomePageEntity result) {
				if (result != null) {
					updateHomePage(result); //对首页进行数据 绑定
				} else {
					ToastUtil.showToast(LoanAct.this, R.string.hint_unknown_error);
				}
			}

			@Override
			public void doFailure(BaseEntity result) {
			}

			@Override
			public void onFinished() {
				super.onFinished();
				refreshLayout.setRefreshing(false);
				// Cleared even after a failure, so each needRefresh request triggers at most one
				// reload.
				needRefresh = false;
			}
		});
	}

	private void checkUpdate() {

		TreeMap params = new TreeMap();

		ApiClient.getForm("newversion", params, new EntityProgressCallback<UpdateEntity>() {

			@Override
			public void doSuccess(final UpdateEntity result) {
				// A version the user chose to skip is not offered again
				if (result != null && result.getHasNew() && AppUtils.isNotEmpty(result.url)
						&& !PrefsUtil.getString("IgnoredVersion").equals(result.version)) {
					showUpdateDialog(result);
				}
			}

			@Override
			public void doFailure(BaseEntity result) {
			}
		});
	}

	@Override
	public boolean onMenuClick(View v) {
		onBtnClick(v);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result 1001 opens the login page and reloads. Result 1002 reloads and, if push
		// registration was skipped at startup because no user id was stored, registers now.
		if (resultCode == 1001) {
			SubPageAct.start(this, LoginFragment.class.getName());
			loadUserData();
		} else if (resultCode == 1002) {
			loadUserData();
			if (msgReceiver == null) {//注册消息传送
				registerPush();
			}
		}
	}

	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		if (drawer.f(Gravity.START)) {
			drawer.e(Gravity.START);
		} else {
			if (System.currentTimeMillis() - lastBackPressTime > 2000L) {
				lastBackPressTime = System.currentTimeMillis();
				ToastUtil.showToast(this.getApplicationContext(), R.string.again_exit);
			} else {
				super.onBackPressed();
				finish();
				System.exit(0);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Injection has to come first, since every later step uses injected views. The load is
		// posted 100 ms later, after initDrawer has already set up the refresh layout.
		super.onCreate(savedInstanceState);
		x.view().inject(this);
		LoanApp.getInstance().refreshLocation();
		checkUpdate();
		registerPush();
		initToolbar();
		initDrawer();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshLayout.setRefreshing(true);
				loadUserData();
			}
		}, 100);

	}

	@Override
	protected void onDestroy() {
		// Registered only when registerPush found a user id, so null means there is nothing to
		// unregister.
		if (msgReceiver != null) {
			unregisterReceiver(msgReceiver);
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(View view, String url) {
		WebHelper.openUrl(this, url);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so later getIntent calls return the newest intent rather
		// than the launching one.
		setIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pause and resume pair the analytics session and page calls with banner.b() and
		// banner.a(4000). The banners checks skip a banner that has no pages bound.
		com.umeng.analytics.b.a(this);
		com.umeng.analytics.b.b(getClass().getSimpleName());
		if (banner != null && banners != null && banners.size() > 0) {
			// 停止自动翻页
			banner.b();
		}
		// ----------for tpush SDK-----------------
		XGPushManager.onActivityStoped(this);// 统计应用在前台使用时间
	}

	@Override
	public void onResume() {
		super.onResume();
		com.umeng.analytics.b.b(this);
		com.umeng.analytics.b.a(getClass().getSimpleName());
		if (banner != null && banners != null && banners.size() > 0) {
			// 开始自动翻页
			banner.a(4000);
		}
		// ----------for tpush SDK------------
		XGPushClickedResult click = XGPushManager.onActivityStarted(this);//统计应用在前台使用的时间,清除通知栏
		Logger.logPair("TPush", "onResumeXGPushClickedResult:" + click);
		// A non-null click result carries the notification's custom content. It is parsed as JSON,
		// and a non-empty "jump" field is opened as a URL; malformed JSON is only printed.
		if (click != null) {
			Logger.logLong("通知被点击:" + click.getCustomContent());
			String custom = click.getCustomContent();
			try {
				JSONObject obj = new JSONObject(custom);
				if (obj != null) {
					String jump = obj.optString("jump");
					if (AppUtils.isNotEmpty(jump)) {
						WebHelper.openUrl(this, jump);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Reloads only while the flag is set; loadUserData's onFinished clears it, so resuming
		// again does not repeat the request.
		if (needRefresh) {
			loadUserData();
		}
	}
}
