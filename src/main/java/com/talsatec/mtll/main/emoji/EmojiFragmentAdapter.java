package com.talsatec.mtll.main.emoji;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * One EmojiFragment per registry page. The count and the items both read the registry, so it has
 * to stay the same while the pager is using it.
 */
@SuppressLint("NewApi")
public class EmojiFragmentAdapter extends FragmentStatePagerAdapter
{
  private EditText editText;
  public EmojiFragmentAdapter(FragmentManager fm, EditText editText)
  {
    super(fm);
    this.editText = editText;
  }

  @Override
  public int getCount()
  {
    return EmojiPageRegistry.getPages().size();
  }

  @Override
  public Fragment getItem(int position)
  {
    // A new fragment on every call, sharing the single EditText given to this adapter.
    EmojiFragment fragment = new EmojiFragment();
    EmojiPageData pageData = (EmojiPageData) EmojiPageRegistry.getPages().get(position);
    fragment.setPageData(pageData, editText);
    // The page index stays with the fragment, so one restored from saved state reads its own page
    Bundle args = new Bundle();
    args.putInt("page", position);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position)
  {
    // A fragment restored from saved state was never given the EditText, so each page gets it here
    EmojiFragment fragment = (EmojiFragment) super.instantiateItem(container, position);
    fragment.setPageData((EmojiPageData) EmojiPageRegistry.getPages().get(position), editText);
    return fragment;
  }

}
