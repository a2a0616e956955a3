/*
 * Holds one script row: id, name, area and scriptId are public fields, and the code is kept behind
 * getScript and setScript. The constructor takes script before scriptId, so callers must pass the
 * two strings in that order.
 */
package browser.empty;

/**
 * One JavaScript snippet, a row of DataStore.JavaScript: its name, the hosts it runs on (area) and
 * its code.
 */
public class JavaScriptEmpty {
    public long id;
    public String name;
    public String area;
    public String scriptId;
    private String script;

    public JavaScriptEmpty(long id, String name, String area, String script, String scriptId) {
        this.id = id;
        this.name = name;
        this.area = area;
        this.script = script;
        this.scriptId = scriptId;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
