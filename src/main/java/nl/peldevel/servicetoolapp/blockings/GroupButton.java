/*
 * A Button that also holds a group id string, which stays null until setGroupId is called.
 */
package nl.peldevel.servicetoolapp.blockings;

import android.content.Context;
import android.widget.Button;

public class GroupButton extends Button {

    private String groupId;

    public GroupButton(Context context) {
        super(context);
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
