/*
 * Checks the in-class tools, the video parameters and the user lookup after a join, mainly that
 * each tool request carries the token the join obtained and that a call with a changed token, or
 * made before any join, is refused.
 */
package com.pelvador.classsdk;

import com.pelvador.classsdk.data.model.InterstitialInfo;

import org.json.JSONObject;
import org.junit.Test;

import classserver.ClassServer;

import static org.junit.Assert.assertEquals;

/**
 * The class tools, interstitial and user info.
 */
public class ClassToolsTest extends ClassTestBase {

    @Test
    public void classToolsReachTheServerWithTheJoinsToken() {
        join("760001", "live760001");
        // All seven requests start before any is awaited, so they can be in flight together; each
        // gets its own Answer.
        Answer[] answers = new Answer[7];
        for (int i = 0; i < answers.length; i++) answers[i] = new Answer();
        vhClass.submitQuestionAnswer("q1", "a,b", answers[0]);
        vhClass.signIn("s1", answers[1]);
        vhClass.score(5, answers[2]);
        vhClass.favorSpeaker(answers[3]);
        vhClass.randSievePointNum(answers[4]);
        vhClass.setSieve(answers[5]);
        vhClass.studentRushAnswer(answers[6]);
        // A failing code here does not say which request failed; the token loop below names each
        // path in its message.
        for (Answer answer : answers) assertEquals(200, answer.await().code);
        String token = vhClass.getInfo().token;
        assertEquals("a,b", server.requests("question/submit-answer").get(0).get("answer"));
        assertEquals("s1", server.requests("sign/sign-in").get(0).get("sign_id"));
        assertEquals("5", server.requests("common/room/add-evaluate").get(0).get("evaluate"));
        for (String path : new String[]{"question/submit-answer", "sign/sign-in", "common/room/add-evaluate",
                "thumbsup/favor-speaker", "common/room/rand-sieve-point-num", "common/room/set-sieve",
                "common/room/student-rush-answer"}) {
            // Only the first recorded request per path is checked; it is this test's call, since
            // the server is new for each test.
            assertEquals(path, token, server.requests(path).get(0).get("token"));
        }

        // Overwriting the stored token and getting CODE_TOKEN back shows that the SDK sends
        // getInfo().token as it stands at call time.
        vhClass.getInfo().token = "expired";
        Answer refused = new Answer();
        vhClass.score(5, refused);
        assertEquals(ClassServer.CODE_TOKEN, refused.await().code);
    }

    @Test
    public void signInBeforeAJoinIsRefusedWith12() {
        Answer answer = new Answer();
        // With no join, the call ends with code 12.
        vhClass.signIn("s1", answer);
        assertEquals(12, answer.await().code);
    }

    @Test
    public void initVideoParamsAndGetUserInfoAnswerForTheJoinedUser() throws Exception {
        join("760001", "live760001");
        Answer params = new Answer();
        vhClass.initVideoParams(params);
        InterstitialInfo info = (InterstitialInfo) params.await().value;
        assertEquals(vhClass.getJoinId(), info.account_id);
        assertEquals("app760001", info.app_id);

        Answer user = new Answer();
        vhClass.getUserInfo(vhClass.getJoinId(), user);
        // getUserInfo delivers raw JSON text, parsed here to read the nickname given at join.
        assertEquals("Student Zhang", new JSONObject((String) user.await().value).getString("nick_name"));
    }
}
