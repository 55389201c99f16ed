/*
 * A fragment that lists the phone's pictures in a four-column grid of square thumbnails, newest
 * first. MediaStore is queried off the main thread in two ways: an AsyncTask on every resume, and
 * a plain thread each time the fragment becomes visible. Both deliver the list as message 0 to
 * GalleryHandler, which swaps it into the adapter and shows or hides the empty view. A tap sends
 * the picture to TemplateInfoActivity through the info manager. A long press opens it in the
 * system viewer.
 */
package com.talsatec.mtll.main.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.talsatec.mtll.R;
import com.talsatec.mtll.activity.info.TemplateInfoActivity;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.model.ImageItem;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.util.DensityUtil;
import com.talsatec.mtll.util.EventTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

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
  /**
   * Bound to the looper of the thread that creates the fragment. Results from both background
   * loads reach the views through it.
   */
  Handler handler = new GalleryHandler(this);

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    galleryAdapter = new GalleryAdapter(this);
    // four columns across the screen width minus 20dp padding
    itemWidth = (getActivity().getWindowManager().getDefaultDisplay().getWidth() - DensityUtil.dip2px(getActivity(), 20.0F)) / 4 - 3;
    gridView = ((GridView) getView().findViewById(R.id.gallery_view));
    gridView.setOnItemClickListener(new GalleryItemClickListener(this));
    gridView.setOnItemLongClickListener(new GalleryItemLongClickListener(this));
    emptyView = ((LinearLayout) getView().findViewById(R.id.empty_view));
    // Set after itemWidth is known, because getView reads it for every new cell.
    gridView.setAdapter(galleryAdapter);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState)
  {
    this.inflater = inflater;
    return inflater.inflate(2130903154, null);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    LinearLayout emptyView = this.emptyView;
    // A fresh query on each resume brings in pictures added while the fragment was away.
    new LoadGalleryTask(this).execute(new String[0]);
  }

  @Override
  public void setUserVisibleHint(boolean isVisibleToUser)
  {
    // May be called before the view exists. The handler then drops the result because the adapter
    // or view is still missing.
    visibleHint = isVisibleToUser;
    if (visibleHint)
    {
      // Each call with true starts a new thread, so quick toggles can run several queries; the
      // last message to arrive wins.
      new Thread(new GalleryLoadRunnable(this)).start();
    }
    super.setUserVisibleHint(isVisibleToUser);
  }

  /** Paths of the phone's pictures, newest first. */
  static List<String> queryImages(Context context)
  {
    List<String> paths = new ArrayList<String>();
    Cursor cursor = null;
    try
    {
      // Only the DATA (file path) column is read, ordered by DATE_MODIFIED descending.
      cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
          new String[] { MediaStore.Images.Media.DATA }, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");
      // A null cursor yields an empty list.
      while (cursor != null && cursor.moveToNext())
      {
        String path = cursor.getString(0);
        // Rows whose file no longer exists are skipped.
        if (path != null && new File(path).exists())
          paths.add(path);
      }
    }
    catch (Exception e)
    {
    }
    finally
    {
      // The cursor is closed whether the loop finished or threw. An exception leaves the list with
      // the paths read so far, possibly none.
      if (cursor != null)
        cursor.close();
    }
    return paths;
  }

  /** Square thumbnails of the pictures. */
  static class GalleryAdapter extends BaseAdapter
  {
    final BeautifulGalleryFragment fragment;
    List<String> paths = new ArrayList<String>();

    GalleryAdapter(BeautifulGalleryFragment fragment)
    {
      this.fragment = fragment;
    }

    public int getCount()
    {
      return paths.size();
    }

    public Object getItem(int position)
    {
      return paths.get(position);
    }

    public long getItemId(int position)
    {
      return position;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
      ImageView view = (ImageView) convertView;
      if (view == null)
      {
        view = new ImageView(parent.getContext());
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Cells are itemWidth squares, sized when the view is created; recycled views keep that
        // size.
        view.setLayoutParams(new AbsListView.LayoutParams(fragment.itemWidth, fragment.itemWidth));
      }
      ImageLoader loader = ImageLoader.getInstance();
      // The shared loader is set up with default settings on first use if nothing did so earlier.
      if (!loader.isInited())
        loader.init(ImageLoaderConfiguration.createDefault(parent.getContext().getApplicationContext()));
      loader.displayImage("file://" + paths.get(position), view);
      return view;
    }
  }

  /** A loaded list (obj) goes into the grid; an empty one shows the empty view. */
  static class GalleryHandler extends Handler
  {
    final BeautifulGalleryFragment fragment;

    GalleryHandler(BeautifulGalleryFragment fragment)
    {
      this.fragment = fragment;
    }

    @Override
    public void handleMessage(Message msg)
    {
      // Results that arrive before the grid exists, or after the view is gone, are dropped.
      if (fragment.galleryAdapter == null || fragment.getView() == null)
        return;
      // The list is replaced, not merged, so the grid always shows the latest query.
      fragment.galleryAdapter.paths = (List<String>) msg.obj;
      fragment.galleryAdapter.notifyDataSetChanged();
      fragment.emptyView.setVisibility(fragment.galleryAdapter.paths.isEmpty() ? View.VISIBLE : View.GONE);
    }
  }

  /** Opens the picture in the editor. */
  static class GalleryItemClickListener implements AdapterView.OnItemClickListener
  {
    final BeautifulGalleryFragment fragment;

    GalleryItemClickListener(BeautifulGalleryFragment fragment)
    {
      this.fragment = fragment;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      ImageItem item = new ImageItem();
      // The position indexes the adapter's current list, the one the grid was drawn from.
      item.setPath(fragment.galleryAdapter.paths.get(position));
      item.setType(3);
      List items = new ArrayList();
      items.add(item);
      MTApplication.getInfoManager().setItems(items);
      // Type 3 and request 22 match the camera flow in BeautifulFragment.
      fragment.getActivity().startActivityForResult(new Intent(fragment.getActivity(), TemplateInfoActivity.class), 22);
      EventTracker.onEvent(fragment.getActivity(), "beautiful_gallery_item");
    }
  }

  /** Shows the picture full size in the system viewer. */
  static class GalleryItemLongClickListener implements AdapterView.OnItemLongClickListener
  {
    final BeautifulGalleryFragment fragment;

    GalleryItemLongClickListener(BeautifulGalleryFragment fragment)
    {
      this.fragment = fragment;
    }

    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.fromFile(new File(fragment.galleryAdapter.paths.get(position))), "image/*");
      // With no app able to show images the start throws. The error is ignored and the long press
      // still counts as handled.
      try
      {
        fragment.startActivity(intent);
      }
      catch (Exception e)
      {
      }
      return true;
    }
  }

  static class LoadGalleryTask extends AsyncTask<String, Void, List<String>>
  {
    final BeautifulGalleryFragment fragment;

    LoadGalleryTask(BeautifulGalleryFragment fragment)
    {
      this.fragment = fragment;
    }

    @Override
    protected List<String> doInBackground(String... params)
    {
      // If the fragment has no activity, an empty list is returned instead of a query.
      Context context = fragment.getActivity();
      return context == null ? new ArrayList<String>() : queryImages(context);
    }

    @Override
    protected void onPostExecute(List<String> paths)
    {
      // onPostExecute already runs on the main thread. The result still goes through the handler
      // so both load paths share one update routine.
      fragment.handler.sendMessage(fragment.handler.obtainMessage(0, paths));
    }
  }

  static class GalleryLoadRunnable implements Runnable
  {
    final BeautifulGalleryFragment fragment;

    GalleryLoadRunnable(BeautifulGalleryFragment fragment)
    {
      this.fragment = fragment;
    }

    public void run()
    {
      Context context = fragment.getActivity();
      // Posts nothing when the fragment has no activity.
      if (context != null)
        fragment.handler.sendMessage(fragment.handler.obtainMessage(0, queryImages(context)));
    }
  }
}
