/*
 * Holds one room's store row id, room id, room name and a selection flag; the accessors read and
 * write the fields with no checks, so a null roomId or roomName is kept as given.
 */
package com.talsatec.mtll.kklive;

/** A live room as the room lists and the recent/favourite store keep it. */
public class KKLiveRoomItem {

	/** Row id in the local store; 0 for a room that was never stored. */
	private int id;
	private String roomId;
	private String roomName;
	/**
	 * Starts false for every new item and is kept only in memory; neither the row id nor the room
	 * fields change when it is set.
	 */
	private boolean selected;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRoomId() {
		return roomId;
	}

	public void setRoomId(String roomId) {
		this.roomId = roomId;
	}

	public String getRoomName() {
		return roomName;
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}

	/** Ticked for deletion in the edit mode of the favourites list. */
	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
