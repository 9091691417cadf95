package ixnotia.sa.dsearch;

import ixnotia.sa.util.WebConstants;

/**
 * Class of a double value
 * <br>
 */
public class DoubleValue implements Value {
	protected double value;

	public DoubleValue(double value) {
		this.value = value;
	}

	public String toString() {
		return String.valueOf(value);
	}

	public double getValue() {
		return this.value;
	}

	// -1, 0, or 1; COMPARE_FAIL if o is not a DoubleValue
	public int compare(Object o) {
		if (o instanceof DoubleValue) {
			DoubleValue v = (DoubleValue)o;
			if (this.value < v.getValue()) return -1;
			else if (this.value > v.getValue()) return 1;
			else return 0;
		}
		else
			return WebConstants.COMPARE_FAIL;
	}

	public boolean equals(Object o) {
		return compare(o) == 0;
	}
}
