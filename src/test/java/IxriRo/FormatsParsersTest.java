package IxriRo;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import org.junit.jupiter.api.Test;

/** LDAP filters turned into BER, expressions tokenized, LIKE and wildcard patterns. */
class FormatsParsersTest {

  static String ber(String filter) {
    return HexFormat.of().withUpperCase().formatHex(new LdapFilterParser(filter.getBytes(), 0).parse().toByteArray());
  }

  @Test
  void ldapFiltersBecomeBer() {
    // RFC 4511: and [0], not [2], equalityMatch [3], substrings [4], greaterOrEqual [5], present [7]
    String eq = "A3110402636E040B42616273204A656E73656E";
    String not = "A20DA30B0402736E0405536D697468";
    String present = "870B6F626A656374436C617373";
    String substrings = "A40F0402636E300980014A81017382016E";
    String ge = "A509040361676504023231";
    assertEquals("A04B" + eq + not + present + substrings + ge,
        ber("(&(cn=Babs Jensen)(!(sn=Smith))(objectClass=*)(cn=J*s*n)(age>=21))"));
    assertEquals("A113" + "A4090402636E300382016E" + "A30604017804012A", ber("(|(cn=*n)(x=\\2a))"));
    assertEquals("A30604017804012A", ber("(x=\\2a)"), "an escaped * is data");
    // RFC 4515's extensible matches: extensibleMatch [9] with matchingRule [1], type [2], value [3], dnAttributes [4]
    assertEquals("A91482016F830C41636520496E6475737472798401FF", ber("(o:dn:=Ace Industry)"));
    assertEquals("A919810A322E342E362E382E31308202636E830444696E6F8401FF", ber("(cn:dn:2.4.6.8.10:=Dino)"));
    assertThrows(ProtocolException.class, () -> ber("cn=x"));
    assertThrows(ProtocolException.class, () -> ber("(&(cn=x)"));
  }

  @Test
  void expressionsAreTokenized() throws Exception {
    ExpressionTokenizer t = new ExpressionTokenizer("@1 + .5*(2 >= 'a b') && TrueX", 1);
    List<String> tokens = new ArrayList<>();
    while (t.hasMoreTokens()) tokens.add(t.nextToken() + ":" + t.getTokenType());
    assertEquals(List.of("@1:2", "+:1", "0.5:2", "*:1", "(:1", "2:2", ">=:1", "a b:3", "):1", "&&:1", "1:2", "X:2"), tokens);
  }

  static String match(String expression) {
    try {
      return CalcExpression.parse(expression, 1).evaluate(new String[0]);
    } catch (ParseException e) {
      throw new AssertionError(e);
    }
  }

  @Test
  void likeAndWildcardPatterns() {
    assertEquals(LikePattern.PatternType.StartsWith, LikePattern.classify("abc%"));
    assertEquals(LikePattern.PatternType.Contains, LikePattern.classify("%abc%%"));
    assertEquals(LikePattern.PatternType.EndsWith, LikePattern.classify("%abc"));
    assertEquals(LikePattern.PatternType.Pattern, LikePattern.classify("a_c"));
    assertEquals(LikePattern.PatternType.Anything, LikePattern.classify("%%"));
    assertEquals(LikePattern.PatternType.StartsWith, LikePattern.classifyWithEscape("a\\%%", new char[] {'\\'}));
    assertEquals("a%", LikePattern.stripPercentWithEscape("%a\\%%", new char[] {'\\'}));

    // the calculator's =~ (wildcard) and =# (regular expression) operators
    assertEquals("true", match("'Report-2024.CSV' =~ 'report-*.csv'"));
    assertEquals("true", match("'a.c' =~ 'a?c'"));
    assertEquals("false", match("'a.cd' =~ 'a?c'"));
    assertEquals("false", match("'abc' =~ 'a.c'"), "only * and ? are wild");
    assertEquals("true", match("'abc' =# 'a.c'"));
    assertEquals("2025/01-17", PatternMatcher.replaceFirst("2025-01-17", "-", "/"));
  }
}
