/*
 * Shows live sample values for a connected device as a list split into group tabs. reload builds
 * per-group record lists from the view model and one tab button per mapped group, refreshData
 * fills per-group value maps from the shared SampleModel, and the inner adapter renders the
 * selected group's rows from those maps. sendVisibleSamples asks the device connection controller
 * for values of only the rows on screen, retrying after a second while the list has no laid-out
 * rows. Listeners are registered in onStart and removed in onStop, which also drops pending
 * retries; onStart creates the views, adapter and handler the callbacks rely on.
 */
package nl.peldevel.servicetoolapp.blockings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.connection.ConnectionObserver;
import nl.peldevel.servicetoolapp.connection.SampleKeysListener;
import nl.peldevel.servicetoolapp.connection.Refreshable;
import nl.peldevel.servicetoolapp.connection.StatusListener;
import nl.peldevel.servicetoolapp.state.ReadinessListener;
import nl.peldevel.servicetoolapp.model.SampleModel;
import nl.peldevel.servicetoolapp.model.Value;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.datetime.DeviceDateTime;
import nl.peldevel.servicetoolapp.util.devices.model.ProductRecord;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.language.LocalizedText;
import nl.peldevel.servicetoolapp_android_peldevel.R;

public class TrendingFragment extends
		StatusFragment implements SampleKeysListener,
		View.OnClickListener, ConnectionObserver,
		StatusListener, Refreshable,
		ReadinessListener {

	private RelativeLayout topSectionLayout;
	private LinearLayout buttonSection;
	private ListView listView;
	private Button statusExpandButton;
	private TextView statusView;
	private TextView subStatusView;
	private Button statusHelpButton;
	private TextView connectedDeviceText;
	private ProgressBar connectionProgress;
	private ImageView batteryImage;
	private ImageView batteryChargeImage;
	private TextView batteryText;
	private TextView noDataText;
	private ProgressBar oldDataIndicator;
	private LinearLayout overlayView;
	private RelativeLayout colorBar;
	private SampleAdapter adapter;
	private Handler handler;
	private Activity hostActivity;
	/**
	 * Guards against stacking delayed sendVisibleSamples posts: set when one is posted, cleared
	 * when a run finds visible rows or in onStop.
	 */
	private boolean samplesScheduled;
	private LanguageManager translator;
	private BrandingConfig dataSource;
	/**
	 * Rebuilt as a new list on each reload; it holds only the buttons for groups that
	 * getYearForGroup maps, in ascending group order.
	 */
	private List<GroupButton> groupButtons = new CopyOnWriteArrayList<GroupButton>();
	/**
	 * Tab kept across reloads; if reload creates no button with this id it falls back to the first
	 * button's group. Because the instance is retained, the choice survives configuration changes.
	 */
	private String selectedGroupId = "1";

	/**
	 * Maps a group id to the text key shown on its tab; null means the group gets no tab, which
	 * holds for "0" and for any id other than "1", "2" or "3".
	 */
	private String getYearForGroup(String groupId) {
		if (groupId.equals("0")) {
			return null;
		} else if (groupId.equals("1")) {
			return "1968";
		} else if (groupId.equals("2")) {
			return "1967";
		} else if (groupId.equals("3")) {
			return "1969";
		} else {
			return null;
		}
	}

	/**
	 * Subscribes to the hub's sample-key, item, status and session events, then asks for a refresh
	 * so current state arrives through those callbacks. Paired with unregisterListeners in onStop.
	 */
	private void registerListeners() {
		MainApplication.getInstance().getViewModelHub().addSampleKeysListener(this);
		MainApplication.getInstance().getViewModelHub().addItemListener(this);
		MainApplication.getInstance().getViewModelHub().addStatusListener(this);
		MainApplication.getInstance().getViewModelHub().addSessionListener(this);
		MainApplication.getInstance().getViewModelHub().requestRefresh();
	}

	private void sendVisibleSamples() {
		int firstVisibleRow = this.listView.getFirstVisiblePosition();
		int lastVisibleRow = this.listView.getLastVisiblePosition();
		// A -1 position means no rows are laid out yet.
		if (firstVisibleRow == -1 || lastVisibleRow == -1) {
			// With no rows and no records for the current group there is nothing to request, so
			// the overlay is hidden; otherwise the rows may just not be laid out yet, so one retry
			// is queued a second later.
			if (lastVisibleRow == -1
					&& this.adapter.sampleGroups
							.get(this.adapter.groupId) == null) {
				this.setLoadingVisibility(View.INVISIBLE);
			} else {
				if (!this.samplesScheduled) {
					this.handler.postDelayed(() -> this.sendVisibleSamples(), 1000L);
					this.samplesScheduled = true;
				}
			}
			return;
		}

		// Clearing the flag here lets onSampleKeysChanged queue the next request.
		this.samplesScheduled = false;

		List<ProductRecord> samples = this.adapter.sampleGroups
				.get(this.adapter.groupId);
		if (samples == null) {
			return;
		}
		final List<String> requestedIds = new ArrayList<String>();
		// Bounded by both the last visible row and the list size. Example: rows 3 to 9 visible
		// over a 6-record group request rows 3 to 5 only.
		for (int i = firstVisibleRow; i <= lastVisibleRow
				&& i < samples.size(); i++) {
			String key = samples.get(i).getProductCode();
			// Header rows carry no value, so their codes are not requested.
			if (!samples.get(i).getRange().equals("header")) {
				requestedIds.add(key);
			}
		}
		// Requests go out only for rows on screen at call time; the callers here are onStart, tab
		// clicks and the delayed posts.
		MainApplication
				.getInstance()
				.getDeviceConnectionController()
				.requestValues("sample", requestedIds,
						this.activeRequests);
	}

	@Override
	@SuppressLint("DefaultLocale")
	public void reload() {
		// Both maps are fresh on each reload, so values from an earlier reload are dropped until
		// refreshData fills them again.
		final Map<String, List<ProductRecord>> sampleRecords =
				new ConcurrentHashMap<String, List<ProductRecord>>();
		final ConcurrentHashMap<String, Map<String, Object>> sampleValues = new ConcurrentHashMap<String, Map<String, Object>>();

		// Does nothing until onStart has looked up the button row and the view model is set.
		if (this.viewModel != null && this.buttonSection != null) {
			this.buttonSection.removeAllViews();
			List<String> groupIds = new ArrayList<String>();
			for (String groupId : this.viewModel.getGroupKeys()) {
				// The "noGroup" bucket gets neither a tab nor a record list, and must be left out
				// before the integer sort below.
				if (groupId.equals("noGroup")) {
					continue;
				}

				groupIds.add(groupId);
				List<ProductRecord> records = new ArrayList<ProductRecord>();
				sampleRecords.put(groupId, records);
				java.util.Map<String, ProductRecord> groupRecords = (java.util.Map) this.viewModel
						.getGroup(groupId);
				List<String> keys = new ArrayList<String>(groupRecords.keySet());
				// Record keys must parse as numbers; sorting them numerically puts "10" after "9"
				// rather than after "1".
				Collections.sort(keys,
						(arg0, arg1) -> Double.valueOf(arg0).compareTo(Double.valueOf(arg1)));
				for (String key : keys) {
					records.add(groupRecords.get(key));
				}
			}

			// Group ids likewise must parse as integers, or Integer.valueOf throws.
			Collections.sort(groupIds,
					(lhs, rhs) -> Integer.valueOf(lhs).compareTo(Integer.valueOf(rhs)));
			// Add buttons
			this.groupButtons = new CopyOnWriteArrayList<GroupButton>();
			// Equal weights of 1 split the button row evenly among the tabs.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					android.view.ViewGroup.LayoutParams.FILL_PARENT,
					android.view.ViewGroup.LayoutParams.FILL_PARENT, 1f);
			params.setMargins(0, 0, 0, 0);
			for (String groupId : groupIds) {
				String year = getYearForGroup(groupId);
				if (year == null) {
					continue;
				}

				GroupButton button = new GroupButton(
						this.hostActivity);
				// The label is the translated text for the group's key, upper-cased.
				button.setText(this.translator.getText(year).toUpperCase());
				button.setTextColor(Color.parseColor("#3d3d3d"));
				button.setTextSize(12.0f);
				button.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
				button.setBackgroundResource(R.drawable.tab_button);
				button.setGroupId(groupId);
				button.setPadding(0, 0, 0, 0);
				button.setLayoutParams(params);
				// Clicks land in onClick, which matches them against groupButtons by identity.
				button.setOnClickListener(this);
				this.groupButtons.add(button);
				this.buttonSection.addView(button);
			}

			// Set the values
			this.adapter.setGroupId(this.selectedGroupId);
			// The adapter gets the new record map and an empty value map; rows show blank values
			// until refreshData below fills them.
			this.adapter.setSampleGroups(sampleRecords);
			this.adapter.setSampleValues(sampleValues);
			boolean found = false;
			// The new buttons start unselected, so only the match needs setSelected(true).
			for (GroupButton button : this.groupButtons) {
				if (button.getGroupId().equals(this.selectedGroupId)) {
					button.setSelected(true);
					found = true;
				}
			}

			// If the stored group has no tab, the first tab in ascending order takes over; with no
			// tabs at all the stored id stays and the list shows no rows.
			if (!found) {
				if (this.groupButtons.size() > 0) {
					GroupButton button = this.groupButtons.get(0);
					this.selectedGroupId = button.getGroupId();
					button.setSelected(true);
					this.adapter.setGroupId(this.selectedGroupId);
				}
			}
			// refreshData fills the fresh value map from the shared model and sets the overlay.
			SampleModel sampleModel = MainApplication.getInstance().getViewModelHub().getSampleModel();
			this.refreshData(sampleModel);
		}
	}

	@Override
	public void onSampleKeysChanged(Set<String> ids) {
		if (this.groupButtons == null && this.viewModel != null) {
			this.reload();
		}

		SampleModel sampleModel = MainApplication.getInstance().getViewModelHub().getSampleModel();
		// When the model has no samples, the old adapter is invalidated and swapped for a new
		// empty one, then reload rebuilds tabs and records on it.
		if (sampleModel.hasNoSamples() && this.adapter != null) {
			this.hostActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TrendingFragment.this.adapter
							.notifyDataSetInvalidated();

					TrendingFragment.this.adapter = new SampleAdapter(
							TrendingFragment.this.hostActivity);
					TrendingFragment.this.listView
							.setAdapter(TrendingFragment.this.adapter);
					reload();
				}
			});
		} else if (this.adapter != null) {
			// Otherwise only values change: the value maps are updated here and the list redraw is
			// posted to the UI thread.
			this.refreshData(sampleModel);

			this.hostActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TrendingFragment.this.adapter.notifyDataSetChanged();
				}
			});
		}

		// Each key change queues at most one visible-row request a second later; the flag stays
		// set until that request finds visible rows.
		if (!this.samplesScheduled) {
			this.handler.postDelayed(() -> TrendingFragment.this.sendVisibleSamples(), 1000L);
			this.samplesScheduled = true;
		}
	}

	/**
	 * Overlay and spinner share the given visibility; the no-data text shows only when the overlay
	 * is hidden and the current group has no rows, so it never sits under the overlay.
	 */
	private void setLoadingVisibility(final int visibility) {
		this.hostActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TrendingFragment.this.oldDataIndicator.setVisibility(visibility);
				TrendingFragment.this.overlayView.setVisibility(visibility);
				if (visibility == View.INVISIBLE && TrendingFragment.this.adapter.getCount() == 0) {
					TrendingFragment.this.noDataText.setVisibility(View.VISIBLE);
				} else {
					TrendingFragment.this.noDataText.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * These getters hand the superclass the header, battery and connection views that onStart
	 * looks up; they return null before onStart runs.
	 */
	@Override
	protected ImageView getBatteryBar() {
		return this.batteryChargeImage;
	}

	@Override
	protected TextView getBatteryLabel() {
		return this.batteryText;
	}

	@Override
	protected ImageView getBatteryIcon() {
		return this.batteryImage;
	}

	@Override
	protected BrandingConfig getColorScheme() {
		return this.dataSource;
	}

	@Override
	protected RelativeLayout getBackgroundLayout() {
		return this.colorBar;
	}

	@Override
	protected TextView getDeviceNameText() {
		return this.connectedDeviceText;
	}

	@Override
	protected ProgressBar getProgressBar() {
		return this.connectionProgress;
	}

	@Override
	protected LanguageManager getTranslator() {
		return this.translator;
	}

	@Override
	protected Activity getHostActivity() {
		return this.hostActivity;
	}

	@Override
	protected Button getToggleButton() {
		return this.statusExpandButton;
	}

	@Override
	protected Button getInfoButton() {
		return this.statusHelpButton;
	}

	@Override
	protected TextView getStatusText() {
		return this.statusView;
	}

	@Override
	protected TextView getDetailText() {
		return this.subStatusView;
	}

	@Override
	protected RelativeLayout getHeaderContainer() {
		return this.topSectionLayout;
	}

	/**
	 * Mirrors registerListeners, so a stopped fragment gets no hub callbacks.
	 */
	private void unregisterListeners() {
		MainApplication.getInstance().getViewModelHub().removeSampleKeysListener(this);
		MainApplication.getInstance().getViewModelHub().removeItemListener(this);
		MainApplication.getInstance().getViewModelHub().removeStatusListener(this);
		MainApplication.getInstance().getViewModelHub().removeSessionListener(this);
	}

	/**
	 * Decides the overlay from the selected group alone. Example: 4 records with an empty value
	 * map keep it visible; 0 records and 0 values hide it, and setLoadingVisibility then shows the
	 * no-data text.
	 */
	private void updateOverlay() {
		Map<String, Object> values = this.adapter.sampleValues.get(this.selectedGroupId);
		List<ProductRecord> sampleNames = this.adapter.sampleGroups
				.get(this.selectedGroupId);
		// A group missing from either map counts as still loading.
		if (values == null || sampleNames == null) {
			this.setLoadingVisibility(View.VISIBLE);
		} else if (values.size() == 0 && sampleNames.size() != 0) {
			this.setLoadingVisibility(View.VISIBLE);
		} else {
			this.setLoadingVisibility(View.INVISIBLE);
		}
	}

	/**
	 * For every known group, rebuilds a map from each record's "id" to the record itself. A
	 * repeated id keeps the last record. While the model holds stale data, the
	 * overlay stays visible whatever the values are.
	 */
	private void refreshData(SampleModel sampleModel) {
		// Only groups that reload created are filled, so a group present in the model but absent
		// from the records gets no values.
		for (String groupId : this.adapter.sampleGroups
				.keySet()) {
			Map<String, Object> groupValues = new HashMap<String, Object>();
			for (Map<String, Object> record : sampleModel
					.getSamplesByGroup(groupId)) {
				String productCode = (String) record.get("id");
				groupValues.put(productCode, record);
			}
			this.adapter.sampleValues.put(groupId,
					groupValues);
		}

		// Replaces the per-code status map that getSampleView reads to color each row.
		this.adapter.labelOverrides = sampleModel.getValues();

		if (sampleModel.isStale()) {

			this.setLoadingVisibility(View.VISIBLE);
		} else {
			updateOverlay();
		}
	}

	@Override
	public void onClick(View v) {
		// The status expand button toggles the header panel.
		if (v == this.statusExpandButton) {
			this.toggleHeader();
		} else if (v instanceof GroupButton) {
			// One pass selects the clicked tab and deselects the rest, so only the clicked tab
			// stays selected.
			for (GroupButton button : this.groupButtons) {
				if (button == v) {
					button.setSelected(true);
					this.adapter.setGroupId(button.getGroupId());
					this.selectedGroupId = button.getGroupId();
					// Overlay and the row request follow the new group at once, before the list
					// redraw is posted.
					updateOverlay();
					this.sendVisibleSamples();
					this.hostActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							TrendingFragment.this.adapter.notifyDataSetChanged();
						}
					});
				} else {
					button.setSelected(false);
				}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The retained instance keeps fields such as selectedGroupId across configuration changes;
		// views are still looked up again in each onStart.
		this.setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_trending, container, false);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Don't start if the fragment isn't added to the activity
		if (!this.isAdded()) {
			return;
		}

		// The translator must be set before the no-data text below is translated and before reload
		// builds tab labels.
		this.translator = MainApplication.getInstance().getLanguageManager();
		this.dataSource = MainApplication.getInstance()
				.getBrandingConfig();

		this.buttonSection = (LinearLayout) this.getView().findViewById(
				R.id.buttonSection);
		this.listView = (ListView) this.getView().findViewById(
				R.id.listView1);

		this.hostActivity = this.getActivity();
		// A new adapter on each start; reload below repopulates it.
		this.adapter = new SampleAdapter(this.hostActivity);
		this.listView.setAdapter(this.adapter);
		this.statusExpandButton = (Button) this.getView().findViewById(
				R.id.statusExpandButton);
		this.statusExpandButton.setOnClickListener(this);
		this.topSectionLayout = (RelativeLayout) this.getView().findViewById(
				R.id.topSection);

		this.statusView = (TextView) this.getView().findViewById(
				R.id.statusView);
		this.subStatusView = (TextView) this.getView().findViewById(
				R.id.subStatusView);
		this.statusHelpButton = (Button) this.getView().findViewById(
				R.id.statusHelpButton);

		this.connectedDeviceText = (TextView) this.getView().findViewById(
				R.id.connectedDeviceText);
		this.connectionProgress = (ProgressBar) this.getView().findViewById(
				R.id.connectionInProgressIndicator);

		this.colorBar = (RelativeLayout) this.getView().findViewById(
				R.id.colorBar);
		this.batteryImage = (ImageView) this.getView().findViewById(
				R.id.batteryImage);
		this.batteryChargeImage = (ImageView) this.getView().findViewById(
				R.id.batteryChargeImage);
		this.batteryText = (TextView) this.getView().findViewById(
				R.id.batteryText);
		this.oldDataIndicator = (ProgressBar) this.getView().findViewById(
				R.id.oldDataIndicator);
		this.noDataText = (TextView) this.getView().findViewById(
				R.id.no_data_available);
		this.noDataText.setText(this.translator.getText("1997"));
		this.noDataText.setVisibility(View.INVISIBLE);
		this.overlayView = (LinearLayout) this.getView().findViewById(
				R.id.overlayView);
		((MainActivity) this.hostActivity).updateTitle(this.title);
		// Registered only after the views and adapter exist, since the callbacks use them.
		this.registerListeners();
		this.applyTheme();
		
		// Created on the thread running onStart, so the delayed sendVisibleSamples posts run on
		// the main thread.
		this.handler = new Handler();
		this.hostActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Builds tabs and records first so sendVisibleSamples finds the current group's
				// list.
				TrendingFragment.this.reload();
				TrendingFragment.this.sendVisibleSamples();
			}
		});
	}

	@Override
	public void onStop() {
		this.unregisterListeners();
		// A null token removes every pending post, including a queued sendVisibleSamples; clearing
		// the flag lets the next start schedule again.
		this.handler.removeCallbacksAndMessages(null);
		this.samplesScheduled = false;
		super.onStop();
	}

	/**
	 * Renders one group at a time: groupId selects the list in sampleGroups, and each row's values
	 * come from sampleValues under the same group and the row's product code. Header and sample
	 * rows use separate view types so recycled views match their layout.
	 */
	private class SampleAdapter extends StatusListAdapter {

		private LayoutInflater inflater;
		private Map<String, Object> labelOverrides;
		/**
		 * Empty until reload sets it, so a new adapter reports no rows.
		 */
		String groupId = "";
		private Map<String, List<ProductRecord>> sampleGroups = new ConcurrentHashMap<String, List<ProductRecord>>();
		private Map<String, Map<String, Object>> sampleValues = new ConcurrentHashMap<String, Map<String, Object>>();

		public SampleAdapter(Activity activity) {
			this.inflater = activity.getLayoutInflater();
		}

		@Override
		public boolean isEnabled(int arg0) {
			// Rows never take clicks or selection.
			return false;
		}

		@Override
		public int getCount() {
			List<ProductRecord> items = this.sampleGroups
					.get(this.groupId);
			if (items != null) {
				return items.size();
			}
			return 0;
		}

		@Override
		public int getItemViewType(int position) {
			// Rows whose range is "header" use type 1; the list calls this only for positions
			// below getCount, so the group list exists here.
			if (this.sampleGroups.get(this.groupId).get(position).getRange().equals("header")) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			int viewType = this.getItemViewType(position);
			switch (viewType) {
			case 0:
				view = this.getSampleView(position, view, parent);
				break;
			case 1:
				// Header text is the record's primary value, translated.
				String header = this.sampleGroups
						.get(this.groupId).get(position)
						.getPrimaryValue()
						.resolve(TrendingFragment.this.translator);
				view = this.bindHeader(inflater, header, view, parent);
				break;

			default:
				break;
			}
			return view;
		}

		private View getSampleView(int position, View convertView,
				ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = this.inflater.inflate(R.layout.list_item, parent,
						false);
			}

			ProductRecord sample = this.sampleGroups
					.get(this.groupId).get(position);
			// Null when no value has arrived for this code yet, which leaves the value text blank.
			Map<String, Object> sampleValue = (Map<String, Object>) this.sampleValues.get(
					this.groupId).get(sample.getProductCode());

			TextView nameTextView = (TextView) view
					.findViewById(R.id.name);
			TextView idTextView = (TextView) view
					.findViewById(R.id.configurationId);
			idTextView.setVisibility(View.GONE);
			TextView valueTextView = (TextView) view
					.findViewById(R.id.value);
			nameTextView.setText(sample.getPrimaryValue()
					.resolve(TrendingFragment.this.translator));
			nameTextView.setTextColor(Color.BLACK);
			valueTextView.setTextColor(Color.BLACK);

			// Set the ID
			if (sample.getVersion() == null || sample.getVersion().equals("")) {
				// No id is available
			} else {
				// Id is available
				idTextView.setVisibility(View.VISIBLE);
				// Shown only for records with a non-empty version; with protocol6Device set the
				// bare version is shown, otherwise it is prefixed with "ID: ".
				idTextView
						.setText(protocol6Device ? sample.getVersion() : String
								.format("ID: %s", sample.getVersion()));
			}
			// Precedence: a "trending.value" entry is formatted by its type; without it the raw
			// "original.value" is shown as text, or "-" when neither exists.
			if (sampleValue != null) {
				Object formattedValue = sampleValue.get("trending.value");
				if (formattedValue != null) {
					// Value is formatted with the record's tertiary value and the translator, Date
					// with the default locale's date-time format, and any type not matched here is
					// cast to LocalizedText.
					if (formattedValue instanceof Value) {
						valueTextView
								.setText(((Value) formattedValue)
										.format(sample
												.getTertiaryValue(),
												TrendingFragment.this.translator));
					} else if (formattedValue instanceof Date) {
						valueTextView.setText(DateFormat
								.getDateTimeInstance()
								.format(formattedValue));
					} else if (formattedValue instanceof DeviceDateTime) {
						valueTextView
								.setText(((DeviceDateTime) formattedValue)
										.format());
					} else {
						valueTextView
								.setText(((LocalizedText) formattedValue)
										.resolve(TrendingFragment.this.translator));
					}
				} else {
					Object rawValue = sampleValue.get("original.value");
					if (rawValue != null) {
						valueTextView.setText(rawValue.toString());
					} else {
						valueTextView.setText("-");
					}
				}
			} else {
				valueTextView.setText("");
			}

			// Row colors follow the status stored for this product code; before any model values
			// arrive every row is colored as "Ok", and a code missing from the map passes null.
			Map<String, Object> overrides = this.labelOverrides;
			if (overrides == null) {
				setStatusColors(nameTextView, idTextView,
						valueTextView, "Ok");
			} else {
				setStatusColors(nameTextView, idTextView,
						valueTextView,
						(String) overrides.get(sample
								.getProductCode()));
			}
			return view;
		}

		/**
		 * The setters swap map references without copying, so later writes through the fragment,
		 * as in refreshData, show up here.
		 */
		public void setSampleGroups(
				Map<String, List<ProductRecord>> sampleGroups) {
			this.sampleGroups = sampleGroups;
		}

		public void setGroupId(String groupId) {
			this.groupId = groupId;
		}

		public void setSampleValues(
				Map<String, Map<String, Object>> sampleValues) {
			this.sampleValues = sampleValues;
		}

	}

	@Override
	public String getMenuKey() {
		return "menu_sample";
	}
}
