/*
 * Lists one folder of external storage and lets the user walk the folder tree. Tapping a folder
 * row makes it current, re-lists it and saves its path to the default shared preferences. Tapping
 * a file hands it to the FileClickListener. init only restores the saved folder, so nothing is
 * listed until applyFilter runs. applyFilter rebuilds entries, and both the adapter and
 * onItemClick index into that same list.
 */
package com.weltevio.bustracker.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.weltevio.bustracker.AppResources;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileBrowserView extends FrameLayout implements AdapterView.OnItemClickListener
{

	public interface FileClickListener 
	{
		public void onFileClicked(File file);
	}

	private ListView listView;
	private TextView pathView;

	private List<File> entries;
	private FileAdapter adapter;
	private File currentDir;
	private File rootDir;
	private boolean showAllFiles;
	private String extensionFilter;
	private String prefixFilter;

	private FileClickListener listener;


	public FileBrowserView(Context context)
	{
		super(context);
		init(context);
	}

	public void init(Context context)
	{
		View folder = LayoutInflater.from(context).inflate(AppResources.Layout.view_folder, this, false);
		this.addView(folder, new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));

		pathView = (TextView) folder.findViewById(AppResources.Ids.text_view);
		listView = (ListView) folder.findViewById(AppResources.Ids.list_view);

		listView.setOnItemClickListener(this);

		entries = new ArrayList<File>();
		adapter = new FileAdapter();
		listView.setAdapter(adapter);

		showAllFiles = true;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		rootDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		// The saved path is not checked here; applyFilter replaces it if it is no longer a folder.
		currentDir = new File(prefs.getString("folder_listview_path", rootDir.getAbsolutePath()));

	}

	public void setOnFileClickListener(FileClickListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Resolves name against the folder being shown, without checking that it exists.
	 */
	public File childFile(String name) {
		return new File(currentDir, name);
	}

	public void applyFilter(boolean showAllFiles, String extensionFilter, String prefixFilter) {
		this.showAllFiles = showAllFiles;
		this.extensionFilter = extensionFilter;
		this.prefixFilter = prefixFilter;

		// A saved path that is now a file or is gone is replaced by its parent, then by / if that
		// does not exist either.
		if (!currentDir.isDirectory()) {
			currentDir = currentDir.getParentFile();
		}
		if (!currentDir.exists()) {
			currentDir = new File("/");
		}

		pathView.setText(currentDir.getAbsolutePath());

		// With extensionFilter null, a file passes only when its whole name equals prefixFilter.
		// Otherwise it needs both parts: prefix bus with extension .xml accepts bus_12.xml but not
		// bus_12.txt. Folders always pass, so navigation keeps working.
		final FilenameFilter filenameFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				final File file = new File(dir, filename);

				if (FileBrowserView.this.extensionFilter == null) {
					return filename.equals(FileBrowserView.this.prefixFilter) || file.isDirectory();
				} else {
					return (filename.startsWith(FileBrowserView.this.prefixFilter) && filename.endsWith(FileBrowserView.this.extensionFilter)) || file.isDirectory();
				}
			}
		};

		entries = new ArrayList<File>();

		String[] names = currentDir.list(filenameFilter);	
		// list returns null when the folder cannot be read, which leaves only the navigation rows.
		if (names != null) {
			for (final String filename : names) {
				final File file = new File(currentDir, filename);

				if (FileBrowserView.this.showAllFiles || file.isDirectory()) {	
					entries.add(file);
				}

			}
		}

		// File.compareTo orders by path name, so folders and files are mixed together. Sorting
		// before the inserts keeps the navigation rows on top.
		Collections.sort(entries);

		if (currentDir.getParentFile() != null) {
			entries.add(0, currentDir.getParentFile());	
		}
		// Both rows are inserted at 0, so the root row ends up first. From /sdcard/a/b with root
		// /sdcard the order is /sdcard, /sdcard/a, then the contents. From /sdcard/a the parent
		// already is the root, so only one row is added.
		if (!rootDir.equals(currentDir) && !rootDir.equals(currentDir.getParentFile())) {		// 不在外部儲存目錄或其下一層時，加上回到外部儲存目錄的項目
			entries.add(0, rootDir);						
		}

		try {
			adapter.notifyDataSetChanged();

			// post queues the scroll reset on the view's message queue, so it runs after the list
			// has taken the new data.
			post(new Runnable() {
				public void run() {
					listView.setSelection(0);
				}
			});

		} catch (Exception e) { }
	}


	private class FileAdapter extends BaseAdapter
	{
		public int getCount()
		{
			return entries.size() >= 10 ? entries.size() : 10;		// 至少顯示 10 列
		}

		@Override
		public Object getItem(int position)
		{
			return Integer.valueOf(position);
		}

		@Override
		public long getItemId(int position)
		{
			return Long.valueOf(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = LayoutInflater.from(getContext()).inflate(AppResources.Layout.listitem_file, listView, false);
			}

			TextView textview = (TextView)convertView.findViewById(AppResources.Ids.text_view);

			// Padded positions past entries render blank, which clears any name left on a recycled
			// row.
			if (position <= entries.size() -1) {

				File file = entries.get(position);

				if (file.isDirectory()) {
					// The parent test comes first, so a parent that is also the root gets the
					// parent label.
					if (currentDir.getParentFile() != null && file.equals(currentDir.getParentFile())) {
						textview.setText(".. 上層目錄 /");
					} else if (file.equals(rootDir)) {
						textview.setText(".. 回到外部儲存目錄 /");
					} else {
						textview.setText(String.format("%s/", file.getName()));
					}

					textview.setTextColor(ContextCompat.getColor(getContext(), AppResources.ColorRes.app_color_primary_dark));
				} else {
					textview.setText(file.getName());
					textview.setTextColor(ContextCompat.getColor(getContext(), AppResources.ColorRes.text_file));
				}
			} else {
				textview.setText("");
			}

			return convertView;
		}

	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (position < entries.size())
		{
			File item = entries.get(position);

			if (item.isDirectory()) {		// 是資料夾
				currentDir = item;

				// Re-lists using the stored filters. The tapped folder's path is saved afterwards
				// so the next init starts there.
				applyFilter(showAllFiles, extensionFilter, prefixFilter);

				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
				prefs.edit().putString("folder_listview_path", item.getAbsolutePath()).apply();
			} else if (listener != null) {
				listener.onFileClicked(item);
			}
		}
	}



}
