/*
 * Holds one app-wide friend list in a static field and offers a case-insensitive name comparator
 * for sorting it.
 */
package com.pribelio.app.entity;

import java.util.Comparator;
import java.util.List;

public class SnapchatFriendManager {
	
	public static class SnapchatFriendComparator implements Comparator<SnapchatFriend> {

		@Override
		public int compare(SnapchatFriend lhs, SnapchatFriend rhs) {
			// "Anna" and "anna" compare equal; both names must be non-null.
			return lhs.getName().compareToIgnoreCase(rhs.getName());
		}
		
	}
	
    /**
     * Null until setFriends is called; every caller gets the same list object, so changes made
     * through getFriends are seen everywhere.
     */
    private static List<SnapchatFriend> sFriends;

	public static List<SnapchatFriend> getFriends() {
		return sFriends;
	}

	public static void setFriends(List<SnapchatFriend> friends) {
		sFriends = friends;
	}
    
}
