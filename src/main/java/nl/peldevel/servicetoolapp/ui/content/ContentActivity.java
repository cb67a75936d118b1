/*
 * Lets the user pick content packages to download, shows how much storage the choice will use and
 * hands the chosen packages to the shared ServiceController. On each resume it checks the storage
 * permission; once that is granted, refreshPackages either recomputes the storage bars for the
 * cached list or starts a load with a spinner. Package data comes back through the ValueListener
 * callbacks: onParametersLoaded builds a letter-sectioned list for a fresh MenuListAdapter, and
 * every selection change recomputes free and taken space. The download menu action compares
 * connectivity with download size before setParameters runs on a worker thread. availablePackages,
 * packageAdapter and totalSpace are shared by all of these steps.
 */
package nl.peldevel.servicetoolapp.ui.content;

import timber.log.Timber;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StatFs;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.content.ServiceController;
import nl.peldevel.servicetoolapp.content.ValueListener;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.firmware.model.Installation.InstallState;
import nl.peldevel.servicetoolapp.util.firmware.model.LocalizedValue;
import nl.peldevel.servicetoolapp.util.language.LanguageChangeListener;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.permission.PermissionHelper;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * Controller and language callbacks may arrive off the UI thread, so each one that touches views
 * or dialogs wraps its work in runOnUiThread.
 */
public class ContentActivity extends AppCompatActivity 
implements ValueListener, OnSelectionChangedListener, LanguageChangeListener {
	private LanguageManager localizer;
	private BrandingConfig themeManager;

	/**
	 * Copy-on-write so the space calculation can iterate while a callback swaps in a new list; set
	 * to null when the screen is left, which makes updateFreeSpace return early.
	 */
	private List<LocalizedValue> availablePackages = new CopyOnWriteArrayList<LocalizedValue>();
	/**
	 * True while a permission request or its follow-up dialog is pending, so onResume does not
	 * start a second request; the dialog buttons reset it.
	 */
	private boolean permissionRequested = false;

	private ServiceController downloader;

	private MenuListAdapter packageAdapter;
	private ProgressDialog progressDialog;

	// UI Controls
	private TextView noPackagesText;
	private TextView descriptionText;

	private ContextWrapper contextWrapper;

	private ListView packagesList;

	private RelativeLayout colorBar;
	private RelativeLayout totalSpaceView;
	private RelativeLayout takenSpaceView;

	private TextView freeSpaceText;
	private TextView takenSpaceText;

	private ProgressBar progressIndicator;

	/**
	 * Bytes that the selection may use; stays null until updateFreeSpace has run, and until then
	 * updateTakenSpace skips drawing the bar.
	 */
	private Double totalSpace;

	/**
	 * Shows free bytes on the app's external files directory after the selection is applied.
	 * Selected packages that are not installed add to the footprint, and installed packages that
	 * were deselected subtract from it. Example: 500 MB free, a selected uninstalled 100 MB
	 * package and a deselected installed 30 MB one give a footprint of 70 MB, a displayed 430 MB
	 * and a totalSpace of 570 MB.
	 */
	private void updateFreeSpace() {
		if (availablePackages == null) // When we discard the available packages, we should not want a free space re-print
			return;
		if (!PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			Timber.e("WRITE_EXTERNAL_STORAGE permission is needed to execute this function!");
			return;
		}
		StatFs fileStat = new StatFs(contextWrapper.getExternalFilesDir("").getPath());
		fileStat.restat(contextWrapper.getExternalFilesDir("").getPath());

		// getAvailableBlocks and getBlockSize return int, so both are widened to long before
		// multiplying; otherwise large volumes would overflow.
		long freeBytes = (long) fileStat.getAvailableBlocks()
				* (long) fileStat.getBlockSize();

		double installFootPrint = 0, packageSize;

		for (LocalizedValue packageItem : availablePackages) {
			if (isSelected(packageItem) && (packageItem.getState() != InstallState.INSTALLED)) {
				packageSize = packageItem.getSize().intValue();
				installFootPrint += packageSize;
			} else if (!isSelected(packageItem) && (packageItem.getState() == InstallState.INSTALLED)) {
				packageSize = packageItem.getSize().intValue();
				installFootPrint -= packageSize;
			}
		} 
		totalSpace = ((freeBytes) + installFootPrint);

		// 1 << 20 is 1048576, so the byte count is shown in binary megabytes with two decimals.
		String freeSpaceString = String.format("%.2f MB",(double) (freeBytes - installFootPrint)/ (1 << 20));

		freeSpaceText.setText(freeSpaceString);
	}

	@SuppressLint("DefaultLocale")
	private void updateTakenSpace() {
		// Sums the sizes of the selected adapter items into the text, then scales the taken-space
		// bar against totalSpace.
		List<PackageItem> items = packageAdapter.getSelectedPackages();

		double downloadSpace = 0;

		for (PackageItem item : items) {
			downloadSpace += item.getSize();
		}

		String takenSpaceString = String.format("%.2f MB",(double) downloadSpace/ (1 << 20));
		takenSpaceText.setText(takenSpaceString);
		if (totalSpace == null)
			return;
		// Before the first layout pass the measured width is 0, so a retry is posted to run after
		// layout. This pass still continues with width 0, which gives a zero-width bar until the
		// posted call redraws it.
		if (totalSpaceView.getMeasuredWidth() == 0) {
			totalSpaceView.post(new Runnable() {
				@Override
				public void run() {
					ContentActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateTakenSpace();
						}
					});
				}
			});
		}

		int totalSpaceWidth = totalSpaceView.getMeasuredWidth();

		double ratio;
		// The bar height is 30dp converted to pixels for the current display density.
		int barHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

		// Selections that fill or overflow the space get a distinct background and a full-width
		// bar. Example: 200 MB selected against 800 MB total on a 400 px track gives a ratio of
		// 0.25 and a 100 px bar.
		if (downloadSpace > totalSpace)	{
			takenSpaceView.setBackgroundResource(R.drawable.overfull_space_background);
			ratio = 1;
		} else if (downloadSpace == totalSpace) {
			takenSpaceView.setBackgroundResource(R.drawable.full_space_background);
			ratio = 1;
		} else {
			takenSpaceView.setBackgroundResource(R.drawable.taken_space_background);
			ratio = (double) downloadSpace / (double) totalSpace;
		}

		double barWidth = totalSpaceWidth * ratio;

		// A tiny but non-zero selection is widened to 10 px so that it stays visible; for example,
		// 2.5 px becomes 10. A width of exactly 0 stays 0.
		if ((barWidth < 10) && (barWidth> 0))
			barWidth = 10;

		ViewGroup.LayoutParams params = takenSpaceView.getLayoutParams();

		params.width = (int) barWidth;
		params.height = barHeight;

		takenSpaceView.setLayoutParams(params);
	}

	/**
	 * setParameters runs on a new thread so the UI thread is not blocked. The list passed in is
	 * the one built by confirmDownload.
	 */
	private void startDownload(final List<LocalizedValue> packages) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				downloader.setParameters(packages);
			}
		}).start();
	}

	/**
	 * Maps each selected list row back to every LocalizedValue with the same device name, because
	 * onParametersLoaded merges same-name entries into one row. mbUsage actually holds bytes: it
	 * sums the sizes of parts that are not installed or have an update, and it is divided by 1 <<
	 * 20 only for display.
	 */
	private void confirmDownload() {
		final List<PackageItem> packages = packageAdapter.getSelectedPackages();
		final List<LocalizedValue> selected = new ArrayList<LocalizedValue>();

		int mbUsage = 0;

		// Convert PackageItems to LocalizedValues
		for (PackageItem item : packages) {
			for (LocalizedValue param : availablePackages) {
				if (param.getDeviceName().equals(item.getName())) {
					selected.add(param);
					if ((param.getState() != InstallState.INSTALLED) || (param.isUpdateAvailable())) {
						mbUsage += param.getSize().intValue();
					}
				}
			}	
		}

		// Get connection status of WiFi and mobile radio
		boolean WiFi = false, LTE = false;

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// Before Lollipop, the per-type lookup is used and counts a connecting network too. From
		// Lollipop on, every network is checked and only a connected one counts.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			NetworkInfo wiFiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			WiFi = ((wiFiInfo != null) && (wiFiInfo.isConnectedOrConnecting()));

			NetworkInfo LTEInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			LTE = ((LTEInfo != null) && (LTEInfo.isConnectedOrConnecting()));
		}
		else {
	        Network networks[] = connManager.getAllNetworks();
	        NetworkInfo networkInfo;
	        for (Network mNetwork : networks) {
	            networkInfo = connManager.getNetworkInfo(mNetwork);
	            if (networkInfo == null)
	            	continue;
	            int type = networkInfo.getType();
	            if (ConnectivityManager.TYPE_WIFI == type) {
	            	if (networkInfo.isConnected())
	            		WiFi = true;
	            } else if (type == ConnectivityManager.TYPE_MOBILE) {
	            	if (networkInfo.isConnected())
	            		LTE = true;
	            }
	        }
		}

		// Show confirmation
		if (!WiFi && LTE && (mbUsage > 0)) {
			new AlertDialog.Builder(this)
			.setTitle(localizer.getText("5061"))
			.setMessage(String.format("%s\n\n%s: %.2f MB", localizer.getText("5062"), localizer.getText("5063"), (double) mbUsage / (1 << 20)))
			.setPositiveButton(localizer.getText("818"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which){
					startDownload(selected);
				}
			})
			.setNegativeButton(localizer.getText("819"), null)
			.show();
		} else {
			startDownload(selected);
		}
	}

	/**
	 * Linear name match against the adapter's selection. updateFreeSpace calls it up to twice per
	 * package, so its cost grows with packages times selections.
	 */
	private boolean isSelected(LocalizedValue packageItem) {
		List<PackageItem> selectedPackages = packageAdapter.getSelectedPackages();

		for (PackageItem selectedPackage : selectedPackages) {
			if (selectedPackage.getName().equals(packageItem.getDeviceName()))
				return true;
		}

		return false;
	}

	/**
	 * Shows the spinner and runs downloader.disconnect() on a worker thread. The spinner is hidden
	 * again by onParametersLoaded or onLoadFinished.
	 */
	private void loadPackages() {
		if (!PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			Timber.e("WRITE_EXTERNAL_STORAGE permission is needed to execute this function!");
			return;
		}
		progressIndicator.setVisibility(View.VISIBLE);

		new Thread(new Runnable() {

			@Override
			public void run() {
				downloader.disconnect();
			}
		}).start();
	}

	/**
	 * Request code 123 must match the check in onRequestPermissionsResult. A true result means a
	 * request is now pending, so refreshing waits for the grant callback.
	 */
	public void checkStoragePermission() {
		if (PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 123))
		{
			permissionRequested = true;
		} else {
			refreshPackages(); // Permission is already granted, so go on! 
		}
	}

	/**
	 * Only rows currently on screen are children of the ListView, so their holders are updated
	 * directly. The adapter's PackageItems are changed next so that rows scrolled in later show
	 * the same state.
	 */
	private void setAllSelected(boolean bIsChecked) {
		ListItem item;

		// To make sure the checkboxes in the UI get checked too
		for (int i = 0; i < packagesList.getChildCount(); i++) {
			View view = packagesList.getChildAt(i);
			if (view.getTag() instanceof MenuListAdapter.PackageViewHolder) { // Skip views without view holders
				MenuListAdapter.PackageViewHolder holder = (MenuListAdapter.PackageViewHolder) view.getTag();

				holder.setChecked(bIsChecked);
			}
		}

		// Also pass it along to the separate PackageItem elements in our adapter
		for (Iterator<ListItem> it = packageAdapter.getItems().iterator(); it.hasNext();) {
			item = (ListItem) it.next();

			if (item instanceof PackageItem) {
				// Only items whose selection differs from the target are changed; section rows are
				// skipped by the instanceof check.
				if (bIsChecked && !packageAdapter.getSelectedPackages().contains(item))
					((PackageItem) item).setSelected(true);
				else if (!bIsChecked && packageAdapter.getSelectedPackages().contains(item))
					((PackageItem) item).setSelected(false);
			}
		}
	}

	@Override
	public void onLanguageChanged() {
		runOnUiThread(new Runnable() {
			public void run() {
				ContentActivity.this.recreate();
			}
		});
	}

	@Override
	public void onLoadStarted() {
		onLanguageChanged();
	}

	@Override
	public void onParametersLoaded(final List<LocalizedValue> parameters) {
		if (!PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			Timber.e("WRITE_EXTERNAL_STORAGE permission is not given, so we do not show incoming packages to the user!");
			return;
		}
		availablePackages = new CopyOnWriteArrayList<LocalizedValue>(parameters);

		Collections.sort(parameters, new Comparator<LocalizedValue>() {
			public int compare(LocalizedValue v1, LocalizedValue v2) {
				return v1.getDeviceName().compareToIgnoreCase(v2.getDeviceName());
			}
		});

		Character last = 'A';

		final List<ListItem> items = new ArrayList<ListItem>();

		PackageItem item;

		for (LocalizedValue param : parameters) {
			if (param.getSize().intValue() == 0)
				continue;

			Character firstLetter = param.getDeviceName().toUpperCase().charAt(0);

			if (firstLetter.compareTo(last) > 0) {
				SectionItem section = new SectionItem();

				section.setLabel(firstLetter.toString());
				items.add(section);

				last = firstLetter;
			}

			item = new PackageItem();
			item.setName(param.getDeviceName());
			item.setSize(param.getSize().intValue());

			// A package equal to an earlier row is folded into it: sizes are summed, and any part
			// with an update or any installed part marks the row as having an update. Any
			// installed part also preselects the row.
			if (!items.contains(item)) {
				item.setUpdateAvailable(param.isUpdateAvailable());

				if (param.getState() == InstallState.INSTALLED) 
					item.setSelected(true);
				items.add(item);
			} else {
				PackageItem makeUp = (PackageItem) items.get(items.indexOf(item));

				makeUp.setSize(makeUp.getSize() + item.getSize());

				if (param.isUpdateAvailable()) {
					makeUp.setUpdateAvailable(true);
				}

				if (param.getState() == InstallState.INSTALLED) {
					if (!makeUp.isUpdateAvailable())
						makeUp.setUpdateAvailable(true);
					makeUp.setSelected(true);
				} else if (makeUp.isUpdateAvailable())
					makeUp.setUpdateAvailable(true);
			}
		}

		// Execute UI stuff
		runOnUiThread(new Runnable() {
			public void run() {
				packageAdapter.notifyDataSetInvalidated();
				packageAdapter = new MenuListAdapter(getApplicationContext(), 0, ContentActivity.this);

				packagesList.setAdapter(packageAdapter);
				packageAdapter.setItems(items);
				packageAdapter.notifyDataSetChanged();

				progressIndicator.setVisibility(View.INVISIBLE);
				noPackagesText.setVisibility(View.INVISIBLE);

				updateFreeSpace();
				updateTakenSpace();
			}
		});
	}

	@Override
	public void onParameterChanged(final LocalizedValue value) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(ContentActivity.this);
				builder.setTitle(localizer.getText("5026"));
				builder.setMessage(String.format("%s %s", value.getDeviceName(), localizer.getText("5027")));

				builder.setPositiveButton(localizer.getText("818"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloader.removeParameter(value);
					}
				});

				builder.setNegativeButton(localizer.getText("819"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						downloader.addParameter(value);
					}
				});

				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	@Override
	public void onLoadFinished() {
		// Execute UI stuff
		runOnUiThread(new Runnable() {
			public void run() {
				packageAdapter.notifyDataSetInvalidated();
				packageAdapter = new MenuListAdapter(getApplicationContext(), 0, ContentActivity.this);

				packagesList.setAdapter(packageAdapter);

				progressIndicator.setVisibility(View.INVISIBLE);
				noPackagesText.setVisibility(View.VISIBLE);

				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();
			}
		});
	}

	@Override
	public void onMinChanged(double min) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog == null || !progressDialog.isShowing()) {
					progressDialog = new ProgressDialog(getWindow().getContext());
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(true);
					progressDialog.setProgress(0);
					progressDialog.setMax(100);
					progressDialog.setMessage(localizer.getText("5020"));

					progressDialog.show();
				}

				if (min == 100)
					progressDialog.dismiss();
				else
					progressDialog.setProgress((int) min);
			}
		});
	}

	@Override
	public void onBackPressed() {
		//so that the available packages are not sent on GUI update
		availablePackages = null;
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_content);

		ActionBar actionBar = getSupportActionBar();

		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		actionBar.setHomeAsUpIndicator(R.drawable.actionbar_accept);

		localizer = MainApplication.getInstance().getLanguageManager();
		themeManager = MainApplication.getInstance().getBrandingConfig();

		packagesList = (ListView) findViewById(R.id.packagesList);
		colorBar = (RelativeLayout) findViewById(R.id.colorBar);
		progressIndicator = (ProgressBar) findViewById(R.id.activityIndicator);
		descriptionText = (TextView) findViewById(R.id.descriptionText);
		noPackagesText = (TextView) findViewById(R.id.noPackagesText);

		totalSpaceView = (RelativeLayout) findViewById(R.id.totalSpaceView);
		takenSpaceView = (RelativeLayout) findViewById(R.id.takenSpaceView);

		takenSpaceText = (TextView) findViewById(R.id.takenSpaceText);
		freeSpaceText = (TextView) findViewById(R.id.freeSpaceText);

		colorBar.setBackgroundColor(Color.parseColor(themeManager.getHexColor("secondary")));

		descriptionText.setText(localizer.getText("5018"));
		noPackagesText.setText(localizer.getText("5023"));

		packageAdapter = new MenuListAdapter(getApplicationContext(), 0, this);

		packagesList.setAdapter(packageAdapter);

		downloader = MainApplication.getInstance().getServiceController();
		downloader.addValueListener(this);

		contextWrapper = new ContextWrapper(getApplicationContext());

		setTitle(localizer.getText("5013"));

		localizer.addLanguageListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.content, menu);

		// The titles are set by position, so this depends on the item order in R.menu.content.
		menu.getItem(0).setTitle(localizer.getText("5019"));
		menu.getItem(1).setTitle(localizer.getText("5014"));
		menu.getItem(2).setTitle(localizer.getText("5015"));

		setupActionBar();

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		localizer.removeLanguageListener(this);

		downloader.removeValueListener(this);

		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			//so that the available packages are not sent on GUI update
			availablePackages = null;
			finish();
			return true;
		} else if (id == R.id.action_download) {
			if (!PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				Timber.e("WRITE_EXTERNAL_STORAGE permission is needed to execute this function!");
				return true;
			}
			confirmDownload();
			return true;
		} else if (id == R.id.action_select_all) {
			setAllSelected(true);
			onSelectionChanged();
		} else if (id == R.id.action_select_none) {
			setAllSelected(false);
			onSelectionChanged();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 123) {
			PermissionHelper.handlePermissionResult(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, grantResults, new PermissionHelper.PermissionCallback() {
				@Override
				public void onGranted() {
					refreshPackages();
				}
				@Override
				public void onDenied() {
					AlertDialog alert = new AlertDialog.Builder(ContentActivity.this).create();
					alert.setMessage(localizer.getText("11552"));
					alert.setButton(DialogInterface.BUTTON_NEGATIVE, localizer.getText("819"), (dialog, which) -> {
						finish();
					});
					alert.setButton(DialogInterface.BUTTON_POSITIVE, localizer.getText("818"), (dialog, which) -> {
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						permissionRequested = false;
					});
					alert.setCancelable(false);
					alert.show();
				}
				@Override
				public void onRationaleNeeded() {
					AlertDialog alert = new AlertDialog.Builder(ContentActivity.this).create();
					alert.setMessage(localizer.getText("11550"));
					alert.setButton(DialogInterface.BUTTON_NEGATIVE, localizer.getText("11553"), (dialog, which) -> {
						finish();
					});
					alert.setButton(DialogInterface.BUTTON_POSITIVE, localizer.getText("11554"), (dialog, which) -> {
						permissionRequested = false;
						checkStoragePermission(); // Try again
					});
					alert.setCancelable(false);
					alert.show();
				};
			});
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		List<ListItem> selectedItems = (List<ListItem>) savedInstanceState.getSerializable("SelectedItems");

		packageAdapter.setItems(selectedItems);
		availablePackages = (List<LocalizedValue>) savedInstanceState.getSerializable("AvailableItems");

		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!permissionRequested)
			checkStoragePermission(); // Only check when no permission request is pending
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putSerializable("SelectedItems", (Serializable) packageAdapter.getItems());
		outState.putSerializable("AvailableItems", (Serializable) availablePackages);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();

		MainApplication.getInstance().setCurrentActivity(this);
	}

	@Override
	public void onMaxChanged(double max) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog == null || !progressDialog.isShowing()) {
					progressDialog = new ProgressDialog(getWindow().getContext());
					progressDialog.setCancelable(true);
					progressDialog.setCanceledOnTouchOutside(true);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setProgress(0);
					progressDialog.setMax(100);

					progressDialog.setMessage(String.format("%s\n\n%s", localizer.getText("5016"), localizer.getText("5064")));

					progressDialog.show();
				}

				if (max == 100)
					progressDialog.dismiss();
				else
					progressDialog.setProgress((int) max);
			}
		});

	}

	/**
	 * Set up the {@link ActionBar}.
	 */
	public void setupActionBar() {
		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setDisplayShowTitleEnabled(true);
	}

	@Override
	public void onSelectionChanged() {
		updateFreeSpace();
		updateTakenSpace();
	}

	public void refreshPackages() {
		// A load is started when nothing is cached or the list was discarded; otherwise only the
		// storage bars are recalculated.
		if ((availablePackages == null) || availablePackages.isEmpty()) {
			loadPackages();
		} else {
			updateFreeSpace();
			updateTakenSpace();
		}
	}
}
