/*
 * Callback that receives a selected setting's position and name.
 */
package com.selsatia.interfaces;

 public interface SelectionSettingListener {
 	public void onSettingSelection(int whichItem, String settingName);
 }
