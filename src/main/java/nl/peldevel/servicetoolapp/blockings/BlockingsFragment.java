/*
 * Shows a device's blocking records as a paged list, with a reset action. A spinner picks a page,
 * and a list shows each product record's name and its value on that page. onStart registers the
 * fragment with the application's view model hub and asks for a refresh. Hub callbacks
 * (onBlockingsChanged, onStateChanged) and reload then rebuild the sorted record list and call
 * applyBlockingData, which turns the chosen page's blocks into an id-keyed value map and posts the
 * adapter updates to the UI thread. The reset button opens a confirm dialog and queues a
 * "reset.blocking" request. The flags resetPending, waitVisible and loaded link the dialog, the
 * wait screen and the first load across callbacks that may arrive off the UI thread.
 */
package nl.peldevel.servicetoolapp.blockings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import nl.peldevel.servicetoolapp.MainActivity;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.connection.ConnectionObserver;
import nl.peldevel.servicetoolapp.connection.Refreshable;
import nl.peldevel.servicetoolapp.connection.BlockingListener;
import nl.peldevel.servicetoolapp.connection.StatusListener;
import nl.peldevel.servicetoolapp.state.ReadinessListener;
import nl.peldevel.servicetoolapp.version.VersionListener;
import nl.peldevel.servicetoolapp.model.BlockingViewModel;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.model.Value;
import nl.peldevel.servicetoolapp.service.task.JsonRequestTask.JsonCallback;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.datetime.DeviceDateTime;
import nl.peldevel.servicetoolapp.util.devices.model.ProductRecord;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.language.LocalizedText;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * Receives its own reset request results (JsonCallback), hub notifications about blockings and
 * status, and clicks on its reset and header buttons; the view getters further down feed the
 * inherited StatusFragment header.
 */
public class BlockingsFragment extends StatusFragment implements JsonCallback, BlockingListener, View.OnClickListener, ConnectionObserver, StatusListener, Refreshable, ReadinessListener, VersionListener
{
	private ListView valueList;
	private Spinner pageSpinner;
	private PageRangeAdapter pageRangeAdapter;
	private ValueListAdapter valueAdapter;
	private LanguageManager textResources;
	private BrandingConfig dataManager;
	private Activity hostActivity;
	private Button resetButton;
	private RelativeLayout waitScreen;
	/**
	 * Kept across view rebuilds because onCreate retains the instance; onCreateView passes it back
	 * to setWaitScreen so a reset still awaiting its answer keeps its wait screen.
	 */
	private boolean waitVisible = false;
	/**
	 * Set when the reset button is pressed and cleared by the negative button, by a dialog cancel
	 * or by hiding the wait screen; while it is true, further reset clicks are ignored.
	 */
	private boolean resetPending = false;
	/**
	 * Stays null until the spinner reports a selection, so applyBlockingData falls back to the
	 * minimum page.
	 */
	private Integer selectedPage = null;
	/**
	 * Set by reload so that onBlockingsChanged posts the first reload only once the view model has
	 * arrived.
	 */
	private boolean loaded = false;
	private Button statusExpandButton;
	private RelativeLayout topSectionLayout;
	private TextView statusView;
	private TextView subStatusView;
	private Button statusHelpButton;
	private TextView connectedDeviceText;
	private ProgressBar connectionProgress;
	private RelativeLayout colorBar;
	private ImageView batteryImage;
	private ImageView batteryChargeImage;
	private TextView batteryText;
	private ProgressBar oldDataProgress;
	private LinearLayout overlayLayout;
	private TextView labelSpinner;
	private TextView noDataText;

	/**
	 * Supplies the page spinner with the consecutive page numbers taken from the blocking model's
	 * minimum and maximum ids.
	 */
	private class PageRangeAdapter extends BaseAdapter
	{
		private int maxPage;
		private ArrayList<Integer> pages = new ArrayList<>();
		private Activity activity;

		public PageRangeAdapter(Activity activity)
		{
			this.activity = activity;
		}

		/**
		 * The range is inclusive: setRange(3, 5) yields pages 3, 4 and 5. If minPage is above
		 * maxPage the list ends up empty.
		 */
		public void setRange(int minPage, int maxPage)
		{
			this.maxPage = maxPage;
			pages.clear();

			for (int i = minPage; i < maxPage + 1; i++)
			{
				pages.add(i);
			}
		}

		public int getCount()
		{
			return pages.size();
		}

		public Object getItem(int position)
		{
			// Positions past the end return null instead of throwing.
			if (pages.size() <= position)
			{
				return null;
			}

			return pages.get(position);
		}

		/**
		 * The item id is the page number itself, or 0 for a position past the end.
		 */
		public long getItemId(int position)
		{
			if (pages.size() <= position)
			{
				return 0;
			}

			return pages.get(position);
		}

		@Override
		@SuppressLint("ViewHolder")
		public View getView(int position, View contentView, ViewGroup parent)
		{

			LayoutInflater inflater = activity.getLayoutInflater();
			// A fresh row is inflated on every call; contentView is not reused.
			CheckedTextView rowView = (CheckedTextView) inflater.inflate(R.layout.spinner_dropdown_view, parent, false);
			rowView.setHeight(60);
			// Shows labels such as "4/5". The tag keeps the page Integer, which the spinner's
			// selection listener reads back.
			rowView.setText(getItem(position) + "/" + String.valueOf(maxPage));
			rowView.setTag(getItem(position));
			return rowView;
		}

	}

	/**
	 * Lists one row per product record, in the order reload sorts them, and looks up each record's
	 * live value by its product code; getItemViewType and bindHeader come from StatusListAdapter.
	 */
	private class ValueListAdapter extends StatusListAdapter
	{
		/**
		 * Both collections are replaced whole by setItems and setValues rather than edited in
		 * place.
		 */
		private List<ProductRecord> items = new CopyOnWriteArrayList<>();
		private Map<String, Object> values = new ConcurrentHashMap<>();
		private LayoutInflater inflater;

		public ValueListAdapter(Activity activity)
		{
			inflater = activity.getLayoutInflater();
		}

		private View getRowView(int position, View view, ViewGroup parent)
		{
			View rowView;

			// Inflate static data
			ProductRecord def = items.get(position);
			// In debug mode, a record whose primary value equals "11510" gets the error row
			// layout, which holds the error description button.
			if (MainApplication.getInstance().getServiceSettings().isDebugMode() && def.getPrimaryValue().getValue().equals("11510"))
			{
				rowView = inflater.inflate(R.layout.list_item_error, parent, false);
			}
			else
			{
				rowView = inflater.inflate(R.layout.list_item, parent, false);
			}
			TextView nameView = (TextView) rowView.findViewById(R.id.name);
			TextView valueView = (TextView) rowView.findViewById(R.id.value);

			// Bind static data
			@SuppressWarnings("unchecked")
			Map<String, Object> item = (Map<String, Object>) values.get(def.getProductCode());

			nameView.setText(def.getPrimaryValue().resolve(textResources));
			// Bind value data
			if (item != null)
			{
				if (MainApplication.getInstance().getServiceSettings().isDebugMode())
				{
					// The error pair is read only in debug mode, and the button appears only when
					// both halves are non-null.
					if (item.get("trending.error_value") != null)
					{
						@SuppressWarnings("unchecked")
						final Pair<Integer, Integer> errorCode = (Pair<Integer, Integer>) item.get("trending.error_value");
						if (errorCode != null && errorCode.first != null && errorCode.second != null)
						{
							Button errorDescriptionButton = (Button) rowView.findViewById(R.id.errorDescriptionButton);
							errorDescriptionButton.setVisibility(View.VISIBLE);

							errorDescriptionButton.setOnClickListener((View clickedView) ->
							{
								showErrorDetails(errorCode, clickedView);
							});
						}
					}

				}
				// A Value is formatted with the record's tertiary value, a Date uses the default
				// locale date-time format, and a DeviceDateTime formats itself. Anything else is
				// cast to LocalizedText, so any other type fails the cast.
				Object itemValue = item.get("trending.value");
				if (itemValue != null)
				{
					if (itemValue instanceof Value)
					{
						valueView.setText(((Value) itemValue).format(def.getTertiaryValue(), textResources));
					}
					else if (itemValue instanceof Date)
					{
						DateFormat dateFormat = DateFormat.getDateTimeInstance();
						String formattedDate = dateFormat.format(itemValue);
						valueView.setText(formattedDate);
					}
					else if (itemValue instanceof DeviceDateTime)
					{
						valueView.setText(((DeviceDateTime) itemValue).format());
					}
					else
					{
						valueView.setText(((LocalizedText) itemValue).resolve(textResources));
					}
				}
				else
				{
					valueView.setText("");
				}
			}
			else
			{
				// No values received for this item
				valueView.setText("");
			}

			return rowView;
		}

		private void showErrorDetails(final Pair<Integer, Integer> errorCode, View clickedView)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			// The two codes are packed into one number, first in the high byte: (2, 5) gives (2 <<
			// 8) | 5 = 517 and the key "error.code_517". The "_short" and "_long" texts become the
			// title and message.
			String textKey = String.format("error.code_%d", ((errorCode.first << 8) | errorCode.second));
			builder.setTitle(textResources.getObdText(textKey + "_short"));
			builder.setMessage(textResources.getObdText(textKey + "_long"));
			builder.setNeutralButton(android.R.string.ok, (DialogInterface dialog, int id) ->
			{
				dialog.dismiss();
			});
			// dialog is an inherited field, so it holds the most recently shown error dialog.
			dialog = builder.create();
			dialog.show();
		}

		public void setItems(List<ProductRecord> items)
		{
			this.items = items;
		}

		/**
		 * Returns 0 while no item list is set.
		 */
		public int getCount()
		{
			if (items != null)
			{
				return items.size();
			}
			else
			{
				return 0;
			}

		}

		public View getView(int position, View view, ViewGroup parent)
		{

			// View type 1 is a header row
			if (getItemViewType(position) != 1)
			{
				// Not a header, inflate a row view
				return getRowView(position, view, parent);
			}

			// Type is header, bind the header view
			String label = items.get(position).getPrimaryValue().resolve(textResources);
			return bindHeader(inflater, label, view, parent);
		}

		public void setValues(Map<String, Object> itemValues)
		{
			values = itemValues;
		}

		/**
		 * There are no item objects or ids, and isEnabled is false, so rows cannot be selected.
		 */
		public Object getItem(int position)
		{
			return null;
		}

		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return false;
		}

	}

	/**
	 * Each part is added only when non-null. The positive button runs its action and then
	 * dismisses. The negative button and any cancel both clear resetPending, but the positive path
	 * leaves it set until the wait screen is hidden.
	 */
	private void showConfirmDialog(final Context context, final String title, final String message, final String confirmText, final Runnable confirmAction, final String cancelText,
			final Runnable cancelAction)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		if (title != null)
		{
			builder.setTitle(title);
		}

		if (message != null)
		{
			builder.setMessage(message);
		}

		if (confirmText != null)
		{
			builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface alert, int id)
				{
					if (confirmAction != null)
					{
						confirmAction.run();
					}
					alert.dismiss();
				}
			});
		}

		if (cancelText != null)
		{
			builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface alert, int id)
				{
					if (cancelAction != null)
					{
						cancelAction.run();
					}

					resetPending = false;
					alert.cancel();
				}
			});
		}

		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog)
			{
				resetPending = false;
			}
		});

		builder.show();
	}

	/**
	 * A single-button notice with no action, shown after a reset ends through onCancelled or
	 * onStateChanged; closing it by cancel clears resetPending again.
	 */
	private void showResetDialog()
	{
		String confirmMessage = textResources.getText("1972");
		String positiveLabel = textResources.getText("818");
		showConfirmDialog(hostActivity, null, confirmMessage, positiveLabel, null, null, null);
	}

	/**
	 * Hiding the wait screen also clears resetPending, so the reset button can start a new
	 * request.
	 */
	private void setWaitScreen(boolean visible)
	{
		if (visible)
		{
			resetButton.setEnabled(false);
			waitScreen.setVisibility(View.VISIBLE);
			waitVisible = true;
		}
		else
		{
			resetButton.setEnabled(true);
			waitScreen.setVisibility(View.INVISIBLE);
			waitVisible = false;
			resetPending = false;
		}
	}

	/**
	 * The overlay changes go through runOnUiThread, so this may be called from hub callbacks as
	 * well as from the UI thread.
	 */
	public void applyBlockingData(BlockingViewModel blockingViewModel, Integer selectedPage)
	{
		// A missing or stale model re-requests "error" values, shows the old-data progress and
		// overlay and disables reset; fresh data hides them again.
		if (blockingViewModel == null || blockingViewModel.isStale())
		{
			MainApplication.getInstance().getDeviceConnectionController().requestValueCallback("error", activeRequests);
			hostActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					oldDataProgress.setVisibility(View.VISIBLE);
					overlayLayout.setVisibility(View.VISIBLE);
					resetButton.setEnabled(false);
				}
			});
		}
		else
		{
			hostActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					oldDataProgress.setVisibility(View.INVISIBLE);
					overlayLayout.setVisibility(View.INVISIBLE);
					resetButton.setEnabled(true);
				}
			});
		}

		if (blockingViewModel != null && blockingViewModel.size() >= 1)
		{
			// The model's min and max ids must parse as integers; otherwise parseInt throws
			// NumberFormatException.
			int minPage = Integer.parseInt(blockingViewModel.getMinId());
			int maxPage = Integer.parseInt(blockingViewModel.getMaxId());
			pageRangeAdapter.setRange(minPage, maxPage);

			// Values of the selected page, or of the first page if none is selected
			List<Map<String, Object>> blocks;
			// The selectedPage parameter is only tested for null; when it is set, the page looked
			// up is the fragment's own selectedPage field.
			if (selectedPage == null)
			{
				blocks = blockingViewModel.getBlocks(String.valueOf(minPage));
			}
			else
			{
				blocks = blockingViewModel.getBlocks(String.valueOf(this.selectedPage));
			}

			// No data for this page
			if (blocks == null)
			{
				// With no blocks for the page, the adapters keep their previous values and are not
				// notified.
				return;
			}

			// Blocks are keyed by their "id"; if two blocks share an id, the later one wins.
			final Map<String, Object> values = new HashMap<>();
			for (Map<String, Object> block : blocks)
			{
				values.put((String) block.get("id"), block);
			}

			// Show the current values and refresh both adapters
			hostActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The new map is set before notifying, so the rebuilt rows read the new
					// values.
					valueAdapter.setValues(values);
					valueAdapter.notifyDataSetChanged();
					pageRangeAdapter.notifyDataSetChanged();
				}
			});
		}

	}

	/**
	 * A cancelled reset request ends the wait and shows the notice, but only while a reset is
	 * pending.
	 */
	@Override
	public void onCancelled()
	{
		hostActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (resetPending)
				{
					setWaitScreen(false);
					showResetDialog();
				}
			}
		});

	}

	/**
	 * Errors change nothing here; the wait screen stays until another callback hides it.
	 */
	@Override
	public void onError(String error)
	{
		// Do nothing

	}

	/**
	 * This getter and the ones below hand the inherited StatusFragment the views and helpers
	 * captured in onCreateView and onCreate.
	 */
	@Override
	protected ImageView getBatteryBar()
	{

		return batteryChargeImage;
	}

	@Override
	protected TextView getBatteryLabel()
	{

		return batteryText;
	}

	@Override
	protected ImageView getBatteryIcon()
	{

		return batteryImage;
	}

	@Override
	protected BrandingConfig getColorScheme()
	{

		return dataManager;
	}

	@Override
	protected RelativeLayout getBackgroundLayout()
	{

		return colorBar;
	}

	@Override
	protected TextView getDeviceNameText()
	{

		return connectedDeviceText;
	}

	@Override
	protected ProgressBar getProgressBar()
	{

		return connectionProgress;
	}

	@Override
	protected LanguageManager getTranslator()
	{

		return textResources;
	}

	@Override
	protected Activity getHostActivity()
	{

		return hostActivity;
	}

	@Override
	protected Button getToggleButton()
	{

		return statusExpandButton;
	}

	@Override
	protected Button getInfoButton()
	{

		return statusHelpButton;
	}

	@Override
	protected TextView getStatusText()
	{

		return statusView;
	}

	@Override
	protected TextView getDetailText()
	{

		return subStatusView;
	}

	@Override
	protected RelativeLayout getHeaderContainer()
	{

		return topSectionLayout;
	}

	/**
	 * Does nothing until the inherited viewModel and both adapters exist; the adapters are created
	 * in onCreateView.
	 */
	@Override
	public void reload()
	{
		if (viewModel == null || valueAdapter == null || pageRangeAdapter == null)
		{
			return;
		}

		// loaded is set first so that onBlockingsChanged does not trigger a second reload.
		loaded = true;
		List<ProductRecord> items = new CopyOnWriteArrayList<>();

		// The raw cast assumes every map value is a ProductRecord.
		Map<String, ProductRecord> products = (Map) viewModel.toMap();
		List<String> keys = new ArrayList<>(products.keySet());
		// Sort items by key (numeric value)
		Collections.sort(keys, new Comparator<String>()
		{
			@Override
			public int compare(String lhs, String rhs)
			{
				return Double.valueOf(lhs).compareTo(Double.valueOf(rhs));
			}
		});
		for (String key : keys)
		{
			items.add(products.get(key));
		}

		BlockingViewModel blockingViewModel = MainApplication.getInstance().getViewModelHub().getBlockingViewModel();

		valueAdapter.setItems(items);
		// The page range is also set inside applyBlockingData, which parses the same ids.
		pageRangeAdapter.setRange(Integer.valueOf(blockingViewModel.getMinId()), Integer.valueOf(blockingViewModel.getMaxId()));
		applyBlockingData(blockingViewModel, selectedPage);

		// An empty record list swaps the list for the no-data text.
		if (items.size() > 0)
		{
			noDataText.setVisibility(View.GONE);
			valueList.setVisibility(View.VISIBLE);
		}
		else
		{
			noDataText.setVisibility(View.VISIBLE);
			valueList.setVisibility(View.GONE);
		}
	}

	/**
	 * Any non-null status that arrives while a reset is pending ends the wait and shows the reset
	 * notice.
	 */
	@Override
	public void onStateChanged(GatewayStatus status)
	{
		super.onStateChanged(status);
		if (status == null)
		{
			return;
		}

		hostActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (resetPending)
				{
					setWaitScreen(false);
					showResetDialog();
				}
			}
		});

	}

	/**
	 * Runs on whichever thread delivers the callback and sleeps there for 2 seconds. It then
	 * re-requests "error" values and hides the wait screen, which clears resetPending. An
	 * interrupt only prints the stack trace and carries on.
	 */
	@Override
	public void onSuccess()
	{
		try
		{
			TimeUnit.SECONDS.sleep(2);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}

		MainApplication.getInstance().getDeviceConnectionController().requestValueCallback("error", activeRequests);
		hostActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				setWaitScreen(false);
			}
		});
	}

	@Override
	public void onFinished()
	{
		// Do nothing

	}

	/**
	 * Up to three independent steps: a first reload once the view model exists, then either an
	 * adapter rebuild or a data refresh, then ending any pending reset wait.
	 */
	@Override
	public void onBlockingsChanged()
	{
		if (!loaded && viewModel != null)
		{
			// Not loaded yet but the view model is available now
			hostActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					reload();
				}
			});
		}

		final BlockingViewModel blockingViewModel = MainApplication.getInstance().getViewModelHub().getBlockingViewModel();
		// An empty blocking model drops both adapters for fresh ones, clearing stale rows and
		// pages, and reloads; both adapters must already exist for this branch to run.
		if (blockingViewModel.size() == 0 && valueAdapter != null && pageRangeAdapter != null)
		{
			hostActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					valueAdapter.notifyDataSetInvalidated();
					valueAdapter = new ValueListAdapter(hostActivity);
					valueList.setAdapter(valueAdapter);

					pageRangeAdapter.notifyDataSetInvalidated();
					pageRangeAdapter = new PageRangeAdapter(hostActivity);
					pageSpinner.setAdapter(pageRangeAdapter);

					reload();
				}
			});
		}
		else if (valueAdapter != null && pageRangeAdapter != null)
		{
			// Re-apply the current data
			hostActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					applyBlockingData(blockingViewModel, selectedPage);
				}
			});
		}

		// Any blockings change while a reset is pending hides the wait screen.
		if (resetPending)
		{
			hostActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					setWaitScreen(false);
				}
			});
		}
	}

	/**
	 * The reset result later arrives through onSuccess, onCancelled or onStateChanged, each of
	 * which hides the wait screen.
	 */
	@Override
	public void onClick(View clickedView)
	{
		if (clickedView == statusExpandButton)
		{
			toggleHeader();
		}
		else if (clickedView == resetButton && !resetPending)
		{
			// Set before the dialog opens so that repeated clicks cannot stack confirm dialogs.
			resetPending = true;
			String confirmMessage = textResources.getText("2058");
			String positiveLabel = textResources.getText("1003");
			String negativeLabel = textResources.getText("1004");
			Runnable performReset = new Runnable()
			{
				@Override
				public void run()
				{
					// The fragment itself is the callback, and the wait screen is shown only after
					// the user confirms.
					MainApplication.getInstance().getDeviceConnectionController().queueRequestWithCallback("reset.blocking", BlockingsFragment.this);
					setWaitScreen(true);
				}
			};
			showConfirmDialog(hostActivity, null, confirmMessage, positiveLabel, performReset, negativeLabel, null);

		}
	}

	/**
	 * Retaining the instance keeps the flags and the selected page across configuration changes;
	 * onCreateView refreshes hostActivity for the new activity.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		this.hostActivity = getActivity();
		this.textResources = MainApplication.getInstance().getLanguageManager();
		this.dataManager = MainApplication.getInstance().getBrandingConfig();
	}

	/**
	 * Builds the views and both adapters anew each time, then restores the wait screen from
	 * waitVisible.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		this.hostActivity = getActivity();
		View rootView = inflater.inflate(R.layout.fragment_blockings, container, false);
		// Hook up the adapter
		pageRangeAdapter = new PageRangeAdapter(hostActivity);
		pageSpinner = (Spinner) rootView.findViewById(R.id.dropdownSpinner);

		pageSpinner.setAdapter(pageRangeAdapter);

		valueList = (ListView) rootView.findViewById(R.id.listView1);
		valueAdapter = new ValueListAdapter(hostActivity);

		valueList.setAdapter(valueAdapter);

		// Bind buttons
		resetButton = (Button) rootView.findViewById(R.id.resetButton);
		resetButton.setOnClickListener(this);

		// Bind header
		statusExpandButton = (Button) rootView.findViewById(R.id.statusExpandButton);
		statusExpandButton.setOnClickListener(this);
		topSectionLayout = (RelativeLayout) rootView.findViewById(R.id.topSection);
		subStatusView = (TextView) rootView.findViewById(R.id.subStatusView);
		statusView = (TextView) rootView.findViewById(R.id.statusView);
		statusHelpButton = (Button) rootView.findViewById(R.id.statusHelpButton);
		connectedDeviceText = (TextView) rootView.findViewById(R.id.connectedDeviceText);
		connectionProgress = (ProgressBar) rootView.findViewById(R.id.connectionInProgressIndicator);
		waitScreen = (RelativeLayout) rootView.findViewById(R.id.waitScreen);

		colorBar = (RelativeLayout) rootView.findViewById(R.id.colorBar);
		batteryImage = (ImageView) rootView.findViewById(R.id.batteryImage);
		batteryChargeImage = (ImageView) rootView.findViewById(R.id.batteryChargeImage);
		batteryText = (TextView) rootView.findViewById(R.id.batteryText);
		oldDataProgress = (ProgressBar) rootView.findViewById(R.id.oldDataIndicator);

		noDataText = (TextView) rootView.findViewById(R.id.no_data_available);
		noDataText.setText(textResources.getText("1997"));
		labelSpinner = (TextView) rootView.findViewById(R.id.labelSpinner);
		overlayLayout = (LinearLayout) rootView.findViewById(R.id.overlayView);
		String pageLabel = String.format("%s:", textResources.getText("3613"));
		labelSpinner.setText(pageLabel);
		resetButton.setText(textResources.getText("1980"));
		((MainActivity) hostActivity).updateTitle(this.title);
		pageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{

				// The page comes from the tag that PageRangeAdapter.getView sets on each row.
				selectedPage = (Integer) view.getTag();

				reload();

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
				// Do nothing
			}
		});

		// Show wait screen if already waiting for reset response
		setWaitScreen(waitVisible);
		return rootView;
	}

	/**
	 * activeRequests is inherited; the "error" values are requested again on every resume.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		MainApplication.getInstance().getDeviceConnectionController().requestValueCallback("error", this.activeRequests);

	}

	/**
	 * The fragment registers with the hub only when it is attached. A refresh is requested before
	 * the first reload, and onBlockingsChanged later reloads if the view model was not yet ready.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		if (!isAdded())
		{
			return;
		}

		MainApplication.getInstance().getViewModelHub().addStatusListener(this);
		MainApplication.getInstance().getViewModelHub().addItemListener(this);
		MainApplication.getInstance().getViewModelHub().addBlockingListener(this);
		MainApplication.getInstance().getViewModelHub().addSessionListener(this);
		MainApplication.getInstance().getViewModelHub().requestRefresh();

		applyTheme();
		reload();
	}

	/**
	 * Removes the same four listeners registered in onStart before the superclass stops.
	 */
	@Override
	public void onStop()
	{
		MainApplication.getInstance().getViewModelHub().removeStatusListener(this);
		MainApplication.getInstance().getViewModelHub().removeItemListener(this);
		MainApplication.getInstance().getViewModelHub().removeBlockingListener(this);
		MainApplication.getInstance().getViewModelHub().removeSessionListener(this);
		super.onStop();

	}

	/**
	 * Key that identifies this screen's menu entry.
	 */
	@Override
	public String getMenuKey()
	{

		return "menu_blockings";
	}

}
