package com.talsatec.mtll.activity.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.parent.SuperActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared gallery screen with an edit mode for multi-select. The hooks onPrepare, onIntentResult
 * and onSend do nothing here. initViews must run before refreshGrid or onClick.
 */
public class LocalGalleryActivity extends SuperActivity
  implements View.OnClickListener
{
  public List items = new ArrayList();
  public GalleryAdapter adapter;

  boolean editMode = false;
  private Button editButton;
  private LinearLayout bottomBar;
  private Button doneButton;
  public Button selectAllButton;
  private Button actionButton;

  public int requestCode;
  public int index = 0;
  public ImageView emptyView;
  public com.talsatec.mtll.util.ActivityHelper dataHelper;
  public ProgressDialog progressDialog;
  GridView gridView;
  int scrollPosition;
  
  private Button closeButton;
  public ImageView editIcon;

  // true hides the check marks, false shows them; both reset them to unchecked
  private void setCheckVisible(boolean paramBoolean)
  {
    // Only child views currently attached to the grid are updated. Items without a view keep no
    // check state here.
    for (int i = 0; i < this.gridView.getChildCount(); i++)
    {
      ImageView localImageView = (ImageView)this.gridView.getChildAt(i).findViewById(R.id.enable);
      if (paramBoolean)
        localImageView.setVisibility(4);
      else
        localImageView.setVisibility(0);
      localImageView.setBackgroundResource(R.drawable.enable_false);
    }
  }

  public void onPrepare()
  {
  }

  public void onIntentResult(Intent paramIntent)
  {
  }

  public void onSend()
  {
  }

  public final void initViews()
  {
    setContentView(R.layout.activity_gallery);
    this.emptyView = ((ImageView)findViewById(R.id.empty));
    this.closeButton = ((Button)findViewById(R.id.back));
    this.closeButton.setOnClickListener(this);
    this.editIcon = ((ImageView)findViewById(R.id.edit_icon));
    this.editButton = ((Button)findViewById(R.id.edit_button));
    this.editButton.setOnClickListener(this);
    this.doneButton = ((Button)findViewById(R.id.done));
    this.doneButton.setOnClickListener(this);
    this.bottomBar = ((LinearLayout)findViewById(R.id.bottom_bar));
    this.selectAllButton = ((Button)findViewById(R.id.select_all));
    this.selectAllButton.setOnClickListener(this);
    this.actionButton = ((Button)findViewById(R.id.action));
    this.actionButton.setOnClickListener(this);
    this.gridView = ((GridView)findViewById(R.id.grid));
    this.gridView.setOnScrollListener(new GalleryScrollListener(this));
    this.gridView.getViewTreeObserver().addOnGlobalLayoutListener(new GalleryLayoutListener(this));
    this.progressDialog = new ProgressDialog(this);
  }

  public final void refreshGrid()
  {
    // An empty item list shows the empty placeholder.
    if (this.items.size() == 0)
      this.emptyView.setVisibility(0);
    else
      this.emptyView.setVisibility(8);
    this.adapter = new GalleryAdapter(this);
    this.gridView.setAdapter(this.adapter);
    // Each refresh installs the normal item-click listener.
    this.gridView.setOnItemClickListener(new GalleryItemClickListener(this));
  }

  protected void onActivityResult(int request, int resultCode, Intent paramIntent)
  {
    // A non-null result carrying is_send closes this screen with RESULT_OK as well. Any other data
    // goes to onIntentResult.
    if ((-1 == resultCode) || (this.requestCode == request))
      if (paramIntent != null)
        if (paramIntent.getBooleanExtra("is_send", false))
        {
          setResult(-1);
          finish();
        }
        else
        {
          onIntentResult(paramIntent);
        }
    return;
  }

  public void onClick(View paramView)
  {
    switch (paramView.getId())
    {
    case 2131165247:
      onSend();
      return;

    case 2131165248:
      // Counts the selected items. An empty list counts 0 == 0, so it takes the clear branch.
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
        setCheckVisible(false);
        this.selectAllButton.setBackgroundResource(R.drawable.select_all);
        return;
      }
      // Marks every item as selected, but only the attached child views get a visible check.
      for (int k = 0; k < this.items.size(); k++)
        ((GalleryItem)this.items.get(k)).selected = true;
      for (int j = 0; j < this.gridView.getChildCount(); j++)
      {
        ImageView localImageView = (ImageView)this.gridView.getChildAt(j).findViewById(R.id.enable);
        localImageView.setVisibility(0);
        localImageView.setBackgroundResource(R.drawable.enable_true);
      }
      this.selectAllButton.setBackgroundResource(R.drawable.reverse_all);
      return;

    case 2131165249:
      finish();
      return;

    case 2131165299:
      // Leaving edit mode clears every selection, hides the checks, and restores the normal click
      // listener.
      this.bottomBar.setVisibility(4);
      this.doneButton.setVisibility(4);
      this.selectAllButton.setBackgroundResource(R.drawable.select_all);
      this.editButton.setVisibility(0);
      this.editMode = false;
      for (int m = 0; m < this.items.size(); m++)
        ((GalleryItem)this.items.get(m)).selected = false;
      setCheckVisible(true);
      this.gridView.setOnItemClickListener(new GalleryItemClickListener(this));
      return;

    case 2131165436:
      // Entering edit mode shows the checks on attached children. Existing selections are kept.
      this.editButton.setVisibility(4);
      this.bottomBar.setVisibility(0);
      this.doneButton.setVisibility(0);
      this.editMode = true;
      for (int m = 0; m < this.gridView.getChildCount(); m++)
        ((ImageView)this.gridView.getChildAt(m).findViewById(R.id.enable)).setVisibility(0);
      this.gridView.setOnItemClickListener(new GallerySelectClickListener(this));
      return;

    default:
      return;
    }
  }
}
