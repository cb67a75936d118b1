/*
 * Keeps the command key and the description, name, type and unit texts of one date/time setting,
 * read from a configuration map.
 */
package nl.peldevel.servicetoolapp.data;

import java.util.HashMap;

public class SystemDateTime {

	private String commandKey;

	private String description;
	private String name;
	private String type;
	private String unit;

	private static String DESCRIPTIONTXT = "DescriptionTxt";
	private static String NAMETXT = "NameTxt";
	private static String TYPE = "Type";
	private static String UNITTXT = "UnitTxt";

	@SuppressWarnings("rawtypes")
	public void newConfiguration(String commandKey, HashMap dateTimeConf) {

		this.commandKey = commandKey;
		// A non-String value makes its cast fail; the exception is printed, and that field and the
		// ones after it keep their previous values.
		try {
			this.description = (String)dateTimeConf.get(DESCRIPTIONTXT);
			this.name = (String)dateTimeConf.get(NAMETXT);
			this.type = (String)dateTimeConf.get(TYPE);
			this.unit = (String)dateTimeConf.get(UNITTXT);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public String getCommandKey() {
		return commandKey;
	}

}
