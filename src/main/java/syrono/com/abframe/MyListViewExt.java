/*
 * Presents a two-pane picker: a left list of menu titles and a right list of the comma-split
 * values for the selected menu entry. setData fills menuKeys, menuTitles, menuValues and hideValue
 * from the settings, then sets both adapters and their click listeners. Tapping a menu row sets
 * contentPosition and redraws the value list. Tapping a value runs the actions named under 点击 in
 * sorted order: refresh a MyListView through setParam and Update(false), dismiss the current
 * popup, or write the value into a MyTextView. Only the one-argument constructor inflates the
 * layout.
 */
package syrono.com.abframe;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyListViewExt extends LinearLayout {

	/**
	 * Set only by the one-argument constructor; the adapters inflate rows with it.
	 */
	Context context;
	ListView menu;
	ListView content;
	/**
	 * Menu rows in display order; a menu row's position is an index into this list.
	 */
	ArrayList<String> menuKeys = new ArrayList<String>();
	HashMap<String, String> menuTitles = new HashMap<String, String>();
	HashMap<String, String[]> menuValues = new HashMap<String, String[]>();
	/**
	 * Parallel to menuValues: the value at the same index is what setParam receives.
	 */
	HashMap<String, String[]> hideValue = new HashMap<String, String[]>();
	/**
	 * Index into menuKeys of the selected menu entry; it starts at 0, so the first entry's values
	 * show first.
	 */
	int contentPosition;
	int textColor = Color.parseColor("#000000");
	int backgroundColor = Color.parseColor("#ffffff");
	int selectedColor = Color.parseColor("#cccccc");
	boolean isSelect = true;
	/**
	 * The highlighted menu row, reset to backgroundColor when another menu row is tapped.
	 */
	View oldView;
	JSONObject settings;
	int textSize = 15;

	class ViewHolder {
		TextView text;
	}
	
	public MyListViewExt(Context context) {
		// The chained constructors only call super; the fields and inflated layout are set up
		// here.
		this(context, null);
		this.context = context;
		this.setOrientation(LinearLayout.VERTICAL);
		init(context);
	}

	public MyListViewExt(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MyListViewExt(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View listLayout = inflater.inflate(R.layout.listview_ext, this);
		
		menu = (ListView)listLayout.findViewById(R.id.listView);
		content = (ListView)listLayout.findViewById(R.id.listView1);
	}

	public void setData(JSONObject settings){
		this.settings = settings;
		try {
			JSONObject functionSet = null;
			if (this.settings.has("点击")) {
				functionSet = this.settings.getJSONObject("点击");
			} 

			if (this.settings.has("字体颜色")) {
				textColor = Color.parseColor(this.settings.getString("字体颜色"));
			}
			if(this.settings.has("字体大小")){ 
				String TEXT_POINT = this.settings.getString("字体大小");
				// The point size given in 字体大小 is converted through a MyJsonJob helper before use
				// as the text size.
				textSize=MyJsonJob.IOS_POINT_IN_APPFACE2ANDROID_DP(TEXT_POINT);
			}
			if(this.settings.has("背景颜色")){ 
				backgroundColor = Color.parseColor(this.settings.getString("背景颜色"));
			}
			if(this.settings.has("选中颜色")){ 
				selectedColor = Color.parseColor(this.settings.getString("选中颜色"));
			}
			
			if(this.settings.has("菜单")){
				JSONObject menuObj = this.settings.getJSONObject("菜单");
				Iterator<String> it = menuObj.keys();
				boolean hasMenuValues=false;
				JSONObject menuValue = null;
				JSONObject menuhideValue = null;
				if(this.settings.has("菜单值")){ 
					menuValue = this.settings.getJSONObject("菜单值");
					hasMenuValues=true;
				}
				if(this.settings.has("菜单值HideValue")){ 
					menuhideValue = this.settings.getJSONObject("菜单值HideValue");
					
				}
				// Requires 菜单值; its names drive the loop, while menuKeys takes keys from 菜单 in its
				// own order, so both objects must hold the same keys in matching iteration order.
				// Without 菜单值HideValue the shown values are also the ones passed on.
				JSONArray valueKey = menuValue.names(); 
				for (int j = 0; j < valueKey.length(); j++) {
					String valueKeyStr = valueKey.get(j).toString();
					String text = menuObj.getString(valueKeyStr);
					menuTitles.put(valueKeyStr, text);
					menuKeys.add(it.next());	
					if(hasMenuValues){
						// E.g. "A,B,C" gives three value rows, and a hide string "1,2,3" makes
						// picking B pass 2 on to setParam.
						String[] contentStr=menuValue.getString(valueKeyStr).split(",");
						String[] hideStr=menuhideValue == null ? contentStr : menuhideValue.getString(valueKeyStr).split(",");
						menuValues.put(valueKeyStr, contentStr);
						hideValue.put(valueKeyStr,hideStr);
					}
				}	
				
				// The adapters are set only after the maps are filled, because contentAdapter
				// reads menuKeys as soon as it is attached.
				menu.setAdapter(menuAdapter);
				content.setAdapter(contentAdapter);
				
				menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Switches the value list to the tapped entry and moves the highlight from
						// the previous row.
						contentPosition = position;
						contentAdapter.notifyDataSetChanged();
						if(oldView!=null){
							oldView.setBackgroundColor(backgroundColor);
						}
						view.setBackgroundColor(selectedColor);
						oldView = view;
					}
				});
				
				// The action names under 点击 are sorted so they run in a fixed order; 点击 must be
				// present here.
				Object[] funcList = MyJsonJob.JSONArraySort(functionSet.names());
				JSONObject finalAction = functionSet;
				content.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						try {
							for (Object func : funcList) {
								String functionName = func.toString();

								// Matched by suffix, so a name can carry a prefix that sets its
								// place in the sorted order.
								if (functionName.endsWith("刷新列表")) {
									String targetId = finalAction.getJSONObject(functionName).getString("目标ID");

									View v = null; 
									// When MyApplication.operator is set, it replaces the lookup
									// by 目标ID and is cleared after use.
									if(MyApplication.operator == null){ 
										v = MyJsonJob.getTargetByTag(MyListViewExt.this,context, targetId); 
									} else{
										v = MyApplication.operator; 
									}

									if (v instanceof MyListView) { 
										String colName = menuKeys.get(contentPosition);
										((MyListView) v).setParam(colName, hideValue.get(colName)[position]);
										((MyListView) v).Update(false);
										MyApplication.operator = null;
									}

								}else if(functionName.endsWith("退出菜单")){
									// Dismisses the PopupWindow stored as a tag on the body view
									// found by its fixed tag under the content root.
									Activity activity = (Activity) context;  
									Window window =activity.getWindow();
									View viewDecorView = window.getDecorView().findViewById(android.R.id.content);
									View frameLayout=viewDecorView.findViewWithTag("201411221000Body");
									PopupWindow oldWin = (PopupWindow)frameLayout.getTag(R.string.RUBISB_CURRPOPWIN);
									oldWin.dismiss();
								}
								else if(functionName.endsWith("ID赋值")){ 
									View v = null;
									try {

										// MyApplication.assignment overrides the lookup the same
										// way; unlike the refresh action, the shown value is
										// written, not the hide value.
										if(MyApplication.assignment == null){
											v = MyJsonJob.getTargetByTag(MyListViewExt.this,context,finalAction.getString(functionName)); 
										}else{
											v = MyApplication.assignment; 
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
									if (v instanceof MyTextView) { 
										String colName = menuKeys.get(contentPosition);
										((MyTextView)v).setText(menuValues.get(colName)[position]);
										MyApplication.assignment = null;
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * One row per menuKeys entry, showing its title.
	 */
	BaseAdapter menuAdapter = new BaseAdapter(){

		@Override
		public int getCount() {
			return menuKeys.size();
		}

		@Override
		public Object getItem(int position) { 
			return menuKeys.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			ViewHolder holder = null;
			// Recycled views keep their holder; the background is set only when a row is first
			// inflated.
			if(view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.list_ext_item, null); 
				view.setBackgroundColor(backgroundColor);
				holder.text = (TextView)view.findViewById(R.id.text);
				view.setTag(holder);
			}else{
				holder = (ViewHolder)view.getTag();
			}

			holder.text.setTextSize(textSize);
			holder.text.setTextColor(textColor);
			
			// the first item shown starts out selected
			if(oldView == null){
				view.setBackgroundColor(selectedColor);
				oldView = view;
			}
			
			holder.text.setGravity(Gravity.CENTER);
			holder.text.setText(menuTitles.get(menuKeys.get(position)));
			return view;
		}	
	};

	/**
	 * Rows are the values of the menu entry at contentPosition, redrawn when the menu selection
	 * changes.
	 */
	BaseAdapter contentAdapter = new BaseAdapter(){

		@Override
		public int getCount() {
			// Throws if menuKeys is empty; getCount is called as soon as the adapter is set.
			String type = menuKeys.get(contentPosition);
			return menuValues.get(type).length;
		}

		@Override
		public Object getItem(int position) {
			String type = menuKeys.get(contentPosition);
			return menuValues.get(type)[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup arg2) {
			ViewHolder holder = null;
			if(view == null) {
				holder = new ViewHolder();
				view = LayoutInflater.from(context).inflate(R.layout.list_ext_item, null); 
				holder.text = (TextView)view.findViewById(R.id.text);
				view.setTag(holder);
			}else{
				holder = (ViewHolder)view.getTag();
			}

			holder.text.setTextSize(textSize);
			holder.text.setTextColor(textColor);
			
			// Reset on every bind, because a recycled row view may be reused at another position.
			view.setBackgroundColor(backgroundColor);
			
			String type = menuKeys.get(contentPosition);
			holder.text.setText(menuValues.get(type)[position]);

			return view;
		}	
	};

}
