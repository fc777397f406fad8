/*
 * Shows every person row whose block flag is set, newest first, in a list whose rows open
 * ProfileActivity with the chosen BlockedPerson. loadPeople queries the person provider on a
 * background task and decodes each row's advertiser. It then swaps the finished list into people
 * on the main thread and tells the adapter. The adapter and the click listener both read that one
 * people list, so it is only changed in onPostExecute. Between onResume and onPause a content
 * observer reloads the list whenever the person URI reports a change.
 */
package android.nearby;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.nearby.model.BlockedPerson;
import android.nearby.provider.data.PersonContract;
import android.nearby.provider.data.PersonCursor;
import android.nearby.provider.data.PersonSelection;
import android.nearby.util.ContextAsyncTask;
import android.nearby.widget.DividerDecoration;
import android.nearby.widget.EmptyRecyclerView;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the people marked blocked; a row opens the profile, where they can be unblocked.
 */
public class BlockedPeopleFragment extends Fragment {

    /**
     * Projection of the background query; the row builder in loadPeople reads the MAC address,
     * alias, advertiser, rssi, time and the four flags back from it.
     */
    private static final String[] PERSON_COLUMNS = { "_id", "mac_address", "alias", "advertiser", "rssi",
            "person__current_time_millis", "favorite", "block", "notify_on_entry", "notify_on_exit" };

    private EmptyRecyclerView recyclerView;
    /**
     * The adapter counts and binds from this list, so changing it anywhere but onPostExecute, or
     * without notifyDataSetChanged, would leave the rows and the data out of step.
     */
    private final List<BlockedPerson> people = new ArrayList<BlockedPerson>();

    private final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter =
            new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_item_person,
                    parent, false);
            // Rows reuse the person layout but hide the marital status text and the signal level
            // icon, which this list never fills.
            view.findViewById(R.id.marital_status_text_view).setVisibility(View.GONE);
            view.findViewById(R.id.signal_level_image_view).setVisibility(View.GONE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getChildAdapterPosition gives -1 for a row with no current adapter position,
                    // so the range check keeps a tap during a reload from indexing outside people.
                    int position = recyclerView.getChildAdapterPosition(v);
                    if (position >= 0 && position < people.size()) {
                        Intent intent = new Intent(getActivity(), ProfileActivity.class);
                        // The person travels as a Serializable extra keyed by the BlockedPerson
                        // class name, and the profile screen has to read it under that same key.
                        intent.putExtra(BlockedPerson.class.getName(), people.get(position));
                        startActivity(intent);
                    }
                }
            });
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // With no alias (null or empty) the shown name falls back to the Base64-decoded MAC
            // bytes, turned into a String and upper-cased.
            BlockedPerson person = people.get(position);
            ((TextView) holder.itemView.findViewById(R.id.name_text_view)).setText(
                    TextUtils.isEmpty(person.getAlias()) ? new String(Base64.decode(person.getMacAddress(),
                            Base64.DEFAULT)).toUpperCase() : person.getAlias());
            ((TextView) holder.itemView.findViewById(R.id.personal_description_text_view)).setText(
                    person.getAdvertiser().getPersonalDescription());
            // Avatar ordinals start at 0, so AVATAR_1 asks for person_avatar_1 and AVATAR_16 for
            // person_avatar_16. DEFAULT, ordinal 16, asks for person_avatar_17, and getIdentifier
            // returns 0 for a name with no drawable, which picks person_avatar_default. Reordering
            // the Avatar enum changes which picture each person gets.
            int resId = getResources().getIdentifier("person_avatar_"
                    + (person.getAdvertiser().getAvatar().ordinal() + 1), "drawable", getActivity().getPackageName());
            ((ImageView) holder.itemView.findViewById(R.id.avatar_image_view)).setImageResource(
                    resId == 0 ? R.drawable.person_avatar_default : resId);
        }

        @Override
        public int getItemCount() {
            return people.size();
        }
    };

    /**
     * new Handler() binds to the Looper of the thread that builds the fragment, so onChange, and
     * with it loadPeople, runs on that thread.
     */
    private final ContentObserver observer = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            loadPeople();
        }
    };

    private void loadPeople() {
        new ContextAsyncTask<Void, Void, List<BlockedPerson>, Context>(getActivity()) {
            @Override
            protected List<BlockedPerson> doInBackground(Context context, Void... params) {
                List<BlockedPerson> result = new ArrayList<BlockedPerson>();
                // Only rows with block true are selected, ordered by last-seen time, newest first.
                PersonCursor cursor = new PersonSelection().whereBlock(true).query(context.getContentResolver(),
                        PERSON_COLUMNS, "person__current_time_millis DESC");
                while (cursor.moveToNext()) {
                    // The advertiser column holds Base64 text; it is decoded to bytes before being
                    // handed to Native.decodeAdvertiser together with the context.
                    result.add(new BlockedPerson(cursor.getMacAddress(), cursor.getAlias(),
                            Native.decodeAdvertiser(context, Base64.decode(cursor.getAdvertiser(), Base64.DEFAULT)),
                            cursor.getRssi(), cursor.getCurrentTimeMillis(), cursor.isFavorite(), cursor.isBlock(),
                            cursor.isNotifyOnEntry(), cursor.isNotifyOnExit()));
                }
                cursor.close();
                return result;
            }

            @Override
            protected void onPostExecute(Context context, List<BlockedPerson> result) {
                // The whole list is replaced at once, so rows unblocked elsewhere drop out and
                // each finished load shows its own snapshot.
                people.clear();
                people.addAll(result);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blocked_people, container, false);
        recyclerView = (EmptyRecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setAdapter(adapter);
        recyclerView.setEmptyView(view.findViewById(R.id.empty_view));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // With notifyForDescendants false, only notifications for this exact URI trigger a reload.
        // Loading again here also picks up changes made while paused, when no observer was
        // registered.
        getActivity().getContentResolver().registerContentObserver(PersonContract.CONTENT_URI, false, observer);
        loadPeople();
    }

    @Override
    public void onPause() {
        // Unregistering keeps a paused fragment from reloading, and onResume registers it again,
        // so the two calls stay paired.
        getActivity().getContentResolver().unregisterContentObserver(observer);
        super.onPause();
    }
}
