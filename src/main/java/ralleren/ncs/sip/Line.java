package ralleren.ncs.sip;

/**
 * A numbered call slot. The name counts from 1, so index 0 is "Line-1".
 */
public class Line extends Session {
    private final int lineIndex;

    public Line(int lineIndex) {
        this.lineIndex = lineIndex;
    }

    public String getLineName() {
        return "Line-" + (lineIndex + 1);
    }
}
