package com.selvavia.xml;

/**
 * An exception that occurred while processing an XML file.
 *
 */
public class XmlFileException extends Exception {

  /**
   * Wraps an existing exception.
   *
   * @param e The exception.
   */
  public XmlFileException(final Exception e) {
    super(e);
  }

    /**
     * Called when the object cannot be processed after an exception occurs.
     *
     * @param message Message describing the exception.
     */
    public XmlFileException(final String message) {
        super(message);
    }

    /**
     * Called when the object cannot be processed after an exception occurs.
     *
     * @param message Message describing the exception.
     * @param throwable The cause of the exception.
     */
    public XmlFileException(final String message, final Throwable throwable) {
        super(message, throwable);
    }
}
