/*
 * A FrameLayout that serves as a page container: whoever creates it sets the package-visible
 * PageName and pageid fields directly, and getRootView returns the view itself so rendered content
 * can be added straight into it.
 */
package syrono.com.abframe;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class MyPageView extends FrameLayout implements MyPage {

    String PageName;
    String pageid;
    public MyPageView(Context context) {
        super(context);
    }
    @Override
    public String getPageName() {
        return PageName;
    }

    @Override
    public String getPageId() {
        return pageid;
    }

    @Override
    public void setCurrDialog(Dialog _currDlg) {

    }

    @Override
    public void dismissCurrDialog() {

    }

    @Override
    public View getActionView() {
        return null;
    }

    @Override
    public void setActionView(View v) {

    }

    @Override
    public View getRootView() {
        return this;
    }
}
