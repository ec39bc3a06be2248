/*
 * Carries a license result, its valid flag, message and start time, from the monitor service to
 * broadcast receivers as a Parcelable. A valid token counts as valid only for two minutes after
 * its start time.
 */
package solmevia.comandaeletronica.services;

import android.os.Parcel;
import android.os.Parcelable;

public class LicenseToken implements Parcelable {

    public static final Creator<LicenseToken> CREATOR = new Creator<LicenseToken>() {

        @Override
        public LicenseToken createFromParcel(Parcel in) {
            return new LicenseToken(in);
        }

        @Override
        public LicenseToken[] newArray(int size) {
            return new LicenseToken[size];
        }
    };
    /**
     * Two minutes, 120000 ms, measured from mTimeStart.
     */
    private final long mTimeToExpire = (1000 * 60 * 2);
    private boolean isValid;
    private long mTimeStart;
    private String message;

    public LicenseToken(Parcel in) {
        // Fields are read in the order writeToParcel writes them: byte, string, long; changing one
        // order without the other corrupts the token.
        isValid = in.readByte() != 0;
        message = in.readString();
        mTimeStart = in.readLong();
    }

    public LicenseToken(boolean valid, String message) {
        this.isValid = valid;
        this.message = message;
        this.mTimeStart = System.currentTimeMillis();
    }

    public LicenseToken(boolean valid, String message, long mTimeStart) {
        this.isValid = valid;
        this.message = message;
        this.mTimeStart = mTimeStart;
    }

    public boolean checkValidate() {
        long now = System.currentTimeMillis();
        // Example: a valid token checked 150000 ms after its start gives 150000 > 120000, so the
        // message is replaced and false returned; isValid stays true, so every later call also
        // returns false. Invalid tokens return false with the message unchanged.
        if (isValid && ((now - mTimeStart) > mTimeToExpire)) {
            message = "Tempo limite para ping de licença esgotado!";
            return false;
        }
        return isValid;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The boolean is stored as byte 1 or 0, read back as nonzero means true.
        parcel.writeByte((byte) (isValid ? 1 : 0));
        parcel.writeString(message);
        parcel.writeLong(mTimeStart);
    }
}
