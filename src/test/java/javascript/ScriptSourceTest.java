/*
 * Checks how ScriptSource reads a userscript header and how it decides whether a URL should run
 * the script. The parse helper turns text into a UTF-8 stream and reads it with the ScriptManager
 * created in setUp. The installed helper also gives the source a file path inside a per-test
 * temporary folder, which lets a test create a sibling ".disable" file. setUp releases any
 * ScriptManager left from an earlier test before asking for one, so each test starts from a fresh
 * instance.
 */
package javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ScriptSourceTest {
    /**
     * A new directory is created for each test and removed after it, so disable markers do not
     * leak between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private ScriptManager sm;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // getInstance hands back a shared instance, so the old one is released first to drop state
        // from earlier tests.
        ScriptManager.getInstance(app).release();
        sm = ScriptManager.getInstance(app);
    }

    @After
    public void tearDown() {
        sm.release();
    }

    private ScriptSource parse(String text) throws Exception {
        // The text is encoded as UTF-8 so non-ASCII header values, such as the Chinese localized
        // name, reach the parser unchanged.
        return new ScriptSource(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), sm);
    }

    private ScriptSource installed(String header) throws Exception {
        ScriptSource ss = parse("// ==UserScript==\n" + header + "// ==/UserScript==\n");
        // The file name is a 32-character hex string, the same length as the md5 ids used
        // elsewhere; check later looks for path + ".disable".
        ss.setPath(new File(folder.getRoot(), "0123456789abcdef0123456789abcdef").getPath());
        return ss;
    }

    @Test
    public void headerGivesNameListsResourcesGrantsAndStage() throws Exception {
        // The leading blank line and the tab after "//" show that both are still accepted as
        // header lines.
        ScriptSource ss = parse("\n// ==UserScript==\n"
                + "// @name        Plain\n"
                + "// @name:zh-CN  中文名\n"
                + "//\t@match\t*://a.test/*\n"
                + "// @match       *://b.test/*\n"
                + "// @resource    css  https://cdn.test/s.css\n"
                + "// @resource    txt  data:text/plain,a%20b\n"
                + "// @grant       GM_xmlhttpRequest\n"
                + "// @grant       GM.setClipboard\n"
                + "// @grant       GM_getValue\n"
                + "// @run-at      document-start\n"
                + "// @noframes\n"
                + "// ==/UserScript==\n"
                + "\tvar x = 1;\n");
        // The title comes from the zh-CN localized @name rather than the plain one.
        assertEquals("中文名", ss.getTitle());
        // Repeated @match lines are collected under the key "matches", in the order they were
        // written.
        assertArrayEquals(new String[]{"*://a.test/*", "*://b.test/*"}, ss.getMetaList("matches"));
        assertEquals("https://cdn.test/s.css", ss.getResourceValue("css"));
        // A data: resource is decoded, so "%20" becomes a space.
        assertEquals("a b", ss.getResourceText("txt"));
        // Both the GM_ and GM. grant spellings map to permissions; DOWNLOAD was never granted, so
        // it stays false.
        assertTrue(ss.checkPermission(ScriptSource.Permission.XHR));
        assertTrue(ss.checkPermission(ScriptSource.Permission.COPY));
        assertFalse(ss.checkPermission(ScriptSource.Permission.DOWNLOAD));
        // document-start allows stage 0 only, so stage 2 is rejected.
        assertTrue(ss.checkRunAt(0));
        assertFalse(ss.checkRunAt(2));
        // The body after the header is kept byte for byte, including its leading tab.
        assertTrue(ss.getScriptSource().endsWith("// ==/UserScript==\n\tvar x = 1;\n"));
        try {
            // Text before the header line makes the constructor throw IllegalAccessException.
            parse("// a plain script\n// ==UserScript==\n// @name X\n// ==/UserScript==\n");
            fail("a file not starting with the header is no userscript");
        } catch (IllegalAccessException expected) {
        }
    }

    @Test
    public void excludesWinAndPatternsAreRegexesOrGlobsMatchedInOrder() throws Exception {
        // The @include value wrapped in slashes is used as a regex, while @match and @exclude
        // values are globs.
        ScriptSource ss = installed("// @match   *://glob.test/*/view\n"
                + "// @include /^https?:\\/\\/re\\.test\\//\n"
                + "// @exclude *://glob.test/private/*\n"
                + "// @exclude-match *://re.test/skip*\n");
        assertTrue(ss.check("https://glob.test/a/view"));
        assertTrue(ss.check("http://re.test/x"));
        // An @exclude pattern wins even when an @match pattern also fits the URL.
        assertFalse(ss.check("https://glob.test/private/view"));
        assertFalse(ss.check("https://re.test/skip/this"));
        assertFalse(ss.check("https://other.test/re.test/"));
        // "/view" must come after "://glob.test/", not overlap its last slash
        assertFalse(ss.check("https://glob.test/view"));
        // the whole URL must match, not a piece of it
        assertFalse(ss.check("https://glob.test/a/view/more"));
        // The glob must match from the start of the URL, so the same text inside the query string
        // does not count.
        assertFalse(installed("// @include https://a.test/*\n").check("https://b.test/?https://a.test/"));
        // A script with no match or include pattern runs on no URL.
        assertFalse(installed("// @name only a name\n").check("https://glob.test/a/view"));
        // A ".disable" file next to the script's path turns the script off, even for a URL that
        // matches.
        new File(ss.getPath() + ".disable").createNewFile();
        assertFalse(ss.check("https://glob.test/a/view"));
    }
}
