/*
 * Holds the seven delimiter characters of an EDI standard and answers which characters are
 * delimiters, so that values can be escaped with the release character before they are written. A
 * zero char means a delimiter is unset, and several checks treat zero specially: the decimal
 * separator falls back to the field separator, and an unset segment terminator makes CR and LF act
 * as terminators. The is...OrSeparator checks are chained, each widening the set that the one
 * below it tests.
 */
package IxriRo;

public class EdiDelimiters extends FeatureBase {

  private char segmentTerminator;
  private char fieldSeparator;
  private char repetitionSeparator;
  private char componentSeparator;
  private char subComponentSeparator;
  private char releaseCharacter;
  private char decimalSeparator;

  public EdiDelimiters() {
    reset();
  }

  /**
   * Sets every delimiter back to zero, the unset value, which makes isEmpty true.
   */
  public void reset() {
    segmentTerminator = 0;
    fieldSeparator = 0;
    repetitionSeparator = 0;
    componentSeparator = 0;
    subComponentSeparator = 0;
    releaseCharacter = 0;
    decimalSeparator = 0;
  }

  public char getReleaseCharacter() {
    return releaseCharacter;
  }

  public void setReleaseCharacter(char value) {
    this.releaseCharacter = value;
  }

  public char getSubComponentSeparator() {
    return subComponentSeparator;
  }

  public void setSubComponentSeparator(char value) {
    this.subComponentSeparator = value;
  }

  public char getRepetitionSeparator() {
    return repetitionSeparator;
  }

  public void setRepetitionSeparator(char value) {
    this.repetitionSeparator = value;
  }

  public char getComponentSeparator() {
    return componentSeparator;
  }

  public void setComponentSeparator(char value) {
    this.componentSeparator = value;
  }

  /** The element separator: the field separator by its EDI name. */
  public char getElementSeparator() {
    return getFieldSeparator();
  }

  public char getFieldSeparator() {
    return fieldSeparator;
  }

  public void setFieldSeparator(char value) {
    this.fieldSeparator = value;
  }

  public char getSegmentTerminator() {
    return segmentTerminator;
  }

  public void setSegmentTerminator(char value) {
    this.segmentTerminator = value;
  }

  public char getEffectiveDecimalSeparator() {
    // falls back to the field separator when unset
    return decimalSeparator == 0 ? getFieldSeparator() : decimalSeparator;
  }

  public void setDecimalSeparator(char value) {
    decimalSeparator = value;
  }

  /**
   * The base set is the segment terminator, field separator, sub-component separator and effective
   * decimal separator. The repetition separator, component separator and release character are
   * added by the chained checks below, or are not added at all.
   */
  public boolean isSeparator(char c) {
    return isSegmentTerminator(c) || c == getFieldSeparator()
        || c == getSubComponentSeparator()
        || c == getEffectiveDecimalSeparator();
  }

  /**
   * True only when all seven delimiters, the decimal separator included, are zero.
   */
  public boolean isEmpty() {
    return segmentTerminator == 0 && fieldSeparator == 0
        && repetitionSeparator == 0 && componentSeparator == 0
        && subComponentSeparator == 0 && releaseCharacter == 0
        && decimalSeparator == 0;
  }

  public boolean isRepetitionOrSeparator(char c) {
    return isRepetitionSeparator(c) || isSeparator(c);
  }

  /**
   * The widest chained check, built as component, then repetition, then the base separators.
   */
  public boolean isComponentOrSeparator(char c) {
    return isComponentSeparator(c) || isRepetitionOrSeparator(c);
  }

  /**
   * When no terminator is set, both '\r' and '\n' end a segment; a NUL character also matches,
   * because it equals the zero terminator.
   */
  public boolean isSegmentTerminator(char c) {
    return c == getSegmentTerminator()
        || (getSegmentTerminator() == 0 && (c == '\r' || c == '\n'));
  }

  public boolean isReleaseCharacter(char c) {
    return c == getReleaseCharacter();
  }

  public boolean isRepetitionSeparator(char c) {
    return c == getRepetitionSeparator();
  }

  public boolean isComponentSeparator(char c) {
    return c == getComponentSeparator();
  }

  /**
   * Compares against the raw terminator, so an unset terminator makes NUL special, not CR or LF.
   * An unset delimiter field likewise makes NUL match that test.
   */
  public boolean isSpecialCharacter(char c) {
    return c == getSegmentTerminator() || c == getFieldSeparator()
        || c == getSubComponentSeparator()
        || c == getReleaseCharacter()
        || c == getRepetitionSeparator()
        || c == getComponentSeparator()
        || c == getEffectiveDecimalSeparator();
  }

  /**
   * Copies s into sb and puts the release character before each special character; with separator
   * '*' and release '?', "a*b" becomes "a?*b". A null s appends nothing.
   */
  public void escape(String s, StringBuilder sb) {
    if (s == null)
      return;

    for (int i = 0, n = s.length(); i < n; i++) {
      char c = s.charAt(i);

      if (isSpecialCharacter(c)) {
        // Without a release character, the first delimiter found throws CodecException 1099, and
        // the characters before it have already been appended to sb.
        if (getReleaseCharacter() != 0) {
          sb.append(getReleaseCharacter());
        } else {
          String message = "A delimiter is present in the document (" + c + "), but no release character has been set, or this standard does not support it. If the standard allows for a release character, define it, or remove the delimiter (" + c + ") from the values to translate this document.";
          throw new CodecException(1099, message);
        }
      }

      sb.append(c);
    }
  }

  /**
   * Copies the base class features first and then all seven delimiters, so this object ends up
   * with the other one's delimiters.
   */
  public void copyFrom(EdiDelimiters other) {
    super.copyFeaturesFrom(other);

    segmentTerminator = other.segmentTerminator;
    fieldSeparator = other.fieldSeparator;
    repetitionSeparator = other.repetitionSeparator;
    componentSeparator = other.componentSeparator;
    subComponentSeparator = other.subComponentSeparator;
    releaseCharacter = other.releaseCharacter;
    decimalSeparator = other.decimalSeparator;
  }
}
