/*
 * Declares the operations an XMPP client backend provides to the app. These cover login and logout
 * with an authentication check, presence taken from configuration, and roster work such as
 * authorization requests, adding, removing, renaming and regrouping entries and groups. It also
 * covers lookups of names, roster entries and vCards by JID, sending chat messages and pinging the
 * server. Login and the entry-changing roster methods can throw XXException.
 */
package com.norterix.net.microsearchdoctor.smack;

import com.norterix.net.microsearchdoctor.exception.XXException;

import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smackx.packet.VCard;

public interface Smack {

	public String getNameForJID(String jid);

	public boolean login(String account, String password) throws XXException;

	public boolean isAuthenticated();

	public boolean logout();

	public void setStatusFromConfig();

	public void requestAuthorizationForRosterItem(String address);

	public void addRosterItem(String user, String alias, String group)
            throws XXException;

	public void removeRosterItem(String user) throws XXException;

	
	public void renameRosterItem(String user, String newName)
			throws XXException;
	
	public void moveRosterItemToGroup(String user, String group)
			throws XXException;

	public void renameRosterGroup(String group, String newGroup);

	public void addRosterGroup(String group);
	
	public RosterEntry getRosterEntry(String jid);
	
	public VCard getVCard(String jid);
	
	/**
	 * Takes the recipient, the body and eight more String fields that travel with the message, so
	 * callers must pass these same-typed arguments in exactly this order.
	 */
	public void sendMessage(String user, String message, String messageId, String xtalkType, String md5, String doc_id, String doc_name, String send_name, String doc_avatar, String destroy_time);
	
	public void sendServerPing();
}
