/*
 * Robolectric tests that launch the start-screen activity from the manifest's launcher entry and
 * drive it by taps, back keys and coin callbacks. A loopback HTTP server, reached by pointing
 * Java's proxy properties at it, supplies the remote switch text. The coin balance is written
 * straight into the AppConnect singleton, and the last charge date lives in the "score"
 * preferences. Results are read back through dialogs shown on the main looper, the next started
 * activity, AppConnect's log lines and the stored date.
 */
package com.sysario.cn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.TextView;

import cn.waps.AppConnect;

import com.khaeon.app.AndroidPluginActivity;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZzzmainActivityTest {
	/**
	 * The preferences file and AppConnect.getInstance below both use this same application
	 * context.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Null until serveSwitch first runs; kept so stopSwitch can stop the last server.
	 */
	private HttpServer server;

	// Only test code raises the stand-in's balance.
	@Before
	public void emptyBalance() throws Exception {
		setBalance(0);
	}

	private void setBalance(int coins) throws Exception {
		// AppConnect has no setter, so the private points field is written by reflection on the
		// single instance that getInstance hands out.
		Field points = AppConnect.class.getDeclaredField("points");
		points.setAccessible(true);
		points.setInt(AppConnect.getInstance(context), coins);
	}

	// The remote switch, served on loopback and reached through Java's proxy settings.
	private void serveSwitch(String text) throws Exception {
		// Stopping first lets one test swap texts, as onlyOpenTextOpensTheGate does, without
		// leaving the previous server running.
		stopSwitch();
		// Port 0 lets the system pick a free port, which is read back below for the proxy setting.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The length is the character count, which equals the bytes written only for
			// single-byte text, as every text these tests serve is.
			exchange.sendResponseHeaders(200, text.length());
			exchange.getResponseBody().write(text.getBytes());
			exchange.close();
		});
		server.start();
		// Plain-HTTP connections then go through this server, which answers every path with the
		// same text.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
	}

	@After
	public void stopSwitch() {
		// Without a proxy host the port property is not used, so clearing the host alone turns
		// proxying off.
		System.clearProperty("http.proxyHost");
		if (server != null) {
			server.stop(0);
		}
	}

	// Starts the app as the launcher does, from the manifest's launcher entry.
	private ActivityController<? extends Activity> launch() throws Exception {
		// Resolves the activity marked as launcher in the manifest, so the test follows the
		// manifest rather than naming the class.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.sysario.cn");
		// setup() takes the activity through create, start and resume, and makes it visible.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}

	private ZzzmainActivity start() throws Exception {
		return (ZzzmainActivity) launch().get();
	}

	private AlertDialog shownDialog() {
		// Runs the tasks queued on the main looper first, so a dialog shown from a callback is
		// there; gives null when no dialog has been shown.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private String message() {
		return shadowOf(shownDialog()).getMessage().toString();
	}

	private void click(AlertDialog dialog, int button) {
		// Idling after the click lets the button's listener and the dismissal finish before the
		// caller asserts.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean logged(String text) {
		// Only exact texts logged under the AppConnect tag match, such as "offer wall opened" from
		// showAppOffers and "closed" from close.
		return ShadowLog.getLogsForTag("AppConnect").stream().anyMatch(item -> item.msg.equals(text));
	}

	private void assertGameStarted(ZzzmainActivity activity) {
		// The game counts as started when the next started intent names its activity and the start
		// screen is finishing.
		assertEquals(AndroidPluginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	private void tap(ZzzmainActivity activity) {
		activity.findViewById(R.id.main2).performClick();
	}

	private String lastTime() {
		return context.getSharedPreferences("score", Context.MODE_PRIVATE).getString("LastTime", null);
	}

	private void writeLastTime(String date) {
		context.getSharedPreferences("score", Context.MODE_PRIVATE).edit().putString("LastTime", date).commit();
	}

	private String daysAgo(int days) {
		// For days 2 this subtracts 2 × 86,400,000 ms from now and formats the result as
		// yyyy-MM-dd in the default time zone; the int-times-long product is computed as a long.
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(new Date().getTime() - days * DateUtils.DAY_IN_MILLIS));
	}

	@Test
	public void launcherOpensStartScreen() throws Exception {
		ZzzmainActivity activity = start();
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		TextView main2 = activity.findViewById(R.id.main2);
		assertEquals(R.drawable.imgmain, shadowOf(main2.getBackground()).getCreatedFromResId());
		assertEquals("点击开始", main2.getText().toString());
		assertTrue(activity.haveInternet());
	}

	@Test
	public void onlyOpenTextOpensTheGate() throws Exception {
		// The test expects surrounding spaces, a newline and capitals to be ignored, so this text
		// still opens the gate.
		serveSwitch(" OPEN\n");
		ZzzmainActivity open = start();
		tap(open);
		assertEquals("[请先激活游戏]", shadowOf(shownDialog()).getTitle().toString());
		assertFalse(open.isFinishing());

		// Any other text, or no server at all, lets a tap start the game directly.
		serveSwitch("closed");
		ZzzmainActivity closed = start();
		tap(closed);
		assertGameStarted(closed);

		stopSwitch();
		ZzzmainActivity unreachable = start();
		tap(unreachable);
		assertGameStarted(unreachable);
	}

	@Test
	public void tapOpensOfferWallBehindGateOrStartsGameOffline() throws Exception {
		serveSwitch("open");
		tap(start());
		AlertDialog jihuo = shownDialog();
		click(jihuo, AlertDialog.BUTTON_POSITIVE);
		assertFalse(jihuo.isShowing());
		assertTrue(logged("offer wall opened"));

		// With no active network the tap starts the game even though the server still answers
		// "open".
		shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		ZzzmainActivity offline = start();
		tap(offline);
		assertGameStarted(offline);
	}

	@Test
	public void coinsBelowHundredAskForMoreAndHundredStartsGame() throws Exception {
		ZzzmainActivity activity = start();
		// A balance of 0 shows no dialog.
		activity.getUpdatePoints("金币", 0);
		assertNull(shownDialog());

		activity.getUpdatePoints("金币", 30);
		// 30 coins: 100 − 30 = 70 still needed.
		assertEquals("您已经获得30金币,您还需要获得70金币,继续加油!", message());
		click(shownDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(logged("offer wall opened"));

		// Reaching exactly 100 starts the game.
		activity.getUpdatePoints("金币", 100);
		assertGameStarted(activity);
	}

	@Test
	public void dailyChargeSpendsSevenPerWholeDay() throws Exception {
		serveSwitch("open");
		setBalance(20);
		// With no stored date, this start only records today.
		start();
		assertEquals(daysAgo(0), lastTime());

		writeLastTime(daysAgo(2));
		// Two whole days at 7 coins each: 20 − 14 = 6, which is 94 short of 100, and the stored
		// date moves to today.
		start();
		assertEquals("您已经获得6金币,您还需要获得94金币,继续加油!", message());
		assertEquals(daysAgo(0), lastTime());
	}

	@Test
	public void dailyChargeSpendsNothingForPartDayOrBadDate() throws Exception {
		serveSwitch("open");
		setBalance(20);
		// A date of today is zero whole days, and "someday" does not parse; both keep 20 coins and
		// leave the stored text as it was.
		for (String last : new String[] {daysAgo(0), "someday"}) {
			writeLastTime(last);
			start();
			assertEquals("您已经获得20金币,您还需要获得80金币,继续加油!", message());
			assertEquals(last, lastTime());
		}
	}

	@Test
	public void backAsksBeforeLeaving() throws Exception {
		ZzzmainActivity activity = start();
		// On back the test expects the exit question, not finishing.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals("您确定离开吗?", message());
		assertFalse(activity.isFinishing());

		AlertDialog ask = shownDialog();
		// The negative button only closes the dialog.
		click(ask, AlertDialog.BUTTON_NEGATIVE);
		assertFalse(ask.isShowing());
		assertFalse(activity.isFinishing());

		// A lone key-down is enough to bring the question back.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		click(shownDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void destroyClosesOfferWall() throws Exception {
		// Destroying the launched activity is expected to call AppConnect.close, which logs
		// "closed".
		launch().destroy();
		assertTrue(logged("closed"));
	}
}
