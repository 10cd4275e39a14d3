/*
 * Wraps an int type code, an optional array of string fields and an id that stays -1 until SetId
 * is called, so it can be passed through Java serialization.
 */
package ding.commons;

import java.io.Serializable;

public class Msg implements Serializable {

	private int mType;
	private String[] mValue;
	private int mId = -1;

	public Msg(int type, String[] value) {
		mType = type;
		mValue = value;
	}

	public void SetId(int id) {
		mId = id;
	}

	public int GetId() {
		return mId;
	}

	public int GetType() {
		return mType;
	}

	/**
	 * A null array yields null for every index; a positive index past the end throws instead.
	 */
	public String GetMsgStringAt(int index) {
		if (mValue == null) {
			return null;
		} else if (index < mValue.length) {
			return mValue[index];
		} else {
			throw new ArrayIndexOutOfBoundsException();
		}
	}

	public int GetLength() {
		if (mValue == null) {
			return 0;
		} else {
			return mValue.length;
		}
	}

	public String[] GetMsgStrings() {
		return mValue;
	}
}
