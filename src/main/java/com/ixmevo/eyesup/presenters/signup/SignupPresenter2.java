/*
 * Backs the signup name-and-gender step. It fills the name fields from stored preferences and lets
 * a bottom menu set the gender text. On save it trims the names, stores them encrypted together
 * with a numeric gender id, and moves the view to the email and password step. Two separate
 * mappings handle gender: the listener turns menu positions 0 to 2 into string resources, and
 * toGenderId turns gender text back into 0 to 2 for storage.
 */
package com.ixmevo.eyesup.presenters.signup;

import android.content.Context;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.customviews.dialogs.BottomMenuFragment;
import com.ixmevo.eyesup.preferences.PreferenceStore;
import com.ixmevo.eyesup.screens.views.PairInputView;

import kotlin.text.StringsKt;

public final class SignupPresenter2
{
  private final Context context;
  private final PairInputView view;
  private boolean firstInstall;
  /**
   * Positions 0, 1 and 2 set the male, female and neutral text. Any other position leaves the text
   * unchanged.
   */
  private final BottomMenuFragment.ItemClickListener genderListener = (BottomMenuFragment.ItemClickListener)new BottomMenuFragment.ItemClickListener()
  {
    @Override
    public void onItemClick(int position)
    {
      switch (position)
      {
      case 0: 
        SignupPresenter2.getView(SignupPresenter2.this).setGenderText(R.string.signup_gender_male);
        return;
      case 1: 
        SignupPresenter2.getView(SignupPresenter2.this).setGenderText(R.string.signup_gender_female);
        return;
      case 2: 
        SignupPresenter2.getView(SignupPresenter2.this).setGenderText(R.string.signup_gender_neutral);
        return;
      default: 
        return;
      }
    }
  };
  
  public SignupPresenter2(Context context, PairInputView view)
  {
    this.context = context;
    this.view = view;
    // Read once at construction, defaulting to true when the key was never written.
    this.firstInstall = PreferenceStore.INSTANCE.getBoolean(this.context, "first_install", true);
  }
  
  // accessor used by the gender listener
  public static final PairInputView getView(SignupPresenter2 presenter)
  {
    return presenter.view;
  }
  
  /**
   * Matching is exact and case-sensitive, so "male" or any other text gives 3. A null gender
   * throws NullPointerException, because a switch on a String dereferences it.
   */
  public final int toGenderId(String gender)
  {
    switch (gender)
    {
    case "Male": 
      return 0;
    case "Female": 
      return 1;
    case "Neutral": 
      return 2;
    default: 
      return 3;
    }
  }
  
  public final void loadSignupName()
  {
    // The fields are set up first; a name that was never saved is filled in as empty.
    this.view.setupViews();
    String firstName = PreferenceStore.INSTANCE.getDecryptedString(this.context, "signup_name", "");
    String lastName = PreferenceStore.INSTANCE.getDecryptedString(this.context, "signup_last_name", "");
    this.view.setNames(firstName, lastName);
  }
  
  public final void onNavigationClick(int itemId)
  {
    if (itemId == android.R.id.home) {
      this.view.navigateBack();
    }
  }
  
  public final void saveSignup(String firstName, String lastName, String gender)
  {
    // Leading and trailing whitespace is removed, so "  Sam " is stored as "Sam" and an all-blank
    // name is stored as an empty string.
    String trimmedFirstName = StringsKt.trim((CharSequence)firstName).toString();
    String trimmedLastName = StringsKt.trim((CharSequence)lastName).toString();
    PreferenceStore.INSTANCE.putEncryptedString(this.context, "signup_name", trimmedFirstName);
    PreferenceStore.INSTANCE.putEncryptedString(this.context, "signup_last_name", trimmedLastName);
    // The gender is stored as its id rather than its text, and navigation happens only after all
    // three values are written.
    PreferenceStore.INSTANCE.putInt(this.context, "signup_gender", toGenderId(gender));
    this.view.navigateToEmailPassword();
  }
  
  public final BottomMenuFragment.ItemClickListener getGenderListener()
  {
    return this.genderListener;
  }
}
