package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Holds the script-command handlers by name and the scripts that have not ended.
 */
public class SceneManager {

    private static SceneManager instance;

    private Hashtable handlers = new Hashtable();
    // Scripts started and not yet ended, running or blocked.
    private Vector scripts = new Vector();

    public static SceneManager getInstance() {
        if (instance == null) {
            instance = new SceneManager();
        }
        return instance;
    }

    public void register(ScriptHandler handler, String name) {
        handlers.put(name, handler);
    }

    ScriptHandler getHandler(String name) {
        return (ScriptHandler) handlers.get(name);
    }

    void add(ScriptReader s) {
        if (!scripts.contains(s)) {
            scripts.addElement(s);
        }
    }

    void remove(ScriptReader s) {
        scripts.removeElement(s);
    }

    /** Continues the scripts that were resumed since the last tick. */
    public void tick() {
        ScriptReader[] list = new ScriptReader[scripts.size()];
        scripts.copyInto(list);
        for (int i = 0; i < list.length; i++) {
            list[i].resume();
        }
    }

    /** Ends every script but keep and those whose command is being handled. */
    void clear(ScriptReader keep) {
        ScriptReader[] list = new ScriptReader[scripts.size()];
        scripts.copyInto(list);
        for (int i = 0; i < list.length; i++) {
            if (list[i] != keep && !list[i].busy) {
                list[i].stop();
            }
        }
    }
}
