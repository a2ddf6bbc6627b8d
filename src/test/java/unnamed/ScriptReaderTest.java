/*
 * Runs /test.s through a ScriptReader, with this class registered as the handler under "t", and
 * records each command it is asked to run in a shared log. The "block" command keeps the reader
 * and stops it. The tests check that nothing runs until the reader is set running again and a tick
 * passes, and that RandomUtil.clearScript drops a blocked script.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScriptReaderTest implements ScriptHandler {

    private StringBuffer log = new StringBuffer();
    private ScriptReader held;

    public void runScript(ScriptReader r, String cmd) {
        log.append(cmd);
        if (cmd.equals("log")) {
            // Reads come in the order string, int, boolean; the first call logs "a b -1 true".
            log.append(" " + r.readString() + " " + r.readInt() + " " + r.readBoolean());
        } else if (cmd.equals("block")) {
            held = r;
            r.setRunning(false);
        } else if (cmd.equals("get")) {
            r.returnInt(r.readInt());
        } else if (cmd.equals("is")) {
            r.returnBoolean(r.readBoolean());
        }
        log.append(";");
    }

    @Test
    public void runsBlocksResumesAndBranches() {
        SceneManager.getInstance().register(this, "t");
        new ScriptReader("/test.s").start("main");
        assertEquals("log a b -1 true;block;", log.toString());
        // This tick comes while the reader is still stopped, so it runs nothing.
        SceneManager.getInstance().tick();
        held.setRunning(true);
        assertEquals("log a b -1 true;block;", log.toString());
        // Only a tick after setRunning(true) resumes the script, which then runs log, get and is
        // to its end.
        SceneManager.getInstance().tick();
        assertEquals("log a b -1 true;block;log \"q\" 2 false;get;is;log done 0 false;", log.toString());
    }

    @Test
    public void clearScriptDropsBlockedScripts() {
        SceneManager.getInstance().register(this, "t");
        new ScriptReader("/test.s").start("main");
        RandomUtil.clearScript(null);
        held.setRunning(true);
        SceneManager.getInstance().tick();
        assertEquals("log a b -1 true;block;", log.toString());
    }
}
