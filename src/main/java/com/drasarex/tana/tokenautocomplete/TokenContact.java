/*
 * Holds one chosen contact for a token field: a display name, a number or address, an id and a
 * lookup key, each settable and possibly null. It is Serializable and has a no-argument
 * constructor, so it can be written out and rebuilt.
 */
package com.drasarex.tana.tokenautocomplete;

import java.io.Serializable;

public class TokenContact implements Serializable {
	
	private String name;
	private String number;
	private String phone_id;
	private String phone_lookup_key;
	
	public TokenContact(String name, String number, String phone_id, String phone_lookup_key) {
		this.name = name;
		this.number = number;
		this.phone_id = phone_id;
		this.phone_lookup_key = phone_lookup_key;
	}
	
	public TokenContact() {
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getPhone_id() {
		return phone_id;
	}

	public void setPhone_id(String phone_id) {
		this.phone_id = phone_id;
	}

	public String getPhone_lookup_key() {
		return phone_lookup_key;
	}

	public void setPhone_lookup_key(String phone_lookup_key) {
		this.phone_lookup_key = phone_lookup_key;
	}

	@Override
	public String toString() {
		return this.number;
	}
	

}
