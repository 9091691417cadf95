package ixnotia.sa.parser;

/**
 * InputParser interface is the standard interface designed
 * for the blender server to parse the query input file from the
 * client. Usually each user profile might need a different implementation
 * of the InputParser.
 *
 */
public interface InputParser {


  /**
   * Parses the client's query input file.
   *
   * @param inputfile
   *           client's query input file
   *
   * @return
   *        the parsed transparent HTTP request
   *
   *
   * @exception ParseException
   *           any error that occurred during parsing
   */
  public String parse(String inputfile) throws ParseException;
}
