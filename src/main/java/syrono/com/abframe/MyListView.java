/*
 * Shows a paged list of JSON rows fetched over HTTP, with each row rendered as a form inside an
 * inflated item layout. Create reads the settings object, wires click, long-click and scroll
 * listeners on the inner ListView, then calls Update(false) to load the first page. Update resets
 * paging and replaces params.data, while the scroll listener appends later pages to it. The
 * adapter reads params.data and keeps one CellView per row position in cellViews, rebuilding a row
 * when its isOut flag is set. The params field is null until Create runs, so Update, setParam and
 * the adapter all need Create to have been called first.
 */
package syrono.com.abframe;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import syrono.com.abframe.util.MyHttpJob;
import syrono.com.abframe.util.println;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyListView extends LinearLayout {

	/**
	 * Context from the constructor, used to inflate rows and cast to MainActivity in the row
	 * listeners.
	 */
	private final Context ctx;
	public ListView theList;	
	String isGetting = "正在获取中...";
	String noDataMsg = "没有获取到数据\n点击重新获取";
	/**
	 * Indexed by row position: entry i caches the built layout for params.data row i.
	 */
	public List<CellView> cellViews = new ArrayList<CellView>();

	JSONObject settings;
	TextView noDataLabel;
	private String dataUrl;

	public class CellView
	{
		public LinearLayout layout;
		/**
		 * Starts true so a fresh placeholder is inflated on its first display; Update marks every
		 * entry out again after each reload.
		 */
		boolean isOut = true;		
	}
	
	/**
	 * Paging and query state sent with every list request: pageno is the next page to ask for and
	 * rp the rows per page.
	 */
	public class lvParams {
		int pageno = 1;
		int rp = 20;
		String sortname = MyApplication.List_ID_Name;
		String sortorder = "desc";
		String qtype = "";
		public String iegohell = "";  

		/**
		 * Rows from all pages loaded so far; done turns true once its length reaches the server's
		 * total.
		 */
		public JSONArray data = null;
		boolean done = false;
		public String query = "";
	}

	public lvParams params;
	
	/**
	 * Rows come from params.data; getView ignores convertView and caches each built row in
	 * cellViews instead.
	 */
	public BaseAdapter mBaseAdapter = new BaseAdapter(){
		@Override
		public int getCount() {
			return params.data.length();
		}

		@Override
		public Object getItem(int position) {
			try {
				return params.data.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getItemViewType (int position){
			return -1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			
			// Pads cellViews with placeholders so the set below stays in range; e.g. size 3 and
			// position 5 adds entries 3, 4 and 5.
			while(cellViews.size() < position+1)
			{
				CellView cellView = new CellView();				
				cellViews.add(cellView);
			}
			
			if (cellViews.get(position) == null || cellViews.get(position).isOut )
			{
				// Builds a new row: the row JSON is rendered as a form into the item layout, then
				// MyApplication.hisHttpJob gets the cell, row, settings and position.
				LayoutInflater inflater = LayoutInflater.from(ctx);
				LinearLayout everyItemLayout = (LinearLayout) inflater.inflate(R.layout.atomlistview_item,null);
				
				try {
					MyForm clsForm = MyJsonJob.RendFormAsScrollLines(params.data
							.getJSONObject(position), ctx, null);
					everyItemLayout.addView(clsForm);
					
					// The same hook also runs on the reuse path, so it fires on every display of a
					// row, not only on creation.
					MyApplication.hisHttpJob.onCreateEveryAbsListViewCell(everyItemLayout, params.data.getJSONObject(position),settings, position);					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				CellView cellView = new CellView();
				cellView.isOut = false;				
				cellView.layout = everyItemLayout;		
				// Replaces the placeholder, so later calls for this position reuse the layout
				// until Update marks it out again.
				cellViews.set(position, cellView);
				
				return everyItemLayout;
			}
			else
			{
				// reuse the cached cell
				try {
					// The cached layout keeps the form it was built with; only the hook runs again
					// with the current row JSON.
					MyApplication.hisHttpJob.onCreateEveryAbsListViewCell(cellViews.get(position).layout, params.data.getJSONObject(position),settings, position);	
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return cellViews.get(position).layout;
		}
		
	};
	
	View footerView;


	public MyListView(Context context) {
		super(context);

		LayoutInflater inflater = LayoutInflater.from(context);
		// list_empty is inflated into this view and supplies both the ListView and the empty-state
		// label.
		View myContextView = inflater.inflate(R.layout.list_empty, this);
		
		this.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		this.ctx = context;
		theList = (ListView) myContextView.findViewById(R.id.list);
		noDataLabel = (TextView) myContextView.findViewById(R.id.empty);
		// Tapping the label runs a full Update, which collects the search form again.
		noDataLabel.setOnClickListener( new OnClickListener() {  
            public void onClick(View view) {  
                try {
					Update();
				} catch (JSONException e) {
					e.printStackTrace();
				}
            }
		});
		
		// The footer is attached only while another page is being fetched; it is removed once no
		// rows remain or the total is reached.
		footerView = LayoutInflater.from(context).inflate(R.layout.footer_view, null);
	}
	
	/**
	 * Builds params.query from the form named by SearchBoxID, in the brace-less shape setParam
	 * keeps, e.g. "\"a\":\"1\"".
	 */
	public void collect_params_query() throws JSONException{
		
		// Reset first, so without a search panel the query goes out empty.
		params.query = "";
		
		LinearLayout cond_panel = null;
		
	
        if (settings.has("SearchBoxID")){           
        	// The panel is found by the SearchBoxID tag inside the body view that
        	// MyJsonJob.getBodyByView returns for this list.
        	cond_panel = (LinearLayout)MyJsonJob.getBodyByView(this).findViewWithTag(settings.getString("SearchBoxID"));
        }	
		
		if (cond_panel!=null)
		{			
			LinkedList<BasicNameValuePair> nameValuePairs = MyJsonJob.collectForm(cond_panel);
			
			JSONObject q = new JSONObject("{}");
			for (BasicNameValuePair pair : nameValuePairs) {
				q.put(pair.getName(), pair.getValue());
			}			
			String members = q.toString();
			// An empty form gives "{}", which leaves the query empty.
			params.query=members.substring(1,members.length()-1);
		}		
	}

	/**
	 * A full reload that re-reads the search form; Update(false) keeps a query set earlier through
	 * setParam.
	 */
	public void Update() throws JSONException {
		Update(true);
	}

	public void Update(boolean collect) throws JSONException {
		noDataLabel.setText(isGetting);
		// The post-increment below sends page 1 and leaves pageno at 2 for the scroll listener's
		// next request.
		params.pageno = 1;
		// Cleared at once, so the adapter shows no rows until the response arrives.
		params.data = new JSONArray();
		params.done = false;
		
		if (collect) collect_params_query();
		
		LinkedList<BasicNameValuePair> nameValuePairs = new LinkedList<BasicNameValuePair>();        
		nameValuePairs.add(new BasicNameValuePair("page", ""+(params.pageno++)));
		nameValuePairs.add(new BasicNameValuePair("rp", "" + params.rp));
		nameValuePairs.add(new BasicNameValuePair("sortname", params.sortname));
		nameValuePairs.add(new BasicNameValuePair("sortorder", params.sortorder));
		nameValuePairs.add(new BasicNameValuePair("query", params.query));
		nameValuePairs.add(new BasicNameValuePair("qtype", params.qtype));
		nameValuePairs.add(new BasicNameValuePair("iegohell", params.iegohell));
		

		// The reply must be JSON with a rows array and a total string; a JSONException is printed
		// and the list is still redrawn.
		new MyHttpJob(dataUrl, nameValuePairs) {

			@Override
			public void OnDone(String ret) {
				JSONObject obj;
				try {
					obj = new JSONObject(ret);
					JSONArray firstPageData = obj.getJSONArray("rows");
					// total is parsed from a string; a non-numeric value raises
					// NumberFormatException, which the JSONException handler does not catch.
					int totalRecords = Integer.parseInt(obj.getString("total"));
					
					if(totalRecords == 0){
						noDataLabel.setText(noDataMsg);
						theList.removeFooterView(footerView);
					}
					// The first page replaces any earlier rows instead of being appended.
					params.data = firstPageData;	
                    // E.g. 20 rows against a total of 20 marks the list done; against 45 the
                    // scroll listener will still ask for page 2.
                    if (params.data.length() >= totalRecords ) { 
                    	params.done = true;
            			theList.removeFooterView(footerView);
                    }
                    
                    // The cache is rebuilt with one placeholder per new row, all marked out, so
                    // the next getView inflates every row afresh.
                    cellViews.clear();
                    while(params.data.length() > cellViews.size())
    				{
                    	CellView cellView = new CellView();
    					cellViews.add(cellView);
    				}
                    for(int i=0;i<params.data.length();i++)
                    {
                    	cellViews.get(i).isOut = true;
                    }
                    
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs even after a parse failure, so the list shows whatever params.data holds at
				// that point.
				mBaseAdapter.notifyDataSetChanged();
			}
		};
	}

	public void Create(JSONObject _settings) throws JSONException {
		// A new lvParams drops any paging state and query from an earlier Create.
		this.params = new lvParams();
		// Dividers are hidden unless 分割线高度 gives an integer height.
		theList.setDividerHeight(0);

		if (settings.has("ID▲") )		
		{
			String id =  settings.getString("ID▲");
			this.setTag(id);
		}
		
		if (settings.has("URL") )	dataUrl = settings.getString("URL");
			

		if(settings.has("分割线高度")){
			String dividerHeight = settings.getString("分割线高度");
			theList.setDividerHeight(Integer.parseInt(dividerHeight));
		}
		
		if(settings.has("背景颜色")){
			this.setBackgroundColor(Color.parseColor(settings.getString("背景颜色")));
		}
		if (settings.has("高度")) {
			String _height = settings.getString("高度");
			// The 高度 value is evaluated by MyJsonJob.CaclExp and used as this view's layout
			// height.
			this.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, MyJsonJob.CaclExp(_height)));
		}
		// Must be non-null before the adapter is set, since getCount dereferences params.data.
		this.params.data = new JSONArray();

		theList.setAdapter(mBaseAdapter);
		mBaseAdapter.notifyDataSetChanged();
		
		// "NULL" marks a missing URL; in that case Create returns here, with no listeners added
		// and nothing loaded.
		String reqAction = "NULL";

		if (settings.has("URL")) reqAction =  settings.getString("URL");
		
		if (reqAction.equals("NULL")) {
			return;
		}
		
		if (!reqAction.startsWith("http") && !reqAction.startsWith("tbp://"))
			dataUrl = MyApplication.SiteUrl + reqAction;
		
		// A row click posts LineIndex and the ID▲ from the row form's 属性● settings to the 行点击提交
		// URL, then passes the reply JSON to MyJsonJob.doClick with that form.
		if(settings.has("行点击提交")){
			theList.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
                public void onItemClick(AdapterView<?> av, View v, final int LineIndex, long id) { 					
                	// A row from getView, whose first child is the MyForm; the loading footer
                	// is no row.
                	if (v == footerView) return;
                	LinearLayout lineLayout = (LinearLayout)v; 					
					final MyForm f = (MyForm)lineLayout.getChildAt(0);     
					((MainActivity)ctx).myActivityResult.put("fireTag", "匿名对象");
					((MainActivity)ctx).setActionView(f);
					try {
						LinkedList<BasicNameValuePair> nameValuePairs = new LinkedList<BasicNameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("LineIndex", ""+LineIndex));
						JSONObject lineform_setting =		f.settings.getJSONObject("属性●");	
						nameValuePairs.add(new BasicNameValuePair("LineID", lineform_setting.getString("ID▲")));	
						
						new MyHttpJob(settings.getString("行点击提交"), nameValuePairs) {
							@Override
							public void OnDone(String ret) {
								try {
									JSONObject settings = new JSONObject(ret);
									MyJsonJob.doClick(f, settings);									
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						};
					} catch (JSONException e) {
						e.printStackTrace();
					}					
				}  
			});  	
		}
		// Works like the row click but posts to 行长按提交 and records no fireTag entry.
		if(settings.has("行长按提交")){
			theList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {  
                public boolean onItemLongClick(AdapterView<?> av, View v, final int LineIndex, long id) { 										               	
                	if (v == footerView) return false;
                	LinearLayout lineLayout = (LinearLayout)v; 					
					final MyForm f = (MyForm)lineLayout.getChildAt(0);   
					((MainActivity)ctx).setActionView(f);
					try {
						LinkedList<BasicNameValuePair> nameValuePairs = new LinkedList<BasicNameValuePair>();
						nameValuePairs.add(new BasicNameValuePair("LineIndex", ""+ LineIndex));
						JSONObject lineform_setting = f.settings .getJSONObject("属性●");
						nameValuePairs.add(new BasicNameValuePair("LineID",lineform_setting.getString("ID▲")));
						new MyHttpJob(settings.getString("行长按提交"),nameValuePairs) {
															
							@Override
							public void OnDone(String ret) {
								try {
									JSONObject settings = new JSONObject(ret);
									MyJsonJob.doClick(f, settings);		
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						};

					} catch (JSONException e) {
						e.printStackTrace();
					}

					// Returning true consumes the long press, so no click follows it.
					return true;
				}  
			}); 		
		}
	
		// load the next page when scrolled to the bottom
		theList.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
				}

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Nothing is fetched once every row has been loaded.
					if (params.done == true)
					{
						return;
					}
					// A page is requested only when scrolling stops with the last item visible,
					// footer included when it is attached.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && theList.getLastVisiblePosition() == (theList.getCount() -1)) {
						LinkedList<BasicNameValuePair> nameValuePairs = new LinkedList<BasicNameValuePair>();        
						// E.g. right after Update pageno is 2, so this sends 2 and leaves 3 for
						// the next request.
						nameValuePairs.add(new BasicNameValuePair("page", ""+(params.pageno++)));
						nameValuePairs.add(new BasicNameValuePair("rp", "" + params.rp));
						nameValuePairs.add(new BasicNameValuePair("sortname", params.sortname));
						nameValuePairs.add(new BasicNameValuePair("sortorder", params.sortorder));
						nameValuePairs.add(new BasicNameValuePair("query", params.query));
						nameValuePairs.add(new BasicNameValuePair("qtype", params.qtype));
						nameValuePairs.add(new BasicNameValuePair("iegohell", params.iegohell));
						
						// Adds the footer at most once.
						if (theList.getFooterViewsCount() < 1)
							theList.addFooterView(footerView);
						
						new MyHttpJob(dataUrl, nameValuePairs) {

						
							@Override
							public void OnDone(String ret) {
								JSONObject obj;
								try {
									obj = new JSONObject(ret);
									JSONArray pageData = obj.getJSONArray("rows");
									for (int i = 0; i < pageData.length(); i++) {
										// Appended to earlier pages; e.g. 20 held plus 20 new
										// against a total of 45 leaves done false, and a final
										// page of 5 reaches 45.
										params.data.put(pageData.get(i));
									}
									int totalRecords = Integer.parseInt(obj.getString("total"));
                                    if (params.data.length() >= totalRecords ) { 
                                    	params.done = true;
                            			theList.removeFooterView(footerView);
                                    }									
								}catch (JSONException e) {
									e.printStackTrace();
								}
								mBaseAdapter.notifyDataSetChanged();
							}
						};

					}
				}
			});						
				
		this.Update(false);
	}

	/**
	 * Builds the same cell as getView from the given row JSON, but neither stores it in cellViews
	 * nor runs the hisHttpJob hook.
	 */
	public CellView CreateCellView(Context ctx,JSONObject _params)
	{
		LayoutInflater inflater = LayoutInflater.from(ctx);
		LinearLayout everyItemLayout = (LinearLayout) inflater.inflate(R.layout.atomlistview_item,null);
		
		try {
			MyForm clsForm = MyJsonJob.RendFormAsScrollLines(_params,ctx, null);  
			everyItemLayout.addView(clsForm);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		CellView cellView = new CellView();
		cellView.isOut = false;				
		cellView.layout = everyItemLayout;		
		
		return cellView;

	}

	// params.query holds the JSON members without the outer braces
	public void setParam(String pName, String pValue){

		try {
			// Braces are restored to parse the query; e.g. "a":"1" with setParam("b","2") becomes
			// "a":"1","b":"2", and an existing key is replaced. A malformed query leaves
			// params.query unchanged.
			JSONObject object = new JSONObject("{"+params.query+"}");
			object.put(pName, pValue);
			params.query = object.toString();
			params.query = params.query.substring(1);
			params.query = params.query.substring(0,params.query.length()-1);
			println.i("new params.query:"+params.query);
		} catch (JSONException e) {
			e.printStackTrace();
		}	
		
	}
}
