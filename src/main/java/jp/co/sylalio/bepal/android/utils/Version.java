/*
 * Holds a three-part major.minor.revision version number that can be parsed from dotted text,
 * printed, compared and serialized. fromString fills the parts in order and stops at the first
 * part that is not a number, leaving the remaining parts at zero. compareTo orders by major, then
 * minor, then revision, which agrees with equals and hashCode on the same three fields.
 * Serialization writes the fields by hand, so writeObject and readObject must keep the same order:
 * a long, then major, minor and revision.
 */
package jp.co.sylalio.bepal.android.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

public class Version implements Serializable, Comparable<Version> {

    private static final long serialVersionUID = 1L;
    private static final Pattern _versionParsePattern = Pattern.compile("\\.");

    private int _major;
    private int _minor;
    private int _revision;

    public Version() {
        this(0, 0, 0);
    }

    public Version(int major, int minor) {
        this(major, minor, 0);
    }

    public Version(int major, int minor, int revision) {
        this._major = major;
        this._minor = minor;
        this._revision = revision;
    }

    @SuppressWarnings("UnusedDeclaration")
    public int getMajor() {
        return _major;
    }

    @SuppressWarnings("UnusedDeclaration")
    public int getMinor() {
        return _minor;
    }

    @Override
    public boolean equals(Object obj) {
        boolean toReturn = false;

        if (obj instanceof Version) {
            Version compare = (Version) obj;
            toReturn = compare == this || (_major == compare._major && _minor == compare._minor && _revision == compare._revision);
        }

        return toReturn;
    }

    @Override
    public int hashCode() {
        // Mixes the three parts with the multiplier 37; for example, 1.2.3 gives ((1*37)+2)*37+3 =
        // 1446.
        return ((_major * 37) + _minor) * 37 + _revision;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("%d.%d.%d", _major, _minor, _revision);
    }

    /**
     * Returns an optimized string representation of the version, where missing revision or minor values are not
     * returned as part of the representation. It is logically equivalent to ToString, but more compact when revision
     * and/or minor are zero.
     *
     * @return compact string representation of this Version.
     */
    @SuppressWarnings("UnusedDeclaration")
    public String toCompactString() {
        String toReturn = String.valueOf(_major);

        // Drops trailing zero parts: 2.0.0 prints as 2 and 2.5.0 as 2.5, while 2.0.3 stays 2.0.3
        // because the minor is kept whenever a nonzero revision follows.
        if (_minor != 0 || _revision != 0) {
            toReturn += "." + _minor;

            if (_revision != 0) {
                toReturn += "." + _revision;
            }
        }

        return toReturn;
    }

    @SuppressWarnings("UnusedDeclaration")
    public static Version fromString(String versionString) {
        Version toReturn = new Version();

        // Parts beyond the third are ignored. For example, 1.x.3 parses as 1.0.0 because parsing
        // stops at x, and an empty string gives 0.0.0.
        String[] splitString = _versionParsePattern.split(versionString);

        try {
            if (splitString.length > 0) {
                toReturn._major = Integer.parseInt(splitString[0]);

                if (splitString.length > 1) {
                    toReturn._minor = Integer.parseInt(splitString[1]);

                    if (splitString.length > 2) {
                        toReturn._revision = Integer.parseInt(splitString[2]);
                    }
                }
            }
        } catch (NumberFormatException nfe) {
            // keep the parts parsed so far
        }

        return toReturn;
    }

    @Override
    public int compareTo(Version another) {
        int toReturn;

        if (_major != another._major) {
            // Returns the difference of the first unequal part, so only the sign of the result
            // carries meaning.
            toReturn = _major - another._major;
        } else if (_minor != another._minor) {
            toReturn = _minor - another._minor;
        } else {
            toReturn = _revision - another._revision;
        }

        return toReturn;
    }

    private void writeObject(ObjectOutputStream stream) throws IOException {
        // The serialVersionUID is written as a leading long, which readObject reads and discards.
        stream.writeLong(serialVersionUID);
        stream.writeInt(_major);
        stream.writeInt(_minor);
        stream.writeInt(_revision);
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.readLong();
        this._major = stream.readInt();
        this._minor = stream.readInt();
        this._revision = stream.readInt();
    }
}
