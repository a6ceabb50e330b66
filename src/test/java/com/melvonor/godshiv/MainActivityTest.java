/*
 * Robolectric tests of the main activity's buttons, back dialog, download service and image
 * loader, with all network traffic kept on loopback. Before each test a plain HTTP server and a
 * TLS server start. The JVM proxy properties send plain requests to the first server, and send
 * https requests through a one-shot CONNECT relay to the second. Both servers answer from the
 * served map and count every request. Tests fill served, launch MainActivity and click views. They
 * then check the shadow application for started activities and services and for the latest toast.
 * After each test the proxy properties are cleared and the sockets closed.
 */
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

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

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
	/**
	 * The https URL the direct download is expected to request. Its IP matches the CN and IP SAN
	 * of the certificate made in standInTls, so host name checks pass through the tunnel.
	 */
	static final String DOWNLOAD_URL = "https://203.0.113.10/soft/golocker/GOLocker.apk";
	/**
	 * Prefix of icon URLs: a served key of this plus the icon name and .png matches what the
	 * adapter requests.
	 */
	static final String ICONS = "http://apps.example/moreapp_phps/go_launcher_apps/images/";

	Application application = RuntimeEnvironment.getApplication();
	ShadowPackageManager packageManager = shadowOf(application.getPackageManager());
	// Stand-in for the download and icon hosts: the JVM's proxy settings send every request here,
	// the https ones through a CONNECT tunnel to a TLS server that holds a certificate for the host.
	static SSLContext tls;
	HttpServer standIn;
	HttpsServer secureStandIn;
	ServerSocket tunnel;
	Map<String, byte[]> served = new HashMap<String, byte[]>();
	/**
	 * Counts requests to either server, 404 answers included.
	 */
	AtomicInteger requests = new AtomicInteger();

	@Before
	public void startStandIn() throws Exception {
		if (tls == null) {
			tls = standInTls();
		}
		// Port 0 lets the OS pick free ports, which are read back below for the proxy properties.
		standIn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secureStandIn = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secureStandIn.setHttpsConfigurator(new HttpsConfigurator(tls));
		HttpHandler serve = exchange -> {
			requests.incrementAndGet();
			// A proxied plain request already carries an absolute URI, so it needs no prefix. A
			// tunnelled https request carries only the path, so its origin comes from the Host
			// header.
			String origin = exchange instanceof HttpsExchange
					? "https://" + exchange.getRequestHeaders().getFirst("Host") : "";
			byte[] body = served.get(origin + exchange.getRequestURI());
			// A missing key gets 404 with length -1, meaning no body; a found one gets 200 with
			// the exact body length.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		};
		standIn.createContext("/", serve);
		secureStandIn.createContext("/", serve);
		standIn.start();
		secureStandIn.start();
		// The relay accepts a single connection, so each test gets at most one tunnelled https
		// request.
		tunnel = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
		Thread connect = new Thread(this::tunnelToSecureStandIn);
		// A daemon thread still blocked in accept or in copying cannot keep the JVM alive.
		connect.setDaemon(true);
		connect.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(standIn.getAddress().getPort()));
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(tunnel.getLocalPort()));
		// HttpsURLConnections opened later use this factory. It trusts the generated certificate,
		// which no default trust store would accept.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
	}

	/**
	 * Generates a self-signed EC key pair into a temporary PKCS12 file with the running JDK's
	 * keytool. Then builds a TLS context that both presents and trusts that single certificate.
	 */
	static SSLContext standInTls() throws Exception {
		File store = File.createTempFile("stand-in", ".p12");
		// The empty temp file is removed so that keytool creates a new keystore rather than trying
		// to load an empty one.
		store.delete();
		store.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", store.getPath(), "-storepass", "stand-in", "-alias", "host", "-keyalg", "EC",
				"-dname", "CN=203.0.113.10", "-ext", "san=ip:203.0.113.10").inheritIO().start();
		// A non-zero exit means no keystore was written, so the test stops here before the load
		// below.
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance(store, "stand-in".toCharArray());
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "stand-in".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		return context;
	}

	/**
	 * Acts as the https proxy for one connection: answers the CONNECT, then relays raw TLS bytes
	 * between the client and secureStandIn.
	 */
	void tunnelToSecureStandIn() {
		try (Socket client = tunnel.accept();
				Socket server = new Socket(InetAddress.getLoopbackAddress(), secureStandIn.getAddress().getPort())) {
			// read the CONNECT request's head, answer it, then pass the bytes both ways
			InputStream request = client.getInputStream();
			// tail holds the last four bytes read, one shifted in per step. It equals 0x0d0a0d0a
			// exactly after the blank line that ends the request head. A read of -1 makes b
			// negative and also stops the loop.
			for (int tail = 0, b = 0; tail != 0x0d0a0d0a && b >= 0; tail = tail << 8 | b) {
				b = request.read();
			}
			client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("US-ASCII"));
			// Each transferTo blocks until its stream ends, so replies flow to the client on this
			// thread while requests flow to the server below.
			Thread back = new Thread(() -> {
				try {
					server.getInputStream().transferTo(client.getOutputStream());
				} catch (IOException e) {
				}
			});
			back.setDaemon(true);
			back.start();
			request.transferTo(server.getOutputStream());
		} catch (IOException e) {
		}
	}

	@After
	public void stopStandIn() throws IOException {
		// Clears the proxy properties so later code connects directly, then stops both servers at
		// once. Closing the tunnel socket ends an accept that is still waiting, whose exception
		// the relay catches.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		standIn.stop(0);
		secureStandIn.stop(0);
		tunnel.close();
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
		MainActivity activity = launch();
		activity.findViewById(R.id.rate_this_app_btn).performClick();
		assertEquals("market://details?id=com.melvonor.godshiv", nextStartedActivity().getDataString());

		// with no market app on the device, both rate buttons leave the app running
		shadowOf(application).checkActivities(true);
		activity.findViewById(R.id.rate_this_app_btn).performClick();
		backDialog(activity).findViewById(R.id.rateThisAppBtn).performClick();
		// Nothing is recorded because the start threw.
		assertNull(nextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void setThemeStartsGoLauncherAndSurvivesNoLaunchActivity() {
		// With the package installed but no launch activity, the click starts nothing and must not
		// crash. Once a MAIN/LAUNCHER activity is registered, the click starts exactly that
		// component.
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
		// An activity with a market-scheme VIEW filter makes the search intent resolvable even
		// with checkActivities on. The download service is then never started.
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
		// Each of the three dialog buttons closes the dialog, and only the yes button finishes the
		// activity.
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
		// Arbitrary bytes: the service saves whatever is served without checking that it is a
		// package.
		byte[] apk = "the served GO Launcher package".getBytes("UTF-8");
		served.put(DOWNLOAD_URL, apk);
		runDirectDownload();

		// The file name is the downloadFileName extra plus .apk.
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
		// Nothing is served, so the single request gets 404. A count of 1 also shows the download
		// is not retried.
		runDirectDownload();

		assertEquals(1, requests.get());
		assertNull(nextStartedActivity());
		assertEquals("GO Launcher download failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void moreAppsRowsShowServedIconsOnceFetched() throws Exception {
		// A 3 by 2 PNG lets the test recognise the served image by its width of 3.
		BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		served.put(ICONS + "theme_one.png", png.toByteArray());

		MainActivity activity = launch();
		activity.appDetails.add(appDetails(activity, "Theme One", "theme_one"));
		// not_served has no entry, so its fetch gets 404, the loader returns early and the row
		// keeps no drawable.
		activity.appDetails.add(appDetails(activity, "Theme Two", "not_served"));
		MainActivity.CustomAdapter adapter = activity.new CustomAdapter();
		FrameLayout parent = new FrameLayout(activity);
		View first = adapter.getView(0, null, parent);
		View second = adapter.getView(1, null, parent);
		// Shutdown plus awaitTermination waits for both fetches. Idling the main looper then runs
		// the runOnUiThread posts that set the bitmaps.
		activity.imageLoader.executorService.shutdown();
		assertTrue(activity.imageLoader.executorService.awaitTermination(20, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Theme One", ((TextView) first.findViewById(R.id.appNameTxt)).getText().toString());
		assertEquals(3, icon(first).getBitmap().getWidth());
		assertEquals("Theme Two", ((TextView) second.findViewById(R.id.appNameTxt)).getText().toString());
		assertNull(((ImageView) second.findViewById(R.id.appIconImgVw)).getDrawable());

		// a cached icon shows at once, without the (now stopped) loader fetching it again
		assertEquals(3, icon(adapter.getView(0, null, parent)).getBitmap().getWidth());
		// One request per row. A cache miss on the third getView would have submitted to a
		// shut-down pool and thrown RejectedExecutionException.
		assertEquals(2, requests.get());
	}

	/**
	 * With checkActivities(true) and no market activity, the market attempt fails and the click
	 * starts GoDownloadService instead. Switching to false then lets the installer intent be
	 * recorded although nothing handles it. The service runs synchronously, and idling the main
	 * looper delivers its posted toasts.
	 */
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
		// setup drives the activity through create, start and resume and makes it visible.
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Registers only package info and no activities, so the package is found but has no launch
	 * activity until a test adds one.
	 */
	void installGoLauncher() {
		PackageInfo info = new PackageInfo();
		info.packageName = GO_LAUNCHER;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = GO_LAUNCHER;
		packageManager.installPackage(info);
	}

	TextView themeButton(MainActivity activity) {
		return activity.findViewById(R.id.start_go_launcher_btn);
	}

	/**
	 * Each call removes the intent it returns from the shadow's queue, and returns null once the
	 * queue is empty.
	 */
	Intent nextStartedActivity() {
		return shadowOf(application).getNextStartedActivity();
	}

	Dialog backDialog(MainActivity activity) {
		// Pressing back must show a dialog; the latest one is returned only after checking it is
		// visible.
		activity.onBackPressed();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	MainActivity.AppDetails appDetails(MainActivity activity, String name, String iconImageName) {
		// AppDetails is an inner class, so it needs the activity instance to be created.
		MainActivity.AppDetails details = activity.new AppDetails();
		details.setAppName(name);
		details.setIconImageName(iconImageName);
		return details;
	}

	BitmapDrawable icon(View row) {
		return (BitmapDrawable) ((ImageView) row.findViewById(R.id.appIconImgVw)).getDrawable();
	}
}
