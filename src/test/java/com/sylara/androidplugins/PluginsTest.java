/*
 * Tests the dialog and location plugins under Robolectric. Each test hands a fresh activity to the
 * Messages singleton, shows a dialog, then clicks a button or list item on it. It then reads the
 * last line logged under the "Unity" tag, which is where the UnityPlayer stub writes every message
 * sent to the game. The location test routes HTTP through a local server and expects that server's
 * JSON answer, then null once the server has stopped.
 */
package com.sylara.androidplugins;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.ipapi.IpApiServer;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {

	@Before
	public void startGame() {
		// Runs before each test, so every dialog is built on a live, fully set-up activity.
		Messages.instance().setContext(Robolectric.buildActivity(UnityPlayerActivity.class).setup().get());
	}

	AlertDialog shownDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	String tap(int button) {
		shownDialog().getButton(button).performClick();
		return lastMessageToGame();
	}

	String lastMessageToGame() {
		// Idling the main looper first lets anything the click posted to the main thread run
		// before the log is read.
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Unity");
		// Null when nothing has been sent to the game yet.
		return items.isEmpty() ? null : items.get(items.size() - 1).msg;
	}

	@Test
	public void twoButtonDialogSendsAcceptOrCancel() {
		Messages.instance().showMessageBoxDialog("Quit?", "Leave the game?", "Yes", "No", "quit");
		assertEquals("Leave the game?", shadowOf(shownDialog()).getMessage());
		assertEquals("SylaraEventListener.OnAcceptButtonClick(quit)", tap(AlertDialog.BUTTON_POSITIVE));
		// Shown a second time because tapping a button of an AlertDialog dismisses it.
		Messages.instance().showMessageBoxDialog("Quit?", "Leave the game?", "Yes", "No", "quit");
		assertEquals("SylaraEventListener.OnCancelButtonClick(quit)", tap(AlertDialog.BUTTON_NEGATIVE));
	}

	@Test
	public void oneButtonDialogSendsNeutral() {
		Messages.instance().showMessageBox("Saved.", "Game", "OK", "saved");
		assertEquals("Game", shadowOf(shownDialog()).getTitle());
		assertEquals("SylaraEventListener.OnNeutralButtonClick(saved)", tap(AlertDialog.BUTTON_NEUTRAL));
	}

	@Test
	public void listDialogSendsTheTappedIndex() {
		Messages.instance().showListMessageBox("Level", new String[]{"Easy", "Normal", "Hard"});
		assertEquals("Normal", shadowOf(shownDialog()).getItems()[1]);
		shadowOf(shownDialog()).clickOnItem(2);
		assertEquals("SylaraEventListener.OnListButtonClickEvent(2)", lastMessageToGame());
	}

	@Test
	public void publicAddressInfoIsTheServersAnswerOrNull() throws Exception {
		HttpServer server = IpApiServer.start();
		// Pointing the proxy at the local server makes the plugin's request reach it instead of
		// ip-api.com.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
		JSONObject info = new GetUserLocationInfo().execute().get();
		assertEquals("success", info.getString("status"));
		// The local server answers with the caller's address, which is loopback here.
		assertEquals("127.0.0.1", info.getString("query"));
		server.stop(0);
		// With the server stopped, the request fails and the task gives null instead of throwing.
		assertNull(new GetUserLocationInfo().execute().get());
	}
}
