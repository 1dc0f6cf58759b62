/*
 * Connects the activity to Play Games. onCreate builds sign-in options and signs in on a
 * background thread that waits for a network. On success it creates the achievements and popup
 * clients and stores the account. Achievement calls and cloud loads run through those clients and
 * fall back to disconnect, which signs out and signs in again, when they throw. A cloud load opens
 * a snapshot and either reads its bytes or hands a conflict to resolveCloudDataConflict, which may
 * reload up to ten times. signInAccount and the two progress flags are shared state that signOut
 * resets.
 */
package app.gameservices;

import android.accounts.Account;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BasePendingResult;
import com.solsalin.limbo.LimboActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import games.Games;
import games.GamesOptions;
import games.SnapshotsClient;
import games.client.ApiTasks;
import games.client.GamesClientImpl;
import games.client.LoadAchievementsRequest;
import games.client.PopupListener;
import games.client.PopupViewBase;
import games.client.PopupViewSetter;
import games.client.ResolveConflictRequest;
import games.client.SnapshotCommit;
import games.client.SnapshotOpenOptions;
import games.client.SnapshotsClientImpl;
import games.client.UnlockAchievementRequest;
import games.client.ViewPopupClient;
import games.common.GamesStatusCodes;
import games.snapshot.Snapshot;
import games.snapshot.SnapshotContents;
import games.snapshot.SnapshotContentsRef;
import games.snapshot.SnapshotMetadata;
import games.snapshot.SnapshotMetadataChange;

import auth.internal.GoogleSignInOptionsExtension;
import auth.internal.GoogleSignInStore;
import auth.internal.SignInHelper;
import auth.internal.SilentSignInTask;
import auth.signin.GoogleSignInClient;
import auth.signin.GoogleSignInResult;
import auth.signin.SignInClientKey;

import common.api.ApiTaskResult;
import common.api.GoogleApiClient;
import common.api.internal.ApiException;
import common.api.internal.GamesClientBase;
import common.api.internal.ImmediatePendingResult;
import common.availability.GoogleApiAvailability;
import common.util.ResultForwarder;
import common.util.StringUtils;

import logging.DebugLogger;
import tasks.Continuation;
import tasks.OnCompleteListener;
import tasks.OnFailureListener;
import tasks.OnSuccessListener;
import tasks.TaskCompletionSource;
import tasks.TaskImpl;

import util.ApiExceptionMapper;
import util.Preconditions;

/**
 * Play Games sign-in, achievements and cloud save for the activity. Every public entry point
 * returns early when supported is false, and isSignedIn only tests signInAccount.
 */
public final class GooglePlayGameServices extends PlayGameServices
{
	/**
	 * Request code for the interactive sign-in fallback in silentSignIn. It must differ from
	 * 1974, which onActivityResult treats as the achievements screen.
	 */
	static final int RC_SIGN_IN = 1973;
	/**
	 * Log tag for this class's warnings and errors; achievement messages use their own tag.
	 */
	private static final String TAG = "SaveGame";
	/**
	 * Built once in onCreate from the games sign-in options. silentSignIn reads its api client,
	 * context and options, so signIn must not run before onCreate has set it.
	 */
	public GoogleSignInClient signInClient = null;
	/**
	 * Set last in onSignInComplete and cleared by signOut. Whether it is null alone decides
	 * isSignedIn, and playerId reads its id.
	 */
	public GoogleSignInAccount signInAccount = null;
	/**
	 * Created from the signed-in account and used to load, show and unlock achievements; signOut
	 * sets it back to null.
	 */
	public GamesClientImpl achievementsClient = null;
	/**
	 * Popup client made alongside achievementsClient. It gets a popup listener and, when one is
	 * found, the activity's content view.
	 */
	public ViewPopupClient gamesClient = null;
	/**
	 * Allow one save and one load at a time. Each change is pushed to setCloudSaveGameState, and
	 * signOut resets both.
	 */
	public boolean saveInProgress = false;
	public boolean loadInProgress = false;

	public GooglePlayGameServices(LimboActivity activity)
	{
		super(activity);
	}

	public final boolean isUnsupportedCheck()
	{
		if (!supported)
			return true;

		return true;
	}

	/**
	 * Returns false only when supported and signed out. Otherwise it returns true, including when
	 * the call threw a SecurityException and a disconnect was started. Loaded achievements go to
	 * AchievementsLoadedHandler.
	 */
	@Override
	public final boolean requestAchievements()
	{
		if (!supported)
		{
			return true;
		}

		if (isSignedIn())
		{
			try
			{
				achievementsClient.doCall(0, ApiTasks.create(new LoadAchievementsRequest())).addOnSuccessListener(new AchievementsLoadedHandler(this));
			}
			catch (SecurityException ex)
			{
				// On a SecurityException the session is rebuilt: disconnect signs out, and
				// reconnectClient signs in again.
				disconnect();
			}
			return true;
		}

		BaseGameServices.logError(TAG, "Game services: trying to request Achievements, but not SIGNED IN!");
		return false;
	}

	/**
	 * A second request while a load runs is dropped, not queued. The flag set here is cleared by
	 * the complete listener in loadCloudData.
	 */
	@Override
	public final void requestCloudData()
	{
		activity.checkUiThread("GooglePlayGameServices.RequestCloudData");

		if (!supported)
		{
			return;
		}

		if (isSignedIn() && !loadInProgress)
		{
			loadInProgress = true;
			// The state is pushed before the load starts, so the activity sees the load as running
			// at once.
			activity.setCloudSaveGameState(saveInProgress, loadInProgress);
			loadCloudData();
		}
		else
		{
			BaseGameServices.logWarning(TAG, "Game services: RequestCloudData called but !isSignedIn(). Ignoring this call.");
		}
	}

	/**
	 * Picks one step by state. Offline and signed out shows error dialog 7. Signed out starts
	 * signIn. A missing client resets the session. Only a signed-in session with a client fetches
	 * the achievements intent.
	 */
	@Override
	public final void showAchievementsUi()
	{
		BaseGameServices.logDebug("Game services API30 - ShowAchievementsUI");
		if (!supported)
		{
			return;
		}

		if (!isSignedIn() && !isNetworkConnected())
		{
			showErrorDialog(7);
			return;
		}

		if (!isSignedIn())
		{
			signIn();
			return;
		}

		GamesClientBase client = achievementsClient;
		if (client == null)
		{
			// A signed-in account with no client is treated as a broken session and rebuilt.
			signOut();
			signIn();
			return;
		}

		tasks.Task task = client.doCall(0, ApiTasks.create(GamesStatusCodes.showAchievementsRequest));
		task.addOnSuccessListener(new OnSuccessListener() {
			@Override
			public final void onSuccess(Object obj) {
				Intent intent = (Intent) obj;
				BaseGameServices.logDebug("Game services API30 - ShowAchievementsUI - OnSuccess");
				try
				{
					// Request code 1974 lets onActivityResult tell this screen apart from sign-in
					// and sign out when it returns result 10001.
					activity.startActivityForResult(intent, 1974);
				}
				catch (Exception ex)
				{
					BaseGameServices.logError("Achievements", "Game services: failed to start activity for showing achiements with exception: " + ex.getMessage());
				}
			}
		});
		task.addOnFailureListener(new ShowAchievementsFailureListener());
	}

	/**
	 * Only logs a warning; no request is sent.
	 */
	@Override
	public final void resetAchievements()
	{
		BaseGameServices.logWarning(TAG, "Game services: the achievements client has no reset. Achievements on the service are kept.");
	}

	@Override
	public final void unlockAchievement(int id)
	{
		activity.checkUiThread("GooglePlayGameServices.UnlockAchievement");
		if (!supported)
		{
			return;
		}

		// Ids are 1-based up to 13, so id 1 maps to ACHIEVEMENT_IDS[0] and id 13 to
		// ACHIEVEMENT_IDS[12]. Other values throw.
		if (id < 1 || id > 13)
		{
			throw new AssertionError("GetAchievementStrIdById() id out of bounds " + id);
		}

		String achievementId;
		if (id >= 1 && id <= 13)
		{
			achievementId = PlayGameServices.ACHIEVEMENT_IDS[id - 1];
		}
		else
		{
			BaseGameServices.logError("Achievements", "Trying to unlock unknown achievement " + id);
			achievementId = "";
		}

		// The unlock is logged before the sign-in check, so the log appears even when the unlock
		// is dropped. An unlock while signed out is not kept for later.
		BaseGameServices.logVerbose("Achievements", "Unlocked achievement " + id + " (" + achievementId + ")");
		if (isSignedIn())
		{
			try
			{
				achievementsClient.doCall(1, ApiTasks.create(new UnlockAchievementRequest(achievementId)));
			}
			catch (SecurityException ex)
			{
				disconnect();
			}
		}
		else
		{
			BaseGameServices.logError("Achievements", "Game services: trying to unlock achievement, but not SIGNED IN!");
		}
	}

	/**
	 * Returns at once. The state change is reported on the UI thread, then a named worker thread
	 * polls the network every two seconds. It calls silentSignIn only if still signed out once the
	 * network is up. An interrupt during the sleep ends the thread quietly, with no sign-in
	 * attempt.
	 */
	public final void signIn()
	{
		activity.checkUiThread("GooglePlayGameServices.GameServicesSignIn");
		if (!supported)
			return;

		BaseGameServices.logDebug("Game services: User initiated game services SIGN IN");
		onSignInStateChanged(false, true);

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean retry = true;
				try
				{
					while (retry)
					{
						if (!isNetworkConnected())
							TimeUnit.SECONDS.sleep(2);
						else retry = false;
					}

					// Checked after the wait, because a sign-in may have finished while the thread
					// slept.
					if (!isSignedIn())
					{
						// silentSignIn runs on this worker thread. A result that is already
						// complete therefore reaches onSignInComplete on this thread too.
						silentSignIn(GooglePlayGameServices.this);
					}

				}
				catch (Exception e)
				{ }
			}
		},
		"Google Play Games Login Thread").start();
	}

	/**
	 * It checks the UI thread, so callers on other threads must post to the activity first.
	 */
	public final void signOut()
	{
		activity.checkUiThread("GooglePlayGameServices.GameServicesSignOut");
		if (!supported)
			return;

		BaseGameServices.logDebug("Game services: User initiated game services SIGN OUT");
		{
			// Both clients are dropped along with the account, so isSignedIn and the client null
			// checks in showAchievementsUi agree afterwards.
			if (signInClient != null)
				signInClient.signOut();

			signInAccount = null;
			achievementsClient = null;
			gamesClient = null;
			loadInProgress = false;
			saveInProgress = false;
		}
		onSignInStateChanged(false, false);
	}

	/**
	 * Used after a SecurityException or a failed snapshot open. This sign-out may itself throw
	 * SecurityException, which is ignored so that reconnectClient still runs. reconnectClient then
	 * signs out again, clearing the account, clients and flags, and starts signIn.
	 */
	public final void disconnect()
	{
		onSignInStateChanged(false, true);
		try
		{
			if (signInClient != null)
				signInClient.signOut();
		}
		catch (SecurityException ignored) { }

		reconnectClient();
	}

	public final boolean isSignedIn()
	{
		return signInAccount != null;
	}

	/**
	 * Returns an empty string when signed out.
	 */
	@Override
	public final String playerId()
	{
		return signInAccount == null ? "" : signInAccount.getId();
	}

	/**
	 * Turns one of three pending results into a task. An eligible saved sign-in is returned at
	 * once. Sign-in mode 3 gives an immediate failure with status 4. Otherwise a SilentSignInTask
	 * is dispatched. A task that already succeeded goes straight to onSignInComplete; any other
	 * gets SignInFailureHandler and SignInSuccessHandler. gpsServices.signInClient must already be
	 * set.
	 */
	public static void silentSignIn(GooglePlayGameServices gpsServices) {
		GoogleApiClient apiClient = gpsServices.signInClient.apiClient;
		Context context = gpsServices.signInClient.context;
		GoogleSignInOptions gsso = gpsServices.signInClient.options;
		boolean noSilentSignIn = gpsServices.signInClient.getSignInMode() == 3;
		{
			DebugLogger logger = SignInHelper.logger;
			logger.debug("silentSignIn()");
			logger.debug("getEligibleSavedSignInResult()");
			Objects.requireNonNull(gsso, "null reference");
			GoogleSignInStore mSignInStore = GoogleSignInStore.getInstance(context);
			GoogleSignInOptions savedOptions;
			// Both reads of the store hold its lock, so the options and the account are each read
			// consistently.
			synchronized (mSignInStore) {
				savedOptions = mSignInStore.savedOptions;
			}
			// A saved sign-in is reused only if it was made with compatible options and its token is not about to expire
			GoogleSignInResult result;
			if (savedOptions != null) {
				Account savedAccount = savedOptions.account;
				Account account = gsso.account;
				// The accounts must be equal, or both null. No id token may be requested. If a
				// server auth code is requested, the saved options need one for an equal server
				// client id. The saved scopes must cover all the requested ones.
				if ((savedAccount == null ? account == null : savedAccount.equals(account)) && !gsso.idTokenRequested
						&& ((!gsso.serverAuthCodeRequested || savedOptions.serverAuthCodeRequested && StringUtils.equal(gsso.serverClientId, savedOptions.serverClientId))
						&& new HashSet<>(savedOptions.getScopes()).containsAll(new HashSet<>(gsso.getScopes())))) {
					GoogleSignInAccount googleSignInAccount;
					synchronized (mSignInStore) {
						googleSignInAccount = mSignInStore.savedAccount;
					}
					// Reused only while the current time in seconds is more than 300 before the
					// expiration. For example, with an expiration at 10000 the saved account is
					// rejected from second 9700 onward.
					if (googleSignInAccount == null || System.currentTimeMillis() / 1000L >= googleSignInAccount.expirationTimeSecs - 300L) {
						result = null;
					} else {
						result = new GoogleSignInResult(googleSignInAccount, Status.RESULT_SUCCESS);
					}
				} else {
					result = null;
				}
			} else {
				result = null;
			}

			ApiTaskResult pendingResult;
			if (result != null) {
				logger.debug("Eligible saved sign in result found");
				BasePendingResult savedResult = new ImmediatePendingResult<>(apiClient);
				savedResult.setResult(result);
				pendingResult = new ApiTaskResult<>(savedResult);
			} else if (noSilentSignIn) {
				// This branch makes no sign-in attempt and reports status code 4 through the same
				// forwarding path as a real attempt.
				GoogleSignInResult googleSignInResult = new GoogleSignInResult(null, new Status(4, null));
				BasePendingResult failedResult = new ImmediatePendingResult<>(apiClient);
				failedResult.setResult(googleSignInResult);
				pendingResult = new ApiTaskResult<>(failedResult);
			} else {
				logger.debug("trySilentSignIn()");
				SilentSignInTask silentSignInTask = new SilentSignInTask(apiClient, context, gsso);
				// The task runs on the client's dispatcher, and its outcome is read later through
				// the pending result.
				apiClient.dispatcher.execute(0, silentSignInTask);
				pendingResult = new ApiTaskResult<>(silentSignInTask);
			}

			SignInClientKey resultConverter = GoogleSignInClient.resultConverter;
			TaskCompletionSource completionSource = new TaskCompletionSource<>();
			// ResultForwarder feeds the pending result into completionSource, converted by
			// resultConverter, so all three branches end in the same kind of task.
			pendingResult.addStatusListener(new ResultForwarder(pendingResult, completionSource, resultConverter));
			TaskImpl task = completionSource.task;
			// With no task, the sign-in intent is started instead, and its result comes back
			// through onActivityResult with RC_SIGN_IN.
			if (task == null)
			{
				try
				{
					Intent signInIntent = gpsServices.signInClient.getSignInIntent();
					gpsServices.activity.startActivityForResult(signInIntent, RC_SIGN_IN);
				}
				catch (Exception fall) {
					BaseGameServices.logError(TAG, "Got Exception when trying to sign in with back up method : " + fall.getMessage());
				}

			}
			else if (task.isSuccessful()) {
				gpsServices.onSignInComplete(task);
			} else {
				task.addOnFailureListener(new SignInFailureHandler(gpsServices));
				task.addOnCompleteListener(new SignInSuccessHandler(gpsServices));
			}
		}
	}

	/**
	 * Returns 0 on success. On an ApiException it signs out and returns that status code, which
	 * onActivityResult uses to pick the next step.
	 */
	public final int onSignInComplete(tasks.Task completedTask)
	{
		try
		{
			// getResult rethrows a failed task's ApiException, which sends control to the catch
			// block below.
			GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) completedTask.getResult(ApiException.class);
			final LimboActivity activity = this.activity;

			GamesOptions options = Games.api;
			Preconditions.checkNotNull(googleSignInAccount, "GoogleSignInAccount must not be null");
			// Both clients are built from the same account-based API options.
			GamesClientImpl client = new GamesClientImpl(activity, Games.getApiOptions(googleSignInAccount));
			this.achievementsClient = client;

			this.gamesClient = new ViewPopupClient(activity, Games.getApiOptions(googleSignInAccount));
			this.gamesClient.execute(new PopupListener());

			View content = activity.findViewById(android.R.id.content);
			if (content != null)
			{
				// The content view is attached only when found; without it the popup client still
				// gets its listener.
				this.gamesClient.execute(new PopupViewSetter(content));
			}

			// Set only after both clients exist, so isSignedIn never reports true while
			// achievementsClient is still null.
			this.signInAccount = googleSignInAccount;

			BaseGameServices.logDebug("Game services API30: created achievements client");
			// The signed-in state is reported only while supported, but the clients and the
			// account are kept either way.
			if (supported) {
				BaseGameServices.logDebug("Game services: Sign-in SUCCESS");
				onSignInStateChanged(true, false);
			}

			return 0;
		}
		catch (ApiException ex)
		{
			final String logMessage = ex.getMessage();
			final String message = "Got exception when signing in: " +
					((logMessage != null && !logMessage.isEmpty()) ? logMessage : "Unknown exception when signing in for GooglePlayGameServices_Api30");
			BaseGameServices.logError(TAG, message);
			// signOut drops any clients already built and reports the signed-out state before the
			// error code is returned.
			signOut();
			return ex.status.statusCode;
		}
	}

	/**
	 * Handles two cases: a sign-in result, which is ignored once signed in, and the achievements
	 * screen returning 10001, which signs out.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		BaseGameServices.logDebug("Game services API30: onActivityResult(request = " + requestCode + ", response = " + resultCode + ", " + (data == null ? "no" : "has") +" intent)");

		if (!supported) {
			return;
		}

		if (requestCode == RC_SIGN_IN && !isSignedIn()) {
			GoogleSignInResult result = SignInHelper.getSignInResultFromIntent(data);
			int signInError = 13;
			if (result.status.isSuccess())
			{
				BaseGameServices.logDebug("Game services API30 - GameServicesSignIn - OnSuccess");
				TaskImpl task;
				// The intent is parsed again here. A success status with no account becomes a
				// failed task holding the mapped ApiException, so onSignInComplete handles both
				// outcomes through one path.
				GoogleSignInResult googleSignInResult = SignInHelper.getSignInResultFromIntent(data);
				GoogleSignInAccount googleSignInAccount = googleSignInResult.account;
				if (googleSignInResult.status.isSuccess() && googleSignInAccount != null)
				{
					task = new TaskImpl<>();
					task.setResult(googleSignInAccount);
				}
				else
				{
					ApiException exception = ApiExceptionMapper.fromStatus(googleSignInResult.status);
					task = new TaskImpl<>();
					task.setException(exception);
				}

				// The returned code is 0 on success or the ApiException status code, and the
				// checks below act on it.
				signInError = onSignInComplete(task);
			}
			else
			{
				Status status = result.status;
				int statusCode = status.statusCode;
				// Failed statuses map to an action code. 12500 becomes 13, 12501 and 12502 become
				// 0 so nothing further happens, and any other code is kept as it is.
				if (statusCode == 12500)
				{
					signInError = 13;
				}
				else if (statusCode == 12501 || statusCode == 12502)
				{
					signInError = 0;
				}
				else
				{
					// Status 4 with a resolution starts it on the activity. The code is
					// still kept and goes on to the reconnect path below.
					if (statusCode == 4 && status.hasResolution())
					{
						try
						{
							status.startResolutionForResult(activity);
						}
						catch (IntentSender.SendIntentException ex)
						{
							BaseGameServices.logError(TAG, "Got SendIntentException when resolution for sign request : " + ex.getMessage());
						}
						catch (ActivityNotFoundException ex)
						{
							BaseGameServices.logError(TAG, "Got ActivityNotFoundException when resolution for sign request : " + ex.getMessage());
						}
						catch (Exception ex)
						{
							BaseGameServices.logError(TAG, "Got unknown Exception when resolution for sign request : " + ex.getMessage());
						}
					}
					signInError = statusCode;
				}
			}

			// Codes 0 and -1 need no action. Codes 5 and 10 show the error dialog, 16 is only
			// logged, and every other code waits for a network and then reconnects. For example,
			// status 12500 becomes 13, which reconnects.
			if (signInError != -1 && signInError != 0) {
				if (signInError != 5 && signInError != 10) {
					if (signInError != 16) {
						//Network connection issue
						new Thread(new Runnable()
						{
							@Override
							public void run()
							{
								boolean retry = true;
								// Polls every two seconds. An interrupt breaks the loop, and the
								// reconnect below still runs.
								while (retry)
								{
									try
									{
										if (!isNetworkConnected())
											TimeUnit.SECONDS.sleep(2);
										else
											retry = false;
									}
									catch (Exception ex)
									{
										break;
									}
								}
								// reconnectClient goes through signOut, which checks the UI
								// thread, so the call is posted to the activity instead of made
								// from this worker thread.
								activity.runOnUiThread(new Runnable() {
									@Override
									public final void run() {
										reconnectClient();
									}
								});

							}
						},
						"NetworkConnectionCheck Thread").start();
					}
				}
				else {
					showErrorDialog(signInError);
				}
			}
			if (signInError != 0 && signInError != -1) {
				BaseGameServices.logDebug("Google Play Services login error is " + GamesStatusCodes.getStatusCodeString(signInError) + "\n");
			}
		}

		if (requestCode == 1974 && resultCode == 10001)
		{
			BaseGameServices.logDebug("Game services: onActivityResult: achievements ui was closed after having signed out. Silently signing out.");
			signOut();
		}

	}

	/**
	 * Builds the sign-in options from the games defaults, adds the Drive app-data scope used by
	 * cloud saves, creates signInClient and then starts signIn. With supported false none of this
	 * runs, and signInClient stays null.
	 */
	@Override
	public final void onCreate()
	{
		super.onCreate();
		if (!supported) {
			return;
		}
		BaseGameServices.logVerbose(TAG, "Game services API-30: setting up members");
		GoogleSignInOptions options = GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN;
		Objects.requireNonNull(options, "null reference");
		// The defaults are copied field by field so the scopes can be edited and the options
		// rebuilt; extensions go through copyExtensions.
		Set scopes = new HashSet<>(options.scopes);
		boolean idTokenRequested = options.idTokenRequested;
		boolean forceCodeForRefresh = options.forceCodeForRefreshToken;
		boolean serverAuthRequested = options.serverAuthCodeRequested;
		String serverClientId = options.serverClientId;
		Account account = options.account;
		String hostedDomain = options.hostedDomain;
		Map<Integer, GoogleSignInOptionsExtension> extensionMap = GoogleSignInOptions.copyExtensions(options.extensions);
		String logSessionId = options.logSessionId;

		Scope newScope = new Scope("https://www.googleapis.com/auth/drive.appdata");
		Scope[] additionalScopes = new Scope[0];

		scopes.add(newScope);
		scopes.addAll(Arrays.asList(additionalScopes));

		// When games lite is present, games is removed so only one of the two is requested.
		if (scopes.contains(GoogleSignInOptions.SCOPE_GAMES_LITE)) {
			if (scopes.contains(GoogleSignInOptions.SCOPE_GAMES)) {
				scopes.remove(GoogleSignInOptions.SCOPE_GAMES);
			}
		}

		// When a server auth code is requested and either no account is fixed or scopes are present,
		// the email scope is added.
		if (serverAuthRequested && (account == null || !scopes.isEmpty())) {
			scopes.add(GoogleSignInOptions.SCOPE_EMAIL);
		}

		// Rebuilt with the edited scope list and every other field carried over unchanged.
		options = new GoogleSignInOptions(3,
				new ArrayList<>(scopes),
				account,
				serverAuthRequested,
				idTokenRequested,
				forceCodeForRefresh,
				serverClientId,
				hostedDomain,
				extensionMap,
				logSessionId);
		this.signInClient = new GoogleSignInClient(activity, options);

		signIn();
	}

	@Override
	public final void onStart() {
		activity.checkUiThread("GameServicesProxy.onStart");
		BaseGameServices.logVerbose(TAG, "GameServices: onStart()");
		BaseGameServices.logVerbose(TAG, "GameServices: onStart()");

		if (!supported) {
			return;
		}

		// onStart and onStop both report (false, true) and leave the account and clients
		// untouched.
		onSignInStateChanged(false,  true);
	}

	@Override
	public final void onStop() {
		activity.checkUiThread("GameServicesProxy.onStop");
		BaseGameServices.logVerbose(TAG, "GameServices: onStop()");

		if (!supported) {
			return;
		}

		onSignInStateChanged(false, true);
	}

	/**
	 * Does nothing when no dialog exists for the code or the activity is finishing. Any exception
	 * from building or showing the dialog is swallowed.
	 */
	public final void showErrorDialog(final int code)
	{
		try
		{
			Dialog dialog = GoogleApiAvailability.instance.getErrorDialog(activity, code);
			if (dialog == null) {
				return;
			}

			if (!activity.isFinishing())
			{
				dialog.show();
			}
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Below API 23 it asks whether the active network's info reports connected. From API 23 on it
	 * asks whether the active network has the internet capability. A missing service, network or
	 * capabilities object gives false. It is called from worker threads as well as the UI thread.
	 */
	public final boolean isNetworkConnected() {
		boolean result = false;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivityManager != null) {
				NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
				if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
					result = true;
				}
			}
			return result;
		}

		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			Network activeNetwork = cm.getActiveNetwork();
			if (activeNetwork != null) {
				NetworkCapabilities nc = cm.getNetworkCapabilities(activeNetwork);
				if (nc != null) {
					result = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
				}
			}
		}

		return result;
	}

	/**
	 * Order matters. signOut clears the account first, so the thread started by signIn sees
	 * isSignedIn false and runs silentSignIn.
	 */
	@Override
	public final void reconnectClient() {
		if (!supported) {
			return;
		}

		signOut();
		signIn();
	}

	/**
	 * One save at a time. A call during a save, or while signed out, is dropped with a warning.
	 * The snapshot work runs on a new thread through OpenSnapshotTask with the given bytes.
	 */
	@Override
	public final void saveCloudData(byte[] data) {
		activity.checkUiThread("GooglePlayGameServices.SaveCloudData");
		if (!supported) {
			return;
		}

		if (isSignedIn() && !saveInProgress)
		{
			saveInProgress = true;
			activity.setCloudSaveGameState(saveInProgress, loadInProgress);
			activity.checkUiThread("GooglePlayGameServices.SaveCloudDataInternal.updateTask.onPostExecute()");
			new Thread(new OpenSnapshotTask(this, data)).start();
		}
		else
		{
			BaseGameServices.logWarning(TAG, "Game services: SaveCloudData called but signInAccount == null. Ignoring this call.");
		}
	}

	/**
	 * Reads both versions of a conflicted snapshot and lets activity.mergeCloudData combine them.
	 * It then resolves with the merged bytes or with the newer snapshot, and
	 * SnapshotConflictResolver handles the outcome.
	 */
	public final void resolveCloudDataConflict(SnapshotsClient.SnapshotResult<Snapshot> snapshotResult, int retryCount)
	{
		activity.checkUiThread("GooglePlayGameServices.OnCloudDataConflict_Old");
		if (!supported) {

			return;
		}
		// The count is raised before any work. A first conflict from loadCloudData(0) therefore
		// resolves as attempt 1; a failure reloads with 1, the next conflict makes it 2, and so on
		// up to 10.
		retryCount = retryCount + 1;

		byte[] conflictSnapshotData = null;
		byte[] serverSnapshotData = null;
		try
		{
			SnapshotContentsRef serverContents = snapshotResult.getConflict().snapshot.getContents();
			// Missing server contents leave serverSnapshotData null and processing goes on, while
			// a read error treats the cloud save as empty and stops.
			if (serverContents != null)
			{
				serverSnapshotData = ((SnapshotContents) serverContents).readFully();
			}
			else
			{
				serverSnapshotData = null;
			}
		}
		catch (IOException ex)
		{
			BaseGameServices.logWarning(TAG, "Game services: IOException reading server snapshot content upon conflict: " + ex.getMessage());
			activity.onCloudSaveGameEmpty(true);
			return;
		}
		catch (NullPointerException ex)
		{
			BaseGameServices.logWarning(TAG, "Game services: NullPointerException reading server snapshot content upon conflict: " + ex.getMessage());
			activity.onCloudSaveGameEmpty(true);
			return;
		}
		catch (IllegalStateException ex)
		{
			BaseGameServices.logWarning(TAG, "Game services: IllegalStateException reading server snapshot content upon conflict: " + ex.getMessage());
			activity.onCloudSaveGameEmpty(true);
			return;
		}
		try
		{
			SnapshotsClient.SnapshotConflict conflict = snapshotResult.getConflict();
			conflictSnapshotData = ((SnapshotContents) conflict.conflictingSnapshot.getContents()).readFully();
		}
		catch (IOException ex)
		{
			BaseGameServices.logWarning(TAG, "Game services: IOException reading conflicting snapshot content upon conflict: " + ex.getMessage());
			// If only the conflicting copy can't be read, the server bytes are delivered as the
			// loaded save and no resolution is sent.
			activity.onCloudSaveGameLoaded(serverSnapshotData);
			return;
		}
		catch (NullPointerException ex)
		{
			BaseGameServices.logWarning(TAG, "Game services: NullPointerException reading conflicting snapshot content upon conflict: " + ex.getMessage());
			activity.onCloudSaveGameLoaded(serverSnapshotData);
			return;
		}

		final int finalRetryCount = retryCount;
		if (supported)
		{
			try
			{
				SnapshotsClient records = Games.getSnapshotsClient(activity, signInAccount);

				SnapshotsClient.SnapshotConflict sc = snapshotResult.getConflict();
				Snapshot server = sc.snapshot;
				Snapshot local = sc.conflictingSnapshot;
				Snapshot most_recent;
				// Ties go to the server copy. For example, timestamps of 500 on both sides pick
				// the server copy, and server 499 against local 500 picks local.
				if (server.getMetadata().getLastModifiedTimestamp() >= local.getMetadata().getLastModifiedTimestamp())
				{
					most_recent = server;
				}
				else
				{
					most_recent = local;
				}

				byte[] resolved = activity.mergeCloudData(serverSnapshotData, conflictSnapshotData);
				tasks.Task task;
				// Merged bytes are written unless merge returned null or bytes equal to both
				// copies. With server {1}, local {2} and merge {1}, the merged path still runs,
				// because {1} differs from the local copy.
				if (resolved != null &&
						(!Arrays.equals(serverSnapshotData, resolved) || !Arrays.equals(conflictSnapshotData, resolved)))
				{
					// Metadata for the merged write comes from the local copy, which keeps its
					// description, cover image and progress value.
					SnapshotMetadata original = local.getMetadata();
					String description = original.getDescription();
					Long playedTime = original.getPlayedTime();
					Long progressValue = original.getProgressValue();
					// A played time of -1 means the time is unknown
					Long knownPlayedTime = playedTime.longValue() == -1L ? null : playedTime;
					Uri coverImageUri = original.getCoverImageUri();

					SnapshotMetadataChange meta = new SnapshotMetadataChange(description, knownPlayedTime, null, coverImageUri, progressValue);
					// The merged bytes are written into the contents the conflict provides for its
					// resolution.
					SnapshotContents contents = (SnapshotContents) sc.resolutionContents;
					contents.writeBytes(resolved);
					String conflictId = sc.conflictId;
					task = ((SnapshotsClientImpl) records).execute(new ResolveConflictRequest(conflictId, local.getMetadata().getUniqueName(), meta, contents));
				}
				else
				{
					String id = sc.conflictId;
					// Without a differing merge result, the newer snapshot is chosen whole.
					task = ((SnapshotsClientImpl) records).resolveConflict(id, most_recent);
				}

				// The resolver receives the incremented count, so later retries continue from this
				// attempt number.
				task.continueWith(new SnapshotConflictResolver(this, finalRetryCount));
			}
			catch (Exception ex)
			{
				BaseGameServices.logWarning(TAG, "Game services: Attempted to resolve snapshot conflicts - got STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE. Retyring cloud data request.");
				// Any failure while resolving starts a fresh load, which may conflict and come
				// back here, until 10 attempts are made, as in SnapshotConflictResolver.
				if (finalRetryCount < 10)
					loadCloudData(finalRetryCount);
				else
					activity.onGameServicesConnectionResult(false);
			}
		}
	}

	/**
	 * Starts a load with no conflict attempts counted.
	 */
	public final void loadCloudData()
	{
		loadCloudData(0);
	}

	/**
	 * retryCount is the conflict resolution attempts made so far, handed on to a conflict found by
	 * this load.
	 */
	public final void loadCloudData(final int retryCount)
	{
		try
		{
			// Any exception while the chain is being set up is caught below and leads to
			// disconnect, which signs out and starts sign-in again.
			final SnapshotsClient records = Games.getSnapshotsClient(activity, signInAccount);
			// A failure here reports onCloudSaveGameEmpty(false), while conflict read errors report
			// true.
			final tasks.Task task = ((SnapshotsClientImpl) records).execute(new SnapshotOpenOptions(false));
			task.addOnFailureListener(new OnFailureListener() {
				@Override
				public final void onFailure(Exception exception) {
					BaseGameServices.logWarning(TAG, "Game services: RequestCloudData failed to open Snapshot - with exception: " + exception.getMessage());
					activity.onCloudSaveGameEmpty(false);
				}
			});

			// The continuation returns the save bytes, or null for a conflict, which is handed to
			// resolveCloudDataConflict with this load's retryCount.
			tasks.Task dataTask = task.continueWith(new Continuation<SnapshotsClient.SnapshotResult<Snapshot>, byte[]>() {
				@Override
				public final byte[] then(tasks.Task taskResult) throws IOException {
					SnapshotsClient.SnapshotResult snapshotResult = (SnapshotsClient.SnapshotResult) taskResult.getResult();
					byte[] saveData;
					if (snapshotResult.isConflict())
					{
						// Resolution continues on its own, so this branch returns null. When
						// supported, the success listener then passes null to onCloudSaveGameLoaded.
						resolveCloudDataConflict(snapshotResult, retryCount);
						saveData = null;
					}
					else
					{
						if (snapshotResult.isConflict()) {
							throw new IllegalStateException("getData called when there is a conflict.");
						}
						Snapshot snapshot = (Snapshot) snapshotResult.data;
						// All bytes are read before SnapshotCommit is sent for the same snapshot.
						saveData = ((SnapshotContents) snapshot.getContents()).readFully();
						PopupViewBase snapshotsApi = (SnapshotsClientImpl) records;
						snapshotsApi.execute(new SnapshotCommit(snapshot));
					}
					return saveData;
				}
			});

			// This listener runs on completion, whatever the outcome, and clears loadInProgress so
			// that requestCloudData can start another load.
			dataTask = dataTask.addOnCompleteListener(new OnCompleteListener<byte[]>() {
				@Override
				public final void onComplete(tasks.Task completedTask) {
					loadInProgress = false;
					activity.setCloudSaveGameState(saveInProgress, loadInProgress);
				}
			});

			dataTask.addOnSuccessListener(new OnSuccessListener<byte[]>() {
				@Override
				public final void onSuccess(Object obj) {
					byte[] array = (byte[]) obj;
					activity.checkUiThread("API30 - GooglePlayGameServices.OnCloudDataArrived_New");
					if (supported) {
						activity.onCloudSaveGameLoaded(array);
					}
				}
			});
		}
		catch (SecurityException ex)
		{
			// Each failure type is logged under its own name, and all of them end in disconnect.
			BaseGameServices.logWarning(TAG, "Game services: RequestCloudData failed to open Snapshot. SecurityException " + ex.getMessage());
			disconnect();
		}
		catch (IllegalStateException ex)
		{
			BaseGameServices.logWarning(TAG, "Game services: RequestCloudData failed to open Snapshot. IllegalStateException " + ex.getMessage());
			disconnect();
		}
		catch (NullPointerException ex)
		{
			BaseGameServices.logWarning(TAG, "Game services: RequestCloudData failed to open Snapshot. NullPointerException " + ex.getMessage());
			disconnect();
		}
		catch (Exception ex)
		{
			BaseGameServices.logWarning(TAG, "Game services: RequestCloudData failed to open Snapshot. Unknown exception " + ex.getMessage());
			disconnect();
		}
	}
}
