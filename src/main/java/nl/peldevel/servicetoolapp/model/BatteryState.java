package nl.peldevel.servicetoolapp.model;

import java.util.Map;

import timber.log.Timber;

/**
 * Last battery level and charging flag reported by the gateway. Each parseFrom call overwrites
 * both.
 */
public class BatteryState {
	// Battery level may be anywhere between <null> and 100, or NULL if this data is invalid.
	private Integer batteryLevel = null;
	// Charging flag may be anywhere between <null> and TRUE. NULL is replaced with FALSE, though. This allows
	// for omission of this tag being replaced by an explicit 'No'
	private Boolean charging = false;

	public Integer getBatteryLevel() {
		return batteryLevel;
	}

	public Boolean getCharging() {
		return charging;
	}

	/**
	 * Update the battery state using the given values.
	 *
	 * @param values Map holding the battery level and charging status
	 */
	public void parseFrom(Map<String, Object> values) {
		if (values.get("gtwbattery") != null) {
			if (values.get("gtwbattery") instanceof String) {
				String value = (String)values.get("gtwbattery");
				// An empty string leaves the previous level in place. A missing key or a
				// non-string value clears it.
				if (value != null && value.length() > 0) {
					// Strip everything but digits and dots, e.g. from a value like 'xx%'.
					value = value.replaceAll("[^\\d.]" ,"");
					try {
						batteryLevel = Integer.valueOf(value);
					} catch (NumberFormatException e) {
						// Invalid battery level received, reset the level
						Timber.e("Incoming battery level cannot be parsed!");
						batteryLevel = null;
					}
				}
			} else {
				// Invalid battery level received, reset the level
				Timber.e("Incoming battery level is not of the right type!");
				batteryLevel = null;
			}
		} else {
			batteryLevel = null;
		}

		if (values.get("gtwbatteryIsCharging") != null) {
			if (values.get("gtwbatteryIsCharging") instanceof String) {
				String value = (String)values.get("gtwbatteryIsCharging");
				if (value != null && value.length() > 0) {
					// Only exact "Yes" and "No" are recognised. Any other text, such as "yes", is
					// logged and keeps the previous flag.
					if (value.equals("No")) {
						charging = false;
					} else if (value.equals("Yes")) {
						charging = true;
					} else {
						Timber.e("Incoming battery status cannot be parsed!");
					}
				}
			} else {
				// Invalid charging status received, reset the flag
				Timber.e("Incoming battery status is not of the right type!");
				charging = false;
			}
		} else {
			// A missing key counts as not charging.
			charging = false;
		}
	}

}
