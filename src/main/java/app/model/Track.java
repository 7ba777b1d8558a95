package app.model;

import java.util.ArrayList;

import model.DBItem;

/**
 * A recorded track: its database item (id, name) and its segments of points. A new segment starts
 * where the recording was paused.
 */
public class Track {

    /**
     * An unbroken run of track points.
     */
    public static class Segment {
        private final ArrayList<TrackPoint> points = new ArrayList<>();

        public ArrayList<TrackPoint> getPoints() {
            return points;
        }
    }

    private DBItem dbItem;
    private final ArrayList<Segment> segments = new ArrayList<>();

    public Track() {
    }

    public Track(DBItem dbItem) {
        this.dbItem = dbItem;
    }

    public DBItem getDbItem() {
        return dbItem;
    }

    public void setDbItem(DBItem dbItem) {
        this.dbItem = dbItem;
    }

    public ArrayList<Segment> getSegments() {
        return segments;
    }
}
