package ixnotia.sa.util;

/**
 * An object whose state can be written to persistent store.
 */
public interface Saveable {
	public void save();
}
