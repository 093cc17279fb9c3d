package IxriRo;

/** A session over a context and a stream, with a numeric state that reset() returns to its start. */
public class BaseSession {
    protected Object context;
    protected Object stream;
    private int state;

    public BaseSession(Object context, Object stream) {
        this.context = context;
        this.stream = stream;
    }

    public int getState() { return state; }
    public void setState(int state) { this.state = state; }

    public void reset() {
        state = 0;
    }
}
