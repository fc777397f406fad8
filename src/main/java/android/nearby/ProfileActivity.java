/*
 * Shows one person's profile, either the user's own (editable) or another stored person's
 * (read-only with menu actions), and keeps the view in step with where that profile data lives.
 * onCreate takes the person from the Intent extra and decides once whether it is the user's own
 * profile by comparing MAC addresses with MainService.getAdvertiser. From then on, showProfile is
 * the single place that fills the views and records the current person in both the profile field
 * and the Intent extra. Own-profile edits go through publishAdvertiser, which only publishes an
 * encoding of at most 24 bytes. While resumed, the screen re-renders on the "advertiser"
 * preference (own profile) or on a person-table change (other profiles), and scrolling slides and
 * recolours the toolbar.
 */
package android.nearby;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.graphics.drawable.ColorDrawable;
import android.nearby.util.ContextAsyncTask;
import android.nearby.model.Advertiser;
import android.nearby.model.BlockedPerson;
import android.nearby.provider.chat.ChatSelection;
import android.nearby.provider.data.PersonContract;
import android.nearby.provider.data.PersonCursor;
import android.nearby.provider.data.PersonSelection;
import android.nearby.provider.data.PersonValuesBuilder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.nineoldandroids.view.ViewHelper;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.pkmmte.view.CircularImageView;

import java.lang.ref.WeakReference;

/**
 * Implements three callbacks: preference changes refresh the own profile, clicks drive the edit
 * dialogs and the send button, and scroll callbacks move the toolbar.
 */
public class ProfileActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        View.OnClickListener, ObservableScrollViewCallbacks
{
    private Toolbar toolbar;
    private ObservableScrollView scrollView;
    /**
     * Toolbar height in pixels from the theme, or -1 if the attribute does not resolve; the
     * toolbar's translationY is kept between -actionBarSize and 0.
     */
    private int actionBarSize;
    /**
     * Scroll position from the previous onScrollChanged call, used to compute each scroll delta;
     * it starts at 0 and is updated on every call, including negative positions.
     */
    private int lastScrollY;
    private CircularImageView avatarImageView;
    private ImageView signalLevelImageView;
    private ImageView starImageView;
    private ImageView blockImageView;
    private ImageView notificationsOnImageView;
    private TextView nameTextView;
    private TextView timeTextView;
    private TextView genderTextView;
    private TextView ageTextView;
    private TextView occupationTextView;
    private TextView maritalStatusTextView;
    private TextView personalDescriptionTextView;
    private Button sendMessageButton;
    /**
     * Set once in onCreate and never changed afterwards. It picks edit or view mode in
     * showProfile, the listener registered in onResume, and whether a menu exists at all.
     */
    private boolean isOwnProfile;
    /**
     * Last person passed to showProfile; the click handlers, menu actions and onPrepareOptionsMenu
     * all read it.
     */
    private BlockedPerson profile;
    private SharedPreferences preferences;
    /**
     * Created on the first onResume for another person's profile and reused afterwards, so the
     * person it reloads is fixed at that first registration.
     */
    private ProfileObserver observer;

    /**
     * Columns the PersonCursor getters in queryProfile read; a getter whose column is missing from
     * this list cannot be used on the returned cursor.
     */
    private static final String[] projection = new String[]
    {
        "_id",
        "mac_address",
        "alias",
        "advertiser",
        "rssi",
        "person__current_time_millis",
        "favorite",
        "block",
        "notify_on_entry",
        "notify_on_exit",
    };

    // Debug logging hook; intentionally does nothing.
    private void logCall(String message)
    {
    }

    /**
     * Runs on the background thread of reloadProfile. It looks up the stored row whose mac_address
     * equals the given person's (still Base64-encoded) MAC and rebuilds a BlockedPerson from it.
     * It returns null if the Context has already been collected or if no row matches.
     */
    private BlockedPerson queryProfile(WeakReference<Context> contextRef, BlockedPerson blockedPerson)
    {
        BlockedPerson result = null;

        Context context = contextRef.get();

        // The selection is built even when the context is gone; it is only used inside the null
        // check.
        PersonSelection selection = new PersonSelection();
        selection.whereMacAddressIn(new String[] {blockedPerson.getMacAddress()});
        if (context != null)
        {
            PersonCursor cursor = selection.query(context.getContentResolver(), projection, null);
            // Only the first matching row is used; any further rows with the same MAC are ignored.
            if (cursor.moveToNext())
            {
                // The advertiser column holds Base64 text, which is decoded to bytes before
                // Native.decodeAdvertiser.
                result = new BlockedPerson(cursor.getMacAddress(), cursor.getAlias(),
                        Native.decodeAdvertiser(context.getApplicationContext(), Base64.decode(cursor.getAdvertiser(),
                                Base64.DEFAULT)), cursor.getRssi(), cursor.getCurrentTimeMillis(),
                        cursor.isFavorite(), cursor.isBlock(), cursor.isNotifyOnEntry(), cursor
                        .isNotifyOnExit());
            }
            // The cursor is closed on both paths, whether or not a row was found.
            cursor.close();
        }

        return result;
    }

    /**
     * Publishes edited own-profile data and refreshes the screen, but only when the encoding fits.
     * On overflow it logs a warning and returns without publishing, setting a result or touching
     * the views. Every edit path (avatar, gender, age, occupation, marital status, description)
     * ends here.
     */
    private void publishAdvertiser(Advertiser advertiser)
    {
        boolean success = true;

        // The advertised payload may hold at most 24 bytes.
        byte[] payload = Native.encodeAdvertiser(getApplicationContext(), advertiser, true);
        // The length is measured on the same encoding that is sent, so for example a 25-byte
        // payload is rejected whole and no truncated data is published.
        if (payload.length <= 24)
            MainService.setAdvertiserData(getApplicationContext(), payload);
        else
        {
            Log.w(getClass().getSimpleName(), "Data overflow!");
            success = false;
        }

        if (success)
        {
            setResult(RESULT_OK);
            // Rebuilds the shown profile from the advertiser itself. The MAC is Base64-encoded so
            // that matchesOwnAdvertiser and the name fallback in showProfile can decode it back,
            // the alias is null, rssi is Integer.MAX_VALUE (full signal bars) and the time is now.
            showProfile(new BlockedPerson(Base64.encodeToString(advertiser.getMacAddress().getBytes(),
                    Base64.DEFAULT),
                    null, advertiser, Integer.MAX_VALUE, System.currentTimeMillis(), false, false, false,
                    false));
        }
    }

    /**
     * Registers on the whole person table. The first call fixes which person the observer reloads;
     * later calls re-register the same instance and ignore their argument.
     */
    private void registerObserver(BlockedPerson blockedPerson)
    {
        if (observer == null)
            observer = new ProfileObserver(new Handler(), blockedPerson);
        // With notifyForDescendants false, only notifications sent for exactly CONTENT_URI reach
        // the observer; changes reported on URIs below it do not.
        getContentResolver().registerContentObserver(PersonContract.CONTENT_URI, false,
                observer);
    }

    /**
     * Maps RSSI in dBm to image levels 0 to 4 in 10 dB steps. For example -65 gives 3, -90 gives 0
     * and Integer.MAX_VALUE gives 4.
     */
    private void setSignalLevel(ImageView imageView, int rssi)
    {
        if (rssi > -60)
            imageView.setImageLevel(4);
        else if (rssi <= -60 && rssi > -70)
            imageView.setImageLevel(3);
        else if (rssi <= -70 && rssi > -80)
            imageView.setImageLevel(2);
        else if (rssi <= -80 && rssi > -90)
            imageView.setImageLevel(1);
        else
            imageView.setImageLevel(0);
    }

    /**
     * Looks up the drawable by name using the avatar ordinal plus one, so ordinal 0 loads
     * person_avatar_1. getIdentifier returns 0 when no such drawable exists, and then the default
     * avatar is used instead.
     */
    private void setAvatarImage(ImageView imageView, Advertiser advertiser)
    {
        int resId = imageView.getResources().getIdentifier(
                "person_avatar_" + (advertiser.getAvatar().ordinal() + 1),
                "drawable", imageView.getContext().getPackageName());
        if (resId == 0)
            resId = R.drawable.person_avatar_default;
        imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), resId));
    }

    /**
     * Any gender other than FEMALE or MALE leaves the TextView's existing text in place.
     */
    private void setGenderText(TextView genderTextView, Advertiser advertiser)
    {
        if (advertiser.getGender() == Advertiser.Gender.FEMALE)
            genderTextView.setText(R.string.female);
        else if (advertiser.getGender() == Advertiser.Gender.MALE)
            genderTextView.setText(R.string.male);
    }

    /**
     * Must run after setContentView and before showProfile, which writes into every view bound
     * here.
     */
    private void bindViews()
    {
        toolbar = (Toolbar)findViewById(R.id.toolbar);

        // The toolbar starts as the primary colour with alpha 0, so it is fully transparent until
        // scrolling makes it opaque.
        toolbar.setBackgroundColor(ScrollUtils.getColorWithAlpha(0, ContextCompat.getColor(this,
                R.color.color_primary_blue_grey
        )));

        scrollView = (ObservableScrollView)findViewById(R.id.scroll);
        scrollView.setScrollViewCallbacks(this);

        // Read here because onScrollChanged relies on it for its translation limits.
        actionBarSize = getActionBarSize();

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        avatarImageView = (CircularImageView)findViewById(R.id.avatar_image_view);
        signalLevelImageView = (ImageView)findViewById(R.id.signal_level_image_view);
        starImageView = (ImageView)findViewById(R.id.star_image_view);
        blockImageView = (ImageView)findViewById(R.id.block_image_view);
        notificationsOnImageView = (ImageView)findViewById(R.id.notifications_on_image_view);
        nameTextView = (TextView)findViewById(R.id.name_text_view);
        timeTextView = (TextView)findViewById(R.id.time_text_view);
        genderTextView = (TextView)findViewById(R.id.gender_text_view);
        ageTextView = (TextView)findViewById(R.id.age_text_view);
        occupationTextView = (TextView)findViewById(R.id.occupation_text_view);
        maritalStatusTextView = (TextView)findViewById(R.id.marital_status_text_view);
        personalDescriptionTextView = (TextView)findViewById(R.id.personal_description_text_view);
        sendMessageButton = (Button)findViewById(R.id.send_message_button);
    }

    /**
     * The age is passed as the format argument of R.string.years_old_format.
     */
    private void setAgeText(TextView ageTextView, Advertiser advertiser)
    {
        ageTextView.setText(getString(R.string.years_old_format, advertiser.getAge()));
    }

    /**
     * Fourteen occupations are mapped to their long labels. An occupation without a case leaves
     * the old text, and a null occupation makes the switch throw NullPointerException.
     */
    private void setOccupationText(TextView occupationTextView, Advertiser advertiser)
    {
        Advertiser.Occupation occupation = advertiser.getOccupation();
        switch (occupation)
        {
            case IT:
                occupationTextView.setText(R.string.occupation_it_long);
                break;

            case MANUFACTURING:
                occupationTextView.setText(R.string.occupation_manufacturing_long);
                break;

            case MEDICAL:
                occupationTextView.setText(R.string.occupation_medical_long);
                break;

            case FINANCIAL:
                occupationTextView.setText(R.string.occupation_financial_long);
                break;

            case BUSINESS:
                occupationTextView.setText(R.string.occupation_business_long);
                break;

            case CULTURE:
                occupationTextView.setText(R.string.occupation_culture_long);
                break;

            case ART:
                occupationTextView.setText(R.string.occupation_art_long);
                break;

            case LAW:
                occupationTextView.setText(R.string.occupation_law_long);
                break;

            case EDUCATION:
                occupationTextView.setText(R.string.occupation_education_long);
                break;

            case ADMINISTRATION:
                occupationTextView.setText(R.string.occupation_administration_long);
                break;

            case MODEL:
                occupationTextView.setText(R.string.occupation_model_long);
                break;

            case STEWARDESS:
                occupationTextView.setText(R.string.occupation_stewardess_long);
                break;

            case STUDENT:
                occupationTextView.setText(R.string.occupation_student_long);
                break;

            case OTHERS:
                occupationTextView.setText(R.string.occupation_others_long);
                break;
        }
    }

    /**
     * Five marital statuses are mapped. As with occupation, an unmatched value keeps the old text
     * and a null value throws at the switch.
     */
    private void setMaritalStatusText(TextView maritalStatusTextView, Advertiser advertiser)
    {
        Advertiser.MaritalStatus maritalStatus = advertiser.getMaritalStatus();

        switch (maritalStatus)
        {
            case SECRECY:
                maritalStatusTextView.setText(R.string.marital_status_secrecy);
                break;

            case SINGLE:
                maritalStatusTextView.setText(R.string.marital_status_single);
                break;

            case FALL_IN_LOVE:
                maritalStatusTextView.setText(R.string.marital_status_fall_in_love);
                break;

            case MARRIED:
                maritalStatusTextView.setText(R.string.marital_status_married);
                break;

            case GAY:
                maritalStatusTextView.setText(R.string.marital_status_gay);
                break;
        }
    }

    /**
     * Compares the device advertiser's MAC with this person's MAC after Base64-decoding it. It
     * returns false for null, and throws if MainService.getAdvertiser returns null.
     */
    private boolean matchesOwnAdvertiser(BlockedPerson blockedPerson)
    {
        return blockedPerson != null && MainService.getAdvertiser(
                getApplicationContext()).getMacAddress()
                .equals(new String(Base64.decode(blockedPerson.getMacAddress().getBytes(), Base64.DEFAULT)));
    }

    /**
     * Single entry point for rendering. It also stores the person back into the Intent, so later
     * reads of that extra (onActivityResult request 1, onResume's observer registration) see the
     * profile last shown rather than the one first passed in.
     */
    private void showProfile(BlockedPerson profile)
    {
        // This runs before the null check, so a null profile is written into the extra before the
        // exception is thrown.
        getIntent().putExtra(BlockedPerson.class.getName(), profile);

        if (profile == null)
            throw new RuntimeException();

        this.profile = profile;

        // Without an alias, the decoded MAC in upper case is shown; profiles built by
        // publishAdvertiser always take this path because their alias is null.
        nameTextView.setText(TextUtils.isEmpty(profile.getAlias()) ?
                new String(Base64.decode(profile.getMacAddress().getBytes(), Base64.DEFAULT)).toUpperCase()
                : profile.getAlias());
        timeTextView.setText(DateUtils.getRelativeTimeSpanString(profile.getCurrentTimeMillis()));
        personalDescriptionTextView.setText(profile.getAdvertiser().getPersonalDescription());
        setAvatarImage(avatarImageView, profile.getAdvertiser());
        setSignalLevel(signalLevelImageView, profile.getRssi());
        setGenderText(genderTextView, profile.getAdvertiser());
        setAgeText(ageTextView, profile.getAdvertiser());
        setMaritalStatusText(maritalStatusTextView, profile.getAdvertiser());
        setOccupationText(occupationTextView, profile.getAdvertiser());

        // In own-profile mode, the row containers and the avatar route clicks to onClick, and the
        // view ids switched on there identify which value is edited.
        if (isOwnProfile)
        {
            getSupportActionBar().setTitle(R.string.edit_my_profile);

            sendMessageButton.setVisibility(View.GONE);
            starImageView.setVisibility(View.GONE);
            blockImageView.setVisibility(View.GONE);
            notificationsOnImageView.setVisibility(View.GONE);

            // The parents are cast to View and their ids must be gender_row, age_row,
            // occupation_row, marital_row and personal_description_row for onClick to match them.
            avatarImageView.setOnClickListener(this);
            ((View)genderTextView.getParent()).setOnClickListener(this);
            ((View)ageTextView.getParent()).setOnClickListener(this);
            ((View)occupationTextView.getParent()).setOnClickListener(this);
            ((View)maritalStatusTextView.getParent()).setOnClickListener(this);
            ((View)personalDescriptionTextView.getParent()).setOnClickListener(this);
        }
        else
        {
            getSupportActionBar().setTitle(R.string.profile);

            // The send button needs a connectible advertiser and an unblocked person. Blocking
            // also hides the star and bell icons, so a blocked favourite shows only the block
            // icon.
            sendMessageButton.setVisibility(profile.getAdvertiser().isConnectible() && !profile.isBlock() ?
                    View.VISIBLE : View.GONE);
            starImageView.setVisibility(!profile.isBlock() && profile.isFavorite() ?
                    View.VISIBLE : View.GONE);
            blockImageView.setVisibility(profile.isBlock() ? View.VISIBLE : View.GONE);
            notificationsOnImageView.setVisibility(!profile.isBlock() &&
                    (profile.isNotifyOnEntry() || profile.isNotifyOnExit()) ? View.VISIBLE : View.GONE);

            // Passing nulls to setCompoundDrawables removes every compound drawable the layout
            // gave these TextViews, in read-only mode only.
            genderTextView.setCompoundDrawables(null, null, null, null);
            ageTextView.setCompoundDrawables(null, null, null, null);
            occupationTextView.setCompoundDrawables(null, null, null, null);
            maritalStatusTextView.setCompoundDrawables(null, null, null, null);
            personalDescriptionTextView.setCompoundDrawables(null, null, null, null);

            // Rows are made non-clickable so that the view mode gives no edit feedback.
            sendMessageButton.setOnClickListener(this);
            avatarImageView.setClickable(false);
            ((View)genderTextView.getParent()).setClickable(false);
            ((View)ageTextView.getParent()).setClickable(false);
            ((View)occupationTextView.getParent()).setClickable(false);
            ((View)maritalStatusTextView.getParent()).setClickable(false);
            ((View)personalDescriptionTextView.getParent()).setClickable(false);
        }
    }

    /**
     * Lazily fetches the default SharedPreferences and keeps that instance, because
     * onSharedPreferenceChanged ignores changes from any other instance.
     */
    private void registerPreferenceListener()
    {
        logCall("registerOnSharedPreferenceChangeListener");
        if (preferences == null)
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Re-reads the person off the main thread and re-renders on it. A null result (row gone or
     * context lost) leaves the current views unchanged.
     */
    private void reloadProfile(final BlockedPerson blockedPerson)
    {
        new ContextAsyncTask<BlockedPerson, Void, BlockedPerson, Context>(this)
        {
            @Override
            protected BlockedPerson doInBackground(Context context, BlockedPerson... params)
            {
                // Passes the task's Context as a WeakReference so queryProfile can tell when it
                // has been collected.
                return queryProfile(new WeakReference<>(context), params[0]);
            }

            @Override
            protected void onPostExecute(Context context, BlockedPerson result)
            {
                if (result != null)
                    showProfile(result);
            }
        }.execute(blockedPerson);
    }

    /**
     * The listener is only removed when preferences was created, that is, after at least one
     * onResume in own-profile mode.
     */
    private void unregisterPreferenceListener()
    {
        logCall("unregisterOnSharedPreferenceChangeListener");
        if (preferences != null)
            preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Only unregisters; the observer object is kept so the next onResume registers the same
     * instance again.
     */
    private void unregisterObserver()
    {
        if (observer != null)
            getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * Fades the toolbar from the opaque primary colour to the same colour at alpha 0 over the
     * platform's medium animation time, re-setting the background colour on every frame.
     */
    private void animateToolbarColor()
    {
        Integer colorFrom = ContextCompat.getColor(this, R.color.color_primary_blue_grey);
        Integer colorTo = ScrollUtils
                .getColorWithAlpha(0, ContextCompat.getColor(this, R.color.color_primary_blue_grey));
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        colorAnimation.setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animator)
            {
                toolbar.setBackgroundColor((Integer)animator.getAnimatedValue());
            }
        });
        colorAnimation.start();
    }

    /**
     * Request 1 is the alias and notification settings screen, and request 2 is the avatar picker.
     * Either one, on RESULT_OK, also reports RESULT_OK to this activity's caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == RESULT_OK)
        {
            // Reloads the profile stored by the last showProfile, because the settings screen may
            // have changed that person's stored row.
            reloadProfile((BlockedPerson)getIntent().getSerializableExtra(BlockedPerson.class.getName()));

            setResult(RESULT_OK);
        }
        else if (requestCode == 2 && resultCode == RESULT_OK)
        {
            // The picker returns its choice as a serialized Avatar extra under the enum's class
            // name.
            Advertiser.Avatar avatar = (Advertiser.Avatar)data.getSerializableExtra(Advertiser.Avatar
                    .class.getName());

            logCall("onActivityResult -- avatar:" + avatar);

            Advertiser advertiser = MainService.getAdvertiser(getApplicationContext());
            advertiser.setAvatar(avatar);

            publishAdvertiser(advertiser);

            // Set directly on the view as well, even though publishAdvertiser already re-renders
            // on success; on overflow only this view changes.
            setAvatarImage(avatarImageView, advertiser);

            setResult(RESULT_OK);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Each dialog preselects the current value, and on selection it fetches a fresh advertiser
        // from MainService, changes one field and publishes through publishAdvertiser.
        switch (view.getId())
        {
            case R.id.avatar_image_view:
                startActivityForResult(new Intent(this, AvatarsActivity.class), 2);
                break;

            // The selected index is used directly as an index into Gender.values(), so the
            // R.array.genders entries must follow the enum's declaration order.
            case R.id.gender_row:
                new MaterialDialog.Builder(this).title(R.string.gender).items(R.array.genders)
                        .itemsCallbackSingleChoice(profile.getAdvertiser().getGender().ordinal(),
                                new MaterialDialog.ListCallbackSingleChoice()
                        {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView,
                                    int which, CharSequence text)
                            {
                                Advertiser advertiser = MainService.getAdvertiser(
                                        getApplicationContext());
                                advertiser.setGender(Advertiser.Gender.values()[which]);

                                publishAdvertiser(advertiser);

                                // Returning true accepts the selection.
                                return true;
                            }
                        }).positiveText(android.R.string.ok)
                        .show();
                break;

            case R.id.age_row:
                // Entries are "0" to "126", so the index equals the age; for example picking "30"
                // gives which = 30, and every index fits the byte cast.
                CharSequence[] ages = new CharSequence[127];
                for (int i = 0, j = ages.length; i < j; ++i)
                    ages[i] = String.valueOf(i);
                new MaterialDialog.Builder(this).title(R.string.age).items(ages)
                        .itemsCallbackSingleChoice(profile.getAdvertiser().getAge(),
                                new MaterialDialog.ListCallbackSingleChoice()
                        {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView,
                                    int which, CharSequence text)
                            {
                                Advertiser advertiser = MainService.getAdvertiser(
                                        getApplicationContext());
                                advertiser.setAge((byte)which);

                                publishAdvertiser(advertiser);

                                return true;
                            }
                        }).positiveText(android.R.string.ok)
                        .show();
                break;

            case R.id.occupation_row:
                // Like gender, the index goes straight into Occupation.values(), so
                // R.array.occupations must match the enum order.
                new MaterialDialog.Builder(this).title(R.string.occupation).items(R.array.occupations)
                        .itemsCallbackSingleChoice(profile.getAdvertiser().getOccupation().ordinal(),
                                new MaterialDialog.ListCallbackSingleChoice()
                        {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView,
                                    int which, CharSequence text)
                            {
                                Advertiser advertiser = MainService.getAdvertiser(
                                        getApplicationContext());
                                advertiser.setOccupation(Advertiser.Occupation.values()[which]);

                                publishAdvertiser(advertiser);

                                return true;
                            }
                        }).positiveText(android.R.string.ok)
                        .show();
                break;

            case R.id.marital_row:
                // R.array.marital_status entries must likewise follow the MaritalStatus
                // declaration order.
                new MaterialDialog.Builder(this).title(R.string.marital_status).items(R.array
                        .marital_status)
                        .itemsCallbackSingleChoice(profile.getAdvertiser().getMaritalStatus().ordinal(),
                                new MaterialDialog.ListCallbackSingleChoice()
                        {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View itemView,
                                    int which, CharSequence text)
                            {
                                Advertiser advertiser = MainService.getAdvertiser(
                                        getApplicationContext());
                                advertiser.setMaritalStatus(Advertiser.MaritalStatus.values()[which]);

                                publishAdvertiser(advertiser);

                                return true;
                            }
                        }).positiveText(android.R.string.ok)
                        .show();
                break;

            case R.id.personal_description_row:
                // The dialog is prefilled with the current description, and submitting publishes
                // it. Its content line is reused as a live counter of the bytes still free in the
                // 24-byte payload.
                final MaterialDialog max24ByteDialog = new MaterialDialog.Builder(this)
                        .title(R.string.personal_description).content(R.string.personal_description)
                        .input(profile.getAdvertiser().getPersonalDescription(),
                                profile.getAdvertiser().getPersonalDescription(),
                                new MaterialDialog.InputCallback()
                                {
                                    @Override
                                    public void onInput(MaterialDialog dialog, CharSequence input)
                                    {
                                        Advertiser advertiser = MainService.getAdvertiser(
                                                getApplicationContext());
                                        advertiser.setPersonalDescription(
                                                input.toString());

                                        publishAdvertiser(advertiser);
                                    }
                                }).show();

                final EditText inputEditText = max24ByteDialog.getInputEditText();
                final TextView contentTextView = max24ByteDialog.getContentView();
                // This advertiser is only encoded to measure the size and is never published; only
                // onInput publishes.
                Advertiser advertiser = MainService.getAdvertiser(getApplicationContext());
                advertiser.setPersonalDescription(inputEditText.getText().toString());
                // Remaining bytes equal 24 minus the encoded length, so for example a 20-byte
                // encoding shows "4 byte".
                int leftByteAmount = 24 -
                        Native.encodeAdvertiser(getApplicationContext(),
                                advertiser, true).length;
                contentTextView.setText(leftByteAmount + " byte");
                // Moves the cursor to the end of the prefilled text.
                inputEditText.setSelection(inputEditText.getText().length());

                // Enforces the 24-byte limit as the user types: it measures each edit, rolls it
                // back if too large, and refreshes the counter.
                inputEditText.addTextChangedListener(new TextWatcher()
                {
                    // Filled by beforeTextChanged, which runs before every edit, including the
                    // restoring setText.
                    private String textBeforeEdit;

                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        // Again, used only for measuring; the watcher never calls
                        // publishAdvertiser.
                        Advertiser advertiser = MainService.getAdvertiser(getApplicationContext());
                        advertiser.setPersonalDescription(s.toString());

                        // Undo the last edit when the payload would exceed 24 bytes.
                        if (Native.encodeAdvertiser(getApplicationContext(),
                                advertiser, true).length > 24)
                        {
                            // Puts back the text from before the edit, so when "abc" plus a typed
                            // "d" overflows, it becomes "abc" again. setText runs this watcher once
                            // more on the restored text.
                            inputEditText.setText(textBeforeEdit);
                            inputEditText.setSelection(inputEditText.getText().length());
                        }

                        // Re-measures whatever text is now in the field, either the accepted edit
                        // or the restored text, so the counter never shows a negative value after
                        // a rollback.
                        advertiser.setPersonalDescription(inputEditText.getText().toString());

                        int leftByteAmount = 24 -
                                Native.encodeAdvertiser(getApplicationContext(),
                                        advertiser, true).length;
                        contentTextView.setText(leftByteAmount + " byte");
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {
                        textBeforeEdit = s.toString();
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {

                    }
                });
                break;

            case R.id.send_message_button:
                // The Base64 MAC is decoded, passed through Native.getMac, upper-cased and sent as
                // the "mac_address" extra.
                Intent intent = new Intent(getApplicationContext(),
                        BluetoothChatActivity.class);
                intent.putExtra("mac_address", Native.getMac(getApplicationContext(),
                        new String(Base64.decode(profile.getMacAddress().getBytes(), Base64.DEFAULT)))
                        .toUpperCase());
                startActivity(intent);
                break;
        }

    }

    /**
     * A missing BlockedPerson extra aborts with RuntimeException. isOwnProfile must be known
     * before showProfile and the menu callbacks run, and bindViews must come before showProfile.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        BlockedPerson blockedPerson = (BlockedPerson)getIntent().getSerializableExtra(BlockedPerson
                .class.getName());
        if (blockedPerson == null)
            throw new RuntimeException();
        isOwnProfile = matchesOwnAdvertiser(blockedPerson);

        setContentView(R.layout.activity_profile);

        bindViews();

        showProfile((BlockedPerson)getIntent().getSerializableExtra(BlockedPerson.class
                .getName()));
    }

    /**
     * Only another person's profile gets the action menu; the own profile shows just the Up
     * button.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        if (!isOwnProfile)
            getMenuInflater().inflate(R.menu.profile, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
                finish();
                break;

            case R.id.action_set_alias_and_notifications:
                Intent intent = new Intent(this,
                        AliasAndNotificationsSettingsActivity.class);
                intent.putExtra(BlockedPerson.class.getName(), profile);
                startActivityForResult(intent, 1);
                break;

            case R.id.action_favorite:
                // The update affects every row with this MAC; the screen itself refreshes only if
                // the observer reload runs showProfile.
                if (new PersonValuesBuilder().setFavorite(true).update(getContentResolver
                        (), new PersonSelection().whereMacAddressIn(new String[] {profile.getMacAddress()})) != 0)
                    setResult(RESULT_OK);
                break;

            case R.id.action_unfavorite:
                if (new PersonValuesBuilder().setFavorite(false).update(getContentResolver
                        (), new PersonSelection().whereMacAddressIn(new String[] {profile.getMacAddress()})) != 0)
                    setResult(RESULT_OK);
                break;

            case R.id.action_block:
                if (new PersonValuesBuilder().setBlock(true).update(getContentResolver
                        (), new PersonSelection().whereMacAddressIn(new String[] {profile.getMacAddress()})) != 0)
                    setResult(RESULT_OK);
                break;

            case R.id.action_unblock:
                if (new PersonValuesBuilder().setBlock(false).update(getContentResolver
                        (), new PersonSelection().whereMacAddressIn(new String[] {profile.getMacAddress()})) != 0)
                    setResult(RESULT_OK);
                break;

            case R.id.action_delete:
                // Chat rows for the MAC are removed only after at least one person row was
                // deleted; then the activity finishes with RESULT_OK.
                if (new PersonSelection().whereMacAddressIn(new String[] {profile.getMacAddress()}).delete
                        (getContentResolver()) != 0)
                {
                    ChatSelection selection = new ChatSelection();
                    selection.whereTargetMacAddressIn(profile.getMacAddress());
                    selection.delete(getContentResolver());
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }

        // After 200 ms the menu is invalidated so onPrepareOptionsMenu runs again. Its visibility
        // reads the profile field, which changes only when showProfile has run again in the
        // meantime, for example through the observer's reload.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                supportInvalidateOptionsMenu();
            }
        }, 200);

        return super.onOptionsItemSelected(item);
    }

    /**
     * Mirrors onResume, removing whichever listener onResume added for this mode.
     */
    @Override
    protected void onPause()
    {
        if (isOwnProfile)
            unregisterPreferenceListener();
        else
            unregisterObserver();
        super.onPause();
    }

    /**
     * For other profiles, each pair of actions shows only the one that applies: favourite or
     * unfavourite, block or unblock. The guard matches onCreateOptionsMenu, which inflates
     * R.menu.profile only for other profiles.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        if (!isOwnProfile)
        {
            menu.findItem(R.id.action_favorite).setVisible(!profile
                    .isFavorite());
            menu.findItem(R.id.action_unfavorite).setVisible(profile
                    .isFavorite());
            menu.findItem(R.id.action_block).setVisible(!profile.isBlock());
            menu.findItem(R.id.action_unblock).setVisible(profile
                    .isBlock());
            // Delete is offered only for the two exact RSSI values Integer.MIN_VALUE and
            // Integer.MIN_VALUE + 1; any other reading hides it.
            menu.findItem(R.id.action_delete).setVisible(profile
                    .getRssi() == Integer.MIN_VALUE || profile.getRssi() == -2147483647);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs the scroll handler once with the restored scroll position. Since lastScrollY is still
     * 0, a restored position of, for example, 100 with a 56-pixel toolbar slides the toolbar fully
     * up to -56.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        onScrollChanged(scrollView.getCurrentScrollY(), false, false);
    }

    /**
     * The observer is keyed on the profile currently in the Intent, which showProfile keeps up to
     * date, but only the first registration creates it.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if (isOwnProfile)
            registerPreferenceListener();
        else
            registerObserver((BlockedPerson)getIntent().getSerializableExtra(BlockedPerson
                    .class.getName()));
    }

    /**
     * Re-renders from MainService's advertiser when the "advertiser" key changes; other keys are
     * ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        logCall("onSharedPreferenceChanged -- sharedPreferences:" + sharedPreferences + ", key:" + key);

        // Identity check against the instance registered in registerPreferenceListener.
        if (sharedPreferences != preferences)
            return;

        if ("advertiser".equals(key))
        {
            Advertiser advertiser = MainService.getAdvertiser(
                    getApplicationContext());
            if (advertiser != null)
                showProfile(new BlockedPerson(Base64.encodeToString(advertiser.getMacAddress().getBytes(),
                        Base64.DEFAULT),
                        null, advertiser, Integer.MAX_VALUE, System.currentTimeMillis(), false, false,
                        false, false));
        }
    }

    @Override
    public void onDownMotionEvent()
    {
        logCall("onDownMotionEvent");
    }

    /**
     * Hides the toolbar while scrolling down and brings it back while scrolling up, moving it by
     * the scroll delta and clamping it to the range -actionBarSize to 0. Negative scroll positions
     * only update lastScrollY.
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging)
    {
        logCall("onScrollChanged -- scrollY:" + scrollY + ", firstScroll:" + firstScroll + ", dragging:" +
                dragging);

        //animate
        float toolBarY = ViewHelper.getTranslationY(toolbar);
        if (scrollY >= 0)
            if (scrollY > lastScrollY)
            {
                // With a 56-pixel toolbar at 0, scrolling from 0 to 20 moves it to -20, and a jump
                // of 80 pixels is clamped at -56.
                if (toolBarY > -actionBarSize)
                {
                    float newToolBarY = toolBarY - (scrollY - lastScrollY);
                    if (newToolBarY <= -actionBarSize)
                        newToolBarY = -actionBarSize;
                    ViewHelper.setTranslationY(toolbar, newToolBarY);
                }
            }
            else
            {
                // Near the top (scrollY no more than actionBarSize), moving from 20 back to 10
                // with the toolbar at -20 gives -20 - (10 - 20) = -10, clamped to both ends of the
                // range.
                if (toolBarY < 0 && scrollY <= actionBarSize)
                {
                    float newToolBarY = toolBarY - (scrollY - lastScrollY);
                    ViewHelper.setTranslationY(toolbar, newToolBarY <= -actionBarSize ? -actionBarSize :
                            (newToolBarY >= 0 ? 0 : newToolBarY));
                }
                else if (toolBarY < 0)
                {
                    // Further down, the toolbar slides back, is clamped only at 0, and turns fully
                    // opaque so it stays readable over content.
                    ViewHelper.setTranslationY(toolbar, toolBarY - (scrollY - lastScrollY) >=
                            0 ? 0 : toolBarY - (scrollY - lastScrollY));
                    toolbar.setBackgroundColor(ContextCompat.getColor(this,
                            R.color.color_primary_blue_grey));
                }

                // Once the top is reached with an opaque toolbar, it fades back to transparent.
                // The background is read as a ColorDrawable, as set by setBackgroundColor.
                if (scrollY == 0 && ((ColorDrawable)toolbar.getBackground())
                        .getColor() == ContextCompat.getColor(this,
                        R.color.color_primary_blue_grey))
                    animateToolbarColor();
            }

        // Updated on every call so the next delta is measured from this position.
        lastScrollY = scrollY;
    }

    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState)
    {
        logCall("onUpOrCancelMotionEvent -- scrollState:" + scrollState);
    }

    /**
     * Resolves the actionBarSize attribute to pixels, defaulting to -1, and recycles the
     * TypedArray before returning.
     */
    private int getActionBarSize()
    {
        TypedValue typedValue = new TypedValue();
        int[] actionBarSizeAttr = new int[] {R.attr.actionBarSize};
        int indexOfActionBarSize = 0;
        TypedArray attributes = obtainStyledAttributes(typedValue.data, actionBarSizeAttr);
        int actionBarSize = attributes.getDimensionPixelSize(indexOfActionBarSize, -1);
        attributes.recycle();

        return actionBarSize;
    }

    /**
     * Reloads the fixed person on every content change it is notified of, on the Handler's thread,
     * which is the main thread when created from onResume.
     */
    private final class ProfileObserver extends ContentObserver
    {
        private BlockedPerson profile;

        public ProfileObserver(Handler handler, BlockedPerson profile)
        {
            super(handler);
            this.profile = profile;
        }

        @Override
        public void onChange(boolean selfChange)
        {
            // selfChange is ignored, so every notification triggers a reload.
            reloadProfile(profile);
        }
    }
}
