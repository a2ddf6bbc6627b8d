package unnamed;

/**
 * Registered with SceneManager as "temp". It knows no script command. version is the string kept
 * in each save record.
 */
public class GameInfo implements ScriptHandler {
    public static String version = "";

    public void runScript(ScriptReader reader, String command) {
    }
}
