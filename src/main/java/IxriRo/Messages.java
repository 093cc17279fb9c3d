package IxriRo;

/** The SQL model's messages: localize and format as MessageFormatter does. */
public class Messages extends MessageFormatter {
}
