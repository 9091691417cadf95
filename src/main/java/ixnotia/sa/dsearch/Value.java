/*
 * Contract for values that render as text and compare against others.
 */
package ixnotia.sa.dsearch;

public interface Value{
    public String     toString();
    public int        compare(Object other);
    public boolean    equals(Object other);
}
