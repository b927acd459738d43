/*
 * Lets the logged-in user edit a profile. The fields are filled from the cached logged profile and
 * checked as each one changes. Done checks the whole form and sends an update through the profile
 * manager. On success it stores the picked avatar path and the session profile, then closes the
 * host activity. A new avatar comes back through a crop listener set on the host
 * EditProfileActivity; it is shown at once and uploaded by a background job, while the submitting
 * flag stops a second update from starting before the first one answers.
 */
package com.ebay.kijiji.activity.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.ebay.kijiji.R;
import com.ebay.kijiji.activity.camera.CameraActivity;
import com.ebay.kijiji.activity.camera.imagezoomcrop.CameraListener;
import com.ebay.kijiji.analytics.GA;
import com.ebay.kijiji.event.BusImageUploadedEvent;
import com.ebay.kijiji.manager.handler.ObjectResponseHandler;
import com.ebay.kijiji.manager.job.BusManager;
import com.ebay.kijiji.manager.job.EBayJobManager;
import com.ebay.kijiji.manager.job.ProfileImageUploadJob;
import com.ebay.kijiji.manager.profile.EBayProfileManager;
import com.ebay.kijiji.model.profile.EBayProfile;
import com.ebay.kijiji.network.error.EBayResponseException;
import com.ebay.kijiji.network.error.manager.EBayResponseManager;
import com.ebay.kijiji.utils.MemoryUtils;
import com.ebay.kijiji.utils.UIUtils;
import com.ebay.kijiji.view.EBayProfileInputField;
import com.squareup.otto.Subscribe;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fragment that lets the logged user edit nickname, alias, phone, tagline and avatar.
 */
public class EBayEditProfileFragment extends Fragment {
	private ImageView avatarView;
	private Button editImageButton;

	private EBayProfileInputField inputAlias;
	private EBayProfileInputField inputName;
	private EBayProfileInputField inputPhone;
	private EBayProfileInputField inputTagline;

	/**
	 * Current avatar source: a remote URL set by fetchProfile, or a local file path from the crop
	 * callback; it is kept across state saves.
	 */
	private String imagePath;
	/**
	 * True while an update request is in flight; it is cleared on validation failure and in both
	 * server callbacks.
	 */
	private boolean submitting;
	private boolean imageUpdated;
	/**
	 * Local path of the avatar picked on this instance; it stays null if none was picked, and it
	 * is saved only after a successful update.
	 */
	private String tempImage;

	public EBayEditProfileFragment() {
		// Empty constructor required for fragment subclasses
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onOptionsItemSelected is never called for the Done action.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.fragment_edit_profile, container, false);

		avatarView = (ImageView) rootView.findViewById(R.id.fragment_edit_profile_headView);
		editImageButton = (Button) rootView.findViewById(R.id.fragment_edit_profile_EditImage);

		inputAlias = (EBayProfileInputField) rootView.findViewById(R.id.edit_profile_alias);
		inputName = (EBayProfileInputField) rootView.findViewById(R.id.edit_profile_nickname);
		inputPhone = (EBayProfileInputField) rootView.findViewById(R.id.edit_profile_phone);
		inputTagline = (EBayProfileInputField) rootView.findViewById(R.id.edit_profile_tagline);

		editImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View view) {
				Intent intent = new Intent(getActivity(), CameraActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("source", 3);
				intent.putExtras(bundle);
				// Started through the activity rather than the fragment, so the result reaches the
				// activity's onActivityResult, and the crop result returns through the listener
				// set below.
				getActivity().startActivityForResult(intent, 1001);
			}
		});

		inputName.setDrawable(R.drawable.edit_profie_img);
		inputName.setHint(R.string.EditNickname);
		inputName.setMaxLength(20);
		inputName.setListener(new EBayProfileInputField.InputListener() {
			@Override
			public void onValueChanged() {
				// Each listener clears its own error and then validates only its own field, so
				// typing in one field never paints errors on the others.
				inputName.setError(null);
				validateForm(inputName);
			}
		});
		inputAlias.setDrawable(R.drawable.edit_url);
		inputAlias.setPrefix(R.string.EditAlias);
		inputAlias.setMaxLength(20);
		inputAlias.disableAutoCaptialize();
		inputAlias.setListener(new EBayProfileInputField.InputListener() {
			@Override
			public void onValueChanged() {
				inputAlias.setError(null);
				validateForm(inputAlias);
			}
		});
		inputPhone.setDrawable(R.drawable.edit_phone);
		inputPhone.setHint(R.string.EditPhone);
		inputPhone.setMaxLength(20);
		inputPhone.setListener(new EBayProfileInputField.InputListener() {
			@Override
			public void onValueChanged() {
				inputPhone.setError(null);
				validateForm(inputPhone);
			}
		});
		inputTagline.setDrawable(R.drawable.edit_bio);
		inputTagline.setHint(R.string.EditBio);
		inputTagline.setMultiline(3);
		inputTagline.setMaxLength(500);
		inputTagline.setListener(new EBayProfileInputField.InputListener() {
			@Override
			public void onValueChanged() {
				inputTagline.setError(null);
				validateForm(inputTagline);
			}
		});

		if(savedInstanceState != null) {
			// Restores the avatar source saved in onSaveInstanceState; fetchProfile below replaces
			// it when it runs and a profile is logged in.
			imagePath = savedInstanceState.getString("imagePath");
		}

		// Skipped once an avatar has been picked on this fragment instance, so a view re-creation
		// does not reload the server avatar over the picked one.
		if(!imageUpdated) fetchProfile();

		((EditProfileActivity)getActivity()).setImageCropListener(new CameraListener() {
			@Override
			public void OnCoverImageCompleted(String imagePath) {

			}

			@Override
			public void OnAvatarImageCompleted(String imagePath) {
				imageUpdated = true;
				tempImage = imagePath;
				setAvatarImage(imagePath);
			}


		});


		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_form_done: {
				done();
				return true;
			}
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Shows a toast, then sends the profile asynchronously; the callbacks may arrive off the UI
	 * thread, so UI work is posted with runOnUiThread and skipped once the fragment is detached.
	 */
	private void updateProfile(final EBayProfile userProfile) {
		Toast.makeText(getActivity(), getString(R.string.UpdatingProfile), Toast.LENGTH_SHORT).show();

		final EBayProfileManager profileManager = EBayProfileManager.getInstance();
		profileManager.updateProfile(userProfile, new ObjectResponseHandler<EBayProfile>() {
			@Override
			public void onSuccess(final EBayProfile data) {
				submitting = false;
				if(getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), getString(R.string.ProfileUpdated), Toast.LENGTH_SHORT).show();
							MemoryUtils.saveData("TEMP_PROFILE_PIC", tempImage);

							// Only the phone is copied into the cached logged profile before it is
							// saved as the session.
							EBayProfile profile = profileManager.getLoggedProfile();
							profile.setPhone(userProfile.getPhone());
							MemoryUtils.saveObjectData("LOGIN_SESSION", profile);

							GA.trackEvent("EditProfile", "EditProfileSuccess", getActivity());
							if(getActivity() != null) getActivity().finish();
						}
					});
				}
			}

			@Override
			public void onFailure(final EBayResponseException e) {
				submitting = false;
				if(getActivity() != null) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The error shows inline on the alias field only when the list has
							// more than one entry and the first one is titled "alias"; every other
							// failure goes to the generic error dialog.
							if(e.getResponseErrorList() != null && e.getResponseErrorList().size() > 1 && e.getResponseErrorList().get(0).getErrorTitle().equals("alias")) {
								inputAlias.setError(e.getResponseErrorList().get(0).getErrorMessage());
							}
							else {
								EBayResponseManager.getInstance().handleErrorExceptionWithDialog(e, getActivity());
							}
						}
					});
				}
			}
		});
	}

	/**
	 * A null argument shows errors on every field, while a field argument limits the error text to
	 * that field; the return value always covers the whole form, being true only when every rule
	 * passes.
	 */
	private boolean validateForm(EBayProfileInputField inputFiled) {
		boolean hasInvalidField = false;
		if(inputName.getValue().isEmpty()) {
			if(inputFiled == null || inputFiled == inputName) {
				inputName.setError(getString(R.string.ProfileNicknameRequired));
			}
			hasInvalidField = true;
		} else if(inputName.getValue().length() > 20) {
			if(inputFiled == null || inputFiled == inputName) {
				inputName.setError(getString(R.string.ProfileNicknameLength));
			}
			hasInvalidField = true;
		}

		if(inputAlias.getValue().isEmpty()) {
			if(inputFiled == null || inputFiled == inputAlias) {
				inputAlias.setError(getString(R.string.ProfileAliasRequired));
			}
			hasInvalidField = true;
		} else {
			// The length limit is also set with setMaxLength(20) on the field.
			if(inputAlias.getValue().length() > 20) {
				if(inputFiled == null || inputFiled == inputAlias) {
					inputAlias.setError(getString(R.string.ProfileAliasLength));
				}
				hasInvalidField = true;
			}

			// The alias must start with a lowercase letter and be followed by 2 to 19 lowercase
			// letters, digits, hyphens or underscores, 3 to 20 in total: "abc" passes, while "ab"
			// and "Abc" fail. A value equal to the logged profile id passes anyway, and the
			// pattern is checked only while someone is logged in.
			Pattern pattern = Pattern.compile("^[a-z][a-z0-9\\-_]{2,19}$");
			Matcher matcher = pattern.matcher(inputAlias.getValue());
			if(EBayProfileManager.getInstance().isLogged()) {
				if(!matcher.matches() && !inputAlias.getValue().equals(EBayProfileManager.getInstance().getLoggedProfile().getId())) {
					if(inputFiled == null || inputFiled == inputAlias)
						inputAlias.setError(getString(R.string.ProfileAliasPattern));
					hasInvalidField = true;
				}
			}
		}

		if(!inputPhone.getValue().isEmpty()) {
			if(inputPhone.getValue().length() > 20) {
				if(inputFiled == null || inputFiled == inputPhone) {
					inputPhone.setError(getString(R.string.ProfilePhoneLength));
				}
				hasInvalidField = true;
			}

			// Only digits and whitespace are allowed: "416 555 0100" passes and "+1 416" fails. If
			// both the length and pattern checks fail, the pattern message overwrites the length
			// message.
			Pattern pattern = Pattern.compile("^[0-9\\s]+$");
			Matcher matcher = pattern.matcher(inputPhone.getValue());
			if(!matcher.matches()) {
				if(inputFiled == null || inputFiled == inputPhone) {
					inputPhone.setError(getString(R.string.ProfilePhonePattern));
				}
				hasInvalidField = true;
			}
		}

		// An empty tagline is allowed; only text longer than 500 characters is rejected.
		if(!inputTagline.getValue().isEmpty()) {
			if(inputTagline.getValue().length() > 500) {
				if(inputFiled == null || inputFiled == inputTagline) {
					inputTagline.setError(getString(R.string.ProfileTaglineLength));
				}
				hasInvalidField = true;
			}
		}

		return !hasInvalidField;
	}

	private void done() {
		// Ignores repeated Done taps while a request is pending.
		if(submitting) {
			return;
		}
		submitting = true;
		final EBayProfile userProfile = new EBayProfile();
		userProfile.setAlias(inputAlias.getValue());
		userProfile.setNickname(inputName.getValue());
		userProfile.setTagline(inputTagline.getValue());
		userProfile.setPhone(inputPhone.getValue());

		// A missing logged profile also blocks the request, and submitting is reset so Done can be
		// tried again.
		if(validateForm(null) && EBayProfileManager.getInstance().getLoggedProfile() != null) {
			updateProfile(userProfile);
		} else {
			submitting = false;
		}
	}

	private void fetchProfile() {
		EBayProfileManager profileManager = EBayProfileManager.getInstance();
		EBayProfile profile = profileManager.getLoggedProfile();
		if(profile != null) {
			inputName.setValue(profile.getNickname());
			inputAlias.setValue(profile.getAlias());
			inputPhone.setValue(profile.getPhone());
			inputTagline.setValue(profile.getTagline());

			// random query parameter avoids a cached avatar
			imagePath = "https://profile.example/api/users/" + profile.getId() + "/files/profilePic/small?t=" + Math.random();
			UIUtils.loadImageViewFromInternet(avatarView, imagePath, R.drawable.placeholder);
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Events reach this fragment only between onResume and onPause.
	 */
	@Override
	public void onPause() {
		super.onPause();
		BusManager.getInstance().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		BusManager.getInstance().register(this);
	}

	/**
	 * Shows the local file at once and queues the upload in the background; imagePath is updated
	 * first so later events can be matched to this upload.
	 */
	public void setAvatarImage(String imagePath) {
		this.imagePath = imagePath;
		Picasso.with(getContext()).load(new File(imagePath)).into(avatarView);

		ProfileImageUploadJob job = new ProfileImageUploadJob(EBayProfileManager.ProfilePicType.PROFILE_PIC, imagePath);
		EBayJobManager.getInstance().addJobInBackground(job);
	}

	@Subscribe
	public void onBusImageUploaded(BusImageUploadedEvent event) {
			if (event.imagePath.equals(imagePath)) {
			}
	}

	/**
	 * Fades the avatar from invisible to fully visible over 200 ms, after a 300 ms delay.
	 */
	public void startInitAnimation() {
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		animation.setStartOffset(300);
		animation.setDuration(200);
		avatarView.startAnimation(animation);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("imagePath", imagePath);
	}

	/**
	 * Sets the bitmap and fades it in over 300 ms; setFillAfter keeps the final opacity. A null
	 * bitmap leaves the view unchanged.
	 */
	private void updateImageBitmap(Bitmap bitmap) {
		if(bitmap != null) {
			avatarView.setImageBitmap(bitmap);
			AlphaAnimation animation = new AlphaAnimation(0, 1);
			animation.setDuration(300);
			animation.setFillAfter(true);
			avatarView.startAnimation(animation);
		}
	}
}
