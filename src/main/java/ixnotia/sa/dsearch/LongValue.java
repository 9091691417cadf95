package ixnotia.sa.dsearch;

import ixnotia.sa.util.WebConstants;

/**
 * Class of a long value
 * <br>
 */
public class LongValue implements Value {
	protected long value;
	
	public LongValue(long value) {
		this.value = value;
	}
	
	public String toString() {
		return String.valueOf(value);
	}
	
	public long getValue() {
		return this.value;
	}
	
	public void setValue(long value) {
		this.value = value;
	}
	
	
	// -1, 0, or 1; COMPARE_FAIL if o is not a LongValue
	public int compare(Object o) {
		// Anything that is not a LongValue returns COMPARE_FAIL, so equals is false for it even if the
		// numbers match.
		if (o instanceof LongValue) {
			LongValue v = (LongValue)o;
			if (this.value < v.getValue()) return -1;
			else if (this.value > v.getValue()) return 1;
			else return 0;
		}
		else
			return WebConstants.COMPARE_FAIL;
		
	}
	
	public boolean equals(Object o) {
		if (compare(o) == 0)
			return true;
		else
			return false;
	}
}
