package unnamed;

/**
 * Script-command handler: SceneManager hands it each command that names it.
 */
public interface Updatable2 {
    void runScript(ScriptReader reader, String command);
}
