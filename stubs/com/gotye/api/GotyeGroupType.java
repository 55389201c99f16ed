// Stand-in for the Gotye IM SDK (com.gotye.api), written for this project: an in-process replacement
// of the instant-messaging cloud. Not the vendor's code.
package com.gotye.api;

/** Who may find and join a group. */
public enum GotyeGroupType {
	GotyeGroupTypePublic
}
