/*
 * Builds an encoded element from a byte filter string such as "(&(cn=a*)(sn>=b))". parse runs
 * parseFilter once and caches the result in root. parseFilter reads the opening '(' and either
 * collects sub-filters for '!', '&' or '|' through extractSubFilter and child parsers, or hands a
 * single comparison to parseItem. parseItem reads up to '=', classifies the comparison by the byte
 * before it, then scans the value for '*' wildcards, backslash escapes and the closing ')'.
 * Malformed input, including reads past the end of the array, ends in ProtocolException 335.
 */
package IxriRo;

import java.io.ByteArrayOutputStream;

/**
 * Parses a textual LDAP search filter into its ASN.1 encoding. It handles one parenthesized filter
 * starting at position and recurses for and, or and not.
 */
class LdapFilterParser {
   /**
    * The whole filter text; child parsers share this array and keep their own position into it.
    */
   private byte[] text;
   private int position;
   /**
    * Stays null until parse builds it, so later parse calls return the same builder.
    */
   private DerElementBuilder root;

   LdapFilterParser(byte[] filter, int pos) {
      this.root = null;
      this.text = filter;
      this.position = pos;
   }

   // Skips whitespace and returns a parser for the next parenthesized filter, or null if none follows.
   private LdapFilterParser extractSubFilter() throws ProtocolException {
      // Whitespace here means a space or bytes 9 through 13.
      while((char)this.text[this.position] == 32 || (char)this.text[this.position] >= 9 && (char)this.text[this.position] <= 13) {
         ++this.position;
      }

      // count tracks parenthesis depth, and a backslash skips the next byte so an escaped
      // parenthesis leaves the depth unchanged. For "(a=b)(c=d)" starting at 0, count reaches 0 at
      // the first ')', a parser at 0 is returned and this position moves to 5.
      int count = 0;
      int start = this.position;
      if (this.text[this.position] != 40) {
         return null;
      } else {
         while(this.position < this.text.length) {
            switch(this.text[this.position++]) {
            case 40:
               ++count;
               break;
            case 41:
               --count;
               break;
            case 92:
               ++this.position;
            }

            if (count == 0) {
               // The child parser starts at the opening '(', while this parser's position is already
               // past the matching ')'.
               return new LdapFilterParser(this.text, start);
            }
         }

         // The text ended before the parentheses balanced.
         throw new ProtocolException(335, "Error in filter.");
      }
   }

   /**
    * ":dn" sets the DN flag, and the text after ":dn:" becomes the prefix. For "cn:dn:rule" this
    * gives name "cn", prefix "rule" and flag true, while "cn:rule" gives the same name and prefix
    * with the flag false. Math.min keeps "cn:dn" from going out of range: pos + 4 = 6, which is
    * clamped to the length 5, giving an empty prefix. An empty name or prefix is omitted, but
    * value and flag are always written before wrapping with tag 169.
    */
   private void writeAttributeMatch(DerElementBuilder encoder, String attribute, String value) {
      int pos = attribute.indexOf(":dn");
      boolean dnAttribute = false;
      String name = "";
      String prefix = "";
      if (pos >= 0) {
         dnAttribute = true;
         name = attribute.substring(0, pos);
         prefix = attribute.substring(Math.min(pos + 4, attribute.length()));
      } else {
         pos = attribute.indexOf(":");
         if (pos > -1) {
            name = attribute.substring(0, pos);
            prefix = attribute.substring(pos + 1);
         } else {
            name = attribute;
         }
      }

      if (prefix.length() > 0) {
         encoder.addTagged(ByteCodec.encode(prefix), 129);
      }

      if (name.length() > 0) {
         encoder.addTagged(ByteCodec.encode(name), 130);
      }

      encoder.addTagged(ByteCodec.encode(value), 131);
      encoder.addBoolean(dnAttribute, 132);
      encoder.wrap(169);
   }

   private void skipToEquals() {
      // There is no bounds check, so a filter without '=' runs off the array and ends as
      // ProtocolException 335 in parseItem.
      while(this.text[this.position] != 61) {
         ++this.position;
      }

   }

   private DerElementBuilder parseItem() throws ProtocolException {
      int start = this.position;
      int type = 0;
      DerElementBuilder filter = new DerElementBuilder();
      DerElementBuilder substrings = null;

      try {
         this.skipToEquals();
         // The byte before '=' selects the form: ':' handles the whole match at once, '<', '>' and
         // '~' set tags 166, 165 and 168, and any other byte leaves type 0 for the value scan to
         // decide.
         switch(this.text[this.position - 1]) {
         case 58:
            String attribute = ByteCodec.decode(this.text, start, this.position - 1 - start);
            // The value is read from after '=' to the end of the whole text and then cut at the
            // first ')'.
            String value = ByteCodec.decode(this.text, this.position + 1, this.text.length - (this.position + 1));
            if (value.indexOf(")") > 0) {
               value = value.substring(0, value.indexOf(")"));
            }

            this.writeAttributeMatch(filter, attribute, value);
            DerElementBuilder wrapped = new DerElementBuilder();
            wrapped.add(filter);
            return wrapped;
         case 60:
            type = 166;
            break;
         case 62:
            type = 165;
            break;
         case 126:
            type = 168;
         }

         // For two-character operators the name stops before the operator byte. In "(cn>=x)",
         // start is 1 and '=' is at 4, so the name is bytes 1 to 2, "cn".
         int attributeEnd = type == 0?this.position:this.position - 1;
         byte[] attributeName = new byte[attributeEnd - start];
         System.arraycopy(this.text, start, attributeName, 0, attributeEnd - start);
         filter.addOctetString(attributeName);
         ++this.position;
         ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

         // type records the scan state: 0 means no value byte yet, 163 plain bytes, 135 a lone '*'
         // so far, and 164 substrings. Traces: "cn=*)" returns the name tagged 135; "cn=a*b*c)"
         // adds "a" as tag 128, "b" as 129 and "c" as 130 inside a sequence under tag 164;
         // "cn=*b)" goes 135 then 164 and adds "b" as 130. A '*' after '<=', '>=' or '~=' hits the
         // default case and throws 335.
         while(true) {
            byte b = this.text[this.position++];
            if (b == 42) {
               switch(type) {
               case 0:
                  type = 135;
                  break;
               case 135:
                  type = 164;
                  break;
               case 163:
                  type = 164;
                  substrings = new DerElementBuilder();
                  substrings.addTagged(byteArrayOutputStream.toByteArray(), 128);
                  break;
               case 164:
                  byte[] part = byteArrayOutputStream.toByteArray();
                  if (part.length > 0) {
                     substrings.addTagged(part, 129);
                  }
                  break;
               default:
                  throw new ProtocolException(335, "Error in filter.");
               }

               // A new buffer starts after each '*' so that each substring part holds only its own
               // bytes.
               byteArrayOutputStream = new ByteArrayOutputStream();
               continue;
            } else if (b == 41) {
               switch(type) {
               case 135:
                  DerElementBuilder present = new DerElementBuilder();
                  present.addTagged(attributeName, type);
                  return present;
               case 163:
               case 165:
               case 166:
               case 168:
                  filter.addOctetString(byteArrayOutputStream.toByteArray());
                  break;
               case 164:
                  byte[] bytes = byteArrayOutputStream.toByteArray();
                  if (bytes.length > 0) {
                     substrings.addTagged(bytes, 130);
                  }

                  substrings.wrapSequence();
                  filter.add(substrings);
               }

               filter.wrap(type);
               return filter;
            }

            switch(type) {
            case 0:
               type = 163;
               break;
            case 135:
               type = 164;
               substrings = new DerElementBuilder();
            }

            // A backslash is followed by either two hex digits or a literal character.
            if (b == 92) {
               // If the byte after the backslash is not 0-9, A-F or a-f, it is taken literally, so
               // "\(" writes '('; otherwise two bytes go to HexUtil.parseHexByte and both are
               // consumed.
               if (this.text[this.position] < 48 || this.text[this.position] > 57) {
                  if (this.text[this.position] < 65 || this.text[this.position] > 70) {
                     if (this.text[this.position] < 97 || this.text[this.position] > 102) {
                        b = this.text[this.position++];
                        byteArrayOutputStream.write(b);
                        continue;
                     }
                  }
               }

               b = HexUtil.parseHexByte(this.text, this.position);
               this.position += 2;
            }

            byteArrayOutputStream.write(b);
         }
      } catch (ArrayIndexOutOfBoundsException e) {
         String message = "Error in filter: " + ProtocolException.describe(e);
         throw new ProtocolException(335, message);
      }
   }

   private void parseFilter() throws ProtocolException {
      try {
         // The filter must open with '('; the position then points at the first byte inside it.
         if (this.text[this.position++] != 40) {
            throw new ProtocolException(335, "Error in filter.");
         } else {
            this.root = new DerElementBuilder();
            int tag;
            // '!', '&' and '|' choose tags 162, 160 and 161; any other byte means a single
            // comparison, parsed from the current position by parseItem.
            switch(this.text[this.position]) {
            case 33:
               tag = 162;
               break;
            case 38:
               tag = 160;
               break;
            case 124:
               tag = 161;
               break;
            default:
               this.root.add(this.parseItem());
               return;
            }

            // Skips the operator byte, after which sub-filters are read until the next non-space
            // byte is not '(', such as the composite's own ')'.
            ++this.position;
            LdapFilterParser child;

            while((child = this.extractSubFilter()) != null) {
               this.root.add(child.parse());
            }

            this.root.wrap(tag);
         }
      } catch (ArrayIndexOutOfBoundsException e) {
         String message = "Error in filter: " + ProtocolException.describe(e);
         throw new ProtocolException(335, message);
      }
   }

   /**
    * Parses only on the first call and returns the cached root after that.
    */
   DerElementBuilder parse() throws ProtocolException {
      if (this.root == null) {
         this.parseFilter();
      }

      return this.root;
   }
}
