/*
 * Browses a dictionary's table of contents as a list that drills into expandable items and backs
 * out with the Back key. A DictV2TOC built from the loaded document holds the expansion state.
 * _lastTocPath records the chosen indices as "/i/j/", so LoadTOCInList can rebuild the same
 * position with ApplyPathToTOC. Each change to the TOC is followed by LoadListFromTOC, which sets
 * the title and a fresh adapter reading the TOC's current items.
 */
package com.fenlerel.msdict.viewer;

import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.dictionary.v2.DictV2TOC;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;

import java.io.InputStream;

public class TOCActivity extends DictionaryActivity implements AdapterView.OnItemClickListener {

  static final private String LAST_TOC_PATH = "LastTOCPathPref";

  // Re-expands the TOC along a path of the form "/i/j/k/"
  private static void ApplyPathToTOC(String path, DictV2TOC toc) {
    // Digits build an index and each '/' expands it, so "/3/1/" expands item 3 and then item 1 of
    // that level. Parsing stops at the first other character or non-expandable index, and a path
    // not starting with '/' changes nothing.
    int idx;
    int res;
    char ch;

    if (path.charAt(0) != '/')
      return;
    res = 0;

    for (idx = 1; idx < path.length(); idx++) {
      ch = path.charAt(idx);
      if (ch >= '0' && ch <= '9') {
        res = res * 10 + ch - '0';
        continue;
      }
      if (ch == '/' && toc.IsExpandable(res)) {
        toc.ExpandItem(res);
        res = 0;
        continue;
      }
      return;
    }
  }

  protected class LoadTOCInList implements Runnable {

    protected MSVDocumentNode _loadedToc;

    public LoadTOCInList(MSVDocumentNode loadedToc) {
      _loadedToc = loadedToc;
    }

    @Override
    public void run() {
      // Replaces the TOC, reapplies the recorded path and refreshes the list.
      TOCActivity.this._toc = new DictV2TOC(_loadedToc);
      ApplyPathToTOC(_lastTocPath.toString(), _toc);
      LoadListFromTOC();
    }

  }

  /**
   * Reads the TOC live; since observers are ignored, the list is refreshed by setting a new
   * adapter. Item and id are both the position.
   */
  protected class TOCListAdapter implements ListAdapter {

    @Override
    public boolean areAllItemsEnabled() {
      return true;
    }

    @Override
    public int getCount() {
      return _toc.ItemCount();
    }

    @Override
    public Object getItem(int position) {
      return position;
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public int getItemViewType(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      TextView res;
      res = (TextView) convertView;
      if (res == null) {
        res = (TextView) View.inflate(parent.getContext(), android.R.layout.simple_list_item_1,
            null);
      }

      res.setText(_toc.ItemText(position));
      return res;
    }

    @Override
    public int getViewTypeCount() {
      return 1;
    }

    @Override
    public boolean hasStableIds() {
      return true;
    }

    @Override
    public boolean isEmpty() {
      return false;
    }

    @Override
    public boolean isEnabled(int index) {
      return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

  }

  private class OnErrorClosed implements DialogInterface.OnDismissListener {
    @Override
    public void onDismiss(DialogInterface dialog) {
      finish();
    }
  }

  protected ListView _myListView;

  protected DictV2TOC _toc;

  /**
   * Starts at the root "/" and gains "index/" per expansion.
   */
  protected StringBuffer _lastTocPath = new StringBuffer("/");

  protected void LoadListFromTOC() {
    // Titles the screen with the current level's text when inside a subtree, else with the main
    // title.
    if (_toc.CanCollapse())
      setTitle(_toc.Text());
    else
      setTitle(R.string.toc_main_title);
    TOCListAdapter adapter = new TOCListAdapter();
    _myListView.setAdapter(adapter);
  }

  public void TOCLoaded(MSVDocumentNode docNode) {
  }

  public void TOCLoadingFailed(String message) {
    // Dismissing the error closes the activity.
    showError(message, new OnErrorClosed());
  }

  public void audioStateLoaded(String docId, MSTalkingDictionaryManager.EWordState state) {
  }

  @Override
  public void documentNotFound(String id) {
  }

  @Override
  public void imageLoaded(String imageId, InputStream imageBody) {
  }

  @Override
  public void listUpdated() {
  }

  @Override
  public void loadDocument(String id, MSVDocumentNode documentNode, String anchor) {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    _myListView = new ListView(this);
    setContentView(_myListView);
    _myListView.setOnItemClickListener(this);
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    // Only an expandable item changes the TOC; its position is added to the path after the list is
    // redrawn.
    if (_toc.IsExpandable(position)) {
      _toc.ExpandItem(position);
      LoadListFromTOC();
      _lastTocPath.append(position);
      _lastTocPath.append('/');
    } else {
      showError("TODO", null);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean done = false;
    // Back collapses one level while possible and cuts the path's last segment: for "/3/1/" the
    // search starts at index 3, finds '/' at 2, and the length becomes 3, leaving "/3/". At the
    // root, Back gets the default handling.
    if (keyCode == KeyEvent.KEYCODE_BACK && _toc != null && _toc.CanCollapse()) {
      int curPos;
      _toc.Collapse();
      LoadListFromTOC();
      curPos = _lastTocPath.lastIndexOf("/", _lastTocPath.length() - 2) + 1;
      _lastTocPath.setLength(curPos);
      done = true;
    }

    if (!done)
      done = super.onKeyDown(keyCode, event);
    return done;
  }

  @Override
  public void scrollList(int position) {
  }

  @Override
  public void setSearchText(String text) {
  }

}
