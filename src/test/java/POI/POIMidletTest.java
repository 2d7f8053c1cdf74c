/*
 * Each test case launches POIMidlet headless and drives it by calling its commandAction directly,
 * as a key press would. Before any test runs, the local POI HTTP server is started once for the
 * whole class, and this JVM's HTTP proxy and fixed position are pointed at it. After each command,
 * next polls the display until a screen other than the previous one settles. The helpers ok,
 * search and details build on next and check which screen follows. Several tests cut the network
 * by setting http.proxyPort to 1, and restore it in finally because the property is shared by
 * every test in the JVM.
 */
package POI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.netbeans.microedition.lcdui.WaitScreen;

import poiserver.POIServer;

/*
 * Each job of POIMidlet as MicroEmulator runs it without a window, against the POI server stand-in,
 * the phone standing 64 m from the Museo dell'Opera of stubs/poiserver/pois.txt
 */
public class POIMidletTest {
    /**
     * Kept as a String because it is written straight into http.proxyPort, and parsed only to bind
     * the server.
     */
    private static final String PORT = "18080";
    private POIMidlet midlet;

    /**
     * The server and its POI list live for the whole class, so a rating changed by one test is
     * still there in later tests.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        POIServer.start(Integer.parseInt(PORT));
        // HTTP requests made through java.net from this JVM go to localhost:PORT, where the server
        // answers any path under /mobi_comp/ whatever host the URL names.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", PORT);
        // The distances in searchListsNearestOfTickedInterests and the near-POI alert depend on
        // this exact position.
        System.setProperty("location.position", "43.7230,10.3966");
    }

    @Before
    public void startMidlet() {
        Headless.main(new String[] {"--usesystemclassloader", "POI.POIMidlet"});
        // Headless.main returns once the MIDlet is running, so the instance is taken from
        // MIDletBridge rather than constructed here.
        midlet = (POIMidlet) MIDletBridge.getCurrentMIDlet();
        Displayable first = next(null);
        assertSame(midlet.getInterestsForm(), first);
    }

    /* What the display shows once it has left from and is not waiting */
    private Displayable next(Displayable from) {
        // With a 10 s deadline and 50 ms sleeps, about 200 polls run before the assertion fails
        // and names the screen still shown.
        long end = System.currentTimeMillis() + 10000;
        Displayable current = midlet.getDisplay().getCurrent();
        // Passing null for from only skips empty displays; WaitScreen is skipped so a network
        // task's progress screen never counts as the result.
        while (current == from || current == null || current instanceof WaitScreen) {
            assertTrue("still showing " + current, System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Rethrown unchecked so that the helpers and tests need not declare
                // InterruptedException.
                throw new RuntimeException(e);
            }
            current = midlet.getDisplay().getCurrent();
        }
        return current;
    }

    /* Ticks the interests and confirms them: what the display shows after the wait */
    private Displayable ok(int... interests) {
        // Indices follow the order checked in startShowsInterestsForm, so ok(1, 3) ticks Hotel and
        // Restaurant; nothing is unticked here.
        for (int i : interests)
            midlet.getChoiceGroup().setSelectedIndex(i, true);
        midlet.commandAction(midlet.getOkCommand(), midlet.getInterestsForm());
        // Waits from the interests form, so the result is whatever follows the wait: the POI list
        // or an Alert.
        return next(midlet.getInterestsForm());
    }

    private List search(int... interests) {
        Displayable list = ok(interests);
        assertSame(midlet.getPOIList(), list);
        return (List) list;
    }

    private Form details(List list, int index) {
        list.setSelectedIndex(index, true);
        // An implicit List reports a choice by sending SELECT_COMMAND to its listener, so the test
        // selects the index and then sends that command itself.
        midlet.commandAction(List.SELECT_COMMAND, list);
        Displayable details = next(list);
        assertSame(midlet.getPOIDescription(), details);
        return (Form) details;
    }

    @Test
    public void startShowsInterestsForm() {
        Form form = midlet.getInterestsForm();
        assertEquals("Please select your Interests:", ((StringItem) form.get(0)).getText());
        ChoiceGroup interests = (ChoiceGroup) form.get(1);
        String[] names = {"Cinema", "Hotel", "Museum", "Restaurant", "Theatre"};
        assertEquals(names.length, interests.size());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], interests.getString(i));
            assertNotNull(interests.getImage(i));
        }
    }

    @Test
    public void exitEndsMidlet() {
        midlet.commandAction(midlet.getExitCommand(), midlet.getInterestsForm());
        assertFalse(MIDletBridge.getCurrentMIDlet() == midlet);
    }

    @Test
    public void noPositionEndsMidlet() throws Exception {
        // The child JVM gets the class path but not the properties set in startServer, so it runs
        // with no position; --quit is passed along to Headless.
        Process phone = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "org.microemu.app.Headless", "--usesystemclassloader",
                "--quit", "POI.POIMidlet").inheritIO().start();
        try {
            // waitFor returns false if the process is still running after 20 s; the finally then
            // kills it, so no emulator outlives the test.
            assertTrue("the MIDlet did not end", phone.waitFor(20, TimeUnit.SECONDS));
        } finally {
            phone.destroyForcibly();
        }
    }

    @Test
    public void okBeforeFirstPositionShowsLocationUnavailable() throws Exception {
        // Reflection clears the private position field so the MIDlet acts as if it has no fix yet;
        // renaming that field breaks this test with NoSuchFieldException.
        Field position = POIMidlet.class.getDeclaredField("currentQC");
        position.setAccessible(true);
        position.set(midlet, null);
        Alert alert = (Alert) ok(1);
        assertEquals("\tLocation unavailable", alert.getString());
        midlet.commandAction(midlet.getBackCommand(), alert);
        assertSame(midlet.getInterestsForm(), next(alert));
    }

    @Test
    public void searchListsNearestOfTickedInterests() {
        // The server returns at most five POIs of the ticked categories, nearest first, so the
        // list holds the five nearest hotels and restaurants with their rank, stars, category and
        // metres.
        List list = search(1, 3);
        String[] entries = {"\n1. Enoteca Duomo ***\nRestaurant\n168 mt", "\n2. Hotel Torre ****\nHotel\n222 mt",
                "\n3. Trattoria del Campo ***\nRestaurant\n269 mt", "\n4. Osteria dei Cavalieri *****\nRestaurant\n593 mt",
                "\n5. Bar Borgo *\nRestaurant\n781 mt"};
        assertEquals(entries.length, list.size());
        for (int i = 0; i < entries.length; i++)
            assertEquals(entries[i], list.getString(i));
    }

    @Test
    public void searchWithoutInterestShowsServerMessageThenBackToInterests() {
        // With nothing ticked, the server answers in plain text instead of XML, and the alert
        // shows that text after a tab.
        Alert alert = (Alert) ok();
        assertEquals("\tPlease select at least one interest.", alert.getString());
        midlet.commandAction(midlet.getBackCommand(), alert);
        assertSame(midlet.getInterestsForm(), next(alert));
    }

    @Test
    public void serverDownAfterSuccessShowsHttpErrorOnRatingAndSearch() {
        Form details = details(search(1), 0);
        // Nothing listens as a proxy on port 1, so the connection fails.
        System.setProperty("http.proxyPort", "1");
        try {
            midlet.commandAction(midlet.getRatingCommand(), details);
            Alert alert = (Alert) next(details);
            assertEquals("\tHttp error: 0", alert.getString());
            midlet.commandAction(midlet.getBackCommand(), alert);
            assertSame(midlet.getInterestsForm(), next(alert));
            // A good search in between checks that a failure following a success still shows the
            // same error on the next search.
            System.setProperty("http.proxyPort", PORT);
            List list = search(1);
            midlet.commandAction(midlet.getBackCommand(), list);
            assertSame(midlet.getInterestsForm(), next(list));
            System.setProperty("http.proxyPort", "1");
            assertEquals("\tHttp error: 0", ((Alert) ok(1)).getString());
        } finally {
            System.setProperty("http.proxyPort", PORT);
        }
    }

    @Test
    public void detailsOfSelectedPOIThenBackToList() {
        List list = search(1);
        // Index 1 is the second-nearest hotel; its rating in the data gives a gauge value of 2.
        Form details = details(list, 1);
        assertEquals("\nTitle: Albergo Stazione **\nCategory: \tHotel\nDescription: \tPlain rooms by the railway station"
                + "\nLink: \thttp://www.albergostazione.example\nCoordinates: \t43.7086, 10.3987"
                + "\nAddress: \tPiazza della Stazione 4\nPhone: \t+39 050 000 110\n\n", ((StringItem) details.get(0)).getText());
        assertEquals(2, midlet.getRatingGauge().getValue());
        midlet.commandAction(midlet.getBackCommand(), details);
        assertSame(list, next(details));
    }

    @Test
    public void changedRatingShowsInNextSearch() {
        // Index 4 is Theatre; entry 0 is the nearest theatre.
        Form details = details(search(4), 0);
        midlet.getRatingGauge().setValue(2);
        midlet.commandAction(midlet.getRatingCommand(), details);
        assertSame(midlet.getInterestsForm(), next(details));
        // search() ticks nothing new, so it relies on Theatre still being ticked on the form; the
        // list shows the two stars just stored by the server.
        assertEquals("\n1. Teatro Verdi **\nTheatre\n1082 mt", search().getString(0));
    }

    @Test
    public void mapAtScreenSizeThenBackToList() {
        List list = search(0);
        midlet.commandAction(midlet.getMapCommand(), list);
        Form map = (Form) next(list);
        assertSame(midlet.getViewMap(), map);
        ImageItem image = (ImageItem) map.get(0);
        // The server draws the PNG at exactly the iwd by iht it is asked for, so equal sizes show
        // that the MIDlet asked at its download screen's size.
        assertEquals(midlet.getDownloadMapScreen().getWidth(), image.getImage().getWidth());
        assertEquals(midlet.getDownloadMapScreen().getHeight(), image.getImage().getHeight());
        midlet.commandAction(midlet.getBackCommand(), map);
        assertSame(list, next(map));

        System.setProperty("http.proxyPort", "1");
        try {
            midlet.commandAction(midlet.getMapCommand(), list);
            assertEquals("Unable to download Image", ((Alert) next(list)).getString());
        } finally {
            System.setProperty("http.proxyPort", PORT);
        }
    }

    @Test
    public void nearPOIAnnouncedOnceOverList() throws Exception {
        Displayable shown = ok(2, 3);
        // The near-POI alert may already be the screen that follows the wait, or may replace the
        // list a moment later, so both orders are accepted.
        Alert alert = (Alert) (shown instanceof Alert ? shown : next(shown));
        assertEquals("You're near POI n\u00b01\nMuseo dell'Opera\n", alert.getString());
        midlet.commandAction(midlet.getBackCommand(), alert);
        assertSame(midlet.getPOIList(), next(alert));
        // After 2.5 s the list is still current, which shows the alert for the same POI was not
        // raised again.
        Thread.sleep(2500);
        assertSame(midlet.getPOIList(), midlet.getDisplay().getCurrent());
    }
}
