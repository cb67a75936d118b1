/*
 * Derives the device's current state, sub-state and error condition from trending data.
 * processBoilerData first hands the data to an owned TrendingData, then looks for an error. On the
 * BDR platform it uses the generic and custom error items, otherwise the locking and blocking
 * items. If neither path reports an error, the error state is reset to none and the state texts
 * come from the STATUS and SUBSTATUS items. Results are kept in fields and read through getters,
 * and getDeviceState returns the live container that later updates change.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.util.language.LocalizedString;

public class DeviceStateData extends Data {
	private TrendingData m_trendingData;
	/**
	 * Null until the first processBoilerData call, since the default constructor does not set it.
	 */
	private DeviceState m_deviceErrorState;
	private DeviceStateContainer m_deviceState;
	private LocalizedString m_deviceSubState;

	/**
	 * Non-static inner class with no setters; DeviceStateData writes its fields directly.
	 */
	public class DeviceStateContainer{
		private LocalizedString m_deviceState;
		/**
		 * Formatted error code such as "E01.05". Only the BDR path sets it to a value, and it is
		 * cleared whenever no error is found.
		 */
		private String m_deviceError;

		public LocalizedString getDeviceState(){
			return m_deviceState;
		}

		public String getDeviceError(){
			return m_deviceError;
		}

	}

	public enum DeviceState {
		BOILERSTATE_NONE, BOILERSTATE_BLOCK, BOILERSTATE_LOCK, BOILERSTATE_WARNING
	}
    public static final String STATE =  "STATUS";
    public static final String SUB_STATE =  "SUBSTATUS";
    public static final String BLOCKING = "BLOCKING";
	public static final String LOCKING =  "LOCKING";
	public static final String BDR_ERROR = "GENERIC_ERROR";
	public static final String BDR_ERROR_GROUP = "GENERIC_ERROR_GROUP";
	public static final String BDR_CUSTOM_ERROR_TYPE = "CUSTOM_ERROR_TYPE";
	public static final String BDR_CUSTOM_ERROR = "CUSTOM_ERROR";


	/**
	 * Maps the original value of the custom error type item to a letter. The letter prefixes the
	 * error code and selects the severity in processSeverityToBoilerState.
	 */
	private static final Map<String, String > ERROR_CODE_MAP;
	static
	{
		Map<String, String> cMap = new HashMap<>();
		cMap.put("0", "E");
		cMap.put("3", "H");
		cMap.put("6", "A");
		ERROR_CODE_MAP = Collections.unmodifiableMap(cMap);
	}

	public DeviceStateData() {
		m_trendingData = new TrendingData();
		m_deviceState = new DeviceStateContainer();
	}

	/**
	 * Copy constructor.
	 * @param aDeviceState the DeviceStateData to copy
	 */
	public DeviceStateData(DeviceStateData aDeviceState) {
		m_deviceErrorState = aDeviceState.m_deviceErrorState;
		// The state container is copied, so later updates through either object do not show in the
		// other.
		m_deviceState = new DeviceStateContainer();
		m_deviceState.m_deviceState = aDeviceState.m_deviceState.m_deviceState;
		m_deviceState.m_deviceError = aDeviceState.m_deviceState.m_deviceError;
		m_deviceSubState = aDeviceState.m_deviceSubState;
		m_trendingData = new TrendingData(aDeviceState.m_trendingData);
	}

	public void newConfiguration(Map<String, Object> aConfiguration){
		m_trendingData.newConfiguration(aConfiguration);
	}
	
	@Override
	public boolean isEmpty() {
		return m_trendingData.isEmpty();
	}

	@Override
	public void processBoilerData(BoilerData aBoilerData) {
        m_trendingData.processBoilerData(aBoilerData);

        // check on errors
        boolean lDeviceStateFound = MainApplication.getMainApplication().getAppModeController().isBDRPlatform() ? processBDRErrorData() :  processLegacyErrorData();

        // if none of the states found, clear the error messages
        if (!lDeviceStateFound) {
            //initialize
            m_deviceErrorState = DeviceState.BOILERSTATE_NONE;
            // get the new data
            if (m_trendingData.getTrendingItemWithLabel(STATE) != null) {
                m_deviceState.m_deviceState = (LocalizedString)m_trendingData.getTrendingItemWithLabel(STATE).get(Data.VALUE);
            }
            if (m_trendingData.getTrendingItemWithLabel(SUB_STATE) != null) {
                m_deviceSubState = (LocalizedString)m_trendingData.getTrendingItemWithLabel(SUB_STATE).get(Data.VALUE);
            }
            // Clearing the error text here makes a previously shown error code disappear once the
            // device reports no error.
            m_deviceState.m_deviceError = null;
        }
	}

	private boolean processBDRErrorData() {
		Map<String, Object> error = m_trendingData.getTrendingItemWithLabel(BDR_ERROR);
		Map<String, Object> customErrorType = m_trendingData.getTrendingItemWithLabel(BDR_CUSTOM_ERROR_TYPE);
		// Both the error code and the error type must be present; otherwise the caller treats the
		// device as having no error.
		if(customErrorType != null && error != null ) {
			Map<String, Object> stateItem = m_trendingData.getTrendingItemWithLabel(STATE);
			Map<String, Object> subStateItem = m_trendingData.getTrendingItemWithLabel(SUB_STATE);

			if(stateItem != null) {
				m_deviceState.m_deviceState = (LocalizedString) m_trendingData.getTrendingItemWithLabel(STATE).get(Data.VALUE);
			}
			if( subStateItem != null) {
				m_deviceSubState =(LocalizedString) m_trendingData.getTrendingItemWithLabel(SUB_STATE).get(Data.VALUE);
			}

			// A select item stores its key string as ORIGINAL_VALUE, and that string is matched
			// against the keys "0", "3" and "6". Any other type value yields null and the call
			// returns false.
			String errorChar = ERROR_CODE_MAP.get(customErrorType.get(Data.ORIGINAL_VALUE));
			if(errorChar != null) {
				processSeverityToBoilerState(errorChar);
				Integer errorCode = tryParse((String)error.get(Data.ORIGINAL_VALUE));
				if(errorCode != null) {
					// Major and minor are packed into the low two bytes, so 261 (0x0105) with
					// letter "E" gives "E01.05".
					int major = (errorCode >> 8) & 0xff;
					int minor = (errorCode) & 0xff;
					m_deviceState.m_deviceError =  String.format("%s%02d.%02d",errorChar,  major, minor);
				}
				// Returns true even when the code could not be parsed, because the severity has
				// already been set.
				return true;
			}
		}
		return false;
	}

	private void processSeverityToBoilerState(String errorChar) {
		// E locks, H blocks and A warns. Any other letter leaves the state as it was, though
		// ERROR_CODE_MAP yields only these three.
		if (errorChar.equals("E")){
			m_deviceErrorState = DeviceState.BOILERSTATE_LOCK;
		} else 	if (errorChar.equals("H")){
			m_deviceErrorState = DeviceState.BOILERSTATE_BLOCK;
		} else 	if (errorChar.equals("A")){
			m_deviceErrorState = DeviceState.BOILERSTATE_WARNING;
		}
	}

	private boolean processLegacyErrorData() {
        // Takes the raw value when the item has one, otherwise the translated value, so select
        // items and plain fields both work.
        Object aLockingValue = m_trendingData.getTrendingItemWithLabel(LOCKING) != null ? (m_trendingData.getTrendingItemWithLabel(LOCKING).get(Data.ORIGINAL_VALUE) != null ? m_trendingData.getTrendingItemWithLabel(LOCKING).get(Data.ORIGINAL_VALUE) : m_trendingData.getTrendingItemWithLabel(LOCKING).get(Data.VALUE))  : null;
        Object aBlockingValue = m_trendingData.getTrendingItemWithLabel(BLOCKING) != null ? (m_trendingData.getTrendingItemWithLabel(BLOCKING).get(Data.ORIGINAL_VALUE) != null ? m_trendingData.getTrendingItemWithLabel(BLOCKING).get(Data.ORIGINAL_VALUE) : m_trendingData.getTrendingItemWithLabel(BLOCKING).get(Data.VALUE)) : null;
        String lLocking = null;
        String lBlocking = null;
        //convert to string
        if (aLockingValue != null) {
            if (aLockingValue instanceof LocalizedString) {
                lLocking = ((LocalizedString) aLockingValue).originalValue();
            } else if (aLockingValue instanceof String) {
                lLocking = (String) aLockingValue;
            } else if (aLockingValue instanceof Integer) {
			    lLocking = ((Integer) aLockingValue).toString();
            }
        }
        if (aBlockingValue != null) {
            if (aBlockingValue instanceof LocalizedString) {
                lBlocking = ((LocalizedString) aBlockingValue).originalValue();
            } else if (aBlockingValue instanceof String) {
                lBlocking = (String) aBlockingValue;
            } else if (aBlockingValue instanceof Integer) {
                lBlocking = ((Integer) aBlockingValue).toString();
            }
        }

        // check on errors
        if (aLockingValue != null && Integer.valueOf(lLocking) != 255) {
            m_deviceErrorState = DeviceState.BOILERSTATE_LOCK;
            // For a lock or block, the state shows the item's name and the sub-state shows its
            // translated value.
            m_deviceState.m_deviceState = (LocalizedString)m_trendingData.getTrendingItemWithLabel(LOCKING).get(Data.NAME_NR);
            m_deviceSubState = (LocalizedString)m_trendingData.getTrendingItemWithLabel(LOCKING).get(Data.VALUE);
            return true;
        } else if (aBlockingValue != null && Integer.valueOf(lBlocking) != 255) {
            m_deviceErrorState = DeviceState.BOILERSTATE_BLOCK;
            m_deviceState.m_deviceState = (LocalizedString)m_trendingData.getTrendingItemWithLabel(BLOCKING).get(Data.NAME_NR);
            m_deviceSubState = (LocalizedString)m_trendingData.getTrendingItemWithLabel(BLOCKING).get(Data.VALUE);
            return true;
        }
        return false;
    }

	public DeviceState getDeviceErrorState(){
		return m_deviceErrorState;
	}

	/**
	 * Returns the live container, not a copy.
	 */
	public DeviceStateContainer getDeviceState() {
		return m_deviceState;
	}

	public LocalizedString getDeviceSubState() {
		return m_deviceSubState;
	}

	@Override
	public BoilerData convertToBoilerData(){
        return m_trendingData.convertToBoilerData();
    }
}
