/*
 * Runs Muse's and FacebookHelper's Facebook calls against the GraphServer started in setUp and
 * checks what each callback receives. Each test begins with no active Session and a cleared cached
 * app id, so no login from an earlier test carries over. Callbacks append to got in arrival order.
 * await idles until the n-th entry exists, because the SDK answers asynchronously. The import test
 * then reads what GameServer last received on the friend import path.
 */
package com.fensaria.muse.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.fensaria.muse.CancelableResult;
import com.fensaria.muse.Harness;
import com.fensaria.muse.Muse;
import com.fensaria.muse.SimpleResult;
import com.fensaria.muse.unity.UnityPlayerActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.GameServer;
import standin.GraphServer;

@RunWith(RobolectricTestRunner.class)
public class FacebookHelperTest {
    /**
     * Filled in arrival order; tests index it by count or sort it when the order of completion
     * varies.
     */
    private final List<Object> got = new ArrayList<Object>();
    private Activity game;

    @Before
    public void setUp() throws Exception {
        Harness.reset();
        GraphServer.ensureStarted();
        Session.setActiveSession(null);
        setAppId(null);
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        Harness.initialize(game);
    }

    /** FacebookHelper keeps the app id it resolved from settings.json. */
    private static void setAppId(String id) throws Exception {
        // Uses reflection because the field is private and static; null is passed as the instance
        // of a static field.
        Field f = FacebookHelper.class.getDeclaredField("applicationId");
        f.setAccessible(true);
        f.set(null, id);
    }

    /** The n-th result, once it has arrived. */
    private Object await(int n) {
        // Waits on size only, so with several calls in flight the n-th entry is whichever call
        // finished n-th.
        Harness.idleUntil(() -> got.size() >= n);
        return got.get(n - 1);
    }

    private static String ids(List<GraphUser> users) {
        // The ids are kept in the order the callback delivered them.
        return users.stream().map(GraphUser::getId).collect(Collectors.toList()).toString();
    }

    @Test
    public void facebookCallsReachTheGraph() {
        Muse.facebookGetMe(game, (s, e, me) -> got.add(me.getName()));
        assertEquals("Stand-in User", await(1));
        Muse.facebookGetFriendsInApp(true, game, (s, e, friends) -> got.add(ids(friends)));
        assertEquals("[1002, 1003]", await(2));
        // a read session: the feed asks for publish permission first
        new Muse.FacebookFeedBuilder("", "", "", "", "http://we5.example", "", "", "", "Play", "http://we5.example/p", "", "hi")
                .feed(game, (s, e, id) -> got.add(id));
        // The id of the post just made is used to read the post back through a plain GET.
        String post = (String) await(3);
        Muse.facebookGraphApi(game, HttpMethod.GET, post, null, (s, e, r) -> {
            JSONObject json = r.getGraphObject().getInnerJSONObject();
            got.add(json.optString("message") + " " + json.optString("link"));
        });
        assertEquals("hi http://we5.example", await(4));
        // feedDialog reports success without the test acting on the dialog.
        new Muse.FacebookFeedBuilder().setMessage("dialog").feedDialog(game, (s, e, id) -> got.add(s));
        assertEquals(CancelableResult.success, await(5));
        new Muse.FacebookAppRequestBuilder().setTo("1002", "1003").setMessage("come").appRequestDialog(game,
                (s, e, request, to) -> {
                    // Sorting fixes the recipient order before it is appended to the request id.
                    Arrays.sort(to);
                    got.add(request + Arrays.toString(to));
                });
        // Removing the recipients leaves the bare request id; for example, "55[1002, 1003]"
        // becomes "55".
        String request = ((String) await(6)).replace("[1002, 1003]", "");
        FacebookHelper.getAppRequest(game, request,
                (s, e, go) -> got.add(go.getInnerJSONObject().optString("message")));
        assertEquals("come", await(7));
        FacebookHelper.deleteAppRequest(game, request, (s, e, id) -> got.add(s + id));
        assertEquals("success" + request, await(8));
        Muse.facebookUpdateScore(game, 42, (s, e) -> got.add(s));
        assertEquals(SimpleResult.success, await(9));
        // After the feed's publish step the token string contains publish_actions, and logout
        // empties it.
        assertEquals("100200300400", Muse.getFacebookApplicationId());
        assertTrue(Muse.getFacebookAccessToken().contains("publish_actions"));
        Muse.facebookLogout();
        assertEquals("", Muse.getFacebookAccessToken());
    }

    @Test
    public void publishCallMadeWhileLoggingInRunsOnce() {
        Muse.facebookGetMe(game, (s, e, u) -> got.add("me"));
        Muse.facebookUpdateScore(game, 7, (s, e) -> got.add(s));
        await(2);
        Muse.facebookGetMe(game, (s, e, u) -> got.add("me"));
        await(3);
        // got holds exactly three entries, so the score update started during login ran only once.
        assertEquals(Arrays.asList("me", SimpleResult.success, "me"), got);
    }

    @Test
    public void failedLoginIsReportedAndEndsTheImport() throws Exception {
        setAppId(""); // settings.json with an empty fbAppId
        // With an empty app id, login fails. The three login-gated calls each report Facebook
        // Login Failed, and the import reports its own message. They finish in any order, hence
        // the sort.
        Muse.facebookGetMe(game, (s, e, u) -> got.add(e.getMessage()));
        Muse.facebookGraphApiWithPublish(game, HttpMethod.POST, "me/feed", null, (s, e, r) -> got.add(e.getMessage()));
        Muse.facebookAppRequestDialog(game, new Bundle(), (s, e, r, to) -> got.add(e.getMessage()));
        Muse.importFacebookFriends(game, (s, e) -> got.add(e.getMessage()));
        await(4);
        got.sort(null);
        assertEquals(Arrays.asList("Facebook Login Failed", "Facebook Login Failed", "Facebook Login Failed",
                "request facebook me failed"), got);
        // A second import after the failure runs again rather than being refused as still running,
        // so the failure ended the first import.
        Muse.importFacebookFriends(game, (s, e) -> got.add(e.getMessage()));
        assertEquals("request facebook me failed", await(5));
    }

    @Test
    public void cancelledDialogsCancelAndErrorAnswersFail() {
        // Logging in first means the dialogs open directly; cancelling each one yields cancel.
        Muse.facebookGetMe(game, (s, e, u) -> got.add(s));
        await(1);
        Muse.facebookFeedDialog(game, new Bundle(), (s, e, id) -> got.add(s));
        ShadowDialog.getLatestDialog().cancel();
        Muse.facebookAppRequestDialog(game, new Bundle(), (s, e, r, to) -> got.add(s));
        ShadowDialog.getLatestDialog().cancel();
        assertEquals(Arrays.asList(CancelableResult.success, CancelableResult.cancel, CancelableResult.cancel), got);
        // without publish permission the graph refuses a post
        Muse.facebookGraphApi(game, HttpMethod.POST, "me/feed", null, (s, e, r) -> got.add(s + e.getMessage()));
        assertTrue(((String) await(4)).startsWith("error(#200)"));
        // A request id the graph does not know yields error with a message starting "(#803)".
        FacebookHelper.getAppRequest(game, "0", (s, e, go) -> got.add(s + e.getMessage()));
        assertTrue(((String) await(5)).startsWith("error(#803)"));
    }

    @Test
    public void importSendsMeAndFriendsOneAtATime() throws Exception {
        Muse.importFacebookFriends(game, (s, e) -> got.add(s));
        // An import started while one is running fails at once with the running message, before
        // the first import succeeds.
        Muse.importFacebookFriends(game, (s, e) -> got.add(e.getMessage()));
        assertEquals("import facebook frineds is running", got.get(0));
        assertEquals(SimpleResult.success, await(2));
        // The game server received the user first, then the friends, each as a name and id pair.
        assertEquals("[[\"Stand-in User\",\"1001\"],[\"Amy\",\"1002\"],[\"Ben\",\"1003\"],[\"Cid\",\"1004\"]]",
                new JSONObject(GameServer.INSTANCE.last("/Chat.svc/ImportFBList")).getJSONArray("FBLIST").toString());
    }
}
