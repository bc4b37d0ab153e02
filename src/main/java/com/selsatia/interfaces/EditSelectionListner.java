/*
 * Callback for a settings pick, given the item's position and name.
 */
package com.selsatia.interfaces;

public interface EditSelectionListner {
	public void onSettingSelection(int whichItem, String settingName);
}
