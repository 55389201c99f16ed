/*
 * Hosts two tabs of stored live rooms in a FrameLayout: recent rooms at 0 and followed rooms at 1.
 * Tabs switch by driving KKLiveFavoritesFragmentAdapter by hand (instantiateItem, setPrimaryItem,
 * finishUpdate) rather than through a ViewPager. Edit mode hides the tabs and the back button,
 * shows cancel, select-all and delete, and forwards each action to favoritesFragment, which the
 * adapter fills in when it creates the followed tab. onActivityResult handles a return from login
 * (request 24). It starts the room intent parked in MTApplication, saves that room into database
 * list 1, the list the recent tab reads, and clears both pending fields.
 */
package com.talsatec.mtll.kklive;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talsatec.mtll.R;
import com.talsatec.mtll.app.MTApplication;
import com.talsatec.mtll.activity.parent.SuperFragmentActivity;
import com.talsatec.mtll.kklive.adapter.KKLiveFavoritesFragmentAdapter;
import com.talsatec.mtll.kklive.fragment.KKLiveFavoritesFragment;
import com.talsatec.mtll.main.activity.LoginActivity;
import com.talsatec.mtll.main.data.UserSession;
import com.talsatec.mtll.util.EventTracker;
import com.talsatec.mtll.util.LiveRoomStats;

/**
 * KK直播-关注界面
 */
public class KKLiveFavoritesActivity extends SuperFragmentActivity implements View.OnClickListener {

	/**
	 * Tab positions match the adapter: 0 is recent rooms, 1 is followed rooms. The value also
	 * picks the source tag sent with a room entry.
	 */
	private int currentTab = 0;

	private KKLiveFavoritesFragmentAdapter pagerAdapter;
	private TextView backButton;
	private TextView cancelButton;
	private TextView tabLately;
	private TextView tabFavorites;
	private TextView editButton;
	private TextView selectAllButton;
	private FrameLayout container;
	/**
	 * Assigned by KKLiveFavoritesFragmentAdapter.getItem(1) and null until the followed tab's
	 * fragment is first created, so every use below is null-checked.
	 */
	public KKLiveFavoritesFragment favoritesFragment;
	private Button deleteButton;
	
	/**
	 * KKLiveFavoritesFragment.all() passes true after clearing every selection, giving the
	 * select-all label. It passes false after selecting every room, giving the cancel-select-all
	 * label.
	 */
	public final void setSelectAllText(boolean selectAll) {
		if(selectAll) {
			selectAllButton.setText("全选");
		} else {
			selectAllButton.setText("取消全选");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled; a login that returns any other code leaves the pending room
		// untouched.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
			case 24:
				// 登陆成功后，继续进入之前请求的房间
				if (UserSession.isLoggedIn()) {
					if (MTApplication.pendingRoomIntent != null) {
						Bundle bundle = new Bundle();
						bundle.putString("userid", String.valueOf(UserSession.getUser().getUserId()));
						bundle.putString("usernickname", UserSession.getUser().getNickname());
						// Gender 1 is passed as 1 and every other value as 0.
						bundle.putInt("usergender", UserSession.getUser().getGender() == 1 ? 1 : 0);
						MTApplication.pendingRoomIntent.putExtras(bundle);
						startActivity(MTApplication.pendingRoomIntent);
						// Cleared after starting, so a later login result does not reopen the same
						// room.
						MTApplication.pendingRoomIntent = null;
						if (MTApplication.pendingRoom != null) {
							// An existing row for this room in list 1 is deleted before saving, so
							// re-entering a room does not leave a duplicate.
							if (MTApplication.getDatabase().containsRoom(MTApplication.pendingRoom.getRoomId(), 1)) {
								MTApplication.getDatabase().deleteRoom(MTApplication.pendingRoom.getRoomId(), 1);
							}
							MTApplication.getDatabase().saveRoom(MTApplication.pendingRoom, 1);
							// The source tag is "1" when the followed tab is current and "2"
							// otherwise.
							LiveRoomStats.reportRoomEntry(this, MTApplication.pendingRoom
									.getRoomName(),
									String.valueOf(MTApplication.pendingRoom
											.getRoomId()), "1", currentTab == 1 ? "1" : "2");
						}
						MTApplication.pendingRoom = null;
					}
					EventTracker.onEvent(this, "kk_show_intoroom_fragment");
				} else {
					// 进入KK登陆页面
					startActivityForResult(new Intent(KKLiveFavoritesActivity.this,
							LoginActivity.class), 24);
				}
				break;

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this call comes ahead
		// of setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(2130903055);

		pagerAdapter = new KKLiveFavoritesFragmentAdapter(getSupportFragmentManager(), this);

		backButton = (TextView) findViewById(R.id.mtll_back);
		backButton.setOnClickListener(this);
		
		cancelButton = (TextView) findViewById(R.id.mtll_cancel);
		cancelButton.setOnClickListener(this);

		tabLately = (TextView) findViewById(R.id.mtll_tab_lately);
		tabLately.setOnClickListener(this);

		tabFavorites = (TextView) findViewById(R.id.mtll_tab_favorites);
		tabFavorites.setOnClickListener(this);

		editButton = (TextView) findViewById(R.id.mtll_edit);
		editButton.setOnClickListener(this);
		
		selectAllButton = (TextView) findViewById(R.id.mtll_select_all);
		selectAllButton.setOnClickListener(this);

		container = (FrameLayout) findViewById(R.id.mtll_fl_container);
		
		deleteButton = (Button) findViewById(R.id.mtll_delete);
		deleteButton.setOnClickListener(this);

		// Opens on tab 0. instantiateItem creates or reuses the fragment, setPrimaryItem gives it
		// the user-visible hint, and finishUpdate commits the pending fragment transaction. The
		// fragment's setUserVisibleHint(true) then starts its database load.
		Fragment fragment = (Fragment) pagerAdapter.instantiateItem(container, currentTab);
		pagerAdapter.setPrimaryItem(container, currentTab, fragment);
		pagerAdapter.finishUpdate(container);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mtll_back:
			finish();
			break;
			
		case R.id.mtll_delete:
			// There is no break here: after deleting, control falls through to the cancel case, so
			// edit mode ends the same way.
			if(favoritesFragment != null) 
				favoritesFragment.del();
			// 删除后同样退出编辑状态
		case R.id.mtll_cancel:
			cancelButton.setVisibility(View.GONE);
			selectAllButton.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
			editButton.setVisibility(View.VISIBLE);
			tabLately.setVisibility(View.VISIBLE);
			tabFavorites.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			
			if(favoritesFragment != null) {
				favoritesFragment.cancel();
			}
			
			break;
		case R.id.mtll_tab_lately:

			// Re-tapping the current tab does nothing. Moving to the recent tab hides the edit
			// button, because only the followed tab has an edit mode.
			if (0 != currentTab) {
				tabLately.setBackgroundResource(2130837528);
				tabLately.setTextColor(getResources().getColor(2131099704));
				tabFavorites.setBackgroundResource(2130837527);
				tabFavorites.setTextColor(getResources().getColor(2131099705));
				editButton.setVisibility(View.GONE);
				currentTab = 0;
				// setPrimaryItem clears the visible hint of the previous fragment and sets it on
				// this one, so the tab rereads its rooms each time it is selected.
				Fragment fragment = (Fragment) pagerAdapter.instantiateItem(container, currentTab);
				pagerAdapter.setPrimaryItem(container, currentTab, fragment);
				pagerAdapter.finishUpdate(container);
			}
			
			break;
		case R.id.mtll_tab_favorites:

			// Moving to the followed tab restores the edit button.
			if (1 != currentTab) {
				tabLately.setBackgroundResource(2130837529);
				tabLately.setTextColor(getResources().getColor(2131099705));
				tabFavorites.setBackgroundResource(2130837526);
				tabFavorites.setTextColor(getResources().getColor(2131099704));
				editButton.setVisibility(View.VISIBLE);
				currentTab = 1;
				Fragment fragment = (Fragment) pagerAdapter.instantiateItem(container, currentTab);
				pagerAdapter.setPrimaryItem(container, currentTab, fragment);
				pagerAdapter.finishUpdate(container);
			}
			
			break;
			
		case R.id.mtll_edit:
			cancelButton.setVisibility(View.VISIBLE);
			selectAllButton.setVisibility(View.VISIBLE);
			// Entering edit mode starts with the select-all label, which matches an empty
			// selection.
			selectAllButton.setText("全选");
			
			deleteButton.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.GONE);
			tabLately.setVisibility(View.GONE);
			tabFavorites.setVisibility(View.GONE);
			backButton.setVisibility(View.GONE);
			
			if (favoritesFragment != null) {
				favoritesFragment.edit();
			}
			
			break;
		case R.id.mtll_select_all:
			if (favoritesFragment != null) {
				favoritesFragment.all();
			}
			
			break;
		} 
	}

}
