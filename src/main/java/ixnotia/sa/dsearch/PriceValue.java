package ixnotia.sa.dsearch;

import ixnotia.sa.util.WebConstants;

/**
 * Class of a price value, it's a double with currency symbol
 * <br>
 */
public class PriceValue extends DoubleValue {
	protected String currencySymbol = "$";
	
	public PriceValue(double value) {
		super(value);
	}
	
	public String getCurrencySymbol() {
		return currencySymbol;
	}
	
	public void setCurrencySymbol(String symbol) {
		this.currencySymbol = symbol;
	}
	
	public String toString() {
		return currencySymbol + value;
	}
	
	// -1, 0, or 1; COMPARE_FAIL if o is not a PriceValue
	public int compare(Object o) {
		// Only another PriceValue compares. The currency symbol is ignored, so equal amounts in
		// different currencies compare as 0.
		if (o instanceof PriceValue) {
			PriceValue v = (PriceValue)o;
			if (this.value < v.getValue()) return -1;
			else if (this.value > v.getValue()) return 1;
			else return 0;
		}
		else
			return WebConstants.COMPARE_FAIL;
	}
}
