/*
 * Overlay callbacks plus showing a dialog by index and dismissing it.
 */
package cn.galvivo.ui.view.listener;

public interface ExtendedOverlayListener extends OverlayListener {

	public void showDialog(int index, String dialog);

	public void onDismiss();

}
