/*
 * Contract for a page: its name, id, root view, current action view and current dialog.
 */
package syrono.com.abframe;

import android.app.Dialog;
import android.view.View;

public interface MyPage {
	public void dismissCurrDialog();
	public String getPageName();
	public String getPageId();
	public View getRootView();
	public View getActionView();
	public void setActionView(View view);
	public void setCurrDialog(Dialog dlg);
 
}
