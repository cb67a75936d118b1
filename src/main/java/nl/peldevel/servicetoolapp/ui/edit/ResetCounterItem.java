/*
 * Pairs one product record with a ticked flag, and serves as its row checkbox's listener so the
 * checkbox sets the flag directly. create fills both the record and the language manager; getLabel
 * resolves the record's primary value with that manager on every call.
 */
package nl.peldevel.servicetoolapp.ui.edit;

import android.widget.CompoundButton;

import nl.peldevel.servicetoolapp.util.devices.model.ProductRecord;
import nl.peldevel.servicetoolapp.util.language.LanguageManager;

public class ResetCounterItem implements CompoundButton.OnCheckedChangeListener {

	private ProductRecord counter;
	private boolean checked;
	private LanguageManager key;

	public static ResetCounterItem create(ProductRecord counter, LanguageManager key) {

		ResetCounterItem item = new ResetCounterItem();

		item.setCounter(counter);
		item.setKey(key);

		return item;
	}

	private void setCounter(ProductRecord counter) {
		this.counter = counter;
	}

	private void setKey(LanguageManager key) {
		this.key = key;
	}

	public ProductRecord getCounter() {
		return this.counter;
	}

	public String getLabel() {
		return this.counter.getPrimaryValue().resolve(key);
	}

	public boolean isChecked() {
		return this.checked;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// This is the only place the flag changes, so it holds the last checkbox event and starts
		// as false.
		this.checked = isChecked;
	}
}
