package model;

/**
 * A track (or track folder) as a list item: the database item plus the track length.
 */
public class TrackItem extends DBItem {

    /**
     * The length in metres.
     */
    private double length;

    public TrackItem(long id, String name, double length) {
        super(id, name, false);
        this.length = length;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) {
        this.length = length;
    }
}
