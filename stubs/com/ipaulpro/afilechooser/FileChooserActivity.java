// Stand-in for the aFileChooser library's com.ipaulpro.afilechooser.FileChooserActivity (not
// on Maven Central): lists a directory, starting at external storage; tapping a directory
// opens it, tapping a file returns RESULT_OK with the file's Uri as the result data.
package com.ipaulpro.afilechooser;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public class FileChooserActivity extends Activity {
	private File mRoot;
	private File mDir;
	private File[] mFiles;
	private ListView mList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mList = new ListView(this);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				File file = mFiles[position];
				if (file.isDirectory()) {
					showDir(file);
				} else {
					setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
					finish();
				}
			}
		});
		setContentView(mList);
		mRoot = Environment.getExternalStorageDirectory();
		showDir(mRoot);
	}

	private void showDir(File dir) {
		mDir = dir;
		setTitle(dir.getPath());
		File[] files = dir.listFiles();
		mFiles = files != null ? files : new File[0];
		Arrays.sort(mFiles, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return a.getName().compareToIgnoreCase(b.getName());
			}
		});
		String[] names = new String[mFiles.length];
		for (int i = 0; i < names.length; i++) {
			names[i] = mFiles[i].isDirectory() ? mFiles[i].getName() + "/" : mFiles[i].getName();
		}
		mList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	/** Back goes up one directory until the starting one, then leaves without a result. */
	@Override
	public void onBackPressed() {
		if (!mDir.equals(mRoot) && mDir.getParentFile() != null) {
			showDir(mDir.getParentFile());
		} else {
			super.onBackPressed();
		}
	}
}
