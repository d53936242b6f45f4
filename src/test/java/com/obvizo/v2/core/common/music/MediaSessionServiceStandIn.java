/*
 * Robolectric shadows that connect each framework MediaController to the MediaSession whose token
 * it was built with, so tests can drive MusicService through a controller. SessionShadow registers
 * every session under its token and wraps the session binder to record flags and push metadata to
 * joined controllers. ControllerShadow looks up the session by token and wraps its own binder, so
 * that commands become calls on the session's callback stub. A controller therefore has to be
 * built after its session, with the very token object the session handed out.
 */
package com.obvizo.v2.core.common.music;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Test stand-in for the system's media session service, which on a device joins each MediaController to
 * its MediaSession. Robolectric does not: its controllers get no metadata or flags and their commands are
 * dropped. These two shadows, listed in robolectric.properties, join them in process.
 */
public class MediaSessionServiceStandIn
{
	/**
	 * Keyed by identity, because a controller finds its session by the same token object that the
	 * session registered.
	 */
	private static final Map<MediaSession.Token, SessionShadow> SESSIONS = new IdentityHashMap<>();

	@ForType(MediaSession.class)
	interface SessionReflector
	{
		/**
		 * Direct runs the real constructor and bypasses the shadow's own __constructor__, which
		 * would otherwise call itself.
		 */
		@Direct
		void __constructor__(Context context, String tag, Bundle sessionInfo);
	}

	@Implements(MediaSession.class)
	public static class SessionShadow extends ShadowMediaSession
	{
		@RealObject
		private MediaSession mSession;
		private ISessionCallback mCallback;
		private long mFlags;
		private final List<MediaController> mControllers = new ArrayList<>();

		@Implementation
		protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
			reflector(SessionReflector.class, mSession).__constructor__(context, tag, sessionInfo);
			// The callback stub is the object that controller commands are later invoked on
			// directly.
			mCallback = ReflectionHelpers.getField(mSession, "mCbStub");
			ISession binder = ReflectionHelpers.getField(mSession, "mBinder");
			// Every binder call still reaches the real binder; the proxy only records flags and
			// forwards metadata first.
			ReflectionHelpers.setField(mSession, "mBinder", Proxy.newProxyInstance(ISession.class.getClassLoader(),
					new Class<?>[]{ISession.class}, (proxy, method, args) -> {
						if (method.getName().equals("setFlags")) {
							// Recorded so that ControllerShadow can answer getFlags, which
							// MediaControllerCompat checks before it allows queue commands.
							mFlags = (Integer) args[0];
						} else if (method.getName().equals("setMetadata")) {
							// Each joined controller's callbacks receive the new metadata before
							// the real binder is called.
							for (MediaController controller : mControllers) {
								((ShadowMediaController) Shadow.extract(controller)).executeOnMetadataChanged((MediaMetadata) args[0]);
							}
						}
						return method.invoke(binder, args);
					}));
			// Registered only after the real constructor has created the token.
			SESSIONS.put(mSession.getSessionToken(), this);
		}
	}

	@Implements(MediaController.class)
	public static class ControllerShadow extends ShadowMediaController
	{
		@RealObject
		private MediaController mController;

		@Implementation
		@Override
		protected void __constructor__(Context context, MediaSession.Token token) {
			super.__constructor__(context, token);
			SessionShadow session = SESSIONS.get(token);
			if (session == null) {
				return; // the session's own controller, made before the session is known
			}
			session.mControllers.add(mController);
			ISessionController binder = ReflectionHelpers.getField(mController, "mSessionBinder");
			ReflectionHelpers.setField(mController, "mSessionBinder", Proxy.newProxyInstance(ISessionController.class.getClassLoader(),
					new Class<?>[]{ISessionController.class}, (proxy, method, args) -> {
						// Answers from the flags the session recorded, so the controller sees the
						// FLAG_HANDLES_QUEUE_COMMANDS that MusicService sets.
						if (method.getName().equals("getFlags")) {
							return session.mFlags;
						}
						// Maps a controller method to a callback name: play becomes onPlay,
						// addQueueItem becomes onAddQueueItem, and sendCustomAction becomes
						// onSendCustomAction and then onCustomAction.
						String name = ("on" + Character.toUpperCase(method.getName().charAt(0)) + method.getName().substring(1))
								.replace("onSend", "on");
						for (Method callback : ISessionCallback.class.getMethods()) {
							// A callback matches when it takes two more parameters than the
							// controller call has. The first argument is kept, the caller's pid
							// and uid are inserted after it, and the rest follow; for example,
							// arguments (a, b) become (a, pid, uid, b).
							if (callback.getName().equals(name) && args != null
									&& callback.getParameterCount() == args.length + 2) {
								Object[] callArgs = new Object[args.length + 2];
								callArgs[0] = args[0];
								callArgs[1] = Process.myPid();
								callArgs[2] = Process.myUid();
								System.arraycopy(args, 1, callArgs, 3, args.length - 1);
								return callback.invoke(session.mCallback, callArgs);
							}
						}
						// Calls with no arguments, or with no matching callback, go to the real
						// binder unchanged.
						return method.invoke(binder, args);
					}));
		}
	}
}
