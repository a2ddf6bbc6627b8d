package unnamed;

/**
 * Script-command handler: SceneManager hands it each command that names it.
 */
public interface ScriptHandler {
    void runScript(ScriptReader reader, String command);
}
