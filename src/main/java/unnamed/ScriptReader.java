package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Runs a .s script: UTF-8 text, one command a line.
 *   name:                    a label (entry point or jump target)
 *   handler.command args     sent to the handler registered under that name in SceneManager;
 *                            args are ints, true/false and "quoted strings" (\" and \\ inside)
 *   goto label               jump
 *   if OP value label        jump when the last returned value OP value (OP: = != < >;
 *                            true/false count as 1/0)
 *   end                      the run ends (so does the end of the file); labels fall through
 *   # comment                also after a command
 * start(label) runs at once until a handler blocks the script or it ends; a blocked script
 * goes on after its command at the next SceneManager.tick once resumed.
 */
public class ScriptReader {

    public String name;

    // String[] per command line: the command word, then the arguments.
    private Vector code = new Vector();
    private Hashtable labels = new Hashtable();
    // Next line to run; -1 = ended.
    private int pc = -1;
    private boolean running;
    // Inside the run loop: one of its commands is being handled.
    boolean busy;
    private String[] args;
    private int argIndex;
    private int result;

    public ScriptReader(String path) {
        name = path;
        String[] lines = RandomUtil.split(ResourceLoader.readText(path), '\n');
        for (int i = 0; i < lines.length; i++) {
            String[] t = tokens(lines[i]);
            if (t.length == 1 && t[0].endsWith(":")) {
                labels.put(t[0].substring(0, t[0].length() - 1), new Integer(code.size()));
            } else if (t.length > 0) {
                code.addElement(t);
            }
        }
    }

    private static String[] tokens(String line) {
        Vector v = new Vector();
        StringBuffer sb = null;
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (quoted) {
                if (ch == '\\' && i + 1 < line.length()) {
                    sb.append(line.charAt(++i));
                } else if (ch == '"') {
                    quoted = false;
                } else {
                    sb.append(ch);
                }
            } else if (ch <= ' ') {
                if (sb != null) {
                    v.addElement(sb.toString());
                    sb = null;
                }
            } else if (ch == '#' && sb == null) {
                break;
            } else {
                if (sb == null) {
                    sb = new StringBuffer();
                }
                if (ch == '"') {
                    quoted = true;
                } else {
                    sb.append(ch);
                }
            }
        }
        if (sb != null) {
            v.addElement(sb.toString());
        }
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }

    /** Runs from label at once; an unknown label runs nothing. */
    public void start(String label) {
        Integer at = (Integer) labels.get(label);
        if (at == null) {
            return;
        }
        pc = at.intValue();
        running = true;
        SceneManager.getInstance().add(this);
        resume();
    }

    /** false blocks the script after the current command; true lets it go on. */
    public void setRunning(boolean run) {
        running = run;
    }

    void stop() {
        pc = -1;
        SceneManager.getInstance().remove(this);
    }

    void resume() {
        // Started again from one of its own commands: the loop already running goes on from pc.
        if (busy) {
            return;
        }
        busy = true;
        try {
            step();
        } finally {
            busy = false;
        }
        if (pc < 0 || pc >= code.size()) {
            stop();
        }
    }

    private void step() {
        while (running && pc >= 0 && pc < code.size()) {
            String[] line = (String[]) code.elementAt(pc++);
            String op = line[0];
            if (op.equals("end")) {
                pc = -1;
            } else if (op.equals("goto")) {
                pc = ((Integer) labels.get(line[1])).intValue();
            } else if (op.equals("if")) {
                int v = line[2].equals("true") ? 1 : line[2].equals("false") ? 0 : Integer.parseInt(line[2]);
                char c = line[1].charAt(0);
                if (c == '=' ? result == v : c == '!' ? result != v : c == '<' ? result < v : result > v) {
                    pc = ((Integer) labels.get(line[3])).intValue();
                }
            } else {
                int dot = op.indexOf('.');
                args = line;
                argIndex = 1;
                SceneManager.getInstance().getHandler(op.substring(0, dot)).runScript(this, op.substring(dot + 1));
            }
        }
    }

    public int readInt() {
        return Integer.parseInt(args[argIndex++]);
    }

    public String readString() {
        return args[argIndex++];
    }

    public boolean readBoolean() {
        return args[argIndex++].equals("true");
    }

    public void returnInt(int value) {
        result = value;
    }

    public void returnBoolean(boolean value) {
        result = value ? 1 : 0;
    }
}
