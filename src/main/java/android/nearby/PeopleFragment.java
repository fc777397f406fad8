/*
 * Shows a list of nearby people read from the person content provider, limited to unblocked rows
 * and optionally to favorites or one alias taken from the fragment arguments, newest first and
 * then strongest signal. Rows are read on a background task by queryPeople. loadPeople builds the
 * adapter once, and refreshPeople swaps a fresh list into it; refreshes come from a throttled
 * content observer, swipe-to-refresh, or a successful return from the profile screen. Create,
 * resume, pause and destroy register and release, in pairs, the preference listener, connectivity
 * receiver, content observer and ad banner. An "alias" argument puts the fragment in search mode,
 * which hides the search item, disables pull-to-refresh and suppresses the error banner.
 */
package android.nearby;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.nearby.model.Advertiser;
import android.nearby.model.BlockedPerson;
import android.nearby.provider.data.PersonContract;
import android.nearby.provider.data.PersonCursor;
import android.nearby.provider.data.PersonSelection;
import android.nearby.util.ContextAsyncTask;
import android.nearby.widget.DividerDecoration;
import android.nearby.widget.EmptyRecyclerView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.pkmmte.view.CircularImageView;
import com.pnikosis.materialishprogress.ProgressWheel;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;
import jp.wasabeef.recyclerview.animators.adapters.AlphaInAnimationAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class PeopleFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Projection passed to the provider query; the PersonCursor getters in queryPeople read these
     * columns, and "person__current_time_millis" and "rssi" also appear in the sort order.
     */
    private static final String[] PERSON_COLUMNS = { "_id", "mac_address", "alias",
            "advertiser", "rssi", "person__current_time_millis",
            "favorite", "block", "notify_on_entry", "notify_on_exit" };

    /**
     * Reloads the list when a change is notified on the person content URI, running on the thread
     * of the Handler it was built with.
     */
    private final class DataObserver extends ContentObserver {

        /**
         * Millisecond time of the last change that caused a reload; it starts at 0, so the first
         * change always reloads.
         */
        private long lastChangeTime;

        public DataObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            long now = System.currentTimeMillis();
            // At most one reload per second, and changes inside the window are dropped, not
            // queued: changes at 5000, 5400 and 6100 ms reload at 5000 and 6100 only. A change
            // exactly 1000 ms later is also dropped because the test is strict.
            if (now - lastChangeTime > 1000) {
                lastChangeTime = now;
                refreshPeople();
            }
        }
    }

    /**
     * Binds BlockedPerson entries to list rows. refreshPeople swaps the list in through setPeople,
     * and a click opens the profile screen with request code 1, which onActivityResult answers
     * with a refresh.
     */
    private final class PeopleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
            implements View.OnClickListener {

        public PeopleAdapter(List<BlockedPerson> people) {
            this.people = people;
        }

        /**
         * Decodes the resource, draws it through a saturation-0 color filter into a new ARGB_8888
         * bitmap of the same size, and wraps that copy in a drawable. The bitmap is built again on
         * every bind, without caching.
         */
        private Drawable getGrayscaleDrawable(final int resid) {
            Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), resid);
            Bitmap dstBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(dstBitmap);
            Paint paint = new Paint();
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            ColorMatrixColorFilter colorMatrixColorFilter = new ColorMatrixColorFilter(colorMatrix);
            paint.setColorFilter(colorMatrixColorFilter);
            canvas.drawBitmap(srcBitmap, 0, 0, paint);
            Drawable drawable = new BitmapDrawable(getResources(), dstBitmap);
            // The source is recycled only after drawing, since the pixels have been copied into
            // dstBitmap and the returned drawable holds only that copy.
            srcBitmap.recycle();
            return drawable;
        }

        /**
         * Maps RSSI in dBm to image levels 0–4 in 10 dB steps with strict thresholds: -55 gives 4,
         * -60 gives 3, -85 gives 1, and -90 or below, including the Integer.MIN_VALUE sentinel,
         * gives 0.
         */
        private void setSignalLevel(ImageView imageView, int rssi) {
            if (rssi > -60) {
                imageView.setImageLevel(4);
            } else if (rssi > -70) {
                imageView.setImageLevel(3);
            } else if (rssi > -80) {
                imageView.setImageLevel(2);
            } else if (rssi > -90) {
                imageView.setImageLevel(1);
            } else {
                imageView.setImageLevel(0);
            }
        }

        /**
         * Builds the name "person_avatar_N" with N one more than the avatar ordinal, so ordinal 2
         * looks up person_avatar_3. getIdentifier returns 0 when no such drawable exists, which
         * selects the default avatar.
         */
        private void loadAvatar(ImageView imageView, int rssi, Advertiser advertiser) {
            Resources resources = imageView.getResources();
            int resid = resources.getIdentifier("person_avatar_" + (advertiser.getAvatar().ordinal() + 1), "drawable",
                    imageView.getContext().getPackageName());
            if (resid == 0) {
                resid = R.drawable.person_avatar_default;
            }
            // People without a known signal strength get a grayscale avatar.
            Drawable drawable;
            // Both Integer.MIN_VALUE and -Integer.MAX_VALUE count as an unknown signal; any other
            // value, however weak, keeps the colored avatar.
            if (rssi != Integer.MIN_VALUE && rssi != -Integer.MAX_VALUE) {
                drawable = getResources().getDrawable(resid);
            } else {
                drawable = getGrayscaleDrawable(resid);
            }
            imageView.setImageDrawable(drawable);
        }

        /**
         * Prefixes a gender symbol and sets a matching background, so a female aged 25 shows
         * "♀25". For any other gender only the age is written, and the background is not set here.
         */
        private void setGenderAge(TextView textView, Advertiser advertiser) {
            StringBuilder sb = new StringBuilder();
            if (advertiser.getGender() == Advertiser.Gender.FEMALE) {
                sb.append("\u2640");
                textView.setBackgroundResource(R.drawable.rounded_female_age);
            } else if (advertiser.getGender() == Advertiser.Gender.MALE) {
                sb.append("\u2642");
                textView.setBackgroundResource(R.drawable.rounded_male_age);
            }
            sb.append(advertiser.getAge());
            textView.setText(sb.toString());
        }

        /**
         * Visibility is reset to VISIBLE first because row views are reused across positions. Only
         * SECRECY hides the label.
         */
        private void setMaritalStatus(TextView textView, Advertiser advertiser) {
            Advertiser.MaritalStatus status = advertiser.getMaritalStatus();
            textView.setVisibility(View.VISIBLE);
            switch (status) {
                case SINGLE:
                    textView.setText(R.string.marital_status_single);
                    break;
                case FALL_IN_LOVE:
                    textView.setText(R.string.marital_status_fall_in_love);
                    break;
                case MARRIED:
                    textView.setText(R.string.marital_status_married);
                    break;
                case GAY:
                    textView.setText(R.string.marital_status_gay);
                    break;
                case SECRECY:
                    textView.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * Shows a short occupation label on one of six colored backgrounds, which several
         * occupations share. Visibility is reset first for reused rows, and OTHERS hides the
         * label.
         */
        private void setOccupation(TextView textView, Advertiser advertiser) {
            Advertiser.Occupation occupation = advertiser.getOccupation();
            textView.setVisibility(View.VISIBLE);
            switch (occupation) {
                case ART:
                    textView.setText(R.string.occupation_art_short);
                    textView.setBackgroundResource(R.drawable.rounded_occupation_3);
                    break;
                case BUSINESS:
                    textView.setText(R.string.occupation_business_short);
                    textView.setBackgroundResource(R.drawable.rounded_occupation_2);
                    break;
                case CULTURE:
                    textView.setText(R.string.occupation_culture_short);
                    textView.setBackgroundResource(R.drawable.rounded_occupation_3);
                    break;
                case EDUCATION:
                    textView.setText(R.string.occupation_education_short);
                    textView.setBackgroundResource(R.drawable.rounded_occupation_4);
                    break;
                case FINANCIAL:
                    textView.setText(R.string.occupation_financial_short);
                    textView.setBackgroundResource(R.drawable.rounded_occupation_2);
                    break;
                case IT:
                    textView.setText(R.string.occupation_it_short);
                    textView.setBackgroundResource(R.drawable.rounded_occupation_1);
                    break;
                case MEDICAL:
                    textView.setText(R.string.occupation_medical_short);
                    textView.setBackgroundResource(R.drawable.rounded_occupation_1);
                    break;
                case LAW:
                    textView.setText(R.string.occupation_law_short);
                    textView.setBackgroundResource(R.drawable.rounded_occupation_4);
                    break;
                case MANUFACTURING:
                    textView.setText(R.string.occupation_manufacturing_short);
                    textView.setBackgroundResource(R.drawable.rounded_occupation_1);
                    break;
                case MODEL:
                    textView.setText(R.string.occupation_model_short);
                    textView.setBackgroundResource(R.drawable.rounded_occupation_5);
                    break;
                case STEWARDESS:
                    textView.setText(R.string.occupation_stewardess_short);
                    textView.setBackgroundResource(R.drawable.rounded_occupation_5);
                    break;
                case STUDENT:
                    textView.setText(R.string.occupation_student_short);
                    textView.setBackgroundResource(R.drawable.rounded_occupation_6);
                    break;
                case ADMINISTRATION:
                    textView.setText(R.string.occupation_administration_short);
                    textView.setBackgroundResource(R.drawable.rounded_occupation_4);
                    break;
                case OTHERS:
                    textView.setVisibility(View.GONE);
                    break;
            }
        }

        /**
         * Keeps the row's subviews, looked up once when the row is inflated, so binding does no
         * view searches.
         */
        public class PersonViewHolder extends RecyclerView.ViewHolder {

            public CircularImageView avatarImage;
            public ImageView signalImage;
            public ImageView starImage;
            public ImageView notificationImage;
            public TextView timeText;
            public TextView nameText;
            public TextView descriptionText;
            public TextView genderAgeText;
            public TextView maritalStatusText;
            public TextView occupationText;

            public PersonViewHolder(View itemView) {
                super(itemView);
                avatarImage = (CircularImageView) itemView.findViewById(R.id.avatar_image_view);
                signalImage = (ImageView) itemView.findViewById(R.id.signal_level_image_view);
                starImage = (ImageView) itemView.findViewById(R.id.star_image_view);
                notificationImage = (ImageView) itemView.findViewById(R.id.notifications_on_image_view);
                timeText = (TextView) itemView.findViewById(R.id.time_text_view);
                nameText = (TextView) itemView.findViewById(R.id.name_text_view);
                descriptionText = (TextView) itemView.findViewById(R.id.personal_description_text_view);
                genderAgeText = (TextView) itemView.findViewById(R.id.gender_age_text_view);
                maritalStatusText = (TextView) itemView.findViewById(R.id.marital_status_text_view);
                occupationText = (TextView) itemView.findViewById(R.id.occupation_text_view);
            }
        }

        private List<BlockedPerson> people;

        /**
         * RecyclerView passes the view type as the second argument, and it is unused here. The
         * adapter itself is each row's click listener, and onClick resolves the row's position at
         * click time.
         */
        public PersonViewHolder createItemView(ViewGroup parent, int position) {
            View view = View.inflate(parent.getContext(), R.layout.recycler_view_item_person, null);
            view.setOnClickListener(this);
            return new PersonViewHolder(view);
        }

        /**
         * Fills every row field from people.get(position), including the relative time span and
         * the description. The star and notification icons stay hidden for blocked entries even
         * when their flags are set. When there is no alias, the MAC bytes are Base64-decoded with
         * the platform default charset and uppercased.
         */
        public void bindPerson(PersonViewHolder person, int position) {
            // Without an alias the decoded MAC address is shown instead.
            person.nameText.setText(TextUtils.isEmpty(people.get(position).getAlias()) ? new String(Base64.decode(people.get(position).getMacAddress().getBytes(),
                    Base64.DEFAULT)).toUpperCase() : people.get(position).getAlias());
            person.timeText.setText(DateUtils.getRelativeTimeSpanString(people.get(position).getCurrentTimeMillis()));

            person.descriptionText.setText(people.get(position).getAdvertiser().getPersonalDescription());
            person.starImage.setVisibility(!people.get(position).isBlock() && people.get(position).isFavorite() ? View.VISIBLE
                    : View.GONE);
            person.notificationImage.setVisibility(!people.get(position).isBlock()
                    && (people.get(position).isNotifyOnEntry() || people.get(position).isNotifyOnExit()) ? View.VISIBLE
                    : View.GONE);
            loadAvatar(person.avatarImage, people.get(position).getRssi(),
                    people.get(position).getAdvertiser());
            setSignalLevel(person.signalImage, people.get(position).getRssi());
            setGenderAge(person.genderAgeText, people.get(position).getAdvertiser());
            setMaritalStatus(person.maritalStatusText, people.get(position).getAdvertiser());
            setOccupation(person.occupationText, people.get(position).getAdvertiser());
        }

        /**
         * Only replaces the reference and does not notify. The caller must notify the wrapping
         * AlphaInAnimationAdapter, as refreshPeople does.
         */
        public void setPeople(List<BlockedPerson> people) {
            this.people = people;
        }

        @Override
        public int getItemCount() {
            // queryPeople always returns a list, possibly empty, so people is non-null once set
            // from its result.
            return people.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPerson((PersonViewHolder) holder, position);
        }

        @Override
        public void onClick(View v) {
            // getChildAdapterPosition returns -1 for a view that is being laid out or removed, and
            // a refresh may have shrunk the list, hence the range check before indexing.
            int pos = recyclerView.getChildAdapterPosition(v);
            if (pos >= 0 && pos < people.size()) {
                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                intent.putExtra(BlockedPerson.class.getName(), people.get(pos));
                // Request code 1 is the value onActivityResult checks before refreshing.
                startActivityForResult(intent, 1);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            return createItemView(parent, position);
        }
    }

    /**
     * Starts disabled in initViews and is enabled only after a load yields rows outside search
     * mode.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private EmptyRecyclerView recyclerView;
    private ProgressWheel progressWheel;
    /**
     * Null until the first loadPeople finishes; refreshPeople ignores results until then.
     */
    private PeopleAdapter adapter;
    private AlphaInAnimationAdapter wrapperAdapter;
    private DataObserver dataObserver;
    private SharedPreferences preferences;
    /**
     * Created lazily by showAds and kept across pause and resume; destroyed in onDestroy.
     */
    private AdView adView;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it also runs while the fragment is
     * paused, showing or hiding the banner on each connectivity change.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (isNetworkAvailable()) {
                    showAds();
                } else {
                    hideAds();
                }
            }
        }
    };

    /**
     * Chains optional clauses, each ending in and() so that whereBlock(false) completes the
     * expression: favorite=true with alias "Bob" selects favorite AND alias IN ("Bob") AND not
     * blocked. A null context returns an empty list without querying.
     */
    private List<BlockedPerson> queryPeople(WeakReference<Context> weakContext) {
        final Context context = weakContext.get();
        final List<BlockedPerson> people = new ArrayList<BlockedPerson>();
        PersonSelection selection = new PersonSelection();
        if (getArguments() != null && getArguments().getBoolean("favorite")) {
            selection.whereFavorite(true).and();
        }
        // An empty alias adds no filter, although isSearchMode still reports search mode because
        // the key is present.
        if (getArguments() != null && getArguments().containsKey("alias")
                && !TextUtils.isEmpty(getArguments().getString("alias"))) {
            selection.whereAliasIn(new String[] { getArguments().getString("alias") }).and();
        }
        selection.whereBlock(false);
        if (context != null) {
            PersonCursor cursor = selection.query(context.getContentResolver(), PERSON_COLUMNS,
                    "person__current_time_millis DESC, rssi DESC");
            // The weak context is checked again for each row. If it has been cleared mid-scan, the
            // remaining rows are skipped and a partial list is returned.
            while (cursor.moveToNext()) {
                Context currentContext = weakContext.get();
                if (currentContext != null) {
                    // The advertiser column holds Base64 text, which is decoded to bytes and
                    // handed with the application context to Native.decodeAdvertiser.
                    BlockedPerson person = new BlockedPerson(cursor.getMacAddress(), cursor.getAlias(), Native.decodeAdvertiser(
                            currentContext.getApplicationContext(),
                            Base64.decode(cursor.getAdvertiser(), Base64.DEFAULT)),
                            cursor.getRssi(), cursor.getCurrentTimeMillis(),
                            cursor.isFavorite(), cursor.isBlock(), cursor.isNotifyOnEntry(), cursor.isNotifyOnExit());
                    people.add(person);
                }
            }
            // Closed after the loop whether or not any rows were kept.
            cursor.close();
        }
        return people;
    }

    /**
     * Every view field must be assigned before loadPeople starts, because its onPostExecute uses
     * recyclerView, progressWheel and swipeRefreshLayout. Refresh stays disabled until that load
     * decides.
     */
    private void initViews(View view) {
        progressWheel = (ProgressWheel) view.findViewById(R.id.progress_wheel);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.section_people_nearby_color);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setEnabled(false);
        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setEmptyView(view.findViewById(R.id.empty_view));
        loadPeople();
    }

    private void log(String text) {
        // Debug logging is disabled.
    }

    /**
     * Does nothing offline. Otherwise it creates the banner once, requests a new ad on every call
     * (each resume or connectivity broadcast), and attaches it to the activity's LinearLayout
     * R.id.root only when not already a child. Adding a view that already has a parent throws.
     */
    private void showAds() {
        if (isNetworkAvailable()) {
            if (adView == null) {
                adView = new AdView(getActivity());
                adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                adView.setAdSize(AdSize.SMART_BANNER);
            }
            adView.loadAd(new AdRequest.Builder().build());
            LinearLayout root = (LinearLayout) getActivity().findViewById(R.id.root);
            if (root.indexOfChild(adView) == -1) {
                root.addView(adView);
            }
        }
    }

    /**
     * Only detaches the banner; the AdView object is kept, so showAds can reattach it and load
     * again.
     */
    private void hideAds() {
        LinearLayout root = (LinearLayout) getActivity().findViewById(R.id.root);
        if (root.indexOfChild(adView) != -1 && adView != null) {
            root.removeView(adView);
        }
    }

    /**
     * True only when there is an active network and it reports available; no active network gives
     * false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

    /**
     * Re-reads the error text from MainService. A non-empty message outside search mode cancels
     * any banner and shows a persistent alert in frame_container. Both branches remove the list
     * container and re-add it at index 0 of its parent, so it stays beneath later siblings. The
     * parent must accept FrameLayout.LayoutParams.
     */
    private void updateErrorView() {
        final String errorMessage = MainService.getErrorMessage(getActivity().getApplicationContext());
        if (!TextUtils.isEmpty(errorMessage) && !isSearchMode()) {
            Crouton.cancelAllCroutons();
            Crouton.makeText(getActivity(), errorMessage, Style.ALERT, R.id.frame_container)
                    .setConfiguration(new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build()).show();
            // Leave room for the banner shown above the list.
            ViewGroup parent = (ViewGroup) swipeRefreshLayout.getParent();
            parent.removeView(swipeRefreshLayout);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // The top margin is the status bar height in pixels; for example, 24 dp at density 3
            // gives 72 px.
            layoutParams.setMargins(0, getStatusBarHeight(), 0, 0);
            parent.addView(swipeRefreshLayout, 0, layoutParams);
        } else {
            ViewGroup parent = (ViewGroup) swipeRefreshLayout.getParent();
            parent.removeView(swipeRefreshLayout);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, 0, 0);
            parent.addView(swipeRefreshLayout, 0, layoutParams);
        }
    }

    /**
     * Search mode depends only on the key being present, so an empty alias still counts.
     */
    private boolean isSearchMode() {
        return getArguments() != null && getArguments().containsKey("alias");
    }

    /**
     * The observer is created once and reused, on a Handler bound to the calling thread, so
     * onChange and the refresh task start on that thread. With notifyForDescendants false, a
     * change notified only on a more specific row URI does not reach it.
     */
    private void registerObserver() {
        if (dataObserver == null) {
            dataObserver = new DataObserver(new Handler());
        }
        getActivity().getContentResolver().registerContentObserver(PersonContract.CONTENT_URI, false, dataObserver);
    }

    /**
     * Paired with registerObserver in onResume and onPause, so a paused fragment does not reload
     * on provider changes.
     */
    private void unregisterObserver() {
        if (dataObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(dataObserver);
        }
    }

    /**
     * Registered in onCreate and removed in onDestroy, so error-message changes are seen while
     * paused as well.
     */
    private void registerPreferenceListener() {
        log("registerOnSharedPreferenceChangeListener");
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        }
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    private void unregisterPreferenceListener() {
        log("unregisterOnSharedPreferenceChangeListener");
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    /**
     * First load. It shows the progress wheel, queries in the background, then installs a new
     * adapter inside an alpha-animation wrapper. Pull-to-refresh is enabled only for a non-empty
     * result outside search mode.
     */
    private void loadPeople() {
        new ContextAsyncTask<Void, Void, List<BlockedPerson>, Context>(getActivity()) {

            @Override
            protected List<BlockedPerson> doInBackground(Context context, Void... params) {
                return queryPeople(new WeakReference<Context>(context));
            }

            @Override
            protected void onPostExecute(Context context, List<BlockedPerson> result) {
                adapter = new PeopleAdapter(result);
                wrapperAdapter = new AlphaInAnimationAdapter(adapter);
                recyclerView.setAdapter(wrapperAdapter);
                progressWheel.setVisibility(View.GONE);
                if (result == null || result.isEmpty()) {
                    swipeRefreshLayout.setEnabled(false);
                } else {
                    swipeRefreshLayout.setEnabled(!isSearchMode());
                }
            }

            @Override
            protected void onPreExecute(Context context) {
                progressWheel.setVisibility(View.VISIBLE);
            }
        }.execute();
    }

    /**
     * Later loads reuse the existing adapter and wrapper. If the first load has not finished yet,
     * adapter is null and the result is discarded. It also clears the swipe spinner, but only when
     * an adapter exists.
     */
    private void refreshPeople() {
        new ContextAsyncTask<Void, Void, List<BlockedPerson>, Context>(getActivity()) {

            @Override
            protected List<BlockedPerson> doInBackground(Context context, Void... params) {
                return queryPeople(new WeakReference<Context>(context));
            }

            @Override
            protected void onPostExecute(Context context, List<BlockedPerson> result) {
                if (adapter != null) {
                    adapter.setPeople(result);
                    wrapperAdapter.notifyDataSetChanged();
                    swipeRefreshLayout.setRefreshing(false);
                    if (result == null || result.isEmpty()) {
                        swipeRefreshLayout.setEnabled(false);
                    } else {
                        swipeRefreshLayout.setEnabled(!isSearchMode());
                    }
                }
            }

            @Override
            protected void onPreExecute(Context context) {
            }
        }.execute();
    }

    /**
     * Looks up the platform dimen "status_bar_height". getIdentifier returns 0 when it is absent,
     * so the height stays 0.
     */
    public int getStatusBarHeight() {
        int statusBarHeight = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        log("onActivityCreated -- savedInstanceState:" + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Only request code 1 with RESULT_OK reloads; a cancelled profile screen leaves the list as it
     * was.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            refreshPeople();
        }
    }

    /**
     * Registers the preference listener and connectivity receiver and enables scanning. onDestroy
     * releases both registrations, so they must stay in pairs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        log("onCreate -- savedInstanceState:" + savedInstanceState);
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        registerPreferenceListener();
        MainService.setScanEnabled(getActivity().getApplicationContext(), true);
        getActivity().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The search view collapses when it loses focus or on submit. A non-empty query opens
     * SearchResultActivity, carrying the current "favorite" flag and the query as "alias", which
     * puts that screen's fragment in search mode. An empty query opens nothing, and returning
     * false leaves default handling to SearchView.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            final SearchView searchView = (SearchView) searchItem.getActionView();
            searchView.setQueryHint(searchView.getResources().getString(R.string.pref_alias));
            searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    log("onFocusChange -- v:" + v + ", hasFocus:" + hasFocus);
                    if (!hasFocus) {
                        searchView.setIconified(true);
                    }
                }
            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    log("onQueryTextSubmit -- text:" + query);
                    searchView.setIconified(true);
                    searchView.clearFocus();
                    if (!TextUtils.isEmpty(query)) {
                        Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                        intent.putExtra("favorite", getArguments() != null
                                && getArguments().getBoolean("favorite"));
                        intent.putExtra("alias", query);
                        startActivity(intent);
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    log("onQueryTextChange -- text:" + newText);
                    return false;
                }
            });
        }
    }

    /**
     * initViews starts the first load, so the list fills as soon as the view exists.
     */
    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        log("onCreateView -- inflater:" + inflater + ", container:" + container + ", savedInstanceState:"
                + savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_people, container, false);
        initViews(view);
        return view;
    }

    /**
     * Undoes onCreate's registrations and destroys the banner. Crouton.cancelAllCroutons acts on
     * all banners, so it is skipped in search mode. Scanning is set enabled again, not disabled.
     */
    @Override
    public void onDestroy() {
        log("onDestroy");
        getActivity().unregisterReceiver(connectivityReceiver);
        if (adView != null) {
            adView.destroy();
        }
        if (!isSearchMode()) {
            Crouton.cancelAllCroutons();
        }
        unregisterPreferenceListener();
        MainService.setScanEnabled(getActivity().getApplicationContext(), true);
        super.onDestroy();
    }

    /**
     * Reverses onResume: hides and pauses the banner, stops observing the provider, and stops any
     * refresh animation. The swipe-layout null check covers a pause before the view exists.
     */
    @Override
    public void onPause() {
        log("onPause");
        hideAds();
        if (adView != null) {
            adView.pause();
        }
        unregisterObserver();
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
            swipeRefreshLayout.destroyDrawingCache();
            swipeRefreshLayout.clearAnimation();
        }
        super.onPause();
    }

    /**
     * Hides the search item in search mode so a search result screen cannot open another search.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            searchItem.setVisible(!isSearchMode());
        }
    }

    /**
     * Turns scanning off and on again, then reloads from the provider; the spinner stops in
     * refreshPeople's onPostExecute.
     */
    @Override
    public void onRefresh() {
        MainService.setScanEnabled(getActivity().getApplicationContext(), false);
        MainService.setScanEnabled(getActivity().getApplicationContext(), true);
        refreshPeople();
    }

    /**
     * The banner is shown before it is resumed, and the error view is re-read on each resume.
     */
    @Override
    public void onResume() {
        log("onResume");
        super.onResume();
        showAds();
        if (adView != null) {
            adView.resume();
        }
        registerObserver();
        updateErrorView();
    }

    /**
     * Reacts only to the "error_message" key on the same preferences instance it registered with.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        log("onSharedPreferenceChanged -- sharedPreferences:" + sharedPreferences + ", key:" + key);
        if (sharedPreferences == preferences && "error_message".equals(key)) {
            updateErrorView();
        }
    }
}
