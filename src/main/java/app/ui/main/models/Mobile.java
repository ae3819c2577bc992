/*
 * A value holder of fifteen strings that can be parcelled into fragment arguments or saved state,
 * and sorted. writeToParcel writes the fields in constructor order, and the private Parcel
 * constructor reads them back in that same order through the public constructor. The constructor,
 * the parcel writes and the DatabaseHelper columns must therefore change together. Only status can
 * change after construction.
 */
package app.ui.main.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One mobile of the catalog page, or one followed mobile read back from the database. Mobiles are
 * ordered by name, then other: the pair that names a row in the database.
 */
public class Mobile implements Parcelable, Comparable<Mobile> {
    /**
     * Prices and specs are kept as text exactly as given; this class does no parsing or
     * formatting.
     */
    private String name;
    private String other;
    private String price;
    private String brand;
    private String status;
    private String thumbnail;
    private String link;
    /**
     * The numbered pairs are passed side by side into the entry_specs format by
     * EntrySpecsDialogFragment.
     */
    private String display1;
    private String display2;
    private String camera1;
    private String camera2;
    private String cpu1;
    private String cpu2;
    private String battery1;
    private String battery2;

    public Mobile(String name, String other, String price, String brand, String status,
                  String thumbnail, String link, String display1, String display2,
                  String camera1, String camera2, String cpu1, String cpu2, String battery1,
                  String battery2) {
        this.name = name;
        this.other = other;
        this.price = price;
        this.brand = brand;
        this.status = status;
        this.thumbnail = thumbnail;
        this.link = link;
        this.display1 = display1;
        this.display2 = display2;
        this.camera1 = camera1;
        this.camera2 = camera2;
        this.cpu1 = cpu1;
        this.cpu2 = cpu2;
        this.battery1 = battery1;
        this.battery2 = battery2;
    }

    /**
     * Reads the fifteen strings by position. Java evaluates arguments left to right, so the first
     * read fills name, matching writeToParcel's first write.
     */
    private Mobile(Parcel in) {
        this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString());
    }

    /**
     * Required by Parcelable: the platform finds this static field by name to rebuild a Mobile,
     * for example from fragment arguments.
     */
    public static final Creator<Mobile> CREATOR = new Creator<Mobile>() {
        @Override
        public Mobile createFromParcel(Parcel in) {
            return new Mobile(in);
        }

        @Override
        public Mobile[] newArray(int size) {
            return new Mobile[size];
        }
    };

    /**
     * No file descriptors are written, so there are no special contents to report.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(other);
        dest.writeString(price);
        dest.writeString(brand);
        dest.writeString(status);
        dest.writeString(thumbnail);
        dest.writeString(link);
        dest.writeString(display1);
        dest.writeString(display2);
        dest.writeString(camera1);
        dest.writeString(camera2);
        dest.writeString(cpu1);
        dest.writeString(cpu2);
        dest.writeString(battery1);
        dest.writeString(battery2);
    }

    /**
     * Orders by name, then by other. For example, two mobiles both named A with others 4GB and 8GB
     * tie on name and fall to other, where '4' < '8' puts 4GB first. String.compareTo is
     * case-sensitive, so uppercase letters sort before lowercase ones. equals is not overridden,
     * so two mobiles that compare as 0 are still different objects to equals.
     */
    @Override
    public int compareTo(Mobile mobile) {
        int byName = name.compareTo(mobile.name);
        return byName != 0 ? byName : other.compareTo(mobile.other);
    }

    public String getName() {
        return name;
    }

    public String getOther() {
        return other;
    }

    public String getPrice() {
        return price;
    }

    public String getBrand() {
        return brand;
    }

    public String getStatus() {
        return status;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getLink() {
        return link;
    }

    public String getDisplay1() {
        return display1;
    }

    public String getDisplay2() {
        return display2;
    }

    public String getCamera1() {
        return camera1;
    }

    public String getCamera2() {
        return camera2;
    }

    public String getCpu1() {
        return cpu1;
    }

    public String getCpu2() {
        return cpu2;
    }

    public String getBattery1() {
        return battery1;
    }

    public String getBattery2() {
        return battery2;
    }

    /**
     * The only mutator; every other field is fixed once constructed or unparcelled.
     */
    public void setStatus(String status) {
        this.status = status;
    }
}
