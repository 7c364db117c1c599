/*
 * Pairs a black-listed number with the contact name found for it; with no matching contact the
 * number doubles as the name.
 */
package com.belvaren.recordercall.utils;

import android.content.Context;

public class BlackList {
	public String name;
	public String number;

	public BlackList(Context context, String number) {
		this.number = number;
		this.name = Utils.getContactName(context, number);
		if (this.name == null) {
			this.name = number;
		}
	}
}
