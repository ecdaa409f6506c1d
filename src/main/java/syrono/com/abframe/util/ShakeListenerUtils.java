package syrono.com.abframe.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import syrono.com.abframe.MyApplication;
import syrono.com.abframe.MyJsonJob;
import syrono.com.abframe.MyPage;

import java.io.File;
import java.io.IOException;

public class ShakeListenerUtils implements   SensorEventListener{
	/**
	 * SystemClock.uptimeMillis of the last accepted shake, starting at 0.
	 */
	private  long lastShakeTime; // 上次摇动的时间
    private Context context;
	/***
	 * 摇动事件监听器
	 */
	public ShakeListenerUtils(Context context){
		this.context=context;
	}
	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		//values[0]:X轴，values[1]：Y轴，values[2]：Z轴
		float[] values = event.values;
		// Events from any sensor other than the accelerometer are ignored.
		if (sensorType != Sensor.TYPE_ACCELEROMETER)
			return;
		/*
		 * 正常情况下，任意轴数值最大就在9.8~10之间，只有在突然摇动手机
		 * 的时候，瞬时加速度才会突然增大。 这里只监听X轴加速度大于18的情况。
		 */
		if ((Math.abs(values[0]) < 18))
			return;
			// Debounce: with the last shake at 10000 ms, one at 11500 ms is dropped because the
			// gap is 1500 < 2000.
			if (SystemClock.uptimeMillis() - lastShakeTime < 2000) //
					return;

			// The time is recorded before the currAct check, so a shake that returns early below
			// still restarts the 2-second window.
			lastShakeTime = SystemClock.uptimeMillis();
		    println.i("http访问的历史记录:"+ MyApplication.httpLogStack);
			//--------------------------
			 if(MyApplication.currAct==null)  return;
			 //----------------------------
		if (!MyApplication.DebugMode ) {
			new MyHttpJob("tbp://YYY", null) {
				@Override
				public void OnDone(String s) {
					return;
				}
			};
			return;
		}//if
		showDeveloperMenu();


	}//onSensorChanged
	//------------------------------
	public void  showDeveloperMenu(){
		// currAct must be non-null here; onSensorChanged checks this, but any other caller must
		// ensure it.
		AlertDialog.Builder builder = new AlertDialog.Builder(MyApplication.currAct);
		builder.setTitle("开发人员你好,您现在连接的是:"+MyApplication.SiteUrl );

		builder.setItems(new String[]{"刷新当前页面","设置SERVER","显示所有ID","设置页面配置文件地址","清除缓存"},  new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// which is the position of the tapped item in the array above.
				switch (which) {
					case 0://刷新当前页面
						MyApplication.updateAppFace(context);


						break;
					case 1://设置SERVER----------------------------
						// The current activity's content is cleared and replaced with a black
						// full-screen form; the previous views are not restored.
						ViewGroup root3 = (ViewGroup) MyApplication.currAct.findViewById(android.R.id.content);
						root3.removeAllViews();
						root3.setBackgroundColor(Color.parseColor("#000000"));
						final LinearLayout layout3 = new LinearLayout(MyApplication.currAct);
						layout3.setOrientation(LinearLayout.VERTICAL);
						MyJsonJob.MATCH_PARENT(layout3);
						root3.addView(layout3);
						final EditText input3=new EditText(MyApplication.currAct);
						input3.setBackgroundColor(Color.parseColor("#880000"));
						input3.setHint("请填写SERVER 如:http://www.abc.com");
						layout3.addView(input3);

						final Button button3=new Button(MyApplication.currAct);
						button3.setText("ok");
						layout3.addView(button3);

						button3.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									// The typed text is stored under "AppFaceUrl" and a file in
									// ImgCache is deleted, then exit0 runs once the alert's OK is
									// pressed. An IOException skips both the alert and the exit.
									MyJsonJob.WriteServerFile("AppFaceUrl", input3.getText() + "");
									MyJsonJob.deleteFile(new File(MyApplication.AppRootPath + "/ImgCache/" + "DomainNamePwdCpu201505121116"));
									String message = "即将重新启动,SERVER变为:\n" + input3.getText() ;
									DialogHelper.Alert(MyApplication.currAct, "开发人员请注意:", message, "OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											MyJsonJob.exit0();
										}
									});
								} catch (IOException e) {
									e.printStackTrace();
								}

							}//button.setOnClickListener
						});//button3
						break;
					case 2://显示所有ID******************************
						// When the activity is not a MyPage, the handler returns without showing
						// anything.
						if (!(MyApplication.currAct instanceof MyPage)) return;
						String idInfo = ((MyPage) MyApplication.currAct).getPageName() + "\n";
						DialogHelper.Alert(MyApplication.currAct, "开发人员请注意:", idInfo, "OK", null);

						break;
					case 3://设置配置文件的地址-------------------------------
						ViewGroup root = (ViewGroup) MyApplication.currAct.findViewById(android.R.id.content);
						root.removeAllViews();
						root.setBackgroundColor(Color.parseColor("#000000"));
						final LinearLayout layout = new LinearLayout(MyApplication.currAct);
						layout.setOrientation(LinearLayout.VERTICAL);
						MyJsonJob.MATCH_PARENT(layout);
						root.addView(layout);
						final EditText input=new EditText(MyApplication.currAct);
						input.setBackgroundColor(Color.parseColor("#880000"));
						input.setHint("请填写APPFACE地址 如:http://www.abc.com");
						layout.addView(input);

						final Button button=new Button(MyApplication.currAct);
						button.setText("ok");
						layout.addView(button);

						button.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								try {
									// Same flow as the server form, but the key is
									// "AppFaceUrlAgain" and no cache file is deleted.
									MyJsonJob.WriteServerFile("AppFaceUrlAgain", input.getText() + "");
									String message = "即将重新启动,APPFACE地址变为:\n" + input.getText() ;
									DialogHelper.Alert(MyApplication.currAct, "开发人员请注意:", message, "OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											MyJsonJob.exit0();
										}
									});

								} catch (IOException e) {
									e.printStackTrace();
								}
							}//button.setOnClickListener
						});//button
						break;
					default:
						println.i("未实现:" + which);
						break;
				}//switch
			}
		});//setItems(new String[]
		builder.create().show();
	}//showDeveloperMenu()
	//-------------------------------
	public void RecursionDeleteFile(File file) {
		// Files are deleted directly, while directories are emptied depth-first and then deleted.
		// A path that is neither a file nor a directory is left alone, and the results of delete
		// are ignored, so failures pass silently.
		if (file.isFile()) {
			file.delete();return;
		}
		if (file.isDirectory()) {
			File[] childFile = file.listFiles();
			// A null listing, such as for an unreadable directory, is treated like an empty one,
			// so the directory delete is still attempted.
			if (childFile == null || childFile.length == 0) {
				file.delete();
				return;
			}
			for (File f : childFile) {
				RecursionDeleteFile(f);
			}
			file.delete();
		}
	}
   	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}


}
