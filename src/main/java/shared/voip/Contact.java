package shared.voip;

import com.lanmelio.mizudroid.sipstack.SipSettings;

/**
 * A contact of the engine's contact store (SipSettings.contacts): name, phone, SIP address, speed dial and
 * presence status; its text form is "name,phone,sip,speeddial,status".
 */
public class Contact {
	public String status = "";
	public String name = "";
	public String phone = "";
	public String sip = "";
	public String speedDial = "";
	/** The settings object whose contact store holds this contact. */
	public SipSettings common = null;

	public Contact(SipSettings common, String name) {
		this.common = common;
		this.name = name;
	}

	/** Puts the contact in its store, replacing one of the same name, and keeps the store (SipSettings.saveContacts). */
	public void save() {
		common.contacts.put(name.toLowerCase(), this);
		common.saveContacts();
	}

	@Override
	public String toString() {
		return name + "," + phone + "," + sip + "," + speedDial + "," + status;
	}
}
