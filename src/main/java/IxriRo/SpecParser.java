/*
 * Static parsers turn spec text read through a Tokenizer into definition objects: element specs,
 * element groups with their code sets and code set places, composite numbers and builders made of
 * symbol items, sets of masks, entry lists and text records. Parsers that call each other pass
 * state through one-element arrays: pm_token holds the token where a callee stopped so the caller
 * goes on from there, and pm_counter and pm_step carry running ordinals and sequence numbers
 * across calls and nesting levels. Each chain must be entered at its top method. parseElementGroup
 * drives parseCodeSet, which drives parseCodeSetPlace. parseCompositeNumber and parseCompositeSpec
 * drive parseRepeatedItems and parseCompositeEntry. parseSetDef drives parseSetBody and
 * parseMaskDef.
 */
package IxriRo;

import java.util.Vector;

/**
 * Holds no fields and every method is static, so all parse state lives in the Tokenizer and in the
 * arrays passed between methods.
 */
class SpecParser
{
    /**
     * Reads an element number up to '=', then a type, ",", a min length, ",", a max length, with
     * each part checked through the tokenizer. For example, "12=AN,1,35" gives number "12", type
     * "AN", min 1 and max 35.
     */
    public static FieldDef parseElementSpec(Tokenizer a_tokenizer)
    {
        String t_number = a_tokenizer.readUntil('=');
        a_tokenizer.requireValue(t_number,"Element number");
        
        String t_type = a_tokenizer.nextToken();
        a_tokenizer.requireValue(t_type,"Element data type");
        
        a_tokenizer.expect(a_tokenizer.nextToken(),",");

        String t_item = a_tokenizer.nextToken();
        int minLen = TextUtil.toInt(t_item);
        a_tokenizer.requireValue(t_item,"Element min length");
        
        a_tokenizer.expect(a_tokenizer.nextToken(),",");
        
        t_item = a_tokenizer.nextToken();
        int maxLen = TextUtil.toInt(t_item);
        a_tokenizer.requireValue(t_item,"Element max length");

        return new FieldDef(t_number,t_type,minLen,maxLen);
    }
    /**
     * Reads "id =", then a list of strings that ends at "%" or end of input, then code sets until
     * the token left by parseCodeSet is empty. Code sets without their own number are numbered on
     * from the last one: sets written as [..], [(5)..], [..] get 1, 5 and 6.
     */
    public static RecordDef parseElementGroup(Tokenizer a_tokenizer)
    {
        String t_item = a_tokenizer.nextToken();
        a_tokenizer.requireValue(t_item,"Element number");
        
        a_tokenizer.expect(a_tokenizer.nextToken(),"=");
        
        // Starts at 1, so the first unnumbered code set gets number 1.
        int t_counter = 1;
        
        CodeSet t_codeset = null;
        
        RecordDef t_recordDef = new RecordDef(t_item);
        
        while (true)
        {
            t_item = a_tokenizer.nextToken();
            // An empty token is how the tokenizer shows end of input, so the list also ends there.
            if (t_item.length()<=0 || t_item.equals("%"))
            {
                break;
            }
            // Each item is followed by one separator token, read here and dropped unless it is
            // ":", "%" or empty.
            String t_nextTk = a_tokenizer.nextToken();
            if (TextUtil.isEmpty(t_nextTk))
            {
                t_recordDef.addString(t_item);
                break;
            }
            else if (TextUtil.isEqual(t_nextTk,"%"))
            {
                t_recordDef.addString(t_item);
                break;
            }
            else if (TextUtil.isEqual(t_nextTk,":"))
            {
                // "a" ":" "b" is stored as the single string "a:b". The separator after "b" is
                // then dropped; end of input or "%" there ends the list, as after a plain item.
                t_nextTk = a_tokenizer.nextToken();
                t_recordDef.addString(t_item + ":" + t_nextTk);
                t_nextTk = a_tokenizer.nextToken(); // separator
                if (TextUtil.isEmpty(t_nextTk) || TextUtil.isEqual(t_nextTk,"%"))
                {
                    break;
                }
            }
            else
            {
                // The separator was some other token, such as ",", so only the item is kept.
                t_recordDef.addString(t_item);
            }
        }
        
        // One-element array so that parseCodeSet can hand back the token it stopped on.
        // parseCodeSet expects this token to be "[".
        String[] pm_token = new String[1];
        pm_token[0] = a_tokenizer.nextToken();
        
        while(pm_token[0].length()>0)
        {
            t_codeset = null;
            t_codeset = SpecParser.parseCodeSet(a_tokenizer,pm_token);
            // A number of 0, as when no "(n)" was given, takes the running counter. An explicit
            // number resets the counter to that number plus one.
            if (t_codeset.getNumber()==0)
            {
                t_codeset.setNumber(t_counter);
                t_counter++;
            }
            else
            {
                t_counter = t_codeset.getNumber();
                t_counter++;
            }
            t_recordDef.addCodeSet(t_codeset);
        }
       
        return t_recordDef;
    }
    /**
     * Precondition: pm_token[0] holds "[". It reads an optional "(n)" number and then codes up to
     * "]". Codes between "{" and "}" are added with the brace flag set, and codes after a lone "-"
     * as ranges. On return, pm_token[0] is the first token after the code set and its "+" places.
     */
    public static CodeSet parseCodeSet(Tokenizer a_tokenizer, String[] pm_token)
    {
        // Set by "{" and cleared by "}". It is passed to addCode for each code read in between.
        boolean t_braseFlag = false; // inside {}
        // It is never cleared within one call, so every code after a lone "-" goes to addRange
        // until the set closes.
        boolean t_rangeFlag = false; // '-' seen
        
        CodeSet t_codeset = new CodeSet();
        
        //[
        a_tokenizer.expect(pm_token[0],"[");
         
        pm_token[0] = a_tokenizer.nextToken();
        if (a_tokenizer.isToken(pm_token[0],"("))
        {
            pm_token[0] = a_tokenizer.nextToken();
            // This explicit number is what parseElementGroup keeps instead of its running counter.
            t_codeset.setNumber(TextUtil.toInt(pm_token[0]));

            pm_token[0] = a_tokenizer.nextToken();
            a_tokenizer.expect(pm_token[0],")");
 
            pm_token[0] = a_tokenizer.nextToken();
        }
        // An empty token also ends the loop, so a set with no "]" stops at end of input.
        while (pm_token[0].length()>0)
        {
            if (a_tokenizer.isToken(pm_token[0],"]"))
            {
                // ] End of CodeSet
                break;
            }
            else if (a_tokenizer.isToken(pm_token[0],"{"))
            {
                t_braseFlag = true;
            }
            else if (a_tokenizer.isToken(pm_token[0],"}"))
            {
                t_braseFlag = false;
            }
            else if (a_tokenizer.isToken(pm_token[0],"*"))
            {
                t_codeset.setWildcard(true);
                // String.contains does a substring test, so a peeked token of "-", "[", "#" or any
                // part of "-[#", including an empty token at end of input, makes the wildcard
                // fail.
                String t_nextToken = a_tokenizer.peekToken();
                if ("-[#".contains(t_nextToken))
                {
                    a_tokenizer.fail("Failed to parse CodeSet.");
                }
            }
            else if (a_tokenizer.isToken(pm_token[0],"-") )
            {
                // A lone "-" must be followed by an identifier, and it turns every later code into
                // a range.
                t_rangeFlag = true;
                
                boolean t_ok = a_tokenizer.isIdentifier(a_tokenizer.peekToken()); 
                if (!t_ok)
                {
                     a_tokenizer.fail("Failed to parse CodeSet.");
                }
            }
            else if (a_tokenizer.isToken(pm_token[0],","))
            {
                ;// nothing
            }
            else if (a_tokenizer.isToken(pm_token[0],"#"))
            {
                // The token after "#" is read as the count and consumed here, so the loop's own
                // nextToken moves past it.
                pm_token[0] = a_tokenizer.nextToken(); //Counter
                int t_counter = TextUtil.toInt(pm_token[0]);
                t_codeset.setCount(t_counter);
            }
            else if (a_tokenizer.isToken(pm_token[0],"|"))
            {
                a_tokenizer.fail("Failed to parse CodeSet.'|' is not supported.");
            }
            else
            {
                // A code followed by "-" or ":" and an identifier is glued into one string. For
                // example, "A", "-", "Z" becomes "A-Z" and "A", ":", "B" becomes "A:B".
                String t_nextToken = a_tokenizer.peekToken();
                if (a_tokenizer.isToken(t_nextToken,"-")
                    || a_tokenizer.isToken(t_nextToken,":"))
                {
                    pm_token[0] += t_nextToken;
                    // Both the joining sign and the right end are consumed, so the loop's
                    // nextToken moves to the token after the pair.
                    t_nextToken = a_tokenizer.nextToken(); //skip "-" or ":"
                    t_nextToken = a_tokenizer.nextToken(); //end of the range
                    if (!a_tokenizer.isIdentifier(t_nextToken))
                    {
                         a_tokenizer.fail("Failed to parse CodeSet.");
                    }
                    pm_token[0] += t_nextToken; 
                }
                if (t_rangeFlag)
                {
                    t_codeset.addRange(pm_token[0]);
                }
                else
                {
                    t_codeset.addCode(pm_token[0],t_braseFlag);
                }
            }
            //nextToken
            pm_token[0] = a_tokenizer.nextToken();
        }
        // Moves past the "]" so the loop below sees what follows the set.
        pm_token[0] = a_tokenizer.nextToken();
        
        // places where the code set is used, each starting with "+"
        while (pm_token[0].length()>0 && a_tokenizer.isToken(pm_token[0], "+"))
        {
            // Each call consumes the "+" and the whole place, and leaves pm_token[0] on the token
            // after it.
            CodeSetPlace t_place = SpecParser.parseCodeSetPlace(a_tokenizer, pm_token);
            t_codeset.addPlace(t_place);
        }
        return t_codeset;
    }
    /**
     * Reads one place starting at "+" in one of two forms. "+//presence//position" sets placeType
     * 1 and the presence. "+name/index///position" sets placeName and placeIndex. Either form may
     * end in "-offset". For example, "+ABC/2///7-1" gives name "ABC", index 2, position 7 and
     * offset 1. On return, pm_token[0] is the token after the position or offset.
     */
    public static CodeSetPlace parseCodeSetPlace(Tokenizer a_tokenizer, String[] pm_token)
    {
        CodeSetPlace t_place = new CodeSetPlace();
        
        a_tokenizer.expect(pm_token[0],"+");
        pm_token[0] = a_tokenizer.nextToken();
        // A "/" right after "+" selects the presence form. Any other token must be an identifier
        // and is taken as the place name.
        if (a_tokenizer.isToken(pm_token[0],"/"))
        {
            t_place.placeType = 1;
            pm_token[0] = a_tokenizer.nextToken();
            a_tokenizer.expect(pm_token[0],"/");
            pm_token[0] = a_tokenizer.nextToken(); //presence
            if (!a_tokenizer.isIdentifier(pm_token[0]))
            {
                a_tokenizer.fail("Failed to parse CodeSetUsedPlace.");
            }
            t_place.presence = pm_token[0]; 

            pm_token[0] = a_tokenizer.nextToken(); //Slash
            a_tokenizer.expect(pm_token[0],"/");
            
            pm_token[0] = a_tokenizer.nextToken(); //Slash
            a_tokenizer.expect(pm_token[0],"/");
            
            pm_token[0] = a_tokenizer.nextToken();
            t_place.position = TextUtil.toInt(pm_token[0]);
            
            // If no "-" follows, this token is already the next one for the caller, and no offset
            // is set.
            pm_token[0] = a_tokenizer.nextToken(); //']','-'
            if (a_tokenizer.isToken(pm_token[0],"-"))
            {
                pm_token[0] = a_tokenizer.nextToken(); //Counter
                t_place.offset = TextUtil.toInt(pm_token[0]);
                pm_token[0] = a_tokenizer.nextToken(); //CodeSetStart
            }
        }
        else
        {
            // The named form has one "/" before the index and three before the position, unlike
            // the two pairs of the presence form.
            if (!a_tokenizer.isIdentifier(pm_token[0]))
            {
                a_tokenizer.fail("Failed to parse CodeSetUsedPlace.");
            }
            t_place.placeName = pm_token[0];
            pm_token[0] = a_tokenizer.nextToken(); //Slash
            a_tokenizer.expect(pm_token[0],"/");
            
            pm_token[0] = a_tokenizer.nextToken();
            t_place.placeIndex = TextUtil.toInt(pm_token[0]);
            
            pm_token[0] = a_tokenizer.nextToken(); //Slash
            a_tokenizer.expect(pm_token[0],"/");
            
            pm_token[0] = a_tokenizer.nextToken(); //'/'
            a_tokenizer.expect(pm_token[0],"/");

            pm_token[0] = a_tokenizer.nextToken(); //'/'
            a_tokenizer.expect(pm_token[0],"/");
  
            pm_token[0] = a_tokenizer.nextToken();
            t_place.position = TextUtil.toInt(pm_token[0]);
            
            // As in the presence form, an optional "-offset" is read and the token after it is
            // left for the caller.
            pm_token[0] = a_tokenizer.nextToken();
            if (a_tokenizer.isToken(pm_token[0],"-"))
            {
                pm_token[0] = a_tokenizer.nextToken(); //Counter
                t_place.offset = TextUtil.toInt(pm_token[0]);
                pm_token[0] = a_tokenizer.nextToken(); //CodeSetStart
            }
        }
        return t_place;
    }
    public static SymbolDef parseSymbolDef(Tokenizer a_tokenizer, int[] pm_counter)
    {
        SymbolDef t_symbol = new SymbolDef();
        
        String t_item = a_tokenizer.nextToken();
        if (a_tokenizer.isToken(t_item, "["))
        {
            t_item = a_tokenizer.nextToken();
        }
        if (TextUtil.isEmpty(t_item))
        {
            return null;
        }
        // A leading delimiter token is a one-character title. The id must then follow as its own
        // token.
        if (a_tokenizer.isDelimiter(t_item))
        {
            t_symbol.setTitle(t_item.charAt(0));
            t_item = a_tokenizer.nextToken();
            a_tokenizer.requireValue(t_item, "ID");
        }
        t_symbol.setId(t_item);
        
        boolean t_gotColor = false;
        boolean t_ord_set  = false;
        
        t_item = a_tokenizer.nextToken();
        while (!a_tokenizer.isToken(t_item,"]") && !TextUtil.isEmpty(t_item))
        {
            if (a_tokenizer.isToken(t_item,"@"))
            {
                t_item = a_tokenizer.nextToken();
                a_tokenizer.requireValue(t_item,"Ordinal");
                // The counter itself takes the ordinal, so symbols after this one carry on from n.
                pm_counter[0] = TextUtil.toInt(t_item);
                t_symbol.setOrdinal(pm_counter[0]); // set ordinal
                t_ord_set = true;
            }
            else if (a_tokenizer.isToken(t_item, ";"))
            {
                t_item = a_tokenizer.nextToken();
                if (a_tokenizer.isDelimiter(t_item))
                {
                    // continue skips the nextToken at the loop's end, so the delimiter just read
                    // is handled as the next attribute. For example, ";:" leaves the value unset
                    // and then reads ":" as a format marker.
                    continue;
                }
                t_symbol.setValue(TextUtil.toInt(t_item)); //set value
            }
            else if (a_tokenizer.isToken(t_item, ":"))
            {
                t_item = a_tokenizer.nextToken();
                if (a_tokenizer.isDelimiter(t_item))
                {
                    continue;
                }
                t_symbol.setFormat(TextUtil.toInt(t_item)); //set format
            }
            else if (a_tokenizer.isToken(t_item, ","))
            {
                t_item = a_tokenizer.nextToken();
                if (a_tokenizer.isDelimiter(t_item))
                {
                    // An empty color slot such as ",,3" marks the color as taken. The second ","
                    // is then handled again, and 3 becomes the method.
                    t_gotColor = true;
                    continue;
                }
                else if (!t_gotColor)
                {
                    // Only the first character of the token is kept as the color.
                    t_symbol.setColor(t_item.charAt(0)); //set color
                    t_gotColor = true;
                }
                else
                {
                    t_symbol.setMethod(TextUtil.toInt(t_item)); //set method
                }
            }
            t_item = a_tokenizer.nextToken();
        }
        // The ordinal is given only once "]" is reached, so a symbol cut off by end of input does
        // not advance the counter.
        if (a_tokenizer.isToken(t_item,"]"))
        {
            if (!t_ord_set)
            {
                pm_counter[0]++;
                t_symbol.setOrdinal(pm_counter[0]); // Assigned new ordinal
            }
            return t_symbol;
        }
        return null;
    }
    /**
     * Reads items until a token that is neither "[" nor "{", and leaves that token in pm_token[0].
     * "[" adds one symbol. "{n" parses an inner list by recursion and appends it n times. For
     * example, "{2 [A] [B] }" adds A, B, A, B. The inner call consumes the token that stops it,
     * such as "}".
     */
    public static void parseRepeatedItems(Tokenizer  a_tokenizer, 
                                          Vector     pm_items,
                                          String[]   pm_token,
                                          int[]      pm_counter)
    {
        while (true)
        {
            pm_token[0] = a_tokenizer.nextToken();
            if (a_tokenizer.isToken(pm_token[0],"["))
            {
                SymbolDef t_symbol = SpecParser.parseSymbolDef(a_tokenizer,pm_counter);
                
                pm_items.add(t_symbol);
            }
            else if (a_tokenizer.isToken(pm_token[0],"{"))
            {
                Vector t_repeated = new Vector();
                String t_str = a_tokenizer.nextToken();
                // A count of 0 or less still parses the inner items but adds none of them.
                int t_rep_counter = TextUtil.toInt(t_str);
                SpecParser.parseRepeatedItems(a_tokenizer, t_repeated, pm_token,pm_counter);
                
                for (int i=0; i<t_rep_counter; i++)
                {
                    for (int j=0; j<t_repeated.size(); j++)
                    {
                        // The same objects are added again, not copies, so the repeats share one
                        // ordinal and any later change to one of them shows in all.
                        pm_items.add(t_repeated.get(j));
                    }
                }
            }
            else
            {
              break;
            }
        }
    }
    /**
     * Reads "id =" and the symbol items. If the items stop at "+", it then reads typed entries
     * until a stop character. If the next token is ",", it reads comma-separated texts to the end.
     * parseCompositeSpec follows the same grammar for ElementBuilder, so a change to one usually
     * needs the same change in the other.
     */
    public static CompositeNumber parseCompositeNumber(Tokenizer a_tokenizer) 
    {
        String t_item = a_tokenizer.nextToken();
        a_tokenizer.requireValue(t_item, "Composite Number");
        
        CompositeNumber t_newComposite = new CompositeNumber(t_item);
        t_item = a_tokenizer.nextToken();
        a_tokenizer.expect(t_item,"=");

        Vector t_items = t_newComposite.getItems();
        String[] pm_token = new String[1];
        int[] pm_counter = new int[1];
        // Items go straight into the list owned by the new composite, and pm_token returns the
        // token that stopped them.
        SpecParser.parseRepeatedItems(a_tokenizer, t_items, pm_token, pm_counter);
        if (a_tokenizer.isToken(pm_token[0],"+"))
        {
            TypedValueSpec t_entry;
            do 
            {
                t_entry = SpecParser.parseCompositeEntry(a_tokenizer);
                if (t_entry==null)
                {
                    // The stop character ends the entries, and this token is fetched so the ","
                    // check below can see it.
                    pm_token[0] = a_tokenizer.nextToken();
                    break;
                }
                t_newComposite.addEntry(t_entry);
            }
            while (t_entry!=null);
        }
        if (a_tokenizer.isToken(pm_token[0],","))
        {
            do 
            {
                t_item = a_tokenizer.readUntil(',');
                // Only an empty text at end of input ends the list. An empty text before the end
                // is still added.
                if (TextUtil.isEmpty(t_item) && a_tokenizer.isAtEnd())
                {
                    return t_newComposite;
                }
                t_newComposite.addText(t_item);
            }
            while (true);
        }
        return t_newComposite;
    }
    /**
     * Reads one marker character. 'D' is followed by a type token and a value read up to ')'. A
     * stop character returns null to end the caller's entry loop. Any other marker is itself the
     * type, and the value is the one character read after it.
     */
    public static TypedValueSpec parseCompositeEntry(Tokenizer a_tokenizer)
    {
        TypedValueSpec t_entry = new TypedValueSpec();

        char t_marker = a_tokenizer.nextChar();
        if (t_marker=='D')
        {
            String t_type = a_tokenizer.nextToken();
            String t_value= a_tokenizer.readUntil(')');

            t_entry.parseValues(t_type, t_value);
        }
        else if (a_tokenizer.isStopChar(t_marker))
        {
            return null;
        }
        else
        {
            String t_value= a_tokenizer.readChars(1);
            t_entry.parseValues(""+t_marker, t_value);
        }
        return t_entry;
    }
    /**
     * Uses the same grammar as parseCompositeNumber, but fills an ElementBuilder through
     * getEntries, addNode and addString.
     */
    public static ElementBuilder parseCompositeSpec(Tokenizer a_tokenizer) 
    {
        String t_item = a_tokenizer.nextToken();
        a_tokenizer.requireValue(t_item, "Composite Number");
        
        ElementBuilder t_newComposite = new ElementBuilder(t_item);
        t_item = a_tokenizer.nextToken();
        a_tokenizer.expect(t_item, "=");

        Vector           t_items = t_newComposite.getEntries();
        String[]         pm_token = new String[1];
        int[]            pm_counter = new int[1];
        
        // The stopping token is returned in pm_token[0] and decides which optional tail is read.
        SpecParser.parseRepeatedItems(a_tokenizer, t_items, pm_token, pm_counter);
        if (a_tokenizer.isToken(pm_token[0],"+"))
        {
            TypedValueSpec t_entry;
            do 
            {
                t_entry = SpecParser.parseCompositeEntry(a_tokenizer);
                if (t_entry==null)
                {
                    // As in parseCompositeNumber, the token after the stop character is read so
                    // the "," tail can be detected.
                    pm_token[0] = a_tokenizer.nextToken();
                    break;
                }
                t_newComposite.addNode(t_entry);
            }
            while (t_entry!=null);
        }
        if (a_tokenizer.isToken(pm_token[0],","))
        {
            do 
            {
                t_item = a_tokenizer.readUntil(',');
                if (TextUtil.isEmpty(t_item) && a_tokenizer.isAtEnd())
                {
                    return t_newComposite;
                }
                t_newComposite.addString(t_item);
            }
            while (true);
        }
        return t_newComposite;
    }
    public static MaskDef parseMaskDef(Tokenizer a_tokenizer, int[] pm_counter)
    {
        MaskDef t_mask = new MaskDef();
        
        String t_item = a_tokenizer.nextToken();
        if (a_tokenizer.isToken(t_item, "["))
        {
            t_item = a_tokenizer.nextToken();
        }
        if (TextUtil.isEmpty(t_item))
        {
            return null; // EOF
        }
        if (a_tokenizer.isDelimiter(t_item))
        {
            t_mask.setTitle(t_item.charAt(0)); // set title
            t_item = a_tokenizer.nextToken();
            a_tokenizer.requireValue(t_item, "ID");
        }
        t_mask.setId(t_item);
        
        boolean t_gotColor = false;
        boolean t_ord_set  = false;
        
        t_item = a_tokenizer.nextToken();
        while (!a_tokenizer.isToken(t_item,"]") && !TextUtil.isEmpty(t_item))
        {
            if (a_tokenizer.isToken(t_item,"*"))
            {
                t_item = a_tokenizer.nextToken();
                a_tokenizer.requireValue(t_item,"Mask");
                t_mask.setMask(TextUtil.toInt(t_item)); // set mask
            }
            else if (a_tokenizer.isToken(t_item,"@"))
            {
                t_item = a_tokenizer.nextToken();
                a_tokenizer.requireValue(t_item,"Ordinal");
                pm_counter[0] = TextUtil.toInt(t_item);
                t_mask.setOrdinal(pm_counter[0]);
                t_ord_set = true;
            }
            else if (a_tokenizer.isToken(t_item, ","))
            {
                t_item = a_tokenizer.nextToken();
                // Unlike parseSymbolDef, only a second "," marks the color slot as empty. continue
                // handles that "," again as the next attribute.
                if (a_tokenizer.isToken(t_item,","))
                {
                    t_gotColor = true;
                    continue;
                }
                else if (!t_gotColor)
                {
                    t_mask.setColor(t_item.charAt(0));
                    t_gotColor = true;
                }
                //handle ",>"
                else if (a_tokenizer.isToken(t_item,">"))
                {
                    t_gotColor = true;
                    t_item = a_tokenizer.nextToken();
                    // ",>" is stored as the fixed count 200000, not as a number from the input.
                    t_mask.setCount(200000); //set range as "count" 
                }
                //handle ",count" 
                else
                {
                    t_mask.setCount(TextUtil.toInt(t_item));
                }
            }
            t_item = a_tokenizer.nextToken();
        }
        if (a_tokenizer.isToken(t_item,"]"))
        {
            // An ordinal is given only when "]" closes the mask. Without "@", it is the ordinal
            // counter plus one.
            if (!t_ord_set)
            {
                pm_counter[0]++;
                t_mask.setOrdinal(pm_counter[0]);
            }
            return t_mask;
        }
        return null;
    }
    /**
     * Reads set entries until "}" or end of input. "+n" and "-n" change the step, "{" opens a
     * nested SetBlock, "^" is skipped, and any other token starts a mask. Each mask adds the step
     * to pm_counter and takes the result as its sequence. With the default step 10, masks A and B
     * get 10 and 20, then after "+5" C gets 25 and after "-5" D gets 20. pm_step and pm_counter
     * are shared with nested blocks, so a step change inside a block still holds after it.
     */
    public static void parseSetBody(Tokenizer  a_tokenizer, 
                                    Vector     pm_items,
                                    String[]   pm_token,
                                    int[]      pm_counter,
                                    int[]      pm_step,
                                    int[]      pm_prefixLen)
    {
        MaskDef t_mask;
        
        do
        {
            pm_token[0] = a_tokenizer.nextToken();
            if (a_tokenizer.isToken(pm_token[0],"^"))
            {
                //ignore for now
            }
            else if (a_tokenizer.isToken(pm_token[0],"+"))
            {
                pm_token[0] = a_tokenizer.nextToken();
                pm_step[0]  = TextUtil.toInt(pm_token[0]);
            }
            else if (a_tokenizer.isToken(pm_token[0],"-"))
            {
                pm_token[0] = a_tokenizer.nextToken();
                // The sign only sets the direction of the step. The count token after "-" is read
                // as a plain number.
                pm_step[0]  = -1 * TextUtil.toInt(pm_token[0]);
            }
            else if (a_tokenizer.isToken(pm_token[0],"{"))
            {
                SetBlock    t_set = new SetBlock();
                
                //get prefix len
                pm_token[0] = a_tokenizer.peekToken();
                if (!a_tokenizer.isDelimiter(pm_token[0]))
                {
                    String t_prefix_len = a_tokenizer.nextToken();
                    t_set.setPrefix(t_prefix_len);
                    pm_token[0] = a_tokenizer.peekToken();
                }
                //get repeat count
                if (a_tokenizer.isToken(pm_token[0],":"))
                {
                    // Consumes ":" and then reads the count. ":>" means no limit and is stored as
                    // Integer.MAX_VALUE.
                    pm_token[0] = a_tokenizer.nextToken();
                    pm_token[0] = a_tokenizer.nextToken();
                    if (a_tokenizer.isToken(pm_token[0],">"))
                    {
                        pm_token[0] = a_tokenizer.nextToken();
                        t_set.setRepeatCount(Integer.MAX_VALUE);
                    }
                    else
                    {
                        t_set.setRepeatCount(TextUtil.toInt(pm_token[0]));
                    }
                    pm_token[0] = a_tokenizer.peekToken();
                }
                // The nested call returns after reading the block's "}", so this loop continues
                // after the block.
                SpecParser.parseSetBody(a_tokenizer,t_set.getItems(),pm_token,pm_counter,
                                        pm_step,pm_prefixLen);
                // finish runs only after all of the block's items are in its list.
                t_set.finish();
                pm_items.add(t_set);
            }
            else if (a_tokenizer.isToken(pm_token[0],"}"))
            {
                break;
            }
            else if (a_tokenizer.isAtEnd())
            {
                break;
            }
            else
            {
                // The token just read, normally "[", is already consumed, so parseMaskDef starts
                // at the title or id.
                t_mask = SpecParser.parseMaskDef(a_tokenizer, pm_prefixLen);
                
                // A null mask, from input that ended early, adds nothing and leaves the sequence
                // counter unchanged.
                if (t_mask!=null)
                {
                    pm_counter[0] += pm_step[0];
                    t_mask.setSequence(pm_counter[0]);
                    pm_items.add(t_mask);
                }
            }
        }
        while (true);
    }
    /**
     * Reads "name =" and then the set body, with the sequence starting at 0, a step of 10 and the
     * ordinal counter at 0. So the first plain mask gets sequence 10 and ordinal 1.
     */
    public static SetDef parseSetDef(Tokenizer a_tokenizer)
    {
        String t_item = a_tokenizer.nextToken();
        a_tokenizer.requireValue(t_item, "Set Name");
        
        SetDef t_set = new SetDef(t_item);
        t_item = a_tokenizer.nextToken();
        a_tokenizer.expect(t_item, "=");
        
        int[]    pm_counter = new int[1];
        int[]    pm_step = new int[1];
        int[]    pm_prefixLen = new int[1];
        
        pm_counter[0] = 0;
        pm_step[0]    = 10;
        pm_prefixLen[0]=0;
        
        // A fresh token array is passed because nothing needs the token where the body stopped.
        SpecParser.parseSetBody(a_tokenizer,t_set.getItems(),new String[1],pm_counter,
                                pm_step,pm_prefixLen);
        return t_set;
    }
    /**
     * Parses the whole string with its own Tokenizer, one entry after another, until parseEntry
     * sees an empty token.
     */
    public static Vector parseEntries(String a_entries)
    {
        Vector t_entryList = new Vector();
        Tokenizer t_tokenizer = new Tokenizer(a_entries);
        while(true)
        {
            EntryDef t_entry = parseEntry(t_tokenizer);
            if (t_entry==null)
            {
                return t_entryList;
            }
            t_entryList.add(t_entry);
        }
    }
    /**
     * Reads one entry. The first character of the first token is the value. An optional next token
     * starting with a letter gives the format from its first character. Then comes either
     * "[min:max:prelen]" or "* repeat". For example, "A X [1:35]" gives value 'A', format 'X', min
     * 1, max 35, and -2 for both prelen and repeat.
     */
    private static EntryDef parseEntry(Tokenizer a_tokenizer)
    {
        String t_tokenizer = a_tokenizer.nextToken();
        if (TextUtil.isEmpty(t_tokenizer))
        {
            return null;
        }
        char t_value = t_tokenizer.charAt(0);
        char t_format= 0;
        // -2 marks each length or repeat that the input did not give.
        int  t_prelen= -2;
        int  t_minlen= -2;
        int  t_maxlen= -2;
        int  t_repeat= -2;
        t_tokenizer = a_tokenizer.peekToken();
        if (!TextUtil.isEmpty(t_tokenizer) && 
            t_tokenizer.length() > 0 && 
            TextUtil.isLetter(t_tokenizer.charAt(0)))
        {
            t_format = t_tokenizer.charAt(0);
            a_tokenizer.nextToken();
            t_tokenizer = a_tokenizer.peekToken();
        }
        // either "[min:max:prelen]" or "* repeat"
        if (a_tokenizer.isToken(t_tokenizer, "["))
        {
            a_tokenizer.nextToken();
            String t_lengths = a_tokenizer.readUntil(']');

            // Each missing or empty part keeps -2, so "[:10]" sets only max to 10.
            String[] lengths = TextUtil.split(t_lengths,':');
            
            if (lengths.length > 0 && lengths[0].length() > 0)
            {
                t_minlen = TextUtil.toInt(lengths[0]);
            }
            if (lengths.length > 1 && lengths[1].length() > 0)
            {
                t_maxlen = TextUtil.toInt(lengths[1]);
            }
            if (lengths.length > 2 && lengths[2].length() > 0)
            {
                t_prelen = TextUtil.toInt(lengths[2]);
            }
        }
        else 
        if (a_tokenizer.isToken(t_tokenizer, "*"))
        {
            // Moves past "*". The token after it is the repeat count.
            a_tokenizer.nextToken();
            String t_repStr = a_tokenizer.nextToken();
            t_repeat = TextUtil.toInt(t_repStr);
        }
        
        EntryDef t_entry = new EntryDef(t_value,t_format,t_minlen,
                                        t_maxlen,t_prelen,t_repeat);
        
        return t_entry;
    }
    /**
     * Reads WHERE up to ',', then WHAT up to ',', which must be an integer, then the rest as the
     * message. Written "\r" and "\n" in the message become real control characters. WHERE is split
     * on "~" and read by mode: 0 is order~group~element, 1 is segment~element, 2 is a document
     * name and 3 is a reference name. In each mode these fields are followed by optional instance,
     * message class, number and level. For example, mode 1 with "SEG~3~E~12~2" gives segment SEG,
     * element 3, class "E", number 12 and level 2. Other mode values set no WHERE fields.
     */
    public static TextRecord parseTextRecord(Tokenizer a_tokenizer, int mode)
    {
        String t_where = a_tokenizer.readUntil(',');
        a_tokenizer.requireValue(t_where,"WHERE the text is");
        
        // The value is trimmed because isInteger rejects surrounding spaces.
        String t_what = a_tokenizer.readUntil(',').trim();
        a_tokenizer.requireValue(t_what,"WHAT the text is");

        if (!isInteger(t_what))
        {
            a_tokenizer.fail(t_what+" cannot be parsed as integer");
        }
        String t_msg = a_tokenizer.readUntil('\0');
        
        // Replaces the two characters backslash and r, and backslash and n, as written in the spec
        // text.
        t_msg = t_msg.replace("\\r", "\r");
        t_msg = t_msg.replace("\\n", "\n");
        
        TextRecord t_txt = new TextRecord();
        t_txt.setMode(mode);
        t_txt.setText(t_msg);
        t_txt.setWhat(TextUtil.toInt(t_what));
        
        // the WHERE part is a "~" separated list whose layout depends on the mode
        Vector t_vec = new Vector();
        splitTokens(t_where, "~", t_vec);
        
        int t_size = t_vec.size();

        switch (mode)
        {
        case 0:
            if (t_size > 0)
            {
                t_txt.setOrderName((String)t_vec.get(0));
            }
            if (t_size > 1)
            {
                t_txt.setGroupIndex(TextUtil.toInt((String)t_vec.get(1)));
            }
            if (t_size > 2)
            {
                t_txt.setElementIndex(TextUtil.toInt((String)t_vec.get(2)));
            }
            if (t_size > 3)
            {
                //Instance
                if (isInteger((String)t_vec.get(3)))
                {
                    t_txt.setInstance(TextUtil.toInt((String)t_vec.get(3)));
                    if (t_size > 4)
                    {
                        t_txt.setMessageClass((String)t_vec.get(4));
                    }
                    if (t_size > 5)
                    {
                        t_txt.setMessageNumber(TextUtil.toInt((String)t_vec.get(5)));
                    }
                    if (t_size > 6)
                    {
                        t_txt.setLevel(TextUtil.toInt((String)t_vec.get(6)));
                    }
                }
                else
                {
                    t_txt.setMessageClass((String)t_vec.get(3));
                    if (t_size > 4)
                    {
                        t_txt.setMessageNumber(TextUtil.toInt((String)t_vec.get(4)));
                    }
                    if (t_size > 5)
                    {
                        t_txt.setLevel(TextUtil.toInt((String)t_vec.get(5)));
                    }
                }
            }
            break;
        case 1:
            if (t_size > 0)
            {
                // Mode 1 has no group index, so every later field sits one slot earlier than in
                // mode 0.
                t_txt.setSegmentName((String)t_vec.get(0));
            }
            if (t_size > 1)
            {
                t_txt.setElementIndex(TextUtil.toInt((String)t_vec.get(1)));
            }
            if (t_size > 2)
            {
                //Instance
                if (isInteger((String)t_vec.get(2)))
                {
                    t_txt.setInstance(TextUtil.toInt((String)t_vec.get(2)));
                    if (t_size > 3)
                    {
                        t_txt.setMessageClass((String)t_vec.get(3));
                    }
                    if (t_size > 4)
                    {
                        t_txt.setMessageNumber(TextUtil.toInt((String)t_vec.get(4)));
                    }
                    if (t_size > 5)
                    {
                        t_txt.setLevel(TextUtil.toInt((String)t_vec.get(5)));
                    }
                }
                else
                {
                    t_txt.setMessageClass((String)t_vec.get(2));
                    if (t_size > 3)
                    {
                        t_txt.setMessageNumber(TextUtil.toInt((String)t_vec.get(3)));
                    }
                    if (t_size > 4)
                    {
                        t_txt.setLevel(TextUtil.toInt((String)t_vec.get(4)));
                    }
                }
            }
            break;
        case 2:
            if (t_size > 0)
            {
                // Modes 2 and 3 have a single name before the optional instance, so the class
                // starts at slot 1 or 2.
                t_txt.setDocumentName((String)t_vec.get(0));
            }
            if (t_size > 1)
            {
                //Instance
                if (isInteger((String)t_vec.get(1)))
                {
                    t_txt.setInstance(TextUtil.toInt((String)t_vec.get(1)));
                    if (t_size > 2)
                    {
                        t_txt.setMessageClass((String)t_vec.get(2));
                    }
                    if (t_size > 3)
                    {
                        t_txt.setMessageNumber(TextUtil.toInt((String)t_vec.get(3)));
                    }
                    if (t_size > 4)
                    {
                        t_txt.setLevel(TextUtil.toInt((String)t_vec.get(4)));
                    }
                }
                else
                {
                    t_txt.setMessageClass((String)t_vec.get(1));
                    if (t_size > 2)
                    {
                        t_txt.setMessageNumber(TextUtil.toInt((String)t_vec.get(2)));
                    }
                    if (t_size > 3)
                    {
                        t_txt.setLevel(TextUtil.toInt((String)t_vec.get(3)));
                    }
                }
            }
            break;
        case 3:
            if (t_size > 0)
            {
                t_txt.setReferenceName((String)t_vec.get(0));
            }
            if (t_size > 1)
            {
                //Instance
                if (isInteger((String)t_vec.get(1)))
                {
                    t_txt.setInstance(TextUtil.toInt((String)t_vec.get(1)));
                    if (t_size > 2)
                    {
                        t_txt.setMessageClass((String)t_vec.get(2));
                    }
                    if (t_size > 3)
                    {
                        t_txt.setMessageNumber(TextUtil.toInt((String)t_vec.get(3)));
                    }
                    if (t_size > 4)
                    {
                        t_txt.setLevel(TextUtil.toInt((String)t_vec.get(4)));
                    }
                }
                else
                {
                    t_txt.setMessageClass((String)t_vec.get(1));
                    if (t_size > 2)
                    {
                        t_txt.setMessageNumber(TextUtil.toInt((String)t_vec.get(2)));
                    }
                    if (t_size > 3)
                    {
                        t_txt.setLevel(TextUtil.toInt((String)t_vec.get(3)));
                    }
                }
            }
            break;
        }


        return t_txt;
    }
    /**
     * Adds each trimmed piece of value between the delim separators to vec, in order.
     */
    private static void    splitTokens(String value, String delim, Vector vec)
    {
        StringSplitter t_tokens = new StringSplitter(value, delim, false);
        while (t_tokens.hasMore())
        {
            String t_item = t_tokens.next().trim();
                vec.add(t_item);
        }
    }


        /**
         * Catching every exception means null, empty, spaced, decimal or out-of-range text, such
         * as "3000000000", all give false.
         */
        private static boolean isInteger(String input)
        {
           try
           {
              Integer.parseInt( input );
              return true;
           }
           catch( Exception e)
           {
              return false;
           }
        }
}
