package com.talsatec.mtll.main.emoji;

import android.annotation.SuppressLint;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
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
    return fragment;
  }

}
