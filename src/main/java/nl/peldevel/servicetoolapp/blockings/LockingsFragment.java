/*
 * Shows locking data for a connected device: a list of product records, each with a value taken
 * from the failure model for the key picked in a spinner, plus a reset button. The reset flow goes
 * confirmation dialog, then a queued "reset.locking" request with this fragment as callback, then
 * a wait screen. onSuccess, onCancelled and onLockingsChanged end that flow, and the shared flags
 * dialogShowing and waitVisible track where it stands. Listeners are registered in onStart and
 * removed in onStop. Hub and request callbacks may arrive off the UI thread, so their view work is
 * posted through runOnUiThread.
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
import nl.peldevel.servicetoolapp.state.ReadinessListener;
import nl.peldevel.servicetoolapp.connection.Refreshable;
import nl.peldevel.servicetoolapp.connection.LockingListener;
import nl.peldevel.servicetoolapp.connection.StatusListener;
import nl.peldevel.servicetoolapp.version.VersionListener;
import nl.peldevel.servicetoolapp.model.FailureModel;
import nl.peldevel.servicetoolapp.model.GatewayStatus;
import nl.peldevel.servicetoolapp.model.Value;
import nl.peldevel.servicetoolapp.service.task.JsonRequestTask;
import nl.peldevel.servicetoolapp.util.branding.BrandingConfig;
import nl.peldevel.servicetoolapp.util.devices.model.ProductRecord;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;
import nl.peldevel.servicetoolapp.util.language.LocalizedText;
import nl.peldevel.servicetoolapp.util.datetime.DeviceDateTime;
import nl.peldevel.servicetoolapp_android_peldevel.R;

/**
 * The many listener interfaces let the view model hub and the connection controller call straight
 * into this one instance; onStart registers it, and onClick passes it as the reset request
 * callback.
 */
public class LockingsFragment extends StatusFragment implements JsonRequestTask.JsonCallback, LockingListener, View.OnClickListener, ConnectionObserver, StatusListener, Refreshable, ReadinessListener, VersionListener
{
    private RelativeLayout topSection;
    private Button resetButton;
    private Button statusExpandButton;
    private TextView statusView;
    private TextView subStatusView;
    private Button statusHelpButton;
    private TextView connectedDeviceText;
    private ProgressBar connectionProgress;
    private ImageView batteryImage;
    private ImageView batteryChargeImage;
    private TextView batteryText;
    private TextView spinnerLabel;
    private RelativeLayout colorBar;
    private Spinner dropdownSpinner;
    private LockingListAdapter lockingAdapter;
    private ValueRangeAdapter rangeAdapter;
    private LanguageManager strings;
    private BrandingConfig prefs;
    private Activity hostActivity;
    private RelativeLayout waitScreen;
    /**
     * Remembers whether the wait screen is up. The instance is retained, so onCreateView can
     * restore the overlay on a freshly inflated layout.
     */
    private boolean waitVisible = false;
    /**
     * True from the moment the reset confirmation opens until it is cancelled, declined, or
     * setWaitScreen(false) runs. It blocks a second confirmation, and it decides whether a
     * cancelled request or a status change should show the no-connection dialog.
     */
    private boolean dialogShowing = false;
    private TextView noDataView;
    private ListView listView;
    /**
     * Failure key chosen in the spinner; while it is null, updateLockings shows the lowest key of
     * the model.
     */
    private Integer selectedId = null;
    private ProgressBar oldDataIndicator;
    private LinearLayout overlayView;
    /**
     * Stays false until reload gets past its null checks; onLockingsChanged uses it to schedule an
     * initial reload.
     */
    private boolean loaded = false;
    
    /**
     * Spinner adapter holding every integer key from a minimum to a maximum inclusive, each shown
     * as "key/max".
     */
    private class ValueRangeAdapter extends BaseAdapter
    {
        private ArrayList<Integer> values = new ArrayList<>();
        private int maxValue;
        private Activity activity;
        
        public ValueRangeAdapter(Activity activity)
        {
            this.activity = activity;
        }
        
        /**
         * Rebuilds the whole list, so repeated calls don't accumulate. For min 1 and max 3 the
         * values are [1, 2, 3], labelled "1/3", "2/3", "3/3". If max is below min the list is
         * empty. If max is Integer.MAX_VALUE, max + 1 wraps negative and nothing is added.
         */
        public void setRange(int min, int max)
        {
            this.maxValue = max;
            values.clear();
            for (int i = min; i < max + 1; i++)
            {
                values.add(i);
            }
        }
        
        @Override
        public int getCount()
        {
            return values.size();
        }
        
        @Override
        public Object getItem(int i)
        {
            // An index past the end yields null instead of throwing.
            if (values.size() <= i)
            {
                return null;
            }
            return values.get(i);
        }
        
        @Override
        public long getItemId(int i)
        {
            // The key itself serves as the item id.
            if (values.size() <= i)
            {
                return 0;
            }
            return values.get(i);
        }
        
        @SuppressLint("ViewHolder")
        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            // A new view is inflated on every call and convertView is ignored, which is what the
            // ViewHolder lint suppression covers. The Integer key goes into the tag, and the
            // spinner listener in onCreateView reads it back as selectedId.
            CheckedTextView cb = (CheckedTextView) activity.getLayoutInflater().inflate(R.layout.spinner_dropdown_view, viewGroup, false);
            // setHeight takes pixels, so the row height does not scale with screen density.
            cb.setHeight(60);
            String maxValue1 = String.valueOf(getItem(i));
            String maxValue2 = String.valueOf(maxValue);
            cb.setText(String.format("%s/%s", maxValue1, maxValue2));
            cb.setTag(getItem(i));
            return cb;
        }
    }
    
    /**
     * List adapter whose rows are product records. Each row's value is looked up by product code
     * in a map that updateLockings replaces whole.
     */
    private class LockingListAdapter extends StatusListAdapter
    {
        
        private LayoutInflater inflater;
        /**
         * The initial empty list keeps getCount and getView usable before setItems supplies the
         * sorted records from reload.
         */
        private List<ProductRecord> items = new CopyOnWriteArrayList<>();
        private Map<String, Object> valuesById = new ConcurrentHashMap<>();
        
        public LockingListAdapter(Activity activity)
        {
            inflater = activity.getLayoutInflater();
        }
        
        /**
         * Builds a fresh row for a non-header position. It fills the name from the record's
         * primary value and the value from the matching failure entry, if there is one.
         */
        private View createItemView(int position, View convertView, final ViewGroup parent)
        {
            final ProductRecord item = items.get(position);
            View v;
            
            // In debug mode, records whose primary value is the string "11510" use the error row
            // layout instead of the normal one.
            if (MainApplication.getInstance().getServiceSettings().isDebugMode() && item.getPrimaryValue().getValue().equals("11510"))
            {
                v = inflater.inflate(R.layout.list_item_error, parent, false);
            }
            else
            {
                v = inflater.inflate(R.layout.list_item, parent, false);
            }

            // Each entry in valuesById is one failure record (a map) stored by updateLockings
            // under its "id". This code reads its "trending.value" and "trending.error_value"
            // keys.
            final Map<String, Object> val = (Map<String, Object>) valuesById.get(item.getProductCode());

            TextView textView = (TextView)v.findViewById(R.id.name);
            textView.setText(item.getPrimaryValue().resolve(strings));
            textView = (TextView)v.findViewById(R.id.value);

            if (val != null)
            {
                // Only in debug mode, a complete error pair reveals the row's error button, which
                // opens the description dialog.
                if (MainApplication.getInstance().getServiceSettings().isDebugMode() && val.get("trending.error_value") != null)
                {
                    @SuppressWarnings("unchecked") final Pair<Integer, Integer> error = (Pair<Integer, Integer>) val.get("trending.error_value");
                    if (error != null && error.first != null && error.second != null)
                    {
                        Button errButton = (Button)v.findViewById(R.id.errorDescriptionButton);
                        errButton.setVisibility(View.VISIBLE);
                        errButton.setOnClickListener(arg0 -> showErrorDescription(error, arg0));
                    }
                }
                Object valObject = val.get("trending.value");

                if (valObject != null)
                {
                    // The text is chosen by the value's runtime type. A Value is formatted with
                    // the record's tertiary value, a Date uses the default locale date-time
                    // format, and a DeviceDateTime formats itself. Anything else is cast to
                    // LocalizedText, so an unexpected type throws ClassCastException.
                    if (valObject instanceof Value)
                    {
                        textView.setText(((Value) valObject).format(item.getTertiaryValue(), strings));
                    }
                    else if (valObject instanceof Date)
                    {
                        textView.setText(DateFormat.getDateTimeInstance().format(valObject));
                    }
                    else if (valObject instanceof DeviceDateTime)
                    {
                        textView.setText(((DeviceDateTime) valObject).format());
                    }
                    else
                    {
                        textView.setText(((LocalizedText) valObject).resolve(strings));
                    }
                }
                else
                {
                    // Rows without a value, or whose record has no failure entry, show an empty
                    // value text.
                    textView.setText("");
                }
            }
            else
            {
                textView.setText("");
            }
            
            return v;
        }
        
        private void showErrorDescription(Pair<Integer, Integer> error, View view)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Packs the pair into one code with the first number in the high bits. For example,
            // first 2 and second 5 give (2 << 8) | 5 = 517, so the keys looked up are
            // "error.code_517_short" and "error.code_517_long". A second number above 255 would
            // overlap the first's bits.
            String errorString = String.format("error.code_%d", (error.first << 8) | error.second);
            builder.setTitle(strings.getObdText(errorString + "_short"));
            builder.setMessage(strings.getObdText(errorString + "_long"));
            builder.setNeutralButton(android.R.string.ok, (arg0, arg1) -> arg0.dismiss());
            dialog = builder.create();
            dialog.show();
        }
        
        /**
         * Keeps the caller's list by reference; reload passes a CopyOnWriteArrayList, so changes
         * made while rows are drawn don't throw.
         */
        public void setItems(List<ProductRecord> productRecords)
        {
            this.items = productRecords;
        }
        
        /**
         * Rows carry no item objects or ids, because isEnabled returns false and no row can be
         * selected.
         */
        @Override
        public Object getItem(int position)
        {
            return null;
        }
        
        @Override
        public long getItemId(int position)
        {
            return 0;
        }
        
        @Override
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
        
        @Override
        public boolean isEnabled(int position)
        {
            return false;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // view type 1 rows are section headers
            if (getItemViewType(position) == 1)
            {
                // Header rows show their record's resolved primary value and are bound by the base
                // adapter's bindHeader.
                String productCode = items.get(position).getPrimaryValue().resolve(strings);
                return bindHeader(inflater, productCode, convertView, parent);
            }
            else
            {
                return createItemView(position, convertView, parent);
            }
        }
        
        /**
         * Replaces the map reference without copying it; callers must call notifyDataSetChanged
         * afterwards, as updateLockings does.
         */
        public void setValues(Map<String, Object> dataSet)
        {
            valuesById = dataSet;
        }
    }
    
    /**
     * Builds and shows an alert in which every null argument leaves out its title, message or
     * button. A null action makes its button only close the dialog. The cancel listener covers
     * back presses and outside touches, so any way out except the positive button clears
     * dialogShowing.
     */
    private void showDialog(Context context, String title, String message, String positiveButtonTag, Runnable positiveAction, String negativeButtonTag, Runnable negativeAction)
    {
        // build up the dialog:
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        if (title != null)
        {
            builder.setTitle(title);
        }
        
        if (message != null)
        {
            builder.setMessage(message);
        }
        
        if (positiveButtonTag != null)
        {
            builder.setPositiveButton(positiveButtonTag, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (positiveAction != null)
                    {
                        positiveAction.run();
                    }
                    // Dialog.dismiss() does not run the cancel listener set below, so dialogShowing
                    // stays set while the positive action is pending.
                    dialog.dismiss();
                }
            });
        }
        
        if (negativeButtonTag != null)
        {
            builder.setNegativeButton(negativeButtonTag, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialogInterface, int i)
                {
                    if (negativeAction != null)
                    {
                        negativeAction.run();
                    }
                    // cancel() also fires the cancel listener below, so the flag is cleared on
                    // this path twice, with no harm.
                    dialogShowing = false;
                    dialogInterface.cancel();
                }
            });
        }
        
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                dialogShowing = false;
            }
        });
        
        // show the dialog:
        builder.show();
    }
    
    /**
     * One-button notice with no action, built from texts looked up by key in the language manager;
     * it closes without touching dialogShowing.
     */
    private void showNoConnectionDialog()
    {
        String message = strings.getText("1972");
        String buttonTag = strings.getText("818");
        
        showDialog(hostActivity, null, message, buttonTag, null, null, null);
    }
    
    /**
     * Showing the wait screen disables reset so no second request can be queued. Hiding it also
     * clears dialogShowing, which ends the reset flow. INVISIBLE keeps the overlay's layout space.
     */
    private void setWaitScreen(boolean show)
    {
        if (show)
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
            dialogShowing = false;
        }
    }
    
    /**
     * Marks the data as stale or fresh, then fills both adapters for the selected key. A null or
     * stale model asks the controller for new "failure" values and shows the old-data overlay with
     * reset disabled. Only the visibility changes are posted to the UI thread; the adapter updates
     * at the end run on the calling thread, which is the UI thread for every caller in this class.
     */
    public void updateLockings(FailureModel m, final Integer selectedId)
    {
        if (m == null || m.isStale())
        {
            MainApplication.getInstance().getDeviceConnectionController().requestValueCallback("failure", activeRequests);
            hostActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    oldDataIndicator.setVisibility(View.VISIBLE);
                    overlayView.setVisibility(View.VISIBLE);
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
                    oldDataIndicator.setVisibility(View.INVISIBLE);
                    overlayView.setVisibility(View.INVISIBLE);
                    resetButton.setEnabled(true);
                }
            });
        }
        
        // An empty model leaves the previous rows and spinner range untouched.
        if (m == null || m.getCount() < 1)
        {
            return;
        }
        
        // Keys must be decimal integer strings; anything else throws NumberFormatException.
        int min = Integer.parseInt(m.getLowestKey());
        int max = Integer.parseInt(m.getHighestKey());
        rangeAdapter.setRange(min, max);
        
        List<Map<String, Object>> failures;
        if (selectedId == null)
        {
            // With keys 1 through 4 and nothing selected, the rows show the failures stored under
            // "1".
            failures = m.getFailures(String.valueOf(min));
        }
        else
        {
            failures = m.getFailures(String.valueOf(this.selectedId));
        }
        
        if (failures == null)
        {
            return;
        }

        // Indexes the failures by their "id" string so createItemView can find each by product
        // code. If two failures share an id, the later one wins.
        Map<String, Object> mappedItems = new HashMap<>();

        for (Map<String, Object> failure : failures)
        {
            mappedItems.put((String) failure.get("id"), failure);
        }
        lockingAdapter.setValues(mappedItems);
        lockingAdapter.notifyDataSetChanged();
        rangeAdapter.notifyDataSetChanged();
    }
    
    @Override
    public void onFinished()
    {
    }

    /**
     * A cancelled reset request ends the wait and shows the no-connection notice, but only while
     * the reset flow is active.
     */
    @Override
    public void onCancelled()
    {
        hostActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (dialogShowing)
                {
                    setWaitScreen(false);
                    showNoConnectionDialog();
                }
            }
        });
    }
    
    @Override
    public void onError(String error)
    {
    }
    
    /**
     * These getters hand the views bound in onCreateView to the StatusFragment base class; they
     * return null before the view exists.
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
        return prefs;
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
        return strings;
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
        return topSection;
    }

    /**
     * Rebuilds the row list from the view model, ordered by product code, then refreshes the
     * spinner range and the values, and toggles the empty-data text. It returns early until the
     * model and both adapters exist.
     */
    @Override
    public void reload() 
    {
        if (viewModel == null || lockingAdapter == null || rangeAdapter == null)
        {
            return;
        }
        
        // The flag is set before the work so that onLockingsChanged does not trigger this first load again.
        loaded = true;
    
        List<ProductRecord> productRecords = new CopyOnWriteArrayList<>();
        // Raw cast: the map's values are assumed to be ProductRecord.
        Map<String, ProductRecord> deviceMap = (Map) viewModel.toMap();
        List<String> codes = new ArrayList<>(deviceMap.keySet());
    
        // Codes are compared as numbers, so "9" sorts before "10", which a string sort would
        // reverse. A non-numeric code throws NumberFormatException.
        Collections.sort(codes, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                Double id1 = Double.valueOf(o1);
                Double id2 = Double.valueOf(o2);
            
                return id1.compareTo(id2);
            }
        });
        
        for (String code : codes)
        {
            productRecords.add(deviceMap.get(code));
        }
    
        FailureModel m = MainApplication.getInstance().getViewModelHub().getFailureModel();
        lockingAdapter.setItems(productRecords);
        // Parses the model's lowest and highest keys; updateLockings sets the same range again
        // when the model is not empty.
        rangeAdapter.setRange(Integer.valueOf(m.getLowestKey()), Integer.valueOf(m.getHighestKey()));
        updateLockings(m, selectedId);
        
        if (productRecords.size() > 0)
        {
            noDataView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        else
        {
            noDataView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
    }
    
    /**
     * After the base class handles the status, any non-null status during the reset flow ends the
     * wait and shows the no-connection notice.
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
                if (dialogShowing)
                {
                    // dismiss waitscreen:
                    setWaitScreen(false);
                    showNoConnectionDialog();
                }
            }
        });
    }

    /**
     * Called when the reset request succeeds. The two-second sleep blocks whichever thread
     * delivers this callback. The fragment then requests fresh failure values and drops the wait
     * screen, which also clears dialogShowing.
     */
    @Override
    public void onSuccess()
    {
        // sleep for 2 seconds:
        try
        {
            TimeUnit.SECONDS.sleep(2);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
        
        MainApplication.getInstance().getDeviceConnectionController().requestValueCallback("failure", activeRequests);
        hostActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                setWaitScreen(false);
            }
        });
    }
    
    /**
     * Reacts to new failure data from the hub. The first event before any reload schedules one. An
     * empty model replaces both adapters and reloads, while a non-empty one only refreshes values.
     * Either way, a pending reset flow gets its wait screen removed.
     */
    @Override
    public void onLockingsChanged()
    {
        if (!loaded)
        {
            if (viewModel != null)
            {
                hostActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        reload();
                    }
                });
            }
        }
        
        // The model is read without a null check, unlike in updateLockings.
        final FailureModel m = MainApplication.getInstance().getViewModelHub().getFailureModel();
        
        if (m.getCount() == 0 && lockingAdapter != null && rangeAdapter != null)
        {
            // clear all previous data:
            hostActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Invalidating first makes views still bound to the old adapter drop its data
                    // before it is replaced with an empty one.
                    lockingAdapter.notifyDataSetInvalidated();
                    lockingAdapter = new LockingListAdapter(hostActivity);
                    listView.setAdapter(lockingAdapter);
                    
                    rangeAdapter.notifyDataSetInvalidated();
                    rangeAdapter = new ValueRangeAdapter(hostActivity);
                    dropdownSpinner.setAdapter(rangeAdapter);
                    
                    reload();
                }
            });
        }
        else if (lockingAdapter != null && rangeAdapter != null)
        {
            hostActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    updateLockings(m, selectedId);
                }
            });
        }
        
        if (dialogShowing)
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
    
    @Override
    public void onClick(View v)
    {
        // The expand button and the reset button share this listener and are told apart by
        // identity.
        if (v == statusExpandButton)
        {
            toggleHeader();
        }
        else if (v == resetButton && !dialogShowing)
        {
            // Set before the dialog opens, so further taps are ignored until the flow ends.
            dialogShowing = true;

            // build the dialog texts:
            String message = strings.getText("2058");
            String yes = strings.getText("1003");
            String no = strings.getText("1004");

            // define yes-action:
            Runnable yesFunction = new Runnable()
            {
                @Override
                public void run()
                {
                    // start the reset process:
                    MainApplication.getInstance().getDeviceConnectionController().queueRequestWithCallback("reset.locking", LockingsFragment.this);
                    setWaitScreen(true);
                }
            };

            showDialog(hostActivity, null, message, yes, yesFunction, no, null);
        }
    }
    
    /**
     * The retained instance keeps flags such as waitVisible, dialogShowing and selectedId across
     * configuration changes; only the views are rebuilt in onCreateView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setRetainInstance(true);
        
        hostActivity = getActivity();
        strings = MainApplication.getInstance().getLanguageManager();
        prefs = MainApplication.getInstance().getBrandingConfig();
    }
    
    /**
     * Inflates the layout, creates new adapters, binds the views the base class asks for, and sets
     * localized labels. Each call starts with empty adapters that reload later fills.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        hostActivity = getActivity();
        final View rootView = inflater.inflate(R.layout.fragment_lockings, container, false);
        
        rangeAdapter = new ValueRangeAdapter(hostActivity);
        dropdownSpinner = (Spinner) rootView.findViewById(R.id.dropdownSpinner);
        dropdownSpinner.setAdapter(rangeAdapter);
        listView = (ListView) rootView.findViewById(R.id.listView1);
        
        lockingAdapter = new LockingListAdapter(hostActivity);
        listView.setAdapter(lockingAdapter);
        
        resetButton = (Button) rootView.findViewById(R.id.resetButton);
        resetButton.setOnClickListener(this);
        
        statusExpandButton = rootView.findViewById(R.id.statusExpandButton);
        statusExpandButton.setOnClickListener(this);
        
        topSection = rootView.findViewById(R.id.topSection);
        statusView = rootView.findViewById(R.id.statusView);
        subStatusView = rootView.findViewById(R.id.subStatusView);
        statusHelpButton = rootView.findViewById(R.id.statusHelpButton);
        connectedDeviceText = rootView.findViewById(R.id.connectedDeviceText);
        connectionProgress = rootView.findViewById(R.id.connectionInProgressIndicator);
        waitScreen = rootView.findViewById(R.id.waitScreen);
        colorBar = rootView.findViewById(R.id.colorBar);
        batteryImage = rootView.findViewById(R.id.batteryImage);
        batteryChargeImage = rootView.findViewById(R.id.batteryChargeImage);
        batteryText = rootView.findViewById(R.id.batteryText);
        oldDataIndicator = rootView.findViewById(R.id.oldDataIndicator);
    
        // set up no connection text:
        noDataView = rootView.findViewById(R.id.no_data_available);
        noDataView.setText(strings.getText("1997"));
        spinnerLabel = rootView.findViewById(R.id.labelSpinner);
        overlayView = rootView.findViewById(R.id.overlayView);
    
        spinnerLabel.setText(String.format("%s:", strings.getText("1721")));
        resetButton.setText(strings.getText("1981"));
        
        ((MainActivity) hostActivity).updateTitle(title);
        
        // Spinner reports its first selection once an adapter with items is laid out, so
        // selectedId usually becomes the lowest key without user action; every selection triggers
        // a full reload.
        dropdownSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
            {
                selectedId = (Integer) view.getTag();
                reload();
            }
            
            @Override
            public void onNothingSelected(AdapterView<?> adapterView)
            {
            }
        });

        // Re-applies the wait screen state that was kept across view recreation.
        setWaitScreen(waitVisible);
        
        return rootView;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        
        // Asks the controller for current failure values each time the fragment resumes.
        MainApplication.getInstance().getDeviceConnectionController().requestValueCallback("failure", activeRequests);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    
        // Skips registration when the fragment is not attached to an activity.
        if (!isAdded())
        {
            return;
        }
        
        // These four registrations pair with the removals in onStop. After registering, the
        // fragment requests a refresh, applies the colors, and reloads.
        MainApplication.getInstance().getViewModelHub().addLockingListener(this);
        MainApplication.getInstance().getViewModelHub().addItemListener(this);
        MainApplication.getInstance().getViewModelHub().addStatusListener(this);
        MainApplication.getInstance().getViewModelHub().addSessionListener(this);
        MainApplication.getInstance().getViewModelHub().requestRefresh();
        applyTheme();
        reload();
    }
    
    @Override
    public void onStop()
    {
        // Listeners are removed before the base class stops, so no hub callback lands on a stopped
        // fragment.
        MainApplication.getInstance().getViewModelHub().removeLockingListener(this);
        MainApplication.getInstance().getViewModelHub().removeItemListener(this);
        MainApplication.getInstance().getViewModelHub().removeStatusListener(this);
        MainApplication.getInstance().getViewModelHub().removeSessionListener(this);
    
        super.onStop();
    }
    
    /**
     * Key that identifies this screen to the menu.
     */
    @Override
    public String getMenuKey()
    {
        return "menu_lockings";
    }
}
