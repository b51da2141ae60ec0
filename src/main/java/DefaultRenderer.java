import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The score board kept on this device: the best 5 totals, highest first, in record "b2" as one
 * int per total. Submitting 40 to a board of 90, 30 gives 90, 40, 30.
 */
public class DefaultRenderer implements Renderer {
    int[] totals = new int[5];
    int count;
    private boolean closed;

    public DefaultRenderer() {
        byte[] bs = GameScreen.readRecord("b2");
        if (bs != null) {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(bs));
            try {
                while (count < totals.length && input.available() >= 4) {
                    totals[count++] = input.readInt();
                }
            } catch (Exception e) {
            }
        }
    }

    public String getName() {
        return GameScreen.getString(250);
    }

    public void reset() {
        count = 0;
        GameScreen.saveRecord("b2", null);
    }

    /**
     * A total below all 5 kept ones is dropped; otherwise it goes in its place and the record is
     * written again.
     */
    public void submit(int board, int[] values, String text) {
        int total = values[0];
        int i = count;
        if (count < totals.length) {
            count++;
        } else if (totals[--i] >= total) {
            return;
        }
        for (; i > 0 && totals[i - 1] < total; i--) {
            totals[i] = totals[i - 1];
        }
        totals[i] = total;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        try {
            for (int k = 0; k < count; k++) {
                output.writeInt(totals[k]);
            }
        } catch (Exception e) {
        }
        GameScreen.saveRecord("b2", stream.toByteArray());
    }

    public void setMode(int mode) {
        closed = false;
        GameScreen.setSoftKeyLabel(5, 1);
    }

    public int update(int ms) {
        if (closed) {
            closed = false;
            return 1;
        }
        return 0;
    }

    /**
     * One line per total, "1.  120"; string 251 while the board is empty.
     */
    public void draw(Graphics g) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < count; i++) {
            text.append(i + 1).append(".  ").append(totals[i]).append("\\n");
        }
        HelpScreen.drawPage(g, getName(), count == 0 ? GameScreen.getString(251) : text.toString());
    }

    public void handleKey(int code, int type) {
        if (type == 3 && code == 5 || type == 0 && GameScreen.mapGameAction(code) == 53) {
            closed = true;
        }
    }
}
