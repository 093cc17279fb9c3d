package IxriRo;

/** One keyboard-interactive prompt of the SSH server: its text and whether the answer is echoed. */
public class Prompt {
    private final String text;
    private final boolean echo;

    public Prompt(String text, boolean echo) {
        this.text = text;
        this.echo = echo;
    }

    public String getText() { return text; }
    public boolean isEcho() { return echo; }
}
