/*
 * One table cell; getType says whether getDouble or getString holds its value.
 */
package elleria;

public interface DataCell {
	public int getType();
	public double getDouble();
	public String getString();
}
