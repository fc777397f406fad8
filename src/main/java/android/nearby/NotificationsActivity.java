/*
 * Shows the recorded notifications about nearby people, newest first, read from the notification
 * content provider on a background task and refreshed whenever that provider's data changes.
 * loadNotifications runs once from onCreate and creates the adapter. reloadNotifications swaps a
 * new item list into that adapter; it is triggered by the content observer or by a RESULT_OK
 * return from the profile screen. Each query also re-marks rows read by "WatchDog" as read by this
 * activity, and each finished load cancels the watch-dog status-bar notification. A connectivity
 * receiver adds the banner ad when a network is available and removes it when not.
 */
package android.nearby;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.nearby.util.ContextAsyncTask;
import android.nearby.model.Advertiser;
import android.nearby.model.BlockedPerson;
import android.nearby.model.NotificationItem;
import android.nearby.provider.notification.NotificationColumns;
import android.nearby.provider.notification.NotificationContentValues;
import android.nearby.provider.notification.NotificationCursor;
import android.nearby.provider.notification.NotificationSelection;
import android.nearby.widget.DividerDecoration;
import android.nearby.widget.EmptyRecyclerView;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.pkmmte.view.CircularImageView;
import com.pnikosis.materialishprogress.ProgressWheel;

import jp.wasabeef.recyclerview.animators.adapters.AlphaInAnimationAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class NotificationsActivity extends AppCompatActivity {

    /**
     * Columns requested from the notification provider: the person fields and the notification
     * fields that queryNotifications copies into each NotificationItem and its BlockedPerson.
     */
    private static final String[] projection = new String[] {
            "_id", "mac_address", "alias", "advertiser", "rssi", "person__current_time_millis",
            "favorite", "block", "notify_on_entry", "notify_on_exit",
            "event", "notification__current_time_millis", "reader"
    };
    private EmptyRecyclerView recyclerView;
    /**
     * Current content observer, or null while none is registered; the null checks in
     * registerObserver and unregisterObserver keep at most one registered at a time.
     */
    private ChangeObserver observer;
    private ProgressWheel progressWheel;
    /**
     * Created by the first completed load; reloadNotifications updates it only once it exists.
     */
    private NotificationAdapter adapter;
    /**
     * Fade-in wrapper around adapter, and the adapter the RecyclerView actually holds, so change
     * notifications must go through it.
     */
    private AlphaInAnimationAdapter animationAdapter;

    /**
     * Created on the first update made while a network is available, then reused until onDestroy
     * destroys it.
     */
    private AdView adView;
    /**
     * 网络状态变化 广播接收者
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only connectivity changes are handled: the ad is reloaded and shown when a network
            // is available, and taken out of the layout when not.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (isNetworkAvailable()) {
                    updateAdView();
                } else {
                    hideAdView();
                }
            }
        }

    };

    private static void log(String message) {
    }

    /**
     * Runs off the UI thread and returns every notification row ordered by notification time,
     * newest first. The context is held weakly and fetched again for each row, so rows read after
     * the activity has been collected are skipped instead of failing. If the context is already
     * gone at the start, no query runs and an empty list is returned.
     */
    private List<NotificationItem> queryNotifications(WeakReference<Context> contextWeakReference) {
        Context context = contextWeakReference.get();
        List<NotificationItem> items = new ArrayList<>();
        NotificationSelection selection = new NotificationSelection();
        if (context != null) {
            NotificationCursor notificationCursor = selection.query(context.getContentResolver(),
                    projection, "notification__current_time_millis DESC");
            while (notificationCursor.moveToNext()) {
                Context currentContext = contextWeakReference.get();
                if (currentContext != null) {
                    items.add(new NotificationItem(
                            new BlockedPerson(
                                    notificationCursor.getMacAddress(),
                                    notificationCursor.getAlias(),
                                    Native.decodeAdvertiser(currentContext.getApplicationContext(),
                                            Base64.decode(notificationCursor.getAdvertiser(), Base64.DEFAULT)),
                                    notificationCursor.getRssi(),
                                    notificationCursor.getPersonTimeMillis(),
                                    notificationCursor.isFavorite(),
                                    notificationCursor.isBlocked(),
                                    notificationCursor.isNotifyOnEntry(),
                                    notificationCursor.isNotifyOnExit()
                            ),
                            notificationCursor.getEvent(),
                            notificationCursor.getNotificationTimeMillis(),
                            notificationCursor.getReader()
                    ));
                }
            }
            // Closed only after the loop has read every row.
            notificationCursor.close();
            // After reading, every row still marked as read by "WatchDog" is relabelled as read by
            // this activity. Both loaders keep the observer unregistered while this runs, so a
            // change notice from this update does not start another reload.
            Context currentContext = contextWeakReference.get();
            if (currentContext != null) {
                NotificationContentValues values = new NotificationContentValues();
                values.setReader("NotificationsActivity")
                        .update(currentContext.getContentResolver(), new NotificationSelection().whereReaderIn("WatchDog"));
            }
        }
        return items;
    }

    /**
     * Does nothing when offline. The AdView is built once as a smart banner, a fresh ad is
     * requested on every call, and the view is appended to the root layout only if it is not
     * already a child, so repeated broadcasts add no duplicates.
     */
    private void updateAdView() {
        if (isNetworkAvailable()) {
            if (null == adView) {
                adView = new AdView(this);
                adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                adView.setAdSize(AdSize.SMART_BANNER);
            }
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.root);
            if (linearLayout.indexOfChild(adView) == -1) {
                linearLayout.addView(adView);
            }
        }
    }

    /**
     * Only detaches the ad from the root layout; the AdView object is kept so updateAdView can
     * attach it again.
     */
    private void hideAdView() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.root);
        if (linearLayout.indexOfChild(adView) != -1) {
            if (adView != null) {
                linearLayout.removeView(adView);
            }
        }
    }

    /***
     * 是否可联网
     */
    private boolean isNetworkAvailable() {
        // True only when there is an active network and it reports itself available; no active
        // network gives false.
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return null != info && info.isAvailable();
    }

    /**
     * Sets up a vertical list with dividers and a placeholder view for the empty case, then starts
     * the first load.
     */
    private void initViews() {
        progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
        recyclerView = (EmptyRecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerDecoration(this, LinearLayoutManager.VERTICAL));
        recyclerView.setEmptyView(findViewById(R.id.empty_view));
        loadNotifications();
    }

    /**
     * First load: shows the progress wheel, queries in the background, and then installs a new
     * adapter wrapped for fade-in animation.
     */
    private void loadNotifications() {
        new ContextAsyncTask<Void, Void, List<NotificationItem>, Activity>(this) {
            @Override
            protected List<NotificationItem> doInBackground(Activity context, Void... params) {
                return queryNotifications(new WeakReference<Context>(NotificationsActivity.this));
            }

            @Override
            protected void onPreExecute(Activity context) {
                progressWheel.setVisibility(View.VISIBLE);
                // Observer is taken down so the provider update made by queryNotifications cannot
                // schedule a reload while this load runs.
                unregisterObserver();
            }

            @Override
            protected void onPostExecute(Activity context, List<NotificationItem> notificationItems) {
                adapter = new NotificationAdapter(notificationItems);
                animationAdapter = new AlphaInAnimationAdapter(adapter);
                recyclerView.setAdapter(animationAdapter);
                progressWheel.setVisibility(View.GONE);
                // Re-registered only after the new list is on screen.
                registerObserver();
                //清除通知状态栏
                NotificationManager notificationManager
                        = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                // The list has now been shown, so the watch-dog notification in the status bar is
                // cleared.
                notificationManager.cancel(MainService.NotificationWatchDog.notificationId);
            }
        }.execute();
    }

    /**
     * Refresh path: runs the same query without the progress wheel, replaces the existing
     * adapter's list and notifies through the animation wrapper. If no adapter exists yet because
     * the first load has not finished, the results are dropped and only the observer is restored.
     */
    private void reloadNotifications() {
        new ContextAsyncTask<Void, Void, List<NotificationItem>, Activity>(this) {
            @Override
            protected List<NotificationItem> doInBackground(Activity context, Void... params) {
                return queryNotifications(new WeakReference<Context>(NotificationsActivity.this));
            }

            @Override
            protected void onPreExecute(Activity context) {
                unregisterObserver();
            }

            @Override
            protected void onPostExecute(Activity context, List<NotificationItem> notificationItems) {
                if (adapter != null) {
                    adapter.setItems(notificationItems);
                    animationAdapter.notifyDataSetChanged();
                }
                registerObserver();
                //清除通知状态栏
                NotificationManager notificationManager
                        = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(MainService.NotificationWatchDog.notificationId);
            }
        }.execute();
    }

    /**
     * Registers only when none is held, watching NotificationColumns.CONTENT_URI without
     * descendant URIs. The Handler created here binds onChange delivery to the calling thread's
     * looper.
     */
    private void registerObserver() {
        if (observer == null) {
            observer = new ChangeObserver(new Handler());
            getContentResolver().registerContentObserver(NotificationColumns.CONTENT_URI, false, observer);
        }
    }

    /**
     * Calling this when nothing is registered does nothing.
     */
    private void unregisterObserver() {
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the one NotificationAdapter.onClick uses to open ProfileActivity; a
        // RESULT_OK return means the person may have changed, so the list is reloaded.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            reloadNotifications();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//显示向上箭头
        // The observer registered here is taken down by the first load's pre-execute step and
        // registered again once that load finishes.
        registerObserver();
        initViews();
        // Unregistered in onDestroy, pairing with this call.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // Called directly as well, so the ad appears without waiting for a connectivity broadcast.
        updateAdView();//加载广告
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        if (adView != null) {
            adView.destroy();
        }
        unregisterObserver();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Each change reported on the notification URI triggers a full reload of the list.
     */
    private final class ChangeObserver extends ContentObserver {

        public ChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            NotificationsActivity.log("onChange -- selfChange:" + selfChange);
            reloadNotifications();
        }

    }

    /**
     * Adapter over the current item list. Every row view shares this adapter as its click
     * listener, and the clicked row is found from its position in the RecyclerView.
     */
    private final class NotificationAdapter
            extends RecyclerView.Adapter
            implements View.OnClickListener {


        private List<NotificationItem> items;

        public NotificationAdapter(List<NotificationItem> items) {
            this.items = items;
        }

        /**
         * The drawable name comes from the avatar's enum ordinal plus one, e.g. ordinal 0 looks up
         * "person_avatar_1". getIdentifier returns 0 when no drawable has that name, which selects
         * the default avatar.
         */
        private void setAvatar(ImageView imageView, Advertiser advertiser) {
            int resId = imageView.getResources()
                    .getIdentifier("person_avatar_" + (advertiser.getAvatar().ordinal() + 1),
                            "drawable", imageView.getContext().getPackageName());
            if (resId == 0) {
                resId = R.drawable.person_avatar_default;
            }
            imageView.setImageDrawable(ContextCompat.getDrawable(imageView.getContext(), resId));
        }

        /**
         * Event 0 is an entry and 1 an exit; any other value leaves the view's existing text
         * unchanged.
         */
        private void setEventText(TextView eventView, int event) {
            switch (event) {
                case 0:
                    eventView.setText(R.string.event_entry);
                    break;
                case 1:
                    eventView.setText(R.string.event_exit);
                    break;
            }
        }

        public NotificationViewHolder inflateItemView(ViewGroup parent, int viewType) {
            // Each inflated row gets this adapter as its click listener.
            View itemView = View.inflate(parent.getContext(), R.layout.recycler_view_item_notification, null);
            itemView.setOnClickListener(this);
            return new NotificationViewHolder(itemView);
        }

        /**
         * With an empty alias, the name shown is the MAC address field Base64-decoded and
         * upper-cased; otherwise the alias is shown. The time is rendered relative to now, such as
         * "5 minutes ago".
         */
        public void bindItem(NotificationViewHolder holder, int position) {
            holder.nameView.setText(TextUtils.isEmpty(items.get(position).getPerson().getAlias()) ?
                    new String(Base64.decode(items.get(position).getPerson().getMacAddress().getBytes(), Base64.DEFAULT)).toUpperCase() :
                    items.get(position).getPerson().getAlias());
            holder.timeView.setText(DateUtils.getRelativeTimeSpanString(items.get(position).getNotificationTimeMillis()));
            setEventText(holder.eventView, items.get(position).getEvent());
            setAvatar(holder.avatarView, items.get(position).getPerson().getAdvertiser());
        }


        /**
         * Only swaps the list reference; the caller must notify the RecyclerView, as
         * reloadNotifications does through the animation wrapper.
         */
        public void setItems(List<NotificationItem> items) {
            this.items = items;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((NotificationViewHolder) holder, position);
        }

        @Override
        public void onClick(View v) {
            // The person is passed as an extra keyed by the BlockedPerson class name. Request code
            // 1 is what lets a RESULT_OK return reload the list.
            int position = recyclerView.getChildAdapterPosition(v);
            Intent intent = new Intent(NotificationsActivity.this, ProfileActivity.class);
            intent.putExtra(BlockedPerson.class.getName(), items.get(position).getPerson());
            startActivityForResult(intent, 1);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateItemView(parent, viewType);
        }

        /**
         * Looks up the four child views once per inflated row, so binding does not search the view
         * tree again.
         */
        public class NotificationViewHolder extends RecyclerView.ViewHolder {

            public CircularImageView avatarView;
            public TextView timeView;
            public TextView nameView;
            public TextView eventView;

            public NotificationViewHolder(View itemView) {
                super(itemView);
                avatarView = (CircularImageView) itemView.findViewById(R.id.avatar_image_view);
                timeView = (TextView) itemView.findViewById(R.id.time_text_view);
                nameView = (TextView) itemView.findViewById(R.id.name_text_view);
                eventView = (TextView) itemView.findViewById(R.id.event_text_view);
            }

        }

    }

}
