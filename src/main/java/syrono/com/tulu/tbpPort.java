package syrono.com.tulu;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.viewpager.widget.ViewPager;

import syrono.com.abframe.MainActivity;
import syrono.com.abframe.MyApplication;
import syrono.com.abframe.MyForm;
import syrono.com.abframe.MyGridView;
import syrono.com.abframe.MyImageView;
import syrono.com.abframe.MyJsonJob;
import syrono.com.abframe.MyListView;
import syrono.com.abframe.MyPage;
import syrono.com.abframe.MyPicShowView;
import syrono.com.abframe.MyRow;
import syrono.com.abframe.MyTextView;
import syrono.com.abframe.util.DialogHelper;
import syrono.com.abframe.util.HisHttpJob;
import syrono.com.abframe.util.MyDrawableJob;
import syrono.com.abframe.util.MyHttpJob;
import syrono.com.abframe.util.ZipFileUtils;
import syrono.com.abframe.util.println;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for tbp commands and per-cell hooks. One instance keeps the photo selection and the
 * paused flag across calls, so commands issued from different pages see the same state.
 */
public class tbpPort extends HisHttpJob {

	/**
	 * Set true when the user taps the line that is already playing, and false when a new line
	 * starts. After an upload finishes, the list is scrolled to its end only while this is false.
	 */
	private boolean paused;
	
	/**
	 * Image URLs of the photo cells currently ticked. The chooseMask click listener adds and
	 * removes entries, and each OPRIMG tap clears the list. The delete, merge, duplicate and cut
	 * commands send it to the server as a Gson JSON array.
	 */
	private List<String> choosedItems = new ArrayList<String>();

    /**
     * Callers always get a string back. An empty reply from post becomes "{}" so it parses as an
     * empty JSON object, and any exception thrown by a branch becomes a fixed error text instead
     * of propagating.
     */
    @Override
    public String tbp_post(String u, LinkedList<BasicNameValuePair> params) {
        try {
            String reply = post(u, params);
            if (reply.equals("")) reply = "{}";
            return reply;
        }
        catch (Exception e) {
            e.printStackTrace();
            return "Some Thing Bad!!!";
        }
    }

    private String postNew(String u, LinkedList<BasicNameValuePair> params) {
        final MainActivity act = (MainActivity) MyApplication.currAct;
        if (u.startsWith("tbp://NEW_RotateMidAdd")) {
            final MyImageView addimg = (MyImageView)act.layout.findViewWithTag("ADDIMG");
            //实现动画部分
            float _c = (float) addimg.getExtraData();
            // Turns ADDIMG 45 degrees about its centre, starting from the angle stored in its
            // extra data.
            RotateAnimation rotate = new RotateAnimation(_c, _c+45f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(100);
            rotate.setFillAfter(true);
            addimg.startAnimation(rotate);
            // Stores the next start angle. From 0 a tap animates 0→45 and stores 45; the next tap
            // animates 45→90 and stores 0, because 45+45 equals 90.
            addimg.setExtraData(_c+45==90?0f:_c+45);
            return "";
        }
        if (u.startsWith("tbp://NEW_GetMenu4PicShow")) {
            // The file name comes from BJSJ's extra data, which the pager listener in the VC_Start
            // PicShow branch sets whenever a page scrolls.
            final String fn = (String)((MyTextView)act.layout.findViewWithTag("BJSJ")).getExtraData();
            String _f = MyApplication.SiteUrl + "/common/call?cm=TuLuAudio.GetMenu4PicShow_S&fn=" + fn;
            // Pages whose name contains "PicShow.True" ask for the ".True" variant of the server
            // command.
            if (act.getPageName().contains("PicShow.True")) {
                _f = MyApplication.SiteUrl + "/common/call?cm=TuLuAudio.GetMenu4PicShow_S.True&fn=" + fn;
            }
            final String _ff = _f;
            new MyHttpJob(_ff, null) {
                @Override
                public void OnDone(String s) {
                    try {
                        JSONObject job = new JSONObject(s);
                        // The reply's top-level keys are sorted with JSONArraySort. Each one is
                        // then passed to ProcessClickTo against the view tagged "More", in that
                        // order.
                        for(Object str : MyJsonJob.JSONArraySort(job.names())) {
                            MyJsonJob.ProcessClickTo(act.layout.findViewWithTag("More"), job, str.toString());
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        // Does nothing on the TuTeam.Index page. Elsewhere it finishes the activity with RESULT_OK
        // and hands this same command to the calling activity in the CMD4Parent extra.
        if (u.startsWith("tbp://NEW_BackToSQ")) {
            if (act.getPageName().contains("TuTeam.Index")) {
                return "";
            }
            Intent intent = new Intent(act, MainActivity.class);
            intent.putExtra("CMD4Parent", "{\"act01.提交表单\":{\"BoxId\":\"\",\"URL\":\"tbp://NEW_BackToSQ\"}}");
            act.setResult(Activity.RESULT_OK, intent);
            act.finish();
            return "";
        }
        if (u.startsWith("tbp://NEW_ACTIVATE_RECORDLIST")) {
            // Uses the activity held by the media player rather than currAct. The list refreshed
            // is therefore the one whose recordings are playing.
            MainActivity mp = (MainActivity)TheApplication.mMP.currAct;
            MyListView RecordList = (MyListView) mp.layout.findViewWithTag("RecordList");
            RecordList.mBaseAdapter.notifyDataSetChanged();
        }
        return "";
    }

    private String post(String u, final LinkedList<BasicNameValuePair> params) throws JSONException {
        println.i("TBP_POST: => " + u);
        final MainActivity act = (MainActivity) MyApplication.currAct;
        // Page-start hook; params.get(0) holds the page id. The status bar colour starts from a
        // default, and a team page overrides it. A TuLuXiu page overrides again with black,
        // because that check runs last.
        if (u.startsWith("tbp://VC_Start")) {
            String color = "#12b3b3";
            if (act.pageid.contains("ISTEAM:True")) color = "#1c80b2";
            if (params.get(0).getValue().contains("TuLuXiu.")) color = "#000000";
            Window window = act.getWindow();
            // From Lollipop on, the window's status bar is coloured directly. On KitKat the colour
            // goes to the frame that holds the page layout.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(Color.parseColor(color));
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                ((FrameLayout)act.layout.getParent()).setBackgroundColor(Color.parseColor(color));
            }

            // Resets ADDIMG's stored angle to 0 so that the first NEW_RotateMidAdd on this page
            // starts from the unrotated position.
            if (params.get(0).getValue().contains("TuTeam.Index")) {
            	((MyImageView)act.layout.findViewWithTag("ADDIMG")).setExtraData(0f);
            	// The form being resized is the third ancestor of the view tagged BOX.
            	final MyForm form = (MyForm) act.layout.findViewWithTag("BOX").getParent().getParent().getParent();
            	ViewGroup.LayoutParams lp = form.getLayoutParams();
            	// Shrinks the form by one scaled unit. Each start follows a fresh render of the
            	// page (REFRESH), so the height is reduced once per render.
            	lp.height -= MyJsonJob.CaclExp("1");
            	form.setLayoutParams(lp);
            	return "";
            }
            // On show pages, playback is tied to scrolling. A touch-up starts a poll of the scroll
            // position, and the player stays stopped while the list still moves. Once it stops,
            // the audio of the first image row visible below the window top is played.
            if (params.get(0).getValue().contains("TuLuXiu.MyShow") || params.get(0).getValue().contains("TuLuXiu.HisShow")) {
            	ScrollView sv = (ScrollView)((MyForm) act.layout.findViewWithTag("BOX")).getChildAt(0);
            	sv.setOnTouchListener(new View.OnTouchListener() {
        			// Scroll offset seen at the previous poll; comparing against it is how the
        			// handler decides whether scrolling has stopped.
        			private int lastY = 0;
        			// Message id that marks the handler's own poll messages; other messages are
        			// ignored.
        			private int touchEventId = -9983761;
        			// Each poll compares the current scrollY with the last one. While it differs,
        			// playback is killed and the next poll is queued 5 ms later. For example,
        			// offsets 100, 140, 170, 170 give two "moving" polls and then a stop.
        			Handler handler = new Handler() {

        				@Override
        				public void handleMessage(Message msg) {
        					super.handleMessage(msg);
        					View scroller = (View)msg.obj;
        					if (msg.what==touchEventId) {
        						if (lastY == scroller.getScrollY()) {
        							handleStop(scroller);
        						} else {
        							handleStart(scroller);
        							handler.sendMessageDelayed(handler.obtainMessage(touchEventId, scroller), 5);
        							lastY = scroller.getScrollY();
        						}
        					}
        				}

        			};

        			@Override
        			public boolean onTouch(View v, MotionEvent event) {
        				// Polling starts only on ACTION_UP, so that fling momentum is tracked
        				// after the finger leaves. Returning false lets the ScrollView still
        				// handle the touch and scroll.
        				if(event.getAction() == MotionEvent.ACTION_UP) {
        					handler.sendMessageDelayed(handler.obtainMessage(touchEventId, v), 5);
        				}
        				return false;
        			}
        			// Runs on every poll that sees movement. It frees the shared player so no
        			// audio plays while the content scrolls.
        			private void handleStart(Object obj) {
        				killMp_Player(TheApplication.mMP);
        			}

        			// Walks the rows of the scroll content until getChildAt returns null past the
        			// last row. It stops at the first row holding exactly one MyImageView whose
        			// top lies below the window's top edge.
        			private void handleStop(Object obj) {
        				ScrollView sv = (ScrollView)obj;
        				ViewGroup vg = (ViewGroup)sv.getChildAt(0);
        				for (int i = 0;;i++) {
        					ViewGroup vg_tr = (ViewGroup)vg.getChildAt(i);
        					if (vg_tr==null) return;
        					if (vg_tr.getChildCount() == 1 && vg_tr.getChildAt(0) instanceof MyImageView) {
        						int[] loc = new int[2];
        						vg_tr.getChildAt(0).getLocationInWindow(loc);
        						if (loc[1] > 0) {
        							LinkedList<BasicNameValuePair> params4Play = new LinkedList<BasicNameValuePair>();
                                    params4Play.add(new BasicNameValuePair("LineIndex", "-1"));  //这里只是手势引起的播放语音
                                    // The audio path is the image URL with "BigPic" replaced by
                                    // "Audio".
                                    params4Play.add(new BasicNameValuePair("LineID", ((MyImageView) vg_tr.getChildAt(0)).imgUrl.replace("BigPic", "Audio")));
                                    // Points the player at this page and activity first. PPlayFrom
                                    // ignores the call unless the current activity equals
                                    // mMP.currAct.
                                    TheApplication.mMP.currPageId = ((MainActivity) MyApplication.currAct).getPageName();
                                    TheApplication.mMP.currAct = (MainActivity) MyApplication.currAct;
                                    try {
                                        post("tbp://PPlayFrom", params4Play);
                                    }
                                    catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Only one row is played per stop; the loop ends at the first
                                    // match.
                                    break;
        						}
        					}
        				}

        			}
        		});           	
            }
            // On the TuLu.Index page, adds a light grey line one pixel high just above the
            // toolbar. Adding it at the toolbar's index pushes the toolbar one slot later in the
            // form.
            if (params.get(0).getValue().contains("TuLu.Index")) {
            	final MyRow toolbar = (MyRow)act.layout.findViewWithTag("TOOLBAR");
            	MyRow ml = new MyRow(act);
            	ml.setLayoutParams(new FrameLayout.LayoutParams(-1, 1));
            	ml.setBackgroundColor(Color.LTGRAY);
            	MyForm parent = (MyForm)toolbar.getParent();
            	parent.addView(ml, parent.indexOfChild(toolbar));
            	
            	// OPRIMG toggles photo selection mode. If its menu view is absent, it builds the
            	// menu, shows the tick marks and adds the two masks. If the menu is present, it
            	// removes all three and hides the marks. choosedItems is cleared on every tap in
            	// both directions, so each selection round starts empty.
            	final MyImageView oprimg = (MyImageView)act.layout.findViewWithTag("OPRIMG");
            	oprimg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	final MyGridView thePhotos = (MyGridView)act.layout.findViewWithTag("ThePhotos");
                		choosedItems.clear();
            			final FrameLayout layer = act.layout;
            			View v_menu = layer.findViewWithTag("OPRIMG_MENU");
            			View topMask = layer.findViewWithTag("TOP_MASK");
            			View botMask = layer.findViewWithTag("BOT_MASK");
                        if (v_menu==null) {
                            JSONObject set = ((MyImageView) v).getSettings().optJSONObject("点击");
                            JSONObject _do = set.optJSONObject("act01.弹出菜单");
                            try {
                                // The menu is rendered from the "act01.弹出菜单" object inside the
                                // button's "点击" settings. It is tagged so that the next tap finds
                                // it and closes the mode.
                                View menu = MyJsonJob.RendJsonPgeWith(_do, layer, null);
                                menu.setTag("OPRIMG_MENU");
                                MyJsonJob.DoJsonViewWith(_do, layer);
                                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(menu.getLayoutParams().width, menu.getLayoutParams().height, Gravity.BOTTOM);
                                // Sits at the bottom, one pixel above the toolbar, clearing the
                                // divider line added above.
                                lp.bottomMargin = ((MyRow)layer.findViewWithTag("TOOLBAR")).getLayoutParams().height+1;
                            	menu.setLayoutParams(lp);
                            	// When the grid's last data says "canPaste" is "False", the paste
                            	// icon is swapped for its light version.
                            	if(thePhotos.lastOrgData.optString("canPaste").equals("False")) {
                            		((MyImageView)menu.findViewWithTag("PASTEPHOTOS")).SetURL("tbp://icon_opt_paste_lit.png");
                            	}
                                layer.addView(menu);
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Only cells whose layout already exists are marked here. Cells
                            // created later get the same marks in onCreateEveryAbsListViewCell
                            // while a view tagged MERGEPHOTOS is on screen.
                            for(MyGridView.CellView cell:thePhotos.cellViews) {
                            	if (cell.layout==null) continue;
                            	cell.layout.findViewWithTag("chooseMask").setVisibility(View.VISIBLE);
                            	cell.layout.findViewWithTag("select_yes").setVisibility(View.GONE);
                            	cell.layout.findViewWithTag("select_no").setVisibility(View.VISIBLE);
                            }
                            // Transparent masks over the top bar and the bottom area. Tapping
                            // either one re-clicks OPRIMG, which takes the "menu present" path and
                            // leaves selection mode.
                            View topm = new MyImageView(act);
                            topm.setTag("TOP_MASK");
                            topm.setLayoutParams(new FrameLayout.LayoutParams(MyJsonJob.CaclExp("320"), MyJsonJob.CaclExp("33"), Gravity.TOP));
                            layer.addView(topm);
                            topm.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									oprimg.callOnClick();
								}
                        	});
                            View botm = new MyImageView(act);
                            botm.setTag("BOT_MASK");
                            botm.setLayoutParams(new FrameLayout.LayoutParams(MyJsonJob.CaclExp("320"), MyJsonJob.CaclExp("49"), Gravity.BOTTOM));
                            layer.addView(botm);
                            botm.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									oprimg.callOnClick();
								}
                        	});
                        }
                        else {
                        	// Removing the masks and the menu is what makes the next tap take the
                        	// opening path again.
                        	layer.removeView(v_menu);
                        	layer.removeView(topMask);
                        	layer.removeView(botMask);
                        	for(MyGridView.CellView cell:thePhotos.cellViews) {
                        		if (cell.layout==null) continue;
                        		cell.layout.findViewWithTag("chooseMask").setVisibility(View.GONE);
                        		// Clears each mask's selected state along with the marks, keeping
                        		// the cells in step with the now-empty choosedItems.
                        		cell.layout.findViewWithTag("chooseMask").setSelected(false);
                        		cell.layout.findViewWithTag("select_yes").setVisibility(View.GONE);
                        		cell.layout.findViewWithTag("select_no").setVisibility(View.GONE);
                        	}
                        }
                    }
                });
            	
            	// ADDIMG itself only shows the icon and its rotation. A separate, imageless view
            	// of the same size, addimgm, is laid over it at the bottom centre and takes the
            	// clicks.
            	MyImageView addimg = (MyImageView)act.getRootView().findViewWithTag("ADDIMG");
            	final MyImageView addimgm = new MyImageView(act);
            	addimg.setExtraData(0f);
            	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(addimg.getLayoutParams().width, addimg.getLayoutParams().height, Gravity.BOTTOM|Gravity.CENTER);
            	addimgm.setLayoutParams(lp);
            	// Centres the overlay vertically in the toolbar. For example, a toolbar 49 high
            	// and an icon 40 high give a margin of (49-40)/2 = 4 with integer division.
            	lp.bottomMargin = (toolbar.getLayoutParams().height - addimg.getLayoutParams().height)/2;
            	act.layout.addView(addimgm);
            	// Each click rotates ADDIMG by the same 0↔45 toggle used by NEW_RotateMidAdd. If
            	// the full mask exists, the click removes the menu and the mask and returns.
            	// Otherwise it adds the mask and then renders the pop-up menu above the toolbar.
            	addimgm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                		//实现动画部分
                		float _c = (float) addimg.getExtraData();
                		RotateAnimation rotate = new RotateAnimation(_c, _c+45f, Animation.RELATIVE_TO_SELF,
                                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                		rotate.setDuration(100);
                		rotate.setFillAfter(true);
                		addimg.startAnimation(rotate);
                		addimg.setExtraData(_c+45==90?0f:_c+45);
                		if (act.layout.findViewWithTag("ADDIMG_FULL_MASK") != null) {
                    		act.layout.removeView(act.layout.findViewWithTag("ADDIMG_MENU"));
                    		act.layout.removeView(act.layout.findViewWithTag("ADDIMG_FULL_MASK"));
                    		return;
                		}
                		// The full mask is added before the menu, so the menu is drawn above it
                		// and stays tappable.
                		View full_mask = new View(act);
                		full_mask.setTag("ADDIMG_FULL_MASK");
                		full_mask.setLayoutParams(new FrameLayout.LayoutParams(MyJsonJob.CaclExp("320"), MyJsonJob.CaclExp("0")));
                		act.layout.addView(full_mask);
                		full_mask.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {  //模拟再次点击添加按钮,达到恢复的目的.
								addimgm.callOnClick();
							}
                		});
                		try {
                            JSONObject menu_json = addimg.getSettings().getJSONObject("点击");
                			View menu = MyJsonJob.RendJsonPgeWith(menu_json.getJSONObject("act01.弹出菜单"), act.layout, null);
                    		menu.setTag("ADDIMG_MENU");
                            MyJsonJob.DoJsonViewWith(menu_json.getJSONObject("act01.弹出菜单"), act.layout);
                		    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(menu.getLayoutParams().width, menu.getLayoutParams().height, Gravity.BOTTOM);
                		    // Same bottom offset as the OPRIMG menu: the toolbar height plus one
                		    // pixel for the divider line.
                		    lp.bottomMargin = toolbar.getLayoutParams().height+1;
                    		menu.setLayoutParams(lp);
                    		act.layout.addView(menu);
                		}
            			catch (JSONException e) {e.printStackTrace();}
                    }
                });
            }
            // PicShow page setup: adds a shadow to the EXIT text, narrows "More" on ".True" pages,
            // and keeps the info bar in sync with the pager.
            if (params.get(0).getValue().contains("TuLuAudio.PicShow")) {
            	((MyTextView)act.layout.findViewWithTag("EXIT")).setShadowLayer(1,1,1,0xFF888888);
            	final MyPicShowView shower = (MyPicShowView)act.getRootView().findViewWithTag("Shower");
            	if (params.get(0).getValue().contains("TuLuAudio.PicShow.True")) {
            		act.layout.findViewWithTag("More").getLayoutParams().width = MyJsonJob.CaclExp("33");
            	}
            	// onPageScrolled fires repeatedly while swiping, with arg0 as the index of the
            	// leftmost visible page. The counter therefore reads arg0+1 over the length of
            	// jaList, for example "3/10".
            	shower.mViewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrollStateChanged(int arg0) {}
					@Override
					public void onPageSelected(int arg0) {}
					@Override
					public void onPageScrolled(int arg0, float arg1, int arg2) {
						((MyTextView)act.layout.findViewWithTag("ORDER_A")).setText(arg0+1 + "/" + shower.jaList.length());
						MyTextView bjsj = ((MyTextView)act.layout.findViewWithTag("BJSJ"));
						try {
							// Appending "\n/" keeps a trailing empty field when the string is
							// split. A Title ending in "\n" would lose its last empty piece, and
							// infos[5] would not exist. With "/" appended, that piece stays as ""
							// and "/" is added after it.
							String _f = ((JSONObject) shower.jaList.get(arg0)).optString("Title")+"\n/";
                            String[] infos = _f.split("\n");
                            bjsj.setText(" 编辑时间: " + infos[2]);
                            // Keeps the part after the first "~" of the second line; for "x~p.jpg"
                            // it stores "p.jpg". Several commands read this value later as the
                            // current file.
                            bjsj.setExtraData(infos[1].split("~")[1]); //取得文件名
                            // An empty sixth field hides the MKF icon and blanks its label.
                            // Otherwise the label shows the field's first space-separated word.
                            if (infos[5].equals("")) {
                            	((MyImageView)act.layout.findViewWithTag("MKF")).setVisibility(View.GONE);
                            	((MyTextView)act.layout.findViewWithTag("MKFF")).setText("");
                            }
                            else {
                            	((MyImageView)act.layout.findViewWithTag("MKF")).setVisibility(View.VISIBLE);
                            	((MyTextView)act.layout.findViewWithTag("MKFF")).setText(": "+infos[5].split(" ")[0]);
                            }
                            ((MyTextView)act.layout.findViewWithTag("PICSIZE")).setText(" 图片尺寸: " + infos[4] + " 图片大小: " + infos[3]);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
            }
            // On ".True" audio main pages, "More" is hidden and the rest of the start handling is
            // skipped.
            if (params.get(0).getValue().contains("TuLuAudio.Main.True")) {
            	act.layout.findViewWithTag("More").setVisibility(View.GONE);
            	return "";
            }
            // The ChgServer label depends only on whether siteurl.txt exists under the app root.
            // The ScanQR command checks the same file.
            if (params.get(0).getValue().contains("TuLu.MySettingss")) {
                TextView chgServer = (TextView)act.layout.findViewWithTag("ChgServer");
                File nf = new File(MyApplication.AppRootPath + "/siteurl.txt");
                if (!nf.exists()) {
                    chgServer.setText("切换服务器");
                }
                else {
                    chgServer.setText("切换回爱听图服务器");
                }
            }
            return "";
        }
        // Page-stop hook. It frees the shared player when the audio main page stops. It does the
        // same for a MyShow or HisShow page, unless the page now in front is TuLuXiu.ShowImg, in
        // which case playback goes on.
        if (u.startsWith("tbp://VC_Stop")) {
            if (params.get(0).getValue().contains("TuLuAudio.Main")) {
                killMp_Player(TheApplication.mMP);
            }
            if (params.get(0).getValue().contains("TuLuXiu.MyShow") && !act.getPageName().contains("TuLuXiu.ShowImg")) {
                killMp_Player(TheApplication.mMP);
            }
            if (params.get(0).getValue().contains("TuLuXiu.HisShow") && !act.getPageName().contains("TuLuXiu.ShowImg")) {
                killMp_Player(TheApplication.mMP);
            }
            return "";
        }
    
        if (u.startsWith("tbp://YYY")) {
        	final AppCompatActivity ctx = MyApplication.currAct;
    		// Builds a TuLu.Index call carrying the device id, versionCode and escaped
    		// versionName. If the package lookup fails, Version stays null and is sent as the text
    		// "null".
    		final String DID = MyApplication.getInstance().getIMEI();
            String Version = null;
            String VerName = "";
            try {
	            PackageManager pm = ctx.getPackageManager();
	            PackageInfo pi;
				pi = pm.getPackageInfo(ctx.getPackageName(), 0);
	            Version = pi.versionCode + "";
                VerName = MyJsonJob.escape("" + pi.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
        	
        	String url = MyApplication.SiteUrl + "/common/call?cm=TuLu.Index&did=" + DID + "&ver=" + Version + "&vername=" + VerName;
            // The reply body is not used. When it arrives, the cached page settings are replaced
            // with an empty object and the current activity is recreated.
            new postor(url, null) {
				@Override
				public void postorOnDone(String response) {
					MyApplication.SettingsOfPages = new JSONObject();
					MyApplication.currAct.recreate();
				}
            };
            return "";
        }
        
        if (u.startsWith("tbp://NEW_")) {
            return postNew(u, params);
        }

        // On the root TuLu.Index page (no "&fn=" in its name), only the photo grid is updated. Any
        // other page finishes and hands GoBackHome to its caller through CMD4Parent.
        if (u.startsWith("tbp://GoBackHome")) {
            if (act.getPageName().contains("TuLu.Index") && !act.getPageName().contains("&fn=")) {
                ((MyGridView)act.layout.findViewWithTag("ThePhotos")).Update();
                return "";
            }
            Intent intent = new Intent(act, MainActivity.class);
            intent.putExtra("CMD4Parent", "{\"act01.提交表单\":{\"BoxId\":\"\",\"URL\":\"tbp://GoBackHome\"}}");
            act.setResult(Activity.RESULT_OK, intent);
            act.finish();
            return "";
        }  
        // The TuTeam.Index page just finishes. Other pages pass GoBackHome, not GoToTuLu, up to
        // their caller.
        if (u.startsWith("tbp://GoToTuLu")) {
            if (act.getPageName().contains("TuTeam.Index")) {
                act.finish();
                return "";
            }
            Intent intent = new Intent(act, MainActivity.class);
            intent.putExtra("CMD4Parent", "{\"act01.提交表单\":{\"BoxId\":\"\",\"URL\":\"tbp://GoBackHome\"}}");
            act.setResult(Activity.RESULT_OK, intent);
            act.finish();
            return "";
        }
        
        if(u.startsWith("tbp://DDelMultiPhotos")) {
        	// With nothing ticked, shows a toast and sends nothing.
        	if (choosedItems.size()==0) { Toast.makeText(MyApplication.currAct, "请:请先勾选图片然后再点删除按钮.", Toast.LENGTH_LONG).show();return "";}
        	// The selection is serialised into the request now. The later OPRIMG click clears
        	// choosedItems, but the JSON already taken does not change.
        	final LinkedList<BasicNameValuePair> _params = new LinkedList<BasicNameValuePair>();
        	_params.add(new BasicNameValuePair("PlsDelete", new Gson().toJson(choosedItems)));  
        	new AlertDialog.Builder(act).setTitle("确定要执行删除操作吗?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Leaves selection mode before the delete request is made.
                    act.layout.findViewWithTag("OPRIMG").callOnClick();
                    new MyHttpJob(MyApplication.SiteUrl + "/common/call?cm=TuLu.DelPhotos", _params) {
                        @Override
                        public void OnDone(String s) {
                            try {
                                JSONObject job = new JSONObject(s);
                                if (job.length() == 0) return;
                                for(Object str : MyJsonJob.JSONArraySort(job.names())) {
                                    MyJsonJob.ProcessClickTo(((MyPage)MyApplication.currAct).getActionView(), job, str.toString());
                                }
                            }
                            catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                }
            }).setNegativeButton("取消", null).setCancelable(false).show();           
            
    		return "";
    	}
        
        if(u.startsWith("tbp://OpenCell")) {
        	// Consumes params from the front until it reaches the pair named LineID, whose value
        	// is the page to open. If no such pair exists, pop() throws NoSuchElementException,
        	// and tbp_post turns that into its error text.
        	BasicNameValuePair p = params.pop();
        	while(!p.getName().equals("LineID")) {p = params.pop();}
    		MyJsonJob.openNewPage(p.getValue());
    		return "";
    	}
        // Unlike delete, duplicate, cut and paste, merge does not click OPRIMG. Selection mode
        // stays open while the request runs.
        if(u.startsWith("tbp://MMergePhotos")) {
        	if (choosedItems.size()==0) { Toast.makeText(MyApplication.currAct, "请先勾选图片再点击[合并]按钮.", Toast.LENGTH_LONG).show();return "";}
        	final LinkedList<BasicNameValuePair> _params = new LinkedList<BasicNameValuePair>();  
        	_params.add(new BasicNameValuePair("PlsMerge", new Gson().toJson(choosedItems)));
        	new MyHttpJob(MyApplication.SiteUrl + "/common/call?cm=TuLu.Merge", _params) {
                @Override
                public void OnDone(String s) {
                    try {
                        JSONObject job = new JSONObject(s);
                        if (job.length() == 0) return;
                        for(Object str : MyJsonJob.JSONArraySort(job.names())) {
                            MyJsonJob.ProcessClickTo(((MyPage)MyApplication.currAct).getActionView(), job, str.toString());
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
    		return "";
    	}
        
        if (u.startsWith("tbp://SSetTitlee")) {
        	// Closes selection mode, then asks for a title in the prompt layout with its message
        	// line hidden.
        	act.layout.findViewWithTag("OPRIMG").callOnClick();
        	View promptView = act.getLayoutInflater().inflate(R.layout.prompt, null);
        	promptView.findViewById(R.id.msg).setVisibility(View.GONE);
        	((EditText)promptView.findViewById(R.id.etname)).setHint("标题");
        	new AlertDialog.Builder(act).setTitle("请输入标题").setView(promptView).setPositiveButton("写好了", new DialogInterface.OnClickListener() {
                // The target is the piece of the URL after the first "=" with ".jpg" replaced by
                // "/photos.json". For example, "…=/a/b.jpg" becomes "/a/b/photos.json". The typed
                // text is sent as RESULT.
                public void onClick(DialogInterface dialog, int whichButton) {
                	//这个是用来设置title的
                	String _f = u.split("=")[1].replace(".jpg", "/photos.json");
                    final LinkedList<BasicNameValuePair> _params = new LinkedList<BasicNameValuePair>();
                    _params.add(new BasicNameValuePair("RESULT", ((EditText)promptView.findViewById(R.id.etname)).getText().toString()));  
                    new MyHttpJob(MyApplication.SiteUrl + "/common/call?cm=TuLu.SetTitle&fn=" + _f, _params) {
                        @Override
                        public void OnDone(String s) {
						try {
							((MyGridView) act.layout.findViewWithTag("ThePhotos")).Update();
						} catch (JSONException e) {
							e.printStackTrace();
						}
                        }
                    };
                }
            }).setNegativeButton("不写了", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
					try {
						((MyGridView) act.layout.findViewWithTag("ThePhotos")).Update();
					} catch (JSONException e) {e.printStackTrace();}
                }
            }).setCancelable(false).show();	
        	return "";
        }
        
        // Takes the folder from the part of the grid's URL after "&fn=". The caller's params are
        // forwarded unchanged, and their first value is shown in TheTitle once the reply arrives.
        if (u.startsWith("tbp://SetTitle")) {
            final String _f = ((MyGridView)act.layout.findViewWithTag("ThePhotos")).settings.getString("URL").split("&fn=")[1];
            final String TheTitle = params.get(0).getValue();
            new MyHttpJob(MyApplication.SiteUrl + "/common/call?cm=TuLu.SetTitle&fn=" + _f, params) {
                @Override
                public void OnDone(String s) {
                    ((TextView) act.layout.findViewWithTag("TheTitle")).setText(TheTitle);
                }
            };
            return "";
        }
        // Closes whichever overlay is open by clicking its mask: the add menu's full mask or the
        // selection mode's top mask.
        if (u.startsWith("tbp://RotateMidAdd")) {
            if (act.layout.findViewWithTag("ADDIMG_FULL_MASK") != null) {
            	act.layout.findViewWithTag("ADDIMG_FULL_MASK").callOnClick();
            }
            if (act.layout.findViewWithTag("TOP_MASK") != null) {
            	act.layout.findViewWithTag("TOP_MASK").callOnClick();
            }
            return "";
        }
        // Looks in the whole decor view, so the grid is found even outside act.layout. A missing
        // grid makes this a no-op.
        if (u.startsWith("tbp://ReloadGrid")) {
            final MyGridView grid = (MyGridView)MyApplication.currAct.getWindow().getDecorView().findViewWithTag("ThePhotos");
            if (grid != null) {
            	// With "?scroll=true", the grid scrolls to the position reported after its update.
            	// Otherwise the listener is set to null, so a listener left by an earlier reload
            	// no longer fires.
            	if (u.contains("?scroll=true")) {
                	grid.setOnUpdatedListener(new MyGridView.OnUpdatedListener() {
						@Override
						public void onUpdated(int pos) {
            				grid.smoothScrollToPosition(pos);
						}
					});
            	}
            	else {
            		grid.setOnUpdatedListener(null);
            	}
                grid.Update();
            }
            return "";
        }
        if (u.startsWith("tbp://DragedPic")) {
            if (act.getPageName().contains("TuLu.Index")) {
                // On TuLu.Index pages, deletes the cached copy of the page. Its cache name comes
                // from stdUrl applied to SiteUrl plus the third "="-separated piece of the page
                // name; for "x=y=z" that piece is "z".
                new File(MyApplication.AppRootPath + "/ImgCache/" + MyJsonJob.stdUrl(MyApplication.SiteUrl + act.getPageName().split("=")[2])).delete();
            }
            return "";
        }
        // Dismisses the popup stored on the layout under the RUBISB_CURRPOPWIN key before
        // deleting.
        if (u.startsWith("tbp://DDelPhotoOfCurrBigPic")) {
            ((PopupWindow)act.layout.getTag(R.string.RUBISB_CURRPOPWIN)).dismiss();
            // The file comes from the URL after "=". On PicShow pages, BJSJ's stored name
            // overrides it.
            String _f = u.split("=")[1];
            if (act.getPageName().contains("TuLuAudio.PicShow")) {
                _f = (String)((MyTextView) act.layout.findViewWithTag("BJSJ")).getExtraData();
            }
            LinkedList<BasicNameValuePair> _p = new LinkedList<BasicNameValuePair>();
            // pn is the page name between the first "=" and the next "&"; for "a=P&b=c" it is "P".
            new MyHttpJob(MyApplication.SiteUrl + "/common/call?cm=TuLu.DelPhoto&pn=" + act.getPageName().split("=")[1].split("&")[0] + "&fn=" + _f, _p) {
                @Override
                public void OnDone(String s) {
                    try {
                        JSONObject job = new JSONObject(s);
                        if (job.length() == 0) return;
                        for(Object str : MyJsonJob.JSONArraySort(job.names())) {
                            MyJsonJob.ProcessClickTo(((MyPage)MyApplication.currAct).getActionView(), job, str.toString());
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            return "";
        }
        if (u.startsWith("tbp://PostToReplCurrBigPic")) {
            String _f = u.split("=")[1];
            if (act.getPageName().contains("TuLuAudio.PicShow")) {
                _f = (String)((MyTextView) act.layout.findViewWithTag("BJSJ")).getExtraData();
            }
            // Sends the caller's params with the current file and the full page name; the reply
            // keys are processed like the others.
            new MyHttpJob(MyApplication.SiteUrl + "/common/call?cm=TuLu.Repl&ffn=" + _f + "&pn=" + act.getPageName(), params) {
                @Override
                public void OnDone(String s) {
                    try {
                        JSONObject job = new JSONObject(s);
                        if (job.length() == 0) return;
                        for(Object str : MyJsonJob.JSONArraySort(job.names())) {
                            MyJsonJob.ProcessClickTo(((MyPage)MyApplication.currAct).getActionView(), job, str.toString());
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
            return "";
        }
        if (u.startsWith("tbp://DownLoadOrg")) {
        	String _f = u.split("=")[1];
        	if (act.getPageName().contains("TuLuAudio.PicShow")) {
        		_f = (String)((MyTextView) act.layout.findViewWithTag("BJSJ")).getExtraData();
            }
        	// Builds the OrgPic path from the second directory and the last segment of _f. For
        	// example, "/UploadFiles/u1/BigPic/p.jpg" splits into "", "UploadFiles", "u1",
        	// "BigPic", "p.jpg", which gives "/UploadFiles/u1/OrgPic/p.jpg".
        	final String finalFn = "/UploadFiles/" + _f.split("/")[2] + "/OrgPic/" + _f.split("/")[_f.split("/").length-1];
        	new MyDrawableJob(MyApplication.SiteUrl + finalFn, act, null) {
				@Override
				protected void OnDone(Drawable d) {
					try {
    					// nnnnnnnnn.txt remembers which path was last copied to nnnnnnnnn.jpg. The
    					// copy, and the deletion of the side ".txt" file, happen only when the
    					// path changes.
    					String path1 = MyApplication.AppRootPath+"/ImgCache/nnnnnnnnn.txt";
    					File f = new File(path1);
						String s1 = MyJsonJob.ReadFile(f);
    					if (!finalFn.equals(s1)) {
    						MyJsonJob.WriteFile(path1, finalFn);
							MyJsonJob.copyFile(MyApplication.AppRootPath+"/ImgCache/" + MyJsonJob.stdUrl(MyApplication.SiteUrl+finalFn), MyApplication.AppRootPath+"/ImgCache/nnnnnnnnn.jpg");
							File g = new File(MyApplication.AppRootPath+"/ImgCache/nnnnnnnnn.jpg.txt");
							g.delete();
    					}
    					// The second parameter holds a JSON action, and its "act00.裁剪图片" key is
    					// run on the current page once the image is in place.
    					JSONObject _jo = new JSONObject(params.get(1).getValue());
    					MyJsonJob.ProcessClickTo(((MainActivity)MyApplication.currAct).getActionView(), _jo, "act00.裁剪图片");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
        	};
        	return "";
        }
        if(u.startsWith("tbp://DDupPhotos")) {
        	if (choosedItems.size()==0) { Toast.makeText(MyApplication.currAct, "请先勾选图片再点击[复制]按钮.", Toast.LENGTH_LONG).show();return "";}
        	final LinkedList<BasicNameValuePair> _params = new LinkedList<BasicNameValuePair>();
        	_params.add(new BasicNameValuePair("PlsDup", new Gson().toJson(choosedItems)));  
        	new MyHttpJob(MyApplication.SiteUrl + "/common/call?cm=TuLu.DupPhotos", _params) {
        		@Override
        		public void OnDone(String s) {
        			try {
        				JSONObject job = new JSONObject(s);
        				if (job.length() == 0) return;
        				for(Object str : MyJsonJob.JSONArraySort(job.names())) {
        					MyJsonJob.ProcessClickTo(((MyPage)MyApplication.currAct).getActionView(), job, str.toString());
        				}
        			}
        			catch (JSONException e) {
        				e.printStackTrace();
        			}
        		}
        	};
        	// The duplicate request has already captured the selection, so closing selection mode
        	// here does not change what is sent.
        	act.layout.findViewWithTag("OPRIMG").callOnClick();
        	return "";
        }
        if(u.startsWith("tbp://CCutPhotos")) {
        	if (choosedItems.size()==0) { Toast.makeText(MyApplication.currAct, "请先勾选图片再点击[剪切]按钮.", Toast.LENGTH_LONG).show();return "";}
        	final LinkedList<BasicNameValuePair> _params = new LinkedList<BasicNameValuePair>();
        	_params.add(new BasicNameValuePair("PlsCut", new Gson().toJson(choosedItems)));  
        	new MyHttpJob(MyApplication.SiteUrl + "/common/call?cm=TuLu.CutPhotos", _params) {
        		@Override
        		public void OnDone(String s) {
        			try {
        				JSONObject job = new JSONObject(s);
        				if (job.length() == 0) return;
        				for(Object str : MyJsonJob.JSONArraySort(job.names())) {
        					MyJsonJob.ProcessClickTo(((MyPage)MyApplication.currAct).getActionView(), job, str.toString());
        				}
        			}
        			catch (JSONException e) {
        				e.printStackTrace();
        			}
        		}
        	};
        	act.layout.findViewWithTag("OPRIMG").callOnClick();
        	return "";
        }
        // The result comes back to the activity under request code 511.
        if (u.startsWith("tbp://ScanQR_Team")) {
        	act.startActivityForResult(new Intent(act, QRTeam.class), 511);
        	return "";
        }
        if (u.startsWith("tbp://ScanQR")) {
            // If siteurl.txt is missing, the server-switch screen opens. If it exists, a
            // confirmation appears that names the second line of that file.
            File nf = new File(MyApplication.AppRootPath + "/siteurl.txt");
            if (!nf.exists()) {
                act.startActivity(new Intent(act, ChgServer.class));
            }
            else {
                String siteUrlText = "";
                try {
                    siteUrlText = MyJsonJob.ReadFile(nf);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final AlertDialog alert = new AlertDialog.Builder(act).create();
                alert.setTitle("切换回爱听图服务器");
                // Needs at least two lines in siteurl.txt. If the read failed, the text is empty,
                // [1] is out of range, and tbp_post returns its error text.
                alert.setMessage("请注意,点击确定将会切换回爱听图服务器. \n您当前的资料将无法继续使用,直到您再次切换回[" + siteUrlText.split("\n")[1] + "].\n");
                alert.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alert.dismiss();
                    }
                });
                // Confirming deletes siteurl.txt, runs MyJsonJob.exit0 and ends the process, so
                // the next launch starts without the file.
                alert.setButton(AlertDialog.BUTTON_POSITIVE, "确定重启", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        File file = new File(MyApplication.AppRootPath+"/siteurl.txt");
                        file.delete();
                        alert.dismiss();
                        MyJsonJob.exit0();
        	        	java.lang.System.exit(0);
                    }
                });
                alert.show();
            }
            return "";
        }
        if(u.startsWith("tbp://PPastePhotos")) {
        	MainActivity activity = (MainActivity)MyApplication.currAct;
        	MyGridView thePhotos = (MyGridView)activity.getRootView().findViewWithTag("ThePhotos");
        	final LinkedList<BasicNameValuePair> _params = new LinkedList<BasicNameValuePair>();  
        	// The paste destination is the grid's own URL; selection mode is closed right after
        	// the request is made.
        	_params.add(new BasicNameValuePair("PlsPasteHere", thePhotos.settings.getString("URL")));
        	new MyHttpJob(MyApplication.SiteUrl + "/common/call?cm=TuLu.PastePhotos", _params) {
                @Override
                public void OnDone(String s) {
                    try {
                        JSONObject job = new JSONObject(s);
                        if (job.length() == 0) return;
                        for(Object str : MyJsonJob.JSONArraySort(job.names())) {
                            MyJsonJob.ProcessClickTo(((MyPage)MyApplication.currAct).getActionView(), job, str.toString());
                        }
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            };
        	act.layout.findViewWithTag("OPRIMG").callOnClick();
    		return "";
    	}
        
        // On a PicShow page, opens the audio main page for the current file, with the stored BJSJ
        // name taking priority over the URL. Anywhere else, it finishes with a fade.
        if (u.startsWith("tbp://Zoom2PicShow")) {
            if (act.getPageName().contains("TuLuAudio.PicShow")) {
                String _f = u.split("=")[1];
                Object extra = ((MyTextView) act.layout.findViewWithTag("BJSJ")).getExtraData();
                if (extra!=null) _f = (String)extra;
                String m = "False";
                // "True" is chosen only when "More" has width 0.
                if (act.layout.findViewWithTag("More").getLayoutParams().width == 0) m = "True";
                MyJsonJob.openNewPage(MyApplication.SiteUrl + "/common/call?cm=TuLuAudio.Main." + m +"&fn=" + _f, android.R.anim.fade_in, android.R.anim.fade_out);
            }
            else {
                act.finish();
                act.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
            return "";
        }
        if(u.startsWith("tbp://IInitRecord")) {
        	// The background image path is whatever follows "&fn=" in the command URL.
        	final String fn = u.split("&fn=")[1];
            final View box = act.layout.findViewWithTag("BOX");
            new MyDrawableJob(MyApplication.SiteUrl + fn, act, null) {
                @Override
                protected void OnDone(Drawable d) {
                    Bitmap bkgndBM = drawableToBitmap(d);
                    float bkgndImageW = bkgndBM.getWidth();
                    float bkgndImageH = bkgndBM.getHeight();
                    // Scales the image to the target width and keeps its aspect ratio. For a
                    // 640×480 image and a target of 320, the ratio is 2 and the result is 320×240.
                    float widthRatio = bkgndImageW / MyJsonJob.CaclExp_p("320");
                    int targetW = (int)(bkgndImageW/widthRatio);
                    int targetH = (int)(bkgndImageH/widthRatio);
                    Bitmap bitmap2fit = Bitmap.createScaledBitmap(bkgndBM, targetW, targetH, true);
                    Canvas canvas = new Canvas(bitmap2fit);
                    BitmapDrawable drawable2fit = new BitmapDrawable(act.getResources(), bitmap2fit); //得到一个正好适应的drawable
                    drawable2fit.setGravity(Gravity.CENTER);
                    box.setBackground(drawable2fit);
                    // Half transparency is the idle look; recording raises it to 0xFF, and
                    // finishing or cancelling lowers it again.
                    box.getBackground().setAlpha(0x7F);
                }
            };
            // Binds the shared player to this page. Upload uses currPageId to build the folder
            // name, and list lookups use currAct.
            TheApplication.mMP.currPageId = ((MainActivity)MyApplication.currAct).getPageName();
            TheApplication.mMP.currAct = (MainActivity)MyApplication.currAct;
    		
    		final MyImageView recordNow = (MyImageView)((MainActivity)MyApplication.currAct).layout.findViewWithTag("BigBtn");
            // The view must be clickable: the listener returns false, and only a clickable view
            // still claims the gesture after ACTION_DOWN and receives the later UP or CANCEL.
            recordNow.setFocusable(true);
            recordNow.setClickable(true);
            recordNow.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                	// Until the background has loaded, touches are swallowed and nothing is
                	// recorded.
                	if (box.getBackground() == null) {  //如果没有选择过录音发布的场合
                		return true;
                	}
                    final MyMediaPlayer mp = TheApplication.mMP;
                	final MyListView RecordList = (MyListView) mp.currAct.layout.findViewWithTag("RecordList");
                    switch (event.getAction()) {
                        // Pressing stops any playback, clears the playing index and marker,
                        // vibrates briefly, enlarges the button and starts a fresh recording.
                        case MotionEvent.ACTION_DOWN://在手指放下的时候录音
                        	RecordList.setVisibility(View.INVISIBLE);
                        	box.getBackground().setAlpha(0xFF);
                    		killMp_Player(mp);
                            final MyListView listView = (MyListView) mp.currAct.getRootView().findViewWithTag("RecordList");
                            mp.currindex = -1;
                            mp.currFilename = "none";
                            listView.mBaseAdapter.notifyDataSetChanged();
                            Vibrator vibrator1 = (Vibrator) MyApplication.currAct.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator1.vibrate(55);
                            ScaleAnimation sa1 = new ScaleAnimation(1.0f, 1.3f, 1.0f, 1.3f,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            sa1.setDuration(200);// 属性值为动画持续时间
                            sa1.setFillAfter(true);// 设置动画后是否停留在动画结束的位置，true表示是
                            recordNow.startAnimation(sa1);

                            // MediaRecorder has to be configured in order: the source before the
                            // output format, the encoder after the format, then the output file,
                            // then prepare() before start(). The settings record mono AAC at 8000
                            // Hz and 12200 bps into an MPEG-4 file.
                            TheApplication.mMR = new MediaRecorder();
                            TheApplication.mMR.setAudioSource(MediaRecorder.AudioSource.MIC);
                            TheApplication.mMR.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                            TheApplication.mMR.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                            TheApplication.mMR.setAudioChannels(1);
                            TheApplication.mMR.setAudioSamplingRate(8000);
                            TheApplication.mMR.setAudioEncodingBitRate(12200);
                            try {
                                println.i((new File(MyApplication.AppRootPath + "/r_records/onlyYou_u.m4a")).delete() + " is the result of delete the onlyone recording file ");
                                TheApplication.mMR.setOutputFile(MyApplication.AppRootPath + "/r_records/onlyYou_u.m4a");
                                TheApplication.mMR.prepare();
                                // The start time, in uptime milliseconds, is kept as a string in
                                // the list's params and read back on release.
                                listView.params.iegohell = "" + SystemClock.uptimeMillis();
                                TheApplication.mMR.start();
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                            break;
                        // Releasing uploads the recording. A release outside the button is turned
                        // into ACTION_CANCEL and handled through the same listener.
                        case MotionEvent.ACTION_UP: //录音结束,并上传
                            float x = event.getX();
                            float y = event.getY();
                            float btnWidth = v.getWidth();
                            float btnHeight = v.getHeight();
                            if ((x<0 || x>btnWidth) || (y<0 || y>btnHeight)) {
                                event.setAction(MotionEvent.ACTION_CANCEL);
                                return onTouch(v, event);
                            }
                            RecordList.setVisibility(View.VISIBLE);
                        	box.getBackground().setAlpha(0x7F);
        					
                            // Whole seconds by integer division; 1999 ms gives "1". The 800 ms
                            // wait below is not counted.
                            String seconds = (SystemClock.uptimeMillis() - Long.parseLong(RecordList.params.iegohell)) / 1000 + "";
                            Vibrator vibrator = (Vibrator) MyApplication.currAct.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(55);
                            ScaleAnimation sa = new ScaleAnimation(1.3f, 1.0f, 1.3f, 1.0f,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            sa.setDuration(200);// 属性值为动画持续时间
                            sa.setFillAfter(true);// 设置动画后是否停留在动画结束的位置，true表示是
                            recordNow.startAnimation(sa);
                            // A press shorter than a second gives "0". The recorder is released
                            // without stopping, the list scrolls to its end and a hint toast is
                            // shown, and nothing is uploaded.
                            if (seconds.equals("0")) {
                            	TheApplication.mMR.release();
                                RecordList.theList.setSelection(RecordList.theList.getCount());
                            	Toast.makeText(act, "请注意:按下开始录音,抬起结束录音.", Toast.LENGTH_SHORT).show();
                            	break;
                            }
                            try {
                            	// Waits 800 ms before stop() so the tail of speech is still
                            	// captured. stop() throws when too little was recorded; that path
                            	// releases the recorder, shows an alert and skips the upload.
                            	Thread.sleep(800);
                                TheApplication.mMR.stop();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                                TheApplication.mMR.release();
                                DialogHelper.alert(MyApplication.currAct, "请注意:按下开始录音,抬起结束录音.");
            					vibrator.vibrate(1055);
            					break;
                            }
                            TheApplication.mMR.release();
                            // The upload folder is the last "="-separated piece of the page id;
                            // for "…&fn=abc" it is "abc".
                            String[] sourceFolder  = mp.currPageId.split("=");
                            String fn = sourceFolder[sourceFolder.length-1];
                            //开始上传
                            final String uploadUrl = MyApplication.SiteUrl + "/common/call?cm=TuLuAudio.Upload&fn=" + fn + "&t=" + seconds;
                            // A multipart form that carries the device IMEI and the zipped
                            // recording as "theFile".
                            final RequestParams uploadParams = new RequestParams(); //需要给服务器端一个唯一的身份ID.
                            uploadParams.add("IMEI", MyApplication.getInstance().getIMEI());
                            try {
                                // The recording is copied to OnlyYouu2.m4a and then zipped.
                                // Playback looks for that same entry name when it unpacks
                                // downloaded zips.
                                MyJsonJob.copyFile(MyApplication.AppRootPath+"/r_records/onlyYou_u.m4a", MyApplication.AppRootPath + "/r_records/OnlyYouu2.m4a");
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Zips only OnlyYouu2.m4a from the records folder into onlyYou_u.zip.
                            ZipFileUtils.zipFiles(MyApplication.AppRootPath + "/r_records/", "OnlyYouu2.m4a", MyApplication.AppRootPath+"/r_records/onlyYou_u.zip");
                            try {
                                uploadParams.put("theFile", new File(MyApplication.AppRootPath+"/r_records/onlyYou_u.zip"));
                            }
                            catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                            AsyncHttpClient client = new AsyncHttpClient();
                            println.i("准备上传:" + uploadUrl);
                            // On success, the list's data is fetched again from TuLuAudio.DataList
                            // and swapped in, then the list scrolls to its last row unless
                            // playback was paused by a tap. On failure, a toast and a long
                            // vibration are the only effects.
                            client.post(uploadUrl, uploadParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                String reply = new String(responseBody);
                                println.i("上传成功:URL:" + uploadUrl + "." + reply);
                                MyListView RecordList = (MyListView) mp.currAct.layout.findViewWithTag("RecordList");
                                String[] sourceFolder  = mp.currPageId.split("=");
                                String fn = sourceFolder[sourceFolder.length-1];
                                final String theURL = MyApplication.SiteUrl + "/common/call?cm=TuLuAudio.DataList&fn=" + fn;
                                new MyHttpJob(theURL, null) {
                                    @Override
                                    public void OnDone(String s) {
                                        try {
                                            JSONArray _rows = new JSONObject(s).getJSONArray("rows");
                                            if (RecordList == null) return;
                                            RecordList.params.data = _rows;
                                            RecordList.mBaseAdapter.notifyDataSetChanged();
                                            if (!paused) {
                                                RecordList.theList.setSelection(RecordList.theList.getCount());
                                            }
                                        }
                                        catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                println.i("上传失败:URL:" + uploadUrl);
                                Toast.makeText(MyApplication.currAct, "爱呀,上传录音失败了.", Toast.LENGTH_SHORT).show();
                                Vibrator vibrator = (Vibrator) MyApplication.currAct.getSystemService(Context.VIBRATOR_SERVICE);
                                vibrator.vibrate(1155);
                            }
                        });
                            break;
                        // Cancelling restores the idle look and releases the recorder without
                        // stop(), so nothing is uploaded.
                        case MotionEvent.ACTION_CANCEL://在滑动到其他地方的时候取消录音
                        	RecordList.setVisibility(View.VISIBLE);
                        	box.getBackground().setAlpha(0x7F);
                            ScaleAnimation sa2 = new ScaleAnimation(1.3f, 1.0f, 1.3f, 1.0f,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            sa2.setDuration(200);
                            sa2.setFillAfter(true);
                            recordNow.startAnimation(sa2);
                        	TheApplication.mMR.release();
                            // If freeing the player fails, the event is consumed after a long
                            // vibration instead of falling through to return false.
                            if (!killMp_Player(mp)) {
                                Vibrator vibrator2 = (Vibrator) MyApplication.currAct.getSystemService(Context.VIBRATOR_SERVICE);
                                vibrator2.vibrate(1055);
                                return true;
                            }
                        	break;
                    }
                    return false;
                }

                });
    		return "";
        }

        // Plays the RecordList row that matches params.get(1). The completion listener then
        // advances through the rows one by one and scrolls the BOX to the matching picture.
        if (u.startsWith("tbp://PPlayFrom")) {
            final MyMediaPlayer mp = TheApplication.mMP;
            // Only the activity bound to the shared player may start playback; calls from other
            // activities are ignored.
            if (!act.equals(mp.currAct)) {
                return "";
            }
            final MyListView RecordList = (MyListView) mp.currAct.getRootView().findViewWithTag("RecordList");
            String lineID = params.get(1).getValue();
            String lineIndex = "-1";
            // Picks the first row whose ID contains the given id and replaces lineID with that
            // row's full ID. If no row matches, lineIndex stays "-1". That equals the idle index
            // set by killMp_Player, so the call is then treated as tapping the current line.
            for(int i=0;i<RecordList.params.data.length();i++) {
                String _lineID = MyJsonJob.getStringFromJO((JSONObject)RecordList.params.data.get(i), Arrays.asList("属性●", "ID▲"));
                if (_lineID.contains(lineID)) {
                    lineIndex = i+"";
                    lineID = _lineID;
                    break;
                }
            }
            // Tapping the line that is already playing stops it and marks playback as paused.
            if (lineIndex.equals(mp.currindex+"")) { //点击了正在播放的条目的情况,直接关对应的语音就行.
                killMp_Player(mp);
                paused = true;
                return "";
            }
            paused = false;
            killMp_Player(mp);
            // A new MediaPlayer is created for each start, after killMp_Player has released the
            // previous one.
            mp.player = new MediaPlayer();
            mp.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer player) {
                    // Reuses the finished player. stop() and reset() return it to the idle state
                    // so setDataSource can be called again for the next line.
                    mp.player = player;
                    mp.player.stop();
                    mp.player.reset();
                    // Playback ends quietly if no activity is in front or another activity has
                    // taken the player.
                    if (MyApplication.currAct == null) return;
                    if (!act.equals(mp.currAct)) {
                        return;
                    }
                    MyListView RecordList = (MyListView) mp.currAct.getRootView().findViewWithTag("RecordList");
                    mp.currindex++;
                    MyForm mf;
                    // Ends after the last row. With 3 cells, finishing index 2 makes currindex 3,
                    // which is greater than 2, so everything is freed.
                    if (mp.currindex > RecordList.cellViews.size()-1) { //最后一句播放完毕
                        println.i("语音列表全部播放完毕");
                        killMp_Player(mp);
                        RecordList.mBaseAdapter.notifyDataSetChanged();
                        return;
                    }
                    mf = (MyForm)RecordList.cellViews.get(mp.currindex).layout.getChildAt(0);
                    String thisID;
                    try {
                        thisID = mf.getSettings().getJSONObject("属性●").getString("ID▲");
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                        thisID = "";
                    }
                    // The playing marker key is the last "_"-separated piece of the row ID; cells
                    // compare their own IDs against it to show PLAYING.
                    mp.currFilename = thisID.split("_")[thisID.split("_").length-1];

                    println.i("PLAYING AUDIO_NEXT:" + thisID);
                    // Walks the BOX rows, skipping empty ones and a leading text row, and stops at
                    // the first row that is not an image. The row whose tag is contained in the ID
                    // is scrolled to the top of the box by the difference of their window y
                    // positions.
                    MyForm theBig = ((MyForm)act.layout.findViewWithTag("BOX"));
                    if (theBig != null) {
                        ViewGroup group = (ViewGroup)((ViewGroup)theBig.getChildAt(0)).getChildAt(0);
                        if (group != null) {
                            for(int i=0;i<group.getChildCount();i++) {
                                ViewGroup tv_i = (ViewGroup)group.getChildAt(i);
                                if (tv_i.getChildCount()==0) continue;
                                if (i==0 && tv_i.getChildAt(0) instanceof MyTextView) continue;
                                if (!(tv_i.getChildAt(0) instanceof MyImageView)) {
                                    break;
                                }
                                if (thisID.contains((String)tv_i.getTag())) {
                                    int[] up_lp = new int[2];
                                    theBig.getLocationInWindow(up_lp);
                                    int[] _lp = new int[2];
                                    tv_i.getChildAt(0).getLocationInWindow(_lp);
                                    theBig.getChildAt(0).scrollBy(0, _lp[1] - up_lp[1]);
                                    break;
                                }
                            }
                        }
                    }

                    // Rows that point at a picture rather than a recording play a fixed two-second
                    // clip from the server instead.
                    if (thisID.endsWith(".jpg")) {
                    	thisID = "/UploadFiles/emp_sound_2_sec.zip";
                    }

                    RecordList.mBaseAdapter.notifyDataSetChanged();
                    // The download lands in onlyYou.zip or onlyYou.m4a, depending on the ID's
                    // extension.
                    final String fn = MyApplication.AppRootPath +"/r_records/onlyYou" + (thisID.endsWith(".zip")?".zip":".m4a");
                    try {
                                    new MyHttpJob(MyApplication.SiteUrl + thisID, fn, 0) {
                                        @Override
                                        public void OnDone(String s) {
                                            try {
                                                // A zip is unpacked into the records folder, and its
                                                // OnlyYouu2.m4a is copied to onlyYou.m4a.
                                                // onlyYou.m4a is always the file the player loads.
                                                if (fn.endsWith("zip")) {
                                                    ZipFileUtils.unZipFiles(fn, MyApplication.AppRootPath + "/r_records/");
                                                    try {
                                                        MyJsonJob.copyFile(MyApplication.AppRootPath + "/r_records/OnlyYouu2.m4a", MyApplication.AppRootPath + "/r_records/onlyYou.m4a");
                                                    }
                                                    catch (IOException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                // The player may have been freed (a scroll, the page
                                                // stopping) while the download ran.
                                                if (mp.player == null) return;
                                                mp.player.setDataSource(MyApplication.AppRootPath + "/r_records/onlyYou.m4a");
                                                mp.player.prepare();
                                                mp.player.start();
                                            }
                                            catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    };
                                }catch (Exception e) {
                                    e.printStackTrace();
                                }

                }
            });
            // Index and marker are set before the download starts, so the list redraw already
            // highlights the chosen line.
            mp.currindex = Integer.parseInt(lineIndex);
            mp.currFilename = lineID.split("_")[lineID.split("_").length-1];
            RecordList.mBaseAdapter.notifyDataSetChanged();
            println.i("PLAYING AUDIO:" + lineID);
            lineID = MyApplication.SiteUrl + lineID;

            // The same picture-to-clip substitution as in the completion listener, applied to the
            // first line.
            if (lineID.endsWith(".jpg")) {
            	lineID = MyApplication.SiteUrl + "/UploadFiles/emp_sound_2_sec.zip";
            }
            final String fn = MyApplication.AppRootPath +"/r_records/onlyYou" + (lineID.endsWith(".zip")?".zip":".m4a");
            new MyHttpJob(lineID, fn, 0) {
                @Override
                public void OnDone(String s) {
                	if (fn.endsWith("zip")) {
                		ZipFileUtils.unZipFiles(fn, MyApplication.AppRootPath + "/r_records/");
                        try {
                            MyJsonJob.copyFile(MyApplication.AppRootPath + "/r_records/OnlyYouu2.m4a", MyApplication.AppRootPath + "/r_records/onlyYou.m4a");
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }
                	}
                    if (mp.player == null) return;
                    try {
                        mp.player.setDataSource(MyApplication.AppRootPath + "/r_records/onlyYou.m4a");
                        mp.player.prepare();
                        mp.player.start();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
            println.i(u);
            return "";
        }
        // Frees the player before reloading the recordings list of the page bound to the player.
        if (u.startsWith("tbp://ReloadAudioList")) {
            final MyMediaPlayer mp = TheApplication.mMP;
            killMp_Player(mp);
            final MyListView RecordList = (MyListView)mp.currAct.getWindow().getDecorView().findViewWithTag("RecordList");
            RecordList.Update();
            return "";
        }
        // Accepted and ignored.
        if (u.startsWith("tbp://Set4Tabs")) {
            return "";
        }
        // The root TuLu.Index page refreshes itself; any other page finishes and hands RE_ENTER to
        // its caller.
        if (u.startsWith("tbp://RE_ENTER")) {
            if (act.getPageName().contains("TuLu.Index") && !act.getPageName().contains("&fn=")) {
                act.REFRESH();
                return "";
            }
            Intent intent = new Intent(act, MainActivity.class);
            intent.putExtra("CMD4Parent", "{\"act01.提交表单\":{\"BoxId\":\"\",\"URL\":\"tbp://RE_ENTER\"}}");
            act.setResult(Activity.RESULT_OK, intent);
            act.finish();
            return "";
        }
        
        if (u.startsWith("tbp://GetGPS_info")) {
        	final LocationManager locationManager = (LocationManager)act.getSystemService(Context.LOCATION_SERVICE);
        	// Without fine or coarse location permission, returns at once with no request.
        	if (ActivityCompat.checkSelfPermission(act, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(act, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            	return "";
            } else {
                // Uses the last known fix, GPS first and then the network provider. If both are
                // null, nothing is sent.
                Location gpsLoc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (gpsLoc == null) { //fall back to the network provider
                	gpsLoc = locationManager
                        	.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
                if (gpsLoc == null) {
            		return "";
                }
                final LinkedList<BasicNameValuePair> _p = new LinkedList<BasicNameValuePair>();
                _p.add(new BasicNameValuePair("imgs", u.split("=")[1]));
                // The position is sent as "longitude,latitude"; the images come from the URL after
                // "=".
                _p.add(new BasicNameValuePair("pos", gpsLoc.getLongitude() + "," + gpsLoc.getLatitude()));
                new MyHttpJob(MyApplication.SiteUrl + "/common/call?cm=TuLu.AddGPS2Photo", _p){
    				@Override
    				public void OnDone(String s) {
    		            try {
    		                JSONObject job = new JSONObject(s);
    		                if (job.length() == 0) return;
    		                for(Object str : MyJsonJob.JSONArraySort(job.names())) {
    		                    MyJsonJob.ProcessClickTo(((MyPage)MyApplication.currAct).getActionView(), job, str.toString());
    		                }
    		            }
    		            catch (JSONException e) {
    		                e.printStackTrace();
    		            }
    				}
                };
            }
        }
        if (u.startsWith("tbp://CountDown")) {
        	final int time = Integer.parseInt(u.split("=")[1]);
        	MyTextView textView = (MyTextView)act.layout.findViewWithTag("ReSend");
        	// If the ReSend view is gone, for example after leaving the page, the chain stops.
        	if (textView == null) return "";
        	textView.setEnabled(false);
        	// The count lives in the view's extra data. Only the first call of a run takes the
        	// value from the URL; later ticks decrement the stored value.
        	if (textView.getExtraData()==null) {
        		textView.setExtraData(time);
        	}
        	int i = (int) textView.getExtraData();
        	if (i <=0) {
        		textView.setEnabled(true);
        		textView.setExtraData(null);
        		textView.setText("重新发送");
        		return "";
        	}
        	textView.setText("重新发送" + i + "秒");
        	textView.setExtraData(i-1);
        	// Sleeps a second in the background, then calls tbp_post again on the main thread with
        	// the same URL. That call is the next tick.
        	new AsyncTask<Void, Void, String>(){
    			@Override
    			protected void onPostExecute(String result) {
    				tbp_post(u, null);
    			}
				@Override
				protected String doInBackground(Void... params) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					return null;
				}
        	}.execute();
        	return "";
        }
        
        if (u.startsWith("tbp://Set_Gouge")) {
        	// A fraction between 0 and 1 of a half turn. For 0.25 the gauge rotates from 0 to 45
        	// degrees over one second.
        	float percent = Float.parseFloat(u.split("=")[1]);
        	MyImageView bgimage = new MyImageView(act);
        	bgimage.SetURL("tbp://pic_circle_bg.png");
        	View origin_layer = act.layout.findViewWithTag("BLANKLAYER");
        	FrameLayout parent = ((FrameLayout)(origin_layer.getParent()));
        	FrameLayout.LayoutParams _lp = new FrameLayout.LayoutParams(MyJsonJob.CaclExp("160"),MyJsonJob.CaclExp("77"));
        	_lp.gravity = Gravity.CENTER_HORIZONTAL;
        	_lp.topMargin = MyJsonJob.CaclExp("44");
        	bgimage.setLayoutParams(_lp);
        	// Layers are added to BLANKLAYER's parent in order. Each one draws above the one
        	// before: background arc, rotating gauge, ruler, mask, and finally Gouge_C.
        	parent.addView(bgimage);

        	//添加进度条
        	MyImageView gauge = new MyImageView(act);
        	gauge.SetURL("tbp://gauge_of_space.png");
        	FrameLayout.LayoutParams lp_gauge = new FrameLayout.LayoutParams(0, 0);
        	lp_gauge.height = MyJsonJob.CaclExp("160");
        	lp_gauge.width = lp_gauge.height;
        	lp_gauge.gravity = Gravity.CENTER_HORIZONTAL;
        	lp_gauge.topMargin = _lp.topMargin;
        	gauge.setLayoutParams(lp_gauge);
        	parent.addView(gauge);
        	RotateAnimation rotate = new RotateAnimation(0, (int)(percent*180L), Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(1000);
            rotate.setFillAfter(true);
            gauge.startAnimation(rotate);

            MyImageView ruler = new MyImageView(act);
            ruler.SetURL("tbp://pic_ruler_c.png");
            FrameLayout.LayoutParams lp_ruler = new FrameLayout.LayoutParams(0, 0);
            // The ruler is 1.6 times the gauge width, with a height in the ratio 387/815. A gauge
            // 160 px wide gives 256×121 with integer division.
            lp_ruler.width = (int)(lp_gauge.width*1.6);
            lp_ruler.height = lp_ruler.width*387/815;
            lp_ruler.gravity = Gravity.CENTER_HORIZONTAL;
            lp_ruler.topMargin = 0;
            ruler.setLayoutParams(lp_ruler);
            parent.addView(ruler);
            //遮罩
            MyImageView img = new MyImageView(act);
            Bitmap bitmap = MyDrawableJob.drawableToBitmap(MyApplication.Resources.getDrawable(R.drawable.pic_my_bg));
            int w = MyJsonJob.CaclExp("320");
            int h = MyJsonJob.CaclExp("213");
            // The mask is the page background scaled into a 320×213 unit bitmap. A rectangle is
            // then cleared out of it so the gauge shows through.
            Bitmap bitmap2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas =new Canvas(bitmap2);
            Paint paint = new Paint();
            
            paint.setAntiAlias(true);

            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
            canvas.drawBitmap(bitmap, 0, 0, paint);

            RectF rectF = new RectF(MyJsonJob.CaclExp("32"),0,MyJsonJob.CaclExp("288"),MyJsonJob.CaclExp("122"));
            // SRC_IN with a fully transparent colour keeps the source colour wherever the bitmap
            // has alpha. Since that source alpha is 0, every pixel inside the rectangle becomes
            // transparent.
            PorterDuffXfermode xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);//xfermode实例
            paint.setXfermode(xfermode);
            paint.setColor(0x00000000);
            
            canvas.drawRect(rectF, paint);
            img.setImageDrawable(new BitmapDrawable(MyApplication.Resources, bitmap2));
            FrameLayout.LayoutParams lp_mask = new FrameLayout.LayoutParams(0,0);
            lp_mask.width = origin_layer.getLayoutParams().width;
            lp_mask.height = origin_layer.getLayoutParams().height;
            img.setLayoutParams(lp_mask);

            parent.addView(img);
            // Gouge_C is moved from its place into this parent last, so it is drawn above the
            // mask.
            View origin_layer2 = act.layout.findViewWithTag("Gouge_C");
            ((ViewGroup) origin_layer2.getParent()).removeView(origin_layer2);
            parent.addView(origin_layer2);
            return "";
        }
        
        if (u.startsWith("tbp://CallAlipayNow")) {
        	// The signed order text comes from the first parameter, and the product id from the
        	// URL after "=".
        	final String orderInfo = params.get(0).getValue();
        	final String pid = u.split("=")[1];
        	// Created on the thread that runs post, and bound to that thread's looper. The payment
        	// result is processed there, not on the worker thread.
        	Handler mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == 1){
                    	PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                        /**
                         * 对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                         */
                        String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                        String resultStatus = payResult.getResultStatus();
                        // 判断resultStatus 为9000则代表支付成功
                        LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
                        params.add(new BasicNameValuePair("RESULT", resultStatus + resultInfo));
                        String stat = "fail";
                        // Success and failure both report to TuTeam.Buyyy, along with the raw
                        // status and result text; only the stat flag differs.
                        if (resultStatus.equals("9000")) {
                        	stat = "succ";
                        }
                        new MyHttpJob(MyApplication.SiteUrl + "/common/call?cm=TuTeam.Buyyy&stat="+stat+"&pid=" + pid, params) {
                            @Override
                            public void OnDone(String s) {
                                try {
                                    JSONObject job = new JSONObject(s);
                                    if (job.length() == 0) return;
                                    for(Object str : MyJsonJob.JSONArraySort(job.names())) {
                                        MyJsonJob.ProcessClickTo(((MyPage)MyApplication.currAct).getActionView(), job, str.toString());
                                    }
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }; 
                    }
                };
            };
			Runnable payRunnable = new Runnable() {
				@Override
				public void run() {
					println.i(orderInfo + "===========>");
					// payV2 blocks until the payment UI finishes, which is why it runs on its own
					// thread. Its result map is then posted to the handler as message 1.
					PayTask alipay = new PayTask(act);
					Map<String, String> result = alipay.payV2(orderInfo, true);
					println.i(result.toString());
					
					Message msg = new Message();
					msg.what = 1;
					msg.obj = result;
					mHandler.sendMessage(msg);
				}
			};
			// 必须异步调用
			Thread payThread = new Thread(payRunnable);
			payThread.start();
			return "";
        }
        // Reached when no command prefix matched.
        println.i("running " + u + " over");
        return "there is no " + u + " !!!";
    }

    /**
     * Stops and frees the shared player and clears the playing index and marker. It returns false
     * only when stop() throws IllegalStateException; in that case the player is neither reset nor
     * released.
     */
    private boolean killMp_Player(MyMediaPlayer mp) {
        // Cleared first, so the list marker resets even when stop() later fails.
        mp.currindex = -1;
        mp.currFilename = "none";
        if (mp.player != null) {
            if (mp.player.isPlaying()) {
                try {
                    mp.player.stop();
                }
                catch (IllegalStateException e) {
                    e.printStackTrace();
                    return false;
                }
            }
            // reset() then release() frees the player's native resources. Setting it to null lets
            // pending downloads see that playback was cancelled.
            mp.player.reset();
            mp.player.release();
            mp.player = null;
        }
        return true;
    }

    /**
     * Called for each list or grid cell with its layout, row data, the list's settings and its
     * index. The list URL chooses one of three decorations, and a tag or marker on the cell keeps
     * each decoration from being applied twice.
     */
    @Override
    public void onCreateEveryAbsListViewCell(ViewGroup curr_layout, JSONObject data, JSONObject settings, int item_i) {
        // Recording list on a show page: updates the playing marker on every bind, and decorates
        // the cell only once.
        if (settings.optString("URL").contains("TuLuXiu.MyLastDataList")) {
            final AppCompatActivity ctx = MyApplication.currAct;
            curr_layout.findViewWithTag("PLAYING").setVisibility(View.GONE);
            String lineID = data.optJSONObject("属性●").optString("ID▲");
            // A cell is marked as playing when its ID contains the current file key that PPlayFrom
            // stores.
            if ((lineID).contains(TheApplication.mMP.currFilename)) {
            	curr_layout.findViewWithTag("PLAYING").setVisibility(View.VISIBLE);
            }
            // A non-null tag means this cell was decorated before. Only the marker above runs for
            // it.
            if (curr_layout.getTag()!=null) return;
            // The first cell's first decoration also hides a view nested inside HILIST. It
            // reorders the recording list to follow the pictures and schedules autoplay.
            if (item_i == 0) {
                final MainActivity act = (MainActivity)ctx;
            	((ViewGroup)((ViewGroup)((ViewGroup)((ViewGroup)((ViewGroup)((ViewGroup)
            		act.layout.findViewWithTag("HILIST")).getChildAt(0)).getChildAt(0)).getChildAt(0)).getChildAt(0)).getChildAt(0)).setVisibility(View.GONE);
            	
            	final MyListView RecordList = (MyListView) act.layout.findViewWithTag("RecordList");
                try {
                	
                	JSONArray orderedRows = new JSONArray();  //修正后的data列表
                	JSONArray list = RecordList.params.data;
                	// The first row serves as the template for placeholder rows. With an empty
                	// list, get(0) throws JSONException, which is caught below, and the reorder is
                	// skipped.
                	String templateRow = list.get(0).toString();
                	
                	// The picture rows live in the BOX form's scroll content. The same skip rules
                	// apply as in playback scrolling: empty rows and a leading text row are
                	// skipped, and the walk stops at the first non-image row.
                	ViewGroup bodyVg = (ViewGroup) ((ViewGroup)((MyForm) act.layout.findViewWithTag("BOX")).getChildAt(0)).getChildAt(0);
                    for(int i=0; i<bodyVg.getChildCount(); i++) {
                        ViewGroup tv_i = (ViewGroup)bodyVg.getChildAt(i);
                        if (tv_i.getChildCount()==0) continue;
                        if (i==0 && tv_i.getChildAt(0) instanceof MyTextView) continue;
                        if (!(tv_i.getChildAt(0) instanceof MyImageView)) {
                            break;
                        }
                        MyImageView mif = (MyImageView)tv_i.getChildAt(0);
                        String audioId = mif.imgUrl.replace("BigPic", "Audio");
                        // When no recorded rows remain, each further picture gets a placeholder
                        // row whose ID is the picture's audio path.
                        if (list.length()<=0) {
                        	JSONObject inOne = new JSONObject(templateRow);
                            MyJsonJob.setStringForJO(inOne, Arrays.asList("属性●", "ID▲"), audioId);
                            orderedRows.put(inOne);
                            continue;
                        }
                        String rowId = MyJsonJob.getStringFromJO((JSONObject)list.get(0), Arrays.asList("属性●", "ID▲"));
                        // The row's picture key is its last path segment up to the first "_", and
                        // the picture's key is its audio path's last segment. Rows are moved only
                        // while these are equal.
                        String rowFid = rowId.split("/")[rowId.split("/").length-1].split("_")[0];
                    	String pictureFid = audioId.split("/")[audioId.split("/").length-1];
                        if (!rowFid.equals(pictureFid)) {
                        	JSONObject inOne = new JSONObject(templateRow);
                            MyJsonJob.setStringForJO(inOne, Arrays.asList("属性●", "ID▲"), audioId);
                            orderedRows.put(inOne);
                            continue;
                        }
                        // Moves every consecutive row for this picture. For pictures P1, P2 and
                        // rows P1_a, P1_b, P3_c, the result is P1_a, P1_b, then a P2 placeholder.
                        // P3_c is left out because no picture matched it.
                        while(true) {
                        	orderedRows.put(list.get(0));
                        	list.remove(0);
                        	if (list.length()==0) break;
                        	rowId = MyJsonJob.getStringFromJO((JSONObject)list.get(0), Arrays.asList("属性●", "ID▲"));
                            rowFid = rowId.split("/")[rowId.split("/").length-1].split("_")[0];
                            if (!rowFid.equals(pictureFid)) {
                            	break;
                            }
                        }
                    }

                    // The reordered rows replace the list data. The cell views are rebuilt one per
                    // row, in the new order.
                    RecordList.params.data = orderedRows;
                    RecordList.cellViews.clear();
                    int j=0;
                    while(RecordList.params.data.length() > RecordList.cellViews.size()) {
                        RecordList.cellViews.add(RecordList.CreateCellView(ctx, (JSONObject)RecordList.params.data.get(j))); //这个填充数据是必须的~~~
                        j++;
                    }
                    // Autoplay starts from the first row of the reordered list.
                    lineID = MyJsonJob.getStringFromJO((JSONObject)RecordList.params.data.get(0), Arrays.asList("属性●", "ID▲"));
                    RecordList.mBaseAdapter.notifyDataSetChanged();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                
                
                final LinkedList<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
                params.add(new BasicNameValuePair("LineIndex", "" + item_i));
                params.add(new BasicNameValuePair("LineID", lineID));

                // Waits 1111 ms in the background. It then binds the player to the page in front
                // and plays the first line through the same path a tap uses.
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected void onPostExecute(String result) {
                        super.onPostExecute(result);
                        TheApplication.mMP.currPageId = ((MainActivity)MyApplication.currAct).getPageName();
                        TheApplication.mMP.currAct = (MainActivity)MyApplication.currAct;
                        try {
                            post("tbp://PPlayFrom", params);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    protected String doInBackground(Void... params) {
                        SystemClock.sleep(1111);
                        return "";
                    }
                }.execute();
            }
            // The original label and duration views are hidden. Copies at text size 10, duration
            // first and followed by a space, are laid over BARTEXT in one centred row.
            MyTextView dispText = (MyTextView)curr_layout.findViewWithTag("DispText");
            dispText.setVisibility(View.INVISIBLE);
            MyTextView dura = (MyTextView)curr_layout.findViewWithTag("dura");
            dura.setVisibility(View.INVISIBLE);
            MyImageView _bigText = (MyImageView)curr_layout.findViewWithTag("BARTEXT");
            LinearLayout ll = new LinearLayout(ctx);

            TextView _dispText = new TextView(ctx);
            _dispText.setTextColor(dispText.getTextColors());
            _dispText.setTextSize(10);
            _dispText.setText(dispText.getText());

            TextView _dura = new TextView(ctx);
            _dura.setTextColor(dura.getTextColors());
            _dura.setTextSize(10);
            _dura.setText(dura.getText() + " ");

            ll.addView(_dura);
            ll.addView(_dispText);
            ll.setGravity(Gravity.CENTER_VERTICAL);

            // The params are created as 1×1 and then set to fill the parent in both directions.
            ll.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
            ll.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            ll.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

            MyJsonJob.addLayer(_bigText, ll);

            // marks the cell as already decorated
            curr_layout.setTag(-1);
            return;
        }
        // Recordings list on the recording page: the same marker and text overlay, plus a delete
        // confirmation.
        if (settings.optString("URL").contains("TuLuAudio.DataList")) {
            final AppCompatActivity ctx = MyApplication.currAct;
            curr_layout.findViewWithTag("PLAYING").setVisibility(View.GONE);
            final String lineID = data.optJSONObject("属性●").optString("ID▲");
            if ((lineID).contains(TheApplication.mMP.currFilename)) {
            	curr_layout.findViewWithTag("PLAYING").setVisibility(View.VISIBLE);
            }
            // Decorated cells only refresh the marker.
            if (curr_layout.getTag()!=null) return;

            MyTextView dispText = (MyTextView)curr_layout.findViewWithTag("DispText");
            dispText.setVisibility(View.INVISIBLE);
            MyTextView dura = (MyTextView)curr_layout.findViewWithTag("dura");
            dura.setVisibility(View.INVISIBLE);
            MyImageView _bigText = (MyImageView)curr_layout.findViewWithTag("BARTEXT");
            //删除按钮
            MyRow mr = (MyRow)_bigText.getParent();
            // The delete target is the sibling just before BARTEXT in its row. Confirming sends
            // TuLuAudio.Del with mode 2 for this row's ID.
            final View form = mr.getChildAt(mr.indexOfChild(_bigText)-1);
            form.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(ctx).setTitle("确定要执行删除这条录音吗?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            new MyHttpJob(MyApplication.SiteUrl + "/common/call?cm=TuLuAudio.Del&mode=2&fn=" + lineID, null) {
                                @Override
                                public void OnDone(String s) {
                                    try {
                                        JSONObject job = new JSONObject(s);
                                        if (job.length() == 0) return;
                                        for(Object str : MyJsonJob.JSONArraySort(job.names())) {
                                            MyJsonJob.ProcessClickTo(((MyPage)MyApplication.currAct).getActionView(), job, str.toString());
                                        }
                                    }
                                    catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                        }
                    }).setNegativeButton("取消", null).setCancelable(false).show();
                    return;
                }
            });
            LinearLayout ll = new LinearLayout(ctx);

            TextView _dispText = new TextView(ctx);
            _dispText.setTextColor(dispText.getTextColors());
            _dispText.setTextSize(10);
            _dispText.setText(dispText.getText());

            TextView _dura = new TextView(ctx);
            _dura.setTextColor(dura.getTextColors());
            _dura.setTextSize(10);
            _dura.setText(dura.getText() + " ");

            ll.addView(_dura);
            ll.addView(_dispText);
            ll.setGravity(Gravity.CENTER_VERTICAL);

            ll.setLayoutParams(new FrameLayout.LayoutParams(1, 1));
            ll.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            ll.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

            MyJsonJob.addLayer(_bigText, ll);

            // marks the cell as already decorated
            curr_layout.setTag(-1);
            return;
        }
        // Photo grid cells: an overlay with a voice flag, a folder label, tick marks and the
        // selection mask, added once per cell.
        if (settings.optString("URL").contains("TuLu.LoadAllPic")) {
        	// A chooseMask already present means this cell was decorated before.
        	if (curr_layout.findViewWithTag("chooseMask")!=null) return; 
        	final AppCompatActivity ctx = MyApplication.currAct;
    		final MyImageView thePhoto = (MyImageView)curr_layout.findViewWithTag("ThePhoto");  //得到主要图片
    		FrameLayout fl = new FrameLayout(ctx);
    		fl.setLayoutParams(new FrameLayout.LayoutParams(thePhoto.getLayoutParams().width, thePhoto.getLayoutParams().height));
    		// A non-empty "tulu.com.memo" setting adds a voice flag in the top-left corner.
    		if(!thePhoto.getSettings().optString("tulu.com.memo").equals("")) {
	    		ImageView icon = new ImageView(ctx);
	    		icon.setImageDrawable(MyApplication.Resources.getDrawable(R.drawable.pic_flag_voice));
	    		int iconSize = MyJsonJob.CaclExp("18");
	    		FrameLayout.LayoutParams iconLp = new FrameLayout.LayoutParams(iconSize, iconSize);
	    		iconLp.gravity = Gravity.TOP|Gravity.LEFT;
	    		icon.setLayoutParams(iconLp);
	    		fl.addView(icon);
    		}
    		// The unticked and ticked marks share one position at the top right and stay hidden
    		// until selection mode shows them.
    		ImageView select_no = new ImageView(ctx);
    		select_no.setImageDrawable(MyApplication.Resources.getDrawable(R.drawable.icon_select_no));
    		int markSize = MyJsonJob.CaclExp("16");
    		int markMargin = MyJsonJob.CaclExp("5");
    		FrameLayout.LayoutParams markLp = new FrameLayout.LayoutParams(markSize, markSize);
    		markLp.gravity = Gravity.TOP|Gravity.RIGHT;
    		markLp.rightMargin = markMargin;
    		markLp.topMargin = markMargin;
    		select_no.setLayoutParams(markLp);
    		select_no.setVisibility(View.GONE);
    		select_no.setTag("select_no");
    		fl.addView(select_no);

    		ImageView select_yes = new ImageView(ctx);
    		select_yes.setImageDrawable(MyApplication.Resources.getDrawable(R.drawable.icon_select_yes));
    		// The selected mark sits where the unselected one does.
    		select_yes.setLayoutParams(new FrameLayout.LayoutParams(markLp));
    		select_yes.setVisibility(View.GONE);
    		select_yes.setTag("select_yes");
    		fl.addView(select_yes);
    		
    		String folder =  thePhoto.getSettings().optString("tulu.com.folder");
    		String folderTitle = thePhoto.getSettings().optString("tulu.com.folderTitle");
    		// Folder cells get a dark semi-transparent background with the folder title centred on
    		// it.
    		if (!folder.equals("")) {
    			fl.setBackgroundColor(Color.parseColor("#80000000"));
    			TextView tv = new TextView(ctx);
    			tv.setGravity(Gravity.CENTER);
    			tv.setTextSize(10);
    			FrameLayout.LayoutParams titleLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    			titleLp.gravity = Gravity.CENTER;
    			titleLp.width = MyJsonJob.CaclExp("66");
    			tv.setLayoutParams(titleLp);
    			tv.setTextColor(Color.WHITE);
    			tv.setText(folderTitle);
    			fl.addView(tv);
    		}
    		// The mask covers the cell and takes its clicks while selection mode is on. Otherwise
    		// it stays GONE and the photo handles clicks.
    		ImageView chooseMask = new ImageView(ctx);
    		chooseMask.setTag("chooseMask");
    		chooseMask.setVisibility(View.GONE);
    		
    		//用空图来填充
    		chooseMask.setImageDrawable(MyApplication.Resources.getDrawable(R.drawable.blank));

    		chooseMask.setOnClickListener(new View.OnClickListener() {
    			@Override
    			public void onClick(View v) {
    				final ViewGroup parent = ((ViewGroup) v.getParent());
    				final View select_no = parent.findViewWithTag("select_no");
    				final View select_yes = parent.findViewWithTag("select_yes");
    				// Each click flips the selected state. Selecting adds the photo's URL to
    				// choosedItems and deselecting removes one occurrence, so the list always
    				// matches the ticked cells.
    				chooseMask.setSelected(!chooseMask.isSelected());
    				if(chooseMask.isSelected()) {
    					select_yes.setVisibility(View.VISIBLE);
    					select_no.setVisibility(View.GONE);
                        MyImageView thePhoto = (MyImageView)curr_layout.findViewWithTag("ThePhoto");
                        choosedItems.add(thePhoto.imgUrl);
    				}
    				else {
    					select_yes.setVisibility(View.GONE);
    					select_no.setVisibility(View.VISIBLE);
                        MyImageView thePhoto = (MyImageView)curr_layout.findViewWithTag("ThePhoto");
                        choosedItems.remove(thePhoto.imgUrl);
    				}
    			}
    		});

    		fl.addView(chooseMask);
    		// A cell created while a view tagged MERGEPHOTOS is on screen starts out in selection
    		// mode, with the mask and the unticked mark shown.
    		if  (((MainActivity)MyApplication.currAct).getRootView().findViewWithTag("MERGEPHOTOS") != null) {
    			fl.findViewWithTag("chooseMask").setVisibility(View.VISIBLE);
    			fl.findViewWithTag("select_yes").setVisibility(View.GONE);
    			fl.findViewWithTag("select_no").setVisibility(View.VISIBLE);
    		}
    		// The overlay is stacked on top of the photo through MyJsonJob.addLayer.
    		MyJsonJob.addLayer(thePhoto, fl);
    		return;
        }
    }

	/**
	 * Always returns null; no bitmap is supplied for any URL.
	 */
	@Override
	public Bitmap getBitMap(String theUrl) {
		return null;
	}
}
