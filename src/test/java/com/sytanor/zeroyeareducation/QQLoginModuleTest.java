/*
 * Tests QQLoginModule against a React context whose host is a resumed Activity. It covers the
 * installed check, a login that answers with a profile, the refusal of a second login, and
 * activity results for cancel, error and empty answers, which reach the login callback as
 * failures. Every callback appends its arguments as one list to calls, so the tests assert by
 * position in the order the answers arrive. ShadowArguments lets the module build result maps
 * without React Native's native library.
 */
package com.sytanor.zeroyeareducation;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.tencent.connect.common.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowArguments.class)
public class QQLoginModuleTest {
    private Activity activity;
    private ReactApplicationContext reactContext;
    /**
     * JUnit makes a new test object for each test method, so each test starts with an empty list.
     */
    private final List<List<Object>> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        reactContext = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        // Resuming the host makes activity the context's current activity.
        reactContext.onHostResume(activity);
    }

    private QQLoginModule module(String appId) {
        QQLoginModule module = new QQLoginModule(reactContext);
        module.registerWithAppId(appId);
        return module;
    }

    private void login(QQLoginModule module) {
        // Arrays.asList keeps the argument order, so a success reads as [map] and a failure as
        // [null, message, ...].
        module.loginWithCompletion(args -> calls.add(Arrays.asList(args)));
    }

    @Test
    public void loginGivesTheProfileWithTheAppsOpenIdThenRefusesASecondLogin() {
        QQLoginModule module = module("1101234567");
        module.isQQInstalled(args -> calls.add(Arrays.asList(args)));
        // The check answers false here; removing the entry leaves calls empty, so later indexes
        // start at 0.
        assertEquals(Arrays.asList(false), calls.remove(0));

        login(module);
        // The profile only arrives once the main looper runs its queued work, which is why it is
        // idled before calls.get(0) is read.
        shadowOf(Looper.getMainLooper()).idle();
        ReadableMap result = (ReadableMap) calls.get(0).get(0);
        String openId = result.getString("openId");
        assertEquals(32, openId.length());
        assertTrue(result.getString("nickname").length() > 0);
        // The avatar URL must contain the 32-character openId.
        assertTrue(result.getString("figureurl_2").contains(openId));
        assertTrue(result.getString("accessToken").length() > 0);

        login(module);
        // The second login on the same module answers at once, without idling the looper, with
        // null and the refusal message.
        assertEquals(Arrays.asList(null, "注册appId失败"), calls.get(1));

        QQLoginModule other = module("1109999999");
        login(other);
        shadowOf(Looper.getMainLooper()).idle();
        // A module registered with a different app id must yield a different openId.
        assertNotEquals(openId, ((ReadableMap) calls.get(2).get(0)).getString("openId"));
    }

    @Test
    public void cancelErrorAndEmptyAnswersReachTheCallbackAsFailures() {
        QQLoginModule module = module("1101234567");
        login(module);
        reactContext.onActivityResult(activity, 1, Activity.RESULT_CANCELED, null);
        // A result with request code 1 gives no callback at all.
        assertTrue(calls.isEmpty());
        reactContext.onActivityResult(activity, Constants.REQUEST_LOGIN, Activity.RESULT_CANCELED, null);
        // A cancelled REQUEST_LOGIN result fails with the cancel message.
        assertEquals(Arrays.asList(null, "用户取消"), calls.get(0));

        Intent error = new Intent().putExtra(Constants.KEY_ERROR_CODE, -6).putExtra(Constants.KEY_ERROR_MSG, "network");
        reactContext.onActivityResult(activity, Constants.REQUEST_APPBAR, Activity.RESULT_OK, error);
        // With an error code in the intent, even an OK result under REQUEST_APPBAR fails, and the
        // callback gets the intent's error message.
        assertEquals(Arrays.asList(null, "network"), calls.get(1));

        reactContext.onActivityResult(activity, Constants.REQUEST_LOGIN, Activity.RESULT_OK, new Intent());
        // An intent with no response and a response of "{}" fail alike, each with two messages.
        assertEquals(Arrays.asList(null, "返回为空", "登录失败"), calls.get(2));
        Intent empty = new Intent().putExtra(Constants.KEY_RESPONSE, "{}");
        reactContext.onActivityResult(activity, Constants.REQUEST_LOGIN, Activity.RESULT_OK, empty);
        assertEquals(Arrays.asList(null, "返回为空", "登录失败"), calls.get(3));

        Intent noToken = new Intent().putExtra(Constants.KEY_RESPONSE, "{\"openid\":\"X\"}");
        reactContext.onActivityResult(activity, Constants.REQUEST_LOGIN, Activity.RESULT_OK, noToken);
        assertEquals(null, calls.get(4).get(0));
        // A response with an openid but no token still fails; exactly five answers show that each
        // handled result answered once.
        assertEquals(5, calls.size());
    }
}
