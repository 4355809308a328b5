/*
 * Drives Facebook.VIA_FLUX through one session against the stub content server: credential checks
 * while not connected, a login through the URI it hands out, then a connected check, a post and a
 * logout. setUp starts the server and registers one collector on Events.MAIN and one on
 * Events.DATA, so each step can wait for the event it should cause; tearDown unregisters both and
 * stops the server. The order inside the single test matters, because fetching the login page is
 * what makes the next check answer ConnectedEvent.
 */
package fr.talrira.core.json.requests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fr.talrira.core.App;
import fr.talrira.core.Events;
import fr.talrira.core.json.builders.Builder;
import fr.talrira.core.types.Sheet;
import fr.talrira.stubs.ContentServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J6: Facebook sign-in checks, login URI, logout and sheet posts, against the stub service.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    private ContentServer mServer;
    private final Stubs.Collector mMain = new Stubs.Collector();
    private final Stubs.Collector mData = new Stubs.Collector();

    @Before
    public void setUp() throws Exception {
        mServer = Stubs.startServer();
        Events.MAIN.register(mMain);
        Events.DATA.register(mData);
    }

    @After
    public void tearDown() {
        Events.MAIN.unregister(mMain);
        Events.DATA.unregister(mData);
        mServer.stop();
    }

    /**
     * Posts the sheet and waits on the DATA collector for the next PostEvent; assertSame checks it
     * is the very constant given, SUCCESS or FAILURE.
     */
    private void post(Sheet.Detailed sheet, Facebook.PostEvent expected) throws Exception {
        Facebook.VIA_FLUX.post(App.get(), sheet);
        assertSame(expected, mData.next(Facebook.PostEvent.class));
    }

    @Test
    public void checksCredentialsLogsInAndOutAndPostsASheet() throws Exception {
        final Facebook facebook = Facebook.VIA_FLUX;
        Sheet.Detailed sheet = Builder.Helper.buildDetailed("demo", null, new JSONObject("{\"id\": \"1\", \"type\": \"sheet\", \"name\": \"Cathedral\"}"), null);

        int id = facebook.checkCredentials(App.get(), true, null);
        assertEquals(id, mMain.next(Facebook.NeedCredentialEvent.class).requestId);
        facebook.checkCredentials(App.get(), false, null);
        mMain.next(Facebook.NotConnectedEvent.class);
        // Before any login, a post ends in FAILURE.
        post(sheet, Facebook.PostEvent.FAILURE);

        String login = facebook.getLoginUri();
        assertTrue(login, login.startsWith(mServer.url() + "facebook/login.php?uuid="));
        // Requesting the login page, uuid included, is the step that connects the session for the
        // checks that follow.
        HttpURLConnection page = (HttpURLConnection) new URL(login).openConnection();
        assertEquals(200, page.getResponseCode());
        page.disconnect();

        id = facebook.checkCredentials(App.get(), true, null);
        assertEquals(id, mMain.next(Facebook.ConnectedEvent.class).requestId);
        post(sheet, Facebook.PostEvent.SUCCESS);

        facebook.logout(App.get());
        assertTrue(mMain.next(Facebook.DisconnectedEvent.class).isDisconnected);
        facebook.checkCredentials(App.get(), false, null);
        mMain.next(Facebook.NotConnectedEvent.class);
        // After logout, facebook is not registered on Events.DATA.
        assertFalse(Events.DATA.isRegistered(facebook));
    }
}
