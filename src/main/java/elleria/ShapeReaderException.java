package elleria;

/** Exception specific to the ShapeReader.
 *
 */
public class ShapeReaderException extends Exception {

  	/** Constructs a shape reader exception.
    * @param err Error message for the exception.
    */
  	public ShapeReaderException(String err) {
  	  super (err);
    }
}
