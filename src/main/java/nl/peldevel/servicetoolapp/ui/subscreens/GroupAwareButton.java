/*
 * Button that carries an extra group id string, which stays null until setGroupId stores one.
 */
package nl.peldevel.servicetoolapp.ui.subscreens;

import android.content.Context;
import android.widget.Button;

public class GroupAwareButton extends Button {

	private String m_groupId;
	public GroupAwareButton(Context context) {
		super(context);
	}
	
	public String getGroupId() {
		return m_groupId;
	}
	
	public void setGroupId(String groupId) {
		m_groupId = groupId;
	}
}
