package WelvaLor;

/** A text value that is set, appended to and read back. */
class TextBuffer {
  private final StringBuilder text = new StringBuilder();

  public int length() {
    return text.length();
  }

  public String getText() {
    return text.toString();
  }

  public void setText(String s) {
    text.setLength(0);
    if (s != null) text.append(s);
  }

  public TextBuffer append(String s) {
    text.append(s);
    return this;
  }

  public TextBuffer append(char c) {
    text.append(c);
    return this;
  }

  public void clear() {
    text.setLength(0);
  }

  @Override
  public String toString() {
    return text.toString();
  }
}
