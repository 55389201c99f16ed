/*
 * Shows the current user's temporary chat sessions, meaning sessions that are neither group chats
 * nor chats with friends. On each resume, loadSessions first shows a stored list and then asks
 * UserManager for the friend list. Whether that request succeeds or fails, refreshSessions reads
 * the Gotye session list, drops group and friend sessions and starts one UserInfoTask per
 * remaining user. It then has buildSessionVos turn the sessions into NearMessagesVo rows, which
 * are saved to preferences and given to the shared adapter. Incoming messages and swipe deletes
 * run refreshSessions again.
 */
package com.talsatec.mtll.privatechat.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.gotye.api.GotyeAPI;
import com.gotye.api.GotyeChatTarget;
import com.gotye.api.GotyeChatTargetType;
import com.gotye.api.GotyeDelegate;
import com.gotye.api.GotyeGroup;
import com.gotye.api.GotyeMessage;
import com.gotye.api.GotyeMessageType;
import com.gotye.api.GotyeUser;
import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.main.activity.GotyeActivity;
import com.talsatec.mtll.main.coustom.SwipeMenu.SwipeMenu;
import com.talsatec.mtll.main.coustom.SwipeMenu.SwipeMenuItem;
import com.talsatec.mtll.main.coustom.SwipeMenu.SwipeMenuListView;
import com.talsatec.mtll.main.user.UserManager;
import com.talsatec.mtll.main.manager.message.CardMessageUtil;
import com.talsatec.mtll.main.model.UserInfo;
import com.talsatec.mtll.nativecode.NearMessagesVo;
import com.talsatec.mtll.util.AppPreferences;

import java.util.ArrayList;
import java.util.List;

public class TempSessionsActivity extends GotyeActivity {

    SwipeMenuListView listView;

    LayoutInflater inflater;

    /**
     * Created the first time rows arrive, by loadSessions or refreshSessions, and updated with
     * setList after that. The swipe listener and UserInfoTask read rows back from it by position
     * or by iterating its list.
     */
    com.talsatec.mtll.privatechat.adapter.SessionListAdapter adapter;

    /**
     * Source of the session list, last messages, unread counts and deletes; the static helpers
     * reach it through the activity instance.
     */
    GotyeAPI api2 = GotyeAPI.getInstance();

    private TextView titleView;
    private TextView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_sessions);

        // Stored in the inherited delegate field because onDestroy removes that same object;
        // without removal, messages would keep rebuilding the list of a destroyed screen.
        this.delegate = new MessageListener(this);
        api2.addListener(delegate);

        inflater = this.getLayoutInflater();

        backButton = (TextView) this.findViewById(R.id.topbar_back_txt);
        titleView = (TextView) this.findViewById(R.id.title_txt);
        listView = (SwipeMenuListView) findViewById(R.id.chatlist);
        // Every row gets the same swipe menu. Swipe actions and row taps go to the nested listener
        // classes, each holding this activity.
        DeleteMenuCreator mCreator = new DeleteMenuCreator(this);
        listView.setMenuCreator(mCreator);
        listView.setSwipeListener(new SwipeMenuListener(this));
        listView.setOnItemClickListener(new ItemClickListener(this));

        backButton.setOnClickListener(this);
        backButton.setVisibility(View.VISIBLE);
        titleView.setText("临时消息");

    }

    // 加载会话列表框数据
    public final void loadSessions() {

        // 获取本地缓存数据
        String str1 = MTApplication.getUserManager().getTempSessions();
        // A null or empty result leaves the screen as it is. Otherwise the stored rows are shown
        // at once, before the friend request below returns and a rebuild follows.
        List list = com.a.a.a_2.b(str1, NearMessagesVo.class);

        if (list != null && list.size() > 0) {
            if (adapter == null) {
                adapter = new com.talsatec.mtll.privatechat.adapter.SessionListAdapter(this, list);
                listView.setAdapter(adapter);
            } else {
                adapter.setList(list);
            }
        }


        // 加载最新数据
        UserManager.loadFriends(UserManager.getCurrentUser().getUserId(), new SessionsLoadCallback(this));


    }

    /**
     * Runs on every return to this screen, so the list is reloaded each time and not only at
     * creation.
     */
    protected void onResume() {
        super.onResume();
        this.loadSessions();
    }

    /**
     * Turns Gotye chat targets into display rows in the same order. Group rows take id, type, name
     * and icon from the group detail. User rows take the Gotye name, the user id and avatar from
     * UserManager, and a display name. Every row gets the last message time, a preview text and
     * the unread count. The finished list is also written to preferences under the current user's
     * id followed by _TEMP_SESSION_MYFRIEND_LIST_.
     */
    final List buildSessionVos(List list) {

        List vos = new ArrayList();

        for (int i = 0; i < list.size(); i++) {
            String content = "";
            NearMessagesVo vo = new NearMessagesVo();
            GotyeChatTarget target = (GotyeChatTarget) list.get(i);

            if (GotyeChatTargetType.GotyeChatTargetTypeGroup == target.getType()) {

                GotyeGroup grp_detail = GotyeAPI.getInstance().getGroupDetail((GotyeGroup) list.get(i), false);

                vo.setId(grp_detail.getGroupID());
                vo.setType(grp_detail.getType());
                vo.setNickName(grp_detail.getGroupName());

                GotyeMessage lastMsg = api2.getLastMessage((GotyeChatTarget) list.get(i));

                // Preview rules: a card message shows [名片] only when its parsed type is "4" and
                // stays empty otherwise. Text shows the text itself, and image, audio and
                // user-data messages get fixed labels. With no last message, the preview is empty
                // and no time is set.
                if (lastMsg != null) {
                    vo.setCreatTime(lastMsg.getDate());
                    if (CardMessageUtil.isCardMessage(lastMsg)) {
                        if ("4".equals(CardMessageUtil.parse(lastMsg).getType()))
                            content = "[名片]";
                    } else if (lastMsg.getType() == GotyeMessageType.GotyeMessageTypeText)
                        content = lastMsg.getText();
                    else if (lastMsg.getType() == GotyeMessageType.GotyeMessageTypeImage)
                        content = "图片消息";
                    else if (lastMsg.getType() == GotyeMessageType.GotyeMessageTypeAudio)
                        content = "语音消息";
                    else if (lastMsg.getType() == GotyeMessageType.GotyeMessageTypeUserData)
                        content = "自定义消息";
                }
                vo.setMsgContent(content);
                if (grp_detail.getIcon() != null)
                    vo.setPicPath(grp_detail.getIcon().getPath());

                vo.setCount(api2.getUnreadMessageCount((GotyeChatTarget) list.get(i)));
            } else if (GotyeChatTargetType.GotyeChatTargetTypeUser == target.getType()) {

                GotyeMessage lastMsg = api2.getLastMessage((GotyeChatTarget) list.get(i));
                vo.setType(((GotyeChatTarget) list.get(i)).getType());
                // Same preview and time rules as the group branch above.
                if (lastMsg != null) {
                    vo.setCreatTime(lastMsg.getDate());

                    if (CardMessageUtil.isCardMessage(lastMsg)) {
                        if ("4".equals(CardMessageUtil.parse(lastMsg).getType()))
                            content = "[名片]";
                    } else if (lastMsg.getType() == GotyeMessageType.GotyeMessageTypeText)
                        content = lastMsg.getText();
                    else if (lastMsg.getType() == GotyeMessageType.GotyeMessageTypeImage)
                        content = "图片消息";
                    else if (lastMsg.getType() == GotyeMessageType.GotyeMessageTypeAudio)
                        content = "语音消息";
                    else if (lastMsg.getType() == GotyeMessageType.GotyeMessageTypeUserData)
                        content = "自定义消息";
                }

                vo.setMsgContent(content);

                // The user id comes from this record, and friendship and the remark are looked up
                // by that id.
                UserInfo mfUserInfo = UserManager.getUserInfo(((GotyeChatTarget) list.get(i)).getName());

                // 真实用户名字
                vo.setName(((GotyeChatTarget) list.get(i)).getName());

                String userId = mfUserInfo.getUserId();
                vo.setUserId(userId);

                String remarkName = "";
                if (UserManager.isFriend(userId))
                    remarkName = UserManager.getFriend(userId).getRemark();

                // The display name is chosen here. A friend whose remark is "Boss" shows "Boss". A
                // friend with a null or empty remark, or any non-friend, shows the nickname.
                if (remarkName == null || remarkName.length() <= 0)
                    remarkName = mfUserInfo.getNickname();

                vo.setNickName(remarkName);
                vo.setPicPath(mfUserInfo.getAvatarPath());
                vo.setCount(api2.getUnreadMessageCount((GotyeChatTarget) list.get(i)));
            }
            vos.add(vo);
        }
        String userId = UserManager.getCurrentUser().getUserId();
        AppPreferences prefs = MTApplication.getUserManager();
        String strFriendList = com.a.a.a_2.a(vos);
        // commit writes synchronously, so every rebuild waits for this preference write before
        // returning the rows.
        prefs
                .getEditor()
                .putString(
                        userId + "_TEMP_SESSION_MYFRIEND_LIST_",
                        strFriendList).commit();
        return vos;
    }

    // 给列表项添加删除按钮
    static void addDeleteItem(TempSessionsActivity activity, SwipeMenu menu) {
        SwipeMenuItem deleteItem = new SwipeMenuItem(activity);
        deleteItem.setBackground(new ColorDrawable(Color.rgb(249, 63, 37)));
        // applyDimension scales 70 dp by the screen density. On a density 2.0 screen the delete
        // button is 140 px wide, and the int cast truncates any fraction.
        deleteItem.setWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70.0F,
                activity.getResources().getDisplayMetrics()));
        deleteItem.setTitle("删除");
        deleteItem.setTitleColor(activity.getResources().getColor(android.R.color.white));
        menu.addMenuItem(deleteItem);
    }

    /**
     * Rebuilds the rows from the live session list. A null list becomes an empty one, so
     * buildSessionVos still runs and an existing adapter is emptied.
     */
    static void refreshSessions(TempSessionsActivity activity) {
        List sessionList = activity.api2.getSessionList();
        if (sessionList == null) {
            sessionList = new ArrayList();
        } else {
            // 去掉群聊和好友会话，只保留临时会话
            for (int i = 0; i < sessionList.size(); i++) {
                GotyeChatTarget target = (GotyeChatTarget) sessionList.get(i);
                if (GotyeChatTargetType.GotyeChatTargetTypeGroup == target.getType()) {
                    // Removing an item shifts the later items down one place, so i is stepped back
                    // to check the item that moved into slot i. Example: removing index 1 of [A,
                    // G, B] puts B at index 1, which the next pass then checks instead of
                    // skipping.
                    sessionList.remove(i);
                    i--;
                } else if (UserManager.isFriend(((GotyeChatTarget) sessionList.get(i)).getName())) {
                    sessionList.remove(i);
                    i--;
                } else {
                    // Started for each kept session on every refresh. Each task later patches the
                    // rows that carry this name.
                    new UserInfoTask(activity).execute(new String[]{((GotyeChatTarget) sessionList.get(i)).getName()});
                }
            }
        }
        List list = activity.buildSessionVos(sessionList);
        // Same create-or-update rule as loadSessions, so both paths share one adapter and one
        // ListView binding.
        if (activity.adapter == null) {
            activity.adapter = new com.talsatec.mtll.privatechat.adapter.SessionListAdapter(activity, list);
            activity.listView.setAdapter(activity.adapter);
        } else {
            activity.adapter.setList(list);
        }
    }

    public void onDestroy() {
        if (api2 != null && this.delegate != null) {
            // Detaching before teardown stops incoming messages from reaching this activity.
            api2.removeListener(this.delegate);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the back text is handled, and it closes the screen.
        switch (v.getId()) {
            case R.id.topbar_back_txt:
                this.finish();
                break;

            default:
                break;
        }
    }

    /** A message that comes in rebuilds the list. */
    static class MessageListener extends GotyeDelegate {
        private final TempSessionsActivity activity;

        MessageListener(TempSessionsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onReceiveMessage(GotyeMessage message) {
            // Any incoming message triggers a full rebuild, even one from a group or friend chat
            // that this list filters out.
            refreshSessions(activity);
        }
    }

    /** Every row gets a delete button. */
    static class DeleteMenuCreator implements SwipeMenuListView.OnMenuCreateListener {
        private final TempSessionsActivity activity;

        DeleteMenuCreator(TempSessionsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void create(SwipeMenu menu) {
            addDeleteItem(activity, menu);
        }
    }

    /** The delete button takes the session off the list (its messages stay). */
    static class SwipeMenuListener implements SwipeMenuListView.OnSwipeListener {
        private final TempSessionsActivity activity;

        SwipeMenuListener(TempSessionsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onMenuItemClick(int position, SwipeMenu menu, int index) {
            // position indexes the adapter rows. The session is removed by user name only, which
            // matches the user sessions that refreshSessions keeps.
            NearMessagesVo vo = (NearMessagesVo) activity.adapter.getItem(position);
            activity.api2.deleteSession(new GotyeUser(vo.getName()), false);
            // The rebuild reads the session list again, so the removed session drops out of the
            // rows.
            refreshSessions(activity);
        }
    }

    /** Opens the chat with the row's user. */
    static class ItemClickListener implements AdapterView.OnItemClickListener {
        private final TempSessionsActivity activity;

        ItemClickListener(TempSessionsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Only the Gotye name is passed on; the nickname and avatar shown in the row are not
            // sent to the chat page.
            NearMessagesVo vo = (NearMessagesVo) parent.getItemAtPosition(position);
            Intent intent = new Intent(activity, ChatPageActivity.class);
            intent.putExtra("user", new GotyeUser(vo.getName()));
            intent.putExtra("from", "tempfriend");
            activity.startActivity(intent);
        }
    }

    /** The friend list is known: sessions with friends can be told from the others now. */
    static class SessionsLoadCallback implements UserManager.Callback {
        private final TempSessionsActivity activity;

        SessionsLoadCallback(TempSessionsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onSuccess(Object result) {
            refreshSessions(activity);
        }

        @Override
        public void onFailure(String message) {
            // Failure also rebuilds, so the list is refreshed even when the friend list could not
            // be loaded.
            refreshSessions(activity);
        }
    }

    /** Looks one session's user up and puts its nickname and avatar into that user's rows. */
    static class UserInfoTask extends AsyncTask<String, Void, UserInfo> {
        private final TempSessionsActivity activity;
        private String name;

        UserInfoTask(TempSessionsActivity activity) {
            this.activity = activity;
        }

        @Override
        protected UserInfo doInBackground(String... params) {
            // Kept in a field so onPostExecute knows which rows the result belongs to.
            name = params[0];
            // The one-element array lets the anonymous callback hand back its result. The method
            // returns whatever the array holds once requestUserInfo returns, which is null when
            // onSuccess delivered nothing.
            final UserInfo[] found = new UserInfo[1];
            UserManager.requestUserInfo(name, new UserManager.Callback() {
                @Override
                public void onSuccess(Object result) {
                    found[0] = (UserInfo) result;
                }

                @Override
                public void onFailure(String message) {
                }
            });
            return found[0];
        }

        @Override
        protected void onPostExecute(UserInfo user) {
            // With no user found or no adapter yet, there is nothing to patch.
            if (user == null || activity.adapter == null) {
                return;
            }
            for (Object item : activity.adapter.getList()) {
                NearMessagesVo vo = (NearMessagesVo) item;
                // Friend rows are skipped, so a remark chosen by buildSessionVos is not replaced
                // by the plain nickname.
                if (name.equals(vo.getName()) && !UserManager.isFriend(name)) {
                    vo.setNickName(user.getNickname());
                    vo.setPicPath(user.getAvatarPath());
                }
            }
            activity.adapter.notifyDataSetChanged();
        }
    }
}
