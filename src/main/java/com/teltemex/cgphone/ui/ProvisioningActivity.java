/*
 * Runs the device enrollment screen: the user enters a server and three three-character codes, a
 * ProvisioningThread does the enrollment, and the screen follows its progress through the
 * ProvisioningListener callbacks that this activity implements. The window has two fragment slots,
 * content and buttons, which move from input plus connect, to processing plus cancel, and then to
 * retry after any failure or abort, or to continue after success. Worker callbacks may arrive off
 * the UI thread, so each one posts its view changes with runOnUiThread. Two static holders are
 * shared by every fragment and callback: ProvisioningInput keeps the last entered values so a
 * retry can refill the form, and ScreenAnimator keeps decoded icons and whether the error
 * background is showing. Continue clears both and moves on to the dialpad tab of the main screen.
 */
package com.teltemex.cgphone.ui;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltemex.cgphone.R;
import com.teltemex.cgphone.SecurityStateHolder;
import com.teltemex.cgphone.core.AppBootstrap;
import com.teltemex.cgphone.core.AppConfigManager;
import com.teltemex.cgphone.core.BaseActivity;
import com.teltemex.cgphone.core.BaseFragment;
import com.teltemex.cgphone.config.AppConfig;
import com.teltemex.cgphone.provisioning.EnrollmentApplier;
import com.teltemex.cgphone.provisioning.HttpResponseCode;
import com.teltemex.cgphone.provisioning.ProvisioningListener;
import com.teltemex.cgphone.provisioning.ProvisioningThread;
import com.teltemex.cgphone.support.ComponentRegistry;
import com.dorsarex.logging.Log2;
import com.dorsarex.settings.SettingsTransaction;
import com.dorsarex.voipengine.VoIpEngine;

/**
 * Fragments reach back to this activity in two ways: through the listener interface, to register
 * or fetch the worker thread, and through findViewById, to reach the views of whichever fragments
 * are currently attached.
 */
public class ProvisioningActivity extends BaseActivity implements
		ProvisioningListener {
	/**
	 * Assigned only in onReady, so it is null until the bootstrap arrives; while it is null,
	 * onCreate gives the input fragment no arguments.
	 */
	private AppConfigManager prefs;
	/**
	 * Set by ConnectFragment once the worker has been started, and read by CancelFragment so it
	 * can interrupt the worker; it stays null until the first connect.
	 */
	private Thread workerThread;

	/**
	 * Each constant carries a preference key string, read through the package-private key field.
	 * Within this class only PROV_SERVER is used, as the key under which the last entered server
	 * is saved and read back.
	 */
	public enum ProvisioningKey {
		PROV_SERVER("provServer"),
		DOMAIN("pbxDomain"), 
		FULL_NAME("displayName"), 
		USER_NAME("sipUserName"), 
		PASSWORD("sipPassword"), 
		EXTENSION("extension"), 
		ZRTPID("zrtpId");

		final String key;

		ProvisioningKey(String key) {
			this.key = key;
		}
	}
	
	/**
	 * The Bundle keys come from toString(), which for these constants is the plain name, such as
	 * "CODE1". The input, retry and cancel fragments all take their arguments under these keys.
	 */
	private enum InputExtra {
		SERVER,
		CODE1,
		CODE2,
		CODE3
	}

	/**
	 * Keys for ProcessingFragment's arguments. SERVER gives the same string as InputExtra.SERVER,
	 * but the two sets of keys always go into separate bundles, so they never clash.
	 */
	private enum ProcessingExtra {
		SERVER,
		STATUS,
		REASON
	}
	
	/**
	 * These static fields last for the whole process, across fragment swaps and new activity
	 * instances. The connect click writes them, every path that builds an InputFragment or
	 * RetryFragment reads them, and Continue resets them. They start as empty strings, so the
	 * bundles built from them never hold null.
	 */
	private static final class ProvisioningInput {
		private static String server = "";
		private static String code1 = "";
		private static String code2 = "";
		private static String code3 = "";
	}

	/**
	 * Logs the HTTP code and the code's name. Then, on the UI thread, it fades the icon to the
	 * error image, gives the screen its error look once, picks a reason text for the code and
	 * swaps in the retry button.
	 */
	@Override
	public void onErrorStatus(final HttpResponseCode errorCode) {
		Log2.trace("Provisioning", String.format(
				"UI got: provisioning error: %d %s", errorCode.httpCode,
				errorCode.toString()));

		// The callback itself only logs. Views may be touched only on the UI thread, so all the
		// remaining work is posted.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImageView imageView = ((ImageView) findViewById(R.id.imageView));
				Resources res = getResources();
				// The cache is keyed by drawable resource id. Each icon is decoded on the first
				// miss and then reused by every later failure or cancel, so repeated errors do not
				// decode the same bitmap again.
				Bitmap connectingIcon = ScreenAnimator.bitmapCache.get(R.drawable.provisioning_connecting);
				if(connectingIcon == null) {
					connectingIcon = BitmapFactory.decodeResource(res, R.drawable.provisioning_connecting);
					ScreenAnimator.bitmapCache.put(R.drawable.provisioning_connecting, connectingIcon);
				}
				Bitmap errorIcon = ScreenAnimator.bitmapCache.get(R.drawable.provisioning_error);
				if(errorIcon == null) {
					errorIcon = BitmapFactory.decodeResource(res, R.drawable.provisioning_error);
					ScreenAnimator.bitmapCache.put(R.drawable.provisioning_error, errorIcon);
				}
				// Layer 0 is the connecting icon and layer 1 is the error icon. startTransition
				// cross-fades from the first layer to the second, so the icon blends from
				// connecting to error instead of jumping.
				Drawable images[] = new Drawable[2];
				images[0] = new BitmapDrawable(res, connectingIcon);
				images[1] = new BitmapDrawable(res, errorIcon);
				TransitionDrawable transition = new TransitionDrawable(images);
				transition.setCrossFadeEnabled(true);
				imageView.setImageDrawable(transition);
				// config_mediumAnimTime is a platform duration in milliseconds, so the icon fade
				// follows the system's standard timing.
				int transitionTime = res.getInteger(android.R.integer.config_mediumAnimTime);
				transition.startTransition(transitionTime);

				// The flag makes the background switch run only once, until Retry or Continue
				// clears it. Without it, a second error would set a fresh drawable and replay the
				// fade from its first layer.
				if(!ScreenAnimator.errorShown) {
					ScreenAnimator.errorShown = true;
					final RelativeLayout screen = (RelativeLayout) findViewById(R.id.screen);
					// Setting the resource creates a new TransitionDrawable that starts on its
					// first layer. The cast on the next line requires this resource to be a
					// transition drawable.
					screen.setBackgroundResource(R.drawable.translate_to_error_background);
					TransitionDrawable backgroundAnimation = (TransitionDrawable) screen.getBackground();

					final int animationTime;
					final AppConfig conf = com.teltemex.cgphone.config.impl.AppConfigManager.getInstance(ProvisioningActivity.this).getConfig();
					// On CYANOGENMOD the duration is 0, so the background and text color change at
					// once. Every other OS type, including ones not listed, uses the platform's
					// short animation time.
					switch(conf.getOsType()) {
					case AppConfig.OsType.CYANOGENMOD:
						animationTime = 0;
						break;
					case AppConfig.OsType.STANDARD:
					default:
						animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
						break;
					}

					backgroundAnimation.setCrossFadeEnabled(true);
					backgroundAnimation.startTransition(animationTime);

					final TextView serverView = ((TextView)findViewById(R.id.server));
					final Resources resources = getResources();
					// ObjectAnimator drives the "textColor" property through setTextColor(int).
					// ArgbEvaluator blends each color channel separately, going from the normal
					// edit-text color to the server-error color.
					ObjectAnimator colorFade = ObjectAnimator.ofObject(serverView, "textColor", new ArgbEvaluator(), resources.getColor(R.color.edittext_text), resources.getColor(R.color.provisioning_server_error));
					AnimatorSet set = new AnimatorSet();
					set.play(colorFade);
					// The AnimatorSet duration applies to its child animators, so the text color
					// fade ends together with the background fade.
					set.setDuration(animationTime);
					set.start();
				}				
				TextView statusView = ((TextView) findViewById(R.id.status));
				TextView reasonView = ((TextView) findViewById(R.id.reason));
				// Every case shows the same failed status; only the reason line differs.
				// METHOD_NOT_ALLOWED and every unlisted code share the wrong-server reason.
				switch (errorCode) {
				case ALREADY_ACTIVATED:
					statusView.setText(getResources().getText(
							R.string.provisioning_failed));
					reasonView
							.setText(getResources()
									.getText(
											R.string.provisioning_reason_already_activated));
					break;
				case WRONG_CODE_OR_FINGERPRINT:
					statusView.setText(getResources().getText(
							R.string.provisioning_failed));
					reasonView
							.setText(getResources()
									.getText(
											R.string.provisioning_reason_wrong_code));
					break;
				case CSR_INVALID:
					statusView.setText(getResources().getText(
							R.string.provisioning_failed));
					reasonView.setText(getResources().getText(
							R.string.provisioning_reason_cant_sign_cert));
					break;
				case METHOD_NOT_ALLOWED:
					statusView.setText(getResources().getText(
							R.string.provisioning_failed));
					reasonView
							.setText(getResources()
									.getText(
											R.string.provisioning_reason_wrong_server));
					break;
				case MAX_ATTEMPTS:
					statusView.setText(getResources().getText(
							R.string.provisioning_failed));
					reasonView.setText(getResources().getText(
							R.string.provisioning_reason_max_attempts));
					break;
				case BLACKLISTED:
					statusView.setText(getResources().getText(
							R.string.provisioning_failed));
					reasonView.setText(getResources().getText(
							R.string.provisioning_reason_locked));
					break;
				default:
					statusView.setText(getResources().getText(
							R.string.provisioning_failed));
					reasonView
							.setText(getResources()
									.getText(
											R.string.provisioning_reason_wrong_server));
					break;
				}

				// The retry button gets the last input so the form can be refilled. The worker may end
				// while the screen is in the background, after its state was saved, so here and in
				// the other worker callbacks the swap is committed allowing state loss.
				Bundle args = new Bundle();
				args.putString(InputExtra.SERVER.toString(), ProvisioningInput.server);
				args.putString(InputExtra.CODE1.toString(), ProvisioningInput.code1);
				args.putString(InputExtra.CODE2.toString(), ProvisioningInput.code2);
				args.putString(InputExtra.CODE3.toString(), ProvisioningInput.code3);
				FragmentManager manager = getFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				// The listener is a plain field and not part of the arguments, so it is set on the
				// new instance before the commit. RetryFragment hands it on to the ConnectFragment
				// it creates.
				Fragment button_fragment = new RetryFragment();
				button_fragment.setArguments(args);
				((RetryFragment)button_fragment).listener = ProvisioningActivity.this;
				transaction.replace(R.id.button_fragment, button_fragment);
				transaction.commitAllowingStateLoss();
			}
		});
	}

	/**
	 * This and the next three callbacks only replace the reason line under the processing view.
	 * Each text names the step that follows the event just reported.
	 */
	@Override
	public void onServerAuthenticated() {
		Log2.trace("Provisioning", "UI got: authentication success");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.reason))
						.setText(R.string.provisioning_status_processing);

			}
		});
	}

	/**
	 * After the configuration arrives, the reason line moves to downloading the server CA.
	 */
	@Override
	public void onProvisioningDataReceived() {
		Log2.trace("Provisioning", "UI got: received configuration");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.reason))
						.setText(R.string.provisioning_status_downloading_server_ca);
			}
		});
	}

	/**
	 * After the CA certificate arrives, the reason line moves to issuing the client certificate.
	 */
	@Override
	public void onCaCertificateReceived() {
		Log2.trace("Provisioning", "UI got: received CA cert");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.reason))
						.setText(R.string.provisioning_status_issuing_client_cert);
			}
		});
	}

	/**
	 * After the client certificate is accepted, the reason line moves to confirming.
	 */
	@Override
	public void onClientCertificateAccepted() {
		Log2.trace("Provisioning", "UI got: signed client cert");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.reason))
						.setText(R.string.provisioning_status_confirming);
			}
		});
	}

	/**
	 * On success the shared security state becomes STATE_OK before any view changes. The icon is
	 * replaced directly, without a cross-fade. The content slot keeps the processing view, and
	 * only the button slot changes, to continue.
	 */
	@Override
	public void onProvisioningConfirmed() {
		Log2.trace("Provisioning", "UI got: provisioning confirmed");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The security state is reached through the static component registry, so the
				// change is visible outside this screen.
				SecurityStateHolder holder = ComponentRegistry.instance.component.getSecurityState();
				holder.setState(SecurityStateHolder.SecurityState.STATE_OK);
				((ImageView) findViewById(R.id.imageView))
						.setImageResource(R.drawable.provisioning_ok);
				((TextView) findViewById(R.id.status))
						.setText(R.string.provisioning_status_success);
				((TextView) findViewById(R.id.reason))
						.setText(R.string.provisioning_reason_success);

				FragmentManager manager = getFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				Fragment button_fragment = new ContinueFragment();
				transaction.replace(R.id.button_fragment, button_fragment);
				transaction.commitAllowingStateLoss();
			}
		});

	}

	/**
	 * Follows the same steps as onErrorStatus: icon cross-fade, one-time error background and
	 * retry button. The reason text is fixed to the wrong-response message.
	 */
	@Override
	public void onProvisioningFailed() {
		Log2.trace("Provisioning", "UI got: invalid server");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ImageView imageView = ((ImageView) findViewById(R.id.imageView));
				Resources res = getResources();
				Bitmap connectingIcon = ScreenAnimator.bitmapCache.get(R.drawable.provisioning_connecting);
				if(connectingIcon == null) {
					connectingIcon = BitmapFactory.decodeResource(res, R.drawable.provisioning_connecting);
					ScreenAnimator.bitmapCache.put(R.drawable.provisioning_connecting, connectingIcon);
				}
				Bitmap errorIcon = ScreenAnimator.bitmapCache.get(R.drawable.provisioning_error);
				if(errorIcon == null) {
					errorIcon = BitmapFactory.decodeResource(res, R.drawable.provisioning_error);
					ScreenAnimator.bitmapCache.put(R.drawable.provisioning_error, errorIcon);
				}
				Drawable images[] = new Drawable[2];
				images[0] = new BitmapDrawable(res, connectingIcon);
				images[1] = new BitmapDrawable(res, errorIcon);
				TransitionDrawable transition = new TransitionDrawable(images);
				transition.setCrossFadeEnabled(true);
				imageView.setImageDrawable(transition);
				int transitionTime = res.getInteger(android.R.integer.config_mediumAnimTime);
				transition.startTransition(transitionTime);

				if(!ScreenAnimator.errorShown) {
					ScreenAnimator.errorShown = true;
					final RelativeLayout screen = (RelativeLayout) findViewById(R.id.screen);
					screen.setBackgroundResource(R.drawable.translate_to_error_background);
					TransitionDrawable backgroundAnimation = (TransitionDrawable) screen.getBackground();

					final int animationTime;
					final AppConfig conf = com.teltemex.cgphone.config.impl.AppConfigManager.getInstance(ProvisioningActivity.this).getConfig();
					switch(conf.getOsType()) {
					case AppConfig.OsType.CYANOGENMOD:
						animationTime = 0;
						break;
					case AppConfig.OsType.STANDARD:
					default:
						animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
						break;
					}

					backgroundAnimation.setCrossFadeEnabled(true);
					backgroundAnimation.startTransition(animationTime);

					final TextView serverView = ((TextView)findViewById(R.id.server));
					final Resources resources = getResources();
					ObjectAnimator colorFade = ObjectAnimator.ofObject(serverView, "textColor", new ArgbEvaluator(), resources.getColor(R.color.edittext_text), resources.getColor(R.color.provisioning_server_error));
					AnimatorSet set = new AnimatorSet();
					set.play(colorFade);
					set.setDuration(animationTime);
					set.start();
				}				
				((TextView) findViewById(R.id.status))
						.setText(getResources().getText(
								R.string.provisioning_failed));
				((TextView) findViewById(R.id.reason))
						.setText(getResources()
								.getText(
										R.string.provisioning_reason_wrong_response));

				Bundle args = new Bundle();
				args.putString(InputExtra.SERVER.toString(), ProvisioningInput.server);
				args.putString(InputExtra.CODE1.toString(), ProvisioningInput.code1);
				args.putString(InputExtra.CODE2.toString(), ProvisioningInput.code2);
				args.putString(InputExtra.CODE3.toString(), ProvisioningInput.code3);
				FragmentManager manager = getFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				Fragment button_fragment = new RetryFragment();
				button_fragment.setArguments(args);
				((RetryFragment)button_fragment).listener = ProvisioningActivity.this;
				transaction.replace(R.id.button_fragment, button_fragment);
				transaction.commitAllowingStateLoss();
			}
		});

	}

	/**
	 * Same handling as onProvisioningFailed, except that the background change runs before the
	 * icon fade and the reason is the wrong-server text.
	 */
	@Override
	public void onConnectionError() {
		Log2.trace("Provisioning", "UI got: network error");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!ScreenAnimator.errorShown) {
					ScreenAnimator.errorShown = true;
					final RelativeLayout screen = (RelativeLayout) findViewById(R.id.screen);
					screen.setBackgroundResource(R.drawable.translate_to_error_background);
					TransitionDrawable backgroundAnimation = (TransitionDrawable) screen.getBackground();

					final int animationTime;
					final AppConfig conf = com.teltemex.cgphone.config.impl.AppConfigManager.getInstance(ProvisioningActivity.this).getConfig();
					switch(conf.getOsType()) {
					case AppConfig.OsType.CYANOGENMOD:
						animationTime = 0;
						break;
					case AppConfig.OsType.STANDARD:
					default:
						animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
						break;
					}

					backgroundAnimation.setCrossFadeEnabled(true);
					backgroundAnimation.startTransition(animationTime);

					final TextView serverView = ((TextView)findViewById(R.id.server));
					final Resources resources = getResources();
					ObjectAnimator colorFade = ObjectAnimator.ofObject(serverView, "textColor", new ArgbEvaluator(), resources.getColor(R.color.edittext_text), resources.getColor(R.color.provisioning_server_error));
					AnimatorSet set = new AnimatorSet();
					set.play(colorFade);
					set.setDuration(animationTime);
					set.start();
				}				
				ImageView imageView = ((ImageView) findViewById(R.id.imageView));
				Resources res = getResources();
				Bitmap connectingIcon = ScreenAnimator.bitmapCache.get(R.drawable.provisioning_connecting);
				if(connectingIcon == null) {
					connectingIcon = BitmapFactory.decodeResource(res, R.drawable.provisioning_connecting);
					ScreenAnimator.bitmapCache.put(R.drawable.provisioning_connecting, connectingIcon);
				}
				Bitmap errorIcon = ScreenAnimator.bitmapCache.get(R.drawable.provisioning_error);
				if(errorIcon == null) {
					errorIcon = BitmapFactory.decodeResource(res, R.drawable.provisioning_error);
					ScreenAnimator.bitmapCache.put(R.drawable.provisioning_error, errorIcon);
				}
				Drawable images[] = new Drawable[2];
				images[0] = new BitmapDrawable(res, connectingIcon);
				images[1] = new BitmapDrawable(res, errorIcon);
				TransitionDrawable transition = new TransitionDrawable(images);
				transition.setCrossFadeEnabled(true);
				imageView.setImageDrawable(transition);
				int transitionTime = res.getInteger(android.R.integer.config_mediumAnimTime);
				transition.startTransition(transitionTime);

				((TextView) findViewById(R.id.status))
						.setText(getResources().getText(
								R.string.provisioning_failed));
				((TextView) findViewById(R.id.reason))
						.setText(getResources()
								.getText(
										R.string.provisioning_reason_wrong_server));
				
				Bundle args = new Bundle();
				args.putString(InputExtra.SERVER.toString(), ProvisioningInput.server);
				args.putString(InputExtra.CODE1.toString(), ProvisioningInput.code1);
				args.putString(InputExtra.CODE2.toString(), ProvisioningInput.code2);
				args.putString(InputExtra.CODE3.toString(), ProvisioningInput.code3);
				FragmentManager manager = getFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				Fragment button_fragment = new RetryFragment();
				button_fragment.setArguments(args);
				((RetryFragment)button_fragment).listener = ProvisioningActivity.this;
				transaction.replace(R.id.button_fragment, button_fragment);
				transaction.commitAllowingStateLoss();
			}
		});		
	}

	/**
	 * Same handling as onConnectionError, with the server-untrusted reason.
	 */
	@Override
	public void onServerFingerprintMismatch() {
		Log2.trace("Provisioning", "UI got: authentication failure");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!ScreenAnimator.errorShown) {
					ScreenAnimator.errorShown = true;
					final RelativeLayout screen = (RelativeLayout) findViewById(R.id.screen);
					screen.setBackgroundResource(R.drawable.translate_to_error_background);
					TransitionDrawable backgroundAnimation = (TransitionDrawable) screen.getBackground();

					final int animationTime;
					final AppConfig conf = com.teltemex.cgphone.config.impl.AppConfigManager.getInstance(ProvisioningActivity.this).getConfig();
					switch(conf.getOsType()) {
					case AppConfig.OsType.CYANOGENMOD:
						animationTime = 0;
						break;
					case AppConfig.OsType.STANDARD:
					default:
						animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
						break;
					}

					backgroundAnimation.setCrossFadeEnabled(true);
					backgroundAnimation.startTransition(animationTime);

					final TextView serverView = ((TextView)findViewById(R.id.server));
					final Resources resources = getResources();
					ObjectAnimator colorFade = ObjectAnimator.ofObject(serverView, "textColor", new ArgbEvaluator(), resources.getColor(R.color.edittext_text), resources.getColor(R.color.provisioning_server_error));
					AnimatorSet set = new AnimatorSet();
					set.play(colorFade);
					set.setDuration(animationTime);
					set.start();
				}				
				ImageView imageView = ((ImageView) findViewById(R.id.imageView));
				Resources res = getResources();
				Bitmap connectingIcon = ScreenAnimator.bitmapCache.get(R.drawable.provisioning_connecting);
				if(connectingIcon == null) {
					connectingIcon = BitmapFactory.decodeResource(res, R.drawable.provisioning_connecting);
					ScreenAnimator.bitmapCache.put(R.drawable.provisioning_connecting, connectingIcon);
				}
				Bitmap errorIcon = ScreenAnimator.bitmapCache.get(R.drawable.provisioning_error);
				if(errorIcon == null) {
					errorIcon = BitmapFactory.decodeResource(res, R.drawable.provisioning_error);
					ScreenAnimator.bitmapCache.put(R.drawable.provisioning_error, errorIcon);
				}
				Drawable images[] = new Drawable[2];
				images[0] = new BitmapDrawable(res, connectingIcon);
				images[1] = new BitmapDrawable(res, errorIcon);
				TransitionDrawable transition = new TransitionDrawable(images);
				transition.setCrossFadeEnabled(true);
				imageView.setImageDrawable(transition);
				int transitionTime = res.getInteger(android.R.integer.config_mediumAnimTime);
				transition.startTransition(transitionTime);

				((TextView) findViewById(R.id.status))
						.setText(getResources().getText(
								R.string.provisioning_failed));
				((TextView) findViewById(R.id.reason))
						.setText(getResources()
								.getText(
										R.string.provisioning_reason_server_untrusted));
				
				Bundle args = new Bundle();
				args.putString(InputExtra.SERVER.toString(), ProvisioningInput.server);
				args.putString(InputExtra.CODE1.toString(), ProvisioningInput.code1);
				args.putString(InputExtra.CODE2.toString(), ProvisioningInput.code2);
				args.putString(InputExtra.CODE3.toString(), ProvisioningInput.code3);
				FragmentManager manager = getFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				Fragment button_fragment = new RetryFragment();
				button_fragment.setArguments(args);
				((RetryFragment)button_fragment).listener = ProvisioningActivity.this;
				transaction.replace(R.id.button_fragment, button_fragment);
				transaction.commitAllowingStateLoss();
			}
		});
	}

	/**
	 * Same handling as onConnectionError, with the certificate-import reason. Unlike the other
	 * callbacks, it writes nothing to the log.
	 */
	@Override
	public void onCertificateError() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(!ScreenAnimator.errorShown) {
					ScreenAnimator.errorShown = true;
					final RelativeLayout screen = (RelativeLayout) findViewById(R.id.screen);
					screen.setBackgroundResource(R.drawable.translate_to_error_background);
					TransitionDrawable backgroundAnimation = (TransitionDrawable) screen.getBackground();

					final int animationTime;
					final AppConfig conf = com.teltemex.cgphone.config.impl.AppConfigManager.getInstance(ProvisioningActivity.this).getConfig();
					switch(conf.getOsType()) {
					case AppConfig.OsType.CYANOGENMOD:
						animationTime = 0;
						break;
					case AppConfig.OsType.STANDARD:
					default:
						animationTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
						break;
					}

					backgroundAnimation.setCrossFadeEnabled(true);
					backgroundAnimation.startTransition(animationTime);

					final TextView serverView = ((TextView)findViewById(R.id.server));
					final Resources resources = getResources();
					ObjectAnimator colorFade = ObjectAnimator.ofObject(serverView, "textColor", new ArgbEvaluator(), resources.getColor(R.color.edittext_text), resources.getColor(R.color.provisioning_server_error));
					AnimatorSet set = new AnimatorSet();
					set.play(colorFade);
					set.setDuration(animationTime);
					set.start();
				}				
				ImageView imageView = ((ImageView) findViewById(R.id.imageView));
				Resources res = getResources();
				Bitmap connectingIcon = ScreenAnimator.bitmapCache.get(R.drawable.provisioning_connecting);
				if(connectingIcon == null) {
					connectingIcon = BitmapFactory.decodeResource(res, R.drawable.provisioning_connecting);
					ScreenAnimator.bitmapCache.put(R.drawable.provisioning_connecting, connectingIcon);
				}
				Bitmap errorIcon = ScreenAnimator.bitmapCache.get(R.drawable.provisioning_error);
				if(errorIcon == null) {
					errorIcon = BitmapFactory.decodeResource(res, R.drawable.provisioning_error);
					ScreenAnimator.bitmapCache.put(R.drawable.provisioning_error, errorIcon);
				}
				Drawable images[] = new Drawable[2];
				images[0] = new BitmapDrawable(res, connectingIcon);
				images[1] = new BitmapDrawable(res, errorIcon);
				TransitionDrawable transition = new TransitionDrawable(images);
				transition.setCrossFadeEnabled(true);
				imageView.setImageDrawable(transition);
				int transitionTime = res.getInteger(android.R.integer.config_mediumAnimTime);
				transition.startTransition(transitionTime);
				
				((TextView) findViewById(R.id.status))
						.setText(getResources().getText(
								R.string.provisioning_failed));
				((TextView) findViewById(R.id.reason))
						.setText(getResources()
								.getText(
										R.string.provisioning_reason_cert_import_fail));
				
				Bundle args = new Bundle();
				args.putString(InputExtra.SERVER.toString(), ProvisioningInput.server);
				args.putString(InputExtra.CODE1.toString(), ProvisioningInput.code1);
				args.putString(InputExtra.CODE2.toString(), ProvisioningInput.code2);
				args.putString(InputExtra.CODE3.toString(), ProvisioningInput.code3);
				FragmentManager manager = getFragmentManager();
				FragmentTransaction transaction = manager.beginTransaction();
				Fragment button_fragment = new RetryFragment();
				button_fragment.setArguments(args);
				((RetryFragment)button_fragment).listener = ProvisioningActivity.this;
				transaction.replace(R.id.button_fragment, button_fragment);
				transaction.commitAllowingStateLoss();
			}
		});
	}

	/**
	 * Returns null until a connect click has started a worker. After that it returns the most
	 * recently started thread.
	 */
	@Override
	public Thread getWorkerThread() {
		return workerThread;
	}

	@Override
	public void setWorkerThread(Thread thread) {
		workerThread = thread;
	}

	/**
	 * The preferences come with the bootstrap, after onCreate; an empty server field then gets the
	 * last used server.
	 */
	@Override
	public void onReady(AppBootstrap bootstrap) {
		prefs = bootstrap.appConfigManager;
		EditText serverView = (EditText) findViewById(R.id.et_server);
		// serverView is null when the input fragment's view is not attached, for example while the
		// processing view is showing; in that case nothing is filled.
		if (serverView != null && serverView.getText().length() == 0) {
			serverView.setText(prefs.getAppPreferences().getString(ProvisioningKey.PROV_SERVER.key, ""));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// FLAG_SECURE keeps the window's contents out of screenshots and off non-secure displays
		// while the codes are shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
				WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_provisioning);

		FragmentManager fmngr = getFragmentManager();

		// check that the content fragment is available
		if (findViewById(R.id.content_fragment) != null) {
			// if we are being restored from a previous state, do not replace
			if (savedInstanceState != null) {
				return;
			}

			// otherwise create and initalize content fragment
			Fragment content_fragment = new InputFragment();				
			// When prefs is already set, the saved server is copied into ProvisioningInput and all
			// four values become the fragment's arguments. When it is not set, the fragment starts
			// with its layout defaults.
			if (prefs != null) {
				ProvisioningInput.server = prefs.getAppPreferences().getString(ProvisioningKey.PROV_SERVER.key, "");
				Bundle args = new Bundle();	
				args.putString(InputExtra.SERVER.toString(), ProvisioningInput.server);
				args.putString(InputExtra.CODE1.toString(), ProvisioningInput.code1);
				args.putString(InputExtra.CODE2.toString(), ProvisioningInput.code2);
				args.putString(InputExtra.CODE3.toString(), ProvisioningInput.code3);
				content_fragment.setArguments(args);
			}
			FragmentTransaction transaction = fmngr.beginTransaction();
			transaction.add(R.id.content_fragment, content_fragment);
			transaction.commit();
			// Applies the add right away instead of on a later pass of the main loop.
			fmngr.executePendingTransactions();
		}

		// check that the button fragment is available
		if (findViewById(R.id.button_fragment) != null) {
			// if we are being restored from a previous state, do not replace
			if (savedInstanceState != null) {
				return;
			}

			// otherwise create and initalize button fragment
			Fragment button_fragment = new ConnectFragment();
			((ConnectFragment)button_fragment).listener = ProvisioningActivity.this; 
			FragmentTransaction transaction = fmngr.beginTransaction();
			transaction.add(R.id.button_fragment, button_fragment);
			transaction.commit();
		}
		// This point is reached with saved state only when neither fragment container is in the
		// layout; a restored instance returns earlier.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// Locks the screen to portrait.
		setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	/**
	 * One watcher is attached to each code field, and the connect button's state is recomputed
	 * after every edit. The button is enabled only when the edited field has exactly 3 characters,
	 * the server field is not empty and all three code fields have 3 characters each. If the
	 * connect button is not on screen, nothing happens.
	 */
	private static final class FieldWatcher implements TextWatcher {
		private final Activity activity;
		private final EditText field;

		public FieldWatcher(Activity activity, EditText field) {
			super();
			this.activity = activity;
			this.field = field;
		}

		@Override
		public void afterTextChanged(Editable s) {
			Button connectButton = ((Button) activity
					.findViewById(R.id.connect_button));
			if (connectButton != null) {
				String text = field.getText().toString();
				boolean fieldFilled = false;

				EditText serverView = ((EditText) activity
						.findViewById(R.id.et_server));
				int currentEditTextLength = text.length();
				// Any other length, 0 to 2 or 4 and more, disables the button at once. For
				// example, "ab" disables it, while "abc" moves the focus on and then checks the
				// whole form.
				if (currentEditTextLength == 3) {
					// filled, jump to next
					field.clearFocus();
					// focusSearch returns the nearest focusable view to the right, or null at the
					// edge. Moving into another code field empties that field through
					// InputFragment's focus listener, and that edit runs the next field's watcher,
					// which disables the button again until every field is full.
					View next = field.focusSearch(android.view.View.FOCUS_RIGHT);
					if (next != null) {
						next.requestFocus();
					}

					if (serverView.getText().length() > 0) {
						EditText code1View = ((EditText) activity
								.findViewById(R.id.code1));
						EditText code2View = ((EditText) activity
								.findViewById(R.id.code2));
						EditText code3View = ((EditText) activity
								.findViewById(R.id.code3));
						String val1 = code1View.getText().toString();
						String val2 = code2View.getText().toString();
						String val3 = code3View.getText().toString();
						String code;
						// code is used only as a flag. For example, "abc", "def" and "gh" give
						// null, so the button stays disabled.
						if (val1.length() == 3 && val2.length() == 3
								&& val3.length() == 3) {
							code = val1 + val2 + val3;
						} else {
							code = null;
						}

						if (code != null) {
							fieldFilled = true;
						}
					}

					connectButton.setEnabled(fieldFilled);
				} else {
					connectButton.setEnabled(false);
				}
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}
	}
	
	/**
	 * Static state shared by every callback, fragment and activity instance in the process. The
	 * LruCache limit of 10 counts entries, because sizeOf is not overridden. errorShown is true
	 * while the error background is showing: the failure callbacks set it, and Retry and Continue
	 * clear it. Cancel changes neither the flag nor the background.
	 */
	private final static class ScreenAnimator {
		private static final LruCache<Integer, Bitmap> bitmapCache = new LruCache<>(10);
		private static boolean errorShown = false;
	}

	/**
	 * Shows the server field and the three code fields, refilling them from the arguments when
	 * there are any.
	 */
	public final static class InputFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_provisioning_input,
					container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			final Activity activity = this.getActivity();

			EditText serverView = (EditText) activity
					.findViewById(R.id.et_server);
			EditText code1View = (EditText) activity.findViewById(R.id.code1);
			EditText code2View = (EditText) activity.findViewById(R.id.code2);
			EditText code3View = (EditText) activity.findViewById(R.id.code3);

			// The text is restored before the watchers and focus listener are attached, so
			// refilling the form does not move focus or clear any field.
			Bundle args = this.getArguments();
			if (args != null) {
				serverView.setText(args.getString(InputExtra.SERVER.toString()));
				code1View.setText(args.getString(InputExtra.CODE1.toString()));
				code2View.setText(args.getString(InputExtra.CODE2.toString()));
				code3View.setText(args.getString(InputExtra.CODE3.toString()));
			}

			code1View.addTextChangedListener(new FieldWatcher(activity, code1View));
			code2View.addTextChangedListener(new FieldWatcher(activity, code2View));
			code3View.addTextChangedListener(new FieldWatcher(activity, code3View));

			// One listener is shared by the three code fields. A field that gains focus is
			// emptied, so entering a group always means typing it again. The emptying edit runs
			// that field's watcher, which disables the button.
			OnFocusChangeListener onFocusChange = new OnFocusChangeListener() {				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {				
					EditText field = ((EditText) v);
					if(hasFocus) {
						field.setText("");
					}
				}
			};
			
			code1View.setOnFocusChangeListener(onFocusChange);
			code2View.setOnFocusChangeListener(onFocusChange);
			code3View.setOnFocusChangeListener(onFocusChange);
		}
	}

	/**
	 * Shows the server, status and reason from its arguments, and shrinks the server text until
	 * the name fits on one line. The worker callbacks later change the status and reason views
	 * through findViewById on the activity.
	 */
	public final static class ProcessingFragment extends Fragment implements
			ViewTreeObserver.OnGlobalLayoutListener {
		private TextView serverView;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(
					R.layout.fragment_provisioning_processing, container, false);
			Bundle bundle = this.getArguments();
			if (bundle != null) {
				// serverView is found only when arguments are present; ConnectFragment always
				// passes a bundle when it creates this fragment.
				serverView = (TextView) view.findViewById(R.id.server);
				serverView.setText(bundle
						.getString(ProcessingExtra.SERVER.toString()));
				((TextView) view.findViewById(R.id.status))
						.setText(bundle.getString(ProcessingExtra.STATUS
								.toString()));
				((TextView) view.findViewById(R.id.reason))
						.setText(bundle.getString(ProcessingExtra.REASON
								.toString()));
			}
			serverView.getViewTreeObserver().addOnGlobalLayoutListener(this);
			return view;
		}

		/**
		 * Each layout pass with the server name wrapping onto more than one line shrinks it by 4
		 * pixels, for example 48 to 44 to 40. Changing the size triggers another layout, so this
		 * repeats until the name fits on one line. The listener stays registered until the view is
		 * destroyed, so later layouts check again.
		 */
		@Override
		public void onGlobalLayout() {
			final int lines = serverView.getLineCount();
			if (lines > 1) {
				float size = serverView.getTextSize();
				// getTextSize returns pixels, so the new size is set in COMPLEX_UNIT_PX. Passing
				// the value in the default sp unit would scale it a second time.
				serverView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size - 4.0F);
			}
		}

		@Override
		public void onDestroyView() {
			// The listener is removed together with the view, so the tree observer no longer calls
			// into a fragment whose view is gone.
			serverView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			super.onDestroyView();
		}
	}

	/**
	 * Owns the connect button. prefs and engine come from onReady and stay null until then, and
	 * the click handler needs both. A click saves the server, records the input, starts the worker
	 * and swaps in the processing and cancel fragments.
	 */
	public final static class ConnectFragment extends BaseFragment {

		private AppConfigManager prefs;
		private VoIpEngine engine;
		/**
		 * Package-private so that the creating code can set it; onActivityCreated overwrites it
		 * with the activity.
		 */
		ProvisioningListener listener;

		@Override
		public void onReady(AppBootstrap bootstrap) {
			this.prefs = bootstrap.appConfigManager;
			this.engine = bootstrap.engine;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_provisioning_connect,
					container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			final Activity activity = this.getActivity();
			// A fragment restored from saved state is made without its listener, which is always
			// this screen.
			listener = (ProvisioningListener) activity;
			final Button connectButton = ((Button) activity
					.findViewById(R.id.connect_button));
			// The button starts disabled. The check at the end of this method then sets it from
			// the fields as they are now.
			connectButton.setEnabled(false);
			connectButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText serverView = ((EditText) activity
							.findViewById(R.id.et_server));
					String server = serverView.getText().toString();	
					// The server is saved under PROV_SERVER, the key that onCreate and onReady
					// read back to prefill the field on a later visit.
					SettingsTransaction settings = prefs.getAppPreferences();
					settings.suspend();
					settings.setString(ProvisioningKey.PROV_SERVER.key, server);
					settings.resume();
					EditText code1View = ((EditText) activity
							.findViewById(R.id.code1));
					EditText code2View = ((EditText) activity
							.findViewById(R.id.code2));
					EditText code3View = ((EditText) activity
							.findViewById(R.id.code3));
					String val1 = code1View.getText().toString();
					String val2 = code2View.getText().toString();
					String val3 = code3View.getText().toString();
					// For example, "abc", "def" and "ghi" give "abcdefghi". The button is enabled
					// only when each field holds 3 characters, so a click sends 9 characters.
					String code = val1 + val2 + val3;	
					ProvisioningInput.server = server;
					ProvisioningInput.code1 = val1;
					ProvisioningInput.code2 = val2;
					ProvisioningInput.code3 = val3;
					
					// Carries the same four values as the arguments of the cancel fragment.
					Bundle commandsBundle = new Bundle();	
					commandsBundle.putString(InputExtra.SERVER.toString(), ProvisioningInput.server);
					commandsBundle.putString(InputExtra.CODE1.toString(), ProvisioningInput.code1);
					commandsBundle.putString(InputExtra.CODE2.toString(), ProvisioningInput.code2);
					commandsBundle.putString(InputExtra.CODE3.toString(), ProvisioningInput.code3);

					InputMethodManager inputManager = (InputMethodManager) activity
							.getSystemService(Activity.INPUT_METHOD_SERVICE);
					// Any view in the window would give the same window token; here it comes from
					// the last code field.
					inputManager.hideSoftInputFromWindow(code3View.getWindowToken(), 0);

					// The worker gets the listener for progress callbacks, an EnrollmentApplier
					// built from the same prefs and engine, the joined code, the server, the app's
					// files directory path and the engine.
					Thread thread = new ProvisioningThread(listener, new EnrollmentApplier(
							prefs, engine), code, server, activity
							.getFilesDir().getAbsolutePath(), engine);
					thread.start();
					// The thread is registered so the cancel button can interrupt it.
					listener.setWorkerThread(thread);

					Bundle bundle = new Bundle();
					bundle.putString(ProcessingExtra.SERVER.toString(), server);
					bundle.putString(ProcessingExtra.STATUS.toString(),
							getString(R.string.provisioning));
					bundle.putString(ProcessingExtra.REASON.toString(),
							getString(R.string.provisioning_status_connecting));

					FragmentManager manager = activity.getFragmentManager();
					FragmentTransaction transaction = manager.beginTransaction();
					Fragment content_fragment = new ProcessingFragment();
					content_fragment.setArguments(bundle);

					// Both slots are replaced in one transaction, so the content and the buttons
					// change together.
					transaction.replace(R.id.content_fragment,
							content_fragment);

					Fragment button_fragment = new CancelFragment();
					button_fragment.setArguments(commandsBundle);
					((CancelFragment)button_fragment).listener = listener;
					transaction.replace(R.id.button_fragment,
							button_fragment);

					transaction.commit();
					// Applies the swap before the click handler returns instead of on a later pass
					// of the main loop.
					manager.executePendingTransactions();
				}
			});

			EditText serverView = ((EditText) activity
					.findViewById(R.id.et_server));
			EditText code1View = ((EditText) activity
					.findViewById(R.id.code1));
			EditText code2View = ((EditText) activity
					.findViewById(R.id.code2));
			EditText code3View = ((EditText) activity
					.findViewById(R.id.code3));
			String val1 = code1View.getText().toString();
			String val2 = code2View.getText().toString();
			String val3 = code3View.getText().toString();

			// The watchers react only to edits, so a form refilled by Retry is checked here. For
			// example, a server "host" with codes "abc", "def" and "ghi" enables the button at
			// once.
			boolean ok = serverView.getText().length() > 0 && val1.length() == 3
					&& val2.length() == 3 && val3.length() == 3;
			connectButton.setEnabled(ok);
		}
	}

	/**
	 * The cancel button interrupts the worker, fades the icon to the error image, shows the
	 * aborted texts and swaps in the retry button. The background and errorShown are left as they
	 * are.
	 */
	public final static class CancelFragment extends Fragment {
		ProvisioningListener listener;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_provisioning_cancel,
					container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Activity activity = this.getActivity();
			((Button) activity.findViewById(R.id.cancel_button))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// interrupt only sets the thread's interrupt flag; how the worker
							// responds is up to that thread.
							listener.getWorkerThread().interrupt();

							// The activity is fetched at click time, so the views found belong to
							// the activity this fragment is attached to then.
							Activity current = CancelFragment.this.getActivity();
							ImageView imageView = ((ImageView) current
									.findViewById(R.id.imageView));
							Resources res = current.getResources();
							Bitmap connectingIcon = ScreenAnimator.bitmapCache.get(R.drawable.provisioning_connecting);
							if(connectingIcon == null) {
								connectingIcon = BitmapFactory.decodeResource(res, R.drawable.provisioning_connecting);
								ScreenAnimator.bitmapCache.put(R.drawable.provisioning_connecting, connectingIcon);
							}
							Bitmap errorIcon = ScreenAnimator.bitmapCache.get(R.drawable.provisioning_error);
							if(errorIcon == null) {
								errorIcon = BitmapFactory.decodeResource(res, R.drawable.provisioning_error);
								ScreenAnimator.bitmapCache.put(R.drawable.provisioning_error, errorIcon);
							}
							Drawable images[] = new Drawable[2];
							images[0] = new BitmapDrawable(res, connectingIcon);
							images[1] = new BitmapDrawable(res, errorIcon);
							TransitionDrawable transition = new TransitionDrawable(images);
							transition.setCrossFadeEnabled(true);
							imageView.setImageDrawable(transition);
							int transitionTime = res.getInteger(android.R.integer.config_mediumAnimTime);
							transition.startTransition(transitionTime);
							
							((TextView) current.findViewById(R.id.status))
									.setText(current.getResources().getText(
											R.string.provisioning_aborted));
							((TextView) current.findViewById(R.id.reason))
									.setText(current.getResources().getText(R.string.provisioning_reason_user_abort));
							
							// The retry arguments come from ProvisioningInput, which the connect
							// click filled with the values that were sent.
							Bundle args = new Bundle();
							args.putString(InputExtra.SERVER.toString(), ProvisioningInput.server);
							args.putString(InputExtra.CODE1.toString(), ProvisioningInput.code1);
							args.putString(InputExtra.CODE2.toString(), ProvisioningInput.code2);
							args.putString(InputExtra.CODE3.toString(), ProvisioningInput.code3);
							FragmentManager manager = CancelFragment.this.getFragmentManager();
							FragmentTransaction transaction = manager.beginTransaction();
							Fragment button_fragment = new RetryFragment();
							button_fragment.setArguments(args);
							((RetryFragment)button_fragment).listener = listener;
							transaction.replace(R.id.button_fragment, button_fragment);
							transaction.commit();
						}
					});
		}
	}

	/**
	 * Offers a new attempt. It restores the normal background if the error look is showing, then
	 * puts the input and connect fragments back with the last input.
	 */
	public final static class RetryFragment extends Fragment {
		ProvisioningListener listener;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_provisioning_retry,
					container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			final Activity activity = this.getActivity();

			((Button) activity.findViewById(R.id.retry_button))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The background is reversed only when a failure callback switched it.
							// After a cancel with no earlier error, the flag is false and the
							// background is still normal.
							if(ScreenAnimator.errorShown) {
								ScreenAnimator.errorShown = false;
								final RelativeLayout screen = (RelativeLayout) activity.findViewById(R.id.screen);
								// This resource gives a new transition that fades from the error
								// look back to the normal one, timed by the same OS-type rule as
								// the failure path.
								screen.setBackgroundResource(R.drawable.translate_to_normal_background);
								TransitionDrawable backgroundAnimation = (TransitionDrawable) screen.getBackground();

								final int animationTime;
								final AppConfig conf = com.teltemex.cgphone.config.impl.AppConfigManager.getInstance(activity).getConfig();
								switch(conf.getOsType()) {
								case AppConfig.OsType.CYANOGENMOD:
									animationTime = 0;
									break;
								case AppConfig.OsType.STANDARD:
								default:
									animationTime = activity.getResources().getInteger(android.R.integer.config_shortAnimTime);
									break;
								}

								backgroundAnimation.setCrossFadeEnabled(true);
								backgroundAnimation.startTransition(animationTime);
							}							
							FragmentManager manager = activity.getFragmentManager();
							FragmentTransaction transaction = manager.beginTransaction();
							Fragment content_fragment = new InputFragment();
							Bundle bundle = RetryFragment.this.getArguments();
							// The same arguments bundle, holding the last server and codes, is
							// passed on so the input form comes back filled.
							content_fragment.setArguments(bundle);
							transaction.replace(R.id.content_fragment,
									content_fragment);
							Fragment button_fragment = new ConnectFragment();
							((ConnectFragment)button_fragment).listener = listener;
							transaction.replace(R.id.button_fragment,
									button_fragment);
							// Both slots change in one transaction, and executePendingTransactions
							// applies the change before the handler returns.
							transaction.commit();
							manager.executePendingTransactions();
						}
					});
		}
	}

	/**
	 * Shown after a confirmed enrollment. Its button ends the enrollment screen.
	 */
	public final static class ContinueFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			return inflater.inflate(R.layout.fragment_provisioning_continue,
					container, false);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			final Activity activity = this.getActivity();
			((Button) activity.findViewById(R.id.continue_button))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The shared state is reset so that a later visit starts with empty
							// fields and the normal background.
							ProvisioningInput.server = "";
							ProvisioningInput.code1 = "";
							ProvisioningInput.code2 = "";
							ProvisioningInput.code3 = "";
							ScreenAnimator.errorShown = false;
							Intent intent = new Intent(activity,
									MainActivity.class);
							intent.setAction(MainActivity.ACTION_SWITCH_TO_TAB);
							intent.putExtra(MainActivity.TAB_SWITCH_KEY,
									MainActivity.Tab.DIALPAD);
							// Opens the main screen on its dialpad tab and finishes this activity,
							// so Back does not return to the enrollment screen.
							activity.startActivity(intent);
							activity.finish();
						}
					});
		}
	}
}
