package ixnotia.sa.parser;

import java.io.IOException;

/**
 * ParseException will be thrown if any error occurs when parsing by
 * any of the parser class.
 *
 */
public class ParseException extends IOException {

  /**
   * No-argument constructor.
   */
  public ParseException() {
    super();
  }

  /**
   * Constructor with a message string.
   *
   * @param message
   *       <code>String</code> containing information that can be
   *       used to determine when and where the problems occurred.
   */
  public ParseException(String message) {
    super(message);
  }
}
