/*
 * Grid of local pictures with two modes. In normal mode a tap opens the picture in a viewer; in
 * edit mode a tap toggles that GalleryItem's selected flag. The public items list is shared by the
 * adapter and every listener. onClick switches between the modes, toggles select-all, and calls
 * onSend, while onActivityResult calls onIntentResult; both hooks are empty here. Check marks on
 * visible cells are changed directly, and recycled cells are rebound from the flags by the
 * adapter. The scroll and layout listeners together keep the grid at its last first-visible item
 * when it is rebuilt.
 */
package com.talsatec.mtll.activity.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.util.BitmapUtils;

import java.io.File;

import java.util.ArrayList;
import java.util.List;

public class LocalGalleryActivity extends SuperActivity
  implements View.OnClickListener
{
  public List items = new ArrayList();
  public GalleryAdapter adapter;

  /**
   * The adapter reads editMode to decide check-mark visibility. onClick sets it when entering or
   * leaving edit mode.
   */
  boolean editMode = false;
  private Button editButton;
  private LinearLayout bottomBar;
  private Button doneButton;
  public Button selectAllButton;
  private Button actionButton;

  /**
   * onActivityResult compares requestCode with the returning request.
   */
  public int requestCode;
  public int index = 0;
  public ImageView emptyView;
  public com.talsatec.mtll.util.ActivityHelper dataHelper;
  public ProgressDialog progressDialog;
  GridView gridView;
  /**
   * The scroll listener writes this value and the layout listener reads it to restore the
   * position.
   */
  int scrollPosition;
  
  private Button closeButton;
  public ImageView editIcon;

  // true hides the check marks, false shows them; both reset them to unchecked
  private void setCheckVisible(boolean hide)
  {
    for (int i = 0; i < this.gridView.getChildCount(); i++)
    {
      ImageView check = (ImageView)this.gridView.getChildAt(i).findViewById(R.id.enable);
      if (hide)
        check.setVisibility(View.INVISIBLE);
      else
        check.setVisibility(View.VISIBLE);
      check.setBackgroundResource(R.drawable.enable_false);
    }
  }

  public void onPrepare()
  {
  }

  public void onIntentResult(Intent data)
  {
  }

  public void onSend()
  {
  }

  public final void initViews()
  {
    setContentView(R.layout.activity_gallery);
    this.emptyView = ((ImageView)findViewById(R.id.empty));
    this.closeButton = ((Button)findViewById(R.dimen.share_button));
    this.closeButton.setOnClickListener(this);
    this.editIcon = ((ImageView)findViewById(R.id.edit_icon));
    this.editButton = ((Button)findViewById(R.dimen.gallery_edit_button));
    this.editButton.setOnClickListener(this);
    this.doneButton = ((Button)findViewById(R.dimen.words_save_button));
    this.doneButton.setOnClickListener(this);
    this.bottomBar = ((LinearLayout)findViewById(R.id.bottom_bar));
    this.selectAllButton = ((Button)findViewById(R.dimen.gallery_select_all_button));
    this.selectAllButton.setOnClickListener(this);
    this.actionButton = ((Button)findViewById(R.dimen.gallery_send_button));
    this.actionButton.setOnClickListener(this);
    this.gridView = ((GridView)findViewById(R.id.grid));
    this.gridView.setOnScrollListener(new GalleryScrollListener(this));
    // Global layout fires after every layout pass, including the one after refreshGrid sets a new
    // adapter, which lets the grid scroll back.
    this.gridView.getViewTreeObserver().addOnGlobalLayoutListener(new GalleryLayoutListener(this));
    this.progressDialog = new ProgressDialog(this);
  }

  public final void refreshGrid()
  {
    // The empty image shows only while the list has no items.
    if (this.items.size() == 0)
      this.emptyView.setVisibility(View.VISIBLE);
    else
      this.emptyView.setVisibility(View.GONE);
    // A new adapter and the normal-mode click listener replace the old ones on every refresh.
    this.adapter = new GalleryAdapter(this);
    this.gridView.setAdapter(this.adapter);
    this.gridView.setOnItemClickListener(new GalleryItemClickListener(this));
  }

  protected void onActivityResult(int request, int resultCode, Intent data)
  {
    // Either an OK result or a matching request code is enough to act. With data present, is_send
    // closes this screen with RESULT_OK and anything else goes to onIntentResult.
    if ((RESULT_OK == resultCode) || (this.requestCode == request))
      if (data != null)
        if (data.getBooleanExtra("is_send", false))
        {
          setResult(RESULT_OK);
          finish();
        }
        else
        {
          onIntentResult(data);
        }
    return;
  }

  public void onClick(View view)
  {
    switch (view.getId())
    {
    case 2131165247:
      onSend();
      return;

    case 2131165248:
      // Counts the selected items to decide between clearing everything and selecting everything.
      int selectedCount = 0;
      for (int k = 0; k < this.items.size(); k++)
      {
        if (!((GalleryItem)this.items.get(k)).selected)
          continue;
        selectedCount++;
      }
      // Everything selected: clear the selection, otherwise select all
      if (selectedCount == this.items.size())
      {
        for (int k = 0; k < this.items.size(); k++)
          ((GalleryItem)this.items.get(k)).selected = false;
        // Passing false keeps the marks shown but resets them to unchecked.
        setCheckVisible(false);
        this.selectAllButton.setBackgroundResource(R.drawable.select_all);
        return;
      }
      for (int k = 0; k < this.items.size(); k++)
        ((GalleryItem)this.items.get(k)).selected = true;
      // Only on-screen cells are changed here. Off-screen cells pick up the flags when the adapter
      // binds them.
      for (int j = 0; j < this.gridView.getChildCount(); j++)
      {
        ImageView check = (ImageView)this.gridView.getChildAt(j).findViewById(R.id.enable);
        check.setVisibility(View.VISIBLE);
        check.setBackgroundResource(R.drawable.enable_true);
      }
      this.selectAllButton.setBackgroundResource(R.drawable.reverse_all);
      return;

    case 2131165249:
      finish();
      return;

    case 2131165299:
      // Leaving edit mode clears the flags, hides the marks and restores the viewer click
      // listener.
      this.bottomBar.setVisibility(View.INVISIBLE);
      this.doneButton.setVisibility(View.INVISIBLE);
      this.selectAllButton.setBackgroundResource(R.drawable.select_all);
      this.editButton.setVisibility(View.VISIBLE);
      this.editMode = false;
      for (int m = 0; m < this.items.size(); m++)
        ((GalleryItem)this.items.get(m)).selected = false;
      setCheckVisible(true);
      this.gridView.setOnItemClickListener(new GalleryItemClickListener(this));
      return;

    case 2131165436:
      // Entering edit mode shows the marks on visible cells and makes taps toggle selection.
      this.editButton.setVisibility(View.INVISIBLE);
      this.bottomBar.setVisibility(View.VISIBLE);
      this.doneButton.setVisibility(View.VISIBLE);
      this.editMode = true;
      for (int m = 0; m < this.gridView.getChildCount(); m++)
        ((ImageView)this.gridView.getChildAt(m).findViewById(R.id.enable)).setVisibility(View.VISIBLE);
      this.gridView.setOnItemClickListener(new GallerySelectClickListener(this));
      return;

    default:
      return;
    }
  }

  /** One picture of the grid: its file, and whether it is selected in edit mode. */
  public static class GalleryItem
  {
    public String path;
    public boolean selected;
  }

  /** The items' pictures, with the check mark shown (and set) in edit mode. */
  public static class GalleryAdapter extends BaseAdapter
  {
    final LocalGalleryActivity activity;

    GalleryAdapter(LocalGalleryActivity activity)
    {
      this.activity = activity;
    }

    public int getCount()
    {
      return this.activity.items.size();
    }

    public Object getItem(int position)
    {
      return this.activity.items.get(position);
    }

    public long getItemId(int position)
    {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      View view = convertView != null ? convertView
        : LayoutInflater.from(this.activity).inflate(R.layout.local_gallery_item, parent, false);
      GalleryItem item = (GalleryItem)this.activity.items.get(position);
      // Thumbnails are cached by path in the application helper. On a miss the file is decoded
      // with 200 and 200 as the size arguments, and the result is cached unless decoding returned
      // null.
      Bitmap thumb = MTApplication.getHelper().get(item.path);
      if (thumb == null)
      {
        thumb = BitmapUtils.decodeScaledFile(item.path, 200F, 200F);
        if (thumb != null)
          MTApplication.getHelper().put(item.path, thumb);
      }
      ((ImageView)view.findViewById(R.id.local_gallery_image)).setImageBitmap(thumb);
      ImageView check = (ImageView)view.findViewById(R.id.enable);
      // Cells are recycled, so visibility and the check state are set on every bind from the
      // current flags.
      check.setVisibility(this.activity.editMode ? View.VISIBLE : View.INVISIBLE);
      check.setBackgroundResource(item.selected ? R.drawable.enable_true : R.drawable.enable_false);
      return view;
    }
  }

  /** Outside edit mode a tap shows the picture in the system viewer. */
  static class GalleryItemClickListener implements AdapterView.OnItemClickListener
  {
    final LocalGalleryActivity activity;

    GalleryItemClickListener(LocalGalleryActivity activity)
    {
      this.activity = activity;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      GalleryItem item = (GalleryItem)this.activity.items.get(position);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.fromFile(new File(item.path)), "image/*");
      try
      {
        this.activity.startActivity(intent);
      }
      catch (android.content.ActivityNotFoundException e)
      {
        // no viewer installed: nothing to show it with
      }
    }
  }

  /** In edit mode a tap selects or unselects the picture. */
  static class GallerySelectClickListener implements AdapterView.OnItemClickListener
  {
    final LocalGalleryActivity activity;

    GallerySelectClickListener(LocalGalleryActivity activity)
    {
      this.activity = activity;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      GalleryItem item = (GalleryItem)this.activity.items.get(position);
      // Only the tapped cell's mark is changed here; the flag keeps the mark correct when the cell
      // is rebound.
      item.selected = !item.selected;
      ImageView check = (ImageView)view.findViewById(R.id.enable);
      check.setVisibility(View.VISIBLE);
      check.setBackgroundResource(item.selected ? R.drawable.enable_true : R.drawable.enable_false);
    }
  }

  /** Remembers the first visible item, so a rebuilt grid comes back at the same place. */
  static class GalleryScrollListener implements AbsListView.OnScrollListener
  {
    final LocalGalleryActivity activity;

    GalleryScrollListener(LocalGalleryActivity activity)
    {
      this.activity = activity;
    }

    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
      // With no items, the previous position is kept.
      if (totalItemCount > 0)
        this.activity.scrollPosition = firstVisibleItem;
    }
  }

  /** After a layout with items, the grid is brought back to the remembered position. */
  static class GalleryLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
  {
    final LocalGalleryActivity activity;

    GalleryLayoutListener(LocalGalleryActivity activity)
    {
      this.activity = activity;
    }

    public void onGlobalLayout()
    {
      GridView grid = this.activity.gridView;
      // The grid jumps only when it has an adapter, the position still exists and the grid is not
      // already there, so later layout passes do not repeat the jump.
      if (grid.getAdapter() != null && grid.getCount() > this.activity.scrollPosition
          && grid.getFirstVisiblePosition() != this.activity.scrollPosition)
        grid.setSelection(this.activity.scrollPosition);
    }
  }
}
