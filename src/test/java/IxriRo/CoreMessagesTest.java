package IxriRo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CoreMessagesTest {
  private final Locale saved = Locale.getDefault();

  @AfterEach
  void restoreLocale() {
    Locale.setDefault(saved);
  }

  @Test
  void catalogFormatsMessageWithArgumentsAndCodedExceptionPrintsCodeDashMessage() {
    Locale.setDefault(Locale.ENGLISH);
    assertEquals("The field User is required to have a value in order to execute connect.",
        ErrorMessages.format(ErrorMessages.FIELD_REQUIRED, "User", "connect"));
    assertEquals("The count (7) is greater than the max column size (5).",
        SqlErrors.format(SqlErrors.COUNT_EXCEEDS_MAX_COLUMN_SIZE, 7, 5));
    assertEquals("This query is not supported: 'SELECT 1'", MessageCatalog.format(MessageCatalog.queryNotSupported, "SELECT 1"));

    CodedException e = ErrorMessages.createException("rsb:evaluation", ErrorMessages.INVALID_ATTRIBUTE_NAME, "x#");
    assertEquals("rsb:evaluation", e.getCode());
    assertEquals("The inputs could not be processed. An invalid attribute name 'x#' was used.", e.getMessage());
    assertEquals("rsb:evaluation -- The inputs could not be processed. An invalid attribute name 'x#' was used.", e.getDetails());
    assertEquals("[rsb:evaluation] " + e.getMessage(), e.toString());
  }

  @Test
  void japaneseLocaleTranslatesOnlyKeysWithEntries() {
    Locale.setDefault(Locale.JAPANESE);
    String translated = ErrorMessages.format(ErrorMessages.FIELD_REQUIRED, "User", "connect");
    assertEquals("connect を実行するには、フィールド User に値が設定されている必要があります。", translated);
    // No entry: the English text stays.
    assertEquals("An array was accessed as a value. Use name# to get the count, or name#1 to reference a value.",
        ErrorMessages.format(ErrorMessages.ARRAY_ACCESSED));
  }
}
