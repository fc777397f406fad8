/*
 * Covers the device's own profile: how the app seeds it at first start, how Native encodes and
 * decodes it in an air form and a storage form, how MainService advertises it and reports
 * failures, and how ProfileActivity edits it. The helpers stored() and onAir() read the Base64
 * "advertiser" preference and the service data last put on air by RecordingAdvertiser. Most tests
 * end by asserting that the two match byte for byte. Each test uses its own Device, shut down in
 * tearDown.
 */
package android.nearby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.AdvertiseCallback;
import android.content.Intent;
import android.content.res.Resources;
import android.nearby.bluetooth.UuidUtils;
import android.nearby.model.Advertiser;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The own profile, from the app's start to the air. */
@RunWith(RobolectricTestRunner.class)
public class OwnProfileTest {

    private final Device device = new Device();

    @After
    public void tearDown() throws Exception {
        device.shutdown();
    }

    /**
     * Decodes the saved profile bytes from the default shared preferences, where they are kept as
     * Base64 text.
     */
    private byte[] stored() {
        return Base64.decode(PreferenceManager.getDefaultSharedPreferences(device.app).getString("advertiser", ""),
                Base64.DEFAULT);
    }

    /**
     * Reads the service data of the last advertisement RecordingAdvertiser recorded. onAir is
     * static and becomes null once advertising stops, as one test asserts.
     */
    private byte[] onAir() {
        return RecordingAdvertiser.onAir.getServiceData().get(UuidUtils.parseUuid(new byte[] {}));
    }

    @Test
    public void appStartSeedsTheDefaultProfileOnce() {
        Resources res = device.app.getResources();
        Advertiser me = MainService.getAdvertiser(device.app);
        // The own MAC is Native.getMac of the test device address in lower case, and the stored
        // air form must fit in 24 bytes.
        assertEquals(Native.getMac(device.app, DeviceApplication.ADDRESS.toLowerCase()), me.getMacAddress());
        assertEquals(Advertiser.Avatar.values()[res.getInteger(R.integer.default_avatar)], me.getAvatar());
        assertEquals(Advertiser.Gender.values()[res.getInteger(R.integer.default_gender)], me.getGender());
        assertEquals(res.getInteger(R.integer.default_age), me.getAge());
        assertEquals(Advertiser.Occupation.values()[res.getInteger(R.integer.default_occupation)], me.getOccupation());
        assertEquals(Advertiser.MaritalStatus.values()[res.getInteger(R.integer.default_marital_status)],
                me.getMaritalStatus());
        assertEquals(res.getString(R.string.default_personal_description), me.getPersonalDescription());
        assertTrue(me.isConnectible() && stored().length <= 24);

        // Edits the age, saves the encoded profile, then runs onCreate again. The age 33 survives,
        // so seeding does not overwrite a profile that is already stored.
        Advertiser edited = MainService.getAdvertiser(device.app);
        edited.setAge((byte) 33);
        MainService.setAdvertiserData(device.app, Native.encodeAdvertiser(device.app, edited, true));
        ((NearbyApplication) device.app).onCreate();
        assertEquals(33, MainService.getAdvertiser(device.app).getAge());
    }

    @Test
    public void codecRoundTripsBothFormsAndRejectsForeignData() {
        Advertiser advertiser = new Advertiser();
        advertiser.setMacAddress("99:88:77:ff:ee:dd");
        advertiser.setConnectible(false);
        advertiser.setPersonalDescription("Grüße 你好");
        advertiser.setAvatar(Advertiser.Avatar.AVATAR_16);
        advertiser.setGender(Advertiser.Gender.MALE);
        advertiser.setAge((byte) 126);
        advertiser.setOccupation(Advertiser.Occupation.OTHERS);
        advertiser.setMaritalStatus(Advertiser.MaritalStatus.GAY);

        // The same profile is encoded twice: the air form with true, the storage form with false.
        // The air form is ten bytes plus the UTF-8 description. Here G, r, e and the space take
        // one byte each, ü and ß two each, and each Chinese character three, so 14 + 10 = 24
        // bytes. Both forms decode back to an equal Advertiser, yet their Base64 texts differ.
        byte[] air = Native.encodeAdvertiser(device.app, advertiser, true);
        byte[] storage = Native.encodeAdvertiser(device.app, advertiser, false);
        assertEquals(10 + "Grüße 你好".getBytes(java.nio.charset.StandardCharsets.UTF_8).length, air.length);
        assertNotEquals(Base64.encodeToString(air, 0), Base64.encodeToString(storage, 0));
        assertEquals(advertiser, Native.decodeAdvertiser(device.app, air));
        assertEquals(advertiser, Native.decodeAdvertiser(device.app, storage));

        // Empty input and unrelated text bytes both decode to null rather than throwing.
        assertNull(Native.decodeAdvertiser(device.app, new byte[] {}));
        assertNull(Native.decodeAdvertiser(device.app, "not our data at all".getBytes()));
        // getServiceId gives 1 for the air bytes and -1 for a bare flags structure that carries no
        // service data.
        assertEquals(1, Native.getServiceId(device.app, air));
        assertEquals(-1, Native.getServiceId(device.app, new byte[] {0x02, 0x01, 0x06}));
        // Wraps the air bytes in one advertising structure. The length byte counts the type, the
        // two UUID bytes and the payload; the type 0x16 marks service data with a 16-bit UUID; the
        // UUID bytes are left zero; the payload follows. Setting the low UUID byte to 0x0D changes
        // the UUID, and the id drops to -1.
        byte[] record = new byte[4 + air.length];
        record[0] = (byte) (3 + air.length);
        record[1] = 0x16;
        System.arraycopy(air, 0, record, 4, air.length);
        assertEquals(1, Native.getServiceId(device.app, android.nearby.bluetooth.le.ScanRecord.parseFromBytes(record)));
        record[2] = 0x0D;
        assertEquals(-1, Native.getServiceId(device.app, android.nearby.bluetooth.le.ScanRecord.parseFromBytes(record)));
        // A 16-bit UUID is read little-endian into the Bluetooth base UUID, so bytes 0D 18 become
        // 0x180D.
        assertEquals("0000180d-0000-1000-8000-00805f9b34fb",
                UuidUtils.parseUuid(new byte[] {0x0D, 0x18}).toString());
        // A 128-bit UUID is read with its bytes reversed, so byte 15 leads the string and byte 0
        // ends it.
        byte[] uuid128 = new byte[16];
        uuid128[15] = 0x12;
        uuid128[0] = 0x34;
        assertEquals("12000000-0000-0000-0000-000000000034", UuidUtils.parseUuid(uuid128).toString());

        // getMac maps the address to a different string, and applying it again returns the
        // original with its mixed case kept.
        String mac = Native.getMac(device.app, "00:1A:2b:3C:4d:5E");
        assertNotEquals("00:1A:2b:3C:4d:5E", mac);
        assertEquals("00:1A:2b:3C:4d:5E", Native.getMac(device.app, mac));
    }

    @Test
    public void advertisesTheStoredProfileWhileVisible() {
        device.startServices();
        // Starting the services puts the stored bytes on air unchanged.
        assertArrayEquals(stored(), onAir());

        // Disabling advertising takes effect once the looper idles, and the recorded advertisement
        // is cleared.
        MainService.setAdvertisingEnabled(device.app, false);
        Device.idle();
        assertNull(RecordingAdvertiser.onAir);

        // Re-enabling and saving a new age restarts advertising with the new stored bytes, which
        // decode to age 40.
        MainService.setAdvertisingEnabled(device.app, true);
        Advertiser me = MainService.getAdvertiser(device.app);
        me.setAge((byte) 40);
        MainService.setAdvertiserData(device.app, Native.encodeAdvertiser(device.app, me, true));
        Device.idle();
        assertArrayEquals(stored(), onAir());
        assertEquals(40, Native.decodeAdvertiser(device.app, onAir()).getAge());

        // The recorder refuses the next start, so MainService stores an error message formatted
        // with the callback's error code.
        RecordingAdvertiser.refuseWith = AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS;
        me.setAge((byte) 41);
        MainService.setAdvertiserData(device.app, Native.encodeAdvertiser(device.app, me, true));
        Device.idle();
        assertEquals(device.app.getString(R.string.advertising_could_not_be_started,
                AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS), MainService.getErrorMessage(device.app));
    }

    @Test
    public void editsTheOwnProfileFromTheDrawer() {
        device.startServices();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String ownMac = MainService.getAdvertiser(device.app).getMacAddress().toUpperCase();
        ((android.view.View) Screens.withText(main.getWindow().getDecorView(), ownMac).getParent()).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        assertEquals(profile.getString(R.string.edit_my_profile), profile.getSupportActionBar().getTitle());

        // Each row opens a chooser, and Screens.choose picks by index. Enum ordinals therefore
        // select gender, occupation and marital status, while 30 is the age itself.
        profile.findViewById(R.id.gender_row).performClick();
        Screens.choose(Advertiser.Gender.MALE.ordinal());
        profile.findViewById(R.id.age_row).performClick();
        Screens.choose(30);
        profile.findViewById(R.id.occupation_row).performClick();
        Screens.choose(Advertiser.Occupation.STUDENT.ordinal());
        profile.findViewById(R.id.marital_row).performClick();
        Screens.choose(Advertiser.MaritalStatus.SINGLE.ordinal());

        // The avatar picker runs as its own activity. Tapping index 4 selects AVATAR_5, and its
        // result has to be handed back with receiveResult.
        profile.findViewById(R.id.avatar_image_view).performClick();
        AvatarsActivity avatars = Robolectric.buildActivity(AvatarsActivity.class,
                shadowOf(profile).getNextStartedActivityForResult().intent).setup().get();
        Screens.tapItem((RecyclerView) avatars.findViewById(R.id.recycler_view), 4);
        shadowOf(profile).receiveResult(new Intent(profile, AvatarsActivity.class), shadowOf(avatars).getResultCode(),
                shadowOf(avatars).getResultIntent());
        Device.idle();

        Advertiser me = MainService.getAdvertiser(device.app);
        assertEquals(Advertiser.Gender.MALE, me.getGender());
        assertEquals(30, me.getAge());
        assertEquals(Advertiser.Occupation.STUDENT, me.getOccupation());
        assertEquals(Advertiser.MaritalStatus.SINGLE, me.getMaritalStatus());
        assertEquals(Advertiser.Avatar.AVATAR_5, me.getAvatar());
        // Every edit reaches both the stored profile and the advertisement, the profile screen
        // shows the chosen values, and the drawer still shows the own MAC.
        assertArrayEquals(stored(), onAir());
        assertTrue(Screens.texts(profile).containsAll(java.util.Arrays.asList(profile.getString(R.string.male),
                profile.getString(R.string.years_old_format, 30), profile.getString(R.string.occupation_student_long),
                profile.getString(R.string.marital_status_single))));
        assertTrue(Screens.withText(main.getWindow().getDecorView(), ownMac) != null);
    }

    @Test
    public void descriptionCountsBytesLeftAndUndoesAnOverflow() {
        device.startServices();
        Advertiser me = MainService.getAdvertiser(device.app);
        // Opens the profile with the own advertiser in a BlockedPerson extra whose key is the
        // Base64 text of its MAC.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent(device.app,
                ProfileActivity.class).putExtra(android.nearby.model.BlockedPerson.class.getName(),
                new android.nearby.model.BlockedPerson(Base64.encodeToString(me.getMacAddress().getBytes(),
                        Base64.DEFAULT), null, me, Integer.MAX_VALUE, 0, false, false, false, false))).setup().get();

        profile.findViewById(R.id.personal_description_row).performClick();
        EditText input = Screens.dialog().getInputEditText();
        // The counter shows 24 minus the encoded air length, which is ten bytes plus the
        // description. Here the encoded length is 16, so 8 bytes are left.
        assertEquals((24 - 16) + " byte", Screens.dialog().getContentView().getText().toString());

        // Hello! takes six bytes and 你好 six more, so 10 + 12 = 22 and 2 bytes remain. Appending 好
        // would add three bytes and reach 25, so the append is undone and the text stays as it
        // was.
        input.setText("Hello!你好");
        assertEquals((24 - 22) + " byte", Screens.dialog().getContentView().getText().toString());
        input.append("好");
        assertEquals("Hello!你好", input.getText().toString());

        // Confirming the dialog saves the description, and the same bytes then go on air.
        Screens.dialog().getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        Device.idle();
        assertEquals("Hello!你好", MainService.getAdvertiser(device.app).getPersonalDescription());
        assertArrayEquals(stored(), onAir());
    }
}
