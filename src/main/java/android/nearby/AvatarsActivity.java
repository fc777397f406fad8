/*
 * Lists the avatar images in a RecyclerView and returns the one the user taps. The row count is
 * the number of Advertiser.Avatar constants, and each image is found by a drawable name built from
 * its position. A tap sets RESULT_OK with the matching Avatar constant as an extra keyed by the
 * enum's class name, then finishes the activity.
 */
package android.nearby;

import android.content.Intent;
import android.nearby.model.Advertiser;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.pkmmte.view.CircularImageView;

import java.util.Arrays;

public class AvatarsActivity extends AppCompatActivity {
    private static final int[] avatarIds = new int[]{R.drawable.person_avatar_default, R.drawable.person_avatar_1, R.drawable.person_avatar_2, R.drawable.person_avatar_3, R.drawable.person_avatar_4, R.drawable.person_avatar_5, R.drawable.person_avatar_6, R.drawable.person_avatar_7, R.drawable.person_avatar_8, R.drawable.person_avatar_9, R.drawable.person_avatar_10, R.drawable.person_avatar_11, R.drawable.person_avatar_12, R.drawable.person_avatar_13, R.drawable.person_avatar_14, R.drawable.person_avatar_15, R.drawable.person_avatar_16};
    private RecyclerView recyclerView;

    private void log(String message) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        log("onCreate -- AVATARS:" + Arrays.toString(avatarIds));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_avatars);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Tells the RecyclerView that adapter changes do not change its own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new AvatarAdapter());
    }

    /**
     * Extends the raw RecyclerView.Adapter, so onBindViewHolder casts the holder. One click
     * listener is shared by all item views, and it works out the position at click time.
     */
    private final class AvatarAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        public AvatarViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_item_avatar, parent, false);
            itemView.setOnClickListener(this);
            return new AvatarViewHolder(itemView);
        }

        public void bindAvatar(AvatarViewHolder avatarViewHolder, int position) {
            // Drawables are named person_avatar_1, person_avatar_2, ... by position
            int avatarId = avatarViewHolder.avatarImage.getResources().getIdentifier("person_avatar_" + (position + 1), "drawable", avatarViewHolder.avatarImage.getContext().getPackageName());
            avatarViewHolder.avatarImage.setImageResource(avatarId == 0 ? R.drawable.person_avatar_default : avatarId);
        }

        @Override
        public int getItemCount() {
            // Tying the count to the enum lets onClick use the adapter position directly as an
            // index into values().
            return Advertiser.Avatar.values().length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindAvatar((AvatarViewHolder) holder, position);
        }

        @Override
        public void onClick(View v) {
            // Maps the tapped item view back to its adapter position, which serves as the enum
            // ordinal.
            int position = recyclerView.getChildAdapterPosition(v);
            log("onClick -- position:" + position);
            Intent intent = new Intent();
            // Enum constants are Serializable, so this uses the Serializable overload of putExtra.
            // The caller must read it with the same class-name key.
            intent.putExtra(Advertiser.Avatar.class.getName(), Advertiser.Avatar.values()[position]);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }

        public final class AvatarViewHolder extends RecyclerView.ViewHolder {
            public CircularImageView avatarImage;

            public AvatarViewHolder(View itemView) {
                super(itemView);
                // The item layout's android.R.id.icon view must be a CircularImageView, or this
                // cast throws.
                avatarImage = (CircularImageView) itemView.findViewById(android.R.id.icon);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes without setting a result, and the item is still passed on to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
