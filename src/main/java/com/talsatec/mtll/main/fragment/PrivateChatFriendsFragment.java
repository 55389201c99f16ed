/*
 * Shows the current user's friends as an alphabetical list grouped under letter headers, with a
 * secretary row under "#", a side bar for jumping between letters and a swipe delete button.
 * refreshList reads UserManager's cached friends, gets a sorted array mixing header letters and
 * pinyin keys from getPinyinSet, turns it into rows with buildFriendList and records each header's
 * position in sectionIndexMap for the side bar. loadFriends asks UserManager to reload, and its
 * callback calls refreshList whether loading succeeds or fails. Header rows are bare UserInfo
 * objects holding only a nickname, so the listeners recognise them by a null user id.
 */
package com.talsatec.mtll.main.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeUser;
import com.talsatec.mtll.R;
import com.talsatec.mtll.app.SuperFragment;
import com.talsatec.mtll.main.model.UserInfo;
import com.talsatec.mtll.main.coustom.SwipeMenu.SwipeMenuItem;
import com.talsatec.mtll.main.coustom.SwipeMenu.SwipeMenuListView;
import com.talsatec.mtll.main.coustom.SwipeMenu.SwipeMenu;
import com.talsatec.mtll.main.util.PinyinUtils;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.main.fragment.adapter.FriendsListAdapter;
import com.talsatec.mtll.privatechat.activity.ChatPageActivity;
import com.talsatec.mtll.view.SideBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

public class PrivateChatFriendsFragment extends SuperFragment {

    /**
     * The 27 side-bar keys; refreshList looks each one up among row nicknames to build
     * sectionIndexMap.
     */
    private final String[] sectionLetters = new String[]{"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    /**
     * Also stores each friend's full pinyin on its UserInfo, which buildFriendList then matches
     * against.
     */
    private final static String[] getPinyinSet(List friends) {
        TreeSet set = new TreeSet();

        // "#" is in every array, so every list gets the "#" header and the secretary row even with
        // no friends.
        set.add("#");

        for (Iterator friendIterator = friends.iterator(); friendIterator.hasNext(); ) {
            UserInfo user = (UserInfo) friendIterator.next();

            set.add(PinyinUtils.toPinyinLetters(user.getNickname()).substring(0, 1));
        }

        // One slot per distinct first letter (the TreeSet drops duplicates) plus one per friend;
        // friends with equal pinyin keep separate entries.
        String[] letters = new String[set.size() + friends.size()];

        int index = 0;

        Iterator letterIterator = set.iterator();

        while (letterIterator.hasNext()) {
            letters[index] = (String) letterIterator.next();
            ++index;
        }

        String[] nicknames = new String[friends.size()];

        for (index = 0; index < friends.size(); ++index) {
            ((UserInfo) friends.get(index)).setPinyin(PinyinUtils.toPinyin(((UserInfo) friends
                    .get(index)).getNickname().toString()));

            nicknames[index] = PinyinUtils.toPinyin(((UserInfo) friends.get(index))
                    .getNickname().toString());
        }

        // Pinyin keys fill the slots after the letters, ahead of the combined sort.
        System.arraycopy(nicknames, 0, letters, set.size(), nicknames.length);

        // Example: if toPinyinLetters gives "L" and "Z" and the pinyins are "lisi" and "zhangsan",
        // the result is #, L, lisi, Z, zhangsan. The sort is stable, so a letter stays ahead of an
        // equal-ignoring-case one-letter pinyin.
        Arrays.sort(letters, String.CASE_INSENSITIVE_ORDER);

        return letters;
    }

    /**
     * A one-letter entry is a header row named by the letter, unless it follows its own header
     * (then it is a friend's pinyin). Other entries add the friends with that pinyin.
     */
    private final static List buildFriendList(String[] sectionLetters,
                                              List friendInfos) {
        List sortedFriends = new ArrayList();

        for (int i = 0; i < sectionLetters.length; ++i) {

            if (!isSectionHeader(sectionLetters, i)) {

                for (int j = 0; j < friendInfos.size(); ++j) {

                    if (sectionLetters[i].equals(((UserInfo) friendInfos
                            .get(j)).getPinyin())) {
                        // A key adds every friend with that pinyin, but only at the first key of a
                        // run: for keys lisi, lisi the first adds both friends and the second adds
                        // none, so no friend appears twice.
                        if (i == 0) {
                            sortedFriends.add(friendInfos.get(j));
                        } else if (isSectionHeader(sectionLetters, i - 1) || !sectionLetters[i]
                                .equals(sectionLetters[(i - 1)]))
                            sortedFriends.add(friendInfos.get(j));
                    }
                }
            } else {
                // Header rows carry only the letter as nickname and no user id.
                UserInfo sectionUserInfo = new UserInfo();

                sectionUserInfo.setNickname(sectionLetters[i]);

                sortedFriends.add(sectionUserInfo);

                if ("#".equals(sectionLetters[i])) {
                    UserInfo secrectary = new UserInfo();
                    secrectary.setUserId("-1");
                    secrectary.setNickname("美聊小秘书");
                    sortedFriends.add(secrectary);
                }
            }
        }

        return sortedFriends;
    }

    /**
     * A one-letter entry is a header unless it follows its own header, which sorts first.
     */
    private static boolean isSectionHeader(String[] letters, int i) {
        // Example: in #, A, a, the entry "a" at index 2 equals "A" ignoring case, so it is a
        // friend key and not a header.
        return letters[i].length() == 1
                && (i == 0 || !letters[i].equalsIgnoreCase(letters[i - 1]));
    }

    /**
     * 为好友列表的侧滑菜单添加删除按钮
     */
    static void addDeleteMenuItem(PrivateChatFriendsFragment fragment, SwipeMenu menu) {
        SwipeMenuItem deleteItem = new SwipeMenuItem(fragment.getActivity());
        deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
        // 70 dp becomes pixels through the display density, for example 140 px at density 2.0.
        deleteItem.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70.0F,
                fragment.getResources().getDisplayMetrics()));
        deleteItem.setTitle("删除");
        deleteItem.setTitleColor(fragment.getResources().getColor(android.R.color.white));
        menu.addMenuItem(deleteItem);
    }

    /**
     * 侧边栏覆盖层
     */
    private TextView overlayText;

    /**
     * 列表头部布局
     */
    private LinearLayout headerLayout;

    /**
     * 联系人中小秘书的ID
     */
    public final String secretaryId = "-1";

    SwipeMenuListView friendListView;

    FriendsListAdapter friendsAdapter;

    LayoutInflater layoutInflater;

    /**
     * 侧边栏索引
     */
    private SideBar sideBar;

    private boolean sectionLoaded = false;

    /**
     * Maps a side-bar letter to its header's position in the list; replaced on each refreshList
     * and null before the first one.
     */
    HashMap sectionIndexMap;


    /**
     * FriendsLoadCallback redraws on both success and failure, so the cached friends are shown
     * either way.
     */
    private void loadFriends() {

        UserManager.loadFriends(UserManager.getCurrentUser()
                .getUserId(), new FriendsLoadCallback(this));
    }

    @SuppressWarnings("unchecked")
    final void refreshList() {
        // Callbacks and tasks can arrive after detachment or before onActivityCreated binds the
        // list; both cases return without touching views.
        if (getActivity() == null) {
            return;
        }
        if (friendListView == null) {
            return;
        }
        List allFriends = UserManager.getFriends();

        // No cached friends counts as an empty list, which leaves only the "#" header and the
        // secretary row.
        if (allFriends == null) {
            allFriends = new ArrayList();
        }

        String[] sectionLetters = getPinyinSet(allFriends);

        List sortedFriends = buildFriendList(sectionLetters, allFriends);

        sectionIndexMap = new HashMap();

        // Example: rows #, secretary, L, lisi, Z, zhangsan give # to 0, L to 2 and Z to 4; letters
        // with no header get no entry.
        for (int i = 0; i < this.sectionLetters.length; ++i) {
            for (int j = 0; j < sortedFriends.size(); ++j) {
                if (((UserInfo) sortedFriends.get(j)).getNickname().equals(
                        this.sectionLetters[i])) {
                    sectionIndexMap.put(this.sectionLetters[i], j);
                }
            }
        }
        // The adapter is created once per list view and then only receives new data.
        if (friendsAdapter == null) {
            friendsAdapter = new FriendsListAdapter(this, sortedFriends);
            friendListView.setAdapter(friendsAdapter);
        } else {
            friendsAdapter.updateFriends(sortedFriends);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        layoutInflater = this.getLayoutInflater(savedInstanceState);

        friendListView = (SwipeMenuListView) getView().findViewById(
                R.id.preview_list);
        // Views were just inflated anew, so the next refreshList must create and attach a fresh
        // adapter to this list view instead of updating the old one.
        friendsAdapter = null;

        FriendsSwipeMenuCreator creator = new FriendsSwipeMenuCreator(
                this);

        friendListView.setMenuCreator(creator);
        friendListView.setSwipeListener(new FriendsSwipeListener(this));
        friendListView.setOnItemClickListener(new FriendItemClickListener(this));

        headerLayout = (LinearLayout) getView().findViewById(
                R.id.item_personal_preview_header_layout);

        // Fully transparent background for the list header.
        headerLayout.setBackgroundColor(Color.parseColor("#00ffffff"));
        overlayText = (TextView) getView().findViewById(
                R.id.personal_preview_dialog);
        // The letter overlay starts hidden and is handed to the side bar below.
        overlayText.setVisibility(View.GONE);

        sideBar = (SideBar) getView().findViewById(R.id.sidrbar);
        sideBar.setTextView(overlayText);
        sideBar.setOnTouchingLetterChangedListener(new SideBarTouchListener(this));

        // The task's only effect is a refreshList on the main thread, which shows the cached
        // friends after this setup returns.
        new LoadFriendsTask(PrivateChatFriendsFragment.this).execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2130903160, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume asks UserManager to reload, and the callback redraws.
        loadFriends();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Becoming visible redraws at once from the cache and then requests a reload;
        // refreshList's guards cover a hint that arrives before the views exist.
        if (isVisibleToUser) {
            refreshList();
            loadFriends();
        }
    }

    /** The friends are known: the list is rebuilt. */
    static class FriendsLoadCallback implements UserManager.Callback {
        final PrivateChatFriendsFragment fragment;

        FriendsLoadCallback(PrivateChatFriendsFragment fragment) {
            this.fragment = fragment;
        }

        public void onSuccess(Object result) {
            fragment.refreshList();
        }

        /**
         * A failed load still redraws, so the list shows whatever UserManager currently holds.
         */
        public void onFailure(String message) {
            fragment.refreshList();
        }
    }

    /** Every row gets the delete button. */
    static class FriendsSwipeMenuCreator implements SwipeMenuListView.OnMenuCreateListener {
        final PrivateChatFriendsFragment fragment;

        FriendsSwipeMenuCreator(PrivateChatFriendsFragment fragment) {
            this.fragment = fragment;
        }

        public void create(SwipeMenu menu) {
            addDeleteMenuItem(fragment, menu);
        }
    }

    /** Delete: the friend is removed (headers and the secretary stay). */
    static class FriendsSwipeListener implements SwipeMenuListView.OnSwipeListener {
        final PrivateChatFriendsFragment fragment;

        FriendsSwipeListener(PrivateChatFriendsFragment fragment) {
            this.fragment = fragment;
        }

        public void onMenuItemClick(int position, SwipeMenu menu, int index) {
            UserInfo friend = (UserInfo) fragment.friendsAdapter.getItem(position);
            // Header rows have no user id and the secretary has secretaryId, so both are skipped.
            // index is not read because each menu holds only the one delete item.
            if (friend.getUserId() == null || fragment.secretaryId.equals(friend.getUserId())) {
                return;
            }
            // Removal is requested from GotyeAPI and from UserManager, then the list is rebuilt
            // without waiting for any reply.
            GotyeAPI.getInstance().reqRemoveFriend(new GotyeUser(friend.getUserId()));
            UserManager.removeFriend(friend.getUserId());
            fragment.refreshList();
        }
    }

    /** A friend's row opens the chat with that friend. */
    static class FriendItemClickListener implements AdapterView.OnItemClickListener {
        final PrivateChatFriendsFragment fragment;

        FriendItemClickListener(PrivateChatFriendsFragment fragment) {
            this.fragment = fragment;
        }

        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            UserInfo friend = (UserInfo) fragment.friendsAdapter.getItem(position);
            // Header rows have no user id and do nothing; the secretary row has one, so it opens a
            // chat as well.
            if (friend.getUserId() == null) {
                return;
            }
            Intent intent = new Intent(fragment.getActivity(), ChatPageActivity.class);
            intent.putExtra("user", new GotyeUser(friend.getUserId()));
            intent.putExtra("is_temp_talk", false);
            intent.putExtra("from", "friends");
            fragment.startActivity(intent);
        }
    }

    /** A letter of the side bar jumps to its header. */
    static class SideBarTouchListener implements SideBar.OnTouchingLetterChangedListener {
        final PrivateChatFriendsFragment fragment;

        SideBarTouchListener(PrivateChatFriendsFragment fragment) {
            this.fragment = fragment;
        }

        public void onTouchingLetterChanged(String letter) {
            // Touches before the first refreshList find no map; a letter with no header in this
            // list gives null and is ignored.
            if (fragment.sectionIndexMap == null) {
                return;
            }
            Integer position = (Integer) fragment.sectionIndexMap.get(letter);
            if (position != null) {
                fragment.friendListView.setSelection(position);
            }
        }
    }

    /** Shows the friends known so far as soon as the page is up. */
    static class LoadFriendsTask extends AsyncTask<Void, Void, Void> {
        final PrivateChatFriendsFragment fragment;

        LoadFriendsTask(PrivateChatFriendsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Nothing is done in the background; the task only defers refreshList to onPostExecute
            // on the main thread.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            fragment.refreshList();
        }
    }
}
