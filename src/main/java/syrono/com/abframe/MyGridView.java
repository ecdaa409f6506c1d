/*
 * Shows rows fetched from a server as a draggable grid, each cell a form rendered by MyJsonJob
 * from one row's JSON. Create must run after settings is assigned: it installs the drag and click
 * listeners and the adapter, then calls Update, which posts to the URL key and refills ServerData.
 * ServerData and cellViews share indexes: the adapter reads row JSON from ServerData and caches
 * each built cell in cellViews, and a drag reorders the data and clears the cache entries it
 * disturbs. A drop is reported to the server, and the reply is run as actions on the current page.
 */
package syrono.com.abframe;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;

import syrono.com.abframe.pic_ext.DragGridView;
import syrono.com.abframe.util.MyHttpJob;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGridView extends DragGridView {
    Context ctx;
    public JSONObject settings;

    public List<JSONObject> ServerData=new ArrayList<JSONObject>();

    /**
     * The whole last reply parsed as an object, kept alongside the rows extracted from it.
     */
    public JSONObject lastOrgData;


    public static interface OnUpdatedListener
    {
        void onUpdated(int count);
    }

    private OnUpdatedListener onUpdatedListener;

    public void setOnUpdatedListener(OnUpdatedListener onUpdatedListener) {
        this.onUpdatedListener = onUpdatedListener;
    }

    /**
     * One cached cell. isOut marks its layout as stale, so getView builds a new one, and a fresh
     * CellView starts stale.
     */
    public class CellView
    {
        boolean isOut = true;
        public LinearLayout layout;
    }
    /**
     * Grows to cover the row count in Update and never shrinks. Null entries left by drags are
     * treated as stale too.
     */
    public List<CellView> cellViews=new ArrayList<CellView>();


    MyGridView theGrid;

    public MyGridView(Context context) {
        super(context);

        this.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        ctx=context;
        theGrid=this;
        theGrid.setHorizontalSpacing(1);
        theGrid.setVerticalSpacing(1);

    }

    public void Create() throws JSONException {

        this.setOnChangeListener(new OnChangeListener() {


            @Override
            public void onChange(int from, int to) {
                // Moving by adjacent swaps shifts every row in between by one step, e.g. from 1 to
                // 3 turns A,B,C,D into A,C,D,B. Each position swapped away from loses its cached
                // cell.
                JSONObject item = ServerData.get(from);//拿到被拖动item的数据

                if(from < to){
                    for(int i=from; i<to; i++){
                        Collections.swap(ServerData, i, i+1);
                        cellViews.set(i,null);

                    }
                }else if(from > to){
                    for(int i=from; i>to; i--){
                        Collections.swap(ServerData, i, i-1);
                        cellViews.set(i,null);
                    }
                }
                ServerData.set(to,item);

                ((BaseAdapter) theGrid.getAdapter()).notifyDataSetChanged();

            }

            @Override
            public void onFinish(int start,final int end) {


                try {
                    // The landing position is cleared here because onChange clears only the
                    // positions it swaps away from, not the one the item lands on.
                    cellViews.set(end,null);

                    ((BaseAdapter)theGrid.getAdapter()).notifyDataSetChanged();

                    String url = settings.getString("拖拽");

                    LinkedList<BasicNameValuePair> entry = new LinkedList<BasicNameValuePair>();
                    // The grid is identified by its view tag converted to text, so an untagged
                    // grid sends the text null.
                    entry.add(new BasicNameValuePair("gridId", theGrid.getTag()+""));
                    entry.add(new BasicNameValuePair("from", start+""));
                    entry.add(new BasicNameValuePair("to", end+""));

                    new MyHttpJob(url,entry) {
                        @Override
                        public void OnDone(String net_result) {
                            try {
                                JSONObject reply = new JSONObject(net_result);

                                // An empty reply object means there are no follow-up actions.
                                if (reply.length()==0)
                                    return;
                                // Each reply key, in sorted order, names an action applied to the
                                // current page's action view. currAct is cast to MyPage for this.
                                Iterator it = java.util.Arrays.asList(MyJsonJob.JSONArraySort(reply.names())).iterator();

                                while (it.hasNext())
                                {
                                    MyJsonJob.ProcessClickTo(((MyPage)MyApplication.currAct).getActionView(),reply, it.next().toString());
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };



                }catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        });

        // parseInt throws NumberFormatException unless 列数量 holds a plain integer, and getString
        // throws when the key is missing.
        theGrid.setNumColumns(Integer.parseInt(settings.getString("列数量")));
        theGrid.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);

        theGrid.setSelector(new ColorDrawable(Color.TRANSPARENT)); //设置背景色实现去点击


        // Without 高度, the grid keeps the MATCH_PARENT size set in the constructor.
        if (settings.has("高度"))
        {
            int theGrid_h = MyJsonJob.CaclExp(settings.getString("高度"));
            theGrid.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, theGrid_h));
        }


        if (settings.has("背景颜色"))
            theGrid.setBackgroundColor(Color.parseColor(settings.getString("背景颜色")));


        if (settings.has("禁止拖拽"))
            theGrid.setDragResponseMS(1000000L);


        if (settings.has("单元格点击提交"))
        {
            theGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
                    // The cell layout's first child is the view that RendFormAsScrollLines added
                    // in getView. It becomes the activity's action view before the request, and
                    // the reply is run against it through doClick.
                    final MyForm form = (MyForm)((LinearLayout) view).getChildAt(0);


                    ((MainActivity)ctx).myActivityResult.put("fireTag","匿名对象");
                    ((MainActivity)ctx).setActionView(form);


                    try {
                        LinkedList<BasicNameValuePair> llist = new LinkedList<BasicNameValuePair>();
                        llist.add(new BasicNameValuePair("LineIndex", which+""));
                        // The row id comes from ID▲ in the form's attributes. A missing key raises
                        // JSONException, and then no request is sent.
                        llist.add(new BasicNameValuePair("LineID", form.settings.getJSONObject("属性●").getString("ID▲")));

                        new MyHttpJob(settings.getString("单元格点击提交"),llist) {
                            @Override
                            public void OnDone(String net_result) {

                                try {
                                    JSONObject reply = new JSONObject(net_result);

                                    MyJsonJob.doClick(form,reply);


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

        // Cleared so the adapter reports zero rows until the reply to Update arrives.
        ServerData.clear();


        theGrid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return ServerData.size();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getItemViewType(int position) {

                // ITEM_VIEW_TYPE_IGNORE keeps these views out of the list's recycler, so
                // convertView goes unused and reuse happens through cellViews instead.
                return AdapterView.ITEM_VIEW_TYPE_IGNORE;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                JSONObject rowJson = ServerData.get(position);

                // A cached layout is returned only while it is not stale. cellViews must already
                // hold an entry at this position, which Update ensures before notifying the
                // adapter.
                if (cellViews.get(position)!=null && !cellViews.get(position).isOut)
                {
                    return cellViews.get(position).layout;
                }

                LayoutInflater inflater = LayoutInflater.from(ctx);
                LinearLayout view = (LinearLayout) inflater.inflate(R.layout.atomlistview_item, null);

                try {
                    view.addView(MyJsonJob.RendFormAsScrollLines(rowJson,ctx,null));

                    // Runs the application-wide per-cell hook with the cell, its row JSON, the
                    // grid settings and the position.
                    MyApplication.hisHttpJob.onCreateEveryAbsListViewCell(view,rowJson,settings, position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                CellView cv = new CellView();
                cv.isOut=false;
                cv.layout=view;
                cellViews.set(position,cv);

                return view;
            }


        });

        Update();

    }

    public void Update() throws JSONException {

        String targetURL = settings.getString("URL");
        if (!targetURL.startsWith("http")&&!targetURL.startsWith("tbp://")) {
            targetURL = MyApplication.SiteUrl + targetURL;
        }

        LinkedList<BasicNameValuePair> nvps = new LinkedList<BasicNameValuePair>();
        // Always asks for page 1 with rp 1000, leaving the other paging and query fields empty.
        nvps.add(new BasicNameValuePair("page", "1"));
        nvps.add(new BasicNameValuePair("rp", "1000"));
        nvps.add(new BasicNameValuePair("sortname", ""));
        nvps.add(new BasicNameValuePair("sortorder", ""));
        nvps.add(new BasicNameValuePair("query", ""));
        nvps.add(new BasicNameValuePair("qtype", ""));
        nvps.add(new BasicNameValuePair("iegohell", ""));

        new MyHttpJob(targetURL,nvps) {
            @Override
            public void OnDone(String net_result) {

                try {
                    lastOrgData = new JSONObject(net_result);
                    ServerData.clear();

                    JSONArray rows = MyJsonJob.getDataArrayFromJSON(net_result);

                    // E.g. 5 rows with 3 cached cells adds 2 CellViews, which start stale. A
                    // shorter reply leaves the extra entries in place.
                    while (rows.length()> cellViews.size())
                    {
                        cellViews.add(new CellView());
                    }

                    for (int i= 0;i<rows.length();i++) {
                        JSONObject rowJSON = rows.getJSONObject(i);
                        ServerData.add(rowJSON);
                        // Marks every cache entry stale so cells are rendered again with the new
                        // data; an entry a drag emptied is rendered again anyway.
                        if (cellViews.get(i)!=null) cellViews.get(i).isOut=true;
                    }
                    ((BaseAdapter)theGrid.getAdapter()).notifyDataSetChanged();

                    // The listener is called once, after the first successful refresh, and then
                    // cleared. Later Updates do not call it unless it is set again.
                    if (onUpdatedListener!=null)
                    {
                        onUpdatedListener.onUpdated(rows.length());
                        onUpdatedListener=null;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };
    }
}
