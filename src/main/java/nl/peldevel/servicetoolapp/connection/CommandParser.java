/*
 * Scans a nested "Commands" map (segment key to segment map, item key to item map) for the item
 * whose NameTxt is "SystemDateTime", and loads that item into an ItemInfo under its item key. The
 * view model is then told that commands were parsed, whether or not a match was found.
 * getSystemDateTime returns the result of the latest parse.
 */
package nl.peldevel.servicetoolapp.connection;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nl.peldevel.servicetoolapp.model.ItemInfo;

public class CommandParser {
    private ItemInfo systemDateTime;

    private final ViewModelHub viewModel;

    private Map<String, Object> values;

    public CommandParser(ViewModelHub viewModel) {
        this.viewModel = viewModel;
    }

    public ItemInfo getSystemDateTime() {
        return systemDateTime;
    }

    public void parse(Map<String, Object> values) {
        // Cleared first so a match from an earlier parse never survives; it stays null when values
        // is null, has no "Commands" entry or holds no match.
        systemDateTime = null;
        this.values = values;
        if (this.values != null) {
            if (this.values.containsKey("Commands")) {
                HashMap commands = (HashMap) this.values.get("Commands");
                Set<String> keys = commands.keySet();
                for (String key : keys) {
                    HashMap segment = (HashMap) commands.get(key);
                    if (segment != null) {
                        Set<String> segmentKeys = segment.keySet();
                        for (String segmentKey : segmentKeys) {
                            HashMap item = (HashMap) segment.get(segmentKey);
                            if (item.containsKey("NameTxt")) {
                                // Every match replaces the previous one, so with several matches
                                // the last one in HashMap iteration order wins, and that order is
                                // unspecified.
                                if (item.get("NameTxt").equals("SystemDateTime")) {
                                    systemDateTime = new ItemInfo();
                                    systemDateTime.load(segmentKey, (HashMap<String, Object>) segment.get(segmentKey));
                                }
                            }
                        }
                    }
                }
            }
        }
        // Runs on every call, including null input and no match.
        viewModel.notifyCommandsParsed();
    }
}
