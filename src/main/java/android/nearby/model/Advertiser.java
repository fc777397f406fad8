/*
 * Mutable Serializable bean whose fields are filled one by one through setters. Equality, hash and
 * text all come from one fields array, so two advertisers are equal only when every field matches.
 * Instances travel inside BlockedPerson, including as an Intent extra, which is why the class must
 * stay Serializable.
 */
package android.nearby.model;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The profile that a phone advertises over BLE: its advertised MAC address, whether it takes
 * chats, and what its owner tells about themselves.
 */
public class Advertiser implements Serializable
{
    /**
     * Kept fixed so that serialized objects stay readable while the field set remains compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * AVATAR_N shows the drawable person_avatar_N; DEFAULT has none and shows the default avatar.
     */
    public enum Avatar
    {
        /**
         * The list screen maps ordinal n to the drawable person_avatar_(n+1), so inserting or
         * reordering constants changes the avatar shown.
         */
        AVATAR_1, AVATAR_2, AVATAR_3, AVATAR_4, AVATAR_5, AVATAR_6, AVATAR_7, AVATAR_8,
        AVATAR_9, AVATAR_10, AVATAR_11, AVATAR_12, AVATAR_13, AVATAR_14, AVATAR_15, AVATAR_16,
        DEFAULT
    }

    public enum Gender
    {
        FEMALE, MALE, SECRECY
    }

    public enum Occupation
    {
        IT, MANUFACTURING, MEDICAL, FINANCIAL, BUSINESS, CULTURE, ART, LAW, EDUCATION, ADMINISTRATION,
        MODEL, STEWARDESS, STUDENT, OTHERS
    }

    public enum MaritalStatus
    {
        SECRECY, SINGLE, FALL_IN_LOVE, MARRIED, GAY
    }

    private boolean connectible;
    private String personalDescription;
    private Avatar avatar;
    private Gender gender;
    /**
     * Stored as a byte, so an age can range from -128 to 127; nothing here checks it.
     */
    private byte age;
    private Occupation occupation;
    private MaritalStatus maritalStatus;
    private String macAddress;

    public boolean isConnectible()
    {
        return connectible;
    }

    public void setConnectible(boolean connectible)
    {
        this.connectible = connectible;
    }

    public String getPersonalDescription()
    {
        return personalDescription;
    }

    public void setPersonalDescription(String personalDescription)
    {
        this.personalDescription = personalDescription;
    }

    public Avatar getAvatar()
    {
        return avatar;
    }

    public void setAvatar(Avatar avatar)
    {
        this.avatar = avatar;
    }

    public Gender getGender()
    {
        return gender;
    }

    public void setGender(Gender gender)
    {
        this.gender = gender;
    }

    public byte getAge()
    {
        return age;
    }

    public void setAge(byte age)
    {
        this.age = age;
    }

    public Occupation getOccupation()
    {
        return occupation;
    }

    public void setOccupation(Occupation occupation)
    {
        this.occupation = occupation;
    }

    public MaritalStatus getMaritalStatus()
    {
        return maritalStatus;
    }

    public void setMaritalStatus(MaritalStatus maritalStatus)
    {
        this.maritalStatus = maritalStatus;
    }

    public String getMacAddress()
    {
        return macAddress;
    }

    public void setMacAddress(String macAddress)
    {
        this.macAddress = macAddress;
    }

    /**
     * Boxes the fields in a fixed order. A new field must be added here, or equals, hashCode and
     * toString will ignore it.
     */
    private Object[] fields()
    {
        return new Object[] {connectible, personalDescription, avatar, gender, age, occupation, maritalStatus,
                macAddress};
    }

    @Override
    public boolean equals(Object o)
    {
        // Arrays.equals compares element by element with equals and treats two nulls as equal; a
        // null o fails instanceof and gives false.
        return o instanceof Advertiser && Arrays.equals(fields(), ((Advertiser) o).fields());
    }

    @Override
    public int hashCode()
    {
        // Built from the same array as equals, so equal advertisers always hash alike.
        return Arrays.hashCode(fields());
    }

    @Override
    public String toString()
    {
        return "Advertiser" + Arrays.toString(fields());
    }
}
