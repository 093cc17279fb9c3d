/*
 * Holds a numeric type code and a list of string values that parseValues reads from a type string
 * and a value string.
 */
package IxriRo;

import java.util.Vector;

class TypedValueSpec extends AbstractSpec {
    private int dataType;
    private Vector values;

    public TypedValueSpec()
    {
        values = new Vector();
        dataType = 0;
    }

    public int getDataType()
    {
        return dataType;
    }

    public void setDataType(int dataType)
    {
        this.dataType = dataType;
    }

    public String getValue(int index)
    {
        return (String)values.get(index);
    }

    public int getValueCount()
    {
        return values.size();
    }

    /**
     * A leading 'D' selects the list form and takes the type code from the second character.
     * Otherwise the string is cut into two-character pieces and must have even length, since an
     * odd length makes the last substring call throw. For example, "E" with "0A1B" gives code 1
     * and values "0A" and "1B". The list form drops the first character, then splits on commas and
     * trims each piece.
     */
    public void parseValues(String type, String hex)
    {
        short dataSubType = 0;
        int dataType;
        char c = type.charAt(0);
        if(c == 'D')
        {
            dataSubType = 1;
            c = type.charAt(1);
        }
        dataType = typeCode(c);
        setDataType(dataType);
        values.clear();
        if(dataSubType == 0)
        {
            int len = hex.length();
            for(int i = 0; i < len; i += 2)
                values.add(hex.substring(i, i + 2));

        } else
        {
            hex = hex.substring(1, hex.length());
            String tempValues[] = ByteCodec.split(hex, ",");
            for(int i = 0; i < tempValues.length; i++)
                values.add(tempValues[i].trim());

        }
    }

    /**
     * Letters in either case and digits map to codes 1 to 7; '4' and '7' exist only as digits, and
     * any other character gives 0.
     */
    private int typeCode(char code)
    {
        switch(code)
        {
        case 69: // 'E'
        case 101: // 'e'
        case 49: // '1'
            return 1;

        case 80: // 'P'
        case 112: // 'p'
        case 50: // '2'
            return 2;

        case 82: // 'R'
        case 114: // 'r'
        case 51: // '3'
            return 3;

        case 52: // '4'
            return 4;

        case 67: // 'C'
        case 99: // 'c'
        case 53: // '5'
            return 5;

        case 76: // 'L'
        case 108: // 'l'
        case 54: // '6'
            return 6;

        case 55: // '7'
            return 7;

        default:
            return 0;
        }
    }
}
