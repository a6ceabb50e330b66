/*
 * Runs the main screen: a rate button opens this app's store page, and a second button either
 * launches the launcher app or fetches it, depending on whether that package is installed. The
 * install check runs in onCreate and again on each onResume, rebinding the button's text and
 * listener each time. Pressing back shows an exit dialog with yes, rate and no choices instead of
 * closing at once. Nested types hold app entries and feed them to a list adapter that loads each
 * icon from a remote image folder.
 */
package com.melvonor.godshiv;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends Activity {
	

	ImageView inHouseAdNameImgVw;
	ProgressBar inHouseProgressBar;
	Dialog exitDialog;
	TextView inHouseAdNameTxt;

	Typeface sensationFace;
	Typeface bebasface;

	ImageLoader imageLoaderBackPressed = new ImageLoader(MainActivity.this);
	InHouseAdAppDetail inHouseAdAppDetail;

	/**
	 * Backing list for CustomAdapter; getCount and getView read it directly, and an empty list
	 * gives a count of zero.
	 */
	ArrayList<AppDetails> appDetails = new ArrayList<AppDetails>();

	/**
	 * Both listeners are built once in onCreate and swapped onto setThemeBtn by
	 * checkGoLauncherInstalled.
	 */
	View.OnClickListener setThemeListener;
	View.OnClickListener downloadGoLauncherListener;
	Button setThemeBtn;
	ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_activity_layout);

		findViewById(R.id.rate_this_app_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						Intent browserIntent = new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id="
										+ getApplicationContext()
												.getPackageName()));
						// With no activity to handle a market: URI, startActivity throws; the
						// exception is caught and logged so the tap does nothing instead of
						// crashing.
						try {
							startActivity(browserIntent);
						} catch (ActivityNotFoundException e) {
							e.printStackTrace();
						}
					}
				});

		setThemeListener = new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Starts the installed launcher app through its package's launch intent.
				Intent launchIntent = getPackageManager()
						.getLaunchIntentForPackage("com.gau.go.launcherex");
				GOLockerInstallDialog.safeStartActivity(
						getApplicationContext(), launchIntent);
			}
		};
		downloadGoLauncherListener = new View.OnClickListener() {
			public void onClick(View view) {
				// gotoMarket's result picks the path: when it reports false the store could not be
				// opened, so the APK is fetched through GoDownloadService instead.
				if (!GOLockerInstallDialog.gotoMarket(getApplicationContext(),
						"market://search?q=pname:com.gau.go.launcherex")) {
					// download manually
					gotoDownloadFileDirectly("https://203.0.113.10/soft/golocker/GOLocker.apk");
				}
			}
		};
		// The button must be looked up before checkGoLauncherInstalled runs, because that method
		// sets its text and listener and would otherwise hit a null field.
		setThemeBtn = findViewById(R.id.start_go_launcher_btn);

		checkGoLauncherInstalled();

		// Used by CustomAdapter.getView to fetch each row's icon.
		imageLoader = new ImageLoader(this.getApplicationContext());
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Repeating the check on every resume lets the button reflect an install made while the
		// activity was in the background; any exception is logged rather than crashing the resume.
		try {
			checkGoLauncherInstalled();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void checkGoLauncherInstalled() {
		// A new Functions helper is built for each check; it keeps nothing but the context.
		if (!new Functions(getApplicationContext()).isExistSkin("com.gau.go.launcherex")) {

			Toast.makeText(getApplicationContext(),
					"Please download Go Launcher", Toast.LENGTH_LONG).show();

			setThemeBtn.setText("D/W Go Launcher");
			setThemeBtn.setOnClickListener(downloadGoLauncherListener);
		} else {
			setThemeBtn.setText("Set Theme");

			setThemeBtn.setOnClickListener(setThemeListener);
		}
	}

	@Override
	public void onBackPressed() {

		// A fresh dialog is built on every back press and replaces the one in exitDialog; the
		// listeners below read that field when clicked.
		exitDialog = new Dialog(MainActivity.this);

		exitDialog.setContentView(R.layout.in_house_ad_dialog);
		exitDialog.setTitle(R.string.exiting);
		inHouseAdNameTxt = exitDialog
				.findViewById(R.id.inHouseAdNameTxt);
		// The ad name and image start hidden; the progress bar is only looked up here and keeps
		// the state its layout gives it.
		inHouseAdNameTxt.setVisibility(View.INVISIBLE);

		inHouseAdNameImgVw = exitDialog
				.findViewById(R.id.inHouseAdNameImgVw1);
		inHouseAdNameImgVw.setVisibility(View.INVISIBLE);

		inHouseProgressBar = exitDialog
				.findViewById(R.id.loadInHouseAdProgressBar);

		exitDialog.findViewById(R.id.yesBtn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// Dismissing before finish keeps the dialog from outliving the activity's
						// window.
						exitDialog.dismiss();
						MainActivity.this.finish();
					}
				});
		exitDialog.findViewById(R.id.rateThisAppBtn).setOnClickListener(

		new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				exitDialog.dismiss();
				Intent browserIntent = new Intent(
						Intent.ACTION_VIEW,
						Uri.parse("market://details?id="
								+ getApplicationContext().getPackageName()));
				try {
					startActivity(browserIntent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
			}
		});

		exitDialog.findViewById(R.id.noBtn).setOnClickListener(

		new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				exitDialog.dismiss();
			}
		});

		exitDialog.show();
	}

	/**
	 * Sends the display name and URL to GoDownloadService as the extras downloadFileName and
	 * downloadUrl, so the service must read those exact keys.
	 */
	private void gotoDownloadFileDirectly(String url) {
		Intent intent = new Intent();
		intent.setClass(this, GoDownloadService.class);

		intent.putExtra("downloadFileName", "GO Launcher");
		intent.putExtra("downloadUrl", url);
		startService(intent);
	}

	private boolean checkInternetConnection() {

		// Yields true only when an active network exists and is both available and connected; with
		// no active network the first test fails and false is returned.
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isAvailable()
				&& cm.getActiveNetworkInfo().isConnected()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Value holder for an advertised app's name, image URL and package name, filled in by its
	 * constructor.
	 */
	class InHouseAdAppDetail {
		String appName, imageURL, packageName;

		public InHouseAdAppDetail(String appName, String imageURL,
				String packageName) {
			this.appName = appName;
			this.imageURL = imageURL;
			this.packageName = packageName;
		}

		public String getAppName() {
			return appName;
		}

		public String getImageURL() {
			return imageURL;
		}

		public String getPackageName() {
			return packageName;
		}

	}

	/**
	 * Adapter over appDetails: each row is inflated afresh, ignoring convertView, and gets its
	 * name in the bebas typeface and its icon from a fixed remote folder.
	 */
	public class CustomAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return appDetails.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int index, View convertView, ViewGroup parent) {

			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.app_icon, parent, false);

			TextView txtView = convertView
					.findViewById(R.id.appNameTxt);
			txtView.setText(appDetails.get(index).getAppName());
			txtView.setTypeface(bebasface);
			ImageView imgView = convertView
					.findViewById(R.id.appIconImgVw);

			// The URL is the folder plus the entry's iconImageName plus .png, so an entry named
			// clock loads clock.png.
			imageLoader
					.DisplayImageOnImageVw(
							"http://apps.example/moreapp_phps/go_launcher_apps/images/"
									+ appDetails.get(index).getIconImageName()
									+ ".png", MainActivity.this, imgView);

			return convertView;
		}

	}

	/**
	 * Mutable app entry whose fields all start as empty strings, so every getter returns an empty
	 * string rather than null until its setter is called.
	 */
	class AppDetails {
		String appName = "", packageName = "", iconImageName = "", price = "",
				desc = "";

		public String getAppName() {
			return appName;
		}

		public void setAppName(String appName) {
			this.appName = appName;
		}

		public String getPackageName() {
			return packageName;
		}

		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}

		public String getIconImageName() {
			return iconImageName;
		}

		public void setIconImageName(String iconImageName) {
			this.iconImageName = iconImageName;
		}

		public String getPrice() {
			return price;
		}

		public void setPrice(String price) {
			this.price = price;
		}

		public String getDesc() {
			return desc;
		}

		public void setDesc(String desc) {
			this.desc = desc;
		}

	}

}
