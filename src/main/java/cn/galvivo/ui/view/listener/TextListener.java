/*
 * Callbacks that report text being selected or cancelled, with that text.
 */
package cn.galvivo.ui.view.listener;

public interface TextListener {

	public void onSelect(String text);

	public void onCancel(String text);
	
}
