/*
 * Lets the user choose a short text and open one of two editor activities with it: slide mode uses
 * request code 21 and list mode uses 22. Every way in (tapping the title area, the send button,
 * the keyboard action or a grid word) first stores the chosen string in the shared field text and
 * then calls openEditor, which reads that field. A background fetch writes the hint and hot words
 * into AppPreferences, and loadHistory then rebuilds the grid from the comma-separated preference
 * string. If an editor returns RESULT_OK with is_change_mode, the other mode opens; any other OK
 * result from 21 or 22 closes this screen with RESULT_OK.
 */
package com.talsatec.mtll.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.activity.view.ContentHolder;
import com.talsatec.mtll.util.AppPreferences;
import com.talsatec.mtll.util.HttpHelper;
import com.tencent.stat.StatService;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class TuLiaoMainActivity
  extends SuperActivity
{
  private GridView gridView;
  /**
   * Words shown in the grid. loadHistory rebuilds this list, and the adapter and the item listener
   * both index into it by position.
   */
  List history = new ArrayList();
  com.talsatec.mtll.util.AppPreferences prefs;
  /**
   * Text handed to the editor. Each caller sets it immediately before openEditor, and
   * onActivityResult reuses the last value when it switches modes.
   */
  String text;
  AutoCompleteTextView contentInput;
  Button sendButton;
  ContentHolder contentHolder;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tuliao_main);
    this.prefs = new com.talsatec.mtll.util.AppPreferences(this);
    findViewById(R.id.back).setOnClickListener(new TuLiaoBackListener(this));
    findViewById(R.id.tuliao).setOnClickListener(new TuLiaoClickListener(this));
    this.contentInput = ((AutoCompleteTextView)findViewById(R.id.content));
    this.contentInput.setHint(this.prefs.getSearchHint());
    this.sendButton = ((Button)findViewById(R.id.send));
    this.sendButton.setOnClickListener(new TuLiaoSendListener(this));
    this.contentInput.addTextChangedListener(new TuLiaoTextWatcher(this));
    this.contentInput.setOnEditorActionListener(new TuLiaoEditorActionListener(this));
    findViewById(R.id.history).setOnClickListener(new TuLiaoHistoryListener(this));
    this.gridView = ((GridView)findViewById(R.id.hots));
    // The grid first shows the words already stored. The task below then refreshes them from the
    // server and calls loadHistory again.
    loadHistory();
    new TuLiaoLoadTask(this, (byte) 0).execute(new String[0]);
  }

  final void loadHistory()
  {
    // The list is cleared first, so the second call (after the fetch) replaces the words instead
    // of appending duplicates.
    this.history.clear();
    // The history is stored as one comma-separated string
    String[] words = this.prefs.getHotWords().split(",");
    if ((words != null) && (words.length > 0))
    {
      for (int i = 0; i < words.length; i++)
      {
        // Empty pieces are dropped. For example, "a,,b" fills the grid with a and b.
        if (words[i].length() != 0)
          this.history.add(words[i]);
      }
    }
    // A new adapter is set on each reload, so the grid redraws from the rebuilt list.
    this.gridView.setAdapter(new TuLiaoHistoryAdapter(this));
    this.gridView.setOnItemClickListener(new TuLiaoHistoryItemListener(this));
  }
  	
  /**
   * Text longer than 30 characters only shows a toast and opens nothing. A hint longer than 30
   * characters is blocked the same way, because the send button's check looks only at typed input.
   */
  final void openEditor(int requestCode)
  {
    if (this.text.length() > 30)
    {
      Toast.makeText(this, "最多允许输入" + 30 + "个字符", Toast.LENGTH_SHORT).show();
      return;
    }
    // Clearing the input also fires the text watcher with length 0, which re-enables the send
    // button for when the user returns.
    this.contentInput.setText("");
    Intent intent = new Intent();
    if (21 == requestCode)
      intent.setClass(this, TuLiaoBlendSlideActivity.class);
    else if (22 == requestCode)
      intent.setClass(this, TuLiaoBlendListActivity.class);
    intent.putExtra("text", this.text);
    // The same request code comes back to onActivityResult, which uses it to tell which editor
    // finished.
    startActivityForResult(intent, requestCode);
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Only RESULT_OK is handled. Cancelled editors leave this screen open.
    if (RESULT_OK != resultCode)
      return;
    // Only codes 21 and 22 from openEditor are acted on. Any other request code is ignored.
    switch (requestCode)
    {
    default:
      return;
    case 21:
      // is_change_mode means "switch modes": a result from the slide editor reopens the list
      // editor with the same text, and a result from the list editor reopens the slide editor.
      if ((data != null) && (data.getBooleanExtra("is_change_mode", false)))
      {
        openEditor(22);
        return;
      }
      break;
    case 22:
      if ((data != null) && (data.getBooleanExtra("is_change_mode", false)))
      {
        openEditor(21);
        return;
      }
      break;
    }
    // A finished edit in either mode ends this screen and passes RESULT_OK back to the caller.
    setResult(RESULT_OK);
    finish();
  }

	public static SparseArray sparseArrayCache;
	
	protected void onPause()
	  {
	    super.onPause();
	    // The two analytics services are told about each pause and resume, alongside the lifecycle
	    // calls.
	    StatService.onPause(this);
	    com.umeng.analytics.MobclickAgent.onPause(this);
	  }

	  protected void onResume()
	  {
	    super.onResume();
	    StatService.onResume(this);
	    com.umeng.analytics.MobclickAgent.onResume(this);
	  }
  /**
   * Endpoint read by TuLiaoLoadTask. It answers with a JSON object whose optional hint and
   * hotwords fields are stored in the preferences.
   */
  static final String HOT_WORDS_URL = "http://api.example:9080/mtllhw";

  static class TuLiaoBackListener implements View.OnClickListener
  {
    private final TuLiaoMainActivity activity;

    TuLiaoBackListener(TuLiaoMainActivity activity)
    {
      this.activity = activity;
    }

    public void onClick(View v)
    {
      activity.finish();
    }
  }

  /** The input (or the hint when empty) in the list mode. */
  static class TuLiaoClickListener implements View.OnClickListener
  {
    private final TuLiaoMainActivity activity;

    TuLiaoClickListener(TuLiaoMainActivity activity)
    {
      this.activity = activity;
    }

    public void onClick(View v)
    {
      activity.text = activity.inputOrHint();
      activity.openEditor(22);
    }
  }

  /** The input (or the hint when empty) in the slide mode. */
  static class TuLiaoSendListener implements View.OnClickListener
  {
    private final TuLiaoMainActivity activity;

    TuLiaoSendListener(TuLiaoMainActivity activity)
    {
      this.activity = activity;
    }

    public void onClick(View v)
    {
      activity.text = activity.inputOrHint();
      activity.openEditor(21);
    }
  }

  /** Fetches the hot words again. */
  static class TuLiaoHistoryListener implements View.OnClickListener
  {
    private final TuLiaoMainActivity activity;

    TuLiaoHistoryListener(TuLiaoMainActivity activity)
    {
      this.activity = activity;
    }

    public void onClick(View v)
    {
      // A new task is created on each tap, because an AsyncTask instance can execute only once.
      new TuLiaoLoadTask(activity, (byte) 0).execute(new String[0]);
    }
  }

  /** Send is offered only for text within 30 characters. */
  static class TuLiaoTextWatcher implements TextWatcher
  {
    private final TuLiaoMainActivity activity;

    TuLiaoTextWatcher(TuLiaoMainActivity activity)
    {
      this.activity = activity;
    }

    public void afterTextChanged(Editable s)
    {
      // Enabling send only up to 30 characters matches the limit that openEditor enforces. For
      // example, 31 typed characters disable the button.
      activity.sendButton.setEnabled(s.length() <= 30);
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
  }

  static class TuLiaoEditorActionListener implements TextView.OnEditorActionListener
  {
    private final TuLiaoMainActivity activity;

    TuLiaoEditorActionListener(TuLiaoMainActivity activity)
    {
      this.activity = activity;
    }

    /**
     * Any editor action, such as the keyboard's done key, opens the slide editor. Returning true
     * consumes the action.
     */
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
      activity.text = activity.inputOrHint();
      activity.openEditor(21);
      return true;
    }
  }

  /** The hint and hot words from the server, kept in the preferences the grid is read from. */
  private static class TuLiaoLoadTask extends AsyncTask<String, Void, Boolean>
  {
    private final TuLiaoMainActivity activity;

    TuLiaoLoadTask(TuLiaoMainActivity activity, byte unused)
    {
      this.activity = activity;
    }

    protected Boolean doInBackground(String... params)
    {
      try
      {
        // Runs off the UI thread. A network or JSON failure falls into the catch and leaves the
        // preferences unchanged.
        JSONObject json = new JSONObject(HttpHelper.request(HOT_WORDS_URL, "GET", null));
        // A missing field keeps the stored value, because the current preference is the optString
        // fallback. Both keys are written in one commit.
        activity.prefs.getEditor().putString(AppPreferences.KEY_SEARCH_HINT, json.optString("hint", activity.prefs.getSearchHint()))
            .putString(AppPreferences.KEY_HOTWORDS, json.optString("hotwords", activity.prefs.getHotWords())).commit();
        return true;
      }
      catch (Exception e)
      {
        return false;
      }
    }

    /**
     * Runs on the UI thread whether the fetch succeeded or not, so the hint and grid are redrawn
     * from whatever the preferences hold.
     */
    protected void onPostExecute(Boolean loaded)
    {
      activity.contentInput.setHint(activity.prefs.getSearchHint());
      activity.loadHistory();
    }
  }

  static class TuLiaoHistoryAdapter extends BaseAdapter
  {
    private final TuLiaoMainActivity activity;

    TuLiaoHistoryAdapter(TuLiaoMainActivity activity)
    {
      this.activity = activity;
    }

    public int getCount()
    {
      return activity.history.size();
    }

    public Object getItem(int position)
    {
      return activity.history.get(position);
    }

    public long getItemId(int position)
    {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      // Recycled TextViews are reused, and the text and 8-pixel padding are set on every bind.
      TextView view = convertView == null ? new TextView(activity) : (TextView) convertView;
      view.setText((String) getItem(position));
      view.setPadding(8, 8, 8, 8);
      return view;
    }
  }

  /** A word of the grid opens the slide mode with it. */
  static class TuLiaoHistoryItemListener implements AdapterView.OnItemClickListener
  {
    private final TuLiaoMainActivity activity;

    TuLiaoHistoryItemListener(TuLiaoMainActivity activity)
    {
      this.activity = activity;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      // The tapped word replaces any typed input as the text for the slide editor.
      activity.text = (String) activity.history.get(position);
      activity.openEditor(21);
    }
  }

  /**
   * Trimmed input wins; empty or whitespace-only input falls back to the hint. For example, "  "
   * yields the hint text.
   */
  final String inputOrHint()
  {
    String input = this.contentInput.getText().toString().trim();
    return input.length() > 0 ? input : this.contentInput.getHint().toString();
  }
}
