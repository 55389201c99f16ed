package com.talsatec.mtll.main.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.util.DensityUtil;

/**
 * Gallery tab: a four-column grid with an empty-state view.
 */
public class BeautifulGalleryFragment extends SuperFragment
{
  GridView gridView;
  GalleryAdapter galleryAdapter;
  LinearLayout emptyView;
  int columnCount;
  int itemWidth;
  LayoutInflater inflater;
  private boolean loaded = true;
  private boolean visibleHint;
  Handler handler = new GalleryHandler(this);

  @Override
  public void onActivityCreated(Bundle paramBundle)
  {
    super.onActivityCreated(paramBundle);
    galleryAdapter = new GalleryAdapter(this);
    // four columns across the screen width minus 20dp padding
    itemWidth = (getActivity().getWindowManager().getDefaultDisplay().getWidth() - DensityUtil.dip2px(getActivity(), 20.0F)) / 4 - 3;
    gridView = ((GridView) getView().findViewById(R.id.gallery_view));
    gridView.setOnItemClickListener(new GalleryItemClickListener(this));
    gridView.setOnItemLongClickListener(new GalleryItemLongClickListener(this));
    emptyView = ((LinearLayout) getView().findViewById(R.id.empty_view));
    gridView.setAdapter(galleryAdapter);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle paramBundle)
  {
    this.inflater = inflater;
    return inflater.inflate(2130903154, null);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    LinearLayout emptyView = this.emptyView;
    // The gallery reloads on every resume.
    new LoadGalleryTask(this, (byte) 0).execute(new String[0]);
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    visibleHint = isVisibleToUser;
    // Every switch to visible starts another thread, on top of the task started in onResume.
    if (visibleHint)
    {
      new Thread(new GalleryLoadRunnable(this)).start();
    }
    super.setUserVisibleHint(isVisibleToUser);
  }
}
