/*
 * Keeps one application account of a single type in AccountManager, holding the password and an
 * auth type stored as user data. Every lookup takes only the first account of that type. Logins go
 * through the user service with either given or stored credentials, and a successful login records
 * the user on the application before the promise resolves. When no account exists, signIn starts
 * the system add-account flow and stores the account it returns. Logout and reauthentication both
 * remove the account first, and reauthentication then recreates it. Failures reach callers as
 * APIException keys such as "authentication.error" or "logout.canceled".
 */
package com.telleza.app.authentication;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.telleza.api.exception.APIException;
import com.telleza.api.model.User;
import com.telleza.api.service.ApiServices;
import com.telleza.api.task.ApiPromise;
import com.telleza.api.task.TaskState;
import com.telleza.app.TellezaApplication;
import com.telleza.app.util.AppUtils;

import java.io.IOException;
import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.ProgressCallback;


/**
 * Manages saving and removing the application account.
 *
 */
public class AccountSession {
	/**
	 * The instance is created on the first getInstance call, and its AccountManager, application
	 * and API client come from the context of that call. Contexts passed later are ignored.
	 */
	private static AccountSession instance;

	private AccountManager accountManager;

	private TellezaApplication app;

	private ApiServices apiClient;

	/**
	 * Set when signIn starts the add-account flow and cleared in every branch of its callback, so
	 * a second signIn while the flow is open is rejected rather than launching it again.
	 */
	private boolean loginInProgress;

	private AccountSession(Context context) {
		accountManager = AccountManager.get(context);
		app = AppUtils.getApp(context);
		apiClient = ApiServices.getInstance(context);
	}

	public static AccountSession getInstance(Context context) {
		if (instance == null) {
			instance = new AccountSession(context);
		}
		return instance;
	}

	/**
	 * Builds account intent for an existing account.
	 */
	public static Intent buildLoginIntent(String authType, String account, String password) {
		// These extra keys match the ones readAuthType, readAuthAccount and readPassword look up
		// in a result bundle.
		Intent response = new Intent();
		response.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.telleza");
		response.putExtra("AUTH_TYPE", authType);
		response.putExtra(AccountManager.KEY_ACCOUNT_NAME, account);
		response.putExtra(AccountManager.KEY_PASSWORD, password);
		return response;
	}

	private String readAuthType(Bundle result) {
		return result.getString("AUTH_TYPE");
	}

	private String readAuthAccount(Bundle result) {
		return result.getString(AccountManager.KEY_ACCOUNT_NAME);
	}

	private String readPassword(Bundle result) {
		return result.getString(AccountManager.KEY_PASSWORD);
	}

	public Account createAccount(String authType, String account, String password) {
		// Accounts are stored under type "com.telleza". Every lookup in this class uses that type
		// and takes only the first match.
		Account app_account = new Account(account, "com.telleza");
		// The password is stored with the account, and the auth type goes into user data, where
		// getStoredAuthType and reauthenticateWith read it back.
		accountManager.addAccountExplicitly(app_account, password, null);
		accountManager.setUserData(app_account, "AUTH_TYPE", authType);
		return app_account;
	}

	public Account getAccount() {
		Account[] accounts = accountManager.getAccountsByType("com.telleza");
		// Returns null when no account of this type exists.
		return accounts.length > 0 ? accounts[0] : null;
	}

	public String getStoredAuthType() {
		Account account = getAccount();
		if (account != null) {
			return accountManager.getUserData(account, "AUTH_TYPE");
		}

		return  null;
	}

	public ApiPromise<User> loginWithCredentials(Context ctx, final String account, String password) {
		final ApiPromise<User> promise = new ApiPromise<>();

		apiClient.getUserService().login(account, password, AppUtils.getDeviceStatus(ctx))
				.done(new DoneCallback<User>() {
					@Override
					public void onDone(User user) {
						// The current user is set before resolving, so done callbacks already see
						// it on the application.
						app.setCurrentUser(user);
						promise.resolve(user);
					}
				})
				.fail(new FailCallback<APIException>() {
					@Override
					public void onFail(APIException exception) {
						promise.rejectWithError(exception);
					}
				});
		return promise;
	}

	public ApiPromise<User> loginWithStoredAccount(Context context) {
		final ApiPromise<User> promise = new ApiPromise<>();

		Account[] accounts = accountManager.getAccountsByType("com.telleza");
		// Without a stored account, no request is made and the promise is rejected with
		// "authentication.noAccount".
		if (accounts.length > 0) {
			Account account = accounts[0];

			String password = accountManager.getPassword(account);

			apiClient.getUserService().login(account.name, password, AppUtils.getDeviceStatus(context))
					.done(new DoneCallback<User>() {
						@Override
						public void onDone(User user) {
							app.setCurrentUser(user);
							promise.resolve(user);
						}
					})
					.fail(new FailCallback<APIException>() {
						@Override
						public void onFail(APIException exception) {
							promise.rejectWithError(exception);
						}
					})
					.progress(new ProgressCallback<TaskState>() {
						@Override
						public void onProgress(TaskState v) {
							promise.notify(v);
						}
					} );
		} else {
			APIException exception = new APIException();
			exception.setKey("authentication.noAccount");
			promise.rejectWithError(exception);
		}

		return promise;
	}

	public ApiPromise<User> signIn(Activity activity) {
		final ApiPromise<User> promise = new ApiPromise<>();

		// A stored account short-circuits to loginWithStoredAccount and returns that promise
		// instead of the local one.
		if (accountManager.getAccountsByType("com.telleza").length > 0) {
			// We have a stored account, use it to sign in
			return loginWithStoredAccount(activity);
		} else {
			// Rejected with "authentication.waiting" while an earlier add-account flow is still
			// open.
			if (loginInProgress) {
				APIException exception = new APIException();
				exception.setKey("authentication.waiting");
				promise.rejectWithError(exception);
			} else {
				loginInProgress = true;

				// No account has been saved, so we need to add a new one.
				// We will use a callback to capture the newly saved account info.
				accountManager.addAccount("com.telleza",
						"user", null, null, activity,
						new AccountManagerCallback<Bundle>() {

							public void run(AccountManagerFuture<Bundle> future) {
								try {
									Bundle result = future.getResult();
									// The account is created from the name, password and auth type
									// carried in the result bundle.
									createAccount(readAuthType(result), readAuthAccount(result), readPassword(result));

									// Resolves with the user the application currently holds, not
									// with a user read from the bundle.
									promise.resolve(app.getCurrentUser());
									loginInProgress = false;
								} catch (OperationCanceledException e) {
									APIException exception = new APIException();
									exception.setKey("authentication.canceled");
									promise.rejectWithError(exception);
									loginInProgress = false;
								} catch (IOException e) {
									APIException exception = new APIException();
									exception.setKey("authentication.error");
									promise.rejectWithError(exception);
									loginInProgress = false;
								} catch (AuthenticatorException e) {
									APIException exception = new APIException();
									exception.setKey("authentication.error");
									promise.rejectWithError(exception);
									loginInProgress = false;
								}
							}
						}, null);
			}
		}

		return promise;
	}

	public ApiPromise<Boolean> logOut(Activity activity) {
		final ApiPromise<Boolean> promise = new ApiPromise<>();

		Account[] accounts = accountManager.getAccountsByType("com.telleza");

		if (accounts.length > 0) {
			removeAccount(activity, accounts[0])
					.done(new DoneCallback<Boolean>() {
						@Override
						public void onDone(Boolean result) {
							// Only a removal reported as true triggers the API logout and clears
							// the cache. A false result resolves as false with nothing cleared.
							if (result) {
								// Remove from Api and clear cache
								apiClient.getUserService().logout();
								app.clearCache();
							}
							promise.resolve(result);
						}
					})
					.fail(new FailCallback<APIException>() {
						@Override
						public void onFail(APIException exception) {
							promise.rejectWithError(exception);
						}
					});
		}

		return promise;
	}

	private ApiPromise<Boolean> removeAccount(Activity activity, Account account) {
		ApiPromise<Boolean> promise;

		// Below API 22 the removeAccount overload whose future yields a Boolean is used. From API
		// 22 the overload taking an Activity is used, and its future yields a Bundle.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			promise = removeAccountSilently(account);
		} else {
			promise = removeAccountWithPrompt(activity, account);
		}

		return promise;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
	private ApiPromise<Boolean> removeAccountWithPrompt(Activity activity, Account account) {
		final ApiPromise<Boolean> promise = new ApiPromise<>();

		accountManager.removeAccount(account, activity, new AccountManagerCallback<Bundle>() {

			public void run(AccountManagerFuture<Bundle> future) {
				Boolean result;
				try {
					// The removal outcome is the KEY_BOOLEAN_RESULT entry of the result bundle.
					result = future
							.getResult()
							.getBoolean(
									AccountManager.KEY_BOOLEAN_RESULT);
					promise.resolve(result);
				} catch (OperationCanceledException e) {
					APIException exception = new APIException();
					exception.setKey("logout.canceled");
					promise.rejectWithError(exception);
				} catch (IOException e) {
					APIException exception = new APIException();
					exception.setKey("logout.error");
					promise.rejectWithError(exception);
				} catch (AuthenticatorException e) {
					APIException exception = new APIException();
					exception.setKey("logout.error");
					promise.rejectWithError(exception);
				}
			}
		}, null);

		return promise;
	}

	private ApiPromise<Boolean> removeAccountSilently(Account account) {
		final ApiPromise<Boolean> promise = new ApiPromise<>();

		accountManager.removeAccount(account, new AccountManagerCallback<Boolean>() {

			public void run(AccountManagerFuture<Boolean> future) {
				try {
					Boolean result = future.getResult();
					promise.resolve(result);
				} catch (OperationCanceledException e) {
					APIException exception = new APIException();
					exception.setKey("logout.canceled");
					promise.rejectWithError(exception);
				} catch (IOException e) {
					APIException exception = new APIException();
					exception.setKey("logout.error");
					promise.rejectWithError(exception);
				} catch (AuthenticatorException e) {
					APIException exception = new APIException();
					exception.setKey("logout.error");
					promise.rejectWithError(exception);
				}
			}
		}, null);

		return promise;
	}

	public void setStoredPassword(String password) {
		Account[] accounts = accountManager.getAccountsByType("com.telleza");
		if (accounts.length > 0) {
			Account account = accounts[0];
			accountManager.setPassword(account, password);
		}
	}

	public boolean checkPassword(String password) {
		boolean valid = false;
		Account[] accounts = accountManager.getAccountsByType("com.telleza");
		if (accounts.length > 0) {
			Account account = accounts[0];
			// Returns false when no account is stored. Otherwise the result is an exact,
			// case-sensitive match against the stored password.
			valid = accountManager.getPassword(account).equals(password);
		}

		return valid;
	}

	public ApiPromise<Boolean> reauthenticate(Activity activity, final String identifier) {
		// Keeps the stored auth type unchanged.
		return reauthenticateWith(activity, identifier, false);
	}
	public ApiPromise<Boolean> reauthenticateWith(Activity activity, final String identifier, boolean changeAuthType) {
		final ApiPromise<Boolean> promise = new ApiPromise<>();

		// Take the stored account info
		final Account account = getAccount();
		if (account != null) {
			final String password = accountManager.getPassword(account);
			String authType = accountManager.getUserData(account, "AUTH_TYPE");

			if (changeAuthType) {
				// Toggles the auth type: "PHONE" becomes "EMAIL", and any other stored value
				// becomes "PHONE".
				if (authType.equals("PHONE")) {
					authType = "EMAIL";
				} else {
					authType = "PHONE";
				}
			}
			// A final copy is made so the anonymous callback below can capture it.
			final String authType2 = authType;

			// Close the current session (remove account)
			removeAccount(activity, account)
					.done(new DoneCallback<Boolean>() {
						@Override
						public void onDone(Boolean result) {
							// The account is recreated only after removal succeeds. It uses the
							// new identifier as the account name, keeps the old password, and the
							// promise resolves with the removal result either way.
							if (result) {
								// Recreate the account with the useremail/userphone set as the username for re-login
								createAccount(authType2, identifier, password);
							}
							promise.resolve(result);
						}
					})
					.fail(new FailCallback<APIException>() {
						@Override
						public void onFail(APIException exception) {
							promise.rejectWithError(exception);
						}
					});
		}

		return promise;
	}


}
