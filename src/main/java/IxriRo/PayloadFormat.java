/*
 * Enumerates payload encodings: JSON, XML, header, key-value, parameter, custom-delimited.
 */
package IxriRo;

enum PayloadFormat {

  JSON,
  XML,
  HTTP_HEADER,
  KEY_VALUE,
  PARAMETER,
  CUSTOM_DELIMITER
}
