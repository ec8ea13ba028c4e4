/*
 * Lets the user browse subdirectories of external storage and open a folio directory. The path in
 * the edit box drives everything. Each text change calls setBaseDirectory, which rebuilds the
 * sorted directory list and refreshes the adapter. Tapping a row opens the directory through the
 * folio controller when it holds a Folio.xml; otherwise it writes the row's path into the edit
 * box, which moves the browser into it. The BACK button moves up the same way, by rewriting the
 * text. The base path is static, so a new screen opens where the last one left off.
 */
package jp.co.sylalio.bepal.android.placeholder;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.analytics.TrackerService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.library.FolioOpenController;
import jp.co.sylalio.bepal.android.utils.DpsActivity;

public class SdcardBrowserActivity extends DpsActivity {

	@Inject
	FolioOpenController _folioOpenController;

	@Inject
	TrackerService _trackerService;

	private static String _baseDirectory = "/";
	/**
	 * Sorted subdirectories of the base path. It stays null until a listing succeeds and keeps its
	 * last value when a later listing fails.
	 */
	private List<File> _folioDirectories = null;
	/**
	 * Lock held while the directory list is rebuilt.
	 */
	private Object _dataHandle = new Object();
	private FolioListView _listView = null;
	private FolioListAdapter _adapter = null;
	private FolioListLayout _view = null;
	private EditText _edit = null;
	private Button _backButton = null;

	public SdcardBrowserActivity() {
		// Fills the @Inject fields from the application graph as soon as the instance is
		// constructed.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Keep the soft keyboard hidden when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// The adapter must exist before setBaseDirectory runs, because that method calls
		// notifyDataSetChanged on it.
		_adapter = new FolioListAdapter();
		setBaseDirectory(_baseDirectory);

		_listView = new FolioListView(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		_listView.setLayoutParams(params);
		// Building the layout also creates _edit and its text watcher, so _edit can only be used
		// from this point on.
		_view = new FolioListLayout(this);

		_listView.setAdapter(_adapter);
		_view.addView(_listView);

		setContentView(_view);

		// Make sure cursor is at the end of the line.
		_edit.setSelection(_edit.getText().length());
	}

	/**
	 * Stores the new path, relists it and tells the list to redraw; the edit-box watcher calls
	 * this on every change.
	 */
	public void setBaseDirectory(String baseDirectory) {
		_baseDirectory = baseDirectory;
		buildDirectoryList();
		_adapter.notifyDataSetChanged();
	}

	/*
	 * Rebuilds the sorted list of subdirectories of the base directory.
	 */
	private void buildDirectoryList() {

		synchronized (_dataHandle) {

			// The base path is relative to the external storage root; java.io.File collapses the
			// doubled slash produced for paths starting with "/".
			File base = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/" + _baseDirectory);

			if (base.exists()) {

				if (base.isDirectory()) {

					File[] directoryContent = base.listFiles();
					// listFiles returns null on an I/O error, and the previous list is then kept.
					if (directoryContent != null) {
						_folioDirectories = new ArrayList<File>();
						for (File file : directoryContent) {
							if (file != null && file.isDirectory())
								_folioDirectories.add(file);
						}
						// File ordering compares path names lexicographically, so rows appear
						// alphabetically.
						Collections.sort(_folioDirectories);
					}
				} else {
					DpsLog.e(DpsLogCategory.TEMPORARY,
							"Path is not a directory: %s", base);
				}
			} else {
				DpsLog.e(DpsLogCategory.TEMPORARY,
						"Directory does not exist: %s", base);
			}
		}
	}

	public void onFileSelected(File file) {

		boolean isPacket = false;

		// A directory counts as a folio packet when any direct child is named Folio.xml, ignoring
		// case. A null result from listFiles means it is not a packet.
		File[] content = file.listFiles();
		if (content != null) {
			for (File test : content) {
				if (test != null)
					if ("Folio.xml".compareToIgnoreCase(test.getName()) == 0)
						isPacket = true;
			}
		}

		if (isPacket) {
			_folioOpenController.openFolio(file);
		} else {

			// Strips the storage root to get the relative path. Setting the text fires the
			// watcher, which moves the browser into this directory.
			_edit.setText(file.getAbsolutePath().replace(
					Environment.getExternalStorageDirectory()
							.getAbsolutePath(), ""));
		}
	}

	/**
	 * Serves rows straight from _folioDirectories, so each rebuild shows up once
	 * notifyDataSetChanged runs.
	 */
	public class FolioListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return _folioDirectories == null ? 0 : _folioDirectories.size();
		}

		@Override
		public File getItem(int position) {
			return (_folioDirectories != null && position >= 0 && position < _folioDirectories
					.size()) ? _folioDirectories.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Builds a new TextView on every call without reusing convertView, and colours a row green
		 * when its directory holds a Folio.xml file. Returns null for positions outside the list.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = null;
			if (_folioDirectories != null && position >= 0
					&& position < _folioDirectories.size()) {
				view = new TextView(parent.getContext());
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT,
						AbsListView.LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(lp);

				File file = getItem(position);

				if (file != null) {

					view.setText(file.getName());

					File folioTest = new File(file.getAbsoluteFile()
							+ "/Folio.xml");
					if (folioTest != null && folioTest.isFile())
						view.setBackgroundColor(Color.GREEN);
				}

				view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
				view.setPadding(0, 20, 0, 20);
			}
			return view;
		}
	}

	public class FolioListView extends ListView {

		public FolioListView(Context context) {
			super(context);
			init();
		}

		private void init() {

			setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// Clicks at positions outside the current list are ignored.
					if (_folioDirectories != null && position >= 0
							&& position < _folioDirectories.size()) {
						onFileSelected(_folioDirectories.get(position));
					}
				}
			});
		}
	}

	public class FolioListLayout extends LinearLayout {

		public FolioListLayout(Context context) {
			super(context);
			init();
		}

		private void init() {

			setOrientation(VERTICAL);
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.MATCH_PARENT);
			setLayoutParams(lp);

			LinearLayout subLayout = new LinearLayout(getContext());
			subLayout.setOrientation(HORIZONTAL);
			AbsListView.LayoutParams subLP = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT);
			subLayout.setLayoutParams(subLP);
			subLayout.setPadding(0, 20, 0, 20);

			// Created here rather than in onCreate, which relies on it existing once the layout
			// has been built.
			_edit = new EditText(getContext());
			_edit.setBackgroundColor(Color.LTGRAY);
			// The initial text is set before the watcher is added, so it does not trigger a second
			// relist.
			_edit.setText(_baseDirectory);
			_edit.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

			_edit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					if (s != null) {
						setBaseDirectory(s.toString());
						// Keeps the cursor at the end after changes made in code, such as the BACK
						// button's setText.
						_edit.setSelection(_edit.getText().length());
					}
				}
			});

			_backButton = new Button(getContext());
			_backButton.setText("BACK");
			_backButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
			_backButton.setPadding(0, 20, 0, 20);
			_backButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (_baseDirectory != null) {
						// Goes up one level by cutting at the last slash, so "/a/b" gives "/a". A
						// trailing slash is skipped first, so "/a/b/" also gives "/a". A path
						// whose only slash is the leading one, such as "/a" or "/", goes to "/".
						// The new text then moves the browser through the watcher.
						int i = _baseDirectory.lastIndexOf('/');
						if (i > 0) {
							String result;
							if (i >= _baseDirectory.length() - 1) {
								String test = _baseDirectory.substring(0, i);
								int parentEnd = test.lastIndexOf('/');
								result = parentEnd >= 0 ? test.substring(0,
										parentEnd) : "/";
							} else {
								result = _baseDirectory.substring(0, i);
							}
							_edit.setText(result);
						} else {
							_edit.setText("/");
						}
					}
				}
			});

			subLayout.addView(_backButton);
			subLayout.addView(_edit);
			addView(subLayout);
		}
	}
}
