/*
 * Application entry point that makes sure advertiser data exists in preferences, then starts
 * MainService and BluetoothChatService. If no advertiser decodes from the stored data, it builds
 * one from resource defaults, encodes it without compression and stores it only if it fits in 24
 * bytes, the same limit MainService applies before advertising.
 */
package android.nearby;

import android.app.Application;
import android.content.Intent;
import android.nearby.model.Advertiser;
import android.util.Log;

public class NearbyApplication extends Application {

    /**
     * Kept in memory only, with a default of true, and exposed through the accessors below.
     */
    private boolean chatInBackground = true;

    /**
     * Populates the local advertiser with default settings.
     */
    private void seedDefaultAdvertiser() {
        Advertiser advertiser = MainService.getAdvertiser(getApplicationContext());

        // Seeds only when nothing stored decodes; an existing advertiser is left untouched.
        if (advertiser == null) {
            advertiser = new Advertiser();

            advertiser.setConnectible(true);
            advertiser.setPersonalDescription(getString(R.string.default_personal_description));
            // Enum values are picked by ordinal from integer resources, so each resource must be a
            // valid index into its enum.
            advertiser.setAvatar(Advertiser.Avatar.values()[getResources().getInteger(R.integer.default_avatar)]);
            advertiser.setGender(Advertiser.Gender.values()[getResources().getInteger(R.integer.default_gender)]);
            // Masked to one byte; 25 stays 25, while 300 becomes 44.
            advertiser.setAge((byte)(getResources().getInteger(R.integer.default_age) & 0xFF));
            advertiser.setOccupation(Advertiser.Occupation.values()[getResources().getInteger(R.integer.default_occupation)]);
            advertiser.setMaritalStatus(Advertiser.MaritalStatus.values()[getResources().getInteger(R.integer.default_marital_status)]);

            byte[] data =
                    Native.encodeAdvertiser(getApplicationContext(), advertiser, true);

            // Above 24 bytes nothing is stored, so MainService has no advertiser data to
            // advertise.
            if (data.length > 24) {
                Log.w("NearbyApplication", "Data overflow!");
            } else {
                MainService.setAdvertiserData(getApplicationContext(), data);
            }
        }
    }

    public void setChatInBackground(boolean chatInBackground) {
        this.chatInBackground = chatInBackground;
    }

    public boolean isChatInBackground() {
        return chatInBackground;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Seeding runs before the services start, so the advertiser preference is already in place
        // when MainService reads it.
        seedDefaultAdvertiser();

        getApplicationContext().startService(
                new Intent(getApplicationContext(), MainService.class));

        getApplicationContext().startService(
                new Intent(getApplicationContext(), BluetoothChatService.class));
    }
}
