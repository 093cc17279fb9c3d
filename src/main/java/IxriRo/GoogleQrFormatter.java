/*
 * Turns each input value into an HTML img tag whose source is a Google Chart API QR-code URL, and
 * concatenates the tags. The options, in order, give width, height and output encoding.
 */
package IxriRo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GoogleQrFormatter implements Formatter {

    @Override
    public String getInfo() {
        return "<rsb:info title='[rss:attr | googleqrcode([integer_width][, integer_height][, encoding])]' desc='Returns a QR code that encodes the attribute value.'>" +
                    "<ns prefix='Graphic'    name='http://www.vendor.example/formatters/graphics' />" +
                    "<input name='width'  desc='The optional width of the output. Default is 400.' default='400' />" +
                    "<input name='height' desc='The optional height of the output. Default is 600.' default='600' />" +
                    "<input name='encoding' desc='The optional encoding of the output. Available encodings are Shift_JIS, UTF-8, or ISO-8859-1. Default is UTF-8.' />" +
                    "<output desc='Google-o-meter chart pointing to the specified attr value.'/>" +
                "</rsb:info>";
    }

    @Override
    public String format(String[] values, String[] options) throws CodedException	{
        String value = "";
        String encoding = "UTF-8";
        String width = "150";
        String height = "150";
        if(options.length > 0) width = options[0];
        if(options.length > 1) height = options[1];
        if(options.length > 2) encoding = options[2];
        for(int i=0;i<values.length;i++) {
            value += "<img src='";
            // Every component is URL-encoded, so a value such as "a&b" becomes "a%26b" and cannot
            // break the query string. With no options the URL asks for a 150x150 UTF-8 code.
            value += "http://chart.apis.google.com/chart?chs=" + encodeComponent(width) + "x" + encodeComponent(height) + "&cht=qr&chl=" + encodeComponent(values[i]) + "&choe=" + encodeComponent(encoding);
            value += "'>";
        }
        return value;
    }

    /**
     * String.valueOf turns a null into the text "null" before encoding. UTF-8 is a charset every
     * Java runtime must support, so the catch is not expected to run.
     */
    private static String encodeComponent(String s) {
        try {
            return URLEncoder.encode(String.valueOf(s), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
