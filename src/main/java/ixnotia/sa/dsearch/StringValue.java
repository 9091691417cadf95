package ixnotia.sa.dsearch;

import ixnotia.sa.util.WebConstants;

/**
 * Class of a string value; compares without regard to case
 * <br>
 */
public class StringValue implements Value {
	protected String value;

	public StringValue(String value) {
		this.value = value;
	}

	public String toString() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	// -1, 0, or 1; COMPARE_FAIL if o is not a StringValue
	public int compare(Object o) {
		if (o instanceof StringValue) {
			int c = value.compareToIgnoreCase(((StringValue)o).value);
			return c < 0 ? -1 : (c > 0 ? 1 : 0);
		}
		else
			return WebConstants.COMPARE_FAIL;
	}

	public boolean equals(Object o) {
		return compare(o) == 0;
	}
}
