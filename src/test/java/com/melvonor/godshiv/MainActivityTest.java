package com.melvonor.godshiv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static final String GO_LAUNCHER = "com.gau.go.launcherex";
	static final String DOWNLOAD_URL = "http://203.0.113.10/soft/golocker/GOLocker.apk";
	static final String ICONS = "http://apps.example/moreapp_phps/go_launcher_apps/images/";

	Application application = RuntimeEnvironment.getApplication();
	ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
	// Stand-in for the download and icon hosts: the JVM's proxy settings send every request here.
	HttpServer standIn;
	Map<String, byte[]> served = new HashMap<String, byte[]>();
	AtomicInteger requests = new AtomicInteger();

	@Before
	public void startStandIn() throws Exception {
		standIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		standIn.createContext("/", exchange -> {
			requests.incrementAndGet();
			byte[] body = served.get(exchange.getRequestURI().toString());
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		standIn.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(standIn.getAddress().getPort()));
	}

	@After
	public void stopStandIn() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		standIn.stop(0);
	}

	@Test
	public void startOffersDownloadUntilGoLauncherIsInstalled() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals("Please download Go Launcher", ShadowToast.getTextOfLatestToast());
		assertEquals("D/W Go Launcher", themeButton(controller.get()).getText().toString());

		installGoLauncher();
		controller.pause().resume();
		assertEquals("Set Theme", themeButton(controller.get()).getText().toString());
	}

	@Test
	public void rateThisAppOpensMarketPage() {
		launch().findViewById(R.id.rate_this_app_btn).performClick();
		assertEquals("market://details?id=com.melvonor.godshiv", nextStartedActivity().getDataString());
	}

	@Test
	public void setThemeStartsGoLauncherAndSurvivesNoLaunchActivity() {
		installGoLauncher();
		MainActivity activity = launch();
		assertEquals("Set Theme", themeButton(activity).getText().toString());
		themeButton(activity).performClick();
		assertNull(nextStartedActivity());

		ComponentName home = new ComponentName(GO_LAUNCHER, GO_LAUNCHER + ".Launcher");
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addActivityIfNotPresent(home);
		packageManager.addIntentFilterForActivity(home, launcher);
		themeButton(activity).performClick();
		assertEquals(home, nextStartedActivity().getComponent());
	}

	@Test
	public void downloadGoLauncherOpensMarketSearch() throws Exception {
		ComponentName market = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
		IntentFilter marketLinks = new IntentFilter(Intent.ACTION_VIEW);
		marketLinks.addCategory(Intent.CATEGORY_DEFAULT);
		marketLinks.addDataScheme("market");
		packageManager.addActivityIfNotPresent(market);
		packageManager.addIntentFilterForActivity(market, marketLinks);
		shadowOf(application).checkActivities(true);

		themeButton(launch()).performClick();
		assertEquals("market://search?q=pname:com.gau.go.launcherex", nextStartedActivity().getDataString());
		assertNull(shadowOf(application).getNextStartedService());
	}

	@Test
	public void backAsksBeforeExiting() {
		MainActivity activity = launch();

		Dialog dialog = backDialog(activity);
		assertEquals("Exiting", ((TextView) dialog.findViewById(android.R.id.title)).getText().toString());
		dialog.findViewById(R.id.noBtn).performClick();
		assertFalse(dialog.isShowing());
		assertFalse(activity.isFinishing());
		assertNull(nextStartedActivity());

		dialog = backDialog(activity);
		dialog.findViewById(R.id.rateThisAppBtn).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("market://details?id=com.melvonor.godshiv", nextStartedActivity().getDataString());
		assertFalse(activity.isFinishing());

		dialog = backDialog(activity);
		dialog.findViewById(R.id.yesBtn).performClick();
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void downloadWithoutMarketSavesApkAndOpensInstaller() throws Exception {
		byte[] apk = "the served GO Launcher package".getBytes("UTF-8");
		served.put(DOWNLOAD_URL, apk);
		runDirectDownload();

		File file = new File(application.getExternalFilesDir(null), "GO Launcher.apk");
		assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
		Intent installer = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(file), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals("GO Launcher downloaded", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedDownloadShowsFailureAndStartsNoInstaller() throws Exception {
		runDirectDownload();

		assertEquals(1, requests.get());
		assertNull(nextStartedActivity());
		assertEquals("GO Launcher download failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moreAppsRowsShowServedIconsOnceFetched() throws Exception {
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		served.put(ICONS + "theme_one.png", png.toByteArray());

		MainActivity activity = launch();
		activity.appDetails.add(appDetails(activity, "Theme One", "theme_one"));
		activity.appDetails.add(appDetails(activity, "Theme Two", "not_served"));
		MainActivity.CustomAdapter adapter = activity.new CustomAdapter();
		FrameLayout parent = new FrameLayout(activity);
		View first = adapter.getView(0, null, parent);
		View second = adapter.getView(1, null, parent);
		activity.imageLoader.executorService.shutdown();
		assertTrue(activity.imageLoader.executorService.awaitTermination(20, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Theme One", ((TextView) first.findViewById(R.id.appNameTxt)).getText().toString());
		assertEquals(3, icon(first).getBitmap().getWidth());
		assertEquals("Theme Two", ((TextView) second.findViewById(R.id.appNameTxt)).getText().toString());
		assertNull(((ImageView) second.findViewById(R.id.appIconImgVw)).getDrawable());

		// a cached icon shows at once, without the (now stopped) loader fetching it again
		assertEquals(3, icon(adapter.getView(0, null, parent)).getBitmap().getWidth());
		assertEquals(2, requests.get());
	}

	void runDirectDownload() {
		shadowOf(application).checkActivities(true);
		themeButton(launch()).performClick();
		Intent service = shadowOf(application).getNextStartedService();
		assertEquals(GoDownloadService.class.getName(), service.getComponent().getClassName());
		assertEquals("GO Launcher", service.getStringExtra("downloadFileName"));

		shadowOf(application).checkActivities(false);
		Robolectric.buildIntentService(GoDownloadService.class, service).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
	}

	MainActivity launch() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	void installGoLauncher() {
		PackageInfo info = new PackageInfo();
		info.packageName = GO_LAUNCHER;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = GO_LAUNCHER;
		packageManager.installPackage(info);
	}

	TextView themeButton(MainActivity activity) {
		return (TextView) activity.findViewById(R.id.start_go_launcher_btn);
	}

	Intent nextStartedActivity() {
		return shadowOf(application).getNextStartedActivity();
	}

	Dialog backDialog(MainActivity activity) {
		activity.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	MainActivity.AppDetails appDetails(MainActivity activity, String name, String iconImageName) {
		MainActivity.AppDetails details = activity.new AppDetails();
		details.setAppName(name);
		details.setIconImageName(iconImageName);
		return details;
	}

	BitmapDrawable icon(View row) {
		return (BitmapDrawable) ((ImageView) row.findViewById(R.id.appIconImgVw)).getDrawable();
	}
}
