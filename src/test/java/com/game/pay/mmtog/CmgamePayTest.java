/*
 * Exercises CmgamePay under Robolectric, with the billing SDK's static GameInterface either left
 * as the stub or replaced per test through Mockito's mockStatic. Every test starts from setUp,
 * which clears the static isHandling flag, builds a live activity and initialises the singleton
 * that getInstance must keep returning. Billing results are checked on a mocked
 * MMOnPurchaseListener only after the main looper is idled. Exit tests drive the dialog the SDK
 * shows by pressing its negative button, then read delays off the looper's scheduled tasks. Sound
 * tests read back an XML settings file at a fixed path.
 */
package com.game.pay.mmtog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;

import cn.cmgame.billing.api.GameInterface;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CmgamePayTest {
	/**
	 * soundSettingAfter recreates or deletes this file before each run and deletes it afterwards,
	 * so one assertion never sees another's leftovers.
	 */
	private static final File SETTINGS = new File("/data/data/com.sjkj.game.sniper/UserDefault.xml");
	private Activity activity;
	private CmgamePay pay;

	@Before
	public void setUp() throws Exception {
		// The exit guard is static and outlives each test's dialog.
		Field handling = CmgamePay.class.getDeclaredField("isHandling");
		handling.setAccessible(true);
		// The receiver is null because the field is static; a value left true by an unanswered
		// dialog would stop the asynexit test from seeing any dialog.
		handling.set(null, false);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		CmgamePay.init(activity);
		pay = CmgamePay.getInstance();
	}

	/**
	 * While the returned mock is open, unstubbed GameInterface methods do nothing or return
	 * defaults, so callers close it in try-with-resources.
	 */
	private static MockedStatic<GameInterface> musicOff() {
		MockedStatic<GameInterface> sdk = mockStatic(GameInterface.class);
		sdk.when(GameInterface::isMusicEnabled).thenReturn(false);
		return sdk;
	}

	/**
	 * Advances the paused main looper's clock by millis and runs every task due by then; idle(0)
	 * runs only what is already due.
	 */
	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private static void cancelLatestDialog() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle(0);
	}

	@Test
	public void setUpInitialisesSdkWithActivityAndKeepsOneInstance() {
		// Under the mock, initializeApp is only recorded, so this checks that init hands over the
		// same activity; the assertion after it shows a second init keeps the first instance.
		try (MockedStatic<GameInterface> sdk = mockStatic(GameInterface.class)) {
			CmgamePay.init(activity);
			sdk.verify(() -> GameInterface.initializeApp(activity));
		}
		assertSame(pay, CmgamePay.getInstance());
	}

	@Test
	public void purchaseInitReportsFinishedBeforeReturning() {
		MMOnPurchaseListener listener = mock(MMOnPurchaseListener.class);
		pay.init(activity, listener);
		// No idle precedes this, so the 100 must be reported synchronously inside init.
		verify(listener).onInitFinish(100);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void unpaidOrderReportsFailureWithItsResultMap() {
		MMOnPurchaseListener listener = mock(MMOnPurchaseListener.class);
		// The two-argument order returns null for a known paycode, and the stub answers unpaid,
		// which must reach the listener as 0.
		assertNull(pay.order(activity, "30000885010522", listener));
		idle(0);
		ArgumentCaptor<HashMap<String, String>> map = ArgumentCaptor.forClass(HashMap.class);
		verify(listener).onBillingFinish(eq(0), map.capture());
		assertEquals("30000885010522", map.getValue().get("Paycode"));
		// Paycode ...0522 must yield OrderId "022".
		assertEquals("022", map.getValue().get("OrderId"));
		assertEquals("1", map.getValue().get("OrderType"));
		assertTrue(map.getValue().containsKey("TradeID"));
		assertEquals("购买失败！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void paidOrderReportsSuccess() {
		MMOnPurchaseListener listener = mock(MMOnPurchaseListener.class);
		try (MockedStatic<GameInterface> sdk = mockStatic(GameInterface.class)) {
			sdk.when(() -> GameInterface.doBilling(any(), anyBoolean(), anyBoolean(), anyString(), any(), any()))
					.thenAnswer(call -> {
						// Argument 5 is the callback; answering 1 with the billing index it was
						// given plays a paid result, which must reach the listener as 102.
						call.<GameInterface.IPayCallback>getArgument(5).onResult(1, call.getArgument(3), null);
						return null;
					});
			pay.order(activity, "30000885010501", 1, true, listener);
			// Paycode ...0501 must be billed under index "001".
			sdk.verify(() -> GameInterface.doBilling(eq(activity), anyBoolean(), anyBoolean(), eq("001"), any(), any()));
		}
		idle(0);
		verify(listener).onBillingFinish(eq(102), any());
		assertEquals("购买成功！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void unknownOrNullPayCodeBillsNothing() {
		MMOnPurchaseListener listener = mock(MMOnPurchaseListener.class);
		assertEquals("error", pay.order(activity, "30000885010523", listener));
		assertEquals("error", pay.order(activity, null, listener));
		// Both inputs return "error"; with no idle beforehand, this only rules out listener calls
		// made before order returns.
		verifyNoInteractions(listener);
	}

	@Test
	public void compatibilityCallsAnswerAsBefore() {
		MMOnPurchaseListener listener = mock(MMOnPurchaseListener.class);
		pay.query(activity, "30000885010501", listener);
		pay.unsubscribe(activity, "30000885010501", listener);
		verifyNoInteractions(listener);
		assertEquals("1", pay.getSDKVersion(activity));
		// query and unsubscribe must not touch the listener synchronously, and the version and
		// reason strings are fixed.
		assertEquals("成功", CmgamePay.getReason(0));
	}

	@Test
	public void exitCancelKeepsTheGameRunning() {
		CmgamePay.exit();
		// The dialog shows without idling, so exit opens it synchronously.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		cancelLatestDialog();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// An idle looper after the cancel means no delayed exit was queued.
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
	}

	@Test
	public void exitAllCancelStillExitsTwoSecondsLater() {
		CmgamePay.exitAll();
		// Taken before the click because the callback runs later; the 100 ms upper bound allows
		// for that gap.
		long cancelled = SystemClock.uptimeMillis();
		cancelLatestDialog();
		assertEquals("正在为您退出....", ShadowToast.getTextOfLatestToast());
		// The click reaches the callback a frame later; the exit is the last task queued.
		long delay = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - cancelled;
		assertTrue("exit in " + delay + " ms", delay >= 2000 && delay < 2100);
	}

	@Test
	public void asynexitShowsOneDialogLaterUntilItIsAnswered() {
		CmgamePay.asynexit();
		CmgamePay.asynexit();
		CmgamePay.asynexitAll();
		// 99 ms then 1 ms pins the dialog delay at exactly 100 ms, and three calls in that window
		// must yield one dialog.
		idle(99);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		idle(1);
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		cancelLatestDialog();
		// Cancelling a plain asynexit dialog queues nothing and frees the guard, so the next call
		// can show a dialog again.
		assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
		CmgamePay.asynexitAll();
		idle(100);
		cancelLatestDialog();
		// The shown-dialog list accumulates, so 2 means the second asynexitAll opened one new
		// dialog, and cancelling it still starts the exit.
		assertEquals(2, ShadowDialog.getShownDialogs().size());
		assertEquals("正在为您退出....", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void musicFlagIsTheSdks() {
		// The stub always returns true, so only the mocked false proves the flag is read from the
		// SDK.
		assertTrue(CmgamePay.isMusicEnabled());
		try (MockedStatic<GameInterface> sdk = musicOff()) {
			assertFalse(CmgamePay.isMusicEnabled());
		}
	}

	/**
	 * Writes before (or leaves no file when it is null), runs the reset with the music flag
	 * mocked, and returns the file's contents; the finally block deletes the file even when
	 * reading fails.
	 */
	private static String soundSettingAfter(String before, boolean music) throws Exception {
		SETTINGS.getParentFile().mkdirs();
		SETTINGS.delete();
		if (before != null) {
			Files.write(SETTINGS.toPath(), before.getBytes(StandardCharsets.UTF_8));
		}
		try (MockedStatic<GameInterface> sdk = mockStatic(GameInterface.class)) {
			sdk.when(GameInterface::isMusicEnabled).thenReturn(music);
			CmgamePay.resetGameSoundSetting();
		}
		try {
			return new String(Files.readAllBytes(SETTINGS.toPath()), StandardCharsets.UTF_8);
		} finally {
			SETTINGS.delete();
		}
	}

	@Test
	public void soundSettingsFollowTheMusicFlag() throws Exception {
		// Tags already present are set to the flag and the missing one is appended after them:
		// bgmusic false becomes true, then issoundon true follows.
		assertEquals("<userDefaultRoot><isbgmusicon>true</isbgmusicon><issoundon>true</issoundon></userDefaultRoot>",
				soundSettingAfter("<userDefaultRoot><isbgmusicon>false</isbgmusicon></userDefaultRoot>", true));
		assertEquals("<userDefaultRoot><issoundon>false</issoundon><isbgmusicon>false</isbgmusicon></userDefaultRoot>",
				soundSettingAfter("<userDefaultRoot><issoundon>true</issoundon></userDefaultRoot>", false));
		// With no file, a new document with an XML declaration is written, isbgmusicon first and
		// then issoundon.
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<userDefaultRoot>";
		assertEquals(xml + "<isbgmusicon>true</isbgmusicon><issoundon>true</issoundon></userDefaultRoot>",
				soundSettingAfter(null, true));
		assertEquals(xml + "<isbgmusicon>false</isbgmusicon><issoundon>false</issoundon></userDefaultRoot>",
				soundSettingAfter(null, false));
	}

	@Test
	public void systemVolumeIsMutedWhenMusicIsOff() {
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		try (MockedStatic<GameInterface> sdk = musicOff()) {
			CmgamePay.setSystemVolume(activity);
		}
		// Music off mutes STREAM_MUSIC.
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		CmgamePay.resetSystemVolume(activity);
		// With the stub's music on, resetSystemVolume unmutes it.
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		try (MockedStatic<GameInterface> sdk = musicOff()) {
			CmgamePay.resetSystemVolume(activity);
		}
		// resetSystemVolume also mutes when music is off, so both methods set the mute state to
		// the opposite of the flag.
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		CmgamePay.setSystemVolume(activity);
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}
}
