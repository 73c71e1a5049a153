/*
 * Checks rules of JarvisEngine, NoSentenceDetectionThread and the shared ActivityLauncher under
 * Robolectric, with no real UI behind the listener. Before each test, platform() installs a fresh
 * Platform built from the app's config store and preference settings. It also builds a proxy
 * EngineListener that records each method name it receives in called. engineHearing builds an
 * engine and blocks until one sentence has been handled, so a test starts from a known discussion
 * state. Work on other threads is coordinated with CountDownLatches and polling loops that give up
 * at a deadline, so a broken rule ends in a failed assertion instead of a hung build.
 */
package com.teltavio.jarvis.home.common.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.teltavio.jarvis.home.common.config.Platform;
import com.teltavio.jarvis.home.common.config.android.AndroidConfigFileManager;
import com.teltavio.jarvis.home.common.config.android.PreferenceConfig;
import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.HttpPostAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.StopCurrentDiscussionAction;
import com.teltavio.jarvis.home.common.config.bean.v1.event.ChangeEventWithDelay;
import com.teltavio.jarvis.home.common.engine.action.ActionHandler;
import com.teltavio.jarvis.home.common.engine.activity.ActivityEngine;
import com.teltavio.jarvis.home.common.engine.util.GlobalContext;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.engine.util.SentenceId;
import com.teltavio.jarvis.home.common.feedback.ContextLogger;
import com.teltavio.jarvis.home.common.feedback.FileUtils;
import com.teltavio.jarvis.home.common.feedback.JsonUtil;
import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Rules of JarvisEngine on the bundled default config, with a listener that only notes its calls.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {
    private AndroidConfigFileManager store;
    private PreferenceConfig settings;
    private Logger logger;
    private EngineListener listener;
    /**
     * Synchronized because the proxy is called from engine and launcher threads while the test
     * thread reads the list through contains().
     */
    private final List<String> called = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void platform() {
        store = new AndroidConfigFileManager(RuntimeEnvironment.getApplication());
        settings = new PreferenceConfig(Robolectric.buildService(JarvisControlerService.class).get());
        Platform.setInstance(new Platform(store, settings));
        logger = new ContextLogger(RuntimeEnvironment.getApplication());
        // Every listener method only records its name; methods returning boolean answer false and
        // all others answer null, so the engine sees a listener that declines everything it is
        // asked.
        listener = (EngineListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{EngineListener.class}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                called.add(method.getName());
                return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
            }
        });
        store.listAll();
    }

    /**
     * awaitAndRemove() blocks until the pushed sentence has a result, so the returned engine has
     * already reacted to it. For "Jarvis" the tests then expect exactly one active discussion.
     */
    private JarvisEngine engineHearing(String sentence) {
        JarvisEngine engine = new JarvisEngine(logger, listener, settings, store);
        engine.pushNewSentence(new SentenceId(logger, listener, 1, sentence)).awaitAndRemove();
        return engine;
    }

    @Test
    public void aConfigThatCannotBeLoadedIsLeftOut() throws Exception {
        // Config 1 is the bundled Butler (Kind) config. Its text is saved as a second config named
        // Broken, and that copy's file is then overwritten with text that is not JSON.
        String butler = FileUtils.readFile(store.configFile(1));
        int broken = store.saveOrMerge(butler.replace("Butler (Kind)", "Broken"), false, false);
        FileUtils.writeFile("{ not a config", store.configFile(broken));

        // The engine is built over both configs; the Butler config must still be found, so a
        // config that fails to load is skipped rather than aborting the whole build.
        JarvisEngine engine = new JarvisEngine(logger, listener, settings, store);
        assertNotNull(engine.findConfigEngine("Butler (Kind)"));
    }

    @Test
    public void aSynonymOrATriggerLeftEmptyIsBuilt() throws Exception {
        String butler = FileUtils.readFile(store.configFile(1));
        // The copy is named Telly and its empty synonyms list is replaced by one synonym that has
        // a name and nothing else.
        store.saveOrMerge(butler.replace("Butler (Kind)", "Telly").replace("\"synonyms\" : [ ]", "\"synonyms\" : [ {\"name\":\"telly\"} ]"), false, false);

        assertNotNull(new JarvisEngine(logger, listener, settings, store).findConfigEngine("Telly"));
        // A TriggerEngine given null for both arguments must still answer an empty sentence list.
        assertTrue(new TriggerEngine(null, null).getSentences().isEmpty());
    }

    @Test
    public void aRestartedDetectionIsStoppedToo() throws Exception {
        JarvisEngine engine = engineHearing("Jarvis");
        final CountDownLatch sleeping = new CountDownLatch(2);
        final CountDownLatch interrupted = new CountDownLatch(2);
        final CountDownLatch firstEnded = new CountDownLatch(1);
        // The first run is held after its interrupt until the restarted run has stored itself
        Logger hold = new ContextLogger(RuntimeEnvironment.getApplication()) {
            @Override
            public void debug(String tag, String message) {
                // Only the message that starts a sleep is counted: the texts logged on
                // interruption or at the end of a sleep contain "Exception" or "Ends". Two such
                // starts are expected, one per run.
                if (message.contains(" Thread.sleep( ") && !message.contains("Exception") && !message.contains("Ends")) {
                    sleeping.countDown();
                } else if (message.contains("InterruptedException")) {
                    interrupted.countDown();
                    try {
                        // The interrupted run waits here until sleeping reaches zero, which
                        // happens only once the restarted run has logged its own sleep.
                        sleeping.await(5, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // ends the hold
                    }
                } else if (message.endsWith(" NoSentenceDetection thread stopped")) {
                    firstEnded.countDown();
                }
            }
        };
        NoSentenceDetectionThread detection = new NoSentenceDetectionThread(engine, hold);
        detection.startDetection(listener, engine.getActiveDiscussion());
        long end = System.currentTimeMillis() + 5000;
        // Polls until the first run is inside its sleep, so the restart below lands on a run that
        // is sleeping.
        while (sleeping.getCount() > 1 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The restart must interrupt the first run; firstEnded then shows that this run also
        // finished.
        detection.startDetection(listener, engine.getActiveDiscussion());
        assertTrue(firstEnded.await(10, TimeUnit.SECONDS));

        detection.stopDetection();
        // The second InterruptedException can only come from the restarted run, so stopDetection
        // must reach that run and not just the first one.
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
        engine.reset();
    }

    @Test
    public void mergedDiscussionsWaitForTheirDelayedEventsInOrder() throws Exception {
        String butler = FileUtils.readFile(store.configFile(1));
        // The copy, named Quick, differs from Butler only in an afterDelay of 5000 instead of
        // 10000.
        store.saveOrMerge(butler.replace("Butler (Kind)", "Quick").replace("\"afterDelay\" : 10000", "\"afterDelay\" : 5000"), false, false);

        // Hearing "Jarvis" starts the matching discussion of both configs as one merged
        // discussion, which carries one delayed event from each config.
        JarvisEngine engine = engineHearing("Jarvis");
        List<Integer> delays = new ArrayList<>();
        for (ChangeEventWithDelay event : engine.getActiveDiscussion().getDelayedEvents()) {
            delays.add(event.getEventData().getAfterDelay());
        }
        // Delays are expected as [5000, 10000]: two events, with the shorter first.
        assertEquals(2, delays.size());
        assertEquals(Integer.valueOf(5000), delays.get(0));
        engine.reset();
    }

    @Test
    public void anActionWithoutDataRuns() throws Exception {
        JarvisEngine engine = engineHearing("Jarvis");
        assertEquals(1, engine.getDiscussionCount());

        // The action is built with no data, and its handler is run with the Butler config's
        // context and null as the third argument. Stopping the discussion drops the count from 1
        // to 0.
        ActionHandler.create(new StopCurrentDiscussionAction()).execute(logger, engine.findConfigEngine("Butler (Kind)").getContext(), null, listener);
        assertEquals(0, engine.getDiscussionCount());
    }

    @Test
    public void aLaunchRightAfterTheLauncherRestartsRuns() throws Exception {
        ActivityLauncher launcher = ActivityLauncher.getInstance();
        // The launcher is stopped with false, and the loop waits up to 10 s until it no longer
        // runs, so the test starts with an idle launcher.
        launcher.stop(logger, false);
        long end = System.currentTimeMillis() + 10000;
        while (launcher.isRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        GlobalContext factory = new JarvisEngine(logger, listener, settings, store).getGlobalContext();

        // A stop with true is followed at once by a launch. The launch passes only if it still
        // reaches the listener's prepare() within 10 s.
        launcher.stop(logger, true);
        JarvisEngine.forceVoiceRecognition(logger, factory, listener);
        end = System.currentTimeMillis() + 10000;
        while (!called.contains("prepare") && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(called.contains("prepare"));
    }

    /**
     * Launches that stop() drops, whether queued or already taken, or that are never queued,
     * release their waiting callers.
     */
    @Test
    public void aLaunchThatDoesNotRunReleasesItsCaller() throws Exception {
        final ActivityLauncher launcher = ActivityLauncher.getInstance();
        // Starts from a stopped-with-true launcher, as the previous test leaves it.
        launcher.stop(logger, true);
        final CountDownLatch running = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(1);
        final ActivityLauncher.ActivityLaunch busy = launch(ActivityLauncher.Priority.HIGH);
        // The HIGH-priority task signals that it has started and then blocks on done for up to 20
        // s, keeping the launcher busy while the other launches arrive.
        busy.addTask(new ActivityEngine() {
            @Override
            public Object execute(Logger context, ScopeContext scopeContext, ConfigEngine configEngine, EngineListener listener) {
                running.countDown();
                try {
                    done.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // ends the task
                }
                return null;
            }
        }, null);
        launchFrom(false, busy);
        assertTrue(running.await(10, TimeUnit.SECONDS));

        // Both LOW launches are sent while the busy task runs. The loop below waits until taken is
        // the launcher's current activity, while queued is still behind it.
        ActivityLauncher.ActivityLaunch taken = launch(ActivityLauncher.Priority.LOW);
        ActivityLauncher.ActivityLaunch queued = launch(ActivityLauncher.Priority.LOW);
        launcher.launch(taken);
        launcher.launch(queued);
        long end = System.currentTimeMillis() + 5000;
        while (launcher.getCurrentActivity() != taken && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Stopping with false must release the result of both the taken and the queued launch,
        // even though neither ran its tasks.
        launcher.stop(logger, false);
        assertTrue(released(taken));
        assertTrue(released(queued));
        // Frees the busy task so that its thread can end.
        done.countDown();

        launcher.stop(logger, true);
        // A launch made from an already interrupted thread is the case that is never queued; its
        // result must still be released.
        ActivityLauncher.ActivityLaunch interrupted = launch(ActivityLauncher.Priority.LOW);
        launchFrom(true, interrupted);
        assertTrue(released(interrupted));
    }

    private ActivityLauncher.ActivityLaunch launch(ActivityLauncher.Priority priority) {
        return new ActivityLauncher.ActivityLaunch(logger, null, listener, null, priority);
    }

    /**
     * Launches from a thread of its own, not the main one; an interrupted caller is waited for.
     */
    private void launchFrom(final boolean interrupted, final ActivityLauncher.ActivityLaunch launch) throws InterruptedException {
        // The caller interrupts itself before launching, so launch() runs with the interrupt flag
        // already set.
        Thread caller = new Thread() {
            @Override
            public void run() {
                if (interrupted) {
                    interrupt();
                }
                ActivityLauncher.getInstance().launch(launch);
            }
        };
        caller.start();
        // Only the interrupted caller is joined. A caller that is not interrupted may stay blocked
        // inside launch() while the busy task runs, so it is left running.
        if (interrupted) {
            caller.join(10000);
        }
    }

    private boolean released(final ActivityLauncher.ActivityLaunch launch) throws InterruptedException {
        // Waits on the launch result from another thread, so a result that is never released
        // cannot block the test.
        Thread waiter = new Thread() {
            @Override
            public void run() {
                launch.getResult().awaitAndRemove();
            }
        };
        // A daemon thread, so a waiter still stuck in awaitAndRemove() cannot keep the JVM alive
        // after the tests.
        waiter.setDaemon(true);
        waiter.start();
        waiter.join(5000);
        // True only if awaitAndRemove() returned within the 5 s join.
        return !waiter.isAlive();
    }

    @Test
    public void anHttpPostForwardedToAnotherDeviceKeepsItsData() {
        HttpPostAction.Data data = new HttpPostAction.Data();
        data.setUrl("http://127.0.0.1/lights");
        data.setWaitForResult(true);
        data.setContent("on");
        // The JSON from data.toJson() is wrapped in braces as actionData, next to actionType
        // HttpPost, and parsed back as an AbstractAction. The type field must select
        // HttpPostAction, and url and content must come back unchanged.
        HttpPostAction.Data received = ((HttpPostAction) JsonUtil.fromJson("{\"actionType\":\"HttpPost\",\"actionData\":{" + data.toJson() + "}}", AbstractAction.class)).getActionData();
        assertEquals("http://127.0.0.1/lights", received.getUrl());
        assertEquals("on", received.getContent());
    }
}
