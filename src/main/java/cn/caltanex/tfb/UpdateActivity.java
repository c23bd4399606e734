/*
 * Shows an update prompt built from the download URL, release notes and version name passed in the
 * launching intent. The dialog cannot be cancelled. "Download" starts DownTask if external storage
 * is mounted and otherwise shows a toast and finishes; "later" just finishes. Release notes are
 * split on '|' and listed with numbers by the inner Adapter. Leaving the activity stops
 * CheckServices.
 */
package cn.caltanex.tfb;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.torvozo.services.CheckServices;
import cn.torvozo.utlis.DownTask;

import java.io.File;

public class UpdateActivity extends Activity {
    private static String TAG = "UpdateActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.nothing_layout);
        Intent intent = getIntent();
        String force=intent.getStringExtra("isup");
        String url=intent.getStringExtra("url");
        String notes=intent.getStringExtra("de");
        String version=intent.getStringExtra("vi");
        showDialog(force, url, notes, version);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void showDialog(String force, final String url, String notes, String version) {
        try {
            // Deletes any APK named after the installed version from the external storage root; a
            // version name "2.1" gives a file named tfb2.1.apk. Failures are only logged.
            File file = new File(Environment.getExternalStorageDirectory() + "/tfb" + getAppVersion(this) + ".apk");
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            Log.d(TAG, e.getLocalizedMessage(), e);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("更新提示");

        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.update_notice_dialog, null);
        TextView versionTv = (TextView) view.findViewById(R.id.versionName);
        ListView listView=(ListView)view.findViewById(R.id.listView);
        String[] noteLines=null;
        // Null or empty notes leave noteLines null, and Adapter then reports zero rows instead of
        // failing.
        if(!"".equals(notes)&&notes!=null){
        	noteLines=notes.split("\\|");
        }
        versionTv.setText(version);
        listView.setAdapter(new Adapter(noteLines));
        builder.setView(view);

        // 更新，下载新版本
        builder.setNegativeButton("下载新版", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Log.d(TAG, "新版本的url: " + url);
                // The download starts only when external storage is mounted; otherwise the user is
                // told and the activity closes.
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    DownTask task = new DownTask(UpdateActivity.this, 1);
                    task.execute(url, "MoileCas");
                } else {
                    Toast.makeText(UpdateActivity.this, "请检查是否存在sd卡", Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        });
        builder.setPositiveButton("以后再说", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        // The back key cannot dismiss the dialog, so only the two buttons leave it.
        builder.setCancelable(false);
        builder.create().show();
    }

    public static String getAppVersion(Context context) {
        // Returns null if the package lookup fails.
        String versionName = null;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    protected void onDestroy() {
        // Stops CheckServices whenever this activity is destroyed, whichever button led there.
        stopService(new Intent(this, CheckServices.class));
        super.onDestroy();
    }
    
    private class Adapter extends BaseAdapter{
    	String[] lines=null;
    	public Adapter(String[] lines){
    		this.lines=lines;
    	}
		@Override
		public int getCount() {
			return lines==null?0:lines.length;
		}

		@Override
		public Object getItem(int position) {
			return lines[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call without reusing convertView.
			View v=LayoutInflater.from(UpdateActivity.this).inflate(R.layout.update, null);
			TextView txt=(TextView)v.findViewById(R.id.updatetxt);
			// Rows are numbered from 1; position 0 with line "a" shows "1.a".
			txt.setText((position+1)+"."+lines[position]);
			return v;
		}
    	
    }
}
